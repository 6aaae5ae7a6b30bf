/*
 * Main settings screen that shows the current account's nickname, email, phone and avatar. Taps
 * open the nickname, password and third-party bind fragments inside SettingActivity, or
 * BindActivity for email and phone. It registers as an AccountManager observer in onInitData and
 * unregisters in onDetach, so account changes pushed elsewhere re-run setViewData and replace
 * mAccount. The password row's label and visibility are recomputed in every onResume. Avatar
 * changes go through PhotoSelector; its results come back via SettingActivity.onActivityResult,
 * and the saved file path is handed to the platform.
 */
package com.evdavan.sdk.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.community.PhotoSelector;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

/**
 * 设置界面
 */
public class SettingFragment extends BaseFragment implements AccountManager.AccountDataUpdateObserver {

	@ViewMapping(str_ID = "lib_rl_avatar", type = "id")
	private RelativeLayout mAvatarLayout;
	@ViewMapping(str_ID = "lib_setting_avatar", type = "id")
	private ImageView mAvatarImageView;
	@ViewMapping(str_ID = "lib_rl_name", type = "id")
	private RelativeLayout mNameLayout;
	@ViewMapping(str_ID = "lib_nickname", type = "id")
	private TextView mNicknameTextView;
	@ViewMapping(str_ID = "lib_rl_email", type = "id")
	private RelativeLayout mEmailLayout;
	@ViewMapping(str_ID = "lib_email", type = "id")
	private TextView mEmailTextView;
	@ViewMapping(str_ID = "lib_rl_phonenum", type = "id")
	private RelativeLayout mPhoneNumLayout;
	@ViewMapping(str_ID = "lib_phonenum", type = "id")
	private TextView mPhoneTextView;
	@ViewMapping(str_ID = "lib_rl_modifypwd", type = "id")
	private RelativeLayout mModifyPwdLayout;
	@ViewMapping( str_ID = "lib_set_or_modify_pwd", type = "id")
	private TextView mSetOrModifyPwdTextView;
	@ViewMapping(str_ID = "lib_bind_layout", type = "id")
	private RelativeLayout mBindLayout;

	private PhotoSelector mPhotoSelector;

	/**
	 * Comes from the fragment arguments; getArguments() is dereferenced without a null check, so
	 * this fragment relies on being given a bundle, as SettingActivity does for its first
	 * fragment.
	 */
	private boolean isShowDialog = false;

	private Account mAccount;

	@Override
	protected void onInitData() {
		// Registered before the account is read, and paired with the unregister in onDetach.
		AccountManager.getInstance().registerAccountObserver(this);
		mAccount = mCorePlatform.getCurrentAccount(mContext);
		
		isShowDialog = getArguments().getBoolean("showDialog", false);
		mPhotoSelector = new PhotoSelector(mContext);
	}

	@Override
	protected View onInitView(View rootView) {
		View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_setting", "layout"), null);
		ViewMappingUtil.mapView(this, view);		
		
		if (isShowDialog) {
			// Opens the photo dialog straight away when the activity was started with showDialog
			// true.
			mPhotoSelector.show();
		}
		
		setViewData(mAccount);
		setViewActions();

		return view;
	}

