/*
 * Runs the screen shown when an alarm fires: it starts a looping sound, moves the alarm with the
 * intent's alarm_id to its next day through AlarmUtils, and shows the current time as HH:mm. The
 * sound stops after 170 seconds, on destroy, or when the background layout is dragged past its
 * bottom threshold. That drag also opens MainContainerActivity with choose=true and the same
 * alarm_id, then closes this screen. Back presses are ignored.
 */
package me.weiwei.alarm;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;

import me.app.MyApplication;
import me.data.view.VerticalScrollerLayout;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;
import me.weiwei.activity.MainContainerActivity;

import util.misc.AlarmUtils;

public class AlarmNotiActivity extends BaseActivity
{
	MediaPlayer mPlayer = null;
    private VerticalScrollerLayout mLayoutBg;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initView();
	}
	
	void playMusic()
	{
		mPlayer = MediaPlayer.create(this, R.raw.voice_001);
		// Half volume on both channels, looping until stopMusic runs.
		mPlayer.setVolume((float)0.5, (float)0.5);
		mPlayer.setLooping(true);
		mPlayer.start();
	}
	
	void stopMusic()
	{
		// The timer, the drag handler and onDestroy all call this; only the first call stops and
		// releases the player.
		if( mPlayer != null )
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	void initView()
    {
		playMusic();
		
		// A missing alarm_id extra reads as 0.
		AlarmUtils.modifyOneAlarmNextDay(getIntent().getLongExtra("alarm_id", 0));
		
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_alarm_noti);
		mLayoutBg = (VerticalScrollerLayout)findViewById(R.id.layout_bg);

		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		String timeText = dateFormat.format(date);
		TextView tvTime = (TextView)findViewById(R.id.tv_time);
		tvTime.setText(timeText);
		
		mLayoutBg.postDelayed( new Runnable(){public void run(){stopMusic();}}, 170000 );
		// The threshold is -120 dp in pixels: at density 2.0 it is -240.
		mLayoutBg.setOnBottomReachedListener( (int)(-120*MyApplication.getScreenDensity()), new VerticalScrollerLayout.OnReachedListener()
		{
			@Override
			public boolean onReached()
			{
				stopMusic();
				
				Intent intent = new Intent(AlarmNotiActivity.this,MainContainerActivity.class);
				intent.putExtra("choose", true);
				intent.putExtra("alarm_id", getIntent().getLongExtra("alarm_id", 0));
				startActivity(intent);
				finish();
				return true;
			}
		});
    }
	
	@Override
    protected void onDestroy()
	{
        super.onDestroy();
        stopMusic();
    }
	
	@Override
	public void onBackPressed()
	{
	}
}
