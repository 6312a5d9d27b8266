// Stand-in for the sharing SDK of the WeChat app (an outside app, not rebuilt): the app stands installed and keeps the
// requests it is sent; its answer comes back as an intent to the app's WXEntryActivity with the
// extras EXTRA_ERR_CODE and EXTRA_TRANSACTION, which handleIntent hands to the handler.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WXApiStandIn implements IWXAPI {
    public static final String EXTRA_ERR_CODE = "wx_err_code";
    public static final String EXTRA_TRANSACTION = "wx_transaction";
    /** the newest API level the stand-in app supports (timeline sharing included) */
    public static final int SUPPORTED_API = 0x21020001 + 1;

    /** requests sent to the app, oldest first */
    public static final List<BaseReq> sSent = new ArrayList<BaseReq>();

    public boolean registerApp(String appId) {
        return true;
    }

    public int getWXAppSupportAPI() {
        return SUPPORTED_API;
    }

    public boolean isWXAppInstalled() {
        return true;
    }

    /**
     * Always succeeds and only queues req for tests; the real SDK opens the WeChat app with it.
     */
    public boolean sendReq(BaseReq req) {
        sSent.add(req);
        return true;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        BaseResp resp = new BaseResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
