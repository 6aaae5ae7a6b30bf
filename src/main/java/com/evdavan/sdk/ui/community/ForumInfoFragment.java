/*
 * Shows a forum user's profile (name, group, times, avatar and credit list) for the uid passed in
 * the fragment arguments. Your own profile keeps the personal section with collection and topic
 * links, while another user's profile hides it and shows a send-message button. onInitView
 * inflates and wires the views, then onResume picks a data source: the already-loaded
 * mForumInformation, the platform's cached info for your own uid, or a network fetch through
 * GetForumInfoTask. Every path ends in showView. showView and CreditListAdapter share mCreditList,
 * so it is set before each showView call.
 */
package com.evdavan.sdk.ui.community;

import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavan.pay.util.LayoutUtil;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.PreferencesManager;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Credit;
import com.evdavan.sdk.bean.Draft;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseForumResultAsyncTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.message.MessageActivity;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.ArrayList;

public class ForumInfoFragment extends BaseFragment {
	@ViewMapping(str_ID = "lib_forum_person_avatar", type = "id")
	private ImageView mAvatar;
	@ViewMapping(str_ID = "lib_forum_name", type = "id")
	private TextView mUserName;
	@ViewMapping(str_ID = "lib_forum_usergroup", type = "id")
	private TextView mUserGroup;
	@ViewMapping(str_ID = "lib_forum_lastpublish_time", type = "id")
	private TextView mLastPublishTime;
	@ViewMapping(str_ID = "lib_forum_lastvisit_time", type = "id")
	private TextView mLastVisitTime;
	@ViewMapping(str_ID = "lib_forum_online_time", type = "id")
	private TextView mOnlineTime;
	@ViewMapping(str_ID = "lib_forum_register_time", type = "id")
	private TextView mRegisterTime;
	@ViewMapping(str_ID = "lib_my_collection", type = "id")
	private TextView mMyCollection;
	@ViewMapping(str_ID = "lib_my_theme", type = "id")
	private TextView mMyTheme;
	@ViewMapping(str_ID = "lib_personal_layout", type = "id")
	private LinearLayout mPersonalLinearLayout;
	@ViewMapping(str_ID = "lib_credit_list", type = "id")
	private View mCreditListView;
	@ViewMapping(str_ID = "lib_send_message", type = "id")
	private TextView mSendMessageTextView;

	private ScrollView mScrollView;

	/**
	 * Stays 0 when the fragment has no arguments.
	 */
	private int mUid;
	private ArrayList<Credit> mCreditList;
	/**
	 * Once set, onResume redisplays it instead of fetching again.
	 */
	private ForumInformation mForumInformation;
	/**
	 * Read again on every send-message click, so a draft saved or cleared elsewhere is seen.
	 */
	private Draft mDraft;

	@Override
	protected void onInitData() {
		if (getArguments() != null) {
			mUid = getArguments().getInt(Constant.EXTRA_UID);
		}

		setIsSameLayoutBetweenLandAndPort(false);
	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		// Always passes true, whatever the caller asked, so the title bar is always shown.
		super.onInitTitle(true);
		mTitleLeftTextView.setText(getResString("ForumInfoFragment_1"));
	}

	@Override
	protected View onInitView(View rootView) {
		// Inflated with no parent, and the layout's root must be a ScrollView for this cast.
		// mapView must run before initViewDataAndAction, because it fills the @ViewMapping fields
		// that method uses.
		mScrollView = (ScrollView) mActivity.getLayoutInflater().inflate(
				getResLayoutId("lib_fragment_forum_info"), null);
		ViewMappingUtil.mapView(this, mScrollView);

		initViewDataAndAction();

		return mScrollView;
	}

