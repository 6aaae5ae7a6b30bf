/*
 * Hosts the account settings fragments and picks the first one from the launching intent. With no
 * signed-in account it finishes at once. Otherwise it shows the fragment named by the
 * "fragmentTag" extra, falling back to the main settings screen, and passes the "showDialog" flag
 * to it in a Bundle. getFragmentClass maps each tag to a fragment class for the base activity's
 * switchFragment. Results from photo picking, album and camera are routed to the current fragment.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.util.LogUtil;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity {

	public final static String TAG_SETTING_FRAGMENT = "SETTING_FRAGMENT";
	public final static String TAG_MODIFY_NICK_FRAGMENT = "MODIFY_NICK_FRAGMENT";
	public final static String TAG_MODIFY_PWD_FRAGMENT = "MODIFY_PWD_FRAGMENT";
	public final static String TAG_BIND_THIRD_PLATFORM_FRAGMENT = "BIND_THIRD_PLATFORM_FRAGMENT";
	/**
	 * These two tags are derived from class simple names, so renaming either class changes its tag
	 * value.
	 */
	public final static String TAG_SET_PROMOTION_CODE_FRAGMENT = FragmentPromotionCodeSetting.class.getSimpleName();
	public final static String TAG_INIT_PASSWORD_FRAGMENT = FragmentInitPassword.class.getSimpleName();
	
	/**
	 * Stays at the settings tag unless the intent carries a non-empty "fragmentTag".
	 */
	private String mFirstFragmentTag = TAG_SETTING_FRAGMENT;
	/**
	 * Always passed to the first fragment, even when the intent set no flag; SettingFragment reads
	 * "showDialog" from it.
	 */
	private Bundle mFragmentBundle = new Bundle();

	@Override
	protected void onInitData(Intent intent) {
		// 没有登录账号时直接关闭界面
		if( EvdavanPlatform.getInstance().getCurrentAccount(mContext) == null ){
			// The tag and bundle stay at their defaults on this path.
			finishSelf();
		}else{
			String fragmentTag = intent.getStringExtra("fragmentTag");
			if (!TextUtils.isEmpty(fragmentTag)) {
				mFirstFragmentTag = fragmentTag;
			}
			boolean isShowDialog = intent.getBooleanExtra("showDialog", false);
			// An absent extra reads as false, so intents built by getIntent never open the photo
			// dialog.
			mFragmentBundle.putBoolean("showDialog", isShowDialog);
		}
		
	}

	@Override
	protected void onInitViews() {
		switchFragment(mFirstFragmentTag, mFragmentBundle);
	}

	@Override
	protected Class<? extends Fragment> getFragmentClass(String fragmentTag) {
		// An unrecognised or null tag leaves this null, and null is returned.
		Class<? extends Fragment> fragmentClass = null;
		if (TAG_SETTING_FRAGMENT.equals(fragmentTag)) {
			fragmentClass = SettingFragment.class;
		} else if (TAG_MODIFY_NICK_FRAGMENT.equals(fragmentTag)) {
			fragmentClass = ModifyNickFragment.class;
		} else if (TAG_MODIFY_PWD_FRAGMENT.equals(fragmentTag)) {
			fragmentClass = ModifyPasswordFragment.class;
		} else if (TAG_BIND_THIRD_PLATFORM_FRAGMENT.equals(fragmentTag)) {
			fragmentClass = BindThirdPlatformFragment.class;
		} else if ( TAG_SET_PROMOTION_CODE_FRAGMENT.equals(fragmentTag)){
			fragmentClass = FragmentPromotionCodeSetting.class;
		} else if ( TAG_INIT_PASSWORD_FRAGMENT.equals(fragmentTag) ){
			fragmentClass = FragmentInitPassword.class;
		}
		return fragmentClass;
	}

	/**
	 * Sets no fragmentTag, so the activity opens on SettingFragment with the dialog flag.
	 */
	public static Intent getStartActivityIntent(Context context, boolean isShowSelectDialog) {
		Intent intent = new Intent(context, SettingActivity.class);
		intent.putExtra("showDialog", isShowSelectDialog);
		return intent;
	}

	/**
	 * Sets no showDialog, so the flag defaults to false.
	 */
	public static Intent getIntent(Context context, String fragmentTag) {
		Intent intent = new Intent(context, SettingActivity.class);
		intent.putExtra("fragmentTag", fragmentTag);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.test("requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		// 选取和裁剪头像的结果交给当前Fragment处理，其余交给父类
		if (requestCode == Constant.REQUEST_CODE_LAUNCH_ALBUM || requestCode == Constant.REQUEST_CODE_LAUNCH_CAMERA
				|| requestCode == Constant.REQUEST_CODE_PHOTO_PICKED) {
			// These request codes belong to SettingFragment's avatar flow, which expects them in
			// its own onActivityResult.
			getCurrentFragment().onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
