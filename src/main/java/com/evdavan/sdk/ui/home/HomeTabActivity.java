/*
 * Decides which single fragment this activity hosts: the account tab or the community tab, chosen
 * by the "EXTRA_FRAGMENT_TAG" extra that getStartActivityIntent puts in. onInitData reads that tag
 * and builds the arguments bundle, and onInitViews then passes both to switchFragment.
 * getFragmentClass maps the tag to a fragment class, and for the account tab it also checks the
 * login status. The tag is saved and restored with the instance state so it survives recreation.
 */
package com.evdavan.sdk.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.ui.BaseActivity;

/**
 * 该页面主要显示账号Fragment与社区Fragment
 */
public class HomeTabActivity extends BaseActivity {
	
	public static final String TAG_ACCOUNT_FRAGMENT = "ACCOUNT_FRAGMENT";
	public static final String TAG_COMMUNITY_FRAGMENT = "COMMUNITY_FRAGMENT";	
	private String mFragmentTag;
	/**
	 * Starts as an empty bundle, so the account tab gets empty arguments. Only the community tab
	 * gets one carrying the forum show type.
	 */
	private Bundle mBundle = new Bundle();
	
	@Override
	protected void onInitData(Intent intent) {
		Account account = EvdavanPlatform.getInstance().getCurrentAccount(mContext);
		// With no current account, the activity finishes at once and hides the platform through
		// the finishSelf override, so no fragment state is set up.
		if (account == null) {
			finishSelf();
			return;
		}
		
		mFragmentTag = intent.getStringExtra("EXTRA_FRAGMENT_TAG");
		
		if (TAG_COMMUNITY_FRAGMENT.equals(mFragmentTag)) {
			mBundle = new Bundle();
			mBundle.putString(Constant.EXTRA_FORUM_SHOW_TYPE, intent.getStringExtra(Constant.EXTRA_FORUM_SHOW_TYPE));
		}
	}

	@Override
	protected void onInitViews() {
		// Relies on onInitData having already set mFragmentTag and mBundle.
		switchFragment(mFragmentTag, mBundle);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("EXTRA_FRAGMENT_TAG", mFragmentTag);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mFragmentTag = savedInstanceState.getString("EXTRA_FRAGMENT_TAG");
	}
	
	@Override
	public void finishSelf() {
		super.finishSelf();
		// Runs after the base finish, so every close path that goes through finishSelf also hides
		// the platform.
		EvdavanPlatform.getInstance().platformHidden(mContext);
	}
	
	@Override
	protected Class<? extends Fragment> getFragmentClass(String tag) {
		Class<? extends Fragment> clazz = null;
		if (TAG_ACCOUNT_FRAGMENT.equals(tag)) {
			// A login status of 1 selects the full personal page; any other status selects the
			// temporary-account page.
			if (EvdavanPlatform.getInstance().getLoginStatus(this) == 1) {
				clazz = PersonHomeFragment.class;
			} else {
				clazz = TempAccountFragment.class;
			}
		} else if (TAG_COMMUNITY_FRAGMENT.equals(tag)) {
			clazz = ThemeListFragment.class;
		}
		// Null for any tag other than the two constants.
		return clazz;
	}
	
	public static Intent getStartActivityIntent(Context context, String fragmentTag) {
		Intent intent = new Intent(context, HomeTabActivity.class);
		intent.putExtra("EXTRA_FRAGMENT_TAG", fragmentTag);
		return intent;
	}
}
