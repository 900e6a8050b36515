// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.magreader.industry;

import android.os.Binder;
import android.os.IBinder;

/**
 * Only reached through Stub.asInterface; the stand-in service has no such device and hands out null.
 */
public interface UIndustryMagReader {

    abstract class Stub extends Binder implements UIndustryMagReader {

        public static UIndustryMagReader asInterface(IBinder binder) {
            // A binder that is not itself a UIndustryMagReader gives null here; AIDL-generated
            // code wraps a remote binder in a proxy.
            return binder instanceof UIndustryMagReader ? (UIndustryMagReader) binder : null;
        }
    }
}
