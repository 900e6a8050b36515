// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.icreader;

import com.usdk.apiservice.StandInDevices;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;

import java.util.Map;

/**
 * A contact slot (the chip slot, or a SAM slot): it holds a card only when a host has inserted
 * one. The card is its data as upper-case hex by tag (read by the EMV kernel), plus "ATR" (its
 * answer to reset) and command APDUs in hex with their answers (see StandInDevices.answer).
 */
public class ICReaderStandIn extends UICCpuReader.Stub implements UPSamReader {

    /** What powerUp answers when there is no card. */
    public static final int NO_CARD = -1;

    private volatile Map<String, String> card;
    private volatile int search;

    /** Host: the card inserted in the slot; null takes it out. */
    public void insert(Map<String, String> card) {
        this.card = card;
    }

    /** The card in the slot, or null. */
    public Map<String, String> card() {
        return card;
    }

    @Override
    public int initModule(int voltage, int powerMode) {
        return 0;
    }

    @Override
    public int powerUp(BytesValue atr, IntValue protocol) {
        Map<String, String> in = card;
        if (in == null) {
            return NO_CARD;
        }
        atr.setData(StandInDevices.bytes(in.get("ATR")));
        return 0;
    }

    @Override
    public int powerDown() {
        return 0;
    }

    @Override
    public ApduResponse exchangeApdu(byte[] apdu) {
        return StandInDevices.answer(card, apdu);
    }

    @Override
    public void searchCard(final OnInsertListener listener) {
        final int id = ++search;
        StandInDevices.poll(() -> search == id, 0, () -> {
            if (card != null) {
                listener.onCardInsert();
            }
            return card != null;
        }, null);
    }

    @Override
    public void stopSearch() {
        search++;
    }

    @Override
    public boolean isCardIn() {
        return card != null;
    }
}
