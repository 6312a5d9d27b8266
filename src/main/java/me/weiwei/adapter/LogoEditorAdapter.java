/*
 * Drives a logo-editing grid backed by a PersonLogoList: position 0 is an add button, position 1
 * toggles delete mode, and each later position shows one logo. The constructor creates the list
 * through the data factory, registers for its events and starts a refresh, and DataEvent redraws
 * once that succeeds. Tapping add opens RectangleImageActivity, and addImage then reports the
 * chosen image to the server and puts it at the head of the list. In delete mode every logo cell
 * shows a delete button that asks for confirmation, calls the delete API and removes the row.
 * After recyle, mData is null, so the adapter must not be drawn again.
 */
package me.weiwei.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Arrays;

import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.PersonLogoList;
import me.data.view.ImageDownloadView;
import me.data.view.LoadingDialog;
import me.weiwei.R;
import me.weiwei.person.RectangleImageActivity;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class LogoEditorAdapter extends BaseAdapter implements DataListener, AdapterView.OnItemClickListener
{
	/**
	 * Each entry of mData.mList is a JSON object read for a "logo" image URL and an "image_id".
	 */
	PersonLogoList mData;
	private	View mButtonAddIcon;
	private View mButtonDeleteIcon;
	/**
	 * True while delete mode is on; onItemClick flips it, and getView reads it to show or hide
	 * each cell's delete button.
	 */
	private boolean	m_bDeleteStatus;
	
	public LogoEditorAdapter()
	{
		mData = (PersonLogoList) Common.GetSingletonsInstance().mDataFactory.CreateData(PersonLogoList.class, null); 
		mData.AddListener(this);
		mData.Refresh(this.hashCode());

	}
	
	/**
	 * Unregisters before releasing, so no DataEvent reaches this adapter for released data.
	 */
	public void recyle()
	{
		mData.RemoveListener(this);
		mData.release();
		mData = null;
	}
	  
	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		// The two button views are inflated once and cached, so the same instance is returned
		// whatever convertView is.
		if(position == 0)	// 添加Logo 
		{
			if (mButtonAddIcon == null) 
			{
				mButtonAddIcon = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_edit_logo, null);
				((ImageView)(mButtonAddIcon.findViewById(R.id.view291))).setBackgroundResource(R.drawable.button_add_logo);
			}
			return mButtonAddIcon;
		}else if (position == 1) {
			// 删除Logo Or 编辑 Logo
			if (mButtonDeleteIcon == null) {
				mButtonDeleteIcon = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.button_edit_logo, null);
				ImageView delete = (ImageView) (mButtonDeleteIcon.findViewById(R.id.view106));
				ImageView	finish = (ImageView) (mButtonDeleteIcon.findViewById(R.id.view291));
				delete.setBackgroundResource(R.drawable.button_del_logo);
				finish.setBackgroundResource(R.drawable.button_done_logo);
				
			}
			return mButtonDeleteIcon;
		}
		else
		{
			// A recycled button view carries no ViewHolder tag, so it is dropped and a fresh logo
			// cell is inflated.
			if (convertView == mButtonAddIcon || convertView == mButtonDeleteIcon)	convertView = null;
			ViewHolder holder;
			// Logo rows are offset by the two buttons: position 2 shows mList[0], and position 5
			// shows mList[3].
			final Object	json = mData.mList[position-2];
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_edit_logo, null);
				holder.mLogo = (ImageDownloadView) convertView.findViewById(R.id.profile_edit_logo);
				holder.mButtonDelete = (ImageView) (convertView.findViewById(R.id.view180));
				convertView.setTag(holder);
			}else{ 
				holder = (ViewHolder)convertView.getTag(); 
			}
			if (m_bDeleteStatus) {
				holder.mButtonDelete.setVisibility(View.VISIBLE);
				// The listener is set again on each bind so that it captures this row's json
				// rather than the json of the row the view held before.
				holder.mButtonDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						final Context	context = v.getContext();
						Dialog dialog = new AlertDialog.Builder(context).setMessage("确定要删除该头像")
								.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										final String	image_id = JsonUtils.getString(json, "image_id", "");
										final LoadingDialog	alert = LoadingDialog.createLoadingDialog(context);
										alert.setLoadingText("正在删除头像...");
										alert.show();	
										String url = "/logo/delete.json?&auth_token=&image_id=" + image_id;
										Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi(url, null, new HttpManagerListener() {
											@Override
											public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
											}
											@Override
											public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state)
											{
												alert.dismiss();
												if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1)
												{
													// Removes the deleted row where it is now, as rows
													// may have moved since it was bound; the row is
													// removed only when the server answers code 1.
													mData.RemoveRow(Arrays.asList(mData.mList).indexOf(json));
													notifyDataSetChanged();
												}
												else CustomToast.showToast(JsonUtils.GetError(httpResult.mJson, state), false, false);
											}
											@Override
											public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) 
											{
											}
										}, null, 0);											
									}
								}).setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
									}
								}).create();
						dialog.show();
					}
				});
				
			} else {
				holder.mButtonDelete.setVisibility(View.GONE);
			}

			String url= JsonUtils.getString(json, "logo", null);
			holder.mLogo.setImageUrl(url, DiscreteManagerUtils.IMAGE_TYPE_LOGO);
		}
		return convertView;
	}

	@Override
	public int getCount() 
	{
		// Two fixed buttons plus one cell per logo; an empty list still gives 2.
		return mData.mList.length+2;
	}

	@Override
	public void DataEvent(Data data, int iError, int iOperation, String strError, Object[] attach)
	{
		// Only a success triggers a redraw; other results leave the grid as it is.
		if (iError == Data.ERROR_SUCCESSFULL)	notifyDataSetChanged();
	}

	void UploadLogo(Activity context)
	{
		RectangleImageActivity.launch(context, false);
	}
	
	/**
	 * data must carry "image_id" and "url"; the dialog cannot be cancelled, so it stays up until
	 * httpFinished dismisses it.
	 */
	public void addImage(Context context, final Object data)
	{
		final LoadingDialog	alert = LoadingDialog.createLoadingDialog(context);
		alert.setLoadingText("正在上传头像...");
		alert.setCancelable(false);
		alert.show();	

		String	image_id = JsonUtils.getString(data, "image_id", "");
		String url = "/logo/add.json?image_id=" + image_id + "&auth_token=";
		Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(url, new HttpManagerListener() {
			@Override
			public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {
			}
			@Override
			public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state)
			{
				alert.cancel();
				if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1)
				{
					// The new row is built locally from data and inserted at the head, so it
					// appears at position 2 without a refresh.
					Object	logoItem = JsonUtils.New(false);
					JsonUtils.setObject(logoItem, "logo", JsonUtils.getString(data, "url", ""));
					JsonUtils.setString(logoItem, "image_id", JsonUtils.getString(data, "image_id", ""));
					mData.InsertRowToHead(logoItem);
					notifyDataSetChanged();
				}
				else CustomToast.showToast(JsonUtils.GetError(httpResult.mJson, state), false, false);
			}
			@Override
			public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) 
			{
			}
		}, null, 0);	
	}
	
	/**
	 * Caches a logo cell's subviews in the view's tag, so rebinding skips findViewById.
	 */
	final class ViewHolder
	{
		ImageDownloadView mLogo;
		ImageView 		mButtonDelete;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if (position == 0)			// 添加logo
			UploadLogo((Activity)parent.getContext());
		else if(position == 1)		// 编辑
		{
			// Relies on getView having already created mButtonDeleteIcon; the click swaps which
			// image is visible and redraws so every logo cell shows or hides its delete button.
			ImageView delete = (ImageView) (mButtonDeleteIcon.findViewById(R.id.view106));
			ImageView	finish = (ImageView) (mButtonDeleteIcon.findViewById(R.id.view291));
			if (!m_bDeleteStatus) 
			{	
				delete.setVisibility(View.GONE);
				finish.setVisibility(View.VISIBLE);
				m_bDeleteStatus = true;
				notifyDataSetChanged();
			} 
			else 
			{
				finish.setVisibility(View.GONE);
				delete.setVisibility(View.VISIBLE);
				m_bDeleteStatus = false;
				notifyDataSetChanged();
			}
		}
	}
}
