// Stand-in for the sharing SDK of the WeChat app (an outside app, not rebuilt): the app's answer; errCode 0 is done, -2 cancelled.
package com.tencent.mm.sdk.openapi;

public class BaseResp {
    public int errCode;
    public String transaction;
}
