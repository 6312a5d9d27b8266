/*
 * Lets the user report a person. It shows three fixed reasons as a single-choice list and takes
 * optional free text. It sends both, with the person id from the intent, as a GET request. The
 * list's click handler keeps mItems with at most one true entry. onClick reads that entry back,
 * builds the query, and closes the screen once the server answers with code 1.
 */
package me.weiwei.activity.report;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;

import me.data.Common;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class ComplainActivity extends BaseActivity implements View.OnClickListener {
	
	NavigationBar mNavigationBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complain);

		mNavigationBar = new NavigationBar(this, findViewById(R.id.view308));
		initNavigationBar();
		// Falls back to -1 when the intent carries no person_id; the value goes into the query
		// unchanged.
		person_id = getIntent().getLongExtra("person_id", -1);
		final String[] reasons = { "骚扰或人身攻击", "色情、淫秽内容", "发布广告或垃圾信息" };
		// One flag per reason, all false at start; flag i matches reasons[i] and list position i.
		mItems = new boolean[reasons.length];
		ListView mList = (ListView) findViewById(R.id.complain_reason);
		// Sizes the list to one item height per reason so every row shows at once: with three
		// reasons the height is three times list_item_height.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mList.getLayoutParams();
		params.height = getResources().getDimensionPixelSize(
				R.dimen.list_item_height)
				* reasons.length;
		mList.setLayoutParams(params);
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when there is one, then resets both its text and
				// view18's visibility, so a reused row never keeps another position's state.
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.view_search1, null);
				}
				((TextView) convertView.findViewById(R.id.view177))
						.setText(reasons[position]);
				convertView.findViewById(R.id.view18).setVisibility(
						mItems[position] ? View.VISIBLE : View.GONE);
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return reasons.length;
			}
		};
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clears every flag before setting the tapped one, so at most one reason is
				// selected; tapping the selected row again leaves it selected.
				for (int i = 0; i < mItems.length; i++) {
					mItems[i] = false;
				}
				mItems[position] = true;
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.complain_commit).setOnClickListener(this);
		
	}
	private void initNavigationBar(){
		mNavigationBar.setLeftButtonResource(R.drawable.global_nav_back_btn);
		mNavigationBar.setCenterString("举报");
		mNavigationBar
				.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {

					public void onRightButtonClick() {

					}

					// The back button only closes the screen and sends nothing.
					public void onLeftButtonClick() {
						ComplainActivity.this.finish();
					}

					@Override
					public void onCenterClick() {
						
					}
				});
	}

	private boolean[] mItems;

	long person_id;

	@Override
	public void onClick(View v) {
		// Takes the first true flag; -1 means no reason was chosen.
		int select_item = -1;
		for (int i = 0; i < mItems.length; i++) {
			if (mItems[i]) {
				select_item = i;
				break;
			}
		}
		String edit_complain = ((EditText) findViewById(R.id.complain_reason_input))
				.getText().toString();
		// Either a reason or non-empty text is enough; only when both are missing does it toast
		// and return without a request.
		if (select_item < 0 && TextUtils.isEmpty(edit_complain)) {
			CustomToast.showToast("请选择举报类型或者输入举报理由", false, false);
			return;
		}

		String url = "/feedback/report.json?&auth_token=";
		url += "&person_id=" + person_id;
		// Maps the choice to a type number: reason 0 gives 3, reason 2 gives 5, and text with no
		// reason (select_item -1) gives 2.
		url += "&type=" + (3 + select_item);
		// Encodes the free text so spaces and non-ASCII characters survive inside the query
		// string.
		url += "&content=" + URLEncoder.encode(edit_complain);
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url,
				new HttpManagerListener() {

					@Override
					public void httpUploadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {

					}

					@Override
					public void httpFinished(HttpManager queue,
							HttpResult httpResult, AsyncTaskTransit transit,
							int state) {
						// A reply without a code reads as -100 and so takes the error branch.
						Integer code = JsonUtils.getInteger(httpResult.mJson,
								"code", -100);

						if (code == 1) {
							CustomToast.showToast("已举报！", true, true);
							// Closes the screen only on success; on failure it stays open with the
							// inputs kept, so the user can send again.
							finish();
							return;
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
}
