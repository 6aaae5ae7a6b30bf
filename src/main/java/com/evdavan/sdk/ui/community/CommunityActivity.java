/*
 * Acts as the single host activity for the community screens; the launching Intent names the
 * fragment to show by a tag. onInitData leaves at once if no account is signed in. Otherwise it
 * reads the tag and copies the extras that fragment needs into a Bundle, and onInitViews then
 * switches to the fragment that getFragmentClass maps the tag to. The static factory methods build
 * Intents with matching tags and extras. Album and camera results are routed to the current
 * fragment.
 */
package com.evdavan.sdk.ui.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager.LayoutParams;

import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.ui.BaseActivity;

public class CommunityActivity extends BaseActivity {

	public static final String TAG_THEME_DETAIL_FRAGMENT = "THEME_DETAIL_FRAGMENT";

	public static final String TAG_PUBLISH_NEW_THEME_FRAGMENT = "PUBLISH_NEW_THEME_FRAGMENT";

	public static final String TAG_FORUM_INFO_FRAGMENT = "FORUM_INFO_FRAGMENT";

	public static final String TAG_SEARCH_THEME_FRAGMENT = "SEARCH_THEME_FRAGMENT";

	public static final String TAG_PERSON_COLLECTION_FRAGMENT = "PERSON_COLLECTION_FRAGMENT";

	public static final String TAG_PERSON_SUBJECT_FRAGMENT = "PERSON_SUBJECT_FRAGMENT";

	public static final String TAG_BIG_BITMAP_FRAGMENT = "BIG_BITMAP_FRAGMENT";

	private String mFirstFragmentTag;

	private Bundle mFragmentBundle = new Bundle();

	@Override
	protected void onInitData(Intent intent) {
		// With no signed-in account the activity finishes, and the tag and bundle stay unset.
		if (mCorePlatform.getCurrentAccount(mContext) == null) {
			finishSelf();
		} else {
			// The window resizes for the soft keyboard, which starts hidden.
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			mFirstFragmentTag = intent.getStringExtra(Constant.EXTRA_FRAGMENT_TAG);
			// Must come after the tag is read, since setFragmentBundle compares the tag with each
			// constant.
			setFragmentBundle(intent);
			boolean isShowDialog = intent.getBooleanExtra(Constant.EXTRA_SHOW_SELECT_DIALOG, false);
			// Copied for every tag, and false when the extra is absent.
			mFragmentBundle.putBoolean(Constant.EXTRA_SHOW_SELECT_DIALOG, isShowDialog);
		}
	}

