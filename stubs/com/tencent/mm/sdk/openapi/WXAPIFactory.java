// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi): creates the API object; the stand-in plays the WeChat app's part.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * WeChat is taken as installed and new enough for timeline shares. A valid request is kept (see
 * getSentRequests) and answered the way the WeChat app calls an app back: it starts the app's
 * callback activity, whose handleIntent hands a response with the request's transaction to
 * onResp. The response's errCode is ERR_OK unless a test sets another with setResponseErrCode.
 */
public final class WXAPIFactory {
	/** The activity of the calling app that receives WeChat's callbacks. */
	private static final String CALLBACK_ACTIVITY = "com.evdavan.sdk.tencent.HandleWeixinActivity";

	/** The first WeChat version that shares to the timeline. */
	private static final int SUPPORTED_API = 0x21020001;

	private static final String EXTRA_COMMAND = "wx_standin_command";
	private static final String EXTRA_APP_ID = "wx_standin_app_id";
	private static final String EXTRA_TRANSACTION = "wx_standin_transaction";
	private static final String EXTRA_ERR_CODE = "wx_standin_err_code";
	private static final String COMMAND_SEND_MESSAGE_RESP = "send_message_resp";

	private static final List<BaseReq> sSentRequests = Collections.synchronizedList(new ArrayList<BaseReq>());
	private static volatile int sResponseErrCode = BaseResp.ErrCode.ERR_OK;

	private WXAPIFactory() {
	}

	/**
	 * checkSignature is ignored here; in the WeChat SDK it makes the API check the WeChat app's
	 * signature before using it.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInAPI(context, appId);
	}

	/** Test side: every request accepted so far, oldest first. */
	public static List<BaseReq> getSentRequests() {
		synchronized (sSentRequests) {
			return new ArrayList<BaseReq>(sSentRequests);
		}
	}

	/** Test side: the errCode of the next responses (BaseResp.ErrCode.ERR_OK by default). */
	public static void setResponseErrCode(int errCode) {
		sResponseErrCode = errCode;
	}

	private static final class StandInAPI implements IWXAPI {
		private final Context mContext;
		private String mAppId;

		StandInAPI(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null || appId.length() == 0) {
				return false;
			}
			mAppId = appId;
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			// Always true here, whereas the SDK asks the system whether WeChat is installed.
			return true;
		}

		@Override
		public int getWXAppSupportAPI() {
			// Fixed here; the SDK reads it from the installed WeChat app.
			return SUPPORTED_API;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!(req instanceof SendMessageToWX.Req) || !((SendMessageToWX.Req) req).checkArgs()) {
				return false;
			}
			sSentRequests.add(req);
			// The request is not handed to WeChat, as the SDK does; the app's own callback
			// activity is started instead.
			final Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), CALLBACK_ACTIVITY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_COMMAND, COMMAND_SEND_MESSAGE_RESP);
			intent.putExtra(EXTRA_APP_ID, mAppId);
			intent.putExtra(EXTRA_TRANSACTION, req.transaction);
			intent.putExtra(EXTRA_ERR_CODE, sResponseErrCode);
			// Requests may be sent from a worker thread; the callback starts from the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mContext.startActivity(intent);
				}
			});
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null
					|| !COMMAND_SEND_MESSAGE_RESP.equals(intent.getStringExtra(EXTRA_COMMAND))
					|| mAppId == null || !mAppId.equals(intent.getStringExtra(EXTRA_APP_ID))) {
				return false;
			}
			SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
