/*
 * Drives the contactless reader from DeviceHelper as a ChipCommander. powerOn starts a card search
 * and blocks the calling thread on a semaphore until the search listener either activates the
 * detected card, whose activation output is returned, or reports a failure, whose reason becomes
 * status. command exchanges an APDU and passes the response to the inherited build, and powerOff
 * halts the card. stop cancels a search, and powerOn also calls it when its wait is interrupted.
 * Remote errors set status to 100.
 */
package com.alnolix.lar.bc.apos.chip;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RFCommander extends ChipCommander {

    private static final Logger LOG = LoggerFactory.getLogger("RFCommander");

    private static RFCommander instance;

    private URFReader rf = DeviceHelper.me().getRFReader();

    static ChipCommander getInstance() {
        if (instance == null) {
            instance = new RFCommander();
        }
        return instance;
    }

    @Override
    public byte[] powerOn() {
        final BytesValue output = new BytesValue();
        try {
            status = 0;
            // Starts with no permits, so acquire blocks until one of the two callbacks releases
            // one.
            final Semaphore wait = new Semaphore(0);
            rf.searchCard(new OnPassListener.Stub() {
                @Override
                public void onCardPass(int cardType) {
                    LOG.trace("onCardPass(type = [{}])", Integer.toHexString(cardType));
                    try {
                        status = rf.activate(cardType, output);
                        LOG.trace("powerOn#rf.activate = {}", Integer.toHexString(status));
                    } catch (RemoteException e) {
                        LOG.error("powerOn#rf.activate(type, output) ", e);
                        status = 100;
                    } finally {
                        // Released in finally so the waiting thread wakes even when activate
                        // throws.
                        wait.release();
                    }
                }

                @Override
                public void onFail(int reason) {
                    // On this path output is never filled, and the reason code is left in status
                    // for the caller.
                    status = reason;
                    wait.release();
                }
            });
            // block until the search reports a card or a failure
            wait.acquire();
        } catch (RemoteException e) {
            LOG.error("powerOn#rf.searchCard(new OnPassListener.Stub() {...} ", e);
            status = 100;
            return null;
        } catch (InterruptedException e) {
            LOG.error("powerOn#wait.acquire ", e);
            // the pending search is cancelled and the interrupt kept for the caller
            stop();
            Thread.currentThread().interrupt();
            status = 100;
            return null;
        }
        return output.getData();
    }

    @Override
    public void powerOff() {
        try {
            status = 0;
            rf.halt();
        } catch (RemoteException e) {
            LOG.error("powerOff#rf.halt()", e);
            status = 100;
        }
    }

    @Override
    public byte[] command(byte[] command) {
        ApduResponse response;
        try {
            status = 0;
            response = rf.exchangeApdu(command);
        } catch (RemoteException e) {
            LOG.error("command#rf.exchangeApdu(command) ", e);
            status = 100;
            return null;
        }
        return build(response);
    }

    @Override
    public void stop() {
        try {
            // Also cancels the search started by powerOn; a failure here sets status to 100 and is
            // otherwise swallowed.
            rf.stopSearch();
        } catch (RemoteException e) {
            LOG.error("stop#rf.stopSearch() ", e);
            status = 100;
        }
    }

}
