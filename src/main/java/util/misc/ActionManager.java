/*
 * Runs action strings of pipe-separated fields whose field 0 names the kind: jump to an in-app
 * page, open a link in the browser or an in-app web page, run an app operation (WeChat share,
 * toast, dialog, call), or call an RPC and broadcast its result. doActionException parses and
 * throws on bad input, and doAction turns that into false. The call helpers fetch data through the
 * shared multi-task manager, close their loading dialog in the reply handler and toast on any code
 * but 1.
 */
package util.misc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.util.ArrayList;

import me.data.CallApplyList;
import me.data.Common;
import me.data.NotificationList;
import me.data.view.LoadingDialog;
import me.weiwei.activity.SystemDialogActivity;
import me.weiwei.call.CallApplyActivity;
import me.weiwei.person.InnerWebActivity;
import me.weiwei.person.PersonActivity;
import me.weiwei.voip.CallOutActivity;

import msg.activity.SessionActivity;

import util.fs.WXUtils;
import util.network.APIManager;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class ActionManager {
	public final static String ACTION_TYPE_JUMP_IN_APP = "jumpInApp";// 跳转到应用的某个内页
	public final static String ACTION_TYPE_OPEN_BROWSER = "openBrowser"; // 在浏览器中打开一个链接
	public final static String ACTION_TYPE_FULL_WAP_IN_APP = "fullWapInApp"; // 在应用中打开一个页面
	public final static String ACTION_TYPE_MQ_API = "mqApi";// 执行应用内的特殊操作
	public final static String ACTION_TYPE_CALL_RPC = "callRpc";// 调用一个RPC请求并广播结果
	
	/**
	 * Any exception, such as a missing field, a non-numeric id or a null context, is printed and
	 * becomes false.
	 */
	public static boolean doAction(Context context, String action) {
		try {
			return doActionException(context, action);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true only for callRpc; the other kinds return false even after they launch
	 * something. Throws on an empty action, a null context or fewer than two fields.
	 */
	public static boolean doActionException(Context context, String action) {
		if (TextUtils.isEmpty(action)) {
			throw new RuntimeException("action is null");
		}
		
		if (context == null) {
			throw new RuntimeException("context is null");
		}
		
		// Limit -1 keeps trailing empty fields: "jumpInApp|person|42" gives
		// {"jumpInApp","person","42"}, and "openBrowser|" gives {"openBrowser",""}, which passes
		// the length check.
		String[] data = action.split("\\|", -1);
		if (data.length < 2) {
			throw new RuntimeException("action error, action is " + action);
		}
		
		if (ACTION_TYPE_JUMP_IN_APP.equals(data[0])) {
			if (data.length < 3) {
				throw new RuntimeException("action error, miss params. action is " + action);
			}
			// Parsed before the subtype is checked, so every jumpInApp needs a numeric third
			// field, even with an unknown subtype.
			long personId = Long.parseLong(data[2]);
			if ("person".equals(data[1])) {
				PersonActivity.launch(context, personId, 0l, 0l);
			}
			else if ("private_msg".equals(data[1])) {				
				// private_msg needs five fields, with id, name and logo in fields 2 to 4; fewer
				// throws out of bounds.
				Object person = JsonUtils.New(false);
				JsonUtils.setLong(person, "person_id", Long.parseLong(data[2]));
				JsonUtils.setString(person, "name", data[3]);
				JsonUtils.setString(person, "logo", data[4]);
				ArrayList<Object> persons = new ArrayList<Object>();
				persons.add(person);
				SessionActivity.launch(context, persons);
			}
		}
		else if (ACTION_TYPE_FULL_WAP_IN_APP.equals(data[0])) {
			if (data.length < 3) {
				throw new RuntimeException("action error, miss params. action is " + action);
			}
			if ("open".equals(data[1])) {
				// The image URL is an optional fourth field, empty when absent.
				String image_url = "";
				if (data.length > 3) {
					image_url = data[3];
				}
				InnerWebActivity.launch(context, data[2], image_url);
			}
			else if ("close".equals(data[1])) {
				
			}
		}
		else if (ACTION_TYPE_MQ_API.equals(data[0])) {
			// mqApi checks no length beyond two fields; each subtype reads its own indexes and a
			// short string throws. sharewx needs nine fields, and field 7 equal to 1 selects
			// isSession.
			if ("sharewx".equals(data[1])) {
				boolean isSession = false;
				if (Integer.parseInt(data[7])==1) {
					isSession = true;
				}
				WXUtils.sendToWX(data[2], data[3], data[4], data[5], data[8], data[6], isSession, context);
			}
			else if ("gotoNotificationGroup".equals(data[1])) {
				CallApplyActivity.launch(context,data[2]);
			}
			else if ("apply_phone".equals(data[1])) {
				// Field 2 is the person id, field 3 the request id to check first.
				applyCall(context, Long.valueOf(data[2]), Integer.valueOf(data[3]));
			}
			else if ("call_phone".equals(data[1])) {
				// No request is checked here: the request id is -1 and field 3 is the call type.
				makeCall(context, Long.valueOf(data[2]), -1, Integer.valueOf(data[3]));
			}
			else if ("toast".equals(data[1])) {
				Toast.makeText(context, data[2], Toast.LENGTH_SHORT).show();
			}
			else if ("dialog".equals(data[1])) {
				// Field 2 is Base64 text of a JSON dialog spec; the decoded bytes become a String
				// in the platform's default charset.
				String act = new String(Base64.decode(data[2], Base64.DEFAULT));
				Object json = JsonUtils.Parse(act);
				SystemDialogActivity.launch(context, json);
			}
		}
		else if (ACTION_TYPE_OPEN_BROWSER.equals(data[0])) {
			Intent targetIntent = new Intent();
			targetIntent.setAction(Intent.ACTION_VIEW);
			targetIntent.setData(Uri.parse(data[1]));
			// Android needs a new task to start an activity from a context that is not an
			// Activity.
			targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(targetIntent);
		}
		else if (ACTION_TYPE_CALL_RPC.equals(data[0])) {
			// Field 1 is the request URL and field 2 the RPC id, the reverse of doRpcAction's
			// parameter order.
			doRpcAction(data[2], data[1]);
			return true;
		}
		return false;
	}
	
	/**
	 * Signs with the logged-in account's token and app key; if that token is null, both come from
	 * the anonymous account so the pair stays matched.
	 */
	public static String signatureWapUrl(String url) {
		String auth_token = Common.GetSingletonsInstance().getAccount().getAuthToken();
		String app_key = Common.GetSingletonsInstance().getAccount().getAPP_KEY();
		if (auth_token == null) {
			auth_token = Common.GetSingletonsInstance().GetAnonymousAccount().getAuthToken();
			app_key = Common.GetSingletonsInstance().GetAnonymousAccount().getAPP_KEY();
		}
		return APIManager.signature(url, app_key, auth_token);
	}
	
	private static void doRpcAction(final String rpcid, String requestUrl) {
		String url = requestUrl + "&auth_token=&id=" + rpcid;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) { }
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int mask) {
				// Receivers get the RPC id and the reply's result object together.
				Object[] res = {rpcid, JsonUtils.getObject(httpResult.mJson, "result")};
				int succ = 0;
				// A missing code counts as -100, so only an explicit 1 is success; anything else
				// toasts the server's error or a generic failure text.
				if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
					succ = 1;
				} else {
					CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "操作失败"),false,false);
				}
				// The same "super_notification" message goes to both NotificationList and
				// CallApplyList, with succ 1 or 0.
				Common.GetSingletonsInstance().mDataFactory.BoardCastMessage(NotificationList.class, null, "super_notification", succ, 0, res);
			    Common.GetSingletonsInstance().mDataFactory.BoardCastMessage(CallApplyList.class, null, "super_notification", succ, 0, res);
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) { }
		}, null, 0);
	}
	
	/**
	 * Asks the server whether the call request may be used, then dials with call type 3.
	 */
	public static void applyCall(Context context, Long personId,int requestId) {
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(context);
		loading.setLoadingText("准备中...");
		loading.show();
		String url = "/callRequest/check.json?&auth_token=&request_id="+requestId;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) { }
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int mask) {
				// Dismissed before the branch so the dialog closes on success and failure alike.
				loading.dismiss();
				if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
					makeCall(context, personId,requestId,3);
				} else {
					CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "临时通话须同意后使用且同一申请只能使用一次"), false, false);
				}
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) { }
		}, null, 0);

	}
	
	/**
	 * Fetches the VoIP account of personId, then opens CallOutActivity with the account user name,
	 * the person's avatar, name and id, and the call type and request id.
	 */
	private static void makeCall(final Context context, Long personId,final int requestId,final int type) {
		final LoadingDialog loading = LoadingDialog.createLoadingDialog(context);
		loading.setLoadingText("电话拨打中...");
		loading.show();
		String api = "/voip/getaccountInfo.json?&auth_token=&person_id="+personId;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api, new HttpManagerListener() {
			
			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) { }
			
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int mask) {
				loading.dismiss();
				if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
					Object result = JsonUtils.getObject(httpResult.mJson, "result");
					Object person = JsonUtils.getObject(result, "person");
					String voip = JsonUtils.getString(JsonUtils.getObject(result, "account"), "user_name", "");
					Intent intent = new Intent(context, CallOutActivity.class);
                    intent.putExtra("VoIPInput", voip);
                    intent.putExtra("mode", "voip_talk");
                    String url = JsonUtils.getString(person, "avatar_full", "");
                    intent.putExtra("url", url);
                    String name = JsonUtils.getString(person, "name", "");
                    intent.putExtra("name", name);
                    // person_id comes from the reply, 0 if missing, not from the personId
                    // argument.
                    intent.putExtra("person_id", JsonUtils.getLong(person, "person_id", 0l));
                    intent.putExtra("type", type);
                    intent.putExtra("request_id", requestId);
                    intent.putExtra("temp_apply_id", requestId);
                    context.startActivity(intent);
				} else {
					CustomToast.showToast(JsonUtils.getString(httpResult.mJson, "error", "连接失败"), false, false);
				}
			}
			
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,
					AsyncTaskTransit transit) { }
		}, null, 0);
	}
}
