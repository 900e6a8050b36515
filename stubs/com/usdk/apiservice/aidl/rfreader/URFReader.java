// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.rfreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;

/** The contactless reader. Results are 0 on success. */
public interface URFReader {

    void searchCard(OnPassListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    /** Activates the card found and fills out with its answer to the activation. */
    int activate(int cardType, BytesValue out) throws RemoteException;

    void halt() throws RemoteException;

    ApduResponse exchangeApdu(byte[] apdu) throws RemoteException;

    abstract class Stub extends Binder implements URFReader {

        public static URFReader asInterface(IBinder binder) {
            return binder instanceof URFReader ? (URFReader) binder : null;
        }
    }
}
