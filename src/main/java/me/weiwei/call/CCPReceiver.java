/*
 * On any broadcast it receives, starts the "me.weiwei.call.ccpservice" service, limited to this
 * app's own package.
 */
package me.weiwei.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CCPReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		ctx.startService(new Intent("me.weiwei.call.ccpservice").setPackage(ctx.getPackageName()));
	}

}
