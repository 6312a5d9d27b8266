/*
 * Lists blocked people, using BlackCell for every row and setting an empty-list hint after the
 * base setup.
 */
package me.weiwei.adapter;

import android.content.Context;

import me.data.ListData;
import me.weiwei.cell.BlackCell;
import me.weiwei.cell.ListCell;

public class BlackListAdapter extends PositiveListDataAdapter {

	@Override
	public void alloc(Context context, ListData data){
		super.alloc(context, data);
		//设置空数据提示
		mEmptyDataHint = "你没有拉黑别人";
	}
	@Override
	public Class<? extends ListCell> GetCellType(Object json) {
		return BlackCell.class;
	}
	
}
