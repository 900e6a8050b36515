package com.alnolix.lar.bc.apos;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.sal.KeyMapper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.apos.chip.ChipCommander;
import com.alnolix.lar.bc.apos.emv.UEMVWrapper;
import com.alnolix.lar.bc.common.TableController;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pinpad of APOS terminals: each command goes to the controller that carries it out over the
 * device service. Commands other than open, close and abort need the pinpad open (PP_NOTOPEN).
 * Input layouts of the commands that are not a controller's own (Nn digits, An characters, Hn
 * hex digits, Ln a size in bytes of n digits followed by its hex data):
 * <ul>
 * <li>GPN: algorithm N1, key index N2, working key H32, PAN size N2, PAN A19 (left aligned),
 * minimum and maximum PIN length N2 N2, message A32. Output: PIN block H16, KSN H20.</li>
 * <li>ENB: algorithm N1, key index N2, working key H32, data H16. Output: data H16, KSN H20.</li>
 * <li>GDU: algorithm N1, key index N2. Output: KSN H20.</li>
 * <li>GEN (MK/SK secure mode): algorithm N1, key index N2, working key H32. Output: KCV.</li>
 * <li>DWK (RSA secure mode): modulus L3, exponent L1. Output: the encrypted key block, L3.</li>
 * <li>CHP: reader N1 (0 chip, 1 contactless, 2 to 9 SAM slots 0 to 7), operation N1 (0 power off,
 * 1 power on, 2 command), command L3. Output: ATR or response APDU, L3.</li>
 * <li>GIN: 00. Output: manufacturer A20, model A19, contactless N1, firmware A20.</li>
 * <li>GTS: acquirer N2. Output: table version N10, zeros when none was loaded.</li>
 * <li>TLI, TLR, TLE: see TableController.</li>
 * </ul>
 */
public class PinpadProviderAPOS extends Pinpad {

    private static final Logger LOG = LoggerFactory.getLogger("PinpadProviderAPOS");

    /**
     * These are set only by a successful check. Until then, close, abort and every command that
     * reaches a controller throw NullPointerException.
     */
    private APOSPinpadController pin;
    private APOSCardController card;
    private APOSEventController event;
    private TableController table;

    /**
     * volatile so that open and close made on one thread are seen by others.
     */
    private volatile boolean opened = false;

    /**
     * The commander of a pending chipDirect, stopped by abort.
     */
    private volatile ChipCommander chipCommander;

    public PinpadProviderAPOS() {
    }

    /**
     * Binds the device service and builds the controllers; false when the context is missing or
     * the service cannot be reached.
     */
    @Override
    public boolean check() {
        // A failing controller constructor also yields false, and controllers built before it stay
        // set.
        try {
            Context context = (Context) getProperties().get(PARAM_CONTEXT);
            // Short-circuits, so bindService runs only after init succeeds.
            if (context == null || !DeviceHelper.me().init(context) || !DeviceHelper.me().bindService()) {
                LOG.error("check: no context or device service");
                return false;
            }
            // pin is built first because the card and event controllers take it.
            pin = new APOSPinpadController(this, getProperties(), new KeyMapper(getProperties()), getCallbacks());
            table = new TableController(context);
            card = new APOSCardController(this, new UEMVWrapper(), table, pin, getCallbacks());
            event = new APOSEventController(pin, getCallbacks());
            return true;
        } catch (RuntimeException e) {
            LOG.error("check: ", e);
            return false;
        }
    }

    /**
     * Passes on the first result only.
     */
    private static PinpadOutputHandler once(final PinpadOutputHandler handler) {
        // The PIN listener may call onError, onConfirm or onCancel from binder threads. Hence the
        // lock, so exactly one result is passed on.
        return new PinpadOutputHandler() {
            private boolean done = false;

            @Override
            public synchronized void onPinpadResult(PinpadOutput output) {
                if (!done) {
                    done = true;
                    handler.onPinpadResult(output);
                }
            }
        };
    }

