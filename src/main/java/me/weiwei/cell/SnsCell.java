/*
 * Fills one row for a social site binding and handles taps on it. SetData picks the row background
 * and top margin from the position status, then sets the logo, label and spinner from "is_bind"
 * and ActionCommand's unbinding state. A tap on a bound row starts unbinding through ActionCommand
 * and shows the spinner at once. A tap on an unbound row passes "bind_sns" and the site id to
 * mListener, which must be set by then.
 */
package me.weiwei.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.data.view.ImageDownloadView;
import me.weiwei.R;

import util.misc.ActionCommand;
import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;

public class SnsCell extends ListCell
{
	ImageDownloadView mLogo;
	TextView mName;
	TextView mTextView;
	View mBackgroundView;
	View progressBar;
	public void SetData(int row, Object json, int status)
	{
		{
			// Fresh layout params are built on each bind: only the first row gets a top margin, so
			// reusing old params would carry that margin into other positions.
			RelativeLayout.LayoutParams aLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (status == CELL_POSITION_FIRST)
			{
				mBackgroundView.setBackgroundResource(R.drawable.list_top);
				aLayoutParams.setMargins(0, (int) mBackgroundView.getContext().getResources().getDimension(R.dimen.mtop), 0, 0);
			} else if (status == CELL_POSITION_LAST)
			{
				mBackgroundView.setBackgroundResource(R.drawable.list_bottom);

			} else if (status == CELL_POSITION_MIDDLE)
			{
				mBackgroundView.setBackgroundResource(R.drawable.list_mid);

			} else if (status == CELL_POSITION_ONLY_ONE)
			{
				mBackgroundView.setBackgroundResource(R.drawable.list_single);
			}
			mBackgroundView.setLayoutParams(aLayoutParams);
		}

		mName.setText(JsonUtils.getString(json, "name", ""));
		// The spinner is reset before the bind state is read, so a recycled row doesn't keep one
		// from an earlier bind.
		progressBar.setVisibility(View.GONE);
		mTextView.setVisibility(View.VISIBLE);
		// Any nonzero is_bind counts as bound.
		boolean binded = JsonUtils.getInteger(json, "is_bind", 0) == 0 ? false : true;
		if (binded)
		{
			mLogo.setImageUrl(JsonUtils.getString(json, "sns_list_yes", ""), DiscreteManagerUtils.IMAGE_TYPE_UNKONW);
			int site_id = JsonUtils.getInteger(json, "sns_id", -1);
			// While ActionCommand reports this site as unbinding, the spinner replaces the label,
			// which keeps the state set by onCellClick across rebinds.
			if (ActionCommand.isUnbindingSns(site_id))
			{
				progressBar.setVisibility(View.VISIBLE);
				mTextView.setVisibility(View.GONE);
			} else
			{
				mTextView.setText("解除绑定");
			}
		} else
		{
			mTextView.setText("未绑定");
			mLogo.setImageUrl(JsonUtils.getString(json, "sns_list_no", ""), DiscreteManagerUtils.IMAGE_TYPE_UNKONW);
		}
	}

	public View LoadView(ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View convertView = inflater.inflate(R.layout.cell_sns, null);
		mLogo = (ImageDownloadView) convertView.findViewById(R.id.view211);
		mName = (TextView) convertView.findViewById(R.id.view30);
		mTextView = (TextView) convertView.findViewById(R.id.view156);
		mBackgroundView = convertView.findViewById(R.id.view315);
		progressBar = convertView.findViewById(R.id.progressBar1);
		convertView.setTag(this);
		return convertView;
	}

	public boolean onCellClick(View view, Object json)
	{
		boolean binded = JsonUtils.getInteger(json, "is_bind", 0) == 0 ? false : true;
		if (binded)
		{
			int site = JsonUtils.getInteger(json, "sns_id", -1);
			ActionCommand.unbindSns(site);

			progressBar.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
		} else
		{
			mListener.Ask("bind_sns", JsonUtils.getInteger(json, "sns_id", -1));
		}
		return true;
	}

	public boolean onCellLongClick(View view, Object json)
	{

		return false;
	}
}
