/*
 * Shows the other sites' accounts as a list, with OtherSnsList as its data and LinkSnsAdapter for
 * its rows, through ListDataActivity's initWith. Linking goes through Ask: a caller passes the key
 * "bind_sns" and a site id, and the activity posts the bind request. When the reply arrives, the
 * outcome and the site id are broadcast to OtherSnsList. A failed bind also shows the server's
 * error as a toast.
 */
package me.weiwei.person;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.data.Common;
import me.data.OtherSnsList;
import me.data.view.NavigationBar;
import me.weiwei.R;
import me.weiwei.activity.ListDataActivity;
import me.weiwei.adapter.LinkSnsAdapter;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

/**
 * The accounts of other sites linked to this one: a linked row unlinks when tapped, an unlinked
 * one links.
 */
public class SnsListActivity extends ListDataActivity {

    /**
     * The intent carries no extras and no new-task flag, so callers pass an Activity as the
     * context.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, SnsListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Binds the screen to OtherSnsList data, with null as the second argument and
        // LinkSnsAdapter drawing the rows.
        initWith(OtherSnsList.class, null, LinkSnsAdapter.class);
    }

    @Override
    protected void initNavigationBar() {
        // The left button is the back arrow and finishes the screen; right and center clicks are
        // ignored.
        mNavigationBar.setLeftButtonResource(R.drawable.global_nav_back_btn);
        mNavigationBar.setCenterString(R.string.linked_accounts);
        mNavigationBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
            @Override
            public void onRightButtonClick() {}

            @Override
            public void onLeftButtonClick() {
                finish();
            }

            @Override
            public void onCenterClick() {}
        });
    }

    /**
     * Long presses do nothing on this list.
     */
    @Override
    public void onItemLongClick(String key, int nRow, Object data) {}

    /** "bind_sns": links the site, and tells the list the outcome as UnbindSns does for unlinking. */
    @Override
    public Object Ask(String key, Object param) {
        // Any other key falls through to the null return.
        if ("bind_sns".equals(key)) {
            // param must be an Integer site id: another type throws ClassCastException, and null
            // throws NullPointerException on unboxing.
            final int site = (Integer) param;
            Common.GetSingletonsInstance().mMultiTaskManager.InvokePostApi("/sns/bind.json?&auth_token=&sns_id=" + site, null,
                    new HttpManagerListener() {
                        @Override
                        public void httpFinished(HttpManager queue, HttpResult httpResult, AsyncTaskTransit transit, int state) {
                            // Only code 1 counts as bound, and a missing code reads as -100. For
                            // example, {"code":1} gives 1, while {"code":0} or no code gives 0 and
                            // a toast.
                            int bound = JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1 ? 1 : 0;
                            if (bound == 0) {
                                CustomToast.showToast(JsonUtils.GetError(httpResult.mJson, state), false, false);
                            }
                            // Sent on success and failure alike, so OtherSnsList's listeners hear
                            // the outcome (1 or 0) and the site it concerns.
                            Common.GetSingletonsInstance().mDataFactory.BoardCastMessage(OtherSnsList.class, null, "bind_sns", bound, site, null);
                        }

                        @Override
                        public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}

                        @Override
                        public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}
                    }, null, 0);
        }
        // Ask returns nothing for any key; the bind outcome arrives later through the broadcast.
        return null;
    }
}
