// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

import android.os.Bundle;
import android.os.RemoteException;

import com.usdk.apiservice.StandInDevices;
import com.usdk.apiservice.aidl.icreader.ICReaderStandIn;
import com.usdk.apiservice.aidl.magreader.MagReaderStandIn;
import com.usdk.apiservice.aidl.rfreader.RFReaderStandIn;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The EMV kernel. A run (startEMV) calls the handler's events in order, on a thread of its own:
 * onInitEMV, onWaitCard(0) (the handler searches with searchCard and goes on with respondCard once
 * a chip card is inserted or a card tapped), onCardChecked, onFinalSelect, onReadRecord; for a chip
 * card then onCardHolderVerify when the card asks for an offline PIN, and onOnlineProcess when its
 * cryptogram is an ARQC, after which the card's second cryptogram is a TC when the answer's 8A is
 * "00" and an AAC otherwise; last onEndProcess(0, ...). Each event from onFinalSelect on waits for
 * responseEvent. stopEMV ends a run at its current wait with onEndProcess(STOPPED, ...).
 * <p>
 * It decides nothing itself: it takes from the card handed to the reader (tags as upper-case hex)
 * 4F AID (the one application, selected without onAppSelect), 5A PAN, 5F24 expiry, 5F34 PAN
 * sequence number, 8F CA key index, 9F27 cryptogram information (default 80: ARQC), 9F34 CVM
 * results (default 1F: no CVM), 9F17 PIN tries left (default 3), and "FLOW", the flow type in hex
 * (default 01 for a chip card, 21 for a tapped one). It does not call onVerifyOfflinePin.
 * getTLV answers the tags set through setTLV, setTLVList and responseEvent, then the card's.
 */
public class EMVStandIn extends UEMV.Stub {

    /** End code of a run that stopEMV ended. */
    public static final int STOPPED = 60935;

    private final MagReaderStandIn mag;
    private final ICReaderStandIn ic;
    private final RFReaderStandIn rf;
    private final Map<String, String> tags = new ConcurrentHashMap<>();
    private final Map<String, Integer> aids = new ConcurrentHashMap<>();
    private final BlockingQueue<String> responses = new LinkedBlockingQueue<>();
    private volatile Map<String, String> card = Collections.emptyMap();
    private volatile int cardType;
    private volatile int run;
    private volatile int search;

    public EMVStandIn(MagReaderStandIn mag, ICReaderStandIn ic, RFReaderStandIn rf) {
        this.mag = mag;
        this.ic = ic;
        this.rf = rf;
    }

