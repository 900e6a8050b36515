// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.pinpad;

/** Out parameter of verifyOfflinePin: the exchange's result (0 when the card answered) and the card's status bytes. */
public class PinVerifyResult {

    byte apduRet;
    byte sw1;
    byte sw2;

    public byte getAPDURet() {
        return apduRet;
    }

    public byte getSW1() {
        return sw1;
    }

    public byte getSW2() {
        return sw2;
    }
}
