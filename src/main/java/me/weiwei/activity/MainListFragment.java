/*
 * Shows the main list, backed by MainList and MainListAdapter, under a navigation bar. The bar has
 * a menu button on the left, a gender selector as title and a badge on the right that opens
 * notifications. The chosen gender is saved per person on stop and restored when the bar is built;
 * with nothing saved, it defaults to the opposite of the user's own gender. A separate account
 * listener shows a header while the network is down.
 */
package me.weiwei.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.DataTransit;
import me.data.MainList;
import me.data.Person;
import me.data.view.MessageBadgeView;
import me.data.view.NavigationBar;
import me.data.view.NavigationMenuView;
import me.weiwei.R;
import me.weiwei.adapter.ListDataAdapter;
import me.weiwei.adapter.MainListAdapter;

import util.misc.JsonUtils;

public class MainListFragment extends ListDataFragment implements
		NavigationMenuView.NavigationMenuViewDelegate {
	NavigationMenuView menuView;
	MessageBadgeView badgeView;
	NavigationBar naviBar;
	DataListener dataListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The badge is allocated here and deallocated in onDestroy. It must exist before
		// onCreateView, because initNavigationBar places it in the bar.
		badgeView = new MessageBadgeView(getActivity());
		badgeView.alloc();

		// 请求位置
		Common.GetSingletonsInstance().mGPSService.requestLocation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(getFrameLayoutID(), container, false);
		// naviBar must exist before initNavigationBar runs.
		naviBar = new NavigationBar(getActivity(), view.findViewById(R.id.view308));
		initNavigationBar();

		initWith(getDataClass(), getTransit(), getAdapterClass(), view);

		// The listener is kept in a field so onDestroy removes the same instance.
		dataListener = new DataListener() {
			@Override
			public void DataEvent(Data data, int error, int op, String str_error,
					Object[] params) {
				// mAdapter comes from initWith above; events before it exists are ignored.
				if (mAdapter != null) {
					// 10001: 网络断开, 10002: 网络恢复
					if (op == 10001)
						mAdapter.SetHeaderView(LayoutInflater.from(getActivity())
								.inflate(R.layout.layout_network_header, null));
					else if (op == 10002)
						mAdapter.SetHeaderView(null);
				}
			}
		};
		Common.GetSingletonsInstance().getAccount().AddListener(dataListener);

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The current gender is saved under "main_gender" plus the person id, the same key
		// initNavigationBar reads.
		int gender = MainList.getGender();
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
		pre.edit().putInt("main_gender" + Common.GetSingletonsInstance().getAccount().getPersonID(), gender).commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		badgeView.dealloc();
		Common.GetSingletonsInstance().getAccount().RemoveListener(dataListener);
	}

	private void initNavigationBar() {
		naviBar.setLeftButtonResource(R.drawable.global_nav_left_btn);

		menuView = new NavigationMenuView(getActivity());
		menuView.setNavigationMenuViewDelegate(this);
		naviBar.setTitleView(menuView);
		naviBar.setRightView(badgeView);

		// A value of -1 means no gender was saved yet for this person.
		int gender = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance)
				.getInt("main_gender" + Common.GetSingletonsInstance().getAccount().getPersonID(), -1);

		// With no saved value, a male user sees female and a female user male; any other gender
		// value passes through unchanged.
		if (gender < 0) {
			gender = JsonUtils.getInteger(
					Common.GetSingletonsInstance().getAccount().getMe().getData(),
					"gender", 0);
			if (gender == Person.SEX_MALE)
				gender = Person.SEX_FEMALE;
			else if (gender == Person.SEX_FEMALE)
				gender = Person.SEX_MALE;
		}

		// The data class and the title menu get the same value, so the list filter and the shown
		// item agree.
		MainList.setGender(gender);
		menuView.setItem(gender);

		naviBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			@Override
			public void onRightButtonClick() {
				NotificationActivity.launch(getActivity());
			}

			@Override
			public void onLeftButtonClick() {
				((MainContainerActivity) getActivity()).toggle();
			}

			@Override
			public void onCenterClick() {
				menuView.toggle();
			}

		});
	}

	@Override
	protected Class<? extends Data> getDataClass() {
		return MainList.class;
	}

	@Override
	protected DataTransit getTransit() {
		return null;
	}

	@Override
	protected Class<? extends ListDataAdapter> getAdapterClass() {
		return MainListAdapter.class;
	}

	@Override
	protected int getFrameLayoutID() {
		return R.layout.fragment_list;
	}

	@Override
	public void onSelectedItem(int index) {
		MainList.setGender(index);
		Refresh();
	}
}