	@Override
	protected void onInitTitle(boolean showTitle) {
		super.onInitTitle(true);
		mTitleLeftTextView.setText(getResString("SettingFragment_1"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Null account or a set password: row visible, labelled modify. No password but email or
		// phone bound: visible, labelled set. No password and nothing bound: row hidden.
		if( mAccount == null || mAccount.isHasPwd() ){
			mModifyPwdLayout.setVisibility(View.VISIBLE);
			mSetOrModifyPwdTextView.setText(getResString( "SettingFragment_modify_pwd") );
		}else{
			mSetOrModifyPwdTextView.setText(getResString( "SettingFragment_set_pwd") );
			// 如果是当前没有设置密码，在需要检查是否绑定过邮箱或者手机
			if( !mAccount.isHasBindEmailOrPhone() ){
				mModifyPwdLayout.setVisibility(View.GONE);
			}else{
				mModifyPwdLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		AccountManager.getInstance().unRegisterAccountObserver(this);
	}

	@Override
	public void onAccountDataUpdate(Account account) {
		setViewData(account);
	}

	private void setViewData(Account account) {
		// A null account leaves both the views and mAccount unchanged.
		if (account != null) {
			mAccount = account;
			// init view data
			mNicknameTextView.setText(account.getNick());

			// Empty email, phone or avatar leave the matching view as the layout or an earlier
			// update left it, never cleared.
			if (!StringUtil.isNullOrEmpty(account.getEmail())) {
				mEmailTextView.setText(account.getEmail());
			}
			if (!StringUtil.isNullOrEmpty(account.getPhone())) {
				mPhoneTextView.setText(account.getPhone());
			}

			if (!StringUtil.isNullOrEmpty(account.getAvatar())) {
				ImageLoader.getInstance(mContext).loadPersonHeadImage(mAvatarImageView, account.getAvatar());
			}
		}
	}

	private void setViewActions() {

		mAvatarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPhotoSelector.show();
			}
		});

		mNameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No arguments are passed to the nickname fragment.
				switchFragment(SettingActivity.TAG_MODIFY_NICK_FRAGMENT, null);
			}
		});

		mEmailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 没有邮箱，需要跳转到绑定页面
				if (StringUtil.isNullOrEmpty(mAccount.getEmail())) {
          Intent intent = BindActivity.getStartActivityIntent(mContext, BindActivity.TAG_BIND_EMAIL_FRAGMENT, null);
          startActivity(intent);
				} else {
          Intent intent = BindActivity.getStartActivityIntent(mContext, BindActivity.TAG_CANCEL_BIND_FRAGMENT, mAccount.getEmail());
          startActivity(intent);
				}
			}
		});

		mPhoneNumLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 没有手机，需要跳转到绑定页面
				if (StringUtil.isNullOrEmpty(mAccount.getPhone())) {
          // Same routing as for email, using the phone number.
          Intent intent = BindActivity.getStartActivityIntent(mContext, BindActivity.TAG_BIND_PHONE_FRAGMENT, null);
          startActivity(intent);
				} else {
          Intent intent = BindActivity.getStartActivityIntent(mContext, BindActivity.TAG_CANCEL_BIND_FRAGMENT, mAccount.getPhone());
          startActivity(intent);
				}
			}
		});

		mModifyPwdLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果当前没有设置密码，需要跳转到设置密码界面
				if (mAccount != null && !mAccount.isHasPwd()) {
					Bundle bundle = new Bundle();
					// Tells FragmentInitPassword it was opened from this settings screen.
					bundle.putString(FragmentInitPassword.EXTRA_COME_FROM, FragmentInitPassword.COME_FROM_SETTING);
					switchFragment(SettingActivity.TAG_INIT_PASSWORD_FRAGMENT, bundle );
				}else{
					// 如果设置了密码，需要跳转到修改密码界面
					switchFragment(SettingActivity.TAG_MODIFY_PWD_FRAGMENT, null);
				}
			}
		});

		mBindLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFragment(SettingActivity.TAG_BIND_THIRD_PLATFORM_FRAGMENT, null);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored. The picked-photo code uploads; the album and
		// camera codes routed here go to PhotoSelector.modifyImage.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == Constant.REQUEST_CODE_PHOTO_PICKED) {
				uploadAvatar(data);
			} else {
				mPhotoSelector.modifyImage(requestCode, data);
			}
		}
	}

	private void uploadAvatar(Intent data) {
		// The file path comes from the "save-path" extra, and the upload is started with a null
		// third argument.
		String filePath = data.getStringExtra("save-path");
		LogUtil.test("filePath:" + filePath);
		mCorePlatform.changeAccountHeadPhoto(mContext, filePath, null);
	}
}
