/*
 * Base adapter that turns a ListData's status into rows. The rows are a loading placeholder, an
 * error row, or the data rows plus one trailing row, with optional header and footer rows around
 * them. alloc retains the data and registers for its events. dealloc undoes both and cancels
 * pending operations tagged with this adapter's hashCode, the same tag Refresh uses. DataEvent
 * redraws the list and ends pull-to-refresh. Subclasses supply row data, cell types, click
 * handling and row views.
 */
package me.weiwei.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import me.data.Data;
import me.data.DataListener;
import me.data.ListData;
import me.weiwei.R;
import me.weiwei.cell.ListCell;

import util.misc.Environment;

public abstract class ListDataAdapter extends BaseAdapter implements DataListener, AdapterView.OnItemClickListener, 
PullToRefreshBase.OnRefreshListener<ListView>,  PullToRefreshBase.OnLastItemVisibleListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener{
	/**
	 * When set, adds one row to getCount.
	 */
	View mFooterView;
	
	PullToRefreshBase<ListView> mPullRefreshView;
	
	/**
	 * DataEvent and onScrollStateChanged end this view's refresh animation; leaving it null skips
	 * that step.
	 */
	public void setPullRefresh(PullToRefreshBase<ListView> pull) {
		mPullRefreshView = pull;
	}

	View mHeaderView;
	ListData mData;
	public AdatperListener mListener;
	public String mEmptyDataHint;
	/**
	 * When true and no more data is expected, the trailing row after the data is left out.
	 */
	protected boolean m_bHideEndingView;
	protected int loadingView = -1;
	String mErrorDataHint = null;
	View mEndingView;
	LayoutInflater mInflater;
	View mLoadingView;
	/**
	 * Controls whether empty, error and unknown states show one row or none.
	 */
	protected boolean m_bHasErrorCell = true;
	View mErrorView; 
	View mMoreDataView;
	/**
	 * Must run before any other call, since nearly every method reads mData; the retain here is
	 * balanced by the release in dealloc.
	 */
	public void alloc(Context context, ListData data){
		mData = data;
		mData.retain();
		mInflater = LayoutInflater.from(context);
		data.AddListener(this);
	}
	public void dealloc(){
		mData.CancleOperation(ListData.LIST_OPERATION_ALL, hashCode());
		mData.RemoveListener(this);
		mData.release();
		mData = null;
		// With mData now null, getCount counts only header and footer rows.
		notifyDataSetInvalidated();
		Environment.Cancel(mEnvironment);
	}
	int [] mEnvironment;
	/**
	 * Copies the given ids and appends this adapter's hashCode; {5, 7} becomes {5, 7, hashCode()}.
	 */
	public void SetEnvironment(int[] environment){
		mEnvironment = new int [environment.length + 1];
		System.arraycopy(environment, 0, mEnvironment, 0, environment.length);
		mEnvironment[environment.length] = hashCode();
	}
	abstract public void onItemClick(AdapterView<?> parent, View view, int position, long id);
	abstract public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
	/**
	 * Notifies only on a real change; a header takes position 0 and shifts every data index by
	 * one.
	 */
	public void SetHeaderView(View header){
		if(mHeaderView != header){
			mHeaderView = header;
			notifyDataSetChanged();
		}
	}
	public void SetFooterView(View footer){
		if(mFooterView != footer){
			mFooterView = footer;
			notifyDataSetChanged();
		}
	}
	public void Refresh(){
		mData.Refresh(hashCode());
		// While the refresh runs with no rows yet, refreshes the view so the single loading row
		// appears.
		if (mData.IsOperation(ListData.LIST_OPERATION_REFRESH) && GetWrapRowNumber() == 0) {
			notifyDataSetChanged();
		}
	}
	public int getFirstVisiblePosition(ListView lv){
		if(mData == null){
			return 0;
		}
		int ds = mData.GetStatus();
		if(ds != Data.STATUS_HAVE_DATA){
			// Returns -1 unless the data is in STATUS_HAVE_DATA, so a later SetFirstVisiblePosition
			// refreshes instead of restoring.
			return -1;
		}
		return lv.getFirstVisiblePosition();
	}
	/**
	 * Pairs with getFirstVisiblePosition: a saved -1, or a list with no rows, triggers a reload
	 * instead of a scroll.
	 */
	public void SetFirstVisiblePosition(ListView lv, int position){
		if(position < 0 || GetWrapRowNumber() == 0){
			Refresh();
		}
		else{
			lv.setSelection(position);
		}
	}
	/**
	 * Reads mData directly, so it needs alloc to have run and dealloc not yet.
	 */
	int GetWrapRowNumber(){
		return mData.mList.length;
	}
	/**
	 * Example: with a header, position 0 gives null and position 3 gives data row 2; positions
	 * past the data rows give null.
	 */
	public Object GetDataAtIndex(int index){
		if(mHeaderView != null){
			if(index == 0){
				return null;
			}
			else{
				index--;
			}
		}
		
		if(mData != null){
			int ds = mData.GetStatus();
			Object data = null;
			// During a refresh, rows already loaded stay readable; positions past them return
			// null.
			if ( mData.IsOperation(ListData.LIST_OPERATION_REFRESH) ) {
				if (GetWrapRowNumber() != 0 && index < GetWrapRowNumber() && index >= 0) {
					data = GetWrapDataAtIndex(index);
				}
			} 
			else if(ds == Data.STATUS_EMPTY || ds == Data.STATUS_NO_CONNECT_AND_NO_DATA || ds == Data.STATUS_NETWORK_ERROR_AND_NO_DATA){
				
			}
			else if(ds == Data.STATUS_HAVE_DATA){
				if(index < GetWrapRowNumber()  && index >=0){
					data = GetWrapDataAtIndex(index);
				}
			}
			return data;
		}
		return null;
	}
	abstract Object GetWrapDataAtIndex(int index);
	public abstract Class<? extends ListCell> GetCellType(Object json);
	/**
	 * Ignores the position unless a subclass overrides this.
	 */
	public Class<? extends ListCell> GetCellType(Object json, int position){
		return GetCellType(json);
	}
	@Override
	public int getCount() {
		int count = 0;
		if(mData != null){
			int ds = mData.GetStatus();
			if(mData.IsOperation(ListData.LIST_OPERATION_REFRESH)){
				// A refresh with no rows yet shows one placeholder row.
				if(GetWrapRowNumber() == 0){
					count = 1;
				}
				else{
					count = GetWrapRowNumber();
					if(mData.m_bHasMore){
						count++;
					}
					else if(!m_bHideEndingView){
						count++;
					}
				}
			}
			else if(ds == Data.STATUS_EMPTY){
				// Empty data, a network error, and any unknown status show a single error row only
				// when m_bHasErrorCell is set.
				if(m_bHasErrorCell){
					count = 1;
				}
			}
			else if(ds == Data.STATUS_NO_CONNECT_AND_NO_DATA){
				// Unlike the other no-data states, this one shows no rows even when
				// m_bHasErrorCell is set.
				count = 0;
			}
			else if(ds == Data.STATUS_NETWORK_ERROR_AND_NO_DATA){
				if(m_bHasErrorCell){
					count = 1;
				}
			}
			else if(ds == Data.STATUS_HAVE_DATA){
				
				count = GetWrapRowNumber();
				if(mData.m_bHasMore){
					count++;
				}
				else if(!m_bHideEndingView){
					count++;
				}
			}
			else{
				if(m_bHasErrorCell){
					count = 1;
				}
			}
		}
		if(mHeaderView != null){
			count ++;
		}
		if(mFooterView != null){
			count ++;
		}
		return count;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	/**
	 * Uses the data-row count, not the list count. With 3 rows, row 0 is FIRST, row 2 LAST, row 1
	 * MIDDLE; with 1 row it is ONLY_ONE whatever the row.
	 */
	int getPositionForRow(int row){
		int count = GetWrapRowNumber();
		if(count == 1){
			return ListCell.CELL_POSITION_ONLY_ONE;
		}
		else if(row == 0){
			return ListCell.CELL_POSITION_FIRST;
		}
		else if(row == count -1){
			return ListCell.CELL_POSITION_LAST;
		}
		else{
			return ListCell.CELL_POSITION_MIDDLE;
		}
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public void DataEvent(Data data, int error, int ope, String str_error, Object[] ExtraData){
		// A change or a preload refreshes only on success; every other operation always
		// refreshes.
		if(ope == ListData.LIST_OPERATION_CHANGE){
			if(error == Data.ERROR_SUCCESSFULL){
				notifyDataSetChanged();
			}
		}
		else if(ope != ListData.LIST_OPERATION_PRELOAD || error == Data.ERROR_SUCCESSFULL){
			notifyDataSetChanged();
		}
		// After a refresh, finishes the pull animation, jumps to the top, and keeps the error text
		// only on failure.
		if(ope == ListData.LIST_OPERATION_REFRESH){
			if(mPullRefreshView != null){
				mPullRefreshView.onRefreshComplete();
				mPullRefreshView.getRefreshableView().setSelection(0);
			}
			if(error == Data.ERROR_SUCCESSFULL){
				mErrorDataHint = null;
			}
			else{
				mErrorDataHint = str_error;
			}
		}else if(ope == ListData.LIST_OPERATION_GET_MORE) {
			// Hides the progress view inside the load-more row, if that row exists, once loading
			// more ends either way.
			if(mMoreDataView != null){
				View progress = mMoreDataView.findViewById(R.id.view216);
				progress.setVisibility(View.INVISIBLE);
			}
		}
	}
	@Override
	public View getView(int position, View view, ViewGroup container) {
		
		return null;
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible 8 plus 5 visible reaches a total of 13, so the end counts as
		// reached.
		if(firstVisibleItem + visibleItemCount >= totalItemCount){
			onLastItemVisible();
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// If the user has scrolled past the fourth position while a refresh runs, the refresh is
		// cancelled and its pull indicator closed.
		if(view.getFirstVisiblePosition() > 3 && mData.IsOperation(ListData.LIST_OPERATION_REFRESH)){
			mData.CancleOperation(ListData.LIST_OPERATION_REFRESH,  this.hashCode());
			if(mPullRefreshView != null){
				mPullRefreshView.onRefreshComplete();
			}
		}
	}	
}
