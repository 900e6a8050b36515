// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.systemstatistics;

import android.os.Binder;
import android.os.IBinder;

/**
 * Only reached through Stub.asInterface; the stand-in service has no such device and hands out null.
 */
public interface USystemStatistics {

    abstract class Stub extends Binder implements USystemStatistics {

        public static USystemStatistics asInterface(IBinder binder) {
            return binder instanceof USystemStatistics ? (USystemStatistics) binder : null;
        }
    }
}
