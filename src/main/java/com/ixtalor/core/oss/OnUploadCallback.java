/*
 * Receives upload events: onStart and onProgress do nothing by default, while onSuccess and
 * onFailure must be implemented.
 */
package com.ixtalor.core.oss;

import android.util.Pair;

import java.io.File;
import java.util.List;

public abstract class OnUploadCallback {
    protected void onStart() {

    }

    protected void onProgress(String uploadPath, long currentSize, long totalSize) {

    }

    protected abstract void onSuccess(List<Pair<File, String>> completed, List<Pair<File, String>> failed);

    protected abstract void onFailure(String errorMessage);
}
