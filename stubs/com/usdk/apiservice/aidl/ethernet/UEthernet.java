// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.ethernet;

import android.os.Binder;
import android.os.IBinder;

/**
 * Only reached through Stub.asInterface; the stand-in service has no such device and hands out null.
 */
public interface UEthernet {

    abstract class Stub extends Binder implements UEthernet {

        public static UEthernet asInterface(IBinder binder) {
            // A binder that is not itself a UEthernet gives null here; AIDL-generated code wraps a
            // remote binder in a proxy.
            return binder instanceof UEthernet ? (UEthernet) binder : null;
        }
    }
}
