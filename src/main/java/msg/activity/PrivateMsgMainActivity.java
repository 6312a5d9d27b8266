/*
 * Lists message sessions through ListDataActivity with MainListData and SessionAdapter, and lets a
 * long press delete the session behind a row. The title shows an in-progress text while the shared
 * message counter is above zero and the plain title otherwise. It is chosen in initNavigationBar
 * and again in DataEvent, which is only called while the activity listens between onStart and
 * onStop. launch opens the screen only when Engine.enter() succeeds, and the exits through the
 * left button or the back key call Engine.leave() to match it.
 */
package msg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.activity.ListDataActivity;

import msg.DBServer;
import msg.Engine;
import msg.adapter.SessionAdapter;
import msg.data.MainListData;
import msg.db.Main;

public class PrivateMsgMainActivity extends ListDataActivity implements DataListener {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		    initWith(MainListData.class, null, SessionAdapter.class);
		    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					// List row 0 is not a data item, so positions shift by one: position 3 maps to
					// mList[2], and position 0 gives -1 and is skipped.
					int data_position = position - 1;
					if ( data_position  >= 0 )
					{
						// The session id is found through the message with the row's id and
						// captured as final so the dialog callback can use it after this method
						// returns.
						final long session_id = DBServer.getMessage( ( (Main)mData.mList[data_position] ).id ).session_id;
						AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
						builder.setTitle( "删除会话?" );
						builder.setPositiveButton( "确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Deletion happens only on confirm; the cancel button has a null
								// listener, so it just closes the dialog.
								Engine.DeleteSesion( session_id );
							}
						});
						builder.setNegativeButton( "取消", null );
						builder.show();
					}
					// Returning true ends the press here, so the lifted finger does not also
					// open the session.
					return true;
				}
			});

	}

	@Override
	protected void initNavigationBar() {
		// With a count of 2 the in-progress title is shown; with 0 the plain title.
		if ( Common.GetSingletonsInstance().mMessageNumber.messsageNum() > 0 )
		{
			mNavigationBar.setCenterString( "收取中...");
		}
		else
		{
			mNavigationBar.setCenterString( "私信");
		}
		
		this.mNavigationBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			
			@Override
			public void onRightButtonClick() {
			}
			
			@Override
			public void onLeftButtonClick() {
				Engine.leave();
				PrivateMsgMainActivity.this.setResult( RESULT_CANCELED );
				PrivateMsgMainActivity.this.finish();
			}
			
			@Override
			public void onCenterClick() {
				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( mData != null )
		{
			// Releases the list data; the null check skips this when no data was set.
			mData.recyle();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the removal in onStop so the counter only reports to a visible activity.
		Common.GetSingletonsInstance().mMessageNumber.AddListener( this );
	}

	@Override
	protected void onStop() {
		super.onStop();
		Common.GetSingletonsInstance().mMessageNumber.RemoveListener( this );
	}
	
	public static final void launch( final Context context )
	{
		if ( Engine.enter() )
		{
			Intent intent = new Intent();
			intent.setClass( context, PrivateMsgMainActivity.class );
			context.startActivity(intent);

		}
		else
		{
			// When Engine.enter() fails, no activity is started and only the warning is issued.
			DBServer.warningDB();
		}
	}

	@Override
	public void onItemLongClick(String ui_tag, int position, Object param) {
	}

	@Override
	public void DataEvent( Data data, int error, int op, String str_error, Object[] params ) {

		// Only error code 1 (success) changes the title; every other event is ignored.
		if ( error == 1 )
		{
			if ( Common.GetSingletonsInstance().mMessageNumber.messsageNum() > 0 )
			{
				mNavigationBar.setCenterString( "收取中...");
			}
			else
			{
				mNavigationBar.setCenterString( "私信");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Unlike the left button, no result is set here; the default handling then closes the
			// activity.
			Engine.leave();
		}
		return super.onKeyDown(keyCode, event);
	}
}
