// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.pinpad;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.IntValue;

public interface UPinpad {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    boolean isKeyExist(int keyId) throws RemoteException;

    /** Fills mode with the key area's mode (1: work mode). */
    boolean getKapMode(IntValue mode) throws RemoteException;

    boolean loadEncKey(int keyType, int masterKeyId, int keyId, byte[] encKey, byte[] checkValue) throws RemoteException;

    int getLastError() throws RemoteException;

    void setKeyAlgorithm(char algorithm) throws RemoteException;

    void increaseDukptKsn(int keyId) throws RemoteException;

    byte[] encryptMagTrack(byte mode, int keyId, byte[] data) throws RemoteException;

    byte[] calculateDes(int keyId, DESMode mode, byte[] iv, byte[] data) throws RemoteException;

    byte[] getDukptCurKsn(int keyId) throws RemoteException;

    byte[] calcKCV(int keyId) throws RemoteException;

    /** Online PIN; params keys: isOnline, panBlock (8 bytes), pinLimit, param, reactionMode. */
    void startPinEntry(int keyId, Bundle params, OnPinEntryListener listener) throws RemoteException;

    void startOfflinePinEntry(Bundle params, OnPinEntryListener listener) throws RemoteException;

    boolean verifyOfflinePin(OfflinePinVerify verify, PinPublicKey key, PinVerifyResult result) throws RemoteException;

    void cancelPinEntry(int reason) throws RemoteException;

    boolean setPinEntryExtraConfig(Bundle config) throws RemoteException;

    abstract class Stub extends Binder implements UPinpad {

        public static UPinpad asInterface(IBinder binder) {
            // A binder that is not a local UPinpad gives null in this stub, unlike an
            // AIDL-generated asInterface, which wraps such a remote binder in a proxy.
            return binder instanceof UPinpad ? (UPinpad) binder : null;
        }
    }
}
