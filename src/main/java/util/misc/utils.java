/*
 * Static helpers shared across the app. They cover lenient conversion of strings and boxed values
 * to numbers, URL query encoding and decoding, formatting and parsing of timestamps and birthdays,
 * age and star-sign calculation, great-circle distance, alarm scheduling and cancelling through
 * AlarmManager, and a bit-shuffling integer encoder. The timestamp formatters take seconds and
 * multiply by 1000, while the birthday and age helpers work in milliseconds. The "today"
 * boundaries come from server-corrected time read from Calibrator. Both alarm helpers use the same
 * broadcast action.
 */
package util.misc;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import me.app.MyApplication;

public class utils {
    /**
     * Earth radius in metres, used by getDistance.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    /**
     * Five minutes, expressed in seconds.
     */
    public static final long MESSAGE_INTERVAL_5_MINUTE = 300;
    /**
     * Counter behind generateUniqueID. It starts at 0, but 0 is never handed out.
     */
    private static int mUniqueID = 0;
	/**
	 * Indexed by calcConstellation: index 0 begins on 21 March and each later entry follows in
	 * calendar order.
	 */
	final static String CONSTELLATION[] = {"白羊座","金牛座","双子座","巨蟹座","狮子座","处女座","天秤座","天蝎座","射手座","摩羯座","水瓶座","双鱼座"};
	public static final SimpleDateFormat mFullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final SimpleDateFormat mHourMinuteFormat = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat mDayDateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
	/**
	 * Entry x is the bit position that bit x of the input moves to in intEncode.
	 */
	static int []mapbit = {5, 2, 4, 1, 29, 3, 28, 0, 13, 7, 11, 6, 8, 12, 9, 10, 15, 14, 23, 16, 21, 25, 24, 18, 20, 17, 27, 22, 26, 19, 30, 31};
	
    /**
     * Splits on '&' and then on '='. Pairs without exactly one '=' (such as "flag" or "a=b=c") are
     * dropped, and for a repeated key the last value wins. Only null input gives null; "" gives an
     * empty map.
     */
    public static HashMap<String, String> DecodeUrl(String url) {
        if(url != null) {
            String[] parts = url.split("&");
            
            if(parts != null && parts.length > 0) {
            	HashMap<String, String> result = new HashMap<String, String>();
            	
                for(String part : parts) {
                    String[] keyandvalue = part.split("=");
                    
                    if(keyandvalue != null && keyandvalue.length == 2) {
                    	result.put(URLDecoder.decode(keyandvalue[0]), URLDecoder.decode(keyandvalue[1]));
                    }
                }
                
                return result;
            }
        }
        
        return null;
    }

    /**
     * After trimming, accepts an optional leading '-' or '+'. Any other non-digit makes the whole
     * result 0: " 42 " gives 42, "4a" gives 0, and both "" and "-" give 0.
     */
    public static final int String2Integer(String str) {
        int value, index;
        
        if(str == null) return 0;
        
        str = str.trim();
        index = 0;
        value = 0;
        boolean minus = false;

        if((str.length() > 0) && str.charAt(0) == '-') {
        	index++;
        	minus = true;
        }
        
        // Tests character 0 again, so in "-+5" the '+' is reached inside the loop and the result
        // is 0.
        if((str.length() > 0) && str.charAt(0) == '+') {
        	index++;
        }

        for(; index < str.length(); index++) {
            char w = str.charAt(index);
            
            if((w < '0') || (w > '9')) {
                return 0;
            }
                
            value = value * 10 + w - '0';
        }

        if(minus)
        	value = -value;
        
        return value;
    }
    
    /**
     * Same rules as String2Integer, but it accumulates in a long.
     */
    public static final long String2Long(String str) {
        long value;
        int index;
        
        if(str == null) return 0;

        str = str.trim();
        index = 0;
        value = 0;
        boolean minus = false;

        if((str.length() > 0) && str.charAt(0) == '-') {
        	index++;
        	minus = true;
        }
        
        if((str.length() > 0) && str.charAt(0) == '+') {
        	index++;
        }

        for(; index < str.length(); index++) {
            char w = str.charAt(index);
            
            if((w < '0') || (w > '9')) {
                return 0;
            }
                
            value = (value * 10) + (w - '0');
        }

        if(minus)
        	value = -value;
        
        return value;
    }

