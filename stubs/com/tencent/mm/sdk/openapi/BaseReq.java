// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi): base of the requests an app sends.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	/** Identifies the request; the response carries it back. */
	public String transaction;

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{transaction=" + transaction + "}";
	}
}
