/*
 * Holds unread counts from the message number endpoint in data, as a JSON object of integers keyed
 * by the constants below. setNotification replaces them with a pushed object, and each getter
 * reads one key, giving 0 when the key is absent. Listeners are notified with operation 0 on each
 * replacement and on logout.
 */
package me.data;

import android.util.Log;

import util.misc.JsonUtils;
import util.network.SingleApiTaskChain;

public class MessageNumber extends SimpleData {
    public static final String NOTIFYCATION = "notification";
    public static final String MESSAGE = "message";
    public static final String COMMODITY = "commodity";
    public static final String BID = "bid";
    public static final String COMMENT = "comment";
    public static final String INVITE = "invite";
    public static final String FREIND_ACTION = "activity";
    public static final String FEED = "feed";

    @Override
    protected String getCacheFileKey() {
        return null;
    }

    @Override
    protected SingleApiTaskChain refresh_operation() {
        String api = "/notification/message_no.json?&auth_token=";

        return new SingleApiTaskChain(api);
    }

    public void setNotification(Object notification) {
        data = notification;
        Log.d("data", "message no=" + data);
        InvokeCallback(ERROR_SUCCESSFULL, 0, null, null);
    }

    /**
     * Adds seven categories and leaves out "feed". Missing keys count as 0, so
     * {"message":2,"bid":1} gives 3.
     */
    public int totalNum() {
        return JsonUtils.getInteger(data, NOTIFYCATION, 0) + JsonUtils.getInteger(data, MESSAGE, 0) +
                JsonUtils.getInteger(data, COMMODITY, 0) + JsonUtils.getInteger(data, BID, 0) +
                JsonUtils.getInteger(data, FREIND_ACTION, 0) + JsonUtils.getInteger(data, COMMENT, 0) +
                JsonUtils.getInteger(data, INVITE, 0);

    }

    public int notifinationNum() {
        return JsonUtils.getInteger(data, NOTIFYCATION, 0);
    }

    public int messsageNum() {
        return JsonUtils.getInteger(data, MESSAGE, 0);
    }

    /**
     * Reads the "commodity" count.
     */
    public int sendNum() {
        return JsonUtils.getInteger(data, COMMODITY, 0);
    }

    public int bidNum() {
        return JsonUtils.getInteger(data, BID, 0);
    }

    /**
     * Reads the "activity" count.
     */
    public int followNum() {
        return JsonUtils.getInteger(data, FREIND_ACTION, 0);
    }

    public int commentNum() {
        return JsonUtils.getInteger(data, COMMENT, 0);
    }

    public int inviteNum() {
        return JsonUtils.getInteger(data, INVITE, 0);
    }
    /**
     * Only "feed" is tested for being above zero; it is not counted in totalNum.
     */
    public boolean hasNewFeeds(){
        return JsonUtils.getInteger(data,FEED,0)>0;
    }

    @Override
    public void messageHandler(String message, int param1, int param2, Object params) {
        // Clearing data makes every getter return 0 until new counts arrive.
        if (message.equals("logout")) {
            data = null;
            InvokeCallback(ERROR_SUCCESSFULL, 0, null, null);
        }
    }

}
