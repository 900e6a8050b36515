// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.icreader;

import android.os.RemoteException;

public interface OnInsertListener {

    void onCardInsert() throws RemoteException;

    void onFail(int code) throws RemoteException;

    abstract class Stub implements OnInsertListener {
    }
}
