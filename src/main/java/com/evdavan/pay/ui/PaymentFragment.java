/*
 * Hosts a payment or top-up web page inside a WebView and tracks whether the order was paid.
 * onInitData picks the start URL and title from the arguments, onInitView loads the page, and then
 * the WebView client, the "pay" JavaScript bridge and the Alipay plugin callback each update
 * mOrderPayStatus as evidence of success arrives. The bridge answers only while mPageUrl, which
 * onPageStarted keeps current, has the same scheme, host and port as mUrl. Closing asks for
 * confirmation until success is recorded. onDestroy reports the final status to EvdavanPayManager
 * for charge orders, or sets its money-update flag after a top-up.
 */
package com.evdavan.pay.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evdavan.pay.EvdavanPayManager;
import com.evdavan.pay.ResponseCode;
import com.evdavan.pay.alipayplugin.MobileSecurePayer;
import com.evdavan.pay.bean.AlipayPluginResult;
import com.evdavan.pay.net.PayDownloadParams;
import com.evdavan.pay.net.PayJsonHelper;
import com.evdavan.pay.ui.view.ResizeLayout;
import com.evdavan.pay.util.LogUtil;
import com.evdavan.pay.util.PayUtil;
import com.evdavan.pay.util.ToastManager;

import java.net.URLDecoder;

/**
 * 老虎插件代理充值页面
 */
public class PaymentFragment extends BaseFragment implements ResizeLayout.OnResizeListener {

    private static final String TAG = "PaymentFragment";

    /**
     * Created in the constructor, so it runs on the constructing thread's looper; it carries
     * keyboard events, plugin results (what 1000) and work posted from the JavaScript bridge.
     */
    private Handler mHandler;

    private WebView mWebView;
    private ProgressDialog mDialog;

    private String mUrl;
    /**
     * Volatile because onPageStarted writes it on the UI thread while the bridge methods read it
     * on the WebView's JavaScript thread.
     */
    private volatile String mPageUrl; // 当前页面地址，只有支付页所在的站点可以调用js桥
    private String mTitle;

    private static final int SOFT_KEYBOARD_SHOW = 0;
    private static final int SOFT_KEYBOARD_HIDDEN = 1;

    public static final int PAY_TYPE_CHARGE = 1; // 付费充值
    public static final int PAY_TYPE_TOP_UP = 2; // 老虎币充值
    private int mPayType = PAY_TYPE_CHARGE;

    /**
     * Starts at 0 and is only ever moved to ResponseCode.ORDER_PAY_SUCCESS or ORDER_PAY_FAIL; this
     * is the value reported in onDestroy and checked before closing.
     */
    private int mOrderPayStatus = 0; // 默认未支付
    private static final String EVDAVAN_PAY_SUCCESS = "notice success"; // 充值成功
    private static final String EVDAVAN_PAY_FAILURE = "notice"; // 充值失败

    private MobileSecurePayer mPayer;

    public PaymentFragment() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case SOFT_KEYBOARD_SHOW:
                    // Calls the base class directly because this class's own onInitTitle always
                    // passes true, so going through it would never hide the title while the
                    // keyboard is up.
                    PaymentFragment.super.onInitTitle(false);
                    break;

                case SOFT_KEYBOARD_HIDDEN:
                    PaymentFragment.super.onInitTitle(true);
                    break;

                // 1000 is the message code handed to mPayer.pay in callAlipayPlugin, so msg.obj
                // here holds the plugin's JSON result.
                case 1000: {
                    LogUtil.v(TAG, msg.obj.toString());
                    String json = msg.obj.toString();
                    AlipayPluginResult pluginResult = PayJsonHelper.getAlipayPluginResult(json);
                    if (pluginResult != null) {
                        if (pluginResult.isPluginPaySuccess()) {
                            ToastManager.makeToast(mContext, "付款成功");
                            // A top-up closes at once; a charge first steps the WebView back to
                            // the order page with the cache cleared, and only records success and
                            // closes when there is no history to return to.
                            if (mPayType == PAY_TYPE_TOP_UP) {
                                goBack();
                                return;
                            } else {
                                if (mWebView.canGoBack()) {
                                    mWebView.clearCache(true);
                                    mWebView.goBack();
                                } else {
                                    mOrderPayStatus = ResponseCode.ORDER_PAY_SUCCESS; // 充值成功
                                    goBack();
                                }
                            }
                        } else if (!TextUtils.isEmpty(pluginResult.getMsg())) {
                            ToastManager.makeToast(mContext, "" + pluginResult.getMsg());
                        }
                    }
                    break;
                }

