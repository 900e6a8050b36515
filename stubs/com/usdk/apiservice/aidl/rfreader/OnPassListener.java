// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.rfreader;

import android.os.RemoteException;

public interface OnPassListener {

    void onCardPass(int cardType) throws RemoteException;

    /** reason 0xA4: more than one card in the field. */
    void onFail(int reason) throws RemoteException;

    abstract class Stub implements OnPassListener {
    }
}
