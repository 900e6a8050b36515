// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

/** Out parameter of onVerifyOfflinePin: the card's status bytes and the result (0: verified). */
public class OfflinePinVerifyResult {

    private byte sw1;
    private byte sw2;
    private int result;

    public void setSW(byte sw1, byte sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
