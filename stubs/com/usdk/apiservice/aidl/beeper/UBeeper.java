// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.beeper;

import android.os.Binder;
import android.os.IBinder;

/**
 * Only reached through Stub.asInterface; the stand-in beeper has no members and does nothing.
 */
public interface UBeeper {

    abstract class Stub extends Binder implements UBeeper {

        public static UBeeper asInterface(IBinder binder) {
            // A binder from another process gives null here, not a proxy.
            return binder instanceof UBeeper ? (UBeeper) binder : null;
        }
    }
}
