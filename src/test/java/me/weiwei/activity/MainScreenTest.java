/*
 * Robolectric tests that sign in through the guide as a new user and then drive the main screen,
 * with other people created as OtherDevice accounts on the in-process server. Each test first
 * builds server-side state such as people, positions and friendships, then opens or refreshes the
 * screen and polls the main looper until rows, fragments or dialogs show it. GPS fixes and network
 * state are set through Robolectric shadows, and back presses and clicks are sent straight to the
 * activity and its views.
 */
package me.weiwei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import me.app.MyApplication;
import me.data.Common;
import me.weiwei.AppTest;
import me.weiwei.OtherDevice;
import me.weiwei.R;
import me.weiwei.alarm.SetAlarmFragment;
import me.weiwei.guide.LoginGuideActivity;
import me.weiwei.person.EditInfoActivity;
import me.weiwei.person.MeFragment;
import me.weiwei.person.PersonActivity;
import me.weiwei.person.SettingFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The start, the home list, the side menu, the friend list and the offline header. */
public class MainScreenTest extends AppTest {

    @Test
    public void startSignsInAndShowsPeopleWithTheirAlarms() throws Exception {
        // Bob is created before the sign-in with a getup time five minutes ahead in server time,
        // so his row has an upcoming alarm to show.
        new OtherDevice("Bob", 1, secondOfDayIn(5));
        MainContainerActivity screen = signInAndOpenMain();
        assertTrue(Common.GetSingletonsInstance().getAccount().IsLogin());
        // a new person is asked for a profile first
        waitForStart(screen, EditInfoActivity.class);
        waitFor("Bob in the home list", 10_000, () -> row(screen, "Bob") != null);
        View bob = row(screen, "Bob");
        assertEquals(View.VISIBLE, bob.findViewById(R.id.time).getVisibility());
        // Only the prefix is compared, because the rest of the label depends on when the row is
        // drawn.
        assertTrue(((TextView) bob.findViewById(R.id.time)).getText().toString().startsWith("距起床"));
        assertNotNull(((android.widget.ImageView) bob.findViewById(R.id.genderIcon)).getDrawable());

        // a later start goes straight on
        LoginGuideActivity again = open(LoginGuideActivity.class, null);
        // With the account already signed in, the guide finishes itself and forwards straight to
        // the main container.
        assertTrue(again.isFinishing());
        assertEquals(MainContainerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeListRefreshesPagesFiltersAndOpensAProfile() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and a fix simulated before the main screen opens, so the home
        // list's first location request is answered.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        OtherDevice alice = new OtherDevice("Alice", 2, secondOfDayIn(5));
        // Alice reports a latitude 0.01 degree north of this device's fix; 0.01 degree is about
        // 1.11 km, which the list shows as 1.1km.
        alice.call("/app/active.json", "lat", "31.2404", "lng", "121.4737");
        // Thirty-one extra people with getups ten hours away make more than one page, so the last
        // row loads more.
        for (int i = 0; i < 31; i++) {
            new OtherDevice("Filler" + i, 1, secondOfDayIn(600));
        }
        MainContainerActivity screen = signInAndOpenMain();
        waitFor("the first page", 10_000, () -> row(screen, "Alice") != null);

        // pull to refresh: someone new shows, and Alice's distance from the fix
        new OtherDevice("Carol", 2, secondOfDayIn(6));
        ((PullToRefreshListView) screen.findViewById(R.id.listview)).setRefreshing();
        // Both parts must hold in the same pass: Carol proves the pull reloaded, and the distance
        // proves the fix reached the server.
        waitFor("Carol, and Alice's distance, after the pull", 10_000, () -> row(screen, "Carol") != null
                && "1.1km".equals(((TextView) row(screen, "Alice").findViewById(R.id.distance)).getText().toString()));

        // the end of the list loads the next page
        int firstPage = list(screen).getAdapter().getCount() - list(screen).getHeaderViewsCount();
        // 30 people and the "more" row
        assertEquals(31, firstPage);
        // Selecting the last adapter position brings the more row into view, which asks for the
        // next page.
        list(screen).setSelection(list(screen).getAdapter().getCount() - 1);
        waitFor("the next page", 10_000, () -> list(screen).getAdapter().getCount() - list(screen).getHeaderViewsCount() > firstPage);

        // the title's filter: girls only
        screen.findViewById(R.id.title_layout).performClick();
        screen.getWindow().getDecorView().findViewById(R.id.view022).performClick();
        // The extra people were registered with gender 1 and Alice with 2, so this filter must
        // drop Filler0 and keep Alice.
        waitFor("girls only", 10_000, () -> row(screen, "Filler0") == null && row(screen, "Alice") != null);

        // a row opens that person's profile
        tapRow(screen, "Alice");
        Intent profile = waitForStart(screen, PersonActivity.class);
        // The profile intent carries the tapped person's id as the person_id extra.
        assertEquals(alice.personId, profile.getLongExtra("person_id", 0));
    }

    @Test
    public void aLaterActivationReportsTheNewFixAndAFixWithoutPositionIsAnError() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix(31.2304, 121.4737));
        OtherDevice alice = new OtherDevice("Alice", 2, secondOfDayIn(5));
        alice.call("/app/active.json", "lat", "31.2404", "lng", "121.4737");
        MainContainerActivity screen = signInAndOpenMain();
        // Alice requests and this account accepts, so this device's person becomes Alice's only
        // friend and her friend list carries its distance.
        long request = alice.call("/person/friendRequest.json", "person_id", String.valueOf(myId())).getJSONObject("result").getLongValue("request_id");
        me().call("/person/agreeFriend.json", "request_id", String.valueOf(request));
        waitFor("the first fix at the server", 10_000, () -> "1.1km".equals(distanceFrom(alice)));

