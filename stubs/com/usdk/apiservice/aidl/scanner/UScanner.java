// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.scanner;

import android.os.Binder;
import android.os.IBinder;

/**
 * Only reached through Stub.asInterface; the stand-in service has no such device and hands out null.
 */
public interface UScanner {

    abstract class Stub extends Binder implements UScanner {

        public static UScanner asInterface(IBinder binder) {
            return binder instanceof UScanner ? (UScanner) binder : null;
        }
    }
}
