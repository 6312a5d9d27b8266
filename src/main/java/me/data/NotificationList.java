/*
 * Lists notifications by GET. It has no cache key, so nothing is cached. Overriding messageHandler
 * bypasses ListData's login and logout handling. The "super_notification" message updates the
 * matching row in place.
 */
package me.data;

import java.util.Dictionary;

import util.misc.JsonUtils;

public class NotificationList extends SingleApiList {
    protected StringBuffer getAPI(int command_id) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("/notification/list.json?&auth_token=");
        return buffer;
    }

    protected boolean usePostRequest() {
        return false;
    }

    protected void updatePostBody(Dictionary<String, Object> post_body, int command_id) {

    }

    @Override
    public void messageHandler(String message, int param1, int param2, Object params) {
        // params[0] is the notification id; params[1] holds the new "result" when param1 is 1.
        if (message.equals("super_notification")) {
            Object[] obj = (Object[]) params;
            for (int i = 0; i < mList.length; i++) {
                // Only the first row with that id is changed; if no row matches, nothing is sent.
                if (JsonUtils.getString(mList[i], "id", "").equals((String) obj[0])) {
                    if (param1 == 1) {
                        JsonUtils.setString(mList[i], "result", JsonUtils.getString(obj[1], "result", ""));
                    }
                    Object btns = JsonUtils.getObject(mList[i], "btns");
                    for (int j = 0; j < JsonUtils.length(btns); j++) {
                        // Each button's loading flag is cleared whether or not a result was
                        // copied.
                        JsonUtils.setInteger(JsonUtils.getObject(btns, j), "is_loading", 0);

                    }
                    InvokeCallback(ERROR_SUCCESSFULL, LIST_OPERATION_CHANGE, null, null);
                    return;
                }
            }
        }
    }
}
