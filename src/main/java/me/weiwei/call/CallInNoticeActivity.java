/*
 * Shows an incoming-call prompt with the caller's name and accept and refuse buttons. A handler
 * given to VoiceHelper closes the screen when the call is released or fails to connect. Refuse
 * releases the call by its "CALL_ID", and accept passes "CALL_ID" and "CALLER" on to
 * CallInActivity. mChosen records that a button was pressed, and onDestroy releases the call if
 * none was. SelectPersonActivity.selected is true while the prompt is up and is cleared on refuse.
 */
package me.weiwei.call;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import me.weiwei.R;
import me.weiwei.activity.BaseActivity;
import me.weiwei.voip.CallInActivity;
import me.weiwei.voip.VoiceHelper;

public class CallInNoticeActivity extends BaseActivity {
	public static class MyHandler extends Handler {
		void exec() {

		}
	}

	Handler mHandler;
	/**
	 * Set by either button so that onDestroy does not release a call already answered or refused.
	 */
	boolean mChosen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	void initView() {
		// Must come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_call_in_notice);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// The call ended (released or failed), so the prompt closes.
				case VoiceHelper.WHAT_ON_CALL_RELEASED:
				case VoiceHelper.WHAT_ON_CALL_MAKECALL_FAILED:
					finish();
					break;

				default:
					break;
				}
			}
		};

		// Sends VoiceHelper's call-state messages to this screen's handler.
		VoiceHelper.getInstance().setHandler(mHandler);

		View.OnClickListener l = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mChosen = true;
				switch (v.getId()) {
				case R.id.btn_refuse:
					SelectPersonActivity.selected = false;
					VoiceHelper.getInstance().releaseCall(
							getIntent().getStringExtra("CALL_ID"));
					finish();
					break;

				case R.id.btn_accept:
					answer();
					break;
				default:
					break;
				}
			}
		};

		findViewById(R.id.btn_refuse).setOnClickListener(l);
		findViewById(R.id.btn_accept).setOnClickListener(l);

		TextView tv = (TextView) findViewById(R.id.tv_who);
		tv.setText(getIntent().getStringExtra("CALLER") + "用喂喂呼叫你");

		SelectPersonActivity.selected = true;
	}

	void answer() {
		Intent i = new Intent(this, CallInActivity.class);
		i.putExtra("CALL_ID", getIntent().getStringExtra("CALL_ID"));
		i.putExtra("CALLER", getIntent().getStringExtra("CALLER"));
		startActivity(i);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If the screen closes without a choice, the call is released so it does not stay pending.
		if (!mChosen) {
			VoiceHelper.getInstance().releaseCall(
					getIntent().getStringExtra("CALL_ID"));
		}
	}
}
