/*
 * Fetches rows from the logo list endpoint by GET, with no post body and no cache key, so nothing
 * is cached.
 */
package me.data;

import java.util.Dictionary;

public class PersonLogoList extends SingleApiList {
    protected StringBuffer getAPI(int command_id) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("/logo/list.json?&auth_token=");
        return buffer;
    }

    protected boolean usePostRequest() {
        return false;
    }

    protected void updatePostBody(Dictionary<String, Object> post_body, int command_id) {

    }
}
