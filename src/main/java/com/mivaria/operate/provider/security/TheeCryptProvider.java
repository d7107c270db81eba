/*
 * Sets up request encryption by fetching an AES key and IV through TokenProvider and the
 * encrypted-URI rules through UrisProvider at the same time, with a two-step CountableStep joining
 * both results. On the path with stage 0 it installs a TheeCryptMiddleware into NetworkContext
 * when the data is complete and reports to the caller's listener. Otherwise it shows a
 * retry-or-quit dialog, chosen by network state, whose retry calls initCrypt again with the same
 * listener. It also holds the static AES/CBC/PKCS5Padding helpers the middleware uses, which
 * exchange Base64 text without line wrapping.
 */
package com.mivaria.operate.provider.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;

import com.mivaria.operate.component.NetworkErrorDialog;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.data.CountableStep;
import com.mivaria.operate.support.data.ResultListenerIS;
import com.mivaria.operate.support.network.NetworkContext;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TheeCryptProvider {
    public static final String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\nMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuXVCJe94M1izmt5NmPbYrrPJZ\nh97f+2Gck/CmL6tP7iDkSGtwUUvmU+wZxN2RMx+q+JsquAU9rU6pTx1dOg/RQ9xW\negJ+cMEoBDB719ifBm2m5dzVHywU9Jzv/Sxw48bD7DmyiCdSdzjpo4cHHdGvl+1V\nIqTBloUonhS9WBDnkwIDAQAB\n-----END PUBLIC KEY-----";
    /**
     * Must equal the number of onStep calls made in initCrypt: one for the AES parameters and one
     * for the URIs.
     */
    public static final int STEPS = 2;
    /**
     * The key is the first 16 characters of the token, and the IV starts at index 16.
     */
    public static final int AES_KEY_LENGTH = 16;
    public static final int IV_LENGTH = 16;
    public static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Written by the async fetch callbacks and read when the step completes; if a later fetch
     * fails, values from an earlier run remain.
     */
    public UrisProvider.UriModel uriModel;
    public String aesKey, aesIv;
    /**
     * Starts at 0, so the first network retry always passes the throttle in
     * showNetworkErrorDialog.
     */
    public long lastRetryTime;

    /**
     * Re-entered by the retry buttons here and in ExpiredHandler; each call builds a new step
     * counter and starts new fetches.
     */
    public void initCrypt(final ResultListenerIS listener) {
        final CountableStep step = new CountableStep(STEPS) {
            @Override
            public void onResult(int stage, String msg) {
                // Stage 0 is handled as the success path and any other stage as failure, with the
                // failure path not calling the listener.
                if (stage == 0) {
                    // The middleware is installed only when the key, the IV and at least one
                    // include rule are present; otherwise none is set, and the listener is still
                    // notified with stage 0.
                    if (!TextUtils.isEmpty(aesKey) && !TextUtils.isEmpty(aesIv) && uriModel != null && uriModel.hasIncludeRules()) {
                        TheeCryptMiddleware middleware = new TheeCryptMiddleware();
                        middleware.setAesParams(aesKey, aesIv)
                                .setRules(uriModel.include, uriModel.exclude);

                        AlLog.v("[Crypt] set crypt middleware");

                        NetworkContext.setCryptMiddleware(middleware);
                    }

                    listener.onResult(stage, msg);
                } else {
                    Activity activity = OperateProvider.getInstance().getActivity();

                    // With no activity, no dialog is shown and the listener is never called.
                    if (activity == null) {
                        return;
                    }

                    // A working network points to bad parameters, so that dialog is shown;
                    // otherwise the network error dialog is shown.
                    if (AlChecker.isNetworkValid()) {
                        showParamsErrorDialog(activity, listener);
                    } else {
                        showNetworkErrorDialog(activity, listener);
                    }
                }
            }
        };

        // Both requests start at once and may finish in either order; the step counts completions,
        // not order.
        loadAesParams(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                step.onStep(result);
            }
        });

        loadUris(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                step.onStep(result);
            }
        });
    }

    public void loadAesParams(final AlListener<Void> listener) {
        new TokenProvider(com.mivaria.operate.initialize.ServerApiEnv.publicKey(PUBLIC_KEY)).fetchToken(new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                if (result.success()) {
                    String token = result.data();

                    // For a 32-character token, characters 0–15 become the key and 16–31 the IV; a
                    // longer token yields a longer IV, and one under 16 characters throws here.
                    aesKey = token.substring(0, AES_KEY_LENGTH);
                    aesIv = token.substring(IV_LENGTH);

                    AlLog.v("aes key and iv loaded");

                    listener.onFinished(AlResult.OK);
                } else {
                    // Wraps the failed result so its status reaches the step.
                    listener.onFinished(new AlResult<Void>(result));
                }
            }
        });
    }

    public void loadUris(final AlListener<Void> listener) {
        new UrisProvider().fetchUris(new AlListener<UrisProvider.UriModel>() {
            @Override
            public void onFinished(AlResult<UrisProvider.UriModel> result) {
                if (result.success()) {
                    // Stored even when the include list is absent; initCrypt then skips installing
                    // the middleware.
                    uriModel = result.data();

                    listener.onFinished(AlResult.OK);
                } else {
                    listener.onFinished(new AlResult<Void>(result));
                }
            }
        });
    }

    public static byte[] decryptAes(String content, String aesKey, String aesIv) {
        return decryptAes(content.getBytes(), aesKey, aesIv);
    }

    /**
     * Base64 decoding happens before the try, so malformed input throws, while any cipher error is
     * printed and null returned. The key and IV bytes use the default charset, so 16-character
     * ASCII strings give AES-128 with a 16-byte IV.
     */
    public static byte[] decryptAes(byte[] content, String aesKey, String aesIv) {
        content = Base64.decode(content, Base64.NO_WRAP);

        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(aesIv.getBytes());

            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            return cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static byte[] encryptAes(String content, String aesKey, String aesIv) {
        return encryptAes(content.getBytes(), aesKey, aesIv);
    }

    /**
     * The reverse of decryptAes: it encrypts, then Base64-encodes without wrapping, and returns
     * null on any cipher error.
     */
    public static byte[] encryptAes(byte[] content, String aesKey, String aesIv) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes());

            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

            return Base64.encode(cipher.doFinal(content), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Shown when crypt setup fails with no network; retry requires the network to be back and at
     * least 5 seconds since the last accepted retry.
     */
    public final void showNetworkErrorDialog(final Activity activity, final ResultListenerIS listener) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .positiveButton(Res.string("thee_ope_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AlChecker.isNetworkValid()) {
                            long now = System.currentTimeMillis();

                            // With retries at t=0, t=3000 and t=6000 ms, the first proceeds, the
                            // second is rejected since 3000 is not over 5000, and the third
                            // proceeds and resets lastRetryTime.
                            if (now - lastRetryTime > 5000) {
                                lastRetryTime = now;

                                // Setup restarts before the dialog closes; a new failure opens a
                                // fresh dialog rather than reusing this one.
                                initCrypt(listener);

                                dialog.dismiss();
                            } else {
                                ActivityExt.toast(Res.string("thee_ope_init_retry_to_much"));
                            }
                        } else {
                            ActivityExt.toast(Res.string("thee_network_error_normal"));
                        }
                    }
                })
                .negativeButton(Res.string("thee_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApiMain.exitApp(activity);
                    }
                });

        new NetworkErrorDialog(activity, builder).show();
    }

    /**
     * Shown when the network works but a fetch failed; unlike the network dialog, its retry is not
     * throttled.
     */
    public final void showParamsErrorDialog(final Activity activity, final ResultListenerIS listener) {
        new ConfirmDialog(activity, new AbsDialog.Builder().cancelable(false)
                .negativeButton(Res.string("thee_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApiMain.exitApp(activity);
                    }
                })
                .positiveButton(Res.string("thee_ope_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initCrypt(listener);

                        dialog.dismiss();
                    }
                }), Res.string("thee_ope_init_crypt_params_error")).show();
    }
}
