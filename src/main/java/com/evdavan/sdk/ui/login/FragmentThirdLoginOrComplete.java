/*
 * Runs third-party login, or binds a third-party identity to the current account, inside a
 * WebView. Arguments choose the platform code and the action type, and getRequestUrl turns them
 * into the start page. MyWebViewClient then watches navigation for a URL containing /m/home, whose
 * query pairs carry the server's answer. In completion mode those pairs update the current account
 * or, on code -100, offer a dialog to log in with the already-bound account. In login mode they
 * build an Account that CheckLoginResult verifies in the background. Paths that end the flow call
 * settleResult, which stops loading and finishes the host activity.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.log.PlatformLog;
import com.evdavan.sdk.net.DownloadParams;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.ui.BaseWebViewFragment;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;

/**
 * 绑定帐号与第三方登录
 * 
 */
public class FragmentThirdLoginOrComplete extends BaseWebViewFragment {
	private final static String TAG = "FragmentThirdLoginOrComplete";

	/**
	 * Codes 1, 2 and 3 select a provider. 0, the default when the argument is absent, leaves the
	 * title bar visible, and getRequestUrl returns null for it.
	 */
	private short mPlatform;
	private String mActionType;
	private boolean mHiddenTopTitle;
	/**
	 * When true, leaving by the delete button or by back also hides the platform UI. An active
	 * login verified by CheckLoginResult then also reports finishLogin.
	 */
	private boolean isWanmeiLoginUnique;

	@Override
	protected void onInitData() {
		super.onInitData();
		// Without arguments every field keeps its default: platform 0, null action type, title
		// shown.
		if (getArguments() != null) {
			mPlatform = getArguments().getShort("platform", (short) 0);
			mActionType = getArguments().getString("action_type");
			if (mPlatform != 0) {
				// 第三方平台隐藏topbar
				mHiddenTopTitle = true;
			} else {
				mHiddenTopTitle = false;
			}
			
			isWanmeiLoginUnique = getArguments().getBoolean("isWanmeiLoginUnique");
		}
	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		// The incoming flag is ignored. Only mHiddenTopTitle decides visibility, so provider pages
		// always hide the title bar.
		super.onInitTitle(!mHiddenTopTitle);

		if (mPlatform == 2) {
			mTitleLeftTextView.setText(getResString("ThirdLoginFragment_1"));
		} else if (mPlatform == 1) {
			mTitleLeftTextView.setText(getResString("ThirdLoginFragment_2"));
		} else if (mPlatform == 3) {
			mTitleLeftTextView.setText(getResString("ThirdLoginFragment_3"));
		}
	}

