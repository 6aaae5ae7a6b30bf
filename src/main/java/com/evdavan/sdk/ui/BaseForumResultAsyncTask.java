/*
 * Runs a background request whose ForumResult drives a loading dialog and a set of overridable
 * callbacks; subclasses supply the background work and override the hooks they need. onPreExecute
 * cancels the task when no Context was given; otherwise, unless onPreIntercept says no, it builds
 * the cancellable loading dialog once and shows it. onPostExecute always closes that dialog, then
 * routes the result by its code to onSuccess, onFail, onExamine or onError, showing toasts on the
 * way. The one dialog field is shared by the cancel listener, showDialog and dismissDialog.
 */
package com.evdavan.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.net.HttpResponseCode;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.ToastManager;

public abstract class BaseForumResultAsyncTask extends AsyncTask<Object, Object, ForumResult> {

    public static final String TAG = BaseForumResultAsyncTask.class.getSimpleName();

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 等待框里提示的文件内容
     */
    private String mMessage;

    /**
     * 等待框是否显示（默认显示）
     */
    private boolean mIsShowDialog;

    /**
     * load等待框
     */
    private Dialog mDialog;

    /**
     * Shows the loading dialog by default.
     */
    public BaseForumResultAsyncTask(Context context, final String message) {
        this(context, message, true);
    }

    public BaseForumResultAsyncTask(Context context, String message, final boolean isShowDialog) {
        mContext = context;
        mMessage = message;
        mIsShowDialog = isShowDialog;
    }

    @Override
    protected void onPreExecute() {
        // Without a Context neither dialog nor toast can be shown, so the task cancels itself; a
        // cancelled AsyncTask gets onCancelled instead of onPostExecute.
        if (mContext == null) {
            cancel(true);
            return;
        }
        // Returning true from onPreIntercept only skips the dialog; the background work still
        // runs.
        if (!onPreIntercept() && mIsShowDialog) {
            // The null check keeps one dialog per task instance.
            if (mDialog == null) {
                mDialog =
                        DialogUtil.createLoadingDialog(mContext, mMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener given to the loading dialog closes it, asks the background
                        // work to stop and calls onStop; because the task is cancelled,
                        // onPostExecute will not run afterwards.
                        mDialog.dismiss();
                        cancel(true);
                        onStop();
                    }
                });
            }
            showDialog();
        }
    }

    protected void onStop() {

    }

    protected boolean onPreIntercept() {
        return false;
    }

    protected void showDialog() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    protected void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(final ForumResult result) {
        // Dismissed before any branch so the dialog closes on every outcome, including a null
        // result.
        dismissDialog();

        if (mContext != null) {
            // A null result counts as an error and reaches only onError, never onFail.
            if (result == null) {
                onError();
            } else {
                switch (result.getCode()) {
                    case HttpResponseCode.SUCCEED:
                        LogUtil.d(TAG, "HttpResponseCode.SUCCEED");
                        onSuccess(result);
                        break;
                    case HttpResponseCode.FAILED:
                        LogUtil.d(TAG, "HttpResponseCode.FAILED");
                        showErrorToast(result);
                        onFail(result);
                        break;
                    case HttpResponseCode.NETWORK_ERROR:
                        LogUtil.d(TAG, "HttpResponseCode.NETWORK_ERROR");
                        ToastManager.makeToast(mContext, "网络连接失败，请稍后再试！");
                        onFail(result);
                        break;
                    // Review-pending results get no toast and go to onExamine instead of onFail.
                    case HttpResponseCode.NEED_EXAMINE:
                        LogUtil.d(TAG, "HttpResponseCode.NEED_EXAMINE");
                        onExamine(result);
                        break;
                    case HttpResponseCode.INVALID_TOKEN:
                        LogUtil.d(TAG, "HttpResponseCode.INVALID_TOKEN");
                        ToastManager.makeToast(mContext, "本次登录失效，请重新登录！");
                        onFail(result);
                        // onFail runs before the platform restarts with this Context.
                        CorePlatform.getInstance().restart(mContext);
                        break;
                    // Any code not listed is handled the same way as FAILED.
                    default :
                        LogUtil.d(TAG, "HttpResponseCode.default");
                        showErrorToast(result);
                        onFail(result);
                        break;
                }
            }
        }
    }

    protected void showErrorToast(final ForumResult result) {
        // Nothing is shown when the message is null or empty, so a FAILED result may pass
        // silently.
        if (result != null && !TextUtils.isEmpty(result.getResultMsg())) {
            ToastManager.makeToast(mContext, "" + result.getResultMsg());
        }
    }

    protected void onSuccess(final ForumResult result) {
    }
    
    protected void onExamine(final ForumResult result) {
        
    }

    protected void onFail(final ForumResult result) {

    }

    /**
     * Default toast for a null result; override to replace it.
     */
    protected void onError() {
        ToastManager.makeToast(mContext, "发生错误，请检查网络，或重新启动游戏！");
    }
}
