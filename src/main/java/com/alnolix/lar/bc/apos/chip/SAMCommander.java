/*
 * Drives one secure access module slot per instance through the PSAM reader that DeviceHelper
 * returns for that slot, shaped like the contact reader. powerOn initialises and powers up the
 * module and returns the ATR, command exchanges an APDU through the inherited build, and powerOff
 * powers down. status is reset to 0 at the start of each call and set to 100 when a remote call
 * throws.
 */
package com.alnolix.lar.bc.apos.chip;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.icreader.UPSamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SAMCommander extends ChipCommander {

    private static final Logger LOG = LoggerFactory.getLogger("SAMCommander");

    private UPSamReader sam;
    /**
     * Holds one cached commander per slot index. slot must be 0 to 7, because the array lookup in
     * getInstance sits outside the try and any other index throws.
     */
    private static SAMCommander[] instances = new SAMCommander[8];

    private SAMCommander(int slot) {
        sam = DeviceHelper.me().getPSamReader(slot);
    }

    static ChipCommander getInstance(int slot) {
        if (instances[slot] == null) {
            // If the reader cannot be obtained for the slot, the error is logged and null is
            // returned. The slot stays empty, so a later call tries again.
            try {
                instances[slot] = new SAMCommander(slot);
            } catch (Exception e) {
                LOG.error("getInstance(target = [{}]) {}", slot, e);
                return null;
            }
        }
        return instances[slot];
    }

    @Override
    public byte[] powerOn() {
        BytesValue atr = new BytesValue();
        IntValue protocol = new IntValue();

        try {
            status = 0;
            // default voltage (2), default power mode (1)
            status = sam.initModule(2, 1);
            LOG.trace("powerOn#sam.initModule(Voltage.ICCpuCard.VOL_DEFAULT, PowerMode.DEFAULT) = {}", Integer.toHexString(status));

            status = sam.powerUp(atr, protocol);
            LOG.trace("powerOn#sam.powerUp(atr, protocol) = {}", Integer.toHexString(status));
            LOG.trace("powerOn#protocol = {}", Integer.toHexString(protocol.getData()));
        } catch (RemoteException e) {
            LOG.error("powerOn ", e);
            status = 100;
        }
        return atr.getData();
    }

    @Override
    public void powerOff() {
        try {
            status = 0;
            int powerDown = sam.powerDown();
            LOG.trace("powerOff#sam.powerDown = {}", Integer.toHexString(powerDown));
        } catch (RemoteException e) {
            LOG.error("powerOff#sam.powerDown()", e);
            status = 100;
        }
    }

    @Override
    public byte[] command(byte[] command) {
        ApduResponse response;
        try {
            status = 0;
            response = sam.exchangeApdu(command);
        } catch (RemoteException e) {
            LOG.error("command#sam.exchangeApdu(command)", e);
            status = 100;
            return null;
        }
        return build(response);
    }

    @Override
    public void stop() {
        //NOOP for SAM
    }
}
