/*
 * Exercises the app's calls over the pjsua binding against the local server. It covers sign-in to
 * the call service with the password kept for later, the repeating broadcast that restarts
 * CCPService, outgoing calls from the profile and from CallFriendActivity, incoming calls through
 * CallInActivity, and the ongoing notification while a call is left. Tests play the far end by
 * calling pjsua directly (answer, fail, hangUp, ringIn). They check both the screens and the call
 * record the server keeps, read through latestCall. Mute and loudspeaker are pjsua state that
 * outlives a screen, so tests destroy call screens explicitly and check both are off.
 */
package me.weiwei.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;

import me.weiwei.AppTest;
import me.weiwei.OtherDevice;
import me.weiwei.R;
import me.weiwei.activity.MainContainerActivity;
import me.weiwei.call.CCPService;
import me.weiwei.person.PersonActivity;

import org.junit.Before;
import org.junit.Test;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** The sign-in to the call service and its keep-alive, calling a friend, incoming calls, the in-call notification. */
public class VoipTest extends AppTest {

    @Before
    public void soundPlays() {
        // Every media source reports a 10 000 ms duration and no preparation delay, so the tones
        // that call screens play can be prepared and started under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    }

    @Test
    public void theMainScreenSignsInToTheCallServiceWithTheOwnAccount() throws Exception {
        signedInToTheCallService();
        JSONObject account = me().call("/voip/getaccount.json", "person_id", String.valueOf(myId())).getJSONObject("result");
        // The registered SIP account is the server's user_name at voip.example. Its password is
        // stored in the default preferences under the person id followed by passwd.
        assertEquals("sip:" + account.getString("user_name") + "@voip.example", pjsua.getAccount());
        // kept for the keep-alive service
        assertEquals(account.getString("password"), PreferenceManager.getDefaultSharedPreferences(app()).getString(myId() + "passwd", ""));
    }

    @Test
    public void theRepeatingBroadcastStartsTheKeepAliveServiceWhichSignsInAgain() throws Exception {
        signedInToTheCallService();
        String account = pjsua.getAccount();
        // the registration is lost
        pjsua.pjsuaDestroy();
        // Finds the alarm whose broadcast action is me.weiwei.ccp; if several match, the last one
        // is kept.
        ScheduledAlarm repeat = null;
        for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("me.weiwei.ccp".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                repeat = a;
            }
        }
        // The keep-alive repeats every 10 000 ms.
        assertEquals(10_000, repeat.getIntervalMs());
        // Sending the PendingIntent fires the broadcast, and idling the main looper lets its
        // receiver run and ask for the service.
        repeat.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a started service without running it. The test therefore resolves
        // the intent to check that it targets CCPService, then creates and starts the service
        // itself.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(CCPService.class.getName(), app().getPackageManager().resolveService(start, 0).serviceInfo.name);
        Robolectric.buildService(CCPService.class, start).create().startCommand(0, 1);
        // Starting the service signs in again with the same account that pjsuaDestroy dropped.
        assertEquals(account, pjsua.getAccount());
    }

