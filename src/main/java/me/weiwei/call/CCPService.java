package me.weiwei.call;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import me.data.Common;
import me.weiwei.voip.VoiceHelper;

/**
 * The service bound to the "me.weiwei.call.ccpservice" action. CCPReceiver starts it on every
 * repeating "me.weiwei.ccp" broadcast; it registers the VoIP account that
 * MainContainerActivity.saveCCPInfo stored for the signed-in person again, so that the sign-in
 * to the call service stays alive.
 */
public class CCPService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		long personId = Common.GetSingletonsInstance().getAccount().getPersonID();
		// The keys start with the person id, so each account on the device keeps its own VoIP
		// login.
		String uname = sp.getString(personId + "uname", "");
		String passwd = sp.getString(personId + "passwd", "");
		// With nothing stored for this person there is nothing to register.
		if (!TextUtils.isEmpty(uname) && !TextUtils.isEmpty(passwd)) {
			VoiceHelper.init(getApplicationContext(), null);
			VoiceHelper.getInstance().addAccount(uname, passwd);
		}
		// stopSelf(startId) stops only if no later start has arrived. NOT_STICKY leaves the
		// restart to the next broadcast.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
