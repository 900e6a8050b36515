package com.alnolix.lar.bc;

import java.util.Locale;

/**
 * Holds the outcome of one pinpad command: the command name, a PP_ result code from Pinpad, and
 * the raw output string.
 */
public class PinpadOutput {
    /**
     * The constants below are three-letter command names used as the command field, e.g. RMC for
     * removeCard and CKE for checkEvent results.
     */
    public static final String GKY = "GKY";

    public static final String GPN = "GPN";

    public static final String GDU = "GDU";

    public static final String GTS = "GTS";

    public static final String ENB = "ENB";

    public static final String DWK = "DWK";

    public static final String CHP = "CHP";

    public static final String GCR = "GCR";

    public static final String FNC = "FNC";

    public static final String GIN = "GIN";

    public static final String DSP = "DSP";

    public static final String DEX = "DEX";

    public static final String CKE = "CKE";

    public static final String TLR = "TLR";

    public static final String TLE = "TLE";

    public static final String TLI = "TLI";

    public static final String CNG = "CNG";

    public static final String OL1 = "OL1";

    public static final String OL2 = "OL2";

    public static final String OL3 = "OL3";

    public static final String GEN = "GEN";

    public static final String RMC = "RMC";

    public static final String OPN = "OPN";

    public static final String CLO = "CLO";

    public static final String GOC = "GOC";

    private String command;
    private int resultCode;
    private String output;

    /**
     * Contains the parameters string output by the pinpad with all the output data.
     *
     * @param command    the command that produced this output
     * @param resultCode operation Result Code
     */
    public PinpadOutput(String command, int resultCode) {
        // Uses an empty output, not null, so getOutput never returns null for results built this
        // way.
        this(command, "", resultCode);
    }

    /**
     * Contains the parameters string output by the pinpad with all the output data.
     *
     * @param command    the command that produced this output
     * @param output     the result of a pinpad operation
     * @param resultCode operation Result Code
     */
    public PinpadOutput(String command, String output, int resultCode) {
        this.command = command;
        this.resultCode = resultCode;
        this.output = output;
    }

    public String getCommand() {
        return command;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getOutput() {
        return output;
    }

    @Override
    public String toString() {
        // Locale.US keeps the %d result code in ASCII digits whatever the device locale.
        return String.format(Locale.US, "[command: %s, resultCode: %d, output: %s]", command, resultCode, output);
    }
}
