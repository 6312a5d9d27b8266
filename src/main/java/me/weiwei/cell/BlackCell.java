/*
 * Fills a row of the cell_black_list layout with a logo from "logo_url" and a name from "name",
 * and keeps "person_id" (0 when absent) in personId. Clicks and long clicks are not handled: both
 * return false.
 */
package me.weiwei.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.data.view.ImageDownloadView;
import me.weiwei.R;

import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;

public class BlackCell extends ListCell{
	ImageDownloadView mImgLogo;
	TextView mTextName;
	long personId;
	public void SetData(int row,Object json,int status) {
		mImgLogo.setImageUrl(JsonUtils.getString(json, "logo_url", ""), DiscreteManagerUtils.IMAGE_TYPE_LOGO);
		mTextName.setText(JsonUtils.getString(json, "name", ""));
		personId = JsonUtils.getLong(json, "person_id", 0);
	}
	public View LoadView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view = inflater.inflate(R.layout.cell_black_list, null);
		mImgLogo = (ImageDownloadView) view.findViewById(R.id.img_logo);
		mTextName = (TextView) view.findViewById(R.id.tv_name);
		// The tag holds this cell so it can be got back from the inflated view.
		view.setTag(this);
		return view;
	}
	public boolean onCellClick(View view, Object json) {
		
		return false;
	}
	public boolean onCellLongClick(View view, Object json) {
		
		return false;
	}

}
