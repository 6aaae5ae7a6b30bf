/*
 * Shows a grid of share targets and runs the chosen one with the title, link, text, picture link
 * and local picture path taken from the fragment arguments. onInitData reads those values and the
 * current account, then builds mShareMethodList, where each ShareMethod carries an icon, a label
 * and a click listener. ShareMethodPickerAdapter reads that list to draw the grid and attaches
 * each listener to its cell. Mail and SMS hand off to other apps through intents, and WeChat
 * targets go to EvdavanPlatform. The two weibo targets either open the posting screen inside
 * ShareActivity or, when the account is not bound, start binding and close the activity.
 */
package com.evdavan.sdk.ui.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.ShareMethod;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.ArrayList;

public class ShareMethodPickerFragment extends BaseFragment {

	/**
	 * Re-read on every resume, so the bind checks in shareToSina and shareToQQWeibo see the latest
	 * account. When it is null, those two targets silently do nothing.
	 */
	private Account mAccount;

	private GridView mPickerView;
	private RelativeLayout mPickerLayout;

	private ShareMethod mMailShareMethod;
	private ShareMethod mMessageShareMethod;
	private ShareMethod mWeiboShareMethod;
	private ShareMethod mQQWeiboShareMethod;
	private ShareMethod mWeixinFriendShareMethod;
	private ShareMethod mWeixinFriendCommunityShareMethod;
	private ShareMethod mQQShareMethod;

	private ArrayList<ShareMethod> mShareMethodList = new ArrayList<ShareMethod>();

	private String mShareUrl;

	private String mTitle;

	private String mContent;

	private String mFilePath;

	private String mPictureLinkUrl;

	@Override
	protected void onInitData() {
		mAccount = mCorePlatform.getCurrentAccount(mContext);

		if (getArguments() != null) {
			mTitle = getArguments().getString("share_title");
			mShareUrl = getArguments().getString("share_url");
			mContent = getArguments().getString("share_content");
			mPictureLinkUrl = getArguments().getString("share_pic_url");
			mFilePath = getArguments().getString("share_pic_path");
		}

		// Must run before onInitView, because the adapter created there reads mShareMethodList for
		// its count and its items.
		initShareMethodList();
	}

