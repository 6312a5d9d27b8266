/*
 * A list screen for call applications in the group passed as the "group" extra. ListDataActivity
 * loads them through CallApplyList and shows them with SuperNotiAdapter. As a DataListener, the
 * activity takes the loaded data's "title" as the navigation title. The tips panel appears only
 * for one fixed title, and only until the user presses cancel, which stores a per-account "hide"
 * flag in the default shared preferences.
 */
package me.weiwei.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import me.app.MyApplication;
import me.data.CallApplyList;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.DataTransit;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.activity.ListDataActivity;
import me.weiwei.adapter.SuperNotiAdapter;

import util.misc.JsonUtils;

public class CallApplyActivity extends ListDataActivity implements DataListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	void initView() {
		setContentView(R.layout.activity_call_apply);
		DataTransit dt = new DataTransit();
		// CallApplyList gets the group through m_sArg0.
		dt.m_sArg0 = getIntent().getStringExtra("group");
		initWith(CallApplyList.class, dt,
				SuperNotiAdapter.class);
		// mData exists only after initWith, so the listener can be added only here. onStop removes
		// it again.
		mData.AddListener(this);

		mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_cancel:
					findViewById(R.id.layout_tips).setVisibility(View.GONE);
					// The key is the account's person ID plus a fixed suffix, for example
					// "42apply_call_limit_tips", so each account dismisses the tips on its own.
					PreferenceManager
							.getDefaultSharedPreferences(MyApplication.mInstance)
							.edit()
							.putBoolean(
									Common.GetSingletonsInstance().getAccount()
											.getPersonID()
											+ "apply_call_limit_tips", false)
							.commit();
					break;
				default:
					break;
				}
			}
		};

		findViewById(R.id.btn_cancel).setOnClickListener(mOnClickListener);
	}

	View.OnClickListener mOnClickListener;

	@Override
	public void onItemLongClick(String type, int position, Object param) {
	}

	@Override
	protected void initNavigationBar() {
		mNavigationBar.setLeftButtonResource(R.drawable.global_nav_back_btn);
		mNavigationBar.setCenterString("");
		mNavigationBar
				.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {

					@Override
					public void onRightButtonClick() {
					}

					@Override
					public void onLeftButtonClick() {
						finish();
					}

					@Override
					public void onCenterClick() {
					}
				});
	}

	@Override
	protected void onStop() {
		super.onStop();
		mData.RemoveListener(this);
	}

	/**
	 * Callers should start this screen through launch, since initView reads the group from the
	 * "group" extra.
	 */
	public static void launch(Context c, String group) {
		Intent intent = new Intent(c, CallApplyActivity.class);
		intent.putExtra("group", group);
		c.startActivity(intent);
	}

	@Override
	public void DataEvent(Data data, int error, int op, String str_error,
			Object[] params) {
		// Ignores error and op and reads the title from mAdditional on every event. An empty title
		// leaves the current title and tips panel unchanged.
		String title = JsonUtils.getString(mData.mAdditional, "title", "");
		if (!TextUtils.isEmpty(title)) {
			setNaviBarTitle(title);
		}
	}

	void setNaviBarTitle(String title) {
		mNavigationBar.setCenterString(title);
		// Any title other than this one hides the tips panel at once.
		if (!"通话申请".equals(title)) {
			findViewById(R.id.layout_tips).setVisibility(View.GONE);
		} else {
			// The default is true, so the tips show until this account has pressed cancel once.
			boolean showTips = PreferenceManager.getDefaultSharedPreferences(
					MyApplication.mInstance).getBoolean(
					Common.GetSingletonsInstance().getAccount().getPersonID()
							+ "apply_call_limit_tips", true);
			if (showTips) {
				findViewById(R.id.layout_tips).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layout_tips).setVisibility(View.GONE);
			}
		}
	}

}
