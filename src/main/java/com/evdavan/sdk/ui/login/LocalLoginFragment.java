/*
 * Collects an account name and password, rejects empty values and runs a login task when the
 * network check passes. On success it uploads a "login" log, then either opens
 * GameActivateActivity for result with REQUEST_CODE_ACTIVE_GAME when the current account is not
 * active, or requests bind info, calls finishLogin in the isEvdavanLoginUnique case, sets
 * RESULT_OK and goes back. Typed text and focus of both fields are saved before a configuration
 * change and written back afterwards, through the same fields that onInitData fills from the
 * arguments LoginActivity supplies. The forgot-password and register controls both open
 * RegisterActivity, in different modes.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.log.PlatformLog;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

public class LocalLoginFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_account", type = "id")
    private EditText mAccountEditText;
    @ViewMapping(str_ID = "lib_password", type = "id")
    private EditText mPasswordEditText;
    @ViewMapping(str_ID = "lib_forget_password", type = "id")
    private TextView mForgetPwdTextView;
    @ViewMapping(str_ID = "lib_register", type = "id")
    private Button mRegisterButton;
    @ViewMapping(str_ID = "lib_login_button", type = "id")
    private Button mLoginButton;

    /**
     * Shared state: onInitData sets it from the "account" argument,
     * saveDataBeforeConfigurationChanged overwrites it with the typed text, and both
     * restoreDataFromLastConfiguration and initViewDataAndAction write it back into the field.
     */
    private String mAccountName;
    private boolean isFocusAccountName;
    private String mPassword;
    private boolean isFocusPassword;
    private boolean isEvdavanLoginUnique;

    @Override
    protected void saveDataBeforeConfigurationChanged() {

       // An empty field is stored as "", so the restore step skips setText for it instead of
       // writing an empty value.
       if(!TextUtils.isEmpty(mAccountEditText.getText())){
          mAccountName = mAccountEditText.getText().toString();
       }else {
          mAccountName = "";
       }
       isFocusAccountName = mAccountEditText.isFocused();

        if(!TextUtils.isEmpty(mPasswordEditText.getText())){
          mPassword = mPasswordEditText.getText().toString();
       }else{
          mPassword = "";
       }
       isFocusPassword = mPasswordEditText.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {

        if(!TextUtils.isEmpty(mAccountName)){
            mAccountEditText.setText(mAccountName);
        }
        // Focus is requested only after the text has been set, so the restored field ends up both
        // filled and focused.
        if(isFocusAccountName){
            mAccountEditText.requestFocus();
        }
        if(!TextUtils.isEmpty(mPassword)){
            mPasswordEditText.setText(mPassword);
        }
        if(isFocusPassword){
            mPasswordEditText.requestFocus();
        }
    }

    @Override
	protected void onInitData() {
		setIsSameLayoutBetweenLandAndPort(false);
		if(getArguments() != null){
            // LoginActivity puts "account" only for the local and third login tags, and it is null
            // when the caller passed no name; initViewDataAndAction skips a null or empty value.
            mAccountName = getArguments().getString("account");
            isEvdavanLoginUnique = getArguments().getBoolean("isEvdavanLoginUnique");
        }
	}
    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // True is passed whatever the argument, so the title is always shown before its left text
        // is set.
        super.onInitTitle(true);
        mTitleLeftTextView.setText(getResString("LocalLoginFragment_1"));
    }
	@Override
	protected View onInitView(View rootView) {
	    View layout = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_local_login", "layout"), null);
	    ViewMappingUtil.mapView(this,layout);
	    initViewDataAndAction();
        return layout;
	}
    @Override
    public void onBackPressed() {
        // The base back handling runs first; only in the unique-login mode is the platform also
        // hidden.
        super.onBackPressed();
        if(isEvdavanLoginUnique){
            EvdavanPlatform.getInstance().platformHidden(mContext);
        }
    }

    private void initViewDataAndAction(){
        // Pre-fills from either the argument or text saved before a configuration change,
        // whichever set mAccountName last.
        if(!TextUtils.isEmpty(mAccountName)){
            mAccountEditText.setText(mAccountName);
        }
       mForgetPwdTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.show(mContext, RegisterActivity.TYPE_FORGOT_PASSWORD);
            }
        });

        mRegisterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.show(mContext, RegisterActivity.TYPE_REGISTER);
            }
        });

        mLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = mAccountEditText.getText().toString().trim();
                String password = mPasswordEditText.getText().toString().trim();
                // Both trimmed values must be non-empty; otherwise a toast is shown and no request
                // is made.
                if(TextUtils.isEmpty(username)
                           || TextUtils.isEmpty(password)) {
                    ToastManager.makeToast(mContext,getResString("LocalLoginFragment_2"));
                }else {
                    // When checkNetworkState returns false, no task is started from this click.
                    if(NetworkUtil.getInstance(mContext).checkNetworkState()){
                        LoginTask loginTask = new LoginTask(mContext, username, password);
                        loginTask.execute();
                    }
                }
            }
        });
    }

    private class LoginTask extends BaseResultAsyncTask {
        private String mUsername;
        private String mPassword;

        public LoginTask(Context context, String username, String password) {
            // The progress message comes from resources; the username and password held here are
            // the trimmed values read at click time.
            super(context,getResString("LocalLoginFragment_3"));
            this.mUsername = username;
            this.mPassword = password;
        }

        @Override
        protected BaseResult doInBackground(Object... params) {
            return LoginManager.getInstance().login(mContext, mUsername, mPassword);
        }

        @Override
        protected void onSuccess(BaseResult result) {
            PlatformLog.getInstance().uploadOperatorLog(mContext, "login");
            // In the inactive branch no result is set and goBack is not called;
            // LoginActivity.onActivityResult later receives the activation result under
            // REQUEST_CODE_ACTIVE_GAME.
            if(!(mCorePlatform.getCurrentAccount(mContext).getActiveState())){
                Intent intent = new Intent(mContext,GameActivateActivity.class);
                getActivity().startActivityForResult(intent, Constant.REQUEST_CODE_ACTIVE_GAME);
            }else {
                //sync the data
                mCorePlatform.getBindInfo(mContext);

                if (isEvdavanLoginUnique) {
                    EvdavanPlatform.getInstance().finishLogin(mContext, 1);
                }
                // The result is set before goBack so the activity that started LoginActivity for
                // result sees RESULT_OK.
                getActivity().setResult(Activity.RESULT_OK);
                goBack();
            }
        }
    }

   
}