    /**
     * Reads integer digits up to '.', then fraction digits weighted 0.1, 0.01 and so on. No '+'
     * sign or exponent is accepted. Example: "-3.25" gives 3, then 0.2 + 0.05, then -3.25. "3."
     * gives 3.0 and ".5" gives 0.5.
     */
    public static final double String2Double(String str) {
        double value;
        int index;
        
        if(str == null) return 0.0;

        str = str.trim();
        value = 0.0d;
        index = 0;
        boolean minus = false;

        if((str.length() > 0) && str.charAt(0) == '-') {
        	index++;
        	minus = true;
        }
        
        while(index < str.length()) {
            char w = str.charAt(index);

            if((w >= '0') && (w <= '9')) {
                value = (value * 10) + (w - '0');
                index++;
            } else if(w == '.') {
            	index++;
                break;
            } else {
                return 0d;
            }
        }

        double point = 0.1;
        
        while(index < str.length()) {
            char w = str.charAt(index);
            
            if((w >= '0') && (w <= '9')) {
                value += point * (w - '0');
                point *= 0.1;
                index++;
            } else {
                return 0d;
            }
        }

        if(minus)
        	value = -value;
        
        return value;
    }
    
    /**
     * A Long is narrowed by a cast, which keeps its low 32 bits. Boolean true gives 1, and any
     * other type, such as Double, gives 0.
     */
    public static final int parseInteger(Object value) {
        if(value == null)
            return 0;
            
        if(value instanceof String) {
            return String2Integer((String)value);
        }

        if(value instanceof Integer) {
            return ((Integer)value).intValue();
        }

        if(value instanceof Long) {
            return (int)((Long)value).longValue();
        }
        
        if(value instanceof Boolean) {
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }

        return 0;
    }
    
    /**
     * Unlike parseInteger, a Boolean falls through to 0 here.
     */
    public static final long parseLong(Object value) {
        if(value == null) {
            return 0;
        }
        
        if(value instanceof String) {
            return String2Long((String)value);
        }

        if(value instanceof Integer) {
            return ((Integer)value).intValue();
        }

        if(value instanceof Long) {
            return ((Long)value).longValue();
        }

        return 0L;
    }

    /**
     * Skips 0: the first call returns 1, then 2, 3 and so on.
     */
    public static int generateUniqueID() {
        if (mUniqueID == 0)
            mUniqueID++;

        return mUniqueID++;
    }

    /**
     * Encodes as UTF-8, then rewrites to percent-encoding in RFC 3986 style: '*' becomes %2A, '+'
     * (an encoded space) becomes %20, and %7E goes back to '~'. Example: "a b*~" gives
     * "a%20b%2A~".
     */
    public static String URLEncode(String url) {
        if(url == null)
            return "";

        String content = null;
        try {
            content = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }

        StringBuffer buf = new StringBuffer(content.length());

        for (int i = 0; i < content.length(); i++) {
            char focus = content.charAt(i);

            if (focus == '*') {
                buf.append("%2A");
            } else if (focus == '+') {
                buf.append("%20");
            } else if (focus == '%'
                    && (i + 1) < content.length()
                    && content.charAt(i + 1) == '7'
                    && content.charAt(i + 2) == 'E') {
                buf.append('~');
                i += 2;
            } else {
                buf.append(focus);
            }
        }
        
        return buf.toString();
    }

