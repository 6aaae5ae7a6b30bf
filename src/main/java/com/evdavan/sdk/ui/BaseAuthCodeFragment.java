/*
 * Screen for entering a verification code sent to an account, with the actual send and check
 * requests left to subclasses. onInitData reads the account from the "account" argument and, for a
 * phone number, registers an SMS receiver whose listener callback puts the received code into the
 * code field. onInitView inflates the layout, binds the annotated fields, wires the buttons and
 * starts a 60-second resend countdown. Resend and confirm run tasks that call onSendAuthCode and
 * onCheckAuthCode, and a successful check is handed to onCheckAuthCodeSuccess.
 */
package com.evdavan.sdk.ui;

import android.content.IntentFilter;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.common.SMSReceiver;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

public abstract class BaseAuthCodeFragment extends BaseFragment {

    private static final int REFLECT_LAYER = 2;

    @ViewMapping(str_ID = "lib_phonenum_tips", type = "id")
    private TextView mBindAccountTipsTextView;

    @ViewMapping(str_ID = "lib_phonenum", type = "id")
    private TextView mBindAccountTextView;

    @ViewMapping(str_ID = "lib_verification_code", type = "id")
    private EditText mVerifyCodeEditText;

    @ViewMapping(str_ID = "lib_confirm", type = "id")
    private Button mConfirmButton;

    @ViewMapping(str_ID = "lib_again_send", type = "id")
    private Button mSendAgainBtn;
    protected String mAccount;
    private SMSReceiver mSMSReceiver;
    private Handler mHandler = new Handler();

    private Runnable mTimerRunnable = new Runnable() {

        // The count lives in the runnable, so it carries across posts: from 60 it shows 60 down to
        // 0, one second apart (61 ticks), then resets to 60 and re-enables the resend button.
        private int timer = 60;

        @Override
        public void run() {
            if (timer >= 0) {
                mSendAgainBtn.setText(timer + " 秒");
                timer--;
                mHandler.postDelayed(this, 1000);
            } else {
                timer = 60;
                mSendAgainBtn.setEnabled(true);
                mSendAgainBtn.setText("重新发送");
            }
        }

    };

    private SMSReceiver.OnAuthCodeListener mOnAuthCodeListener = new SMSReceiver.OnAuthCodeListener() {

        @Override
        public void getAuthCode(String authCode) {
            mVerifyCodeEditText.setText(authCode);
        }
    };

    @Override
    protected void onInitData() {
        if (getArguments() != null) {
            mAccount = getArguments().getString("account");
        }
        if (StringUtil.isPhone(mAccount)) {
            registerSMSReceiver();
        }
    }

    @Override
    protected View onInitView(View rootView) {
        // The passed rootView is replaced by a freshly inflated layout; ViewMappingUtil fills the
        // annotated fields before initViewDataAndAction uses them, so this order is required.
        rootView = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_verification", "layout"), null);
        ViewMappingUtil.mapView(this, rootView, REFLECT_LAYER);
        initViewDataAndAction();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing pending callbacks stops the countdown touching the button after destruction; a
        // receiver exists to unregister only when the account was a phone number.
        mHandler.removeCallbacks(mTimerRunnable);
        unregisterSMSReceiver();
    }

    private void initViewDataAndAction() {
        if (StringUtil.isEmail(mAccount)) {
            mBindAccountTipsTextView.setText(getResString("lib_send_authcode_tips2"));
        } else {
            mBindAccountTipsTextView.setText(getResString("lib_send_authcode_tips1"));
        }
        // String.format puts the account into the %s inside the font tag, and Html.fromHtml
        // renders it in that colour after the tips text.
        mBindAccountTextView.setText(Html.fromHtml(String.format(getResString("lib_send_authcode_tips") + "<font color = '#d45c51'>%s</font>", mAccount)));
        mBindAccountTipsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        mSendAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing without a network; otherwise it disables resend, restarts the
                // countdown at once with a zero delay and sends a new code.
                if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                    mSendAgainBtn.setEnabled(false);
                    mHandler.postDelayed(mTimerRunnable, 0);
                    new SendAuthCodeTask().execute();
                }
            }
        });
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so a blank or whitespace-only code shows a toast instead of a
                // request.
                if (!StringUtil.isNullOrEmpty(mVerifyCodeEditText.getText().toString().trim())) {
                    if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                        new CheckAuthCodeTask(mVerifyCodeEditText.getText().toString().trim()).execute();
                    }
                } else {
                    ToastManager.makeToast(mContext, "您输入的验证码为空");
                }
            }
        });
        // Starts the countdown as soon as the view is built, with resend disabled until it ends.
        mSendAgainBtn.setEnabled(false);
        mHandler.postDelayed(mTimerRunnable, 0);
    }

    private void registerSMSReceiver() {
        mSMSReceiver = new SMSReceiver(mOnAuthCodeListener);
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(Integer.MAX_VALUE);
        mContext.registerReceiver(mSMSReceiver, filter);
    }

    private void unregisterSMSReceiver() {
        if (mSMSReceiver != null) {
            mContext.unregisterReceiver(mSMSReceiver);
        }
    }

    /**
     * Run from the tasks' doInBackground with the stored account; SendAuthCodeTask keeps the base
     * task's result handling, while CheckAuthCodeTask replaces its success and error handling.
     */
    protected abstract BaseResult<?> onSendAuthCode(String account);

    protected abstract BaseResult<?> onCheckAuthCode(String account, String authCode);

    protected abstract void onCheckAuthCodeSuccess(BaseResult<?> result, String account);

    private class SendAuthCodeTask extends BaseResultAsyncTask {

        public SendAuthCodeTask() {
            super(mContext, "", false);
        }

        @Override
        protected BaseResult<?> doInBackground(Object... args) {
            return onSendAuthCode(mAccount);
        }
    }

    private class CheckAuthCodeTask extends BaseResultAsyncTask {

        private String mAuthCode;

        public CheckAuthCodeTask(String authCode) {
            super(mContext, "正在验证验证码...");
            this.mAuthCode = authCode;
        }

        @Override
        protected BaseResult<?> doInBackground(Object... params) {
            return onCheckAuthCode(mAccount, mAuthCode);
        }

        @Override
        protected void onSuccess(BaseResult<?> result) {
            onCheckAuthCodeSuccess(result, mAccount);
        }

        @Override
        protected void showErrorToast(BaseResult<?> result) {
            ToastManager.makeToast(mContext, "验证失败，请检查验证码！");
        }
    }

}
