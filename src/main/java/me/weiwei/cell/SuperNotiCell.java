/*
 * Fills one notification row from JSON and turns taps on its parts into actions. Clickable views
 * carry their action string as a view tag, and onClick hands that tag to ActionManager. SetData
 * hides every optional part first and then shows only what the JSON holds, since the same views
 * are rebound for other rows. When a button's action succeeds, onClick swaps the button for its
 * progress bar and writes is_loading back into the JSON held in mData, so the next SetData on that
 * object keeps the spinner. onCellClick clears unread_count in the row's JSON and runs its
 * "action".
 */
package me.weiwei.cell;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.data.Person;
import me.data.view.ImageDownloadView;
import me.data.view.TimeTextView;
import me.weiwei.R;

import util.misc.ActionManager;
import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;
import util.misc.utils;
import util.parser.HyperTextUtils;

public class SuperNotiCell extends ListCell implements View.OnClickListener
{
	ImageDownloadView mImageLogo;
	ImageDownloadView mImageRight;
	TextView mTextTitle;
	TextView mTextContent;
	TextView mTextTime;
	TimeTextView mTextCountdown;
	TextView mTextResult;
	TextView mTextUnreadCount;
	Button[] mBtns;
	ProgressBar mProgress[];
	Object mData;
	boolean mActive = false;

