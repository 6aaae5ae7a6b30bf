// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi): a web page shared by its URL.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	private static final int MAX_URL_LENGTH = 10 * 1024;

	public String webpageUrl;

	/** A URL must be given and not exceed 10 KB. */
	@Override
	public boolean checkArgs() {
		return webpageUrl != null && webpageUrl.length() > 0 && webpageUrl.length() <= MAX_URL_LENGTH;
	}
}
