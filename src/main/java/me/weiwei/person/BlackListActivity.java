/*
 * Shows the blocked-users list through the ListDataActivity machinery and lets a tap unblock one
 * entry after the user confirms. A confirmed unblock posts to the unblock API while a loading
 * dialog is shown, and on success it refreshes the list data.
 */
package me.weiwei.person;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import me.data.BlackList;
import me.data.Common;
import me.data.view.LoadingDialog;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.activity.ListDataActivity;
import me.weiwei.adapter.BlackListAdapter;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class BlackListActivity extends ListDataActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	void initView() {
		setContentView(R.layout.activity_list);
		initWith(BlackList.class, null, BlackListAdapter.class);
	}

	@Override
	public void onItemLongClick(String dataId, int position, final Object param) {}

	@Override
	protected void initNavigationBar() {
		mNavigationBar.setLeftButtonResource(R.drawable.global_nav_back_btn);
		mNavigationBar.setCenterString(R.string.black_list);
		mNavigationBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {

			@Override
			public void onRightButtonClick() {}

			@Override
			public void onLeftButtonClick() {
				finish();
			}

			@Override
			public void onCenterClick() {}
		});
	}

	public static void launch(Context context) {
		Intent intent = new Intent(context, BlackListActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onItemClick(String dataId, int position, final Object param) {
		// Base click handling runs first, then the confirm dialog appears; the negative button has
		// a null listener, so it only dismisses.
		super.onItemClick(dataId, position, param);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_name);
		alert.setMessage("该用户已被你拉黑，是否解除？");
		alert.setPositiveButton("解除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// person_id comes from the clicked item and defaults to 0 when absent.
				String api = "/person/unblack.json?&auth_token=&person_id=" + JsonUtils.getLong(param, "person_id", 0);
				final LoadingDialog loading = LoadingDialog.createLoadingDialog(BlackListActivity.this);
				loading.show();
				Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(api, null, new HttpManagerListener() {
					@Override
					public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit,
							final int state) {
						loading.cancel();
						// Success requires code 1; a missing code reads as -100 and counts as
						// failure, which shows the server's error text or a fixed fallback.
						if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
							CustomToast.showToast("已解除", true, true);
							// The refresh is keyed by this activity's hash code.
							mData.Refresh(BlackListActivity.this.hashCode());
						} else {
							CustomToast.showToast(
									JsonUtils.getString(httpResult.mJson, "error", "网络不好，请稍后再设置，才能让别人知道"),
									false, false);
						}
					}

					@Override
					public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit trans) {}

					@Override
					public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit trans) {}
				}, null, 0);
			}
		});
		alert.setNegativeButton("不解除", null);
		alert.show();
	}
}
