/*
 * Tests the wake-up call features across the app, the server and the pjsua class: the room at
 * another person's alarm (countdown, caller pictures, call button, leaving it), the owner's choice
 * among waiting callers, the incoming call screens, and call requests that must be agreed and can
 * be used once. Other people act through OtherDevice calls to the same server. Alarm times come
 * from the server's clock: ringIn first waits until the app's clock matches it. untilTheAlarm
 * waits until the ring has passed and advances the main looper, so the room's timers catch up.
 */
package me.weiwei.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.Calendar;

import me.data.view.TimerView;
import me.data.view.WaveView;
import me.weiwei.AppTest;
import me.weiwei.OtherDevice;
import me.weiwei.R;
import me.weiwei.activity.MainContainerActivity;
import me.weiwei.person.PersonActivity;
import me.weiwei.voip.CallInActivity;
import me.weiwei.voip.CallOutActivity;

import org.junit.Before;
import org.junit.Test;
import org.pjsip.pjsua.pjsua;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import util.misc.ActionManager;
import util.misc.AlarmUtils;
import util.misc.Calibrator;

import standin.Calls;

/** The call room at another person's alarm, the owner's choice of a caller, call requests. */
public class CallsTest extends AppTest {

    @Before
    public void shortPollsAndSound() {
        // Shortens Calls.pollHoldMs to 1 000 ms, so the 10 s waits below leave room for several
        // polls.
        Calls.pollHoldMs = 1_000;
        // Every sound reports a 10 000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    }

    @Test
    public void theRoomCountsDownShowsTheCallersAndDialsTheOwnerOnceWhenChosen() throws Exception {
        MainContainerActivity main = signedInToTheCallService();
        // The ring is 6 s ahead on the server's clock, so the room opens before the alarm and
        // reaches it within the test.
        long ring = ringIn(6);
        OtherDevice olga = new OtherDevice("Olga", 2, secondOfDay(ring));
        // The room's key, laid out as name/value pairs for call(): the owner's get-up alarm and
        // the ring time in whole seconds.
        String[] room = {"alarm_id", String.valueOf(getupAlarm(olga)), "ts", String.valueOf(ring / 1000)};
        CallOtherActivity screen = enterRoom(olga);
        waitFor("the countdown", 10_000, () -> shows(screen.findViewById(R.id.tv_notice), "Olga的闹钟还没响，到点再叫Ta"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_count_down).getVisibility());
        OtherDevice carl = new OtherDevice("Carl", 1, 8 * 3600);
        carl.call("/alarmCall/join.json", room);
        waitFor("Carl's picture", 10_000, () -> screen.findViewById(R.id.layout_6).getVisibility() == View.VISIBLE);
        // the home list counts who waits to call her
        ((PullToRefreshListView) main.findViewById(R.id.listview)).setRefreshing();
        // The home list row counts two waiting callers: me and Carl.
        waitFor("the count in the home list", 10_000, () -> row(main, "Olga") != null && shows(row(main, "Olga"), "等待叫她2人"));

        untilTheAlarm(ring);
        assertTrue(shows(screen.findViewById(R.id.tv_notice), "Olga的闹钟响了，快按呼叫叫Ta起床"));
        screen.findViewById(R.id.btn_call).performClick();
        // Calls.inCallSet checks on the server that my press put me among the callers.
        waitFor("me in the call set", 10_000, () -> Calls.inCallSet(server, getupAlarm(olga), ring / 1000, myId()));
        olga.call("/alarmCall/choose.json", room[0], room[1], room[2], room[3], "person_id", String.valueOf(myId()));
        // Being chosen makes the room start CallOutActivity, with Olga's user name as the VoIP
        // target.
        Intent dial = waitForStart(screen, CallOutActivity.class);
        assertEquals(userName(olga), dial.getStringExtra("VoIPInput"));
        // later news of the room dials no more
        carl.call("/alarmCall/leave.json", room);
        // After Carl leaves, the room gets 2 s to react. No further screen may start, so the owner
        // is dialled only once.
        settle(2_000);
        assertNull(shadowOf(screen).getNextStartedActivity());

        open(CallOutActivity.class, dial);
        // The server must record a call to Olga of type 1.
        waitFor("the alarm call to Olga", 10_000, () -> latestCall() != null && latestCall().getLongValue("callee") == olga.personId
                && latestCall().getIntValue("type") == 1);
    }

    @Test
    public void theRoomSaysWhenTheOwnerChoseSomeoneElseAndLeavingItTakesMeOut() throws Exception {
        signInAndOpenMain();
        long ring = ringIn(6);
        OtherDevice pam = new OtherDevice("Pam", 2, secondOfDay(ring));
        String[] room = {"alarm_id", String.valueOf(getupAlarm(pam)), "ts", String.valueOf(ring / 1000)};
        CallOtherActivity screen = enterRoom(pam);
        OtherDevice carl = new OtherDevice("Carl", 1, 8 * 3600);
        carl.call("/alarmCall/join.json", room);
        untilTheAlarm(ring);
        screen.findViewById(R.id.btn_call).performClick();
        // Pam picks Carl instead, and my room must say so and disable the call button.
        pam.call("/alarmCall/choose.json", room[0], room[1], room[2], room[3], "person_id", String.valueOf(carl.personId));
        waitFor("the choice of another", 10_000, () -> shows(screen.findViewById(R.id.tv_notice), "Pam选了别人叫Ta起床"));
        assertFalse(screen.findViewById(R.id.btn_call).isEnabled());

        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
        // Robolectric does not run the lifecycle after finish. These calls run the screen's pause,
        // stop and destroy code, which takes me out of the room.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(screen);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
        // Checked from Pam's side: polling the room must no longer mention my id.
        waitFor("me out of the room", 10_000, () -> !pam.call("/alarmCall/polling.json", room).toJSONString().contains(String.valueOf(myId())));
    }

    @Test
    public void theRoomsCountUpAndWaveKeepOneBeatWhenStartedAgain() throws Exception {
        signInAndOpenMain();
        // Ida's alarm is 120 s away, so the room stays in its before-the-ring state for the whole
        // test.
        CallOtherActivity screen = enterRoom(new OtherDevice("Ida", 2, secondOfDayIn(120)));
        TimerView timer = (TimerView) screen.findViewById(R.id.tv_count_up);
        timer.start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        timer.stop();
        // Restarting after a stop must leave one ticking loop. After 1 100 ms the count shows one
        // second; a second loop would count further.
        timer.start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(" 1秒", timer.getText().toString());

        // a ring each second, however often the wave is shown; gone, it stops and drops its rings
        WaveView wave = (WaveView) screen.findViewById(R.id.wave);
        wave.setVisibility(View.VISIBLE);
        wave.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        wave.setVisibility(View.VISIBLE);
        wave.setVisibility(View.INVISIBLE);
        wave.setVisibility(View.VISIBLE);
        // hidden but still beating, so that only the count below draws (and ages) the rings
        wave.setVisibility(View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int[] rings = {0};
        // A Canvas that only counts drawCircle calls, so every ring the wave draws is counted.
        wave.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                rings[0]++;
            }
        });
        // After the show/hide changes and one second of beating, exactly one ring is drawn.
        assertEquals(1, rings[0]);
    }

    @Test
    public void theOwnerChoosesAWaitingCallerWhoseCallIsThenAnsweredByItself() throws Exception {
        MainContainerActivity main = signedInToTheCallService();
        // The ring was a minute ago on the server's clock, so the alarm has already rung when the
        // choice opens.
        long ring = server.now() - 60_000;
        me().call("/person/reg_step2.json", "name", "Zoe", "gender", "2", "birthday", "631152000");
        // The registration step creates the get-up alarm at the ring's second of day and returns
        // its id.
        long alarm = me().call("/person/reg_step3.json", "getup", String.valueOf(secondOfDay(ring)), "sleep", "0")
                .getJSONObject("result").getLongValue("getup");
        // The same alarm is also set on the device, as the app does for its own alarms.
        AlarmUtils.setNewAlarm(alarm, secondOfDay(ring), 127, "起床");
        String[] room = {"alarm_id", String.valueOf(alarm), "ts", String.valueOf(ring / 1000)};
        OtherDevice carl = new OtherDevice("Carl", 1, 8 * 3600), dora = new OtherDevice("Dora", 2, 8 * 3600);
        carl.call("/alarmCall/join.json", room);
        dora.call("/alarmCall/join.json", room);

        // the swiped alarm brings the main screen back with its id
        MainContainerActivity rung = open(MainContainerActivity.class, new Intent(app(), MainContainerActivity.class)
                .putExtra("choose", true).putExtra("alarm_id", alarm));
        SelectPersonActivity select = open(SelectPersonActivity.class, waitForStart(rung, SelectPersonActivity.class));
        ListView list = (ListView) select.findViewById(R.id.listview);
        // Both callers appear in a single cell, which is why Carl's name is found in the same
        // view.
        waitFor("the callers", 10_000, () -> list.getAdapter().getCount() == 1 && shows(list.getAdapter().getView(0, null, list), "Dora"));
        View cell = list.getAdapter().getView(0, null, list);
        assertTrue(shows(cell, "Carl"));
        ((View) textView(cell, "Dora").getParent()).performClick();
        // The choice appears in Dora's poll under result.result.choosed once the server has it.
        waitFor("Dora's room sees the choice", 10_000, () -> dora.call("/alarmCall/polling.json", room).getJSONObject("result")
                .getJSONObject("result").getJSONObject("choosed") != null);
        assertEquals(dora.personId, dora.call("/alarmCall/polling.json", room).getJSONObject("result").getJSONObject("result")
                .getJSONObject("choosed").getLongValue("person_id"));

        // An incoming call from Dora's user name. Because Dora was chosen, it must be answered
        // without a tap.
        pjsua.ringIn(pjsua.callerData(userName(dora)));
        CallInActivity in = open(CallInActivity.class, waitForStart(main, CallInActivity.class));
        waitFor("the call answered", 10_000, () -> pjsua.getCallState(pjsua.getLastCallId()) == pjsua.STATE_CONFIRMED
                && in.findViewById(R.id.chronometer) != null);
        assertTrue(shows(in.findViewById(R.id.layout_callin_name), "Dora"));
        waitFor("the choice closed", 10_000, select::isFinishing);
    }

    @Test
    public void refusingTheIncomingCallPromptLeavesTheNextCallToBeAnsweredByHand() throws Exception {
        MainContainerActivity main = signedInToTheCallService();
        OtherDevice vic = new OtherDevice("Vic", 1, 8 * 3600);
        int first = pjsua.ringIn(pjsua.callerData(userName(vic)));
        waitForStart(main, CallInActivity.class);
        // The prompt is opened by hand with the call's id as a string and the caller's name.
        CallInNoticeActivity prompt = open(CallInNoticeActivity.class, new Intent(app(), CallInNoticeActivity.class)
                .putExtra("CALL_ID", String.valueOf(first)).putExtra("CALLER", "Vic"));
        prompt.findViewById(R.id.btn_refuse).performClick();
        pjsua.waitIdle(5_000);
        // Refusing from the prompt ends the first call.
        assertEquals(pjsua.STATE_DISCONNECTED, pjsua.getCallState(first));

        int next = pjsua.ringIn(pjsua.callerData(userName(vic)));
        CallInActivity in = open(CallInActivity.class, waitForStart(main, CallInActivity.class));
        pjsua.waitIdle(5_000);
        // The next call stays incoming with its accept button shown. Refusing once must not make
        // later calls answer themselves.
        assertEquals(pjsua.STATE_INCOMING, pjsua.getCallState(next));
        assertEquals(View.VISIBLE, in.findViewById(R.id.btn_accept).getVisibility());
    }

    @Test
    public void aCallRequestFromTheRoomOnceAgreedCallsFromTheRequestersRowJustOnce() throws Exception {
        MainContainerActivity main = signedInToTheCallService();
        OtherDevice tina = new OtherDevice("Tina", 2, secondOfDayIn(120));
        CallOtherActivity screen = enterRoom(tina);
        screen.findViewById(R.id.btn_apply_call).performClick();
        // A toast whose view is an ImageView marks the request as sent.
        waitFor("the request sent", 10_000, () -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() instanceof ImageView);
        // Tina agrees on her phone
        JSONObject asked = tina.call("/notification/list.json", "group", "call_apply").getJSONObject("result").getJSONArray("list").getJSONObject(0);
        // The action splits on "|", "?" and "=". For example, "a|b?c=d" gives a, b, c, d. Parts 1
        // to 3 are the path and one name/value pair for call().
        String[] agree = asked.getJSONArray("btns").getJSONObject(0).getString("action").split("[|?=]");
        // A code of 1 means Tina's agreement was accepted.
        assertEquals(1, tina.call(agree[1], agree[2], agree[3]).getIntValue("code"));

        CallApplyActivity requests = openCallRequests(main);
        waitFor("the agreed request", 10_000, () -> row(requests, "Tina") != null && shows(row(requests, "Tina"), "对方已同意，点击通话"));
        tapRow(requests, "Tina");
        Intent dial = waitForStart(requests, CallOutActivity.class);
        // A call from an agreed request is started with type 3.
        assertEquals(3, dial.getIntExtra("type", 0));
        CallOutActivity call = open(CallOutActivity.class, dial);
        waitFor("the call dialled", 10_000, () -> shows(call.findViewById(R.id.layout_callin_duration), call.getString(R.string.voip_calling_wait)));
        assertEquals(tina.personId, latestCall().getLongValue("callee"));
        pjsua.answer(pjsua.getLastCallId());
        // The request counts as used once the call is answered: the chronometer shows, and
        // "apply_phone" is gone from my call_apply group.
        waitFor("the request used", 10_000, () -> call.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE
                && !me().call("/notification/list.json", "group", "call_apply").toJSONString().contains("apply_phone"));

        tapRow(requests, "Tina");
        // A second tap on the same row is refused with a toast, and no call screen starts.
        waitFor("the refusal", 10_000, () -> ShadowToast.getLatestToast().getView() != null
                && shows(ShadowToast.getLatestToast().getView(), "临时通话须同意后使用且同一申请只能使用一次"));
        assertNull(shadowOf(requests).getNextStartedActivity());
    }

    @Test
    public void theAskedPersonsRowsAgreeToOrDenyARequest() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        OtherDevice rita = new OtherDevice("Rita", 2, 8 * 3600), sam = new OtherDevice("Sam", 1, 8 * 3600);
        String ritaRequest = rita.call("/callRequest/request.json", "person_id", String.valueOf(myId())).getJSONObject("result").getString("request_id");
        String samRequest = sam.call("/callRequest/request.json", "person_id", String.valueOf(myId())).getJSONObject("result").getString("request_id");

        CallApplyActivity requests = openCallRequests(main);
        waitFor("both requests", 10_000, () -> row(requests, "Rita") != null && row(requests, "Sam") != null);
        assertEquals(View.VISIBLE, requests.findViewById(R.id.layout_tips).getVisibility());
        assertTrue(shows(row(requests, "Rita"), "同意") && shows(row(requests, "Rita"), "拒绝"));
        // On the asked person's rows, btn0 agrees (to Rita) and btn1 refuses (Sam).
        row(requests, "Rita").findViewById(R.id.btn0).performClick();
        row(requests, "Sam").findViewById(R.id.btn1).performClick();
        waitFor("the answers", 10_000, () -> shows(row(requests, "Rita"), "你已同意通话") && shows(row(requests, "Sam"), "已拒绝"));
        // An agreed row shows a countdown.
        assertEquals(View.VISIBLE, row(requests, "Rita").findViewById(R.id.text_countdown).getVisibility());
        tapRow(requests, "Rita");
        // Tapping an agreed row on the asked side only shows a toast. It is the requester who
        // calls.
        assertEquals("等Ta打过来吧", ShadowToast.getTextOfLatestToast());
        // The server confirms Rita's request with code 1 and does not give Sam's denied request
        // the same code.
        assertEquals(1, rita.call("/callRequest/check.json", "request_id", ritaRequest).getIntValue("code"));
        assertNotEquals(1, sam.call("/callRequest/check.json", "request_id", samRequest).getIntValue("code"));
    }

    // ---------------------------------------------------------------- helpers







    /** Seconds past midnight of the server's time serverMs. */
    private static long secondOfDay(long serverMs) {
        // Uses the default time zone. For example, 07:30:15 gives 7 × 3600 + 30 × 60 + 15 = 27
        // 015.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(serverMs);
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    private static long getupAlarm(OtherDevice person) throws Exception {
        // Takes the first alarm in the person's list as the get-up alarm.
        return person.call("/alarm/list.json").getJSONObject("result").getJSONArray("list").getJSONObject(0).getLongValue("id");
    }

    /** Opens the person's profile and their call room from its call button. */
    private CallOtherActivity enterRoom(OtherDevice owner) throws Exception {
        PersonActivity profile = open(PersonActivity.class, new Intent(app(), PersonActivity.class).putExtra("person_id", owner.personId));
        // The call button is tapped only once the profile shows its alarm label.
        waitFor("the profile's alarm", 10_000, () -> shows(profile.findViewById(R.id.tv_time_label), "距起床"));
        profile.findViewById(R.id.img_call).performClick();
        return open(CallOtherActivity.class, waitForStart(profile, CallOtherActivity.class));
    }

    /** The server's time seconds from now, once the app's clock has been set by the server's. */
    private long ringIn(int seconds) throws Exception {
        // Waits until the app's lag is within 2 s of SERVER_CLOCK_AHEAD_MS, so that server times
        // map onto the app's timers.
        waitFor("the app's clock", 15_000, () -> Math.abs(Calibrator.getTimeLag() - SERVER_CLOCK_AHEAD_MS) < 2_000);
        return server.now() + seconds * 1000L;
    }

    /** Waits until the server's clock is past ring, and the app's timers with it. */
    private void untilTheAlarm(long ring) throws Exception {
        // A 500 ms margin past the ring, then 10 s of main-looper time, so timers due at the ring
        // have run.
        waitFor("the alarm time", 15_000, () -> server.now() > ring + 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** Lets the app run for ms. */
    private static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The timeout is 1 s longer than the wait itself, so the wait ends on its condition rather
        // than timing out.
        waitFor("time to pass", ms + 1_000, () -> System.currentTimeMillis() > end);
    }

    /** Opens the call requests' group from its row in the notification list. */
    private CallApplyActivity openCallRequests(Activity from) throws Exception {
        // Runs the action of every notification row that opens a group. The wait below takes the
        // first CallApplyActivity that was started.
        for (Object row : me().call("/notification/list.json").getJSONObject("result").getJSONArray("list")) {
            String action = ((JSONObject) row).getString("action");
            if (action.startsWith("mqApi|gotoNotificationGroup|")) {
                ActionManager.doAction(from, action);
            }
        }
        return open(CallApplyActivity.class, waitForStart(from, CallApplyActivity.class));
    }

    private static TextView textView(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // A depth-first search that returns the first TextView with exactly this text, or null
        // when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
