package me.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import me.app.MyApplication;

/**
 * One account ("main", "anonymous" or "memory"): the own person id and auth token, and the
 * server's base URL and signing key from the manifest settings api_url and app_key. "main" and
 * "anonymous" keep id and token across restarts.
 */
public class UserAccount extends Data {
    /**
     * Static, so shared by every account; only a login with a token clears it.
     */
    public static boolean IS_KICKED_OUT = false;

    /**
     * Manifest meta-data, read once and kept for the whole process.
     */
    private static Bundle sSettings;

    private final String mName;
    private long mPersonID;
    private String mAuthToken;
    private Person mMe;

    public UserAccount(String name) {
        mName = name;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // Keys carry the account name, e.g. "main_person_id". With nothing saved, the id is 0
            // and there is no token.
            mPersonID = prefs.getLong(mName + "_person_id", 0L);
            mAuthToken = prefs.getString(mName + "_auth_token", null);
        }
    }

    /** null for the "memory" account, which lives only as long as the process. */
    private SharedPreferences getPreferences() {
        if ("memory".equals(mName)) {
            return null;
        }
        return MyApplication.mInstance.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    private void save() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // commit writes synchronously, so the values are on disk when save returns.
            prefs.edit().putLong(mName + "_person_id", mPersonID).putString(mName + "_auth_token", mAuthToken).commit();
        }
    }

    private static String getSetting(String key) {
        if (sSettings == null) {
            try {
                MyApplication app = MyApplication.mInstance;
                sSettings = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                // The empty Bundle is kept, so later lookups return null without asking the
                // package manager again.
                sSettings = new Bundle();
            }
        }
        return sSettings.getString(key);
    }

    /** Base URL of the server, scheme and host without a trailing slash. */
    public String getLoginUrl() {
        return getSetting("api_url");
    }

    public String getAPP_KEY() {
        return getSetting("app_key");
    }

    public String getDomain() {
        String host = Uri.parse(getLoginUrl()).getHost();
        // Empty rather than null when api_url has no host.
        return host != null ? host : "";
    }

    public long getPersonID() {
        return mPersonID;
    }

    /** null when the account has no token. */
    public String getAuthToken() {
        return mAuthToken;
    }

    public boolean IsLogin() {
        return mAuthToken != null;
    }

    /** The own profile: the same Person for as long as the person id stays. */
    public Person getMe() {
        // A new Person is made whenever the id changes, e.g. after logout sets it to 0.
        if (mMe == null || mMe.getPersonID() != mPersonID) {
            DataTransit transit = new DataTransit();
            transit.mAccount = this;
            transit.m_lArg0 = mPersonID;
            mMe = (Person) Common.GetSingletonsInstance().mDataFactory.CreateData(Person.class, transit);
        }
        return mMe;
    }

    /**
     * The person id stays; only the token is replaced and saved.
     */
    public void RestOauthToken(String token) {
        mAuthToken = token;
        save();
    }

    /** Gives acc the person id and token; a null token only clears the token. */
    public void loginAs(UserAccount acc, long personId, String token) {
        acc.mPersonID = personId;
        acc.mAuthToken = token;
        acc.save();
        // A null token is saved but not broadcast; only a real token clears IS_KICKED_OUT and
        // sends "login" with acc.
        if (token != null) {
            IS_KICKED_OUT = false;
            Common.GetSingletonsInstance().mDataFactory.BoardCastMessage(null, null, "login", 0, 0, new Object[]{acc});
        }
    }

    /**
     * Ends the session and tells the data objects; the screens hear it from whoever ends it
     * (settings, or the kick-out in APIManager).
     */
    public void logout() {
        mAuthToken = null;
        // The id is reset too, so getMe then gives the Person for id 0.
        mPersonID = 0L;
        save();
        Common.GetSingletonsInstance().mDataFactory.BoardCastMessage(null, null, "logout", 0, 0, new Object[]{this});
    }

    @Override
    public void messageHandler(String message, int param1, int param2, Object params) {
        // The message must match exactly. After the logout, IsLogin is false, so a repeat of the
        // message does nothing.
        if ("inavliad access token".equals(message) && IsLogin()) {
            logout();
            InvokeCallback(ERROR_SUCCESSFULL, 2, null, null);
        }
    }
}
