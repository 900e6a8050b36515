// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.magreader;

import android.os.Bundle;
import android.os.RemoteException;

public interface OnSwipeListener {

    /** Bundle keys TRACK1, TRACK2, TRACK3 (Strings, null for a track not read). */
    void onSuccess(Bundle data) throws RemoteException;

    void onTimeout() throws RemoteException;

    void onError(int code) throws RemoteException;

    abstract class Stub implements OnSwipeListener {
    }
}
