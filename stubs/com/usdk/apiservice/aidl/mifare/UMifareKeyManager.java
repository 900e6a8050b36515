// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.mifare;

import android.os.Binder;
import android.os.IBinder;

/**
 * Only reached through Stub.asInterface; the stand-in service has no such device and hands out null.
 */
public interface UMifareKeyManager {

    abstract class Stub extends Binder implements UMifareKeyManager {

        public static UMifareKeyManager asInterface(IBinder binder) {
            // A binder that is not itself a UMifareKeyManager gives null here; AIDL-generated code
            // wraps a remote binder in a proxy.
            return binder instanceof UMifareKeyManager ? (UMifareKeyManager) binder : null;
        }
    }
}
