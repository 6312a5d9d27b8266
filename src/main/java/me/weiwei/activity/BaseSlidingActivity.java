package me.weiwei.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import me.data.view.HorizontalSlider;
import me.weiwei.R;

/**
 * A screen with a content page in front and a menu behind it: the content slides aside (on the
 * app's HorizontalSlider) to show the menu.
 */
public class BaseSlidingActivity extends FragmentActivity {
    /**
     * Set in onCreate; it is null before then.
     */
    private SlidingMenu mSlidingMenu;

    /** The sliding state of the screen. */
    public static class SlidingMenu {
        private final HorizontalSlider mSlider;

        SlidingMenu(HorizontalSlider slider) {
            mSlider = slider;
        }

        public boolean isMenuShowing() {
            // State.left is the menu showing; State.normal is the content in front.
            return mSlider.getCurrentState() == HorizontalSlider.State.left;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold R.id.slider, R.id.fragment_content and R.id.fragment_behind.
        setContentView(R.layout.slidingmenumain);
        mSlidingMenu = new SlidingMenu((HorizontalSlider) findViewById(R.id.slider));
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /** Puts fragment in front in place of the current page and shows it. */
    public void setContent(Fragment fragment) {
        // commit runs later on the main thread, so the fragment is not in place when this returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment).commit();
        showContent();
    }

    public void setBehindFragment(Fragment fragment) {
        // Replaces whatever menu fragment was there before.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_behind, fragment).commit();
    }

    public void showMenu() {
        mSlidingMenu.mSlider.gotoState(HorizontalSlider.State.left);
    }

    public void showContent() {
        mSlidingMenu.mSlider.gotoState(HorizontalSlider.State.normal);
    }

    /**
     * Switches between the two states.
     */
    public void toggle() {
        if (mSlidingMenu.isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /**
     * Lets view take its touches before the sliding container does. The container takes drags
     * only while the menu shows, so views on the content page already get their touches first.
     */
    public void addTouchPriorView(View view) {
    }
}
