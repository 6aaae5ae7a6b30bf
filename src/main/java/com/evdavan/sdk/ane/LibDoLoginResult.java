/*
 * Fills an ActionScript object, passed as the first argument, with the current account's login
 * data and returns null. The caller reads the result from its own object after the call. Both the
 * account and the login status come from EvdavanPlatform for the context's activity.
 */
package com.evdavan.sdk.ane;

import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;

public class LibDoLoginResult implements FREFunction {
	private static final String USER_ID = "userId";
	private static final String NICK = "nick";
	private static final String TOKEN = "token";
	private static final String LOGIN_STATUS = "loginStatus";
	private FREObject loginResult;
	private FREContext context;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(LibANEExtension.TAG, "in LibDoLoginResult func");
		// args[0] must be a writable object, because setProperty changes it in place. A missing
		// argument throws here, before the try block.
		loginResult = args[0]; // Result of converting a Flash Object
		this.context = context;
		Account account = EvdavanPlatform.getInstance().getCurrentAccount(this.context.getActivity());
		try {
			// With nobody logged in (for example after a logout) only loginStatus 0 is set.
			if (account != null) {
				loginResult.setProperty(USER_ID, FREObject.newObject(account.getUserId()));
				loginResult.setProperty(NICK, FREObject.newObject(account.getNick()));
				loginResult.setProperty(TOKEN, FREObject.newObject(account.getToken()));
			}
			// loginStatus is set whether or not an account exists. If an earlier setProperty
			// throws, this property and any later ones stay unset and the exception is only
			// printed.
			loginResult.setProperty(LOGIN_STATUS, FREObject.newObject(EvdavanPlatform.getInstance().getLoginStatus(this.context.getActivity())));
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREASErrorException e) {
			e.printStackTrace();
		} catch (FRENoSuchNameException e) {
			e.printStackTrace();
		} catch (FREReadOnlyException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return null;
	}
}
