/*
 * Runs one payment card transaction against the EMV kernel service, from card detection through
 * the host's go-on-chip and finish replies. get() parses the request and arms the
 * CardStateMachine, then starts GetCardResumer, which loads the acquirer tables and starts the
 * kernel. chip() and finish() then pass the amounts and the host reply to the kernel. Kernel and
 * card-search callbacks fill the Data cells bound into the GCR, GOC and FNC output formats and
 * move the state machine. Each state change reaches on(), which renders the matching output for
 * the handler installed by get() or chip(), or keeps it for finish(). Host calls, the resumer
 * thread and binder callbacks meet through the get, chip and end semaphores and the critical lock,
 * and the state machine refuses commands given out of order.
 */
package com.alnolix.lar.bc.apos;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.USDKDescriber;
import com.alnolix.lar.apos.sal.KeyMapper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.emv.UEMVWrapper;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.bc.common.CardStateMachine;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.bc.common.emv.EMVTools;
import com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.DOLUtil;
import com.alnolix.lar.larlib.StringUtils;
import com.alnolix.lar.larlib.TLVData;
import com.alnolix.lar.larlib.TLVDataList;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.FormatField;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.CVMMethod;
import com.usdk.apiservice.aidl.emv.CandidateAID;
import com.usdk.apiservice.aidl.emv.CardRecord;
import com.usdk.apiservice.aidl.emv.EMVEventHandler;
import com.usdk.apiservice.aidl.emv.FinalData;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.emv.SearchCardListener;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class APOSCardController implements CardStateMachine.CardStateMachineListener, Abortable {
    private final static Logger LOG = LoggerFactory.getLogger("APOSCardController");
    /**
     * Used twice: as the only module name requested from getSystemModulesVersion and as the key
     * read back from the returned Bundle, so both uses must match.
     */
    private final static String MODULE_NAME_EMV_KERNEL = "EMVKernel";
    /**
     * Seconds that onOnlineProcess and onEndProcess wait for chip() to release the chip semaphore
     * before failing with PP_TIMEOUT.
     */
    private final static int TIMEOUT = 30;          // Timeout in seconds
    /**
     * Bounds applied by getSearchCardTimeout: a configured value is clamped into MIN..MAX, a
     * non-positive configured value becomes ACTUAL_MAX, and MAX is also the default when RF loop
     * search is on.
     */
    private final static int MAX_CARD_READING_TIMEOUT = 120;
    private final static int ACTUAL_MAX_CARD_READING_TIMEOUT = 3600;
    private final static int MIN_CARD_READING_TIMEOUT = 30;
    /**
     * Supplies the property map read for st-timeout, loop-search-rf-card and clss-ms-disabled
     * whenever a search restarts or an AID is finally selected.
     */
    private Pinpad owner = null;
    /**
     * Set only by enableSecure and never cleared here. prepare reads it to size track 2 and to fix
     * the width of track 3, and the card callbacks read it to decide whether PANs in the tracks
     * and in tag 5A are replaced by pin.secure output.
     */
    private boolean secure = false;

    /**
     * Rebuilt by prepare on every accepted get(); buildOutput renders one of them to a string, so
     * each output reflects whatever the Data cells hold at that moment.
     */
    private Format fncOutFormat;                // variable formats
    private Format gocOutFormat;
    private Format gcrOutFormat;

    /**
     * Written by finish() from the host reply and read later by finishOutput on the kernel thread
     * to turn the final AC type into the FNC decision; prepare does not reset them.
     */
    private byte authorizeFlag;                 // authorization flag
    private byte onlineStatus;

    /**
     * Request values captured by get() after the state machine accepts it, emptied first by
     * prepare. acquirerId is later overwritten with the ACQ column of the selected AID, and amount
     * is replaced by the GOC amount for contact chip cards.
     */
    private String acquirerId = "";
    private String timestamp = "";
    private String amount = "";
    private String transDate = "";
    private String transTime = "";
    /**
     * Application version read from card tag 9F08 by getOutput and kept only when it matches one
     * of the three versions in the AID row, otherwise "0000"; chip() sends it to the kernel as
     * 9F09. It is empty until getOutput runs.
     */
    private String avn = "";
    /**
     * tryCount counts failed offline PIN verifications and is reported, capped at 9, in the GOC
     * output. triesLeft mirrors the kernel's remaining PIN tries; its reset value 0xff is not 0,
     * so chipOutput reports the PIN as not blocked until the kernel gives a count.
     */
    private int tryCount = 0;
    private int triesLeft = 0xff;
    /**
     * Taken from the get() reader flag, then narrowed by GetCardResumer: it becomes false when a
     * card already sits in the contact slot or the tables refuse contactless for this amount.
     */
    private boolean isClessEnabled = true;
    /**
     * Read status carried from a failed card read to a later swipe: on() sets 1 or 2 from the
     * error code, onCardSwiped copies it into the GCR status cell, and a card insert or tap resets
     * it to 0.
     */
    private int lastCardReadStatus = 0;

    /**
     * One-shot result handlers: get() and chip() install them, buildOutput hands out one result
     * and puts NOTHING back, and clear() drops any still pending, so a second result for the same
     * command goes nowhere.
     */
    private PinpadOutputHandler gcrOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
    private PinpadOutputHandler gocOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;

    /**
     * Contact reader, queried only for whether a card is in the slot: that turns contactless off,
     * skips the tap prompt and splits PP_NOCARD from PP_CARDPROBLEMS.
     */
    private final UICCpuReader ic = DeviceHelper.me().getICReader();
    /**
     * Four LEDs numbered 1 to 4, driven through setCtlesStatus and switched off directly at the
     * end of a failed kernel run and after a swipe.
     */
    private final ULed led = DeviceHelper.me().getLed();

    /**
     * Created with this controller as its listener, so every status change it makes calls on(),
     * which builds the outputs; host methods and kernel callbacks move it from different threads.
     */
    private final CardStateMachine state = new CardStateMachine(this);
    /**
     * Created by setEnd when the kernel starts a run and released at the end of onEndProcess;
     * waitEnd blocks on it and sets it back to null, and while it is null waitEnd returns at once.
     */
    private Semaphore end = null;
    /**
     * Gate for GetCardResumer: get() releases a permit unless the tables are expired, resume()
     * releases one once they are current, and an abort from EXPIRED releases one so the thread can
     * wake and quit.
     */
    private final Semaphore get = new Semaphore(0);
    /**
     * Hands control from chip() to a kernel callback waiting for it. setEnd replaces it on every
     * kernel run, so a permit left by an earlier run, for example from stop(), cannot let a new
     * run skip its wait.
     */
    private Semaphore chip = new Semaphore(0);
    /**
     * 1 after a contact insert, 2 after a contactless tap; the kernel callbacks use it to choose
     * contact or contactless error codes and AID rules. It starts at 1 and prepare does not reset
     * it.
     */
    private int cardType = 1;
    /**
     * Held by buildOutput and stop, so an output is never rendered while the kernel is being
     * stopped, and the reverse.
     */
    private final ReentrantLock critical = new ReentrantLock();

    /**
     * Search options built by GetCardResumer before the kernel starts and reused by each later
     * searchCard call, including the restarts after a rejected RF card or a search timeout.
     */
    private Bundle params;
    /**
     * The last FNC result built by buildOutput; finish() returns it after clear() has waited for
     * the kernel run to end.
     */
    private PinpadOutput fncPinpadOutput;

    /**
     * The ordinal of each constant is the value buildCHVResponse sends in DF918108, so the
     * declaration order must not change.
     */
    private enum CHVStatus {
        NOT_EXECUTED, SUCCESS, FAIL, TRY_NUMBER_EXCEEDED, BYPASS
    }

    /**
     * LED states for setCtlesStatus; IDLE and READY_TO_READ light the same LED.
     */
    enum CtlessState {
        NOT_READY, IDLE, READY_TO_READ, PROCESSING, CARD_READ_OK, ERROR_GENERIC, ERROR_UNSASTIFIED_CONDITION
    }

    /**
     * Output cells: prepare creates new instances on every accepted get() and wires them into the
     * GCR, GOC and FNC formats, so filling one of them changes the next rendered output. They are
     * null until the first accepted get().
     */
    private DataNumber cardTypeData;
    private DataNumber statusReadCardData;
    private DataNumber selectedAppTypeData;
    private DataNumber selectedAcquirerIdData;
    private DataNumber selectedTableRegIdData;
    private DataAlphaNumeric track1Data;
    private DataAlphaNumeric track2Data;
    private DataAlphaNumeric track3Data;
    private DataAlphaNumeric panData;
    private DataNumber appPANSeqNumberData;
    private DataAlphaNumeric appLabelData;
    private DataNumber serviceCodeData;
    private DataAlphaNumeric cardholderNameData;
    private DataNumber expDateData;
    private DataNumber balanceData;
    private DataNumber issuerCountryCodeData;
    private DataString gcrOutIssuerSpecSizeData;
    private DataNumber transactionStatusData;
    private DataNumber hasSignatureData;
    private DataNumber isPinOfflineData;
    private DataNumber pinTryNumberData;
    private DataNumber isPinBlockedData;
    private DataNumber isPinOnlineData;
    private DataHex encPinData;
    private DataHex ksnData;
    private DataNumber gocOutTagsSizeData;
    /**
     * Tags the host asked to see, set by chip() and replaced by finish(); chipOutput and
     * finishOutput pass them to processTags to fill the tag block of the output.
     */
    private List<String> tags;
    private DynamicField gocOutTagsField;
    private DataString gocOutIssuerSpecData;
    private DataNumber finalDecisionData;
    private DataNumber issuerScriptSizeData;
    private DynamicField fncOutIssuerScriptField;
    private DataString fncOutIssuerSpecData;
    private DataNumber fncOutTagsSizeData;
    private DynamicField fncOutTagsField;

    /**
     * Collaborators from the owner: callbacks show messages and menus, table holds the acquirer
     * tables, pin runs PIN entry and PAN masking, ew wraps the EMV kernel.
     */
    private final PinpadCallbacks mCallbacks;
    private final TableController table;
    private final APOSPinpadController pin;
    private final UEMVWrapper ew;

    /**
     * Only stores references; the formats and Data cells stay null until get() calls prepare, and
     * the kernel is only started from the thread get() launches.
     */
    APOSCardController(Pinpad owner,
                       UEMVWrapper emvWrapper,
                       TableController tables,
                       APOSPinpadController pinpadCont,
                       PinpadCallbacks callbacks) {
        mCallbacks = callbacks;
        table = tables;
        pin = pinpadCont;
        ew = emvWrapper;
        this.owner = owner;
    }

    /**
     * Used only for a log line in onEndProcess. On a RemoteException it reads from the empty
     * Bundle it started with, which yields null instead of throwing.
     */
    private String getEMVKernelVersion() {
        Bundle bundle = new Bundle();
        try {
            List<String> moduleList = new ArrayList<>();
            moduleList.add(MODULE_NAME_EMV_KERNEL);
            bundle = DeviceHelper.me().getDeviceManager().getSystemModulesVersion(moduleList);
        } catch (RemoteException e) {
            LOG.error("getEMVKernel()", e);
        }
        return bundle.getString(MODULE_NAME_EMV_KERNEL);
    }

    /**
     * Tells whether term begins with every byte of initTerm. The same reference, both null
     * included, counts as a match, while a single null does not. Example: {A0,00,01} starts with
     * {A0,00}, but {A0} does not start with {A0,00} because the prefix is longer.
     */
    private static boolean startsWith(byte[] term, byte[] initTerm) {
        if (term == initTerm) {
            return true;
        }

        if ((term == null) || (initTerm == null)) {
            return false;
        }

        int len = initTerm.length;

        if (initTerm.length > term.length) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            if (term[i] != initTerm[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maps a contactless state to LEDs 1 to 4. The generic error and the read-OK states schedule a
     * full switch-off 750 ms later on the main looper, so a state set within that window is
     * cleared by that reset.
     */
    private void setCtlesStatus(CtlessState status) {
        try {
            switch (status) {
                // The unsatisfied-condition error lights only LED 4 and leaves it on, with no
                // timed reset.
                case ERROR_UNSASTIFIED_CONDITION:
                    led.turnOff(1);
                    led.turnOff(2);
                    led.turnOff(3);
                    led.turnOn(4);
                    break;

                case ERROR_GENERIC:
                    led.turnOff(1);
                    led.turnOff(2);
                    led.turnOff(3);
                    led.turnOn(4);
                    // Let the user notice the led...
                    LOG.debug("Starting counting 750 ms to switch leds off...");
                    // The reset runs later on the main thread through this same method, so the
                    // LEDs go dark even if no other state is set.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    LOG.debug("Time is up! Leds are off.");
                                    setCtlesStatus(CtlessState.NOT_READY);

                                }
                            }, 750);
                    break;

                case NOT_READY:
                    led.turnOff(1);
                    led.turnOff(2);
                    led.turnOff(3);
                    led.turnOff(4);
                    break;

                case IDLE:
                // These only turn LED 1 on and leave the others as they were, which is why
                // onWaitCard sets NOT_READY first.
                case READY_TO_READ:
                    led.turnOn(1);
                    break;

                // Adds LED 2 without turning LED 1 off.
                case PROCESSING:
                    led.turnOn(2);
                    break;

                // LED 3 joins whatever is already lit, and the timed reset then clears all four.
                case CARD_READ_OK:
                    led.turnOn(3);
                    // Let the user notice the led...
                    LOG.debug("Starting counting 750 ms to switch leds off...");
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    LOG.debug("Time is up! Leds are off.");
                                    setCtlesStatus(CtlessState.NOT_READY);

                                }
                            }, 750);
                    break;
            }

        } catch (RemoteException e) {
            LOG.error("setCtlesStatus(" + status + ") fail! -> {" + e.getMessage() + "}\n", e);
        } catch (Exception e) {
            LOG.error("setCtlesStatus(" + status + ") fail! -> {" + e.getMessage() + "}\n", e);
            setCtlesStatus(CtlessState.NOT_READY);
        }
    }

    /**
     * Writes one trace block with each candidate's index, AID in hex and application label, or
     * <null> when the card gave no label.
     */
    private void logCandidateList(List<CandidateAID> candidateList) {
        StringBuffer logString = new StringBuffer();
        logString.append("---------- Candidate AIDs ----------\n");
        for (int i = 0; i < candidateList.size(); i++) {
            final CandidateAID currentCandidate = candidateList.get(i);
            logString.append("Candidate ");
            logString.append(i);
            logString.append(": ");
            logString.append(BytesUtil.bytes2HexString(currentCandidate.getAID()));
            logString.append(" - ");
            logString.append(currentCandidate.getAppLabel() == null
                    ? "<null>" : new String(currentCandidate.getAppLabel()));
            logString.append("\n");
        }
        LOG.trace("EMVEventHandler.onAppSelect: {}", logString.toString());
    }

    /**
     * Flow types handled as magnetic-stripe mode. They are disjoint from those in isCless and
     * neither set holds FLOW_EMV, so getOutput maps each flow to one card type or rejects it.
     */
    private boolean isMagStripe(int flowType) {
        return (flowType == UEMVWrapper.FLOW_MS_EXPPAY_CARD
                || flowType == UEMVWrapper.FLOW_MS_EXPPAY_MOBILE
                || flowType == UEMVWrapper.FLOW_MS_DPAS
                || flowType == UEMVWrapper.FLOW_MS_M_STRIPE);
    }

    /**
     * Flow types handled as contactless EMV chip flows; onReadRecord lets them continue without
     * building the GCR output yet.
     */
    private static boolean isCless(int flowType) {
        return (flowType == UEMVWrapper.FLOW_EMV_EXPPAY_CARD
                || flowType == UEMVWrapper.FLOW_EMV_EXPPAY_MOBILE
                || flowType == UEMVWrapper.FLOW_EMV_DPAS
                || flowType == UEMVWrapper.FLOW_EMV_M_CHIP
                || flowType == UEMVWrapper.FLOW_EMV_QVSDC);
    }

    //
    // Converts string content to bytes
    //
    private static byte[] cv2bytes(ContentValues cv, String access) {
        // A missing key makes getAsString return null and this throws NullPointerException, so the
        // AID row must hold every column read in onFinalSelect. Bytes use the platform default
        // charset.
        return cv.getAsString(access).getBytes();
    }

    //
    // Converts asciicontent to bcd
    //
    private static byte[] cv2bcd(ContentValues cv, String access) {
        // Packs a decimal digit string as BCD, two digits per byte, e.g. "1234" becomes 0x12 0x34.
        return BytesUtil.bcd(cv.getAsString(access));
    }

    //
    // Converts hexacontent to binary
    //
    private static byte[] cvhex2bytes(ContentValues cv, String access) {
        // Parses a hex string, e.g. "9F02" gives the two bytes 0x9F 0x02; a missing key throws as
        // in cv2bytes.
        return BytesUtil.hex2bytes(cv.getAsString(access));
    }

    /**
     * Builds the kernel's CA public key from a table row: CAPKIDX is read as hex, so "0F" gives
     * index 15; RID, modulus, exponent and checksum are hex columns, and the hash flag is 1 only
     * when CHKSTAT is exactly "1".
     */
    private static CAPublicKey convertCAPublicKey(ContentValues capk) {
        CAPublicKey pub = new CAPublicKey();
        pub.setIndex((byte) Integer.parseInt(capk.getAsString("CAPKIDX"), 16));
        pub.setRid(cvhex2bytes(capk, "RID"));
        pub.setMod(cvhex2bytes(capk, "MOD"));
        pub.setExp(cvhex2bytes(capk, "EXP"));
        pub.setHash(cvhex2bytes(capk, "CHCKSUM"));
        pub.setHashFlag((byte) (capk.getAsString("CHKSTAT").equals("1") ? 1 : 0));
        return pub;
    }

    private static String buildCHVResponse(CHVStatus status) {
        // Answer to a cardholder-verification request: DF918108 holds the status ordinal, so
        // SUCCESS sends 1, FAIL 2 and BYPASS 4.
        final TLVData td = TLVData.fromData("DF918108", status.ordinal());
        return td.toString();
    }

    /**
     * Gets the transaction amount.
     */
    long amount() {
        // The amount is kept as the 12-digit request string, e.g. "000000001500" gives 1500;
        // before any get() it is empty and reads as 0.
        if (amount.length() == 0) {
            // DEFAULT...
            return 0;
        }
        return Long.parseLong(amount);
    }

    /**
     * Exec cardholder verification method and build the output message. Executes pin procedure.
     *
     * @param cvm      card verification method
     * @param pan      primary account number
     * @param specific on pin entry callback
     */
    private void executeCVM(byte cvm, String pan, OnPinEntryListener.Stub specific) {
        // The caller blocks on this until the PIN entry ends; onConfirm, onCancel and onError each
        // release it, while onInput does not.
        final Semaphore lock = new Semaphore(0);
        // Wraps the caller's listener: every event is forwarded to specific when there is one, and
        // failures are also recorded on the state machine.
        final OnPinEntryListener.Stub pinRes = new OnPinEntryListener.Stub() {
            @Override
            public void onInput(int input, int key) {
                if (specific != null) {
                    try {
                        specific.onInput(input, key);
                    } catch (RemoteException e) {
                        LOG.error("executeCVM#onError", e);
                        state.error(Pinpad.PP_EXECERR);
                    }
                }
            }

            @Override
            public void onError(int err) {
                // An error code of 0 still ends the wait but is neither recorded nor forwarded.
                if (err != 0) {
                    state.error(err);
                    if (specific != null) {
                        try {
                            specific.onError(err);
                        } catch (RemoteException e) {
                            LOG.error("executeCVM#onError", e);
                            state.error(Pinpad.PP_EXECERR);
                        }
                    }
                }
                lock.release();
            }

            @Override
            public void onConfirm(byte[] pinBlock, boolean online) {
                try {
                    if (specific != null) {
                        specific.onConfirm(pinBlock, online);
                    }
                } catch (RemoteException e) {
                    LOG.error("executeCVM#onConfirm", e);
                    state.error(Pinpad.PP_EXECERR);
                }
                lock.release();
            }

            @Override
            public void onCancel() {
                // Cancel is recorded as PP_CANCEL before the listener sees it.
                state.error(Pinpad.PP_CANCEL);
                try {
                    if (specific != null) {
                        specific.onCancel();
                    }
                } catch (RemoteException e) {
                    LOG.error("executeCVM#onCancel", e);
                    state.error(Pinpad.PP_EXECERR);
                }
                lock.release();
            }
        };

        try {
            // CVM codes handled here: 1 offline PIN, 2 online PIN, 3 signature, 4 online PIN with
            // signature; any other code, such as 0, does nothing, and the caller must answer the
            // kernel itself.
            switch (cvm) {
                case 1:
                    // offline pin
                    pin.offline(new APOSPinpadController.PinFacade(pin, amount(), isPinOfflineData, pinRes));
                    // Blocks the calling kernel callback thread until pinRes releases the lock.
                    lock.acquire();
                    break;

                case 2:
                    // online pin
                    pin.online(new APOSPinpadController.PinFacade(pin, amount(), isPinOnlineData, encPinData, ksnData, pinRes), pan);
                    // The online PIN facade is given the encrypted-PIN and KSN cells of the GOC
                    // format and the PAN kept from the card.
                    lock.acquire();
                    break;

                // A signature needs no entry, so there is no wait; only the GOC signature flag is
                // set.
                case 3:
                    // signature
                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                    break;

                case 4:
                    // online pin and signature
                    hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                    // The signature flag is set before the PIN entry starts, so it stays set even
                    // when the entry then fails.
                    pin.online(new APOSPinpadController.PinFacade(pin, amount(), isPinOnlineData, encPinData, ksnData, pinRes), pan);
                    lock.acquire();
                    break;

                default:
                    break;
            }
        } catch (RemoteException e) {
            // Failures here only record an error on the state machine; the method still returns
            // normally to its caller.
            LOG.error("onCardHolderVerify: ", e);
            state.error(Pinpad.PP_EXECERR);
        } catch (InterruptedException e) {
            LOG.error("onCardHolderVerify#cvm.acquire", e);
            state.error(Pinpad.PP_INTERR);
            // Restores the interrupt flag so callers up the stack still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Build output data fields.
     *
     * @param func gcr or goc or fnc
     * @param res  result status
     */
    private void buildOutput(String func, int res) {
        // Holds critical so stop() cannot run while the result is built and handed out.
        critical.lock();
        try {
            LOG.debug("buildOutput() called with: func = [{}], res = [{}]", func, res);
            PinpadOutputHandler h;
            Format f = null;
            // Picks the handler and format for the command; GCR and GOC handlers are taken and
            // reset to NOTHING in the same step, so each is used at most once.
            switch (func) {
                case "GCR":
                    h = gcrOutputHandler;
                    f = gcrOutFormat;
                    gcrOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
                    break;

                case "GOC":
                    h = gocOutputHandler;
                    f = gocOutFormat;
                    gocOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
                    break;

                case "FNC":
                    f = fncOutFormat;
                    // FNC results go to no handler; they are kept in fncPinpadOutput for finish()
                    // to return.
                    h = PinpadOutputHandlerProtectorProxy.NOTHING;
                    break;

                default:
                    LOG.error("buildOutput: error func {}", func);
                    // An unknown command name builds nothing; the finally block still releases the
                    // lock.
                    return;
            }
            PinpadOutput out;
            // Only a zero result carries the rendered format; an error result carries just the
            // code.
            if (res == 0) {
                out = new PinpadOutput(func, f.toString(), res);
            } else {
                out = new PinpadOutput(func, res);
            }
            h.onPinpadResult(out);
            if (func.equals("FNC")) {
                fncPinpadOutput = out;
            }
        } catch (Exception e) {
            /*
              This catch aims to prevent the stuck
              of the get card operation in case
              of errors in card parameters
              (lates, limits, etc), or any other.
            */
            LOG.error("Critical error building output: ", e);
            state.error(Pinpad.PP_INTERR);
        } finally {
            critical.unlock();
        }
    }

    /**
     * Prepare next use of controller. Inits input and output formats.
     */
    private void prepare() {
        // Resets the per-request values; triesLeft goes back to 0xff and contactless to enabled,
        // though get() overwrites that flag right after.
        acquirerId = "";
        timestamp = "";
        amount = "";
        transDate = "";
        transTime = "";
        avn = "";
        tryCount = 0;
        triesLeft = 0xff;
        isClessEnabled = true;

        /* GCR Format */
        cardTypeData = DataNumber.N(2);
        statusReadCardData = DataNumber.N(1);
        selectedAppTypeData = DataNumber.N(2);
        selectedAcquirerIdData = DataNumber.N(2);
        selectedTableRegIdData = DataNumber.N(2);
        track1Data = DataAlphaNumeric.A(76);
        track2Data = DataAlphaNumeric.A(secure ? 40 : 37);
        track3Data = DataAlphaNumeric.A(104);
        panData = DataAlphaNumeric.A(19);
        appPANSeqNumberData = DataNumber.N(2);
        appLabelData = DataAlphaNumeric.A(16);
        serviceCodeData = DataNumber.N(3);
        cardholderNameData = DataAlphaNumeric.A(26);
        expDateData = DataNumber.N(6);
        balanceData = DataNumber.N(8);
        issuerCountryCodeData = DataNumber.N(3);
        // The issuer-specific cells are preset to "000" and are not written anywhere else here, so
        // each output ends with an empty issuer block.
        gcrOutIssuerSpecSizeData = DataNumber.N(3).putString("000");
        DataAlphaNumeric apanData = DataAlphaNumeric.A(19);
        // Field order here is the order of the GCR string the host receives; each cell keeps the
        // width set above.
        gcrOutFormat = new Format(
                FixedField.field(cardTypeData),
                FixedField.field(statusReadCardData),
                FixedField.field(selectedAppTypeData),
                FixedField.field(selectedAcquirerIdData),
                FixedField.field(selectedTableRegIdData),
                SizedField.fieldWithSize(track1Data, ' '),
                SizedField.fieldWithSize(track2Data, ' '),
                secure ?
                        FixedField.field(track3Data, ' ') :
                        SizedField.fieldWithSize(track3Data, ' '),
                SizedField.fieldWithSize(panData, ' '),
                FixedField.field('0', appPANSeqNumberData),
                FixedField.field(appLabelData, ' '),
                FixedField.field(serviceCodeData),
                FixedField.field(cardholderNameData, ' '),
                FixedField.field(expDateData),
                SizedField.fieldWithSize(apanData, ' '),
                FixedField.field(balanceData),
                FixedField.field(issuerCountryCodeData),
                FixedField.field(gcrOutIssuerSpecSizeData)
        );

        /* GOC Format */
        transactionStatusData = DataNumber.N(1);
        hasSignatureData = DataNumber.N(1);
        isPinOfflineData = DataNumber.N(1);
        pinTryNumberData = DataNumber.N(1);
        isPinBlockedData = DataNumber.N(1);
        isPinOnlineData = DataNumber.N(1);
        encPinData = DataHex.H(16);
        ksnData = DataHex.H(20);
        gocOutTagsSizeData = DataNumber.N(3);
        // gocOutTagsSizeData drives this dynamic field: chipOutput writes the byte count into it
        // and then builds the field to get a cell for the tag data.
        gocOutTagsField = new DynamicField(gocOutTagsSizeData);
        gocOutIssuerSpecData = DataNumber.N(3).putString("000");
        // GOC string: status, signature, offline PIN, try count, blocked and online PIN flags,
        // then the encrypted PIN block and KSN in hex, the tag block and the empty issuer block.
        gocOutFormat = new Format(
                FixedField.field('0', transactionStatusData),
                FixedField.field('0', hasSignatureData),
                FixedField.field('0', isPinOfflineData),
                FixedField.field('0', pinTryNumberData),
                FixedField.field('0', isPinBlockedData),
                FixedField.field('0', isPinOnlineData),
                FixedField.field(encPinData, '0'),
                FixedField.field(ksnData, '0'),
                gocOutTagsField,
                FixedField.field(gocOutIssuerSpecData)); /* ISSUER */

        /* FNC Format */
        finalDecisionData = DataNumber.N(1);
        // Two-digit size cell: finishOutput writes the script length in bytes here, e.g. 3 for a
        // 3-byte script, while the field itself carries the script's hex text.
        issuerScriptSizeData = DataNumber.N(2);
        fncOutIssuerScriptField = new DynamicField(issuerScriptSizeData);
        fncOutIssuerSpecData = DataNumber.N(3).putString("000");
        fncOutTagsSizeData = DataNumber.N(3);
        fncOutTagsField = new DynamicField(fncOutTagsSizeData);
        // FNC string: final decision, tag block, issuer script block and the empty issuer block.
        fncOutFormat = new Format(
                FixedField.field('0', finalDecisionData),
                fncOutTagsField,
                fncOutIssuerScriptField,
                FixedField.field('0', fncOutIssuerSpecData)
        );
    }

    /**
     * GETCARD Method.
     *
     * @param input             input format string
     * @param outputHandler     output callback
     * @return error code
     */
    public int get(String input, PinpadOutputHandler outputHandler) {
        // <acquirerIdentifier>
        final DataNumber acqId = DataNumber.N(2);
        // <registeredIdIndex>
        final DataNumber regId = DataNumber.N(2);
        // <amount>
        final DataNumber amnt = DataNumber.N(12);
        // <load date>
        final DataNumber ldate = DataNumber.N(6);
        // <load time>
        final DataNumber ltime = DataNumber.N(6);
        // <last update>
        final DataNumber upd = DataNumber.N(10);
        // <tableList>
        final RepeatedField tableList = new RepeatedField(
                DataNumber.N(2),
                new Format(
                        FixedField.field(DataNumber.N(2), "tableAcq"),
                        FixedField.field(DataNumber.N(2), "tableRegId")
                )
        );
        // <flagReader> [0 or 1]
        final DataAlphaNumeric cless = DataAlphaNumeric.A(1);
        // Request layout: acquirer, registered index, 12-digit amount, load date and time,
        // 10-digit table timestamp, a counted list of acquirer and index pairs, and the
        // one-character reader flag padded with '1'.
        final Format init = new Format(
                FixedField.field(acqId),
                FixedField.field(regId),
                FixedField.field(amnt),
                FixedField.field(ldate),
                FixedField.field(ltime),
                FixedField.field(upd),
                tableList,
                FixedField.field('1', cless)
        );

        // A table timestamp mismatch does not stop the call: result becomes PP_TABEXP and the
        // state machine is still armed below, waiting for resume().
        int result = Pinpad.PP_OK;
        // Acquirer to allowed registered indexes, e.g. pairs (01,03), (01,05), (02,01) give
        // {1:{3,5}, 2:{1}}; duplicate pairs collapse in the set.
        final Map<Integer, HashSet<Integer>> filter = new HashMap<>();
        try {
            init.feed(input);
            if (!table.compareTableTimestamp(upd.getString(), acqId.getString())) {
                LOG.error("get: Table Expired");
                result = Pinpad.PP_TABEXP;
            }
            for (FormatField f : tableList.getFields()) {
                Format fmt = (Format) f;
                DataNumber fAcq = (DataNumber) fmt.getFieldById("tableAcq").getData();
                DataNumber fRegId = (DataNumber) fmt.getFieldById("tableRegId").getData();
                if (!filter.containsKey(fAcq.getInt())) {
                    filter.put(fAcq.getInt(), new HashSet<Integer>());
                }
                filter.get(fAcq.getInt()).add(fRegId.getInt());
            }
        } catch (Exception e) {
            // Any parse or cast failure rejects the request before the state machine or any field
            // is touched.
            LOG.error("get (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }

        // A transaction already in progress makes either check fail, and the call returns
        // PP_INVCALL.
        if (!state.clear()) {
            LOG.debug("card.get !state.clear()");
            return Pinpad.PP_INVCALL;
        }

        if (!state.startGetCard()) {
            LOG.debug("card.get !state.startGetCard()");
            return Pinpad.PP_INVCALL;
        }
        // Installed, like the new values, only after the state machine accepts, so a refused call
        // cannot take over the output or the values of a transaction already running.
        prepare();
        acquirerId = acqId.getString();
        timestamp = upd.getString();
        amount = amnt.getString();
        transTime = ltime.getString();
        transDate = ldate.getString();
        // Contactless is requested only by an exact "1".
        isClessEnabled = cless.getString().equals("1");
        gcrOutputHandler = outputHandler;

        // Expired tables park the state in EXPIRED without a get permit, so GetCardResumer stays
        // blocked until resume() or an abort.
        if (result == Pinpad.PP_TABEXP) {
            // waits for resume
            state.expired();
        } else {
            // enables search card routine
            get.release();
        }

        // async reading of tables
        new GetCardResumer(acquirerId, regId.getInt(), filter).start();

        // PP_TABEXP is returned although the card read is armed; the host must call resume() once
        // the tables are refreshed.
        return result;
    }

    /**
     * RESUME Method.
     *
     * @return error code
     */
    int resume() {
        // Resume is only valid while the state machine is in its expired wait.
        if (!state.canResume()) {
            // must be in expired state to be resumed
            return Pinpad.PP_INVCALL;
        }

        // The timestamp and acquirer stored by get() are checked again, so refreshing the tables
        // of another acquirer does not help.
        if (!table.compareTableTimestamp(timestamp, acquirerId)) {
            // tables are still expired: the get card keeps waiting for another resume
            LOG.error("resume: Table still expired");
            return Pinpad.PP_TABEXP;
        }

        // Only when the state machine leaves EXPIRED is GetCardResumer given its permit to start
        // the kernel.
        if (state.resume()) {
            // enables search card routine
            get.release();
            return Pinpad.PP_OK;
        }
        return Pinpad.PP_INVCALL;
    }

    /**
     * GOONCHIP Method.
     *
     * @param input             input format string
     * @param outputHandler     output callback
     * @return error code
     */
    int chip(String input, PinpadOutputHandler outputHandler) {
        int result;

        // The state machine is moved into go-on-chip before the request is parsed.
        if (!state.startGoOnChip()) {
            return Pinpad.PP_INVCALL;
        }

        // <amount>
        final DataNumber amnt = DataNumber.N(12);
        // <otherAmount>
        final DataNumber oam = DataNumber.N(12);
        // <desiredLanguage>
        final DataNumber lan = DataNumber.N(1);
        // <cvmFlag>
        final DataNumber cvam = DataNumber.N(1);
        // <pinFlag>
        final DataNumber pflag = DataNumber.N(1);
        // <pinMode>
        final DataNumber pmode = DataNumber.N(1);
        // <pinKeyIndex>
        final DataNumber pinKeyIndex = DataNumber.N(2);
        // <pinKey>
        final DataHex pinkey = DataHex.H(32);
        // <baseEarnAward>
        final DataNumber bea = DataNumber.N(1);
        // <clessFloorLimit>
        final DataHex clfl = DataHex.H(8);
        // <clessTacIndex>
        final DataNumber cti = DataNumber.N(2);
        // <clessTacOverwrite>
        final DataHex ctof = DataHex.H(8);
        // <clessCvMethod>
        final DataNumber cvm = DataNumber.N(2);
        // <listTLVsSize>
        final DynamicField tlv01 = new DynamicField(DataNumber.N(3), false);
        // <list of tags for output>
        final DynamicField tags = new DynamicField(DataNumber.N(3));
        // <list of tags for unformatted output>
        final DynamicField tags2 = new DynamicField(DataNumber.N(3));
        // Request layout: amounts, language, CVM and PIN flags, PIN key index and 32-hex-digit
        // key, contactless floor limit, TAC index and override, CV method, then three counted
        // blocks: raw TLVs and two tag lists.
        final Format init = new Format(
                FixedField.field(amnt),
                FixedField.field(oam),
                FixedField.field(lan),
                FixedField.field(cvam),
                FixedField.field(pflag),
                FixedField.field(pmode),
                FixedField.field(pinKeyIndex),
                FixedField.field(pinkey),
                FixedField.field(bea),
                FixedField.field(clfl),
                FixedField.field(cti),
                FixedField.field(ctof),
                FixedField.field(cvm),
                tlv01,
                tags,
                tags2
        );

        TLVDataList tlv = new TLVDataList();

        // Start...
        try {
            init.feed(input);

        } catch (Exception e) {
            LOG.error("chip (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }
        // The PIN key is loaded before any amount or tag check, so a key error is returned without
        // touching the state machine.
        result = pin.init(KeyMapper.TYPE_PIN, pinKeyIndex.getInt(), pmode.getInt(), BytesUtil.hexString2Bytes(pinkey.getString()));
        if (result != 0) {
            LOG.debug("chip: APOSPinpadController error, returning {}", result);
            return result;
        }

        final String amt = amnt.getString();
        // For cards handled during get (magstripe or contactless) the amount is fixed, so a
        // different GOC amount is refused; for contact chip the GOC amount replaces it and is sent
        // to the kernel below.
        if (state.getCardType() != CardStateMachine.CardType.CHIP) {
            if (!amt.equals(amount)) {
                // Cless version
                LOG.error("ctles: amount differs from getCard");
                return Pinpad.PP_INVPARM;
            }
        } else {
            amount = amt;
        }

        try {
            // Both tag lists merge into one; an absent or empty first list starts a fresh empty
            // list so the second can still be appended.
            final DataHex stags = (DataHex) tags.getData();
            if (stags == null || stags.getString().isEmpty()) {
                this.tags = new LinkedList<>();
            } else {
                this.tags = TLVDataList.tagList(stags.getHex());
            }
            final DataHex stags2 = (DataHex) tags2.getData();
            if (stags2 != null && !stags2.getString().isEmpty()) {
                this.tags.addAll(TLVDataList.tagList(stags2.getHex()));
            }

        } catch (Exception e) {
            LOG.error("chip: ", e);
            result = Pinpad.PP_INVPARM;
            state.error(result);
            return result;
        }

        // Installed before the kernel is answered, as its output may come before this call
        // returns; an earlier failure is reported only through the return value.
        gocOutputHandler = outputHandler;
        // Contact chip: the kernel paused after reading records and waits for these transaction
        // values. Other card types were already run through the kernel and only wait on the chip
        // semaphore.
        if (state.getCardType() == CardStateMachine.CardType.CHIP) {
            try {
                final String otherAmnt = oam.getString();
                // An all-zero other amount selects DF918104 0 with 9C 0x00; any other value
                // selects DF918104 3 with 9C 0x07.
                if (otherAmnt.equals("000000000000")) {
                    tlv.addTLV(TLVData.fromData("DF918104", 0));
                    tlv.addTLV(TLVData.fromData("9C", 0x00));
                } else {
                    tlv.addTLV(TLVData.fromData("DF918104", 3));
                    tlv.addTLV(TLVData.fromData("9C", 0x07));
                }
                tlv.addTLV(TLVData.fromData("9F02", BytesUtil.bcd(amount)));
                tlv.addTLV(TLVData.fromData("9F03", BytesUtil.bcd(otherAmnt)));
                tlv.addTLV(TLVData.fromData("DF918106", BytesUtil.bcd(lan.getString())));
                // A cvmFlag of "0" sends DF91815C 0, any other digit sends 2.
                if (cvam.getString().equals("0")) {
                    tlv.addTLV(TLVData.fromData("DF91815C", 0));
                } else {
                    tlv.addTLV(TLVData.fromData("DF91815C", 2));
                }
                tlv.addTLV(TLVData.fromData("9F09", BytesUtil.hex2bytes(avn)));
                tlv.addTLV(TLVData.fromData("9F1B", BytesUtil.hex2bytes(clfl.getString())));
                tlv.addTLV(TLVData.fromData("DF91810D", cti.getInt().intValue()));
                tlv.addTLV(TLVData.fromData("DF91810E", cvm.getInt().intValue()));
                tlv.addTLV(TLVData.fromData("DF91810C", BytesUtil.hexToBcd(ctof.getString(), 12)));
            } catch (Exception e) {
                LOG.error("chip: ", e);
                result = Pinpad.PP_INVPARM;
                state.error(result);
                return result;
            }
            try {
                LOG.trace("chip: {}", tlv.toString());
                // This answer resumes the kernel; it later reaches onOnlineProcess or
                // onEndProcess, which build the GOC output through chipOutput.
                ew.emv.responseEvent(tlv.toString());
            } catch (RemoteException e) {
                LOG.error("chip: ", e);
                result = Pinpad.PP_EXECERR;
                state.error(result);
                return result;
            }
        } else {
            // Wakes the kernel thread waiting in onOnlineProcess or onEndProcess, which then
            // builds the GOC output for the card already read.
            LOG.debug("Releasing Chip");
            chip.release();
        }
        return Pinpad.PP_OK;
    }

    /**
     * FINISH Method.
     *
     * @param input input data
     * @return pinpad output
     */
    PinpadOutput finish(String input) {
        // <authorizeApproved>
        final DataNumber aap = DataNumber.N(1);
        // <receptionStatus>
        final DataNumber sts = DataNumber.N(1);
        // <responseCode>
        final DataAlphaNumeric responseCode = DataAlphaNumeric.A(2);
        // <issuerDataTagsSize>
        final DataNumber issuerDataTagsSize = DataNumber.N(3);

        // Request layout: approval flag, reception status, two-character response code, issuer
        // data tags, raw issuer data and a counted list of tags for the FNC output.
        final DynamicField issuerDataTags = new DynamicField(issuerDataTagsSize);
        // <issuerDataSize>
        final DataNumber issuerDataSize = DataNumber.N(3);

        final DynamicField issuerData = new DynamicField(issuerDataSize, false);
        // <listTLVsSize>
        final DataNumber tags2s = DataNumber.N(3);
        final DynamicField tags2 = new DynamicField(tags2s);

        final FormatField[] fields = {
                FixedField.field(aap, '0'),
                FixedField.field(sts, '0'),
                FixedField.field(responseCode),
                issuerDataTags,
                issuerData,
                tags2
        };

        final Format init = new Format(fields);
        TLVDataList tlv = new TLVDataList();

        // Start...
        try {
            init.feed(input);
            final DataHex ltags2 = (DataHex) tags2.getData();
            if (ltags2 == null || ltags2.getString().isEmpty()) {
                this.tags = new LinkedList<>();
            } else {
                this.tags = TLVDataList.tagList(ltags2.getHex());
            }

            // Approval flags other than "0" and "9" count as online. Example: aap "1" gives online
            // 1 and authorizeFlag 0; aap "0" with response "00" gives online 0 and authorizeFlag
            // 1; aap "9" gives authorizeFlag 1 whatever the response code.
            boolean online = !aap.getString().equals("0") && !aap.getString().equals("9");
            tlv.addTLV(TLVData.fromData("DF918109", online ? 1 : 0));
            onlineStatus = (byte) (online ? 1 : 0);
            String respCode = responseCode.getString();
            tlv.addTLV(TLVData.fromData("8A", respCode));
            authorizeFlag = 0;
            if (!online) {
                authorizeFlag = (byte) ((respCode.equals("00") || aap.getString().equals("9")) ? 1 : 0);
            }
            tlv.addTLV(TLVData.fromData("DF91810A", authorizeFlag));
            // Issuer data tags are passed on only in the offline branch, and only when non-empty.
            if (!online) {
                byte[] tempIssuerData = new byte[0];
                final DataHex t = (DataHex) issuerDataTags.getData();
                if (t != null) {
                    tempIssuerData = t.getHex();
                }
                if (tempIssuerData.length != 0) {
                    tlv.addTLV(TLVData.fromData("DF91810B", tempIssuerData));
                }
            }

        } catch (Exception e) {
            LOG.error("finish (param problems): ", e);
            return new PinpadOutput("FNC", Pinpad.PP_INVPARM);
        }

        // Parsing and the kernel answer are prepared before the state check.
        if (!state.finish()) {
            return new PinpadOutput("FNC", Pinpad.PP_INVCALL);
        }
        // When the kernel waits for the host reply, this answer resumes it and finishOutput builds
        // the FNC output later in onEndProcess; otherwise the decision is made right here.
        if (state.isWaitingOnline()) {
            try {
                LOG.trace("finish: {}", tlv.toString());
                ew.emv.responseEvent(tlv.toString());
            } catch (RemoteException e) {
                LOG.error("finish: ", e);
                state.error(Pinpad.PP_INTERR);
            }
        } else {
            // Without a pending kernel reply a contact chip card gets decision 0; other cards get
            // 0 only with response "00" and approval flag 0, else 2.
            if (state.getCardType() == CardStateMachine.CardType.CHIP
                    || (responseCode.getString().equals("00") && aap.getInt().intValue() == 0)) {
                finalDecisionData.putInt(0);
            } else {
                finalDecisionData.putInt(2);
            }
            // This path has no tags or script, so both size cells are set to 0 before success
            // builds the FNC output.
            fncOutTagsSizeData.putInt(0);
            issuerScriptSizeData.putInt(0);
            state.success();
        }
        // Waits for the kernel run to end, so onEndProcess has finished and fncPinpadOutput holds
        // the result built for this call.
        clear();
        return fncPinpadOutput;
    }

    /**
     * BUSY Method.
     *
     * @return true if transaction in course
     */
    public boolean inTransaction() {
        // True from the card report until finish() is possible, so a host can tell that a
        // transaction still needs go-on-chip or finish.
        return state.canGoOnChip() || state.isGoingChip() || state.canFinish();
    }

    /**
     * CHANGE force change tlvs for 1st chip or later
     *
     * @param input compacted tlvs
     * @return parse status
     */
    public int change(String input) {
        // Only contact chip transactions accept extra TLVs; they are sent with kernel id 0, the id
        // onFinalSelect treats as contact.
        if (state.getCardType() != CardStateMachine.CardType.CHIP) {
            return Pinpad.PP_INVCALL;
        }

        // Two-digit size prefix, then the hex TLV block.
        DataNumber tlvSize = DataNumber.N(2);
        DynamicField tlvs = new DynamicField(tlvSize);
        Format init = new Format(tlvs);
        int result = 0;

        DataHex datatemp;

        try {
            init.feed(input);
            datatemp = (DataHex) tlvs.getData();
        } catch (Exception e) {
            LOG.error("change (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }

        try {
            result = ew.emv.setTLVList(0, datatemp.getString());
        } catch (RemoteException e) {
            LOG.error("change#ew.emv.setTLVList(tlv) threw ", e);
            return Pinpad.PP_EXECERR;
        }
        // A non-zero kernel result becomes PP_INTERR; the state machine is not told.
        if (result == 0) {
            return Pinpad.PP_OK;
        }
        LOG.error("change#ew.emv.setTLVList(tlv) = {}", result);
        return Pinpad.PP_INTERR;
    }

    @Override
    public boolean abort() {
        // The state is marked aborted before the kernel is stopped, and clear() then waits for the
        // kernel run to end before dropping the handlers; the return value is the state machine's
        // answer.
        boolean result = state.abort();
        setCtlesStatus(CtlessState.NOT_READY);
        stop();
        clear();
        return result;
    }

    /**
     * Stops current operation.
     */
    void stop() {
        // Under critical so no output is half built while the kernel is torn down.
        critical.lock();
        try {
            LOG.trace("stop() called");
            try {
                // avoid kernel blocking
                ew.emv.stopEMV();   // clear all waits
                // avoid search card blocking
                ew.emv.stopSearch();
                ew.emv.halt();
                // Releases any kernel callback waiting for chip(); setEnd gives the next run a
                // fresh semaphore, so this extra permit does not carry over.
                chip.release();
            } catch (RemoteException e) {
                LOG.error("stop: ", e);
                state.error(Pinpad.PP_EXECERR);
            }
        } finally {
            critical.unlock();
            LOG.trace("stop() returned");
        }
    }

    /**
     * Clear current output handler and waits for end of operation.
     */
    private void clear() {
        LOG.trace("clear() called");
        // Blocks until the current kernel run has ended, then drops both handlers so no later
        // result reaches a caller that has moved on.
        waitEnd();
        gcrOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
        gocOutputHandler = PinpadOutputHandlerProtectorProxy.NOTHING;
        LOG.trace("clear() returned");
    }

    /**
     * Waits for end of search card operation.
     */
    private void waitEnd() {
        LOG.trace("waitEnd() called");
        // No run started means nothing to wait for. An interrupt leaves end set, so the next
        // waitEnd waits again.
        if (end != null) {
            try {
                LOG.debug("waitEnd: waiting for kernel to releaseEnd transaction");
                end.acquire();
                LOG.debug("waitEnd: released");
                end = null;
            } catch (InterruptedException e) {
                LOG.error("waitEnd: ", e);
            }
        }
        LOG.trace("waitEnd() returned");
    }

    /**
     * Release end of search card operation lock.
     */
    private void releaseEnd() {
        LOG.trace("releaseEnd() called");
        // Gives the single permit waitEnd needs for the current run.
        if (end != null) {
            end.release();
            LOG.debug("'end' released");
        }
        LOG.trace("releaseEnd() returned");
    }

    /**
     * Sets end of search card operation lock.
     */
    private void setEnd() {
        // Called at the start of each kernel run; both gates start closed.
        end = new Semaphore(0);
        chip = new Semaphore(0);
    }

    @Override
    public void on(CardStateMachine.CardStatus old, CardStateMachine.CardStatus current) {
        // Runs on whichever thread changed the state and turns status changes into outputs:
        // GOT_CARD, WENT_ON_CHIP and a success after FINISH send their output, while an error
        // sends the failing command's code and stops the kernel.
        switch (current) {
            case NOT_INIT:
                // Returning to NOT_INIT from any other state stops the kernel and waits for its
                // run to end.
                if (old != CardStateMachine.CardStatus.NOT_INIT) {
                    stop();
                    waitEnd();
                }
                break;

            case GOT_CARD:
                buildOutput("GCR", 0);
                break;

            case WENT_ON_CHIP:
                buildOutput("GOC", 0);
                break;

            case SUCCESS:
                // Success reached any other way, such as after a swipe or an offline denial,
                // builds no FNC output.
                if (old == CardStateMachine.CardStatus.FINISH) {
                    buildOutput("FNC", 0);
                }
                break;

            case ERROR:
                // For a failed get, the status kept for the next swipe becomes 1 for PP_DUMBCARD,
                // PP_ERRCARD, PP_SAMERR or PP_ERRFALBACK, 2 for PP_CARDAPPNAV, and 0 otherwise.
                if (old == CardStateMachine.CardStatus.START_GET_CARD) {
                    if (state.getError() == Pinpad.PP_DUMBCARD
                            || state.getError() == Pinpad.PP_ERRCARD
                            || state.getError() == Pinpad.PP_SAMERR
                            || state.getError() == Pinpad.PP_ERRFALBACK) {
                        lastCardReadStatus = 1;
                    } else if (state.getError() == Pinpad.PP_CARDAPPNAV) {
                        lastCardReadStatus = 2;
                    } else {
                        lastCardReadStatus = 0;
                    }
                    buildOutput("GCR", state.getError());
                } else if (old == CardStateMachine.CardStatus.START_GO_ON_CHIP) {
                    buildOutput("GOC", state.getError());
                } else if (old == CardStateMachine.CardStatus.FINISH) {
                    buildOutput("FNC", state.getError());
                }
                // Every error stops the kernel after the error output, whichever command failed.
                stop();
                break;

            case ABORT:
                // Aborting during the expired wait gives GetCardResumer its permit, so it wakes,
                // sees ABORT and exits without starting the kernel.
                if (old == CardStateMachine.CardStatus.EXPIRED) {
                    get.release();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only switches secure mode on; the formats pick it up at the next get(), while PAN masking in
     * the callbacks follows it at once.
     */
    void enableSecure() {
        secure = true;
    }

    /**
     * Thread started by every get(); it covers the step from a released get permit to a running
     * kernel, so table loading does not block the host call.
     */
    private class GetCardResumer extends Thread {
        private final Integer type;
        private final Map<Integer, HashSet<Integer>> filter;
        private final String acquirerId;

        public GetCardResumer(String acquirerId, Integer type, Map<Integer, HashSet<Integer>> filter) {
            this.type = type;
            this.filter = filter;
            this.acquirerId = acquirerId;
        }

        /**
         * Sends application list for active table
         */
        @Override
        public void run() {
            LOG.debug("GetCardResumer.run");
            try {
                // wait for the beginning of search, with no time limit, as loading the tables
                // may take long and each resume or abort leaves its permit for this thread
                if (get.tryAcquire(Long.MAX_VALUE, TimeUnit.SECONDS)) { // waits for resume or abort
                    // new get to proceed
                    if (state.getState() == CardStateMachine.CardStatus.ABORT) {
                        return;
                    }
                    // app list
                    table.prepare(acquirerId);
                    table.filterApplicationIdentifiers(type, filter);

                    // CLESS
                    if (isClessEnabled) {
                        isClessEnabled = !ic.isCardIn() && table.canEnableCless(amount());
                    }
                    LOG.debug("isClessEnabled = {}", isClessEnabled);

                    // get ready for search card
                    params = new Bundle();
                    params.putBoolean("supportMagCard", true);
                    params.putBoolean("supportICCard", true);
                    params.putBoolean("supportRFCard", isClessEnabled);
                    params.putBoolean("trackCheckEnabled", false);
                    params.putBoolean("lrcCheckEnabled", false);
                    params.putBoolean("ctrlFlagEnabled", true);
                    params.putBoolean("loopSearchRFCard", isLoopSearchRFCardEnabled());
                    // Starting the kernel leads to onInitEMV and then onWaitCard on the kernel's
                    // callback thread.
                    ew.startEMV(emvEventHandler);
                }
            } catch (RemoteException e) {
                LOG.error("get: ", e);
                state.error(Pinpad.PP_EXECERR);
            } catch (InterruptedException e) {
                LOG.error("get: ", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Example results: st-timeout 0 or negative gives 3600, 10 gives 30, 60 gives 60, 500 gives
     * 120. A missing or non-Integer value gives 120 with RF loop search and 0 without, and only
     * that 0 makes onTimeout restart the search instead of failing.
     */
    private int getSearchCardTimeout() {
        Object o = owner.getProperties().get("st-timeout");
        LOG.debug("getSearchCardTimeout(): value = [" + o + "]");
        int defaultValue;
        if (isLoopSearchRFCardEnabled()) {
            defaultValue = MAX_CARD_READING_TIMEOUT;
        } else {
            defaultValue = 0;
        }

        if (o instanceof Integer) {
            int value = (Integer) o;
            if (value <= 0) {
                value = ACTUAL_MAX_CARD_READING_TIMEOUT;
            } else if (value > 0 && value <= MIN_CARD_READING_TIMEOUT) {
                value = MIN_CARD_READING_TIMEOUT;
            } else if (value > MAX_CARD_READING_TIMEOUT) {
                value = MAX_CARD_READING_TIMEOUT;
            }
            LOG.debug("getSearchCardTimeout() returned: " + value);
            return value;

        } else {
            LOG.debug("getSearchCardTimeout() returned: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * True only for a Boolean true property while contactless is enabled, so a disabled reader
     * never loops.
     */
    private boolean isLoopSearchRFCardEnabled() {
        Object o = owner.getProperties().get("loop-search-rf-card");
        boolean result = (o instanceof Boolean) && ((Boolean) o) && isClessEnabled;
        LOG.debug("isLoopSearchRFCardEnabled() returned: " + result);
        return result;
    }

    /**
     * Shared card-search listener: each callback either fills the GCR cells and reports the card,
     * or hands the card to the kernel.
     */
    private final SearchCardListener listener = new SearchCardListener.Stub() {
        /**
         * Callback method of error happened.
         * @param errorCode Error code.
         * @param message Error message.
         */
        @Override
        public void onError(final int errorCode, final String message) {
            LOG.error("onError({}, '{}')", errorCode, message);
            // Search error 1 maps to PP_MCDATAERR, 4 to PP_CTLSSMULTIPLE, and anything else to
            // PP_INTERR.
            if (errorCode == 1) {
                state.error(Pinpad.PP_MCDATAERR);
            } else if (errorCode == 4) {
                state.error(Pinpad.PP_CTLSSMULTIPLE);
            } else {
                state.error(Pinpad.PP_INTERR);
            }
        }

        /**
         * Callback method of Magnetic Card swiped.
         * @param track Track data.
         */
        @Override
        public void onCardSwiped(Bundle track) {
            LOG.trace("SearchCardListener.onCardSwiped");

            // A swiped card has no chip application, so type, application, acquirer and register
            // cells are zeroed.
            cardTypeData.putString("00");
            selectedAppTypeData.putString("00");
            selectedAcquirerIdData.putString("00");
            selectedTableRegIdData.putString("00");

            // Copies the status left by an earlier failed read in this transaction, 0 when there
            // was none.
            statusReadCardData.putInt(lastCardReadStatus);

            String magTrack1 = track.getString("TRACK1");
            String magTrack2 = track.getString("TRACK2");
            String magTrack3 = track.getString("TRACK3");

            // In secure mode the PAN found in each track is replaced by pin.secure's form before
            // storing; a track without a PAN is stored as read.
            if (secure) {
                // track 1
                String pan = StringUtils.extractPAN(magTrack1, 1);
                if (pan != null && magTrack1 != null) {
                    magTrack1 = magTrack1.replace(pan,
                            pin.secure(pan, true));
                }
                // track 2
                pan = StringUtils.extractPAN(magTrack2, 2);
                if (secure && pan != null && magTrack2 != null) {
                    magTrack2 = magTrack2.replace(pan,
                            pin.secure(pan, true));
                }
                // track 3
                pan = StringUtils.extractPAN(magTrack3, 3);
                if (pan != null && magTrack3 != null) {
                    magTrack3 = magTrack3.replace(pan,
                            pin.secure(pan, true));
                }
            }

            // Each track is stored separately, so a track rejected by its cell is only logged and
            // the others still reach the output.
            try {
                track1Data.putString(magTrack1);
            } catch (Exception e) {
                LOG.error("track1Data.putString(track1) threw ", e);
            }
            try {
                track2Data.putString(magTrack2);
            } catch (Exception e) {
                LOG.error("track2Data.putString(track2) threw ", e);
            }
            try {
                track3Data.putString(magTrack3);
            } catch (Exception e) {
                LOG.error("track3Data.putString(track3) threw ", e);
            }
            appPANSeqNumberData.putString("00");
            serviceCodeData.putString("000");
            expDateData.putString("000000");
            balanceData.putString("00000000");
            issuerCountryCodeData.putString("000");
            // Reporting MAG and then success builds the GCR output through on() and ends the
            // transaction without go-on-chip.
            state.gotCard(CardStateMachine.CardType.MAG);
            state.success();

            // The swipe completed the transaction outside the kernel, so the kernel is halted and
            // stopped; a failure here sets an error after the GCR output was already sent.
            try {
                led.turnOff(1);
                ew.emv.halt();
                ew.emv.stopEMV();

            } catch (RemoteException e) {
                LOG.error("SearchCardListener.onCardSwiped: ", e);
                state.error(Pinpad.PP_EXECERR);
            }
        }

        /**
         * Callback method of Card inserted.
         */
        @Override
        public void onCardInsert() {
            LOG.trace("SearchCardListener.onCardInsert");
            try {
                // A contact card starts a fresh chip read, so the carried read status is cleared
                // and cardType becomes contact.
                lastCardReadStatus = 0;
                mCallbacks.onShowMessage(1, null);

                cardType = 1;

                setCtlesStatus(CtlessState.NOT_READY);

                // halt() runs before respondCard() lets the kernel continue with the inserted
                // card.
                ew.emv.halt();
                ew.emv.respondCard();

            } catch (RemoteException e) {
                LOG.error("SearchCardListener.onCardInsert: ", e);
                state.error(Pinpad.PP_EXECERR);
            }
        }

        /**
         * Callback method of RF card passing.
         * @param cardCategory The category of the RF card.
         */
        @Override
        public void onCardPass(int cardCategory) {
            LOG.trace("SearchCardListener.onCardPass({})", cardCategory);
            // Categories of 1 or less are logged as Mifare and not processed as EMV: after a 100
            // ms pause the same search is restarted with the current timeout, so another card can
            // be presented.
            if (cardCategory <= 1) {
                LOG.error("RF card is Mifare");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LOG.error("Thread.sleep(100)");
                    Thread.currentThread().interrupt();
                }
                final int timeout = getSearchCardTimeout();
                try {
                    ew.emv.searchCard(params, timeout, listener);
                } catch (RemoteException e) {
                    LOG.error("emv.searchCard({}, {}, {}): {}",
                            params, timeout, listener, e);
                    state.error(Pinpad.PP_EXECERR);
                }
            } else {
                try {
                    // For an EMV tap the contact AIDs are removed and the contactless list for
                    // this amount is loaded before the kernel continues, so selection only sees
                    // contactless applications.
                    lastCardReadStatus = 0;
                    mCallbacks.onShowMessage(1, null);

                    cardType = 2;

                    setCtlesStatus(CtlessState.PROCESSING);

                    // Clear the contact AIDs
                    LOG.debug("Clearing Contact AID");
                    ew.emv.manageAID(3, null, true);

                    ew.submitCless(table.clessApplicationIdentifiers(amount()));
                    ew.emv.respondCard();

                } catch (RemoteException e) {
                    LOG.error("SearchCardListener.onCardPass: ", e);
                    state.error(Pinpad.PP_EXECERR);
                }
            }
        }

        /**
         * Callback function for searching card timeout.
         */
        @Override
        public void onTimeout() {
            LOG.trace("timing out");
            // With a positive timeout the search ends in PP_TIMEOUT; only the default of 0
            // restarts the search, looping until a card arrives.
            final int timeout = getSearchCardTimeout();
            if (timeout > 0) {
                state.error(Pinpad.PP_TIMEOUT);

            } else {
                try {
                    ew.emv.stopEMV();
                    ew.emv.searchCard(params, timeout, listener);
                } catch (RemoteException e) {
                    LOG.error("emv.searchCard({}, {}, {}): {}", params, timeout, listener, e);
                    state.error(Pinpad.PP_EXECERR);
                }
            }
        }
    };

    /**
     * Kernel callback handler shared by all runs; pinBlockedNotified and triedSelect are reset in
     * onInitEMV, while the other fields keep their values between runs.
     */
    private final EMVEventHandler.Stub emvEventHandler = new EMVEventHandler.Stub() {
        // Set when the kernel asks for the card again (wait type 3); the next kernel-4 final
        // select sends DF8130, and any final select that reaches the kernel data step clears it.
        private boolean presentAgain = false;
        // Limits the blocked-PIN message to once per kernel run.
        private boolean pinBlockedNotified;
        // Row of the finally selected AID, set in onFinalSelect and read by getOutput.
        private ContentValues aidParameters;
        // Counter taken from the tables at final select and stored back by onEndProcess.
        private String sequenceCounter;
        // PAN taken from the card by getOutput and passed to PIN entry.
        private String pan;
        // True once final select has answered the kernel; onEndProcess uses it to choose between
        // not-authorized and not-available errors.
        private boolean triedSelect = false;

        @Override
        public void onInitEMV() {
            LOG.trace("EMVEventHandler.onInitEMV");
            pinBlockedNotified = false;
            triedSelect = false;
            // The end semaphore must exist before the kernel can end, so clear() and abort() wait
            // for this run.
            setEnd();
            try {
                //Clear all AIDs and certificates
                LOG.debug("clearing AIDs and Certificates");
                // All AIDs and revoked certificates are cleared so nothing from a previous run
                // remains before the tables reload them.
                ew.emv.manageAID(3, null, true);
                ew.emv.manageRecCert(3, null);
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onInitEMV (problem clearing): ", e);
                state.error(Pinpad.PP_EXECERR);
            }

            // Loads revoked certificates and AIDs from the tables that GetCardResumer prepared and
            // filtered.
            table.emvApplicationIdentifiers();
            ew.submitRevokedCertificates(table.revokedCertificates());
            ew.submitEMV(table.applicationIdentifiers());
        }

        /**
         * Waits for a card to be presented.
         */
        @Override
        public void onWaitCard(int waitType) {
            LOG.trace("onWaitCard: flag {}", waitType);
            // All LEDs go off first, since READY_TO_READ only adds LED 1.
            setCtlesStatus(CtlessState.NOT_READY);
            // Wait type 0 is the first card request: with no card in the slot, message 2 is shown
            // when contactless is off, or the tap LED, message 3 and tag DF928105=01 when on; then
            // the search starts with params.
            if (waitType == 0) {
                try {
                    if (!ic.isCardIn()) {
                        // CLESS
                        if (!isClessEnabled) {
                            mCallbacks.onShowMessage(2, null);
                        } else {
                            setCtlesStatus(CtlessState.READY_TO_READ);
                            mCallbacks.onShowMessage(3, null);
                            ew.emv.setTLV(1, "DF928105", "01");
                        }
                    }
                    LOG.trace("Searching for Cards");
                    final int timeout = getSearchCardTimeout();
                    ew.emv.searchCard(params, timeout, listener);
                } catch (RemoteException e) {
                    LOG.error("onWaitCard: ", e);
                    state.error(Pinpad.PP_EXECERR);
                }
            } else if (waitType == 1) {
                setCtlesStatus(CtlessState.ERROR_GENERIC);
                state.error(Pinpad.PP_CTLSSPROBLEMS);
            } else if (waitType == 3) {
                presentAgain = true;
                state.error(Pinpad.PP_CTLSSEXTCVM);
            } else if (waitType == 2) {
                LOG.trace("Searching for Card to Process SecondTap");
                mCallbacks.onShowMessage(16, null);
                final int timeout = getSearchCardTimeout();

                try {
                    Bundle cardType = new Bundle();
                    cardType.putBoolean("supportMagCard", false);
                    cardType.putBoolean("supportICCard", false);
                    cardType.putBoolean("supportRFCard", true);
                    ew.emv.searchCard(cardType, timeout, new SearchCardListener.Stub() {
                        @Override
                        public void onError(final int errorCode, final String message) {
                            LOG.error("onError({}, '{}')", errorCode, message);
                            state.error(Pinpad.PP_CTLSSMULTIPLE);
                            setCtlesStatus(CtlessState.ERROR_GENERIC);
                        }

                        @Override
                        public void onCardSwiped(Bundle track) {
                        }

                        @Override
                        public void onCardInsert() {
                        }

                        @Override
                        public void onCardPass(int cardCategory) {
                            LOG.trace("Second Tap detected");
                            try {
                                ew.emv.respondCard();
                            } catch (RemoteException e) {
                                LOG.error("emv.respondCard() ", e);
                                state.error(Pinpad.PP_EXECERR);
                            }
                        }

                        @Override
                        public void onTimeout() {
                            state.error(Pinpad.PP_TIMEOUT);
                        }
                    });

                } catch (RemoteException e) {
                    LOG.error("emv.searchCard({}, {}, {}): {}", params, timeout, listener, e);
                    state.error(Pinpad.PP_EXECERR);
                }
            } else {
                // Any other wait type is an internal error.
                state.error(Pinpad.PP_INTERR);
            }
        }

        //
        // Performs application selection.
        //
        @Override
        public void onAppSelect(boolean firstTime, List<CandidateAID> candidateList) {
            LOG.trace("EMVEventHandler.onAppSelect: reselect {}; list size {}; list {}",
                    firstTime, candidateList.size(), candidateList.toString());

            logCandidateList(candidateList);

            // Automatic choice is possible only for contactless, and only while every accepted
            // candidate's row has CTLSSELMODE "0"; one other mode forces the menu.
            boolean priorityOnly = cardType == 2;
            final List<CandidateAID> aidIndexes = new ArrayList<>();
            if (firstTime) {
                mCallbacks.onShowMessage(6, null);
            }
            int i = 0;
            // labels[i] is filled only for accepted candidates, in step with aidIndexes, so menu
            // entry n maps to aidIndexes.get(n).
            final String[] labels = new String[candidateList.size()];
            for (CandidateAID candidate : candidateList) {
                final ContentValues values = table.parameters(candidate.getAID());

                // Candidates with no table row are skipped.
                if (values == null) {
                    LOG.error("EMVEventHandler.onAppSelect: aidParameters is null");
                    continue;
                }

                // Contactless candidates must also pass the amount checks of their row.
                if ((cardType == 2) && !table.isValidCless(values, amount())) {
                    continue;
                }

                LOG.info("EMVEventHandler.onAppSelect: optionsList.add({})", BytesUtil.bytes2HexString(candidate.getAID()));
                aidIndexes.add(candidate);
                if (cardType == 2) {
                    priorityOnly &= values.getAsString("CTLSSELMODE").equals("0");
                }
                LOG.info("candidate.getLangPref = [{}]; candidate.getAppLabel = [{}]",
                        candidate.getLangPref() == null ? "<null>" : Arrays.toString(candidate.getLangPref()),
                        candidate.getAppLabel() == null ? "<null>" : Arrays.toString(candidate.getAppLabel())
                );
                if (candidate.getAppLabel() != null && candidate.getAppLabel().length != 0) {
                    // get terminal capabilities
                    byte[] addTermCaps = cvhex2bytes(values, "ADDTRMCP");
                    // The 10 low bits of additional terminal capabilities bytes 4 and 5 flag the
                    // supported ISO-8859 parts; bit n-1 stands for part n. For example
                    // addTermCaps[3]=0x01 and addTermCaps[4]=0x02 give tcti=0x102, which allows parts 2 and 9.
                    int tcti = ((addTermCaps[3] & 0x03) << 8) | (addTermCaps[4] & 0xff);
                    LOG.info("tcti = {}", tcti);
                    byte icti = candidate.getIssCTIndex();
                    LOG.info("icti = {}", icti);
                    // The issuer code table index picks the ISO-8859 part; the preferred name is
                    // decoded with it only when the terminal flags that part, e.g. icti 2 needs
                    // bit 1 of tcti, otherwise the plain application label is used.
                    if (icti > 0 && (tcti & (1 << (icti - 1))) != 0) {
                        String label = null;
                        try {
                            LOG.info("Decoding from charset ISO-8859-" + icti);
                            label = new String(candidate.getAPN(), "ISO-8859-" + icti);
                            labels[i] = label;
                            LOG.info("Result: [{}]", labels[i]);
                            i++;
                            continue;

                        } catch (UnsupportedEncodingException e) {
                            // An unsupported charset leaves this slot null but still advances i,
                            // keeping the slots in step with aidIndexes.
                            i++;
                            LOG.error("EMVEventHandler.onAppSelect: charset error");
                            continue;
                        }
                    } else {
                        labels[i] = BytesUtil.fromBytes(candidate.getAppLabel());
                        LOG.info("Result: [{}]", labels[i]);
                        i++;
                        continue;
                    }
                } else {
                    // Without a card label the table's DEFLABEL is shown.
                    LOG.info("Using label from table: [{}]", values.getAsString("DEFLABEL"));
                    labels[i] = values.getAsString("DEFLABEL");
                    i++;
                }
            }
            // No accepted candidate fails as application not available, with the contactless code
            // and error LEDs for a tap.
            if (aidIndexes.size() == 0) {
                LOG.error("EMVEventHandler.onAppSelect: no {} applications that matches criteria", cardType == 2 ? "cless" : "card");
                if (cardType == 2) {
                    setCtlesStatus(CtlessState.ERROR_GENERIC);
                    state.error(Pinpad.PP_CTLSSAPPNAV);
                } else {
                    state.error(Pinpad.PP_CARDAPPNAV);
                }
                return;
            }
            // Automatic choice: a lower APID wins, and an AID that extends the current pick's AID
            // replaces it. Example: A0 01 with APID 1, then A0 01 02 with APID 2, ends with A0 01
            // 02.
            if (priorityOnly) {
                LOG.info("EMVEventHandler.onAppSelect: high={}", (Object) null);
                CandidateAID high = null;
                for (CandidateAID entry : aidIndexes) {
                    if (high == null || (entry.getAPID() < high.getAPID()) || (startsWith(entry.getAID(), high.getAID()) && (entry.getAID().length > high.getAID().length))) {
                        high = entry;
                        LOG.info("EMVEventHandler.onAppSelect: high={}", BytesUtil.bytes2HexString(high.getAID()));
                    }
                }
                if (high == null) {
                    LOG.error("EMVEventHandler.onAppSelect: null on high priority application");
                    if (cardType == 2) {
                        setCtlesStatus(CtlessState.ERROR_UNSASTIFIED_CONDITION);
                        state.error(Pinpad.PP_CTLSSAPPNAV);
                    } else {
                        state.error(Pinpad.PP_CARDAPPNAV);
                    }
                    return;
                }
                try {
                    // Answering with 9F06 tells the kernel which AID to select.
                    ew.emv.responseEvent(TLVData.fromData("9F06", high.getAID()).toString());
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onAppSelect: ", e);
                    state.error(Pinpad.PP_EXECERR);
                }
                return;
            }
            // Otherwise the customer chooses; the answer comes back later through setResult.
            mCallbacks.onShowMenu(4, null, labels, new PinpadCallbacks.MenuResult() {
                @Override
                public void setResult(int res, final int entry) {
                    try {
                        // An out-of-range entry becomes PP_INVPARM; any non-zero result fails the
                        // transaction instead of answering the kernel.
                        if (entry >= aidIndexes.size()) {
                            LOG.error("menuResult.setResult#[sel >= aidIndexes.size()]");
                            res = Pinpad.PP_INVPARM;
                        }
                        if (res == 0) {
                            ew.emv.responseEvent(TLVData.fromData(
                                    "9F06",
                                    aidIndexes.get(entry).getAID()
                            ).toString());
                        } else {
                            state.error(res);
                        }
                    } catch (RemoteException e) {
                        LOG.error("PinpadCallbacks.setResult: ", e);
                        state.error(Pinpad.PP_EXECERR);
                    }
                }
            });
        }

        // clss-ms-disabled may be a Boolean for all AIDs or a String[] of AID prefixes, e.g.
        // {"A1"} matches "A1B2C3"; any other type gives false.
        boolean isEmvOnly(String aid) {
            Object cless = owner.getProperties().get("clss-ms-disabled");
            boolean res = false;
            if (cless instanceof Boolean) {
                res = (Boolean) cless;
            } else if (cless instanceof String[]) {
                String[] emvOnly = (String[]) cless;
                for (String entry : emvOnly) {
                    if (aid.startsWith(entry)) {
                        res = true;
                        break;
                    }
                }
            }
            LOG.debug("isEmvOnly({}): {}", aid, res);
            return res;
        }

        @Override
        public void onFinalSelect(final FinalData finalData) {
            LOG.trace("onFinalSelect: {}", USDKDescriber.describeObject(finalData));

            // CARD READ STATUS
            statusReadCardData.putInt(0);

            // The row of the final AID must exist, or the run fails as application not available
            // before anything is sent.
            aidParameters = table.parameters(finalData.getAID());
            if (aidParameters == null) {
                LOG.error("EMVEventHandler.onFinalSelect: aidParameters is null");
                if (cardType == 2) {
                    setCtlesStatus(CtlessState.ERROR_UNSASTIFIED_CONDITION);
                    state.error(Pinpad.PP_CTLSSAPPNAV);
                } else {
                    state.error(Pinpad.PP_CARDAPPNAV);
                }
                return;
            }
            LOG.trace("onFinalSelect: aid selected: {}", aidParameters);

            // The selected row's acquirer replaces the one from the request and also keys the
            // sequence counter below.
            acquirerId = aidParameters.getAsString("ACQ");
            selectedAcquirerIdData.putString(acquirerId);
            selectedAppTypeData.putString(aidParameters.getAsString("APPTYPE"));
            selectedTableRegIdData.putString(aidParameters.getAsString("RECIDX"));

            // Switches RRP on for contactless kernel 2
            if (cardType == 2) {
                try {
                    if (finalData.getKernelID() == 2) {
                        int result = ew.emv.setTLV(2, "DF91820C", "01");
                        LOG.trace("onFinalSelect: switching RRP on, return code {}", result);
                    } else {
                        LOG.trace("onFinalSelect: RRP is off (Kernel ID {})", finalData.getKernelID());
                    }
                } catch (RemoteException e) {
                    LOG.error("onFinalSelect#ew.emv.setTLV(KernelID.MASTER, EMVTag.DEF_TAG_M_RRP_SWITCH, 1)", e);
                    state.error(Pinpad.PP_EXECERR);
                }
            }

            try {
                // Default DDOL and TDOL are cleaned by DOLUtil and sent only when non-empty; a
                // non-zero result from either fails with PP_CARDINVDATA before any AID data is
                // sent.
                String ddol = DOLUtil.removeInvalid(aidParameters.getAsString("DDOLDEF"));
                int result = 0;
                if (!ddol.isEmpty()) {
                    result = ew.emv.setDOL(1, ddol);
                    LOG.debug("onFinalSelect (ddol): {}, DDOL = {}", result, ddol);
                }
                if (result != 0) {
                    state.error(Pinpad.PP_CARDINVDATA);
                    return;
                }
                String tdol = DOLUtil.removeInvalid(aidParameters.getAsString("TDOLDEF"));
                if (!tdol.isEmpty()) {
                    result = ew.emv.setDOL(2, tdol);
                    LOG.debug("onFinalSelect (tdol): {}, TDOL = {}", result, tdol);
                }
                if (result != 0) {
                    state.error(Pinpad.PP_CARDINVDATA);
                    return;
                }
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to set DOLs): ", e);
                state.error(Pinpad.PP_EXECERR);
            }

            // AID PARAMETERS
            TLVDataList aidList = new TLVDataList();
            // termCaps is changed in place below for contactless kernels, and tag 9F33 is added
            // only after those changes.
            byte[] termCaps = cvhex2bytes(aidParameters, "TRMCAPAB");
            byte[] addTermCaps = cvhex2bytes(aidParameters, "ADDTRMCP");
            aidList.addTLV(TLVData.fromData("9F1A", cv2bcd(aidParameters, "TRMCNTRY")));
            aidList.addTLV(TLVData.fromData("5F2A", cv2bcd(aidParameters, "TRMCURR")));
            aidList.addTLV(TLVData.fromData("5F36", cv2bcd(aidParameters, "TRMCURREXP")));
            aidList.addTLV(TLVData.fromData("9F16", cv2bytes(aidParameters, "MERCHID")));
            aidList.addTLV(TLVData.fromData("9F15", cv2bcd(aidParameters, "MCC")));
            aidList.addTLV(TLVData.fromData("9F1C", cv2bytes(aidParameters, "TRMID")));
            // Risk management data depends on whether this AID is EMV-only by the clss-ms-disabled
            // property.
            aidList.addTLV(TLVData.fromData("9F1D", EMVTools.terminalRiskManagementData(termCaps, isEmvOnly(aidParameters.getAsString("AID")))));
            aidList.addTLV(TLVData.fromData("9F35", cv2bcd(aidParameters, "TRMTYPE")));
            aidList.addTLV(TLVData.fromData("9F1B", cvhex2bytes(aidParameters, "FLRLIMIT")));
            aidList.addTLV(TLVData.fromData("9F53", cv2bytes(aidParameters, "TCC")));
            aidList.addTLV(TLVData.fromData("9F40", addTermCaps));
            // Kernel 0 is contact: contact TACs and unchanged capabilities. Every other kernel
            // uses the contactless TACs and masked capabilities.
            if (finalData.getKernelID() == 0) {
                aidList.addTLV(TLVData.fromData("DF918110", cvhex2bytes(aidParameters, "TACDEF")));
                aidList.addTLV(TLVData.fromData("DF918111", cvhex2bytes(aidParameters, "TACDEN")));
                aidList.addTLV(TLVData.fromData("DF918112", cvhex2bytes(aidParameters, "TACONL")));
                aidList.addTLV(TLVData.fromData("9F33", termCaps));
            } else {
                aidList.addTLV(TLVData.fromData("DF918110", cvhex2bytes(aidParameters, "CTLSTACDEF")));
                aidList.addTLV(TLVData.fromData("DF918111", cvhex2bytes(aidParameters, "CTLSTACDEN")));
                aidList.addTLV(TLVData.fromData("DF918112", cvhex2bytes(aidParameters, "CTLSTACONL")));
                // Clears BIT_8 and BIT_5 of capability byte BYTE_2 for all contactless kernels.
                termCaps[EMVTools.BYTE_2] &= (byte) ~(EMVTools.BIT_8 | EMVTools.BIT_5);
                switch (finalData.getKernelID()) {
                    // Kernels 3 and 6 compute 9F66 from termCaps before BIT_8 of BYTE_3 is
                    // cleared, so the qualifiers see the unmasked byte 3.
                    case 3:
                        aidList.addTLV(TLVData.fromData("DF8124", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("DF8123", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("DF8126", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("9F66", EMVTools.terminalTransactionQualifiers(termCaps, isEmvOnly(aidParameters.getAsString("AID")))));
                        termCaps[EMVTools.BYTE_3] &= (byte) ~EMVTools.BIT_8;
                        break;

                    // Kernel 2 sends the transaction limit under both DF8124 and DF8125, and
                    // DF918205 carries BYTE_2 without BIT_4 while termCaps itself keeps BIT_4.
                    case 2:
                        aidList.addTLV(TLVData.fromData("DF8124", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("DF8125", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("DF8123", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("DF8126", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("DF918204", 1));
                        if (isEmvOnly(aidParameters.getAsString("AID"))) {
                            aidList.addTLV(TLVData.fromData("DF918201", 1));
                        }
                        aidList.addTLV(TLVData.fromData("DF918205", termCaps[EMVTools.BYTE_2] & ~EMVTools.BIT_4));
                        aidList.addTLV(TLVData.fromData("DF918206", 8));
                        aidList.addTLV(TLVData.fromData("9F6D", cvhex2bytes(aidParameters, "CTLSAPPVER")));
                        termCaps[EMVTools.BYTE_3] &= (byte) ~EMVTools.BIT_8;
                        termCaps[EMVTools.BYTE_3] &= (byte) ~EMVTools.BIT_7;
                        break;

                    case 4:
                        aidList.addTLV(TLVData.fromData("DF8124", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("DF8123", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("DF8126", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("9F6D", 200));
                        aidList.addTLV(TLVData.fromData("9F6E",
                                EMVTools.terminalContactlessCapabilities(termCaps, isEmvOnly(aidParameters.getAsString("AID")))));
                        // Only kernel 4 uses presentAgain.
                        if (presentAgain) {
                            aidList.addTLV(TLVData.fromData("DF8130", 1));
                        }
                        break;

                    case 6:
                        aidList.addTLV(TLVData.fromData("DF8124", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSTRNLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("DF8123", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSFLRLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("DF8126", BytesUtil.hexToBcd(aidParameters.getAsString("CTLSCVMLIM"), 12)));
                        aidList.addTLV(TLVData.fromData("9F66", EMVTools.terminalTransactionQualifiers(termCaps, isEmvOnly(aidParameters.getAsString("AID")))));
                        termCaps[EMVTools.BYTE_3] &= (byte) ~EMVTools.BIT_8;
                        break;

                    // Kernels -34, 1, 5 and 7 and any unknown id fail as an invalid card before
                    // any AID data is sent.
                    case -34:
                    case 1:
                    case 5:
                    case 7:
                        LOG.error("onFinalSelect: Card not supported [{}]", finalData.getKernelID());
                        state.error(Pinpad.PP_CARDINV);
                        return;

                    default:
                        LOG.error("onFinalSelect: Unknown kernel type ({})", finalData.getKernelID());
                        state.error(Pinpad.PP_CARDINV);
                        return;
                }
                // Contactless capabilities go out only after the per-kernel masking above.
                aidList.addTLV(TLVData.fromData("9F33", termCaps));
            }
            presentAgain = false;
            try {
                LOG.debug("onFinalSelect (AID): {}", aidList.toString());
                // AID data goes to the kernel the card selected; on failure nothing else is sent.
                ew.emv.setTLVList(finalData.getKernelID(), aidList.toString());
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to setTLVList): ", e);
                state.error(Pinpad.PP_EXECERR);
                return;
            }

            // CURRENT TRANSACTION
            sequenceCounter = table.nextTransSeqCounter(acquirerId);
            // Values for the first kernel step: the get() amount, date and time, a zero other
            // amount, DF918104 0 and 9C 0; chip() later resends the amounts for contact cards.
            TLVDataList currTrans = new TLVDataList();
            currTrans.addTLV(TLVData.fromData("9F02", BytesUtil.bcd(amount)));
            currTrans.addTLV(TLVData.fromData("9A", BytesUtil.bcd(transDate)));
            currTrans.addTLV(TLVData.fromData("9F21", BytesUtil.bcd(transTime)));
            currTrans.addTLV(TLVData.fromData("9F41", BytesUtil.bcd(sequenceCounter)));
            currTrans.addTLV(TLVData.fromData("9F03", BytesUtil.bcd("000000000000")));
            currTrans.addTLV(TLVData.fromData("DF918104", 0));
            currTrans.addTLV(TLVData.fromData("9C", 0));
            try {
                // Set before answering, so a later end-of-process error reads as not authorized
                // rather than not available.
                triedSelect = true;
                LOG.trace("onFinalSelect: {}", currTrans.toString());
                ew.emv.responseEvent(currTrans.toString());
            } catch (RemoteException e) {
                LOG.error("onFinalSelect (failed to responseEvent): ", e);
                state.error(Pinpad.PP_EXECERR);
            }
        }

        @Override
        public void onReadRecord(CardRecord cardRecord) {
            LOG.trace("onReadRecord: {}", USDKDescriber.describeObject(cardRecord));
            // MSD flows are refused as an invalid card.
            if (cardRecord.getFlowType() == UEMVWrapper.FLOW_MS_MSD
                    || cardRecord.getFlowType() == UEMVWrapper.FLOW_MS_MSD_LEGACY) {
                state.error(Pinpad.PP_CARDINV);
                return;
            }
            // A missing CA key is only logged and the run continues without it; a non-zero kernel
            // result is likewise only logged.
            ContentValues entries = table.publicKey(cardRecord.getPubKIndex(), cardRecord.getAID());
            if (entries == null) {
                LOG.error("EMVEventHandler.onReadRecord: no public key for cardRecord.getPubKIndex(): {}, cardRecord.getAID(): {}",
                        cardRecord.getPubKIndex(), BytesUtil.bytes2HexString(cardRecord.getAID())
                );
            } else {
                CAPublicKey key = convertCAPublicKey(entries);
                int err = 0;
                try {
                    err = ew.emv.setCAPubKey(key);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onReadRecord: ", e);
                    state.error(Pinpad.PP_EXECERR);
                }
                if (err != 0) {
                    LOG.error("EMVEventHandler.onReadRecord: (problems to set Pub Key) error code {}", err);
                }
            }

            try {
                // Contact chip cards stop here: getOutput reports the card, and the kernel waits
                // for chip() to send the amounts. Contactless and magstripe flows continue at once
                // and are reported later.
                if (isMagStripe(cardRecord.getFlowType()) || isCless(cardRecord.getFlowType())) {
                    LOG.trace("onReadRecord: Cless or MagStripe detected, continuing");
                    ew.emv.responseEvent(null);
                } else {
                    getOutput(cardRecord.getFlowType());
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: ", e);
                state.error(Pinpad.PP_EXECERR);
            }
        }

        @Override
        public void onCardHolderVerify(CVMMethod cvmMethod) {
            LOG.trace("onCardHolderVerify: {}", USDKDescriber.describeObject(cvmMethod));
            // Relays PIN results to the kernel: a confirmed offline PIN is SUCCESS, a confirmed
            // online PIN is BYPASS, and a cancel or non-zero error is FAIL.
            OnPinEntryListener.Stub externalCVM = new OnPinEntryListener.Stub() {
                @Override
                public void onError(int err) {
                    if (err != 0) {
                        try {
                            ew.emv.responseEvent(buildCHVResponse(CHVStatus.FAIL));
                        } catch (RemoteException e) {
                            LOG.error("OnPinEntryListener.onError: ", e);
                            state.error(Pinpad.PP_EXECERR);
                        }
                    }
                }

                @Override
                public void onInput(int input, int key) {
                }

                @Override
                public void onConfirm(byte[] pinBlock, boolean online) {
                    try {
                        if (!online) {
                            ew.emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        } else {
                            ew.emv.responseEvent(buildCHVResponse(CHVStatus.BYPASS));
                        }
                    } catch (RemoteException e) {
                        LOG.error("OnPinEntryListener.onConfirm: ", e);
                        state.error(Pinpad.PP_EXECERR);
                    }
                }

                @Override
                public void onCancel() {
                    try {
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.FAIL));
                    } catch (RemoteException e) {
                        LOG.error("OnPinEntryListener.onCancel: ", e);
                        state.error(Pinpad.PP_EXECERR);
                    }
                }
            };

            // Checked first, so the blocked-PIN message appears before any PIN prompt.
            notifyOfflinePinBlocked();

            LOG.info("[before executeCVM] pinBlockedNotified = {}", pinBlockedNotified);
            LOG.info("[before executeCVM] getPINTimes() = {}", cvmMethod.getPINTimes());
            // Message 8 is shown when one try remains and no blocked message was shown.
            triesLeft = cvmMethod.getPINTimes();
            if (!pinBlockedNotified && triesLeft == 1) {
                mCallbacks.onShowMessage(8, null);
            }
            // Blocks until PIN entry ends for codes 1, 2 and 4; for those, externalCVM answers the
            // kernel.
            executeCVM(cvmMethod.getCVM(), pan, externalCVM);
            LOG.info("[after executeCVM] pinBlockedNotified = {}", pinBlockedNotified);
            LOG.info("[after  executeCVM] getPINTimes() = {}", cvmMethod.getPINTimes());

            try {
                // Codes without a listener answer are answered here: 0 and 3 as SUCCESS, unknown
                // codes as NOT_EXECUTED; codes 2, 4, 5 and 6 send nothing more.
                switch (cvmMethod.getCVM()) {
                    case 0:
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        break;
                    case 1:
                        triesLeft = cvmMethod.getPINTimes();
                        break;
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                        break;
                    case 3:
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.SUCCESS));
                        break;
                    default:
                        ew.emv.responseEvent(buildCHVResponse(CHVStatus.NOT_EXECUTED));
                        break;
                }
            } catch (RemoteException e) {
                state.error(Pinpad.PP_EXECERR);
            }
        }

        @Override
        public void onOnlineProcess(TransData transData) {
            LOG.trace("onOnlineProcess: {}", USDKDescriber.describeObject(transData));
            // When the kernel goes online while the card is still being reported, the GCR is built
            // now and this thread waits up to TIMEOUT seconds for chip().
            if (state.isGettingCard()) {
                getOutput(transData.getFlowType());
                try {
                    LOG.debug("wait for goOnChip call");
                    if (!chip.tryAcquire(TIMEOUT, TimeUnit.SECONDS)) {
                        LOG.error("onOnlineProcess#chipTimeout");
                        state.error(Pinpad.PP_TIMEOUT);
                        return;
                    }
                } catch (InterruptedException e) {
                    LOG.error("onOnlineProcess#chip.acquire", e);
                    state.error(Pinpad.PP_INTERR);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // After go-on-chip: CVM by the kernel's code, wait for the host reply, and the GOC
            // output as an online request; the kernel then waits for finish().
            if (state.isGoingChip()) {
                notifyOfflinePinBlocked();
                executeCVM(transData.getCVM(), pan, null);
                state.awaitOnline();
                chipOutput(transData, CardStateMachine.TransType.ONLINE);
            }
        }

        // Last callback of every kernel run. It stores the sequence counter, turns a non-zero code
        // into a pinpad error or completes the contact or contactless outputs on success, then
        // halts the kernel and releases end so clear() can return.
        @Override
        public void
        onEndProcess(int code, TransData transData) {
            LOG.trace("onEndProcess: [{} (0x{})], {}", code, Integer.toHexString(code).toUpperCase(), USDKDescriber.describeObject(transData));

            // The counter is stored even when the run failed.
            if (sequenceCounter != null && sequenceCounter.length() > 0) {
                table.storeTransSeqCounter(acquirerId, sequenceCounter);
            }

            if (code != 0) {
                // Error Happen
                LOG.error("EMVEventHandler.onEndProcess: {} (0x{})", code, Integer.toHexString(code).toUpperCase());
                String message = "";
                try {
                    // DF91810F holds a detail string that refines two of the codes below.
                    message = ew.emv.getTLV("DF91810F");
                    if (!message.isEmpty()) {
                        LOG.error("Error Detail: {}", message);
                    }
                } catch (RemoteException e) {
                    LOG.error("onEndProcess#emv.getTLV(EMVTag.DEF_TAG_RESULT_CODE='DF91810F') ", e);
                }

                try {
                    LOG.trace("EMV KERNEL VERSION: {}", getEMVKernelVersion());

                    // Maps kernel result codes to error codes
                    switch (code) {
                        // Kernel codes map to pinpad errors; most split on cardType into contact
                        // and contactless codes, and several contactless results also drive the
                        // error LEDs.
                        case -257499135:
                            state.error(Pinpad.PP_CTLSSAPPNAV);
                            setCtlesStatus(CtlessState.ERROR_UNSASTIFIED_CONDITION);
                            break;
                        case -240910333:
                        case 60941:
                            if (cardType == 1) {
                                if (!ic.isCardIn()) {
                                    state.error(Pinpad.PP_NOCARD);
                                } else {
                                    state.error(Pinpad.PP_CARDPROBLEMS);
                                }
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        case -240863489:
                            // This code becomes PP_NOCARD only with that detail string, a contact
                            // run and an empty slot.
                            if (message.equals("FDA7E2E0") && cardType == 1 && !ic.isCardIn()) {
                                state.error(Pinpad.PP_NOCARD);
                            } else if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        case -218979834:
                        case -190727948:
                        case -157166858:
                        case -157179146:
                            state.error(Pinpad.PP_CTLSFALLBACK);
                            setCtlesStatus(CtlessState.ERROR_GENERIC);
                            break;
                        case -218975758:
                            if (message.equals("A8C4FF04")) {
                                state.error(Pinpad.PP_CTLSFALLBACK);
                            } else {
                                state.error(Pinpad.PP_INTERR);
                            }
                            break;
                        case -207552510:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else if (transData.getFlowType() == UEMVWrapper.FLOW_EMV_QVSDC) {
                                state.error(Pinpad.PP_CTLSFALLBACK);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        case -207510785: {
                            // DF918156 is logged as its first two hex characters and the rest.
                            String apdu = ew.emv.getTLV("DF918156");
                            if (!apdu.isEmpty()) {
                                // APDU Return status byte and SW
                                LOG.error("Error Detail: APDU status={}; SW={}", apdu.substring(0, 2), apdu.substring(2));
                            }
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        }
                        case -207510007:
                        case -207509517:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVDATA);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        case -207510001:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        case 40961:
                            state.error(Pinpad.PP_DUMBCARD);
                            break;
                        case 40962:
                            state.error(Pinpad.PP_ERRCTLSS);
                            break;
                        case 40964:
                            state.error(Pinpad.PP_INVCALL);
                            break;
                        case 40965:
                            state.error(Pinpad.PP_INVPARM);
                            break;
                        case 40966:
                            state.error(Pinpad.PP_CARDINV);
                            break;
                        // For a contact card this is PP_CARDINVALIDAT; for contactless it falls
                        // through to the next case.
                        case 60939:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVALIDAT);
                                break;
                            }
                            // falls through
                        case 60930:
                            // Whether selection was answered decides not authorized versus not
                            // available.
                            if (cardType == 1) {
                                if (triedSelect) {
                                    state.error(Pinpad.PP_CARDAPPNAUT);
                                } else {
                                    state.error(Pinpad.PP_CARDAPPNAV);
                                }
                            } else {
                                if (triedSelect) {
                                    state.error(Pinpad.PP_CTLSSAPPNAUT);
                                } else {
                                    state.error(Pinpad.PP_CTLSSAPPNAV);
                                }
                                setCtlesStatus(CtlessState.ERROR_UNSASTIFIED_CONDITION);
                            }
                            break;
                        case 60932:
                            state.error(Pinpad.PP_CARDEXPIRED);
                            break;
                        case 60935:
                            state.error(Pinpad.PP_CANCEL);
                            break;
                        case 60936:
                            if (cardType == 2) {
                                state.error(Pinpad.PP_CTLSSEXTCVM);
                            } else {
                                state.error(Pinpad.PP_ERRCARD);
                            }
                            break;
                        // Message 11 is shown before the invalid-data error for both card kinds.
                        case 60938:
                            mCallbacks.onShowMessage(11, null);
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDINVALIDAT);
                            } else {
                                state.error(Pinpad.PP_CTLSSINVALIDAT);
                            }
                            break;
                        case 60942:
                            if (cardType == 1) {
                                state.error(Pinpad.PP_CARDPROBLEMS);
                            } else {
                                state.error(Pinpad.PP_CTLSSPROBLEMS);
                            }
                            break;
                        default:
                            state.error(Pinpad.PP_INTERR);
                    }
                } catch (RemoteException e) {
                    LOG.error("onEndProcess", e);
                    state.error(Pinpad.PP_EXECERR);
                }
                try {
                    // All LEDs go off after any failed run.
                    led.turnOff(1);
                    led.turnOff(2);
                    led.turnOff(3);
                    led.turnOff(4);

                } catch (RemoteException e) {
                    LOG.error("onEndProcess#CLESS leds");
                    state.error(Pinpad.PP_EXECERR);
                }

            } else if (cardType == 1) {
                // CHIP CARD SELECTED
                LOG.info("onEndProcess: CHIP");
                // Contact success after an online reply: the FNC result is built from the final
                // AC.
                if (state.getTransType() == CardStateMachine.TransType.ONLINE) {
                    LOG.info("onEndProcess: ONLINE");
                    finishOutput(transData);

                } else {
                    LOG.info("onEndProcess: OFFLINE");
                    // OFFLINE APPROVALS(NO ONLINE DONE) and OFFLINE DENIALS(CARD)
                    notifyOfflinePinBlocked();
                    LOG.info("onEndProcess: getACType = {}", transData.getACType());
                    LOG.info("onEndProcess: getCVM = {}", transData.getCVM());
                    executeCVM(transData.getCVM(), pan, null);
                    // forces the signature flag when the CVM results (9F34) ask for a signature
                    try {
                        String cvmResults = ew.emv.getTLV("9F34");
                        LOG.info("onEndProcess: getTLV(9F34) = '{}'", cvmResults);
                        if (cvmResults != null && cvmResults.length() > 2) {
                            // The low six bits of the first CVM-results byte give the method;
                            // 0x03, 0x05 and 0x1E are the EMV methods that include a signature,
                            // e.g. 0x5E gives 0x1E.
                            int cvmByte = BytesUtil.hex2bytes(cvmResults)[0];
                            int ct = cvmByte & 0x3f;
                            if (ct == 0x03 || ct == 0x05 || ct == 0x1E) {
                                LOG.info("onEndProcess: 9F34: forcing hasSignatureData");
                                hasSignatureData.overrideBytes(BytesUtil.toBytes("1"));
                            }
                        }
                    } catch (RemoteException e) {
                        LOG.error("onEndProcess: getTLV(9F34) exception", e);
                    }
                    chipOutput(transData, CardStateMachine.TransType.OFFLINE);
                    // offline denial finishes the transaction
                    if (transData.getACType() == 0) {
                        state.success();
                    }
                }
            } else {
                // CLESS CARD SELECTED
                LOG.info("onEndProcess: CLESS");
                // Contactless: the GCR output is built here when onOnlineProcess did not already
                // do it.
                if (state.isGettingCard()) {
                    getOutput(transData.getFlowType());
                }
                // Magstripe mode ends right after the card report.
                if (isMagStripe(transData.getFlowType())) { // MAGSTRIPE
                    state.success();

                } else {
                    // Waits up to TIMEOUT seconds for chip(); a timeout records PP_TIMEOUT, and
                    // the isGoingChip check then decides whether anything more is built.
                    if (state.canGoOnChip() || state.isGoingChip()) {
                        try {
                            if (!chip.tryAcquire(TIMEOUT, TimeUnit.SECONDS)) {
                                LOG.error("onEndProcess#chipTimeout");
                                state.error(Pinpad.PP_TIMEOUT);
                            }
                        } catch (InterruptedException e) {
                            LOG.error("onEndProcess#chip.acquire", e);
                            state.error(Pinpad.PP_INTERR);
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    if (state.isGoingChip()) {
                        // The card's CID byte is fed to the wrapper as tag 9F27 before the tags
                        // are processed.
                        ew.feedTag("9F27", BytesUtil.bytes2HexString(BytesUtil.newBuffer(transData.getCID())));
                        executeCVM(transData.getCVM(), pan, null);

                        // AC type 0 is an offline denial and ends the transaction; 1 is an offline
                        // approval left for finish(); 2 is an online request.
                        if (transData.getACType() == 0) {
                            LOG.info("onEndProcess: OFFLINE DENIAL");
                            chipOutput(transData, CardStateMachine.TransType.OFFLINE);
                            state.success();

                        } else if (transData.getACType() == 1) {
                            LOG.info("onEndProcess: OFFLINE APPROVAL");
                            chipOutput(transData, CardStateMachine.TransType.OFFLINE);

                        } else if (transData.getACType() == 2) {
                            LOG.info("onEndProcess: ONLINE REQUEST");
                            chipOutput(transData, CardStateMachine.TransType.ONLINE);
                        }

                    } else if (state.isOnline()) {
                        // When the host reply already came, the FNC result is built.
                        LOG.info("onEndProcess: ONLINE");
                        finishOutput(transData);
                    }
                }
            }
            try {
                // halt and releaseEnd come last on every path, so clear() returns only after all
                // output of this run is built.
                ew.emv.halt();
            } catch (RemoteException e) {
                LOG.error("onEndProcess#ew.emv.halt()");
                state.error(Pinpad.PP_EXECERR);
            }
            releaseEnd();
        }

        /**
         * Callback for offline PIN verification.
         */
        @Override
        public void onVerifyOfflinePin(int pinType, byte[] pinSrc, CAPublicKey iccRSAPubKey,
                                       OfflinePinVerifyResult iccRSAPinRnd) {
            LOG.debug("onVerifyOfflinePin() called");
            try {
                // The pinpad controller verifies the PIN; a failure counts a try, clears the
                // offline-PIN flag and shows the tries left, e.g. triesLeft 3 shows "2". Nothing
                // is sent to the kernel here.
                boolean result = pin.verify(pinType, pinSrc, iccRSAPubKey, iccRSAPinRnd);
                if (!result) {
                    tryCount++;
                    isPinOfflineData.overrideBytes(BytesUtil.toBytes("0"));

                    if (triesLeft > 1) {
                        mCallbacks.onShowMessage(7,
                                String.valueOf(triesLeft - 1));
                    }
                }

            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onVerifyOfflinePin: ", e);
                state.error(Pinpad.PP_EXECERR);
            }
        }

        /**
         * Outputs getCard.
         *
         * @param flowType input flow type
         */
        private void getOutput(int flowType) {
            // Check terminal capabilities
            byte[] addTermCaps = cvhex2bytes(aidParameters, "ADDTRMCP");
            // Reports the read card into the GCR cells; aidParameters comes from onFinalSelect,
            // and the ISO-8859 flags from its ADDTRMCP as in onAppSelect.
            int tcti = ((addTermCaps[3] & 0x03) << 8) | (addTermCaps[4] & 0xff);

            /* Charset of the application text data. If 0 then use tag 50 */
            int ccti = 0;
            // 9F11 is parsed as a decimal index; empty leaves 0, which forces tag 50.
            try {
                String s = ew.emv.getTLV("9F11");
                if (!s.isEmpty()) {
                    ccti = Integer.parseInt(s);
                } else {
                    LOG.error("EMVEventHandler.onReadRecord: NULL Tag 9F11");
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: error on tag 9F11", e);
            }

            String label = null;
            // With a supported index the preferred name 9F12 is decoded in that charset, otherwise
            // the hex label of tag 50 is turned to ASCII; an empty result falls back to DEFLABEL.
            if (ccti > 0 && (tcti & (1 << (ccti - 1))) != 0) {
                try {
                    String hexData = ew.getTLV("9F12");
                    label = new String(BytesUtil.hex2bytes(hexData), "ISO-8859-" + ccti);
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onReadRecord: error on tag 9F12", e);
                    label = null;
                } catch (UnsupportedEncodingException e) {
                    LOG.error("EMVEventHandler.onReadRecord: charset error", e);
                    label = null;
                }
            } else {
                try {
                    label = BytesUtil.hex2ascii(ew.emv.getTLV("50"));
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.onFinalSelect: error on tag 50", e);
                    label = null;
                }
            }
            if (label == null || label.isEmpty()) {
                label = aidParameters.getAsString("DEFLABEL");
            }
            appLabelData.putString(label);
            mCallbacks.onShowMessage(5, label);

            /* Checking the version */
            try {
                // A read failure counts as version 0000.
                avn = ew.emv.getTLV("9F08");
            } catch (RemoteException e) {
                avn = "0000";
            }
            String avn1 = aidParameters.getAsString("APPVER1");
            String avn2 = aidParameters.getAsString("APPVER2");
            String avn3 = aidParameters.getAsString("APPVER3");
            // A card version outside APPVER1 to APPVER3 is replaced by 0000 before chip() sends
            // it.
            if (!avn.equals(avn1) && !avn.equals(avn2) && !avn.equals(avn3)) {
                avn = "0000";
            }

            try {
                // Card type code: 03 contact EMV, 05 magstripe mode, 06 contactless EMV; any other
                // flow fails before the state moves.
                if (flowType == UEMVWrapper.FLOW_EMV) {
                    cardTypeData.putString("03");
                } else if (isMagStripe(flowType)) {
                    cardTypeData.putString("05");
                } else if (isCless(flowType)) {
                    cardTypeData.putString("06");
                } else {
                    state.error(Pinpad.PP_CTLSSPROBLEMS);
                    return;
                }

                String cvc1;
                if (isMagStripe(flowType)) {
                    cvc1 = BytesUtil.hex2ascii(ew.emv.getTLV("DF45"));
                    // DF45 text loses its first and last characters, e.g. "[abc]" becomes "abc";
                    // if that leaves nothing, tag 56 is used.
                    if (!cvc1.isEmpty()) {
                        // remove embracing delimiters
                        cvc1 = cvc1.substring(1, cvc1.length() - 1);
                    }
                    if (cvc1.isEmpty()) {
                        cvc1 = BytesUtil.hex2ascii(ew.emv.getTLV("56"));
                    }
                    // The PAN is taken from track 1 in every mode and kept for PIN entry; it is
                    // replaced in the stored track only in secure mode.
                    if (!cvc1.isEmpty()) {
                        this.pan = StringUtils.extractPAN(cvc1, 1);
                        String s = pin.secure(this.pan, true);
                        if (secure && this.pan != null) {
                            cvc1 = cvc1.replace(this.pan, s);
                        }
                        try {
                            track1Data.putString(cvc1);
                        } catch (Exception e) {
                            LOG.error("track1Data.putString(track1) threw ", e);
                        }
                    }

                    // Track 2 falls back from DF46 to tag 57 and then to 9F6B.
                    cvc1 = BytesUtil.hex2ascii(ew.emv.getTLV("DF46"));
                    if (!cvc1.isEmpty()) {
                        // remove embracing delimiters
                        cvc1 = cvc1.substring(1, cvc1.length() - 1);
                    }
                    if (cvc1.isEmpty()) {
                        cvc1 = ew.emv.getTLV("57");
                    }

                    if (cvc1.isEmpty()) {
                        cvc1 = ew.emv.getTLV("9F6B");
                    }

                    // Hex track-2 data is made readable: separator D becomes '=', the text is cut
                    // to 37 characters and padding F's are stripped, e.g. "1234D5678F" becomes
                    // "1234=5678".
                    if (!cvc1.isEmpty()) {
                        cvc1 = cvc1.replace('D', '=');
                        // truncate to 37 chars and strip trailing F's
                        if (cvc1.length() > 37) {
                            cvc1 = cvc1.substring(0, 37);
                        }
                        while (cvc1.endsWith("F")) {
                            cvc1 = cvc1.substring(0, cvc1.length() - 1);
                        }
                        this.pan = StringUtils.extractPAN(cvc1, 2);
                        String s = pin.secure(this.pan, true);
                        if (secure && this.pan != null) {
                            cvc1 = cvc1.replace(this.pan, s);
                        }
                        try {
                            track2Data.putString(cvc1);
                        } catch (Exception e) {
                            LOG.error("track2Data.putString(track2) threw ", e);
                        }
                    }

                    // No Track 3
                    appPANSeqNumberData.putString("00");
                    serviceCodeData.putString("000");
                    expDateData.putString("000000");
                    balanceData.putString("00000000");
                    issuerCountryCodeData.putString("000");

                } else {
                    // TRACK2
                    String cvc2 = ew.emv.getTLV("57");
                    // cvc1 is reused to hold the masked PAN, or empty when there is no track 2.
                    if (!cvc2.isEmpty()) {
                        cvc2 = cvc2.replace('D', '=');
                        // truncate to 37 chars and strip trailing F's
                        if (cvc2.length() > 37) {
                            cvc2 = cvc2.substring(0, 37);
                        }
                        while (cvc2.endsWith("F")) {
                            cvc2 = cvc2.substring(0, cvc2.length() - 1);
                        }
                        this.pan = StringUtils.extractPAN(cvc2, 2);
                        cvc1 = pin.secure(this.pan, true);
                        if (secure && this.pan != null) {
                            cvc2 = cvc2.replace(this.pan, cvc1);
                        }
                    } else {
                        cvc1 = "";
                    }
                    // APPLICATION PAN
                    String appPan = ew.emv.getTLV("5A");
                    // Tag 5A overrides the track PAN once its F padding is removed; in secure mode
                    // the masked form is recomputed from it.
                    if (!appPan.isEmpty()) {
                        this.pan = appPan.replace("F", "");
                        if (secure) {
                            cvc1 = pin.secure(this.pan, true);
                        }
                    }
                    // The PAN fed back as 5A is padded to even length, e.g. 15 digits get a
                    // trailing F; in secure mode it is the masked form.
                    String fedPan = secure ? cvc1 : this.pan;
                    if (fedPan != null && fedPan.length() % 2 != 0) {
                        fedPan += "F";
                    }
                    ew.feedTag("5A", fedPan);
                    panData.putString(secure ? cvc1 : this.pan);

                    try {
                        track2Data.putString(cvc2);
                    } catch (Exception e) {
                        LOG.error("track2Data.putString(track2) threw ", e);
                    }

                    // CARDHOLDER NAME
                    cardholderNameData.putString(BytesUtil.hex2ascii(ew.emv.getTLV("5F20")));

                    // EXPIRATION DATE
                    String expDate = ew.emv.getTLV("5F24");
                    if (expDate.isEmpty()) {
                        // Without 5F24 the expiry is taken from the track 2 text.
                        expDate = StringUtils.extractExpiration(cvc2);
                    }
                    expDateData.putString(expDate);

                    // ISSUER COUNTRY CODE
                    cvc1 = ew.emv.getTLV("5F28");
                    if (cvc1.isEmpty()) {
                        cvc1 = "000";
                    } else {
                        // 5F28 and 5F30 come as four hex digits and lose the first one to fit the
                        // three-digit cells, e.g. "0123" becomes "123".
                        cvc1 = cvc1.substring(1);
                    }
                    issuerCountryCodeData.putString(cvc1);

                    // PAN SEQUENCE NUMBER
                    cvc1 = ew.emv.getTLV("5F34");
                    if (cvc1.isEmpty()) {
                        cvc1 = "00";
                    }
                    appPANSeqNumberData.putString(cvc1);

                    // SERVICE CODE
                    cvc1 = ew.emv.getTLV("5F30");
                    if (cvc1.isEmpty()) {
                        serviceCodeData.putString("000");
                    } else {
                        serviceCodeData.putString(cvc1.substring(1));
                    }
                    // BALANCE
                    balanceData.putString("00000000");
                }
            } catch (RemoteException e) {
                LOG.error("EMVEventHandler.onReadRecord: ", e);
                state.error(Pinpad.PP_EXECERR);
            }
            // The reported card kind follows the flow type.
            if (isMagStripe(flowType)) {
                state.gotCard(CardStateMachine.CardType.MAG);
            } else if (isCless(flowType)) {
                state.gotCard(CardStateMachine.CardType.CLESS);
            } else {
                state.gotCard(CardStateMachine.CardType.CHIP);
            }

            // Contactless and magstripe reads show the success LED.
            if (flowType != UEMVWrapper.FLOW_EMV) {
                setCtlesStatus(CtlessState.CARD_READ_OK);
            }
        }

        // Shows the blocked-PIN message at most once per run, when BytesUtil.isSet reports bit 6
        // of TVR (tag 95) byte BYTE_3; an unreadable or empty TVR counts as not blocked.
        private void notifyOfflinePinBlocked() {
            if (!pinBlockedNotified) {
                byte[] tvr = null;
                try {
                    tvr = BytesUtil.hex2bytes(ew.emv.getTLV("95"));
                } catch (RemoteException e) {
                    LOG.error("EMVEventHandler.notifyOfflinePinBlocked#emv.getTLV('95'): ", e);
                }
                boolean pinBlock = false;
                if (tvr != null && tvr.length != 0) {
                    pinBlock = BytesUtil.isSet(tvr[EMVTools.BYTE_3], 6);
                }
                if (pinBlock) {
                    mCallbacks.onShowMessage(9, null);
                    pinBlockedNotified = true;
                }
            }
        }

        /**
         * Outputs goOnChip or ctles resumed to host
         *
         * @param data Transaction data
         * @param serv TRANS TYPE
         */
        private void chipOutput(TransData data, CardStateMachine.TransType serv) {
            mCallbacks.onShowMessage(1, null);
            // Maps AC type to the GOC status: 0 gives "1", 1 gives "0", 2 gives "2"; another value
            // records a card error, yet the cells are still filled and the state still moves.
            switch (data.getACType()) {
                case 0:
                    transactionStatusData.putString("1");
                    break;

                case 1:
                    transactionStatusData.putString("0");
                    break;

                case 2:
                    transactionStatusData.putString("2");
                    break;

                default:
                    LOG.error("EMVEventHandler.onOnlineProcess: invalid CID (AAR)");
                    if (cardType == 1) {
                        state.error(Pinpad.PP_CARDPROBLEMS);
                    } else {
                        state.error(Pinpad.PP_CTLSSPROBLEMS);
                    }
            }
            // The try count fits one digit, so 12 failed tries report 9.
            pinTryNumberData.putInt(Math.min(tryCount, 9));
            if (triesLeft == 0) {
                isPinBlockedData.putString("1");
            } else {
                isPinBlockedData.putString("0");
            }

            // The tag block size is in bytes, so a hex result of 10 characters writes 5, and the
            // hex text fills the built cell.
            String tlv = ew.processTags(tags, data);
            if (tlv == null || tlv.isEmpty()) {
                gocOutTagsSizeData.putInt(0);
            } else {
                gocOutTagsSizeData.putInt(tlv.length() / 2);
                gocOutTagsField.build().getData().putBytes(tlv.getBytes());
            }

            // Moving to WENT_ON_CHIP makes on() send the GOC output to the handler chip()
            // installed.
            state.wentOnChip(serv);
        }

        /**
         * Outputs finish() to host
         *
         * @param data transDataObject
         */
        private void finishOutput(TransData data) {
            mCallbacks.onShowMessage(1, null);

            LOG.info("finishOutput: getACType() = " + data.getACType() + "; authorizeFlag = " + authorizeFlag + "; onlineStatus = " + onlineStatus);

            // Final decision: AC type 1 gives 0; type 0 gives 1 when the reply was online or
            // authorized, else 2; type 2 gives 0 only when authorizeFlag is 1, else 2.
            switch (data.getACType()) {
                case 1:
                    finalDecisionData.putString("0");
                    break;

                case 0:
                    if (onlineStatus != 1 && authorizeFlag != 1) {
                        finalDecisionData.putString("2");
                    } else {
                        finalDecisionData.putString("1");
                    }
                    break;

                case 2:
                    if (authorizeFlag == 1) {
                        finalDecisionData.putString("0");
                    } else {
                        finalDecisionData.putString("2");
                    }
                    break;

                default:
                    LOG.error("EMVEventHandler.onEndProcess: invalid AC (AAR)");
                    if (cardType == 1) {
                        state.error(Pinpad.PP_CARDPROBLEMS);
                    } else {
                        state.error(Pinpad.PP_CTLSSPROBLEMS);
                    }
            }
            LOG.info("finishOutput: finalDecisionData = " + finalDecisionData.getInt());

            String tlv = ew.processTags(tags, data);
            if (tlv == null || tlv.isEmpty()) {
                fncOutTagsSizeData.putInt(0);
            } else {
                fncOutTagsSizeData.putInt(tlv.length() / 2);
                fncOutTagsField.build().getData().putBytes(tlv.getBytes());
            }
            byte[] script = data.getScriptResult();
            // The script result is fed as tag CB even when empty.
            ew.feedTag("CB", BytesUtil.bytes2HexString(script));
            if (script == null || script.length == 0) {
                issuerScriptSizeData.putInt(0);
            } else {
                /* Size in Bytes */
                issuerScriptSizeData.putInt(script.length);
                // The size cell counts bytes while the field holds hex text, e.g. a 3-byte script
                // writes 3 and six hex characters.
                fncOutIssuerScriptField.build().getData().putBytes(BytesUtil.bytes2HexString(script).getBytes());
            }
            // Success after FINISH makes on() build the FNC output that finish() returns.
            state.success();
        }

        // The remaining kernel events need no handling here.
        @Override
        public void onCardChecked(int type) {
        }

        @Override
        public void onSendOut(int id, byte[] toTag) {
        }

        @Override
        public void onObtainData(int id, byte[] fromTag) {
        }
    };
}
