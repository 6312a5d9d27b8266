/*
 * Packs a flat JSON array into rows of mColumn items so a list can show a grid. Each row is built
 * lazily as a new JSON array and cached in mGroupData. Changing the data or the column count
 * clears that cache, which still holds the old grouping.
 */
package me.weiwei.adapter;

import android.content.Context;

import util.misc.JsonUtils;

public abstract class MemoryGroupAdapter extends MemoryDataAdatper
{
	private	int	mColumn = 1;
	private	Object[]	mGroupData = null;
	
	public MemoryGroupAdapter(Context context)
	{
		super(context);
	}

	public void setColumn(int column)
	{
		 assert(column >= 1);
		 mColumn = column;
		 mGroupData = null;
		 notifyDataSetChanged();;
	}

	/**
	 * 
	 * 请不用使用父类的setData函数
	 */
	@Override
	public void setData(Object data)
	{
		mGroupData = null;
		super.setData(data);
	}

	@Override
	protected int GetWrapRowNumber()
	{
		final int	num = JsonUtils.length(mData) ;
		// Ceiling division: 7 items in 3 columns gives (3+7-1)/3 = 3 rows; 0 items give 0.
		return (mColumn + num - 1)/mColumn;
	}

	@Override
	protected Object GetWrapDataAtIndex(int row)
	{
		if (mGroupData == null)	mGroupData = new Object[GetWrapRowNumber()];
		if (mGroupData[row] == null)
		{
			final int	num = JsonUtils.length(mData) ;
			Object	js = JsonUtils.New(true);
			// Row 2 with 3 columns covers items 6 to 8, cut back to item 6 alone when there are 7
			// items, stored from index 0.
			int	end, i = row*mColumn;
			end = i + mColumn;
			if (end > num)	end = num;
			for(; i<end; i++)
			{
				JsonUtils.insert(js, JsonUtils.getObject(mData, i), i-row*mColumn);
			}
			mGroupData[row] = js;
		}
		return mGroupData[row];
	}

	public void dealloc()
	{
		 mGroupData = null;
		 mData = null;
	}

}
