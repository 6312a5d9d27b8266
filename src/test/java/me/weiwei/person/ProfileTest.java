/*
 * Robolectric tests that drive the person screens against a local test server: registration and
 * its refusals, the crop screen, the own profile and its editing, other people's profiles,
 * friendship, blocking, reports and the large image view. Each test signs in, taps views by id,
 * answers the latest dialog held by ShadowAlertDialog, then checks screen text or the person
 * record read back through info. Picture picking runs through pickPicture and pictureToCrop, which
 * answer the crop screen's album request with a generated PNG file and pass the crop result back
 * to the opener. chooseItem, pickDate and assertRefusal act on the most recently shown dialog, so
 * each must follow the tap that opens it.
 */
package me.weiwei.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import me.app.MyApplication;
import me.data.view.ImageDownloadView;
import me.data.view.LandscapeListView;
import me.data.view.RectangleImageView;
import me.weiwei.AppTest;
import me.weiwei.OtherDevice;
import me.weiwei.R;
import me.weiwei.activity.MainContainerActivity;
import me.weiwei.activity.report.ComplainActivity;
import me.weiwei.alarm.SetAlarmActivity;
import me.weiwei.voip.CallOutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import util.misc.utils;

/** Registration, the own profile and its editing, other people's profiles, friends, blocking, reports and the large images. */
public class ProfileTest extends AppTest {

    @Test
    public void registrationSendsTheProfileAndGoesOnToTheAlarms() throws Exception {
        // The test waits for the main screen to start EditInfoActivity and opens it from that
        // intent, so its views can be tapped.
        EditInfoActivity screen = open(EditInfoActivity.class, waitForStart(signInAndOpenMain(), EditInfoActivity.class));
        screen.findViewById(R.id.img_avatar).performClick();
        // Item 1 of the avatar dialog starts the crop screen that pickPicture then serves.
        chooseItem(1);
        pickPicture(screen);
        // The avatar URL is set only once the upload finishes, so it is read after waiting for it
        // to be non-null.
        waitFor("the uploaded avatar", 10_000, () -> ((ImageDownloadView) screen.findViewById(R.id.img_avatar)).getUrl() != null);
        String avatar = ((ImageDownloadView) screen.findViewById(R.id.img_avatar)).getUrl();
        ((EditText) screen.findViewById(R.id.tv_nickname)).setText("Nina");
        screen.findViewById(R.id.btn_gender).performClick();
        // In the gender dialog, item 1 is stored as gender 2, as asserted below; item 0 gives 1,
        // as the edit test shows.
        chooseItem(1);
        screen.findViewById(R.id.btn_birthday).performClick();
        // Months are zero-based, as in Calendar and DatePicker, so (2000, 2, 25) is 25 March 2000,
        // and seconds() turns the same date into local midnight for the comparison.
        pickDate(2000, 2, 25);
        screen.findViewById(R.id.btn_ok).performClick();

        // Submitting moves on to the alarm screen, after which the server record holds the entered
        // fields and reg_step 2.
        waitForStart(screen, SetAlarmActivity.class);
        JSONObject me = info(me(), myId());
        assertEquals("Nina", me.getString("name"));
        assertEquals(2, me.getIntValue("gender"));
        assertEquals(avatar, me.getString("logo"));
        assertEquals(seconds(2000, 2, 25), me.getLongValue("birthday"));
        assertEquals(2, me.getIntValue("reg_step"));
        // the uncropped picture follows as the full avatar
        waitFor("the full avatar", 10_000, () -> !info(me(), myId()).getString("avatar_full").isEmpty());
    }

