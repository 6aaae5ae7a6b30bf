/*
 * Checks network state before WebView navigation and hands each URL to the subclass's
 * urlIntercept. On API level 14 and up the check runs in shouldOverrideUrlLoading; below that it
 * runs in onPageStarted, where its return value is ignored.
 */
package com.evdavan.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdavan.sdk.util.NetworkUtil;

public abstract class BaseWebViewClient extends WebViewClient {

    private Context mContext;
    private boolean mIsFirstStart = true;

    protected BaseWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The first offline page start passes without a check; the flag is cleared only here, so
        // this applies to the first offline start whenever it occurs.
        if (mIsFirstStart && !NetworkUtil.getInstance(view.getContext()).checkNetworkState()) {
            mIsFirstStart = false;
            return;
        }
        if (!isApi14OrUp()) {
            check(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return isApi14OrUp() ? check(view, url) : super.shouldOverrideUrlLoading(view, url);
    }

    private boolean check(WebView view, String url) {
        if (!NetworkUtil.getInstance(view.getContext()).checkNetworkState()) {
            // Offline: stop loading and return true so the WebView does not load the URL.
            view.stopLoading();
            return true;
        }
        return urlIntercept(view, url);
    }

    private boolean isApi14OrUp() {
        // HONEYCOMB_MR2 is level 13, so this is true from level 14.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /**
     * 网址拦截器
     *
     * @return true ：拦截网址跳转，false：不拦截网址跳转
     */
    public abstract boolean urlIntercept(WebView view, String url);
}
