package util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.data.Common;
import me.data.Data;

/**
 * Receive Network State Change, notify the account of the new state
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active_network_info = connectivityManager.getActiveNetworkInfo();

        try {
            // Any exception in the callback is swallowed so the receiver never crashes on a
            // broadcast.
            if (active_network_info != null && active_network_info.isAvailable()) {
                // 10002 is sent when a network is available and 10001 when none is.
                Common.GetSingletonsInstance().getAccount().InvokeCallback(Data.ERROR_SUCCESSFULL, 10002, null, null);
            } else {
                Common.GetSingletonsInstance().getAccount().InvokeCallback(Data.ERROR_SUCCESSFULL, 10001, null, null);
            }
        } catch (Exception e) {
        }
    }
}
