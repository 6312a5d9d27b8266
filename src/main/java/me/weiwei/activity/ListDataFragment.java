/*
 * Binds a pull-to-refresh list inside a fragment's own layout to a ListData. onCreateView inflates
 * the subclass's layout and calls initWith. initWith creates the data from the shared data factory
 * and passes it to ListDataActivity.bindList, which builds the adapter, wires its listeners and
 * loads the data when it has no rows. onDestroyView deallocates the adapter and releases the data,
 * and clears both fields.
 */
package me.weiwei.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import me.data.Common;
import me.data.Data;
import me.data.DataTransit;
import me.data.ListData;
import me.weiwei.R;
import me.weiwei.adapter.AdatperListener;
import me.weiwei.adapter.ListDataAdapter;

/**
 * A page of the main screen showing one ListData in the pull-to-refresh list "listview" of its
 * layout; subclasses name the data, its key, the adapter and the layout.
 */
public abstract class ListDataFragment extends Fragment implements AdatperListener {
    protected ListDataAdapter mAdapter;
    protected ListData mData;
    protected ListView mListView;

    /**
     * The class must be a ListData subclass, because initWith casts the created data to ListData.
     */
    protected abstract Class<? extends Data> getDataClass();

    protected abstract DataTransit getTransit();

    protected abstract Class<? extends ListDataAdapter> getAdapterClass();

    protected abstract int getFrameLayoutID();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFrameLayoutID(), container, false);
        initWith(getDataClass(), getTransit(), getAdapterClass(), view);
        return view;
    }

    /** Binds the list inside root to the data of dataClass and transit, and loads it. */
    protected void initWith(Class<? extends Data> dataClass, DataTransit transit,
            Class<? extends ListDataAdapter> adapterClass, View root) {
        mData = (ListData) Common.GetSingletonsInstance().mDataFactory.CreateData(dataClass, transit);
        PullToRefreshListView pull = (PullToRefreshListView) root.findViewById(R.id.listview);
        mListView = pull.getRefreshableView();
        // The fragment's hashCode is the owner environment the adapter's work is tied to.
        mAdapter = ListDataActivity.bindList(getActivity(), mData, pull, adapterClass, this, hashCode());
    }

    /**
     * This only works between onCreateView and onDestroyView; outside that span mAdapter is null.
     */
    public void Refresh() {
        mAdapter.Refresh();
    }

    @Override
    public void onItemClick(String key, int nRow, Object data) {
    }

    @Override
    public void onItemLongClick(String key, int nRow, Object data) {
    }

    @Override
    public Object Ask(String key, Object param) {
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is deallocated before the data it shows is released. Nulling both fields
        // makes a repeated call do nothing.
        if (mAdapter != null) {
            mAdapter.dealloc();
            mAdapter = null;
        }
        if (mData != null) {
            mData.release();
            mData = null;
        }
    }
}
