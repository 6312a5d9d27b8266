/*
 * Lets the user pick a photo from the gallery or take one with the camera, shows it in a square
 * crop view, and hands the result back to the caller. A caller starts it with launch() or
 * launchFromAlbumOrCamera() and the "type" extra. onCreate opens the gallery or camera, or takes a
 * Bitmap passed in the extras. onActivityResult decodes the returned image, scaled down toward
 * screen size, into the crop view. OnUseClicked puts the cropped and source bitmaps into
 * MyApplication.memoryImageCache under "crop" and "source" and returns RESULT_OK. The static
 * fields outlive the activity instance, so a recreated instance reloads the stored photo path
 * instead of opening a picker again.
 */
package me.weiwei.person;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.app.Constants;
import me.app.MyApplication;
import me.data.view.LoadingDialog;
import me.data.view.RectangleImageView;
import me.weiwei.R;
import me.weiwei.activity.BaseActivity;

import util.misc.BitmapUtils;
import util.misc.CustomToast;

public class RectangleImageActivity extends BaseActivity {
    /**
     * Each constant is used both as a value of the "type" extra and as the request code for the
     * gallery or camera intent, so onActivityResult can tell which source answered.
     */
    public static final int RECTANGLE_IMAGE_FROM_ALBUM  = 9000;
    public static final int RECTANGLE_IMAGE_FROM_CAMERA = 9001;
    public static final int RECTANGLE_IMAGE_FROM_MEMORY = 9002;

    private Button mBtnReselect;

    // 裁减框
    private RectangleImageView mCropView = null;
    // Use button
    private Button mButtonUse   = null;
    private boolean mSource;
    // 原始图像
    private Bitmap mSourceImage = null;
    // 当前步骤
    private int mCropImageStep = 0;
    // 剪切的位图
    private Bitmap mCropedBitmap = null;
    // 对话框
    private LoadingDialog mLoadingDialog = null;
    
    /**
     * Static so that it survives recreation while the camera app is in front. onActivityResult
     * falls back to it when the camera result carries no data Uri.
     */
    static Uri mCaptureImageOutputFileUri;

    /**
     * False after a launch helper runs and true after the first onCreate, so only the first
     * creation of an instance opens a picker.
     */
    static boolean choosen = false;
    /**
     * Set after a successful decode in getFileWithUri and cleared by the launch helpers and
     * OnCancelClicked. A recreated instance decodes this path again, and doPickCameraPhoto does
     * nothing while it is non-null.
     */
    static String selectedPhotoPath = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.mCropImageStep = 1;

        setContentView(R.layout.activity_rectangle_image);
        
        mCropView = (RectangleImageView)findViewById(R.id.view359);
        mButtonUse = (Button)findViewById(R.id.view310);
        mBtnReselect = (Button)findViewById(R.id.view55);

        mButtonUse.setEnabled(false);
        mCropView.resetCropBorder(RectangleImageView.CROP_TYPE_SQUARE);

