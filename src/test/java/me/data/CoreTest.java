/*
 * Robolectric tests of the app's core against the local ApiServer: the device identity and token
 * renewal, the server clock, list caching, paging failure, HTTP error and connection handling,
 * task queues, regression, file writes, image downloads and cache, and the captcha queue.
 * signInDevice must run first, because refreshMe and the token test read the anonymous account it
 * fills. refreshMe and its callers share lastError. The waits poll through AppTest's waitFor and
 * compare against AppTest's server.
 */
package me.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import me.app.MyApplication;
import me.weiwei.AppTest;
import msg.view.SmileArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import util.fs.IFileUtil;
import util.misc.AsyncTaskTransit;
import util.misc.Calibrator;
import util.misc.DiscreteListener;
import util.misc.DiscreteManager;
import util.misc.DiscreteManagerUtils;
import util.misc.Environment;
import util.misc.ImageDownloadManager;
import util.misc.JsonUtils;
import util.misc.LinearRegression;
import util.network.Http;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;
import util.parser.Emoji;
import util.task.TaskItem;
import util.task.TaskQueue;

/** The app's start, its identity and tokens, the server clock, and the helpers under them. */
public class CoreTest extends AppTest {
    /**
     * This is the error of the last profile refresh. 0 means no answer yet, and refreshMe resets
     * it before each refresh; 1 is the success value the tests assert.
     */
    private final int[] lastError = {0};

