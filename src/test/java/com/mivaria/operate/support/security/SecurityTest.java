/*
 * Checks the security helpers. AES round trips with and without an explicit IV and throws on a
 * wrong key. RSA encrypts under a public key parsed from PEM text, so the matching private key
 * recovers the payload. The MD5 helpers agree across strings, bytes and files.
 */
package com.mivaria.operate.support.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecurityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aesRoundTrips() {
        byte[] key = "0123456789ABCDEF".getBytes(StandardCharsets.UTF_8);
        byte[] plain = "handshake header".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = AES.encrypt(plain, key);
        assertEquals(32, cipher.length); // 16 bytes of data plus a full PKCS5 padding block
        assertArrayEquals(plain, AES.decrypt(cipher, key));

        // A second 16-byte value, used as the IV by the three-argument overloads; encrypt and
        // decrypt must get the same one.
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(plain, AES.decrypt(AES.encrypt(plain, key, iv), key, iv));
    }

    /**
     * Decrypting with another key is expected to surface as an IllegalStateException from
     * AES.decrypt.
     */
    @Test(expected = IllegalStateException.class)
    public void aesDecryptWithWrongKeyThrows() {
        byte[] cipher = AES.encrypt(new byte[]{1, 2, 3}, "0123456789ABCDEF".getBytes());
        AES.decrypt(cipher, "FEDCBA9876543210".getBytes());
    }

    @Test
    public void rsaEncryptsWithPemPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // Base64.DEFAULT breaks lines and ends with a newline, so the END marker starts its own
        // line, as in a standard PEM file.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----";
        byte[] aesKey = "0123456789ABCDEF".getBytes(StandardCharsets.UTF_8);

        byte[] sealed = RSA.encryptByPublic(aesKey, RSA.getPemPublicKey(pem));
        // Decrypting with the JCE's own PKCS1 cipher shows the output is plain RSA/PKCS1 under the
        // public key; a 1024-bit key leaves room for the 16-byte payload.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(aesKey, cipher.doFinal(sealed));
    }

    @Test
    public void md5OfTextBytesAndFiles() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Sign.md5("abc"));
        // Hex.encodeHex gives lowercase pairs, and 0xff becomes "ff" without sign extension.
        assertEquals("6162ff", new String(Hex.encodeHex(new byte[]{'a', 'b', (byte) 0xff})));
        File file = tmp.newFile("patch.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Sign.md5("abc"), Sign.md5(file));
        // The expected digest is uppercase here, so equalMd5 compares without regard to case.
        assertTrue(Sign.equalMd5(file.getAbsolutePath(), "900150983CD24FB0D6963F7D28E17F72"));
        // A path that does not exist yields false rather than an exception.
        assertFalse(Sign.equalMd5(file.getAbsolutePath() + ".missing", Sign.md5("abc")));
    }
}
