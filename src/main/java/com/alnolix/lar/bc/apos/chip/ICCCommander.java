/*
 * Drives the contact chip reader from DeviceHelper as a ChipCommander: powerOn initialises the
 * module, then powers the card up and returns its ATR bytes, command exchanges one APDU and hands
 * the response to the inherited build, and powerOff powers the card down. Every method resets the
 * inherited status to 0 first and sets it to 100 when the remote call throws, returning null where
 * a value is expected. getInstance hands out one shared object.
 */
package com.alnolix.lar.bc.apos.chip;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ICCCommander extends ChipCommander {

    private static final Logger LOG = LoggerFactory.getLogger("ICCCommander");

    private static ICCCommander instance;

    /**
     * Fetched once when the shared instance is built, so every call goes to the same reader.
     */
    private UICCpuReader ic = DeviceHelper.me().getICReader();

    static ChipCommander getInstance() {
        if (instance == null) {
            instance = new ICCCommander();
        }
        return instance;
    }

    @Override
    public byte[] powerOn() {
        BytesValue atr = new BytesValue();
        IntValue protocol = new IntValue();
        try {
            status = 0;
            // default voltage (2), default power mode (1)
            status = ic.initModule(2, 1);
            LOG.trace("powerOn#ic.initModule(Voltage.ICCpuCard.VOL_DEFAULT, PowerMode.DEFAULT) = {}", Integer.toHexString(status));
            // A non-zero init result stops here and stays in status, and powerUp is not attempted.
            if (status != 0) {
                return null;
            }

            status = ic.powerUp(atr, protocol);
            LOG.trace("powerOn#ic.powerUp(atr, protocol) = {}", Integer.toHexString(status));
            LOG.trace("powerOn#protocol = {}", Integer.toHexString(protocol.getData()));
        } catch (RemoteException e) {
            LOG.error("powerOn ", e);
            status = 100;
            return null;
        }
        // Returns the ATR that powerUp filled in, while status holds powerUp's own result.
        return atr.getData();
    }

    @Override
    public void powerOff() {
        try {
            status = 0;
            int powerDown = ic.powerDown();
            LOG.trace("powerOff#ic.powerDown = {}", Integer.toHexString(powerDown));
        } catch (RemoteException e) {
            LOG.error("powerOff#ic.powerDown()", e);
            status = 100;
        }
    }

    @Override
    public byte[] command(byte[] command) {
        ApduResponse response;
        try {
            status = 0;
            response = ic.exchangeApdu(command);
        } catch (RemoteException e) {
            LOG.error("command#ic.exchangeApdu(command)", e);
            status = 100;
            return null;
        }
        return build(response);
    }

    @Override
    public void stop() {
        //NOOP for IC
    }
}
