// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.resetfactory;

import android.os.Binder;
import android.os.IBinder;

/**
 * Only reached through Stub.asInterface; the stand-in service has no such device and hands out null.
 */
public interface UResetFactory {

    abstract class Stub extends Binder implements UResetFactory {

        public static UResetFactory asInterface(IBinder binder) {
            return binder instanceof UResetFactory ? (UResetFactory) binder : null;
        }
    }
}
