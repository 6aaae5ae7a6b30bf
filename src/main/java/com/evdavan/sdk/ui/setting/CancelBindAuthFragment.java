/*
 * Runs the auth-code step of the cancel-bind flow by overriding three hooks of
 * BaseAuthCodeFragment: send a code to an account, check the code the user entered, and move on
 * once the check succeeds. Each hook picks its email or phone branch from StringUtil.isEmail on
 * the account it is given. After success, an email account opens the bind-email screen, and a
 * phone account opens the bind-phone screen.
 */
package com.evdavan.sdk.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;
import com.evdavan.sdk.util.StringUtil;

public class CancelBindAuthFragment extends BaseAuthCodeFragment{

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		// The title follows the mAccount field; any value that isEmail rejects gets the phone
		// title.
		if (StringUtil.isEmail(mAccount)) {
			mTitleLeftTextView.setText(getResString("CancelBindAuthFragment_1"));
		} else {
			mTitleLeftTextView.setText(getResString("CancelBindAuthFragment_2"));
		}
	}

	@Override
	protected BaseResult<?> onSendAuthCode(String account) {
		Downloader download = new Downloader(mContext);
		// An empty account returns null at once, so no request is sent.
		if (TextUtils.isEmpty(account)){
			return null;
		} else {
			// Email codes are sent along with the current platform account. Phone codes need only
			// the number.
			return StringUtil.isEmail(account) ? download.sendEmailWithAccountInfo(EvdavanPlatform.getInstance().getCurrentAccount(mContext),account) : download.sendPhoneCaptcha(account);
		}
	}

	@Override
	protected BaseResult<?> onCheckAuthCode(String account, String authCode) {
		Downloader download = new Downloader(mContext);
		// Only the phone check passes the current account; the email check goes by address and
		// code alone.
		return StringUtil.isEmail(account) ? download.checkEmailCaptchaWithoutLogin(account, authCode): download.checkPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext), account, authCode);
	}

	@Override
	protected void onCheckAuthCodeSuccess(BaseResult<?> result,String account) {
		if(StringUtil.isEmail(account)){
					// No arguments are passed; only the phone path sets the cancel-bind flag.
					switchFragment(BindActivity.TAG_BIND_EMAIL_FRAGMENT, null);
		}else{
					Bundle bundle = new Bundle();
					// This key tells the phone binding screen it was opened from the cancel-bind
					// flow.
					bundle.putBoolean(BindActivity.EXTRA_FROM_CANCEL_BIND, true);
					switchFragment(BindActivity.TAG_BIND_PHONE_FRAGMENT, bundle);
		}
	}

}
