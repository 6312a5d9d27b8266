// Stand-in for the sharing SDK of the WeChat app (an outside app, not rebuilt): hands out the stand-in API.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // Ignores context, appId and checkSignature; the real factory makes an API bound to appId.
        return new WXApiStandIn();
    }
}
