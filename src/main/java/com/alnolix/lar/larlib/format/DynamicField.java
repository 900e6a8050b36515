package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

/**
 * Data preceded by its size, for example "005" and 10 hex characters. By default the size counts
 * bytes and the data is hex (DataHex of twice the size); with hex false it counts characters of
 * plain text.
 */
public class DynamicField implements FormatField {

    private final DataNumber size;
    private final boolean hex;
    private DataString data;

    public DynamicField(DataNumber size) {
        this(size, true);
    }

    public DynamicField(DataNumber size, boolean hex) {
        this.size = size;
        this.hex = hex;
    }

    /**
     * The data holder, null until the field is parsed or built.
     */
    public DataString getData() {
        return data;
    }

    /**
     * Makes a new, empty data holder sized from the current value of the size field.
     */
    public DynamicField build() {
        // getInt is null while the size is empty, so building before the size is set throws
        // NullPointerException on unboxing.
        int n = size.getInt();
        // Hex holds two characters per counted byte, so a size of 005 gives H(10).
        data = hex ? DataHex.H(2 * n) : DataAlphaNumeric.A(n);
        return this;
    }

    @Override
    public int feed(String input, int pos) {
        // The size must be parsed first, because build reads it to make the data holder; each feed
        // replaces the holder and drops earlier data.
        pos = FixedField.field(size).feed(input, pos);
        build();
        return FixedField.field(data).feed(input, pos);
    }

    @Override
    public void render(StringBuilder out) {
        FixedField.field(size).render(out);
        // Before build only the size is rendered.
        if (data != null) {
            // The data is appended unpadded, so it must fill the size exactly to parse back.
            out.append(data.getString());
        }
    }

    @Override
    public DynamicField copy() {
        // The copy gets a fresh size holder and no data until build or feed.
        return new DynamicField(size.copy(), hex);
    }
}
