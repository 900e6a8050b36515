// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.pinpad;

/**
 * What verifyOfflinePin sends to the card: the key type (0 plain, 1 enciphered PIN), two values
 * the code always gives as 0, and the PIN block.
 */
public class OfflinePinVerify {

    final byte keyType;
    final int number;
    final byte flag;
    final byte[] pinBlock;

    public OfflinePinVerify(byte keyType, int number, byte flag, byte[] pinBlock) {
        this.keyType = keyType;
        this.number = number;
        this.flag = flag;
        this.pinBlock = pinBlock;
    }
}
