/*
 * Checks the app's push path. The client id stored at start must be registered with the server as
 * this person's push token. A chat push is not notified while the main screen is in front, but it
 * is after that screen stops, and the notification's tap then opens the chat. The second test
 * keeps the main screen in an ActivityController, so it can pause it, stop it, hand it a new
 * intent and destroy it.
 */
package me.weiwei.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.igexin.slavesdk.MessageManager;

import me.data.Common;
import me.weiwei.AppTest;
import me.weiwei.OtherDevice;
import me.weiwei.R;
import me.weiwei.activity.MainContainerActivity;
import me.weiwei.guide.LoginGuideActivity;

import msg.activity.SessionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The push service: the install's client id reaches the server, and a chat's push outside the app opens the chat. */
public class PushTest extends AppTest {

    @Test
    public void theClientIdGivenAtStartReachesTheServerAsPushToken() throws Exception {
        signInAndOpenMain();
        // The client id is read from the private push preferences under the key clientid.
        String clientId = RuntimeEnvironment.getApplication().getSharedPreferences("push", Context.MODE_PRIVATE).getString("clientid", null);
        long me = Common.GetSingletonsInstance().getAccount().getPersonID();
        // The upload is asynchronous, so the check waits until the server holds the same id for
        // this person.
        waitFor("the push token", 10_000, () -> clientId.equals(server.pushToken(me)));
    }

    @Test
    public void aChatPushWhileTheAppIsLeftIsNotifiedAndItsTapOpensTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LoginGuideActivity guide = open(LoginGuideActivity.class, null);
        guide.findViewById(R.id.btn_login).performClick();
        // Built through Robolectric instead of open, so the test controls the main screen's
        // lifecycle from here on.
        ActivityController<MainContainerActivity> main = Robolectric.buildActivity(MainContainerActivity.class,
                waitForStart(guide, MainContainerActivity.class)).setup();
        OtherDevice olga = new OtherDevice("Olga", 2, secondOfDayIn(5));
        long me = Common.GetSingletonsInstance().getAccount().getPersonID();
        // Olga opens a session with the signed-in user and sends a message, so the chat has
        // content when it opens.
        long session = olga.call("/message/start_session.json", "user_id_list", me + "," + olga.personId)
                .getJSONObject("result").getLongValue("sessionId");
        olga.call("/message/send.json", "session_id", String.valueOf(session), "type", "1", "content", "早上好");
        JSONObject push = new JSONObject();
        // The payload carries the text, session id, sender id and name, with the type field set to
        // 14.
        push.put("type", 14);
        push.put("msg", "Olga: 早上好");
        push.put("session_id", session);
        push.put("person_id", olga.personId);
        push.put("name", "Olga");

        // while the main screen is in front the push is not shown
        MessageManager.getInstance().deliver(app, push.toJSONString().getBytes("UTF-8"));
        // Running the main looper's queued work first makes the zero count a real result rather
        // than an early one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notices).size());

        // the user leaves the app
        main.pause().stop();
        // After pause and stop, the same push must produce a notification.
        MessageManager.getInstance().deliver(app, push.toJSONString().getBytes("UTF-8"));
        waitFor("the notification", 10_000, () -> shadowOf(notices).getNotification(0) != null);
        Notification notice = shadowOf(notices).getNotification(0);
        assertEquals("喂喂", shadowOf(notice).getContentTitle().toString());
        assertEquals("Olga: 早上好", shadowOf(notice).getContentText().toString());
        // The text is the push's msg field unchanged, under the app's title and push icon.
        assertEquals(R.drawable.push_icon, notice.icon);

        // its tap brings the main screen back, which opens the chat
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        // The tap intent is handed to the existing main screen as a new intent, and the main
        // screen is what starts the chat.
        main.newIntent(tap);
        SessionActivity chat = open(SessionActivity.class, waitForStart(main.get(), SessionActivity.class));
        waitFor("Olga's message", 10_000, () -> row(chat, "早上好") != null);
        // The controller's activity is torn down here, since nothing else in this test destroys
        // it.
        main.destroy();
    }
}
