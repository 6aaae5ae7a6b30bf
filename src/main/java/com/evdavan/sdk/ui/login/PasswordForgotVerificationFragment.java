/*
 * Identity check for the forgot-password flow, filling in the send, check and success hooks of
 * BaseAuthCodeFragment; a checked account is passed on to the reset-password fragment.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;
import com.evdavan.sdk.util.StringUtil;

/**
 * 忘记密码：验证身份
 */
public class PasswordForgotVerificationFragment extends BaseAuthCodeFragment {

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		mTitleLeftTextView.setText(getResString("PasswordForgotVerificationFragment_1"));
	}
	
	@Override
	protected BaseResult onCheckAuthCode(String account, String authCode) {
		Downloader download = new Downloader(mContext);
		// StringUtil.isEmail picks the email captcha check; anything else is checked as a phone
		// code.
		return StringUtil.isEmail(account) 
				? download.checkEmailCaptchaWithoutLogin(account, authCode) 
						: download.checkPhoneAuthCode(account, authCode);
	}

	@Override
	protected void onCheckAuthCodeSuccess(BaseResult result, String account) {
		Bundle bundle = new Bundle();
		// The "account" key is the one PasswordForgotResetPasswordFragment reads in onInitData.
		bundle.putString("account", account);
		switchFragment(RegisterActivity.TAG_PASSWORD_FORGOT_RESET_PASSWORD_FRAGMENT, bundle);
	}
	
	@Override
	protected BaseResult<?> onSendAuthCode(String account) {
		Downloader download = new Downloader(mContext);
		// An empty account returns null without any request; otherwise a plain "@" test, not
		// StringUtil.isEmail, chooses email or phone sending.
		if (TextUtils.isEmpty(account)) {
			return null;
		} else if (account.contains("@")) {
			return download.sendEmailCaptchaWithoutLogin(account);
		} else {
			return download.sendPhoneCaptcha(account);
		}
	}

}
