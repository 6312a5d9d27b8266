/*
 * Edits the signed-in user's profile: name, signature, gender, birthday and a strip of logo
 * images. Fields are prefilled from the account's Person data and changed through dialogs.
 * Pressing the navigation bar's done button runs submit, which checks the name, writes the values
 * into the local Person data and posts them to the update API. Images come back through
 * onActivityResult from a crop step and are uploaded before they are added to the logo adapter.
 */
package me.weiwei.person;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;
import java.util.Hashtable;

import me.app.Constants;
import me.app.MyApplication;
import me.data.Common;
import me.data.Person;
import me.data.view.LandscapeListView;
import me.data.view.LoadingDialog;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;
import me.weiwei.adapter.LogoEditorAdapter;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.ImageUploadDialog;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class EditActivity extends BaseActivity {

	EditText mEditName;
	EditText mEditSign;
	TextView mTextGender;
	TextView mTextBirthday;
	LogoEditorAdapter mLogoAdapter;
	/**
	 * Held as the display string built in chooseBirthday and converted with birthdayToTimestamp
	 * wherever a number is needed; it stays null until a stored birthday is loaded or one is
	 * picked.
	 */
	String mBirthday = null;
	/**
	 * Gender code: 1 and 2 index GENDER at code minus 1, and 0 leaves the label blank.
	 */
	int mGender;
	static String[] GENDER = { "男", "女" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	void initView() {
		Object data = Common.GetSingletonsInstance().getAccount().getMe().getData();
		setContentView(R.layout.activity_edit);
		findViewById(R.id.layout_gender).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(EditActivity.this).setTitle("选择性别").setItems(GENDER, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dialog index 0 or 1 becomes gender 1 or 2, matching the GENDER lookup at
						// mGender - 1.
						mGender = which + 1;
						mTextGender.setText(GENDER[which]);
					}
				}).show();
			}
		});
		findViewById(R.id.layout_birthday).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseBirthday(utils.birthdayToTimestamp(mBirthday));
			}
		});
		mLogoAdapter = new LogoEditorAdapter();
		((LandscapeListView) findViewById(R.id.list_logo)).setAdapter(mLogoAdapter);
		((LandscapeListView) findViewById(R.id.list_logo)).setOnItemClickListener(mLogoAdapter);
		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditSign = (EditText) findViewById(R.id.edit_sign);
		mTextGender = (TextView) findViewById(R.id.tv_gender);
		mTextBirthday = (TextView) findViewById(R.id.tv_birthday);
		mEditName.setText(JsonUtils.getString(data, "name", ""));
		mEditSign.setText(JsonUtils.getString(data, "sig", ""));
		// Defaults to 1 when absent; gender 0 (secret) has no name to show.
		mGender = JsonUtils.getInteger(data, "gender", 1);
		if (mGender > 0) {
			mTextGender.setText(GENDER[mGender - 1]);
		}
		long birth = JsonUtils.getLong(data, "birthday", 0);
		if (birth > 0) {
			// The stored birthday is in seconds, so it is scaled to milliseconds before
			// formatting.
			mBirthday = utils.timestampToBirthday(birth * 1000);
			mTextBirthday.setText(mBirthday);
		}
		initNavigationBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLogoAdapter != null) {
			// The adapter's recyle runs when the activity is destroyed, only if initView created
			// the adapter.
			mLogoAdapter.recyle();
		}
	}

	void initNavigationBar() {
		NavigationBar navi = new NavigationBar(this, findViewById(R.id.navi_bar));

		navi.setLeftButtonResource(R.drawable.global_nav_back_btn);
		navi.setCenterString(R.string.edit_info);
		navi.setRightButtonResource(R.drawable.global_nav_done_btn);
		navi.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			@Override
			public void onRightButtonClick() {
				submit();
			}

			@Override
			public void onLeftButtonClick() {
				finish();
			}

			@Override
			public void onCenterClick() {}
		});
	}

	/**
	 * Only the name is checked; an empty name shows a toast and stops the submit.
	 */
	boolean check() {
		boolean ok = true;
		if (TextUtils.isEmpty(mEditName.getText())) {
			ok = false;
			CustomToast.showToast("昵称不能为空", false, false);
		}
		return ok;
	}

	void submit() {
		if (check()) {
			String api = "/person/update.json?&auth_token=";
			// The account's Person data gets the new gender, name, signature and birthday before
			// the request is sent, so these local values are set whatever the server answers.
			Person person = Common.GetSingletonsInstance().getAccount().getMe();
			Object data = person.getData();
			JsonUtils.setInteger(data, "gender", mGender);
			person.setData(data);
			Hashtable<String, Object> postBody = new Hashtable<String, Object>();
			if (!TextUtils.isEmpty(mEditName.getText())) {
				postBody.put("name", mEditName.getText().toString());
				JsonUtils.setString(data, "name", mEditName.getText().toString());
			}
			postBody.put("gender", "" + mGender);
			postBody.put("sig", mEditSign.getText().toString());
			// The birthday is sent as whole seconds: the millisecond timestamp from the display
			// string divided by 1000.
			postBody.put("birthday", "" + utils.birthdayToTimestamp(mBirthday) / 1000);
			JsonUtils.setString(data, "sig", mEditSign.getText().toString());
			JsonUtils.setInteger(data, "birthday", (int) (utils.birthdayToTimestamp(mBirthday) / 1000));
			final LoadingDialog loading = LoadingDialog.createLoadingDialog(this);
			loading.setLoadingText("正在提交...");
			loading.show();
			Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(api, postBody, new HttpManagerListener() {
				@Override
				public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit,
						final int state) {
					loading.cancel();
					// Code 1 means success and closes the screen; otherwise the loading dialog
					// closes, the server error or a fallback is shown, and the form stays open.
					if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
						CustomToast.showToast("修改成功", true, false);
						finish();
					} else {
						CustomToast.showToast(
								JsonUtils.getString(httpResult.mJson, "error", "对不起! 网络不给力，请稍后重试"), false, false);
					}
				}

				@Override
				public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit trans) {}

				@Override
				public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit trans) {}
			}, null, 0);
		}
	}

	void chooseBirthday(long init) {
		// Date's getYear counts from 1900 and getMonth from 0, which matches DatePicker's
		// zero-based month, so only the year needs correcting.
		Date birth = new Date(init);
		final DatePicker dp = new DatePicker(this);
		dp.init(birth.getYear() + 1900, birth.getMonth(), birth.getDate(), null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(dp);
		alert.setTitle(R.string.birthday);
		alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// clearFocus makes the picker take a value still being typed before it is read;
				// the month is shifted to 1-based for the display string, e.g. picker month 0
				// becomes 1月.
				dp.clearFocus();
				mBirthday = dp.getYear() + "年" + (dp.getMonth() + 1) + "月" + dp.getDayOfMonth() + "日";
				((TextView) findViewById(R.id.tv_birthday)).setText(mBirthday);
			}
		}).setNegativeButton(R.string.cancle, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, and CHOOSE_POI is accepted but does nothing.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case Constants.CHOOSE_POI:
				break;
			case Constants.CHOOSE_IMAGE:
				// CHOOSE_IMAGE takes the cropped bitmap put in the shared cache under "crop" by the
				// crop step.
				final Bitmap bmp = MyApplication.memoryImageCache.get("crop");
				// The crop bitmap is recycled in both the uploaded and the cancelled callback, so
				// it must not be used after either one fires.
				if (bmp != null) {
					ImageUploadDialog.onUsePicture(EditActivity.this, bmp, 2,
							new ImageUploadDialog.UploadImageListener() {
								@Override
								public void onImageUploaded(Object imageJson) {
									mLogoAdapter.addImage(EditActivity.this, imageJson);
									if (bmp != null) {
										bmp.recycle();
									}
									// After the cropped image is added, the full source bitmap is
									// taken out of the cache and uploaded in the background under
									// the returned image_id; this is skipped when the bitmap is
									// missing or recycled, or the id is empty.
									String imgId = JsonUtils.getString(imageJson, "image_id", "");
									Bitmap full = MyApplication.memoryImageCache.remove("source");
									if (full != null && !full.isRecycled() && !TextUtils.isEmpty(imgId)) {
										ImageUploadDialog.uploadImageInBackground(full, imgId);
									}
								}

								@Override
								public void onImageUploadCancel() {
									if (bmp != null) {
										bmp.recycle();
									}
								}
							});
				}
				break;
			}
			break;
		default:
			break;
		}
	}

	public static void launch(Context context) {
		Intent intent = new Intent(context, EditActivity.class);
		context.startActivity(intent);
	}
}
