// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

/** The cardholder verification the kernel asks for (1: offline PIN) and the PIN tries left. */
public class CVMMethod {

    byte cvm;
    int pinTimes;
    int certType;
    byte[] certNo = new byte[0];

    public byte getCVM() {
        return cvm;
    }

    public int getPINTimes() {
        return pinTimes;
    }

    public int getCertType() {
        return certType;
    }

    public byte[] getCertNo() {
        return certNo;
    }
}
