/*
 * Uses SnsCell for every row and sets m_bHideEndingView, so a fully loaded list gets no trailing
 * row.
 */
package me.weiwei.adapter;

import android.content.Context;

import me.data.ListData;
import me.weiwei.cell.ListCell;
import me.weiwei.cell.SnsCell;

public class LinkSnsAdapter extends PositiveListDataAdapter{
	

	public void alloc(Context context, ListData data)
	{
		super.alloc(context, data);
		m_bHideEndingView = true;
	}
 

	public Class<? extends ListCell> GetCellType(Object json)
	{
		return SnsCell.class;
	}
	
}
