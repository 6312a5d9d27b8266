package me.weiwei;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import me.data.Common;
import me.data.UserAccount;
import me.weiwei.activity.MainContainerActivity;
import me.weiwei.guide.LoginGuideActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import org.pjsip.pjsua.pjsua;

import standin.ApiServer;
import standin.Voip;
import standin.Messages;

/**
 * Base of the app's tests: the server stand-in runs in-process on the port of api_url, and each
 * test starts as a fresh install (see TestMyApplication).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** the stand-in's clock runs this far ahead of the device's */
    public static final long SERVER_CLOCK_AHEAD_MS = 90_000;

    protected ApiServer server;

    @Before
    public void freshInstall() throws Exception {
        // Setting APPLOG in the environment sends the app's log to the console; otherwise it stays
        // quiet.
        if (System.getenv("APPLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Every server timestamp runs 90 s ahead of the device, so code that mixes the two clocks
        // shows the gap.
        ApiServer.clockOffsetMs = SERVER_CLOCK_AHEAD_MS;
        Messages.pollHoldMs = 1_000;
        // The server is started once and reused, so state kept by the server can carry over from
        // earlier tests in the same run.
        server = ApiServer.ensureStarted();
        // This static flag outlives a test in the same JVM, so it is cleared before each one.
        UserAccount.IS_KICKED_OUT = false;
        // the device's storage card is in
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Receivers registered for the card only learn of it from this broadcast. Idling the
        // looper delivers it before the test body runs.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

    /** Opens a screen as the system does for intent (null: a plain start); it closes after the test. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume, and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        // Screens close newest first, the reverse of the order they were opened.
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            try {
                mScreens.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen that closed itself
            }
        }
    }

    /** Seconds past midnight, server time, minutes from now. */
    protected long secondOfDayIn(int minutes) {
        Calendar c = Calendar.getInstance();
        // Server time plus the minutes, read in the JVM's default time zone; seconds are dropped.
        // At 23:58 plus 5 minutes this gives 00:03, which is 180, so the value wraps past
        // midnight.
        c.setTimeInMillis(server.now() + minutes * 60_000L);
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60;
    }

    /** Waits until from has started an activity of target, and returns its intent. */
    public static Intent waitForStart(Activity from, Class<?> target) throws Exception {
        final Intent[] started = {null};
        waitFor(target.getSimpleName(), 10_000, () -> {
            Intent next;
            // Every started intent is drained, not only matching ones. Intents for other classes
            // are consumed and lost to later waits, and of several matches the last one is kept.
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The list of a list screen or page ("listview"). */
    public static ListView list(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
    }

    /** The rows of the list as the user sees them, its header first. */
    public static View[] rows(Activity activity) {
        ListView list = list(activity);
        // The count includes header rows, so the indices match the list's own positions.
        View[] rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            // A null convertView makes the adapter build a fresh view each time. The rows are
            // copies and are not the views on screen.
            rows[i] = list.getAdapter().getView(i, null, list);
        }
        return rows;
    }

    /** Whether view or a view inside it shows text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The row that shows text, or null. */
    public static View row(Activity activity, String text) {
        for (View row : rows(activity)) {
            if (shows(row, text)) {
                return row;
            }
        }
        return null;
    }

    /** Taps the row that shows text, as the user does. */
    public static void tapRow(Activity activity, String text) {
        View[] rows = rows(activity);
        for (int i = 0; i < rows.length; i++) {
            if (shows(rows[i], text)) {
                // i counts headers too, which is the position the list's click listener expects.
                list(activity).performItemClick(rows[i], i, 0);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The paths as this device's own account calls them. */
    public static OtherDevice me() {
        // This device's token with personId 0; use myId() for the person's id.
        return OtherDevice.signedInAs(Common.GetSingletonsInstance().getAccount().getAuthToken());
    }

    public static long myId() {
        return Common.GetSingletonsInstance().getAccount().getPersonID();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The newest VoIP call this device's account made, as the server has it. */
    protected JSONObject latestCall() {
        return Voip.latestCallBy(server, myId());
    }

    /** The VoIP user name of person. */
    public static String userName(OtherDevice person) throws Exception {
        return me().call("/voip/getaccount.json", "person_id", String.valueOf(person.personId)).getJSONObject("result").getString("user_name");
    }

    /** A new user on the main screen, signed in to the call service. */
    protected MainContainerActivity signedInToTheCallService() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        // The server reply alone is not enough; this waits until the call library holds an
        // account.
        waitFor("the call service's sign-in", 10_000, () -> pjsua.getAccount() != null);
        return main;
    }

    /** Signs in from the guide as a new user and opens the main screen it starts. */
    protected MainContainerActivity signInAndOpenMain() throws Exception {
        LoginGuideActivity guide = open(LoginGuideActivity.class, null);
        guide.findViewById(R.id.btn_login).performClick();
        return open(MainContainerActivity.class, waitForStart(guide, MainContainerActivity.class));
    }

    /** Runs the main looper until condition holds, for at most timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling first runs queued main-thread work, such as HTTP replies posted back, before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition true on the last
            // pass still passes. A timeout of 0 still idles and checks once.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The pause lets background threads move between checks.
            Thread.sleep(20);
        }
    }
}