        // the home list keeps listening; an activation asks for a fix again, which has no position
        shadowOf(locations).simulateLocation(fix(0, 0));
        // The fix at 0, 0 counts as having no position, so the activation must leave the server's
        // distance at 1.1km.
        MyApplication.activateMe();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.1km", distanceFrom(alice));
        // nor does the home list look for people from there
        PullToRefreshListView home = (PullToRefreshListView) screen.findViewById(R.id.listview);
        // A pull then has to end without moving Alice's shown distance either.
        home.setRefreshing();
        waitFor("the home list again", 10_000, () -> !home.isRefreshing());
        assertEquals("1.1km", ((TextView) row(screen, "Alice").findViewById(R.id.distance)).getText().toString());

        // the next activation, from further away
        shadowOf(locations).simulateLocation(fix(31.2604, 121.4737));
        MyApplication.activateMe();
        waitFor("the new fix at the server", 10_000, () -> "2.2km".equals(distanceFrom(alice)));
    }

    static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Each fix gets the current time as its timestamp.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** How far from friend the server has this device's person. */
    static String distanceFrom(OtherDevice friend) throws Exception {
        // Index 0 is this device's person, since it is the friend's only friend in the tests that
        // use this.
        return friend.call("/person/friendList.json").getJSONObject("result").getJSONArray("list").getJSONObject(0).getString("distance");
    }

    @Test
    public void backOpensTheMenuWhoseEntriesShowTheirPagesAndBackAgainAsksToExit() throws Exception {
        MainContainerActivity screen = signInAndOpenMain();
        assertFalse(screen.getSlidingMenu().isMenuShowing());
        // With the menu closed, back opens the sliding menu instead of leaving.
        screen.onBackPressed();
        assertTrue(screen.getSlidingMenu().isMenuShowing());

        int[] entries = {R.id.tv_profile, R.id.tv_friend, R.id.tv_set_alarm, R.id.tv_setting, R.id.tv_home};
        Class<?>[] pages = {MeFragment.class, FriendListFragment.class, SetAlarmFragment.class, SettingFragment.class, MainListFragment.class};
        for (int i = 0; i < entries.length; i++) {
            // The two arrays are read in pairs; each round first opens the menu again, since
            // choosing an entry closes it.
            screen.onBackPressed();
            screen.findViewById(entries[i]).performClick();
            waitFor("page " + pages[i].getSimpleName(), 5_000, () -> true);
            assertEquals(pages[i], screen.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getClass());
            assertFalse(screen.getSlidingMenu().isMenuShowing());
        }

        // After the loop the menu is closed: the first back opens it and the second, with the menu
        // open, shows the exit dialog.
        screen.onBackPressed();
        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("确定要退出吗？", shadowOf(ask).getMessage().toString());
        assertFalse(screen.isFinishing());
        // Confirming finishes the activity, which the wait picks up after the looper runs.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the exit", 5_000, screen::isFinishing);
    }

    @Test
    public void friendsEntryListsTheOwnFriends() throws Exception {
        MainContainerActivity screen = signInAndOpenMain();
        OtherDevice dave = new OtherDevice("Dave", 1, secondOfDayIn(5));
        OtherDevice me = OtherDevice.signedInAs(Common.GetSingletonsInstance().getAccount().getAuthToken());
        // Dave sends the request to this account's person id and the account accepts it with its
        // own token.
        long request = dave.call("/person/friendRequest.json", "person_id",
                String.valueOf(Common.GetSingletonsInstance().getAccount().getPersonID())).getJSONObject("result").getLongValue("request_id");
        me.call("/person/agreeFriend.json", "request_id", String.valueOf(request));

        screen.onBackPressed();
        screen.findViewById(R.id.tv_friend).performClick();
        waitFor("Dave among the friends", 10_000, () -> row(screen, "Dave") != null);
        // the friend and the list's end
        assertEquals(2, list(screen).getAdapter().getCount() - list(screen).getHeaderViewsCount());
    }

    @Test
    public void homeListShowsTheOfflineHeaderWhileTheNetworkIsDown() throws Exception {
        MainContainerActivity screen = signInAndOpenMain();
        // The list must have loaded first, so the offline header is added to an existing list.
        waitFor("the home list", 10_000, () -> list(screen).getAdapter().getCount() > 0);
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept to restore it later.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();

        // A null active network together with the connectivity broadcast is what makes the screen
        // treat the device as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the offline header", 5_000, () -> "网络连接不可用，请检查网络设置".equals(firstRowText(screen)));

        shadowOf(network).setActiveNetworkInfo(online);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the header gone", 5_000, () -> !"网络连接不可用，请检查网络设置".equals(firstRowText(screen)));
    }

    static String firstRowText(Activity screen) {
        // The first row after the list's headers; anything other than a plain TextView yields
        // null, so a person's row here also ends the later wait for the header to go.
        View first = rows(screen)[list(screen).getHeaderViewsCount()];
        return first instanceof TextView ? ((TextView) first).getText().toString() : null;
    }
}
