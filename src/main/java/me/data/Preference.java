package me.data;

/**
 * The app's settings object, kept by Common as mSetting; settings themselves live in the default
 * SharedPreferences.
 */
public class Preference extends Data {
    /**
     * Has no fields of its own; the values live in SharedPreferences.
     */
    public Preference() {
    }
}
