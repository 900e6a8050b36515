package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * A: any characters (track data, names, labels); only the length is checked.
 */
public class DataAlphaNumeric extends DataString {

    private DataAlphaNumeric(int size) {
        super(size);
    }

    public static DataAlphaNumeric A(int size) {
        return new DataAlphaNumeric(size);
    }

    @Override
    public DataAlphaNumeric copy() {
        // Overridden so copies stay A and FixedField keeps padding them with spaces.
        return A(size);
    }
}
