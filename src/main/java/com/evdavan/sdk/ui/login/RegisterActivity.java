/*
 * Hosts the register, forgot-password and temporary-account-upgrade flows as a sequence of
 * fragments addressed by tag. The flow type and upgrade type come from the launching intent,
 * survive recreation through the instance-state bundle, and are handed to
 * SendEmailOrPhoneFragment, which every flow starts from. Later fragments move on by calling
 * switchFragment with one of the TAG constants, and getFragmentClass turns each tag into the class
 * to show.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.ui.home.TempAccountUpdateAuthFragment;

/**
 * 注册、忘记密码及临时账号升级流程的Activity
 */
public class RegisterActivity extends BaseActivity {
	
	public static final String TAG_SEND_EMAIL_OR_PHONE_FRAGMENT = "SEND_EMAIL_OR_PHONE_FRAGMENT";
	public static final String TAG_REGISTER_VERIFICATION_FRAGMENT = "REGISTER_VERIFICATION_FRAGMENT";
	public static final String TAG_SET_USER_INFO_FRAGMENT = "SET_USER_INFO_FRAGMENT";
	public static final String TAG_PASSWORD_FORGOT_VERIFICATION_FRAGMENT = "PASSWORD_FORGOT_VERIFICATION_FRAGMENT";
	public static final String TAG_PASSWORD_FORGOT_RESET_PASSWORD_FRAGMENT = "PASSWORD_FORGOT_RESET_PASSWORD_FRAGMENT";
	public static final String TAG_TEMP_ACCOUNT_UPDATE_AUTH_FRAGMENT = "TEMP_ACCOUNT_UPDATE_AUTH_FRAGMENT";
	
	/**
	 * Intent and bundle key for the flow type, whose values are the TYPE constants.
	 */
	public final static String EXTRA_FRAGMENT_TYPE = "extra_fragment_type";
	public final static int TYPE_REGISTER = 0;
	public final static int TYPE_FORGOT_PASSWORD = 1;
	public final static int TYPE_TEMP_ACCOUNT_UPDATE = 2;
	
	private int mFragmentType;
	/**
	 * Upgrade route stored under "update_temp_account_type"; it is -1 when the intent does not
	 * carry it.
	 */
	private int mUpdateType;

	@Override
	protected void onInitData(Intent intent) {
		// A missing extra falls back to the register flow.
		mFragmentType = intent.getIntExtra(EXTRA_FRAGMENT_TYPE, TYPE_REGISTER);
		mUpdateType = intent.getIntExtra("update_temp_account_type", -1);
	}

	@Override
	protected void onInitViews() {
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_FRAGMENT_TYPE, mFragmentType);
		bundle.putInt("update_temp_account_type", mUpdateType);
		// Both values go into the first fragment's arguments so later steps can forward them;
		// RegisterVerificationFragment reads them back with the same keys.
		switchFragment(TAG_SEND_EMAIL_OR_PHONE_FRAGMENT, bundle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_FRAGMENT_TYPE, mFragmentType);
		outState.putInt("update_temp_account_type", mUpdateType);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Both keys are written in onSaveInstanceState, so the values from before recreation come
		// back.
		mFragmentType = savedInstanceState.getInt(EXTRA_FRAGMENT_TYPE);
		mUpdateType = savedInstanceState.getInt("update_temp_account_type");
	}
	
	@Override
	protected Class<? extends Fragment> getFragmentClass(String tag) {
		// Tags are compared independently but are all distinct, so at most one branch sets clazz;
		// an unknown tag yields null.
		Class<? extends Fragment> clazz = null;
		if (TAG_SEND_EMAIL_OR_PHONE_FRAGMENT.equals(tag)) {
			clazz = SendEmailOrPhoneFragment.class;
		}
		if (TAG_REGISTER_VERIFICATION_FRAGMENT.equals(tag)) {
			clazz = RegisterVerificationFragment.class;
		}
		if (TAG_SET_USER_INFO_FRAGMENT.equals(tag)) {
			clazz = SetUserInfoFragment.class;
		}
		if (TAG_PASSWORD_FORGOT_VERIFICATION_FRAGMENT.equals(tag)) {
			clazz = PasswordForgotVerificationFragment.class;
		}
		if (TAG_PASSWORD_FORGOT_RESET_PASSWORD_FRAGMENT.equals(tag)) {
			clazz = PasswordForgotResetPasswordFragment.class;
		}
		if (TAG_TEMP_ACCOUNT_UPDATE_AUTH_FRAGMENT.equals(tag)) {
			clazz = TempAccountUpdateAuthFragment.class;
		}
		return clazz;
	}
	
	/**
	 * Starts the flow for a result under Constant.REQUEST_CODE_LIB_REGISTER; because of the cast,
	 * context must be an Activity or a ClassCastException is thrown. No update type is added, so
	 * onInitData falls back to -1.
	 */
	public static void show(Context context, int fragmentType) {
		Intent intent = new Intent(context, RegisterActivity.class);
		intent.putExtra(EXTRA_FRAGMENT_TYPE, fragmentType);
		((Activity)context).startActivityForResult(intent, Constant.REQUEST_CODE_LIB_REGISTER);
	}
	
	/**
	 * Builds the upgrade intent without starting it, which leaves the launch and the request code
	 * to the caller.
	 */
	public static Intent getUpdateTempAccountIntent(Context context, int fragmentType, int updateType) {
		Intent intent = new Intent(context, RegisterActivity.class);
		intent.putExtra(EXTRA_FRAGMENT_TYPE, fragmentType);
		intent.putExtra("update_temp_account_type", updateType);
		return intent;
	}
}
