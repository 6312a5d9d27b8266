// Stand-in for the push service's SDK (an outside push service): initialize gives this install a
// client id and hands it to the app's push receiver, as the service does once it is connected;
// deliver hands the receiver a message's payload, as the service does when a push arrives.
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class MessageManager {
    /** "action" extra of the broadcast that carries a message's payload */
    public static final int GET_MSG_DATA = 10001;
    /** "action" extra of the broadcast that carries the client id */
    public static final int GET_CLIENTID = 10002;

    private static final MessageManager sInstance = new MessageManager();

    public static MessageManager getInstance() {
        return sInstance;
    }

    /** The broadcast action that the app's push receiver listens to. */
    public static String getAction(Context context) {
        return "com.igexin.sdk.action." + context.getPackageName();
    }

    public void initialize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        String clientId = prefs.getString("clientid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", clientId).commit();
        }
        Intent intent = new Intent(getAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", GET_CLIENTID);
        intent.putExtra("clientid", clientId);
        context.sendBroadcast(intent);
    }

    /** A push message arrives for this install: its payload goes to the app's push receiver. */
    public void deliver(Context context, byte[] payload) {
        Intent intent = new Intent(getAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", GET_MSG_DATA);
        intent.putExtra("payload", payload);
        context.sendBroadcast(intent);
    }
}
