/*
 * Shows every row of this list as an AlarmCell, whatever the row's JSON holds.
 */
package me.weiwei.adapter;

import me.weiwei.cell.AlarmCell;
import me.weiwei.cell.ListCell;

public class MainListAdapter extends PositiveListDataAdapter
{
	@Override
	public Class<? extends ListCell> GetCellType(Object json)
	{
		return AlarmCell.class;
	}

}
