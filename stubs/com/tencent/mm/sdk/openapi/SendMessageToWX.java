// Stand-in for the sharing SDK of the WeChat app (an outside app, not rebuilt): a share to a chat (session) or to the timeline.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
