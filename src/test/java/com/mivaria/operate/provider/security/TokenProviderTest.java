/*
 * Builds a token by hand and checks that TokenProvider takes it apart. The payload is scrambled
 * Base64 text encrypted with AES, and the AES key and IV are encrypted with an RSA private key.
 * The provider, given the matching public key in PEM form, recovers the payload and computes its
 * sign. A second provider holding another public key must get an empty string.
 */
package com.mivaria.operate.provider.security;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.mivaria.operate.support.security.Sign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

/**
 * A conf-tok token made with a test key pair, laid out as notes/endpoints.md §5 describes:
 * C[0:5] + R + C[5:] + len(R), C = Base64(AES-CBC(P)), R = scrambled Base64(RSA-private(k + iv)).
 */
@RunWith(RobolectricTestRunner.class)
public class TokenProviderTest {

    /**
     * Swaps characters 2 and n-1, then 0 and n-3, and makes Base64 URL-safe with '-', '_' and '.'.
     * For "ABCDE" the first swap gives "ABEDC" and the second "EBADC"; strings shorter than three
     * characters would throw.
     */
    static String scramble(String std) {
        char[] c = std.toCharArray();
        int n = c.length;
        char t = c[2]; c[2] = c[n - 1]; c[n - 1] = t;
        t = c[0]; c[0] = c[n - 3]; c[n - 3] = t;
        return new String(c).replace('+', '-').replace('/', '_').replace('=', '.');
    }

    @Test
    public void tokenMadeWithTheTrustedKeyDecodesToTheSign() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicPem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP)
                + "\n-----END PUBLIC KEY-----";

        String s1 = "abcdef", s2 = "middle", s3 = "xyz123";
        String plain = scramble(Base64.encodeToString((s1 + "|" + s2 + "|" + s3).getBytes(), Base64.NO_WRAP));
        String key = "0123456789abcdef", iv = "fedcba9876543210";
        String c = new String(TheeCryptProvider.encryptAes(plain, key, iv)); // already Base64
        // The payload key is encrypted with the private key, so only the matching public key can
        // recover it.
        Cipher rsa = Cipher.getInstance(TokenProvider.RSA_TRANSFORMATION);
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        String r = scramble(Base64.encodeToString(rsa.doFinal((key + iv).getBytes()), Base64.NO_WRAP));
        // The RSA part is spliced in after the first five characters of C, and its length ends the
        // token as three digits. A 1024-bit key gives 128 bytes, which is 172 Base64 characters,
        // so the suffix is "172".
        String token = c.substring(0, 5) + r + c.substring(5) + String.format("%03d", r.length());

        TokenProvider provider = new TokenProvider(publicPem);
        String decoded = provider.decodeRawToken(token);

        assertEquals(plain, decoded);
        // The sign is the md5 of s2 with s1 and s3 each minus their first three characters: md5 of
        // "def" + "middle" + "123".
        assertEquals(Sign.md5(s1.substring(3) + s2 + s3.substring(3)), provider.computeSign(decoded));
        // Another key pair's public key cannot open it.
        KeyPair other = generator.generateKeyPair();
        // The failure shows up as an empty string, not as an exception.
        assertEquals("", new TokenProvider(Base64.encodeToString(other.getPublic().getEncoded(), Base64.NO_WRAP))
                .decodeRawToken(token));
    }
}