    /**
     * Ignores null and swallows any Throwable thrown by close.
     */
    public static void SafeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                // no-op
            }
        }
    }

	/**
	 * Input is in seconds and is formatted in the device's default time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String convertTimestamp2String(long timeStamp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日HH:mm");
		return dateFormat.format(new Date(timeStamp * 1000));
	}

	@SuppressLint("SimpleDateFormat")
	public static String time2StringMD(long timeStamp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
		return dateFormat.format(new Date(timeStamp * 1000));
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String time2StringYMD(long timeStamp) {
		String ret = "";
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
			ret = dateFormat.format(timeStamp * 1000);
		} catch(Exception e) {}
		return ret;
	}
	
	public static long string2TimeYMD(String date) {
		long ret = 0;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
			ret = dateFormat.parse(date).getTime();
		} catch(ParseException e) {}
		return ret;
	}
	
	/**
	 * time is seconds since midnight. Example: 3725 gives hour 1 and minute 2, so "01:02". Hours
	 * are not wrapped at 24.
	 */
	public static String timeTo24Hour(long time) {
		int hour = (int)(time / 3600);
		int minu = (int)(time % 3600 / 60);
		
		String strHour = "" + hour;
		String strMinu = "" + minu;
		
		if (hour < 10)
			strHour = "0" + hour;
		if (minu < 10)
			strMinu = "0" + minu;
		return strHour + ":" + strMinu;
	}

	/**
	 * Buckets a timestamp in seconds. Anything up to the start of this year gets the full date,
	 * anything before the day before yesterday gets month and day, and the last two days get the
	 * "前天" or "昨天" prefix with hour:minute. Today shows hour:minute only.
	 */
	public static String tiem2MessageStr(long time) {
		long l = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
		// The day boundaries come from server-corrected midnight, while the year start comes from
		// the device clock.
		long today = getToday();
		long yesterday = today - DateUtils.DAY_IN_MILLIS;
		long theDayBeforeYesterday = yesterday - DateUtils.DAY_IN_MILLIS;
		long firstDayInCurrYear = getCurrentYearFirst();
		long cur = time * 1000;
		if (cur <= firstDayInCurrYear)
			return mFullDateFormat.format(new Date(cur));
		else if (cur < theDayBeforeYesterday)
			return mDayDateFormat.format(new Date(cur));
		else if (cur < yesterday)
			return "前天 " + mHourMinuteFormat.format(new Date(cur));
		else if (cur < today)
			return "昨天 " + mHourMinuteFormat.format(new Date(cur));

		return mHourMinuteFormat.format(new Date(cur));
	}

	/**
	 * Subtracts the current hours, minutes and seconds from server time. The result is local
	 * midnight plus whatever milliseconds are left over from the current second.
	 */
	public static long getToday() {
		long time = Calibrator.currentServerMsTime();
		Date date = new Date(time);
		return time - (date.getHours() * 3600 + date.getMinutes()
				* 60 + date.getSeconds()) * 1000;
	}

	/**
	 * second counts seconds after midnight. If that moment today has already passed, the alarm
	 * goes off tomorrow: asking for 28800 (08:00) at 09:00 schedules 08:00 the next day. Request
	 * code 0 with FLAG_UPDATE_CURRENT means each call replaces the previous pending alarm.
	 */
	public static void setNotificationAlarm(long second) {
		long time = getToday();
		time += 1000 * second;

		if (time < Calibrator.currentServerMsTime())
			time += DateUtils.DAY_IN_MILLIS;

		Intent intent = new Intent();
		intent.setAction("me.weiwei.alarm");
		intent.putExtra("play", true);
		PendingIntent sender = PendingIntent.getBroadcast(
				MyApplication.mInstance, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) MyApplication.mInstance
				.getSystemService(Context.ALARM_SERVICE);
		// Shifts the server-based time by Calibrator.mTimeLag before passing it to AlarmManager,
		// whose RTC clock is the device's own.
		alarm.set(AlarmManager.RTC_WAKEUP, (long) (time - Calibrator.mTimeLag), sender);
	}
	
	/**
	 * Moves the current time back by getYearPlus days. On any day but the first, that is
	 * day-of-year minus one days, which lands on 1 January at the current time of day.
	 */
	private static long getCurrentYearFirst() {
		int yearPlus = getYearPlus();
		GregorianCalendar currentDate = new GregorianCalendar(); 
		currentDate.add(GregorianCalendar.DATE, yearPlus);
		return currentDate.getTimeInMillis();
	}
	
	/**
	 * On day 1, rolling DAY_OF_YEAR back by one wraps to the last day of the year, so maxYear is
	 * that year's day count.
	 */
	private static int getYearPlus(){
		Calendar cd = Calendar.getInstance();
		int yearOfNumber = cd.get(Calendar.DAY_OF_YEAR);
		cd.roll(Calendar.DAY_OF_YEAR, -1);
		int maxYear = cd.get(Calendar.DAY_OF_YEAR);
		if(yearOfNumber == 1) {
			return -maxYear;
		} else {
			return 1-yearOfNumber;
		}
	}

	/**
	 * Returns 0 for unparseable or null input. Otherwise it returns milliseconds for local
	 * midnight of that date.
	 */
	public static long birthdayToTimestamp(String str) {
		long l = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
		Date d = null;
		try {
			d = sdf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			return l;
		} catch (Exception e) {
			return l;
		}
		l = d.getTime();
		return l;
	}

	@SuppressWarnings("deprecation")
	public static String timestampToBirthday(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
		
		return sdf.format(new Date(time));
	}
	
	@SuppressWarnings("deprecation")
	public static int calcAge(String birthday) {
		// An unparseable birthday gives timestamp 0, so the age is counted from 1970. A year is
		// taken off while this year's birthday is still ahead.
		Date birth = new Date(birthdayToTimestamp(birthday));
		Date today = new Date(System.currentTimeMillis());
		// The key month*100+day orders dates within a year, with months zero-based. Example: born
		// 20 Dec 1990 and today 5 Mar 2024 gives 124-90 = 34; the key 205 is below 1119, so the
		// age is 33.
		return today.getYear() - birth.getYear() - (today.getMonth() * 100 + today.getDate() < birth.getMonth() * 100 + birth.getDate() ? 1 : 0);
	}
	
	@SuppressWarnings("deprecation")
	public static int calcAge(long birthday) {
		Date birth = new Date(birthday);
		Date today = new Date(System.currentTimeMillis());
		return today.getYear() - birth.getYear() - (today.getMonth() * 100 + today.getDate() < birth.getMonth() * 100 + birth.getDate() ? 1 : 0);
	}
	
	@SuppressWarnings("deprecation")
	public static String calcConstellation(long birth) {
		Date date = new Date(birth);
		int index = 0;
		// getMonth is zero-based, hence the +1. The ranges below don't overlap, so at most one
		// line sets the index. Example: 15 January matches "month == 1 && day <= 19", giving index
		// 9.
		int month = date.getMonth() + 1;
		int day = date.getDate();

		if (month == 3 && day >= 21) index = 0;
		if (month == 4 && day <= 19) index = 0;
		if (month == 4 && day >= 20) index = 1;
		if (month == 5 && day <= 20) index = 1;
		if (month == 5 && day >= 21) index = 2;
		if (month == 6 && day <= 21) index = 2;
		if (month == 6 && day >= 22) index = 3;
		if (month == 7 && day <= 22) index = 3;
		if (month == 7 && day >= 23) index = 4;
		if (month == 8 && day <= 22) index = 4;
		if (month == 8 && day >= 23) index = 5;
		if (month == 9 && day <= 22) index = 5;
		if (month == 9 && day >= 23) index = 6;
		if (month == 10 && day <= 23) index = 6;
		if (month == 10 && day >= 24) index = 7;
		if (month == 11 && day <= 22) index = 7;
		if (month == 11 && day >= 23) index = 8;
		if (month == 12 && day <= 21) index = 8;
		if (month == 12 && day >= 22) index = 9;
		if (month == 1 && day <= 19) index = 9;
		if (month == 1 && day >= 20) index = 10;
		if (month == 2 && day <= 18) index = 10;
		if (month == 2 && day >= 19) index = 11;
		if (month == 3 && day <= 20) index = 11;
		return CONSTELLATION[index];
	}
	
	public static double getDistance(double longitude1, double latitude1, double longitude2, double latitude2) {
		// Haversine great-circle distance on a sphere of EARTH_RADIUS, returned in metres.
		double Lat1 = rad(latitude1); // 纬度
		double Lat2 = rad(latitude2);
		double a = Lat1 - Lat2;// 两点纬度之差
		double b = rad(longitude1) - rad(longitude2); // 经度之差
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(Lat1) * Math.cos(Lat2)
				* Math.pow(Math.sin(b / 2), 2)));// 计算两点距离的公式
		s = s * EARTH_RADIUS;// 弧长乘地球半径（半径为米）
		s = Math.round(s * 10000) / 10000;
		return s;
	}
	
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	public static void cancelAllAlarm(Context context) {
		// Each alarm is set with its id as request code; the ids are in "alarm_list" (AlarmUtils).
		Object list = JsonUtils.Parse(MyApplication.mFileManager.ReadStringFormFile("alarm_list"));
		for (int i = 0; i < JsonUtils.length(list); i++) {
			Intent intent = new Intent();
			intent.setAction("me.weiwei.alarm");
			// Intent matching ignores extras, so this intent still matches the scheduled one by
			// action and request code, whatever the value of "play".
			intent.putExtra("play", false);
			PendingIntent sender = PendingIntent.getBroadcast(context,
					(int) JsonUtils.getLong(JsonUtils.getObject(list, i), "id", 0L), intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarm = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(sender);
		}
	}

	// 按 mapbit 打乱各位得到编码后的 id
	public static int intEncode(int id) {
		int r = 0;
		// Sets bit 30 before shuffling, and only bits 0 to 30 are moved, so the sign bit of id
		// never reaches the result. Example: id 0 yields only bit mapbit[30] set.
		id = id | 0x40000000;
		
		for(int x = 0; x < 31; x++) {
			int v = (id >> x) & 1;
			r |= v << mapbit[x];
		}
		
		return r;
	}
}
