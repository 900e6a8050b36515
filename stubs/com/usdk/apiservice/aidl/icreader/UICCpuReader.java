// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.icreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;

/** The contact chip reader. Results are 0 on success. */
public interface UICCpuReader {

    int initModule(int voltage, int powerMode) throws RemoteException;

    /** Powers the card and fills atr and protocol. */
    int powerUp(BytesValue atr, IntValue protocol) throws RemoteException;

    int powerDown() throws RemoteException;

    ApduResponse exchangeApdu(byte[] apdu) throws RemoteException;

    void searchCard(OnInsertListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    boolean isCardIn() throws RemoteException;

    abstract class Stub extends Binder implements UICCpuReader {

        public static UICCpuReader asInterface(IBinder binder) {
            // A binder that is not itself a UICCpuReader gives null here; AIDL-generated code
            // wraps a remote binder in a proxy.
            return binder instanceof UICCpuReader ? (UICCpuReader) binder : null;
        }
    }
}
