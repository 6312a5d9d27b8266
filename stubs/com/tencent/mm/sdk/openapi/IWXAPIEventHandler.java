// Stand-in for the sharing SDK of the WeChat app (an outside app, not rebuilt): receives what the app hands back.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
