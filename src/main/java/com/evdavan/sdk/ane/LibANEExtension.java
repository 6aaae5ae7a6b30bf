/*
 * Extension entry point: createContext ignores extId and always returns a new LibANEContext, and
 * TAG is the log tag the handlers share.
 */
package com.evdavan.sdk.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class LibANEExtension implements FREExtension {
	public static final String TAG = "SDK_ANE";

	@Override
	public FREContext createContext(String extId) {
		return new LibANEContext();
	}

	@Override
	public void initialize() {
	}

	@Override
	public void dispose() {
	}

}
