// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

import android.os.Bundle;
import android.os.RemoteException;

public interface SearchCardListener {

    void onError(int errorCode, String message) throws RemoteException;

    /** Bundle keys TRACK1, TRACK2, TRACK3. */
    void onCardSwiped(Bundle track) throws RemoteException;

    void onCardInsert() throws RemoteException;

    /** cardCategory 0 and 1 are Mifare cards. */
    void onCardPass(int cardCategory) throws RemoteException;

    void onTimeout() throws RemoteException;

    abstract class Stub implements SearchCardListener {
    }
}
