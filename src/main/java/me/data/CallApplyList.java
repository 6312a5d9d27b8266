/*
 * Loads the notifications of one group with a GET request and updates a loaded entry in place when
 * a super_notification message reports on it.
 */
package me.data;

import java.util.Dictionary;

import util.misc.JsonUtils;

public class CallApplyList extends SingleApiList {
    /**
     * Appended to the query as is, without URL encoding; a null group yields group=null.
     */
    String mGroup = null;

    public CallApplyList(String group) {
        super();
        this.mGroup = group;
    }

    @Override
    protected void updatePostBody(Dictionary<String, Object> post_body, int command_id) {

    }

    @Override
    protected StringBuffer getAPI(int command_id) {
        StringBuffer api = new StringBuffer("/notification/list.json?&auth_token=");
        api.append("&group=").append(this.mGroup);
        return api;
    }

    @Override
    protected boolean usePostRequest() {
        return false;
    }

    /**
     * For super_notification, o is an array whose first element is the entry id and whose second
     * is the result JSON. Only the first entry with that id is changed, and listeners are told
     * only if one was found.
     */
    @Override
    public void messageHandler(String mask, int param1, int param2, Object o) {
        if (mask.equals("super_notification")) {
            Object[] data = (Object[]) o;
            boolean found = false;

            for (int i = 0; i < mList.length; ++i) {
                if (JsonUtils.getString(mList[i], "id", "").equals((String)data[0])) {
                    found = true;
                    // A param1 of 1 applies the result; any other value only clears the loading
                    // flags below. Example: a result of 30 sets countdown to 30, so the entry
                    // turns active, gets the agreed-call text and takes its click action.
                    if (param1 == 1) {
                        JsonUtils.setLong(mList[i], "countdown", JsonUtils.getLong(data[1], "result", 0));

                        // A zero countdown instead copies the result field of data[1] into the
                        // entry as a string.
                        if (JsonUtils.getLong(mList[i], "countdown", 0) == 0) {
                            JsonUtils.setString(mList[i], "result", JsonUtils.getString(data[1], "result", ""));
                        } else {
                            JsonUtils.setInteger(mList[i], "active", 1);
                            JsonUtils.setString(mList[i], "temp_content", "你已同意通话");
                            setCellClickAction(mList[i]);
                        }
                    }

                    // Loading flags on all buttons are cleared whether or not a result was
                    // applied.
                    Object buttons = JsonUtils.getObject(mList[i], "btns");
                    for (int j = 0; j < JsonUtils.length(buttons); ++j) {
                        Object button = JsonUtils.getObject(buttons, j);
                        JsonUtils.setInteger(button, "is_loading", 0);
                    }
                    break;
                }
            }

            if (found) {
                InvokeCallback(ERROR_SUCCESSFULL, LIST_OPERATION_CHANGE, null, null);
            }
        }
    }

    /**
     * Copies active_imgbtn.action to the entry's top-level action, or an empty string if it is
     * absent.
     */
    void setCellClickAction(Object json) {
        Object obj = JsonUtils.getObject(json, "active_imgbtn");
        String action = JsonUtils.getString(obj, "action", "");
        JsonUtils.setString(json, "action", action);
    }
}