	@Override
	protected void onInitViewDataAndAction() {
		String url = getRequestUrl();

		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.loadUrl(url);

		mControlLayout.setDeleteListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LoginActivity) getActivity()).stopAnim(mPlatform);
				// Requires the host to be LoginActivity, whose animation for this platform is
				// stopped before leaving.
				goBack();
				if(isWanmeiLoginUnique)
					// 隐藏平台界面
					EvdavanPlatform.getInstance().platformHidden(mContext);
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView's own history. Only when that is empty does the fragment
		// itself go back.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
			if(isWanmeiLoginUnique)
				// 隐藏平台界面
				EvdavanPlatform.getInstance().platformHidden(mContext);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// An alert still open when the fragment stops is dismissed and the start page reloaded.
		// This is the same reset the bind-other-account button performs.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
			mWebView.loadUrl(getRequestUrl());
		}
	}

	/**
	 * 获取请求url
	 */
	private String getRequestUrl() {
		// Returns null for a platform other than 1, 2 or 3, or, in completion mode, when there is
		// no current account. Completion URLs carry the current user id and token along with the
		// app and channel ids; login URLs carry only the app and channel ids.
		String requestUrl = null;
		if (!TextUtils.isEmpty(mActionType) && mActionType.equals("account_type_complete")) {
			// 帐号补全
			Account account = mCorePlatform.getCurrentAccount(mContext);
			if (account != null) {
				if (mPlatform == 2) {
					requestUrl = DownloadParams.getSinaSetAccountUrl(account.getUserId(), account.getToken(), mCorePlatform.getAppId(mContext), mCorePlatform.getChannelId(mContext));
				} else if (mPlatform == 1) {
					requestUrl = DownloadParams.getQQSetAccountUrl(account.getUserId(), account.getToken(), mCorePlatform.getAppId(mContext), mCorePlatform.getChannelId(mContext));
				} else if (mPlatform == 3) {
					requestUrl = DownloadParams.getPwrdSetAccountUrl(account.getUserId(), account.getToken(), mCorePlatform.getAppId(mContext), mCorePlatform.getChannelId(mContext));
				}
			}
		} else {
			if (mPlatform == 2) {
				requestUrl = DownloadParams.getSinaLoginUrl(mCorePlatform.getAppId(mContext), mCorePlatform.getChannelId(mContext));
			} else if (mPlatform == 1) {
				requestUrl = DownloadParams.getTencentLoginUrl(mCorePlatform.getAppId(mContext), mCorePlatform.getChannelId(mContext));
			} else if (mPlatform == 3) {
				requestUrl = DownloadParams.getPwrdLoginUrl(mCorePlatform.getAppId(mContext), mCorePlatform.getChannelId(mContext));
			}
		}
		return requestUrl;
	}

	/**
	 * 接收登录结果信息
	 */
	private void receiveLoginResult(String[] param) {
		// Keys are matched by substring, and the value is everything after the first '='. For
		// example, in "userId=42" indexOf("=") is 6, so the value starts at 7 and parses to 42.
		// "isActive" is matched without '='. A non-numeric userId or flag throws, which
		// urlIntercept catches.
		Account account = new Account();
		for (String pair : param) {
			if (pair.contains("userId=")) {
				int startIndex = pair.indexOf("=") + 1;
				account.setUserId(Integer.parseInt(pair.substring(startIndex)));
			} else if (pair.contains("username=")) {
				int startIndex = pair.indexOf("=") + 1;
				account.setUserName(pair.substring(startIndex));
			} else if (pair.contains("nickname=")) {
				int startIndex = pair.indexOf("=") + 1;
				account.setNick(pair.substring(startIndex));
			} else if (pair.contains("token=")) {
				int startIndex = pair.indexOf("=") + 1;
				account.setToken(pair.substring(startIndex));
			} else if (pair.contains("flag=")) {
				int startIndex = pair.indexOf("=") + 1;
				account.setPlatform(Short.parseShort(pair.substring(startIndex)));
			} else if (pair.contains("isActive")) {
				int startIndex = pair.indexOf("=") + 1;
				account.setActiveState(Boolean.parseBoolean(pair.substring(startIndex)));
			}
		}
		// A userId that is not positive counts as failure: the user sees a toast and the screen
		// closes without a server check.
		if (account.getUserId() > 0) {
			new CheckLoginResult(account).execute();
		} else {
			ToastManager.makeToast(mContext, getResString("ThirdLoginFragment_4"));
			settleResult();
		}
	}

	/**
	 * 帐号补全
	 */
	private void completeAccount(String[] param) {
		Account account = mCorePlatform.getCurrentAccount(mContext);
		// If a key repeats in the query, the last matching pair wins.
		BaseResult baseResult = getBaseResult(param);

		// Code -100 means the identity is already bound elsewhere; it hands off to the dialog and
		// keeps the screen open. Code 0 stores the new nickname and this fragment's platform and
		// reports the third-party update result code. Code 10010 stores the nickname and flag sent
		// by the server and invalidates the forum cookie. Code 1 and any other code change
		// nothing. Every code except -100 toasts the server message and closes.
		if (baseResult.getCode() == -100) {
			dealHasBindSituation(param);
		} else {
			if (baseResult.getCode() == 0) {
				LogUtil.v(TAG, "bind success");

				for (String pair : param) {
					if (pair.contains("nickname=")) {
						int startIndex = pair.indexOf("=") + 1;
						account.setNick(pair.substring(startIndex));
					}
				}
				account.setPlatform(mPlatform);
				AccountManager.getInstance().updateAccount(mContext, account);
				getActivity().setResult(Constant.RESULT_CODE_LIB_UPDATE_BY_THIRD_PARTY_SUCCESS);

			} else if (baseResult.getCode() == 1) {
				LogUtil.v(TAG, "bind failure " + param[0] + " " + param[1]);
			} else if (baseResult.getCode() == 10010) {
				LogUtil.v(TAG, "bind failure " + param[0] + " " + param[1]);
				
				for (String pair : param) {
					if (pair.contains("nickname=")) {
						int startIndex = pair.indexOf("=") + 1;
						account.setNick(pair.substring(startIndex));
					} else if (pair.contains("flag=")) {
						int startIndex = pair.indexOf("=") + 1;
						account.setPlatform(Short.parseShort(pair.substring(startIndex)));
					}
				}
				AccountManager.getInstance().updateAccount(mContext, account);
				// 帐号信息更新后使论坛cookie失效
				mCorePlatform.setForumCookieInvalid(mContext);
			}
			ToastManager.makeToast(mContext, baseResult.getMsg());
			settleResult();
		}
	}

	/**
	 * 从url中获取结果封装为baseResult
	 */
	private BaseResult getBaseResult(String[] param) {
		BaseResult baseResult = new BaseResult();
		for (String pair : param) {
			if (pair.contains("error=")) {
				int startIndex = pair.indexOf("=") + 1;
				baseResult.setCode(Integer.parseInt(pair.substring(startIndex)));
			} else if (pair.contains("msg=")) {
				int startIndex = pair.indexOf("=") + 1;
				baseResult.setMsg(pair.substring(startIndex));
			}
		}
		return baseResult;
	}

	/**
	 * 处理帐号补全时帐号已经被绑定的情况，提示用该帐号登录或绑定其他帐号
	 */
	private void dealHasBindSituation(String[] param) {
		// Only userId and token are read. They identify the account already bound to this identity
		// and are passed to CheckLoginResult if the user picks login.
		String name = getAccountPlatformName(mPlatform);
		final Account account = new Account();
		for (String pair : param) {
			if (pair.contains("userId=")) {
				int startIndex = pair.indexOf("=") + 1;
				account.setUserId(Integer.parseInt(pair.substring(startIndex)));
			} else if (pair.contains("token=")) {
				int startIndex = pair.indexOf("=") + 1;
				account.setToken(pair.substring(startIndex));
			}
		}

		showAlertDialog(account, name);
	}

	/**
	 * 对话框
	 */
	private void showAlertDialog(final Account account, String name) {
		// The platform name fills three slots in the message and one in the login button. Login
		// verifies the bound account; bind-other reloads the start page.
		showAlertDialog(String.format(getResString("ThirdLoginFragment_alert"), name, name, name), String.format(getResString("ThirdLoginFragment_alert_login"), name), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CheckLoginResult(account).execute();
			}
		}, getResString("ThirdLoginFragment_alert_bind_other_account"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl(getRequestUrl());
			}
		});

		// 停止当前页面加载
		mWebView.stopLoading();
	}

	/**
	 * Unknown codes yield an empty name, which then fills the dialog's format slots.
	 */
	private String getAccountPlatformName(short platform) {
		String name = "";
		switch (platform) {
		case 1:
			name = getResString("lib_tencent");
			break;
		case 2:
			name = getResString("lib_sina");
			break;
		case 3:
			name = getResString("lib_pwrd");
			break;
		default:
			break;
		}
		return name;
	}

	private void settleResult() {
		mWebView.stopLoading();
		// The activity can be gone by the time an async result arrives, so finish() is guarded.
		if(getActivity() != null){
			getActivity().finish();
		}
	}

	private class MyWebViewClient extends MyBaseWebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load rather than proceeding.
			handler.cancel();
		}

		@Override
		public boolean urlIntercept(WebView view, String url) {
			LogUtil.v(TAG, "url:" + url);
			boolean result = false;

			try {
				// Any URL containing /m/home is treated as the result page and reported handled,
				// even with no query pairs. If parsing throws first, result stays false and the
				// exception is only printed.
				if (url.contains("/m/home")) {
					String[] params = getQueryPairs(url);
					if (params != null && params.length > 0) {
						if (!TextUtils.isEmpty(mActionType) && mActionType.equals("account_type_complete")) {
							// 帐号补全
							completeAccount(params);
						} else {
							// 接收第三方登录的结果
							receiveLoginResult(params);
						}
					}
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

	}

	/**
	 * 检查登录结果异步任务
	 * 
	 */
	private class CheckLoginResult extends BaseResultAsyncTask {

		private Account mAccount;

		public CheckLoginResult(Account account) {
			super(FragmentThirdLoginOrComplete.this.mContext, "", false);
			mAccount = account;
		}

		@Override
		protected boolean onPreIntercept() {
			// When offline, the task cancels itself and returns true instead of deferring to the
			// base check.
			if (!NetworkUtil.getInstance(mContext).checkNetworkState()) {
				this.cancel(true);
				return true;
			} else {
				return super.onPreIntercept();
			}
		}

		@Override
		protected BaseResult<?> doInBackground(Object... params) {
			return LoginManager.getInstance().checkThirdLoginResult(mContext, mAccount, mPlatform);
		}

		@Override
		protected void onSuccess(BaseResult<?> result) {
			// Reads the platform's current account rather than mAccount, so activation depends on
			// whatever account is current once the check has succeeded.
			Account account = mCorePlatform.getCurrentAccount(mContext);
			if (getActivity() != null && account != null) {
				if (!account.getActiveState()) {
					Intent intent = new Intent(mContext, GameActivateActivity.class);
					getActivity().startActivityForResult(intent, Constant.REQUEST_CODE_ACTIVE_GAME);
				} else {
					PlatformLog.getInstance().uploadOperatorLog(mContext, "login");
					// A plain login on this screen skips finishLogin. It is sent only in unique
					// mode or account completion.
					if (isWanmeiLoginUnique
							|| "account_type_complete".equals(mActionType)) {
						// 帐号已激活时通知登录完成
						EvdavanPlatform.getInstance().finishLogin(mContext, 1);
					}
					mCorePlatform.getBindInfo(mContext);
					getActivity().setResult(Activity.RESULT_OK);
					settleResult();
				}
				// An inactive account keeps this screen open until activation returns RESULT_OK for
				// request 11, as the local login does.
			}
		}

		@Override
		protected void onFail(BaseResult<?> result) {
			// Failure closes the screen without a toast from this class.
			settleResult();
		}

		@Override
		protected void onError() {
			super.onError();
			settleResult();
		}

	}

}
