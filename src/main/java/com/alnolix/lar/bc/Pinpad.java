package com.alnolix.lar.bc;

import com.alnolix.lar.bc.apos.PinpadProviderAPOS;

import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to be implemented by (POS related) pinpads.
 */
public abstract class Pinpad {

    private static final Logger LOG = LoggerFactory.getLogger("Pinpad");

    /**
     * Created once per class load and never read by the code here; instances come only from the
     * direct construction in build.
     */
    private static ServiceLoader<Pinpad> pinpadLoader = ServiceLoader.load(Pinpad.class);

    /**
     * Key for extra configuration of the pinpad. It is a {@code String} to be "fed" to the pinpad.
     */
    public static final String PARAM_PIN_EXTRA_CONFIG = "pin-extra-config";

    /**
     * Operation successful.
     */
    public static final int PP_OK = 0;
    /**
     * Used to mark a pending operation.
     */
    public static final int PP_PROCESSING = 1;
    /**
     * Used to mark a pending operation also.
     */
    public static final int PP_NOTIFY = 2;
    /**
     * The user pressed the green F1 key.
     */
    public static final int PP_F1 = 4;
    /**
     * The user pressed the green F2 key.
     */
    public static final int PP_F2 = 5;
    /**
     * The user pressed the green F3 key.
     */
    public static final int PP_F3 = 6;
    /**
     * The user pressed the green F4 key.
     */
    public static final int PP_F4 = 7;
    /**
     * The user pressed backspace.
     */
    public static final int PP_BACKSP = 8;
    /**
     * Operation cancelled.
     */
    public static final int PP_CANCEL = 13;
    /**
     * Pinpad already open.
     */
    public static final int PP_ALREADYOPEN = 14;
    /**
     * Pinpad not open.
     */
    public static final int PP_NOTOPEN = 15;
    /**
     * Execution error.
     */
    public static final int PP_EXECERR = 16;
    /**
     * Command not valid for this pinpad.
     */
    public static final int PP_INVMODEL = 17;
    /**
     * Command not allowed.
     */
    public static final int PP_NOFUNC = 18;
    /**
     * No applications exist.
     */
    public static final int PP_NOAPPLIC = 22;
    /**
     * Pinpad locked.
     */
    public static final int PP_LOCKED = 777;

    // Individual Errors

    /**
     * Command time-out.
     */
    public static final int PP_TIMEOUT = 12;
    /**
     * Invalid DLL call.
     */
    public static final int PP_INVCALL = 10;
    /**
     * Invalid parameters.
     */
    public static final int PP_INVPARM = 11;
    /**
     * Table expired.
     */
    public static final int PP_TABEXP = 20;
    /**
     * Table not loaded.
     */
    public static final int PP_TABERR = 21;
    /**
     * Comm error.
     */
    public static final int PP_COMMERR = 31;
    /**
     * Unknown status returned from CHP.
     */
    public static final int PP_UNKNOWNSTAT = 32;
    /**
     * Response error.
     */
    public static final int PP_RSPERR = 33;
    /**
     * Response time out.
     */
    public static final int PP_COMMTOUT = 34;
    /**
     * Port error.
     */
    public static final int PP_PORTERR = 30;

    // Checking errors

    /**
     * Internal error.
     */
    public static final int PP_INTERR = 40;
    /**
     * Magnetic card data error.
     */
    public static final int PP_MCDATAERR = 41;
    /**
     * PIN entry error.
     */
    public static final int PP_ERRPIN = 42;
    /**
     * No card read.
     */
    public static final int PP_NOCARD = 43;
    /**
     * Pin pad busy.
     */
    public static final int PP_PINBUSY = 44;

    // Security device errors

    /**
     * Security device error.
     */
    public static final int PP_SAMERR = 50;
    /**
     * Cannot find SAM type C.
     */
    public static final int PP_NOSAM = 51;
    /**
     * Corrupted SAM keys.
     */
    public static final int PP_SAMINV = 52;

