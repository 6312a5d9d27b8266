/*
 * Counts seconds upward on the UI thread. start resets the count to 0, shows it and posts this
 * view to run a second later. Each run adds one, updates the text, tells the listener and posts
 * again while timing is on.
 */
package me.data.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class TimerView extends TextView implements Runnable {
	public TimerView(Context context){
		super(context);
	}
	public TimerView(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	public TimerView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}
	private int mSecond=0;
	private boolean isTiming =false;
	private String prefix="";
	public void setPrefix(String _prefix){
		prefix =_prefix;
		// Null and empty prefixes both become "".
		if(TextUtils.isEmpty(prefix)){
			prefix ="";
		}
	}
	
	private TimerViewListener mListener;
	public void start(TimerViewListener l){
		// While timing, start does nothing, so the count and the listener are kept.
		if(isTiming ==false){
			mSecond=0;
			isTiming =true;
			setText(prefix+" "+String.valueOf(mSecond)+"秒");
			mListener =l;
			this.postDelayed(this, 1000);
		}
	}
	
	/**
	 * stop removes the posted tick, so a later start begins the only chain.
	 */
	public void stop(){
		removeCallbacks(this);
		isTiming =false;
		mListener = null;
	}
	
	@Override
	public void run() {
		mSecond++;
		setText(prefix+" "+String.valueOf(mSecond)+"秒");
		if(mListener !=null){
			mListener.onCurrentTimer(mSecond);
		}
		// After isTiming turns false no further tick is posted.
		if(isTiming){
			this.postDelayed(this, 1000);
		}
	}
	
	public interface TimerViewListener{
		public void  onCurrentTimer(int sec);
	}

}
