package me.weiwei.activity;

import android.app.Activity;
import android.content.Intent;

import me.weiwei.R;

/**
 * Base of the app's screens: starts others with the app's transitions. It sets no content view,
 * so subclasses may still request window features.
 */
public class BaseActivity extends Activity {

    /** A screen that pushes in from the right. */
    public void startActivityWithStandTransition(Intent intent) {
        startActivity(intent);
        // The transition must come right after startActivity to apply to that start.
        overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
    }

    /** A screen that rises from the bottom. */
    public void startActivityWithModalTransition(Intent intent) {
        startActivity(intent);
        // The old screen fades while the new one rises over it.
        overridePendingTransition(R.anim.in_bottom_to_top, R.anim.out_fade);
    }
}