    @Test
    public void theCropScreenSwitchedToTheWideFrameCutsThePictureInThatFramesShape() throws Exception {
        EditInfoActivity screen = open(EditInfoActivity.class, waitForStart(signInAndOpenMain(), EditInfoActivity.class));
        screen.findViewById(R.id.img_avatar).performClick();
        chooseItem(1);
        // The frame is switched only after a picture is loaded, since pictureToCrop waits until
        // the use button is enabled.
        RectangleImageActivity crop = pictureToCrop(waitForStart(screen, RectangleImageActivity.class));
        ((RectangleImageView) crop.findViewById(R.id.view359)).resetCropBorder(RectangleImageView.CROP_TYPE_HORIZATAL_RECT);
        // Pressing use puts the cut bitmap in the memory cache under "crop", where it is read
        // back.
        crop.findViewById(R.id.view310).performClick();
        Bitmap cut = MyApplication.memoryImageCache.get("crop");
        // the wide frame is 4:3
        assertEquals(4 / 3f, cut.getWidth() / (float) cut.getHeight(), 0.05f);
    }

    @Test
    public void registrationRefusesMissingFieldsAndAnAgeOver30() throws Exception {
        EditInfoActivity screen = open(EditInfoActivity.class, waitForStart(signInAndOpenMain(), EditInfoActivity.class));
        // With nothing filled in, the first refusal is about the avatar; each later refusal names
        // the next missing field, in the order avatar, nickname, gender, birthday.
        assertRefusal(screen, "请自觉爆照");
        screen.findViewById(R.id.img_avatar).performClick();
        chooseItem(1);
        pickPicture(screen);
        waitFor("the uploaded avatar", 10_000, () -> ((ImageDownloadView) screen.findViewById(R.id.img_avatar)).getUrl() != null);
        assertRefusal(screen, "请自觉填写昵称");
        ((EditText) screen.findViewById(R.id.tv_nickname)).setText("Olga");
        assertRefusal(screen, "请自觉填写性别");
        screen.findViewById(R.id.btn_gender).performClick();
        chooseItem(1);
        assertRefusal(screen, "请自觉填写生日");
        screen.findViewById(R.id.btn_birthday).performClick();
        // Someone born on 1 January, 31 years ago, is at least 31 today, which the screen treats
        // as over 30.
        pickDate(Calendar.getInstance().get(Calendar.YEAR) - 31, 0, 1);
        screen.findViewById(R.id.btn_ok).performClick();
        AlertDialog tooOld = ShadowAlertDialog.getLatestAlertDialog();
        // Too old shows a message dialog rather than a refusal title.
        assertEquals(screen.getString(R.string.too_old_tips), shadowOf(tooOld).getMessage().toString());
        // No negative button is visible, so the dialog offers only the positive way out.
        assertFalse(tooOld.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        // The refused registration leaves reg_step at 1 on the server.
        assertEquals(1, info(me(), myId()).getIntValue("reg_step"));

        // 30 until a birthday still to come this year is not too old
        tooOld.dismiss();
        // Today minus 31 years plus one day puts the birthday on tomorrow, so the person is still
        // 30; for example, 10 May today gives 11 May, 31 years back.
        Calendar thirty = Calendar.getInstance();
        thirty.add(Calendar.YEAR, -31);
        thirty.add(Calendar.DAY_OF_MONTH, 1);
        screen.findViewById(R.id.btn_birthday).performClick();
        pickDate(thirty.get(Calendar.YEAR), thirty.get(Calendar.MONTH), thirty.get(Calendar.DAY_OF_MONTH));
        screen.findViewById(R.id.btn_ok).performClick();
        waitForStart(screen, SetAlarmActivity.class);
    }

    @Test
    public void ownProfileShowsTheDataAndANewAvatar() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        long getup = secondOfDayIn(60);
        // The registration steps are done directly on the server, so the profile has a name, sign
        // and birthday without going through the form.
        me().call("/person/reg_step2.json", "name", "Pia", "gender", "2", "birthday", String.valueOf(seconds(2000, 2, 25)), "sig", "早起");
        // Sleep is twelve hours after getting up, wrapped into one day by the modulo; a getup of
        // 82800 (23:00) gives 39600 (11:00).
        me().call("/person/reg_step3.json", "getup", String.valueOf(getup), "sleep", String.valueOf((getup + 12 * 3600) % 86400));
        // Back leaves the registration flow for the main screen, so the profile tab can be tapped.
        main.onBackPressed();
        main.findViewById(R.id.tv_profile).performClick();
        waitFor("the own profile", 10_000, () -> "Pia".equals(text(main, R.id.tv_name)));
        assertEquals("早起", text(main, R.id.tv_sign));
        // The age line ends in two spaces and the constellation; 25 March falls in Aries.
        assertTrue(text(main, R.id.tv_age), text(main, R.id.tv_age).endsWith("  白羊座"));
        assertEquals("起床时间", text(main, R.id.tv_time_label));
        // The getup time is shown as hours and minutes, so 27000 seconds shows as 07:30.
        assertEquals(String.format("%02d:%02d", getup / 3600, getup % 3600 / 60), text(main, R.id.tv_time));

        main.findViewById(R.id.img_camera).performClick();
        chooseItem(1);
        pickPicture(main);
        ImageDownloadView background = (ImageDownloadView) main.findViewById(R.id.img_bg);
        // The background first switches to an image served from the test server's image path.
        waitFor("the new avatar shown", 10_000, () -> background.getUrl().startsWith("http://127.0.0.1:18080/image/"));
        // The server then holds a logo and a different avatar_full, and the background shows one
        // of the two.
        waitFor("the new avatar and its full picture", 10_000, () -> {
            JSONObject me = info(me(), myId());
            return !me.getString("logo").equals(me.getString("avatar_full"))
                    && (background.getUrl().equals(me.getString("logo")) || background.getUrl().equals(me.getString("avatar_full")));
        });

        // the own id opens the own profile as a screen
        PersonActivity.launch(main, myId(), 0, 0);
        MeActivity me = open(MeActivity.class, waitForStart(main, MeActivity.class));
        waitFor("the own profile screen", 10_000, () -> "Pia".equals(text(me, R.id.tv_name)));
        // The visible camera button marks the own profile as editable.
        assertEquals(View.VISIBLE, me.findViewById(R.id.img_camera).getVisibility());
    }

