// Stand-in for the sharing SDK of the WeChat app (an outside app, not rebuilt): a web page to share.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
