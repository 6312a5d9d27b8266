/*
 * Shows another user's profile and the actions on it. launch sends the user's own id to MeActivity
 * and any other id here. onCreate builds a Person data object for the intent's person_id, listens
 * to it and refreshes it, and DataEvent then fills the screen through setInfo. The command pad and
 * the "more" menu start other screens or send GET requests through mMultiTaskManager.InvokeGetApi.
 * Each request treats a JSON "code" of 1 as success. mPerson is shared by every handler and is
 * released in onDestroy.
 */
package me.weiwei.person;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.DataTransit;
import me.data.Person;
import me.data.view.LoadingDialog;
import me.weiwei.R;
import me.weiwei.activity.report.ComplainActivity;
import me.weiwei.call.CallOtherActivity;
import me.weiwei.voip.CallOutActivity;

import msg.activity.SessionActivity;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

/**
 * Being its own DataListener means every mPerson refresh comes back through DataEvent until
 * onDestroy removes the listener.
 */
public class PersonActivity extends BasePersonActivity implements DataListener {

	/**
	 * Holds the person named by the intent's person_id. Created in onCreate and nulled in
	 * onDestroy. The buttons, the menu and onResume all read its getData() JSON, and JsonUtils
	 * defaults cover any missing keys.
	 */
	Person mPerson;