                 default:
                     break;
                }
            }
        };

        mPayer = new MobileSecurePayer();

    }

    @Override
    protected void onInitData() {
        // Without arguments mUrl and mTitle stay null and the type stays PAY_TYPE_CHARGE; an
        // unknown payType also leaves them null.
        if (getArguments() != null) {
            mPayType = getArguments().getInt("payType");
            switch (mPayType) {
            case PAY_TYPE_CHARGE:
                mTitle = "支付";
                mUrl = getArguments().getString("order_forward_url");
                break;
            case PAY_TYPE_TOP_UP:
                mTitle = "充值";
                // The top-up URL depends on whether the Alipay client is installed: plugin payment
                // if it is, WAP payment otherwise.
                int callType = PayUtil.isAlipayClientInstalled(mContext) ? EvdavanPayManager.PAY_TYPE_PLUGIN
                        : EvdavanPayManager.PAY_TYPE_WAP;
                mUrl = PayDownloadParams.getLaohubiTopUpUrl(callType);
                break;

            }
        }
    }

    @Override
    protected View onInitView(View rootView) {
        // mRootView reports size changes here, and onResize turns them into keyboard show or hide
        // messages.
        mRootView.setOnResizeListener(this);

        rootView = getActivity().getLayoutInflater().inflate(
                getResId("pay_webview", "layout"), null);
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("正在打开网页");

        mWebView = (WebView) rootView.findViewById(getResId("lib_pay_webview", "id"));
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // alert的js脚本需要重写Chromeclient
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The bridge object is exposed to page scripts as window.pay; its methods check isPayPage
        // before acting.
        mWebView.addJavascriptInterface(new ObjectForJS(), "pay");
        // Seeded before loading so the bridge accepts calls from the start page even before
        // onPageStarted fires.
        mPageUrl = mUrl;
        mWebView.loadUrl(mUrl);

        return rootView;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // The isShowTitle argument is ignored here; hiding for the keyboard goes through the base
        // method from mHandler instead.
        super.onInitTitle(true);
        mTitleMiddleTextView.setText(mTitle);

        mTitleReturnBtn.setText("返回游戏");
        mTitleReturnBtn.setCompoundDrawables(null, null, null, null);
        mTitleReturnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCloseAlertDialog();
            }
        });
    }

    @Override
    public void onResize(int w, int h, int oldw, int oldh) {
        // A height change with unchanged width is taken as the soft keyboard: for example
        // 1080x1920 shrinking to 1080x1100 sends SOFT_KEYBOARD_SHOW, and growing back sends
        // SOFT_KEYBOARD_HIDDEN; rotations change the width and are ignored.
        if (w == oldw) {
            Message message = new Message();
            if (h < oldh) {
                message.what = SOFT_KEYBOARD_SHOW;
            } else {
                message.what = SOFT_KEYBOARD_HIDDEN;
            }
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only reaches the close prompt on the first
        // page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            handleCloseAlertDialog();
        }
    }

    private void handleCloseAlertDialog() {
        // Any status other than success, including the initial 0 and ORDER_PAY_FAIL, asks for
        // confirmation first.
        if (mOrderPayStatus != ResponseCode.ORDER_PAY_SUCCESS) { // 充值成功，不用提示
            showAlertDialog("提示", mTitle + "还未完成，确定要返回游戏？");
        } else {
            goBack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.v(TAG, "onDestroy");
        mWebView.destroy();
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        // 配置变化重建页面时支付页仍在，不回调结果
        if (mPayType == PAY_TYPE_CHARGE && !getActivity().isChangingConfigurations()) {
            // Reports success, failure or 0 for not paid to the game's listener; top-ups report
            // nothing here and instead set the manager's money-update flag.
            EvdavanPayManager.getInstance().callbackPayListener(mOrderPayStatus);
        }
        if (mPayType == PAY_TYPE_TOP_UP) {
            EvdavanPayManager.getInstance().setEvdavanMoneyUpdate(true);
        }
    }

    private class MyWebViewClient extends BaseWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After every page load the first section element's class attribute is passed to
            // readEvdavanPayState, where a class of "notice success" marks the order paid; if the
            // page has no section element the script throws and the bridge is not called.
            view.loadUrl("javascript:window.pay.readEvdavanPayState("
                    + "document.getElementsByTagName('section')[0]" + ".getAttribute('class'));");
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtil.v(TAG, url);
            // Recording the URL here, before the page's scripts run, is what lets isPayPage reject
            // bridge calls from pages on another site.
            mPageUrl = url;
            if (mDialog != null && (!mDialog.isShowing())) {
                mDialog.show();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public boolean urlIntercept(WebView view, String url) {
            boolean isCallbackFinish = false;
            // Matches the return URL by substring anywhere in the URL, then reads its code
            // parameter; code stays -1 if the parameter is absent or not a number.
            if (url.contains("/m/charge/ret")) { // 充值完成状态码回调
                int code = -1;
                try {
                    url = URLDecoder.decode(url);
                    // Without a "?" indexOf gives -1, so the whole URL is scanned. Example:
                    // ".../m/charge/ret?order=9&code=0" splits into "order=9" and "code=0", so
                    // code becomes 0.
                    String param = url.substring(url.indexOf("?") + 1);
                    String[] params = param.split("\\&");
                    if (params != null && params.length > 0) {
                        for (String p : params) {
                            if (p.contains("code=")) {
                                code = Integer.parseInt(p.substring(p.indexOf("=") + 1));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only charge orders record the result: code 0 means success and anything else,
                // including -1, means failure. Top-ups just close.
                if (mPayType == PAY_TYPE_CHARGE) {
                    // 充值成功后回调
                    if (code == 0) {
                        mOrderPayStatus = ResponseCode.ORDER_PAY_SUCCESS; // 充值成功
                    } else {
                        mOrderPayStatus = ResponseCode.ORDER_PAY_FAIL; // 充值失败
                    }
                }

                // Loading stops, the hosting activity gets RESULT_OK whatever the code was, and
                // the fragment closes; returning true marks the URL as handled.
                view.stopLoading();
                getActivity().setResult(Activity.RESULT_OK);
                goBack();
                isCallbackFinish = true;
            }
            return isCallbackFinish;
        }
    }

    private class ObjectForJS {

        // 页面与支付页的协议、主机和端口相同时才应答
        private boolean isPayPage() {
            // A null on either side leaves nothing to compare, so every bridge call is refused.
            if (mPageUrl == null || mUrl == null) {
                return false;
            }
            Uri page = Uri.parse(mPageUrl);
            Uri pay = Uri.parse(mUrl);
            // Uri.getPort returns -1 when no port is written, so a page naming the default port
            // explicitly does not match a start URL that omits it.
            return TextUtils.equals(page.getScheme(), pay.getScheme())
                    && TextUtils.equals(page.getHost(), pay.getHost()) && page.getPort() == pay.getPort();
        }

        @JavascriptInterface
        public void readEvdavanPayState(final String evdavanPayState) {
            LogUtil.d(TAG, "readEvdavanPayState : " + evdavanPayState);
            // Only ever sets success; any other class value leaves the status as it was.
            if (isPayPage() && EVDAVAN_PAY_SUCCESS.equals(evdavanPayState)) {// 充值成功
                mOrderPayStatus = ResponseCode.ORDER_PAY_SUCCESS;
            }
        }

        @JavascriptInterface
        public void callAlipayPlugin(final String orderInfo) {
            LogUtil.d(TAG, "callAlipayPlugin : " + orderInfo);
            if (!isPayPage()) {
                return;
            }
            // Bridge methods run off the main thread, so the payment is posted to mHandler; the
            // plugin's result comes back on the same handler as message 1000.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // 通过jsbridge调用SDK支付
                    mPayer.pay(orderInfo, mHandler, 1000,
                            getActivity());
                }
            });
        }

        // 登录token失效
        @JavascriptInterface
        public void callbackOnTokenInvalid() {
            LogUtil.d(TAG, "callbackOnTokenInvalid");
            if (!isPayPage()) {
                return;
            }
            // Posted to mHandler so the manager's token callback runs on the handler's thread
            // rather than on the bridge thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    EvdavanPayManager.getInstance().callbackOnTokenInvalid();
                }
            });
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The alert is confirmed immediately, so the page script continues without waiting for
            // the user to dismiss the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(message).setPositiveButton("确定", null);
            builder.create().show();
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Every way out of the dialog must confirm or cancel result, otherwise the page's
            // confirm() call never returns.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel(); // 返回键或点击外部关闭对话框
                }
            });
            builder.create().show();
            return true;
        }
    }
}
