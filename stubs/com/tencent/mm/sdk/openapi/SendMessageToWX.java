// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi): the message-sending request and its response.
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		/** A chat with a friend. */
		public static final int WXSceneSession = 0;
		/** The moments timeline. */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		/** A message with valid content sent to one of the two scenes. */
		boolean checkArgs() {
			// Title, description and thumbnail sizes go unchecked here; the SDK limits them.
			return message != null && message.mediaObject != null && message.mediaObject.checkArgs()
					&& (scene == WXSceneSession || scene == WXSceneTimeline);
		}
	}

	public static class Resp extends BaseResp {
	}
}
