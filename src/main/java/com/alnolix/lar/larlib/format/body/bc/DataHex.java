package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.body.DataString;

/**
 * H: hex characters, the text form of a binary value. overrideBytes and getHex work on the binary
 * value, so 8 bytes fill H(16).
 */
public class DataHex extends DataString {

    private DataHex(int size) {
        super(size);
    }

    public static DataHex H(int hexChars) {
        return new DataHex(hexChars);
    }

    public byte[] getHex() {
        // An odd number of hex characters makes hex2bytes throw.
        return BytesUtil.hex2bytes(value);
    }

    /**
     * Sets the binary value, stored as its hex text, without any check.
     */
    @Override
    public DataHex overrideBytes(byte[] data) {
        // Stored as uppercase hex, two characters per byte, with no capacity check.
        value = BytesUtil.bytes2HexString(data);
        return this;
    }

    @Override
    public DataHex copy() {
        return H(size);
    }

    @Override
    protected boolean accepts(char c) {
        // Both letter cases are accepted.
        return "0123456789ABCDEFabcdef".indexOf(c) >= 0;
    }
}
