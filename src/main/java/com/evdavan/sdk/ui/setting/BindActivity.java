/*
 * Hosts the account-binding screens as fragments inside one activity. getStartActivityIntent packs
 * the first fragment's tag and the account into the intent. onInitData reads them back, or closes
 * the activity when no account is signed in. onInitViews then shows that first fragment with the
 * account in its arguments. getFragmentClass maps each tag constant to its fragment class, and the
 * first tag is written to the saved state so it survives recreation.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ui.BaseActivity;

/**
 * 账号绑定
 */
public class BindActivity extends BaseActivity {
	public static final String TAG_CANCEL_BIND_FRAGMENT = "CANCEL_BIND_FRAGMENT";
	public static final String TAG_BIND_PHONE_FRAGMENT = "BIND_PHONE_FRAGMENT";
	public static final String TAG_BIND_EMAIL_FRAGMENT = "BIND_EMAIL_FRAGMENT";
	public static final String TAG_CANCEL_BINDAUTH_FRAGMENT = "CANCEL_BINDAUTH_FRAGMENT";
	public static final String TAG_BIND_AUTH_FRAGMENT = "BIND_AUTH_FRAGMENT";
	public static final String TAG_INIT_PASSWORD_FRAGMENT = FragmentInitPassword.class.getSimpleName();
	public static final String EXTRA_FROM_CANCEL_BIND = "EXTRA_FROM_CACEL_BIND";

	private String mFirstFragmentTag;
	private String mBindAccount;
	
	/**
	 * Arguments for the first fragment; only the "account" key is set, in onInitData.
	 */
	private Bundle mFragmentBundle = new Bundle();

	@Override
	protected void onInitData(Intent intent) {
		// With no signed-in account the activity finishes and the intent extras are not read, so
		// both fields stay null.
		if (EvdavanPlatform.getInstance().getCurrentAccount(mContext) == null) { // 异常情况
			finishSelf();
		} else {
			mFirstFragmentTag = intent.getStringExtra("fragmentTag");
			mBindAccount = intent.getStringExtra("account");
			mFragmentBundle.putString("account", mBindAccount);
		}
	}

	@Override
	protected void onInitViews() {
		// 显示第一个Fragment
		switchFragment(mFirstFragmentTag, mFragmentBundle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fragmentTag", mFirstFragmentTag);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mFirstFragmentTag = savedInstanceState.getString("fragmentTag");
	}
	
	/**
	 * Tags are compared with equals, so a null or unknown tag falls through every branch and null
	 * is returned.
	 */
	@Override
	protected Class<? extends Fragment> getFragmentClass(String fragmentTag){
		Class<? extends Fragment> fragmentClazz = null;
		if (TAG_CANCEL_BIND_FRAGMENT.equals(fragmentTag)) {// 显示绑定信息Fragment
			fragmentClazz = CancelBindFragment.class;
		} else if (TAG_BIND_PHONE_FRAGMENT.equals(fragmentTag)) {// 显示绑定手机Fragment
			fragmentClazz = BindPhoneFragment.class;
		} else if (TAG_BIND_EMAIL_FRAGMENT.equals(fragmentTag)) {// 显示绑定邮箱Fragment
			fragmentClazz = BindEmailFragment.class;
		} else if (TAG_CANCEL_BINDAUTH_FRAGMENT.equals(fragmentTag)) {// 显示取消绑定验证Fragment
			fragmentClazz = CancelBindAuthFragment.class;
		} else if (TAG_BIND_AUTH_FRAGMENT.equals(fragmentTag)) {// 显示绑定验证Fragment
			fragmentClazz = BindAuthFragment.class;
		}else if(TAG_INIT_PASSWORD_FRAGMENT.equals(fragmentTag)){
		    fragmentClazz = FragmentInitPassword.class;
		}
		return fragmentClazz;
	}

	/**
	 * The extra keys "fragmentTag" and "account" must match the ones onInitData reads back.
	 */
	public static Intent getStartActivityIntent(Context context, String fragmentTag, String bindAccount) {
		Intent intent = new Intent(context, BindActivity.class);
		intent.putExtra("fragmentTag", fragmentTag);
		intent.putExtra("account", bindAccount);
		return intent;
	}

}
