/*
 * Checks each URL a WebView loads: when the network is down it stops loading, otherwise the
 * subclass's urlIntercept decides. On API 14 and higher the check runs in
 * shouldOverrideUrlLoading; below that it runs in onPageStarted.
 */
package com.evdavan.pay.ui;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdavan.pay.util.NetworkUtil;

public abstract class BaseWebViewClient extends WebViewClient {
	/** 第一次启动标志  */
	private boolean mIsFirstStart;

	public BaseWebViewClient() {
		mIsFirstStart = true;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true keeps the WebView from loading the URL itself.
		return apiLevel() ? check(view, url) : super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// While offline, the very first page start skips the check once and only clears the flag.
		if (mIsFirstStart && !NetworkUtil.getInstance(view.getContext()).checkNetworkState()) {
			mIsFirstStart = false;
		} else if (!apiLevel()) {
			check(view, url);
		}
	}

	private boolean check(WebView view, String url) {
		boolean rst;
		if (!NetworkUtil.getInstance(view.getContext()).checkNetworkState()) {
			view.stopLoading();
			rst = true;
		} else {
			rst = urlIntercept(view, url);
		}
		return rst;
	}

	/**
	 * <br>
	 * 功能简述: 判断接口版本<br>
	 * 功能详细描述:API Level 14+ 使用shouldOverrideUrlLoading回调,API Level 14- 使用
	 * onPageStarted().<br>
	 * 
	 * @return 接口版本是否大于13
	 */
	private boolean apiLevel() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	/**
	 * <br>
	 * 功能简述: URL拦截重载</br>
	 * 功能详细描述: </br>
	 * 
	 * @param view
	 * @param url
	 * @return true拦截 false放行
	 */
	public abstract boolean urlIntercept(WebView view, String url);
}
