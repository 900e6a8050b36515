/*
 * Arms the magnetic stripe, chip and contactless readers of a USDK device for a check request and
 * reports the first resulting event as one CKE PinpadOutput through a stored handler. check parses
 * a four-digit parameter string, stores the caller's handler and starts the chosen searches, then
 * returns at once. Reader listeners run on binder threads, build an event string and pass it to
 * protect, which stops every reader, delivers the result and puts NOTHING back as the handler.
 * check, remove, protect and every listener take the same ReentrantLock, so a result and a new
 * request cannot interleave.
 */
package com.alnolix.lar.bc.apos;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.icreader.OnInsertListener;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template of abortable read operation using usdk
 */
class APOSEventController implements Abortable {

    static final int CONTACLESS_MULTI_CARD = 4;
    static final int MAGNETIC_DATA_INVALID = 1;

    /**
     * Seconds: used as is for the magnetic search and multiplied by 1000 for the contactless timer
     * thread, giving 120 000 ms.
     */
    private static final int TIMEOUT = 120;

    private static final Logger LOG = LoggerFactory.getLogger("APOSEventController");

    /**
     * Set only by enableSecure; when true, swiped PANs are replaced through pin.secure, track 2
     * gets 40 characters instead of 37 and track 3 is a fixed field instead of a sized one.
     */
    private boolean secure = false;
    private final PinpadCallbacks mCallbacks;
    private final APOSPinpadController pin;

    /**
     * Reader handles are taken once from the DeviceHelper singleton when the controller is built.
     */
    private UICCpuReader ic = DeviceHelper.me().getICReader();
    private URFReader rf = DeviceHelper.me().getRFReader();
    private UMagReader ms = DeviceHelper.me().getMagCardReader();

    /**
     * NOTHING marks "no request pending"; abort compares against it to decide its return value.
     */
    private PinpadOutputHandler handler = PinpadOutputHandlerProtectorProxy.NOTHING;

    /**
     * Must be reentrant: listener callbacks hold it and then call protect, which locks it again on
     * the same thread.
     */
    private ReentrantLock lock = new ReentrantLock();

    APOSEventController(APOSPinpadController pin, PinpadCallbacks callbacks) {
        mCallbacks = callbacks;
        this.pin = pin;
    }

