/*
 * A ListCell that inflates the alarm row layout and keeps references to its name, time and switch
 * views. SetData is empty, so this class sets no row data, and both click handlers return false.
 */
package me.weiwei.call;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import me.weiwei.R;
import me.weiwei.cell.ListCell;

public class AlarmItemCell extends ListCell {
	TextView mTVName, mTVTime;
	Button mBtnSwitch;

	@Override
	public void SetData(int row, Object json, int status) {
	}

	@Override
	public View LoadView(ViewGroup parent) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cell_alarm_item, null);
		mTVName = (TextView) convertView.findViewById(R.id.tv_name);
		mTVTime = (TextView) convertView.findViewById(R.id.tv_time);
		mBtnSwitch = (Button) convertView.findViewById(R.id.btn_switch);
		// Tags the view with this cell so a recycled view can lead back to its cell.
		convertView.setTag(this);
		return convertView;
	}

	@Override
	public boolean onCellClick(View view, Object json) {
		return false;
	}

	@Override
	public boolean onCellLongClick(View view, Object json) {
		return false;
	}

}
