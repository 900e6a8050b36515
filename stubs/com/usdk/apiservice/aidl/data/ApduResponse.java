// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.data;

/** A card's answer to a command APDU: the response data and the two status bytes. */
public class ApduResponse {

    private final byte[] data;
    private final byte sw1;
    private final byte sw2;

    public ApduResponse(byte[] data, byte sw1, byte sw2) {
        this.data = data;
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public byte[] getData() {
        return data;
    }

    public byte getSW1() {
        return sw1;
    }

    public byte getSW2() {
        return sw2;
    }
}
