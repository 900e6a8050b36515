package com.alnolix.lar.larlib.format.body;

import com.alnolix.lar.larlib.BytesUtil;

/**
 * Text of at most a fixed number of characters, the content of one format field. Subclasses
 * restrict the characters accepted. putString throws IllegalArgumentException when the text does
 * not fit, and keeps the previous text.
 */
public class DataString {

    protected final int size;
    /**
     * Starts as "" and no shown method sets it to null.
     */
    protected String value = "";

    protected DataString(int size) {
        this.size = size;
    }

    public DataString putString(String text) {
        // value is set only after both checks pass, so a failure keeps the previous text.
        if (text.length() > size) {
            throw new IllegalArgumentException("'" + text + "' exceeds " + size + " characters");
        }
        for (int i = 0; i < text.length(); i++) {
            if (!accepts(text.charAt(i))) {
                throw new IllegalArgumentException("invalid character in '" + text + "'");
            }
        }
        value = text;
        return this;
    }

    public String getString() {
        return value;
    }

    /**
     * Sets the text from its character bytes, with the checks of putString.
     */
    public DataString putBytes(byte[] data) {
        return putString(BytesUtil.fromBytes(data));
    }

    /**
     * Sets the value from bytes without any check; here the bytes are the characters.
     */
    public DataString overrideBytes(byte[] data) {
        // Skips the length and character checks, so the value can exceed the capacity or hold
        // characters the kind rejects.
        value = BytesUtil.fromBytes(data);
        return this;
    }

    /**
     * Capacity in characters.
     */
    public int getSize() {
        return size;
    }

    /**
     * An empty holder of the same kind and capacity.
     */
    public DataString copy() {
        // Subclasses override this so the copy keeps their kind and its padding.
        return new DataString(size);
    }

    /**
     * Subclasses narrow the accepted characters here; the base accepts any.
     */
    protected boolean accepts(char c) {
        return true;
    }
}