        mSource = getIntent().getBooleanExtra("source", false);
        int type = getIntent().getIntExtra("type", RECTANGLE_IMAGE_FROM_ALBUM);
        // On first creation the picker or camera is opened. For FROM_MEMORY the bitmap is taken
        // straight from the extras, so Use is enabled at once. Any other type value only shows the
        // empty crop view.
        if (!choosen) {
			choosen = true;
			if (type == RECTANGLE_IMAGE_FROM_ALBUM) {
			    mButtonUse.setEnabled(false);
			    doPickAlbumPhoto();
			} else if (type == RECTANGLE_IMAGE_FROM_CAMERA) {
			    mButtonUse.setEnabled(false);
			    doPickCameraPhoto();
			} else if (type == RECTANGLE_IMAGE_FROM_MEMORY) {
				mSourceImage = (Bitmap)getIntent().getExtras().get("mSourceImage");
				mCropView.setImageBitmap(mSourceImage);
				mButtonUse.setEnabled(true);
			}
		} else {
			// On recreation with no stored path, for example while still inside the picker,
			// nothing is loaded here. The picker's result arrives later through onActivityResult.
			if (selectedPhotoPath != null) {
				pickedWithFilePath(selectedPhotoPath);
			}
		}	
    }
    
    @Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_fade, R.anim.out_top_to_bottom);
	}

    /**
     * @param view - 这里的参数没有意义
     */
    public void OnCancelClicked(View view){

        mCropView.setVisibility(View.VISIBLE);
        // 已经选择和剪切了重新选择照片,这时候清除选择图片的文件名
        this.mCropImageStep = 1;
        // Clearing the path is needed because doPickCameraPhoto only opens the camera while
        // selectedPhotoPath is null.
        selectedPhotoPath = null;
        // 重新选择新的图像
        // 普通图像选择
        int type = getIntent().getIntExtra("type", 0);
        if (type == RECTANGLE_IMAGE_FROM_ALBUM) {
            doPickAlbumPhoto();
        } else if(type == RECTANGLE_IMAGE_FROM_CAMERA){
            doPickCameraPhoto();
        }
    }
    @Override
    public void onBackPressed(){
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * 使用当前剪切的图片
     * @param view - 这里的参数没有意义
     */
    public void OnUseClicked(View view){

        // If the crop view returns null, nothing happens and the activity stays open.
        mCropedBitmap = mCropView.getCroppedImage();
        
        if(mCropedBitmap != null) {
            Intent cropImage = new Intent();
            
            // The previously cached bitmaps are recycled and removed before the new ones are
            // stored, so only one crop/source pair is held in the shared cache.
            Bitmap crop = MyApplication.memoryImageCache.get("crop");
            if (crop != null && !crop.isRecycled()) {
            	crop.recycle();
            	MyApplication.memoryImageCache.remove("crop");
			}
            
            Bitmap source = MyApplication.memoryImageCache.get("source");
            if (source != null && !source.isRecycled()) {
            	source.recycle();
            	MyApplication.memoryImageCache.remove("source");
			}
            
            MyApplication.memoryImageCache.put("crop", mCropedBitmap);
            MyApplication.memoryImageCache.put("source", mSourceImage);
            
            if(mSource){
            }
            // The result Intent has no extras; the caller reads the images from memoryImageCache
            // under "crop" and "source".
            setResult(RESULT_OK, cropImage);
            finish();
        }
    }
    
    /**
     * Shows a two-item chooser. Index 0 (take a photo) maps to the camera and index 1 to the
     * album. The caller gets the result on request code CHOOSE_IMAGE.
     */
    public static final void launch(final Activity context, final boolean source){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("添加照片");
        builder.setItems(new String[]{"拍照", "选择手机中的照片"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(context, RectangleImageActivity.class);
                        intent.putExtra("invoker", context.hashCode());
                        intent.putExtra("source", source);
                        
                        // Resetting the statics here, before the new activity starts, makes its
                        // onCreate open a fresh picker instead of reloading an earlier photo.
                        choosen = false;
                        selectedPhotoPath = null;
                        
                        switch(which) {
                            case 0: intent.putExtra("type", RECTANGLE_IMAGE_FROM_CAMERA); break;
                            case 1: intent.putExtra("type", RECTANGLE_IMAGE_FROM_ALBUM); break;
                            default: break;
                        }
                        context.startActivityForResult(intent, Constants.CHOOSE_IMAGE);
                    }
                })
                .setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }
    
    /**
     * Skips the chooser dialog: the caller passes the type directly, and "source" is always false.
     */
    public static final void launchFromAlbumOrCamera(final Activity context, int type){
        Intent intent = new Intent();
        intent.setClass(context, RectangleImageActivity.class);
        intent.putExtra("invoker", context.hashCode());
        intent.putExtra("source", false);
        choosen = false;
        selectedPhotoPath = null;
        intent.putExtra("type", type);
        context.startActivityForResult(intent, Constants.CHOOSE_IMAGE);
    }

    /**
     * 调用相册
     */
    private void doPickAlbumPhoto()
    {
        try
        {
        	mBtnReselect.setBackgroundResource(R.drawable.btn_reselect);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, RectangleImageActivity.RECTANGLE_IMAGE_FROM_ALBUM);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 调用摄像头
     */
    private void doPickCameraPhoto()
    {
        // While a path is stored, this call does nothing.
        if (selectedPhotoPath == null) {
            File capturefile = getOutputMediaFile();
            // getOutputMediaFile returns null when the folder or file cannot be created. The
            // activity then ends with RESULT_CANCELED.
            if (capturefile == null) {
                CustomToast.showToast("手机内存或SD卡不可用，无法拍摄图片", false, false);
                setResult(RESULT_CANCELED);
                this.finish();
            } else {
                mCaptureImageOutputFileUri = Uri.fromFile(capturefile);
                try {
                	mBtnReselect.setBackgroundResource(R.drawable.button_filter_again);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureImageOutputFileUri);
                    startActivityForResult(intent, RectangleImageActivity.RECTANGLE_IMAGE_FROM_CAMERA);
                } catch(RuntimeException e){
                    CustomToast.showToast("照相机不可用", false, false);
                }
            }
        }
    }

    /** Create a File for saving an image */
    @SuppressLint("SimpleDateFormat")
	public static File getOutputMediaFile(){
        File mediaFile = null;
        // The folder is a subfolder of the shared public Pictures directory.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "weiwei");
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_"+ timeStamp + ".jpg");
        // Create new media file if not exist
        try {
			mediaFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
        return mediaFile;
    }
    
    /**
     * 从uri地址获得文件路径
     * @param uri
     * @return
     */
    protected String getFilePathFromUri(Uri uri)
    {
        String filePath = null;
        if(uri != null)
        {
            final String scheme = uri.getScheme();
            // A file Uri gives its path directly, a content Uri is looked up in the media DATA
            // column, and a null Uri or any other scheme returns null.
            if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme))
            {
                filePath = uri.getPath();
            }
            else if(ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme))
            {
                filePath = null;
                String filePathColumn[] = { MediaStore.Images.Media.DATA };
                Cursor cursor = null;
                try
                {
                    // API 11 以下使用 managedQuery
                    if(android.os.Build.VERSION.SDK_INT < 11) 
                    {
                        // managedQuery is the pre-API-11 route; from API 11 on, the content
                        // resolver is queried directly.
                        cursor = managedQuery(uri, filePathColumn, null, null, null);
                    }
                    else
                    {
                        cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    }
                    // An empty cursor, or one without the column, gives no path.
                    if (null != cursor && cursor.moveToFirst())
                    {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex >= 0)
                            filePath = cursor.getString(columnIndex); 
                    }
                }
                finally
                {
                    if(cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
        }        
        return filePath;
    }
    
    
    
    /**
     * Decodes the stream sampled down as pickedWithFilePath decodes a file, and keeps the
     * picture's file path for a recreated activity. An IOException shows a toast and closes the
     * activity.
     */
    private void getFileWithUri(Uri uri){
    	try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass decodes only the dimensions into options.outWidth and outHeight,
			// without allocating pixels.
			options.inJustDecodeBounds = true;
			InputStream input = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(input, null, options);
			input.close();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// The sample size doubles only while both halved dimensions stay at least screen size.
			// On a 1080x1920 screen, a 4320x7680 image goes 1 → 2 (2160x3840) → 4 (1080x1920). It
			// stops there because 8 gives 540x960. A 4000x3000 image stays at 1, because 3000/2 is
			// below 1920.
			while (options.outWidth / (options.inSampleSize * 2) >= MyApplication.getScreenWidthPixels()
					&& options.outHeight / (options.inSampleSize * 2) >= MyApplication.getScreenHeightPixels()) {
				options.inSampleSize *= 2;
			}
			// The first stream was consumed by the bounds pass, so the image is decoded from a
			// fresh stream.
			input = getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(input, null, options);
			input.close();
			// The path can be null for Uris with other schemes or with no DATA value. A recreated
			// instance then has nothing to reload.
			selectedPhotoPath = getFilePathFromUri(uri);
			pickedWithBitmap(bmp);
		} catch (IOException e) {
			e.printStackTrace();
			CustomToast.showToast("照片不存在", false, false);
			finish();
		}
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( resultCode == Activity.RESULT_OK )
        {           
            // A gallery result is processed only when it carries an Intent.
            if ( requestCode == RectangleImageActivity.RECTANGLE_IMAGE_FROM_ALBUM && data != null )  
            {   // 相册中选择照片的处理           
            	Uri imageUri = data.getData();
            	getFileWithUri(imageUri);
            }
            else if ( requestCode == RectangleImageActivity.RECTANGLE_IMAGE_FROM_CAMERA )
            {
            	Uri imageUri = null;
            	
            	if (data != null) {
					imageUri = data.getData();
				}
            	
                // Many camera apps return no data Uri when EXTRA_OUTPUT was given, so the file
                // created before launch is used instead.
                if (imageUri == null)
                    imageUri = mCaptureImageOutputFileUri;
                
                getFileWithUri(imageUri);
            }

        } else if(resultCode == Activity.RESULT_CANCELED){
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    
    protected void pickedWithFilePath(String filePath) {
    	final int reqWidth = MyApplication.getScreenWidthPixels();
        final int reqHeight = MyApplication.getScreenHeightPixels();
    	
    	// A null result, for example when the file is gone, shows a toast and closes the activity.
    	Bitmap bitmap = BitmapUtils.decodeFile(filePath, reqWidth, reqHeight, true);
    	if (bitmap != null) {
			pickedWithBitmap(bitmap);
		} else {
			CustomToast.showToast("该照片不存在", false, false);
			finish();
		}
	}
    
    protected void pickedWithBitmap(Bitmap image) {
    	// A null bitmap is ignored, leaving the view and the Use button as they were.
    	if(image != null){
          mSourceImage = image;
          mCropView.setImageBitmap(mSourceImage);
          mButtonUse.setEnabled(true);
        }
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