    @Override
    public void startEMV(Bundle params, final EMVEventHandler handler) {
        final int id = ++run;
        tags.clear();
        responses.clear();
        card = Collections.emptyMap();
        Thread thread = new Thread(() -> {
            TransData data = new TransData();
            try {
                handler.onEndProcess(walk(id, handler, data) ? 0 : STOPPED, data);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stopEMV() {
        run++;
    }

    @Override
    public void manageAIDEx(int action, String aid, boolean partialMatch, int kernelId) {
        if (action == 1) {
            aids.put(aid, kernelId);
        }
    }

    @Override
    public void manageAID(int action, String aid, boolean partialMatch) {
        if (action == 3) {
            aids.clear();
        }
    }

    @Override
    public void manageRecCert(int action, RecoverCert cert) {
    }

    @Override
    public String getTLV(String tag) {
        String value = tags.get(tag);
        if (value == null) {
            value = card.get(tag);
        }
        return value == null ? "" : value;
    }

    @Override
    public int setTLV(int kernelId, String tag, String value) {
        tags.put(tag, value);
        return 0;
    }

    @Override
    public int setTLVList(int kernelId, String tlvList) {
        parse(tlvList);
        return 0;
    }

    @Override
    public int setDOL(int which, String dol) {
        return 0;
    }

    @Override
    public int setCAPubKey(CAPublicKey key) {
        return 0;
    }

    @Override
    public void responseEvent(String tlvList) {
        if (tlvList != null) {
            parse(tlvList);
        }
        responses.add(tlvList == null ? "" : tlvList);
    }

    /** Reports an inserted chip card first, then a swipe, then a tapped card. */
    @Override
    public void searchCard(final Bundle params, int timeout, final SearchCardListener listener) {
        final int id = ++search;
        StandInDevices.poll(() -> search == id, timeout, () -> {
            Map<String, String> found = params.getBoolean("supportICCard") ? ic.card() : null;
            if (found != null) {
                card = found;
                cardType = 1;
                listener.onCardInsert();
                return true;
            }
            Bundle swiped = params.getBoolean("supportMagCard") ? mag.take() : null;
            if (swiped != null) {
                listener.onCardSwiped(swiped);
                return true;
            }
            found = params.getBoolean("supportRFCard") ? rf.card() : null;
            if (found != null) {
                card = found;
                cardType = 2;
                listener.onCardPass(RFReaderStandIn.CARD_TYPE);
                return true;
            }
            return false;
        }, () -> {
            listener.onTimeout();
            return true;
        });
    }

    @Override
    public void respondCard() {
        responses.add("");
    }

    @Override
    public void stopSearch() {
        search++;
    }

    @Override
    public void halt() {
    }

    /** Walks one run; false when stopEMV ended it. */
    private boolean walk(int id, EMVEventHandler handler, TransData data) throws RemoteException {
        handler.onInitEMV();
        handler.onWaitCard(0);
        if (!answered(id)) {
            return false;
        }
        byte cid = first("9F27", (byte) 0x80);
        int cvmResult = first("9F34", (byte) 0x1F) & 0x3F;
        data.cid = cid;
        data.acType = (cid & 0xC0) == 0x80 ? 2 : (cid & 0xC0) == 0x40 ? 1 : 0;
        data.flowType = card.containsKey("FLOW") ? Integer.parseInt(card.get("FLOW"), 16) : cardType == 1 ? 0x01 : 0x21;
        data.cvm = (byte) (cvmResult == 0x02 ? 2 : cvmResult == 0x1E || cvmResult == 0x03 || cvmResult == 0x05 ? 3 : 0);
        data.pan = StandInDevices.bytes(card.get("5A"));
        data.panSn = first("5F34", (byte) 0);
        data.panSnFlag = (byte) (card.containsKey("5F34") ? 1 : 0);
        data.expiry = StandInDevices.bytes(card.get("5F24"));
        handler.onCardChecked(cardType);

        FinalData finalData = new FinalData();
        String aid = card.containsKey("4F") ? card.get("4F") : "";
        finalData.aid = StandInDevices.bytes(aid);
        for (Map.Entry<String, Integer> entry : aids.entrySet()) {
            if (aid.startsWith(entry.getKey())) {
                finalData.kernelId = entry.getValue().byteValue();
            }
        }
        handler.onFinalSelect(finalData);
        if (!answered(id)) {
            return false;
        }

        CardRecord record = new CardRecord();
        record.flowType = data.flowType;
        record.aid = finalData.aid;
        record.pan = data.pan;
        record.panSN = data.panSn;
        record.panSNFlag = data.panSnFlag;
        record.expiry = data.expiry;
        record.pubKIndex = first("8F", (byte) 0);
        handler.onReadRecord(record);
        if (!answered(id)) {
            return false;
        }
        if (cardType != 1) {
            return true;
        }

        if (cvmResult >= 0x01 && cvmResult <= 0x05 && cvmResult != 0x02) {
            CVMMethod cvm = new CVMMethod();
            cvm.cvm = 1;
            cvm.pinTimes = card.containsKey("9F17") ? first("9F17", (byte) 0) & 0xFF : 3;
            handler.onCardHolderVerify(cvm);
            if (!answered(id)) {
                return false;
            }
        }
        if (data.acType != 2) {
            return true;
        }
        handler.onOnlineProcess(data);
        if (!answered(id)) {
            return false;
        }
        // the card's second cryptogram follows the issuer's answer: TC for response code 00, else AAC
        boolean approved = "3030".equals(tags.get("8A"));
        data.cid = (byte) (approved ? 0x40 : 0x00);
        data.acType = approved ? 1 : 0;
        return true;
    }

    /** Waits for the answer to the current event; false when the run was stopped. */
    private boolean answered(int id) {
        try {
            while (run == id) {
                if (responses.poll(20, TimeUnit.MILLISECONDS) != null) {
                    // later answers to the same event are dropped
                    responses.clear();
                    return true;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /** The first byte of a card tag's value, or absent. */
    private byte first(String tag, byte absent) {
        byte[] value = StandInDevices.bytes(card.get(tag));
        return value.length == 0 ? absent : value[0];
    }

    /** Stores each tag of a BER-TLV list in hex. */
    private void parse(String tlv) {
        int i = 0;
        while (i < tlv.length()) {
            int start = i;
            if ((Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                do {
                    i += 2;
                } while ((Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x80) != 0);
            }
            i += 2;
            String tag = tlv.substring(start, i).toUpperCase();
            int length = Integer.parseInt(tlv.substring(i, i + 2), 16);
            i += 2;
            if (length > 0x80) {
                int digits = 2 * (length - 0x80);
                length = Integer.parseInt(tlv.substring(i, i + digits), 16);
                i += digits;
            }
            tags.put(tag, tlv.substring(i, i + 2 * length).toUpperCase());
            i += 2 * length;
        }
    }
}
