/*
 * Initialises the platform from four ActionScript arguments: app id, app key, channel id and
 * screen orientation. Unlike the other handlers it logs no entry line, and it does not log the app
 * key.
 */
package com.evdavan.sdk.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.evdavan.sdk.EvdavanPlatform;

public class LibInitSDK implements FREFunction {
	private FREContext context;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		this.context = context;
		try {

			int appId = args[0].getAsInt();
			String appKey = args[1].getAsString();
			int channelId = args[2].getAsInt();
			int orientation = args[3].getAsInt();

			Log.d(LibANEExtension.TAG, "appId: " + appId);
			Log.d(LibANEExtension.TAG, "channelId: " + channelId);
			Log.d(LibANEExtension.TAG, "orientation: " + orientation);

			// All four reads come first, so any failed read skips both initAppInfo and
			// setScreenOrientation. The exception is only printed, and null is still returned.
			EvdavanPlatform.getInstance().initAppInfo(this.context.getActivity(), appId, appKey, channelId);

			EvdavanPlatform.getInstance().setScreenOrientation(orientation);

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return null;
	}

}
