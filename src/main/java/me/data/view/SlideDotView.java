package me.data.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.weiwei.R;

/**
 * Page indicator: a centred row of dots, one per page, with the current page's dot highlighted.
 */
public class SlideDotView extends LinearLayout {

	private int mCount = 0;

	public SlideDotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Replaces the dots with count new ones, none of them selected.
	 */
	public void init(int count) {
		removeAllViews();
		// A negative count gives no dots.
		mCount = Math.max(0, count);
		// 4dp on each side, so neighbouring dots sit 8dp apart; at density 2 that is 8 px per
		// side.
		int margin = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < mCount; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setImageResource(R.drawable.dot_unselect);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			addView(dot, params);
		}
	}

	/**
	 * Highlights the dot of page pos; a position outside 0..count-1 leaves every dot unselected.
	 */
	public void setSelected(int pos) {
		// Every dot is reset, so the old selection need not be tracked. Each child is taken as one
		// of init's ImageViews.
		for (int i = 0; i < getChildCount(); i++) {
			ImageView dot = (ImageView) getChildAt(i);
			dot.setImageResource(i == pos ? R.drawable.dot_select : R.drawable.dot_unselect);
		}
	}
}
