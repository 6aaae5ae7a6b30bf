/*
 * Hosts a JavaScript-enabled WebView in a fragment with a control bar for back, forward, refresh
 * and close, and leaves the rest of the setup to subclasses through onInitViewDataAndAction.
 * onInitView inflates the layout, binds the annotated view fields and then wires the listeners.
 * The control bar's back and forward states are synced from the WebView's history at startup and
 * again after each page load. A progress dialog created in onInitData is shown by
 * MyBaseWebViewClient when a page starts, and dismissed when the page finishes or the view is
 * destroyed. The back key steps through web history before it leaves the fragment.
 */
package com.evdavan.sdk.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.ui.view.WebViewControlLayout;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.net.URLDecoder;

/**
 *
 * 需要跳转web页面的继承该类
 */
public abstract class BaseWebViewFragment extends BaseFragment {

	public static final String TAG = "BaseWebViewFragment";

	@ViewMapping(str_ID = "lib_webview", type = "id")
	protected WebView mWebView;

	@ViewMapping(str_ID = "lib_webview_control", type = "id")
	protected WebViewControlLayout mControlLayout;

	/**
	 * Extra argument handed to ViewMappingUtil.mapView when the annotated fields below are bound.
	 */
	private static final int REFLECT_LAYER = 2;

	protected ProgressDialog mDialog;

	@Override
	protected void onInitData() {
		mDialog = new ProgressDialog(mContext);
		mDialog.setMessage("正在打开网页");
		mDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected View onInitView(View rootView) {
		View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_webview"), null);
		// Binding must happen before initViewDataAndAction, because that method dereferences
		// mWebView and mControlLayout.
		ViewMappingUtil.mapView(this, view, REFLECT_LAYER);
		initViewDataAndAction();
		return view;
	}

	private void initViewDataAndAction() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On press and on release the view requests focus if it lacks it; returning false
				// lets the WebView still process the touch itself.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		View.OnClickListener goBackListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		};
		mControlLayout.setGoBackListener(goBackListener);

		View.OnClickListener goForwardListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
			}
		};
		mControlLayout.setGoForwardListener(goForwardListener);

		View.OnClickListener refreshListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
		};
		mControlLayout.setRefreshListener(refreshListener);

		View.OnClickListener deleteListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the fragment through its own goBack instead of stepping back in web
				// history.
				goBack();
			}
		};
		mControlLayout.setDeleteListener(deleteListener);

		// This is the first sync: a freshly inflated WebView has no history, so back and forward
		// both start disabled, and onPageFinished repeats the sync after each load.
		setWebViewControlLayout();

		onInitViewDataAndAction();
	}

	protected abstract void onInitViewDataAndAction();

	protected void setWebViewControlLayout() {
		if (mWebView.canGoBack()) {
			mControlLayout.setGoBackEnableState(true);
		} else {
			mControlLayout.setGoBackEnableState(false);
		}

		if (mWebView.canGoForward()) {
			mControlLayout.setGoForwardEnableState(true);
		} else {
			mControlLayout.setGoForwardEnableState(false);
		}
	}

	/**
	 * The key=value pairs of a callback URL's query. The query is split, then each pair is
	 * decoded, so an encoded "&" stays in its value. For example, "...?userId=5&token=ab" gives
	 * ["userId=5", "token=ab"].
	 */
	protected static String[] getQueryPairs(String url) {
		String[] pairs = url.substring(url.indexOf("?") + 1).split("&");
		for (int i = 0; i < pairs.length; i++) {
			pairs[i] = URLDecoder.decode(pairs[i]);
		}
		return pairs;
	}

	@Override
	public void onBackPressed() {
		// Back steps through web history first and leaves the fragment only when there is no
		// history left.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroyView() {
		// Dismissed here so that a showing dialog does not outlive the view.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroyView();
	}

	/**
	 * Declared as an inner class, not a static one, so that page callbacks drive this fragment's
	 * dialog and control bar; it is abstract, so subclasses complete the client.
	 */
	public abstract class MyBaseWebViewClient extends BaseWebViewClient {

		protected MyBaseWebViewClient() {
			super(BaseWebViewFragment.this.mContext);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogUtil.d(BaseWebViewFragment.TAG, "onPageStarted: " + url);
			// The dialog is shown only while the host activity exists and is not finishing, so no
			// window is opened on an activity that is going away.
			if (mDialog != null && !mDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
				mDialog.show();
			}
			if (mControlLayout != null) {
				mControlLayout.setRefreshImageViewState(true);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtil.d(BaseWebViewFragment.TAG, "onPageFinished: " + url);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (mControlLayout != null) {
				mControlLayout.setRefreshImageViewState(false);
			}
			setWebViewControlLayout();
		}

	}

}
