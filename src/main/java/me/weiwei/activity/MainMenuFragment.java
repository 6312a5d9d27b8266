/*
 * Builds the side menu of five entries, tagged 0 to 4 to match MainContainerActivity.setContent.
 * Tapping an entry moves the highlight to it and swaps the content, or just shows the content
 * again if that entry is current. The background image is chosen by the hour.
 */
package me.weiwei.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import me.weiwei.R;

public class MainMenuFragment extends Fragment implements View.OnClickListener{
	/**
	 * This is the highlighted entry; onCreateView starts it at home.
	 */
	View mCurrentSelection = null;
	/**
	 * It starts at 0 because the activity opens with the main list.
	 */
	private int currentIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_menu, container,
				false);

		setBackground(view.findViewById(R.id.menuBGView));

		TextView tv = (TextView) view.findViewById(R.id.tv_home);
		tv.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.global_menu_home, 0, 0, 0);
		tv.setOnClickListener(this);
		tv.setBackgroundResource(R.color.trans_44);
		// onClick reads this tag back as the content index.
		tv.setTag(0);
		mCurrentSelection = tv;

		TextView tvProfile = (TextView) view.findViewById(R.id.tv_profile);
		tvProfile.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.global_menu_profile, 0, 0, 0);
		tvProfile.setOnClickListener(this);
		tvProfile.setTag(1);

		TextView tvFriend = (TextView) view.findViewById(R.id.tv_friend);
		tvFriend.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.global_menu_friend, 0, 0, 0);
		tvFriend.setOnClickListener(this);
		tvFriend.setTag(2);

		TextView tvSetAlarm = (TextView) view.findViewById(R.id.tv_set_alarm);
		tvSetAlarm.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.global_menu_set_alarm, 0, 0, 0);
		tvSetAlarm.setOnClickListener(this);
		
		tvSetAlarm.setTag(3);

		TextView tvSetting = (TextView) view.findViewById(R.id.tv_setting);
		tvSetting.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.global_menu_setting, 0, 0, 0);
		tvSetting.setOnClickListener(this);
		tvSetting.setTag(4);

		return view;
	}
	
	/**
	 * The view must be an ImageView. Hours 0–5 and 19–23 are night, 6–10 morning, and 11–18
	 * daytime; at 18:30 getHours is 18, which is not above 18, so daytime is used.
	 */
	void setBackground(View v) {
		ImageView img = (ImageView) v;
		Date date = new Date(System.currentTimeMillis());
		if (date.getHours() < 6 || date.getHours() > 18) {
			img.setBackgroundResource(R.drawable.main_menu_bg_night);
		}
		else {
			if (date.getHours() >= 6 && date.getHours() <= 10) 
				img.setBackgroundResource(R.drawable.main_menu_bg_morning);
			else 
				img.setBackgroundResource(R.drawable.main_menu_bg_daytime);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the previous entry loses its highlight; tapping the same entry keeps it.
		if (mCurrentSelection != null && v != mCurrentSelection)
			mCurrentSelection.setBackgroundResource(android.R.color.transparent);
		mCurrentSelection = v;
		v.setBackgroundResource(R.color.trans_44);
		int index = (Integer) v.getTag();
		// Tapping the current entry only slides back to the content and does not rebuild it;
		// another entry replaces the content fragment.
		if (index == currentIndex) {
			((BaseSlidingActivity)getActivity()).showContent();
		} else {
			currentIndex = index;
			((MainContainerActivity)getActivity()).setContent(currentIndex);
		}
	 }

}
