/*
 * Builds and holds a mapping from a key request (slot, key type and key mode) to the region, KAP
 * and key id where that key is stored, plus the ids of three working keys. The map-building
 * constructor reads the table from a USDK parameter file or from a properties asset; both use the
 * same entry names. processKey turns each semicolon-separated entry into map entries. With no map
 * loaded, key() falls back to a fixed numbering and the subclass uses the default region and KAP.
 * The device mode is read through getMode and cached, and mode 3 forces the default and parsed
 * regions and KAPs to 0.
 */
package com.alnolix.lar.apos.sal;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KeyMapperCommon {

    /**
     * Map key for a key request. equals and hashCode compare all three ints, so separately built
     * instances with the same values find the same entry. Hash for slot 1, type 0, mode 1: 31*1+0
     * = 31, then 31*31+1 = 962.
     */
    class KeyInformation {
        int slot, type, mode;
        KeyInformation(int slot, int type, int mode) {
            this.slot = slot;
            this.type = type;
            this.mode = mode;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            KeyInformation that = (KeyInformation) o;
            return slot == that.slot &&
                    type == that.type &&
                    mode == that.mode;
        }

        @Override
        public int hashCode() {
            int result = slot;
            result = 31 * result + type;
            result = 31 * result + mode;
            return result;
        }
        @Override
        public String toString() {
            return String.format(Locale.US, "KeyInformation{ slot=%d, type=%d, mode=%d }", slot, type, mode);
        }
    }

    /**
     * Where a key lives: region, KAP number and key id. As an inner class it reads the outer
     * instance's mode through getMode().
     */
    class KeyLocation {
        int region, kap;
        int id;
        /**
         * Parses "id:kap:region", where kap and region are optional. "12:2:1" gives id 12, KAP 2
         * and region 1, while "12" gives id 12 with the default KAP and region. A non-number
         * throws NumberFormatException. Text made only of colons splits to an empty array, which
         * leaves id at 0.
         */
        KeyLocation(String details, int defaultRegion, int defaultKAP) {
            String [] entries = details.split("\\:");

            if (entries.length > 0) {
                id = Integer.parseInt(entries[0]);
            }

            // Mock-up device mode
            if (getMode() == 3) {
                this.kap = 0;
                this.region = 0;
                return;
            }

            if (entries.length > 1) {
                kap = Integer.parseInt(entries[1]);
            } else {
                kap = defaultKAP;
            }

            if (entries.length > 2) {
                region = Integer.parseInt(entries[2]);
            } else {
                region = defaultRegion;
            }

        }

        public KeyLocation(int region, int kap, int id) {
            this.region = region;
            this.kap = kap;
            this.id = id;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "KeyLocation{ region=%d, kapID=%d, keyID=%d }", region, kap, id);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("KeyMapperCommon");

    /**
     * Default region and KAP, used for parsed entries that omit them and for pinpad lookups when
     * there is no map. They are boxed so a missing constructor argument shows up as null.
     */
    protected Integer mRegionId = 0;
    protected Integer mKAPId = 0;

    private static final String KEYMAP_INI = "KEYMAP.INI";
    private static final String DEFAULT_KEYMAP_INI = "DEFAULT_KEYMAP.INI";

    private static final String WK_3DES_SECURE = "WK_3DES_SECURE";
    private static final String WK_3DES_PIN = "WK_3DES_PIN";
    private static final String WK_3DES_BLOCK = "WK_3DES_BLOCK";

    private static final String MK_3DES_PIN = "MK_3DES_PIN";
    private static final String MK_3DES_BLOCK = "MK_3DES_BLOCK";

    private static final String DUKPT_3DES_PIN = "DUKPT_3DES_PIN";
    private static final String DUKPT_3DES_BLOCK = "DUKPT_3DES_BLOCK";

    public static final int TYPE_PIN = 0;
    public static final int TYPE_DATA = 1;
    public static final int TYPE_SECURE = 2;

    private static final String DEFAULT_MAP = "Interno";
    private static final String PARAM_MAP = "Parâmetro";
    private static final int ENC_TDES = 0x00;
    private static final int ENC_DES = -0x01;

    /**
     * Base of the map-less numbering in key(); each slot takes two consecutive ids, PIN first,
     * then data.
     */
    private static final int INIT = 5;

    /**
     * Default working key ids, set by reset() and kept when the map source has no WK entries.
     */
    private static final int PIN_SESSION_KEY = 3;
    private static final int DATA_SESSION_KEY = 4;

    /**
     * Null means no map was loaded; key() and the subclass both branch on this.
     */
    protected Map<KeyInformation, KeyLocation> mMap;

    private int wkPIN;
    private int wkDATA;
    private int wkSECURE;
    private String mKeyMapInfo;
    private String mIniFileName;
    /**
     * Cached device mode; -1 means it has not been read yet.
     */
    private int mode = -1;

    /**
     * Leaves the mapper without a map, so lookups use the fixed numbering with region and KAP 0.
     */
    public KeyMapperCommon() {
        reset();
    }

    /**
     * Expects "region" and "kap" as Integer or absent, and a non-null "context". Any failure while
     * loading the map falls back to the default, map-less state. Working keys the map leaves out
     * keep the defaults of reset().
     */
    public KeyMapperCommon(final Map<String, Object> args) {
        reset();
        mRegionId = (Integer) args.get("region");
        mKAPId = (Integer) args.get("kap");

        // The first KAP the device lists for the app becomes the default for whichever of region
        // and KAP the arguments leave out. If the list is empty or the call fails, both default to
        // 0.
        KAPId sigKAPId = null;
        try {
            List<KAPId> list = DeviceHelper.me().getDeviceManager().getAppKapIdList();
            if (list.size() > 0) {
                LOG.trace("KAPs available: {}", list.size());
                for (int i = 0; i < list.size(); i++) {
                    LOG.trace(" - {}: KAP({}:{})", i, list.get(i).getRegionId(), list.get(i).getKapNum());
                }
                LOG.trace("** chosen KAP: ({}:{})", list.get(0).getRegionId(), list.get(0).getKapNum());
                sigKAPId = list.get(0);
            } else {
                LOG.warn("No KAPs available !!!");
            }
        } catch (RemoteException ex) {
            LOG.error("error getAppKapIdList: ", ex);
        }

        if (mRegionId == null) {
            if (sigKAPId != null) {
                LOG.trace("Property 'region' not present, setting default to {}", sigKAPId.getRegionId());
                mRegionId = sigKAPId.getRegionId();
            } else {
                LOG.trace("Property 'region' not present and signature not detected");
                mRegionId = 0;
            }
        }
        if (mKAPId == null) {
            if (sigKAPId != null) {
                LOG.trace("Property 'kap' not present, setting default to {}", sigKAPId.getKapNum());
                mKAPId = sigKAPId.getKapNum();
            } else {
                LOG.trace("Property 'kap' not present and signature not detected");
                mKAPId = 0;
            }
        }

        // Mock-up device mode
        if (getMode() == 3) {
            LOG.trace("Mock-up mode detected -- overriding KAP to (0, 0)");
            mRegionId = 0;
            mKAPId = 0;
        }

        // The context is checked only after the device queries above, so those queries still run
        // when it is missing.
        Context context = (Context) args.get("context");
        if (context == null) {
            throw new IllegalArgumentException();
        }

        String keymapIniName = (String) args.get("keymap");
        if (keymapIniName == null) {
            keymapIniName = KEYMAP_INI;
        }

        // The parameter file is looked up under the requested name, before the asset probe below
        // may swap that name for the default INI.
        UParamFile file = DeviceHelper.me().getParamFile("KEYMAPPER", keymapIniName);
        AssetManager am = context.getResources().getAssets();
        try {
            // Probes the asset by opening and closing it; if no asset has that name, the bundled
            // default INI is read instead.
            am.open(keymapIniName).close();
        } catch (IOException ex) {
            keymapIniName = DEFAULT_KEYMAP_INI;
        }

        InputStream in = null;
        try {
            // A parameter file, when present, takes priority over any asset.
            if (file.isExists()) {
                LOG.trace("Loading KeyMap from PARAM file {}", keymapIniName);
                processParam(file);
            } else {
                LOG.trace("Loading KeyMap from INI file {}", keymapIniName);
                in = context.getAssets().open(keymapIniName);
                Properties props = new Properties();
                props.load(in);
                // Set before processIni, because processIni records it as the map source name that
                // toString shows.
                mIniFileName = keymapIniName;
                processIni(props);
            }
        } catch (Exception ex) {
            LOG.error("Error Parsing KeyMap file, using default mapping.", ex);
            // Drops any partly built map and restores the default working keys, while region and
            // KAP keep their resolved values.
            reset();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Replaces the current map with one read from a properties file. Parse errors are not caught
     * here, so a bad number escapes as NumberFormatException after the old map has already been
     * replaced.
     */
    public void load(final File ini)
            throws IOException {

        try (FileInputStream fin = new FileInputStream(ini)) {
            mIniFileName = ini.getName();
            Properties props = new Properties();
            props.load(fin);
            processIni(props);
        }
    }

    /**
     * Works like the file variant, but the stream is read and left open; closing it is up to the
     * caller.
     */
    public void load(final String name, final InputStream in)
            throws IOException {

        mIniFileName = name;
        Properties props = new Properties();
        props.load(in);
        processIni(props);
    }

    /**
     * Default state: no map, PIN working key 3, data working key 4 and secure working key 0.
     */
    private void reset() {
        mMap = null;
        wkPIN = PIN_SESSION_KEY;
        wkDATA = DATA_SESSION_KEY;
        wkSECURE = 0;
        mKeyMapInfo = DEFAULT_MAP;
    }

    /**
     * Reads the same seven entries as processIni from a USDK parameter file. A missing entry comes
     * back as the empty default and is skipped. Each call starts a new map, so earlier entries are
     * dropped, while working key ids change only when their entry is present.
     */
    private void processParam(final UParamFile props) throws RemoteException {
        LOG.trace("KeyMapper.processParam");
        mMap = new HashMap<KeyInformation, KeyLocation>();

        mKeyMapInfo = PARAM_MAP;

        String line;
        if ((line = props.getString(WK_3DES_SECURE, "")) != null &&
                !line.isEmpty()) {
            wkSECURE = Integer.parseInt(line);
        }
        if ((line = props.getString(WK_3DES_PIN, "")) != null &&
                !line.isEmpty()) {
            wkPIN = Integer.parseInt(line);
        }
        if ((line = props.getString(WK_3DES_BLOCK, "")) != null &&
                !line.isEmpty()) {
            wkDATA = Integer.parseInt(line);
        }

        if ((line = props.getString(MK_3DES_PIN, "")) != null &&
                !line.isEmpty()) {
            processKey(line, TYPE_PIN, TDES_MKSK);
        }

        if ((line = props.getString(MK_3DES_BLOCK, "")) != null &&
                !line.isEmpty()) {
            processKey(line, TYPE_DATA, TDES_MKSK);
        }

        if ((line = props.getString(DUKPT_3DES_PIN, "")) != null &&
                !line.isEmpty()) {
            processKey(line, TYPE_PIN, TDES_DUKPT);
        }

        if ((line = props.getString(DUKPT_3DES_BLOCK, "")) != null &&
                !line.isEmpty()) {
            processKey(line, TYPE_DATA, TDES_DUKPT);
        }
    }

    /**
     * Properties counterpart of processParam. A missing property returns null and is skipped in
     * the same way.
     */
    private void processIni(final Properties props) {
        LOG.trace("KeyMapper.processIni({})", mIniFileName);
        mMap = new HashMap<KeyInformation, KeyLocation>();

        mKeyMapInfo = mIniFileName;

        String line;
        if ((line = props.getProperty(WK_3DES_SECURE)) != null &&
                !line.isEmpty()) {
            wkSECURE = Integer.parseInt(line);
        }
        if ((line = props.getProperty(WK_3DES_PIN)) != null &&
                !line.isEmpty()) {
            wkPIN = Integer.parseInt(line);
        }
        if ((line = props.getProperty(WK_3DES_BLOCK)) != null &&
                !line.isEmpty()) {
            wkDATA = Integer.parseInt(line);
        }

        if ((line = props.getProperty(MK_3DES_PIN)) != null &&
                !line.isEmpty()) {
            processKey(line, TYPE_PIN, TDES_MKSK);
        }

        if ((line = props.getProperty(MK_3DES_BLOCK)) != null &&
                !line.isEmpty()) {
            processKey(line, TYPE_DATA, TDES_MKSK);
        }

        if ((line = props.getProperty(DUKPT_3DES_PIN)) != null &&
                !line.isEmpty()) {
            processKey(line, TYPE_PIN, TDES_DUKPT);
        }

        if ((line = props.getProperty(DUKPT_3DES_BLOCK)) != null &&
                !line.isEmpty()) {
            processKey(line, TYPE_DATA, TDES_DUKPT);
        }
    }

    /**
     * Key modes used in KeyInformation and by modeToKS; the map loaders only produce the two TDES
     * modes.
     */
    public static final int DES_MKSK = 0;
    public static final int TDES_MKSK = 1;
    public static final int DES_DUKPT = 2;
    public static final int TDES_DUKPT = 3;

    /**
     * The position of each semicolon-separated entry is its slot, and a blank entry still uses up
     * a slot number. "10;;12:1" maps slot 0 to id 10 with the default KAP and region, and slot 2
     * to id 12 in KAP 1 with the default region.
     */
    private void processKey(final String line, final int type, final int mode) {
        final String [] slots = line.split("\\;");
        for (int slot = 0; slot < slots.length; slot++) {
            final String s = slots[slot].trim();
            if (s.isEmpty()) {
                continue;
            }

            KeyInformation info = new KeyInformation(slot, type, mode);
            KeyLocation location = new KeyLocation(s, mRegionId, mKAPId);

            LOG.debug("KeyMapper.processKey({}, {}): {} -> {}",
                    type, mode, info, location);

            mMap.put(info, location);
        }
    }

    /**
     * Secure keys share the data entry of their slot. Without a map the id is INIT + slot*2 + type
     * and mode is ignored, so slot 2 data gives 5 + 4 + 1 = 10. With a map, an unmapped request is
     * logged and returns -1.
     */
    public int key(int slot, int type, int mode) {
        if (type == TYPE_SECURE) {
            type = TYPE_DATA;
        }
        if (mMap == null) {
            return INIT + slot * 2 + type;
        }
        KeyInformation info = new KeyInformation(slot, type, mode);
        KeyLocation location = mMap.get(info);
        if (location == null) {
            LOG.error("{} does not exist in KeyMap", info);
            return -1;
        }
        return location.id;
    }

    /**
     * Returns the working key id for the type; any type other than the three TYPE_ constants
     * throws IllegalArgumentException.
     */
    public int workingKey(final int type) {
        switch (type) {
            case TYPE_PIN:
                return wkPIN;
            case TYPE_DATA:
                return wkDATA;
            case TYPE_SECURE:
                return wkSECURE;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * A value read from the device, unless it is -1, is cached in mode, and any exception caches 1
     * instead. Once either happens, later calls do not query the device again.
     */
    public int getMode() {
        try {
            if (mode != -1) {
                LOG.trace("KeyMapper.getMode(): returning cached {}", mode);
                return mode;
            }
            mode = DeviceHelper.me().getDeviceManager().getDeviceInfo().getMode();
            LOG.trace("KeyMapper.getMode() = {}", mode);
            return mode;
        } catch (Exception ex) {
            LOG.error("KeyMapper.getMode(): " + ex.getMessage() + "; returning 1 (NORMAL_STATE)", ex);
            mode = 1;
            return mode;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "KeyMapper{ %s: %s }",
                mKeyMapInfo,
                mMap == null ? "<no map>" : Integer.toString(mMap.size())
        );
    }

    /**
     * Returns 0 for the two MKSK modes and 1 for every other value, DUKPT included. KeyMapper
     * passes the result as the third argument of getPinpad.
     */
    protected int modeToKS(int mode) {
        return mode == DES_MKSK || mode == TDES_MKSK ? 0 : 1;
    }
}
