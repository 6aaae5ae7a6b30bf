/*
 * First step of binding a phone number. The input can be prefilled from the device and is checked
 * locally. A background task then asks the server whether the number can be bound and, if it can,
 * sends an SMS code. On success the number goes to BindAuthFragment as its "account". Input text
 * and focus are saved and restored across configuration changes, and whether the user came from
 * the cancel-bind flow is read from the arguments.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.DeviceUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

/**
 * 绑定手机界面
 */
public class BindPhoneFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_bind_account", type = "id")
    private EditText mBindAccountEditText;

    @ViewMapping(str_ID = "lib_confirm", type = "id")
    private Button mConfirmBtn;

    private String mPhoneNumber;
    private boolean mIsFocusAccount;
    /**
     * True when the arguments carry EXTRA_FROM_CANCEL_BIND as true; missing arguments or a missing
     * key leave it false.
     */
    private boolean mIsFromCancelBind;

    @Override
    protected void onInitData() {
         if(getArguments()!=null){
             mIsFromCancelBind = getArguments().getBoolean(BindActivity.EXTRA_FROM_CANCEL_BIND);
         }
    }

    @Override
    protected View onInitView(View view) {
        View rootView = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_bind", "layout"), null);
        ViewMappingUtil.mapView(this, rootView);
        mBindAccountEditText.setHint(getResString("lib_input_phone"));
        // The field is prefilled with the device's phone number only when the user did not arrive
        // from cancel-bind, and it stays editable.
        if (!mIsFromCancelBind ) {
            mBindAccountEditText.setText(DeviceUtil.getPhoneNum(mContext));
        }
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPhoneNumber = mBindAccountEditText.getText().toString().trim();
                // checkPhone runs first, so the network check and the task start only for a number
                // that passes both local checks.
                if (checkPhone(mPhoneNumber) && NetworkUtil.getInstance(mContext).checkNetworkState()) {
                    new SendAuthCodeTask(mContext, mPhoneNumber).execute();
                }
            }
        });

        return rootView;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLeftTextView.setText(getResString("BindAuthFragment_2"));
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // Saves the untrimmed text, or an empty string, which restore then leaves unset.
        if (!TextUtils.isEmpty(mBindAccountEditText.getText().toString())) {
            mPhoneNumber = mBindAccountEditText.getText().toString();
        } else {
            mPhoneNumber = "";
        }
        mIsFocusAccount = mBindAccountEditText.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            mBindAccountEditText.setText(mPhoneNumber);
        }
        if (mIsFocusAccount) {
            mBindAccountEditText.requestFocus();
        }
    }

    // 验证手机合法性
    private boolean checkPhone(String phone) {
        if (StringUtil.isNullOrEmpty(phone)) {
            ToastManager.makeToast(mContext, getResString("BindPhoneFragment_1"));
            return false;
        } else if (!StringUtil.isPhone(phone)) {
            ToastManager.makeToast(mContext, getResString("BindPhoneFragment_2"));
            return false;
        } else {
            return true;
        }
    }

    // 发送验证码
    class SendAuthCodeTask extends BaseResultAsyncTask {
        private String phone;

        public SendAuthCodeTask(Context context, String phone) {
            super(context, getResString("BindPhoneFragment_3"));
            this.phone = phone;
        }

        @Override
        protected BaseResult<?> doInBackground(Object... params) {
            Downloader download = new Downloader(mContext);
            // When the check returns any other code, that result is returned without sending a
            // captcha.
            BaseResult<?> result =  download.checkPhone(phone);
            // 10018：手机号可用于绑定
            if(result.getCode() == 10018){
                result = download.sendPhoneCaptcha(phone);
            }
            return result;
        }

        @Override
        protected void onSuccess(BaseResult<?> result) {
            // Hands the checked number to BindAuthFragment under "account", the same key
            // BindActivity uses for its first fragment.
            Bundle bundle = new Bundle();
            bundle.putString("account", phone);
            switchFragment(BindActivity.TAG_BIND_AUTH_FRAGMENT, bundle);
        }
    }

}
