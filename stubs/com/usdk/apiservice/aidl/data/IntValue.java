// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.data;

/** Out parameter that a device fills with a number. */
public class IntValue {

    private int data;

    public IntValue() {
    }

    public IntValue(int data) {
        this.data = data;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
