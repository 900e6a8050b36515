/*
 * Gives SecureMode a software Triple DES block cipher under a key built from 16 given bytes; both
 * protect overloads go through the inherited encipher.
 */
package com.alnolix.lar.apos.sal;

import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.secure.SecureMode;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secure mode keyed by the 16 random bytes sent to the host under RSA, used in software as a
 * double-length 3DES key.
 */
public class RSASecure extends SecureMode {

    private final SecretKeySpec key;

    private RSASecure(byte[] key16) {
        // The 16 bytes K1 K2 become the 24-byte key K1 K2 K1: bytes 0 to 15 are copied, then bytes
        // 0 to 7 again; fewer than 16 input bytes throw.
        byte[] k = new byte[24];
        System.arraycopy(key16, 0, k, 0, 16);
        System.arraycopy(key16, 0, k, 16, 8);
        key = new SecretKeySpec(k, "DESede");
    }

    public static SecureMode build(byte[] key16) {
        return new RSASecure(key16);
    }

    @Override
    public String protect(String value, boolean force) {
        return encipher(value);
    }

    @Override
    public byte[] protect(byte[] data) {
        return BytesUtil.toBytes(encipher(BytesUtil.fromBytes(data)));
    }

    @Override
    protected byte[] cipher(byte[] block) {
        try {
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, key);
            // NoPadding needs a block length that is a multiple of 8; otherwise doFinal throws,
            // rethrown below as IllegalStateException.
            return des.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