    // ICC-PBS-related errors

    /**
     * Non-PBS card has been detected.
     */
    public static final int PP_DUMBCARD = 60;
    /**
     * General error. (ICC card errors only)
     */
    public static final int PP_ERRCARD = 61;
    /**
     * Card blocked.
     */
    public static final int PP_CARDBLOCKED = 63;
    /**
     * Invalid card.
     */
    public static final int PP_CARDINV = 62;
    /**
     * Card not authenticated.
     */
    public static final int PP_CARDNAUTH = 64;
    /**
     * Card expired.
     */
    public static final int PP_CARDEXPIRED = 65;
    /**
     * Error in card data structure.
     */
    public static final int PP_CARDERRSTRUCT = 66;
    /**
     * Card data invalid.
     */
    public static final int PP_CARDINVALIDAT = 67;
    /**
     * Card has issues already.
     */
    public static final int PP_CARDPROBLEMS = 68;
    /**
     * Some card data invalid.
     */
    public static final int PP_CARDINVDATA = 69;

    // Application navigation errors

    /**
     * No more applications.
     */
    public static final int PP_CARDAPPNAV = 70;
    /**
     * Card application not authorized.
     */
    public static final int PP_CARDAPPNAUT = 71;
    /**
     * Insufficient card balance.
     */
    public static final int PP_NOBALANCE = 72;
    /**
     * Limit exceeded.
     */
    public static final int PP_LIMITEXC = 73;
    /**
     * Card not in effect yet.
     */
    public static final int PP_CARDNOTEFFECT = 74;

    /**
     * Error on the fallback transaction.
     */
    public static final int PP_ERRFALBACK = 76;
    /**
     * Value transaction in a unauthorized currency.
     */
    public static final int PP_VCINVCURR = 75;

    // Errors specific to contactless
    /**
     * Contactless card error.
     */
    public static final int PP_ERRCTLSS = 81;
    /**
     * Multiple contactless cards in the field.
     */
    public static final int PP_CTLSSMULTIPLE = 80;

    /**
     * Contactless application not authorized.
     */
    public static final int PP_CTLSSAPPNAUT = 85;
    /**
     * No more contactless applications.
     */
    public static final int PP_CTLSSAPPNAV = 84;
    /**
     * Contactless external CVM.
     */
    public static final int PP_CTLSSEXTCVM = 86;
    /**
     * Contactless data invalid.
     */
    public static final int PP_CTLSSINVALIDAT = 82;
    /**
     * Contactless card has issues already.
     */
    public static final int PP_CTLSSPROBLEMS = 83;
    /**
     * Fallback chip executed.
     */
    public static final int PP_CTLSFALLBACK = 87;

    /**
     * Device type is auto detected.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int TYPE_AUTO = 0;

    /**
     * Device type is APOS.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int TYPE_APOS = 1;

    /**
     * Device type is MPOS.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int TYPE_MPOS = 2;

    /**
     * Set the power on time out for retrieving cards searching
     */
    public static final String PARAM_ST_TIMEOUT = "st-timeout";
    /**
     * Set the country keymap for pinpad-related extensions.
     */
    public static final String PARAM_KEYMAP = "keymap";

    /**
     * Set the pinpad implementation type, only useful in MPOS devices.
     */
    @Deprecated
    public static final String PARAM_IMPLEMENTATION = "pin-impl";

    /**
     * Set the disabled usage of ClessMS in devices that doesn't allow ClessMS apps
     */
    public static final String PARAM_CLSS_MS_DISABLED = "clss-ms-disabled";

    /**
     * Set the PinBlock Key Serial Number
     */
    public static final String PARAM_KAP = "kap";

    /**
     * Set to know if the pinpad will allow bypass (cancel) for pin validation.
     */
    public static final String PARAM_BYPASS_ALLOWED = "bypass-allowed";

