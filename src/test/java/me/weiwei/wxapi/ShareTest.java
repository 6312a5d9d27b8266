/*
 * Checks sharing to WeChat from the help page's script. A sharewx command becomes a
 * SendMessageToWX request captured in WXApiStandIn.sSent. WeChat's answer, fed through
 * WXEntryActivity, is toasted and reported to the server. Three shares are sent in order and read
 * by index from a count taken before the first, since the captured list may already hold earlier
 * requests.
 */
package me.weiwei.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiStandIn;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import me.data.Common;
import me.weiwei.AppTest;
import me.weiwei.R;
import me.weiwei.activity.MainContainerActivity;
import me.weiwei.person.DoJSAction;
import me.weiwei.person.InnerWebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;
import standin.Share;

/** Sharing a page to WeChat from the help page, and WeChat's answer. */
public class ShareTest extends AppTest {

    @Test
    public void theHelpPageSharesToWeChatWhoseAnswerIsToastedAndReported() throws Exception {
        MainContainerActivity screen = signInAndOpenMain();
        // Reaches the help entry the same way the settings tests do, waiting for its view before
        // clicking.
        screen.onBackPressed();
        screen.findViewById(R.id.tv_setting).performClick();
        waitFor("the settings", 5_000, () -> screen.findViewById(R.id.layout_help) != null);
        screen.findViewById(R.id.layout_help).performClick();
        InnerWebActivity help = open(InnerWebActivity.class, waitForStart(screen, InnerWebActivity.class));
        DoJSAction js = (DoJSAction) shadowOf((WebView) help.findViewById(R.id.webview)).getJavascriptInterface("maiquan");

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 64 by 48 PNG is stored on the server, so the share has an image to turn into a
        // thumbnail.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        String image = "http://127.0.0.1:" + ApiServer.PORT + "/image/file.jpg?id=" + server.storeImage(png.toByteArray());
        // Baseline size of the captured list; the three shares are read at sent, sent + 1 and sent
        // + 2.
        int sent = WXApiStandIn.sSent.size();
        // After sharewx, the fields are the report path, page link, title, description, id, a
        // session flag and an image URL. Flag 1 sends the request to a chat (WXSceneSession).
        js.doAction("mqApi|sharewx|/share/report.json?from=help&auth_token=|http://app.example/event/7|早起挑战|一起早起|7|1|" + image);
        waitFor("the share in WeChat", 10_000, () -> WXApiStandIn.sSent.size() > sent);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStandIn.sSent.get(sent);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("http://app.example/event/7", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("早起挑战", req.message.title);
        assertEquals("一起早起", req.message.description);
        assertNotNull(req.message.thumbData);

        // WeChat answers: shared
        WXEntryActivity answer = open(WXEntryActivity.class, new Intent()
                .putExtra(WXApiStandIn.EXTRA_ERR_CODE, 0).putExtra(WXApiStandIn.EXTRA_TRANSACTION, req.transaction));
        // Error code 0 with the request's transaction gives the success toast and finishes the
        // entry screen. The report then carries status 1 with the share's id, flag, link and
        // description.
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(answer.isFinishing());
        long me = Common.GetSingletonsInstance().getAccount().getPersonID();
        // The report is sent asynchronously, so it is waited for.
        waitFor("the report", 10_000, () -> !Share.reportsBy(server, me).isEmpty());
        JSONObject report = Share.reportsBy(server, me).get(0);
        assertEquals("7", report.getString("id"));
        assertEquals("1", report.getString("is_session"));
        assertEquals("http://app.example/event/7", report.getString("source"));
        assertEquals("一起早起", report.getString("article"));
        assertEquals("1", report.getString("status"));

        // to the timeline, cancelled in WeChat; its link has a query of its own
        js.doAction("mqApi|sharewx|/share/report.json?from=help&auth_token=|http://app.example/event?id=8&from=app|早起挑战|一起早起|8|0|" + image);
        // Flag 0 sends the second share to the timeline. The link's own query, with ? and &,
        // reaches the report's source whole.
        waitFor("the second share in WeChat", 10_000, () -> WXApiStandIn.sSent.size() > sent + 1);
        req = (SendMessageToWX.Req) WXApiStandIn.sSent.get(sent + 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        open(WXEntryActivity.class, new Intent()
                .putExtra(WXApiStandIn.EXTRA_ERR_CODE, -2).putExtra(WXApiStandIn.EXTRA_TRANSACTION, req.transaction));
        // Error code -2 is WeChat's user-cancel code; it toasts the cancel text and is reported
        // with status 2.
        assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
        waitFor("the second report", 10_000, () -> Share.reportsBy(server, me).size() == 2);
        report = Share.reportsBy(server, me).get(1);
        assertEquals("0", report.getString("is_session"));
        assertEquals("http://app.example/event?id=8&from=app", report.getString("source"));
        assertEquals("2", report.getString("status"));

        // the help page's own share: it has no picture (its logo is ""), so it goes without a thumbnail
        js.doAction("mqApi|sharewx|/share/report.json?from=help&auth_token=|http://app.example/about/appHelp|帮助|早起|9|1");
        waitFor("the share without a picture", 10_000, () -> WXApiStandIn.sSent.size() > sent + 2);
        // This third request is the one sent by the command with no image field after the session
        // flag.
        req = (SendMessageToWX.Req) WXApiStandIn.sSent.get(sent + 2);
        assertEquals("帮助", req.message.title);
        assertNull(req.message.thumbData);
    }
}
