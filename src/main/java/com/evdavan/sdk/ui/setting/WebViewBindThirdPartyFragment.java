/*
 * Binds the current account to a third-party platform inside a WebView. The bind type argument
 * chooses the Sina or Qzone bind URL, built from the account's user id and token plus the app and
 * channel ids. MyWebViewClient watches for a URL containing "/m/home" and reads the result from
 * its query pairs. On code 0 it marks the bind in the account's BindInfo, saves the account,
 * notifies AccountManager observers and, if share info was passed, goes on to the matching share
 * call. Any other code toasts an error. In both cases the page stops loading and the fragment goes
 * back.
 */
package com.evdavan.sdk.ui.setting;

import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.BindInfo;
import com.evdavan.sdk.net.DownloadParams;
import com.evdavan.sdk.ui.BaseWebViewFragment;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.ToastManager;

public class WebViewBindThirdPartyFragment extends BaseWebViewFragment {
	
	private final static String TAG = "WebViewBindThirdPartyFragment";
	
	private Account mAccount;

	/**
	 * 2 selects the Sina URL and share, 0 selects Qzone; it falls back to 2 when the argument is
	 * absent.
	 */
	private short mBindType;
	/**
	 * When present it holds "share_content" and "share_pic_path". Its presence also makes back
	 * navigation hide the platform.
	 */
	private Bundle mShareInfo;
	
	@Override
	protected void onInitData() {
		super.onInitData();
		if (getArguments() != null) {
			mBindType = getArguments().getShort( "extra_bind_type", (short) 2);
			mShareInfo = getArguments().getParcelable("extra_share_info");
		}
		mAccount = mCorePlatform.getCurrentAccount(mContext);
	}
	
	@Override
	protected void onInitViewDataAndAction() {
		String url = getRequestUrl();
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// 如果存在有分享信息，需要隐藏平台界面
		if (mShareInfo != null) {
			EvdavanPlatform.getInstance().platformHidden(mContext);
		}
	}
	
	/**
	 * Returns null when there is no account or the bind type is neither 2 nor 0; that null is what
	 * loadUrl receives.
	 */
	private String getRequestUrl() {
		String url = null;
		if (mAccount == null) {
			return url;
		}
		
		switch (mBindType) {
		case 2:
			url = DownloadParams.getSinaBindUrl(mAccount.getUserId(), mAccount.getToken(), mCorePlatform.getAppId(mContext), mCorePlatform.getChannelId(mContext));
			break;
		case 0:
			url = DownloadParams.getQzoneBindUrl(mAccount.getUserId(), mAccount.getToken(), mCorePlatform.getAppId(mContext), mCorePlatform.getChannelId(mContext));
			break;
		default:
			break;
		}
		return url;
	}
	
	/**
	 * Any pair containing "error=" sets the code from the text after its first '=', and "msg="
	 * sets the message; "error=" is tested first. Example: {"error=1","msg=denied"} gives code 1,
	 * message "denied". A non-numeric code makes parseInt throw, and urlIntercept catches that.
	 */
	private void receiveBindResult(WebView webView, String[] params) {
		BaseResult<Object> result = new BaseResult<Object>();
		for (String pair : params) {
			if (pair.contains("error=")) {
				result.setCode( Integer.parseInt(pair.substring(pair.indexOf("=") + 1)));
			} else if (pair.contains("msg=")){
				result.setMsg(pair.substring(pair.indexOf("=") + 1));
			}
		}
		
		LogUtil.v(TAG, "code= " + result.getCode() + " msg=" + result.getMsg() );
		
		switch (result.getCode()) {
		case 0:
			ToastManager.makeToast(mContext, getResString("WebViewBindThirdPartyFragment_1"));
			// 修改当前账号
			setCurrentAccount();
			AccountManager.getInstance().notifyAccountObserversUpdate(mCorePlatform.getCurrentAccount(mContext));
			// 如果存在有分享信息，则在完成账号绑定后，走分享流程
			handleForwardShare();
			break;
		case 1://绑定失败
			showErrorToast(result);
			break;
		default:
			showErrorToast(result);
			break;
		}

		webView.stopLoading();
		goBack();
	}

	/**
	 * A message from the callback URL takes priority; the resource string is used only when the
	 * URL carried none.
	 */
	private void showErrorToast(BaseResult<Object> result) {
		if (TextUtils.isEmpty(result.getMsg())) {
			ToastManager.makeToast(mContext, getResString("WebViewBindThirdPartyFragment_2"));
		}else{
			ToastManager.makeToast(mContext, ""+ result.getMsg());
		}
		
	}
	
	private void handleForwardShare() {
		if (mShareInfo == null) {
			return;
		}
		switch (mBindType) {
		case 2:
			String sinaShareContent = mShareInfo.getString("share_content");
			String sharePicturePath = mShareInfo.getString("share_pic_path");
			EvdavanPlatform.getInstance().shareToSinaWeibo(mContext, sinaShareContent, sharePicturePath);
			break;
		case 0:
			String qzoneShareContent = mShareInfo.getString("share_content");
			String qzonePicturePath = mShareInfo.getString("share_pic_path");
			EvdavanPlatform.getInstance().shareToQQWeibo(mContext, qzoneShareContent,qzonePicturePath);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置绑定信息到当前account
	 */
	private void setCurrentAccount() {
		// Re-reads the current account instead of mAccount. It creates a BindInfo if the account
		// has none, and an unknown bind type stores the account back unchanged.
		Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
		if (currentAccount == null) {
			return;
		}
		
		BindInfo bindInfo = currentAccount.getBindInfo();
		if (bindInfo == null) {
			bindInfo = new BindInfo();
		}
		
		switch (mBindType) {
		case 2:
			bindInfo.setSinaBind(true);
			break;
		case 0:
			bindInfo.setQQBind(true);
			break;
		default:
			break;
		}
		currentAccount.setBindInfo(bindInfo);
		mCorePlatform.setCurrentAccount(currentAccount);
	}
	
	class MyWebViewClient extends MyBaseWebViewClient {
		
		@Override
		public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError error) {
			// Cancelling means a page with a certificate error is not loaded.
			sslErrorHandler.cancel();
		}
		
		@Override
		public boolean urlIntercept(WebView view, String url) {
			LogUtil.v(TAG, "url:" + url);
			// 拦截带有回调url的链接
			if (url.contains("/m/home")) {
				try {
					String[] params = getQueryPairs(url);
					if( params!=null && params.length>0 ){
						receiveBindResult(view, params);
					}
					return true;
				} catch (Exception e) { }
			}
			
			return false;
		}
	}
}
