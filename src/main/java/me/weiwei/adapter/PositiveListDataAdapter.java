/*
 * Renders a ListData-backed pull-to-refresh list: an optional header, then the data rows, then a
 * trailing more view while the list has more data, otherwise an ending or footer view. Status
 * views take the place of rows. A loading view appears during a refresh with no rows, and when
 * m_bHasErrorCell is set an error view appears for a network error or empty status. Reaching the
 * last item or tapping the more button calls GetMore. Each bound row view gets mEnvironment plus
 * the view's hash as its environment, and a recycled view's environment is cancelled first, so
 * work tied to its old row can stop.
 */
package me.weiwei.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import me.data.Data;
import me.data.ListData;
import me.weiwei.R;
import me.weiwei.cell.ListCell;

import util.misc.Environment;

public abstract class PositiveListDataAdapter extends ListDataAdapter
{
	@Override
	public void onLastItemVisible()
	{
		if (mData != null)
		{
			if (mMoreDataView != null)
			{
				View progress = mMoreDataView.findViewById(R.id.view216);
				progress.setVisibility(View.VISIBLE);
			}
			mData.GetMore(this.hashCode());
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		Refresh();
	}

	/**
	 * Rows map directly onto mData.mList, with no grouping.
	 */
	@Override	Object	GetWrapDataAtIndex(int index)
	{		return mData.mList[index];		}

	/**
	 * Inflates the view shown for load errors and empty data; subclasses may override it.
	 */
	protected View	loadErrorView(LayoutInflater inflater)
	{
		return	inflater.inflate(R.layout.view_error, null);
	}

	/**
	 * Sets the hint text of the error view, for empty data or a load error.
	 */
	protected void	setErrorView(View view, boolean bIsEmpty)
	{
		if (bIsEmpty)
		{
			if (mEmptyDataHint != null)
				((TextView)view.findViewById(R.id.view313)).setText(mEmptyDataHint);
			else
				((TextView)view.findViewById(R.id.view313)).setText(mEmptyDataHint);
		}
		else
			((TextView)view.findViewById(R.id.view313)).setText(mErrorDataHint);

		return ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Cancels the environment the recycled row view was bound with, since the view is about to
		// show another row; status views are skipped because they are never bound with an
		// environment.
		if (convertView != null)
		{
			if (convertView != mLoadingView && convertView != mErrorView && convertView != mMoreDataView &&
					convertView != mEndingView && convertView != mHeaderView && convertView != mFooterView)
			{
				int[]	new_env = new int[mEnvironment.length + 1];
				System.arraycopy(mEnvironment, 0, new_env, 0, mEnvironment.length);
				new_env[mEnvironment.length] = convertView.hashCode();
				Environment.Cancel(new_env);
			}
			
		}
		if (mHeaderView != null)
		{
			if (position == 0)	return mHeaderView;
			position--;
		}
		int	numberofItems = GetWrapRowNumber();
		final int ds = mData.mStatus;
		// A refresh with no rows yet shows the loading view; a refresh with rows falls through to
		// the normal rows.
		if(mData.IsOperation(ListData.LIST_OPERATION_REFRESH))
		{
			if (GetWrapRowNumber() == 0)
			{
				if (mLoadingView == null)
				{
					if(loadingView > 0)
						mLoadingView = mInflater.inflate(loadingView, null);
					else
						mLoadingView = mInflater.inflate(R.layout.view_downloading, null);
				}
				return mLoadingView;
			}
		}else{
			// A network error is shown as a load error and STATUS_EMPTY as empty data, both only
			// when m_bHasErrorCell is set.
			if (ds != Data.STATUS_NO_CONNECT_AND_NO_DATA)
			{
				if (ds == Data.STATUS_NETWORK_ERROR_AND_NO_DATA)
				{
					if (m_bHasErrorCell)			// 表示显示ErrorView
					{
						if (mErrorView == null)		mErrorView = loadErrorView(mInflater);
						setErrorView(mErrorView, false);
						return mErrorView;
					}
				}else if (ds == Data.STATUS_EMPTY) {
					if (m_bHasErrorCell)			// 表示显示ErrorView
					{
						if (mErrorView == null)		mErrorView = loadErrorView(mInflater);
						setErrorView(mErrorView, true);
						return mErrorView;
					}
				}
			}
		}
		// numberofItems is the slot just after the last data row, where the more, ending or footer
		// view goes.
		if (position == numberofItems)
		{
			if (mData.m_bHasMore)
			{
				if (mMoreDataView == null)
				{
					mMoreDataView = mInflater.inflate(R.layout.view_more, null);
					((Button) mMoreDataView.findViewById(R.id.view54)).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View button)
						{
							mData.GetMore(hashCode());
							if (mMoreDataView != null)
							{
								View progress = mMoreDataView.findViewById(R.id.view216);
								if (mData.IsOperation(ListData.LIST_OPERATION_GET_MORE))
								{
									progress.setVisibility(View.VISIBLE);
								}
								else {
									progress.setVisibility(View.INVISIBLE);
								}
							}
						}
					});
				}

				// The spinner is set again on each bind so that it matches whether a get-more
				// request is running.
				View progress = mMoreDataView.findViewById(R.id.view216);
				if (mData.IsOperation(ListData.LIST_OPERATION_GET_MORE))
					progress.setVisibility(View.VISIBLE);
				else
					progress.setVisibility(View.INVISIBLE);
				return mMoreDataView;
			}

