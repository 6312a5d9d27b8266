/*
 * Fills a shared profile screen from a JSON-like person object and sends its command buttons to a
 * caller-supplied listener. Subclasses pick the mode with hideCommandPad: when true, the pad, call
 * icon and countdown are hidden and a fixed alarm time is shown; otherwise a live countdown and an
 * add-friend or call button appear. onCreate inflates the layout, after which setInfo,
 * setCommandListener and the icon setters work on those views. While resumed, the activity's hash
 * code is registered with Environment, and it is cancelled on pause.
 */
package me.weiwei.person;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import me.data.Person;
import me.data.view.ImageDownloadView;
import me.data.view.TimeTextView;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;

import util.misc.Calibrator;
import util.misc.DiscreteManagerUtils;
import util.misc.Environment;
import util.misc.JsonUtils;
import util.misc.utils;

/**
 * @resource: <resource android:id="@id/img_left" android:id="@id/tv_send_msg"
 *            android:id="@id/img_call" android:id="@id/tv_add_friend"
 *            android:id="@id/tv_name" android:id="@id/tv_sign"
 *            android:id="@id/tv_age" android:id="@id/tv_time" android:id="@id/tv_time_label" />
 * 
 */
@SuppressLint("NewApi") abstract public class BasePersonActivity extends BaseActivity {

	/**
	 * Each callback belongs to one command view: left to tv_add_friend, right to tv_send_msg,
	 * middle to img_call.
	 */
	public static interface OnCommandClickListener {
		public void clickLeft(View view);

		public void clickRight(View view);

		public void clickMiddle(View view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancels whatever Environment currently holds before the views are built; onResume later
		// sets it to this instance's own hash code.
		Environment.Cancel(Environment.getEnvironment());
		initView();
	}

