/*
 * Hands the framework the channel's five adapters through the IAdapterFactory interface. Each
 * method returns the singleton of its adapter class, so repeated calls share one instance and its
 * state.
 */
package com.quicksdk.apiadapter.game3387;

import com.quicksdk.apiadapter.IActivityAdapter;
import com.quicksdk.apiadapter.IAdapterFactory;
import com.quicksdk.apiadapter.IExtendAdapter;
import com.quicksdk.apiadapter.IPayAdapter;
import com.quicksdk.apiadapter.ISdkAdapter;
import com.quicksdk.apiadapter.IUserAdapter;

public class AdapterFactory implements IAdapterFactory {

	public AdapterFactory() {
	}
	
	
	public IActivityAdapter adtActivity() {
		return ActivityAdapter.getInstance();
	}

	
	public ISdkAdapter adtSdk() {
		return SdkAdapter.getInstance();
	}

	
	public IUserAdapter adtUser() {
		return UserAdapter.getInstance();
	}

	
	public IPayAdapter adtPay() {
		return PayAdapter.getInstance();
	}


	@Override
	public IExtendAdapter adtExtend() {
		return ExtendAdapter.getInstance();
	}

}
