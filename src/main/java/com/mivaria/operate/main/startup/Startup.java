/*
 * Fetches startup or post-login popup ads, caches each item's image, and shows them one at a time
 * in a StartupDialog. requestStartups sets the static loggedIn flag, which picks the endpoint, the
 * JSON key StartupModel.parse reads, and whether finished downloads open the dialog. The parsed
 * list replaces the shared static results, which StartupDialog consumes from its head. When the
 * queue runs empty, requestIfEmpty moves from startup ads to login popups and then to the coupon
 * request.
 */
package com.mivaria.operate.main.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.mivaria.operate.coupon.CouponProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Startup {
    public static final ImageLoader imageLoader = new ImageLoader();
    public static final String PNG_SUFFIX = "png";
    public static final String GIF_SUFFIX = "gif";
    /**
     * Preference key of the string set of "id:timestamp" entries written by
     * StartupDialog.markDisplayed; assigned in the static block at the end of the class.
     */
    public static String displayedSetKey;
    public static final long displayWindowMillis = 24 * 60 * 60 * 1000L;

    public static final String startupUrl;
    public static final String popupUrl;

    static {
        startupUrl = ApiProvider.BASE_URL + "startupAd";
        popupUrl = ApiProvider.BASE_URL + "ad-customPopup";
    }

    /**
     * Shared queue of ads; StartupDialog reads index 0 and removes items from the front as they
     * are shown or skipped.
     */
    public static List<StartupModel.Result> results = new ArrayList<>();

    public static void prepare(List<StartupModel.Result> results) {
        cacheImages(results);
    }

    /**
     * Starts one asynchronous download per item: gif names are saved to
     * special_shaped/<index>_shaped.gif under external files, png names are decoded into the
     * memory cache, and other items are removed from results with the index stepped back so the
     * next item is not skipped.
     */
    public static void cacheImages(List<StartupModel.Result> startups) {
        for (int i = 0; i < startups.size(); i++) {
            final String url = startups.get(i).image;
            final StartupModel.Result item = startups.get(i);
            // Captures the flag now, so a download that ends after a later requestStartups call
            // still follows the mode it was started in.
            final boolean show = loggedIn;
            if (url.endsWith(GIF_SUFFIX)) {
                String cacheDir = SdkFileIO.join(AlContext.appContext().getExternalFilesDir(null).getAbsolutePath(), "special_shaped");
                final String cacheFile = SdkFileIO.join(cacheDir, (i) + "_shaped.gif");
                // An item gets its localPath once its download has ended (the dialog skips one whose image
                // failed). Only in the logged-in flow does each ended download try to open the dialog,
                // which shows the head once, and only when it has a localPath.
                imageLoader.downloadFile(cacheFile, url, s -> loaded(item, cacheFile, show));
            } else if (url.endsWith(PNG_SUFFIX)) {
                imageLoader.downloadBitmap(url, s -> loaded(item, url, show));
            } else {
                results.remove(i);
                i--;
            }
        }
        if (loggedIn) {
            // With nothing to download no callback will arrive, so the dialog path is entered
            // directly; showDialog finds no item and falls through to requestIfEmpty.
            if (startups.size() <= 0) {
                showDialog(OperateProvider.getInstance().getActivity());
            }
        }
    }

    public static void loaded(StartupModel.Result item, String localPath, boolean show) {
        item.setLocalPath(localPath);
        if (show) {
            showDialog(OperateProvider.getInstance().getActivity());
        }
    }

    public static boolean loggedIn;
    public static String lastStartupToken;

    /**
     * Does nothing while ads remain queued. Once empty, it asks for the coupon if login popups
     * were already requested for the current token, otherwise it requests login popups.
     */
    public static void requestIfEmpty() {
        if (results.size() <= 0) {
            if (loggedIn && Objects.equals(lastStartupToken, OperateProvider.getInstance().getUserProvider().getUserInfo().getToken())) {
                CouponProvider.getInstance().requestCoupon();
            } else {
                requestStartups(true);
            }
        }
    }

    public static boolean hasLoginFlag() {
        return loggedIn;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * The flag is stored before the token check, so even an early return on an empty token leaves
     * the class in logged-in mode. In that mode the token goes into the body and lastStartupToken
     * records it for requestIfEmpty.
     */
    public static void requestStartups(boolean loggedIn) {
        Startup.loggedIn = loggedIn;
        HashMap deviceParams = OperateProvider.getInstance().getDeviceParams();
        if (Startup.loggedIn) {
            lastStartupToken = OperateProvider.getInstance().getUserProvider().getUserInfo().getToken();
            if (TextUtils.isEmpty(lastStartupToken)) {
                return;
            }
            deviceParams.put("token", lastStartupToken);
        }
        String displayed = takeDisplayedIds();
        if (!TextUtils.isEmpty(displayed)) {
            deviceParams.put("displayed", displayed);
        }
        Request.post()
                .api(loggedIn ? popupUrl : startupUrl)
                .body(deviceParams)
                .execute(StartupModel.class, new AlListener<StartupModel>() {

                    @Override
                    public void onFinished(AlResult<StartupModel> result) {
                        // A failure or nonzero code still yields an empty list passed to prepare,
                        // so the logged-in flow can continue on to the coupon request.
                        if (result.success() && result.code() == 0) {
                            results = result.data().results;
                        } else {
                            results = new ArrayList<>();
                        }
                        prepare(results);
                    }
                });
    }


    /**
     * Drops expired entries, writes the pruned set back, and returns the surviving ids joined by
     * commas. Example: entries for 7 shown two hours ago and 12 shown 25 hours ago return "7", and
     * only 7's entry stays stored.
     */
    public static String takeDisplayedIds() {
        long now = System.currentTimeMillis();
        Set<String> displayed = SdkPreference.instance().getStringSet(displayedSetKey, new HashSet<>());
        Set<String> valid = new HashSet<>();
        String validIds = "";
        // entries are stored as "id:timestamp"; only those shown within the window are kept
        for (String each : displayed) {
            String[] entryParts = each.split(":");
            String id = entryParts[0];
            long ts = Long.parseLong(entryParts[1]);
            long delta = now - ts;
            if (delta < displayWindowMillis) {
                valid.add(each);
                if (!validIds.isEmpty()) {
                    validIds += ",";
                }
                validIds += id;
            }
        }
        SdkPreference.instance().putStringSet(displayedSetKey, valid).apply();
        return validIds;
    }

    public static void showDialog(Activity activity) {
        // Only the head item is considered, and only once its image is stored locally; it is
        // marked shown before showing so later download callbacks cannot open a second dialog for
        // it.
        if (results.size() > 0 && !TextUtils.isEmpty(results.get(0).localPath) && !results.get(0).shown) {
            results.get(0).shown = true;
            StartupDialog startupDialog = new StartupDialog(activity, "about:blank", 2,
                    new AbsDialog.Builder().layout(Res.layout("thee_ope_special_shaped_dialog")).theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")));
            startupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // After an action of type sdk the chain stops here; any other dismissal
                    // continues with requestIfEmpty.
                    if (!startupDialog.isFromSdk()) {
                        requestIfEmpty();
                    }
                }
            });
            startupDialog.show();
        } else {
            requestIfEmpty();
        }
    }

    public static class StartupModel implements ResponseModel {
        public List<Result> results = new ArrayList<>();

        @Override
        public void parse(JSONObject json) {
            // Reads the static flag, so it depends on the mode set by the matching requestStartups
            // call.
            String arrayKey = isLoggedIn() ? "list" : "result";
            JSONArray jsonArray = json.optJSONArray(arrayKey);
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    String id = jsonObject.optString("id");
                    String title = jsonObject.optString("title");
                    String image = jsonObject.optString("image");
                    JSONObject enter = jsonObject.optJSONObject("enter");
                    Result result = new Result(id, title, image, enter);
                    results.add(result);
                }
            }
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return code == 200 && json != null;
        }


        public static class Result {
            public String id;
            public String title;
            public String image;
            public JSONObject enter;
            public String localPath;
            public boolean shown;
            public String jumpTo = "";

            public Result(String id, String title, String image, JSONObject enter) {
                this.id = id;
                this.title = title;
                this.image = image;
                // A missing enter object becomes an empty one so later lookups never see null;
                // jumpTo comes from enter.action_args.extra.jump_to and stays empty when any level
                // is absent.
                this.enter = enter == null ? new JSONObject() : enter;
                JSONObject actionArgs = this.enter.optJSONObject("action_args");
                if (actionArgs != null) {
                    JSONObject extra = actionArgs.optJSONObject("extra");
                    if (extra != null) {
                        this.jumpTo = extra.optString("jump_to");
                    }
                }
            }

            public void setLocalPath(String localPath) {
                this.localPath = localPath;
            }
        }
    }

    static {
        displayedSetKey = "KEY_STARTUP_DISPLAYED_SET_ID";
    }
}
