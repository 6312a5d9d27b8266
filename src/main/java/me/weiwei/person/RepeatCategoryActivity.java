/*
 * Lets the user tick which weekdays an alarm repeats on and returns the choice as a label and a
 * bitmask. Bit i stands for ITEMS[i], Monday in bit 0 through Sunday in bit 6. Each row's tag
 * holds its checked state as a Boolean. setRepeatCategory loads the state from the "schedule"
 * extra, and submit packs it back into the result.
 */
package me.weiwei.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;

public class RepeatCategoryActivity extends BaseActivity{
	/**
	 * The index of each entry is both its bit position in the schedule and the suffix of its
	 * layout_item id.
	 */
	private final static String[] ITEMS = { "每周一", "每周二", "每周三", "每周四", "每周五", "每周六", "每周日" };
	private final static int ITEM_COUNT = 7;
	View[] mItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	void initView(){
		setContentView(R.layout.activity_repeat_category);
		setItems();
		initNaviagationBar();
	}
	
	/**
	 * 初始化各个选项
	 */
	void setItems(){
		mItems= new View[ITEM_COUNT];
		mItems[0] = findViewById(R.id.layout_item0);
		mItems[1] = findViewById(R.id.layout_item1);
		mItems[2] = findViewById(R.id.layout_item2);
		mItems[3] = findViewById(R.id.layout_item3);
		mItems[4] = findViewById(R.id.layout_item4);
		mItems[5] = findViewById(R.id.layout_item5);
		mItems[6] = findViewById(R.id.layout_item6);
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The unboxing cast needs the Boolean tag that setItems gives every row before any
				// click can reach this listener.
				boolean checked = (Boolean)v.getTag();
				//点击改变状态
				if(!checked){
					v.findViewById(R.id.img_check).setVisibility(View.VISIBLE);
				} else {
					v.findViewById(R.id.img_check).setVisibility(View.INVISIBLE);
				}
				v.setTag(!checked);
			}
		};
		for(int i=0;i<ITEM_COUNT;i++){
			((TextView)mItems[i].findViewById(R.id.title)).setText(ITEMS[i]);
			// This default tag is replaced right away by setRepeatCategory.
			mItems[i].setTag(true);
			mItems[i].setOnClickListener(listener);
		}
		// 127 sets all seven bits, so without the extra every day starts checked.
		setRepeatCategory(getIntent().getIntExtra("schedule", 127));
	}
	
	/**
	 * 初始化导航栏
	 */
	void initNaviagationBar(){
		NavigationBar navi = new NavigationBar(this, findViewById(R.id.navi_bar));
		navi.setLeftButtonResource(R.drawable.global_nav_back_btn);
		navi.setCenterString(R.string.set_alarm);
		navi.setRightButtonResource(R.drawable.global_nav_done_btn);
		navi.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener(){
			@Override
			public void onLeftButtonClick() {
				// Finishing without setResult returns RESULT_CANCELED to the caller.
				RepeatCategoryActivity.this.finish();
			}

			@Override
			public void onCenterClick() {
				
			}

			@Override
			public void onRightButtonClick() {
				submit();
			}
		});
	}
	
	/**
	 * Example: with Monday and Wednesday checked, sum = 1 + 4 = 5 and the label is the two names
	 * joined by a comma. With all seven checked, sum = 127 and the label is replaced by the
	 * every-day text.
	 */
	void submit(){
		Intent intent = new Intent();
		int count = 0;
		StringBuffer res = new StringBuffer("");
		int power = 1;
		int sum = 0;
		for(int i=0;i<ITEM_COUNT;i++){
			if((Boolean)mItems[i].getTag()){
				count++;
				if(count == 1){
					res.append(ITEMS[i]);
				}else{
					res.append(","+ITEMS[i]);
				}
				sum += power;
			}
			power *= 2;
		}
		if(count==ITEM_COUNT){
			res = new StringBuffer("每天");
		}
		intent.putExtra("repeat", res.toString());
		intent.putExtra("schedule", sum);
		Log.v("alarm", "scheduel = " + sum);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * 设置默认的选项
	 * @param schedule
	 */
	void setRepeatCategory(int schedule){
		for(int i=0;i<ITEM_COUNT;i++){
			// Example: schedule 5 checks day 0 (5%2=1), unchecks day 1 (2%2=0) and checks day 2
			// (1%2=1). Bits above the seventh are ignored.
			if(schedule%2 == 1){
				mItems[i].findViewById(R.id.img_check).setVisibility(View.VISIBLE);
				mItems[i].setTag(true);
			}else{
				mItems[i].findViewById(R.id.img_check).setVisibility(View.INVISIBLE);
				mItems[i].setTag(false);
			}
			schedule = schedule/2;
		}
	}
	
	public static void launch(Activity activity, int requestCode, int schedule){
		Intent intent = new Intent(activity, RepeatCategoryActivity.class);
		intent.putExtra("schedule", schedule);
		activity.startActivityForResult(intent, requestCode);
	}
	
}
