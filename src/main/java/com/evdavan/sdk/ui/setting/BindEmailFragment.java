/*
 * First step of binding an email. The typed address is checked locally, then a background task
 * asks the server whether the name is free and, if it is, mails the code with the current
 * account's info. On success the address is handed to BindAuthFragment through the fragment
 * switching. The save and restore hooks keep the input's text and focus in fields across
 * configuration changes.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

/**
 * 绑定邮箱界面
 */
public class BindEmailFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_bind_account", type = "id")
    private EditText mBindAccountEditText;

    @ViewMapping(str_ID = "lib_confirm", type = "id")
    private Button mConfirmBtn;

    /**
     * Holds the trimmed address when confirm is pressed, and the raw input text across a
     * configuration change.
     */
    private String mEmail;
    private boolean mIsFocusAccount;

    @Override
    protected View onInitView(View view) {
        View rootView = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_bind", "layout"), null);
        ViewMappingUtil.mapView(this, rootView);
        mBindAccountEditText.setHint(getResString("lib_input_email"));
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mEmail = mBindAccountEditText.getText().toString().trim();
                // The network check runs only after the address passes checkEmail, because &&
                // stops at the first false.
                if (checkEmail(mEmail) && NetworkUtil.getInstance(mContext).checkNetworkState()) {
                    new SendAuthCodeTask(mContext, mEmail).execute();
                }
            }
        });

        return rootView;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLeftTextView.setText(getResString("BindAuthFragment_1"));
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // Empty input is saved as an empty string, which restoreDataFromLastConfiguration then
        // skips instead of setting.
        if (!TextUtils.isEmpty(mBindAccountEditText.getText().toString())) {
            mEmail = mBindAccountEditText.getText().toString();
        } else {
            mEmail = "";
        }
        mIsFocusAccount = mBindAccountEditText.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(mEmail)) {
            mBindAccountEditText.setText(mEmail);
        }
        if (mIsFocusAccount) {
            mBindAccountEditText.requestFocus();
        }
    }

    // 验证邮箱合法性
    private boolean checkEmail(String email) {
        if (StringUtil.isNullOrEmpty(email)) {
            ToastManager.makeToast(mContext, getResString("BindEmailFragment_1"));
            return false;
        } else if (!StringUtil.isEmail(email)) {
            ToastManager.makeToast(mContext, getResString("BindEmailFragment_2"));
            return false;
        } else {
            return true;
        }
    }

    // 发送验证码
    class SendAuthCodeTask extends BaseResultAsyncTask {
        private String email;

        public SendAuthCodeTask(Context context, String email) {
            super(context, getResString("BindEmailFragment_3"));
            this.email = email;
        }

        @Override
        protected BaseResult<?> doInBackground(Object... params) {
            Downloader download = new Downloader(mContext);
            // Any code other than 0 from the name check is returned as is, so no email is sent and
            // that result goes back to the task.
            BaseResult<?> result = download.checkAccountName(email);
            if(result.getCode()==0){//账号检测可用
                result = download.sendEmailWithAccountInfo(EvdavanPlatform.getInstance().getCurrentAccount(mContext), email);
            }
            return result;
        }

        @Override
        protected void onSuccess(BaseResult<?> result) {
            // The same address that was checked and mailed is passed on under "account".
            Bundle bundle = new Bundle();
            bundle.putString("account", email);
            switchFragment(BindActivity.TAG_BIND_AUTH_FRAGMENT, bundle);
        }

    }

}
