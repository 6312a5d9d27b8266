/*
 * Receives the WeChat SDK's callback after a share. onCreate and onNewIntent both hand the current
 * intent to the API from WXUtils, which calls back onResp with the result. onResp reports the
 * error code to WXUtils, shows a toast for success, cancellation or failure, and then closes the
 * activity.
 */
package me.weiwei.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import util.fs.WXUtils;
import util.misc.CustomToast;

/**
 * 向微信发送信息后的回调接收Activity
 * */
public class WXEntryActivity extends Activity implements
        IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WXUtils.registerApp(this);
        WXUtils.getWXApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {

        WXUtils.shareFinish(resp.errCode);

        // errCode 0 means success and -2 means the user cancelled; any other code is shown as a
        // failure.
        if (resp.errCode == 0)
            CustomToast.showToast("分享成功", true, false);
        else if (resp.errCode == -2) {
            CustomToast.showToast("取消分享", false, false);
        } else {
            CustomToast.showToast("分享失败", false, false);
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WXUtils.getWXApi().handleIntent(intent, this);
    }
}
