/*
 * Lets an account with no password set one. The arguments supply the account and a comeFrom value.
 * The confirm button trims and checks the input, checks the network, and then runs
 * InitPasswordTask, which calls createNewPwd for the current account. After a success, and also on
 * the Back key, dealForward routes by comeFrom. A value of "setting" goes back. A value of
 * "binding" opens CancelBindFragment in its finished state. The typed text and the field focus are
 * kept across configuration changes through the save and restore hooks.
 */
package com.evdavan.sdk.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.AccountManager;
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

import java.io.UnsupportedEncodingException;

/**
 * 无密码需要先初始化密码
 */
public class FragmentInitPassword extends BaseFragment {

	@ViewMapping(str_ID = "lib_password", type = "id")
	private EditText mPwdEditText;
	
	@ViewMapping(str_ID = "lib_confirm", type = "id")
	private Button mConfirmButton;

	// 来源
	private String mComeFrom;
	/**
	 * This is the argument key read in onInitData. The two values below are the only ones
	 * dealForward acts on.
	 */
	public static final String EXTRA_COME_FROM = "comeFrom";
	public static final String COME_FROM_SETTING = "setting";
	public static final String COME_FROM_BINDING = "binding";
	
	private String mAccount;
	
	private String mPwd;
	
	/**
	 * Records whether the password field had focus when the configuration changed, so focus can be
	 * given back afterwards.
	 */
	private boolean isFocusPwd;

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		super.saveDataBeforeConfigurationChanged();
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
		
		// Restores only non-empty text. Saving stores "" for an empty field, so an empty field is
		// left as it is.
		if (!TextUtils.isEmpty(mPwd)) {
			mPwdEditText.setText(mPwd);
		}
		
		if (isFocusPwd) {
			mPwdEditText.requestFocus();
		}
	}
	

	@Override
	protected void onInitData() {
		if(getArguments() != null){
			mAccount = getArguments().getString("account");
			mComeFrom = getArguments().getString(EXTRA_COME_FROM);
		}
	}
	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		mTitleLeftTextView.setText(getResString("FragmentInitPassword_title"));
	}

	@Override
	protected View onInitView(View rootView) {
		View layout = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_init_pwd", "layout"), null);
		ViewMappingUtil.mapView(this, layout);
		initViewDataAndAction();
		return layout;
	}

	
	@Override
	public void onBackPressed() {
		dealForward();
	}

	private void initViewDataAndAction() {
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is trimmed, so leading and trailing spaces don't count toward the
				// length.
				String password = mPwdEditText.getText().toString().trim();
				if (checkUserInfo(password)) {
					if(NetworkUtil.getInstance(mContext).checkNetworkState()){
						new InitPasswordTask(password).execute();
					}
				}
			}
		});

	}

	private boolean checkUserInfo(String pwd) {
		boolean isCorrect = true;
		if (StringUtil.isNullOrEmpty(pwd)) {
			ToastManager.makeToast(mContext, getResString("FragmentInitPassword_pwd_can_not_null"));
			isCorrect = false;
		} else {
			try {
				// The length is counted in GBK bytes, and it must be 6 to 16. ASCII characters
				// take 1 byte each and Chinese characters take 2. So "abc12" is 5 bytes and fails,
				// while three Chinese characters make 6 bytes and pass. If GBK is unsupported, the
				// error is printed and isCorrect stays true.
				if (pwd.getBytes("GBK").length < 6|| pwd.getBytes("GBK").length > 16) {
					ToastManager.makeToast(mContext, getResString("FragmentInitPassword_pwd_length_limit"));
					isCorrect = false;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return isCorrect;
	}

	/**
	 * If comeFrom is null or any other value, nothing happens, so both the Back key and a success
	 * leave this screen open.
	 */
	private void dealForward() {
		if(COME_FROM_SETTING.equals(mComeFrom)){
			goBack();
		} else if (COME_FROM_BINDING.equals(mComeFrom)) {
			Bundle bundle = new Bundle();
			bundle.putString("account", mAccount);
			// Setting this true makes CancelBindFragment show its confirmation state instead of
			// the change-binding button.
			bundle.putBoolean("bindEmailOrPhoneState", true);
			switchFragment(BindActivity.TAG_CANCEL_BIND_FRAGMENT, bundle);
		}
	}
	
	private class InitPasswordTask extends BaseResultAsyncTask {

		private String mPassword;
		
		public InitPasswordTask(String password) {
			super(mContext, getResString("FragmentInitPassword_pwd_setting_tips"));
			mPassword = password;
		}

		@Override
		protected BaseResult doInBackground(Object... params) {
			Downloader downloader = new Downloader(mContext);
			return downloader.createNewPwd(mPassword, mCorePlatform.getCurrentAccount(mContext));
		}

		@Override
		protected void onSuccess(BaseResult result) {
			// The account is fetched again here, after the request, not taken from the mAccount
			// argument.
			Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
			// The local account is marked as having a password, saved, and shown to the observers
			// (the settings screen). Without a current account, the screen stays open.
			if (currentAccount != null){
				currentAccount.setHasPwd(true);
				AccountManager.getInstance().updateAccount(mContext, currentAccount);
				AccountManager.getInstance().notifyAccountObserversUpdate(currentAccount);
				dealForward();
			}
		}
	}
}
