// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.pinpad;

import android.os.Bundle;
import android.os.RemoteException;

import com.usdk.apiservice.StandInDevices;
import com.usdk.apiservice.aidl.data.IntValue;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The PIN pad. It holds no key material: every key slot counts as present, and encrypting hands
 * the data back as it is. A PIN entry reports the keys a host hands in, in order: digits then
 * confirm (onInput per digit, then onConfirm with the clear PIN block: ISO format 0 with the PAN
 * block for an online PIN, format 2 for an offline PIN), the cancel key (onCancel) or an error
 * (onError). An entry cancelled through cancelPinEntry while it waits for keys ends with onCancel.
 */
public class PinpadStandIn extends UPinpad.Stub {

    private static final Object CANCEL = new Object();

    private final BlockingQueue<Object> keys = new LinkedBlockingQueue<>();
    private volatile int entry;
    private volatile OnPinEntryListener waiting;
    private int ksn;

    /** Host: these digits typed and confirmed for the current or next PIN entry; "" confirms without a PIN. */
    public void keys(String digits) {
        keys.add(digits);
    }

    /** Host: the cancel key pressed during the current or next PIN entry. */
    public void cancelKey() {
        keys.add(CANCEL);
    }

    /** Host: the current or next PIN entry fails with this code. */
    public void error(int code) {
        keys.add(code);
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public boolean close() {
        return true;
    }

    @Override
    public boolean isKeyExist(int keyId) {
        return true;
    }

    @Override
    public boolean getKapMode(IntValue mode) {
        mode.setData(1);
        return true;
    }

    @Override
    public boolean loadEncKey(int keyType, int masterKeyId, int keyId, byte[] encKey, byte[] checkValue) {
        return true;
    }

    @Override
    public int getLastError() {
        return 0;
    }

    @Override
    public void setKeyAlgorithm(char algorithm) {
    }

    @Override
    public synchronized void increaseDukptKsn(int keyId) {
        ksn++;
    }

    @Override
    public byte[] encryptMagTrack(byte mode, int keyId, byte[] data) {
        return data;
    }

    @Override
    public byte[] calculateDes(int keyId, DESMode mode, byte[] iv, byte[] data) {
        return data;
    }

    /** Ten bytes whose last four count the increaseDukptKsn calls. */
    @Override
    public synchronized byte[] getDukptCurKsn(int keyId) {
        return ByteBuffer.allocate(10).putInt(6, ksn).array();
    }

    @Override
    public byte[] calcKCV(int keyId) {
        return new byte[3];
    }

    @Override
    public void startPinEntry(int keyId, Bundle params, OnPinEntryListener listener) {
        enter(params.getByteArray("panBlock"), listener);
    }

    @Override
    public void startOfflinePinEntry(Bundle params, OnPinEntryListener listener) {
        enter(null, listener);
    }

    /** No card can be reached from here: nothing is verified. */
    @Override
    public boolean verifyOfflinePin(OfflinePinVerify verify, PinPublicKey key, PinVerifyResult result) {
        return false;
    }

    @Override
    public void cancelPinEntry(int reason) throws RemoteException {
        OnPinEntryListener listener = waiting;
        waiting = null;
        entry++;
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public boolean setPinEntryExtraConfig(Bundle config) {
        return true;
    }

    private void enter(final byte[] panBlock, final OnPinEntryListener listener) {
        final int id = ++entry;
        waiting = listener;
        StandInDevices.poll(() -> entry == id, 0, () -> {
            Object key = keys.poll();
            if (key == null) {
                return false;
            }
            waiting = null;
            if (key == CANCEL) {
                listener.onCancel();
            } else if (key instanceof Integer) {
                listener.onError((Integer) key);
            } else {
                String digits = (String) key;
                for (int i = 1; i <= digits.length() && entry == id; i++) {
                    listener.onInput(i, 0);
                }
                if (entry == id) {
                    listener.onConfirm(digits.isEmpty() ? null : block(digits, panBlock), digits.isEmpty());
                }
            }
            return true;
        }, null);
    }

    private static byte[] block(String digits, byte[] panBlock) {
        String field = (panBlock == null ? "2" : "0") + Integer.toHexString(digits.length()).toUpperCase()
                + digits + "FFFFFFFFFFFFFF";
        byte[] block = StandInDevices.bytes(field.substring(0, 16));
        for (int i = 0; panBlock != null && i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        return block;
    }
}
