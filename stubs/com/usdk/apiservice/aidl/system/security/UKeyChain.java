// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.system.security;

import android.os.Binder;
import android.os.IBinder;

/**
 * Only reached through Stub.asInterface; the stand-in service has no such device and hands out null.
 */
public interface UKeyChain {

    abstract class Stub extends Binder implements UKeyChain {

        public static UKeyChain asInterface(IBinder binder) {
            return binder instanceof UKeyChain ? (UKeyChain) binder : null;
        }
    }
}
