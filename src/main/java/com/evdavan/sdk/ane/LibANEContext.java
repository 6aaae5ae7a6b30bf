/*
 * Gives the AIR runtime the table of native functions this extension exposes. Each key is the name
 * ActionScript passes to ExtensionContext.call, and each value is the FREFunction that handles it.
 * Nothing else is held, so dispose has nothing to release.
 */
package com.evdavan.sdk.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class LibANEContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Each call builds a fresh map with fresh handler objects, and the keys must match the
		// ActionScript names exactly.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("initSDK", new LibInitSDK());
		functionMap.put("doLogin", new LibDoLogin());
		functionMap.put("doLoginResult", new LibDoLoginResult());
		functionMap.put("doPay", new LibDoPay());
		functionMap.put("doStartAccountHome", new LibDoStartAccountHome());
		functionMap.put("doSwitchAccount", new LibDoSwitchAccount());
		functionMap.put("doStartAccountForum", new LibDoStartAccountForum());
		functionMap.put("doStartFloatView", new LibDoStartFloatView());
		functionMap.put("doResumeFloatView", new LibDoResumeFloatView());
		functionMap.put("doStopFloatView", new LibDoStopFloatView());
		return functionMap;
	}

	@Override
	public void dispose() {
	}

}
