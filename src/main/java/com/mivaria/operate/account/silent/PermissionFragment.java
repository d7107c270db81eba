/*
 * An invisible fragment (layout id 0, no views) that asks for external storage read and write on
 * creation. Once the answer arrives it closes its activity and reports through the static
 * callback, which must be set with setCallback first.
 */
package com.mivaria.operate.account.silent;

import android.os.Bundle;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsFragment;

public class PermissionFragment extends AbsFragment {
    public final int REQUEST_CODE = 101;

    /**
     * The callback is static, so it outlives the fragment, and the latest setCallback replaces any
     * earlier one.
     */
    public static AlListener<Void> callback;

    public static void setCallback(AlListener<Void> callback) {
        PermissionFragment.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
        }, REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // finishActivity runs before the callback, so the callback continues while the host
            // activity is already closing.
            finishActivity();
            // Success needs both grant results to equal 0 (PackageManager.PERMISSION_GRANTED);
            // otherwise code 1 with the storage-permission message is reported.
            if (grantResults.length > 0 && grantResults[0] == 0 && grantResults[1] == 0) {
                callback.onFinished(AlResult.OK);
            } else {
                callback.onFinished(new AlResult<Void>(1, false,
                        Res.getString(Res.string("thee_ope_account_storage_permission"))));
            }

        }
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initViews() {

    }
}
