package com.alnolix.lar.bc.apos.chip;

import com.usdk.apiservice.aidl.data.ApduResponse;

/**
 * APDU channel to a card reader: the contact chip, the contactless reader or a SAM slot. status
 * holds the outcome of the last call: 0 when OK, 100 when the service call failed, otherwise the
 * device's code.
 */
public abstract class ChipCommander {

    protected int status = 0;

    /**
     * Reader numbers: 0 is the contact chip, 1 the contactless reader, 2 to 9 the SAM slots 0 to
     * 7. Returns null for any other number or a SAM slot that cannot be opened.
     */
    public static ChipCommander forSlot(int reader) {
        switch (reader) {
            case 0:
                return ICCCommander.getInstance();
            case 1:
                return RFCommander.getInstance();
            default:
                // Readers 2 to 9 map to SAM slots 0 to 7, so reader 5 opens SAM slot 3.
                return reader >= 2 && reader <= 9 ? SAMCommander.getInstance(reader - 2) : null;
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * The response APDU: data followed by SW1 and SW2; null for no response.
     */
    byte[] build(ApduResponse response) {
        if (response == null) {
            return null;
        }
        // A response without data still gives the two status bytes.
        byte[] data = response.getData() == null ? new byte[0] : response.getData();
        byte[] out = new byte[data.length + 2];
        System.arraycopy(data, 0, out, 0, data.length);
        // SW1 and SW2 follow the data: 3 data bytes give 5 bytes, with SW1 at index 3.
        out[data.length] = response.getSW1();
        out[data.length + 1] = response.getSW2();
        return out;
    }

    /**
     * @return the ATR, or null on failure
     */
    public abstract byte[] powerOn();

    public abstract void powerOff();

    /**
     * @return the response APDU, or null on failure
     */
    public abstract byte[] command(byte[] command);

    /**
     * Cancels a pending powerOn where the reader waits for a card.
     */
    public abstract void stop();
}
