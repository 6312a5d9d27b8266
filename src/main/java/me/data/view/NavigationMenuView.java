/*
 * A horizontal header of a title text and an arrow image that opens and closes a drop-down menu
 * inflated from nav_menu_list. The menu is attached directly to the activity's decor view, so the
 * constructor requires an Activity and isShowing must track whether it is attached for toggle to
 * add and remove it in pairs. The items view020, view021 and view022 stand for types 0, 1 and 2:
 * choosing one shows only its check mark, sets the title, tells the delegate and closes the menu.
 * setItem changes the selection from code without calling the delegate.
 */
package me.data.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.app.MyApplication;
import me.weiwei.R;

public class NavigationMenuView extends LinearLayout implements View.OnClickListener {

	public interface NavigationMenuViewDelegate {

		void onSelectedItem(int type);
	}

	private NavigationMenuViewDelegate delegate;
	TextView title;
	ImageView arrow;

	/**
	 * True exactly while menuList is attached to the decor view; only toggle changes it.
	 */
	boolean isShowing = false;
	/**
	 * Inflated once with no parent and reused for every opening, so its click listeners are set
	 * only once.
	 */
	View menuList;

	public NavigationMenuView(Activity context) {
		super(context);
		init();
	}

	public void setNavigationMenuViewDelegate(NavigationMenuViewDelegate l) {
		delegate = l;
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Margins in LayoutParams are raw pixels, not density-scaled.
		params.bottomMargin = 2;
		params.rightMargin = 2;
		title = new TextView(getContext());
		title.setPadding(0, 0, 0, 0);
		title.setTextSize(24);
		title.setTextColor(0xffd01c18);
		title.setGravity(Gravity.TOP);
		// Integer.MIN_VALUE as an ARGB colour is 0x80000000, a half-transparent black shadow.
		title.setShadowLayer(1f, 0f, 1f, Integer.MIN_VALUE);
		title.setText("喂喂");
		title.setLayoutParams(params);
		this.addView(title);

		arrow = new ImageView(getContext());
		arrow.setImageResource(R.drawable.arrow_right);
		this.addView(arrow);

		menuList = LayoutInflater.from(getContext()).inflate(
				R.layout.nav_menu_list, null);
		menuList.findViewById(R.id.view020).setOnClickListener(this);
		menuList.findViewById(R.id.view021).setOnClickListener(this);
		menuList.findViewById(R.id.view022).setOnClickListener(this);
		// Taps on the list outside the three items reach onClick with v equal to menuList, which
		// only closes the menu.
		menuList.setOnClickListener(this);
		isShowing = false;
	}

	public void toggle() {
		if (isShowing) {
			((ViewGroup) ((Activity) getContext()).getWindow().getDecorView())
					.removeView(menuList);
			this.arrow.setImageResource(R.drawable.arrow_right);
		} else {

			this.arrow.setImageResource(R.drawable.global_nav_arrow_down);

			Rect r = new Rect();
			((ViewGroup) ((Activity) getContext()).getWindow().getDecorView())
					.getWindowVisibleDisplayFrame(r);
			// The list is pushed 46 dp below the top of the visible frame, less 2 px. For example,
			// r.top 50 and density 2 give 50 + 92 = 142, so the top padding is 140. The padding,
			// not a position, places the items; the list itself starts at the top of the decor
			// view.
			float deltaY = r.top + 46 * MyApplication.getScreenDensity();
			menuList.setPadding(0, (int) deltaY - 2, 0, 0);
			((ViewGroup) ((Activity) getContext()).getWindow().getDecorView())
					.addView(menuList);

		}
		isShowing = !isShowing;

	}

	/**
	 * Does nothing when the menu is already closed, so it can be called at any time.
	 */
	public void close() {
		if (isShowing)
			toggle();
	}

	/**
	 * Clears all three check marks before showing one. A type other than 0, 1 or 2 leaves none
	 * checked and the title unchanged. Neither the delegate nor the menu state is touched.
	 */
	public void setItem(int type) {
		menuList.findViewById(R.id.view020).findViewById(R.id.check).setVisibility(
				View.GONE);
		menuList.findViewById(R.id.view021).findViewById(R.id.check).setVisibility(
				View.GONE);
		menuList.findViewById(R.id.view022).findViewById(R.id.check).setVisibility(
				View.GONE);

		if (type == 0) {
			title.setText("喂喂");
			menuList.findViewById(R.id.view020).findViewById(R.id.check)
					.setVisibility(View.VISIBLE);
		} else if (type == 1) {
			title.setText("男生");
			menuList.findViewById(R.id.view021).findViewById(R.id.check)
					.setVisibility(View.VISIBLE);
		} else if (type == 2) {
			title.setText("女生");
			menuList.findViewById(R.id.view022).findViewById(R.id.check)
					.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		if (v != menuList) {

			this.menuList.findViewById(R.id.view020).findViewById(R.id.check)
					.setVisibility(View.GONE);
			this.menuList.findViewById(R.id.view021).findViewById(R.id.check)
					.setVisibility(View.GONE);
			this.menuList.findViewById(R.id.view022).findViewById(R.id.check)
					.setVisibility(View.GONE);

			// v is the tapped item row; only its own check descendant is shown.
			v.findViewById(R.id.check).setVisibility(View.VISIBLE);
			int type = 0;
			switch (v.getId()) {
			case R.id.view020:
				title.setText("喂喂");
				type = 0;
				break;
			case R.id.view021:
				title.setText("男生");
				type = 1;
				break;
			case R.id.view022:
				title.setText("女生");
				type = 2;
				break;
			}
			if (delegate != null) {
				delegate.onSelectedItem(type);
			}
		}
		// Runs for item taps and background taps alike, so any tap on the open menu closes it.
		this.close();
	}
}
