package com.mivaria.operate.support.security;

import android.util.Base64;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding and keys read from PEM text. Failures are thrown as
 * IllegalStateException.
 */
public class RSA {

    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * An X.509 (SubjectPublicKeyInfo) public key from PEM text, with or without its header lines.
     */
    public static PublicKey getPemPublicKey(String pem) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pemBody(pem)));
        } catch (Exception e) {
            throw new IllegalStateException("bad RSA public key", e);
        }
    }

    /**
     * A PKCS#8 private key from PEM text, with or without its header lines.
     */
    public static PrivateKey getPemPrivateKey(String pem) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemBody(pem)));
        } catch (Exception e) {
            throw new IllegalStateException("bad RSA private key", e);
        }
    }

    public static byte[] pemBody(String pem) {
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.decode(body, Base64.DEFAULT);
    }

    public static byte[] encryptByPublic(byte[] data, PublicKey key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decryptByPrivate(byte[] data, PrivateKey key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    public static byte[] crypt(int mode, byte[] data, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("RSA failed", e);
        }
    }
}
