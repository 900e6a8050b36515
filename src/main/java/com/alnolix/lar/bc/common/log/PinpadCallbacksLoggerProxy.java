/*
 * Decorates a PinpadCallbacks implementation so that each of its callbacks is traced on the logger
 * named "PinpadCallbacks". The arguments are logged before the call, then either the return value
 * or the thrown exception, which is rethrown unchanged. Instances come only from wrap, and each
 * forwards to the single delegate it was given.
 */
package com.alnolix.lar.bc.common.log;

import com.alnolix.lar.bc.PinpadCallbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinpadCallbacksLoggerProxy implements PinpadCallbacks {

    private static final Logger LOG = LoggerFactory.getLogger("PinpadCallbacks");

    /**
     * Builds a new proxy on every call, so wrapping an already wrapped instance nests proxies and
     * writes each trace line twice.
     */
    public static PinpadCallbacks wrap(PinpadCallbacks callbacks) {
        return new PinpadCallbacksLoggerProxy(callbacks);
    }

    private final PinpadCallbacks callbacks;

    private PinpadCallbacksLoggerProxy(PinpadCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public int onShowMessage(int messageId, String parameter) {
        LOG.trace("callbacks.onShowMessage(messageId = [{}], parameter = [{}])", messageId, parameter);
        try {
            int out = callbacks.onShowMessage(messageId, parameter);
            LOG.trace("callbacks.onShowMessage = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("callbacks.onShowMessage thrown ", e);
            throw e;
        }
    }

    @Override
    public int onShowPinEntry(String message, long amount, int numDigits) {
        LOG.trace("callbacks.onShowPinEntry(message = [{}], amount = [{}], numDigits = [{}])", message, amount, numDigits);
        try {
            int out = callbacks.onShowPinEntry(message, amount, numDigits);
            LOG.trace("callbacks.onShowPinEntry = {}", out);
            return out;
        } catch (Throwable e) {
            LOG.trace("callbacks.onShowPinEntry thrown ", e);
            throw e;
        }
    }

    @Override
    public void onAbort() {
        LOG.trace("callbacks.onAbort()");
        try {
            callbacks.onAbort();
            // Void callbacks log a bare exit line with no value, which marks a normal return.
            LOG.trace("callbacks.onAbort");
            return;
        } catch (Throwable e) {
            LOG.trace("callbacks.onAbort thrown ", e);
            throw e;
        }
    }

    @Override
    public void onShowMenu(int titleId, String titleParameter, String[] items, MenuResult menuResult) {
        LOG.trace("callbacks.onShowMenu(titleId = [{}], titleParameter = [{}], items = [{}]), menuResult = [{}])", titleId, titleParameter, items, menuResult);
        try {
            callbacks.onShowMenu(titleId, titleParameter, items, menuResult);
            LOG.trace("callbacks.onShowMenu");
            return;
        } catch (Throwable e) {
            LOG.trace("callbacks.onShowMenu thrown ", e);
            throw e;
        }
    }

}
