/*
 * Lets the signed-in user change their password. The confirm button reads the three fields trimmed
 * and validates them with checkPwd. When an account is loaded and NetworkUtil reports a network,
 * it runs ModifyPwdTask, which sends the old and new passwords through Downloader.updatePassword,
 * then toasts and goes back on success. The account is fetched once in onInitData. Field text and
 * focus are copied into member fields by saveDataBeforeConfigurationChanged and written back by
 * restoreDataFromLastConfiguration, so restore only has something to apply after save has run.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

public class ModifyPasswordFragment extends BaseFragment {

	@ViewMapping(str_ID = "lib_oldpwd", type = "id")
	private EditText mOldPwdEditText;
	@ViewMapping(str_ID = "lib_newpwd", type = "id")
	private EditText mNewPwdEditText;
	@ViewMapping(str_ID = "lib_checknewpwd", type = "id")
	private EditText mCheckNewPwdEditText;
	@ViewMapping(str_ID = "lib_confirm", type = "id")
	private Button mConfirmButton;

	private Account mAccount;
	
	/**
	 * Untrimmed snapshot of each field's text: empty string when the field was empty, null until
	 * saveDataBeforeConfigurationChanged first runs.
	 */
	private String mOldPwd, mNewPwd, mCheckNewPwd;
	private boolean isFocusOldPwd, isFocusNewPwd, isFocusCheckNewPwd;

	@Override
	protected void onInitData() {
		// Read only once here; if it is null, later taps on confirm still validate but send
		// nothing.
		mAccount = mCorePlatform.getCurrentAccount(mContext);
	}

	@Override
	protected View onInitView(View rootView) {
		View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_modifypwd", "layout"), null);
		// Fills the @ViewMapping fields from the inflated layout; nothing else in this class
		// assigns them, so this must come before the listener below touches mConfirmButton.
		ViewMappingUtil.mapView(this, view);
		
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed values are what get validated and sent, so "  abc123 " is checked and
				// submitted as "abc123".
				String oldPwd = mOldPwdEditText.getText().toString().trim();
				String newPwd = mNewPwdEditText.getText().toString().trim();
				String checkNewPwd = mCheckNewPwdEditText.getText().toString().trim();
				
				if (checkPwd(oldPwd, newPwd, checkNewPwd)) {
					// A missing account ends the click silently, after validation has already
					// passed.
					if (mAccount == null) {
						return;
					}
					// With no network nothing is sent, and this class shows no message of its own.
					if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
						new ModifyPwdTask(mContext, oldPwd, newPwd ).execute();
					}
				}
			}
		});

		return view;
	}

	@Override
	protected void onInitTitle(boolean showTitle) {
		// Always requests a visible title, whatever showTitle the caller passed.
		super.onInitTitle(true);
		mTitleLeftTextView.setText(getResString("ModifyPasswordFragment_2"));
		
	}

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		// Empty text is stored as "" rather than null, so restore's isEmpty test treats it as
		// nothing to put back.
		if( !TextUtils.isEmpty( mOldPwdEditText.getText().toString())){
			mOldPwd = mOldPwdEditText.getText().toString();
		}else{
			mOldPwd = "";
		}
		isFocusOldPwd = mOldPwdEditText.isFocused();
		
		
		if( !TextUtils.isEmpty( mNewPwdEditText.getText().toString())){
			mNewPwd = mNewPwdEditText.getText().toString();
		}else{
			mNewPwd = "";
		}
		isFocusNewPwd = mNewPwdEditText.isFocused();
		
		
		if( !TextUtils.isEmpty( mCheckNewPwdEditText.getText().toString())){
			mCheckNewPwd = mCheckNewPwdEditText.getText().toString();
		}else{
			mCheckNewPwd = "";
		}
		isFocusCheckNewPwd = mCheckNewPwdEditText.isFocused();
	}

	@Override
	protected void restoreDataFromLastConfiguration() {
		if( !TextUtils.isEmpty(mOldPwd )){
			mOldPwdEditText.setText(mOldPwd);
		}
		// Focus requests run in field order, so if more than one flag were true the last of them
		// would end up focused.
		if( isFocusOldPwd ){
			mOldPwdEditText.requestFocus();
		}
		
		if( !TextUtils.isEmpty(mNewPwd )){
			mNewPwdEditText.setText(mNewPwd);
		}
		if( isFocusNewPwd ){
			mNewPwdEditText.requestFocus();
		}
		
		if( !TextUtils.isEmpty(mCheckNewPwd )){
			mCheckNewPwdEditText.setText(mCheckNewPwd);
		}
		if( isFocusCheckNewPwd ){
			mCheckNewPwdEditText.requestFocus();
		}
	}
	
	/**
	 * Checks run in order and only the first failure is toasted: any empty field, then old or new
	 * length outside 6–16 inclusive, then new not equal to the confirmation. Example: "abc123",
	 * "abcdef1", "abcdef2" pass the length test, fail equality and return false. The
	 * confirmation's length is never tested on its own, but equality means it matches the new
	 * password's.
	 */
	private boolean checkPwd(String oldPwd, String newPwd, String checkNewPwd) {
		boolean isCorrect = true;

		if (StringUtil.isNullOrEmpty(oldPwd) || StringUtil.isNullOrEmpty(newPwd) || StringUtil.isNullOrEmpty(checkNewPwd)) {
			ToastManager.makeToast(mContext, getResString("ModifyPasswordFragment_3"));
			isCorrect = false;
		} else {
			if (oldPwd.length() < 6 || oldPwd.length() > 16 || newPwd.length() < 6 || newPwd.length() > 16) {
				ToastManager.makeToast(mContext, getResString("ModifyPasswordFragment_4"));
				isCorrect = false;
			} else {
				if (!newPwd.equals(checkNewPwd)) {
					ToastManager.makeToast(mContext, getResString("ModifyPasswordFragment_5"));
					isCorrect = false;
				}
			}
		}
		
		return isCorrect;

	}

	/**
	 * Uses the fragment's mContext and mAccount. The base task is given the
	 * ModifyPasswordFragment_6 string, and onSuccess is called for a result the base treats as
	 * success.
	 */
	class ModifyPwdTask extends BaseResultAsyncTask {

		private String oldPWD, newPWD;

		public ModifyPwdTask(Context context, String oldPWD, String newPWD) {
			super(context, getResString("ModifyPasswordFragment_6"));
			this.oldPWD = oldPWD;
			this.newPWD = newPWD;
		}

		@Override
		protected BaseResult<?> doInBackground(Object... args) {
			Downloader download = new Downloader(mContext);
			// Runs off the main thread and sends the account captured in onInitData together with
			// both trimmed passwords.
			return download.updatePassword(mAccount, oldPWD, newPWD);
		}

		@Override
		protected void onSuccess(BaseResult<?> result) {
			ToastManager.makeToast(mContext, getResString("ModifyPasswordFragment_7"));
			// Leaves this screen only on success; on failure the user stays here.
			goBack();
		}
	}

}
