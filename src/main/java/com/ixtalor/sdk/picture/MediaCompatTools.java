/*
 * Launches the camera or the gallery picker, sends the chosen image through the system crop
 * screen, and reports the cropped file. Both paths end in clipPhoto, which starts the crop
 * activity, and the three request codes tell onActivityResult which step returned.
 * currentPhotoFile is shared across steps. It holds the camera output until the photo result
 * arrives; clipPhoto then replaces it with the crop output, which the crop result hands to the
 * callback. The host must route its onActivityResult here for any step to proceed.
 */
package com.ixtalor.sdk.picture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixtalor.core.provider.FileProvider;
import com.ixtalor.core.util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * desc: 选择图片/拍照
 */
public class MediaCompatTools {
    /** 拍照请求码 */
    private static final int TAKE_PHOTO_REQUEST_CODE = 10001;
    /** 图片选择请求码 */
    private static final int PICTURE_SELECTOR_REQUEST_CODE = 10002;
    /** 裁剪结果请求码 */
    private static final int CROP_RESULT_REQUEST_CODE = 10003;
    private OnMediaResultCallback callback;
    /**
     * Set by takePicture and again by clipPhoto; it may be null when createImageFile failed.
     */
    private File currentPhotoFile;

    public interface OnMediaResultCallback {
        /**
         * 返回图片文件
         * @param mediaFile File
         */
        void onMediaResult(File mediaFile);
    }

    /**
     * 描述：启动相机
     */
    public void takePicture(Activity activity) {
        // Devices without any camera feature get a toast and no launch.
        if (!checkCameraFeature(activity)) {
            ToastHelper.show("启动相机失败");
            return;
        }
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            currentPhotoFile = createImageFile(activity);
            if (currentPhotoFile != null) {
                Uri imageUri;
                // From API 24 the camera gets a content URI from FileProvider, with the package
                // name plus ".fileprovider" as the authority, and the grant flags let it write
                // there; older versions take a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = activity.getApplicationInfo().packageName + ".fileprovider";
                    imageUri = FileProvider.getUriForFile(activity, authority, currentPhotoFile);
                } else {
                    imageUri = Uri.fromFile(currentPhotoFile);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
            } else {
                ToastHelper.show("启动相机失败");
            }
        } catch (ActivityNotFoundException exception) {
            ToastHelper.show("启动相机失败");
        }
    }

    /**
     * 描述：是否有相机设备
     */
    private boolean checkCameraFeature(Context context) {
        return context.getApplicationContext()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * 描述：启动图片选择
     */
    public void startPicture(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*"
        );
        activity.startActivityForResult(intent, PICTURE_SELECTOR_REQUEST_CODE);
    }

    /**
     * 描述：图片选择结果回调
     * @param callback Callback
     */
    public void setOnMediaResultCallback(OnMediaResultCallback callback) {
        this.callback = callback;
    }

    /**
     * 描述：选择结果回调
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A cancelled or failed step ends the chain silently and leaves currentPhotoFile as it
        // was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case TAKE_PHOTO_REQUEST_CODE: {
                // The camera wrote into currentPhotoFile, so that file becomes the crop source.
                clipPhoto(activity, currentPhotoFile);
                break;
            }
            case PICTURE_SELECTOR_REQUEST_CODE: {
                if (data == null) return;
                // The picked content URI is resolved to a file path through the DATA column so it
                // can be wrapped in a File for cropping.
                final String[] imageProjection = {MediaStore.Images.Media.DATA};
                final ContentResolver contentResolver = activity.getContentResolver();
                try (Cursor cursor = contentResolver.query(
                        data.getData(),
                        imageProjection,
                        null,
                        null,
                        null
                )) {
                    // An empty or null cursor, or one without a file path, ends handling with no
                    // callback and no toast.
                    if (cursor == null || !cursor.moveToFirst()) {
                        return;
                    }
                    final int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // getColumnIndex returns -1 when the column is missing, and that case is
                    // treated like an absent path.
                    final String imagePath = columnIndex != -1 ? cursor.getString(columnIndex) : null;
                    if (imagePath == null) {
                        return;
                    }
                    File imageFile = new File(imagePath);
                    clipPhoto(activity, imageFile);
                }
                break;
            }
            case CROP_RESULT_REQUEST_CODE: {
                // With no listener set, the crop result is ignored without a toast.
                if (callback == null) return;
                // The crop output is the file clipPhoto created, not anything inside data; data
                // only has to be non-null to count as success.
                if (data != null && currentPhotoFile != null) {
                    callback.onMediaResult(currentPhotoFile);
                } else {
                    ToastHelper.show("获取失败");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 描述：裁剪图片
     */
    private void clipPhoto(Activity activity, File sourceFile) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        try {
            Uri sourceUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = activity.getApplicationInfo().packageName + ".fileprovider";
                sourceUri = FileProvider.getUriForFile(activity, authority, sourceFile);
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                sourceUri = Uri.fromFile(sourceFile);
            }
            // The extras ask for a square 1:1 crop scaled to 480 by 480 pixels and drawn as a
            // circle, written to a file as JPEG instead of returned in the result.
            cropIntent.setDataAndType(sourceUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 480);
            cropIntent.putExtra("outputY", 480);
            cropIntent.putExtra("circleCrop", true);
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra("noFaceDetection", false);
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // The source URI is already built from sourceFile, so replacing the field here does
            // not change which image is cropped.
            currentPhotoFile = createImageFile(activity);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentPhotoFile));
            activity.startActivityForResult(cropIntent, CROP_RESULT_REQUEST_CODE);
        } catch (Exception exception) {
            // Any exception from building the URIs, creating the output file or starting the crop
            // activity shows a toast instead of propagating.
            ToastHelper.show("裁剪失败");
        }
    }

    /**
     * 描述：创建图片文件
     */
    public File createImageFile(Activity activity) {
        try {
            // The folder sits under the public Pictures directory and is named after the app's
            // label, read from its label resource.
            final String dir = activity.getResources().getString(activity.getApplicationInfo().labelRes);
            final File rootFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), dir);
            if (!rootFile.exists())
                rootFile.mkdirs();
            // Names follow IMG_yyyyMMdd_HHmmss.jpg at second precision, so two calls within one
            // second return the same path, and an existing file is reused rather than replaced.
            final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String jpgName = String.format("IMG_%s.jpg", timeStamp);
            final File file = new File(rootFile.getAbsolutePath() + File.separator + jpgName);
            if (!file.exists())
                file.createNewFile();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException; callers get null instead of a file.
        return null;
    }
}
