// Stand-in for the sharing SDK of the WeChat app (an outside app, not rebuilt): a request to the app.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