    @Test
    public void callingAFriendFromTheProfileConnectsSwitchesAndHangsUp() throws Exception {
        signedInToTheCallService();
        OtherDevice dave = friend("Dave");
        PersonActivity profile = open(PersonActivity.class, new Intent(app(), PersonActivity.class).putExtra("person_id", dave.personId));
        // For a friend, the profile's tv_add_friend button shows the make_call text, and its click
        // starts CallOutActivity.
        waitFor("the call button", 10_000, () -> shows(profile.findViewById(R.id.tv_add_friend), profile.getString(R.string.make_call)));
        profile.findViewById(R.id.tv_add_friend).performClick();
        CallOutActivity call = open(CallOutActivity.class, waitForStart(profile, CallOutActivity.class));
        int id = calling(call);
        // The callee is dialled at port 5070 over TCP. The server records the call with Dave as
        // callee and type 2.
        assertEquals("sip:" + userName(dave) + "@voip.example:5070;transport=tcp", pjsua.getLastDialed());
        assertEquals(dave.personId, latestCall().getLongValue("callee"));
        assertEquals(2, latestCall().getIntValue("type"));

        // The far end answers. connected then waits for the timer to show and for the server to
        // mark the call confirmed.
        pjsua.answer(id);
        connected(call);
        // the loudspeaker comes on with the connection
        assertTrue(pjsua.isLoudSpeaker());
        // Icons are compared by the drawable resource they were created from, so each switch is
        // checked on screen as well as in pjsua.
        assertEquals(R.drawable.call_interface_hands_free_on, icon(call, R.id.layout_callin_handfree));
        call.findViewById(R.id.layout_callin_handfree).performClick();
        assertFalse(pjsua.isLoudSpeaker());
        assertEquals(R.drawable.call_interface_hands_free, icon(call, R.id.layout_callin_handfree));
        call.findViewById(R.id.layout_callin_mute).performClick();
        assertTrue(pjsua.isMute());
        assertEquals(R.drawable.call_interface_mute_on, icon(call, R.id.layout_callin_mute));
        // The loudspeaker is turned back on while mute is still on, so the reset checked after
        // destroy covers both switches being on.
        call.findViewById(R.id.layout_callin_handfree).performClick();

        // On a connected call, the reject button hangs up and finishes the screen at once, while
        // the server's report arrives later.
        call.findViewById(R.id.layout_call_reject).performClick();
        assertTrue(call.isFinishing());
        waitFor("the hang-up reported", 10_000, () -> latestCall().getLongValue("hung_up_by") == myId()
                && latestCall().getIntValue("answered") == 1 && pjsua.getCallState(id) == pjsua.STATE_DISCONNECTED);
        // onDestroy is invoked directly because finishing alone does not run it here, and it is
        // what the two checks below depend on.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(call);
        // the next call starts without mute and loudspeaker
        assertFalse(pjsua.isMute());
        assertFalse(pjsua.isLoudSpeaker());
    }

    @Test
    public void theFriendCallScreenSwitchesTheLoudspeakerWithItsIconAndLeavesMuteAndLoudspeakerOff() throws Exception {
        signedInToTheCallService();
        OtherDevice hal = friend("Hal");
        CallFriendActivity call = open(CallFriendActivity.class, new Intent(app(), CallFriendActivity.class).putExtra("VoIPInput", userName(hal))
                .putExtra("mode", "voip_talk").putExtra("url", "").putExtra("name", "Hal").putExtra("person_id", hal.personId));
        // This screen shows the dialling state in call_state rather than in
        // layout_callin_duration.
        waitFor("the call dialled", 10_000, () -> shows(call.findViewById(R.id.call_state), call.getString(R.string.voip_calling_wait)));
        pjsua.answer(pjsua.getLastCallId());
        waitFor("the call connected", 10_000, () -> call.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE);

        // Unlike on CallOutActivity, the loudspeaker here is not on at connection, and one click
        // turns it on.
        call.findViewById(R.id.layout_callin_handfree).performClick();
        assertTrue(pjsua.isLoudSpeaker());
        assertEquals(R.drawable.call_interface_hands_free_on, icon(call, R.id.layout_callin_handfree));
        call.findViewById(R.id.layout_callin_mute).performClick();
        assertTrue(pjsua.isMute());

        call.hungUp(null);
        assertTrue(call.isFinishing());
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(call);
        // the next call starts without mute and loudspeaker
        assertFalse(pjsua.isMute());
        assertFalse(pjsua.isLoudSpeaker());
    }

