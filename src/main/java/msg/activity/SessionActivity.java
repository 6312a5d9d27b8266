/*
 * Shows one message session as a list and lets the user send text, voice notes, a greeting, photos
 * and a location into it through Engine.replyMessage, each tagged with the session id and the
 * owner id from the launching intent. The static launch methods call Engine.enter and then either
 * open a known session or run a three-task chain that creates a session for chosen persons, asks
 * the server to start it and passes the new id on. The list comes from a TalkingListData keyed by
 * the session id. DataEvent swaps that data when the session id changes and scrolls the list after
 * loads. Voice notes are recorded while the record button is held, with a background thread
 * polling the recorder's amplitude to animate an indicator, and photos come back from the camera
 * or album as activity results.
 */
package msg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.DataTransit;
import me.data.ListData;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.activity.ListDataActivity;

import msg.AudioUtils;
import msg.DBServer;
import msg.Engine;
import msg.adapter.MessageAdapter;
import msg.data.TalkingListData;
import msg.db.Message;
import msg.db.Person;
import msg.task.DBChangingSessionTask;
import msg.task.DBCreateSessionTask;
import msg.view.ChatBottom;

import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.APITask;
import util.task.TaskItem;
import util.task.TaskItemListener;
import util.task.TaskQueue;

public class SessionActivity extends ListDataActivity implements DataListener
{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell
	 * album, camera, paint and location results apart.
	 */
	private static final int RECTANGLE_IMAGE_FROM_ALBUM = 9000;
	private static final int RECTANGLE_IMAGE_FROM_CAMERA = 9001;
	private static final int REQUEST_CODE_PAINT = 9002;
	private static final int REQUEST_CODE_LOCATION = 9003;
	private ChatBottom chatFooter;
	private PopupWindow mPopupView;
	/**
	 * Intent extra keys written by the first launch method and read back through getIntent
	 * whenever a message is sent or the title is set.
	 */
	private static final String SESSION_KEY = "session_id";
	private static final String OWNER_KEY = "owner_id";

	/**
	 * Reads the raw id from the intent (0 when absent) and passes it through Engine.getSessionID
	 * on every call instead of caching it; DataEvent compares this live result with the new id in
	 * a session-change event.
	 */
	private long getSessionID()
	{
		long session_id = this.getIntent().getLongExtra(SESSION_KEY, 0);
		return Engine.getSessionID(session_id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_message_session);
		this.init(this.getIntent());
		this.mNavigationBar = new NavigationBar(this, this.findViewById(R.id.navi_bar));
		this.initNavigationBar();
		// The session id reaches TalkingListData through the transit's m_lArg0, which DataEvent
		// later reads back from the data to recognise the old session.
		DataTransit transit = new DataTransit();
		transit.m_lArg0 = this.getSessionID();
		this.initWith(TalkingListData.class, transit, MessageAdapter.class);
		this.mListView.setDivider(null);
		// imgRecord must be found before the footer is wired, since the record button's touch
		// handler shows and hides it through startRecord and stopRecord.
		this.imgRecord = (ImageView) this.findViewById(R.id.img_record_anim);
		this.initChatFooter();
	}

	/**
	 * mRecorder is non-null only between a successful start and stopRecord, and the amplitude
	 * thread keeps looping while it stays set.
	 */
	MediaRecorder		mRecorder;
	boolean				mRecording	= false;
	ImageView			imgRecord;
	/**
	 * Path of the latest recording, set by startRecord before the recorder starts and read by
	 * audioCheck and the voice send.
	 */
	String				mAudioPath	= null;

	/**
	 * One indicator drawable per amplitude band, indexed by getAudioAmplitudeRes.
	 */
	static final int[]	AMP_LEVEL	= {
											R.drawable.record_anim1,
											R.drawable.record_anim2,
											R.drawable.record_anim3,
											R.drawable.record_anim4,
											R.drawable.record_anim5 };

	/**
	 * Maps a getMaxAmplitude reading to one of five bands with upper bounds 3000, 6000, 10000 and
	 * 14000; e.g. 7500 fails the first two tests, passes amp < 10000 and gives index 2, the third
	 * drawable. Anything at or above 14000 lands in the last band.
	 */
	int getAudioAmplitudeRes(int amp)
	{
		int index = 0;
		if (amp < 3000)
		{
			index = 0;
		} else if (amp < 6000)
		{
			index = 1;
		} else if (amp < 10000)
		{
			index = 2;
		} else if (amp < 14000)
		{
			index = 3;
		} else
		{
			index = 4;
		}

		return AMP_LEVEL[index];
	}

