/*
 * Renders a countdown to a target time. setTime stores the target in seconds, registers the view
 * through Calibrator and draws once at once. secondPass then takes the server time in milliseconds
 * and shows prefix + days, hours, minutes and seconds + suffix, or a timeout text once the target
 * is reached. With needStyle, the unit characters are drawn 5 pixels smaller than the text.
 */
package me.data.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import util.misc.Calibrator;
import util.misc.TimerListener;

public class TimeTextView extends TextView implements TimerListener {

	/**
	 * Target time in seconds, compared with serverTime/1000.
	 */
	long m_lTime;
	private boolean mCheckSecond = false; // true时超过1天的时间不显示秒
	boolean needStyle =false;
	CharSequence mTimeOutTips =null;

	public TimeTextView(Context context) {
		super(context);
	}

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTime(long time) {
		Calibrator.CheckAndListened(this);
		m_lTime = time;
		// Draws at once so the text is correct before the next tick arrives.
		secondPass(Calibrator.currentServerMsTime());
	}
	
	public void setCheckSecond(boolean flag){
		mCheckSecond =flag;
	}
	public void setNeedStyle(){
		needStyle =true;
	}

	public void setTimeOutTips(CharSequence tips){
		mTimeOutTips= tips;
	}
	@Override
	public void secondPass(long serverTime) {
		// Milliseconds are truncated to seconds; a target equal to the current second counts as
		// reached.
		if (serverTime/1000 < m_lTime) {
			long countDownSecond = m_lTime - serverTime/1000;
			// Over 100 days (8,640,000 s) remaining only logs a stack trace; the text is still
			// set.
			if(countDownSecond>60*60*24*100){
				try {
					throw new RuntimeException("m_lTime="+m_lTime +" --- serverTime"+serverTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String text = this.prefix+TimeToString(countDownSecond)+this.suffix;
			if(needStyle){
				Spannable word  = new SpannableString(text);
				// Only the first occurrence of each unit is styled, and a match at index 0 is
				// skipped, so a unit character inside the prefix is matched before the time's own.
				int start_index = text.indexOf("小时");
				int end_index =start_index+2;
				if(start_index >0){
					word.setSpan(new AbsoluteSizeSpan((int) getTextSize() - 5), start_index, end_index,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				start_index = text.indexOf("分");
				end_index =start_index+1;
				if(start_index >0){
					word.setSpan(new AbsoluteSizeSpan((int) getTextSize() - 5), start_index, end_index,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				start_index= text.indexOf("秒");
				end_index= Math.min(text.length(), start_index+1);
				if(start_index>0){
					word.setSpan(new AbsoluteSizeSpan((int) getTextSize() - 5), start_index, end_index,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				start_index = text.indexOf("天");
				end_index = start_index+1;
				if(start_index>0){
					word.setSpan(new AbsoluteSizeSpan((int) getTextSize() - 5), start_index, end_index,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				setText(word);
			}else{
				setText(text);
			}
		} else{
			if(mTimeOutTips ==null){
				setText("已到呼叫时间");
			}else{
				setText(mTimeOutTips);
			}
		}
	}

	/**
	 * Example: 90061 s gives 1 day, 1 hour, 1 minute, 1 second, so "1天1小时1分1秒"; with mCheckSecond
	 * set the seconds are dropped, giving "1天1小时1分". Zero hours or minutes are left out, but
	 * seconds always show, so 3600 gives "1小时0秒".
	 */
	protected String TimeToString(long countDownSecond) {
		long day = countDownSecond/(60*60*24);
		countDownSecond =countDownSecond%(24*60*60);
		long hour = countDownSecond/(60*60);
		countDownSecond = countDownSecond%(60*60);
		long minute=countDownSecond/60;
		long second =countDownSecond % 60;
		String time="";
		if (day>0 && mCheckSecond) {
			time += (day==0?"":((String.valueOf(day)+"天")));
			time += (hour==0?"":(String.valueOf(hour)+"小时"));
			time += (minute==0?"":(String.valueOf(minute)+"分"));
		}else{
			time += (day==0?"":((String.valueOf(day)+"天")));
			time += (hour==0?"":(String.valueOf(hour)+"小时"));
			time += (minute==0?"":(String.valueOf(minute)+"分"));
			time += (second==0?"0秒":(String.valueOf(second)+"秒"));
		}
		return time;
	}

	private String prefix="";
	private String suffix ="";
	public void SetPrefix(String str){
		prefix = str;
	}
	public void SetSuffix(String subfix){
		suffix = subfix;
	}
}
