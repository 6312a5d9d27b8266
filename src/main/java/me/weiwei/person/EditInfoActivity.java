/*
 * Profile form with two modes, chosen by the boolean "has_sign" extra. Without the extra it is a
 * required registration step: back is blocked, the signature field is hidden, and it posts to
 * reg_step2 and then opens SetAlarmActivity. With the extra it is an edit screen, prefilled from
 * the account's own Person data, that posts to update. Avatar, gender and birthday are picked
 * through dialogs and kept in fields. check() validates them in a fixed order before either
 * submit. On success the cached "source" bitmap is uploaded under the image id returned by the
 * earlier avatar upload.
 */
package me.weiwei.person;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Hashtable;

import me.app.Constants;
import me.app.MyApplication;
import me.data.Common;
import me.data.Person;
import me.data.UserAccount;
import me.data.view.LoadingDialog;
import me.data.view.RoundIconView;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;
import me.weiwei.alarm.SetAlarmActivity;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.DiscreteManagerUtils;
import util.misc.ImageUploadDialog;
import util.misc.JsonUtils;
import util.misc.utils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class EditInfoActivity extends BaseActivity implements ImageUploadDialog.UploadImageListener {
    /**
     * Gender codes sent to the server are index + 1, so "男" is 1 and "女" is 2. A code of 0 means
     * unset and leaves the button text empty.
     */
    static String[] GENDER = { "男", "女" };
    Button mBtnBack;
    RoundIconView mImgAvatar;
    EditText mEditNickname;
    Button mBtnGender;
    EditText mEditSign;
    int mGender;
    /**
     * Birthday string, set by chooseBirthday or, in edit mode, by utils.timestampToBirthday. It is
     * later parsed by utils.birthdayToTimestamp and utils.calcAge. It stays null until set, and
     * check() rejects null.
     */
    private String mBirthday = null;

    /**
     * Id returned by ImageUploadDialog.onUsePicture for the pending avatar upload; reset to 0 when
     * that upload finishes or is cancelled.
     */
    private int imageTaskId = 0;
    /**
     * Server image id of the uploaded avatar, from onImageUploaded. Registration requires it;
     * update only sends it when it is non-empty.
     */
    private String mLogoImageId = null;

    /**
     * Opens without the "has_sign" extra, so the screen runs in registration mode.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, EditInfoActivity.class);
        context.startActivity(intent);
    }

    /**
     * hasSign true opens edit mode; false behaves like launch(Context).
     */
    public static void launch(Context context, boolean hasSign) {
        Intent intent = new Intent(context, EditInfoActivity.class);
        intent.putExtra("has_sign", hasSign);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    void initView() {
        setContentView(R.layout.activity_edit_info);
        mImgAvatar = (RoundIconView) findViewById(R.id.img_avatar);
        mImgAvatar.setPlaceholder(R.drawable.camera);
        mImgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAvatar();
            }
        });
        mEditNickname = (EditText) findViewById(R.id.tv_nickname);
        mBtnGender = (Button) findViewById(R.id.btn_gender);
        mEditSign = (EditText) findViewById(R.id.tv_signature);
        mBtnBack = (Button) findViewById(R.id.btn_back);

        // Prefills from the logged-in user's Person data; missing keys fall back to "" or 0.
        Object data = Common.GetSingletonsInstance().getAccount().getMe().getData();
        mEditNickname.setText(JsonUtils.getString(data, "name", ""));
        mGender = JsonUtils.getInteger(data, "gender", 0);
        // Only 1 or 2 map into GENDER. A code of 0 keeps the button empty, so check() treats
        // gender as unset.
        if (mGender > 0) {
            mBtnGender.setText(GENDER[mGender - 1]);
        }
        // Registration mode hides back and signature and leaves avatar and birthday empty, so the
        // user must pick both.
        if (!getIntent().getBooleanExtra("has_sign", false)) {
            mBtnBack.setVisibility(View.GONE);
            mEditSign.setVisibility(View.GONE);
        } else {
            mImgAvatar.setImageUrl(JsonUtils.getString(data, "logo", ""), DiscreteManagerUtils.IMAGE_TYPE_LOGO);
            mEditSign.setText(JsonUtils.getString(data, "sig", ""));
            // The server value is in seconds. Multiplying by 1000L widens to long before the
            // product, so 946684800 becomes 946684800000 ms without int overflow.
            mBirthday = utils.timestampToBirthday(JsonUtils.getInteger(data, "birthday", 0) * 1000L);
        }
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        mBtnGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditInfoActivity.this).setTitle("选择性别")
                        .setItems(GENDER, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dialog index 0 or 1 becomes gender code 1 or 2.
                                mGender = which + 1;
                                mBtnGender.setText(GENDER[which]);
                            }
                        }).show();
            }
        });
        findViewById(R.id.btn_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseBirthday();
            }
        });
    }

    void chooseBirthday() {
        final DatePicker dp = new DatePicker(this);
        // Starts at 1 January 2000; DatePicker months are zero-based, so 0 is January.
        dp.init(2000, 0, 1, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(dp);
        alert.setTitle(R.string.birthday);
        alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus commits any value typed into the picker's fields before it is
                // read.
                dp.clearFocus();
                // Month is shifted back to one-based: picking 5 March 1999 gives getMonth() 2 and
                // the string "1999年3月5日".
                mBirthday = dp.getYear() + "年" + (dp.getMonth() + 1) + "月" + dp.getDayOfMonth() + "日";
                ((Button) findViewById(R.id.btn_birthday)).setText(mBirthday);
            }
        }).show();
    }

    /**
     * Registration submit. It runs only after check() passes, which in this mode has already
     * required an avatar id, name, gender and birthday.
     */
    void register() {
        if (check()) {
            String api = "/person/reg_step2.json?&auth_token=";
            Hashtable<String, Object> postBody = new Hashtable<String, Object>();
            postBody.put("name", mEditNickname.getText().toString());
            postBody.put("gender", "" + mGender);
            postBody.put("logo", mLogoImageId);
            // The birthday string is turned into milliseconds and divided by 1000 to send seconds,
            // the same unit initView reads back.
            postBody.put("birthday", "" + utils.birthdayToTimestamp(mBirthday) / 1000L);
            Person person = Common.GetSingletonsInstance().getAccount().getMe();
            Object data = person.getData();
            // Name and gender are written to the local Person before the request, so they stay
            // changed even if the server rejects the submit.
            JsonUtils.setString(data, "name", mEditNickname.getText().toString());
            JsonUtils.setInteger(data, "gender", mGender);
            person.setData(data);
            if (getIntent().getBooleanExtra("has_sign", false)) {
                postBody.put("sig", "" + mEditSign.getText().toString());
            }
            // Dialog shown while the request runs; both branches of httpFinished cancel it first.
            final LoadingDialog loading = LoadingDialog.createLoadingDialog(EditInfoActivity.this);
            loading.setLoadingText("正在提交...");
            loading.show();
            Common.GetSingletonsInstance().mMultiTaskManager
                    .InvokePostApi(api, postBody, new HttpManagerListener() {
                        @Override
                        public void httpUploadProgress(int current_pos, int total_size,
                                AsyncTaskTransit transit) {
                        }

                        @Override
                        public void httpFinished(HttpManager queue, HttpResult httpResult,
                                AsyncTaskTransit transit, int state) {
                            loading.cancel();
                            // A response code of 1 is success. A missing code defaults to -100 and
                            // takes the error branch, which shows the server's message.
                            if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
                                CustomToast.showToast("设置成功", true, false);
                                Person person = Common.GetSingletonsInstance().getAccount()
                                        .getMe();
                                Object data = person.getData();
                                // Records locally that registration step 2 is done.
                                JsonUtils.setInteger(data, "reg_step", 2);
                                person.setData(data);
                                Intent intent = new Intent(EditInfoActivity.this,
                                        SetAlarmActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityWithStandTransition(intent);
                                // Takes the full-size source image out of the shared cache. It is
                                // uploaded in the background under the avatar id only if the
                                // bitmap is still usable and an id exists.
                                Bitmap bmp = MyApplication.memoryImageCache.remove("source");
                                if (bmp != null && !bmp.isRecycled()
                                        && !TextUtils.isEmpty(mLogoImageId)) {
                                    ImageUploadDialog.uploadImageInBackground(bmp, mLogoImageId);
                                }
                                // Disables OK so a second tap cannot start another submit while
                                // the activity is closing.
                                findViewById(R.id.btn_ok).setEnabled(false);
                                finish();
                            } else {
                                CustomToast.showToast(JsonUtils.GetError(httpResult.mJson, state),
                                        false, false);
                            }
                        }

                        @Override
                        public void httpDownloadProgress(int current_pos, int total_size,
                                AsyncTaskTransit transit) {
                        }
                    }, null, 0);
        }
    }

    /**
     * Dispatches on the same "has_sign" extra that chose the layout in initView.
     */
    void confirm() {
        if (getIntent().getBooleanExtra("has_sign", false)) {
            update();
        } else {
            register();
        }
    }

    /**
     * Edit submit. Unlike register, name and logo are sent only when non-empty, while gender and
     * signature are always sent.
     */
    void update() {
        if (check()) {
            String api = "/person/update.json?&auth_token=";
            Person person = Common.GetSingletonsInstance().getAccount().getMe();
            Object data = person.getData();
            // Gender is saved and setData is called before the request. Name and signature are set
            // on the same data object after that call.
            JsonUtils.setInteger(data, "gender", mGender);
            person.setData(data);
            Hashtable<String, Object> postBody = new Hashtable<String, Object>();
            if (!TextUtils.isEmpty(mEditNickname.getText())) {
                postBody.put("name", mEditNickname.getText().toString());
                JsonUtils.setString(data, "name", mEditNickname.getText().toString());
            }
            postBody.put("gender", "" + mGender);
            if (!TextUtils.isEmpty(mLogoImageId)) {
                postBody.put("logo", mLogoImageId);
            }
            postBody.put("sig", mEditSign.getText().toString());
            JsonUtils.setString(data, "sig", mEditSign.getText().toString());
            final LoadingDialog loading = LoadingDialog.createLoadingDialog(EditInfoActivity.this);
            loading.setLoadingText("正在提交...");
            loading.show();
            Common.GetSingletonsInstance().mMultiTaskManager
                    .InvokePostApi(api, postBody, new HttpManagerListener() {
                        @Override
                        public void httpUploadProgress(int current_pos, int total_size,
                                AsyncTaskTransit transit) {
                        }

                        @Override
                        public void httpFinished(HttpManager queue, HttpResult httpResult,
                                AsyncTaskTransit transit, int state) {
                            loading.cancel();
                            if (JsonUtils.getInteger(httpResult.mJson, "code", -100) == 1) {
                                CustomToast.showToast("设置成功", true, false);
                                // Same background upload of the cached source image as after
                                // registration; the activity then closes without opening another
                                // screen.
                                Bitmap bmp = MyApplication.memoryImageCache.remove("source");
                                if (bmp != null && !bmp.isRecycled()
                                        && !TextUtils.isEmpty(mLogoImageId)) {
                                    ImageUploadDialog.uploadImageInBackground(bmp, mLogoImageId);
                                }
                                finish();
                            } else {
                                CustomToast.showToast(JsonUtils.GetError(httpResult.mJson, state),
                                        false, false);
                            }
                        }

                        @Override
                        public void httpDownloadProgress(int current_pos, int total_size,
                                AsyncTaskTransit transit) {
                        }
                    }, null, 0);
        }
    }

    /**
     * Checks in order and stops at the first failure, showing one dialog or toast and returning
     * false. The order is avatar (registration only), signature length (edit only), name, gender,
     * birthday, then age.
     */
    boolean check() {
        boolean ok = false;
        String name = mEditNickname.getText().toString();
        String gender = mBtnGender.getText().toString();
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Every alert built here carries this positive button. It sets UserAccount.IS_KICKED_OUT,
        // calls the account callback with 1 and 2, and closes the screen.
        alert.setPositiveButton("滚出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("get out");
                UserAccount.IS_KICKED_OUT = true;
                Common.GetSingletonsInstance().getAccount().InvokeCallback(1, 2, null, null);
                finish();
            }
        });
        if (!getIntent().getBooleanExtra("has_sign", false)
                && TextUtils.isEmpty(mLogoImageId)) {
            alert.setTitle("请自觉爆照").setNegativeButton("完善资料", null)
                    .setMessage(R.string.logo_tips).show();
        } else if (getIntent().getBooleanExtra("has_sign", false)
                && mEditSign.getText().toString().length() > 40) {
            // The signature limit is 40 chars as counted by String.length(), so a 41-char
            // signature stops here.
            CustomToast.showToast("签名不能超过40个字", false, false);
        } else if (TextUtils.isEmpty(name)) {
            alert.setTitle("请自觉填写昵称").setNegativeButton("完善资料", null).setMessage(R.string.name_tips).show();
        } else if (gender == null || gender.equals("")) {
            alert.setTitle("请自觉填写性别").setNegativeButton("完善资料", null).setMessage(R.string.gender_tips).show();
        } else if (mBirthday == null) {
            alert.setTitle("请自觉填写生日").setNegativeButton("完善资料", null).setMessage(R.string.birthday_tips).show();
        } else if (calcAge(mBirthday) > 30) {
            // An age over 30, as computed by utils.calcAge from the birthday string, is refused.
            // This alert has only the positive button.
            alert.setMessage(R.string.too_old_tips).show();
        } else {
            ok = true;
        }
        return ok;
    }
    
    int calcAge(String birthday) {
        return utils.calcAge(birthday);
    }

    void chooseAvatar() {
        new AlertDialog.Builder(this).setTitle("选择头像")
                .setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Index 0 is the camera item; anything else takes the album.
                        int type = (which == 0) ? RectangleImageActivity.RECTANGLE_IMAGE_FROM_CAMERA : RectangleImageActivity.RECTANGLE_IMAGE_FROM_ALBUM;
                        RectangleImageActivity.launchFromAlbumOrCamera(EditInfoActivity.this, type);
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cropped bitmap is removed from the shared cache so it is used once. This activity is
        // passed as the listener for onImageUploaded or onImageUploadCancel.
        if (requestCode == Constants.CHOOSE_IMAGE) {
            if (resultCode == RESULT_OK) {
                Bitmap bmp = MyApplication.memoryImageCache.remove("crop");
                imageTaskId = ImageUploadDialog.onUsePicture(this, bmp, 2,
                        this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In registration mode back is refused with a toast, so the form cannot be skipped.
        if (!getIntent().getBooleanExtra("has_sign", false)) {
            CustomToast.showToast("请完成个人资料", false, false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onImageUploaded(Object imageJson) {
        imageTaskId = 0;
        // Keeps the image id for submit and shows the uploaded URL. A missing id becomes "", which
        // check() in registration mode treats as no avatar.
        mLogoImageId = JsonUtils.getString(imageJson, "image_id", "");
        mImgAvatar.setImageUrl(JsonUtils.getString(imageJson, "url", ""), DiscreteManagerUtils.IMAGE_TYPE_LOGO);
    }

    @Override
    public void onImageUploadCancel() {
        imageTaskId = 0;
        // A cancelled upload clears the avatar image; mLogoImageId keeps any earlier id.
        mImgAvatar.setImageBitmap(null);
    }
}
