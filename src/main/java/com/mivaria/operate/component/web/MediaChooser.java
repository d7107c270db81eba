/*
 * Runs as a fragment with no layout or views that opens the system picker for images as soon as it
 * is created. The picked items become a JSON string through MediaHandler.buildChosenJson, and that
 * string goes to the static chosenListener. The listener serves one result only: it is cleared
 * after delivery. It must be set before this fragment is created.
 */
package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.AbsFragment;

import java.util.List;

public class MediaChooser extends AbsFragment {

    public interface OnChosenListener {
        void onChosen(String chosenResult);
    }

    public final static int REQUEST_CODE_PICK = 2;
    /**
     * Argument key holding the most items the caller accepts; it defaults to 1 when absent.
     */
    public static final String maxNumChosenKey = "MediaChooser.KEY_MAX_NUM_CHOSEN";

    /**
     * Static and shared, so a later chooser replaces any listener still waiting.
     */
    public static OnChosenListener chosenListener;

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initViews() {
        // do nothing
    }

    /**
     * Returns the first resolved activity whose package contains "gallery" or is the system
     * documents UI, in the order the package manager lists them; null when there is no activity or
     * no match.
     */
    public final String findMediaBrowserPackage(Intent intent) {
        Context activity = getActivity();
        if (activity != null) {
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolvedInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.contains("gallery")) {
                    return packageName;
                }
                if ("com.android.documentsui".equals(packageName)) {
                    return packageName;
                }
            }
        }
        return null;
    }

    public void launchChooser() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);

        pickIntent.setType("image/*");

        // Allows picking several items; the limit is applied afterwards in buildChosenJson.
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pickIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String mediaBrowserPackage = findMediaBrowserPackage(pickIntent);
        AlLog.v("[Fab] choose media browser: %s", mediaBrowserPackage);
        if (mediaBrowserPackage != null) {
            // With no match, the intent stays open to any app that handles it.
            pickIntent.setPackage(mediaBrowserPackage);
        }

        Intent desIntent = Intent.createChooser(pickIntent, "Choose Pictures");
        startActivityForResult(desIntent, REQUEST_CODE_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK) {
            if (resultCode == Activity.RESULT_OK) {

                int maxNumChosen = 1;
                Bundle bundle = getArguments();
                if (bundle != null) {
                    maxNumChosen = bundle.getInt(maxNumChosenKey, 1);
                }

                // The host activity is finished before the listener runs, on success and on cancel
                // alike.
                finishActivity();

                if (chosenListener != null) {
                    String json = MediaHandler.buildChosenJson(data, maxNumChosen);

                    chosenListener.onChosen(json);
                    // Cleared after one delivery; on cancel the listener is not called and is left
                    // in place.
                    chosenListener = null;
                }
            } else {
                finishActivity();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchChooser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //not used
        return null;
    }
}
