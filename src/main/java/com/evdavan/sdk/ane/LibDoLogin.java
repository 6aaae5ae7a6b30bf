/*
 * Bridges an ActionScript login call to EvdavanPlatform.loginForGame. call stores the context,
 * starts the login on that context's activity and returns at once. Later, the listener turns each
 * result code into a status event on the stored context. The field is overwritten on every call,
 * so events always go to the context of the latest call.
 */
package com.evdavan.sdk.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.evdavan.sdk.EvdavanPlatform;

/**
 * Starts the game's login. The call returns null at once; every result code of the login listener
 * arrives later as a status event (1 success, 2 init failure, 3 cancelled, 4 platform hidden, 5
 * logout), and doLoginResult then reads the account.
 */
public class LibDoLogin implements FREFunction {
	/**
	 * Used as the status event level, so ActionScript can tell login events apart.
	 */
	private static final String ANE_LEVEL = "LibDoLogin";
	/**
	 * Read by the listener when a result arrives, which is after call has returned.
	 */
	private FREContext context;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(LibANEExtension.TAG, "in LibDoLogin func");
		// Stored before loginForGame runs, so the listener finds the field already set.
		this.context = context;
		EvdavanPlatform.getInstance().loginForGame(this.context.getActivity(), new EvdavanPlatform.OnLoginListener() {
			@Override
			public void finishLoginProgress(int resultCode) {
				// The event code is the result code as text, for example "1" for a login.
				LibDoLogin.this.context.dispatchStatusEventAsync(Integer.toString(resultCode), ANE_LEVEL);
			}
		});
		// Returns no value to ActionScript; results arrive only as events.
		return null;
	}
}