	private void init(Intent intent)
	{
		// A null intent skips Engine.enter entirely.
		if (intent != null)
		{
			// Engine.enter is paired with Engine.leave in onDestroy, as the one in launch is with
			// the back key or the navigation back button; a failed enter only shows the database
			// warning.
			if (!Engine.enter())
			{
				DBServer.warningDB();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The listener is attached only between onResume and onPause, so DataEvent scrolling
		// happens only while this screen is in front.
		this.mData.AddListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		this.mData.RemoveListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Engine.leave();
	}

	/**
	 * The file name is the current time in milliseconds with an .amr suffix, and mAudioPath keeps
	 * it for audioCheck and sending. Errors from prepare or start are logged and release and drop
	 * mRecorder, so nothing is stopped later and the missing recording counts as too short.
	 * startRecord, stopRecord and the amplitude thread take turns on this activity's lock.
	 */
	synchronized void startRecord()
	{
		this.imgRecord.setVisibility(View.VISIBLE);
		String path = AudioUtils.getAudioDir();
		path += File.separator + System.currentTimeMillis() + ".amr";
		this.mAudioPath = path;
		this.mRecorder = new MediaRecorder();
		// MediaRecorder needs this order: audio source, then output format, then encoder and
		// output file, all before prepare and start.
		this.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		this.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		this.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		this.mRecorder.setOutputFile(path);

		try
		{
			this.mRecorder.prepare();
			this.mRecorder.start();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
			Log.d("audio", "illegal state");
			this.mRecorder.release();
			this.mRecorder = null;
		} catch (IOException e)
		{
			e.printStackTrace();
			Log.d("audio", "io" + e.getMessage());
			this.mRecorder.release();
			this.mRecorder = null;
		}
		// polls the amplitude while recording to animate the record indicator
		Runnable r = new Runnable() {
			@Override
			public void run()
			{
				// The unlocked loop test is a cheap exit; the re-check under the lock keeps
				// stopRecord from releasing the recorder between the test and getMaxAmplitude.
				while (SessionActivity.this.mRecorder != null)
				{
					final int amp;
					synchronized (SessionActivity.this)
					{
						if (SessionActivity.this.mRecorder == null)
						{
							break;
						}
						// getMaxAmplitude returns the peak since its previous call, so each poll
						// reflects only the audio since the last one.
						amp = SessionActivity.this.mRecorder.getMaxAmplitude();
					}
					// The drawable is changed through post because this runs on a background
					// thread and views may only be touched on the UI thread.
					SessionActivity.this.imgRecord.post(new Runnable() {
						@Override
						public void run()
						{
							SessionActivity.this.imgRecord.setImageResource(SessionActivity.this.getAudioAmplitudeRes(amp));
						}
					});
					try
					{
						// Polling every 100 ms gives about ten indicator updates a second; an
						// interruption is only logged and the loop goes on.
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Setting mRecorder to null is also what stops the amplitude thread. A stop that fails (a
	 * press too short to record anything) leaves a recording that audioCheck finds too short.
	 */
	synchronized void stopRecord()
	{
		// The indicator is hidden even when the recorder never started, so it also goes away after
		// a failed start.
		this.imgRecord.setVisibility(View.GONE);
		if (this.mRecorder != null)
		{
			try
			{
				this.mRecorder.stop();
			} catch (RuntimeException e)
			{
				e.printStackTrace();
			}
			// release runs whether or not stop threw, so the native recorder is freed in both
			// cases.
			this.mRecorder.release();
			this.mRecorder = null;
		}
	}

	boolean audioCheck()
	{
		boolean rsl = false;
		// A length of 0 means no usable audio: the toast says the recording was too short and the
		// caller sends nothing.
		if (AudioUtils.getAudioLength(this.mAudioPath) == 0)
		{
			CustomToast.showToast("录音时间过短", false, false);
		} else
		{
			rsl = true;
		}
		return rsl;
	}

	@Override
	public void DataEvent(Data data, int error, int op, String str_error, Object[] params)
	{
		// Events from any other Data object are ignored.
		if (data == this.mData)
		{
			if (op == TalkingListData.SESSION_ID_CHANGED)
			{
				// params holds the old and new session ids as Long values.
				long old_id = (Long) params[0];
				long new_id = (Long) params[1];
				// The data is rebuilt only when this screen's session now maps to the new id and
				// the list still holds the old one, so a repeated event does nothing. E.g. with
				// transit id 5, an event (5, 9) and getSessionID() returning 9, the old data is
				// released and a TalkingListData for 9 takes its place.
				if (this.getSessionID() == new_id)
				{
					if (this.mData.getTransit().m_lArg0 == old_id)
					{
						this.mData.release();
						// The listener moves from the released data to the new one so events from
						// the replaced list stop reaching this screen.
						this.mData.RemoveListener(this);
						DataTransit transit = new DataTransit();
						transit.m_lArg0 = new_id;
						this.mData = (ListData) Common.GetSingletonsInstance().mDataFactory.CreateData(TalkingListData.class, transit);
						this.setAdapterClass(MessageAdapter.class);
						this.mData.AddListener(this);
					}
				}
			} else if (op == 2)
			{
				// Counts the items in result.list of the last get-more response and puts the row
				// at that position 20 pixels below the list's top, e.g. 15 items select position
				// 15.
				Object json = JsonUtils.getObject(((ListData) data).mGetMoreJson, "result");
				json = JsonUtils.getObject(json, "list");
				int count = JsonUtils.length(json);
				this.mListView.setSelectionFromTop(count, 20);
			} else if (op == 1 || op == 4)
			{
				// Selecting the position equal to the list length scrolls to the bottom of the
				// list.
				this.mListView.setSelection(this.mData.mList.length);
			}
		}
	}

	@Override
	protected void initNavigationBar()
	{
		this.mNavigationBar.setLeftButtonResource(R.drawable.global_nav_back_btn);
		// An owner id of 0 or less, including a missing extra, gives the generic title; otherwise
		// the stored person's name is used, falling back to the name extra when it is null.
		long owner_id = getIntent().getLongExtra(OWNER_KEY, 0);
		if (owner_id <= 0)
		{
			this.mNavigationBar.setCenterString("私信");
		} else
		{
			Person person = DBServer.getPerson(owner_id);
			String name = person.name;
			if (name == null)
			{
				name = this.getIntent().getStringExtra("name");
			}
			this.mNavigationBar.setCenterString(name);
		}
		this.mNavigationBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {

			@Override
			public void onRightButtonClick()
			{

			}

			@Override
			public void onLeftButtonClick()
			{
				Engine.leave();
				SessionActivity.this.setResult(RESULT_CANCELED);
				SessionActivity.this.finish();
			}

			@Override
			public void onCenterClick()
			{

			}
		});
	}

	/**
	 * Opens a known session; when Engine.enter fails only the database warning is shown and
	 * nothing is launched.
	 */
	public static final void launch(Context context, long session_id, long owner_id, String name)
	{
		if (Engine.enter())
		{
			Intent intent = new Intent();
			intent.putExtra(SESSION_KEY, session_id);
			intent.putExtra(OWNER_KEY, owner_id);
			intent.putExtra("name", name);
			intent.setClass(context, SessionActivity.class);
			context.startActivity(intent);
		} else
		{
			DBServer.warningDB();
		}
	}

	/**
	 * Starts a session with the given person JSON objects; the list must not be empty because the
	 * first entry's person_id becomes the owner id. Three tasks run through a TaskQueue and share
	 * one listener that tells them apart by identity.
	 */
	public static final void launch(final Context context, final ArrayList<Object> persons)
	{
		if (Engine.enter())
		{
			TaskQueue chain = new TaskQueue();
			final DBCreateSessionTask task1 = new DBCreateSessionTask();
			final APITask task2 = new APITask(Common.GetSingletonsInstance().mMultiTaskManager, null);
			final DBChangingSessionTask task3 = new DBChangingSessionTask();
			StringBuffer buffer = new StringBuffer();
			String name = "";
			// ids joins every person_id and then the current account's id with the URL-encoded
			// comma %2c, e.g. persons 11 and 12 with account 30 give 11%2c12%2c30; the title gets
			// each name followed by a space.
			for (Object p : persons)
			{
				buffer.append(JsonUtils.getLong(p, "person_id", 0));
				buffer.append("%2c");
				name += JsonUtils.getString(p, "name", "") + " ";
			}
			buffer.append(Common.GetSingletonsInstance().getAccount().getPersonID());
			final String ids = buffer.toString();
			final long owner_id = JsonUtils.getLong(persons.get(0), "person_id", 0);
			final String names = name;
			final TaskItemListener listener = new TaskItemListener() {

				@Override
				public void TaskWillStart(TaskItem command)
				{
					if (command == task1)
					{

					} else if (command == task2)
					{
						// The URL is built just before task2 starts, from the ids computed above.
						task2.mUrl = "/message/start_session.json?&auth_token=&user_id_list=" + ids;
					} else if (command == task3)
					{

					}

				}

				@Override
				public void TaskDidFinished(TaskItem command)
				{
					if (command == task1)
					{
						// Only a last error of 1 opens the new session and passes its id to task3;
						// the enter taken at the top of launch is left here whatever the result.
						if (command.getLastError() == 1)
						{
							SessionActivity.launch(context, task1.getSessionID(), owner_id, names);
							task3.session_id = task1.getSessionID();
						}
						Engine.leave();
					} else if (command == task2)
					{
						// The server's result.sessionId, or 0 when absent, becomes task3's new id,
						// so task3 holds both the id from task1 and the server's.
						task3.new_session_id = JsonUtils.getLong(JsonUtils.getObject(task2.mJson, "result"), "sessionId", 0);
					} else if (command == task3)
					{

					}
				}
			};
			task1.persons = persons;
			task1.mListener = listener;
			task2.mListener = listener;
			task3.mListener = listener;
			// The third argument given for task2 and task3 is the id under which the task before
			// it was queued.
			chain.AddTask(1, task1);
			chain.AddTask(2, task2, 1);
			chain.AddTask(3, task3, 2);
			chain.start(null);
		} else
		{
			DBServer.warningDB();
		}
	}

	private void initChatFooter()
	{
		this.chatFooter = (ChatBottom) this.findViewById(R.id.input);
		this.chatFooter.getRecordButton().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Pressing the record button starts recording and releasing it stops it; the voice
				// note is sent as type 7 only if audioCheck passes. A cancelled press stops it
				// without sending.
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// 点击录音
					SessionActivity.this.chatFooter.switchRecordStatus();
					SessionActivity.this.startRecord();
					break;
				case MotionEvent.ACTION_UP:
					// 放开录音
					SessionActivity.this.chatFooter.switchRecordStatus();
					SessionActivity.this.stopRecord();
					if (SessionActivity.this.audioCheck())
					{
						// The voice note is sent by its file path.
						Engine.replyMessage(SessionActivity.this.getSessionID(), SessionActivity.this.getIntent().getLongExtra(OWNER_KEY, 0), Message.TYPE_VOICE, SessionActivity.this.mAudioPath);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					SessionActivity.this.chatFooter.switchRecordStatus();
					SessionActivity.this.stopRecord();
					break;
				default:
					break;
				}
				return true;
			}

		});
		this.chatFooter.setOnClickSendButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Text is trimmed and each run of line breaks collapsed to one, so three breaks
				// between two words become a single break; blank input sends nothing and leaves
				// the editor as it is.
				String content = SessionActivity.this.chatFooter.getEditViewContent().trim().replaceAll("\\n+", "\n");
				if (!TextUtils.isEmpty(content))
				{
					Engine.replyMessage(SessionActivity.this.getSessionID(), SessionActivity.this.getIntent().getLongExtra(OWNER_KEY, 0), Message.TYPE_TEXT, content);
					// The editor is cleared only after a send.
					SessionActivity.this.chatFooter.clear();
				}
			}
		});
		this.chatFooter.setOnClickSendOtherButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The popup is built on first use and kept in mPopupView, so later clicks reuse
				// the same window and listeners.
				if (SessionActivity.this.mPopupView == null)
				{
					View view = SessionActivity.this.getLayoutInflater().inflate(R.layout.window_send_pad, null);
					View.OnClickListener listener = new View.OnClickListener() {

						@Override
						public void onClick(View arg0)
						{
							// The greeting is sent with no content, and the popup closes after it.
							Engine.replyMessage(SessionActivity.this.getSessionID(), SessionActivity.this.getIntent().getLongExtra(OWNER_KEY, 0), Message.TYPE_HI, null);
							SessionActivity.this.mPopupView.dismiss();
						}
					};
					View viewHi = view.findViewById(R.id.send_hi);
					viewHi.setOnClickListener(listener);
					View.OnClickListener listener_photo = new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							SessionActivity.this.showUploadPhotoOptions();
							SessionActivity.this.mPopupView.dismiss();
						}
					};
					View viewPhoto = view.findViewById(R.id.send_image);
					viewPhoto.setOnClickListener(listener_photo);
					View.OnClickListener listener_paint = new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
						}
					};
					View viewPaint = view.findViewById(R.id.send_paint);
					viewPaint.setOnClickListener(listener_paint);
					View.OnClickListener listener_loc = new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(SessionActivity.this, PositionActivity.class);
							startActivityForResult(intent, REQUEST_CODE_LOCATION);
							SessionActivity.this.mPopupView.dismiss();
						}

					};

					View viewLoc = view.findViewById(R.id.send_location);
					viewLoc.setOnClickListener(listener_loc);
					View.OnClickListener listener_address = new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							SessionActivity.this.mPopupView.dismiss();
							SessionActivity.this.sendFormatAddress();
						}

					};

					View viewAddr = view.findViewById(R.id.send_address);
					viewAddr.setOnClickListener(listener_address);
					SessionActivity.this.mPopupView = new PopupWindow(SessionActivity.this);
					SessionActivity.this.mPopupView.setContentView(view);
					SessionActivity.this.mPopupView.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// A background drawable together with focusable lets touches outside the popup
					// and the back key close it.
					SessionActivity.this.mPopupView.setBackgroundDrawable(new BitmapDrawable());
					SessionActivity.this.mPopupView.setFocusable(true);
				}
				// Clicking the button again while the popup is up closes it instead of reopening
				// it.
				if (SessionActivity.this.mPopupView != null && SessionActivity.this.mPopupView.isShowing()) {
					SessionActivity.this.mPopupView.dismiss();
				} else {
					Drawable d = SessionActivity.this.getResources().getDrawable(R.drawable.msg_shortdetail_act_loc);
					View parent = (View) v.getParent();
					// The vertical offset lifts the popup above the footer: minus the row's height
					// and minus 0.8 of the icon's height, e.g. a 100 px row and a 50 px icon give
					// -140 px.
					SessionActivity.this.mPopupView.showAsDropDown(parent, 0, (int) (-0.8 * d.getIntrinsicHeight() - parent.getHeight()));
				}
			}
		});
		this.chatFooter.initChatEditText(500);
	}

	public void sendFormatAddress()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == RECTANGLE_IMAGE_FROM_ALBUM)
			{
				if (data != null)
				{
					String selectedPhotoPath = null;
					Uri imageUri = data.getData();
					selectedPhotoPath = this.getFilePathFromUri(imageUri);
					this.pickedWithFilePath(selectedPhotoPath);
				}
			} else if (requestCode == RECTANGLE_IMAGE_FROM_CAMERA)
			{
				Uri imageUri = null;
				if (data != null)
				{
					imageUri = data.getData();
				}
				if (imageUri == null)
				{
					// Camera apps given EXTRA_OUTPUT often return no data, so the file URI saved
					// before launching the camera is used instead.
					imageUri = mCaptureImageOutputFileUri;
				}
				String selectedPhotoPath = this.getFilePathFromUri(imageUri);
				this.pickedWithFilePath(selectedPhotoPath);
			} else if (requestCode == REQUEST_CODE_PAINT)
			{
			} else if (requestCode == REQUEST_CODE_LOCATION)
			{
				// Missing coordinates default to 0; the pair is sent as encoded JSON text with lat
				// and lng fields.
				double lat = data.getDoubleExtra("lat", 0);
				double lng = data.getDoubleExtra("lng", 0);
				Object obj = JsonUtils.New(false);
				JsonUtils.setDouble(obj, "lat", lat);
				JsonUtils.setDouble(obj, "lng", lng);
				Engine.replyMessage(this.getSessionID(), this.getIntent().getLongExtra(OWNER_KEY, 0), Message.TYPE_GPS, JsonUtils.Encode(obj));
			}
		}
	}

	/**
	 * Static so the output URI outlives this activity instance if it is recreated while the camera
	 * is open, as long as the process lives; each camera launch overwrites it.
	 */
	static Uri	mCaptureImageOutputFileUri;

	private final void showUploadPhotoOptions()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.app_name);
		String[] items = new String[] { "拍照", "选择手机中的照片" };
		// Item 0 takes a photo with the camera; any other item picks from the album.
		alertDialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == 0)
				{
					SessionActivity.this.doPickCameraPhoto();
				} else
				{
					SessionActivity.this.doPickAlbumPhoto();
				}
			}
		}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		}).show();
	}

	private void doPickAlbumPhoto()
	{
		try
		{
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Exceptions from starting the picker, such as no app handling image content, are only
			// logged.
			this.startActivityForResult(intent, RECTANGLE_IMAGE_FROM_ALBUM);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void doPickCameraPhoto()
	{
		File outputFile = getOutputMediaFile();
		// No file to take the photo into (storage missing or full): the camera is not opened.
		if (outputFile == null)
		{
			return;
		}
		// The URI is saved before the camera starts because onActivityResult falls back to it.
		mCaptureImageOutputFileUri = Uri.fromFile(outputFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureImageOutputFileUri);
		this.startActivityForResult(intent, RECTANGLE_IMAGE_FROM_CAMERA);
	}

	@SuppressLint("SimpleDateFormat")
	private static File getOutputMediaFile()
	{
		File mediaFile = null;
		// The folder under the public pictures directory is created on demand; if it is missing
		// and can't be made, null is returned.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "me.maiquan");
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
		{
			mediaFile = null;
		} else
		{
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// The name has one-second resolution, so two shots in the same second share a name;
			// createNewFile then returns false without an exception and the existing path is
			// returned.
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
			try
			{
				mediaFile.createNewFile();
			} catch (final Exception e)
			{
				e.printStackTrace();
				// A create that throws returns null as well, so the camera is not opened.
				mediaFile = null;
			}

		}
		return mediaFile;
	}

	protected String getFilePathFromUri(Uri uri)
	{
		// Returns null for a null URI, for any scheme other than file or content, or when the
		// content row has no DATA value; pickedWithFilePath then sends nothing.
		String filePath = null;
		if (uri != null)
		{
			String scheme = uri.getScheme();
			if ("file".equalsIgnoreCase(scheme))
			{
				filePath = uri.getPath();
			} else if ("content".equalsIgnoreCase(scheme))
			{
				filePath = null;
				String[] filePathColumn =
				{ MediaStore.Images.Media.DATA };
				Cursor cursor = null;
				try
				{
					// managedQuery is used before Honeycomb and the content resolver from then on;
					// in both cases the cursor is closed in finally.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					{
						cursor = this.managedQuery(uri, filePathColumn, null, null, null);
					} else
					{
						cursor = this.getContentResolver().query(uri, filePathColumn, null, null, null);
					}
					if (cursor != null)
					{
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);
					}
				} finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		}

		return filePath;
	}

	protected void pickedWithFilePath(String filePath)
	{
		// A null path, from a URI that couldn't be resolved, sends no image.
		if (filePath != null)
		{
			Engine.replyMessage(this.getSessionID(), this.getIntent().getLongExtra(OWNER_KEY, 0), Message.TYPE_IMAGE, filePath);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key calls Engine.leave; every key event still goes on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Engine.leave();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(String type, int position, Object param)
	{
		// param is the clicked row's message id; a message no longer in the database is ignored.
		long msg_id = (Long) param;
		Message msg = DBServer.getMessage(msg_id);
		if (msg != null)
		{
			if (msg.type == Message.TYPE_IMAGE)
			{

				Object arr = JsonUtils.New(true);
				JsonUtils.add(msg.content, arr);
			}
		}
	}

	@Override
	public void onItemLongClick(String type, int position, Object param)
	{
		// Only clicks with a null type are handled.
		if (type == null)
		{
			final long message_id = (Long) param;
			Message msg = DBServer.getMessage(message_id);
			// Type 5 messages, and entries whose message is gone, have no long-press menu.
			if (msg == null || msg.type == Message.TYPE_NOTIFICATION)
			{
				return;
			}
			// A negative id that Engine.IsConnection reports false for gets a delete or resend
			// menu; resend also invalidates the adapter so the rows are redrawn.
			if (message_id < 0 && !Engine.IsConnection(message_id))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("麦圈换物");
				String[] items = new String[] { "删除这条私信", "重发" };
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0)
						{
							Engine.DeleteMessage(message_id);
						} else
						{
							Engine.retryMessage(message_id);
							SessionActivity.this.mAdapter.notifyDataSetInvalidated();
						}
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			} else if (msg.type == Message.TYPE_TEXT)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("麦圈换物");
				String[] items = new String[] { "删除这条私信", "复制" };
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0)
						{
							Engine.DeleteMessage(message_id);
						}
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			} else
			{
				// All other message types get a single delete confirmation.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("删除这条私信？");
				builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						Engine.DeleteMessage(message_id);
					}
				});
				builder.setNegativeButton(R.string.cancle, null);
				builder.show();
			}
		}
	}
}
