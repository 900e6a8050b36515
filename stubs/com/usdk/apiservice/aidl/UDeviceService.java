// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.pinpad.KAPId;

/**
 * The service entry: each getter hands out the binder of one device, which X.Stub.asInterface
 * turns into that device's interface.
 */
public interface UDeviceService {

    void register(Bundle param, IBinder client) throws RemoteException;

    void unregister(Bundle param) throws RemoteException;

    void debugLog(Bundle logs) throws RemoteException;

    IBinder getDeviceManager() throws RemoteException;

    IBinder getSerialPort(String deviceName) throws RemoteException;

    IBinder getResetFactory() throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    IBinder getMagReader() throws RemoteException;

    IBinder getIndustryMagReader() throws RemoteException;

    IBinder getRFReader(Bundle param) throws RemoteException;

    /** type 4 is the contact chip slot, 5 a SAM slot (Bundle key "slot"). */
    IBinder getICReader(int type, Bundle param) throws RemoteException;

    IBinder getPinpad(KAPId kapId, int appId, String deviceName) throws RemoteException;

    IBinder getEMV() throws RemoteException;

    IBinder getLed(Bundle param) throws RemoteException;

    IBinder getBeeper() throws RemoteException;

    IBinder getParamFile(String domain, String fileName) throws RemoteException;

    IBinder getScanner(int cameraId) throws RemoteException;

    IBinder getSystemStatistics() throws RemoteException;

    IBinder getSystem() throws RemoteException;

    IBinder getTMS() throws RemoteException;

    IBinder getAlgorithm() throws RemoteException;

    IBinder getMifareManager(Bundle param) throws RemoteException;

    IBinder getEthernet() throws RemoteException;

    IBinder getDecodeEngine() throws RemoteException;

    abstract class Stub extends Binder implements UDeviceService {

        public static UDeviceService asInterface(IBinder binder) {
            // Unlike generated AIDL code, which wraps a binder from another process in a proxy,
            // this gives null for it.
            return binder instanceof UDeviceService ? (UDeviceService) binder : null;
        }
    }
}
