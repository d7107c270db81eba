/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the factory interface through which
 * the host reaches a channel's adapters.
 */
package com.quicksdk.apiadapter;

public interface IAdapterFactory {

    IActivityAdapter adtActivity();

    ISdkAdapter adtSdk();

    IUserAdapter adtUser();

    IPayAdapter adtPay();

    IExtendAdapter adtExtend();
}
