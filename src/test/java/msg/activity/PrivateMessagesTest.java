/*
 * Drives the signed-in app under Robolectric through private messaging with other devices that
 * talk to the server directly, checking both the screens and what each device is told. Other
 * devices start sessions and send with say, while the app's screens are opened the way a user
 * reaches them: the conversation list from the notifications, a chat from a profile. news reads a
 * device's polling list, and status reads the indicator beside a sent row, so tests wait on these
 * until a send, receipt, failure or deletion shows. Offline cases fake a connected mobile network
 * behind an unreachable HTTP proxy and restore both in finally.
 */
package msg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.ArrayList;

import me.data.Common;
import me.weiwei.AppTest;
import me.weiwei.OtherDevice;
import me.weiwei.R;
import me.weiwei.activity.MainContainerActivity;
import me.weiwei.activity.NotificationActivity;
import me.weiwei.person.PersonActivity;

import msg.DBServer;
import msg.Engine;
import msg.view.EmotionGrid;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import util.misc.ActionManager;

/** Private messages: the conversation list, chats, sending, receiving, read receipts, delete and resend. */
public class PrivateMessagesTest extends AppTest {

    @Test
    public void notificationsOpenTheConversationListWhichShowsSessionsAndDeletesOne() throws Exception {
        signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        PrivateMsgMainActivity list = openConversationList();

        // Bob's text starts a session with this account, which the open list should pick up.
        say(bob, myId(), "早上好");
        waitFor("Bob's conversation", 10_000, () -> row(list, "Bob") != null);
        View bobRow = row(list, "Bob");
        assertTrue(shows(bobRow, "早上好"));
        // The row also shows a time for the session.
        assertTrue(((TextView) bobRow.findViewById(R.id.cell_session_time)).getText().length() > 0);

        // A long press must not open the chat, only the delete dialog.
        longPressRow(list, "Bob");
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除会话?", shadowOf(ask).getTitle().toString());
        // Confirming removes the session's row.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the conversation gone", 10_000, () -> row(list, "Bob") == null);
    }

    @Test
    public void theConversationListKeepsItsRowsAsChatsStartAndShowsEachSessionsOwnLastMessage() throws Exception {
        signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        OtherDevice carol = new OtherDevice("Carol", 2, secondOfDayIn(5));
        PrivateMsgMainActivity list = openConversationList();
        say(bob, myId(), "早上好");
        waitFor("Bob's conversation", 10_000, () -> row(list, "早上好") != null);

        // a chat opened on Bob's profile joins the session the list shows
        chatFromProfile(bob);
        // The list still shows the same row after the chat joined that session.
        assertTrue(row(list, "早上好") != null);

        // Carol's voice message heads the list, in a row that showed Bob's text before
        long session = carol.call("/message/start_session.json", "user_id_list", myId() + "," + carol.personId)
                .getJSONObject("result").getLongValue("sessionId");
        // Carol's type 7 message carries only an audio id and a length in seconds, so her row has
        // no text of its own.
        carol.call("/message/send.json", "session_id", String.valueOf(session), "type", "7", "content", "{\"audio_id\":\"1\",\"length\":2}");
        // shownRow checks the rows as laid out, so a reused row still showing Bob's text would be
        // caught.
        waitFor("Carol's conversation on screen", 10_000, () -> shownRow(list, "Carol") != null);
        assertFalse(shows(shownRow(list, "Carol"), "早上好"));

        // a new conversation started by person ids
        ArrayList<Long> to = new ArrayList<Long>();
        to.add(carol.personId);
        // Starts a conversation with the listed person ids and sends the text as a type 1 message.
        Engine.newMessage(to, 1, "新话题");
        // The text sits in the D field of the first element of the content array of Carol's newest
        // polled item.
        waitFor("the new conversation delivered", 10_000, () -> news(carol).size() > 0
                && "新话题".equals(news(carol).getJSONObject(news(carol).size() - 1).getJSONArray("content").getJSONObject(0).getString("D")));
        waitFor("its row", 10_000, () -> row(list, "新话题") != null);
    }

    @Test
    public void sendMessageOnAProfileAndThePrivateMessageActionOpenAChat() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        SessionActivity chat = chatFromProfile(bob);
        // The chat's title bar shows the person's name.
        assertEquals("Bob", title(chat));
        long session = bob.call("/message/start_session.json", "user_id_list", bob.personId + "," + myId())
                .getJSONObject("result").getLongValue("sessionId");
        // Bob starting a session between the same two people gets the chat's session back.
        assertEquals(session, sessionOf(chat));

