package com.alnolix.lar.bc.common;

/**
 * Something that can cancel the work it has pending.
 */
public interface Abortable {

    /**
     * @return true when something was pending (and was cancelled)
     */
    boolean abort();
}
