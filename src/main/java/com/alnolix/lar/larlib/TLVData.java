package com.alnolix.lar.larlib;

/**
 * One BER-TLV data object: a hex tag and a raw value. toString gives the hex of tag, length and
 * value, the length in the short form below 0x80 and in the 0x81/0x82 forms above.
 */
public class TLVData {

    private final String tag;
    private final byte[] value;

    private TLVData(String tag, byte[] value) {
        // Uppercased so the tag matches the uppercase hex of the length and value. A null tag
        // throws NullPointerException here.
        this.tag = tag.toUpperCase();
        // The array is held as given, not copied.
        this.value = value;
    }

    public static TLVData fromData(String tag, byte[] value) {
        return new TLVData(tag, value);
    }

    /**
     * A one-byte value: only the low 8 bits are kept, so -1 gives FF.
     */
    public static TLVData fromData(String tag, int value) {
        return new TLVData(tag, new byte[]{(byte) value});
    }

    /**
     * The value is the characters of the string, so "00" gives 30 30.
     */
    public static TLVData fromData(String tag, String value) {
        return new TLVData(tag, BytesUtil.toBytes(value));
    }

    public int getLength() {
        return value.length;
    }

    @Override
    public String toString() {
        int len = value.length;
        String l;
        // Length 5 gives 05, 200 gives 81C8 and 300 gives 82012C.
        if (len < 0x80) {
            l = String.format("%02X", len);
        } else if (len <= 0xFF) {
            l = String.format("81%02X", len);
        } else {
            l = String.format("82%04X", len);
        }
        return tag + l + BytesUtil.bytes2HexString(value);
    }
}
