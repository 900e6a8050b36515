// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.system.statusbar;

import android.os.Binder;
import android.os.IBinder;

/**
 * Only reached through Stub.asInterface; the stand-in service has no such device and hands out null.
 */
public interface UStatusBar {

    abstract class Stub extends Binder implements UStatusBar {

        public static UStatusBar asInterface(IBinder binder) {
            return binder instanceof UStatusBar ? (UStatusBar) binder : null;
        }
    }
}
