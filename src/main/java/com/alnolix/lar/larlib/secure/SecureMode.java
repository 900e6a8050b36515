package com.alnolix.lar.larlib.secure;

/**
 * Protects card numbers. NOTHING leaves everything as it is; build() gives the masker used for
 * logs; the key-based modes (MKSKSecure, RSASecure) replace the digits with enciphered ones.
 * Every mode keeps the length, so protected values still fit the fixed-width fields and the log
 * offsets. null is returned as null. The force flag is true at every call site and changes
 * nothing here.
 */
public class SecureMode {

    /**
     * Returns its input unchanged from both overloads.
     */
    public static final SecureMode NOTHING = new SecureMode();

    /**
     * The log masker: every character between the first 6 and the last 4 becomes '*'.
     */
    public static SecureMode build() {
        return new SecureMode() {
            @Override
            public String protect(String value, boolean force) {
                if (value == null) {
                    return null;
                }
                char[] out = value.toCharArray();
                // The loop runs from index 6 to length - 4, so values of 10 characters or fewer
                // stay whole; "1234567890123456" gives "123456******3456".
                for (int i = 6; i < out.length - 4; i++) {
                    out[i] = '*';
                }
                return new String(out);
            }
        };
    }

    public String protect(String value, boolean force) {
        return value;
    }

    public byte[] protect(byte[] data) {
        return data;
    }

    /**
     * For the key-based modes: the digits between the first 6 and the last 4 characters are each
     * added, modulo 10, to a byte of the 8-byte block that cipher makes from the kept characters
     * and the length. Whoever holds the key can remake the block and subtract it. Values of 10
     * characters or fewer are returned unchanged.
     */
    protected String encipher(String value) {
        if (value == null || value.length() <= 10) {
            return value;
        }
        int n = value.length();
        String kept = value.substring(0, 6) + value.substring(n - 4);
        byte[] block = new byte[8];
        // The ten kept characters are XORed in order, wrapping after 8, so characters 9 and 10
        // fold onto bytes 0 and 1.
        for (int i = 0; i < kept.length(); i++) {
            block[i % 8] ^= (byte) kept.charAt(i);
        }
        // Only the low 8 bits of the length go in, so equal kept characters with different lengths
        // give different blocks.
        block[7] ^= (byte) n;
        byte[] stream = cipher(block);
        char[] out = value.toCharArray();
        for (int i = 6; i < n - 4; i++) {
            // Non-digits keep their place and value.
            if (out[i] >= '0' && out[i] <= '9') {
                // Digit plus stream byte modulo 10, so digit 7 with byte 0xFF (255) gives (7 +
                // 255) % 10 = 2. The stream repeats every 8 positions.
                out[i] = (char) ('0' + (out[i] - '0' + (stream[(i - 6) % 8] & 0xFF)) % 10);
            }
        }
        return new String(out);
    }

    /**
     * Enciphers one 8-byte block with the mode's key; the modes without a key leave it as it is.
     */
    protected byte[] cipher(byte[] block) {
        return block;
    }
}
