/*
 * Takes an email address or phone number and runs one of three flows, chosen by the fragment type
 * in the arguments: registration, forgotten password, or binding to a temporary account.
 * onInitData reads the fragment type and the update type, and these drive the title, the prefilled
 * text and the hint. The confirm button checks the trimmed input, then starts CheckAccountTask for
 * registration or binding, or SendAccountTask for a forgotten password. Each task does its network
 * calls in the background and then switches fragments with a bundle holding the account. Entered
 * text and focus survive configuration changes through the save and restore hooks.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.DeviceUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

/**
 * 发送邮箱或手机验证码
 * <p/>
 * 1、用邮箱或手机注册； 2、通过邮箱或手机设置密码   ；3、绑定用于找回密码的邮箱或手机时，也要用同样的功能
 *
 */
public class SendEmailOrPhoneFragment extends BaseFragment {

    /**
     * Local codes that only tell SendAccountTask which captcha sender to call.
     */
    private static final int TYPE_EMAIL = 0; // 邮箱
    private static final int TYPE_PHONE = 1; // 手机

    /**
     * isFocusAccount and mAccount hold the edit box's focus and text between
     * saveDataBeforeConfigurationChanged and restoreDataFromLastConfiguration.
     */
    private boolean isFocusAccount;
    private String mAccount;
    @ViewMapping(str_ID = "lib_account", type = "id")
    private EditText mAccountEditText;
    @ViewMapping(str_ID = "lib_confirm", type = "id")
    private Button mConfirmButton;

    // 0：注册，1：找回密码，2：临时账号绑定邮箱或手机
    private int mFragmentType;
    // 1：绑定手机，2：绑定邮箱
    private int mUpdateType;

    /**
     * Checks the entered name with the server. When a temporary account binds an email and the
     * check returns code 0, the result is replaced by that of sending the account-info email, so
     * onSuccess depends on both calls.
     */
    private class CheckAccountTask extends BaseResultAsyncTask {

        private String mContent;

        public CheckAccountTask(String content) {
            super(mContext, getResString("SendEmailOrPhoneFragment_9"));
            mContent = content;
        }

        @Override
        protected BaseResult doInBackground(Object... params) {
            Downloader download = new Downloader(mContext);
            BaseResult result = download.checkAccountName(mContent);
            if (mFragmentType == RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE
                    && StringUtil.isEmail(mContent)) {
                // 临时账号绑定邮箱时发送账户信息邮件
                if (result.getCode() == 0) {
                    result = download.sendEmailWithAccountInfo(
                            mCorePlatform.getCurrentAccount(mContext), mContent);
                }
            }
            return result;
        }

        @Override
        protected void onSuccess(BaseResult result) {
            // Passes the entered value and both type values on to the next fragment.
            Bundle bundle = new Bundle();
            bundle.putString("account", mContent);
            bundle.putInt(RegisterActivity.EXTRA_FRAGMENT_TYPE, mFragmentType);
            bundle.putInt("update_temp_account_type", mUpdateType);
            // In registration an email goes straight to the user-info screen and a phone number to
            // the verification screen; temporary-account binding goes to the auth screen; other
            // types switch nothing.
            switch (mFragmentType) {
                case RegisterActivity.TYPE_REGISTER:
                    if (StringUtil.isEmail(mContent)) {
                        switchFragment(RegisterActivity.TAG_SET_USER_INFO_FRAGMENT, bundle);
                    } else {
                        switchFragment(RegisterActivity.TAG_REGISTER_VERIFICATION_FRAGMENT, bundle);
                    }
                    break;
                case RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE:
                    switchFragment(RegisterActivity.TAG_TEMP_ACCOUNT_UPDATE_AUTH_FRAGMENT, bundle);
                    break;
            }
        }
    }

    /**
     * Checks the name first. Code 10008 leads to an email or phone captcha, depending on mType.
     * Code 0 becomes code 1 with a type-specific message. Any other code is returned unchanged.
     * Example: an email whose check returns 0 comes back as code 1 with message
     * SendEmailOrPhoneFragment_11.
     */
    private class SendAccountTask extends BaseResultAsyncTask {

        private String mContent;
        private int mType;

        public SendAccountTask(String content, int type) {
            super(mContext, getResString("SendEmailOrPhoneFragment_10"));
            mContent = content;
            mType = type;
        }

        @Override
        protected BaseResult doInBackground(Object... params) {
            Downloader download = new Downloader(mContext);
            BaseResult result = download.checkAccountName(mContent);
            if (result.getCode() == 10008) {
                switch (mType) {
                    case TYPE_EMAIL:
                        result = download.sendEmailCaptchaWithoutLogin(mContent);
                        break;
                    case TYPE_PHONE:
                        result = download.sendPhoneCaptcha(mContent);
                        break;
                }
            } else if (result.getCode() == 0) {
                result.setCode(1);
                switch (mType) {
                    case TYPE_EMAIL:
                        result.setMsg(getResString("SendEmailOrPhoneFragment_11"));
                        break;
                    case TYPE_PHONE:
                        result.setMsg(getResString("SendEmailOrPhoneFragment_12"));
                        break;
                }
            }
            return result;
        }

