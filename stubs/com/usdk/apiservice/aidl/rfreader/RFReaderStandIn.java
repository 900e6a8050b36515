// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.rfreader;

import com.usdk.apiservice.StandInDevices;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;

import java.util.Map;

/**
 * The contactless reader: a card is in its field only when a host has tapped one. The card is
 * given as for ICReaderStandIn.insert; it is reported as a card of type CARD_TYPE (not Mifare).
 */
public class RFReaderStandIn extends URFReader.Stub {

    /** The type a tapped card is reported with. */
    public static final int CARD_TYPE = 2;

    /** What activate answers when there is no card. */
    public static final int NO_CARD = -1;

    private volatile Map<String, String> card;
    private volatile int search;

    /** Host: the card held in the field; null takes it away. */
    public void tap(Map<String, String> card) {
        this.card = card;
    }

    /** The card in the field, or null. */
    public Map<String, String> card() {
        return card;
    }

    @Override
    public void searchCard(final OnPassListener listener) {
        final int id = ++search;
        StandInDevices.poll(() -> search == id, 0, () -> {
            if (card != null) {
                listener.onCardPass(CARD_TYPE);
            }
            return card != null;
        }, null);
    }

    @Override
    public void stopSearch() {
        search++;
    }

    @Override
    public int activate(int cardType, BytesValue out) {
        Map<String, String> in = card;
        if (in == null) {
            return NO_CARD;
        }
        out.setData(StandInDevices.bytes(in.get("ATR")));
        return 0;
    }

    @Override
    public void halt() {
    }

    @Override
    public ApduResponse exchangeApdu(byte[] apdu) {
        return StandInDevices.answer(card, apdu);
    }
}