        OtherDevice carol = new OtherDevice("Carol", 2, secondOfDayIn(5));
        // The action string names the person's id, name and picture; doAction opens a chat with
        // that person from main.
        ActionManager.doAction(main, "jumpInApp|private_msg|" + carol.personId + "|Carol|http://127.0.0.1/carol.png");
        assertEquals("Carol", title(open(SessionActivity.class, waitForStart(main, SessionActivity.class))));
    }

    @Test
    public void sendsTextWithAnEmojiAndHiShowingThemSendingThenDelivered() throws Exception {
        signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        SessionActivity chat = chatFromProfile(bob);
        // one input pad
        assertEquals(1, ((ViewGroup) chat.findViewById(R.id.input)).getChildCount());

        EditText input = (EditText) chat.findViewById(R.id.input_bg);
        input.setText("你好");
        // Puts the cursor after both characters so the emoji are appended at the end.
        input.setSelection(2);
        chat.findViewById(R.id.input_pad_msg).performClick();
        ViewGroup pages = (ViewGroup) chat.findViewById(R.id.emotion_panel_switch);
        waitFor("the emoji pages", 10_000, () -> pages.getChildCount() > 0);
        EmotionGrid emoji = (EmotionGrid) pages.getChildAt(0);
        // Cell 2 of the first page inserts ☺ at the cursor, here twice.
        emoji.performItemClick(null, 2, 0);
        emoji.performItemClick(null, 2, 0);
        assertEquals("你好☺☺", input.getText().toString());
        // the page's last cell deletes, with or without an input method attached
        emoji.performItemClick(null, emoji.getAdapter().getCount() - 1, 0);
        assertEquals("你好☺", input.getText().toString());

        // while the server is busy the message shows as sending
        synchronized (server) {
            chat.findViewById(R.id.input_send).performClick();
            waitFor("the text sending", 10_000, () -> row(chat, "你好☺") != null && "sending".equals(status(row(chat, "你好☺"))));
        }
        // Once the block ends the server answers, after which the row reads delivered.
        waitFor("the text delivered", 10_000, () -> "送达".equals(status(row(chat, "你好☺"))));
        // Sending clears the input box.
        assertEquals("", input.getText().toString());
        JSONObject text = news(bob).getJSONObject(0);
        // The text reaches Bob in the D field of the content array's first element.
        assertEquals("你好☺", text.getJSONArray("content").getJSONObject(0).getString("D"));

        chat.findViewById(R.id.input_pad_other).performClick();
        // The popup's hi entry sends a fixed "Hi~" message, which Bob gets as type 2.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.send_hi).performClick();
        waitFor("the hi delivered", 10_000, () -> row(chat, "Hi~") != null && "送达".equals(status(row(chat, "Hi~"))));
        assertEquals(2, news(bob).getJSONObject(1).getIntValue("type"));
    }

    @Test
    public void theEmojiPagesAreLaidOutAgainWhenTheScreenTurns() throws Exception {
        signInAndOpenMain();
        PersonActivity profile = profile(new OtherDevice("Bob", 1, secondOfDayIn(5)));
        profile.findViewById(R.id.tv_send_msg).performClick();
        // Built through a controller so the test can change the configuration and tear the screen
        // down itself.
        ActivityController<SessionActivity> screen = Robolectric.buildActivity(SessionActivity.class,
                waitForStart(profile, SessionActivity.class)).setup();
        try {
            SessionActivity chat = screen.get();
            chat.findViewById(R.id.input_pad_msg).performClick();
            ViewGroup pages = (ViewGroup) chat.findViewById(R.id.emotion_panel_switch);
            waitFor("the emoji pages", 10_000, () -> pages.getChildCount() > 0);
            // Switches to the emoji tab before counting a page's cells.
            chat.findViewById(R.id.button_emotion_emoji).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Cells per page in portrait, compared after the turn.
            int cells = ((EmotionGrid) pages.getChildAt(0)).getAdapter().getCount();

            // Adds the landscape qualifier; configurationChange then delivers it to the chat.
            RuntimeEnvironment.setQualifiers("+land");
            screen.configurationChange();
            // the panel is lower on a turned screen, and so are the emoji pages
            waitFor("the emoji pages laid out for the turned screen", 10_000, () -> pages.getChildCount() > 0
                    && ((EmotionGrid) pages.getChildAt(0)).getAdapter().getCount() < cells);
        } finally {
            // Ends the controller's lifecycle whether or not the waits succeed.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void receivesWhileOpenStoresAcknowledgesAndKeepsReceivingInTheListAfterAChat() throws Exception {
        signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        // A second device signed in with this account's token sees what is queued for the account.
        OtherDevice myOtherPhone = OtherDevice.signedInAs(Common.GetSingletonsInstance().getAccount().getAuthToken());
        long early = say(bob, myId(), "在吗");
        // Marks the early message read from the other phone before the list opens.
        myOtherPhone.call("/message/read.json", "message_id", String.valueOf(early));
        PrivateMsgMainActivity list = openConversationList();
        waitFor("Bob's conversation", 10_000, () -> row(list, "在吗") != null);

        tapRow(list, "Bob");
        ActivityController<SessionActivity> chatScreen = Robolectric.buildActivity(SessionActivity.class,
                waitForStart(list, SessionActivity.class)).setup();
        SessionActivity chat = chatScreen.get();
        // stored: the chat reads it from the message database, read as the server said
        waitFor("the stored message", 10_000, () -> row(chat, "在吗") != null);
        // Status 3 is the read state, as the server recorded it.
        assertEquals(3, DBServer.getMessage(early).status);
        say(bob, myId(), "你好吗");
        waitFor("the new message in the chat", 10_000, () -> row(chat, "你好吗") != null);
        // a type 16 message is the account's own, as stored so as shown
        long own = bob.call("/message/send.json", "session_id", String.valueOf(sessionOf(chat)), "type", "16",
                "content", "[{\"C\":5,\"D\":\"我来说\"}]").getJSONObject("result").getLongValue("message_id");
        waitFor("the type 16 message in the chat", 10_000, () -> row(chat, "我来说") != null);
        // The stored sender is this account, not Bob.
        assertEquals(myId(), DBServer.getMessage(own).person_id);
        // acknowledged: nothing is left for this account's devices
        waitFor("the acknowledgement", 10_000, () -> news(myOtherPhone).size() == 0);

        // back to the list, which goes on receiving
        chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back was sent first; the chat screen is then paused, stopped and destroyed, leaving the
        // list as the open screen.
        chatScreen.pause().stop().destroy();
        say(bob, myId(), "人呢");
        // The list keeps receiving after the chat is gone.
        waitFor("the next message in the list", 10_000, () -> row(list, "人呢") != null);
    }

    @Test
    public void readReceiptsGoBothWays() throws Exception {
        signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        SessionActivity chat = chatFromProfile(bob);
        ((EditText) chat.findViewById(R.id.input_bg)).setText("hello");
        chat.findViewById(R.id.input_send).performClick();
        waitFor("delivered", 10_000, () -> row(chat, "hello") != null && "送达".equals(status(row(chat, "hello"))));

        // Bob reads the message by the id his polling gave.
        bob.call("/message/read.json", "message_id", news(bob).getJSONObject(0).getString("id"));
        // The read status replaces delivered beside the row.
        waitFor("read by Bob", 10_000, () -> "已读".equals(status(row(chat, "hello"))));

        long answer = say(bob, myId(), "hi back");
        waitFor("Bob's answer shown", 10_000, () -> row(chat, "hi back") != null);
        // reads are sent in batches a second after showing
        waitFor("Bob told of the read", 10_000, () -> {
            // Each poll advances the main looper one second so the batched read goes out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            JSONArray news = news(bob);
            // Bob's newest item must be the change of his answer to status 3.
            return news.size() > 0 && news.getJSONObject(news.size() - 1).getLongValue("message_id") == answer
                    && news.getJSONObject(news.size() - 1).getIntValue("change_status_to") == 3;
        });
    }

    @Test
    public void aMessageThatFailedOfflineIsResentAndDeletingTheLastOneLeavesTheListShowingThePreviousOne() throws Exception {
        signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        PrivateMsgMainActivity list = openConversationList();
        // The profile is loaded while online; only the chat is opened offline.
        PersonActivity profile = profile(bob);
        SessionActivity chat;
        // offline: the chat cannot start its session on the server, and sending fails
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Plain HTTP goes through a proxy at port 1 of the local host, so requests fail while the
        // network still reports connected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        try {
            chat = chatFrom(profile);
            ((EditText) chat.findViewById(R.id.input_bg)).setText("one");
            chat.findViewById(R.id.input_send).performClick();
            // Without a session on the server the send ends failed.
            waitFor("the send failed", 10_000, () -> row(chat, "one") != null && "failed".equals(status(row(chat, "one"))));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            shadowOf(network).setActiveNetworkInfo(online);
        }
        longPressRow(chat, "one");
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The row's menu has resend as its second item.
        assertEquals("重发", menu.getItems()[1].toString());
        menu.clickOnItem(1);
        // Resending online delivers the text.
        waitFor("resent and delivered", 10_000, () -> "送达".equals(status(row(chat, "one"))));
        assertEquals("one", news(bob).getJSONObject(0).getJSONArray("content").getJSONObject(0).getString("D"));

        ((EditText) chat.findViewById(R.id.input_bg)).setText("two");
        chat.findViewById(R.id.input_send).performClick();
        // The list follows the chat's last message.
        waitFor("two delivered and in the list", 10_000, () -> row(list, "two") != null && "送达".equals(status(row(chat, "two"))));
        longPressRow(chat, "two");
        // The first menu item deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // With two gone, the list's row falls back to one, the previous message.
        waitFor("two deleted", 10_000, () -> row(chat, "two") == null && row(list, "one") != null);
        assertNull(row(list, "two"));
    }

    // ---------------------------------------------------------------- helpers


    /** from writes text to person to through the server; returns the message id. */
    static long say(OtherDevice from, long to, String text) throws Exception {
        // Starts a session for both ids; the server returns its id, the same one when the two
        // already share a session.
        long session = from.call("/message/start_session.json", "user_id_list", to + "," + from.personId)
                .getJSONObject("result").getLongValue("sessionId");
        // Type 1 sends the text as given.
        return from.call("/message/send.json", "session_id", String.valueOf(session), "type", "1", "content", text)
                .getJSONObject("result").getLongValue("message_id");
    }

    /** What someone's device has been told so far (every item, acknowledged or not). */
    static JSONArray news(OtherDevice device) throws Exception {
        // Tests compare the list's size and its last element to see what arrived most recently.
        return device.call("/message/polling.json").getJSONObject("result").getJSONArray("list");
    }

    /** The conversation list as the user opens it: from the notifications' navigation bar. */
    PrivateMsgMainActivity openConversationList() throws Exception {
        // The notifications screen is opened without an intent; its right navigation button starts
        // the list.
        NotificationActivity notifications = open(NotificationActivity.class, null);
        notifications.findViewById(R.id.right_layout).performClick();
        return open(PrivateMsgMainActivity.class, waitForStart(notifications, PrivateMsgMainActivity.class));
    }

    /** The chat as the user opens it: "send message" on the person's profile; ready once it has its server session. */
    SessionActivity chatFromProfile(OtherDevice person) throws Exception {
        SessionActivity chat = chatFrom(profile(person));
        waitFor("the chat's session on the server", 10_000, () -> sessionOf(chat) > 0);
        return chat;
    }

    static long sessionOf(SessionActivity chat) {
        // Maps the chat intent's session_id extra, 0 when missing, to the server's session through
        // Engine; callers treat only values above 0 as a session.
        return Engine.getSessionID(chat.getIntent().getLongExtra("session_id", 0));
    }

    PersonActivity profile(OtherDevice person) throws Exception {
        // Opens the profile for the person's id; it counts as loaded once the name shows.
        PersonActivity profile = open(PersonActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class)
                .putExtra("person_id", person.personId));
        waitFor("the profile", 10_000, () -> ((TextView) profile.findViewById(R.id.tv_name)).getText().length() > 0);
        return profile;
    }

    SessionActivity chatFrom(PersonActivity profile) throws Exception {
        // The send-message button starts the chat, which is then opened from the intent the
        // profile started.
        profile.findViewById(R.id.tv_send_msg).performClick();
        return open(SessionActivity.class, waitForStart(profile, SessionActivity.class));
    }

    static String title(android.app.Activity screen) {
        // Reads the title text inside the navigation bar, trimmed.
        return ((TextView) screen.findViewById(R.id.navi_bar).findViewById(R.id.view312)).getText().toString().trim();
    }

    /** The status beside a sent message: "sending", "failed", or its text; null while its row is not shown (the list is being laid out again). */
    static String status(View row) {
        if (row == null) {
            return null;
        }
        // Only the first child of the status container counts.
        View shown = ((ViewGroup) row.findViewById(R.id.message_status)).getChildAt(0);
        // A ProgressBar means sending, a TextView gives its text, such as delivered or read, and
        // anything else, including an empty container, reads as failed.
        return shown instanceof ProgressBar ? "sending" : shown instanceof TextView ? ((TextView) shown).getText().toString() : "failed";
    }

    /** The row on screen (as the list laid it out) that shows text, or null. */
    static View shownRow(android.app.Activity screen, String text) {
        ListView list = list(screen);
        // Searches from the top and returns the first match.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Holds a finger on the row that shows text, then lifts it. */
    static void longPressRow(android.app.Activity screen, String text) {
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, text)) {
                // Touches the row's centre in the list's coordinates.
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                // Holding for one second of looper time makes the press long.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no row on screen shows the text.
        throw new AssertionError("no row shows " + text);
    }
}
