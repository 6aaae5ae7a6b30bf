/*
 * Runs a background job that yields a BaseResult and handles it on the UI thread. Before it runs,
 * a loading dialog may be shown; clicking the dialog dismisses it, cancels the task and calls
 * onStop. Afterwards the dialog is dismissed and the result code picks the callback: onSuccess on
 * success, or a toast plus onFail for the other codes. A null result calls onError instead.
 */
package com.evdavan.pay.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.EvdavanPayManager;
import com.evdavan.pay.bean.BaseResult;
import com.evdavan.pay.common.Constant;
import com.evdavan.pay.net.HttpResponseCode;
import com.evdavan.pay.util.DialogUtil;
import com.evdavan.pay.util.ToastManager;

public abstract class BaseResultAsyncTask extends AsyncTask<Object, Object, BaseResult<?>> {
	private Context mContext = null;
	private boolean mIsShowDialog = true;
	private String mMessage = null;
	private Dialog mDialog;

	/**
	 * Called after the loading dialog is clicked and the task is cancelled, so subclasses can stop
	 * their own work.
	 */
	protected void onStop() {
	}

	public BaseResultAsyncTask(Context context, String message) {
		this(context, message, true);
	}

	/**
	 * 构造函数
	 * 
	 * @param context 上下文
	 * @param message 加载dialog提示信息
	 * */
	public BaseResultAsyncTask(Context context, String message, boolean isShowDialog) {
		this.mContext = context;
		this.mMessage = message;
		this.mIsShowDialog = isShowDialog;
	}

	/**
	 * 任务开始执行之前执行，有现执行，然后根据条件显示dialog
	 * */
	@Override
	protected void onPreExecute() {
		// Cancelling here makes AsyncTask call onCancelled instead of onPostExecute.
		if (mContext == null) {
			// 上下文为空，取消任务
			this.cancel(true);
			return;
		}

		// Intercepting only skips the dialog; the task still runs and onPostExecute still handles
		// the result.
		if (onPreIntercept()) {
			// 任务执行前拦截
			return;
		}

		if (mIsShowDialog) {
			// The dialog is built once per task and reused by later showDialog calls.
			if (mDialog == null) {
				// 创建等待加载进度框
				mDialog = DialogUtil.createLoadingDialog(mContext, mMessage, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						// 终止AsyncTask任务
						BaseResultAsyncTask.this.cancel(true);
						// 自己定义的停止操作
						BaseResultAsyncTask.this.onStop();
					}
				});
			}
			// 显示进度框
			showDialog();
		}
	}

	/**
	 * 任务执行前任务拦截方法,false表示任务不拦截，true表示任务拦截；默认false
	 * */
	protected boolean onPreIntercept() {
		return false;
	}

	protected void showDialog() {
		if (null != mDialog && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	protected void dismissDialog() {
		if (null != mDialog && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * 根据BaseResult的错误码执行逻辑
	 * */
	@Override
	protected void onPostExecute(BaseResult<?> result) {
		dismissDialog();
		// The dialog is still dismissed when the context is null, but no callback runs.
		if (mContext != null) {
			if (result == null) {
				// 数据加载失败，提示失败并调用onError
				onError();
				return;
			}
			// 处理返回数据进行
			switch (result.getCode()) {
			// Every non-zero code ends in onFail. An invalid token also notifies the manager.
			case HttpResponseCode.SUCCEED:// 成功
				onSuccess(result);
				break;
			case HttpResponseCode.FAILED:// 处理失败
				showErrorToast(result);
				onFail(result);
				break;
			case HttpResponseCode.NETWORK_ERROR:// 网络错误
				ToastManager.makeToast(mContext,
						Constant.getResString(mContext, "BaseResultAsyncTask_netword_error"));
				onFail(result);
				break;
			case HttpResponseCode.INVALID_TOKEN:// token非法
				ToastManager.makeToast(mContext,
						Constant.getResString(mContext, "BaseResultAsyncTask_invalid_token"));
				EvdavanPayManager.getInstance().callbackOnTokenInvalid();
				onFail(result);
				break;
			default:// 其他失败状态
				showErrorToast(result);
				onFail(result);
				break;
			}
		}
	}

	/**
	 * 显示错误提示
	 * */
	protected void showErrorToast(BaseResult<?> result) {
		// A null result or an empty message falls back to the fixed network-failure text.
		if (result != null && !TextUtils.isEmpty(result.getMsg())) {
			ToastManager.makeToast(mContext, result.getMsg() + "");
		} else {
			ToastManager.makeToast(mContext, "网络连接失败，请稍后再试！");
		}
	}

	/**
	 * 成功处理
	 * 
	 * @param result 服务器返回结果
	 * */
	protected void onSuccess(BaseResult<?> result) {
	}

	/**
	 * 处理失败的回调
	 * 
	 * @param result 服务器返回结果
	 * */
	protected void onFail(BaseResult<?> result) {
	}

	/**
	 * 异常
	 * */
	protected void onError() {
		// Only reached for a null result from the background work.
		ToastManager.makeToast(mContext, "发生错误，请检查网络，或重新启动游戏！");
	}
}
