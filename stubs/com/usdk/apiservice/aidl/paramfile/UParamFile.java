// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.paramfile;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface UParamFile {

    boolean isExists() throws RemoteException;

    String getString(String key, String defaultValue) throws RemoteException;

    abstract class Stub extends Binder implements UParamFile {

        public static UParamFile asInterface(IBinder binder) {
            // A binder that is not itself a UParamFile gives null here; AIDL-generated code wraps
            // a remote binder in a proxy.
            return binder instanceof UParamFile ? (UParamFile) binder : null;
        }
    }
}
