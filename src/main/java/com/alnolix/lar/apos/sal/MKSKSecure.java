package com.alnolix.lar.apos.sal;

import android.os.RemoteException;

import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.secure.SecureMode;
import com.usdk.apiservice.aidl.pinpad.DESMode;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

/**
 * Secure mode keyed by the pinpad's secure working key (3DES through calculateDes).
 */
public class MKSKSecure extends SecureMode {

    /**
     * The secure working-key slot KeyMapperCommon uses when no key map sets WK_3DES_SECURE.
     */
    private static final int KEY = 0;

    private final UPinpad pinpad;

    /**
     * Instances come only from build.
     */
    private MKSKSecure(UPinpad pinpad) {
        this.pinpad = pinpad;
    }

    public static SecureMode build(UPinpad pinpad) {
        return new MKSKSecure(pinpad);
    }

    @Override
    public String protect(String value, boolean force) {
        return encipher(value);
    }

    @Override
    public byte[] protect(byte[] data) {
        // Byte input goes through the same string path as protect(String).
        return BytesUtil.toBytes(encipher(BytesUtil.fromBytes(data)));
    }

    /**
     * A failing pinpad throws IllegalStateException rather than leaving the value unprotected.
     */
    @Override
    protected byte[] cipher(byte[] block) {
        try {
            // Set on every call, so the algorithm in force is this one whatever used the pinpad
            // before.
            pinpad.setKeyAlgorithm('T');
            byte[] out = pinpad.calculateDes(KEY, new DESMode((byte) 0, (byte) 1), null, block);
            // calculateDes reports failure as null. getLastError supplies the pinpad's code for
            // the message.
            if (out == null) {
                throw new IllegalStateException("calculateDes failed: " + pinpad.getLastError());
            }
            return out;
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
