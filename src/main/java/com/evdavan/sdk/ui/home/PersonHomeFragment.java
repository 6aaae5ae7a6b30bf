/*
 * Shows the personal centre: nickname with a platform badge, avatar, balance, forum grade and
 * score, game strip, message indicator and a promotion entry, plus click handlers that open
 * settings, messages, pay and community screens. onInitData registers the fragment as an
 * account-data and new-message observer with AccountManager, and onDetach unregisters it.
 * onInitView inflates and maps the views, then fills placeholders. Each onResume refreshes the
 * message state and, when the network is up, starts background tasks for the balance, forum info
 * and promotion check, whose results write back into the views.
 */
package com.evdavan.sdk.ui.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavan.pay.EvdavanPayManager;
import com.evdavan.pay.PayManager;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.Credit;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.Game;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseForumResultAsyncTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.ui.community.CommunityActivity;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.ui.message.MessageActivity;
import com.evdavan.sdk.ui.setting.SettingActivity;
import com.evdavan.sdk.ui.view.CustomHorizontalView;
import com.evdavan.sdk.util.LayoutUtil;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心页面
 */
public class PersonHomeFragment extends BaseFragment implements AccountManager.AccountDataUpdateObserver, AccountManager.NewMessageStateUpdateObserver {

	private static final String TAG = "PersonHomeFragment";

	/**
	 * 帐号相关变量
	 */
	@ViewMapping(type = "id", str_ID = "lib_acount_exit")
	private Button mExitBtn;// 离开账号按钮
	@ViewMapping(type = "id", str_ID = "lib_set_account")
	private Button mSetAccountBtn;// 设置按钮
	@ViewMapping(type = "id", str_ID = "lib_delete_main_layout")
	private View mDeleteMainLayout;
	@ViewMapping(type = "id", str_ID = "lib_account_username")
	private TextView mNameTextView;// 用户名textview
	@ViewMapping(type = "id", str_ID = "lib_account_avatar")
	private ImageView mAvatarImageView;// 用户头像
	@ViewMapping(type = "id", str_ID = "lib_new_message_icon")
	private ImageView mNewMessageImageView;
	@ViewMapping(type = "id", str_ID = "lib_message_remind_info")
	private TextView mMessageRemindInfoTextView;// 显示消息提醒信息
	@ViewMapping(type = "id", str_ID = "lib_message_layout")
	private View mNewMessageLayout;// 消息image与text
	@ViewMapping(type = "id", str_ID = "lib_business_rechage")
	private TextView mBtnRecharge;// 充值
	@ViewMapping(type = "id", str_ID = "lib_business_detail")
	private Button mBtnDetail;// 明细
	@ViewMapping(type = "id", str_ID = "lib_business_status")
	private TextView mEvdavanMoneyTextView;
	/**
	 * -1 means the balance has not been fetched yet, and onResume queries it in that case.
	 * UserBillInfoTask.onSuccess replaces it with the fetched amount.
	 */
	private int mMoney = -1;

	/**
	 * 论坛相关变量
	 */
	@ViewMapping(type = "id", str_ID = "lib_forum_subject")
	private Button mForumSubjectButton;
	@ViewMapping(type = "id", str_ID = "lib_forum_info")
	private Button mForumInfoButton;
	@ViewMapping(type = "id", str_ID = "lib_forum_collection")
	private Button mForumCollectionButton;
	@ViewMapping(type = "id", str_ID = "lib_forum_grade")
	private TextView mForumGradeTextView;
	@ViewMapping(type = "id", str_ID = "lib_forum_score")
	private TextView mForumScoreTextView;

	/**
	 * 游戏ScrollView
	 */
	@ViewMapping(type = "id", str_ID = "lib_game_layout")
	private CustomHorizontalView mGamesScrollView;

	/**
	 * 游戏适配器
	 */
	private GameAdapter mGamesAdapter;

	/**
	 * 游戏列表
	 */
	private ArrayList<Game> mGamesList;

	/**
	 * Taken once in onInitData and used by the recharge and detail handlers. onAccountDataUpdate
	 * refreshes the views but does not replace this field.
	 */
	private Account mAccount;

	@ViewMapping(type = "id", str_ID = "lib_my_promotion_layout")
	private View mPromotionLayout;

	@ViewMapping(type = "id", str_ID = "lib_promotion_button")
	private Button mPromotionButton;

