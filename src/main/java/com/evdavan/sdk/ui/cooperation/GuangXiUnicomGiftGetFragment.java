/*
 * Shows a web page whose URL arrives in the arguments and watches its navigation for a return to
 * the home path. All cookies are cleared before loading; when a URL containing /m/home comes up,
 * handleUrl reads the error and message parameters from its query, shows the message and closes on
 * code 0. Back presses first show a confirm dialog built once and reused, whose check box sets the
 * per-user preference that CooperationManager reads before opening this page again. Script alerts
 * and confirms appear as native dialogs.
 */
package com.evdavan.sdk.ui.cooperation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.evdavan.sdk.PreferencesManager;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.ui.BaseWebViewFragment;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.net.URLDecoder;

public class GuangXiUnicomGiftGetFragment extends BaseWebViewFragment {
    /**
     * 弹窗相关bean
     */
    private class ViewHolder {
        /**
         * Filled by ViewMappingUtil.mapView from the dialog layout, matching these id names.
         */
        @ViewMapping(str_ID = "negativeButton", type = "id")
        private Button mCancelButton;
        @ViewMapping(str_ID = "positiveButton", type = "id")
        private Button mConfirmButton;
        @ViewMapping(str_ID = "checkBox", type = "id")
        private CheckBox mCheckBox;
    }
    /**
     * Key of the page URL, both as an intent extra and as a fragment argument.
     */
    public static final String EXTRA_URL = "giftGetUrl";
    /**
     * Stays null when the fragment has no arguments.
     */
    private String mUrl;

    /**
     * Built on the first back press and reused afterwards.
     */
    private Dialog mAlertDialog;

    private ViewHolder mAlertViewHolder;

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            mUrl = getArguments().getString(EXTRA_URL);
        }
    }

    @Override
    protected void onInitViewDataAndAction() {
        mWebView.setWebViewClient(new MyBaseWebViewClient() {
            @Override
            public boolean urlIntercept(WebView view, String url) {
                LogUtil.d(BaseWebViewFragment.TAG, "urlIntercept: " + url);
                return handleUrl(view, url);
            }
        });
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Removes every cookie of the app, not only this page's, before the first load.
        clearCookie();
        mWebView.loadUrl(mUrl);

    }

    private void clearCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

     private boolean handleUrl(WebView view, String url) {
         if (url.contains("/m/home")) {//跳回主页时携带获取状态信息
             // Example: a URL ending in ?error=0&message=ok sets code 0 and message ok, shows ok
             // and closes the screen; with no "?" the whole URL is split.
             BaseResult result = new BaseResult();
             try {
                 // Split first, then decode each pair, so an encoded "&" stays in its value.
                 String query = url.substring(url.indexOf("?") + 1);
                 String[] params = query.split("\\&");
                 if (params != null && params.length > 0) {//[error=0, message=处理成功]
                     for (String param : params) {
                         // URLDecoder.decode without a charset uses the platform's default
                         // encoding.
                         param = URLDecoder.decode(param);
                         if (param.contains("error=")) {//获取code
                             // The value is everything after the first "="; a non-number throws,
                             // and the catch below keeps whatever was parsed before it.
                             result.setCode(Integer.parseInt(param.substring(param.indexOf("=") + 1)));
                         }
                         if (param.contains("message=")) {//获取msg
                             result.setMsg(param.substring(param.indexOf("=") + 1));
                         }
                     }
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
             // Loading stops and true is returned for any home URL, whatever its result; every
             // other URL returns false.
             view.stopLoading();
             ToastManager.makeToast(mContext, result.getMsg());
             if (result.getCode() == 0) {//成功退出
                 finishSelf();
             }
             return true;
         } else {
             return false;
         }
     }

     @Override
     public void onBackPressed() {
         // The back key goes through the same confirm dialog as goBack.
         goBack();
     }

     @Override
     protected void goBack() {
        showAlertDialog(new OnClickListener() {
          @Override
          public void onClick(View v) {
              // Only the confirm button reaches the base class's goBack.
              GuangXiUnicomGiftGetFragment.super.goBack();
          }
        });
     }

    /**
     * 返回弹窗
     * @param onConfirmClickListener 确定的点击声明
     */
    private void showAlertDialog(OnClickListener onConfirmClickListener) {
        // Without an account the page closes at once and no dialog is shown.
        Account account = mCorePlatform.getCurrentAccount(mContext);
        if (account == null) {
            finishSelf();
            return;
        } else {
            final int userId = account.getUserId();
            // The dialog and its listeners are made on the first call only, so they keep the
            // confirm action and user id from that call.
            if (mAlertDialog == null) {
                mAlertViewHolder = new ViewHolder();
                View alertDialogView = LayoutInflater.from(mContext).inflate(Constant.getResLayoutId(mContext, "lib_dialog_guangxi_unicom"), null);
                ViewMappingUtil.mapView(mAlertViewHolder, alertDialogView);
                mAlertDialog = createAlertDialog(onConfirmClickListener, userId, mAlertViewHolder, alertDialogView);
            }
            // The box shows the stored flag inverted: ticked means no more alerts. The change
            // listener is already attached, so setChecked writes the same value back to the
            // preferences.
            if (PreferencesManager.getInstance().isGuangxiUincomCanAlert(mContext, userId)) {
                mAlertViewHolder.mCheckBox.setChecked(false);
            } else {
                mAlertViewHolder.mCheckBox.setChecked(true);
            }
            mAlertDialog.show();
        }
    }


    private Dialog createAlertDialog(final OnClickListener onConfirmClickListener, final int userId, ViewHolder viewHolder, View alertDialogView) {
        final Dialog dialog = new Dialog(mContext, Constant.getResStyleId(mContext, "LibLoadingDialog"));
        // Not cancelable, so back and outside touches do nothing; only the two buttons close it.
        dialog.setCancelable(false);
        dialog.setContentView(alertDialogView);

        viewHolder.mConfirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm action runs before the dialog closes.
                onConfirmClickListener.onClick(v);
                dialog.dismiss();
            }
        });

        viewHolder.mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        viewHolder.mCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticked stores false and unticked stores true for this user id.
                if (isChecked) {
                    PreferencesManager.getInstance().setGuangxiUincomAlertState(mContext, userId, false);
                } else {
                    PreferencesManager.getInstance().setGuangxiUincomAlertState(mContext, userId, true);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the dialog when the view goes away so it is not left on a window being torn down.
        dismissAlertDialog();
    }

    private void dismissAlertDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    //将js弹窗以原生对话框展示
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
            b.setMessage(message).setPositiveButton("确定",null);
            b.create().show();
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
            b.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back key or a touch outside: the script gets its answer as for cancel.
                    result.cancel();
                }
            });
            b.create().show();
            return true;
        }
    }
}
