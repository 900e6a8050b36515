package com.alnolix.lar.larlib.format;

/**
 * A sequence of fields, parsed and rendered left to right. Rendering reads the data holders at
 * that moment, so a format can be built before its data is filled.
 */
public class Format implements FormatField {

    private final FormatField[] fields;

    public Format(FormatField... fields) {
        // The array is kept as passed, so changing it later changes the format.
        this.fields = fields;
    }

    /**
     * Parses input into the fields' data holders. Characters after the last field are ignored.
     */
    public void feed(String input) {
        feed(input, 0);
    }

    @Override
    public int feed(String input, int pos) {
        // Each field starts where the previous one ended; order matters, since DynamicField and
        // RepeatedField take their sizes from the input.
        for (FormatField field : fields) {
            pos = field.feed(input, pos);
        }
        return pos;
    }

    @Override
    public void render(StringBuilder out) {
        for (FormatField field : fields) {
            field.render(out);
        }
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        render(out);
        return out.toString();
    }

    @Override
    public Format copy() {
        // Every field, nested formats included, gets its own empty holders, so copies can be fed
        // independently.
        FormatField[] copies = new FormatField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            copies[i] = fields[i].copy();
        }
        return new Format(copies);
    }

    /**
     * The field of this format named by FixedField.field(data, id), or null.
     */
    public FixedField getFieldById(String id) {
        for (FormatField field : fields) {
            // Only top-level fixed fields are searched, and the first match wins; fields inside
            // nested formats or repeated copies are not found.
            if (field instanceof FixedField && id.equals(((FixedField) field).getId())) {
                return (FixedField) field;
            }
        }
        return null;
    }
}
