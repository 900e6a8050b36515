// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.icreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;

/** A SAM slot. Results are 0 on success. */
public interface UPSamReader {

    int initModule(int voltage, int powerMode) throws RemoteException;

    int powerUp(BytesValue atr, IntValue protocol) throws RemoteException;

    int powerDown() throws RemoteException;

    ApduResponse exchangeApdu(byte[] apdu) throws RemoteException;

    abstract class Stub extends Binder implements UPSamReader {

        public static UPSamReader asInterface(IBinder binder) {
            // A binder that is not itself a UPSamReader gives null here; AIDL-generated code wraps
            // a remote binder in a proxy.
            return binder instanceof UPSamReader ? (UPSamReader) binder : null;
        }
    }
}
