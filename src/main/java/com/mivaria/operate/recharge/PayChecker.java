/*
 * Checks a recharge request before the pay dialog opens, in this order: the host activity, the
 * login, the order's amount, commodity and mark, the provider state, and the configured pay page
 * URL. It stops at the first failure. Each failing check ends the session started by
 * ApiRecharge.start through ApiRecharge.complete, which tells the listener, and canPay then
 * returns false.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.math.BigDecimal;

class PayChecker {

  public static final float MIN_MONEY = 0.0F;

  public PayChecker() {}

  public boolean canPay(TheeOrder order, Activity activity) {
    //noinspection SimplifiableIfStatement
    if (!checkActivity(activity)) {
      return false;
    }

    // The && chain stops at the first failing check, so the listener gets a single failure.
    return checkUserValid()
        && checkOrder(order)
        && checkOperateState()
        && checkChannelData();
  }

  public final boolean checkOperateState() {
    if (!OperateProvider.getInstance().isAppContextReady()) {
      failWithCode(Res.string("thee_error_broken_state"));
      return false;
    }
    return true;
  }

  public final boolean checkUserValid() {
    //noinspection SimplifiableIfStatement
    if (!ApiAccount.isLoggedIn()) {
      // A missing login fails with code 7; every other check fails with code 5.
      ApiRecharge.getInstance().complete(new AlResult<Void>(7, false, Res.string("thee_ope_user_invalid")));
      return false;
    }
    return true;
  }

  public final boolean checkActivity(Activity activity) {
    if (!AlChecker.isActivityValid(activity)) {
      failWithMessage("Activity invalid, ignore recharge call this time"); //just ignore
      return false;
    }
    return true;
  }

  public final boolean checkOrder(TheeOrder order) {

    double amount = order.money();
    // Only negative amounts fail here; zero passes because the test is strictly less than
    // MIN_MONEY.
    if (amount < MIN_MONEY) {
      failWithCode(Res.string("thee_ope_pay_error_money_exceed_limit_low"));
      return false;
    } else {
      // Going through String.valueOf gives the double's short form: 12.5 becomes "12.5" and
      // passes, while 12.345 has three decimals and is rejected.
      BigDecimal decimal = new BigDecimal(String.valueOf(amount));
      String money = decimal.toPlainString();

      int index = money.indexOf(".");
      if (index != -1) {
        String decimals = money.substring(index + 1);
        if (decimals.length() > 2) {
          failWithCode(Res.string("thee_ope_pay_error_money_long_decimals"));
          return false;
        }
      }

      String commodity = order.commodity();
      if (!TextUtils.isEmpty(commodity)
          && commodity.length() * 2 > 64 /* 64 BYTES */) {
        failWithCode(Res.string("thee_ope_pay_error_commodity_length_exceed"));
        return false;
      }

      if (TextUtils.isEmpty(order.mark())) {
        failWithCode(Res.string("thee_ope_pay_error_mark_empty"));
        return false;
      }

      return true;
    }
  }

  public final boolean checkChannelData() {
    if (TextUtils.isEmpty(OperateProvider.getInstance().getConfigModel().payConfig.url)) {
      failWithCode(Res.string("thee_ope_pay_status_failed_details_e_data"));
      return false;
    }
    return true;
  }


  /**
   * messageCode is a string resource id; it is sent to complete with failure code 5.
   */
  public final void failWithCode(int messageCode/*ref:codes in strings.xml*/) {
    ApiRecharge.getInstance().complete(new AlResult<>(
        5, false, messageCode));
  }

  public final void failWithMessage(String message) {
    ApiRecharge.getInstance().complete(new AlResult<>(
        5, false, message));
  }

}
