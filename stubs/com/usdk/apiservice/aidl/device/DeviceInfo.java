// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.device;

public class DeviceInfo {

    private final int mode;

    public DeviceInfo(int mode) {
        this.mode = mode;
    }

    /** 1 for a normal device, 3 for a mock-up device. */
    public int getMode() {
        return mode;
    }
}
