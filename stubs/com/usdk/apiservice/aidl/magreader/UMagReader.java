// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.magreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface UMagReader {

    void setTrackType(int type) throws RemoteException;

    void enableTrack(int trackMask) throws RemoteException;

    void retainControlChar(boolean retain) throws RemoteException;

    void setLRCCheckEnabled(boolean enabled) throws RemoteException;

    void setTrackStatesChecked(boolean checked) throws RemoteException;

    /** Waits timeout seconds for a swipe. */
    void searchCard(int timeout, OnSwipeListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    abstract class Stub extends Binder implements UMagReader {

        public static UMagReader asInterface(IBinder binder) {
            // A binder that is not itself a UMagReader gives null here; AIDL-generated code wraps
            // a remote binder in a proxy.
            return binder instanceof UMagReader ? (UMagReader) binder : null;
        }
    }
}
