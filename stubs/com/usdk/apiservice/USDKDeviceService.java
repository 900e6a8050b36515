// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The device service a client starts and binds by the action and package "com.usdk.apiservice".
 * Binding gives the one device set of this process.
 */
public class USDKDeviceService extends Service {

    private static StandInDevices devices;

    /** The one device set, for hosts that hand cards and keys to it or read what it printed. */
    public static synchronized StandInDevices devices() {
        if (devices == null) {
            devices = new StandInDevices();
        }
        return devices;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return devices();
    }
}
