// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Only reached through Stub.asInterface; the stand-in service has no such device and hands out null.
 */
public interface USystem {

    IBinder getTelephony() throws RemoteException;

    IBinder getUsb() throws RemoteException;

    IBinder getKeyChain() throws RemoteException;

    IBinder getProcess() throws RemoteException;

    IBinder getSetting() throws RemoteException;

    IBinder getStorage() throws RemoteException;

    IBinder getKeyboard() throws RemoteException;

    IBinder getStatusBar() throws RemoteException;

    abstract class Stub extends Binder implements USystem {

        public static USystem asInterface(IBinder binder) {
            return binder instanceof USystem ? (USystem) binder : null;
        }
    }
}
