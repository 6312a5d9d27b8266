package me.weiwei;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.data.UserAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ApiServer;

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
        if (System.getenv("APPLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        ApiServer.clockOffsetMs = SERVER_CLOCK_AHEAD_MS;
        server = ApiServer.ensureStarted();
        UserAccount.IS_KICKED_OUT = false;
        // the device's storage card is in
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

    /** Opens a screen as the system does for intent (null: a plain start); it closes after the test. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            try {
                mScreens.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen that closed itself
            }
        }
    }

    /** Runs the main looper until condition holds, for at most timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
