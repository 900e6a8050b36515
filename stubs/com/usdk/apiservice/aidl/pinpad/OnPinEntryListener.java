// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.pinpad;

import android.os.RemoteException;

public interface OnPinEntryListener {

    /** A key was pressed: the count of digits entered so far, and the key (0: not shown). */
    void onInput(int count, int key) throws RemoteException;

    void onError(int code) throws RemoteException;

    /** The entry was confirmed: the PIN block, or isNonPin when confirmed without a PIN. */
    void onConfirm(byte[] data, boolean isNonPin) throws RemoteException;

    void onCancel() throws RemoteException;

    abstract class Stub implements OnPinEntryListener {
    }
}
