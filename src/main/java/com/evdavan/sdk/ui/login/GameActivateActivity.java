/*
 * Hosts the game activation screen. The isAutoLogin extra, false when absent, is copied into a
 * bundle, and GameActivateFragment is shown under its tag with that bundle.
 */
package com.evdavan.sdk.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.ui.BaseActivity;

public class GameActivateActivity extends BaseActivity {

	public final static String TAG_GAME_ACTIVATE_FRAGMENT = "GAME_ACTIVATE_FRAGMENT";

	private Bundle mBundle = new Bundle();

	@Override
	protected void onInitData(Intent intent) {
		mBundle.putBoolean("isAutoLogin", intent.getBooleanExtra("isAutoLogin", false));
	}

	@Override
	protected void onInitViews() {
		switchFragment(TAG_GAME_ACTIVATE_FRAGMENT, mBundle);
	}

	@Override
	protected Class<? extends Fragment> getFragmentClass(String tag) {
		Class<? extends Fragment> clazz = null;
		if (TAG_GAME_ACTIVATE_FRAGMENT.equals(tag)) {
			clazz = GameActivateFragment.class;
		}
		return clazz;
	}
}