    /**
     * Expects one digit per field in the order keys, mag stripe, chip, contactless; for example
     * "0111" arms all three readers, "0020" waits for chip removal and "1000" is rejected. An
     * empty string gives PP_INVPARM; a null one throws NullPointerException at isEmpty.
     */
    int check(String params, PinpadOutputHandler handler) {
        try {
            lock.lock();

            if (params.isEmpty()) {
                LOG.error("No parameters for check");
                return Pinpad.PP_INVPARM;
            }
            DataNumber keys = DataNumber.N(1);
            DataNumber magStripe = DataNumber.N(1);
            DataNumber icc = DataNumber.N(1);
            // This local shadows the rf reader field, which is why the contactless search below
            // goes through APOSEventController.this.rf.
            DataNumber rf = DataNumber.N(1);

            Format format = new Format(
                FixedField.field(keys, '0'),
                FixedField.field(magStripe, '0'),
                FixedField.field(icc, '0'),
                FixedField.field('0', rf));

            // Any parse failure, such as a non-digit or a short string, is turned into PP_INVPARM
            // before any reader is touched.
            try {
                format.feed(params);
            } catch (Exception e) {
                LOG.error("Invalid parameters ({}) for check, threw {}", params, e);
                return Pinpad.PP_INVPARM;
            }

            // A keys-only request has no reader to arm here; when other readers are asked for, the
            // keys digit is otherwise ignored.
            if (keys.getInt() == 1 && magStripe.getInt() == 0 && icc.getInt() == 0 && rf.getInt() == 0) {
                LOG.error("Tried to check for 'keys' only on APOS, therefore, PP_INVMODEL");
                return Pinpad.PP_INVMODEL;
            }
            // Stored only once the parameters are accepted, so a rejected request leaves the
            // handler of any earlier pending one in place.
            this.handler = handler;

            // The search is bounded by TIMEOUT, but msListener.onTimeout restarts it, so the
            // stripe keeps listening until another event or abort stops it.
            if (magStripe.getInt() == 1) {
                try {
                    LOG.trace("MagStripe enabled");
                    ms.setTrackType(1);
                    ms.enableTrack(7);
                    ms.retainControlChar(true);
                    ms.setLRCCheckEnabled(false);
                    ms.setTrackStatesChecked(false);
                    ms.searchCard(TIMEOUT, msListener);
                } catch (RemoteException e) {
                    LOG.error("ms.searchCard({}, {}): {}", TIMEOUT, rfListener, e);
                    return Pinpad.PP_EXECERR;
                }
            }

            // Chip value 1 waits for insertion, 2 starts a polling thread that waits for removal,
            // and any other non-zero digit arms nothing.
            if (icc.getInt() != 0) {
                if (icc.getInt() == 1) {
                    try {
                        LOG.trace("ICC enabled");
                        ic.searchCard(icListener);
                    } catch (RemoteException e) {
                        LOG.error("ic.searchCard({}): {}", rfListener, e);
                        return Pinpad.PP_EXECERR;
                    }
                } else if (icc.getInt() == 2) {
                    LOG.trace("ICC removal enabled");
                    removal = new ICCardRemovalThread();
                    removal.startEvent();
                }
            }

            if (rf.getInt() == 1) {
                try {
                    LOG.trace("RF enabled");
                    // The contactless search has no timeout of its own here, so this thread sleeps
                    // TIMEOUT seconds and then reports event 3 with info 0; stop interrupts it,
                    // ending the sleep without a report.
                    timeout = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(TIMEOUT * 1000L);
                                timeout();
                            } catch (InterruptedException e) {
                                LOG.debug("timeout interrupted ", e);
                            }
                        }
                    });
                    timeout.start();
                    APOSEventController.this.rf.searchCard(rfListener);
                } catch (RemoteException e) {
                    LOG.error("rf.searchCard({}): {}", rfListener, e);
                    // Interrupting the timer keeps a failed start from later reporting a timeout
                    // to the handler.
                    timeout.interrupt();
                    return Pinpad.PP_EXECERR;
                }
            }
            // Success only means the readers were armed; the actual event arrives later through
            // the handler, and since protect stops all readers, only the first event of several
            // armed readers is delivered.
            return Pinpad.PP_OK;
        } finally {
            lock.unlock();
        }
    }

    /**
     * With a null message the display callback gets code 12 and no text, otherwise code 0 and the
     * text. If no card is in, RMC with PP_OK is reported synchronously; otherwise the handler is
     * wrapped so the later removal event is translated into RMC PP_OK, the chip is powered down
     * and a polling thread waits for the card to leave.
     */
    int remove(String msg, PinpadOutputHandler handler) {
        try {
            // Taken like check, so a reader callback delivering a result cannot reset the handler
            // installed here.
            lock.lock();
            if (msg == null)
                mCallbacks.onShowMessage(12, null);
            else
                mCallbacks.onShowMessage(0, msg);
            if (!ic.isCardIn()) {
                handler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_OK));
            } else {
                this.handler = new PinpadOutputHandler() {
                    @Override
                    public void onPinpadResult(PinpadOutput result) {
                        handler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_OK));
                    }
                };
                ic.powerDown();
                removal = new ICCardRemovalThread();
                removal.startEvent();
            }
            return Pinpad.PP_OK;
        } catch (RemoteException e) {
            LOG.error("remove\n", e);
            // On a remote failure the caller hears PP_INTERR through its handler while the method
            // itself returns PP_EXECERR.
            handler.onPinpadResult(new PinpadOutput(PinpadOutput.RMC, Pinpad.PP_INTERR));
            return Pinpad.PP_EXECERR;
        } finally {
            lock.unlock();
        }
    }

    /**
     * There is no way back: once set, secure formatting applies to every later swipe.
     */
    void enableSecure() {
        secure = true;
    }

    /**
     * Returns true when a request was pending and the readers stopped without a remote error; the
     * handler itself is left in place, and this method does not take the lock.
     */
    @Override
    public boolean abort() {

        boolean res = handler != PinpadOutputHandlerProtectorProxy.NOTHING;
        try {
            stop();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        return res;
    }

    /**
     * Stops all three readers whatever was armed; the calls are sequential, so a RemoteException
     * from an earlier one skips the later steps, including the timer interrupt and the removal
     * thread signal.
     */
    private void stop() throws RemoteException {
        ms.stopSearch();
        ms.setTrackType(0);
        ic.stopSearch();
        rf.stopSearch();
        rf.halt();
        if (timeout != null) {
            timeout.interrupt();
        }
        if (removal != null) {
            removal.stopSearch();
        }
    }

    /**
     * Builds event 1 followed by the three tracks in fields of 76, 37 or 40, and 104 characters; a
     * track that cannot be stored, for example one too long or null, is logged and its field left
     * as created.
     */
    private void swiped(String trk1, String trk2, String trk3) {
        DataNumber event = DataNumber.N(1).putInt(1);
        DataString track1 = DataAlphaNumeric.A(76);
        DataString track2 = DataAlphaNumeric.A(secure ? 40 : 37);
        DataString track3 = DataAlphaNumeric.A(104);
        try {
            track1.putString(trk1);
        } catch (Exception e) {
            LOG.error("track1.putString(trk1) threw ", e);
        }
        try {
            track2.putString(trk2);
        } catch (Exception e) {
            LOG.error("track2.putString(trk2) threw ", e);
        }
        try {
            track3.putString(trk3);
        } catch (Exception e) {
            LOG.error("track3.putString(trk3) threw ", e);
        }
        Format format = new Format(
                FixedField.field(event),
                SizedField.fieldWithSize(track1, ' '),
                SizedField.fieldWithSize(track2, ' '),
                secure ? FixedField.field(track3, ' ') : SizedField.fieldWithSize(track3, ' '));

        protect(new PinpadOutput(PinpadOutput.CKE, format.toString(), Pinpad.PP_OK));
    }

    /**
     * Event 2 with info 0 means the chip card left the reader; inserted below uses event 2 with
     * info 1.
     */
    private void removed() {
        DataNumber event = DataNumber.N(1).putInt(2);
        DataNumber info = DataNumber.N(1).putInt(0);
        Format format = new Format(
                FixedField.field(event),
                FixedField.field(info));
        protect(new PinpadOutput(PinpadOutput.CKE, format.toString(), Pinpad.PP_OK));
    }

    private void inserted() {
        DataNumber event = DataNumber.N(1).putInt(2);
        DataNumber info = DataNumber.N(1).putInt(1);
        Format format = new Format(
                FixedField.field(event),
                FixedField.field(info));
        protect(new PinpadOutput(PinpadOutput.CKE, format.toString(), Pinpad.PP_OK));
    }

    /**
     * Event 3 with info 0 is the contactless timeout, while passed uses event 3 with info 1 for a
     * tapped card.
     */
    private void timeout() {
        DataNumber event = DataNumber.N(1).putInt(3);
        DataNumber info = DataNumber.N(1).putInt(0);
        Format format = new Format(
            FixedField.field(event),
            FixedField.field(info));
        protect(new PinpadOutput(PinpadOutput.CKE, format.toString(), Pinpad.PP_OK));
    }

    private void passed() {
        DataNumber event = DataNumber.N(1).putInt(3);
        DataNumber info = DataNumber.N(1).putInt(1);
        Format format = new Format(
                FixedField.field(event),
                FixedField.field(info));
        protect(new PinpadOutput(PinpadOutput.CKE, format.toString(), Pinpad.PP_OK));
    }

    private void error() {
        error(Pinpad.PP_INTERR);
    }

    /**
     * Error results carry only the code, with an empty output string.
     */
    private void error(int code) {
        protect(new PinpadOutput(PinpadOutput.CKE, code));
    }

    /**
     * Single delivery point: readers are stopped first, a stop failure downgrades an OK result to
     * PP_EXECERR but keeps an error code, then the handler is called once and replaced by NOTHING.
     */
    private void protect(PinpadOutput res) {
        try {
            lock.lock();
            try {
                stop();
            } catch (RemoteException e) {
                e.printStackTrace();
                if (res.getResultCode() == Pinpad.PP_OK) {
                    res = new PinpadOutput(res.getCommand(), Pinpad.PP_EXECERR);
                }
            }
            handler.onPinpadResult(res);
            handler = PinpadOutputHandlerProtectorProxy.NOTHING;
        } finally {
            lock.unlock();
        }
    }

    private OnSwipeListener msListener = new OnSwipeListener.Stub() {
        public void onSuccess(Bundle data) {
            try {
                lock.lock();
                LOG.trace("swiped");
                String track1 = data.getString("TRACK1");
                String track2 = data.getString("TRACK2");
                String track3 = data.getString("TRACK3");
                // Each track's PAN, found by extractPAN for that track number, is swapped for
                // pin.secure's form before formatting; a null track or PAN leaves that track
                // unchanged.
                if(secure) {
                    String pan1 = StringUtils.extractPAN(track1, 1);
                    if(pan1 != null  && track1 != null)
                        track1 = track1
                                .replace(pan1, pin.secure(pan1, true));

                    String pan2 = StringUtils.extractPAN(track2, 2);
                    if(secure && pan2 != null && track2 != null)
                        track2 = track2.replace(pan2, pin.secure(pan2, true));

                    String pan3 = StringUtils.extractPAN(track3, 3);
                    if(pan3 != null && track3 != null)
                        track3 = track3.replace(pan3, pin.secure(pan3, true));
                }
                swiped(track1, track2, track3);
            } finally {
                lock.unlock();
            }
        }

        public void onTimeout() {
            try {
                lock.lock();
                LOG.trace("timing out ms");
                try {
                    // restart the magnetic stripe search
                    ms.searchCard(TIMEOUT, this);
                } catch (RemoteException e) {
                    LOG.error("ms.searchCard({}, {}): {}", TIMEOUT, this, e);
                    error(Pinpad.PP_EXECERR);
                }
            } finally {
                lock.unlock();
            }
        }

        // Every stripe error code is reported as PP_MCDATAERR; the device code reaches only the
        // log.
        public void onError(int code) {
            try {
                lock.lock();
                LOG.error("msListener.onError({})", code);
                error(Pinpad.PP_MCDATAERR);
            } finally {
                lock.unlock();
            }
        }
    };

    private OnInsertListener icListener = new OnInsertListener.Stub() {
        @Override
        public void onCardInsert() {
            try {
                lock.lock();
                LOG.trace("inserted");
                inserted();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onFail(int code) {
            try {
                lock.lock();
                LOG.error("icListener.onFail({})", code);
                // Any insertion failure is reported as PP_INTERR.
                error();
            } finally {
                lock.unlock();
            }
        }
    };

    private OnPassListener rfListener = new OnPassListener.Stub() {
        @Override
        public void onCardPass(int code) {
            try {
                lock.lock();
                LOG.trace("passed({})", code);
                passed();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onFail(int code) {
            try {
                lock.lock();
                LOG.error("rfListener.onFail({})", code);
                // The failure code 0x000000A4 is reported as PP_CTLSSMULTIPLE and every other code
                // as PP_INTERR.
                if (code == 0x000000A4) {
                    error(Pinpad.PP_CTLSSMULTIPLE);
                } else {
                    error();
                }
            } finally {
                lock.unlock();
            }
        }
    };

    /**
     * Both are replaced each time a search is armed, so stop reaches only the most recent removal
     * thread and timer.
     */
    private ICCardRemovalThread removal;
    private Thread timeout;


    /**
     * Polls the chip reader every 100 ms; the volatile flag lets stopSearch from another thread
     * end the loop without a report, but it is only checked after each sleep while a card is still
     * in.
     */
    private class ICCardRemovalThread extends Thread {
        private volatile boolean stop = false;

        @Override
        public void run() {
            try {
                while (ic.isCardIn()) {
                    Thread.sleep(100);
                    if (stop) return;
                }
                try {
                    lock.lock();
                    LOG.trace("removed");
                    removed();
                } finally {
                    lock.unlock();
                }
            } catch (RemoteException e) {
                LOG.error("removal\n", e);
            } catch (InterruptedException e) {
                LOG.error("removal\n", e);
                // Restores the interrupt flag so the interruption is not lost after logging.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * A Thread can be started only once, which is why check and remove create a new instance
         * before each call.
         */
        void startEvent() {
            stop = false;
            start();
        }

        void stopSearch() {
            stop = true;
        }
    }

}
