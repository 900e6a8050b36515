/*
 * Gives the whole process one shared access point to a remote device service. init starts the
 * service and keeps the context. bindService binds to it and waits until the connection callback
 * signals. The getters then fetch proxy interfaces from the bound UDeviceService and cache them in
 * one map keyed by interface class. A bind counter lets several clients share one binding, and
 * only the unbind that finds it at one unregisters, drops the cache and releases the binding. The
 * connection callback registers with the service, sets its log flags, arms a death recipient that
 * resets state and rebinds, and forwards events to weakly held listeners.
 */
package com.alnolix.lar.apos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.algorithm.UAlgorithm;
import com.usdk.apiservice.aidl.beeper.UBeeper;
import com.usdk.apiservice.aidl.decodeengine.UDecodeEngine;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.emv.UEMV;
import com.usdk.apiservice.aidl.ethernet.UEthernet;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.icreader.UPSamReader;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.magreader.industry.UIndustryMagReader;
import com.usdk.apiservice.aidl.mifare.UDesFireManager;
import com.usdk.apiservice.aidl.mifare.UMifareKeyManager;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.aidl.printer.UPrinter;
import com.usdk.apiservice.aidl.resetfactory.UResetFactory;
import com.usdk.apiservice.aidl.rfreader.URFReader;
import com.usdk.apiservice.aidl.scanner.UScanner;
import com.usdk.apiservice.aidl.serialport.USerialPort;
import com.usdk.apiservice.aidl.system.USystem;
import com.usdk.apiservice.aidl.system.keyboard.UKeyboard;
import com.usdk.apiservice.aidl.system.process.UProcess;
import com.usdk.apiservice.aidl.system.security.UKeyChain;
import com.usdk.apiservice.aidl.system.setting.USetting;
import com.usdk.apiservice.aidl.system.statusbar.UStatusBar;
import com.usdk.apiservice.aidl.system.storage.UStorage;
import com.usdk.apiservice.aidl.system.telephony.UTelephony;
import com.usdk.apiservice.aidl.system.usb.UUsb;
import com.usdk.apiservice.aidl.systemstatistics.USystemStatistics;
import com.usdk.apiservice.aidl.tms.UTMS;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Final class with an eagerly created instance reached through me(); all state lives in that one
 * instance, so every caller shares the same binding, counter and cache.
 */
public final class DeviceHelper {

    private static final Logger LOG = LoggerFactory.getLogger("DeviceHelper");

    /**
     * Created during class initialisation, before the static block further down runs, which is why
     * that block can call getClass() on it.
     */
    private final static DeviceHelper sInstance = new DeviceHelper();

    /**
     * Starts with an empty referent; init treats a non-null referent as already initialised.
     * Because the reference is weak, a collected context makes init run again and makes
     * bindService fail with a null context.
     */
    private WeakReference<Context> mContext = new WeakReference<Context>(null);

    /**
     * Null until the first onServiceConnected; the getters call through it, so they need a
     * completed bind first.
     */
    private UDeviceService mDeviceService;

    /**
     * Number of clients sharing the binding. Trace: first bindService waits and the connect
     * callback sets 1, a second bindService makes 2, unbindService at 2 drops to 1, and
     * unbindService at 1 unregisters, unbinds and drops to 0.
     */
    private int boundCount = 0;

    /**
     * Has no permits at first; the connect callback releases one and only the first-bind path of
     * bindService waits for it.
     */
    private final Semaphore waiting = new Semaphore(0);

    /**
     * Bundle key for the EMV log flag sent through debugLog in login.
     */
    private static final String EMV_LOG = "emvLog";

    /**
     * Bundle key for the general log flag sent through debugLog in login.
     */
    private static final String COMMON_LOG = "commonLog";

    /**
     * Set as the intent's package so the service intent names its target package explicitly rather
     * than being resolved implicitly.
     */
    private static final String PACKAGE_DEVICE_SERVICE = "com.usdk.apiservice";

    private static final String ACTION_DEVICE_SERVICE = "com.usdk.apiservice";

    /**
     * Cache of service proxies keyed by interface class. Getters that take parameters keep a
     * nested container under their class: a map for serial ports, pinpads and param files, and a
     * SparseArray for PSAM slots. The field is replaced, not cleared, when the binding ends or the
     * binder dies.
     */
    private Map<Class, Object> objects = new HashMap<Class, Object>();

