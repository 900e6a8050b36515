package com.alnolix.lar.larlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered list of TLV objects; toString concatenates their hex.
 */
public class TLVDataList {

    /**
     * Kept in insertion order, which toString follows.
     */
    private final List<TLVData> list = new ArrayList<>();

    public void addTLV(TLVData tlv) {
        list.add(tlv);
    }

    public int size() {
        return list.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TLVData tlv : list) {
            sb.append(tlv);
        }
        return sb.toString();
    }

    /**
     * Splits concatenated BER tags (no lengths or values) into uppercase hex tags, e.g. 9F 02 5F 2A
     * 95 gives [9F02, 5F2A, 95]. A tag whose low five bits are all set goes on while the next byte
     * has bit 8 set, plus one byte. A tag cut short throws IllegalArgumentException. The list
     * returned can be changed.
     */
    public static List<String> tagList(byte[] tags) {
        // Empty input gives an empty list.
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < tags.length) {
            int start = i;
            // Low five bits all set mark a multi-byte tag: following bytes with bit 8 set continue
            // it, and the first byte without it ends it, so 9F 02 gives 9F02.
            if ((tags[i++] & 0x1F) == 0x1F) {
                while (i < tags.length && (tags[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            // Only the final i++ can pass the end, when the last byte still announced more; a lone
            // 9F or 9F 81 throws.
            if (i > tags.length) {
                throw new IllegalArgumentException("tag cut short");
            }
            out.add(BytesUtil.bytes2HexString(Arrays.copyOfRange(tags, start, i)));
        }
        return out;
    }
}
