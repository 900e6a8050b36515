// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.pinpad;

/** The card's public key for an enciphered offline PIN. */
public class PinPublicKey {

    private byte[] rid;
    private byte[] exp;
    private byte[] expiredDate;
    private byte[] hash;
    private byte hasHash;
    private byte index;
    private byte[] mod;

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public void setExp(byte[] exp) {
        this.exp = exp;
    }

    public void setExpiredDate(byte[] expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public void setHasHash(byte hasHash) {
        this.hasHash = hasHash;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setMod(byte[] mod) {
        this.mod = mod;
    }
}
