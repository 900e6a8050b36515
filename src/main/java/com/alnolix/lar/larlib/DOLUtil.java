package com.alnolix.lar.larlib;

import java.util.Arrays;

/**
 * Cleans data object lists (DOL): hex text of BER tags, each followed by a one-byte length.
 */
public class DOLUtil {

    private DOLUtil() {
    }

    /**
     * Keeps the entries with a real tag (first byte neither 00 nor FF, as used for padding) and a
     * non-zero length. Reading stops at the first non-hex character or at an entry cut short, so
     * for example "9F370400000000" gives "9F3704". null gives "".
     */
    public static String removeInvalid(String dolHex) {
        if (dolHex == null) {
            return "";
        }
        int n = 0;
        // Only the leading run of hex is read, and n - n % 2 drops a trailing half byte, so "9F0"
        // decodes as 9F alone.
        while (n < dolHex.length() && Character.digit(dolHex.charAt(n), 16) >= 0) {
            n++;
        }
        byte[] dol = BytesUtil.hex2bytes(dolHex.substring(0, n - n % 2));
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < dol.length) {
            int start = i;
            // Same multi-byte tag rule as TLVDataList.tagList.
            if ((dol[i++] & 0x1F) == 0x1F) {
                while (i < dol.length && (dol[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            // No length byte left: this entry is cut short and dropped.
            if (i >= dol.length) {
                break;
            }
            int len = dol[i++] & 0xFF;
            // Padding and zero-length entries are still consumed, so reading goes on after them.
            if (dol[start] != 0x00 && dol[start] != (byte) 0xFF && len != 0) {
                out.append(BytesUtil.bytes2HexString(Arrays.copyOfRange(dol, start, i)));
            }
        }
        return out.toString();
    }
}
