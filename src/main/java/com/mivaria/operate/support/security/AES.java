package com.mivaria.operate.support.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with PKCS5 padding: ECB when only a key is given, CBC with a key and an iv. The key is 16,
 * 24 or 32 bytes. Failures are thrown as IllegalStateException.
 */
public class AES {

    public static final String ECB = "AES/ECB/PKCS5Padding";
    public static final String CBC = "AES/CBC/PKCS5Padding";

    public static byte[] encrypt(byte[] data, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key, null);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, data, key, null);
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
        return crypt(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        return crypt(Cipher.DECRYPT_MODE, data, key, iv);
    }

    public static byte[] crypt(int mode, byte[] data, byte[] key, byte[] iv) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher;
            if (iv == null) {
                cipher = Cipher.getInstance(ECB);
                cipher.init(mode, keySpec);
            } else {
                cipher = Cipher.getInstance(CBC);
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
        }
    }
}
