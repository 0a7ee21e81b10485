/*
 * Lets a user pick a gallery image or take a photo, and returns the cropped file. show stores the
 * caller's callback and opens PictureSelectorDialog, whose camera and gallery actions start
 * MediaCompatTools with the same activity. The host activity must pass its onActivityResult calls
 * to setOnActivityResult. MediaCompatTools then reports the file through the listener set in the
 * constructor, which forwards it to the latest stored callback. Pausing or destroying an activity
 * closes a visible dialog.
 */
package com.ixtalor.sdk.factory;

import android.app.Activity;
import android.content.Intent;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.sdk.picture.MediaCompatTools;
import com.ixtalor.sdk.picture.PictureSelectorDialog;

import java.io.File;

/**
 * desc : 图片选择工厂
 */
public class PictureSelectorFactory extends XTApiAbstract {
    private final MediaCompatTools mediaCompatTools = new MediaCompatTools();
    private final PictureSelectorDialog selectorDialog = new PictureSelectorDialog();
    private Callback.Callable<File> onPictureResultCallback;

    public PictureSelectorFactory(Activity activity) {
        super(activity);
        // Without a stored callback, a finished image is dropped.
        mediaCompatTools.setOnMediaResultCallback(file -> {
            if (onPictureResultCallback != null) {
                onPictureResultCallback.call(file);
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (selectorDialog.isVisible()) {
            selectorDialog.dismiss();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (selectorDialog.isVisible()) {
            selectorDialog.dismiss();
        }
    }

    public void setOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mediaCompatTools.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void show(Activity activity, Callback.Callable<File> onPictureResultCallback) {
        // A null activity or callback returns without showing the dialog or replacing the earlier
        // callback.
        if (activity == null || onPictureResultCallback == null) return;
        this.onPictureResultCallback = onPictureResultCallback;
        selectorDialog.showDialog(activity.getFragmentManager(), PictureSelectorDialog.class.getSimpleName());
        selectorDialog.setOnActionCallback(new PictureSelectorDialog.OnActionCallback() {
            @Override
            public void onStartPicture() {
                mediaCompatTools.startPicture(activity);
            }

            @Override
            public void onTakePicture() {
                mediaCompatTools.takePicture(activity);
            }
        });
    }
}
