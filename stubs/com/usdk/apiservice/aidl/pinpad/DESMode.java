// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.pinpad;

/** How calculateDes runs: the DES mode and whether it encrypts (1) or decrypts (0). */
public class DESMode {

    final byte mode;
    final byte encrypt;

    public DESMode(byte mode, byte encrypt) {
        this.mode = mode;
        this.encrypt = encrypt;
    }
}