	private void initViewDataAndAction() {
		Account account = EvdavanPlatform.getInstance().getCurrentAccount(
				mContext);
		// With no signed-in account, or on your own profile, the message button is INVISIBLE. It
		// keeps its space in the layout, and the personal section stays visible.
		if (account == null || mUid == account.getUserId()) {
			mSendMessageTextView.setVisibility(View.INVISIBLE);
		} else {
			// 他人的个人信息页面，隐藏“我的私人信息”和“我的话题”，显示私信按钮。
			mPersonalLinearLayout.setVisibility(View.GONE);
			mSendMessageTextView.setVisibility(View.VISIBLE);
			// 收藏、我的话题字段较长，直接居中该页面会被私信按钮遮住
			setUserNameMaxWidth();
		}

		mMyCollection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both links open the current account's screens with no arguments, so they make
				// sense only in the own-profile branch that leaves them visible.
				switchFragment(CommunityActivity.TAG_PERSON_COLLECTION_FRAGMENT, null);
			}
		});

		mMyTheme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFragment(CommunityActivity.TAG_PERSON_SUBJECT_FRAGMENT, null);
			}
		});

		mSendMessageTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDraft = PreferencesManager.getInstance().getDraftManager()
						.getDraft(mContext);
				// If a draft exists, the first dialog action clears it before opening the composer
				// and the second opens the composer with the draft kept. With no draft, the
				// composer opens directly.
				if (mDraft != null) {
					showAlertDialog(
							getResString("ForumInfoFragment_2"),
							getResString("ForumInfoFragment_Create_Message"),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									PreferencesManager.getInstance()
											.getDraftManager()
											.clearDraft(mContext);
									toSendMessage();
								}
							}, getResString("ForumInfoFragment_View_Draft"),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									toSendMessage();
								}
							});
				} else {
					toSendMessage();
				}

			}
		});

		scrollToTop(mScrollView);
	}

	/**
	 * 保证收藏、我的话题在居中时不被其右侧区块遮住
	 */
	private void setUserNameMaxWidth() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// Caps the name so the centred text leaves room for the button on its right. Example: on a
		// 1080 px wide screen where the helper returns 600 for 200, the name is capped at 480 px.
		int maxWidth = width - LayoutUtil.GetPixelByDIP(mContext, 200);
		mUserName.setMaxWidth(maxWidth);
	}

	/**
	 * 向他人发送私信
	 */
	private void toSendMessage() {
		Intent intent = MessageActivity.getIntent(mContext,
				MessageActivity.TAG_PUBLISH_NEW_MESSAGE_FRAGMENT);
		// If the profile hasn't loaded yet, the composer opens without a recipient name.
		if (mForumInformation != null)
			intent.putExtra(Constant.EXTRA_FORUM_USER_NAME,
					mForumInformation.getUserName());
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		Account account = EvdavanPlatform.getInstance().getCurrentAccount(
				mContext);
		// With no account nothing is loaded, and the views keep their layout defaults.
		if (account != null) {
			if (mForumInformation == null) {
				// Your own profile uses the platform's cached info when present. Another user's
				// profile is always fetched fresh.
				if (mUid == account.getUserId()) {
					mForumInformation = mCorePlatform.getForumInfo();
					if (mForumInformation != null) { // 个人信息存在时，显示个人信息
						mCreditList = mForumInformation.getCreditList();
						showView();
					} else {
						requestForumInfo();
					}
				} else { // 无论有没有个人信息都要更新他人信息
					requestForumInfo();
				}
			} else {
				// Already loaded, for example when coming back from another screen, so it is
				// redisplayed with no network call.
				mCreditList = mForumInformation.getCreditList();
				showView();
			}
		}

	}

	@Override
	protected void restoreDataFromLastConfiguration() {
		showView();
	}

	private void showView() {
		// Skips the update when the fragment is no longer attached, for example when the task
		// finishes after the user has left.
		if (getActivity() != null) {
			if (mForumInformation != null) {
				mCreditListView.setVisibility(View.VISIBLE);
				mUserName.setText(mForumInformation.getUserName());
				mUserGroup.setText(mForumInformation.getUserGroup());
				mLastPublishTime
						.setText(mForumInformation.getLastPublishTime());
				mLastVisitTime.setText(mForumInformation.getLastVisitTime());
				mOnlineTime.setText(String.format(
						getResString("ForumInfoFragment_3"),
						mForumInformation.getOnlineTime()));
				mRegisterTime.setText(mForumInformation.getRegisterTime());

				// The credit view may be a ListView or a GridView depending on the inflated
				// layout. A fresh adapter is attached on every call, and any other view type gets
				// none.
				if (mCreditListView instanceof ListView) {
					((ListView) mCreditListView)
							.setAdapter(new CreditListAdapter());
				} else if (mCreditListView instanceof GridView) {
					((GridView) mCreditListView)
							.setAdapter(new CreditListAdapter());
				}

				// With no avatar URL, the ImageView keeps whatever image it already shows.
				if (!TextUtils.isEmpty(mForumInformation.getAvatar())) {
					ImageLoader.getInstance(mContext).loadForumHeadImage(
							mAvatar, mForumInformation.getAvatar());
				}
				scrollToTop(mScrollView);
			} else {
				// With no data, only the credit list is hidden. The text fields keep their layout
				// defaults.
				mCreditListView.setVisibility(View.GONE);
			}
		}
	}

	private void requestForumInfo() {
		// When offline no request is made, so the page stays empty until a later onResume.
		if (NetworkUtil.getInstance(mContext).checkNetworkState())
			new GetForumInfoTask().execute();
	}

	/**
	 * Reads the fragment's mCreditList directly rather than a copy, so the list must be set before
	 * the adapter is attached.
	 */
	private class CreditListAdapter extends BaseAdapter {
		class Holder {
			private TextView creditName;
			private TextView score;
		}

		@Override
		public int getCount() {
			return mCreditList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCreditList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Inflates and looks up the item views only when no recycled view is given. A recycled
			// view reuses the Holder stored in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						getResId("lib_credit_list_item", "layout"), null);
				holder = new Holder();
				holder.creditName = (TextView) convertView.findViewById(getResId("lib_credit_name", "id"));
				holder.score = (TextView) convertView.findViewById(getResId("lib_forum_credit", "id"));
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			Credit credit = mCreditList.get(position);
			holder.creditName.setText(credit.getCreditName());
			// The score is an int, so it is turned into text. Passing the int straight to setText
			// would be read as a resource id.
			holder.score.setText(Integer.toString(credit.getScore()));
			return convertView;
		}
	}

	private class GetForumInfoTask extends BaseForumResultAsyncTask {

		private GetForumInfoTask() {
			super(mContext, getResString("ForumInfoFragment_4"));
		}

		@Override
		protected ForumResult doInBackground(Object... params) {
			Downloader download = new Downloader(mContext);
			// Runs off the main thread and fetches the profile for mUid.
			return download.getForumInfo(mUid);
		}

		@Override
		protected void onSuccess(ForumResult result) {
			// A null result leaves the screen unchanged.
			mForumInformation = (ForumInformation) result;
			if (mForumInformation != null) {
				Account account = mCorePlatform.getCurrentAccount(mContext);
				// Only your own profile goes into the platform cache, so viewing another user
				// never replaces it.
				if (account != null && mUid == account.getUserId()) {
					mCorePlatform.setForumInfo(mForumInformation);
				}
				mCreditList = mForumInformation.getCreditList();
				showView();
			}
		}
	}
}
