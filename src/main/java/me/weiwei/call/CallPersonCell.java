package me.weiwei.call;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.data.view.ImageDownloadView;
import me.weiwei.R;
import me.weiwei.cell.ListCell;

import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;

/**
 * One row of SelectPersonActivity: up to COLUMN people waiting to wake the user, each with logo
 * and name. Tapping a person reports "choose" with that person's item to the adapter's listener.
 */
public class CallPersonCell extends ListCell implements View.OnClickListener {
	/** People per row; the adapter must group the list by the same number. */
	public static final int COLUMN = 3;

	View[] mPersons;
	ImageDownloadView[] mLogos;
	TextView[] mNames;
	Object mData;
	int mRow;

	@Override
	public View LoadView(ViewGroup parent) {
		// Inflated without a parent, so the root's layout params are ignored.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_select_user, null);
		mPersons = new View[COLUMN];
		mLogos = new ImageDownloadView[COLUMN];
		mNames = new TextView[COLUMN];
		// The layout has exactly COLUMN person slots; changing COLUMN needs matching ids here.
		mPersons[0] = view.findViewById(R.id.layout_person0);
		mPersons[1] = view.findViewById(R.id.layout_person1);
		mPersons[2] = view.findViewById(R.id.layout_person2);
		for (int i = 0; i < COLUMN; i++) {
			mLogos[i] = (ImageDownloadView) mPersons[i].findViewById(R.id.img_logo);
			mNames[i] = (TextView) mPersons[i].findViewById(R.id.tv_name);
			mPersons[i].setOnClickListener(this);
		}
		// The adapter finds the cell again through the tag when the view is recycled.
		view.setTag(this);
		return view;
	}

	/** json is the row's group: an array of up to COLUMN items {person_id, logo, name}. */
	@Override
	public void SetData(int row, Object json, int status) {
		mRow = row;
		mData = json;
		for (int i = 0; i < COLUMN; i++) {
			// The i-th person of the group, or null past its end.
			Object person = JsonUtils.getObject(json, i);
			// The last row may be short; its empty places keep their room.
			if (person == null) {
				mPersons[i].setVisibility(View.INVISIBLE);
				continue;
			}
			mPersons[i].setVisibility(View.VISIBLE);
			mLogos[i].setPlaceholder(R.drawable.msg_head_default);
			mLogos[i].setImageUrl(JsonUtils.getString(person, "logo", ""), DiscreteManagerUtils.IMAGE_TYPE_LOGO);
			mNames[i].setText(JsonUtils.getString(person, "name", ""));
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < COLUMN; i++) {
			if (v == mPersons[i]) {
				// The person is read at tap time, so a recycled cell reports its current row.
				Object person = JsonUtils.getObject(mData, i);
				if (person != null && mListener != null) {
					mListener.onItemClick("choose", mRow, person);
				}
				return;
			}
		}
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		// Taps are handled per person in onClick; the row as a whole does not react.
		return false;
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		return false;
	}
}
