/*
 * Friend list on top of SingleApiList: it requests the friend-list endpoint with num=30 over GET,
 * adds nothing to the post body and caches under "friend_list".
 */
package me.data;

import java.util.Dictionary;

// 好友列表
public class FriendList extends SingleApiList {

    @Override
    protected StringBuffer getAPI(int command_id) {
        StringBuffer sb = new StringBuffer();
        sb.append("/person/friendList.json?&auth_token=&num=30");
        return sb;
    }

    @Override
    protected void updatePostBody(Dictionary<String, Object> post_body, int command_id) {
    }

    @Override
    protected String getCacheKey() {
        return "friend_list";
    }

    @Override
    protected boolean usePostRequest() {
        return false;
    }

}
