/*
 * Base manager holding the PayConfig, user info and token listener. The config comes from init, or
 * is rebuilt from PayConfigConstant inside checkConfig. Each config getter or setter returns a
 * default or does nothing when no config is available. setUserInfo must run before the user id or
 * token is read, or they come back as 0 and "". When the token is invalid, callbackOnTokenInvalid
 * finishes every registered activity before it notifies the listener.
 */
package com.evdavan.pay;

import android.content.Context;

/**
 * 支付sdk管理类，对外提供支付相关函数
 * 
 */
public abstract class PayManager {

	/**
	 * Values for setScreenOrientation. NO_SETTING is also what getScreenOrientation returns when
	 * no config exists.
	 */
	public static final int SCREEN_ORIENTATION_NO_SETTING = 0;
	public static final int SCREEN_ORIENTATION_LAND = 1;
	public static final int SCREEN_ORIENTATION_SENSOR_LAND = 2;
	public static final int SCREEN_ORIENTATION_PORT = 3;
	public static final int SCREEN_ORIENTATION_SENSOR_PORT = 4;

	private PayConfig mPayConfig;
	private UserInfo mUserInfo;
	private TokenCheckListener mTokenCheckListener;

	/**
	 * 初始化PayConfig
	 */
	public void init(PayConfig config) {
		mPayConfig = config;
		// Copying into the statics lets checkConfig rebuild a config later. init(null) clears
		// mPayConfig but leaves the statics unchanged.
		initConfigConstant(config);
	}

	private void initConfigConstant(PayConfig config) {
		if (config != null) {
			PayConfigConstant.setAppId(config.getAppId());
			PayConfigConstant.setAppKey(config.getAppKey());
			PayConfigConstant.setChannelId(config.getChannelId());
		}
	}

	/**
	 * True if a config is held or can be rebuilt from a positive static app id. For example, after
	 * init(null) with app id 5 stored earlier, it builds a new PayConfig carrying only the stored
	 * id, key and channel.
	 */
	private boolean checkConfig() {
		boolean configOk = true;
		if (mPayConfig != null) {
			configOk = true;
		} else if (PayConfigConstant.getAppId() > 0) {
			mPayConfig = new PayConfig();
			mPayConfig.setAppId(PayConfigConstant.getAppId());
			mPayConfig.setAppKey(PayConfigConstant.getAppKey());
			mPayConfig.setChannelId(PayConfigConstant.getChannelId());
		} else {
			configOk = false;
		}
		return configOk;
	}

	/**
	 * 设置屏幕方向
	 * 
	 * @see #SCREEN_ORIENTATION_NO_SETTING
	 *      #SCREEN_ORIENTATION_LAND
	 *      #SCREEN_ORIENTATION_SENSOR_LAND
	 *      #SCREEN_ORIENTATION_PORT
	 *      #SCREEN_ORIENTATION_SENSOR_PORT
	 */
	public void setScreenOrientation(int orientation) {
		if (checkConfig()) {
			mPayConfig.setScreenOrientation(orientation);
		}
	}

	public int getScreenOrientation() {
		return checkConfig() ? mPayConfig.getScreenOrientation()
				: SCREEN_ORIENTATION_NO_SETTING;
	}

	/**
	 * 设置全屏显示
	 */
	public void setFullScreen(boolean isFullScreen) {
		if (checkConfig()) {
			mPayConfig.setFullScreen(isFullScreen);
		}
	}

	public boolean isFullScreen() {
		// Falls back to full screen when no config is available.
		return checkConfig() ? mPayConfig.isFullScreen() : true;
	}

	/**
	 * 设置是否显示调试信息
	 */
	public void setDebugMode(boolean useDebugLog) {
		if (checkConfig()) {
			mPayConfig.setDebugLog(useDebugLog);
		}
	}

	/**
	 * 获取应用id
	 */
	public int getAppId() {
		return !checkConfig() ? 0 : mPayConfig.getAppId();
	}

	/**
	 * 获取应用key
	 */
	public String getAppKey() {
		return !checkConfig() ? "" : mPayConfig.getAppKey();
	}

	/**
	 * 获取渠道id
	 */
	public int getChannelId() {
		return !checkConfig() ? 0 : mPayConfig.getChannelId();
	}

	/**
	 * 设置用户信息
	 */
	public void setUserInfo(long userId, String userToken,
			TokenCheckListener listener) {
		// UserInfo is created once, and its id and token are overwritten on each call. A null
		// listener keeps the one set earlier.
		if (mUserInfo == null) {
			mUserInfo = new UserInfo();
		}
		mUserInfo.setUserId(userId);
		mUserInfo.setUserToken(userToken);
		if (listener != null) {
			mTokenCheckListener = listener;
		}
	}

	public UserInfo getUserInfo() {
		return mUserInfo;
	}

	/**
	 * 获取用户id
	 */
	public long getUserId() {
		return mUserInfo == null ? 0 : mUserInfo.getUserId();
	}

	/**
	 * 获取用户token
	 */
	public String getUserToken() {
		return mUserInfo == null ? "" : mUserInfo.getUserToken();
	}

	/**
	 * 回调用户token过期
	 */
	public void callbackOnTokenInvalid() {
		// Activities are finished first, so no registered screen remains open when the caller
		// handles the invalid token.
		ActivityClearer.getInstance().clearAll();
		if (mTokenCheckListener != null) {
			mTokenCheckListener.onTokenInvalid();
		}
	}

	/**
	 * 跳转至支付页，同时传入用户信息，支付结束后回调onPayOrderResult函数
	 */
	public abstract void toPay(Context context, Order order, long userId,
			String userToken, TokenCheckListener tokenCheckListener,
			PayListener payListener);

	public interface TokenCheckListener {
		public void onTokenInvalid();
	}

	public interface PayListener {
		/**
		 * @see ResponseCode#ORDER_SUCCESS
		 *      ResponseCode#ORDER_FAIL
		 *      ResponseCode#ORDER_PAY_SUCCESS
		 *      ResponseCode#ORDER_PAY_FAIL
		 */
		public void onPayOrderResult(int result);
	}
}
