/*
 * Renders a ListData's rows in reverse order, so the first data row shows mList's last element,
 * and wraps them in the status views inherited from ListDataAdapter. getView lays rows out as an
 * optional header, then a load-more row while mData.m_bHasMore is set, then the items, then an
 * ending view or footer. On an empty list it can instead return one loading or error view. Item
 * views come from ListCell subclasses chosen by GetCellType and reused through the view tag.
 * Clicks map the ListView position back to a data index and offer the event to the cell before the
 * listener.
 */
package me.weiwei.adapter;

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

public abstract class ReverseListDataAdapter extends ListDataAdapter
{
	@Override
	Object GetWrapDataAtIndex(int i)
	{
		// Indexes mList directly; callers apply the reversal before calling this.
		return mData.mList[i];
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
    {
		// A recycled view that is not one of the shared special views was bound to a cell, so its
		// old key (mEnvironment plus the view's hashCode) goes to Environment.Cancel before the
		// view is rebound, matching the key set further down.
		if( convertView != null && convertView != mLoadingView && convertView != mErrorView && convertView != mMoreDataView && convertView!=mEndingView && convertView!=mHeaderView && convertView!=mFooterView )
    	{
    		int[] new_env = new int[mEnvironment.length+1];
    		System.arraycopy(mEnvironment, 0, new_env, 0, mEnvironment.length);
    		new_env[mEnvironment.length] = convertView.hashCode();
    		Environment.Cancel(new_env);
    	}
    	
    	if( mHeaderView != null )
    	{
    		if (position==0)	return mHeaderView;
    		// From here on, positions are counted from just after the header row.
    		position--;
    	}
    	
    	View retView = null;
    	
    	int numberofItems = GetWrapRowNumber();
    	int status = mData.mStatus;
    	
    	// While a refresh runs on an empty list, the whole list shows only the loading view;
    	// with data present it falls through and keeps showing rows.
    	if( mData.IsOperation(ListData.LIST_OPERATION_REFRESH) )
    	{
    		if( mData.mList.length == 0 )
    		{
	    		if(mLoadingView==null)
	    		{
	    			if(loadingView>0)	mLoadingView = mInflater.inflate(loadingView,null);
	    	 		else				mLoadingView = mInflater.inflate(R.layout.view_downloading, null);
	    		}
	    		retView = mLoadingView;
	    		return retView;
    		}
    	}
    	else  if( status!=Data.STATUS_NO_CONNECT_AND_NO_DATA )
    	{
	    	// Status NO_CONNECT_AND_NO_DATA skips both error views and goes on to draw rows;
	    	// without m_bHasErrorCell the other two statuses fall through as well.
	    	if( status==Data.STATUS_NETWORK_ERROR_AND_NO_DATA )
			{
	    		if(m_bHasErrorCell)
	    		{
		    		if(mErrorView==null)	mErrorView = mInflater.inflate(R.layout.view_error, null);
		    		// A network error with no rows at all is treated as "empty"; with rows it is a
		    		// network error message.
		    		if( getCount()==0 )
		    		{
		    			if(mEmptyDataHint!=null)     ((TextView)mErrorView.findViewById(R.id.view313)).setText(mEmptyDataHint);
		    			else                         ((TextView)mErrorView.findViewById(R.id.view313)).setText("这里什么都没有，看看别的吧");
		    		}
		    		else  ((TextView)mErrorView.findViewById(R.id.view313)).setText("现在连接不上网络，请稍后再试");
		    		retView = mErrorView;
		    		return retView;
	    		}
			}
	    	else if( status==Data.STATUS_EMPTY )
	    	{
	    		if(m_bHasErrorCell)
	    		{
		    		if(mErrorView==null)	mErrorView = mInflater.inflate(R.layout.view_error, null);
	    			if(mEmptyDataHint!=null)     ((TextView)mErrorView.findViewById(R.id.view313)).setText(mEmptyDataHint);
	    			else                         ((TextView)mErrorView.findViewById(R.id.view313)).setText("这里什么都没有，看看别的吧");
		    		retView = mErrorView;
		    		return retView;
	    		}
	    	}
    	}
    	
    	boolean bListCellNeed = true;
    	// The load-more row takes the first position after the header, above all items.
    	if( position==0 && mData.m_bHasMore )
    	{
    		if( mMoreDataView==null )
    		{
    			mMoreDataView = mInflater.inflate(R.layout.view_more, null);
    			((Button)mMoreDataView.findViewById(R.id.view54)).setOnClickListener(new View.OnClickListener()
    			{
    				@Override
    				public void onClick(View v)
    				{
    					// Starts fetching and updates the spinner at once, since GetMore may
    					// already have put mData into the get-more operation.
    					mData.GetMore(hashCode());
    					if( mMoreDataView!=null )
    					{
    						View progress = mMoreDataView.findViewById(R.id.view216);
    						if( mData.IsOperation(ListData.LIST_OPERATION_GET_MORE) )	progress.setVisibility(View.VISIBLE);
    						else						progress.setVisibility(View.INVISIBLE);
    					}
    				}
    			});
    		}
    		// The view is cached and reused, so the spinner state is refreshed on every getView
    		// rather than only on click.
    		View progress = mMoreDataView.findViewById(R.id.view216);
    		if( mData.IsOperation(ListData.LIST_OPERATION_GET_MORE) )	progress.setVisibility(View.VISIBLE);
    		else						progress.setVisibility(View.INVISIBLE);
    		retView = mMoreDataView;
    		bListCellNeed = false;
    	}
    	else
    	{
    		// Example: with m_bHasMore and GetWrapRowNumber() of 5, positions 1..5 become 0..4 and
    		// position 6 becomes 5, which is the ending row.
    		if( mData.m_bHasMore )
    			position--;
    		if( position==numberofItems )
    		{
    			// When the ending view is hidden, the footer takes its slot.
    			if(!m_bHideEndingView)
    			{
		    		if( mEndingView==null )  mEndingView = mInflater.inflate(R.layout.view_footer, null);
		    		retView = mEndingView;
		    		return retView;
    			}
    			else if( mFooterView!=null )  return mFooterView;
    		}
    		else if( position==numberofItems+1 )
    		{
    			return mFooterView;
    		}
    	}
    	
    	if( bListCellNeed )
    	{
    		// Special views can come back as convertView; they carry no ListCell and must not be
    		// reused for an item row.
    		if( convertView==mLoadingView || convertView==mErrorView || convertView==mMoreDataView || convertView==mEndingView || convertView==mHeaderView || convertView==mFooterView )
    			convertView = null;
    		
    		// Counts from the end: with 5 rows, position 0 reads mList[4] and position 4 reads
    		// mList[0].
    		Object json = GetWrapDataAtIndex(mData.mList.length-position-1);
    		ListCell cell = null;
    		Class<? extends ListCell> celltype = GetCellType(json);
    		if( convertView!=null )
    		{
    			cell = (ListCell)convertView.getTag();
    			// Reuse only when the tagged cell is exactly the class this row needs; otherwise a
    			// new cell is built.
    			if( cell==null || cell.getClass()!=celltype )
    			{
    				convertView = null;
    				cell = null;
    			}
    		}
    		if( cell==null )
    		{
    			try
    			{
	    			// Needs a public no-argument constructor on the cell class; exceptions are
	    			// only printed.
	    			cell = celltype.newInstance();
	    			cell.mListener = mListener;
	    			convertView = cell.LoadView(parent);
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    		
    		// Keys the work started by SetData with mEnvironment plus this view's hashCode, the
    		// same key cancelled when the view is recycled.
    		int[] new_env = new int[mEnvironment.length+1];
    		System.arraycopy(mEnvironment, 0, new_env, 0, mEnvironment.length);
    		new_env[mEnvironment.length] = convertView.hashCode();
    		Environment.setEnvironment(new_env);
    		
    		// SetData receives the visual position after the header and load-more adjustments, not
    		// the data index.
    		cell.SetData(position, json, getPositionForRow(position));
    		
    		retView = convertView;
    	}
    	
        return retView;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id)
	{
		// Removes the pull-to-refresh row, mirrors against getCount() and drops the header to get
		// the data index; rows outside the data range, such as load-more, ending or footer, are
		// ignored.
		if( mPullRefreshView!=null )   position--;
		position = getCount()-position-1;
		if( mHeaderView!=null )		position--;

		if( position >= GetWrapRowNumber() || position<0 )  return;
		
		boolean cellprocess = false;
		if(view!=null)
		{
			ListCell cell = (ListCell)view.getTag();
			if(cell!=null)
			{
				// The cell sees the click first; the listener is called only when onCellClick
				// returns false.
				cellprocess = cell.onCellClick( view, GetWrapDataAtIndex(position) );
			}
		}
		if( !cellprocess )
		{
			if(mListener!=null)  mListener.onItemClick(null, position, GetWrapDataAtIndex(position));
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if( mPullRefreshView!=null )   position--;
		position = getCount()-position-1;
		if( mHeaderView!=null )		position--;

		// Returning true consumes the long press even for rows outside the data, so no normal
		// click follows it.
		if( position >= GetWrapRowNumber() || position<0 )  return true;
		
		boolean cellprocess = false;
		if(view!=null)
		{
			ListCell cell = (ListCell)view.getTag();
			if(cell!=null)
			{
				cellprocess = cell.onCellLongClick( view, GetWrapDataAtIndex(position) );
			}
		}
		if( !cellprocess )
		{
			if(mListener!=null)		mListener.onItemLongClick(null, position, GetWrapDataAtIndex(position));
		}
		
		return true;
	}
	
	/**
	 * Both overrides do nothing and skip the base class, so reaching the list end or pulling to
	 * refresh starts no load here; more rows come only from the load-more button.
	 */
	@Override
	public void onLastItemVisible()  {}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)	{}
}
