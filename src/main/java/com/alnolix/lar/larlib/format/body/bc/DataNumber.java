package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * N: decimal digits.
 */
public class DataNumber extends DataString {

    private DataNumber(int size) {
        super(size);
    }

    public static DataNumber N(int digits) {
        return new DataNumber(digits);
    }

    /**
     * Stores the value zero-padded to the full width, so 5 in N(3) is "005".
     */
    public DataNumber putInt(int value) {
        // A negative value keeps its '-', which accepts rejects, so putString throws; more digits
        // than the size throws too.
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        while (sb.length() < size) {
            sb.insert(0, '0');
        }
        putString(sb.toString());
        return this;
    }

    /**
     * The value, or null while the text is empty.
     */
    public Integer getInt() {
        // Above 2147483647 Integer.valueOf throws NumberFormatException, which ten digits can
        // reach.
        return value.isEmpty() ? null : Integer.valueOf(value);
    }

    @Override
    public DataNumber copy() {
        return N(size);
    }

    @Override
    protected boolean accepts(char c) {
        return c >= '0' && c <= '9';
    }
}
