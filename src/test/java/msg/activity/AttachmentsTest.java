/*
 * Drives the signed-in app under Robolectric through photo, voice and location messages in a chat
 * with another device, checking what the chat shows and what the other device is told through the
 * server's polling. Each test opens the chat from the other person's profile with chat, then works
 * the send pad, the record button or the map screen with simulated taps, touches and activity
 * results. Holding the server's monitor in a synchronized block keeps a send in its sending state
 * long enough to see it. The media player provider set before each test derives clip lengths from
 * file sizes, so recordings are faked by writing bytes to the recorder's output file.
 */
package msg.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static msg.activity.PrivateMessagesTest.news;
import static msg.activity.PrivateMessagesTest.sessionOf;
import static msg.activity.PrivateMessagesTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import me.weiwei.AppTest;
import me.weiwei.OtherDevice;
import me.weiwei.R;
import me.weiwei.person.PersonActivity;

import msg.AudioUtils;
import msg.view.MessageAudioView;
import msg.view.MessageGPSContentView;
import msg.view.MessageImageContentView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.ApiServer;

/** Private messages with attachments: photos, voice messages and locations. */
public class AttachmentsTest extends AppTest {

    /** The device's media player: it plays the sound files in the audio folder, AMR at 1600 bytes a second. */
    @Before
    public void mediaPlayer() {
        // Robolectric asks this provider for the duration of each data source a player opens. It
        // matches the source against each file in the audio folder and turns the file size into
        // milliseconds, so 3 * 1600 bytes become 3000 ms; a source with no matching file yields
        // null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File[] files = new File(AudioUtils.getAudioDir()).listFiles();
            // listFiles gives null when the audio folder does not exist yet, which is treated as
            // no files.
            for (File f : files != null ? files : new File[0]) {
                if (source.equals(DataSource.toDataSource(f.getPath()))) {
                    return new ShadowMediaPlayer.MediaInfo((int) (f.length() * 1000 / 1600), 0);
                }
            }
            return null;
        });
    }

    @Test
    public void aPhotoFromTheAlbumShowsWhileUploadingGoesOutAndStaysOnThePhoneAndOneReceivedShows() throws Exception {
        signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        SessionActivity chat = chat(bob);
        // The picture is a 64 by 48 PNG in the public pictures folder, so a width of 64 later
        // tells the uploaded photo apart from Bob's 40-pixel one.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "album.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), png(64, 48));

        // While this block holds the server's monitor the upload is not answered, so the bubble
        // can be seen in its sending state; delivery is only awaited after the block ends.
        synchronized (server) {
            sendPad(chat, R.id.send_image);
            // The second item of the image dialog picks from the album, which the next lines
            // confirm through the started intent's action.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
            // Answers the album request as a gallery would, returning the picture's file URI.
            shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            waitFor("the photo shown while it uploads", 10_000, () -> shown(chat, MessageImageContentView.class) != null
                    && width(shown(chat, MessageImageContentView.class)) == 64
                    && "sending".equals(status(shown(chat, MessageImageContentView.class))));
        }
        // The delivered status text appears once the server has accepted the upload.
        waitFor("the photo delivered", 10_000, () -> "送达".equals(status(shown(chat, MessageImageContentView.class))));
        JSONObject sent = news(bob).getJSONObject(0);
        // Type 3 marks a photo message as the other device receives it.
        assertEquals(3, sent.getIntValue("type"));
        // Fetches the image from the URL the message carries, which shows that the uploaded bytes
        // were the 64-pixel picture.
        assertEquals(64, ImageIO.read(new URL(sent.getJSONObject("content").getString("url"))).getWidth());
        assertTrue("the user's own picture is kept", picture.exists());

        // Bob's photo is stored on the server first; his message then carries both its fetch URL
        // and its image id.
        String image = server.storeImage(png(40, 40));
        JSONObject content = new JSONObject();
        content.put("url", "http://127.0.0.1:" + ApiServer.PORT + "/image/file.jpg?id=" + image);
        content.put("image_id", image);
        bob.call("/message/send.json", "session_id", String.valueOf(sessionOf(chat)), "type", "3",
                "content", content.toJSONString());
        waitFor("Bob's photo shown", 10_000, () -> shown(chat, MessageImageContentView.class) != null
                && width(shown(chat, MessageImageContentView.class)) == 40);
    }

    @Test
    public void theCameraIsNotOpenedWhenThereIsNoFileToTakeThePhotoInto() throws Exception {
        signInAndOpenMain();
        SessionActivity chat = chat(new OtherDevice("Bob", 1, secondOfDayIn(5)));
        // the app's pictures folder cannot be made: a file has its name
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "me.maiquan");
        folder.getParentFile().mkdirs();
        // An empty file placed at the folder's path means no folder of that name can be made.
        Files.write(folder.toPath(), new byte[0]);
        sendPad(chat, R.id.send_image);
        // The first dialog item is the camera; draining every started activity shows that none of
        // them was an image capture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(chat).getNextStartedActivityForResult()) != null) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        }
    }

    @Test
    public void holdingRecordSendsAVoiceMessageAndTappingOneReceivedDownloadsAndPlaysIt() throws Exception {
        signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        SessionActivity chat = chat(bob);
        // Switches the input pad to voice mode, which brings up the record button that record
        // presses.
        chat.findViewById(R.id.btn_audio).performClick();
        // 3 * 1600 bytes is three seconds at the media player's rate, which the bubble shows as 3"
        // and the message carries as length 3.
        record(chat, 3 * 1600);
        waitFor("the voice message delivered", 10_000, () -> shown(chat, MessageAudioView.class) != null
                && "送达".equals(status(shown(chat, MessageAudioView.class))));
        assertTrue(shows(shown(chat, MessageAudioView.class), "3\""));
        JSONObject sent = news(bob).getJSONObject(0);
        // Type 7 marks a voice message.
        assertEquals(7, sent.getIntValue("type"));
        assertEquals(3, sent.getJSONObject("content").getIntValue("length"));

        // Bob's voice message: its sound comes from the server
        byte[] voice = new byte[2 * 1600];
        // A marker in the first byte lets the downloaded file be compared with what Bob uploaded.
        voice[0] = 42;
        // Uploads the clip as Bob by hand: a multipart form with one "attachment" part, with Bob's
        // token and the length in seconds in the query string.
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + ApiServer.PORT
                + "/storage/audioUpload.json?auth_token=" + bob.token + "&length=2").openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        try (OutputStream out = upload.getOutputStream()) {
            out.write("--part\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"tmp.amr\"\r\n\r\n".getBytes(UTF_8));
            out.write(voice);
            out.write("\r\n--part--\r\n".getBytes(UTF_8));
        }
        // The upload's JSON reply gives the audio id, which Bob's message refers to and which
        // later names the downloaded file.
        String id = JSONObject.parseObject(new String(upload.getInputStream().readAllBytes(), UTF_8)).getJSONObject("result").getString("id");
        bob.call("/message/send.json", "session_id", String.valueOf(sessionOf(chat)), "type", "7",
                "content", "{\"audio_id\":\"" + id + "\",\"length\":2}");
        waitFor("Bob's voice message", 10_000, () -> row(chat, "2\"") != null);
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Collects each MediaPlayer the app creates from here on, so the newest one can be checked
        // for playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File downloaded = new File(AudioUtils.getAudioDir(), id + ".amr");
        // The first taps may come before the download ends; tapping again on each poll until the
        // newest player plays covers that.
        waitFor("the download and a tap playing it", 10_000, () -> {
            content(shown(chat, MessageAudioView.class)).performClick();
            return players.size() > 0 && players.get(players.size() - 1).isPlaying();
        });
        // The clip is saved in the audio folder under its id with an .amr extension.
        assertEquals(voice[0], Files.readAllBytes(downloaded.toPath())[0]);
    }

    @Test
    public void aVoiceBubbleBoundAgainToAClipStillDownloadingDoesNotPlay() throws Exception {
        // Only clip 1 is on disk; clip 2 would have to come from the server.
        File clip = new File(AudioUtils.getAudioDir(), "1.amr");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[2 * 1600]);
        MessageAudioView bubble = new MessageAudioView(app());
        bubble.setDataSource("1");
        // the list binds the bubble to another voice message, whose clip the busy server has not sent yet
        synchronized (server) {
            bubble.setDataSource("2");
            bubble.play();
            // The playing animation stays stopped, so the rebound bubble did not play clip 1 for
            // message 2.
            assertFalse(((AnimationDrawable) bubble.findViewById(R.id.img_anim).getBackground()).isRunning());
        }
    }

    @Test
    public void aTooShortRecordingIsRefused() throws Exception {
        signInAndOpenMain();
        SessionActivity chat = chat(new OtherDevice("Bob", 1, secondOfDayIn(5)));
        chat.findViewById(R.id.btn_audio).performClick();
        // 800 bytes is half a second at 1600 bytes a second, below what the chat accepts.
        record(chat, 800);
        assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
        // Nothing is added to the chat.
        assertEquals(null, shown(chat, MessageAudioView.class));
    }

    /** A microphone that another app holds: the recorder cannot start, and, like the real one, cannot stop what never started. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Thrown as soon as the app starts recording, so no recording ever begins.
            throw new IllegalStateException("the microphone is in use");
        }

        @Implementation
        protected void stop() {
            // Only a recorder in the recording state may stop; with start always throwing that
            // never happens, so every stop throws.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("not recording");
            }
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecordingThatCannotStartIsRefusedAsTooShort() throws Exception {
        signInAndOpenMain();
        SessionActivity chat = chat(new OtherDevice("Bob", 1, secondOfDayIn(5)));
        chat.findViewById(R.id.btn_audio).performClick();
        // No bytes are written, as the recorder never started.
        record(chat, 0);
        assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
    }

    /** A microphone that, like the real one, cannot stop a recording that has nothing in it yet. */
    @Implements(MediaRecorder.class)
    public static class NothingRecordedYet extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // An output file that is empty or missing has length 0 and makes stop fail.
            if (new File(getOutputPath()).length() == 0) {
                throw new RuntimeException("stop failed.");
            }
            // With sound in the file the shadow's normal stop runs.
            super.stop();
        }
    }

    @Test
    @Config(shadows = NothingRecordedYet.class)
    public void aPressTooShortToRecordIsRefusedAndACancelledOneStopsAndEachFreesTheMicrophone() throws Exception {
        signInAndOpenMain();
        SessionActivity chat = chat(new OtherDevice("Bob", 1, secondOfDayIn(5)));
        chat.findViewById(R.id.btn_audio).performClick();
        // With no bytes written, stop throws, and the chat must still refuse the press as too
        // short.
        MediaRecorder recorder = record(chat, 0);
        assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
        // The recorder ends released even though stopping failed, which frees the microphone.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        // a press the system takes back (a call comes in, say) stops the recording and sends nothing
        View button = chat.findViewById(R.id.btn_record);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        recorder = chat.mRecorder;
        // This time the file holds three seconds of sound, so stop succeeds and only the cancel
        // decides that nothing is sent.
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), new byte[3 * 1600]);
        // ACTION_CANCEL ends the press instead of an ACTION_UP release on the button.
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The chat drops its recorder reference once it is released.
        assertNull(chat.mRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(null, shown(chat, MessageAudioView.class));
    }

    @Test
    public void theLocationEntrySendsTheFixWithItsAddress() throws Exception {
        signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        SessionActivity chat = chat(bob);
        sendPad(chat, R.id.send_location);
        ShadowActivity.IntentForResult map = shadowOf(chat).getNextStartedActivityForResult();
        // The map screen is built from the intent the chat started for its result.
        PositionActivity position = open(PositionActivity.class, map.intent);
        // no fix yet
        position.findViewById(R.id.right_layout).performClick();
        // Confirming before any fix is refused with a toast and the screen stays open.
        assertEquals("没有定位成功", ShadowToast.getTextOfLatestToast());

        // With a GPS fix present, confirming finishes the screen with a result.
        fix(31.2304, 121.4737);
        position.findViewById(R.id.right_layout).performClick();
        assertTrue(position.isFinishing());
        // Hands the map screen's result code and intent back to the chat as the system would.
        shadowOf(chat).receiveResult(map.intent, shadowOf(position).getResultCode(), shadowOf(position).getResultIntent());
        // The address is formed from the fix: north latitude and east longitude, each with four
        // decimals and a degree sign.
        waitFor("the location delivered with its address", 10_000, () -> shown(chat, MessageGPSContentView.class) != null
                && "送达".equals(status(shown(chat, MessageGPSContentView.class)))
                && "北纬31.2304° 东经121.4737°".equals(((TextView) shown(chat, MessageGPSContentView.class).findViewById(R.id.address)).getText().toString()));
        JSONObject content = news(bob).getJSONObject(0).getJSONObject("content");
        assertEquals("北纬31.2304° 东经121.4737°", content.getString("address"));
        // Coordinates are compared with a tolerance since they travel as JSON doubles.
        assertEquals(31.2304, content.getDoubleValue("lat"), 1e-9);
        assertEquals(121.4737, content.getDoubleValue("lng"), 1e-9);
    }

    @Test
    public void aLocationSentOfflineLooksItsAddressUpWhenResent() throws Exception {
        signInAndOpenMain();
        OtherDevice bob = new OtherDevice("Bob", 1, secondOfDayIn(5));
        SessionActivity chat = chat(bob);
        // A negative longitude is shown as a west longitude without its sign, 114.0579.
        fix(22.5431, -114.0579);
        // offline: the address lookup fails, and so does the message
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so the finally block can restore it.
        NetworkInfo online = network.getActiveNetworkInfo();
        // Reports a connected mobile network, so the app goes ahead and tries to send.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Plain HTTP connections go through a proxy at port 1 of the local host, which makes the
        // address lookup and the send fail; clearing the properties afterwards restores direct
        // connections.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        try {
            sendPad(chat, R.id.send_location);
            ShadowActivity.IntentForResult map = shadowOf(chat).getNextStartedActivityForResult();
            PositionActivity position = open(PositionActivity.class, map.intent);
            position.findViewById(R.id.right_layout).performClick();
            shadowOf(chat).receiveResult(map.intent, shadowOf(position).getResultCode(), shadowOf(position).getResultIntent());
            // The message is still shown, with the failed status.
            waitFor("the location failed", 10_000, () -> shown(chat, MessageGPSContentView.class) != null
                    && "failed".equals(status(shown(chat, MessageGPSContentView.class))));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            shadowOf(network).setActiveNetworkInfo(online);
        }
        View failed = shown(chat, MessageGPSContentView.class);
        ListView list = list(chat);
        long down = SystemClock.uptimeMillis();
        // The touch lands at the middle of the failed row, in the list's coordinates.
        float x = failed.getLeft() + failed.getWidth() / 2f, y = failed.getTop() + failed.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of main-looper time passes between down and up, long enough to count as a
        // long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The second item of the row's menu resends.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Resent online, the message has its address looked up this time.
        waitFor("resent with its address", 10_000, () -> "送达".equals(status(shown(chat, MessageGPSContentView.class)))
                && "北纬22.5431° 西经114.0579°".equals(((TextView) shown(chat, MessageGPSContentView.class).findViewById(R.id.address)).getText().toString()));
        assertEquals("北纬22.5431° 西经114.0579°", news(bob).getJSONObject(0).getJSONObject("content").getString("address"));
    }

    // ---------------------------------------------------------------- helpers

    /** The chat as the user opens it from the person's profile, once it has its server session. */
    SessionActivity chat(OtherDevice person) throws Exception {
        // The profile is opened for the person's id and counts as loaded once its name shows; its
        // send-message button then starts the chat.
        PersonActivity profile = open(PersonActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class)
                .putExtra("person_id", person.personId));
        waitFor("the profile", 10_000, () -> ((TextView) profile.findViewById(R.id.tv_name)).getText().length() > 0);
        profile.findViewById(R.id.tv_send_msg).performClick();
        SessionActivity chat = open(SessionActivity.class, waitForStart(profile, SessionActivity.class));
        // The chat counts as ready only once sessionOf gives a server session above 0.
        waitFor("the chat's session on the server", 10_000, () -> sessionOf(chat) > 0);
        return chat;
    }

    /** Taps an entry of the send pad (the "+" popup). */
    static void sendPad(SessionActivity chat, int entry) {
        // Opens the "+" popup; the entry is then found in the latest popup window the app showed.
        chat.findViewById(R.id.input_pad_other).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        // Runs the main-looper work the tap posted, such as showing dialogs or starting
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the record button while the microphone gives bytes of sound, then lets go; returns the recorder it used. */
    static MediaRecorder record(SessionActivity chat, int bytes) throws Exception {
        View button = chat.findViewById(R.id.btn_record);
        long down = SystemClock.uptimeMillis();
        // The recorder exists only from the touch-down on, so it is read right after.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        MediaRecorder recorder = chat.mRecorder;
        // With zero bytes no file is written, which the recorder shadows above rely on to fail.
        if (bytes > 0) {
            Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), new byte[bytes]);
        }
        // A second passes on the main looper between press and release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Lets the chat finish handling the release before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    /** The device's position fix. */
    static void fix(double lat, double lng) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the simulated fix reaches the app's listeners.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // Runs the location callbacks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest row on screen whose message is shown by a view of kind, or null. */
    static View shown(SessionActivity chat, Class<?> kind) {
        ListView list = list(chat);
        // Walks the children from the bottom up, so the lowest row on screen, the newest message,
        // is found first.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            // A row matches if its bubble's first child is of kind, or if its message_content view
            // itself is.
            if (kind.isInstance(content(list.getChildAt(i))) || kind.isInstance(list.getChildAt(i).findViewById(R.id.message_content))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** What a message row shows inside its bubble, or null. */
    static View content(View row) {
        ViewGroup bubble = (ViewGroup) row.findViewById(R.id.message_content);
        // Rows without a message_content view give null.
        return bubble != null ? bubble.getChildAt(0) : null;
    }

    /** The width of the picture a photo row shows, or 0. */
    static int width(View row) {
        // Gives 0 until a bitmap has been loaded into the ImageView.
        ImageView picture = (ImageView) content(row);
        return picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null
                ? ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() : 0;
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes; only its size matters to the
     * tests.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
