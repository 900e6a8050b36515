// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice;

import android.os.Bundle;
import android.os.IBinder;

import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.beeper.UBeeper;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.device.DeviceInfo;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.emv.EMVStandIn;
import com.usdk.apiservice.aidl.icreader.ICReaderStandIn;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.magreader.MagReaderStandIn;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.PinpadStandIn;
import com.usdk.apiservice.aidl.printer.PrinterStandIn;
import com.usdk.apiservice.aidl.rfreader.RFReaderStandIn;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The device set behind the stand-in service: one of each device the code uses. A host reaches it
 * through USDKDeviceService.devices() and hands cards and keys to the devices (mag.swipe,
 * ic.insert, rf.tap, pinpad.keys, paramFile) or reads what the printer printed (printer.files).
 * Devices the code only names (serial port, scanner, system, ...) are absent: their getters give null.
 */
public class StandInDevices extends UDeviceService.Stub {

    public final MagReaderStandIn mag = new MagReaderStandIn();
    public final ICReaderStandIn ic = new ICReaderStandIn();
    public final RFReaderStandIn rf = new RFReaderStandIn();
    public final EMVStandIn emv = new EMVStandIn(mag, ic, rf);
    public final PinpadStandIn pinpad = new PinpadStandIn();
    public final PrinterStandIn printer = new PrinterStandIn();

    private final Map<String, Map<String, String>> paramFiles = new ConcurrentHashMap<>();

    private final UDeviceManager.Stub deviceManager = new UDeviceManager.Stub() {
        @Override
        public List<KAPId> getAppKapIdList() {
            return Collections.singletonList(new KAPId(0, 0));
        }

        @Override
        public DeviceInfo getDeviceInfo() {
            return new DeviceInfo(1);
        }

        @Override
        public Bundle getSystemModulesVersion(List<String> modules) {
            return new Bundle();
        }
    };

    private final ULed.Stub led = new ULed.Stub() {
        @Override
        public void turnOn(int led) {
        }

        @Override
        public void turnOff(int led) {
        }
    };

    private final UBeeper.Stub beeper = new UBeeper.Stub() {
    };

    /** Host: a parameter file of the given name (any domain) holding these key-value pairs. */
    public void paramFile(String fileName, Map<String, String> values) {
        paramFiles.put(fileName, values);
    }

    @Override
    public void register(Bundle param, IBinder client) {
    }

    @Override
    public void unregister(Bundle param) {
    }

    @Override
    public void debugLog(Bundle logs) {
    }

    @Override
    public IBinder getDeviceManager() {
        return deviceManager;
    }

    @Override
    public IBinder getSerialPort(String deviceName) {
        return null;
    }

    @Override
    public IBinder getResetFactory() {
        return null;
    }

    @Override
    public IBinder getPrinter() {
        return printer;
    }

    @Override
    public IBinder getMagReader() {
        return mag;
    }

    @Override
    public IBinder getIndustryMagReader() {
        return null;
    }

    @Override
    public IBinder getRFReader(Bundle param) {
        return rf;
    }

    /** Type 4 is the chip slot; a SAM slot (type 5) is a reader that never holds a card. */
    @Override
    public IBinder getICReader(int type, Bundle param) {
        return type == 4 ? ic : new ICReaderStandIn();
    }

    /** One PIN pad serves every key area. */
    @Override
    public IBinder getPinpad(KAPId kapId, int appId, String deviceName) {
        return pinpad;
    }

    @Override
    public IBinder getEMV() {
        return emv;
    }

    @Override
    public IBinder getLed(Bundle param) {
        return led;
    }

    @Override
    public IBinder getBeeper() {
        return beeper;
    }

    @Override
    public IBinder getParamFile(String domain, String fileName) {
        final Map<String, String> values = paramFiles.get(fileName);
        return new UParamFile.Stub() {
            @Override
            public boolean isExists() {
                return values != null;
            }

            @Override
            public String getString(String key, String defaultValue) {
                String value = values == null ? null : values.get(key);
                return value == null ? defaultValue : value;
            }
        };
    }

    @Override
    public IBinder getScanner(int cameraId) {
        return null;
    }

    @Override
    public IBinder getSystemStatistics() {
        return null;
    }

    @Override
    public IBinder getSystem() {
        return null;
    }

    @Override
    public IBinder getTMS() {
        return null;
    }

    @Override
    public IBinder getAlgorithm() {
        return null;
    }

    @Override
    public IBinder getMifareManager(Bundle param) {
        return null;
    }

    @Override
    public IBinder getEthernet() {
        return null;
    }

    @Override
    public IBinder getDecodeEngine() {
        return null;
    }

    /** One try of a device's wait; true when it is done. */
    public interface Step {
        boolean run() throws Exception;
    }

    /**
     * Runs step every 20 ms on a new daemon thread until it is done or live turns false (the wait
     * was stopped). With timeoutSec above 0, timeout runs instead once that many seconds pass.
     */
    public static void poll(final BooleanSupplier live, final int timeoutSec, final Step step, final Step timeout) {
        final long end = System.currentTimeMillis() + timeoutSec * 1000L;
        Thread thread = new Thread(() -> {
            try {
                while (live.getAsBoolean() && !step.run()) {
                    if (timeoutSec > 0 && System.currentTimeMillis() > end) {
                        timeout.run();
                        return;
                    }
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Upper-case hex of bytes. */
    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }

    /** Bytes of a hex string; null gives an empty array. */
    public static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex == null ? 0 : hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * A card's answer to a command APDU: the card entry whose key is the whole command in hex holds
     * the response data and status bytes in hex; a command the card has no entry for gets 6D00.
     * Without a card there is no answer (null).
     */
    public static ApduResponse answer(Map<String, String> card, byte[] apdu) {
        if (card == null) {
            return null;
        }
        String response = card.get(hex(apdu));
        byte[] r = bytes(response == null ? "6D00" : response);
        byte[] data = new byte[r.length - 2];
        System.arraycopy(r, 0, data, 0, data.length);
        return new ApduResponse(data, r[r.length - 2], r[r.length - 1]);
    }
}
