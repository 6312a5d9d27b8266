/*
 * Sets up a PositiveListDataAdapter that draws every row with SuperNotiCell and replaces the
 * empty-list hint once the base alloc has run.
 */
package me.weiwei.adapter;

import android.content.Context;

import me.data.ListData;
import me.weiwei.cell.ListCell;
import me.weiwei.cell.SuperNotiCell;

public class SuperNotiAdapter extends PositiveListDataAdapter
{
	@Override
	public void alloc( Context context, ListData data )
	{
		super.alloc(context,data);
	    mEmptyDataHint = "还没有新的消息";
	}
	
	@Override
	public Class<? extends ListCell> GetCellType(Object json)
	{
		return SuperNotiCell.class;
	}
}
