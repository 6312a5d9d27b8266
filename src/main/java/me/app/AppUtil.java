/*
 * Tracks whether the app has a started screen, and shows or hides the soft keyboard.
 * watchActivities must run before isRunInForground can return true. The counter it registers is
 * the only shared state, and the activity start and stop callbacks raise and lower it.
 */
package me.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * App-wide helpers: whether any of the app's screens is started, and the soft keyboard.
 */
public class AppUtil {
    /** Counts the started screens of one application. */
    private static class ScreenCounter implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts activities between onStart and onStop. Going from A to B runs B's start before
         * A's stop, so the count goes 1, 2, 1 and never touches 0.
         */
        int started = 0;

        public void onActivityStarted(Activity activity) {
            started++;
        }

        public void onActivityStopped(Activity activity) {
            started--;
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        public void onActivityDestroyed(Activity activity) {}
    }

    private static ScreenCounter sScreens;

    /** Counts the started screens of app; MyApplication calls it once at start. */
    public static void watchActivities(Application app) {
        sScreens = new ScreenCounter();
        app.registerActivityLifecycleCallbacks(sScreens);
    }

    public static boolean isRunInForground() {
        // Returns false until watchActivities has been called, whatever is on screen.
        return sScreens != null && sScreens.started > 0;
    }

    public static void showInputMethod(Context context, EditText editText) {
        // The keyboard is shown for the focused view, so the field takes focus first.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideInputMethod(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes by the field's window token, so it works whether or not the field still has
        // focus.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void hideInputMethod(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no window token to hide by, so the call does nothing.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
