// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi): base of the responses handed to onResp.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
	}

	public int errCode;
	/** The transaction of the request this answers. */
	public String transaction;
}
