package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * A count followed by that many copies of a template, for example "02" + "0102" + "0105" with
 * the template N2 N2. Each copy parses into its own data holders.
 */
public class RepeatedField implements FormatField {

    private final DataNumber counter;
    private final Format template;
    private final List<FormatField> fields = new ArrayList<>();

    public RepeatedField(DataNumber counter, Format template) {
        this.counter = counter;
        this.template = template;
    }

    /**
     * The parsed copies, each a Format.
     */
    public List<FormatField> getFields() {
        return fields;
    }

    @Override
    public int feed(String input, int pos) {
        // The counter is read first; a count of zero reads no copies.
        pos = FixedField.field(counter).feed(input, pos);
        // Earlier copies are dropped, so feeding twice keeps only the second parse.
        fields.clear();
        for (int i = 0; i < counter.getInt(); i++) {
            // Each copy has its own holders, so entries do not overwrite one another.
            Format copy = template.copy();
            pos = copy.feed(input, pos);
            fields.add(copy);
        }
        return pos;
    }

    @Override
    public void render(StringBuilder out) {
        // The counter is rendered as stored, not from the list size, so both must agree.
        FixedField.field(counter).render(out);
        for (FormatField field : fields) {
            field.render(out);
        }
    }

    @Override
    public RepeatedField copy() {
        // Parsed copies are not carried over; the new field starts empty.
        return new RepeatedField(counter.copy(), template.copy());
    }
}
