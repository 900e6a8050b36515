package com.alnolix.lar.larlib.format;

/**
 * One part of a fixed-layout command string: it parses its characters into its data holders and
 * renders their current content.
 */
public interface FormatField {

    /**
     * Parses this field from input at pos and returns the position after it. Input that is too
     * short or invalid throws an unchecked exception.
     */
    int feed(String input, int pos);

    /**
     * Appends text built from the holders' content at the moment of the call.
     */
    void render(StringBuilder out);

    /**
     * The same layout with new, empty data holders.
     */
    FormatField copy();
}
