/*
 * Tests the app's notification screens with Robolectric, against a server that other simulated
 * people reach through OtherDevice calls. The first test follows one friend request all the way: a
 * second person sends it, it appears on the main screen's badge, then as a row in the notification
 * list, which opens the asker's profile, and its agree button makes a round trip to the server.
 * That test ends by feeding the row's cell odd data to check how it recycles views and shows
 * icons. The other tests cover the in-app web page's link handling, the actions its script
 * interface accepts, a navigation bar built over an existing one, and a dialog screen whose button
 * carries an action.
 */
package me.weiwei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import me.data.Common;
import me.data.view.NavigationBar;
import me.weiwei.AppTest;
import me.weiwei.OtherDevice;
import me.weiwei.R;
import me.weiwei.call.CallApplyActivity;
import me.weiwei.cell.SuperNotiCell;
import me.weiwei.person.DoJSAction;
import me.weiwei.person.InnerWebActivity;
import me.weiwei.person.PersonActivity;

import msg.activity.SessionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The unread badge, the notification list, its rows' and buttons' actions. */
public class NotificationsTest extends AppTest {

    @Test
    public void badgeCountsAFriendRequestWhoseRowOpensTheAskerAndWhoseButtonAgrees() throws Exception {
        MainContainerActivity screen = signInAndOpenMain();
        // The signed-in account's person id is the target of Nora's request and, later, of the
        // relation query made from her side.
        long me = Common.GetSingletonsInstance().getAccount().getPersonID();
        OtherDevice nora = new OtherDevice("Nora", 1, secondOfDayIn(5));
        nora.call("/person/friendRequest.json", "person_id", String.valueOf(me));

        // the counts in the next reply (here the home list's) reach the badge
        ((PullToRefreshListView) screen.findViewById(R.id.listview)).setRefreshing();
        // Pulling the home list to refresh is what brings a reply, and with it the counts. Without
        // it the badge would wait for some other request.
        waitFor("the badge", 15_000, () -> shows(screen.findViewById(R.id.right_layout), "1"));
        screen.findViewById(R.id.right_layout).performClick();
        // The badge click starts NotificationActivity through an intent. waitForStart captures
        // that intent and open builds the activity from it.
        NotificationActivity notices = open(NotificationActivity.class, waitForStart(screen, NotificationActivity.class));
        waitFor("Nora's request", 10_000, () -> row(notices, "Nora") != null);
        // The row view is looked up once and used below. The later checks rely on the list keeping
        // this same view for Nora's notification.
        View row = row(notices, "Nora");
        assertTrue(shows(row, "请求加你为好友"));
        // The time text is only checked for being non-empty, because its value depends on the
        // moment the request was sent.
        assertFalse(((TextView) row.findViewById(R.id.text_time)).getText().toString().isEmpty());
        assertEquals("同意", ((TextView) row.findViewById(R.id.btn0)).getText().toString());
        assertEquals("拒绝", ((TextView) row.findViewById(R.id.btn1)).getText().toString());
        // listed, so no longer unread
        waitFor("the badge cleared", 10_000, () -> !shows(screen.findViewById(R.id.right_layout), "1"));

        // the row opens Nora's profile
        tapRow(notices, "Nora");
        // Tapping the row must start PersonActivity with Nora's id as "person_id". The default of
        // 0 makes a missing extra fail the check.
        assertEquals(nora.personId, waitForStart(notices, PersonActivity.class).getLongExtra("person_id", 0));

        // agreeing: a spinner, then the server's answer in the row
        row.findViewById(R.id.btn0).performClick();
        // These two checks run right after the click, before any server reply. They catch the
        // in-between state: the spinner is shown and the button is hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress0).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btn0).getVisibility());
        waitFor("the answer", 10_000, () -> shows(row(notices, "Nora"), "已同意"));
        // The relation is read from Nora's side, so it proves that the server recorded the
        // agreement and not only that the row changed.
        assertEquals(1, nora.call("/person/info.json", "person_id", String.valueOf(me)).getJSONObject("result").getIntValue("relation"));

        // a row reused for it after a row without title and content still shows them
        SuperNotiCell cell = (SuperNotiCell) row.getTag();
        // This puts the cell into the state that a notification with only an id leaves behind.
        // getView below passes this row as its convertView, so the cell must show the title and
        // content again.
        cell.SetData(0, JSON.parse("{\"id\":\"x\"}"), 0);
        // The position skips any header views, so it addresses the first data item, Nora's
        // notification.
        int at = list(notices).getHeaderViewsCount();
        View reused = list(notices).getAdapter().getView(at, row, list(notices));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.text_title).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.text_content).getVisibility());

        // content with an icon named without an extension shows the icon
        cell.SetData(0, JSON.parse("{\"content\":[{\"C\":6,\"D\":\"arrow_right\"},{\"C\":5,\"D\":\"看\"}]}"), 0);
        CharSequence content = ((TextView) reused.findViewById(R.id.text_content)).getText();
        assertEquals(1, ((Spanned) content).getSpans(0, content.length(), ImageSpan.class).length);
    }

    @Test
    public void aWebPageFollowsLinksOfItsOwnSiteAndOpensOtherSitesInTheBrowser() throws Exception {
        signInAndOpenMain();
        InnerWebActivity page = open(InnerWebActivity.class, new Intent()
                .putExtra("url", "http://app.example/event").putExtra("logo", ""));
        WebView web = (WebView) page.findViewById(R.id.webview);
        // what the web view asks when the page follows a link
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/more");
        assertEquals("http://app.example/more", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page");
        // The link to another site leaves the last loaded URL unchanged. Instead the page starts
        // an ACTION_VIEW intent for it, which is checked below.
        assertEquals("http://app.example/more", shadowOf(web).getLastLoadedUrl());
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page", browser.getDataString());
    }

    @Test
    public void theBarsTextButtonAndTitlePictureShowWhenSetAfterTheBarIsBuilt() throws Exception {
        signInAndOpenMain();
        NotificationActivity notices = open(NotificationActivity.class, null);
        View navi = notices.findViewById(R.id.navi_bar);
        // built again over the screen's bar, which hides its right side and title
        NavigationBar bar = new NavigationBar(notices, navi);
        bar.setRigntButtonString(R.string.confirm);
        // The text setter must undo the hiding done when the bar was built: both the right layout
        // and its text view become visible again.
        assertEquals(View.VISIBLE, navi.findViewById(R.id.right_layout).getVisibility());
        assertEquals(View.VISIBLE, navi.findViewById(R.id.view145).getVisibility());
        // the screen's own right picture gives way to the text
        assertEquals(View.GONE, navi.findViewById(R.id.view346).getVisibility());
        // Setting a center picture shows the title layout again, which building the bar had
        // hidden.
        bar.setCenterResource(R.drawable.global_nav_back_btn);
        assertEquals(View.VISIBLE, navi.findViewById(R.id.title_layout).getVisibility());
    }

    @Test
    public void actionsOfAWebPageAndOfItsDialogOpenTheirScreens() throws Exception {
        signInAndOpenMain();
        OtherDevice wendy = new OtherDevice("Wendy", 2, secondOfDayIn(5));
        InnerWebActivity page = open(InnerWebActivity.class, new Intent()
                .putExtra("url", "http://app.example/event").putExtra("logo", "http://app.example/wendy.png"));
        // what the page's script calls
        DoJSAction js = (DoJSAction) shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("maiquan");

        // "jumpInApp|person|<id>" opens that person's profile with the id as "person_id".
        js.doAction("jumpInApp|person|" + wendy.personId);
        assertEquals(wendy.personId, waitForStart(page, PersonActivity.class).getLongExtra("person_id", 0));
        js.doAction("jumpInApp|private_msg|" + wendy.personId + "|Wendy");
        SessionActivity chat = open(SessionActivity.class, waitForStart(page, SessionActivity.class));
        // The chat receives the name with a trailing space, exactly as asserted.
        assertEquals("Wendy ", chat.getIntent().getStringExtra("name"));
        // and back out of the chat
        chat.findViewById(R.id.left_layout).performClick();
        js.doAction("fullWapInApp|open|http://app.example/more");
        // "fullWapInApp|open|<url>" opens another InnerWebActivity on that URL.
        assertEquals("http://app.example/more", waitForStart(page, InnerWebActivity.class).getStringExtra("url"));
        js.doAction("openBrowser|http://app.example/download");
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://app.example/download", browser.getDataString());
        js.doAction("mqApi|toast|明天见");
        assertEquals("明天见", ShadowToast.getTextOfLatestToast());

        // The group action opens CallApplyActivity. The wait then holds until its list shows the
        // empty-state text, which means the group was loaded.
        js.doAction("mqApi|gotoNotificationGroup|call_apply");
        CallApplyActivity group = open(CallApplyActivity.class, waitForStart(page, CallApplyActivity.class));
        waitFor("the group's list", 10_000, () -> row(group, "还没有新的消息") != null);

        String dialog = "{\"title\":\"活动\",\"content\":[{\"C\":5,\"D\":\"认识一下 Wendy\"}],"
                + "\"btns\":[{\"name\":\"去看看\",\"action\":\"jumpInApp|person|" + wendy.personId + "\"}]}";
        // The dialog JSON travels Base64-encoded inside the action. NO_WRAP keeps line breaks out
        // of the pipe-separated string.
        js.doAction("mqApi|dialog|" + Base64.encodeToString(dialog.getBytes("UTF-8"), Base64.NO_WRAP));
        SystemDialogActivity box = open(SystemDialogActivity.class, waitForStart(page, SystemDialogActivity.class));
        assertEquals("活动", ((TextView) box.findViewById(R.id.text_title)).getText().toString());
        assertEquals("认识一下 Wendy", ((TextView) box.findViewById(R.id.text_content)).getText().toString());
        box.findViewById(R.id.btn0).performClick();
        // The dialog's button runs its own action (opening Wendy's profile) and also finishes the
        // dialog, which the next line checks.
        assertEquals(wendy.personId, waitForStart(box, PersonActivity.class).getLongExtra("person_id", 0));
        assertTrue(box.isFinishing());
    }
}
