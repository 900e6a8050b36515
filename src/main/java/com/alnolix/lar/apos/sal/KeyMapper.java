/*
 * Picks the pinpad that should hold a requested key. Without a key map it uses the default region
 * and KAP; with a map it uses the location mapped for the slot, type and mode. The chosen pinpad
 * is opened only to check whether the key id from key() exists there, then closed. If the key is
 * missing, it falls back to KAP 0 of the same region without checking that pinpad.
 */
package com.alnolix.lar.apos.sal;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyMapper extends KeyMapperCommon {
    private static final Logger LOG = LoggerFactory.getLogger("KeyMapper");
    public KeyMapper() {
        super();
    }

    public KeyMapper(final Map<String, Object> args) {
        super(args);
    }

    /**
     * Returns null when the map has no entry for the request or a device call throws
     * RemoteException. The finally block has already closed the returned pinpad, so callers must
     * open it themselves.
     */
    public UPinpad pinpad(int keyId, int keyType, int encryptMode) {
        LOG.trace("KeyMapper.pinpad({}, {}, {})", keyId, keyType, encryptMode);
        // Defaults:
        UPinpad pinpad;
        KeyLocation location;
        if (mMap == null) {
            LOG.trace("No KeyMap: returning defaults ({}, {})", mRegionId, mKAPId);
            // Without a map there is no key location, so the default region and KAP are used and
            // location stays null.
            pinpad = DeviceHelper.me().getPinpad(mRegionId, mKAPId, modeToKS(encryptMode));
            location = null;
        } else {
            KeyInformation info = new KeyInformation(keyId, keyType, encryptMode);
            location = mMap.get(info);
            if (location == null) {
                LOG.error("{} does not exist in KeyMap !!!", info);
                return null;
            }

            // Otherwise, check if the key is present in the indicated location:
            LOG.trace("Looking for key at ({}:{})", location.region, location.kap);
            pinpad = DeviceHelper.me().getPinpad(location.region, location.kap, modeToKS(encryptMode));
        }
        UPinpad fallback = null;
        try {
            pinpad.open();
            try {
                if (pinpad.isKeyExist(key(keyId,keyType,encryptMode))) {
                    return pinpad;
                } else {
                    LOG.info("{} is mapped but not present in reserved KAP, returning shared KAP", location);
                    if (mMap == null) {
                        // Both branches fall back to KAP 0, and the fallback pinpad is returned
                        // unopened with its contents unchecked.
                        fallback = DeviceHelper.me().getPinpad(mRegionId, 0, modeToKS(encryptMode));
                        return fallback;
                    } else {
                        if (location != null) {
                            fallback = DeviceHelper.me().getPinpad(location.region, 0, modeToKS(encryptMode));
                            return fallback;
                        } else {
                            LOG.error("KeyLocation for ({}, {}, {}) is null where it shouldn't be", keyId, keyType, encryptMode);
                            return null;
                        }
                    }

                }
            } finally {
                // The close runs on every exit, including the returns inside the try. A close
                // failure is ignored so that it does not replace the result.
                try { pinpad.close(); } catch (RemoteException ex) { };
            }
        } catch (RemoteException ex) {
            LOG.error("reserved.isKeyExist threw ", ex);
            return null;
        }
    }
}
