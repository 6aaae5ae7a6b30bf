/*
 * Wraps the WeChat IWXAPI, registered under an app id, to share a web-page link either to a chat
 * session or to the timeline. sendUrl runs SendUrlTask in the background, which downloads an
 * optional icon with 5-second timeouts. It then builds a WXWebpageObject and a WXMediaMessage with
 * a thumbnail, picks the scene and sends the request. Outcomes are posted to mHandler as
 * ResultListener codes, and the handler shows toasts for an unsupported timeline and for failures.
 * APP_ID is static, so getAppId returns the id of the most recently constructed instance.
 */
package com.evdavan.sdk.tencent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.evdavan.sdk.net.HttpConnection;
import com.evdavan.sdk.net.HttpRequest;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.ToastManager;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class Weixin {

	private static final String TAG = "Weixin";
    private static final int THUMB_SIZE = 150;
	
	private Handler mHandler;
	
	// 支持发送朋友圈的最低版本
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	public interface ResultListener {
		
		public static final int SEND_SUCCESS = 0 ; //发送成功
		public static final int SEND_FAIL = 1; //发送失败
		public static final int COMMUNITY_NOT_SUPPORT = 2; //分享到论坛不支持
		public static final int DATA_ERROR = 3;// 数据错误
		public static final int WEIXIN_APP_NOT_INSTALLED=-1;//微信客户端未安装
	}

	private static String APP_ID;
	private Context mContext;
	private IWXAPI mAPI;
	
	public Weixin(Context context , String appId){
		mContext = context;
		APP_ID = appId;
		
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		mAPI = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
		mAPI.registerApp(APP_ID);
		
		// The no-argument Handler binds to the looper of the constructing thread, which must have
		// one; the toasts then run on that thread.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ResultListener.COMMUNITY_NOT_SUPPORT :
					ToastManager.makeToast(mContext, "该微信版本不支持朋友圈！");
					break;
				case ResultListener.SEND_SUCCESS :
					break;
				case ResultListener.SEND_FAIL :
					ToastManager.makeToast(mContext, "发送失败！");
					break;
				case ResultListener.DATA_ERROR :
					break;
				default:
					break;
				}
			}
		};
		
	}
	
	public static String getAppId(){
		return APP_ID;
	}
	
	public boolean isWeixinAppInstalled(){
		return mAPI.isWXAppInstalled();
	}
	
	public boolean isShareToCommunitySupported(){
		return mAPI.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
	}
	
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler){
		return mAPI.handleIntent(intent, handler);
	}
	
	public void sendUrl(String url , String title , String summary , String iconUrl , boolean isShareToFriend){
		new SendUrlTask(url, title, summary, iconUrl, isShareToFriend).execute();
	}
	
	public class SendUrlTask extends AsyncTask<String, Integer , Void>{

		String mUrl;
		String mTitle;
		String mSummary;
		String mIconUrl;
		boolean isShareToFriend;
		
		public SendUrlTask(String url , String title , String summary , String iconUrl , boolean isShareToFriend) {
			this.mUrl = url;
			this.mTitle = title;
			this.mSummary = summary;
			this.mIconUrl = iconUrl;
			this.isShareToFriend = isShareToFriend;
		}

		@Override
		protected Void doInBackground(String... params) {
			byte[] thumbData = null;
			try {
				// The icon fetch is skipped when there is no icon URL. Any exception in the fetch
				// or in building the message ends in SEND_FAIL.
				if(mIconUrl != null){
					HttpRequest httpRequest = new HttpRequest(mContext, mIconUrl , (short)0 , null);
					httpRequest.setConnectTimeOut(5000);
					httpRequest.setReadTimeOut(5000);
					HttpConnection httpConnection = new HttpConnection();
					thumbData = httpConnection.getByteArray(httpRequest);
				}
				
				// 初始化一个WXWebpageObject对象，填写url
				WXWebpageObject webObj = new WXWebpageObject();
				webObj.webpageUrl = mUrl;
				
				if(!webObj.checkArgs()){
					mHandler.sendEmptyMessage(ResultListener.SEND_FAIL);
				}else{
					// 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = webObj;
					if(thumbData != null){
						Bitmap bmp = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
					    // Example: 300x200 = 60,000 > 22,500, so the bitmap is scaled to 150x150
					    // without keeping its aspect ratio; 100x100 = 10,000 is kept as is.
					    if (bmp.getWidth() * bmp.getHeight() > THUMB_SIZE * THUMB_SIZE) {
					    	bmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
					    }
						msg.setThumbImage(bmp);
					}
					msg.title = mTitle;
					msg.description = mSummary;

					// 构造一个Req
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction(mUrl); // transaction字段用于唯一标识一个请求
					req.message = msg;
					req.scene = getScene(isShareToFriend);// 发送到朋友圈-WXSceneTimeline()  微信好友 - WXSceneSession
					
					sendReq(req , isShareToFriend);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(ResultListener.SEND_FAIL);
			}
			
			return null;
		}
		

	}
	
	/**
	 * Friend shares use the session scene. Other shares use the timeline when the app supports it;
	 * otherwise the scene is -1 and COMMUNITY_NOT_SUPPORT is posted.
	 */
	private int getScene(boolean isShareToFriend) {
		int scene = SendMessageToWX.Req.WXSceneSession;
		if(isShareToFriend){
			scene =  SendMessageToWX.Req.WXSceneSession;
		}else{
			boolean isShareToCommunitySupport = isShareToCommunitySupported();
			if(!isShareToCommunitySupport){
				scene = -1;
				mHandler.sendEmptyMessage(ResultListener.COMMUNITY_NOT_SUPPORT);
			}else{
				scene =  SendMessageToWX.Req.WXSceneTimeline;
			}
		}
		return scene;
	}
	
	private String buildTransaction(final String url) {
		// Example: url "abc" at 1000 ms gives "abc1000"; a null url gives "1000".
		return url == null?String.valueOf(System.currentTimeMillis()) : url + System.currentTimeMillis();
	}
	
	/**
	 * Only timeline shares post a result code here; friend shares post nothing, whether the send
	 * succeeds or fails.
	 */
	private void sendReq(BaseReq req, boolean isShareToFriend) {
		boolean isSent = mAPI.sendReq(req);
		if (isSent){
			LogUtil.v(TAG, "sendReq success");
			if(!isShareToFriend){
				mHandler.sendEmptyMessage(ResultListener.SEND_SUCCESS);
			}
		}else {
			if(!isShareToFriend){
				mHandler.sendEmptyMessage(ResultListener.SEND_FAIL);
			}
		}
	}
}
