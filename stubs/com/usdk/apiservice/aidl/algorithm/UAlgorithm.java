// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.algorithm;

import android.os.Binder;
import android.os.IBinder;

/**
 * Only reached through Stub.asInterface; the stand-in service has no such device and hands out null.
 */
public interface UAlgorithm {

    abstract class Stub extends Binder implements UAlgorithm {

        public static UAlgorithm asInterface(IBinder binder) {
            // A binder from another process gives null here, not a proxy.
            return binder instanceof UAlgorithm ? (UAlgorithm) binder : null;
        }
    }
}