    /**
     * Size in bytes (3 digits) followed by the hex data; "000" for none.
     */
    private static String sized(byte[] data) {
        // For example, bytes 12 34 give "0021234". Past 999 bytes, %03d prints more than three
        // digits instead of cutting.
        return data == null ? "000" : String.format(Locale.US, "%03d", data.length) + BytesUtil.bytes2HexString(data);
    }

    private static String sized(String hex) {
        // Assumes an even number of hex digits, since an odd last digit is not counted. "9F02"
        // gives "0029F02".
        return hex == null ? "000" : String.format(Locale.US, "%03d", hex.length() / 2) + hex;
    }

    private static String fit(String text, int length) {
        // null gives "" and longer text is cut. Shorter text is padded by the field, not here.
        return text == null ? "" : text.length() > length ? text.substring(0, length) : text;
    }

    @Override
    public int open() {
        // A second open fails instead of resetting state.
        if (opened) {
            return PP_ALREADYOPEN;
        }
        opened = true;
        return PP_OK;
    }

    /**
     * Aborts whatever is pending.
     */
    @Override
    public int close() {
        if (!opened) {
            return PP_NOTOPEN;
        }
        // Pending work is aborted before the pinpad counts as closed.
        abort();
        opened = false;
        return PP_OK;
    }

    /**
     * parms is the message left on display.
     */
    @Override
    public int close(String parms) {
        int ret = close();
        // Shown only after a successful close. Null or empty leaves the display as it is.
        if (ret == PP_OK && parms != null && !parms.isEmpty()) {
            getCallbacks().onShowMessage(0, parms);
        }
        return ret;
    }

