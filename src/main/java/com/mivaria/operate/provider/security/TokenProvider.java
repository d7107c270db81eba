/*
 * Turns a scrambled token from the token endpoint into a usable token and a request sign.
 * fetchToken posts to the endpoint and passes the raw token to decodeRawToken. That method splits
 * out an RSA-wrapped key and IV, decrypts them with the stored public key, and then AES-decrypts
 * the rest of the token. The decoded token is set as a shared request header, and computeSign
 * derives an MD5 sign from it. toStandardBase64 and unscramble undo the character mapping and
 * swaps applied to each encoded segment.
 */
package com.mivaria.operate.provider.security;

import android.util.Base64;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.security.Sign;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class TokenProvider {
    public static final String TOKEN_PATH = "stk/pc/v1.0/conf-tok";
    public static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Paired by index with urlSafeChars, so '-' becomes '+', '_' becomes '/' and '.' becomes '='.
     */
    public final char[] stdChars = {'+', '/', '='};
    public final char[] urlSafeChars = {'-', '_', '.'};

    /**
     * DER bytes of the public key, built once and reused by both rsaDecrypt and rsaEncrypt.
     */
    public final byte[] publicKeyBytes;

    public TokenProvider(String publicKey) {
        // The header is removed only when "\n" follows it directly; the remaining newlines are
        // stripped so the body decodes as one Base64 run.
        publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----\n", "")
                .replaceAll("\n", "")
                .replace("-----END PUBLIC KEY-----", "");

        publicKeyBytes = Base64.decode(publicKey, Base64.NO_WRAP);
    }

    public void fetchToken(final AlListener<String> listener) {
        Request.post()
                .api(ApiProvider.baseUrl + "/" + TOKEN_PATH)
                .execute(TokenModel.class, new AlListener<TokenModel>() {
                    @Override
                    public void onFinished(AlResult<TokenModel> result) {
                        if (result.success()) {
                            // org.json's optString yields "" for a missing "d" field;
                            // decodeRawToken then fails and returns "".
                            String rawToken = result.data().token;
                            String token = decodeRawToken(rawToken);
                            // A token that fails to decode gives no header and no sign.
                            if (token.isEmpty()) {
                                listener.onFinished(new AlResult<String>(AlResult.BAD));
                                return;
                            }

                            // The header goes into the shared options before the listener fires,
                            // so later requests carry it.
                            AlContext.options().header("X-T", token);

                            AlLog.v("[Crypt] token received");

                            // computeSign expects the decoded token to split into at least three
                            // '|' parts; it does not catch errors itself.
                            String sign = computeSign(token);

                            listener.onFinished(new AlResult<>(AlResult.OK, sign));
                        } else {
                            listener.onFinished(new AlResult<String>(result));
                        }
                    }
                });
    }

    public String decodeRawToken(String token) {
        try {
            // The last three characters give the length n of the RSA segment in decimal. For
            // example, "172" gives ts = 177, so chars 5..176 hold the RSA part.
            int ts = Integer.parseInt(token.substring(token.length() - 3)) + 5;

            String base64 = toStandardBase64(token.substring(5, ts));
            String tk = token.substring(0, token.length() - 3);
            // The AES ciphertext is the first five characters joined to chars ts..length-4.
            String tk2 = token.substring(0, 5) + tk.substring(ts);
            String rsaDecrypt = rsaDecrypt(base64);

            // {AES_KEY}{IV}
            String aesKey = rsaDecrypt.substring(0, 16);
            String iv = rsaDecrypt.substring(16);

            // Any failure, including an empty RSA result that makes substring throw, falls through
            // to the "" return.
            return new String(TheeCryptProvider.decryptAes(tk2, aesKey, iv));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // Swaps the scrambled characters back into their original positions
    public final String unscramble(String input) {
        int length = input.length();

        char first = input.charAt(0);
        char _3rd = input.charAt(length - 3);

        // Swaps index 0 with length-3, then index 2 with length-1. For example, "ABCDEFG" becomes
        // "EBCDAFG" and then "EBGDAFC".
        input = input.substring(0, 0) + _3rd + input.substring(1, length - 3) + first + input.substring(length - 2);
        _3rd = input.charAt(2);
        char _5th = input.charAt(length - 1);
        input = input.substring(0, 2) + _5th + input.substring(3, length - 1) + _3rd + input.substring(length);

        return input;
    }

    public String computeSign(String sign) {
        sign = toStandardBase64(sign);

        // Continuing that example, "abc123|XY|zzz789" gives "123" + "XY" + "789" as the MD5 input.
        String decodedSign = new String(Base64.decode(sign, Base64.NO_WRAP));
        String[] parts = decodedSign.split("\\|");
        String str1 = parts[0];
        String str2 = parts[1];
        String str3 = parts[2];
        String content = str1.substring(str1.length() - 3) + str2 + str3.substring(3);

        return Sign.md5(content);
    }

    public String rsaDecrypt(String str) {
        byte[] b = Base64.decode(str.getBytes(), Base64.NO_WRAP);

        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            // Decrypting with a public key only succeeds when the data was encrypted with the
            // matching private key.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);

            return new String(cipher.doFinal(b));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Base64-decodes the input, encrypts it with the public key, and returns NO_WRAP Base64, or ""
     * on any failure.
     */
    public String rsaEncrypt(String str) {
        byte[] data = Base64.decode(str, Base64.DEFAULT);

        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // Maps the url-safe alphabet back to standard Base64 and unscrambles the result
    public String toStandardBase64(String input) {
        // Inputs shorter than four characters are returned without mapping, which keeps
        // unscramble's index math in range.
        if (input.length() < 4) {
            return input;
        }

        for (int i = 0; i < urlSafeChars.length; i++) {
            input = input.replace(urlSafeChars[i], stdChars[i]);
        }

        return unscramble(input);
    }

    public static class TokenModel implements ResponseModel {
        public String token;

        @Override
        public void parse(JSONObject object) {
            token = object.optString("d");
        }

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            // Requires both HTTP 200 and the JSONLint checks on the "code" and "result" fields.
            return code == 200
                    && new JSONLint()
                    .same(0, "code")
                    .exist("result")
                    .on(object);
        }
    }

}
