/*
 * Verification-code step for upgrading a temporary account. It sends a code to the phone number or
 * e-mail address the user typed, checks that code, and on success moves to the set-user-info
 * screen. The fragment type and update type arrive in the arguments and choose the title. Both are
 * then passed on unchanged to the next screen, together with the account string.
 */
package com.evdavan.sdk.ui.home;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;
import com.evdavan.sdk.ui.login.RegisterActivity;
import com.evdavan.sdk.util.StringUtil;

/**
 * 升级临时账号验证码界面的Fragment
 */
public class TempAccountUpdateAuthFragment extends BaseAuthCodeFragment {
    private int mFragmentType;
    private int mUpdateType;

    @Override
    protected void onInitData() {
        super.onInitData();

        // Without arguments, both fields keep their default value of 0.
        if(getArguments() != null) {
            mFragmentType = getArguments().getInt(RegisterActivity.EXTRA_FRAGMENT_TYPE);
            mUpdateType = getArguments().getInt(Constant.EXTRA_UPDATE_TEMP_ACCOUNT_TYPE);
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Ignores the caller's flag and always shows the title. An update type that matches
        // neither case leaves the title text unchanged.
        super.onInitTitle(true);
        // 1: bind phone, 2: bind e-mail
        switch (mUpdateType) {
            case Constant.UPDATE_THROUGH_PHONE:
                mTitleLeftTextView.setText(getResString("RegisterVerificationFragment_3"));
                break;
            case Constant.UPDATE_THROUGH_EMAIL:
                mTitleLeftTextView.setText(getResString("RegisterVerificationFragment_2"));
                break;
        }
    }

    @Override
    protected BaseResult<?> onSendAuthCode(String account) {
        Downloader download = new Downloader(mContext);
        // Empty input returns null without making a request. Any non-empty value that is not an
        // e-mail address is sent as a phone number, with the current account attached.
        if (TextUtils.isEmpty(account))
            return null;
        else if (StringUtil.isEmail(account))
            return download.sendEmailWithAccountInfo(mCorePlatform.getCurrentAccount(mContext), account);
        else
            return download.sendPhoneNumberWithAccountInfo(mCorePlatform.getCurrentAccount(mContext), account);
    }

    @Override
    protected BaseResult<?> onCheckAuthCode(String account, String code) {
        Downloader download = new Downloader(mContext);
        // The e-mail check uses a call that takes no account, while the phone check also sends the
        // current account.
        return StringUtil.isEmail(account) ?
                download.checkEmailCaptchaWithoutLogin(account, code) :
                download.checkPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext), account, code);
    }

    @Override
    protected void onCheckAuthCodeSuccess(BaseResult<?> result, String account) {
        // Forwards the typed account and both type values, so the set-user-info screen continues
        // the same upgrade mode.
        Bundle bundle = new Bundle();
        bundle.putString(Constant.EXTRA_ACCOUNT, account);
        bundle.putInt(RegisterActivity.EXTRA_FRAGMENT_TYPE, mFragmentType);
        bundle.putInt(Constant.EXTRA_UPDATE_TEMP_ACCOUNT_TYPE, mUpdateType);

        switchFragment(RegisterActivity.TAG_SET_USER_INFO_FRAGMENT, bundle);
    }
}