	/**
	 * Picks the target by comparing person_id with the account's own "person_id", which defaults
	 * to 0. For example, with an own id of 42, launch(ctx, 42, 0, 0) opens MeActivity. An account
	 * without that key sends id 0 there instead. All three extras are passed to either target.
	 */
	public static void launch(Context context, long person_id, long alarm_id,
			long second) {
		Intent intent = new Intent();
		if (person_id == JsonUtils.getLong(Common.GetSingletonsInstance()
				.getAccount().getMe().getData(), "person_id", 0)) {
			intent.setClass(context, MeActivity.class);
		} else {
			intent.setClass(context, PersonActivity.class);
		}
		intent.putExtra("person_id", person_id);
		intent.putExtra("alarm_id", alarm_id);
		intent.putExtra("second", second);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// m_lArg0 carries the person id into the data factory; a missing extra gives 0.
		DataTransit transit = new DataTransit();
		transit.m_lArg0 = getIntent().getLongExtra("person_id", 0);
		mPerson = (Person) Common.GetSingletonsInstance().mDataFactory
				.CreateData(Person.class, transit);
		mPerson.AddListener(this);
		// The refresh is tagged with this activity's hashCode, and its outcome arrives later in
		// DataEvent, not here.
		mPerson.refresh(this.hashCode());
		setLeftIcon(R.drawable.back_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Right sends a message, middle opens the alarm call screen, and left runs addFriend,
		// which places a VoIP call when the two users are already friends.
		setCommandListener(new OnCommandClickListener() {

			@Override
			public void clickRight(View v) {
				sendMessage();
			}

			@Override
			public void clickMiddle(View v) {
				makeCall();
			}

			@Override
			public void clickLeft(View v) {
				addFriend();
			}
		});

		setRightIcon(R.drawable.profile_btn_more, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PersonActivity.this);
				String[] dialog_items;
				// Relation 1 adds a third item. The switch indices follow array positions, so case
				// 2 (unfriend) can only be picked when that item is shown.
				if (1 == JsonUtils.getInteger(mPerson.getData(), "relation", 0)) {
					dialog_items = new String[] { "举报", "拉黑", "解除好友关系" };
				} else {
					dialog_items = new String[] { "举报", "拉黑" };
				}
				builder.setItems(dialog_items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									report();
									break;
								case 1:
									black();
									break;
								case 2:
									unfriend();
									break;
								}
							}
						});
				builder.setNegativeButton(R.string.cancle, null);
				builder.show();
			}
		});
	}

	private void unfriend() {
		// Like the other requests, this takes the long id from the launching intent.
		String url = "/person/removeFriend.json?&auth_token=&person_id="
				+ getIntent().getLongExtra("person_id", 0);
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
						// A reply without "code" reads as -100 and counts as a failure. The
						// failure toast shows the server's "error" text, or a fallback message
						// when that is missing. The other requests in this class use the same
						// check.
						if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
							CustomToast.showToast("已成功解除好友关系", true, false);
							// The relation changes after unfriending, so the data is refreshed.
							// The listener's DataEvent then redraws the screen and the menu; a
							// screen already destroyed has nothing to redraw.
							if (mPerson != null) {
								mPerson.refresh(PersonActivity.this.hashCode());
							}
						} else {
							CustomToast.showToast(JsonUtils.getString(
									httpResult.mJson, "error",
									"对不起! 网络不给力，请稍后重试"), false, false);
						}
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}
				}, null, 0);
	}

	/**
	 * The complaint screen gets only the person id, read from the intent rather than from mPerson,
	 * so it works before the refresh returns.
	 */
	private void report() {
		Intent intent = new Intent(this, ComplainActivity.class);
		intent.putExtra("person_id", getIntent().getLongExtra("person_id", 0));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivityWithStandTransition(intent);
	}

	/**
	 * Asks for confirmation first, and only the positive button sends the block request. Unlike
	 * unfriend, a successful block does not refresh mPerson, so the screen keeps its old relation
	 * data until the next load.
	 */
	private void black() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定要拉黑？");
		builder.setMessage("若该用户对你造成了骚扰，你可以将他拉黑。拉黑后，你们自动解除好友关系，他不能查看你的信息，也不能给你发私信");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final LoadingDialog loading = LoadingDialog
								.createLoadingDialog(PersonActivity.this);
						loading.setLoadingText("正在提交...");
						loading.show();
						long person_id = getIntent().getLongExtra("person_id",
								0);
						String url = "/person/black.json?&auth_token=&person_id="
								+ person_id;
						Common.GetSingletonsInstance().mMultiTaskManager
								.InvokeGetApi(url, new HttpManagerListener() {

									@Override
									public void httpUploadProgress(
											int current_pos, int total_size,
											AsyncTaskTransit transit) {
									}

									@Override
									public void httpFinished(HttpManager queue,
											HttpResult httpResult,
											AsyncTaskTransit transit, int state) {
										// The loading dialog closes before either toast, so it
										// goes away on failure as well as on success.
										loading.cancel();
										if (JsonUtils
												.getInteger(httpResult.mJson,
														"code", -100) == 1) {
											CustomToast.showToast("操作成功",
													true, false);
										} else {
											CustomToast
													.showToast(
															JsonUtils
																	.getString(
																			httpResult.mJson,
																			"error",
																			"对不起! 网络不给力，请稍后重试"),
															false, false);
										}
									}

									@Override
									public void httpDownloadProgress(
											int current_pos, int total_size,
											AsyncTaskTransit transit) {
									}
								}, null, 0);
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Returning false keeps the three-button command pad visible on this profile.
	 */
	@Override
	boolean hideCommandPad() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws from whatever mPerson holds now, which may be empty or stale data if the refresh
		// started in onCreate has not returned yet.
		this.setInfo(mPerson.getData());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed before release so no DataEvent reaches a finished activity.
		// Nulling the field afterwards is what the mPerson null check in unfriend's callback
		// relies on.
		mPerson.RemoveListener(this);
		mPerson.release();
		mPerson = null;
	}

	@Override
	public void DataEvent(Data data, int error, int op, String str_error,
			Object[] result) {
		// Only success and ERROR_BLACK (no permission) are handled here. Any other error code
		// leaves the screen showing whatever data it already had.
		if (error == Data.ERROR_SUCCESSFULL) {
			this.setInfo(mPerson.getData());
		} else if (error == Data.ERROR_BLACK) {
			// ERROR_BLACK closes the screen, because the user may not view this profile.
			CustomToast.showToast("你没有权限查看对方主页", false, false);
			finish();
		}
	}

	/**
	 * With relation 1, this fetches the other user's VoIP account and opens CallOutActivity.
	 * Otherwise it sends a friend request. Both paths show a loading dialog until the reply
	 * arrives.
	 */
	void addFriend() {
		if (1 == JsonUtils.getInteger(mPerson.getData(), "relation", 0)) {
			// Kept for the call screen, as mPerson is gone if this screen is destroyed first.
			final Object person = mPerson.getData();
			MobclickAgent.onEvent(this, "profile_make_direct_call");
			final LoadingDialog loading = LoadingDialog
					.createLoadingDialog(this);
			loading.setLoadingText("电话连接中...");
			loading.show();
			String url = "/voip/getaccount.json?&auth_token=&person_id="
					+ getIntent().getLongExtra("person_id", 0);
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
							loading.dismiss();
							if (JsonUtils.getInteger(httpResult.mJson, "code",
									-100) == 1) {
								// The VoIP user name comes from the reply's "result" object, or ""
								// if it is absent, and becomes the VoIPInput extra.
								String to = JsonUtils.getString(
										JsonUtils.getObject(httpResult.mJson,
												"result"), "user_name", "");
								Intent intent = new Intent(PersonActivity.this,
										CallOutActivity.class);
								intent.putExtra("VoIPInput", to);
								intent.putExtra("mode", "voip_talk");
								intent.putExtra("url", JsonUtils.getString(
										person, "avatar_full", ""));
								intent.putExtra("name", JsonUtils.getString(
										person, "name", ""));
								intent.putExtra("person_id", getIntent()
										.getLongExtra("person_id", 0));
								intent.putExtra("type", 2);
								startActivityWithStandTransition(intent);
								// The key is the caller's own person id followed by
								// "call_other_tips". For example, id 42 gives "42call_other_tips".
								// It is set to false only after a successful account fetch has
								// started the call screen.
								String key = Common.GetSingletonsInstance()
										.getAccount().getPersonID()
										+ "call_other_tips";
								PreferenceManager.getDefaultSharedPreferences(
										MyApplication.mInstance).edit()
										.putBoolean(key, false).commit();
							} else {
								CustomToast.showToast("连接失败", false, false);
							}
						}

						@Override
						public void httpDownloadProgress(int current_pos,
								int total_size, AsyncTaskTransit transit) {
						}
					}, null, 0);
		} else {
			final LoadingDialog loading = LoadingDialog
					.createLoadingDialog(this);
			loading.setLoadingText("正在添加...");
			loading.show();
			String url = "/person/friendRequest.json?&auth_token=&person_id="
					+ getIntent().getLongExtra("person_id", 0);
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
							if (JsonUtils.getInteger(httpResult.mJson, "code",
									-100) == 1) {
								String msg = "申请发送成功，等待对方同意。成为好友后就可以用喂喂打免费电话给TA了";
								CustomToast.showToast(msg, true, false);
							} else {
								CustomToast.showToast(JsonUtils.getString(
										httpResult.mJson, "error",
										"对不起! 网络不给力，请稍后重试"), false, false);
							}
							// Here the loading dialog is cancelled after the toast, on both
							// branches.
							loading.cancel();
						}

						@Override
						public void httpDownloadProgress(int current_pos,
								int total_size, AsyncTaskTransit transit) {
						}
					}, null, 0);
		}
	}

	/**
	 * SessionActivity.launch takes a list, so the single person JSON is wrapped in a one-element
	 * list.
	 */
	void sendMessage() {
		ArrayList<Object> data = new ArrayList<Object>();
		data.add(mPerson.getData());
		SessionActivity.launch(this, data);
	}

	/**
	 * Prefers the alarm passed in the intent and falls back to the person's "alarm" object when
	 * the intent's alarm_id is 0 or less. For example, launched with alarm_id 0 and alarm {id: 7,
	 * second: 30}, the call uses 7 and 30. If both are 0, only a toast is shown.
	 */
	void makeCall() {
		long person_id = getIntent().getLongExtra("person_id", 0);
		long alarm_id = getIntent().getLongExtra("alarm_id", 0);
		long second = getIntent().getLongExtra("second", 0);
		if (alarm_id <= 0) {
			alarm_id = JsonUtils.getLong(
					JsonUtils.getObject(mPerson.getData(), "alarm"), "id", 0);
			second = JsonUtils.getLong(
					JsonUtils.getObject(mPerson.getData(), "alarm"), "second", 0);
		}
		if (alarm_id <= 0) {
			CustomToast.showToast("TA没有设置闹钟", false, false);
		} else {
			Intent intent = new Intent(this, CallOtherActivity.class);
			intent.putExtra("person_id", person_id);
			intent.putExtra("alarm_id", alarm_id);
			intent.putExtra("second", second);
			// The call screen also gets relation, avatar and name from the loaded person data,
			// each with a default when the key is missing.
			intent.putExtra("relation",
					JsonUtils.getInteger(mPerson.getData(), "relation", 0));
			intent.putExtra("url",
					JsonUtils.getString(mPerson.getData(), "avatar_full", ""));
			intent.putExtra("name",
					JsonUtils.getString(mPerson.getData(), "name", ""));
			startActivityWithModalTransition(intent);
		}
	}

	/**
	 * Sends a call request for the intent's person. The failure toast uses the server's "error"
	 * text, or a fixed fallback message.
	 */
	void applyCall() {
		String url = "/callRequest/request.json?&auth_token=&person_id="
				+ getIntent().getLongExtra("person_id", 0);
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
						if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
							CustomToast.showToast("申请已发出", true, false);
						} else {
							CustomToast.showToast(JsonUtils.getString(
									httpResult.mJson, "error", "申请发送失败"),
									true, false);
						}
					}

					@Override
					public void httpDownloadProgress(int current_pos,
							int total_size, AsyncTaskTransit transit) {
					}
				}, null, 0);

	}
}
