// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.device;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.pinpad.KAPId;

import java.util.List;

public interface UDeviceManager {

    List<KAPId> getAppKapIdList() throws RemoteException;

    DeviceInfo getDeviceInfo() throws RemoteException;

    /** Answers each named module's version under the module's name. */
    Bundle getSystemModulesVersion(List<String> modules) throws RemoteException;

    abstract class Stub extends Binder implements UDeviceManager {

        public static UDeviceManager asInterface(IBinder binder) {
            // A binder from another process gives null here, not a proxy.
            return binder instanceof UDeviceManager ? (UDeviceManager) binder : null;
        }
    }
}
