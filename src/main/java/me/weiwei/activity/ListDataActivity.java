package me.weiwei.activity;

import android.content.Context;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import me.data.Common;
import me.data.DataTransit;
import me.data.ListData;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.adapter.AdatperListener;
import me.weiwei.adapter.ListDataAdapter;

/**
 * A screen showing one ListData in the pull-to-refresh list "listview" under the navigation bar
 * "navi_bar"; subclasses set their content view and then call initWith.
 */
public abstract class ListDataActivity extends BaseActivity implements AdatperListener {
    protected NavigationBar mNavigationBar;
    protected ListData mData;
    protected ListView mListView;
    protected ListDataAdapter mAdapter;
    private PullToRefreshListView mPullView;

    protected abstract void initNavigationBar();

    /** Binds the list to the data of dataClass and transit, shown through an adapterClass. */
    protected void initWith(Class<? extends ListData> dataClass, DataTransit transit,
            Class<? extends ListDataAdapter> adapterClass) {
        // Made only once; a subclass may already have set it.
        if (mNavigationBar == null) {
            mNavigationBar = new NavigationBar(this, findViewById(R.id.navi_bar));
        }
        initNavigationBar();
        // The cast requires dataClass to create a ListData.
        mData = (ListData) Common.GetSingletonsInstance().mDataFactory.CreateData(dataClass, transit);
        mPullView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView = mPullView.getRefreshableView();
        setAdapterClass(adapterClass);
    }

    /** Shows mData through a new adapter of adapterClass, which loads it when it has no rows. */
    protected void setAdapterClass(Class<? extends ListDataAdapter> adapterClass) {
        // Rebinding releases the old adapter before the new one takes the list.
        if (mAdapter != null) {
            mAdapter.dealloc();
        }
        // hashCode is the environment tag under which this screen's work can be cancelled
        // together.
        mAdapter = bindList(this, mData, mPullView, adapterClass, this, hashCode());
    }

    /**
     * Shows data in pull through a new adapter of adapterClass that reports to listener and
     * cancels its work with the environment of owner; loads the data when it has no rows.
     */
    static ListDataAdapter bindList(Context context, ListData data, PullToRefreshListView pull,
            Class<? extends ListDataAdapter> adapterClass, AdatperListener listener, int owner) {
        ListDataAdapter adapter;
        try {
            // adapterClass needs a public no-argument constructor; any failure is rethrown
            // unchecked.
            adapter = adapterClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The adapter gets its data and listener before the list sees it.
        adapter.alloc(context, data);
        adapter.mListener = listener;
        adapter.SetEnvironment(new int[]{owner});
        ListView list = pull.getRefreshableView();
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);
        list.setOnItemLongClickListener(adapter);
        // The one adapter serves as every listener of the list and the pull view.
        pull.setOnScrollListener(adapter);
        pull.setOnRefreshListener(adapter);
        pull.setOnLastItemVisibleListener(adapter);
        adapter.setPullRefresh(pull);
        adapter.SetFirstVisiblePosition(list, -1);
        return adapter;
    }

    @Override
    public void onItemClick(String key, int nRow, Object data) {
    }

    @Override
    public Object Ask(String key, Object param) {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is released before the data it shows.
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
