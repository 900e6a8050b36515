package com.alnolix.lar.bc.common.protection;

import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds NOTHING, the handler that stands for "no request pending": results given to it are only
 * logged. Controllers compare their handler with it by reference.
 */
public class PinpadOutputHandlerProtectorProxy implements PinpadOutputHandler {

    private static final Logger LOG = LoggerFactory.getLogger("PinpadOutputHandler");

    /**
     * The only instance, since the constructor is private, so comparing a handler with it by
     * reference is reliable.
     */
    public static final PinpadOutputHandler NOTHING = new PinpadOutputHandlerProtectorProxy();

    private PinpadOutputHandlerProtectorProxy() {
    }

    @Override
    public void onPinpadResult(PinpadOutput output) {
        // Logged at debug level only, so a dropped result is invisible at higher log levels.
        LOG.debug("No request pending, result dropped: {}", output);
    }
}
