/*
 * Receives callbacks from the WeChat app: onInitData passes the launching intent to
 * Weixin.handleIntent with this activity as the handler, which triggers onReq or onResp. Both
 * callbacks close the activity.
 */
package com.evdavan.sdk.tencent;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.util.ToastManager;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class HandleWeixinActivity extends BaseActivity implements IWXAPIEventHandler {

	private Weixin mWeixin;
	
	@Override
	protected void onInitData(Intent intent) {
		super.onInitData(intent);
		mWeixin = mCorePlatform.getWeixin();
		mWeixin.handleIntent(intent, this);
	}
	
	@Override
	protected void onInitViews() {
		
	}
	
	@Override
	protected Class<? extends Fragment> getFragmentClass(String name) {
		return null;
	}
	
	@Override
	public void onReq(BaseReq req) {
		ToastManager.makeToast(this, "微信请求:" + req);
		
        finishSelf();
	}

	@Override
	public void onResp(BaseResp resp) {
		// ERR_OK is reported to finishShare as 0; any other error code is reported as 1.
		EvdavanPlatform.getInstance().finishShare(resp.errCode == BaseResp.ErrCode.ERR_OK ? 0 : 1);
		finishSelf();
	}

}
