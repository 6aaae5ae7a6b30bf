/*
 * Resets a forgotten password for an account handed in through the "account" argument, which the
 * verification step sets. The confirm button trims and validates both inputs, copies the agreed
 * password into mPassword and, if the network check passes, runs ResetPasswordTask, which reads
 * mAccount and mPassword off the UI thread. A zero result code stores the returned account through
 * AccountManager, after which onSuccess either opens game activation or closes the activity with
 * RESULT_OK. Typed text and focus survive configuration changes through the save and restore
 * hooks, which share the mNewPwd, mCheckNewPwd and focus fields.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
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

/**
 * 忘记密码时重置密码的Fragment
 */
public class PasswordForgotResetPasswordFragment extends BaseFragment {

	@ViewMapping(str_ID = "lib_new_pwd", type = "id")
	private EditText mNewPwdEditText;
	@ViewMapping(str_ID = "lib_check_pwd", type = "id")
	private EditText mCheckNewPwdEditText;
	@ViewMapping(str_ID = "lib_confirm", type = "id")
	private Button mConfirmButton;

	private TextView mTip;
	
	/**
	 * Account name from the arguments; it decides whether the email or the phone reset request is
	 * sent.
	 */
	private String mAccount;
	/**
	 * Validated password, set just before the task starts; the background task reads it from here.
	 */
	private String mPassword;
	private String mNewPwd;
	private String mCheckNewPwd;
	private boolean isFocusNewPwd;
	private boolean isFocusCheckNewPwd;
	
	/**
	 * Captures both inputs and which one had focus so restoreDataFromLastConfiguration can put
	 * them back; empty input is stored as "" so a value from an earlier save is not restored
	 * later.
	 */
	@Override
	protected void saveDataBeforeConfigurationChanged() {
		super.saveDataBeforeConfigurationChanged();
		if(!TextUtils.isEmpty(mNewPwdEditText.getText().toString())){
			mNewPwd = mNewPwdEditText.getText().toString();
		}else{
			mNewPwd = "";
		}
		isFocusNewPwd = mNewPwdEditText.isFocused();
		if(!TextUtils.isEmpty(mCheckNewPwdEditText.getText().toString())){
			mCheckNewPwd = mCheckNewPwdEditText.getText().toString();
		}else{
			mCheckNewPwd = "";
		}
		isFocusCheckNewPwd = mCheckNewPwdEditText.isFocused();
	}

	/**
	 * Text is written back only when non-empty; focus is requested in order, so the confirmation
	 * field ends up focused if both flags are set.
	 */
	@Override
	protected void restoreDataFromLastConfiguration() {
		super.restoreDataFromLastConfiguration();
		if(!TextUtils.isEmpty(mNewPwd)){
			mNewPwdEditText.setText(mNewPwd);
		}
		if(isFocusNewPwd){
			mNewPwdEditText.requestFocus();
		}
		if(!TextUtils.isEmpty(mCheckNewPwd)){
			mCheckNewPwdEditText.setText(mCheckNewPwd);
		}
		if(isFocusCheckNewPwd){
			mCheckNewPwdEditText.requestFocus();
		}
	}

	@Override
	protected void onInitData() {
		if(getArguments() != null){
			mAccount = getArguments().getString("account");
		}
	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		
		mTitleLeftTextView.setText(getResString("PasswordForgotResetPasswordFragment_1"));
	}

	@Override
	protected View onInitView(View rootView) {
		rootView = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_reset_password", "layout"), null);
		ViewMappingUtil.mapView(this, rootView);
		initViewDataAndAction();
		return rootView;
	}
	
	private void initViewDataAndAction(){
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newPwd = mNewPwdEditText.getText().toString().trim();
				String checkNewPwd = mCheckNewPwdEditText.getText().toString().trim();
				// Example: "abc12" twice passes the empty test but fails the length test (5 < 6)
				// and shows only the length toast, while "abc123" against "abc124" fails only the
				// equality test.
				if(checkPwd(newPwd, checkNewPwd)){
					// After checkPwd succeeds the two values are equal, so either one could be
					// stored.
					mPassword = checkNewPwd;
					if(NetworkUtil.getInstance(mContext).checkNetworkState()){
						new ResetPasswordTask().execute();
					}
				}
			}
		});
	}
	
	/**
	 * Checks run in order and stop at the first failure, each with its own toast: both values
	 * non-empty, then a confirmation length of 6 to 16 inclusive, then an exact match. Only the
	 * confirmation's length is measured, and the match test makes the new password equal to it.
	 */
	private boolean checkPwd(String newPwd, String checkNewPwd){
		if(TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(checkNewPwd)){
			ToastManager.makeToast(mContext, getResString("PasswordForgotResetPasswordFragment_2"));
			return false;
		}
		
		if(checkNewPwd.length() < 6 || checkNewPwd.length() > 16){
			ToastManager.makeToast(mContext, getResString("PasswordForgotResetPasswordFragment_3"));
			return false;
		}
		
		if(!newPwd.equals(checkNewPwd)){
			ToastManager.makeToast(mContext, getResString("PasswordForgotResetPasswordFragment_4"));
			return false;
		}
		
		return true;
	}
	
	private class ResetPasswordTask extends BaseResultAsyncTask {
		public ResetPasswordTask() {
			super(mContext, getResString("PasswordForgotResetPasswordFragment_5"));
		}

		@Override
		protected BaseResult doInBackground(Object... params) {
			Downloader download = new Downloader(mContext);
			String content = null;
			if(StringUtil.isEmail(mAccount)){
				content = download.resetPasswordByEmail(mAccount, mPassword);
			}else{
				content = download.resetPasswordByPhone(mAccount, mPassword);
			}
			// Only a zero code updates the stored account; any other result is returned without
			// touching stored accounts.
			BaseResult result = JsonHelper.getBaseResult(content);
			if (result.getCode() == 0) {
				Account account = JsonHelper.getLoginAccount(content);
				// The platform field is set to 0 before the account is saved.
				account.setPlatform((short) 0);
				AccountManager.getInstance().updateAccount(mContext, account);
			}
			return result;
		}

		@Override
		protected void onSuccess(BaseResult result) {
			// Reads the account back from mCorePlatform, so this depends on updateAccount in
			// doInBackground having stored it. An inactive account is sent to GameActivateActivity
			// while this activity stays open; an active one logs a "login" operation and finishes
			// with RESULT_OK.
			Account account = mCorePlatform.getCurrentAccount(mContext);
			if (!account.getActiveState()) {
				Intent intent = new Intent(mContext, GameActivateActivity.class);
				getActivity().startActivityForResult(intent, Constant.REQUEST_CODE_ACTIVE_GAME);
			} else {
				PlatformLog.getInstance().uploadOperatorLog(mContext, "login");
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		}

	}

}