	@Override
	protected View onInitView(View rootView) {
		setBackgroundTransparent();

		View layout = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_share_method_picker", "layout"), null);

		mPickerView = (GridView) layout.findViewById(getResId("picker_view", "id"));
		mPickerView.setAdapter(new ShareMethodPickerAdapter(mContext));

		mPickerLayout = (RelativeLayout) layout.findViewById(getResId("picker_layout", "id"));
		// Any touch that reaches the surrounding layout dismisses the picker; returning false
		// leaves the event unconsumed.
		mPickerLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				goBack();
				return false;
			}
		});

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mAccount = mCorePlatform.getCurrentAccount(mContext);
		hiddenInputKeyboard();
	}

	private void initShareMethodList() {
		// Clearing first means a repeat call rebuilds the same six entries instead of appending
		// duplicates.
		mShareMethodList.clear();

		mMailShareMethod = new ShareMethod(getResId("lib_share_icon_mail", "drawable"),
				getResString("ShareMethodPickerFragment_1"));
		mMailShareMethod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});
		mShareMethodList.add(mMailShareMethod);

		mMessageShareMethod = new ShareMethod(getResId("lib_share_icon_message", "drawable"),
				getResString("ShareMethodPickerFragment_2"));
		mMessageShareMethod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					sendSms();
				} catch (ActivityNotFoundException e) {
					ToastManager.makeToast(mContext, getResString("ShareMethodPickerFragment_3"));
				}
			}
		});
		mShareMethodList.add(mMessageShareMethod);

		mWeiboShareMethod = new ShareMethod(getResId("lib_share_icon_sina", "drawable"),
				getResString("ShareMethodPickerFragment_4"));
		mWeiboShareMethod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareToSina();
			}
		});
		mShareMethodList.add(mWeiboShareMethod);
		
		mQQWeiboShareMethod = new ShareMethod(getResId("lib_share_icon_qq_weibo", "drawable"),
				getResString("ShareMethodPickerFragment_5"));
		mQQWeiboShareMethod.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareToQQWeibo();
			}
		});
		mShareMethodList.add(mQQWeiboShareMethod);


		mWeixinFriendShareMethod = new ShareMethod(getResId("lib_weixin_friend_icon", "drawable"),
				getResString("ShareMethodPickerFragment_6"));
		mWeixinFriendShareMethod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the picture link URL rather than the local file path, and closes the
				// picker right away without waiting for any result.
				EvdavanPlatform.getInstance().shareToWeixinFriend(mContext, mShareUrl, mTitle, mContent, mPictureLinkUrl);
				
				goBack();
			}
		});
		mShareMethodList.add(mWeixinFriendShareMethod);


		mWeixinFriendCommunityShareMethod = new ShareMethod(getResId("lib_weixin_friend_community_icon", "drawable"),
				getResString("ShareMethodPickerFragment_7"));
		mWeixinFriendCommunityShareMethod.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EvdavanPlatform.getInstance().shareToWeixinCommunity(mContext, mShareUrl, mTitle, mContent, mPictureLinkUrl);
				goBack();
			}
		});
		mShareMethodList.add(mWeixinFriendCommunityShareMethod);

	}
	
	/**
	 * Needs the title, link and text all present, then a loaded account with bind info; for
	 * example, a missing link stops here with a toast. The bundle for the next screen carries only
	 * the text and the local picture path.
	 */
	private void shareToQQWeibo() {
		//校验数据
		if (TextUtils.isEmpty(mTitle) || TextUtils.isEmpty(mShareUrl) || TextUtils.isEmpty(mContent)) {
			ToastManager.makeToast(mContext, getResString("ShareMethodPickerFragment_8"));
			return;
		}
		
		if (mAccount == null) {
			return;
		}
		if (mAccount.getBindInfo() == null) {
			ToastManager.makeToast(mContext, getResString("lib_not_get_bind_info"));
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("share_content", mContent);
		bundle.putString("share_pic_path", mFilePath);
		// For an unbound QQ account the bundle goes to bindThirdParty with code 0 and this
		// activity closes, so the posting screen is not shown from here.
		if (!mAccount.getBindInfo().isQQBind()) {
			// qq 绑定
			CorePlatform.getInstance().bindThirdParty(mContext, (short) 0, bundle);
			finishActivity();
			return;
		}
		switchFragment(ShareActivity.TAG_SHARE_TO_QQ_WEIBO_FRAGMENT, bundle);
		
	}

	/**
	 * Only the text is required here; a null or empty mContent shows a toast and nothing else
	 * happens.
	 */
	private void shareToSina() {
		if (TextUtils.isEmpty(mContent)) {
			ToastManager.makeToast(mContext, getResString("ShareMethodPickerFragment_9"));
			return;
		}
		if (mAccount == null) {
			return;
		}
		if (mAccount.getBindInfo() == null) {
			ToastManager.makeToast(mContext, getResString("lib_not_get_bind_info"));
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("share_content", mContent);
		bundle.putString("share_pic_path", mFilePath);
		if (!mAccount.getBindInfo().isSinaBind()) {
			// 将 绑定传递过去
			CorePlatform.getInstance().bindThirdParty(mContext, (short) 2, bundle);
			finishActivity();
			return;
		}
		switchFragment(ShareActivity.TAG_SHARE_TO_WEIBO_FRAGMENT, bundle);
	}

	private void sendSms() {
		// No recipient follows "smsto:", so the messaging app opens with only the body filled in.
		Uri uri = Uri.parse("smsto:");
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
		smsIntent.putExtra("sms_body", mContent);
		// When no app handles the intent this throws ActivityNotFoundException, which the click
		// listener catches. goBack is then skipped and the picker stays open.
		startActivity(smsIntent);

		goBack();
	}

	private void sendEmail() {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		emailIntent.putExtra(Intent.EXTRA_TEXT, mContent);
		if (!TextUtils.isEmpty(mFilePath)) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mFilePath));
			emailIntent.setType("image/*");
			// Only the last setType counts, so with an attachment the type is "message/rfc822", the
			// e-mail type that mail apps take.
			emailIntent.setType("message/rfc822");
		}
		// The chooser lets the user pick the receiving app, and the picker closes as soon as the
		// chooser has been started.
		startActivity(Intent.createChooser(emailIntent, getResString("ShareMethodPickerFragment_10")));
		goBack();
	}

	class ViewHolder {
		@ViewMapping(str_ID = "picker_method_icon", type = "id")
		ImageView mIconImageView;
		@ViewMapping(str_ID = "picker_method_description", type = "id")
		TextView mDescriptionTextView;
		@ViewMapping(str_ID = "picker_method_layout", type = "id")
		LinearLayout mPickerLayout;
	}

	class ShareMethodPickerAdapter extends BaseAdapter {

		private Context mContext;

		public ShareMethodPickerAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mShareMethodList.size();
		}

		@Override
		public Object getItem(int position) {
			return mShareMethodList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates and maps a ViewHolder only for a new cell; a recycled convertView already holds
		 * its ViewHolder in its tag. The click listener is set on the item's own layout, so a tap
		 * there runs the share method directly instead of going through GridView item clicks.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(getResId("lib_item_share_method_picker", "layout"), null);

				ViewHolder viewHolder = new ViewHolder();
				ViewMappingUtil.mapView(viewHolder, convertView);
				convertView.setTag(viewHolder);
			}
			
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			
			ShareMethod shareMethod = mShareMethodList.get(position);
			if (shareMethod != null) {
				viewHolder.mIconImageView.setBackgroundResource(shareMethod.getIcon());
				viewHolder.mDescriptionTextView.setText(shareMethod.getDescription());
				viewHolder.mPickerLayout.setOnClickListener(shareMethod.getOnClickListener());
			}

			return convertView;
		}

	}

}
