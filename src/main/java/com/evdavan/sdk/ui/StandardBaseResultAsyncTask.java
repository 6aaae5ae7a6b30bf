/*
 * Runs a request off the UI thread and turns its StandardBaseResult into callbacks by response
 * code: onSuccess, onFail, or onError when no result came back. Before it starts, the task cancels
 * itself if it has no context or if onPreIntercept reports no network; otherwise it may show a
 * cancellable loading dialog. The dialog is dismissed before the result is dispatched. Subclasses
 * supply doInBackground and override only the hooks they need.
 */
package com.evdavan.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.net.HttpResponseCode;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;

/**
 * 继承于AsyncTask，泛型为入参，返回值为回退代码、返回信息、返回数据
 * 
 * 使用方法见onPostExecute（）注释说明部分
 * 
 */
public abstract class StandardBaseResultAsyncTask extends AsyncTask<Object, Object, StandardBaseResult<?>> {

	public static final String TAG = StandardBaseResultAsyncTask.class.getSimpleName();

	private Context mContext;

	private String mMessage;

	private Dialog mDialog;

	private boolean mIsShowDialog;

	public StandardBaseResultAsyncTask(Context context, String message) {
		this(context, message, true);
	}

	public StandardBaseResultAsyncTask(Context context, String message, boolean isShowDialog) {
		super();
		mContext = context;
		mMessage = message;
		mIsShowDialog = isShowDialog;
	}

	@Override
	protected void onPreExecute() {
		// Without a context nothing can be shown or dispatched, so the task cancels itself; a
		// cancelled AsyncTask delivers its result to onCancelled, not onPostExecute.
		if (mContext == null) {
			this.cancel(true);
			return;
		}

		// When onPreIntercept reports no network it has already cancelled the task, and no dialog
		// appears.
		if (!onPreIntercept()) {
			if (mIsShowDialog) {
				if (mDialog == null) {
					// The dialog is built at most once per task; its click handler dismisses it,
					// cancels the task with interrupt and then calls the onStop hook.
					mDialog = DialogUtil.createLoadingDialog(mContext, mMessage, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							cancel(true);
							onStop();
						}
					});
				}
				showDialog();
			}
		}
	}

	/**
	 * Empty hook, run after the user cancels through the loading dialog.
	 */
	protected void onStop() {
	};

	/**
	 * 前置操作拦截，若网络未连接，则此方法返回为true，若拦截，则不再进行施行异步任务； 使用时可能需要根据业务进行修改
	 * 
	 * @return 是否拦截
	 */
	protected boolean onPreIntercept() {
		boolean isIntercept = false;
		if (!NetworkUtil.getInstance(mContext).checkNetworkState()) {
			isIntercept = true;
			this.cancel(true);
		}
		return isIntercept;
	};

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

	/**
	 * 根据回退代码判断数据是否正确返回或有错误
	 */
	@Override
	protected void onPostExecute(StandardBaseResult<?> result) {

		dismissDialog();

		if (mContext != null) {
			if (result == null) {
				onError();
			} else {
				// For example, INVALID_TOKEN shows a toast, gives subclasses onFail, and only
				// after that restarts the platform with the same context.
				switch (result.getCode()) {
				case HttpResponseCode.SUCCEED:// 返回正确处理
					LogUtil.d(TAG, "HttpResponseCode.SUCCEED");
					onSuccess(result);
					break;
				case HttpResponseCode.FAILED:// 返回错误处理
					LogUtil.d(TAG, "HttpResponseCode.FAILED");
					showErrorToast(result);
					onFail(result);
					break;

				case HttpResponseCode.NETWORK_ERROR:// 网络
					LogUtil.d(TAG, "HttpResponseCode.NETWORK_ERROR");
					ToastManager.makeToast(mContext, "网络连接失败，请稍后再试！");
					onFail(result);
					break;
				case HttpResponseCode.INVALID_TOKEN:// 失效
					LogUtil.d(TAG, "HttpResponseCode.INVALID_TOKEN");
					ToastManager.makeToast(mContext, "本次登录失效，请重新登录！");
					onFail(result);
					CorePlatform.getInstance().restart(mContext);
					break;

				default:
					LogUtil.d(TAG, "HttpResponseCode.default");
					showErrorToast(result);
					onFail(result);
					break;
				}
			}
		}
	}

	/**
	 * Prefers the server's message; a null result or an empty message falls back to the generic
	 * network-failure text.
	 */
	protected void showErrorToast(StandardBaseResult<?> result) {
		if (result != null && !TextUtils.isEmpty(result.getMessage())) {
			ToastManager.makeToast(mContext, result.getMessage() + "");
		} else {
			ToastManager.makeToast(mContext, "网络连接失败，请稍后再试！");
		}
	}

	protected void onSuccess(StandardBaseResult<?> result) {
	}

	protected void onFail(StandardBaseResult<?> result) {
	}

	protected void onError() {
		ToastManager.makeToast(mContext, "发生错误，请检查网络，或重新启动游戏！");
	}
}