    /**
     * Allow to request loop searching an rf card. If true, when no card is found it won't finish until a card is presented to the RF reader
     */
    @SuppressWarnings("WeakerAccess")
    public static final String PARAM_LOOP_SEARCH_RF_CARD = "loop-search-rf-card";

    /**
     * Allow to set the context of the application. Must be an Activity context.
     * <strong>Warning:</strong>It is mandatory on APOS powered devices.
     * Provide if needed.
     */
    public static final String PARAM_CONTEXT = "context";

    /**
     * Allows to set locale on build. Used to set translations for default EMV and contactless built texts.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String PARAM_REGION = "region";

    /**
     * Allows to set the APOS device type.<br/>
     * It must be of one of the following values:<br/>
     * <ul>
     * <li>TYPE_AUTO (0)</li>
     * <li>TYPE_APOS (1)</li>
     * <li>TYPE_MPOS (2)</li>
     * </ul>
     */
    @Deprecated
    public static final String PARAM_DEVICE_TYPE = "device-type";

    /**
     * <p/>
     * Allows to set classloader for loading internal classes (like an ENV)
     */
    @Deprecated
    public static final String PARAM_CLASSLOADER = "class-loader";

    /**
     * Holds the caller's map itself, not a copy, so setProperties writes show up in the caller's
     * map and the caller's later changes show up here.
     */
    private Map<String, Object> mProps;
    private PinpadCallbacks mCallbacks = null;

    /**
     * Build a proper pinpad for this platform
     *
     * @param params    specific environment initializing parameters
     * @param callbacks the pinpad callbacks
     * @return a Pinpad instance or null if the check fails
     */
    public static Pinpad build(Map<String, Object> params, PinpadCallbacks callbacks) {
        // The params map is logged through its toString, so every value in it, including the
        // context and any extra configuration, reaches the log.
        LOG.info("Pinpad.build(params = [{}], callbacks = [{}])", params, callbacks);

        // Always builds the APOS provider; TYPE_AUTO, TYPE_MPOS and the device-type key play no
        // part in this choice.
        Pinpad pp = new PinpadProviderAPOS().init(params, callbacks);
        LOG.info("Pinpad.build: pp.init = {}", pp);
        // check() runs the device's first-use initialisation; build is the only place shown that
        // calls it before handing the instance out.
        if (pp.check()) {
            LOG.info("Pinpad.build: pinpad = {}, check OK", pp);
        } else {
            LOG.info("Pinpad.build: pinpad = {}, check FAILED", pp);
            // A failed check is reported as null, not as an error code, so callers must null-check
            // the result before calling open().
            pp = null;
        }
        // Non-null here only when check() returned true.
        return pp;
    }

    /**
     * Initializes the pinpad instance.
     *
     * @param params    parameters provided externally
     * @param callbacks pinpad callbacks, like timeout notification
     * @return this instance, allows method chaining
     */
    protected Pinpad init(Map<String, Object> params, PinpadCallbacks callbacks) {
        // No null check: a null params map is accepted here and fails later, in setProperties or
        // getPropertiesBoolean, with a NullPointerException.
        this.mProps = params;
        this.mCallbacks = callbacks;
        return this;
    }

    /**
     * Initialise the pinpad during 1st use
     *
     * @return true if successful
     */
    public abstract boolean check();

    /**
     * Retrieves the pinpad properties.
     *
     * @return the current set of pinpad properties.
     */
    public Map<String, Object> getProperties() {
        // Returns the same map the instance uses, so edits through it change the pinpad's settings
        // directly.
        return mProps;
    }

    /**
     * Retrieves the callbacks
     *
     * @return the pinpad callbacks
     */
    protected PinpadCallbacks getCallbacks() {
        return mCallbacks;
    }

