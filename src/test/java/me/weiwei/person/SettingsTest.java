/*
 * Drives the settings screen of a signed-in app under Robolectric and checks each result on screen
 * and, where it matters, against the local ApiServer or a second account made with OtherDevice.
 * Most tests enter through openSettings, click one entry, open the activity it starts and wait for
 * the server's answer before asserting. ApiServer.appVersion is static state shared by all tests,
 * so the version test changes it and the @After method puts it back.
 */
package me.weiwei.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import me.app.MyApplication;
import me.data.Common;
import me.weiwei.AppTest;
import me.weiwei.OtherDevice;
import me.weiwei.R;
import me.weiwei.activity.MainContainerActivity;
import me.weiwei.activity.report.FeedbackActivity;
import me.weiwei.guide.LoginGuideActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** The settings page: black list, feedback, help, version check, linked accounts and logout. */
public class SettingsTest extends AppTest {

    /**
     * Signs in, presses back once on the main screen, then taps tv_setting. The logout button
     * appearing is taken as proof that the settings page is built, since later clicks would
     * otherwise find no views.
     */
    private MainContainerActivity openSettings() throws Exception {
        MainContainerActivity screen = signInAndOpenMain();
        screen.onBackPressed();
        screen.findViewById(R.id.tv_setting).performClick();
        waitFor("the settings", 5_000, () -> screen.findViewById(R.id.btn_logout) != null);
        return screen;
    }


    /**
     * Runs after every test, so a version raised by one test cannot make the next one see a newer
     * release at start.
     */
    @After
    public void newestVersionAsShipped() {
        ApiServer.appVersion = "1.0.0";
    }

    @Test
    public void blackListUnblocksATappedPerson() throws Exception {
        OtherDevice ingrid = new OtherDevice("Ingrid", 2, secondOfDayIn(5));
        MainContainerActivity screen = openSettings();
        // Blocks Ingrid through the API as the signed-in user, so the list is filled by the server
        // rather than by the UI.
        me().call("/person/black.json", "person_id", String.valueOf(ingrid.personId));

        screen.findViewById(R.id.layout_black).performClick();
        BlackListActivity black = open(BlackListActivity.class, waitForStart(screen, BlackListActivity.class));
        waitFor("Ingrid on the black list", 10_000, () -> row(black, "Ingrid") != null);
        tapRow(black, "Ingrid");
        // Tapping a blocked row asks for confirmation, and the dialog's positive button is what
        // sends the unblock.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("该用户已被你拉黑，是否解除？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both conditions are required: the row must be gone and the empty-list hint must be
        // shown, which proves the list has reloaded with no entries.
        waitFor("the list without Ingrid", 10_000, () -> row(black, "Ingrid") == null && row(black, "你没有拉黑别人") != null);
        // Ingrid may see the profile again
        assertEquals(1, ingrid.call("/person/info.json", "person_id",
                String.valueOf(Common.GetSingletonsInstance().getAccount().getPersonID())).getIntValue("code"));
    }

    @Test
    public void feedbackIsSentBehindTheLoadingDialog() throws Exception {
        MainContainerActivity screen = openSettings();
        screen.findViewById(R.id.layout_feedback).performClick();
        FeedbackActivity feedback = open(FeedbackActivity.class, waitForStart(screen, FeedbackActivity.class));
        EditText text = (EditText) feedback.findViewById(R.id.text);
        text.setText("希望能换个铃声");
        ViewGroup page = (ViewGroup) text.getParent();
        // The send control is reached as the last child of the text field's parent, so this breaks
        // if the layout adds a view after it.
        page.getChildAt(page.getChildCount() - 1).performClick();

        // The dialog is read right after the click, so it must already be showing; its closing
        // marks the server's answer.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor("the answer", 10_000, () -> !loading.isShowing());
        assertEquals("提交成功，感谢反馈", ShadowToast.getTextOfLatestToast());
        assertEquals("", text.getText().toString());
    }

    @Test
    public void helpLoadsTheSignedPageWhoseScriptRunsActionsAndCloses() throws Exception {
        MainContainerActivity screen = openSettings();
        screen.findViewById(R.id.layout_help).performClick();
        InnerWebActivity help = open(InnerWebActivity.class, waitForStart(screen, InnerWebActivity.class));
        WebView web = (WebView) help.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The help URL carries a timestamp, a signature and the account's auth token as query
        // parameters. Only their presence and the token's value are checked.
        assertTrue(url, url.startsWith("http://app.example/about/appHelp?timestamp="));
        assertTrue(url, url.contains("&signature=") && url.contains("&auth_token=" + Common.GetSingletonsInstance().getAccount().getAuthToken()));

        // The page's script reaches the app through the interface registered as maiquan. Here the
        // command mqApi|toast|text makes the app show text as a toast.
        DoJSAction js = (DoJSAction) shadowOf(web).getJavascriptInterface("maiquan");
        js.doAction("mqApi|toast|已复制");
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        // back() lets the script close the page, leaving the activity finishing.
        js.back();
        assertTrue(help.isFinishing());
    }

