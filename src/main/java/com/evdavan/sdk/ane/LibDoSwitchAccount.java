package com.evdavan.sdk.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.evdavan.sdk.EvdavanPlatform;

/**
 * Ignores args, logs the current account out and starts an account switch for the context's
 * activity.
 */
public class LibDoSwitchAccount implements FREFunction {
	private FREContext context;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(LibANEExtension.TAG, "in LibDoSwitchAccount func");
		this.context = context;
		// The current account is logged out first (code 5), so the select screen offers it as the last login.
		EvdavanPlatform.getInstance().logoutAccount(this.context.getActivity());
		EvdavanPlatform.getInstance().switchAccount(this.context.getActivity());
		return null;
	}
}
