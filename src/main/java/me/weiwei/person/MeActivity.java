/*
 * Own-profile screen built on BasePersonActivity. It fills the profile view from the account's
 * Person data and offers an edit button plus a camera button for a new avatar. The avatar path
 * runs chooseAvatar, RectangleImageActivity, then onActivityResult with the cropped bitmap. From
 * there it goes through the ImageUploadDialog upload and onImageUploaded, and updateAvatar tells
 * the server. While started, the activity listens to the Person and asks it to refresh on each
 * resume; DataEvent redraws the info whenever that Person reports.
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
import android.widget.ImageView;

import me.app.Constants;
import me.app.MyApplication;
import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.Person;
import me.data.view.ImageDownloadView;
import me.weiwei.R;

import util.misc.AsyncTaskTransit;
import util.misc.CustomToast;
import util.misc.ImageUploadDialog;
import util.misc.JsonUtils;
import util.network.HttpManager;
import util.network.HttpManagerListener;
import util.network.HttpResult;

public class MeActivity extends BasePersonActivity implements ImageUploadDialog.UploadImageListener, DataListener {
    
    ImageDownloadView mImgBg;
    
    public static void launch(Context context) {
        Intent intent = new Intent(context, MeActivity.class);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Fills the view at once from the locally held data; fresher data arrives later through
        // DataEvent.
        setInfo(Common.GetSingletonsInstance().getAccount().getMe().getData());
        setLeftIcon(R.drawable.back_bg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setRightIcon(R.drawable.profile_btn_edit_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditActivity.launch(MeActivity.this);
            }
        });
        mImgBg = (ImageDownloadView) findViewById(R.id.img_bg);
        findViewById(R.id.img_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAvatar();
            }
        });
    }
    
    @Override
    boolean hideCommandPad() {
        return true;
    }
    
    @Override
    public void onImageUploaded(Object imageJson) {
        // A missing id becomes "" and is still passed on to updateAvatar.
        String imgId = JsonUtils.getString(imageJson, "image_id", "");
        updateAvatar(imgId);
    }

    /**
     * Nothing to undo on cancel, since updateAvatar only runs after a successful upload.
     */
    @Override
    public void onImageUploadCancel() {
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.CHOOSE_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Removing the cropped bitmap from the shared cache consumes it; this activity
                // receives the upload callbacks.
                Bitmap bmp = MyApplication.memoryImageCache.remove("crop");
                ImageUploadDialog.onUsePicture(this, bmp, 2, this);
            }
        }
    }
    
    void chooseAvatar() {
        new AlertDialog.Builder(this).setTitle("选择头像")
                .setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Index 0 is camera; otherwise album.
                        int type = (which == 0) ? 
                                RectangleImageActivity.RECTANGLE_IMAGE_FROM_CAMERA : RectangleImageActivity.RECTANGLE_IMAGE_FROM_ALBUM;
                        RectangleImageActivity.launchFromAlbumOrCamera(MeActivity.this, type);
                    }
                }).show();
    }
    
    void updateAvatar(final String imgId) {
        // Sends the new image id as a query parameter in a GET request.
        String api = "/person/updateAvatar.json?&auth_token=&image_id=" + imgId;
        Common.GetSingletonsInstance().mMultiTaskManager
                .InvokeGetApi(api, new HttpManagerListener() {
                    @Override
                    public void httpUploadProgress(int current_pos, int total_size, 
                            AsyncTaskTransit transit) {}
                    @Override
                    public void httpFinished(HttpManager queue, HttpResult httpResult,
                            AsyncTaskTransit transit, int state) {
                        int code = JsonUtils.getInteger(httpResult.mJson, "code", -100);
                        if (code == 1) {
                            CustomToast.showToast("更新成功", true, false);
                            Person person = Common.GetSingletonsInstance().getAccount().getMe();
                            // On success the Person is refreshed. Here hashCode() belongs to the
                            // anonymous listener, not to the activity as in onResume.
                            person.refresh(hashCode());
                        } else {
                            CustomToast.showToast("更新失败", false, false);
                        }
                    }
                    @Override
                    public void httpDownloadProgress(int current_pos, int total_size,
                            AsyncTaskTransit transit) {}
        }, null, 0);
        // Runs right after the request is queued, without waiting for its result. The full-size
        // source bitmap is uploaded in the background under the same id and shown at once as the
        // centre-cropped background.
        Bitmap bmp = MyApplication.memoryImageCache.remove("source");
        if (bmp != null && !bmp.isRecycled() && !TextUtils.isEmpty(imgId)) {
            ImageUploadDialog.uploadImageInBackground(bmp, imgId);
            mImgBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImgBg.setImageBitmap(bmp);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Person person = Common.GetSingletonsInstance().getAccount().getMe();
        // Adding the listener in onStart and removing it in onStop means no Person events reach a
        // stopped activity.
        person.AddListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Person person = Common.GetSingletonsInstance().getAccount().getMe();
        // Refreshing on every resume reloads data, for example after returning from the edit
        // screen; the result comes back through DataEvent.
        person.refresh(this.hashCode());
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Person person = Common.GetSingletonsInstance().getAccount().getMe();
        person.RemoveListener(this);
    }

    @Override
    public void DataEvent(Data data, int error, int op, String str_error, Object[] params) {
        // Only events from the account's own Person, matched by identity, redraw the info.
        if (data == Common.GetSingletonsInstance().getAccount().getMe()) {
            Person person = Common.GetSingletonsInstance().getAccount().getMe();
            setInfo(person.getData());
        }
    }

}