    @Test
    public void aCallTheFarEndHangsUpOrThatIsOfflineOrRefusedShowsWhyAndCloses() throws Exception {
        signedInToTheCallService();
        OtherDevice erin = friend("Erin");
        CallOutActivity call = open(CallOutActivity.class, callIntent(erin));
        pjsua.answer(calling(call));
        connected(call);
        // The far end hangs up. The server record still names the signed-in user in
        // disconnected_by, and answered stays 1.
        pjsua.hangUp(pjsua.getLastCallId());
        waitFor("the far end's hang-up", 10_000, () -> shows(call.findViewById(R.id.layout_callin_duration), "对方已挂断")
                && latestCall().getLongValue("disconnected_by") == myId() && latestCall().getIntValue("answered") == 1);
        // The end hint stays for three seconds before the screen closes.
        closesAfterThreeSeconds(call);

        // 480 and 603 are the SIP statuses Temporarily Unavailable and Decline. Both show the same
        // offline message and are recorded as unanswered.
        for (int status : new int[]{480, 603}) {
            CallOutActivity unanswered = open(CallOutActivity.class, callIntent(erin));
            // fail ends the dialled call with the given status and an empty reason.
            pjsua.fail(calling(unanswered), status, "");
            waitFor("the offline message for " + status, 10_000, () -> shows(unanswered.findViewById(R.id.layout_callin_duration), "对方不在线，请稍后再拨")
                    && latestCall().getLongValue("disconnected_by") == myId() && latestCall().getIntValue("answered") == 0);
            closesAfterThreeSeconds(unanswered);
        }
    }

    @Test
    public void anIncomingCallShowsTheCallerAndIsRejectedOrAccepted() throws Exception {
        MainContainerActivity main = signedInToTheCallService();
        OtherDevice fay = new OtherDevice("Fay", 2, secondOfDayIn(30));
        CallInActivity rejected = ringIn(main, fay, "Fay");
        // The id is captured now because the next ringIn makes a newer call the last one.
        int first = pjsua.getLastCallId();
        rejected.findViewById(R.id.layout_callin_reject).performClick();
        assertTrue(rejected.isFinishing());
        pjsua.waitIdle(5_000);
        assertEquals(pjsua.STATE_DISCONNECTED, pjsua.getCallState(first));

        CallInActivity accepted = ringIn(main, fay, "Fay");
        // Accepting shows the timer and the audio controls, confirms the call and turns the
        // loudspeaker on, as an outgoing call does.
        accepted.findViewById(R.id.btn_accept).performClick();
        waitFor("the in-call controls", 10_000, () -> accepted.findViewById(R.id.chronometer) != null
                && accepted.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE
                && accepted.findViewById(R.id.layout_call_audio).getVisibility() == View.VISIBLE);
        assertEquals(pjsua.STATE_CONFIRMED, pjsua.getCallState(pjsua.getLastCallId()));
        assertTrue(shows(accepted.findViewById(R.id.layout_callin_name), "Fay"));
        assertTrue(pjsua.isLoudSpeaker());
        assertEquals(R.drawable.call_interface_hands_free_on, icon(accepted, R.id.layout_callin_handfree));
        // Destroying the screen turns the loudspeaker back off.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(accepted);
        assertFalse(pjsua.isLoudSpeaker());
    }

    @Test
    public void anIncomingCallFromACallerWhoIsNoPersonRingsWithoutANameAndIsRejected() throws Exception {
        MainContainerActivity main = signedInToTheCallService();
        // guest is no person's user name, so the name view stays empty. The screen still opens and
        // can reject the call.
        int id = pjsua.ringIn(pjsua.callerData("guest"));
        CallInActivity screen = open(CallInActivity.class, waitForStart(main, CallInActivity.class));
        assertFalse(screen.isFinishing());
        assertTrue(shows(screen.findViewById(R.id.layout_callin_name), ""));
        screen.findViewById(R.id.layout_callin_reject).performClick();
        assertTrue(screen.isFinishing());
        pjsua.waitIdle(5_000);
        assertEquals(pjsua.STATE_DISCONNECTED, pjsua.getCallState(id));
    }

    @Test
    public void anIncomingCallReleasedBeforeItConnectedShowsTheEndAndCloses() throws Exception {
        MainContainerActivity main = signedInToTheCallService();
        CallInActivity screen = ringIn(main, new OtherDevice("Ivy", 2, secondOfDayIn(30)), "Ivy");
        // the SIP library reports the call ended normally (200) before it was confirmed, as when
        // the caller hangs up while it is being answered
        VoiceHelper.getInstance().onCallReleased(String.valueOf(pjsua.getLastCallId()));
        // The hint is the same one shown when the far end hangs up a connected call.
        waitFor("the end hint", 10_000, () -> shows(screen.findViewById(R.id.layout_callin_duration), "对方已挂断"));
        closesAfterThreeSeconds(screen);
    }

