/*
 * Ignores args, calls the startFloatView overload that takes only the activity, and returns null
 * to ActionScript.
 */
package com.evdavan.sdk.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.evdavan.sdk.EvdavanPlatform;

public class LibDoResumeFloatView implements FREFunction {

	@Override
	public FREObject call(FREContext fc, FREObject[] args) {
		Log.d(LibANEExtension.TAG, "in LibDoResumeFloatView func");
		EvdavanPlatform.getInstance().startFloatView(fc.getActivity());
		return null;
	}
}
