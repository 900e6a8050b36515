// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

/** One application offered for selection. The stand-in kernel offers none (see EMVStandIn). */
public class CandidateAID {

    byte[] aid;
    byte[] appLabel;
    byte[] langPref;
    byte issCTIndex;
    byte[] apn;
    byte apid;

    public byte[] getAID() {
        return aid;
    }

    public byte[] getAppLabel() {
        return appLabel;
    }

    public byte[] getLangPref() {
        return langPref;
    }

    public byte getIssCTIndex() {
        return issCTIndex;
    }

    public byte[] getAPN() {
        return apn;
    }

    public byte getAPID() {
        return apid;
    }
}
