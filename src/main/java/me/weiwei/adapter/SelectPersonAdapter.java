/*
 * Keeps MemoryGroupAdapter as it is but draws every row, whatever its data, with CallPersonCell.
 */
package me.weiwei.adapter;

import android.content.Context;

import me.weiwei.call.CallPersonCell;
import me.weiwei.cell.ListCell;

public class SelectPersonAdapter extends MemoryGroupAdapter
{
	public SelectPersonAdapter(Context context)
    {
        super(context);
    }
	
	@Override
	public Class<? extends ListCell> GetCellType(Object json)
	{
		return CallPersonCell.class;
	}
}