    @Test
    public void leavingAConnectedCallShowsTheOngoingNotificationWhoseTapReturnsToIt() throws Exception {
        signedInToTheCallService();
        // A controller is used so the screen can be paused, stopped, restarted and resumed.
        ActivityController<CallOutActivity> screen = Robolectric.buildActivity(CallOutActivity.class, callIntent(friend("Gus"))).setup();
        pjsua.answer(calling(screen.get()));
        connected(screen.get());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Stopping the screen during a connected call posts an ongoing notification under
        // CCP_NOTIFICATION_ID_CALLING.
        screen.pause().stop();
        Notification ongoing = shadowOf(notifications).getNotification(CCPNotificationManager.CCP_NOTIFICATION_ID_CALLING);
        assertEquals("正在通话中，轻击以继续", shadowOf(ongoing).getContentText().toString());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Sending its content intent starts CallOutActivity with REORDER_TO_FRONT, so the existing
        // screen is brought forward.
        ongoing.contentIntent.send();
        Intent tap = waitForStart(screen.get(), CallOutActivity.class);
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // Returning to the screen removes the notification, and the call timer is still shown.
        screen.restart().resume();
        assertNull(shadowOf(notifications).getNotification(CCPNotificationManager.CCP_NOTIFICATION_ID_CALLING));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.chronometer).getVisibility());
    }

    // ---------------------------------------------------------------- helpers







    /** A new person who is a friend of mine. */
    private static OtherDevice friend(String name) throws Exception {
        // Friendship takes two steps: the new person sends a request, and the signed-in user
        // agrees using the request id that the first call returns.
        OtherDevice friend = new OtherDevice(name, 1, 8 * 3600);
        long request = friend.call("/person/friendRequest.json", "person_id", String.valueOf(myId())).getJSONObject("result").getLongValue("request_id");
        me().call("/person/agreeFriend.json", "request_id", String.valueOf(request));
        return friend;
    }

    /** The call screen's intent for a direct call to a friend, as the profile starts it. */
    private static Intent callIntent(OtherDevice friend) throws Exception {
        return new Intent(app(), CallOutActivity.class).putExtra("VoIPInput", userName(friend)).putExtra("mode", "voip_talk")
                .putExtra("url", "").putExtra("name", "").putExtra("person_id", friend.personId).putExtra("type", 2);
    }

    /** Waits until the call screen dials, and returns the SIP call's id. */
    private static int calling(CallOutActivity call) throws Exception {
        waitFor("the call dialled", 10_000, () -> shows(call.findViewById(R.id.layout_callin_duration), call.getString(R.string.voip_calling_wait)));
        // The last dialled call is taken as this screen's call, so no other call may be started in
        // between.
        return pjsua.getLastCallId();
    }

    private void connected(CallOutActivity call) throws Exception {
        // Both the visible timer and the server's confirmed flag are required, so the UI and the
        // report must agree.
        waitFor("the call connected", 10_000, () -> call.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE
                && latestCall().getBooleanValue("confirmed"));
    }

    private static void closesAfterThreeSeconds(Activity call) {
        assertFalse(call.isFinishing());
        // Advancing the main looper's clock by three seconds runs the delayed close. Finishing any
        // earlier would fail the first assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(call.isFinishing());
    }

    private static int icon(Activity call, int id) {
        // Returns the resource id that the ImageView's drawable was built from, for comparing icon
        // states.
        return shadowOf(((ImageView) call.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Rings in a call from person and opens the incoming-call screen that the app starts for it. */
    private CallInActivity ringIn(MainContainerActivity main, OtherDevice person, String name) throws Exception {
        // The far end rings with caller data for the person's SIP user name, and the app starts
        // CallInActivity from the main screen.
        pjsua.ringIn(pjsua.callerData(userName(person)));
        CallInActivity screen = open(CallInActivity.class, waitForStart(main, CallInActivity.class));
        // The caller's name may appear after the screen opens, so it is waited for.
        waitFor("the caller's name", 10_000, () -> shows(screen.findViewById(R.id.layout_callin_name), name));
        return screen;
    }
}
