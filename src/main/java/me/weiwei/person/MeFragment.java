/*
 * Shows the account's own profile page and lets the user change the avatar. onCreateView inflates
 * the layout, keeps it in mMainView and fills it from the account's Me data. onStart and onStop
 * register this fragment as a listener on that object, and DataEvent and onResume redraw the page
 * through setInfo. An avatar change runs chooseAvatar, then RectangleImageActivity, then
 * onActivityResult, which hands the cropped bitmap to ImageUploadDialog; its onImageUploaded
 * callback leads to updateAvatar, which sends the new image id to the server. Bitmaps pass between
 * these steps through MyApplication.memoryImageCache under the keys "crop" and "source".
 */
package me.weiwei.person;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.app.Constants;
import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.Person;
import me.data.view.ImageDownloadView;
import me.weiwei.R;
import me.weiwei.activity.BaseSlidingActivity;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.DiscreteManagerUtils;
import util.misc.ImageUploadDialog;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class MeFragment extends Fragment implements ImageUploadDialog.UploadImageListener, DataListener {
	/**
	 * Root of the inflated layout; every view lookup goes through it, so setInfo,
	 * setCommandListener and the icon setters need onCreateView to have run first.
	 */
	View mMainView;
	ImageDownloadView mImgBg;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.activity_person, null);
    	mMainView = view;
    	initView();
        return view;
    }

	void initView() {
		mImgBg = (ImageDownloadView)mMainView.findViewById(R.id.img_bg);
		mImgBg.setPlaceholder(R.drawable.msg_head_default);
		mImgBg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the large-image viewer with the logo_list taken from the current account
				// data.
				ViewLargeImageActivity.launch(getActivity(), JsonUtils.getObject(Common.GetSingletonsInstance().getAccount().getMe().getData(), "logo_list"), 0, 2);
			}});
		mMainView.findViewById(R.id.img_camera).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				chooseAvatar();
			}});
		
		setInfo(Common.GetSingletonsInstance().getAccount().getMe().getData());
		
		setLeftIcon(R.drawable.profile_btn_slide, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((BaseSlidingActivity)getActivity()).showMenu();}});
			
		setRightIcon(R.drawable.profile_btn_edit_info,  new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EditActivity.launch(getActivity());}});
		// These run after setInfo, so they override the time label text and the tv_time visibility
		// that setInfo chose from the alarm data; the next setInfo call, from onResume or
		// DataEvent, applies the alarm state again.
		mMainView.findViewById(R.id.layout_pad).setVisibility(View.GONE);
		mMainView.findViewById(R.id.img_call).setVisibility(View.GONE);
		mMainView.findViewById(R.id.tv_count_down).setVisibility(View.GONE);
		mMainView.findViewById(R.id.tv_time).setVisibility(View.VISIBLE);
		mMainView.findViewById(R.id.img_camera).setVisibility(View.VISIBLE);
		((TextView)mMainView.findViewById(R.id.tv_time_label)).setText(R.string.up_time);
	}
	

	@Override
	public void onImageUploaded(Object imageJson) {
		// A missing image_id becomes an empty string, and updateAvatar then sends that id but
		// skips the local preview and background upload.
		updateAvatar(JsonUtils.getString(imageJson, "image_id", ""));
	}

	@Override
	public void onImageUploadCancel() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only CHOOSE_IMAGE results with RESULT_OK are handled; a cancelled pick does nothing.
		if (requestCode == Constants.CHOOSE_IMAGE) {
        	if (resultCode == Activity.RESULT_OK) {
        		// The cropped bitmap is taken out under the "crop" key and passed to
        		// ImageUploadDialog, with this fragment as the callback for onImageUploaded and
        		// onImageUploadCancel.
        		Bitmap bmp = MyApplication.memoryImageCache.remove("crop");
        		ImageUploadDialog.onUsePicture(getActivity(), bmp, 2, this);
        	}
        }
	}
	
	void chooseAvatar() {
		new AlertDialog.Builder(getActivity()).setTitle("选择头像").setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				int type;
				// Item 0 is the camera entry; any other index chooses the album.
				if (which == 0)
					type = RectangleImageActivity.RECTANGLE_IMAGE_FROM_CAMERA;
				else
					type = RectangleImageActivity.RECTANGLE_IMAGE_FROM_ALBUM;
				Intent intent = new Intent();
				intent.setClass(getActivity(), RectangleImageActivity.class);
				intent.putExtra("invoker", hashCode());
				intent.putExtra("source", false);
				intent.putExtra("type", type);
				
				// Clears the static selection state on RectangleImageActivity so the new pick
				// starts with no earlier choice or photo path.
				RectangleImageActivity.choosen = false;
				RectangleImageActivity.selectedPhotoPath = null;
				
				// Request code CHOOSE_IMAGE must match the check in onActivityResult, or the cropped image
				// is never uploaded.
				startActivityForResult(intent, Constants.CHOOSE_IMAGE);
			}}).show();
	}
	
	/**
	 * Sends the new image id to the server and, without waiting for the reply, shows the local
	 * "source" bitmap as the page background.
	 */
	void updateAvatar(final String img_id) {
		String url = "/person/updateAvatar.json?&auth_token=&image_id=" + img_id;
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener(){
			@Override
			public void httpUploadProgress(int current_pos, int total_size, 	AsyncTaskTransit transit) {}
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
				// A reply without a code field reads as -100, so it takes the failure branch just
				// like any code other than 1.
				int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
				if (code == 1) {
					CustomToast.showToast("更新成功", true, false);
					// On success the Me data is refreshed; the resulting data event reaches
					// DataEvent and redraws the page.
					Common.GetSingletonsInstance().getAccount().getMe().refresh(hashCode());
				}
				else
					CustomToast.showToast("对不起! 网络不给力，请稍后重试", false, false);
			}
			@Override
			public void httpDownloadProgress(int current_pos, int total_size,	AsyncTaskTransit transit) {}}, null, 0);
		Bitmap bmp = MyApplication.memoryImageCache.remove("source");
		// The preview and the background upload need a bitmap that is present and not recycled,
		// plus a non-empty image id; otherwise only the server call above happens.
		if (bmp != null && !bmp.isRecycled() && !TextUtils.isEmpty(img_id)) {
			ImageUploadDialog.uploadImageInBackground(bmp, img_id);
			adjustBackgroundHeightOffset(bmp);
		}
	}

    public void setCommandListener(final BasePersonActivity.OnCommandClickListener l) {
    	if (l == null) {
    		mMainView.findViewById(R.id.tv_add_friend).setOnClickListener(null);
    		mMainView.findViewById(R.id.tv_send_msg).setOnClickListener(null);
    		mMainView.findViewById(R.id.img_call).setOnClickListener(null);
    	}
    	else {
	        // One shared listener dispatches on the clicked view's id, so the three buttons map to
	        // clickLeft, clickRight and clickMiddle. Passing null instead clears all three
	        // handlers.
	        View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.tv_add_friend:
						l.clickLeft(v);
						break;
					case R.id.tv_send_msg:
						l.clickRight(v);
						break;
					case R.id.img_call:
						l.clickMiddle(v);
						break;
					}
				}};
	        
	        mMainView.findViewById(R.id.tv_add_friend).setOnClickListener(listener);
			mMainView.findViewById(R.id.tv_send_msg).setOnClickListener(listener);
			mMainView.findViewById(R.id.img_call).setOnClickListener(listener);
    	}
    }
    
	/**
	 * Fills the header from a profile JSON object; every field has a default, so missing keys give
	 * empty text or zero rather than failing.
	 */
	public void setInfo(Object info) {
		TextView textName = (TextView) mMainView.findViewById(R.id.tv_name);
		TextView textSign = (TextView) mMainView.findViewById(R.id.tv_sign);
	    textName.setText(JsonUtils.getString(info, "name", ""));
	    String sig = JsonUtils.getString(info,  "sig", "");
	    if (TextUtils.isEmpty(sig))
	    	sig = "你还没有添加个性签名";
	    textSign.setText(sig);
	    adjustBackground(JsonUtils.getString(info, "avatar_full", ""), DiscreteManagerUtils.IMAGE_TYPE_UNKONW);
	    int gender = JsonUtils.getInteger(info, "gender", 0);
		// Only the male and female constants get an icon; any other value, including the default
		// 0, leaves the drawables unchanged.
		if (gender == Person.SEX_MALE)
			textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.profile_icon_sex_male, 0);
		else if (gender == Person.SEX_FEMALE)
			textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.profile_icon_sex_female, 0);
		setTime(JsonUtils.getInteger(info, "second", 0));
		long ts = JsonUtils.getLong(info, "birthday", 0L);
		// birthday is in seconds and is multiplied by 1000 for calcConstellation, so 1 becomes
		// 1000 ms; a zero or missing value leaves the age text untouched.
		if (ts > 0) {
			((TextView)mMainView.findViewById(R.id.tv_age)).setText(JsonUtils.getInteger(info, "age", 0) + "  " +utils.calcConstellation(ts * 1000));
		}
		// Reads alarm.alarm_type.title; with no title the label shows a fixed no-alarm message and
		// the time view is hidden, otherwise the label is the title followed by a fixed suffix.
		Object alarmType = JsonUtils.getObject(JsonUtils.getObject(info, "alarm"), "alarm_type");
		String title = JsonUtils.getString(alarmType, "title", "");
		if (TextUtils.isEmpty(title)) {
			((TextView)mMainView.findViewById(R.id.tv_time_label)).setText("未设置闹钟");
			mMainView.findViewById(R.id.tv_time).setVisibility(View.GONE);
		}
		else {
			((TextView)mMainView.findViewById(R.id.tv_time_label)).setText(JsonUtils.getString(alarmType, "title", "") + "时间");
			mMainView.findViewById(R.id.tv_time).setVisibility(View.VISIBLE);
		}
	}	
	
	/**
	 * The value under "second" is formatted as a 24-hour time by utils.timeTo24Hour.
	 */
	private void setTime(int time) {
		TextView textTime = (TextView) mMainView.findViewById(R.id.tv_time);
		textTime.setText(utils.timeTo24Hour(time));		
	}
	
	public void setLeftIcon(int resource, View.OnClickListener listener) {
		ImageView imageView = (ImageView)mMainView.findViewById(R.id.img_left);
		imageView.setImageResource(resource);
		imageView.setOnClickListener(listener);
	}
	
	public void setRightIcon(int resource, View.OnClickListener listener) {
		ImageView imageView = (ImageView)mMainView.findViewById(R.id.img_right);
		imageView.setImageResource(resource);
		imageView.setOnClickListener(listener);
	}
	
	/**
	 * Loads the background from a URL with centre cropping and hides the progress indicator once
	 * the load has been handed to the view.
	 */
	void adjustBackground(String url, int type) {
    	ImageDownloadView imageView = (ImageDownloadView)mMainView.findViewById(R.id.img_bg);
    	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	imageView.setImageUrl(url, type);
		mMainView.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Shows an in-memory bitmap directly, so the new avatar appears before any download.
	 */
	private void adjustBackgroundHeightOffset(Bitmap bmp) {
    	mMainView.findViewById(R.id.progress).setVisibility(View.GONE);
    	ImageDownloadView imageView = (ImageDownloadView)mMainView.findViewById(R.id.img_bg);
    	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	imageView.setImageBitmap(bmp);
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with the removal in onStop, so DataEvent calls arrive only while the fragment is
		// started.
		Common.GetSingletonsInstance().getAccount().getMe().AddListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Common.GetSingletonsInstance().getAccount().getMe().RemoveListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Draws the cached data at once, then asks for a refresh; the fresh data arrives later
		// through DataEvent.
		setInfo(Common.GetSingletonsInstance().getAccount().getMe().getData());
		Common.GetSingletonsInstance().getAccount().getMe().refresh(hashCode());
	}

	@Override
	public void DataEvent(Data data, int error, int op, String str_error, Object[] params) {
		// Other Data objects may report to this listener; only events from the account's Me object
		// trigger a redraw.
		if (data == Common.GetSingletonsInstance().getAccount().getMe())
			setInfo(Common.GetSingletonsInstance().getAccount().getMe().getData());
		
	}
}