    /**
     * Listeners are held weakly, so callers must keep their own strong reference; entries whose
     * referent was collected are removed while events are dispatched.
     */
    private List<WeakReference<ServiceConnection>> serviceConnectionListeners = new ArrayList<>();


    /**
     * There is no duplicate check, so a listener added twice receives each event twice.
     */
    public void addConnectionListener(ServiceConnection listener) {
        serviceConnectionListeners.add(new WeakReference<>(listener));
    }

    public static DeviceHelper me() {
        return sInstance;
    }

    /**
     * Returns true at once when a context is already held. Otherwise it starts the service with an
     * explicit intent and counts it as good only when the started component has the expected class
     * name; only then is the context stored, so a failed call leaves state untouched and a later
     * call tries again.
     */
    public boolean init(Context context) {
        if (mContext.get() != null) {
            return true;
        }
        boolean good = true;
        final Intent intent = new Intent(ACTION_DEVICE_SERVICE);
        intent.setPackage(PACKAGE_DEVICE_SERVICE);

        // startService returns null when no matching service is found, which the null check below
        // treats as failure.
        ComponentName componentName = context.startService(intent);
        if (componentName == null
                || !componentName.getClassName().equals(
                "com.usdk.apiservice.USDKDeviceService")) {
            good = false;
        }
        if (good) {
            mContext = new WeakReference<>(context);
        }
        return good;
    }

