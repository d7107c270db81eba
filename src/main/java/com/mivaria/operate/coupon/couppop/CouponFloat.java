/*
 * Keeps one shared coupon float panel for the app and routes show, refresh and dismiss requests to
 * a CouponFloatView that is created on first show and then reused. show, refresh and
 * dismiss(Activity) post their work to the activity's UI thread. refresh only redraws a panel that
 * already exists and is showing, so it never opens the panel itself. The object registers with
 * OperateProvider when constructed and closes the panel when notified of a logout status.
 * Exceptions thrown by the view are caught and logged.
 */
package com.mivaria.operate.coupon.couppop;

import android.app.Activity;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CouponFloat implements Observer{

    public static CouponFloat instance;
    public CouponFloatView couponFloatView;

    /**
     * Each constructed object registers itself, so update receives notifications from
     * OperateProvider for as long as it stays registered.
     */
    public CouponFloat() {
        OperateProvider.getInstance().addObserver(this);
    }

    /**
     * Lazily creates the shared object on first call.
     */
    public static CouponFloat getInstance() {
        if (instance == null) {
            instance = new CouponFloat();
        }
        return instance;
    }

    /**
     * Null data returns before anything is posted. Otherwise the view is built on the first call
     * and kept afterwards, so later calls only refresh it.
     */
    public void show(Activity activity,JSONObject data) {
        if (data == null){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(couponFloatView == null){
                        couponFloatView = new CouponFloatView();
                    }
                    couponFloatView.show(activity,data);
                }catch (Throwable t){
                    AlLog.e(t,"exception: %s", t.getMessage());
                }
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only the logout status closes the panel; login statuses and all other argument types are
        // ignored.
        if(arg instanceof UserProvider.LoginStatus){
            UserProvider.LoginStatus loginStatus = (UserProvider.LoginStatus) arg;
            if(loginStatus == UserProvider.LoginStatus.onLogout){
                dismiss();
            }
        }
    }

    /**
     * Runs close on the calling thread, unlike dismiss(Activity), which posts it to the UI thread.
     * update uses this variant.
     */
    public void dismiss() {
        try{
            if(couponFloatView != null){
                couponFloatView.close();
            }
        }catch (Throwable t){
            AlLog.e(t," exception: %s", t.getMessage());
        }
    }

    public void refresh(Activity activity,JSONObject coupons) {
        if(coupons != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (couponFloatView == null) {
                            return;
                        }
                        // A closed panel keeps its view object, so showing is checked to keep a
                        // refresh from reopening it.
                        if (couponFloatView.showing) {
                            couponFloatView.show(activity, coupons);
                        }
                    } catch (Throwable t) {
                        AlLog.e(t, "exception: %s", t.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Same as dismiss(), but the close is posted to the activity's UI thread.
     */
    public void dismiss(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(couponFloatView != null){
                        couponFloatView.close();
                    }
                }catch (Throwable t){
                    AlLog.e(t," exception: %s", t.getMessage());
                }
            }
        });
    }

}