    /**
     * Override these properties with specified ones.
     *
     * @param field the name of the field
     * @param value   the value to set
     * @return the success code of the operation (PP_OK if success)
     */
    public int setProperties(String field, Object value) {
        // Always returns PP_OK; a map that refuses put throws instead of returning an error code.
        mProps.put(field, value);
        return PP_OK;
    }

    /**
     * Get the boolean value of a property using the passed key, and the provided fallback value
     *
     * @param key      the key to retrieve the value
     * @param fallback the value to get in case of miss of process error.
     * @return true if property is good or fallback if property is absent or failure happens.
     */
    public boolean getPropertiesBoolean(String key, boolean fallback) {
        // The fallback is kept when the key is absent, the value is null, or the value is not a
        // Boolean, e.g. the String "true".
        boolean val = fallback;
        try {
            Object obj = mProps.get(key);
            // The instanceof test makes the cast safe; the catch below only covers a
            // ClassCastException thrown by the map's own get.
            if (obj instanceof Boolean) val = (boolean) obj;
        } catch (ClassCastException cce) {
            LOG.error("Accessing parameter '" + key + "'", cce);
        }
        return val;
    }

    /**
     * Returns one of the PP_ codes, PP_OK on success.
     */
    public abstract int open();

    /**
     * Returns one of the PP_ codes, PP_OK on success.
     */
    public abstract int close();

    /**
     * Low level close command.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return Error code (PP_OK if success)
     */
    public abstract int close(String parms);

    /**
     * Perform a chip direct command.
     *
     * @param param          parameters of the command
     * @param outputCallback either a Success or an Error after the execution
     * @return one of PP_PROCESSING, PP_OK or PP_NOTOPEN.
     */
    public abstract int chipDirect(String param, PinpadOutputHandler outputCallback);

    /**
     * Generic secure pinpad commands for advanced operations.
     *
     * @param param          parameters of the command
     * @param outputCallback either a Success or an Error after the execution
     * @return one of PP_PROCESSING, PP_OK or PP_NOTOPEN.
     */
    public abstract int genericCmd(String param, PinpadOutputHandler outputCallback);

    /**
     * Get the values of some calculated fields.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return the result of the operation.
     */
    public abstract PinpadOutput getInfo(String parms);

    /**
     * Get the values of the DUKPT.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return the result of the operation.
     */
    public abstract PinpadOutput getDUKPT(String parms);

    /**
     * Request the value of a time stamp used by the pinpad for transaction time.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return the result of the operation.
     */
    public abstract PinpadOutput getTimeStamp(String parms);

    /**
     * To retrieve the key pressed by the cardholder.
     *
     * @param outputCallback either a Success or an Error after the execution
     * @return one of PP_PROCESSING, PP_OK or PP_NOTOPEN.
     */
    public abstract int getKey(PinpadOutputHandler outputCallback);

    /**
     * To retrieve the online PIN or detect an IC card.
     *
     * @param parms          Parameters specified in the PinPad fmt.txt format.
     * @param outputCallback either a Success or an Error after the execution
     * @return one of PP_PROCESSING, PP_OK or PP_NOTOPEN.
     */
    public abstract int getPIN(String parms, PinpadOutputHandler outputCallback);

    /**
     * To read card tracks.
     *
     * @param parms          Parameters specified in the PinPad fmt.txt format.
     * @param outputCallback either a Success or an Error after the execution
     * @return one of PP_PROCESSING, PP_OK or PP_NOTOPEN.
     */
    public abstract int getCard(String parms, PinpadOutputHandler outputCallback);

    /**
     * To complete the card reading transaction initiated by GCR in case of need to switch to chip.
     *
     * @return Error code (PP_OK if success)
     */
    public abstract int resumeGetCard();

    /**
     * In case it is necessary to modify some of the imputed parameters in order to execute a chip transaction.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return Error code (PP_OK if success)
     */
    public abstract int changeParameter(String parms);

