/*
 * Base for start screens that offer third-party login buttons and finish a successful login.
 * initLoginAction wires three views, bound by resource name through @ViewMapping, to
 * loginOtherPlatform with codes 2, 1 and 3. Each opens LoginActivity on the third-party fragment;
 * code 0 would open the local-login fragment instead. loginSuccess either sends an inactive
 * account to GameActivateActivity or completes the login and closes the host activity.
 */
package com.evdavan.sdk.ui.login;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.floatwindow.FloatServiceManager;
import com.evdavan.sdk.log.PlatformLog;
import com.evdavan.sdk.ui.BaseFragment;

public abstract class BaseStartFragment extends BaseFragment {
	protected static final int REFLECT_LAYER = 2;
	
	@ViewMapping(str_ID = "lib_sina_login", type = "id")
	protected TextView mSinaLogin;

	@ViewMapping(str_ID = "lib_qq_login", type = "id")
	protected TextView mQQLogin;
	
	@ViewMapping(str_ID = "lib_pwrd_login", type = "id")
	protected TextView mPwrdLogin;
	
	protected void initLoginAction(){
		mSinaLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginOtherPlatform((short) 2);
			}
		});
		mQQLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginOtherPlatform((short) 1);
			}
		});
		mPwrdLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginOtherPlatform((short) 3);
			}
		});
	}
	
	/**
	 * 登录其他平台
	 */
	protected void loginOtherPlatform(short platform) {
		if (platform == 0) {
			LoginActivity.showLoginActivity(mContext, LoginActivity.TAG_LOCAL_LOGIN_FRAGMENT, platform);
		} else {
			LoginActivity.showLoginActivity(mContext, LoginActivity.TAG_THIRD_LOGIN_FRAGMENT, platform);
		}
	}

	protected void loginSuccess() {
		// An inactive account is sent to activation with REQUEST_CODE_ACTIVE_GAME, and this
		// activity stays open for the result. Only an active account runs the completion steps,
		// ending with finish().
		if (!mCorePlatform.getCurrentAccount(mContext).getActiveState()) {
			Intent intent = new Intent(mContext, GameActivateActivity.class);
			getActivity().startActivityForResult(intent, Constant.REQUEST_CODE_ACTIVE_GAME);
		} else {
			// 开启浮窗服务
			if(FloatServiceManager.getInstance().isFloatViewOpen()){
				FloatServiceManager.getInstance().startFloatService(EvdavanPlatform.getInstance().getGameContext());
			}
			PlatformLog.getInstance().uploadOperatorLog(mContext, "login");
			EvdavanPlatform.getInstance().finishLogin(mContext, 1);
			mCorePlatform.getBindInfo(mContext);
			getActivity().finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		((StartAccountActivity) mActivity).finishSelf();
	}
}
