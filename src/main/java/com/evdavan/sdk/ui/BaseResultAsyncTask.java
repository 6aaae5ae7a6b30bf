/*
 * Runs a background request whose BaseResult drives a loading dialog and overridable callbacks;
 * subclasses supply the work. Before execution it cancels itself if no Context was given,
 * otherwise it creates the dialog once and shows it unless onPreIntercept returns true. After
 * execution it closes the dialog and routes the result by code to onSuccess, onFail or onError
 * with matching toasts. Unlike the forum variant it has no review case, and its error toast falls
 * back to a network message.
 */
package com.evdavan.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.HttpResponseCode;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.ToastManager;

public abstract class BaseResultAsyncTask extends AsyncTask<Object, Object, BaseResult<?>> {

    public static final String TAG = BaseResultAsyncTask.class.getSimpleName();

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
    public BaseResultAsyncTask(Context context, final String message) {
        this(context, message, true);
    }

    public BaseResultAsyncTask(Context context, String message, final boolean isShowDialog) {
        mContext = context;
        mMessage = message;
        mIsShowDialog = isShowDialog;
    }

    @Override
    protected void onPreExecute() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no callback here
        // runs without a Context.
        if (mContext == null) {
            cancel(true);
            return;
        }
        // A true onPreIntercept suppresses only the dialog, not the request.
        if (!onPreIntercept() && mIsShowDialog) {
            if (mDialog == null) {
                mDialog =
                        DialogUtil.createLoadingDialog(mContext, mMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener given to the loading dialog closes it, cancels the task and
                        // calls onStop; onPostExecute is skipped after that.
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
    protected void onPostExecute(final BaseResult<?> result) {
        // Closed first so every path, including a null result, removes the dialog.
        dismissDialog();

        if (mContext != null) {
            if (result == null) {
                // A null result goes to onError only, never onFail.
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
                    case HttpResponseCode.INVALID_TOKEN:
                        LogUtil.d(TAG, "HttpResponseCode.INVALID_TOKEN");
                        ToastManager.makeToast(mContext, "本次登录失效，请重新登录！");
                        onFail(result);
                        // onFail runs before the platform restarts with this Context.
                        CorePlatform.getInstance().restart(mContext);
                        break;
                    // Unlisted codes, including any review code, are treated like FAILED.
                    default :
                        LogUtil.d(TAG, "HttpResponseCode.default");
                        showErrorToast(result);
                        onFail(result);
                        break;
                }
            }
        }
    }

    protected void showErrorToast(final BaseResult<?> result) {
        if (result != null && !TextUtils.isEmpty(result.getMsg())) {
            ToastManager.makeToast(mContext, "" + result.getMsg());
        } else {
            ToastManager.makeToast(mContext, "网络连接失败，请稍后再试！");
        }
    }

    protected void onSuccess(final BaseResult<?> result) {
    }

    protected void onFail(final BaseResult<?> result) {

    }

    /**
     * Default toast for a null result; override to replace it.
     */
    protected void onError() {
        ToastManager.makeToast(mContext, "发生错误，请检查网络，或重新启动游戏！");
    }
}
