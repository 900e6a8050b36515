// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

/** A revoked issuer certificate: CA key index, RID and serial number. */
public class RecoverCert {

    private byte index;
    private byte[] rid;
    private byte[] sn;

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setRID(byte[] rid) {
        this.rid = rid;
    }

    public void setSN(byte[] sn) {
        this.sn = sn;
    }
}
