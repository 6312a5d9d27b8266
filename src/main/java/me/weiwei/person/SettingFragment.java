/*
 * Settings screen shown inside a BaseSlidingActivity. One shared click listener switches on the
 * tapped view's id to open account unbinding, help, the version check, feedback, the black list,
 * or the logout dialog. Confirming logout resets the stored gender choice, logs the account out
 * and notifies its callback, then cancels every alarm in the local "alarm_list" file and deletes
 * that file. The navigation bar's left button toggles the sliding menu, so the hosting activity
 * must be a BaseSlidingActivity.
 */
package me.weiwei.person;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.app.MyApplication;
import me.data.Common;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.activity.BaseSlidingActivity;
import me.weiwei.activity.report.FeedbackActivity;

import util.misc.AlarmUtils;
import util.misc.JsonUtils;
import util.misc.VersionManager;

public class SettingFragment extends Fragment{
	View mMainView;
	NavigationBar mNaviBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with no parent, so its root layout params are not resolved
		// against the container.
		mMainView = inflater.inflate(R.layout.fragment_setting, null);
		initView();
		return mMainView;
	}
	
	void initView(){
		initNavigationBar(mMainView.findViewById(R.id.navi_bar));
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.layout_unbind:
					SnsListActivity.launch(getActivity());
					break;
				case R.id.layout_help:
					// Help is shown in the app's own web view, with an empty second argument.
					InnerWebActivity.launch(getActivity(), "http://app.example/about/appHelp", "");
					break;
				case R.id.layout_version:
					VersionManager.checkVersion(getActivity().getApplication(), false);
					break;
				case R.id.btn_logout:
					logout();
					break;
				case R.id.layout_feedback:
					Intent intent = new Intent(getActivity(), FeedbackActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is added to the feedback Intent before it is started.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				case R.id.layout_black:
					blackList();
					break;
				}
			}
		};
		mMainView.findViewById(R.id.layout_unbind).setOnClickListener(listener);
		mMainView.findViewById(R.id.layout_help).setOnClickListener(listener);
		mMainView.findViewById(R.id.layout_version).setOnClickListener(listener);
		mMainView.findViewById(R.id.btn_logout).setOnClickListener(listener);
		mMainView.findViewById(R.id.layout_feedback).setOnClickListener(listener);
		mMainView.findViewById(R.id.layout_black).setOnClickListener(listener);
	}
	
	void logout(){
		new AlertDialog.Builder(getActivity())
        .setTitle("喂喂")
        .setMessage("确定要退出吗？")
        .setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        dialog.dismiss();
                        //清空性别记忆
                        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(MyApplication.mInstance);
                		// The preference key includes the current person ID, so it is written
                		// before the account is logged out. -1 marks no stored gender.
                		pre.edit().putInt("main_gender"+Common.GetSingletonsInstance()
                		.getAccount().getPersonID(), -1).commit();
                        Common.GetSingletonsInstance().getAccount().logout();
                        Common.GetSingletonsInstance().getAccount().InvokeCallback(1, 2, null,null);
                        //清空本地的闹钟
                        String list_str = MyApplication.mFileManager.ReadStringFormFile("alarm_list");
                        Object list  =JsonUtils.Parse(list_str);
                        final int count = JsonUtils.length(list);
                        for(int i=0;i<count;i++){
                        	long alarm_id = JsonUtils.getLong(JsonUtils.getObject(list, i), "id", 0L);
                        	AlarmUtils.deleteOneAlarm(alarm_id);
                        }
                        // The list file is deleted only after each alarm in it has been cancelled.
                        MyApplication.mFileManager.deleteDataToFile("alarm_list");
                    }
                }).setNegativeButton(R.string.cancle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
	}
	
	void initNavigationBar(View parent){
		mNaviBar = new NavigationBar(getActivity(), parent);
		mNaviBar.setLeftButtonResource(R.drawable.global_nav_left_btn);
		mNaviBar.setCenterString(R.string.setting);
		mNaviBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener(){
			@Override
			public void onLeftButtonClick() {
				((BaseSlidingActivity)getActivity()).toggle();
			}

			@Override
			public void onCenterClick() {
				
			}

			@Override
			public void onRightButtonClick() {
				
			}
		});
	}
	
	void blackList(){
		BlackListActivity.launch(getActivity());
	}

}
