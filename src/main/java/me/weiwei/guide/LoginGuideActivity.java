/*
 * Opens the main screen at once when the account is already signed in. Otherwise it waits for the
 * button. The button calls /app/active.json under the anonymous account. A reply with code 1 and a
 * token makes the main account sign in as that person and token, and the own Person then starts to
 * refresh with this screen as its listener. DataEvent opens the main screen or shows the error.
 * mLoading and mMe are shared between the request callback and DataEvent, and onDestroy detaches
 * the listener if the screen closes first.
 */
package me.weiwei.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.Person;
import me.data.UserAccount;
import me.data.view.LoadingDialog;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;
import me.weiwei.activity.MainContainerActivity;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

/**
 * The entry screen. A signed-in account goes straight on to the main screen; otherwise its button
 * signs in with the device's identity (the anonymous sign-in of APIManager), which the main
 * account then takes, and the main screen opens once the own profile is loaded.
 */
public class LoginGuideActivity extends BaseActivity implements View.OnClickListener, DataListener {
    private LoadingDialog mLoading;
    private Person mMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips setContentView, since the screen is already finishing.
        if (Common.GetSingletonsInstance().getAccount().IsLogin()) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    private void openMain() {
        // Finishing keeps Back from coming back to this screen.
        startActivity(new Intent(this, MainContainerActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        // Each tap shows a new dialog and sends a new request.
        mLoading = LoadingDialog.createLoadingDialog(this);
        mLoading.show();
        final UserAccount device = Common.GetSingletonsInstance().GetAnonymousAccount();
        // Activating the device asks APIManager for the device's identity first.
        Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApiForAccount("/app/active.json?&auth_token=",
                new HttpManagerListener() {
                    @Override
                    public void httpFinished(HttpManager queue, HttpResult result, AsyncTaskTransit transit, int state) {
                        // A reply without a code reads as -100 and counts as a failure.
                        int code = JsonUtils.getInteger(result.mJson, "code", -100);
                        // Success also needs the anonymous account to have received a token, since
                        // that token is what the main account takes.
                        if (code != 1 || device.getAuthToken() == null) {
                            mLoading.cancel();
                            CustomToast.showToast(JsonUtils.GetError(result.mJson, code), false, false);
                            return;
                        }
                        UserAccount main = Common.GetSingletonsInstance().getAccount();
                        main.loginAs(main, device.getPersonID(), device.getAuthToken());
                        mMe = main.getMe();
                        // The listener is added before the refresh starts, so the refresh's report
                        // reaches DataEvent.
                        mMe.AddListener(LoginGuideActivity.this);
                        mMe.refresh(LoginGuideActivity.this.hashCode());
                    }

                    @Override
                    public void httpUploadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}

                    @Override
                    public void httpDownloadProgress(int current_pos, int total_size, AsyncTaskTransit transit) {}
                }, null, 0, device);
    }

    /** The own profile has loaded: the main screen takes over. */
    @Override
    public void DataEvent(Data data, int error, int op, String str_error, Object[] params) {
        // Only the first event is handled; the listener comes off before success or failure is
        // decided.
        mMe.RemoveListener(this);
        mLoading.cancel();
        if (error == Data.ERROR_SUCCESSFULL) {
            openMain();
        } else {
            // After a failure the button can be tapped again to retry.
            CustomToast.showToast(str_error, false, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mMe stays null when the screen opened already signed in or the request failed.
        if (mMe != null) {
            mMe.RemoveListener(this);
        }
    }
}
