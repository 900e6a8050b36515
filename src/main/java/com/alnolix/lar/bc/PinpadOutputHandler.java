package com.alnolix.lar.bc;

/**
 * Receives the result of an asynchronous pinpad command.
 */
public interface PinpadOutputHandler {

    /**
     * May run on a background thread. chipDirect calls it from its own worker thread.
     */
    void onPinpadResult(PinpadOutput output);
}
