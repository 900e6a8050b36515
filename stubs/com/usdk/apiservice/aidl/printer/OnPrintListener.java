// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.printer;

import android.os.RemoteException;

public interface OnPrintListener {

    void onFinish() throws RemoteException;

    void onError(int error) throws RemoteException;

    abstract class Stub implements OnPrintListener {
    }
}
