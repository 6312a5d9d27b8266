package me.weiwei;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.util.concurrent.Callable;

import me.data.Common;
import me.data.UserAccount;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ApiServer;

/**
 * Base of the app's tests: the server stand-in runs in-process on the port of api_url, and each
 * test starts as a fresh install (the singletons of the app outlive a test, so their accounts are
 * emptied).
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
        server.forgetDevices();
        Common common = Common.GetSingletonsInstance();
        for (UserAccount account : new UserAccount[]{common.getAccount(), common.GetAnonymousAccount(), common.getMemoryAccount()}) {
            account.loginAs(account, 0L, null);
        }
        UserAccount.IS_KICKED_OUT = false;
        // the device's storage card is in
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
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