	/**
	 * The root of this fragment's own inflated layout. It is returned from onInitView in place of
	 * the rootView argument.
	 */
	private ScrollView mScrollView;

	@Override
	protected void onInitData() {
		LogUtil.v(TAG, "onInitData");
		AccountManager.getInstance().registerAccountObserver(this);
		AccountManager.getInstance().registerNewMessageObserver(this);
		// With no account, mGamesList stays null and setMyGameImageGrid returns without building
		// the game strip.
		mAccount = mCorePlatform.getCurrentAccount(mContext);
		if (mAccount != null) {
			mGamesList = mAccount.getGameList();
		}
	}

	@Override
	protected View onInitView(View rootView) {
		LogUtil.v(TAG, "onInitView");
		mScrollView = (ScrollView) mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_person_home"), null);
		// Assigns the @ViewMapping fields from this tree; nothing else sets them, so every view
		// access must come after this call.
		ViewMappingUtil.mapView(this, mScrollView);
		// Shows "--" for balance, grade and score until the background tasks or cached forum info
		// replace them.
		setViewData();
		setNameAndPlatformIcon(mAccount);
		setMyGameImageGrid();
		setViewActions();
		setPromotionLayout();
		
		scrollToTop();
		
		return mScrollView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Scrolls back to the top after a configuration change as well as on first creation.
		scrollToTop();
	}

	private void scrollToTop() {
		mScrollView.smoothScrollTo(0, 0);
	}

