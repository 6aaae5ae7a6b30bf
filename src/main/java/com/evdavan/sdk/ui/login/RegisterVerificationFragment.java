/*
 * Code-entry step of the register and temporary-account-upgrade flows, filling in the
 * BaseAuthCodeFragment hooks. It reads the flow type and upgrade type from its arguments and
 * titles itself from them. After a successful check it forwards the account and both types to
 * SetUserInfoFragment.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;

import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;

/**
 * 注册：填写验证码
 */
public class RegisterVerificationFragment extends BaseAuthCodeFragment {

	private int mFragmentType;
	private int mUpdateType;

	@Override
	protected void onInitData() {
		super.onInitData();
		// Without arguments both types stay 0, which is TYPE_REGISTER.
		if (getArguments() != null) {
			mFragmentType = getArguments().getInt(RegisterActivity.EXTRA_FRAGMENT_TYPE);
			mUpdateType = getArguments().getInt("update_temp_account_type");
		}
	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		// Only the register and upgrade flows get a title here. The forgot-password type, or an
		// upgrade type other than phone or email, leaves the title text as the base class set it.
		switch (mFragmentType) {
		case RegisterActivity.TYPE_REGISTER:
			mTitleLeftTextView.setText(getResString("RegisterVerificationFragment_1"));
			break;
		case RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE:
			switch(mUpdateType) {
			case Constant.UPDATE_THROUGH_PHONE:
				mTitleLeftTextView.setText(getResString("RegisterVerificationFragment_3"));
				break;
			case Constant.UPDATE_THROUGH_EMAIL:
				mTitleLeftTextView.setText(getResString("RegisterVerificationFragment_2"));
				break;
			}
			break;
		}
	}

	@Override
	protected BaseResult onCheckAuthCode(String account, String authCode) {
		Downloader download = new Downloader(mContext);
		// The check always goes through the phone auth-code request, whatever the account looks
		// like.
		return download.checkPhoneAuthCode(account, authCode);
	}

	@Override
	protected void onCheckAuthCodeSuccess(BaseResult result, String account) {
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		bundle.putInt(RegisterActivity.EXTRA_FRAGMENT_TYPE, mFragmentType);
		bundle.putInt("update_temp_account_type", mUpdateType);
		switchFragment(RegisterActivity.TAG_SET_USER_INFO_FRAGMENT, bundle);
	}

	@Override
	protected BaseResult onSendAuthCode(String account) {
		Downloader download = new Downloader(mContext);
		// Sending delegates to Downloader.checkAccountName with the account.
		return download.checkAccountName(account);
	}

}
