package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

/**
 * A field exactly as wide as its data holder's capacity. Shorter content is rendered padded:
 * field(data, pad) pads on the right, field(pad, data) on the left. Without a pad, numbers are
 * padded with '0' on the left and other data with ' ' on the right. Parsing takes the characters
 * as they are, pad included.
 */
public class FixedField implements FormatField {

    private final DataString data;
    private final char pad;
    private final boolean left;
    private final String id;

    private FixedField(DataString data, char pad, boolean left, String id) {
        this.data = data;
        this.pad = pad;
        this.left = left;
        this.id = id;
    }

    public static FixedField field(DataString data) {
        // Delegates with no id, so the pad is chosen by the holder's kind.
        return field(data, (String) null);
    }

    public static FixedField field(DataString data, char pad) {
        return new FixedField(data, pad, false, null);
    }

    public static FixedField field(char pad, DataString data) {
        return new FixedField(data, pad, true, null);
    }

    /**
     * A field found again with Format.getFieldById(id).
     */
    public static FixedField field(DataString data, String id) {
        // DataNumber gets '0' on the left, so 7 in N(3) renders "007"; any other kind gets spaces
        // on the right.
        boolean number = data instanceof DataNumber;
        return new FixedField(data, number ? '0' : ' ', number, id);
    }

    public DataString getData() {
        return data;
    }

    /**
     * Package-private; read by Format.getFieldById.
     */
    String getId() {
        return id;
    }

    @Override
    public int feed(String input, int pos) {
        // Exactly getSize characters are taken, pad included, and putString checks them against
        // the holder's kind, so pad characters must be ones it accepts to read back.
        int end = pos + data.getSize();
        if (end > input.length()) {
            throw new IllegalArgumentException("input too short at " + pos);
        }
        data.putString(input.substring(pos, end));
        return end;
    }

    @Override
    public void render(StringBuilder out) {
        out.append(pad(data.getString(), data.getSize(), pad, left));
    }

    @Override
    public FixedField copy() {
        // The copy keeps pad, side and id but gets an empty holder.
        return new FixedField(data.copy(), pad, left, id);
    }

    static String pad(String value, int width, char pad, boolean left) {
        StringBuilder fill = new StringBuilder();
        // Content longer than the width comes back unchanged, not cut.
        while (fill.length() + value.length() < width) {
            fill.append(pad);
        }
        // pad("7", 3, '0', true) gives "007"; pad("AB", 4, ' ', false) gives "AB  ".
        return left ? fill + value : value + fill;
    }
}
