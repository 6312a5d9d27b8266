/*
 * Keeps the list of social sites and whether each is bound, cached under "sns" and loaded from
 * cache in the constructor. Rows are found by "sns_id". The bind and unbind messages and the
 * bindSite and unbindSite methods set "is_bind" and save the cache. Only the messages notify
 * listeners. Overriding messageHandler bypasses ListData's login and logout handling.
 */
package me.data;

import android.util.Log;

import java.util.Dictionary;

import util.misc.JsonUtils;

public class OtherSnsList extends SingleApiList {
    public static final int SITE_QQ = 2;
    public static final int SITE_WEIBO = 3;

    public OtherSnsList() {
        LoadCache();
    }

    protected StringBuffer getAPI(int command_id) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("/sns/list.json?&auth_token=&num=30");
        return buffer;
    }

    protected boolean usePostRequest() {
        return false;
    }

    protected void updatePostBody(Dictionary<String, Object> post_body, int command_id) {

    }

    @Override
    public void messageHandler(String message, int param1, int param2, Object params) {
        Log.v("data", "call backmsg=" + message + "p1=" + param1);
        if (message.equals("unbind_sns")) {
            int site_id = param2;
            // param1 1 means the unbind succeeded, so is_bind becomes 0; with 0, the flag is set
            // back to 1.
            int res = 1 - param1;
            for (int i = 0; i < mList.length; i++) {
                if (JsonUtils.getInteger(mList[i], "sns_id", 0) == site_id) {
                    JsonUtils.setInteger(mList[i], "is_bind", res);
                    // SaveCache writes only while the status is HAVE_DATA.
                    SaveCache();
                    InvokeCallback(ERROR_SUCCESSFULL, LIST_OPERATION_CHANGE, null, null);
                    return;
                }
            }
        } else if (message.equals("bind_sns")) {
            int site_id = param2;
            for (int i = 0; i < mList.length; i++) {
                if (JsonUtils.getInteger(mList[i], "sns_id", 0) == site_id) {
                    // For a bind, param1 is the flag itself: 1 is bound, 0 is not.
                    JsonUtils.setInteger(mList[i], "is_bind", param1);
                    SaveCache();
                    InvokeCallback(ERROR_SUCCESSFULL, LIST_OPERATION_CHANGE, null, null);
                    return;
                }
            }
        }
    }

    /**
     * Any non-zero is_bind counts, unlike isBindSite, which accepts only 1.
     */
    public int bindSnsCount() {
        int count = 0;
        for (int i = 0; i < mList.length; i++) {
            if (JsonUtils.getInteger(mList[i], "is_bind", 0) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Changes the local row and saves the cache without notifying listeners; an unknown site is
     * ignored.
     */
    public void bindSite(long site_id) {
        for (int i = 0; i < mList.length; i++) {
            if (JsonUtils.getLong(mList[i], "sns_id", 0L) == site_id) {
                JsonUtils.setInteger(mList[i], "is_bind", 1);
                SaveCache();
                break;
            }
        }
    }

    public void unbindSite(long site_id) {
        for (int i = 0; i < mList.length; i++) {
            if (JsonUtils.getLong(mList[i], "sns_id", 0L) == site_id) {
                JsonUtils.setInteger(mList[i], "is_bind", 0);
                SaveCache();
                break;
            }
        }
    }

    /**
     * Only the first row for the site is checked; an unknown site reads as unbound.
     */
    public boolean isBindSite(long site_id) {
        for (int i = 0; i < mList.length; i++) {
            if (JsonUtils.getLong(mList[i], "sns_id", 0L) == site_id) {
                return JsonUtils.getInteger(mList[i], "is_bind", 0) == 1;
            }
        }
        return false;
    }

    /**
     * Returns the row object itself, so edits to it change the list.
     */
    public Object getData(long site_id) {
        for (int i = 0; i < mList.length; i++) {
            if (JsonUtils.getLong(mList[i], "sns_id", 0L) == site_id) {
                return mList[i];
            }
        }
        return null;
    }

    @Override
    protected String getCacheKey() {
        return "sns";
    }
}
