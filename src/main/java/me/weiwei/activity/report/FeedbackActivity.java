/*
 * Collects free-text feedback and posts it as the content parameter, showing a loading dialog
 * until the server answers. commit refuses empty text. When the reply has code 1, it clears the
 * field and keeps the screen open; otherwise it shows the server's error.
 */
package me.weiwei.activity.report;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.Dictionary;
import java.util.Hashtable;

import me.data.Common;
import me.data.view.LoadingDialog;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class FeedbackActivity extends BaseActivity {

	private NavigationBar mNavigationBar;
	EditText editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		mNavigationBar = new NavigationBar(this, findViewById(R.id.navi_bar));
		initNavigationBar();
		editText = (EditText) findViewById(R.id.text);
	}

	/**
	 * The View argument is unused; the method reads editText, which onCreate has to set before any
	 * call.
	 */
	public void commit(View view) {
		if(TextUtils.isEmpty(editText.getText().toString())){
			CustomToast.showToast("请输入反馈意见", false, false);
			return;
		}
		// Final so the callback can reach it; the callback cancels it on every reply, before
		// looking at the code.
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
		loading.setLoadingText("正在提交...");
		loading.show();
		
		Dictionary<String, Object> param = new Hashtable<String, Object>();
		param.put("content", ""+editText.getText().toString());
		Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(
				"/feedback/post.json?&auth_token=", param, new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {

					}

					@Override
					public void httpFinished(HttpManager queue,
							HttpResult httpResult, AsyncTaskTransit transit,
							int state) {
						loading.cancel();
						// A reply without a code reads as -100, which lands in the error branch.
						Integer code = JsonUtils.getInteger(httpResult.mJson,
								"code", -100);

						if (code == 1) {
							CustomToast.showToast("提交成功，感谢反馈", true, false);
							// Clears the field after success but does not finish the activity.
							editText.setText("");

						} else {
							CustomToast.showToast(
									JsonUtils.GetError(httpResult.mJson, state),
									false, false);
						}
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {

					}
				}, null, 0);
	}

	protected void initNavigationBar() {
		mNavigationBar.setLeftButtonResource(R.drawable.global_nav_back_btn);
		mNavigationBar.setCenterString("意见反馈");
		mNavigationBar
				.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {

					public void onRightButtonClick() {

					}

					// The back button only closes the screen.
					public void onLeftButtonClick() {
						FeedbackActivity.this.finish();
					}

					@Override
					public void onCenterClick() {
						
					}
				});
	}
}
