// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

/** The selected application: AID, PID and kernel (0 contact). */
public class FinalData {

    byte[] aid = new byte[0];
    byte[] pid = new byte[0];
    byte kernelId;

    public byte[] getAID() {
        return aid;
    }

    public byte[] getPID() {
        return pid;
    }

    public byte getKernelID() {
        return kernelId;
    }
}
