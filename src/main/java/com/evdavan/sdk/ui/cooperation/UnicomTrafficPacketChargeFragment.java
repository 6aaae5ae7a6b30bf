/*
 * Loads a fixed partner page in the base web view with a client whose urlIntercept returns false
 * for every URL, and sends the back key through goBack.
 */
package com.evdavan.sdk.ui.cooperation;

import android.webkit.WebView;

import com.evdavan.sdk.ui.BaseWebViewFragment;

public class UnicomTrafficPacketChargeFragment extends BaseWebViewFragment {
    private static final String URL = "http://m.traffic-partner.example/m/jump2.html?target=05";

    @Override
    protected void onInitViewDataAndAction() {
        mWebView.setWebViewClient(new MyBaseWebViewClient() {
            @Override
            public boolean urlIntercept(WebView view, String url) {
                return false;
            }
        });
        mWebView.loadUrl(URL);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

}
