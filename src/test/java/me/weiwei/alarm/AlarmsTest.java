/*
 * Tests the alarm features end to end: the registration step that sets the first two alarms, the
 * list's on/off switch, adding, editing and deleting an alarm, the type picker, the ringing
 * screen, and taking alarms off the device after logout or a server-side delete. Each check
 * compares two sides. One is the server's alarm list, read through me().call. The other is the
 * alarms scheduled with the shadowed AlarmManager, which deviceAlarms keys by each pending
 * intent's alarm_id extra. Most tests start from registeredWithFirstAlarms, which leaves a new
 * user on the alarm page with alarms at 07:00 and 21:00.
 */
package me.weiwei.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.app.MyApplication;
import me.weiwei.AppTest;
import me.weiwei.R;
import me.weiwei.activity.MainContainerActivity;
import me.weiwei.person.AddAlarmActivity;
import me.weiwei.person.RepeatCategoryActivity;

import util.misc.AlarmUtils;
import util.misc.Calibrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The first alarms at registration, the alarm list and its switches, adding and editing an alarm, the ring. */
public class AlarmsTest extends AppTest {

    @Before
    public void soundPlays() {
        // Gives every media source a 170 000 ms duration, so that ShadowMediaPlayer has media info
        // for whatever sound the ringing screen plays.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(170_000, 0));
    }

