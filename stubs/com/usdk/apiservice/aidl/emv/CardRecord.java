// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

/** What the kernel read from the card's records. */
public class CardRecord {

    int flowType;
    byte[] aid = new byte[0];
    byte[] pan = new byte[0];
    byte panSN;
    byte panSNFlag;
    byte[] expiry = new byte[0];
    int algorithmID;
    byte pubKIndex;
    byte[] eciac = new byte[0];
    int sfi11;
    byte[] rfu = new byte[0];

    public int getFlowType() {
        return flowType;
    }

    public byte[] getAID() {
        return aid;
    }

    public byte[] getPan() {
        return pan;
    }

    public byte getPanSN() {
        return panSN;
    }

    public byte getPanSNFlag() {
        return panSNFlag;
    }

    public byte[] getExpiry() {
        return expiry;
    }

    public int getAlgorithmID() {
        return algorithmID;
    }

    public byte getPubKIndex() {
        return pubKIndex;
    }

    public byte[] getECIAC() {
        return eciac;
    }

    public int getSFI11() {
        return sfi11;
    }

    public byte[] getRFU() {
        return rfu;
    }
}
