/*
 * Handles the ActionScript call that hides the platform float view on the calling context's
 * activity.
 */
package com.evdavan.sdk.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.evdavan.sdk.EvdavanPlatform;

/**
 * Takes no arguments and hides the float view at once; doResumeFloatView brings it back.
 */
public class LibDoStopFloatView implements FREFunction {

	@Override
	public FREObject call(FREContext fc, FREObject[] args) {
		Log.d(LibANEExtension.TAG, "in LibDoStopFloatView func");
		// Any args passed in are ignored.
		EvdavanPlatform.getInstance().stopFloatView(fc.getActivity(), true);
		return null;
	}
}