    @Test
    public void registrationAlarmStepSetsBothAlarmsOnTheServerAndTheDevice() throws Exception {
        signInAndOpenMain();
        // Moves the account past the profile step on the server. The alarm step comes after it,
        // and reg_step reads 3 once that step is done (checked below).
        me().call("/person/reg_step2.json", "name", "Zoe", "gender", "2", "birthday", "631152000");
        SetAlarmActivity screen = open(SetAlarmActivity.class, null);
        screen.onBackPressed();
        // Back is refused until an alarm is set: the screen stays open and shows a toast whose
        // custom view carries the text.
        assertFalse(screen.isFinishing());
        assertTrue(shows(ShadowToast.getLatestToast().getView(), "先设置自己的第一个闹钟"));

        screen.findViewById(R.id.layout_up_time).performClick();
        // pickTime acts on the time dialog that the click just opened.
        pickTime(6, 45);
        assertTrue(shows(screen.findViewById(R.id.tv_up_time), "06:45"));
        screen.findViewById(R.id.btn_confirm).performClick();
        // The screen finishes only after the server has answered the confirm.
        waitFor("the step's end", 10_000, screen::isFinishing);

        JSONArray alarms = me().call("/alarm/list.json").getJSONObject("result").getJSONArray("list");
        assertEquals(2, alarms.size());
        JSONObject getup = alarms.getJSONObject(0);
        // "second" counts seconds past midnight: 6 × 3600 + 45 × 60 = 24 300.
        assertEquals(6 * 3600 + 45 * 60, getup.getLongValue("second"));
        assertEquals("起床", getup.getJSONObject("alarm_type").getString("title"));
        assertEquals(3, me().call("/person/info.json", "person_id", String.valueOf(myId())).getJSONObject("result").getIntValue("reg_step"));
        // both are set on the device, the get-up alarm at the next 06:45
        Map<Long, ScheduledAlarm> device = deviceAlarms();
        assertEquals(2, device.size());
        assertTrue(device.containsKey(alarms.getJSONObject(1).getLongValue("id")));
        long ring = device.get(getup.getLongValue("id")).getTriggerAtMs();
        // The trigger is in device time. Adding Calibrator's lag must give the 06:45 that was set.
        assertEquals("06:45", new SimpleDateFormat("HH:mm").format(new Date(ring + (long) Calibrator.getTimeLag())));
        // The trigger must be the next occurrence: later than now and within the coming 24 hours.
        assertTrue(ring > System.currentTimeMillis() && ring < System.currentTimeMillis() + 24 * 3600_000L);

        // the main screen goes on without asking for the step again
        MainContainerActivity main = open(MainContainerActivity.class, null);
        waitFor("the main screen", 5_000, () -> true);
        // Drains every intent the main screen started. None of them may reopen SetAlarmActivity.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent().getClassName().equals(SetAlarmActivity.class.getName()));
        }
    }

    @Test
    public void alarmListSwitchesAnAlarmOffAndOnAgain() throws Exception {
        MainContainerActivity main = registeredWithFirstAlarms();
        ListView list = alarmList(main);
        // The list fills only after the server replies, so its count is waited for.
        waitFor("the two alarms", 10_000, () -> list.getAdapter().getCount() == 2);
        long getupId = alarm("起床").getLongValue("id");
        // Row 0 is built fresh and holds the get-up alarm. Its switch toggles that alarm both on
        // the server and on the device.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(shows(row, "起床"));
        assertTrue(shows(row, "07:00"));

        row.findViewById(R.id.btn_switch).performClick();
        // "Off" means two things together: enabled is 0 on the server and the alarm is gone from
        // the device. The sleep alarm stays on the device, so exactly one is left.
        waitFor("the get-up alarm off", 10_000, () -> alarm("起床").getIntValue("enabled") == 0 && !deviceAlarms().containsKey(getupId));
        assertEquals(1, deviceAlarms().size());

        // The same row view is clicked again to turn the alarm back on.
        row.findViewById(R.id.btn_switch).performClick();
        waitFor("the get-up alarm on", 10_000, () -> alarm("起床").getIntValue("enabled") == 1 && deviceAlarms().containsKey(getupId));
    }

    @Test
    public void addEditAndDeleteAnAlarmFromTheList() throws Exception {
        MainContainerActivity main = registeredWithFirstAlarms();
        ListView list = alarmList(main);
        main.findViewById(R.id.layout_add_alarm).performClick();
        AddAlarmActivity add = open(AddAlarmActivity.class, waitForStart(main, AddAlarmActivity.class));
        add.findViewById(R.id.layout_time).performClick();
        pickTime(9, 15);
        // weekdays only: Saturday and Sunday unticked
        add.findViewById(R.id.layout_repeat).performClick();
        // The intent is kept because it is needed to hand the repeat screen's result back to the
        // add screen.
        Intent toRepeat = waitForStart(add, RepeatCategoryActivity.class);
        RepeatCategoryActivity repeat = open(RepeatCategoryActivity.class, toRepeat);
        repeat.findViewById(R.id.layout_item5).performClick();
        repeat.findViewById(R.id.layout_item6).performClick();
        repeat.findViewById(R.id.right_layout).performClick();
        // Robolectric does not carry a result between activities opened this way. The result code
        // and intent are passed back by hand, matched to the intent the add screen started.
        shadowOf(add).receiveResult(toRepeat, shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());
        assertTrue(shows(add.findViewById(R.id.tv_repeat), "每周一,每周二,每周三,每周四,每周五"));
        // a new type
        add.findViewById(R.id.layout_alarm).performClick();
        ((EditText) add.findViewById(R.id.input_bg)).setText("遛狗");
        // Sending creates the type on the server. tv_alarm shows it only after the server has
        // answered.
        add.findViewById(R.id.input_send).performClick();
        waitFor("the new type", 10_000, () -> shows(add.findViewById(R.id.tv_alarm), "遛狗"));
        add.findViewById(R.id.right_layout).performClick();
        waitFor("the new alarm", 10_000, () -> add.isFinishing() && alarm("遛狗") != null);
        JSONObject walk = alarm("遛狗");
        assertEquals(9 * 3600 + 15 * 60, walk.getLongValue("second"));
        // 31 is the schedule the server stores for this Monday-to-Friday repeat.
        assertEquals(31, walk.getIntValue("schedule"));
        assertTrue(deviceAlarms().containsKey(walk.getLongValue("id")));
        // The list shows the change only after the main screen resumes, as it would once the add
        // screen closes.
        reopen(main);
        waitFor("the new row", 10_000, () -> rowOf(list, "遛狗") >= 0);

        // edit: another type from the list of types
        list.performItemClick(null, rowOf(list, "遛狗"), 0);
        AddAlarmActivity edit = open(AddAlarmActivity.class, waitForStart(main, AddAlarmActivity.class));
        assertTrue(shows(edit.findViewById(R.id.tv_time), "09:15"));
        edit.findViewById(R.id.layout_alarm).performClick();
        waitFor("the types", 10_000, () -> shows(edit.findViewById(R.id.listview), "午睡"));
        tapText(edit.findViewById(R.id.listview), "午睡");
        edit.findViewById(R.id.right_layout).performClick();
        waitFor("the changed alarm", 10_000, () -> edit.isFinishing() && alarm("午睡") != null);
        // Editing keeps the alarm's id, so the change went to the same alarm and did not create
        // another one.
        assertEquals(walk.getLongValue("id"), alarm("午睡").getLongValue("id"));
        reopen(main);
        waitFor("the changed row", 10_000, () -> rowOf(list, "午睡") >= 0 && rowOf(list, "遛狗") < 0);

        // delete
        list.performItemClick(null, rowOf(list, "午睡"), 0);
        AddAlarmActivity delete = open(AddAlarmActivity.class, waitForStart(main, AddAlarmActivity.class));
        delete.findViewById(R.id.layout_delete).performClick();
        // Deleting asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the alarm gone", 10_000, () -> delete.isFinishing() && alarm("午睡") == null);
        assertFalse(deviceAlarms().containsKey(walk.getLongValue("id")));
        reopen(main);
        // Only the two first alarms remain.
        waitFor("the row gone", 10_000, () -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void theTypePickerShowsEveryRowOfTagsAndNeitherAddsNorPicksATypeTheServerRefuses() throws Exception {
        signInAndOpenMain();
        // a long type of my own fills the first row of tags nearly to its end
        me().call("/alarm/createAlarmType.json", "title", "早起跑步".repeat(15));
        AddAlarmActivity add = open(AddAlarmActivity.class, new Intent(app(), AddAlarmActivity.class));
        add.findViewById(R.id.layout_alarm).performClick();
        ViewGroup tags = (ViewGroup) add.findViewById(R.id.listview);
        // The wait also requires that no layout is pending, so the child bounds checked below are
        // final.
        waitFor("the types laid out", 10_000, () -> shows(tags, "吃药") && !tags.isLayoutRequested());
        for (int i = 0; i < tags.getChildCount(); i++) {
            // Each tag must end within the container's height, so no row of tags is cut off.
            assertTrue(tags.getChildAt(i).getBottom() <= tags.getHeight());
        }

        tapText(tags, "午睡");
        assertTrue(shows(add.findViewById(R.id.tv_alarm), "午睡"));
        add.findViewById(R.id.layout_alarm).performClick();
        ((EditText) add.findViewById(R.id.input_bg)).setText(" ");
        add.findViewById(R.id.input_send).performClick();
        // A refusal shows nothing on screen to wait for, so the test lets a fixed 2 s pass
        // instead.
        long answered = System.currentTimeMillis() + 2_000;
        waitFor("the server's refusal", 5_000, () -> System.currentTimeMillis() > answered);
        assertTrue(shows(add.findViewById(R.id.tv_alarm), "午睡"));
        // The picked type is kept, and the number of tags is unchanged.
        assertEquals(6, tags.getChildCount());
    }

    @Test
    public void theAlarmRingsUntilDraggedUpWhichOpensTheMainScreenToChooseACaller() throws Exception {
        registeredWithFirstAlarms();
        long getupId = alarm("起床").getLongValue("id");
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        // The clock is read before the ring. The minute may roll over during the test, so either
        // value is accepted below.
        String before = clock.format(new Date());
        // Sending the pending intent does what the AlarmManager would do when the alarm fires.
        deviceAlarms().get(getupId).operation.send();
        AlarmNotiActivity ring = open(AlarmNotiActivity.class, waitForStart(AlarmNotiActivity.class));
        assertEquals(getupId, ring.getIntent().getLongExtra("alarm_id", 0));
        MediaPlayer player = ring.mPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        View time = ring.findViewById(R.id.tv_time);
        assertTrue(shows(time, before) || shows(time, clock.format(new Date())));

        View bg = ring.findViewById(R.id.layout_bg);
        // Converts 130 dp to pixels for this screen's density.
        float dragPx = 130 * ring.getResources().getDisplayMetrics().density;
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            // Drags upward from y = 800 through 0 %, 20 % and 100 % of dragPx. At density 1 the
            // events fall at y = 800, 774, 670 and 670.
            bg.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), step[0], 100, 800 - dragPx * step[1] / 100, 0));
        }
        // Dragging far enough finishes the screen. It also stops the player and clears the field,
        // which the next two lines check.
        assertTrue(ring.isFinishing());
        assertNull(ring.mPlayer);
        assertFalse(player.isPlaying());
        Intent main = waitForStart(ring, MainContainerActivity.class);
        // The main screen is started with choose = true and the alarm's id. CallsTest opens the
        // main screen the same way to reach the caller choice.
        assertTrue(main.getBooleanExtra("choose", false));
        assertEquals(getupId, main.getLongExtra("alarm_id", 0));
    }

    @Test
    public void withoutTheStorageCardARingDoesNotSetItsAlarmForTheBeginningOfTime() throws Exception {
        // The storage card is made unmounted, both as a state and as a broadcast, before any alarm
        // is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        registeredWithFirstAlarms();
        long getupId = alarm("起床").getLongValue("id");
        deviceAlarms().get(getupId).operation.send();
        open(AlarmNotiActivity.class, waitForStart(AlarmNotiActivity.class));
        ScheduledAlarm next = deviceAlarms().get(getupId);
        // After the ring, the alarm is either not scheduled again or scheduled in the future. A
        // trigger in the past would fire at once.
        assertTrue(next == null || next.getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void loggingOutTakesTheAlarmsOffTheDevice() throws Exception {
        MainContainerActivity main = registeredWithFirstAlarms();
        assertEquals(2, deviceAlarms().size());
        main.onBackPressed();
        main.findViewById(R.id.tv_setting).performClick();
        waitFor("the settings", 5_000, () -> main.findViewById(R.id.btn_logout) != null);
        main.findViewById(R.id.btn_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout must cancel every app alarm on the device.
        waitFor("the alarms off the device", 5_000, () -> deviceAlarms().isEmpty());
    }

    @Test
    public void anAlarmDeletedOnTheServerLeavesTheDeviceWhenTheListIsFetched() throws Exception {
        registeredWithFirstAlarms();
        long sleepId = alarm("睡觉").getLongValue("id");
        assertTrue(deviceAlarms().containsKey(sleepId));
        // deleted on another of the person's devices
        me().call("/alarm/delete.json", "alarm_id", String.valueOf(sleepId));
        // Fetching the list removes from the device every alarm the server no longer has. It also
        // removes the alarm's stored "alarm_<id>" file, checked below.
        AlarmUtils.checkAllAlarms();
        waitFor("the deleted alarm off the device", 10_000, () -> !deviceAlarms().containsKey(sleepId));
        assertEquals(1, deviceAlarms().size());
        assertNull(MyApplication.mFileManager.ReadStringFormFile("alarm_" + sleepId));
    }

    // ---------------------------------------------------------------- helpers



    /** The own alarm of this type on the server, or null. */
    private static JSONObject alarm(String title) throws Exception {
        // A linear scan over the server's list that returns the first alarm whose type title
        // matches. If several alarms share a type, the first one wins.
        for (Object a : me().call("/alarm/list.json").getJSONObject("result").getJSONArray("list")) {
            if (title.equals(((JSONObject) a).getJSONObject("alarm_type").getString("title"))) {
                return (JSONObject) a;
            }
        }
        return null;
    }

    /** The app's alarms set on the device, by alarm id. */
    static Map<Long, ScheduledAlarm> deviceAlarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Map<Long, ScheduledAlarm> alarms = new HashMap<Long, ScheduledAlarm>();
        // Only pending intents with the action "me.weiwei.alarm" count. If two of them carry the
        // same alarm_id, the later one overwrites the earlier in the map.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent sent = shadowOf(a.operation).getSavedIntent();
            if ("me.weiwei.alarm".equals(sent.getAction())) {
                alarms.put(sent.getLongExtra("alarm_id", 0), a);
            }
        }
        return alarms;
    }

    /** A new user past the profile step who took the first alarms at 07:00 and 21:00, on the alarm page. */
    private MainContainerActivity registeredWithFirstAlarms() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        me().call("/person/reg_step2.json", "name", "Zoe", "gender", "2", "birthday", "631152000");
        SetAlarmActivity step = open(SetAlarmActivity.class, null);
        // Sets the two alarms on the step screen directly, without the time dialogs: index 0 at
        // 07:00 and index 1 at 21:00.
        step.setTime(0, 7, 0);
        step.setTime(1, 21, 0);
        step.findViewById(R.id.btn_confirm).performClick();
        waitFor("the step's end", 10_000, step::isFinishing);
        main.onBackPressed();
        main.findViewById(R.id.tv_set_alarm).performClick();
        // The alarm page counts as shown once its add button exists.
        waitFor("the alarm page", 5_000, () -> main.findViewById(R.id.layout_add_alarm) != null);
        return main;
    }

    private static ListView alarmList(MainContainerActivity main) {
        // The list lives in the fragment placed in fragment_content, not in the activity's own
        // layout.
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView().findViewById(R.id.listview);
    }

    /** The main screen comes back to the front, as after a closed screen. */
    private static void reopen(MainContainerActivity main) {
        // Pausing and then resuming makes the main screen's resume code run again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
    }

    private static int rowOf(ListView list, String text) {
        // Each row is built fresh with no convertView. Returns the first matching position, or -1
        // when there is none.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the whole view tree and clicks every TextView whose text matches, not only the first
     * one.
     */
    private static void tapText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                tapText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Sets the time picker of the open dialog and confirms it. */
    private static void pickTime(int hour, int minute) throws Exception {
        // Works on whichever alert dialog opened most recently.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the picked time", 5_000, () -> true);
    }

    /** The activity the app started from outside a screen (e.g. a receiver). */
    private static Intent waitForStart(Class<?> target) throws Exception {
        Intent[] started = {null};
        waitFor(target.getSimpleName(), 10_000, () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(target.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }
}