    /**
     * To start the IC card reading process.
     *
     * @param chipTransactionParameters Parameters specified in the PinPad fmt.txt format.
     * @param outputCallback either a Success or an Error after the execution
     * @return one of PP_PROCESSING, PP_OK or PP_NOTOPEN.
     */
    public abstract int goOnChip(String chipTransactionParameters, PinpadOutputHandler outputCallback);

    /**
     * To start the IC credit card reading process.
     *
     * @param commands1           EMV commands to be executed before preliminary reading.
     * @param commands2           EMV commands to be executed before reading.
     * @param finalCommands       EMV commands to be executed when the chip transaction is finished. The pinpad will do the 2nd generate
     *                            AC after sending online response.
     * @param chipCardDataHandler callback for the transaction result
     * @return one of PP_PROCESSING, PP_OK or PP_NOTOPEN.
     */
    public abstract int goOnChip(String commands1, String commands2, String finalCommands, PinpadOutputHandler chipCardDataHandler);

    /**
     * To do the 2nd generateAC and end the chip reading process.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return the result of the operation.
     */
    public abstract PinpadOutput finishChip(String parms);

    /**
     * To do the last step of the chip card reading process.
     *
     * @param parms1 full response (with tag 72), Parameters specified in the PinPad fmt.txt format.
     * @param parms2 Parameters specified in the PinPad fmt.txt format.
     * @return the result of the operation.
     */
    public abstract PinpadOutput finishChip(String parms1, String parms2);

    /**
     * To display messages on the pin pad.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return Error code (PP_OK if success)
     */
    public abstract int display(String parms);

    /**
     * To display messages on the pin pad. The engine will not wait for user input after displaying message after a DSP_EX.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return Error code (PP_OK if success)
     */
    public abstract int displayEx(String parms);

    /**
     * To encrypt data buffer under MK/SK.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return the result of the operation.
     */
    public abstract PinpadOutput encryptBuffer(String parms);

    /**
     * Define the PAN (primary account number) to generate the client working key under WKAP key type.
     *
     * @param pan for the wk kap.
     * @return the result of the operation.
     */
    public abstract PinpadOutput defineWKPAN(String pan);

    /**
     * To start loading a table.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return Error code (PP_OK if success)
     */
    public abstract int tableLoadInit(String parms);

    /**
     * To load a table record.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return Error code (PP_OK if success)
     */
    public abstract int tableLoadRec(String parms);

    /**
     * To finish loading a table.
     *
     * @return Error code (PP_OK if success)
     */
    public abstract int tableLoadEnd();

    /**
     * To request removal of the card.
     *
     * @param msg            message to display
     * @param outputCallback either a Success or an Error after the execution
     * @return one of PP_PROCESSING, PP_OK or PP_NOTOPEN.
     */
    public abstract int removeCard(String msg, PinpadOutputHandler outputCallback);

    /**
     * Aborts any current pinpad operation.
     */
    public abstract void abort();

    /**
     * To receive events occurred on the pin pad.
     *
     * @param parms          Parameters specified in the PinPad fmt.txt format.
     * @param outputCallback either a Success or an Error after the execution
     * @return one of PP_PROCESSING, PP_OK or PP_NOTOPEN.
     */
    public abstract int checkEvent(String parms, PinpadOutputHandler outputCallback);

    /**
     * To take ownership of the card reader / keyboard.
     *
     * @param parms Parameters specified in the PinPad fmt.txt format.
     * @return Error code (PP_OK if success)
     */
    public abstract int ownerLock1(String parms);

    /**
     * To start transfer the ownership of the card reader / keyboard to the external device.
     *
     * @param outputCallback either a Success or an Error after the execution
     * @return a constant file descriptor to the external application
     */
    public abstract int ownerLock2(PinpadOutputHandler outputCallback);

    /**
     * To take back ownership of the card reader / keyboard after the external device relinquishes it.
     *
     * @param handle constant file descriptor
     * @return Error code (PP_OK if success)
     */
    public abstract int ownerLock3(String handle);
}
