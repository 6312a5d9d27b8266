/*
 * Shows the notification list, backed by NotificationList and SuperNotiAdapter, under a bar whose
 * back button closes the screen and whose right button opens private messages. DataEvent and item
 * long-click do nothing here.
 */
package me.weiwei.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.data.Data;
import me.data.DataListener;
import me.data.NotificationList;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.adapter.SuperNotiAdapter;

import msg.activity.PrivateMsgMainActivity;

import util.fs.WXUtils;

public class NotificationActivity extends ListDataActivity implements
		DataListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	void initView() {
		WXUtils.registerApp(this);
		setContentView(R.layout.activity_list);
		initWith(NotificationList.class, null, SuperNotiAdapter.class);
	}

	@Override
	public void onItemLongClick(String type, int position, Object param) {
	}

	@Override
	protected void initNavigationBar() {
		mNavigationBar.setLeftButtonResource(R.drawable.global_nav_back_btn);
		mNavigationBar.setCenterString(R.string.message);
		// the right button opens the private messages
		mNavigationBar.setRightButtonResource(R.drawable.global_nav_right_btn);
		mNavigationBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			@Override
			public void onRightButtonClick() {
				PrivateMsgMainActivity.launch(NotificationActivity.this);
			}

			@Override
			public void onLeftButtonClick() {
				NotificationActivity.this.finish();
			}

			@Override
			public void onCenterClick() {
			}

		});
	}

	/**
	 * No NEW_TASK flag is added; MainListFragment calls this with its activity.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, NotificationActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void DataEvent(Data data, int error, int op, String str_error,
			Object[] params) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