    /** Starts a screen and waits for the device's identity, which the first request asks for. */
    private UserAccount signInDevice() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        UserAccount anonymous = Common.GetSingletonsInstance().GetAnonymousAccount();
        // The time call is made only so that a first request goes out, which makes the device's
        // identity be fetched; that is why its listener is null.
        Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi("/general/time.json?&auth_token=", null, null, 0);
        waitFor("the device's identity", 10_000, () -> anonymous.getAuthToken() != null);
        return anonymous;
    }

    private Person refreshMe() throws Exception {
        final Person me = Common.GetSingletonsInstance().GetAnonymousAccount().getMe();
        lastError[0] = 0;
        // The listener removes itself on its first event, so a second refresh in the same test
        // adds a fresh one and an old listener never overwrites lastError.
        me.AddListener(new DataListener() {
            public void DataEvent(Data data, int error, int op, String str_error, Object[] params) {
                lastError[0] = error;
                me.RemoveListener(this);
            }
        });
        me.refresh(hashCode());
        // Any nonzero error ends the wait, success or failure, so callers check lastError
        // themselves.
        waitFor("the own profile", 10_000, () -> lastError[0] != 0);
        return me;
    }

    @Test
    public void startGetsTheDeviceIdentityAndLoadsTheOwnProfile() throws Exception {
        UserAccount anonymous = signInDevice();
        refreshMe();
        // the own profile was asked for the person the device's identity gave
        Person me = anonymous.getMe();
        assertEquals(1, lastError[0]);
        assertNotNull(anonymous.getAuthToken());
        assertTrue(anonymous.getPersonID() != 0);
        // The profile fetched must belong to the person id that the sign-in gave.
        assertEquals(anonymous.getPersonID(), JsonUtils.getLong(me.getData(), "person_id", 0));
        assertEquals(1, JsonUtils.getInteger(me.getData(), "reg_step", 0));
        // A new UserAccount named "anonymous" reads the same token, so the token was stored and
        // not only held in this object.
        assertEquals(anonymous.getAuthToken(), new UserAccount("anonymous").getAuthToken());
    }

    @Test
    public void expiredTokenIsRefreshedAndUnknownTokenGetsANewIdentity() throws Exception {
        long lifetime = ApiServer.tokenLifetimeMs;
        // Tokens live 1 s here, so the 1.2 s sleep outlasts the first one. The finally block
        // restores the server's lifetime for later tests.
        ApiServer.tokenLifetimeMs = 1000;
        try {
            UserAccount anonymous = signInDevice();
            String first = anonymous.getAuthToken();
            Thread.sleep(1200);
            refreshMe();
            assertEquals(1, lastError[0]);
            // The refresh still succeeds, now with a renewed token.
            assertNotEquals(first, anonymous.getAuthToken());
        } finally {
            ApiServer.tokenLifetimeMs = lifetime;
        }
        UserAccount anonymous = Common.GetSingletonsInstance().GetAnonymousAccount();
        long person = anonymous.getPersonID();
        // This token was never issued by the server. The refresh must still succeed, with a new
        // token and the same person id.
        anonymous.RestOauthToken("unknown-token");
        refreshMe();
        assertEquals(1, lastError[0]);
        assertNotEquals("unknown-token", anonymous.getAuthToken());
        assertEquals(person, anonymous.getPersonID());
    }

    @Test
    public void serverClockFollowsTimeApi() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        Calibrator.currentServerMsTime();
        // Calibration starts with the first currentServerMsTime call. The wait lasts up to 20 s,
        // until the lag is within 1 s of the server's configured lead.
        waitFor("clock calibration", 20_000,
                () -> Math.abs(Calibrator.getTimeLag() - SERVER_CLOCK_AHEAD_MS) < 1000);
        // The corrected local time then matches the server's own clock within 1 s.
        assertTrue(Math.abs(Calibrator.currentServerMsTime() - server.now()) < 1000);
    }

    @Test
    public void listCacheSurvivesSaveAndLoad() throws Exception {
        FriendList list = new FriendList();
        // Both lists use the same account, so LoadCache reads what SaveCache wrote.
        list.mTransit.mAccount = Common.GetSingletonsInstance().getAccount();
        list.InsertRow(JsonUtils.Parse("{\"person_id\":7,\"name\":\"a\"}"));
        list.InsertRow(JsonUtils.Parse("{\"person_id\":8,\"name\":\"b\"}"));
        // The paging flag and additional data are set so the round trip covers them as well as the
        // rows.
        list.m_bHasMore = true;
        list.mAdditional = JsonUtils.Parse("{\"title\":\"t\"}");
        list.SaveCache();

        FriendList loaded = new FriendList();
        loaded.mTransit.mAccount = list.mTransit.mAccount;
        loaded.LoadCache();
        // Rows keep their order: the second one inserted, "b", is at index 1.
        assertEquals(2, loaded.mList.length);
        assertEquals("b", JsonUtils.getString(loaded.mList[1], "name", null));
        assertTrue(loaded.IsHaveMore());
        assertEquals("t", JsonUtils.getString(loaded.mAdditional, "title", null));
        // A loaded cache leaves the list marked as having data.
        assertEquals(Data.STATUS_HAVE_DATA, loaded.GetStatus());
    }

    @Test
    public void emojiListIsReadFromItsPlistAndEachHasItsPicture() {
        ArrayList<String> emoji = SmileArray.getEmoji();
        // The plist holds 8 entries, and the first is the sun sign.
        assertEquals(8, emoji.size());
        assertEquals("☀", emoji.get(0));
        for (String e : emoji) {
            // Each entry's text is the assertion message, so a failure names the entry without a
            // picture.
            assertNotNull(e, Emoji.GetDrawable(RuntimeEnvironment.getApplication(), e));
        }
    }

    @Test
    public void failedGetMoreFreesPaging() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        // This FriendList points at a path the server does not serve, so every get-more fails.
        SingleApiList list = new FriendList() {
            @Override
            protected StringBuffer getAPI(int command_id) {
                return new StringBuffer("/no/such/list.json?&auth_token=");
            }
        };
        list.m_bHasMore = true;
        final int[] error = {0};
        list.AddListener((data, err, op, str, params) -> error[0] = err);
        // GetMore returns true when it starts a request; the same call at the end proves a new one
        // can start after the failure.
        assertTrue(list.GetMore(1));
        waitFor("get-more to fail", 10_000, () -> error[0] != 0);
        assertNotEquals(1, error[0]);
        // The failure must clear the get-more operation, or paging would stay blocked.
        assertFalse(list.IsOperation(ListData.LIST_OPERATION_GET_MORE));
        assertTrue(list.GetMore(1));
    }

    @Test
    public void requestsThatEndAsTheyStartAreReportedAndFreeTheirConnection() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        HttpManager http = Common.GetSingletonsInstance().mMultiHttpManager;
        final List<Integer> codes = new ArrayList<Integer>();
        HttpManagerListener listener = new HttpManagerListener() {
            public void httpUploadProgress(int current, int total, AsyncTaskTransit transit) {}

            public void httpDownloadProgress(int current, int total, AsyncTaskTransit transit) {}

            public void httpFinished(HttpManager manager, HttpResult result, AsyncTaskTransit transit, int code) {
                codes.add(code);
            }
        };
        String time = "http://127.0.0.1:" + ApiServer.PORT + "/general/time.json";
        // a simulated failure
        Http.mErrorRatio = 100;
        try {
            http.get(time, listener, new AsyncTaskTransit(), null, 0, true, false);
            waitFor("the failure", 5_000, () -> codes.size() == 1);
        } finally {
            Http.mErrorRatio = 0;
        }
        // A simulated failure is reported with code -1.
        assertEquals(-1, (int) codes.get(0));
        // placeholders, which finish at once, as many as the manager's connections, then a real request
        for (int i = 0; i < 5; i++) {
            http.get("http://fake", listener, new AsyncTaskTransit(), null, 0, false, false);
        }
        // This real request can finish only if the placeholders released the connections they
        // took.
        http.get(time, listener, new AsyncTaskTransit(), null, 0, true, false);
        // One failure, five placeholders and one real request make 7 reports, and the last one
        // must be 200.
        waitFor("the request after them", 10_000, () -> codes.size() == 7);
        assertEquals(200, (int) codes.get(6));
    }

    /** A task that completes with result inside DoTask (0: it stays running), counting its starts. */
    static class Step extends TaskItem {
        /**
         * The completion code to report: 0 never completes, 1 succeeds, and a negative value
         * fails.
         */
        final int result;
        int starts;

        Step(int result) {
            this.result = result;
        }

        /**
         * DoTask returns 1 in every case; the end is reported only through compelete.
         */
        public int DoTask() {
            starts++;
            if (result != 0) {
                // Completing from inside DoTask is the case under test: the queue hears the end
                // before DoTask has returned.
                compelete(result);
            }
            return 1;
        }

        public void CancelTask() {}
    }

    @Test
    public void aTaskQueueWhoseTasksCompleteInsideDoTaskReportsOnceAndStartsNothingAfterAFailure() {
        final List<Object> reports = new ArrayList<Object>();
        TaskQueue done = new TaskQueue();
        done.AddTask(0, new Step(1));
        done.mListener = (queue, param) -> reports.add(param);
        // The start parameter "run" comes back to the listener once, when the single step
        // completes with 1.
        done.start("run");
        assertEquals(1, reports.size());
        assertEquals("run", reports.get(0));

        TaskQueue failed = new TaskQueue();
        Step next = new Step(0);
        // The first step fails with -100 inside DoTask, so the second step must never be started.
        failed.AddTask(0, new Step(-100));
        failed.AddTask(1, next);
        failed.mListener = (queue, param) -> reports.add(queue);
        failed.start("run");
        // One report for the failed queue is added to the first queue's one, making 2.
        assertEquals(2, reports.size());
        assertEquals(-100, failed.GetError());
        assertEquals(0, next.starts);
    }

    @Test
    public void multipleRegressionFitsTwoRegressors() {
        // y = 1 + 2*x1 + 3*x2, rows of x1, x2, y
        double[] data = {0, 0, 1, 1, 0, 3, 0, 1, 4, 1, 1, 6, 2, 3, 14};
        double[] answer = new double[3];
        // There are 5 rows of 3 columns. A return of 0 is success, and answer holds the intercept
        // and then the two coefficients, 1, 2 and 3.
        assertEquals(0, LinearRegression.MultipleRegression(data, 5, 3, answer, null));
        assertEquals(1, answer[0], 1e-9);
        assertEquals(2, answer[1], 1e-9);
        assertEquals(3, answer[2], 1e-9);
    }

    @Test
    public void aWriteWhoseSourceFailsLeavesNoPartOfTheFile() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        IFileUtil images = MyApplication.mFileManager.GetImageFileUtil();
        // The stream yields 5000 bytes and then throws, as if storage went away mid-copy.
        images.WriteToFile("broken.jpg", new InputStream() {
            int read;

            public int read() throws IOException {
                if (read++ < 5000) {
                    return 1;
                }
                throw new IOException("the card was taken out");
            }
        });
        // None of the 5000 bytes written may remain under the name.
        assertFalse(images.IsExist("broken.jpg"));
    }

    @Test
    public void imagesAskedAtNoWidthKeepTheirAddressLoadWhileAnotherScreenCancelsAndFillTheClearedCache() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        String cdn = "http://img.cdn.example/a.jpg";
        // Width and height of 0 leave the URL as it was.
        assertEquals(cdn, DiscreteManagerUtils.generateImageUrl(cdn, 0, 0, DiscreteManagerUtils.IMAGE_TYPE_IMAGE));

        // one screen's image loads on while the next screen cancels its own
        final Map<String, Integer> ends = new HashMap<String, Integer>();
        // The environment is global, so it is saved here and restored in the finally block.
        int[] before = Environment.getEnvironment();
        try {
            // Each download is tagged with the environment current when it is asked for.
            // Cancelling {2} should end only the second download.
            Environment.setEnvironment(new int[]{1});
            DiscreteManagerUtils.DownloadURL(storedImage(), 0, 0, 0, ending(ends, "first"), null, new int[1]);
            Environment.setEnvironment(new int[]{2});
            DiscreteManagerUtils.DownloadURL(storedImage(), 0, 0, 0, ending(ends, "second"), null, new int[1]);
            Environment.Cancel(new int[]{2});
        } finally {
            Environment.setEnvironment(before);
        }
        waitFor("the first image", 10_000, () -> ends.containsKey("first"));
        // The first download finishes with 1, and the cancelled one ends with 2.
        assertEquals(1, (int) ends.get("first"));
        assertEquals(2, (int) ends.get("second"));

        // after clearing, the cache holds images up to its size again
        ImageDownloadManager.CacheImageInMemory("big", Bitmap.createBitmap(1024, 1024, Bitmap.Config.RGB_565));
        new ImageDownloadManager().ClearImageCache();
        ImageDownloadManager.CacheImageInMemory("a", Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565));
        ImageDownloadManager.CacheImageInMemory("b", Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565));
        // Small images cached after the clear must still be found, so the clear freed the cache's
        // room.
        assertNotNull(DiscreteManagerUtils.GetImageFromCache("a", 0, 0, DiscreteManagerUtils.IMAGE_TYPE_UNKONW));
    }

    private String storedImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        // The URL's id is whatever storeImage returned for the 16x16 PNG's bytes.
        return "http://127.0.0.1:" + ApiServer.PORT + "/image/file.jpg?id=" + server.storeImage(png.toByteArray());
    }

    /** Records the end code of a download under name. */
    private static DiscreteListener ending(final Map<String, Integer> ends, final String name) {
        return new DiscreteListener() {
            public void DiscreteFinished(DiscreteManager queue, Object obj, int handle, Object param, int code) {
                // A later end for the same name overwrites the earlier code.
                ends.put(name, code);
            }

            public void queue_upload_progress(DiscreteManager queue, int handle, Object obj, int current, int total) {}

            public void queue_download_progress(DiscreteManager queue, int handle, Object obj, int current, int total) {}
        };
    }

    @Test
    public void aQueuedCaptchaStartsOnceTheOneBeforeItPassesOrIsCancelled() {
        Captcha captcha = Common.GetSingletonsInstance().mValidate;
        List<Integer> ops = new ArrayList<Integer>();
        captcha.AddListener((data, err, op, str, params) -> ops.add(op));
        // Three validations are queued in order: the first runs and the other two wait.
        for (int task = 1; task <= 3; task++) {
            captcha.messageHandler("start validate", 0, 0, new Object[] {task, "r" + task, "a" + task, "http://127.0.0.1:18080/none.png"});
        }
        // Events from the starts are dropped, so only what follows each step is compared.
        ops.clear();
        // Passing the first validation reports VALIDATE_COMPELETE and then starts the second.
        captcha.messageHandler("validate compelete", 1, 0, null);
        assertEquals(List.of(Captcha.VALIDATE_COMPELETE, Captcha.VALIDATE_START), ops);
        ops.clear();
        // Cancelling the second validation starts the third.
        captcha.CancelValidate();
        assertEquals(List.of(Captcha.VALIDATE_START), ops);
    }
}
