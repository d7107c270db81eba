/*
 * Loads the SDK's remote configuration and handles failures with dialogs. requestConfig hands the
 * job to Worker, which runs the request on the shared executor and reports back on the main
 * thread. On success the model is stored here and passed on; a network error opens a retry dialog,
 * and any other error opens a quit-only dialog. The listener given to init hears only a success or
 * the result of a quit button, so it may be called long after init returns. init must run before
 * requestConfig, because init creates the Worker.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.component.NetworkErrorDialog;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

public class ConfigProvider {
    /**
     * Set only by a successful requestConfig, and null until then.
     */
    public ConfigModel model;
    public Worker worker;
    /**
     * Time in ms of the last accepted retry. It starts at 0, so the first retry is always
     * accepted.
     */
    public long lastRetryTime;

    public void init(Activity activity, AlListener<ConfigModel> listener) {
        worker = new Worker();
        requestConfig(activity, listener);
    }

    public final void showNetworkErrorDialog(final Activity activity, final AlListener<ConfigModel> listener, final AlResult<?> result) {
        AbsDialog.Builder builder = new AbsDialog.Builder();
        builder.positiveButton(Res.string("thee_ope_retry"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (AlChecker.isNetworkValid()) {
                    long currentTime = System.currentTimeMillis();
                    // 5秒才可以重试一次
                    if ((currentTime - lastRetryTime) > 5000) {
                        // The time is stamped before the request, so taps within 5000 ms still get
                        // the toast while the request runs. For example, taps at 10000 and 13000
                        // ms differ by 3000, which is not over 5000.
                        lastRetryTime = currentTime;
                        // The wrapper passes every outcome on. A failed retry leaves this dialog
                        // open while requestConfig shows another dialog, with the wrapper as that
                        // dialog's listener.
                        requestConfig(activity, new AlListener<ConfigModel>() {
                            @Override
                            public void onFinished(AlResult<ConfigModel> configResult) {
                                if (configResult.success()) {
                                    // Only a success closes this dialog, but the game listener
                                    // still receives every outcome the wrapper gets.
                                    dialog.dismiss();
                                }
                                listener.onFinished(configResult);
                            }
                        });
                    } else {
                        ActivityExt.toast(Res.string("thee_ope_init_retry_to_much"));
                    }
                } else {
                    // With no valid network no request is made and lastRetryTime is left
                    // unchanged.
                    ActivityExt.toast(Res.string("thee_network_error_normal"));
                }

            }
        });

        builder.negativeButton(Res.string("thee_ope_quit_game"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hands the original failure, wrapped as AlResult<ConfigModel>, to the game. The
                // dialog is not dismissed here.
                listener.onFinished(new AlResult<ConfigModel>(result));
            }
        });

        new NetworkErrorDialog(activity, builder).show();
    }

    /**
     * Needs the worker that init creates. On success the model is stored before the listener runs,
     * so getConfigModel already returns it inside the callback.
     */
    public final void requestConfig(final Activity activity, final AlListener<ConfigModel> listener) {
        worker.load(new AlListener<ConfigModel>() {
            @Override
            public void onFinished(AlResult<ConfigModel> alResult) {
                if (alResult.success()) {
                    model = alResult.data();
                    listener.onFinished(alResult);
                } else if (alResult.isNetworkError()) {
                    // A network failure is not passed on at once; the listener later hears either
                    // a retry outcome or the quit choice.
                    showNetworkErrorDialog(activity, listener, alResult);
                } else {
                    showErrorDialog(activity, listener, alResult);
                }
            }
        });
    }

    /**
     * Shows the failure message as the title with a single quit button, so non-network errors have
     * no retry path.
     */
    public final void showErrorDialog(final Activity activity, final AlListener<ConfigModel> listener, final AlResult<?> result) {
        new ConfirmDialog(activity,
                new AbsDialog.Builder()
                        .title(result.message()).positiveButton(Res.string("thee_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed before the game is told, unlike the quit button of the network
                        // dialog.
                        dialog.dismiss();
                        listener.onFinished(new AlResult<ConfigModel>(result));
                    }
                })).show();
    }

    /**
     * Runs the config request off the main thread and keeps the model. After one load succeeds,
     * later loads skip the network and post the kept model.
     */
    public static class Worker implements Runnable {

        public static final String CONFIG_API = ApiProvider.API_PREFIX + "conf";

        /**
         * Bound to the main looper, so listeners run on the UI thread, where the dialogs are
         * shown.
         */
        public final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * One request object is reused, and run sets its body each time before executing it.
         */
        public final Request request;
        public ConfigModel model;
        /**
         * Read by the posted runnables when they run, so it holds whichever listener the latest
         * load set.
         */
        public AlListener<ConfigModel> listener;

        public Worker() {
            request = Request.post().api(CONFIG_API);
        }

        @Override
        public void run() {
            // Params are built on every run, even when a kept model makes the request unnecessary.
            // They carry the current UID.
            ChainedMap<String, String> params = OperateProvider.getInstance().deviceProvider.buildDefaultParams();

            if (model == null) {
                request.body(params);
                AlResult<ConfigModel> result = request.execute(ConfigModel.class);
                if (!result.success()) {
                    // The failure is reported, then posted. Returning here keeps model null, so
                    // the next load tries the request again.
                    reportError(params, result);
                    postResult(result);
                    return;
                }
                model = result.data();
            }
            postSuccess();
        }

        /**
         * The listener is stored before submitting because run and the posted callbacks read this
         * field.
         */
        public void load(AlListener<ConfigModel> listener) {
            this.listener = listener;
            AlContext.executor().submit(this);
        }

        public final void postResult(final AlResult<?> result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(new AlResult<ConfigModel>(result));
                }
            });
        }

        public final void postSuccess() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(new AlResult<ConfigModel>(AlResult.OK, model));
                }
            });
        }

        /**
         * Only non-network failures are reported, with the request params, status code and
         * message. Null results and network errors are skipped.
         */
        public final void reportError(Map<String, String> param, AlResult<?> result) {
            if (result != null && !result.isNetworkError()) {
                new OpeExpReport()
                        .setAction("init.config")
                        .setParams(param)
                        .setStatusCode(result.code())
                        .setErrorResponse(result.message())
                        .send();
            }
        }
    }
}