	public void SetData(int row, Object json, int status)
	{
		mData = json;
		// Title hides when absent.
		if (JsonUtils.getObject(json, "title") != null)
		{
			mTextTitle.setVisibility(View.VISIBLE);
			mTextTitle.setText(JsonUtils.getString(json, "title", ""));
		} else
		{
			mTextTitle.setVisibility(View.GONE);
		}

		int gender = JsonUtils.getInteger(json, "gender", 0);
		if (gender == Person.SEX_MALE)
		{
			mTextTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_icon_sex_male, 0);

		} else if (gender == Person.SEX_FEMALE)
		{
			mTextTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_icon_sex_female, 0);
		} else
		{
			mTextTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		mTextContent.setVisibility(View.VISIBLE);
		// Content comes from the rich "content" object, but a nonempty "temp_content" replaces it.
		// If the text ends up empty, the view is hidden.
		HyperTextUtils.SetTextViewJson(mTextContent, JsonUtils.getObject(json, "content"));
		if (!TextUtils.isEmpty(JsonUtils.getString(json, "temp_content", "")))
		{
			mTextContent.setText(JsonUtils.getString(json, "temp_content", ""));
		}
		if (TextUtils.isEmpty(mTextContent.getText()))
		{
			mTextContent.setVisibility(View.GONE);
		}
		Object logo = JsonUtils.getObject(json, "image");
		mImageLogo.setPlaceholder(R.drawable.msg_head_default);
		String url = JsonUtils.getString(logo, "url", "");
		// The image type depends on whether the url is on that host; other urls use the unknown type.
		if (!url.startsWith("http://img.cdn.example/"))
		{
			mImageLogo.setImageUrl(url, DiscreteManagerUtils.IMAGE_TYPE_UNKONW);
		} else
		{
			mImageLogo.setImageUrl(url, DiscreteManagerUtils.IMAGE_TYPE_IMAGE);
		}

		mImageLogo.setTag(JsonUtils.getString(logo, "action", ""));
		mImageLogo.setOnClickListener(this);

		// These optional parts are hidden on every bind and shown again below only when their data
		// is present.
		Object btns = JsonUtils.getObject(json, "btns");
		mTextResult.setVisibility(View.GONE);
		mTextCountdown.setVisibility(View.GONE);
		mTextUnreadCount.setVisibility(View.GONE);
		mImageRight.setVisibility(View.GONE);

		if (JsonUtils.getInteger(json, "unread_count", 0) > 0)
		{
			mTextUnreadCount.setVisibility(View.VISIBLE);
			mTextUnreadCount.setText("" + JsonUtils.getInteger(json, "unread_count", 0));
		}

		for (int i = 0; i < mBtns.length; i++)
		{
			mBtns[i].setVisibility(View.GONE);
			mProgress[i].setVisibility(View.GONE);
		}
		// Only one of these shows: a nonempty result wins over a nonzero countdown, which wins
		// over the buttons.
		if (!TextUtils.isEmpty(JsonUtils.getString(json, "result", "")))
		{
			mTextResult.setVisibility(View.VISIBLE);
			mTextResult.setText(JsonUtils.getString(json, "result", ""));
		} else if (JsonUtils.getLong(json, "countdown", 0) != 0)
		{
			mTextCountdown.setVisibility(View.VISIBLE);
			mTextCountdown.setTimeOutTips("通话已过期");
			mTextCountdown.SetPrefix("还剩");
			mTextCountdown.SetSuffix("可通话");
			mTextCountdown.setTime(JsonUtils.getLong(json, "countdown", 0));
			mActive = true;
		} else if (btns != null)
		{
			// The loop follows the length of btns but indexes the three button slots, so btns must
			// hold at most three entries.
			for (int i = 0, size = JsonUtils.length(btns); i < size; i++)
			{
				Object btn = JsonUtils.getObject(btns, i);
				// A button whose action is still loading is made INVISIBLE rather than GONE, so
				// its progress bar takes its place without shifting the others.
				if (JsonUtils.getInteger(btn, "is_loading", 0) == 0)
				{
					mBtns[i].setVisibility(View.VISIBLE);
					mProgress[i].setVisibility(View.GONE);
				} else
				{
					mBtns[i].setVisibility(View.INVISIBLE);
					mProgress[i].setVisibility(View.VISIBLE);
				}

				mBtns[i].setText(JsonUtils.getString(btn, "name", ""));
				// The tag joins the button's action and the row id with a bar, so action "a" and
				// id "7" give "a|7". onClick passes this string whole to ActionManager.
				mBtns[i].setTag(JsonUtils.getString(btn, "action", "") + "|" + JsonUtils.getString(json, "id", ""));
				mBtns[i].setOnClickListener(this);
			}
		}
		mTextTime.setText(utils.convertTimestamp2String(JsonUtils.getLong(json, "ts", 0)));

		// Only "active" == 1 sets mActive here, and it chooses "active_imgbtn" over "imgbtn" for
		// the right image.
		mActive = JsonUtils.getInteger(json, "active", 0) == 1;
		Object imgBtn = JsonUtils.getObject(json, "imgbtn");
		if (mActive)
			imgBtn = JsonUtils.getObject(json, "active_imgbtn");

		if (imgBtn != null)
		{
			mImageRight.setVisibility(View.VISIBLE);
			mImageRight.setImageUrl(JsonUtils.getString(imgBtn, "url", ""), DiscreteManagerUtils.IMAGE_TYPE_UNKONW);
			mImageRight.setTag(JsonUtils.getString(imgBtn, "action", ""));
			mImageRight.setOnClickListener(this);
		}

	}

	public View LoadView(ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view = inflater.inflate(R.layout.cell_united_noti, null);
		mImageLogo = (ImageDownloadView) view.findViewById(R.id.img_logo);
		mTextTitle = (TextView) view.findViewById(R.id.text_title);
		mTextContent = (TextView) view.findViewById(R.id.text_content);
		mTextTime = (TextView) view.findViewById(R.id.text_time);
		mBtns = new Button[3];
		mProgress = new ProgressBar[3];
		mBtns[0] = (Button) view.findViewById(R.id.btn0);
		mBtns[1] = (Button) view.findViewById(R.id.btn1);
		mBtns[2] = (Button) view.findViewById(R.id.btn2);
		mProgress[0] = (ProgressBar) view.findViewById(R.id.progress0);
		mProgress[1] = (ProgressBar) view.findViewById(R.id.progress1);
		mProgress[2] = (ProgressBar) view.findViewById(R.id.progress2);
		mImageRight = (ImageDownloadView) view.findViewById(R.id.img_btn);
		mTextResult = (TextView) view.findViewById(R.id.text_result);
		mTextCountdown = (TimeTextView) view.findViewById(R.id.text_countdown);
		mTextUnreadCount = (TextView) view.findViewById(R.id.tv_unread_cnt);

		view.setTag(this);
		return view;
	}

	public boolean onCellClick(View view, Object json)
	{
		// Clearing unread_count in the JSON means the badge stays hidden when this object is bound
		// again.
		JsonUtils.setInteger(json, "unread_count", 0);
		return ActionManager.doAction(view.getContext(), JsonUtils.getString(json, "action", ""));
	}

	public boolean onCellLongClick(View view, Object json)
	{
		return false;
	}

	@Override
	public void onClick(View v)
	{
		if (ActionManager.doAction(v.getContext(), (String) v.getTag()))
		{
			for (int i = 0; i < 3; i++)
			{
				// Logo and right image clicks match no button, so they only run their action.
				if (v == mBtns[i])
				{
					mBtns[i].setVisibility(View.INVISIBLE);
					mProgress[i].setVisibility(View.VISIBLE);
					// Writes is_loading = 1 into the i-th entry of the stored btns so the next
					// bind shows the spinner for that slot.
					JsonUtils.setInteger(JsonUtils.getObject(JsonUtils.getObject(mData, "btns"), i), "is_loading", 1);

					break;
				}
			}

		}
	}
}
