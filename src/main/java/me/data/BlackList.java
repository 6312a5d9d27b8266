/*
 * Supplies SingleApiList with the fixed GET endpoint for the black list, leaving auth_token empty
 * and ignoring command_id and the post body.
 */
package me.data;

import java.util.Dictionary;

public class BlackList extends SingleApiList {

	public BlackList() {
		super();
	}
	
	@Override
	protected void updatePostBody(Dictionary<String, Object> post_body,
			int command_id) {
	}

	@Override
	protected StringBuffer getAPI(int command_id) {
		StringBuffer api = new StringBuffer();
		api.append("/person/black_list.json?&auth_token=");
		return api;
	}

	@Override
	protected boolean usePostRequest() {
		return false;
	}

}