    @Test
    public void versionCheckAtStartAndFromSettingsPostsANewerVersionOrSaysItIsTheNewest() throws Exception {
        // A server version above the shipped 1.0.0 makes the check at start post one update
        // notification.
        ApiServer.appVersion = "1.0.1";
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        MainContainerActivity screen = openSettings();
        waitFor("the update notice at start", 10_000, () -> shadowOf(notices).size() == 1);
        Notification update = shadowOf(notices).getAllNotifications().get(0);
        // The notification's tap opens the download address on the local ApiServer's port.
        assertEquals("http://127.0.0.1:" + ApiServer.PORT + "/app/download", shadowOf(update.contentIntent).getSavedIntent().getDataString());

        // With equal versions, a manual check answers with the up-to-date toast instead of a
        // notice.
        ApiServer.appVersion = "1.0.0";
        screen.findViewById(R.id.layout_version).performClick();
        waitFor("the answer", 10_000, () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // a check that fails before it is sent (no manifest settings) does not block the next one
        notices.cancelAll();
        // Version 2.0 is newer again. The notices were cancelled just before, so the final wait
        // counts only notices posted from here on.
        ApiServer.appVersion = "2.0";
        ApplicationInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        Bundle settings = app.metaData;
        // The Bundle is put back right after the first click, so only that click's check runs
        // without metaData. The second click must still post its notice.
        app.metaData = null;
        screen.findViewById(R.id.layout_version).performClick();
        app.metaData = settings;
        screen.findViewById(R.id.layout_version).performClick();
        waitFor("the update notice", 10_000, () -> shadowOf(notices).size() == 1);
    }

    @Test
    public void linkedAccountsBindAndUnbindASite() throws Exception {
        MainContainerActivity screen = openSettings();
        screen.findViewById(R.id.layout_unbind).performClick();
        SnsListActivity sns = open(SnsListActivity.class, waitForStart(screen, SnsListActivity.class));
        // All three sites must be listed before tapping, and QQ starts unlinked.
        waitFor("the sites", 10_000, () -> row(sns, "QQ") != null && row(sns, "新浪微博") != null && row(sns, "人人网") != null);
        assertTrue(shows(row(sns, "QQ"), "未绑定"));

        tapRow(sns, "QQ");
        waitFor("QQ linked", 10_000, () -> shows(row(sns, "QQ"), "解除绑定"));
        // The server's own list confirms the link. Entry 0 is taken to be QQ, so this depends on
        // the server's order.
        assertEquals(1, me().call("/sns/list.json").getJSONObject("result").getJSONArray("list").getJSONObject(0).getIntValue("is_bind"));
        tapRow(sns, "QQ");
        waitFor("QQ unlinked", 10_000, () -> shows(row(sns, "QQ"), "未绑定"));
        assertEquals(0, me().call("/sns/list.json").getJSONObject("result").getJSONArray("list").getJSONObject(0).getIntValue("is_bind"));
    }

    @Test
    public void logoutAfterConfirmingShowsTheGuide() throws Exception {
        MainContainerActivity screen = openSettings();
        screen.findViewById(R.id.btn_logout).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗？", shadowOf(ask).getMessage().toString());
        // Confirming starts the guide screen, finishes the main screen and leaves the account
        // logged out.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(waitForStart(screen, LoginGuideActivity.class));
        assertTrue(screen.isFinishing());
        assertFalse(Common.GetSingletonsInstance().getAccount().IsLogin());
    }

    @Test
    public void signingInOnAnotherDeviceLogsOutWithItsToast() throws Exception {
        MainContainerActivity screen = signInAndOpenMain();
        // another phone with this one's identity
        OtherDevice.signedInAs(null).call("/auth/anonymous.json", "uuid", MyApplication.getUUIDStr());

        ((PullToRefreshListView) screen.findViewById(R.id.listview)).setRefreshing();
        // Refreshing the list sends a request after the other device signed in. The expected
        // outcome is the guide screen, the takeover toast and a logged-out account.
        assertNotNull(waitForStart(screen, LoginGuideActivity.class));
        assertEquals("你的喂喂账号已在另一台设备登录，当前设备已注销。请注意账号安全", ShadowToast.getTextOfLatestToast());
        assertFalse(Common.GetSingletonsInstance().getAccount().IsLogin());
    }
}
