// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.led;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface ULed {

    /** led is 1 to 4. */
    void turnOn(int led) throws RemoteException;

    void turnOff(int led) throws RemoteException;

    abstract class Stub extends Binder implements ULed {

        public static ULed asInterface(IBinder binder) {
            // A binder that is not itself a ULed gives null here; AIDL-generated code wraps a
            // remote binder in a proxy.
            return binder instanceof ULed ? (ULed) binder : null;
        }
    }
}