			if (!m_bHideEndingView)
			{
				if (mEndingView == null)	mEndingView = mInflater.inflate(R.layout.view_footer, null);
				return mEndingView;
			}
			else if (mFooterView != null)
				return mFooterView;
		}else 
		{
			// The slot after the more or ending view is where the footer goes.
			if (position == (numberofItems+1))
				return	mFooterView;
		}
		// Status views have no ListCell tag, so they are never reused as rows.
		if (convertView == mLoadingView || convertView == mErrorView || convertView == mMoreDataView
				 || convertView == mEndingView || convertView == mHeaderView || convertView == mFooterView )	convertView=null;
		final Object	json = GetWrapDataAtIndex(position);
		ListCell	cell = null;
		Class<? extends ListCell>	cellType = GetCellType(json, position) ;
		if (convertView != null) 
		{
			cell = (ListCell)convertView.getTag();
			// A recycled view with no cell tag keeps cell null and gets a new cell below.
			if (cell != null && cell.getClass()!=cellType)
			{
				convertView = null;
				cell = null;
			}
		}
		if (cell == null)
		{
			try
			{
				cell = cellType.newInstance();
				cell.mListener = mListener;
			} catch (Exception e){e.printStackTrace();}
			convertView = cell.LoadView(parent, position);
		}
		int[]	new_env = new int[mEnvironment.length + 1];
		System.arraycopy(mEnvironment, 0, new_env, 0, mEnvironment.length);
		new_env[mEnvironment.length] = convertView.hashCode();
		Environment.setEnvironment(new_env);
		cell.SetData(position, json , getPositionForRow(position));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id)
	{
		// Undoes the header and pull-to-refresh offsets: with both present, list position 2 is row
		// 0. Clicks on status views fall out of range and are ignored.
		if (mHeaderView != null)	position--;
		if (mPullRefreshView != null )	position--;
		if (position >= GetWrapRowNumber() || position < 0)	return ;
		boolean	handled = false;
		if (view != null) {
			ListCell	cell = (ListCell)view.getTag();
			if(cell != null)	handled = cell.onCellClick(view, GetWrapDataAtIndex(position) );
		}
		if (handled || mListener == null)	return;
		mListener.onItemClick(null, position, GetWrapDataAtIndex(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if (mHeaderView != null)	position--;
		if (mPullRefreshView != null )	position--;
		// Always returns true, so the long click is consumed even when it lands outside the data
		// rows.
		if (position >= GetWrapRowNumber() || position < 0)	return true;
		boolean	handled = false;
		if (view != null) {
			ListCell	cell = (ListCell)view.getTag();
			if(cell != null)	handled = cell.onCellLongClick(view, GetWrapDataAtIndex(position) );
		}
		if (handled || mListener == null)	return true;
		mListener.onItemLongClick(null, position, GetWrapDataAtIndex(position));
		return true;
	}

}
