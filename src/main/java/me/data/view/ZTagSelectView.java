/*
 * Overlay for picking an alarm type. The constructor inflates the layout, wires the clicks and
 * focus, and refreshes an AlarmTypeList, whose events fill the ZTagPanelView with tags. show and
 * dismiss add and remove the view in the container. Tapping a tag, or creating a new type through
 * a GET request, passes the item to OnSelectListener. The toggle button and the input's focus
 * switch between the tag panel and the keyboard. destroy clears the panel and detaches from and
 * releases the data.
 */
package me.data.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.app.AppUtil;
import me.data.AlarmTypeList;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.ListData;
import me.weiwei.R;

import util.misc.AsyncTaskTransit;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class ZTagSelectView implements android.view.View.OnClickListener,android.view.View.OnFocusChangeListener, ZTagPanelView.OnItemClickListener ,DataListener{
	private RelativeLayout mContainer;
	private View mView;
	public ZTagSelectView(RelativeLayout container){
		mContainer = container;
		LayoutInflater inflater = LayoutInflater.from(this.mContainer.getContext());
		mView = inflater.inflate(R.layout.layout_ztag, null);
		// Taps on the background go to the root view and close the overlay; children with their
		// own listeners handle their own taps.
		mView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		init();
	}
	
	private EditText mInputView;
	private ZTagPanelView mTagPannel;
	private View mPannelLayout;

	public void setOnSelectListener(OnSelectListener l){
		mListener =l;
	}
	
	private void init(){
		mView.findViewById(R.id.input_pad_msg).setOnClickListener(this);
		mView.findViewById(R.id.input_send).setOnClickListener(this);
		mInputView = (EditText) mView.findViewById(R.id.input_bg);
		mInputView.setOnFocusChangeListener(this);
		mTagPannel = (ZTagPanelView) mView.findViewById(R.id.listview);
		mPannelLayout= mView.findViewById(R.id.view443);
		mTagPannel.setOnItemClickListener(this);
		// Data is created through the shared factory; this view registers for its events before
		// refreshing.
		mData = (AlarmTypeList) Common.GetSingletonsInstance().mDataFactory.CreateData(AlarmTypeList.class, null);
		mData.AddListener(this);
		mData.Refresh(this.hashCode());
		// Loading stays visible until the first DataEvent arrives.
		mView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Toggle: a visible panel gives way to the keyboard, and otherwise the keyboard is hidden
		// and the panel shown.
		if(v.getId() == R.id.input_pad_msg){
			if(mPannelLayout.getVisibility() ==View.VISIBLE){
				mPannelLayout.setVisibility(View.GONE);
				mInputView.requestFocus();
				AppUtil.showInputMethod(mView.getContext(), mInputView);
			}else{
				mInputView.clearFocus();
				AppUtil.hideInputMethod(mView.getContext(), mInputView);
				mPannelLayout.setVisibility(View.VISIBLE);
			}
		}else if(v.getId() ==R.id.input_send){
			try {
				final String tag = mInputView.getText().toString();
				// Empty input sends nothing; the title is URL-encoded as UTF-8 before it goes into
				// the query.
				if(!TextUtils.isEmpty(tag))
				Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi("/alarm/createAlarmType.json?&auth_token=&title="+URLEncoder.encode(tag,"UTF-8"), new HttpManagerListener() {
					public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}
					public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit,int state) {
						// A failed create adds and picks nothing; the typed title stays for another try.
						if (JsonUtils.getInteger(httpResult.mJson, "code", -100) != 1)
							return;
						Object result = JsonUtils.getObject(httpResult.mJson,"result");
						// The title is set on the result from the typed text before the result is
						// added.
						JsonUtils.setString(result, "title", tag);
						// Placed at the head, the new type becomes the first tag in the rebuilt
						// panel.
						mData.InsertRowToHead(result);
						// The callback is invoked with result 1, which DataEvent takes as a signal to
						// rebuild the tag panel.
						mData.InvokeCallback(Data.ERROR_SUCCESSFULL, ListData.LIST_OPERATION_CHANGE, null, null);
						mInputView.setText("");
						mInputView.clearFocus();
						// The new type is also selected at once, as if its tag had been tapped.
						onItemClick(result);
					}
					public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}
				}, null, 0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	private AlarmTypeList mData;
	
	/**
	 * Undoes the panel's contents and the data registration made in init; the view stays in the
	 * container unless dismiss is called.
	 */
	public void destroy(){
		if(mTagPannel!=null)
			mTagPannel.dealloc();
		
		if(mData != null){
			mData.RemoveListener(this);
			mData.release();
		}
	}
	private boolean mIsShowing =false;
	public void show(){
		// Adds the view only once, so calling show repeatedly does not stack copies.
		if(mContainer.indexOfChild(mView)< 0){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			mView.setLayoutParams(params);
			mContainer.addView(mView);
			if(mPannelLayout.getVisibility() ==View.VISIBLE){
				AppUtil.hideInputMethod(mView.getContext(), mInputView);
				mPannelLayout.requestFocus();
			}
			mIsShowing = true;
		}
	}
	public void dismiss(){
		// Removing a view that is not attached changes nothing; the flag is cleared either way.
		mContainer.removeView(mView);
		mIsShowing = false;
	}
	public boolean isShowing(){
		return mIsShowing;
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus on the input hides the panel and shows the keyboard; losing focus restores the
		// panel and moves focus to it.
		if(v.getId()== R.id.input_bg){
			if(hasFocus){
				mPannelLayout.setVisibility(View.GONE);
				AppUtil.showInputMethod(mView.getContext(), mInputView);
			}else{
				AppUtil.hideInputMethod(mView.getContext(), mInputView);
				mPannelLayout.setVisibility(View.VISIBLE);
				mPannelLayout.requestFocus();
			}
		}
	}
	
	public interface OnSelectListener{
		public void onSelected(Object alarm_type);
	}
	private OnSelectListener mListener;
	@Override
	public void onItemClick(Object item) {
		if(mListener !=null){
			mListener.onSelected(item);
		}
	}
	@Override
	public void DataEvent(Data data, int error, int op, String message,Object[] values) {
		// Any data event hides the loading view. Only result 1 rebuilds the tags.
		mView.findViewById(R.id.loading).setVisibility(View.GONE);
		if(error == Data.ERROR_SUCCESSFULL){
			mTagPannel.setTagList(mData.mList);
		}
	}

}
