package com.alnolix.lar.larlib;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Byte, hex and BCD conversions. Strings built from bytes use ISO-8859-1, one character per byte,
 * so any byte array survives a fromBytes/toBytes round trip.
 */
public class BytesUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private BytesUtil() {
    }

    /**
     * Uppercase hex, two characters per byte; null gives "".
     */
    public static String bytes2HexString(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The & 0x0F after the shift drops the sign bits of a negative byte, so 0xAB gives 'A'
            // and not a negative index.
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Decodes hex text of even length; any other character or an odd length throws
     * IllegalArgumentException. "" gives an empty array and null gives null.
     */
    public static byte[] hex2bytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Checked here because nibbles reads pairs and would drop a trailing odd character without
        // notice.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        return nibbles(hex, 16);
    }

    /**
     * Same as hex2bytes.
     */
    public static byte[] hexString2Bytes(String hex) {
        return hex2bytes(hex);
    }

    /**
     * Packs decimal digits two per byte. An odd count is padded with a leading '0', so "076" gives
     * 00 76.
     */
    public static byte[] bcd(String digits) {
        // Non-digits throw IllegalArgumentException in nibbles, since radix 10 accepts only 0-9.
        return nibbles(digits.length() % 2 == 0 ? digits : "0" + digits, 10);
    }

    /**
     * Reads hex as an unsigned number and packs it as the given count of BCD digits; for example
     * "00001388" with 12 digits gives 00 00 00 00 50 00. A value with more digits throws
     * IllegalArgumentException.
     */
    public static byte[] hexToBcd(String hex, int digits) {
        // Hex is read as an unsigned number: 0x1388 is 5000, which pads to "000000005000" for 12
        // digits.
        String dec = new BigInteger(hex, 16).toString();
        if (dec.length() > digits) {
            throw new IllegalArgumentException(hex + " does not fit " + digits + " digits");
        }
        StringBuilder sb = new StringBuilder();
        // Zeros go on the left up to exactly the requested width; an odd width then gets one more
        // leading zero in bcd.
        while (sb.length() + dec.length() < digits) {
            sb.append('0');
        }
        return bcd(sb.append(dec).toString());
    }

    /**
     * Hex text to characters, one per byte; "" gives "".
     */
    public static String hex2ascii(String hex) {
        return fromBytes(hex2bytes(hex));
    }

    public static String fromBytes(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    public static byte[] toBytes(String text) {
        // Characters above U+00FF cannot be encoded and become '?', so the round trip holds only
        // from bytes to text and back.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * EMV bit numbering: bit 1 is 0x01 and bit 8 is 0x80.
     */
    public static boolean isSet(byte b, int bit) {
        // bit is expected in 1..8.
        return (b & (1 << (bit - 1))) != 0;
    }

    /**
     * Returns the varargs array itself, not a copy.
     */
    public static byte[] newBuffer(byte... data) {
        return data;
    }

    /**
     * Each pair of characters becomes one byte, high digit first; radix 16 accepts either case. A
     * trailing odd character is ignored, so callers check or pad the length first.
     */
    private static byte[] nibbles(String text, int radix) {
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), radix);
            int lo = Character.digit(text.charAt(2 * i + 1), radix);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("invalid digits: " + text);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