	private void initView() {
		setContentView(R.layout.activity_person);
		// hideCommandPad is read here during onCreate, so a subclass's answer cannot depend on
		// state that the subclass sets after its own super.onCreate call.
		if (hideCommandPad()) {
			findViewById(R.id.layout_pad).setVisibility(View.GONE);
			findViewById(R.id.img_call).setVisibility(View.GONE);
			findViewById(R.id.tv_count_down).setVisibility(View.GONE);
			findViewById(R.id.tv_time).setVisibility(View.VISIBLE);
			findViewById(R.id.img_camera).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tv_time_label)).setText(R.string.up_time);
		}
	}

	/**
	 * One listener serves all three views and dispatches on the clicked view's id; passing null
	 * detaches clicks from all three.
	 */
	public void setCommandListener(final OnCommandClickListener l) {
		if (l == null) {
			findViewById(R.id.tv_add_friend).setOnClickListener(null);
			findViewById(R.id.tv_send_msg).setOnClickListener(null);
			findViewById(R.id.img_call).setOnClickListener(null);
		} else {
			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.tv_add_friend:
						l.clickLeft(v);
						break;
					case R.id.tv_send_msg:
						l.clickRight(v);
						break;
					case R.id.img_call:
						l.clickMiddle(v);
						break;
					default:
						break;
					}
				}
			};
			findViewById(R.id.tv_add_friend).setOnClickListener(listener);
			findViewById(R.id.tv_send_msg).setOnClickListener(listener);
			findViewById(R.id.img_call).setOnClickListener(listener);
		}
	}

	public void setInfo(final Object info) {
		final TextView textName = (TextView) findViewById(R.id.tv_name);
		final TextView textSign = (TextView) findViewById(R.id.tv_sign);
		textName.setText(JsonUtils.getString(info, "name", ""));
		String sig = JsonUtils.getString(info, "sig", "");
		// A missing or empty signature gets placeholder text, and the placeholder follows the same
		// hideCommandPad mode as the rest of the screen.
		if (TextUtils.isEmpty(sig)) {
			if (hideCommandPad()) {
				sig = "你还没有添加个性签名";
			} else {
				sig = "这个人很懒，没有添加签名";
			}
		}
		textSign.setText(sig);
		adjustBackground(JsonUtils.getString(info, "avatar_full", ""), DiscreteManagerUtils.IMAGE_TYPE_UNKONW);

		// Gender defaults to 0, which matches neither sex constant, so no icon is set and the name
		// view keeps whatever drawable it already had.
		int gender = JsonUtils.getInteger(info, "gender", 0);
		if (gender == Person.SEX_MALE) {
			textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.profile_icon_sex_male, 0);
		} else if (gender == Person.SEX_FEMALE) {
			textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.profile_icon_sex_female, 0);
		}

		// relation only changes the left command's wording: 1 shows the call text, and any other
		// value or a missing value shows add-friend.
		boolean relation = JsonUtils.getInteger(info, "relation", 0) == 1;
		String title = JsonUtils.getString(JsonUtils.getObject(JsonUtils.getObject(info, "alarm"), "alarm_type"),
				"title", "");
		if (hideCommandPad()) {
			setTime(JsonUtils.getLong(info, "second", 0));
			((TextView) findViewById(R.id.tv_time_label)).setText(title);
		} else {
			if (relation) {
				((TextView) findViewById(R.id.tv_add_friend)).setText(R.string.make_call);
			} else {
				((TextView) findViewById(R.id.tv_add_friend)).setText(R.string.add_friend);
			}
			setCountDown(JsonUtils.getLong(info, "second", 0));
			((TextView) findViewById(R.id.tv_time_label)).setText("距" + title);
		}
		// This check must come after the branch above, because setTime and setCountDown make their
		// views visible; with no alarm title, both views are hidden again and the label is
		// replaced.
		if (TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.tv_time_label)).setText("未设置闹钟");
			findViewById(R.id.tv_count_down).setVisibility(View.GONE);
			findViewById(R.id.tv_time).setVisibility(View.GONE);
		}
		findViewById(R.id.img_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewLargeImageActivity.launch(BasePersonActivity.this, JsonUtils.getObject(info, "logo_list"), 0, 2);
			}
		});
		// age
		long birth = JsonUtils.getLong(info, "birthday", 0);
		// birthday is in seconds, so it is scaled by 1000 for calcConstellation; the view shows
		// the server's age and the constellation separated by two spaces.
		if (birth > 0) {
			((TextView) findViewById(R.id.tv_age)).setText(JsonUtils.getInteger(info, "age", 0) + "  "
					+ utils.calcConstellation(birth * 1000));
		}
	}

	private void setCountDown(long time) {
		TimeTextView textCountDown = (TimeTextView) findViewById(R.id.tv_count_down);
		textCountDown.setVisibility(View.VISIBLE);
		// The target is the day base in seconds plus the offset; if calibrated server time is
		// already past it, the target moves a day ahead, e.g. offset 25200 with the clock past
		// base+25200 gives base+111600.
		long t = utils.getToday() / 1000 + time;
		if (Calibrator.currentServerMsTime() / 1000 > t) {
			t += 24 * 3600;
		}
		textCountDown.setTime(t);
	}

	private void setTime(long time) {
		TextView textTime = (TextView) findViewById(R.id.tv_time);
		textTime.setVisibility(View.VISIBLE);
		textTime.setText(utils.timeTo24Hour(time));
	}

	public void setLeftIcon(int resId, View.OnClickListener l) {
		ImageView img = (ImageView) findViewById(R.id.img_left);
		img.setImageResource(resId);
		img.setOnClickListener(l);
	}

	public void setRightIcon(int resId, View.OnClickListener l) {
		ImageView img = (ImageView) findViewById(R.id.img_right);
		img.setImageResource(resId);
		img.setOnClickListener(l);
	}

	/**
	 * The progress view is hidden as soon as the load is requested, without waiting for the image.
	 */
	void adjustBackground(String url, int type) {
		ImageDownloadView imgBg = (ImageDownloadView) findViewById(R.id.img_bg);
		imgBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgBg.setPlaceholder(R.drawable.msg_head_default);
		imgBg.setImageUrl(url, type);
		findViewById(R.id.progress).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The same single-element array form is passed to set here and to Cancel in onPause, keyed
		// by this instance's hashCode.
		Environment.setEnvironment(new int[] { hashCode() });
	}

	@Override
	protected void onPause() {
		super.onPause();
		Environment.Cancel(new int[] { hashCode() });
	}

	abstract boolean hideCommandPad();
}
