/*
 * Base adapter for an in-memory JSON array, optionally preceded by a header view. getView maps a
 * list position to a data row and asks the subclass for a ListCell class. It reuses a recycled
 * cell only when its class matches, then binds the row with a first, middle, last or only-one
 * position. GetWrapRowNumber and GetWrapDataAtIndex are the hooks through which subclasses regroup
 * rows. Clicks go to the cell first and then to mListener.
 */
package me.weiwei.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.Hashtable;

import me.weiwei.cell.ListCell;

import util.misc.Environment;
import util.misc.JsonUtils;

public abstract class MemoryDataAdatper extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Set by SetEnvironment and applied with Environment.setEnvironment before each row is built.
	 */
	int[]	mEnvironment;
	Object	mData;
	LayoutInflater	mInflater;
	public AdatperListener	mListener;
	View	mHeaderView;
	
	@Override
	public void onClick(View v)
	{
		// Expects the clicked view's tag to be a Hashtable holding "type" and "value"; the
		// listener gets -1 because no row position applies.
		if(mListener != null)
		{
			@SuppressWarnings("unchecked")
			Hashtable<String, Object>	map = (Hashtable<String, Object>) v.getTag();
			String type = (String) map.get("type");
			Object	value = map.get("value");
			mListener.onItemClick(type, -1, value);
		}
	}
	
	public MemoryDataAdatper(Context context)
	{
		mInflater = LayoutInflater.from(context);
	}
	
	public void setData( Object json_array)
	{
		mData = null;
		mData = json_array;
		notifyDataSetChanged();
	}
	
	public void setHeaderView(View view)
	{
		mHeaderView = view;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		int num = GetWrapRowNumber();
		if (mHeaderView != null)	num++;
		return num;
	}

	@Override
	public Object getItem(int location)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * rows leaves out the header. With 3 rows, row 0 is FIRST, row 1 MIDDLE and row 2 LAST; a
	 * single row is ONLY_ONE.
	 */
	int GetCellPosition(int row)
	{
		int position = ListCell.CELL_POSITION_MIDDLE;
		int rows = getCount();
		if (mHeaderView != null)	rows--;
		if (rows == 1)
		{
			position = ListCell.CELL_POSITION_ONLY_ONE;
		}else{
			if (row == 0)			position = ListCell.CELL_POSITION_FIRST;
			else if (row == (rows-1))	position = ListCell.CELL_POSITION_LAST;
		}	
		return position;
	}
	
	protected int	GetWrapRowNumber()
	{
		return JsonUtils.length(mData);
	}

	protected Object	GetWrapDataAtIndex(int index)
	{
		return JsonUtils.getObject(mData, index);
	}

	public abstract Class<? extends ListCell> GetCellType(Object json);

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (mHeaderView != null)
		{
			if (position == 0)	return mHeaderView;
			position--;
		}
		// A recycled header has no ListCell tag, so it cannot be rebound as a row.
		if (convertView == mHeaderView)
		{
			convertView = null;
		}
		Environment.setEnvironment(mEnvironment);
		final Object	json = GetWrapDataAtIndex(position);
		ListCell	cell = null;
		Class<? extends ListCell>	cellType = GetCellType(json);
		if (convertView != null) 
		{
			cell = (ListCell)convertView.getTag();
			if (cell.getClass()!=cellType)
			{
				convertView = null;
				cell = null;
			}
		}
		if (cell == null)		
		{
			try {
				cell = cellType.newInstance();
				cell.mListener = mListener;
			} catch (Exception e){}
			convertView = cell.LoadView(parent);
		}
		cell.SetData(position, json, GetCellPosition(position));
		return convertView;
	}

	/**
	 * Appends this adapter's hash, so {5, 7} becomes {5, 7, hash}, which keeps the environments of
	 * different adapters apart.
	 */
	public void SetEnvironment(int[] env)
	{
		mEnvironment = new int[env.length+1];
		System.arraycopy(env, 0, mEnvironment, 0, env.length);
		mEnvironment[env.length] = hashCode();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id)
	{
		// Maps the clicked position to data by subtracting one, whether or not a header is set.
		final Object	value = GetWrapDataAtIndex(position-1);
		boolean	handled = false;
		if (view != null) {
			ListCell	cell = (ListCell)view.getTag();
			if(cell != null)	handled = cell.onCellClick(view, value);
		}
		if (!handled && mListener != null)	mListener.onItemClick(null, position, value);
	}

}
