package me.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import me.weiwei.AppTest;
import msg.view.SmileArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import util.misc.Calibrator;
import util.misc.JsonUtils;
import util.parser.Emoji;

/** The app's start, its identity and tokens, and the server clock. */
public class CoreTest extends AppTest {
    private final int[] lastError = {0};

    /** Starts a screen and waits for the device's identity, which the first request asks for. */
    private UserAccount signInDevice() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        UserAccount anonymous = Common.GetSingletonsInstance().GetAnonymousAccount();
        Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi("/general/time.json?&auth_token=", null, null, 0);
        waitFor("the device's identity", 10_000, () -> anonymous.getAuthToken() != null);
        return anonymous;
    }

    private Person refreshMe() throws Exception {
        final Person me = Common.GetSingletonsInstance().GetAnonymousAccount().getMe();
        lastError[0] = 0;
        me.AddListener(new DataListener() {
            public void DataEvent(Data data, int error, int op, String str_error, Object[] params) {
                lastError[0] = error;
                me.RemoveListener(this);
            }
        });
        me.refresh(hashCode());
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
        assertEquals(anonymous.getPersonID(), JsonUtils.getLong(me.getData(), "person_id", 0));
        assertEquals(1, JsonUtils.getInteger(me.getData(), "reg_step", 0));
        assertEquals(anonymous.getAuthToken(), new UserAccount("anonymous").getAuthToken());
    }

    @Test
    public void expiredTokenIsRefreshedAndUnknownTokenGetsANewIdentity() throws Exception {
        long lifetime = ApiServer.tokenLifetimeMs;
        ApiServer.tokenLifetimeMs = 1000;
        try {
            UserAccount anonymous = signInDevice();
            String first = anonymous.getAuthToken();
            Thread.sleep(1200);
            refreshMe();
            assertEquals(1, lastError[0]);
            assertNotEquals(first, anonymous.getAuthToken());
        } finally {
            ApiServer.tokenLifetimeMs = lifetime;
        }
        UserAccount anonymous = Common.GetSingletonsInstance().GetAnonymousAccount();
        long person = anonymous.getPersonID();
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
        waitFor("clock calibration", 20_000,
                () -> Math.abs(Calibrator.getTimeLag() - SERVER_CLOCK_AHEAD_MS) < 1000);
        assertTrue(Math.abs(Calibrator.currentServerMsTime() - server.now()) < 1000);
    }

    @Test
    public void listCacheSurvivesSaveAndLoad() throws Exception {
        FriendList list = new FriendList();
        list.mTransit.mAccount = Common.GetSingletonsInstance().getAccount();
        list.InsertRow(JsonUtils.Parse("{\"person_id\":7,\"name\":\"a\"}"));
        list.InsertRow(JsonUtils.Parse("{\"person_id\":8,\"name\":\"b\"}"));
        list.m_bHasMore = true;
        list.mAdditional = JsonUtils.Parse("{\"title\":\"t\"}");
        list.SaveCache();

        FriendList loaded = new FriendList();
        loaded.mTransit.mAccount = list.mTransit.mAccount;
        loaded.LoadCache();
        assertEquals(2, loaded.mList.length);
        assertEquals("b", JsonUtils.getString(loaded.mList[1], "name", null));
        assertTrue(loaded.IsHaveMore());
        assertEquals("t", JsonUtils.getString(loaded.mAdditional, "title", null));
        assertEquals(Data.STATUS_HAVE_DATA, loaded.GetStatus());
    }

    @Test
    public void emojiListIsReadFromItsPlistAndEachHasItsPicture() {
        ArrayList<String> emoji = SmileArray.getEmoji();
        assertEquals(8, emoji.size());
        assertEquals("☀", emoji.get(0));
        for (String e : emoji) {
            assertNotNull(e, Emoji.GetDrawable(RuntimeEnvironment.getApplication(), e));
        }
    }

    @Test
    public void failedGetMoreFreesPaging() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        SingleApiList list = new FriendList() {
            @Override
            protected StringBuffer getAPI(int command_id) {
                return new StringBuffer("/no/such/list.json?&auth_token=");
            }
        };
        list.m_bHasMore = true;
        final int[] error = {0};
        list.AddListener((data, err, op, str, params) -> error[0] = err);
        assertTrue(list.GetMore(1));
        waitFor("get-more to fail", 10_000, () -> error[0] != 0);
        assertNotEquals(1, error[0]);
        assertFalse(list.IsOperation(ListData.LIST_OPERATION_GET_MORE));
        assertTrue(list.GetMore(1));
    }

    @Test
    public void aQueuedCaptchaStartsOnceTheOneBeforeItPassesOrIsCancelled() {
        Captcha captcha = Common.GetSingletonsInstance().mValidate;
        List<Integer> ops = new ArrayList<Integer>();
        captcha.AddListener((data, err, op, str, params) -> ops.add(op));
        for (int task = 1; task <= 3; task++) {
            captcha.messageHandler("start validate", 0, 0, new Object[] {task, "r" + task, "a" + task, "http://127.0.0.1:18080/none.png"});
        }
        ops.clear();
        captcha.messageHandler("validate compelete", 1, 0, null);
        assertEquals(List.of(Captcha.VALIDATE_COMPELETE, Captcha.VALIDATE_START), ops);
        ops.clear();
        captcha.CancelValidate();
        assertEquals(List.of(Captcha.VALIDATE_START), ops);
    }
}
