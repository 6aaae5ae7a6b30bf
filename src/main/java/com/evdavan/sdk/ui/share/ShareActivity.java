/*
 * Hosts the share screens as fragments and picks the first one from the "fragmentTag" extra that
 * getIntent sets. onInitData reads that tag and copies into mBundle the share extras the chosen
 * screen uses. onInitViews then passes the tag and the bundle to switchFragment, and
 * getFragmentClass turns each tag into its fragment class. The tag survives state saving, and
 * closing the activity also calls platformHidden on the platform.
 */
package com.evdavan.sdk.ui.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ui.BaseActivity;

public class ShareActivity extends BaseActivity {
	public static final String TAG_SHARE_METHOD_PICKER_FRAGMENT = "SHARE_METHOD_PICKER_FRAGMENT";
	public static final String TAG_SHARE_TO_WEIBO_FRAGMENT = "SHARE_TO_WEIBO_FRAGMENT";
	/**
	 * Equals the class's simple name, "ShareToQQWeiboFragment", unlike the two literal tags above.
	 */
	public static final String TAG_SHARE_TO_QQ_WEIBO_FRAGMENT = ShareToQQWeiboFragment.class.getSimpleName();

	private String mFirstFragmentTag;

	/**
	 * Filled once by setFragmentExtra and handed over as the first fragment's arguments; it stays
	 * empty for a tag that none of the three branches match.
	 */
	private Bundle mBundle = new Bundle();

	@Override
	protected void onInitData(Intent intent) {
		mFirstFragmentTag = intent.getStringExtra("fragmentTag");
		setFragmentExtra(intent);
	}

	/**
	 * getStringExtra returns null for an absent key, so any share_* extra the caller never put
	 * becomes a null entry in the bundle.
	 */
	private void setFragmentExtra(Intent intent) {
		if(TAG_SHARE_METHOD_PICKER_FRAGMENT.equals(mFirstFragmentTag)) {
			mBundle.putString("share_title", intent.getStringExtra("share_title"));
			mBundle.putString("share_url", intent.getStringExtra("share_url"));
			mBundle.putString("share_content", intent.getStringExtra("share_content"));
			mBundle.putString("share_pic_url", intent.getStringExtra("share_pic_url"));
			mBundle.putString("share_pic_path", intent.getStringExtra("share_pic_path"));

		} else {
			// Every tag other than the picker gets a white window background; the picker keeps the
			// window as it is, because it sets its own background transparent.
			getWindow().setBackgroundDrawableResource(getResId("lib_white", "color"));
		}
		if(TAG_SHARE_TO_WEIBO_FRAGMENT.equals(mFirstFragmentTag)) {
			mBundle.putString("share_content", intent.getStringExtra("share_content"));
			mBundle.putString("share_pic_path", intent.getStringExtra("share_pic_path"));
		}
		
		if(TAG_SHARE_TO_QQ_WEIBO_FRAGMENT.equals(mFirstFragmentTag)) {
			mBundle.putString("share_title", intent.getStringExtra("share_title"));
			mBundle.putString("share_url", intent.getStringExtra("share_url"));
			mBundle.putString("share_content", intent.getStringExtra("share_content"));
			mBundle.putString("share_pic_url", intent.getStringExtra("share_pic_url"));
			mBundle.putString("share_summary", intent.getStringExtra("share_summary"));
			mBundle.putString("share_pic_path", intent.getStringExtra("share_pic_path"));
		}
	}

	@Override
	protected void onInitViews() {
		switchFragment(mFirstFragmentTag, mBundle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 保存状态
		outState.putString("fragmentTag", mFirstFragmentTag);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// 恢复状态
		mFirstFragmentTag = savedInstanceState.getString("fragmentTag");
	}

	@Override
	public void finishSelf() {
		super.finishSelf();

		EvdavanPlatform.getInstance().platformHidden(mContext);
	}

	@Override
	protected Class<? extends Fragment> getFragmentClass(String tag) {
		// Stays null for an unknown or null tag, since each check calls equals on the constant
		// rather than on the tag.
		Class<? extends Fragment> clazz = null;

		if (TAG_SHARE_METHOD_PICKER_FRAGMENT.equals(tag)) {
			clazz = ShareMethodPickerFragment.class;
		}
		if (TAG_SHARE_TO_WEIBO_FRAGMENT.equals(tag)) {
			clazz = ShareToWeiboFragment.class;
		}
		
		if(TAG_SHARE_TO_QQ_WEIBO_FRAGMENT.equals(tag)) {
			clazz = ShareToQQWeiboFragment.class;
		}

		return clazz;
	}

	/**
	 * Only the tag is set here, so callers add the share_* extras themselves for setFragmentExtra
	 * to copy.
	 */
	public static Intent getIntent(Context context, String pageFragmentTag) {
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra("fragmentTag", pageFragmentTag);
		return intent;
	}

}
