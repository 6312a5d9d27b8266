/*
 * Builds the unbind request path for one site id and, on the reply, broadcasts "unbind_sns" to
 * OtherSnsList with 1 when the code is 1, or otherwise shows the error as a toast and broadcasts
 * 0.
 */
package util.misc;

import me.data.Common;
import me.data.OtherSnsList;

public class UnbindSns extends ActionBase {

	int mSite;
	
	public UnbindSns(int site) {
		mSite = site;
	}

	@Override
	public String api() {
		return "/sns/unbind.json?&auth_token=&sns_id=" + mSite;
	}

	@Override
	public void finished(Object json, int state) {
		if (JsonUtils.getInteger(json, "code", -100) == 1) {
			Common.GetSingletonsInstance().mDataFactory
					.BoardCastMessage(OtherSnsList.class, null, "unbind_sns",
							1, mSite, null);
		} else {
			CustomToast.showToast(JsonUtils.GetError(json, state), false, false);
			Common.GetSingletonsInstance().mDataFactory.BoardCastMessage(
					OtherSnsList.class, null, "unbind_sns", 0, mSite, null);
		}
	}

}
