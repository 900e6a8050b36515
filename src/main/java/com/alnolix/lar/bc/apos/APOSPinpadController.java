/*
 * Wraps a remote UPinpad service to select a key slot, run online and offline PIN entry, encrypt
 * data and verify offline PINs, answering with Pinpad status codes. A successful init must come
 * first: it closes any earlier pinpad, opens the one KeyMapper gives for the key, and stores the
 * slot index and algorithm mode that encrypt, ksn, kcv, online and verify reuse. PinFacade sits
 * between the service's entry events and a caller listener, driving the display through
 * PinpadCallbacks and writing results into caller-owned data fields. abort cancels entry and drops
 * the pinpad, so init must run again afterwards.
 */
package com.alnolix.lar.bc.apos;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.apos.USDKDescriber;
import com.alnolix.lar.apos.sal.KeyMapper;
import com.alnolix.lar.apos.sal.MKSKSecure;
import com.alnolix.lar.apos.sal.RSASecure;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.alnolix.lar.larlib.secure.SecureMode;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.emv.CAPublicKey;
import com.usdk.apiservice.aidl.emv.OfflinePinVerifyResult;
import com.usdk.apiservice.aidl.pinpad.DESMode;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.OfflinePinVerify;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;
import com.usdk.apiservice.aidl.pinpad.PinPublicKey;
import com.usdk.apiservice.aidl.pinpad.PinVerifyResult;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class APOSPinpadController implements Abortable {

    /**
     * Relays each service event to the wrapped listener after its own handling; a RemoteException
     * while relaying is logged and never rethrown, so the service callback always returns
     * normally.
     */
    static class PinFacade extends OnPinEntryListener.Stub {

        /**
         * Building a facade shows message 15 and an entry prompt with key 0 at once, so the
         * display is updated before startPinEntry is even called.
         */
        public PinFacade(
            APOSPinpadController ctl,
            String message, long amount,
            DataNumber presence, DataHex pin, DataHex ksn,
            OnPinEntryListener listener) {

            controller = ctl;

            this.listener = listener;

            this.message = message;
            this.amount = amount;
            this.presence = presence;
            this.pin = pin;
            this.ksn = ksn;

            ctl.mCallbacks.onShowMessage(15, null);
            ctl.mCallbacks.onShowPinEntry(message, amount, 0);
        }

        public PinFacade(
            APOSPinpadController ctl,
            String message, long amount,
            DataHex pin, DataHex ksn,
            OnPinEntryListener listener) {

            // The shorter constructors pass null for the fields they lack; onConfirm skips every
            // null field.
            this(ctl, message, amount, null, pin, ksn, listener);
        }

        public PinFacade(
            APOSPinpadController ctl,
            long amount, DataNumber presence, DataHex pin, DataHex ksn,
            OnPinEntryListener listener) {

            this(ctl, null, amount, presence, pin, ksn, listener);
        }

        public PinFacade(APOSPinpadController ctl, long amount,
            DataNumber presence, OnPinEntryListener listener) {

            this(ctl, null, amount, presence, null, null, listener);
        }

        //OnPinEntryListener

        @Override
        public void onInput(int key, int index) {
            // A nonzero answer from the display callback stops the entry: the listener gets that
            // code as an error and the controller aborts, which cancels entry and closes the
            // pinpad; only on 0 is the keypress relayed.
            int ret = controller.mCallbacks.onShowPinEntry(message, amount, key);

            if (ret != 0) {
                try {
                    listener.onError(ret);
                } catch (RemoteException e) {
                    LOG.error("onlinePin#onInput", e);
                }

                controller.abort();
            }
            else {
                try {
                    listener.onInput(key, index);
                } catch (RemoteException e) {
                    LOG.error("onlinePin#onInput", e);
                }
            }
        }

        @Override
        public void onError(int code) {
            int ret;

            // Service codes become Pinpad codes: 65281 gives PP_TIMEOUT, 38 gives PP_PINBUSY,
            // anything else PP_INTERR; every error then aborts the controller after the listener
            // is told.
            switch (code) {
                case 65281: ret = Pinpad.PP_TIMEOUT; break;
                case 38: ret = Pinpad.PP_PINBUSY; break;
                default: ret = Pinpad.PP_INTERR;
            }

            try {
                listener.onError(ret);
            } catch (RemoteException e) {
                LOG.error("onlinePin#onError", e);
            }

            controller.abort();
        }

        @Override
        public void onConfirm(byte[] data, boolean isNonPin) {
            // Null data becomes an empty string, so a bypassed entry with no data still writes an
            // empty PIN only if isNonPin were false.
            String pin = data == null ? "" : BytesUtil.fromBytes(data);

            // Presence records "0" for a bypassed (non-PIN) confirmation and "1" for a real PIN.
            if (presence != null) {
                if (isNonPin) {
                    presence.overrideBytes(BytesUtil.toBytes("0"));
                }
                else {
                    presence.overrideBytes(BytesUtil.toBytes("1"));
                }
            }

            // PIN and KSN are written only for a real PIN; for MKSK keys ksn() yields ten zero
            // bytes, so the KSN field gets twenty zero hex digits.
            if (!isNonPin) {
                if (this.pin != null) {
                    this.pin.overrideBytes(BytesUtil.toBytes(pin));
                }

                if (ksn != null) {
                    try {
                        ksn.putString(BytesUtil.bytes2HexString(controller.ksn()));
                    } catch (RemoteException e) {
                        LOG.error("onlinePin#onConfirm: ", e);
                    }
                }
            }

            try {
                listener.onConfirm(data, isNonPin);
            } catch (RemoteException e) {
                LOG.error("onlinePin#onConfirm: ", e);
            }
        }

        /**
         * Unlike onError, a cancel is only relayed and does not abort the controller, so the
         * pinpad stays open.
         */
        @Override
        public void onCancel() {
            try {
                listener.onCancel();
            } catch (RemoteException e) {
                LOG.error("onlinePin#onCancel");
            }
        }

        private final APOSPinpadController controller;

        private final OnPinEntryListener listener;

        private final String message;
        private final long amount;
        private final DataNumber presence;
        private final DataHex pin;
        private final DataHex ksn;

    }

    /**
     * Fills "region" and "kap" from the first KAP the device manager reports, but only when the
     * caller's map lacks them; the given map itself is changed. With an empty list or a remote
     * failure the map is left as it was.
     */
    APOSPinpadController(
        Pinpad owner,
        Map<String, Object> properties,
        KeyMapper keyMapper,
        PinpadCallbacks callbacks) {

        mCallbacks = callbacks;
        mProperties = properties;
        mKeyMapper = keyMapper;
        this.owner = owner;

        rand = new SecureRandom();
        try {
            List<KAPId> kaps = DeviceHelper.me().getDeviceManager().getAppKapIdList();
            if (kaps.size() > 0) {
                LOG.trace("KAPs available: {}", kaps);
                KAPId kap = kaps.get(0);
                if (!properties.containsKey("region")) {
                    LOG.trace("Property {} not present, setting default to {}", "region", kap.getRegionId());
                    properties.put("region", kap.getRegionId());
                }
                if (!properties.containsKey("kap")) {
                    LOG.trace("Property {} not present, setting default to {}", "kap", kap.getKapNum());
                    properties.put("kap", kap.getKapNum());
                }
            }
            else {
                LOG.warn("No KAPs available");
            }
        } catch (RemoteException e) {
            LOG.error("APOSPinpadController: ", e);
        }
    }

    /**
     * Yields the day, month, four-digit year and then the millisecond count unpadded, so 8 date
     * digits plus 1 to 3 digits; enableSecure copies only the first 9 bytes, the date and one
     * millisecond digit.
     */
    private static byte[] sequenceNumber() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyS", Locale.US);
        return formatter.format(date).getBytes();
    }

    /**
     * Builds the allowed PIN lengths for the service, with 0 first when bypass is allowed:
     * range(4, 12, true) gives [0,4,5,...,12], 10 bytes, while range(4, 12, false) gives 9 bytes.
     * Callers keep lower no greater than higher.
     */
    private static byte[] range(final int lower, final int higher, final boolean bypass) {

        int len = higher - lower + 1;
        if (bypass) {
            len++;
        }

        byte[] ret = new byte[len];

        int index = 0;
        if (bypass) {
            ret[index++] = 0;
        }

        for (int i = lower; i <= higher; i++) {
            ret[index++] = (byte) i;
        }

        return ret;
    }

    /**
     * The algorithm is stored in mode before any check, so a failed init still changes what ksn,
     * kcv and encrypt treat as the mode.
     */
    int init(int type, int keyId, int algorithm, byte[] workingKey) {
        mode = algorithm;

        LOG.debug("Asking for key [{} {} {}]", keyId, type, algorithm);

        if ((algorithm == KeyMapper.DES_MKSK) || (algorithm == KeyMapper.DES_DUKPT)) {
            LOG.trace("DES is not supported");
            return Pinpad.PP_ERRPIN;
        }

        // A failed close returns PP_EXECERR with the old pinpad still held.
        if (this.pinpad != null) {
            LOG.info("init: pinpad is not null");
            try {
                LOG.debug("closing previous pinpad {}", this.pinpad.close());
            } catch (RemoteException e) {
                LOG.error("init (close): ", e);
                return Pinpad.PP_EXECERR;
            }
        }

        this.pinpad = mKeyMapper.pinpad(keyId, type, algorithm);

        if (this.pinpad == null) {
            LOG.info("init: pinpad is null");
            // Any algorithm other than TDES_MKSK is logged as DUKPT here.
            LOG.error("Key [{} {} {}] does not exists in KeyMapper",
                keyId,
                type == KeyMapper.TYPE_DATA ? "DADOS" : "PIN",
                algorithm == KeyMapper.TDES_MKSK ? "MKSK 3DES" : "DUKPT 3DES");
            return Pinpad.PP_ERRPIN;
        }

        LOG.info("init: pinpad is not null");
        try {
            LOG.debug("open pinpad {}", this.pinpad.open());
        } catch (RemoteException e) {
            LOG.error("init (open): ", e);
            return Pinpad.PP_EXECERR;
        }

        try {
            IntValue kapMode = new IntValue(-1);
            LOG.debug("pinpad.getKapMode = {}", this.pinpad.getKapMode(kapMode));
            // A KAP mode other than 1 is only logged; init carries on.
            if (kapMode.getData() != 1) {
                LOG.error("pinpad is not in WorkMode, mode is {}", kapMode.getData());
            }
        }
        catch (RemoteException e) {
            LOG.error("pinpad.getKapMode: ", e);
            return Pinpad.PP_EXECERR;
        }

        index = mKeyMapper.key(keyId, type, algorithm);

        // KeyMapper answers -1 when it has no slot for this key.
        if (index == -1) {
            LOG.error("init: key {} does *not* exists in Secure Area", index);
            return Pinpad.PP_ERRPIN;
        }

        try {
            if (!pinpad.isKeyExist(index)) {
                LOG.error("init: key {} does *not* exists in Secure Area", index);
                return Pinpad.PP_ERRPIN;
            }

            // keyType is 2 for PIN keys and 4 for any other type. A given working key must be 16
            // bytes; it is loaded, enciphered under the master key at index, into KeyMapper's
            // working-key slot, and index then moves to that slot so later operations use it. With
            // a null working key the master slot is used directly.
            if (algorithm == KeyMapper.DES_MKSK || algorithm == KeyMapper.TDES_MKSK) {
                int keyType = type == KeyMapper.TYPE_PIN ? 2 : 4;
                if (workingKey != null) {
                    if (workingKey.length != 16) {
                        LOG.error("init (mksk wm): working key with wrong size");
                        return Pinpad.PP_INVPARM;
                    }

                    try {
                        if (!pinpad.loadEncKey(keyType, index, mKeyMapper.workingKey(type), workingKey, null)) {
                            LOG.error("init: problem loading key. Err: {}", pinpad.getLastError());
                            return Pinpad.PP_ERRPIN;
                        }
                        else {
                            index = mKeyMapper.workingKey(type);
                        }
                    } catch (RemoteException e) {
                        LOG.error("init (mksk load): ", e);
                        return Pinpad.PP_EXECERR;
                    }
                }
            }
        } catch (RemoteException e) {
            LOG.error("init: ", e);
            return Pinpad.PP_EXECERR;
        }

        return Pinpad.PP_OK;
    }

    /**
     * Needs a successful init. encMode is 0 when encrypt is 0 and 1 otherwise, and the data is
     * first passed through the current SecureMode. For DUKPT the KSN is raised before every
     * encryptMagTrack so each call uses a fresh key; MKSK uses calculateDes on the selected slot.
     * A null result is logged and returned as null.
     */
    byte[] encrypt(byte[] data, int encrypt) throws RemoteException {
        byte encMode = (byte) (encrypt == 0 ? 0 : 1);

        pinpad.setKeyAlgorithm('T');

        byte[] secured = secure(data);

        byte[] ret;
        if ((mode == KeyMapper.DES_DUKPT) || (mode == KeyMapper.TDES_DUKPT)) {
            pinpad.increaseDukptKsn(index);
            ret = pinpad.encryptMagTrack(encMode, index, secured);
        }
        else {
            ret = pinpad.calculateDes(index, new DESMode((byte) 0, encMode), null, secured);
        }

        if (ret == null) {
            LOG.error("encrypt err {}", pinpad.getLastError());
        }

        return ret;
    }

    /**
     * On success the secure mode is rebuilt from the newly opened pinpad; on failure the previous
     * secure mode stays.
     */
    int enableSecure(int keyId, int algorithm, byte[] workingKey) {
        // Type 2 is passed as the key type.
        int err = init(KeyMapper.TYPE_SECURE, keyId, algorithm, workingKey);

        if (err == 0) {
            LOG.info("Changed to Secure Mode");
            secure = MKSKSecure.build(pinpad);
        }

        return err;
    }

    /**
     * Builds a 128-byte block: 'T', '1', 9 sequence bytes, 32 hex characters from 16 random bytes,
     * 84 zero bytes and a closing 'X' (1+1+9+32+84+1). It is enciphered with raw RSA and no
     * padding under the given modulus and exponent, and the same random bytes become the RSASecure
     * key, so the caller sends the returned block to the holder of the private key. Any failure
     * returns null and keeps the old secure mode.
     */
    byte[] enableSecure(byte[] modulus, byte[] exponent) {
        byte[] aux = new byte[16];
        byte[] wkpan = new byte[1 + 1 + 9 + 32 + 84 + 1];

        rand.nextBytes(aux);

        int i = 0;

        wkpan[i++] = 'T';
        wkpan[i++] = '1';
        byte[] seqNumber = sequenceNumber();

        // only the first 9 characters of the sequence number are used
        System.arraycopy(seqNumber, 0, wkpan, i, 9);

        i += 9;

        // Sixteen random bytes become 32 hex characters, exactly filling the slot after the
        // sequence number.
        byte[] rnd = BytesUtil.bytes2HexString(aux).getBytes();
        System.arraycopy(rnd, 0, wkpan, i, rnd.length);

        wkpan[wkpan.length - 1] = 'X';

        byte[] encryptedPan;
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            Cipher chiper = Cipher.getInstance("RSA/ECB/NoPadding");

            BigInteger modBi = new BigInteger(1, modulus);
            BigInteger expBi = new BigInteger(1, exponent);
            Key pubKey = factory.generatePublic(new RSAPublicKeySpec(modBi, expBi));

            chiper.init(Cipher.ENCRYPT_MODE, pubKey);
            encryptedPan = chiper.doFinal(wkpan);
        } catch (Exception e) {
            LOG.error("enableSecure (encrypting wkpan): ", e);
            return null;
        }

        LOG.info("Changed to Secure Mode");
        secure = RSASecure.build(aux);

        return encryptedPan;
    }

    /**
     * Delegates to the current SecureMode, which starts as SecureMode.NOTHING until an
     * enableSecure succeeds.
     */
    byte[] secure(byte[] src) {
        return secure.protect(src);
    }

    String secure(final String id, final boolean force) {
        return secure.protect(id, force);
    }

    /**
     * Returns ten zero bytes unless the last init mode is a DUKPT one.
     */
    byte[] ksn() throws RemoteException {
        byte[] ret = new byte[10];

        if ((mode == KeyMapper.DES_DUKPT) || (mode == KeyMapper.TDES_DUKPT)) {
            ret = pinpad.getDukptCurKsn(index);
        }

        return ret;
    }

    /**
     * Returns ten zero bytes unless the last init mode is an MKSK one.
     */
    byte[] kcv() throws RemoteException {
        byte[] ret = new byte[10];

        if ((mode == KeyMapper.DES_MKSK) || (mode == KeyMapper.TDES_MKSK)) {
            ret = pinpad.calcKCV(index);
        }

        return ret;
    }

    /**
     * Normalizes panBlock to 16 characters before hex conversion: a longer one keeps its last 16,
     * so "1234567890123456789" becomes "4567890123456789"; a shorter one is left-padded, "12345"
     * becoming "0000000000012345". Every space is then turned to '0', including any in the input.
     */
    void online(int minLen, int maxLen, PinFacade listener, String panBlock, boolean bypass)
        throws RemoteException {

        if (panBlock.length() > 16) {
            panBlock = panBlock.substring(panBlock.length() - 16, panBlock.length());
        }
        else if (panBlock.length() < 16) {
            panBlock = String.format(Locale.US, "%16s", panBlock);
            char[] pan = panBlock.toCharArray();
            for (int i = 0; i < pan.length; i++) {
                if (pan[i] == ' ') {
                    pan[i] = '0';
                }
            }

            panBlock = new String(pan);
        }

        Bundle params = new Bundle();

        // In reaction mode the stored extra config is pushed to the pinpad right before entry
        // starts and the flag is added to the parameters.
        if (reactionMode) {
            setPinEntryExtraConfig();
            params.putInt("reactionMode", 0x80000000);
        }
        params.putBoolean("isOnline", true);
        params.putByteArray("panBlock", BytesUtil.hexString2Bytes(panBlock));
        params.putInt("param", TIMEOUT);
        params.putByteArray("pinLimit", range(minLen, maxLen, bypass));

        LOG.info("startPinEntry({})", params);

        // Entry events come back through the PinFacade, which updates the display and fills the
        // caller's fields.
        pinpad.startPinEntry(index, params, listener);
    }

    void online(int minLen, int maxLen, PinFacade listener, String panBlock)
        throws RemoteException {

        // Bypass comes from the owner's "bypass-allowed" property, false when absent.
        boolean bypass = owner.getPropertiesBoolean("bypass-allowed", false);

        online(minLen, maxLen, listener, panBlock, bypass);
    }

    void online(PinFacade listener, String panBlock) throws RemoteException {
        online(4, 12, listener, panBlock);
    }

    /**
     * Uses no PAN block and no key slot, with the fixed 4 to 12 digit limits and the same bypass
     * rule as online entry.
     */
    void offline(PinFacade listener) throws RemoteException {

        boolean bypass = owner.getPropertiesBoolean("bypass-allowed", false);

        Bundle params = new Bundle();
        if (reactionMode) {
            setPinEntryExtraConfig();
            params.putInt("reactionMode", 0x80000000);
        }
        params.putInt("param", TIMEOUT);
        params.putByteArray("pinLimit", range(4, 12, bypass));

        LOG.info("startOfflinePinEntry({})", params);

        pinpad.startOfflinePinEntry(params, listener);
    }

    /**
     * EMVCode 1 selects key type 1 and copies the CA public key into the pin key; any other code
     * uses type 0 and an empty key. The service's boolean answer is only logged. The result gets
     * the card status words, and APDU codes 0xE6 and 0xE7 are reported in it as 0, yet the method
     * returns true only when the APDU code is exactly 0.
     */
    boolean verify(int EMVCode, byte[] pinBlock, CAPublicKey publicKey, OfflinePinVerifyResult result)
        throws RemoteException {
        int keyType = 0;

        PinPublicKey ppk = new PinPublicKey();
        boolean ret;

        if (EMVCode == 1) {
            keyType = 1;
            ppk.setRid(publicKey.getRid());
            ppk.setExp(publicKey.getExp());
            ppk.setExpiredDate(publicKey.getExpDate());
            ppk.setHash(publicKey.getHash());
            ppk.setHasHash(publicKey.getHashFlag());
            ppk.setIndex(publicKey.getIndex());
            ppk.setMod(publicKey.getMod());
        }

        OfflinePinVerify ofv = new OfflinePinVerify((byte) keyType, 0, (byte) 0, pinBlock);

        PinVerifyResult pvr = new PinVerifyResult();

        ret = pinpad.verifyOfflinePin(ofv, ppk, pvr);

        LOG.trace("verifyOfflinePin: {}, {}", ret, USDKDescriber.describeObject(pvr));

        byte apduRet = pvr.getAPDURet();

        result.setSW(pvr.getSW1(), pvr.getSW2());
        if (apduRet == (byte) 0xE6 || apduRet == (byte) 0xE7) {
            result.setResult(0);
        } else {
            result.setResult(apduRet);
        }

        return apduRet == 0;
    }

    /**
     * Returns true only when a pinpad was open and both cancel and close succeeded; on a
     * RemoteException the pinpad stays set and false is returned.
     */
    @Override
    public boolean abort() {
        if (pinpad != null) {
            LOG.info("abort: pinpad is not null");
            try {
                //Stop digitation.
                pinpad.cancelPinEntry(1);
                //Free pinpad.
                pinpad.close();
                pinpad = null;
                LOG.info("abort: pinpad is null");
                return true;
            } catch (RemoteException e) {
                LOG.error("stop: ", e);
            }
        }
        return false;
    }

    /**
     * Sends nothing unless init has opened a pinpad and a config was stored; the outcome is only
     * logged.
     */
    public void setPinEntryExtraConfig() {
        LOG.info("setPinEntryExtraConfig: pinEntryExtraConfig={}", pinEntryExtraConfig);

        boolean ret = false;
        if (pinpad == null) {
            LOG.info("setPinEntryExtraConfig: pinpad is null");
        }
        else {
            if (pinEntryExtraConfig != null) {
                try {
                    ret = pinpad.setPinEntryExtraConfig(pinEntryExtraConfig);
                } catch (RemoteException e) {
                    LOG.error("setPinEntryExtraConfig: RemoteException", e);
                }
            }
        }

        LOG.info("setPinEntryExtraConfig: success={}", ret);
    }

    /**
     * A non-null bundle turns reaction mode on and is kept for the next online or offline entry;
     * null turns it off.
     */
    public void setVisualImpairedParameters(Bundle params) {
        LOG.info("setVisualImpairedParameters: bundle={}", params);

        if (params == null) {
            reactionMode = false;
        }
        else {
            reactionMode = true;
        }

        pinEntryExtraConfig = params;

        LOG.info("setVisualImpairedParameters: reactionMode={}", reactionMode);
    }

    private final Pinpad owner;

    private final Map<String, Object> mProperties;
    private final KeyMapper mKeyMapper;
    private final Random rand;

    private PinpadCallbacks mCallbacks;

    /**
     * Null until an init succeeds and again after a successful abort.
     */
    private UPinpad pinpad = null;
    private SecureMode secure = SecureMode.NOTHING;
    /**
     * Key slot from KeyMapper, or the working-key slot after an MKSK working key is loaded.
     */
    private int index;
    /**
     * Algorithm from the last init, used to choose DUKPT or MKSK behaviour.
     */
    private int mode;

    private boolean reactionMode;
    private Bundle pinEntryExtraConfig;

    /**
     * Passed to the service as the "param" entry of every PIN entry.
     */
    private static final int TIMEOUT = 60;

    private static final Logger LOG =
            LoggerFactory.getLogger(APOSPinpadController.class);
}
