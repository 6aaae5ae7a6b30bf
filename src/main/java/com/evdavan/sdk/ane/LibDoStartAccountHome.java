/*
 * Ignores args and opens the account home for the context's activity. The context is kept in a
 * field only to reach that activity, and the call returns null.
 */
package com.evdavan.sdk.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.evdavan.sdk.EvdavanPlatform;

public class LibDoStartAccountHome implements FREFunction {
	private FREContext context;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(LibANEExtension.TAG, "in LibDoStartAccountHome func");
		this.context = context;
		EvdavanPlatform.getInstance().startAccountHome(this.context.getActivity());
		return null;
	}
}
