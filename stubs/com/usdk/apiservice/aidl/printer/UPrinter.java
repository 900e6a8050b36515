// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface UPrinter {

    void setYSpace(int space) throws RemoteException;

    /** Adds a PNG image to the job, aligned as align says (the stand-in ignores it). */
    void addImage(int align, byte[] png) throws RemoteException;

    void feedLine(int lines) throws RemoteException;

    /** Prints the job built so far and tells the listener when it ends. */
    void startPrint(OnPrintListener listener) throws RemoteException;

    abstract class Stub extends Binder implements UPrinter {

        public static UPrinter asInterface(IBinder binder) {
            return binder instanceof UPrinter ? (UPrinter) binder : null;
        }
    }
}
