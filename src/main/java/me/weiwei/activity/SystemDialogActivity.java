/*
 * Shows a dialog-style screen built from a JSON object passed as the serializable "json" extra.
 * The JSON gives a title with a default, hypertext content, and up to three buttons; each button
 * runs its action string through ActionManager and closes the screen. The cancel button just
 * closes it.
 */
package me.weiwei.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;

import me.weiwei.R;

import util.misc.ActionManager;
import util.misc.JsonUtils;
import util.parser.HyperTextUtils;

public class SystemDialogActivity extends BaseActivity {
	/**
	 * This is both the size of mBtns and the cap on buttons shown.
	 */
	private static final int BUTTON_COUNT = 3;

	TextView mTextTitle, mTextContent;
	Button mBtns[];
	Object mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_system_dialog);
		initView();
		// initView must run first because fillData writes into the views it looks up.
		fillData();
	}

	public static void launch(Context context, Object json) {
		Intent intent = new Intent(context, SystemDialogActivity.class);
		// The cast means json must be Serializable, or launch throws ClassCastException.
		intent.putExtra("json", (Serializable) json);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void initView() {
		findViewById(R.id.button_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		mTextTitle = (TextView) findViewById(R.id.text_title);
		mTextContent = (TextView) findViewById(R.id.text_content);
		mBtns = new Button[BUTTON_COUNT];
		mBtns[0] = (Button) findViewById(R.id.btn0);
		mBtns[1] = (Button) findViewById(R.id.btn1);
		mBtns[2] = (Button) findViewById(R.id.btn2);
	}

	private void fillData() {
		mData = getIntent().getSerializableExtra("json");
		mTextTitle.setText(JsonUtils.getString(mData, "title", "系统提示"));
		HyperTextUtils.SetTextViewJson(mTextContent,
				JsonUtils.getObject(mData, "content"));

		Object btns = JsonUtils.getObject(mData, "btns");
		// With five entries in "btns" only the first three are shown. With none, layout_buttons
		// keeps the visibility the layout gives it.
		final int len = JsonUtils.length(btns);
		if (len > 0) {
			findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
			for (int i = 0; i < len && i < BUTTON_COUNT; i++) {
				// Each button's listener keeps its own final btn, so every click runs that
				// button's action.
				final Object btn = JsonUtils.getObject(btns, i);
				mBtns[i].setVisibility(View.VISIBLE);
				mBtns[i].setText(JsonUtils.getString(btn, "name", ""));
				mBtns[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionManager.doAction(v.getContext(),
								JsonUtils.getString(btn,"action", ""));
						SystemDialogActivity.this.finish();
					}
				});
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only getIntent is replaced; fillData does not run again, so the shown dialog keeps its
		// first content.
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
