package com.alnolix.lar.bc;

/**
 * User-interface sink of the pinpad: messages, PIN entry prompts, menus and abort notices. The
 * library calls it from device threads and passes null where a message has no parameter.
 */
public interface PinpadCallbacks {

    /**
     * Receives the choice made on a menu shown through onShowMenu.
     */
    interface MenuResult {
        /**
         * @param res   0 when an item was chosen, otherwise a PP_ error code
         * @param entry index of the chosen item
         */
        void setResult(int res, int entry);
    }

    /**
     * Shows message number messageId (0 is free text given in parameter).
     *
     * @return 0, or a PP_ code
     */
    int onShowMessage(int messageId, String parameter);

    /**
     * Called before PIN entry with numDigits 0 and then on every keystroke.
     *
     * @return 0 to go on, any other value cancels the entry with that code
     */
    int onShowPinEntry(String message, long amount, int numDigits);

    /**
     * The pending operation was aborted.
     */
    void onAbort();

    /**
     * Shows a menu of items; the choice is given back through menuResult.
     */
    void onShowMenu(int titleId, String titleParameter, String[] items, MenuResult menuResult);
}
