package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

/**
 * The content length, in as many digits as the capacity has (2 for 76, 3 for 104), followed by the
 * content padded on the right to the capacity. An empty A(76) renders as "00" and 76 pads.
 */
public class SizedField implements FormatField {

    private final DataString data;
    private final char pad;
    private final int digits;

    private SizedField(DataString data, char pad) {
        this.data = data;
        this.pad = pad;
        // Digit count of the capacity: 76 gives 2, 104 gives 3, 9 gives 1.
        this.digits = String.valueOf(data.getSize()).length();
    }

    public static SizedField fieldWithSize(DataString data, char pad) {
        return new SizedField(data, pad);
    }

    @Override
    public int feed(String input, int pos) {
        DataNumber length = DataNumber.N(digits);
        pos = FixedField.field(length).feed(input, pos);
        int end = pos + data.getSize();
        // A length above the capacity or a field past the input throws. The position always moves
        // by the full capacity, pad included.
        if (length.getInt() > data.getSize() || end > input.length()) {
            throw new IllegalArgumentException("bad sized field at " + pos);
        }
        // Only the first length characters are kept, so the padding is dropped.
        data.putString(input.substring(pos, pos + length.getInt()));
        return end;
    }

    @Override
    public void render(StringBuilder out) {
        String value = data.getString();
        // The length always fits in digits, because content never exceeds the capacity through
        // putString.
        out.append(FixedField.pad(String.valueOf(value.length()), digits, '0', true));
        out.append(FixedField.pad(value, data.getSize(), pad, false));
    }

    @Override
    public SizedField copy() {
        return new SizedField(data.copy(), pad);
    }
}