	private void setPromotionLayout() {
		mPromotionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = SettingActivity.getIntent(mContext, SettingActivity.TAG_SET_PROMOTION_CODE_FRAGMENT);
				startActivity(intent);
			}
		});
	}

	private void setViewData() {
		mEvdavanMoneyTextView.setText(String.format(getResString("lib_business_status"), "--"));
		mForumGradeTextView.setText(String.format(getResString("lib_forum_grade"), "--"));
		mForumScoreTextView.setText(String.format(getResString("lib_forum_score"), "--"));
	}

	@SuppressWarnings("deprecation")
	private void setNameAndPlatformIcon(Account account) {
		if (account != null) {
			Drawable drawable = null;
			mNameTextView.setText(account.getNick());
			setAvatar(account);
			// Platform codes 0 to 3 each put a badge on the right of the name. Any other code
			// leaves the name's existing compound drawables unchanged, and a null account changes
			// nothing.
			switch (account.getPlatform()) {
			case 0:
				drawable = mContext.getResources().getDrawable(getResDrawableId("lib_platform_tip_173"));
				mNameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				break;
			case 1:
				drawable = mContext.getResources().getDrawable(getResDrawableId("lib_platform_tip_qq"));
				mNameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				break;
			case 2:
				drawable = mContext.getResources().getDrawable(getResDrawableId("lib_platform_tip_sina"));
				mNameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				break;
			case 3:
				drawable = mContext.getResources().getDrawable(getResDrawableId("lib_platform_tip_pwrd"));
				mNameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				break;
			}
		}
	}

	private void setAvatar(Account account) {
		String url = account.getAvatar();
		// An empty or null URL skips loading, so the avatar view keeps its current image.
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.getInstance(getActivity()).loadPersonHeadImage(mAvatarImageView, account.getAvatar());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.d(TAG, "onResume");
		setNewMessageState();
		// 有网络 查询乐虎币 有可能变化
		if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
			// Example: on the first resume mMoney is -1, so the balance is queried. After success
			// the pay manager's update flag is cleared and mMoney is set, so later resumes skip
			// the query until that flag is set again.
			if (mMoney == -1 || EvdavanPayManager.getInstance().isEvdavanMoneyUpdate()) {
				// 未显示过 或者mMoney有变化 才查询乐虎币
				UserBillInfoTask task = new UserBillInfoTask(mContext, mCorePlatform.getCurrentAccount(mContext));
				task.execute();
			}
		}
		// Forum info is cached on the platform. With no cached value it is fetched only when the
		// network is available; otherwise the cached value is drawn directly.
		ForumInformation forumInfo = mCorePlatform.getForumInfo();
		if (forumInfo == null) {
			if (NetworkUtil.getInstance(mContext).checkNetworkState(false)) {
				GetForumInfoTask getForumInfoTask = new GetForumInfoTask();
				getForumInfoTask.execute();
			}
		} else {
			setForumViewInfo(forumInfo);
		}
		if (NetworkUtil.getInstance(mContext).checkNetworkState(false)) {
			// The promotion check runs on every resume that has network, so the layout's
			// visibility follows the latest result.
			new CheckPromotionTask(mCorePlatform.getCurrentAccount(mContext)).execute();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.v(TAG, "onDetach");
		// Balances the two registrations made in onInitData.
		AccountManager.getInstance().unRegisterAccountObserver(this);
		AccountManager.getInstance().unRegisterNewMessageObserver(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the pay manager and the platform's data when this fragment is destroyed.
		EvdavanPayManager.getInstance().release();
		mCorePlatform.releaseData();
	}

	@Override
	public void onBackPressed() {
		((HomeTabActivity) getActivity()).finishSelf();
	}

	@Override
	public void onNewMessageStateUpdate() {
		// Moves the view update onto the UI thread, whichever thread sends the notification.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setNewMessageState();
			}
		});
	}

	@Override
	public void onAccountDataUpdate(Account account) {
		setNameAndPlatformIcon(account);
	}

	private void setMyGameImageGrid() {
		if (mGamesList == null || mGamesList.isEmpty()) {
			return;
		}
		// Gives the adapter 57 dp converted to pixels, along with the game list.
		mGamesAdapter = new GameAdapter(getActivity(), LayoutUtil.GetPixelByDIP(mContext, 57), mGamesList);
		mGamesScrollView.setAdapter(mGamesAdapter);
		mGamesScrollView.refreshLayout(false);
	}

	private void setNewMessageState() {
		boolean hasNewMessage = mCorePlatform.getNewMessageState(mContext);
		if (hasNewMessage) {
			mMessageRemindInfoTextView.setText(getResString("lib_message_new"));
			mNewMessageImageView.setVisibility(View.VISIBLE);
		} else {
			mMessageRemindInfoTextView.setText(getResString("lib_message_new_1"));
			mNewMessageImageView.setVisibility(View.INVISIBLE);
		}
	}

	private void setViewActions() {
		// Goes through onBackPressed, which casts the host to HomeTabActivity and calls
		// finishSelf, so this fragment must be hosted by that activity.
		mDeleteMainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});

		mSetAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settingIntent = SettingActivity.getStartActivityIntent(getActivity(), false);
				startActivity(settingIntent);
			}
		});

		mExitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs out first, then opens a login screen chosen by the login type. For a type
				// not listed here, no screen is opened after logout.
				EvdavanPlatform.getInstance().logoutAccount(mContext);
				switch (EvdavanPlatform.getInstance().getPlatformLoginType()) {
				case EvdavanPlatform.NORMAL_LOGIN:
					StartAccountActivity.restore(mContext);
					break;
				case EvdavanPlatform.EVDAVAN_LOGIN_UNIQUE:
					LoginActivity.showEvdavanLoginActivity(mContext, LoginActivity.TAG_LOCAL_LOGIN_FRAGMENT);
					break;
				case EvdavanPlatform.WANMEI_LOGIN_UNIQUE:
					LoginActivity.showWanmeiLoginActivity(mContext, LoginActivity.TAG_THIRD_LOGIN_FRAGMENT);
					break;
				}
			}
		});

		mAvatarImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same settings screen as the settings button, but started with true instead of
				// false.
				Intent settingIntent = SettingActivity.getStartActivityIntent(getActivity(), true);
				startActivity(settingIntent);
			}
		});

		mNewMessageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(MessageActivity.getIntent(mContext, MessageActivity.TAG_SESSION_LIST_FRAGMENT));
			}
		});

		mBtnRecharge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 充值Activity入口
				if (mAccount != null) {
					// Uses the account taken in onInitData. If the pay flow reports an invalid
					// token, the platform restarts.
					EvdavanPayManager.getInstance().toTopUp(mContext, mAccount.getUserId(), mAccount.getToken(), new PayManager.TokenCheckListener() {
						@Override
						public void onTokenInvalid() {
							mCorePlatform.restart(mContext);
						}
					});
				}
			}
		});

		mBtnDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 明细Activity入口
				if (mAccount != null) {
					EvdavanPayManager.getInstance().showChargeInfo(mContext, mAccount.getUserId(), mAccount.getToken(), new PayManager.TokenCheckListener() {
						@Override
						public void onTokenInvalid() {
							mCorePlatform.restart(mContext);
						}
					});
				}
			}
		});
		mForumInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the current account at click time, so the forum screen opens only while an
				// account is present.
				Account account = mCorePlatform.getCurrentAccount(mContext);
				if (account != null) {
					Intent intent = CommunityActivity.getIntent(mContext, CommunityActivity.TAG_FORUM_INFO_FRAGMENT);
					intent.putExtra(Constant.EXTRA_UID, account.getUserId());
					startActivity(intent);
				}
			}
		});

		mForumCollectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = CommunityActivity.getIntent(mContext, CommunityActivity.TAG_PERSON_COLLECTION_FRAGMENT);
				startActivity(intent);
			}
		});

		mForumSubjectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = CommunityActivity.getIntent(mContext, CommunityActivity.TAG_PERSON_SUBJECT_FRAGMENT);
				startActivity(intent);

			}
		});
	}

	private void setForumViewInfo(ForumInformation forumInformation) {
		if (forumInformation != null) {
			// The grade line is a resource prefix plus the user group. The score uses only the
			// first credit entry, so an empty or null credit list leaves the score at "--".
			mForumGradeTextView.setText(getResString("PersonHomeFragment_1") + forumInformation.getUserGroup());
			List<Credit> creditList = forumInformation.getCreditList();
			if (creditList != null && !creditList.isEmpty()) {
				mForumScoreTextView.setText(getResString("PersonHomeFragment_2") + creditList.get(0).getScore());
			}
		}
	}

	/**
	 * 查询用户可使用余额
	 */
	private class UserBillInfoTask extends BaseResultAsyncTask {
		/**
		 * Fetches the user's balance in the background. On success it stores the amount in mMoney,
		 * clears the pay manager's update flag so later resumes skip the query, and formats the
		 * amount into the balance text.
		 */
		private Context context;
		private Account account;

		public UserBillInfoTask(Context context, Account account) {
			// The base class gets the outer mContext, while the Downloader and resource lookups
			// use the context passed in; onResume passes mContext for both.
			super(mContext, "", false);
			this.context = context;
			this.account = account;
		}

		@Override
		protected BaseResult<?> doInBackground(Object... params) {
			Downloader downloader = new Downloader(context);
			return downloader.getUserBillInfo(account);
		}

		@Override
		protected void onSuccess(final BaseResult<?> result) {
			// Casts the result to Integer; the formatted text then shows that number, e.g. 25
			// becomes "25" in the resource format.
			mMoney = (Integer) result.getResult();
			EvdavanPayManager.getInstance().setEvdavanMoneyUpdate(false);
			mEvdavanMoneyTextView.setText(String.format(Constant.getResString(context, "lib_business_status"), Integer.toString(mMoney)));
		}
	}

	/**
	 * Asks whether the account qualifies for the promotion: success shows the promotion layout and
	 * failure hides it. The empty showErrorToast and onError overrides replace the base class's
	 * handling of those cases with nothing.
	 */
	private class CheckPromotionTask extends BaseResultAsyncTask {
		private Account mCurrentAccount;

		private CheckPromotionTask(Account account) {
			super(mContext, "", false);
			mCurrentAccount = account;
		}

		@Override
		protected BaseResult<?> doInBackground(Object... params) {
			Downloader download = new Downloader(mContext);
			return download.checkNewUserState(mCurrentAccount);
		}

		@Override
		protected void onSuccess(BaseResult<?> result) {
			mPromotionLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onFail(BaseResult<?> result) {
			mPromotionLayout.setVisibility(View.GONE);
		}

		@Override
		protected void showErrorToast(BaseResult<?> result) {
		}

		@Override
		protected void onError() {
		}

	}

	/**
	 * Fetches forum info in the background only when there is a current account and loginForum
	 * returns non-null; otherwise doInBackground returns null. On success the info is cached on
	 * the platform, so later resumes draw it without fetching.
	 */
	private class GetForumInfoTask extends BaseForumResultAsyncTask {
		private GetForumInfoTask() {
			super(mContext, "", false);
		}

		@Override
		protected ForumResult doInBackground(Object... params) {
			Downloader download = new Downloader(mContext);
			Account account = mCorePlatform.getCurrentAccount(mContext);
			if (account != null) {
				if (mCorePlatform.loginForum(mContext) != null) {
					return download.getForumInfo(account.getUserId());
				}
			}
			return null;
		}

		@Override
		protected void onSuccess(ForumResult result) {
			ForumInformation forumInfo = (ForumInformation) result;
			mCorePlatform.setForumInfo(forumInfo);
			setForumViewInfo(forumInfo);
		}

		@Override
		protected void onError() {
		}
	}
}