    /**
     * Binds once per run of clients: with boundCount at 0 it issues a real bind and blocks for the
     * connect signal, otherwise it only counts one more client. The count is not raised on the
     * first-bind path because onServiceConnected sets it to 1. Returns false when the context is
     * gone, the bind request is refused, the wait times out or the thread is interrupted.
     */
    public boolean bindService() {
        boolean ok = true;
        if (boundCount == 0) {
            LOG.trace("Creating first bind");
            Intent intent = new Intent(ACTION_DEVICE_SERVICE);
            intent.setPackage(PACKAGE_DEVICE_SERVICE);
            Context context = mContext.get();
            if (context != null) {
                // A permit left by a connect that no bind waited for would end the wait below
                // before this bind connects.
                waiting.drainPermits();
                // The same mConnection object is passed here and to unbindService, as Android
                // requires. A true result only means the request was accepted; the connection
                // arrives later through mConnection.
                boolean result = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                if (result) {
                    LOG.debug("Bind Service Success");
                    try {
                        // Gives false when no connect arrives within 10 seconds; the count then
                        // stays at 0, so the next call takes this path again.
                        ok = waiting.tryAcquire(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        LOG.error("bindService: ", e);
                        ok = false;
                    }
                } else {
                    LOG.error("Bind Service FAILED");
                    ok = false;
                }
            } else {
                LOG.error("Context is null!!! - FAILED");
                // Returns without touching the count, so a later call still takes the first-bind
                // path.
                return false;
            }
        } else {
            // Later clients reuse the existing binding without waiting, assuming the service is
            // still connected.
            ++boundCount;
            LOG.trace("Just bound a client, new count: {}", boundCount);
        }
        return ok;
    }

    /**
     * Releases one client. Only when the count is exactly 1 does it tear the binding down, and the
     * steps run in order: unregister while mDeviceService still works, drop the cached proxies,
     * then unbind.
     */
    public void unbindService() {
        if (boundCount == 1) {
            logout();
            LOG.debug("Unbinding from Service");
            // A new map replaces the old one, so later getters fetch fresh proxies instead of ones
            // tied to the released binding.
            objects = new HashMap<>();
            Context context = mContext.get();
            if (context != null) {
                context.unbindService(mConnection);
            }
        }
        // This guard keeps the count from going below zero when unbindService is called more times
        // than bindService.
        if (boundCount > 0) {
            --boundCount;
            LOG.trace("Removed bound client, new count: {}", boundCount);
        }
    }

    /**
     * Single connection object shared by every bind and unbind; Android matches unbindService to
     * bindService by this instance.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOG.trace("onServiceConnected()");
            // Set to 1 rather than incremented, because the connect completes the first client's
            // bind; after a rebind it restores the count from 0.
            boundCount = 1;
            mDeviceService = UDeviceService.Stub.asInterface(service);
            // login runs before the release below, so a waiting bindService returns only after
            // register and debugLog have been attempted.
            login();
            linkToDeath(service);
            waiting.release();

            // An explicit Iterator is used so that collected listener entries can be removed
            // during the loop without a ConcurrentModificationException.
            for (Iterator<WeakReference<ServiceConnection>> it = serviceConnectionListeners.iterator(); it.hasNext(); ) {
                WeakReference<ServiceConnection> connectionWeakReference = it.next();
                ServiceConnection connection = connectionWeakReference.get();
                if (connection != null) {
                    connection.onServiceConnected(name, service);
                } else {
                    it.remove();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.trace("onServiceDisconnected()");
            // Zeroing the count sends the next bindService down the first-bind path; the proxy
            // cache is not replaced here, only on unbind or binder death.
            boundCount = 0;
            for (Iterator<WeakReference<ServiceConnection>> it = serviceConnectionListeners.iterator(); it.hasNext(); ) {
                WeakReference<ServiceConnection> connectionWeakReference = it.next();
                ServiceConnection connection = connectionWeakReference.get();
                if (connection != null) {
                    connection.onServiceDisconnected(name);
                } else {
                    it.remove();
                }
            }
        }

        // Registers a death recipient with flags 0 on the service binder, so the rebind below runs
        // if the service process dies.
        private void linkToDeath(IBinder service) {
            LOG.trace("linkToDeath");
            try {
                service.linkToDeath(new IBinder.DeathRecipient() {

                    @Override
                    public void binderDied() {
                        LOG.error("Binder is dead!");
                        LOG.debug("Rebinding...");
                        // After the binder dies, every cached proxy points at a dead process, so
                        // the cache is cleared and the count zeroed before rebinding. That makes
                        // bindService take its first-bind path again. It runs on a binder thread
                        // and blocks there for up to 10 seconds. The count and the map are replaced
                        // under the getters' lock, so no getter works on the discarded map.
                        synchronized (DeviceHelper.this) {
                            boundCount = 0;
                            objects = new HashMap<Class, Object>();
                        }
                        // Rebinding reads the stored context; if it has been collected this
                        // returns false and nothing is rebound.
                        bindService();
                    }
                }, 0);
            } catch (RemoteException e) {
                // linkToDeath throws RemoteException when the binder has already died, in which
                // case no recipient is registered.
                LOG.error("linkToDeath: ", e);
            }
        }
    };

    /**
     * Registers with the service using a fresh local Binder as a token, then sends both log flags
     * in one Bundle. The flags follow the app's FLAG_DEBUGGABLE bit: a debuggable app sends true
     * for both, any other app or a missing context sends false. Remote failures are only logged,
     * so the connect callback still completes.
     */
    private void login() {
        try {
            mDeviceService.register(null, new Binder());
            boolean debug = false;
            Context context = mContext.get();
            if (context != null) {
                debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean(EMV_LOG, debug);
            bundle.putBoolean(COMMON_LOG, debug);
            mDeviceService.debugLog(bundle);
        } catch (RemoteException e) {
            LOG.error("login: ", e);
        }
    }

    /**
     * Unregisters from the service; remote failures are only logged, so unbindService still drops
     * the cache and unbinds.
     */
    private void logout() {
        try {
            mDeviceService.unregister(null);
        } catch (RemoteException e) {
            LOG.error("logout: ", e);
        }
    }


    /**
     * Declared before the static block, so this initialiser runs first and the block's assignment
     * is the value that remains.
     */
    private static String build = "";

    // Try to read the Build Version from the system
    static {

        // android.os.SystemProperties is not in the public SDK, so it is loaded and its get(key,
        // default) method found by reflection.
        try {
            ClassLoader cl = sInstance.getClass().getClassLoader();

            Class<?> systemProperties = cl.loadClass("android.os.SystemProperties");

            Method get = systemProperties.getMethod("get", String.class, String.class);
            Object[] params = new Object[2];
            params[0] = "ro.epay.firmware"; // Property
            params[1] = ""; // Default value

            // The invoke target is the Class object, which Java ignores for a static method. The
            // get call returns the default argument when the property is not set.
            build = (String) get.invoke(systemProperties, params);
        } catch (Exception e) {
            // Any failure, from a missing class to a failed invoke, is logged and leaves build at
            // its initial value.
            LOG.error("Could not get Build Version ", e);
        }
    }

    /**
     * Returns the value read once when the class was loaded; it is never refreshed.
     */
    public String build() {
        return build;
    }

    /**
     * Sets the pattern most getters follow: return the cached proxy if present, otherwise ask the
     * bound service for a binder, wrap it with Stub.asInterface, store it and return it. Any
     * exception, including a NullPointerException when nothing is bound yet, becomes an
     * IllegalStateException carrying the cause.
     */
    public synchronized UDeviceManager getDeviceManager() {

        // Because the check uses containsKey, a null proxy once stored is returned on later calls
        // as well, until the map is replaced.
        if (objects.containsKey(UDeviceManager.class)) {
            return (UDeviceManager) objects.get(UDeviceManager.class);
        }

        try {
            UDeviceManager mgr = UDeviceManager.Stub
                    .asInterface(mDeviceService.getDeviceManager());
            objects.put(UDeviceManager.class, mgr);
            return mgr;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Device Manager from service.", e);
        }

    }

    /**
     * Caches one proxy per port name in a nested map. The nested map is created and stored before
     * the remote call, so a failed call leaves it in place without that name. Example:
     * getSerial("USBD") twice makes one remote call and serves the second from the map.
     */
    public synchronized USerialPort getSerial(String name) {

        Map<String, USerialPort> ports = (Map<String, USerialPort>) objects.get(USerialPort.class);
        if (ports != null) {
            USerialPort port = ports.get(name);
            if (port != null) {
                return port;
            }
        } else {
            ports = new HashMap<>();
            objects.put(USerialPort.class, ports);
        }

        try {
            USerialPort port = USerialPort.Stub
                    .asInterface(mDeviceService.getSerialPort(name));
            ports.put(name, port);
            return port;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get USerialPort '" + name + "' from service.", e);
        }
    }

    /**
     * Default port name; holding this instance's lock already, the nested call re-enters it, which
     * Java monitors allow.
     */
    public synchronized USerialPort getSerial() {
        return getSerial("USBD");
    }

    public synchronized UResetFactory getResetFactory() {
        if (objects.containsKey(UResetFactory.class)) {
            return (UResetFactory) objects.get(UResetFactory.class);
        }

        try {
            UResetFactory resetFactory = UResetFactory.Stub.asInterface(mDeviceService.getResetFactory());
            objects.put(UResetFactory.class, resetFactory);
            return resetFactory;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get UResetFactory from service.", e);
        }
    }

    public synchronized UPrinter getPrinter() {
        if (objects.containsKey(UPrinter.class)) {
            return (UPrinter) objects.get(UPrinter.class);
        }

        try {
            UPrinter printer = UPrinter.Stub.asInterface(mDeviceService.getPrinter());
            objects.put(UPrinter.class, printer);
            return printer;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Printer from service.", e);
        }
    }

    public synchronized UMagReader getMagCardReader() {
        if (objects.containsKey(UMagReader.class)) {
            return (UMagReader) objects.get(UMagReader.class);
        }

        try {
            UMagReader reader = UMagReader.Stub.asInterface(mDeviceService.getMagReader());
            objects.put(UMagReader.class, reader);
            return reader;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get MS Reader from service.", e);
        }
    }

    public synchronized UIndustryMagReader getIndustryMagReader() {
        if (objects.containsKey(UIndustryMagReader.class)) {
            return (UIndustryMagReader) objects.get(UIndustryMagReader.class);
        }

        try {
            UIndustryMagReader reader = UIndustryMagReader.Stub.asInterface(mDeviceService.getIndustryMagReader());
            objects.put(UIndustryMagReader.class, reader);
            return reader;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Industry Mag Reader from service.", e);
        }
    }

    /**
     * Asks for the reader by the fixed device name in the bundle; there is one cache entry for the
     * class whatever name is sent.
     */
    public synchronized URFReader getRFReader() {
        if (objects.containsKey(URFReader.class)) {
            return (URFReader) objects.get(URFReader.class);
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putString("rfDeviceName", "USERCARD");
            URFReader reader = URFReader.Stub.asInterface(mDeviceService.getRFReader(bundle));
            objects.put(URFReader.class, reader);
            return reader;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get RF Reader from service.", e);
        }
    }

    /**
     * Uses fixed arguments to getICReader and caches the result under UICCpuReader; getPSamReader
     * calls the same service method with other arguments.
     */
    public synchronized UICCpuReader getICReader() {
        if (objects.containsKey(UICCpuReader.class)) {
            return (UICCpuReader) objects.get(UICCpuReader.class);
        }

        try {
            UICCpuReader reader = UICCpuReader.Stub
                    .asInterface(mDeviceService.getICReader(4, null));
            objects.put(UICCpuReader.class, reader);
            return reader;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get ICC Reader from service.", e);
        }
    }

    /**
     * Caches one reader per slot number in a SparseArray. Unlike the other getters, only
     * RemoteException is caught here, so any other exception, such as a NullPointerException when
     * not bound, reaches the caller unwrapped.
     */
    public synchronized UPSamReader getPSamReader(int slotNo) {
        SparseArray<UPSamReader> readers;
        if (objects.containsKey(UPSamReader.class)) {
            readers = (SparseArray<UPSamReader>) objects.get(UPSamReader.class);
            UPSamReader reader = readers.get(slotNo);
            if (reader != null) {
                return reader;
            }
        } else {
            readers = new SparseArray<>();
            objects.put(UPSamReader.class, readers);
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putInt("slot", slotNo);
            UPSamReader reader = UPSamReader.Stub
                    .asInterface(mDeviceService.getICReader(5, bundle));
            readers.put(slotNo, reader);
            return reader;
        } catch (RemoteException e) {
            throw new IllegalStateException("Fail to get PSam Reader from service.", e);
        }
    }

    /**
     * Keys the cache by the list of all three ints; lists from Arrays.asList compare by elements,
     * so a call with (1, 2, 3) after an earlier (1, 2, 3) hits the cache, while (1, 2, 4) makes a
     * new remote call. posId and kapId form the KAPId, and appId is passed separately.
     */
    public synchronized UPinpad getPinpad(int posId, int kapId, int appId) {
        Map<List<Integer>, UPinpad> pinpads = (Map<List<Integer>, UPinpad>) objects.get(UPinpad.class);
        if (pinpads != null) {
            UPinpad pinpad = pinpads.get(Arrays.asList(posId, kapId, appId));
            if (pinpad != null) {
                return pinpad;
            }
        } else {
            pinpads = new HashMap<>();
            objects.put(UPinpad.class, pinpads);
        }

        try {
            UPinpad pinpad = UPinpad.Stub.asInterface(mDeviceService
                    .getPinpad(new KAPId(posId, kapId), appId, "IPP"));
            pinpads.put(Arrays.asList(posId, kapId, appId), pinpad);
            return pinpad;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Pinpad from service.", e);
        }
    }

    public synchronized UEMV getEMV() {
        if (objects.containsKey(UEMV.class)) {
            return (UEMV) objects.get(UEMV.class);
        }

        try {
            UEMV emv = UEMV.Stub.asInterface(mDeviceService.getEMV());
            objects.put(UEMV.class, emv);
            return emv;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get EMV from service.", e);
        }

    }

    public synchronized ULed getLed() {
        if (objects.containsKey(ULed.class)) {
            return (ULed) objects.get(ULed.class);
        }

        try {
            ULed led = ULed.Stub.asInterface(mDeviceService.getLed(null));
            objects.put(ULed.class, led);
            return led;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Led from service.", e);
        }
    }

    public synchronized UBeeper getBeeper() {
        if (objects.containsKey(UBeeper.class)) {
            return (UBeeper) objects.get(UBeeper.class);
        }

        try {
            UBeeper beeper = UBeeper.Stub.asInterface(mDeviceService.getBeeper());
            objects.put(UBeeper.class, beeper);
            return beeper;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Beeper from service.", e);
        }
    }

    /**
     * Caches per domain and file name pair, using the same element-wise list key as getPinpad; a
     * null name is allowed as a list element and as part of the key.
     */
    public synchronized UParamFile getParamFile(String domainName, String fileName) {
        Map<List<String>, UParamFile> files = (Map<List<String>, UParamFile>) objects.get(UParamFile.class);
        if (files != null) {
            UParamFile file = files.get(Arrays.asList(domainName, fileName));
            if (file != null) {
                return file;
            }
        } else {
            files = new HashMap<List<String>, UParamFile>();
            objects.put(UParamFile.class, files);
        }

        try {
            UParamFile param = UParamFile.Stub.asInterface(mDeviceService
                    .getParamFile(domainName, fileName));
            files.put(Arrays.asList(domainName, fileName), param);
            return param;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Param from service.", e);
        }
    }

    /**
     * Passes a fixed argument to getScanner, so one cached proxy serves every caller.
     */
    public synchronized UScanner getScanner() {
        if (objects.containsKey(UScanner.class)) {
            return (UScanner) objects.get(UScanner.class);
        }

        try {
            UScanner scanner = UScanner.Stub.asInterface(mDeviceService
                    .getScanner(1));
            objects.put(UScanner.class, scanner);
            return scanner;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Scanner from service.", e);
        }

    }

    public synchronized USystemStatistics getSystemStatistics() {
        if (objects.containsKey(USystemStatistics.class)) {
            return (USystemStatistics) objects.get(USystemStatistics.class);
        }

        try {
            USystemStatistics statistics = USystemStatistics.Stub.asInterface(mDeviceService.getSystemStatistics());
            objects.put(USystemStatistics.class, statistics);
            return statistics;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get SystemStatistics from service.", e);
        }

    }

    public synchronized USystem getSystem() {
        if (objects.containsKey(USystem.class)) {
            return (USystem) objects.get(USystem.class);
        }

        try {
            USystem system = USystem.Stub.asInterface(mDeviceService.getSystem());
            objects.put(USystem.class, system);
            return system;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System from service.", e);
        }
    }

    /**
     * Goes through getSystem, which caches USystem under its own key; a failure there is already
     * an IllegalStateException and is wrapped once more here.
     */
    public synchronized UTelephony getTelephony() {
        if (objects.containsKey(UTelephony.class)) {
            return (UTelephony) objects.get(UTelephony.class);
        }

        try {
            UTelephony telephony = UTelephony.Stub
                    .asInterface(getSystem().getTelephony());
            objects.put(UTelephony.class, telephony);
            return telephony;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Telephony from service.", e);
        }
    }

    /**
     * Same route through the cached USystem as getTelephony, cached under UUsb.
     */
    public synchronized UUsb getUsb() {
        if (objects.containsKey(UUsb.class)) {
            return (UUsb) objects.get(UUsb.class);
        }

        try {
            UUsb usb = UUsb.Stub.asInterface(getSystem().getUsb());
            objects.put(UUsb.class, usb);
            return usb;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System.Usb from service.", e);
        }
    }

    /**
     * Same route through the cached USystem as getTelephony, cached under UKeyChain.
     */
    public synchronized UKeyChain getKeyChain() {
        if (objects.containsKey(UKeyChain.class)) {
            return (UKeyChain) objects.get(UKeyChain.class);
        }

        try {
            UKeyChain keyChain = UKeyChain.Stub.asInterface(getSystem().getKeyChain());
            objects.put(UKeyChain.class, keyChain);
            return keyChain;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System.KeyChain from service.", e);
        }
    }

    /**
     * Same route through the cached USystem, cached under UProcess.
     */
    public synchronized UProcess getProcess() {
        if (objects.containsKey(UProcess.class)) {
            return (UProcess) objects.get(UProcess.class);
        }

        try {
            UProcess process = UProcess.Stub.asInterface(getSystem().getProcess());
            objects.put(UProcess.class, process);
            return process;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System.Process from service.", e);
        }
    }

    public synchronized USetting getSetting() {
        if (objects.containsKey(USetting.class)) {
            return (USetting) objects.get(USetting.class);
        }

        try {
            USetting setting = USetting.Stub.asInterface(getSystem()
                    .getSetting());
            objects.put(USetting.class, setting);
            return setting;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System.Setting from service.", e);
        }
    }

    public synchronized UStorage getStorage() {
        if (objects.containsKey(UStorage.class)) {
            return (UStorage) objects.get(UStorage.class);
        }

        try {
            UStorage storage = UStorage.Stub.asInterface(getSystem().getStorage());
            objects.put(UStorage.class, storage);
            return storage;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get System.Storage from service.", e);
        }
    }

    /**
     * Fetched directly from the device service, like getEMV, and cached under UTMS.
     */
    public synchronized UTMS getTMS() {
        if (objects.containsKey(UTMS.class)) {
            return (UTMS) objects.get(UTMS.class);
        }

        try {
            UTMS tms = UTMS.Stub.asInterface(mDeviceService.getTMS());
            objects.put(UTMS.class, tms);
            return tms;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get TMS from service.", e);
        }
    }

    public synchronized UAlgorithm getAlgorithm() {
        if (objects.containsKey(UAlgorithm.class)) {
            return (UAlgorithm) objects.get(UAlgorithm.class);
        }

        try {
            UAlgorithm algorithm = UAlgorithm.Stub
                    .asInterface(mDeviceService.getAlgorithm());
            objects.put(UAlgorithm.class, algorithm);
            return algorithm;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get Algorithm from service.", e);
        }
    }

    /**
     * Shares getMifareManager with getMifareDesFireManager; only the type value in the bundle
     * differs, and each result is cached under its own class.
     */
    public synchronized UMifareKeyManager getMifareKeyManager() {
        if (objects.containsKey(UMifareKeyManager.class)) {
            return (UMifareKeyManager) objects.get(UMifareKeyManager.class);
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putInt("mifareManagerType", 1);
            UMifareKeyManager mifareKeyManager = UMifareKeyManager.Stub
                    .asInterface(mDeviceService.getMifareManager(bundle));
            objects.put(UMifareKeyManager.class, mifareKeyManager);
            return mifareKeyManager;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get MifareKeyManager from service.", e);
        }
    }

    /**
     * Same service call as getMifareKeyManager with the other type value; it is cached separately
     * under UDesFireManager.
     */
    public synchronized UDesFireManager getMifareDesFireManager() {
        if (objects.containsKey(UDesFireManager.class)) {
            return (UDesFireManager) objects.get(UDesFireManager.class);
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putInt("mifareManagerType", 0);
            UDesFireManager desfireManager = UDesFireManager.Stub
                    .asInterface(mDeviceService.getMifareManager(bundle));
            objects.put(UDesFireManager.class, desfireManager);
            return desfireManager;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get DesFireManager from service.", e);
        }
    }

    /**
     * Obtained from the cached USystem like the other system sub-services, cached under UKeyboard.
     */
    public synchronized UKeyboard getKeyboard() {
        if (objects.containsKey(UKeyboard.class)) {
            return (UKeyboard) objects.get(UKeyboard.class);
        }
        try {
            UKeyboard keyboard = UKeyboard.Stub.asInterface(getSystem().getKeyboard());
            objects.put(UKeyboard.class, keyboard);
            return keyboard;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get UKeyboard from service.", e);
        }
    }

    public synchronized UStatusBar getStatusBar() {
        if (objects.containsKey(UStatusBar.class)) {
            return (UStatusBar) objects.get(UStatusBar.class);
        }

        try {
            UStatusBar statusBar = UStatusBar.Stub.asInterface(getSystem().getStatusBar());
            objects.put(UStatusBar.class, statusBar);
            return statusBar;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get UStatusBar from service.", e);
        }
    }

    /**
     * Fetched directly from the device service and cached under UEthernet; a cached proxy survives
     * until unbind or binder death replaces the map.
     */
    public synchronized UEthernet getEthernet() {
        if (objects.containsKey(UEthernet.class)) {
            return (UEthernet) objects.get(UEthernet.class);
        }

        try {
            UEthernet ethernet = UEthernet.Stub.asInterface(mDeviceService.getEthernet());
            objects.put(UEthernet.class, ethernet);
            return ethernet;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get UEthernet from service.", e);
        }
    }

    /**
     * Same cache-then-fetch pattern, directly from the device service; like every getter, it needs
     * a completed bind or it throws IllegalStateException.
     */
    public synchronized UDecodeEngine getDecodeEngine() {
        if (objects.containsKey(UDecodeEngine.class)) {
            return (UDecodeEngine) objects.get(UDecodeEngine.class);
        }

        try {
            UDecodeEngine decodeEngine = UDecodeEngine.Stub.asInterface(mDeviceService.getDecodeEngine());
            objects.put(UDecodeEngine.class, decodeEngine);
            return decodeEngine;
        } catch (Exception e) {
            throw new IllegalStateException("Fail to get UDecodeEngine from service.", e);
        }
    }
}
