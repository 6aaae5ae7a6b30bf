// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi): the handler that handleIntent calls back.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
