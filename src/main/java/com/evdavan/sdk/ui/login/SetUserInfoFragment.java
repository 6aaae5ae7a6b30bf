/*
 * Collects a nickname and password for the account passed in the fragment arguments, checks them,
 * and sends them in a background task. The fragment type from the arguments decides what happens
 * downstream: the title, the loading-dialog text, whether the task registers a new account or
 * updates the current one, and what follows success. On success the account is stored through
 * AccountManager. The hosting activity is then finished with a result code, or, for a fresh
 * registration that is not yet active, an activation screen is opened. Field text and focus
 * survive configuration changes through the save and restore hooks.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.log.PlatformLog;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.io.UnsupportedEncodingException;

public class SetUserInfoFragment extends BaseFragment {
    @ViewMapping(str_ID = "lib_account", type = "id")
    private TextView mAccountTextView;

    @ViewMapping(str_ID = "lib_name", type = "id")
    private EditText mNameEditText;

    @ViewMapping(str_ID = "lib_password", type = "id")
    private EditText mPwdEditText;

    @ViewMapping(str_ID = "lib_confirm", type = "id")
    private Button mConfirmButton;

    /**
     * Account string from the arguments. It is shown highlighted, and in update mode it becomes
     * the user name and also the email or phone when it matches that format.
     */
    private String mAccount;
    /**
     * mNickName and mPwd hold the field text between saveDataBeforeConfigurationChanged and
     * restoreDataFromLastConfiguration. FinishTask declares its own mNickName, which hides this
     * one inside the task.
     */
    private String mNickName;
    private String mPwd;
    private String mPwdAgain;
    private boolean isFocusNickName, isFocusPwd, isFocusPwdAgain;
    /**
     * One of the RegisterActivity type constants; it selects the title, the dialog text, the
     * request and the success handling. mUpdateType only matters for the title in update mode.
     */
    private int mFragmentType;
    private int mUpdateType;
    /**
     * Loading-dialog text for FinishTask, set in initViewDataAndAction; it stays null for an
     * unknown fragment type.
     */
    private String mDialogTips;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // An empty field is saved as "", which the restore step treats as nothing to put back, so
        // the field keeps whatever it already shows.
        if (!TextUtils.isEmpty(mNameEditText.getText().toString())) {
            mNickName = mNameEditText.getText().toString();
        } else {
            mNickName = "";
        }
        isFocusNickName = mNameEditText.isFocused();

        if (!TextUtils.isEmpty(mPwdEditText.getText().toString())) {
            mPwd = mPwdEditText.getText().toString();
        } else {
            mPwd = "";
        }
        isFocusPwd = mPwdEditText.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(mNickName)) {
            mNameEditText.setText(mNickName);
        }
        if (isFocusNickName) {
            mNameEditText.requestFocus();
        }
        if (!TextUtils.isEmpty(mPwd)) {
            mPwdEditText.setText(mPwd);
        }
        if (isFocusPwd) {
            mPwdEditText.requestFocus();
        }
    }

    @Override
    protected void onInitData() {

        // Arguments are expected here: without them mAccount stays null while
        // initViewDataAndAction reads its length, and both type fields stay 0.
        if (getArguments() != null) {
            mAccount = getArguments().getString("account");
            mFragmentType = getArguments().getInt(RegisterActivity.EXTRA_FRAGMENT_TYPE);
            mUpdateType = getArguments().getInt("update_temp_account_type");
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // The isShowTitle argument is ignored and true is passed, so this screen shows a title bar
        // whatever the caller asks.
        super.onInitTitle(true);
        switch (mFragmentType) {
            case RegisterActivity.TYPE_REGISTER:
                mTitleLeftTextView.setText(getResString("SetUserInfoFragment_1"));
                break;
            case RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE:
                // In update mode only the phone and email update types set a title text; any other
                // value leaves the title text untouched here.
                switch (mUpdateType) {
                    case Constant.UPDATE_THROUGH_PHONE:
                        mTitleLeftTextView.setText(getResString("SetUserInfoFragment_3"));
                        break;
                    case Constant.UPDATE_THROUGH_EMAIL:
                        mTitleLeftTextView.setText(getResString("SetUserInfoFragment_2"));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected View onInitView(View rootView) {
        View layout = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_set_user_info", "layout"), null);
        ViewMappingUtil.mapView(this, layout);
        initViewDataAndAction();
        return layout;
    }

    private void initViewDataAndAction() {
        // Builds prefix, then an optional email or phone label, then the account, then a suffix,
        // and colours just the account red. indexOf finds the first occurrence, so the span is
        // right only while the text before the account does not already contain it. Example: with
        // 12 characters before an 11-character account, start is 12 and end is 23.
        StringBuilder stringBuilder = new StringBuilder(getResString("SetUserInfoFragment_4"));
        if (StringUtil.isEmail(mAccount)) {
            stringBuilder.append(getResString("SetUserInfoFragment_5"));
        } else if (StringUtil.isPhone(mAccount)) {
            stringBuilder.append(getResString("SetUserInfoFragment_6"));
        }
        stringBuilder.append(mAccount).append(getResString("SetUserInfoFragment_7"));
        int start = stringBuilder.indexOf(mAccount);
        int end = start + mAccount.length();
        SpannableStringBuilder spannable = new SpannableStringBuilder(stringBuilder);
        spannable.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAccountTextView.setText(spannable);

        switch (mFragmentType) {
            case RegisterActivity.TYPE_REGISTER:
                mDialogTips = getResString("SetUserInfoFragment_9");
                break;
            case RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE:
                mDialogTips = getResString("SetUserInfoFragment_8");
                break;
            default:
                break;
        }


        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed before validation and sending, so surrounding spaces
                // neither count towards the length limits nor reach the server.
                String name = mNameEditText.getText().toString().trim();
                String password = mPwdEditText.getText().toString().trim();
                // The request runs only after local validation passes and the network check
                // returns true; otherwise nothing is sent.
                if (checkUserInfo(name, password)) {
                    if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                        new FinishTask(name, password).execute();
                    }
                }
            }
        });
    }

    /**
     * Returns true only when both values are non-empty and their GBK byte lengths are in range:
     * nickname 4 to 16 bytes, password 6 to 16, both ends inclusive. GBK stores ASCII characters
     * in one byte and Chinese characters in two, so "abc" (3 bytes) is rejected while two Chinese
     * characters (4 bytes) pass. Only the first failing check shows a toast.
     */
    private boolean checkUserInfo(String name, String pwd) {
        boolean check = false;
        if (!StringUtil.isNullOrEmpty(name) && !StringUtil.isNullOrEmpty(pwd)) {
            try {
                if (name.getBytes("GBK").length < 4
                        || name.getBytes("GBK").length > 16) {
                    ToastManager.makeToast(mContext, getResString("SetUserInfoFragment_11"));
                } else if (pwd.getBytes("GBK").length < 6
                        || pwd.getBytes("GBK").length > 16) {
                    ToastManager.makeToast(mContext, getResString("SetUserInfoFragment_13"));
                } else {
                    check = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Without the GBK charset the lengths cannot be checked, so the input is accepted
                check = true;
            }
        } else {
            ToastManager.makeToast(mContext, getResString("SetUserInfoFragment_10"));
        }
        return check;
    }

    /**
     * Sends the trimmed values captured at click time; its mNickName and mPassword hide the
     * fragment fields of the same names. It reads mDialogTips, mFragmentType and mAccount from the
     * fragment.
     */
    private class FinishTask extends BaseResultAsyncTask {
        private String mNickName;
        private String mPassword;

        public FinishTask(String nickName, String password) {
            super(mContext, mDialogTips);
            mNickName = nickName;
            mPassword = password;
        }

        @Override
        protected BaseResult doInBackground(Object... params) {
            // Stays null for an unknown fragment type, and that null is what the task returns.
            BaseResult baseResult = null;
            Downloader download = new Downloader(mContext);
            switch (mFragmentType) {
                case RegisterActivity.TYPE_REGISTER: {
                    // The raw response is parsed twice: once for the result code and, when the
                    // code is 0, again for the logged-in account. That account is marked platform
                    // 0 and stored.
                    String content = download.register(mAccount, mNickName, mPassword);
                    baseResult = JsonHelper.getBaseResult(content);
                    if (baseResult.getCode() == 0) {
                        Account account = JsonHelper.getLoginAccount(content);
                        account.setPlatform((short) 0);
                        AccountManager.getInstance().updateAccount(mContext, account);
                    }
                }
                break;
                case RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE: {
                    // The current account is edited in place to carry the new user name and
                    // nickname; email or phone is set only when mAccount matches that format. It
                    // is written through AccountManager only after the server returns code 0.
                    Account account = mCorePlatform.getCurrentAccount(mContext);
                    account.setUserName(mAccount);
                    account.setNick(mNickName);
                    account.setPlatform((short) 0);
                    if (StringUtil.isEmail(mAccount)) {
                        account.setEmail(mAccount);
                    }
                    if (StringUtil.isPhone(mAccount)) {
                        account.setPhone(mAccount);
                    }
                    baseResult = download.updateUserInfo(account, mPassword);
                    if (baseResult.getCode() == 0) {
                        AccountManager.getInstance().updateAccount(mContext, account);
                    }
                }
                break;
                default:
                    break;
            }
            return baseResult;
        }


        @Override
        protected void onSuccess(BaseResult result) {
            switch (mFragmentType) {
                case RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE:
                    mCorePlatform.setForumCookieInvalid(mContext);
                    getActivity().setResult(Activity.RESULT_FIRST_USER);
                    getActivity().finish();
                    break;
                case RegisterActivity.TYPE_REGISTER:
                    // A newly registered account that is not active yet opens GameActivateActivity
                    // for a result under REQUEST_CODE_ACTIVE_GAME instead of finishing. An active
                    // one logs a "reg" operation, requests bind info and finishes with RESULT_OK.
                    if (!mCorePlatform.getCurrentAccount(mContext).getActiveState()) {
                        Intent intent = new Intent(mContext, GameActivateActivity.class);
                        getActivity().startActivityForResult(intent, Constant.REQUEST_CODE_ACTIVE_GAME);
                    } else {
                        PlatformLog.getInstance().uploadOperatorLog(mContext, "reg");
                        mCorePlatform.getBindInfo(mContext);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    break;
                default:
                    break;
            }

        }

    }

}
