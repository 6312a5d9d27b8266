/*
 * Shows the own friends as a ListDataFragment page. The superclass inflates fragment_list and
 * binds FriendList through MainListAdapter. onCreateView then adds a navigation bar whose left
 * button slides the menu in or out.
 */
package me.weiwei.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.data.Data;
import me.data.DataTransit;
import me.data.FriendList;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.adapter.ListDataAdapter;
import me.weiwei.adapter.MainListAdapter;

/**
 * The own friends (menu "friends"), in the same rows as the home list; a row opens the friend's
 * profile.
 */
public class FriendListFragment extends ListDataFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass has already bound the list by the time the bar is built on the returned
        // view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        NavigationBar naviBar = new NavigationBar(getActivity(), view.findViewById(R.id.view308));
        naviBar.setLeftButtonResource(R.drawable.global_nav_left_btn);
        naviBar.setCenterString(R.string.friends);
        naviBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
            @Override
            public void onRightButtonClick() {}

            // This assumes the host is a BaseSlidingActivity; any other activity makes the cast
            // throw a ClassCastException.
            @Override
            public void onLeftButtonClick() {
                ((BaseSlidingActivity) getActivity()).toggle();
            }

            @Override
            public void onCenterClick() {}
        });
        return view;
    }

    @Override
    protected Class<? extends Data> getDataClass() {
        return FriendList.class;
    }

    @Override
    protected DataTransit getTransit() {
        // The data factory gets no transit for this list.
        return null;
    }

    @Override
    protected Class<? extends ListDataAdapter> getAdapterClass() {
        // The rows are the same cells the home list uses.
        return MainListAdapter.class;
    }

    @Override
    protected int getFrameLayoutID() {
        return R.layout.fragment_list;
    }
}