	@Override
	protected void onInitViews() {
		switchFragment(mFirstFragmentTag, mFragmentBundle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the tag is saved here, not the bundle of extras.
		outState.putString(Constant.EXTRA_FRAGMENT_TAG, mFirstFragmentTag);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mFirstFragmentTag = savedInstanceState.getString(Constant.EXTRA_FRAGMENT_TAG);
	}

	/**
	 * Copies only the extras the tagged fragment needs; the search, collection and
	 * personal-subject tags add nothing. For example, TAG_FORUM_INFO_FRAGMENT with no uid extra
	 * puts uid 0.
	 */
	private void setFragmentBundle(Intent intent) {
		// 主题详细 Intent
		if (mFirstFragmentTag.equals(TAG_THEME_DETAIL_FRAGMENT)) {
			mFragmentBundle.putParcelable(Constant.EXTRA_SUBJECT, intent
					.getParcelableExtra(Constant.EXTRA_SUBJECT));
			mFragmentBundle.putParcelable(Constant.EXTRA_THEME, intent
					.getParcelableExtra(Constant.EXTRA_THEME));

		}

		// 发表新主题 Intent
		if (mFirstFragmentTag.equals(TAG_PUBLISH_NEW_THEME_FRAGMENT)) {
			mFragmentBundle.putInt(Constant.EXTRA_FID, intent.getIntExtra(Constant.EXTRA_FID, 0));
		}

		// 个人信息 Intent
		if (mFirstFragmentTag.equals(TAG_FORUM_INFO_FRAGMENT)) {
			mFragmentBundle.putInt(Constant.EXTRA_UID, intent.getIntExtra(Constant.EXTRA_UID, 0));
		}

		// 查看大图片 Intent
		if (mFirstFragmentTag.equals(TAG_BIG_BITMAP_FRAGMENT)) {
			mFragmentBundle.putString(Constant.EXTRA_BITMAP_PATH, intent.getStringExtra(Constant.EXTRA_BITMAP_PATH));
		}

	}

	/**
	 * Maps a tag to its fragment class; an unknown or null tag gives null.
	 */
	@Override
	protected Class<? extends Fragment> getFragmentClass(String tag) {

		Class<? extends Fragment> targetClass = null;
		// 主题详细 Fragment
		if (TAG_THEME_DETAIL_FRAGMENT.equals(tag)) {
			targetClass = ThemeDetailFragment.class;
		}

		// 发表新主题 Fragment
		if (TAG_PUBLISH_NEW_THEME_FRAGMENT.equals(tag)) {
			targetClass = PublishNewThemeFragment.class;
		}

		// 个人信息 Fragment
		if (TAG_FORUM_INFO_FRAGMENT.equals(tag)) {
			targetClass = ForumInfoFragment.class;
		}

		// 搜索页面 Fragment
		if (TAG_SEARCH_THEME_FRAGMENT.equals(tag)) {
			targetClass = SearchThemeFragment.class;
		}

		// 个人主题收藏 Fragment
		if (TAG_PERSON_COLLECTION_FRAGMENT.equals(tag)) {
			targetClass = PersonCollectionFragment.class;
		}

		// 个人主题 Fragment
		if (TAG_PERSON_SUBJECT_FRAGMENT.equals(tag)) {
			targetClass = PersonSubjectFragment.class;
		}

		// 显示大图展示 图片
		if (TAG_BIG_BITMAP_FRAGMENT.equals(tag)) {
			targetClass = BigBitmapFragment.class;
		}

		return targetClass;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 图片选取相关的请求交给当前 Fragment 处理
		if (requestCode == Constant.REQUEST_CODE_LAUNCH_ALBUM
				|| requestCode == Constant.REQUEST_CODE_LAUNCH_CAMERA) {
			// Album and camera results go straight to the fragment on screen; other request codes
			// take the default path.
			getCurrentFragment().onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Pairs with the theme-detail branch of setFragmentBundle, which reads these two extras back.
	 */
	public static Intent getAttachThemeDetailFragmentIntent(Context context, Section section, Theme theme) {
		Intent intent = new Intent(context, CommunityActivity.class);
		intent.putExtra(Constant.EXTRA_SUBJECT, section);
		intent.putExtra(Constant.EXTRA_THEME, theme);
		intent.putExtra(Constant.EXTRA_FRAGMENT_TAG, TAG_THEME_DETAIL_FRAGMENT);
		return intent;
	}

	/**
	 * Returns an Intent, not a fragment, carrying the image path that reaches BigBitmapFragment
	 * through the bundle.
	 */
	public static Intent getBigBitmapFragment(Context context, String bitmapPath) {
		Intent intent = new Intent(context, CommunityActivity.class);
		intent.putExtra(Constant.EXTRA_BITMAP_PATH, bitmapPath);
		intent.putExtra(Constant.EXTRA_FRAGMENT_TAG, TAG_BIG_BITMAP_FRAGMENT);
		return intent;
	}

	/**
	 * For tags that need no extras, such as TAG_SEARCH_THEME_FRAGMENT.
	 */
	public static Intent getIntent(Context context, String tag) {
		Intent intent = new Intent(context, CommunityActivity.class);
		intent.putExtra(Constant.EXTRA_FRAGMENT_TAG, tag);
		return intent;
	}
}