    @Override
    public int chipDirect(String param, final PinpadOutputHandler outputCallback) {
        if (!opened) {
            return PP_NOTOPEN;
        }
        DataNumber reader = DataNumber.N(1);
        final DataNumber operation = DataNumber.N(1);
        DynamicField apdu = new DynamicField(DataNumber.N(3));
        try {
            // For example "12" + "005" + ten hex digits sends a 5-byte command to the contactless
            // reader.
            new Format(FixedField.field(reader), FixedField.field(operation), apdu).feed(param);
        } catch (Exception e) {
            LOG.error("chipDirect (param problems): ", e);
            return PP_INVPARM;
        }
        // Digits 3 to 9 parse as N1 but name no operation.
        if (operation.getInt() > 2) {
            return PP_INVPARM;
        }
        final ChipCommander commander = ChipCommander.forSlot(reader.getInt());
        if (commander == null) {
            // A missing commander for slot 2 or above is reported as PP_NOSAM. For 0 or 1 it is an
            // invalid parameter.
            return reader.getInt() >= 2 ? PP_NOSAM : PP_INVPARM;
        }
        // Missing command data becomes an empty command, which only operation 2 sends.
        final byte[] command = apdu.getData() == null ? new byte[0] : ((DataHex) apdu.getData()).getHex();
        // Set before the thread starts, so an abort right after this call can stop it.
        chipCommander = commander;
        // The contactless power on waits for a card, so the command runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] response = null;
                switch (operation.getInt()) {
                    case 0:
                        commander.powerOff();
                        break;
                    case 1:
                        response = commander.powerOn();
                        break;
                    default:
                        response = commander.command(command);
                }
                // Cleared before the handler runs, so an abort started from the handler does not
                // touch a finished commander.
                chipCommander = null;
                int status = commander.getStatus();
                // Every path, stopped or failed included, answers the handler exactly once.
                if (status == 0) {
                    outputCallback.onPinpadResult(new PinpadOutput(PinpadOutput.CHP, sized(response), PP_OK));
                } else {
                    LOG.error("chipDirect: status {}", status);
                    outputCallback.onPinpadResult(new PinpadOutput(PinpadOutput.CHP, status == 100 ? PP_EXECERR : PP_ERRCARD));
                }
            }
        }).start();
        // PP_OK only means the command started. The outcome goes to outputCallback.
        return PP_OK;
    }

    /**
     * Switches the three controllers to MK/SK secure mode; the handler gets the key check value.
     */
    @Override
    public int genericCmd(String param, PinpadOutputHandler outputCallback) {
        if (!opened) {
            return PP_NOTOPEN;
        }
        DataNumber algorithm = DataNumber.N(1);
        DataNumber keyIndex = DataNumber.N(2);
        DataHex workingKey = DataHex.H(32);
        try {
            new Format(FixedField.field(algorithm), FixedField.field(keyIndex), FixedField.field(workingKey)).feed(param);
        } catch (Exception e) {
            LOG.error("genericCmd (param problems): ", e);
            return PP_INVPARM;
        }
        // If this fails, all controllers keep their current mode and no result is sent.
        int ret = pin.enableSecure(keyIndex.getInt(), algorithm.getInt(), BytesUtil.hexString2Bytes(workingKey.getString()));
        if (ret != 0) {
            return ret;
        }
        // event and card switch only after pin succeeded. A RemoteException from kcv below still
        // returns PP_EXECERR with all three already switched.
        event.enableSecure();
        card.enableSecure();
        try {
            // The handler is called before genericCmd returns.
            outputCallback.onPinpadResult(new PinpadOutput(PinpadOutput.GEN, BytesUtil.bytes2HexString(pin.kcv()), PP_OK));
        } catch (RemoteException e) {
            LOG.error("genericCmd: ", e);
            return PP_EXECERR;
        }
        return PP_OK;
    }

    @Override
    public PinpadOutput getInfo(String parms) {
        if (!opened) {
            return new PinpadOutput(PinpadOutput.GIN, PP_NOTOPEN);
        }
        DataNumber index = DataNumber.N(2);
        try {
            new Format(FixedField.field(index)).feed(parms);
        } catch (Exception e) {
            LOG.error("getInfo (param problems): ", e);
            return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
        }
        // Only index 00 is defined.
        if (index.getInt() != 0) {
            return new PinpadOutput(PinpadOutput.GIN, PP_INVPARM);
        }
        DataAlphaNumeric manufacturer = DataAlphaNumeric.A(20);
        DataAlphaNumeric model = DataAlphaNumeric.A(19);
        // Contactless is always reported as present.
        DataNumber cless = DataNumber.N(1).putInt(1);
        DataAlphaNumeric firmware = DataAlphaNumeric.A(20);
        // Values are cut to the field width first. The fields pad shorter values with spaces.
        manufacturer.putString(fit(Build.MANUFACTURER, 20));
        model.putString(fit(Build.MODEL, 19));
        firmware.putString(fit(DeviceHelper.me().build(), 20));
        Format out = new Format(
                FixedField.field(manufacturer, ' '),
                FixedField.field(model, ' '),
                FixedField.field(cless),
                FixedField.field(firmware, ' '));
        // Always 20 + 19 + 1 + 20 = 60 characters.
        return new PinpadOutput(PinpadOutput.GIN, out.toString(), PP_OK);
    }

    @Override
    public PinpadOutput getDUKPT(String parms) {
        if (!opened) {
            return new PinpadOutput(PinpadOutput.GDU, PP_NOTOPEN);
        }
        DataNumber algorithm = DataNumber.N(1);
        DataNumber keyIndex = DataNumber.N(2);
        try {
            new Format(FixedField.field(algorithm), FixedField.field(keyIndex)).feed(parms);
        } catch (Exception e) {
            LOG.error("getDUKPT (param problems): ", e);
            return new PinpadOutput(PinpadOutput.GDU, PP_INVPARM);
        }
        // A failing init code is passed on as the output's result.
        int ret = pin.init(KeyMapper.TYPE_PIN, keyIndex.getInt(), algorithm.getInt(), null);
        if (ret != 0) {
            return new PinpadOutput(PinpadOutput.GDU, ret);
        }
        try {
            // The KSN goes out as hex, 20 digits for its 10 bytes.
            return new PinpadOutput(PinpadOutput.GDU, BytesUtil.bytes2HexString(pin.ksn()), PP_OK);
        } catch (RemoteException e) {
            LOG.error("getDUKPT: ", e);
            return new PinpadOutput(PinpadOutput.GDU, PP_EXECERR);
        }
    }

    @Override
    public PinpadOutput getTimeStamp(String parms) {
        if (!opened) {
            return new PinpadOutput(PinpadOutput.GTS, PP_NOTOPEN);
        }
        DataNumber acquirer = DataNumber.N(2);
        try {
            new Format(FixedField.field(acquirer)).feed(parms);
        } catch (Exception e) {
            LOG.error("getTimeStamp (param problems): ", e);
            return new PinpadOutput(PinpadOutput.GTS, PP_INVPARM);
        }
        String timestamp = table.timestamp(acquirer.getString());
        // Ten zeros when no table was loaded for the acquirer, so the width stays N10.
        return new PinpadOutput(PinpadOutput.GTS, timestamp == null ? "0000000000" : timestamp, PP_OK);
    }

    /**
     * Keys alone cannot be watched on APOS, as for a keys-only checkEvent.
     */
    @Override
    public int getKey(PinpadOutputHandler outputCallback) {
        // The handler is never called.
        return opened ? PP_INVMODEL : PP_NOTOPEN;
    }

    @Override
    public int getPIN(String parms, PinpadOutputHandler outputCallback) {
        if (!opened) {
            return PP_NOTOPEN;
        }
        DataNumber algorithm = DataNumber.N(1);
        DataNumber keyIndex = DataNumber.N(2);
        DataHex workingKey = DataHex.H(32);
        DataNumber panSize = DataNumber.N(2);
        DataAlphaNumeric pan = DataAlphaNumeric.A(19);
        DataNumber minLength = DataNumber.N(2);
        DataNumber maxLength = DataNumber.N(2);
        DataAlphaNumeric message = DataAlphaNumeric.A(32);
        String panText;
        try {
            new Format(
                    FixedField.field(algorithm),
                    FixedField.field(keyIndex),
                    FixedField.field(workingKey),
                    FixedField.field(panSize),
                    FixedField.field(pan),
                    FixedField.field(minLength),
                    FixedField.field(maxLength),
                    FixedField.field(message)).feed(parms);
            // panSize 16 keeps the first 16 characters of the left-aligned PAN. A size past the
            // field throws and becomes PP_INVPARM.
            panText = pan.getString().substring(0, panSize.getInt());
        } catch (Exception e) {
            LOG.error("getPIN (param problems): ", e);
            return PP_INVPARM;
        }
        int ret = pin.init(KeyMapper.TYPE_PIN, keyIndex.getInt(), algorithm.getInt(), BytesUtil.hexString2Bytes(workingKey.getString()));
        if (ret != 0) {
            return ret;
        }
        DataHex pinBlock = DataHex.H(16);
        DataHex ksn = DataHex.H(20);
        // out is rendered only in onConfirm, so it holds whatever pinBlock and ksn contain at that
        // moment, padded with '0'.
        final Format out = new Format(FixedField.field(pinBlock, '0'), FixedField.field(ksn, '0'));
        // Only the first of onError, onConfirm and onCancel reaches the caller.
        final PinpadOutputHandler handler = once(outputCallback);
        // A blank message becomes null.
        String text = message.getString().trim();
        try {
            pin.online(minLength.getInt(), maxLength.getInt(), new APOSPinpadController.PinFacade(
                    pin, text.isEmpty() ? null : text, 0, pinBlock, ksn, new OnPinEntryListener.Stub() {
                @Override
                public void onInput(int key, int index) {
                }

                @Override
                public void onError(int code) {
                    handler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, code));
                }

                @Override
                public void onConfirm(byte[] data, boolean isNonPin) {
                    handler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, out.toString(), PP_OK));
                }

                @Override
                public void onCancel() {
                    handler.onPinpadResult(new PinpadOutput(PinpadOutput.GPN, PP_CANCEL));
                }
            }), panText);
        } catch (RemoteException e) {
            LOG.error("getPIN: ", e);
            return PP_EXECERR;
        }
        // Entry has started. The result arrives later through the handler.
        return PP_OK;
    }

    @Override
    public int getCard(String parms, PinpadOutputHandler outputCallback) {
        return opened ? card.get(parms, outputCallback) : PP_NOTOPEN;
    }

    @Override
    public int resumeGetCard() {
        return opened ? card.resume() : PP_NOTOPEN;
    }

    @Override
    public int changeParameter(String parms) {
        return opened ? card.change(parms) : PP_NOTOPEN;
    }

    @Override
    public int goOnChip(String chipTransactionParameters, PinpadOutputHandler outputCallback) {
        return opened ? card.chip(chipTransactionParameters, outputCallback) : PP_NOTOPEN;
    }

    /**
     * The two tag lists (hex) are appended, each with its size in bytes, to the input.
     */
    @Override
    public int goOnChip(String commands1, String commands2, String finalCommands, PinpadOutputHandler chipCardDataHandler) {
        // commands2 "9F02" becomes "0029F02", and a null list adds "000". The order is commands1,
        // commands2, then finalCommands.
        return goOnChip(commands1 + sized(commands2) + sized(finalCommands), chipCardDataHandler);
    }

    @Override
    public PinpadOutput finishChip(String parms) {
        return opened ? card.finish(parms) : new PinpadOutput(PinpadOutput.FNC, PP_NOTOPEN);
    }

    /**
     * The tag list (hex) is appended, with its size in bytes, to the input.
     */
    @Override
    public PinpadOutput finishChip(String parms1, String parms2) {
        // parms2 "9F02" becomes "0029F02". A null list adds "000".
        return finishChip(parms1 + sized(parms2));
    }

    @Override
    public int display(String parms) {
        // Sent as free text (message 0). The callback's return code is the result.
        return opened ? getCallbacks().onShowMessage(0, parms) : PP_NOTOPEN;
    }

    @Override
    public int displayEx(String parms) {
        // Same as display, since there is no separate extended form here.
        return display(parms);
    }

    @Override
    public PinpadOutput encryptBuffer(String parms) {
        if (!opened) {
            return new PinpadOutput(PinpadOutput.ENB, PP_NOTOPEN);
        }
        DataNumber algorithm = DataNumber.N(1);
        DataNumber keyIndex = DataNumber.N(2);
        DataHex workingKey = DataHex.H(32);
        DataHex data = DataHex.H(16);
        try {
            new Format(FixedField.field(algorithm), FixedField.field(keyIndex), FixedField.field(workingKey),
                    FixedField.field(data)).feed(parms);
        } catch (Exception e) {
            LOG.error("encryptBuffer (param problems): ", e);
            return new PinpadOutput(PinpadOutput.ENB, PP_INVPARM);
        }
        // Uses the data key type, not the PIN key type that getPIN and getDUKPT use.
        int ret = pin.init(KeyMapper.TYPE_DATA, keyIndex.getInt(), algorithm.getInt(), BytesUtil.hexString2Bytes(workingKey.getString()));
        if (ret != 0) {
            return new PinpadOutput(PinpadOutput.ENB, ret);
        }
        try {
            byte[] encrypted = pin.encrypt(BytesUtil.hexString2Bytes(data.getString()), 1);
            // null means the pinpad could not encrypt.
            if (encrypted == null) {
                return new PinpadOutput(PinpadOutput.ENB, PP_EXECERR);
            }
            // Per the layout, 16 hex digits of data followed by the KSN's 20.
            return new PinpadOutput(PinpadOutput.ENB,
                    BytesUtil.bytes2HexString(encrypted) + BytesUtil.bytes2HexString(pin.ksn()), PP_OK);
        } catch (RemoteException e) {
            LOG.error("encryptBuffer: ", e);
            return new PinpadOutput(PinpadOutput.ENB, PP_EXECERR);
        }
    }

    /**
     * Switches the three controllers to RSA secure mode with a new key, returned encrypted under
     * the given public key.
     */
    @Override
    public PinpadOutput defineWKPAN(String pan) {
        if (!opened) {
            return new PinpadOutput(PinpadOutput.DWK, PP_NOTOPEN);
        }
        DynamicField modulus = new DynamicField(DataNumber.N(3));
        DynamicField exponent = new DynamicField(DataNumber.N(1));
        byte[] block;
        try {
            // A 256-byte modulus comes as "256" and 512 hex digits. Exponent 010001 comes as
            // "3010001".
            new Format(modulus, exponent).feed(pan);
            // This call sits inside the try, so any exception it throws is also reported as
            // PP_INVPARM.
            block = pin.enableSecure(((DataHex) modulus.getData()).getHex(), ((DataHex) exponent.getData()).getHex());
        } catch (Exception e) {
            LOG.error("defineWKPAN (param problems): ", e);
            return new PinpadOutput(PinpadOutput.DWK, PP_INVPARM);
        }
        // A null block leaves event and card in their current mode.
        if (block == null) {
            return new PinpadOutput(PinpadOutput.DWK, PP_INVPARM);
        }
        event.enableSecure();
        card.enableSecure();
        // For a 256-byte block, "256" followed by 512 hex digits.
        return new PinpadOutput(PinpadOutput.DWK, sized(block), PP_OK);
    }

    @Override
    public int tableLoadInit(String parms) {
        return opened ? table.loadInit(parms) : PP_NOTOPEN;
    }

    @Override
    public int tableLoadRec(String parms) {
        return opened ? table.loadRecords(parms) : PP_NOTOPEN;
    }

    @Override
    public int tableLoadEnd() {
        return opened ? table.loadEnd() : PP_NOTOPEN;
    }

    @Override
    public int removeCard(String msg, PinpadOutputHandler outputCallback) {
        return opened ? event.remove(msg, outputCallback) : PP_NOTOPEN;
    }

    /**
     * Cancels PIN entry first, since a card transaction may wait for it, then the readers, the
     * card transaction and a pending chipDirect.
     */
    @Override
    public void abort() {
        // The non-short-circuit | aborts all three controllers even when an earlier one already
        // reported pending work.
        boolean pending = pin.abort() | event.abort() | card.abort();
        // Read once into a local, because the chipDirect thread may clear the field in between.
        ChipCommander commander = chipCommander;
        if (commander != null) {
            commander.stop();
            pending = true;
        }
        // onAbort is called only when something was pending, so closing an idle pinpad shows
        // nothing.
        if (pending) {
            getCallbacks().onAbort();
        }
    }

    @Override
    public int checkEvent(String parms, PinpadOutputHandler outputCallback) {
        return opened ? event.check(parms, outputCallback) : PP_NOTOPEN;
    }

    /**
     * The terminal's readers and keys cannot be handed to another device.
     */
    @Override
    public int ownerLock1(String parms) {
        // The three owner-lock steps all answer PP_INVMODEL while open.
        return opened ? PP_INVMODEL : PP_NOTOPEN;
    }

    @Override
    public int ownerLock2(PinpadOutputHandler outputCallback) {
        return opened ? PP_INVMODEL : PP_NOTOPEN;
    }

    @Override
    public int ownerLock3(String handle) {
        return opened ? PP_INVMODEL : PP_NOTOPEN;
    }
}
