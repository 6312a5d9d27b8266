/*
 * Shared constants for storage names, preference keys and random-string modes, plus two helpers.
 * One relaunches the app's launch activity and finishes the current one. The other tests whether a
 * string holds any character that encodes to more than one byte.
 */
package me.weiwei.voip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class VoipUtil {

    /**
     * main目录
     */
    public static final String DEMO_ROOT_STORE = "voiceDemo";
    public static final String CCP_DEMO_PREFERENCE = "CCPDemo_preference";
    /**
     * sp的key,手机号码
     */
    public static final String SP_KEY_PHONE_NUMBER = "phone_number";
    /**
     *  第一次进入应用，有提示图片，判断是否显示图片
     */
    public static final String SP_KEY_INSTRUCTIONS_VIEW = "instructionsView";
    
    public static final String SP_KEY_VOICE_ISCHUNKED = "isChunked";
    public static final String SP_KEY_PUB_GROUP = "pub_group";
    public static final String SP_KEY_JOIN_GROUP = "join_group";

    /**
     * 不产生随机串
     */
    public static final int RANDOM_STRING_NONE = 0;
    /**
     * 随机字符串
     */
    public static final int RANDOM_STRING_CHAR = 1;
    /**
     * 随机数字字符串
     */
    public static final int RANDOM_STRING_NUM = 2;

    /**
     * 重启APP
     * @param context
     */

    public static void clearActivityTask(Context context){
        PackageManager pm = context.getPackageManager();//context为当前Activity上下文
        Intent i = pm.getLaunchIntentForPackage(context.getPackageName());
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing instance of the launch
        // activity in the task, if one is present.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // context must be an Activity, because it is cast to Activity for finish right after the
        // launch.
        context.startActivity(i);

        ((Activity) context).finish();
    }
    
    /**
     * 判断是否有全角字符
     */
    public static boolean hasFullSize(String str){
    	// Uses the platform default charset, UTF-8 on Android, so "ab" gives 2 bytes for 2 chars
    	// and returns false, while "a中" gives 4 bytes for 2 chars and returns true.
    	return !(str.getBytes().length == str.length());
	
    }
}