        @Override
        protected void onSuccess(BaseResult result) {
            Bundle bundle = new Bundle();
            // Only the account string is passed here, not the type values.
            bundle.putString("account", mContent);
            switchFragment(RegisterActivity.TAG_PASSWORD_FORGOT_VERIFICATION_FRAGMENT, bundle);
        }
    }


    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // Empty text is stored as "", so the restore step skips setText.
        if (!TextUtils.isEmpty(mAccountEditText.getText().toString())) {
            mAccount = mAccountEditText.getText().toString();
        } else {
            mAccount = "";
        }
        isFocusAccount = mAccountEditText.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(mAccount)) {
            mAccountEditText.setText(mAccount);
        }
        if (isFocusAccount) {
            mAccountEditText.requestFocus();
        }
    }

    @Override
    protected void onInitData() {
        // Without arguments both types keep Java's default of 0.
        if (getArguments() != null) {
            mFragmentType = getArguments().getInt(RegisterActivity.EXTRA_FRAGMENT_TYPE);
            mUpdateType = getArguments().getInt("update_temp_account_type");
        }

    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Always passes true, whatever isShowTitle holds.
        super.onInitTitle(true);
        switch (mFragmentType) {
            case RegisterActivity.TYPE_REGISTER:
                mTitleLeftTextView.setText(getResString("SendEmailOrPhoneFragment_1"));
                break;
            case RegisterActivity.TYPE_FORGOT_PASSWORD:
                mTitleLeftTextView.setText(getResString("SendEmailOrPhoneFragment_2"));
                break;
            case RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE:
                // The title depends on the update type; any other value leaves it unset.
                switch (mUpdateType) {
                    case Constant.UPDATE_THROUGH_PHONE:
                        mTitleLeftTextView.setText(getResString("SendEmailOrPhoneFragment_4"));
                        break;
                    case Constant.UPDATE_THROUGH_EMAIL:
                        mTitleLeftTextView.setText(getResString("SendEmailOrPhoneFragment_3"));
                        break;
                }
                break;
        }
    }

    @Override
    protected View onInitView(View rootView) {
        View layout = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_send_email_or_phone", "layout"), null);
        ViewMappingUtil.mapView(this, layout);
        initViewDataAndAction();
        return layout;
    }

    private void initViewDataAndAction() {
        switch (mFragmentType) {
            case RegisterActivity.TYPE_REGISTER:
                // Registration starts with the device phone number from DeviceUtil filled in.
                mAccountEditText.setText(DeviceUtil.getPhoneNum(mContext));
                break;
            case RegisterActivity.TYPE_FORGOT_PASSWORD:
                mAccountEditText.setHint(getResString("SendEmailOrPhoneFragment_forget_pwd_hint"));
                break;
            case RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE:
                switch (mUpdateType) {
                    case Constant.UPDATE_THROUGH_PHONE:
                        mAccountEditText.setText(DeviceUtil.getPhoneNum(mContext));
                        mAccountEditText.setHint(getResString("SendEmailOrPhoneFragment_6"));
                        break;
                    case Constant.UPDATE_THROUGH_EMAIL:
                        mAccountEditText.setHint(getResString("SendEmailOrPhoneFragment_5"));
                        break;
                }
                break;
        }
        mConfirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The trimmed text is what gets validated and then sent to the tasks.
                String content = mAccountEditText.getText().toString().trim();
                if (checkContent(content)) {
                    if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                        switch (mFragmentType) {
                            case RegisterActivity.TYPE_REGISTER:
                            case RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE:
                                new CheckAccountTask(content).execute();
                                break;
                            case RegisterActivity.TYPE_FORGOT_PASSWORD:
                                // checkContent has already ensured the text is an email or a phone
                                // number; email is tested first.
                                if (StringUtil.isEmail(content)) {
                                    new SendAccountTask(content, TYPE_EMAIL).execute();
                                } else if (StringUtil.isPhone(content)) {
                                    new SendAccountTask(content, TYPE_PHONE).execute();
                                }
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a single toast and returns false for empty input, or for input that is neither an
     * email nor a phone number.
     */
    private boolean checkContent(String content) {
        boolean result = true;
        if (TextUtils.isEmpty(content)) {
            ToastManager.makeToast(mContext, getResString("SendEmailOrPhoneFragment_7"));
            result = false;
        } else if (!StringUtil.isEmail(content) && !StringUtil.isPhone(content)) {
            ToastManager.makeToast(mContext, getResString("SendEmailOrPhoneFragment_8"));
            result = false;
        }
        return result;
    }
}