    @Test
    public void profilesShowTheConstellationOfTheLastDaysOfLeoAndAries() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        // seconds(1998, 7, 22) is 22 August, the last day counted as Leo.
        me().call("/person/reg_step2.json", "name", "Pia", "gender", "2", "birthday", String.valueOf(seconds(1998, 7, 22)));
        main.onBackPressed();
        main.findViewById(R.id.tv_profile).performClick();
        waitFor("the own profile", 10_000, () -> "Pia".equals(text(main, R.id.tv_name)));
        assertTrue(text(main, R.id.tv_age), text(main, R.id.tv_age).endsWith("  狮子座"));

        OtherDevice rita = new OtherDevice("Rita", 2, secondOfDayIn(60));
        // seconds(1999, 3, 19) is 19 April, the last day counted as Aries.
        rita.call("/person/update.json", "birthday", String.valueOf(seconds(1999, 3, 19)));
        assertTrue(text(profile(main, rita), R.id.tv_age).endsWith("  白羊座"));
    }

    @Test
    public void anAgeCountsOnlyTheBirthdaysPassed() {
        // born 20 years before tomorrow: the 20th birthday is still to come
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -20);
        born.add(Calendar.DAY_OF_YEAR, 1);
        // The birth date must give 19 both ways: converted through timestampToBirthday, and passed
        // as plain milliseconds.
        assertEquals(19, utils.calcAge(utils.timestampToBirthday(born.getTimeInMillis())));
        assertEquals(19, utils.calcAge(born.getTimeInMillis()));
    }

    @Test
    public void editProfileSavesTheFieldsAndEditsThePhotoStrip() throws Exception {
        // a new person: gender 0 and no birthday yet
        MainContainerActivity main = signInAndOpenMain();
        // The stored image becomes the only logo before the profile opens.
        String old = server.storeImage(png());
        me().call("/logo/add.json", "image_id", old);
        main.onBackPressed();
        main.findViewById(R.id.tv_profile).performClick();
        // The edit button is looked up only once the profile view exists.
        waitFor("the own profile", 5_000, () -> main.findViewById(R.id.img_right) != null);
        main.findViewById(R.id.img_right).performClick();
        EditActivity screen = open(EditActivity.class, waitForStart(main, EditActivity.class));
        LandscapeListView strip = (LandscapeListView) screen.findViewById(R.id.list_logo);
        // With one logo, the strip has three children.
        waitFor("the photo strip", 10_000, () -> strip.getChildCount() == 3);

        // Tapping the first child opens the add dialog, whose item 1 leads to the crop screen.
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        chooseItem(1);
        pickPicture(screen);
        waitFor("the added photo", 10_000, () -> strip.getChildCount() == 4);
        // The second child is tapped before the delete view in the fourth child is pressed and
        // confirmed; the strip then shrinks back to three.
        strip.performItemClick(strip.getChildAt(1), 1, 0);
        strip.getChildAt(3).findViewById(R.id.view180).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deleted photo gone", 10_000, () -> strip.getChildCount() == 3);
        // One logo is left and it is not the original, so the deletion removed the old photo and
        // kept the new one.
        JSONArray logos = me().call("/logo/list.json").getJSONObject("result").getJSONArray("list");
        assertEquals(1, logos.size());
        assertNotEquals(old, logos.getJSONObject(0).getString("image_id"));

        ((EditText) screen.findViewById(R.id.edit_name)).setText("Quinn");
        ((EditText) screen.findViewById(R.id.edit_sign)).setText("晚安");
        screen.findViewById(R.id.layout_gender).performClick();
        // Item 0 of the gender dialog stores gender 1.
        chooseItem(0);
        screen.findViewById(R.id.layout_birthday).performClick();
        pickDate(1999, 4, 20);
        screen.findViewById(R.id.right_layout).performClick();
        // Saving finishes the edit screen, and only then is the record read.
        waitFor("the saved profile", 10_000, screen::isFinishing);
        JSONObject me = info(me(), myId());
        assertEquals("Quinn", me.getString("name"));
        assertEquals("晚安", me.getString("sig"));
        assertEquals(1, me.getIntValue("gender"));
        assertEquals(seconds(1999, 4, 20), me.getLongValue("birthday"));
    }

    @Test
    public void aProfileFromTheHomeListShowsThePersonAndTheirAlarmUnlessTheyBlockedTheViewer() throws Exception {
        // The getup time from secondOfDayIn(3), rather than 60 as elsewhere, is what lets the
        // countdown below match a single-digit minute count.
        OtherDevice rita = new OtherDevice("Rita", 2, secondOfDayIn(3));
        rita.call("/person/update.json", "sig", "早睡早起");
        MainContainerActivity main = signInAndOpenMain();
        // The row is waited for because it appears only once the home list has loaded.
        waitFor("Rita in the home list", 10_000, () -> row(main, "Rita") != null);
        tapRow(main, "Rita");
        PersonActivity screen = open(PersonActivity.class, waitForStart(main, PersonActivity.class));
        waitFor("Rita's profile", 10_000, () -> "Rita".equals(text(screen, R.id.tv_name)));
        assertEquals("早睡早起", text(screen, R.id.tv_sign));
        assertTrue(text(screen, R.id.tv_age).endsWith("  摩羯座"));
        assertEquals("距起床", text(screen, R.id.tv_time_label));
        // Another person's profile shows a countdown to getting up, in minutes then seconds,
        // instead of the clock time the own profile shows.
        assertTrue(text(screen, R.id.tv_count_down), text(screen, R.id.tv_count_down).matches("\\d分\\d+秒"));
        assertEquals(screen.getString(R.string.add_friend), text(screen, R.id.tv_add_friend));

        OtherDevice sam = new OtherDevice("Sam", 1, secondOfDayIn(60));
        // Sam blocks the signed-in person before the profile opens.
        sam.call("/person/black.json", "person_id", String.valueOf(myId()));
        PersonActivity.launch(main, sam.personId, 0, 0);
        PersonActivity blocked = open(PersonActivity.class, waitForStart(main, PersonActivity.class));
        // The blocked viewer's profile screen closes itself with a toast instead of showing Sam.
        waitFor("the profile closing", 10_000, blocked::isFinishing);
        assertEquals("你没有权限查看对方主页", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addFriendAsksAndAFriendCanBeUnfriendedFromTheMenu() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        OtherDevice tom = new OtherDevice("Tom", 1, secondOfDayIn(60));
        PersonActivity screen = profile(main, tom);
        // Tapping the add friend label sends a request and reports success in a toast.
        screen.findViewById(R.id.tv_add_friend).performClick();
        waitFor("the request sent", 10_000, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("申请发送成功"));

        // Tom's own request to the signed-in person gives a request_id that is accepted directly
        // on the server, which makes them friends.
        long request = tom.call("/person/friendRequest.json", "person_id", String.valueOf(myId())).getJSONObject("result").getLongValue("request_id");
        me().call("/person/agreeFriend.json", "request_id", String.valueOf(request));
        PersonActivity friend = profile(main, tom);
        // For a friend, the same label turns into the call action.
        assertEquals(screen.getString(R.string.make_call), text(friend, R.id.tv_add_friend));
        friend.findViewById(R.id.img_right).performClick();
        // Item 2 of the profile menu unfriends; the label returns to add friend, and Tom's friend
        // list ends up empty.
        chooseItem(2);
        waitFor("the friendship ended", 10_000, () -> screen.getString(R.string.add_friend).equals(text(friend, R.id.tv_add_friend)));
        assertEquals(0, tom.call("/person/friendList.json").getJSONObject("result").getJSONArray("list").size());
    }

    @Test
    public void aFriendsProfileClosedBeforeTheAnswerStillCallsAndUnfriends() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        OtherDevice xia = new OtherDevice("Xia", 2, secondOfDayIn(60));
        long request = xia.call("/person/friendRequest.json", "person_id", String.valueOf(myId())).getJSONObject("result").getLongValue("request_id");
        me().call("/person/agreeFriend.json", "request_id", String.valueOf(request));

        // the direct call, the screen destroyed (as when turned) before the call account arrives
        ActivityController<PersonActivity> calling = profileScreen(main, xia);
        // For a friend the label starts a call, and the screen is destroyed right after the tap.
        calling.get().findViewById(R.id.tv_add_friend).performClick();
        calling.pause().stop().destroy();
        // CallOutActivity is still started from the destroyed screen, carrying Xia's user name as
        // the VoIP input and her display name.
        Intent call = waitForStart(calling.get(), CallOutActivity.class);
        assertEquals(userName(xia), call.getStringExtra("VoIPInput"));
        assertEquals("Xia", call.getStringExtra("name"));

        // unfriending, the screen left before the answer
        ActivityController<PersonActivity> unfriending = profileScreen(main, xia);
        // Menu item 2 again starts the unfriending, and the screen is destroyed before the server
        // answers.
        unfriending.get().findViewById(R.id.img_right).performClick();
        chooseItem(2);
        unfriending.pause().stop().destroy();
        // The success toast still appears, and the friendship is gone on Xia's side too.
        waitFor("the friendship ended", 10_000, () -> "已成功解除好友关系".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, xia.call("/person/friendList.json").getJSONObject("result").getJSONArray("list").size());
    }

    @Test
    public void blockFromTheProfileMenu() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        OtherDevice una = new OtherDevice("Una", 2, secondOfDayIn(60));
        PersonActivity screen = profile(main, una);
        screen.findViewById(R.id.img_right).performClick();
        // Item 1 of the profile menu blocks, after a confirmation dialog.
        chooseItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the block", 10_000, () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // Una's info request about the blocker then comes back with code 99 instead of a result.
        assertEquals(99, una.call("/person/info.json", "person_id", String.valueOf(myId())).getIntValue("code"));
    }

    @Test
    public void reportFromTheProfileMenuNamesThePerson() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        OtherDevice vic = new OtherDevice("Vic", 1, secondOfDayIn(60));
        PersonActivity screen = profile(main, vic);
        screen.findViewById(R.id.img_right).performClick();
        // Item 0 of the profile menu opens the report screen.
        chooseItem(0);
        ComplainActivity complain = open(ComplainActivity.class, waitForStart(screen, ComplainActivity.class));
        ListView reasons = (ListView) complain.findViewById(R.id.complain_reason);
        // The reason row is built from the adapter and clicked directly; the third reason, index
        // 2, is recorded as report type 5.
        reasons.performItemClick(reasons.getAdapter().getView(2, null, reasons), 2, 0);
        ((EditText) complain.findViewById(R.id.complain_reason_input)).setText("卖东西");
        complain.findViewById(R.id.complain_commit).performClick();
        waitFor("the report sent", 10_000, complain::isFinishing);
        // The server's reports about Vic show who sent the report, its type and the typed text.
        List<JSONObject> reports = server.reportsAbout(vic.personId);
        assertEquals(1, reports.size());
        assertEquals(myId(), reports.get(0).getLongValue("from"));
        assertEquals(5, reports.get(0).getIntValue("type"));
        assertEquals("卖东西", reports.get(0).getString("content"));
    }

    @Test
    public void tappingTheProfileBackgroundShowsTheGalleryLarge() throws Exception {
        MainContainerActivity main = signInAndOpenMain();
        OtherDevice wen = new OtherDevice("Wen", 2, secondOfDayIn(60));
        // Wen's only logo is a 64x48 PNG stored on the test server.
        String photo = server.storeImage(png());
        wen.call("/logo/add.json", "image_id", photo);
        PersonActivity screen = profile(main, wen);
        screen.findViewById(R.id.img_bg).performClick();
        ViewLargeImageActivity large = open(ViewLargeImageActivity.class, waitForStart(screen, ViewLargeImageActivity.class));
        ImageDownloadView page = (ImageDownloadView) large.findViewById(R.id.view112);
        // The large page loads the logo through the server's image file URL with the stored id.
        assertEquals("http://127.0.0.1:18080/image/file.jpg?id=" + photo, page.getUrl());
        // A bitmap 64 pixels wide shows that the stored picture itself was loaded.
        waitFor("the photo from the server", 10_000, () -> page.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) page.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void aLargePictureIsSampledDownAndStaysPickedWhenTheCropScreenIsRecreated() throws Exception {
        EditInfoActivity screen = open(EditInfoActivity.class, waitForStart(signInAndOpenMain(), EditInfoActivity.class));
        screen.findViewById(R.id.img_avatar).performClick();
        chooseItem(1);
        // The screen is built through a controller, so it can be recreated and destroyed later.
        ActivityController<RectangleImageActivity> crop = Robolectric.buildActivity(RectangleImageActivity.class,
                waitForStart(screen, RectangleImageActivity.class)).setup();
        Intent album = shadowOf(crop.get()).getNextStartedActivityForResult().intent;
        File picture = File.createTempFile("picked", ".png");
        // This picture is 4000x3000, far larger than the 64x48 default.
        Files.write(picture.toPath(), png(4000, 3000));
        shadowOf(crop.get()).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor("the picture to crop", 5_000, () -> crop.get().findViewById(R.id.view310).isEnabled());
        Bitmap shown = ((BitmapDrawable) ((ImageView) crop.get().findViewById(R.id.view359)).getDrawable()).getBitmap();
        // Both shown dimensions must be below the picked ones, so the bitmap was decoded sampled
        // down.
        assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getWidth() < 4000 && shown.getHeight() < 3000);

        // After recreation, the use button enables again with no new album result, so the picked
        // picture survived.
        crop.recreate();
        waitFor("the picture to crop again", 5_000, () -> crop.get().findViewById(R.id.view310).isEnabled());
        crop.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ helpers

    /** Opens person's profile as PersonActivity.launch does, once it has loaded; the test closes it. */
    ActivityController<PersonActivity> profileScreen(MainContainerActivity main, OtherDevice person) throws Exception {
        // Unlike profile, this returns the controller, so a test can pause, stop and destroy the
        // screen while a request is still open.
        PersonActivity.launch(main, person.personId, 0, 0);
        ActivityController<PersonActivity> screen = Robolectric.buildActivity(PersonActivity.class,
                waitForStart(main, PersonActivity.class)).setup();
        // The name text stays empty until the person's data has loaded, so it marks the profile as
        // ready.
        waitFor("the profile", 10_000, () -> !text(screen.get(), R.id.tv_name).isEmpty());
        return screen;
    }



    static JSONObject info(OtherDevice as, long personId) throws Exception {
        // Returns the result part of the info reply for personId, as seen by the as device.
        return as.call("/person/info.json", "person_id", String.valueOf(personId)).getJSONObject("result");
    }

    static String text(Activity screen, int id) {
        // The cast means id must name a TextView or a subclass, such as the EditText fields.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Local midnight of a date, in seconds. */
    static long seconds(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the hour, minute, second and millisecond fields, which set(year, month,
        // day) would otherwise keep from the current time.
        c.clear();
        // The month is zero-based, so (2000, 2, 25) means 25 March.
        c.set(year, month, day);
        // Milliseconds divided by 1000 give seconds, the unit the birthday field is compared in.
        return c.getTimeInMillis() / 1000;
    }

    /** Opens person's profile as PersonActivity.launch does, once it has loaded. */
    PersonActivity profile(MainContainerActivity main, OtherDevice person) throws Exception {
        PersonActivity.launch(main, person.personId, 0, 0);
        // The screen is opened from the launch intent, so it receives the same extras launch put
        // there.
        PersonActivity screen = open(PersonActivity.class, waitForStart(main, PersonActivity.class));
        waitFor("the profile", 10_000, () -> !text(screen, R.id.tv_name).isEmpty());
        return screen;
    }

    static void chooseItem(int index) {
        // Clicks the row at index in the latest dialog's list; the preceding tap must already have
        // shown that dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    static void pickDate(int year, int month, int day) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(year, month, day);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button, so the chosen date
        // is in place before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertRefusal(EditInfoActivity screen, String title) {
        // Each call presses submit once and expects a dialog whose title names the refusal.
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The negative button closes the refusal, and idling lets the close take effect before the
        // next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 64x48 picture. */
    static byte[] png() throws Exception {
        return png(64, 48);
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all black; only its size matters to the tests, encoded as PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Plays the album for the crop screen that from started: picks a new picture, presses "use" and hands the result back. */
    void pickPicture(Activity from) throws Exception {
        // from must already have started the crop screen; its intent is kept so the result can go
        // back under the same request.
        Intent cropping = waitForStart(from, RectangleImageActivity.class);
        RectangleImageActivity crop = pictureToCrop(cropping);
        crop.findViewById(R.id.view310).performClick();
        // Pressing use must finish the crop screen, or there would be no result to pass on.
        assertTrue(crop.isFinishing());
        // The crop screen's result code and intent are delivered to from as the answer to its crop
        // request.
        shadowOf(from).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Opens the crop screen that cropping starts and picks a new picture for it from the album. */
    RectangleImageActivity pictureToCrop(Intent cropping) throws Exception {
        RectangleImageActivity crop = open(RectangleImageActivity.class, cropping);
        // The crop screen asks the album for a picture as soon as it opens; that request is
        // answered with a temporary PNG file.
        Intent album = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File picture = File.createTempFile("picked", ".png");
        Files.write(picture.toPath(), png());
        shadowOf(crop).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The use button stays disabled until the picture is loaded, so its enabled state signals
        // that cropping can start.
        waitFor("the picture to crop", 5_000, () -> crop.findViewById(R.id.view310).isEnabled());
        return crop;
    }
}
