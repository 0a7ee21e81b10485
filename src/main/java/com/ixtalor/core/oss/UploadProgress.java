/*
 * An immutable snapshot of one file's upload progress, passed from the SDK's progress callback to
 * the main-thread handler; it can also be written to a Parcel and rebuilt from one.
 */
package com.ixtalor.core.oss;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadProgress implements Parcelable {
    private final String uploadPath;
    private final long currentSize;
    private final long totalSize;

    public UploadProgress(String uploadPath, long currentSize, long totalSize) {
        this.uploadPath = uploadPath;
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: path, current size, then total
     * size. Changing one order without the other misreads the parcel.
     */
    protected UploadProgress(Parcel in) {
        uploadPath = in.readString();
        currentSize = in.readLong();
        totalSize = in.readLong();
    }

    /**
     * CREATOR is the static field the Parcelable mechanism looks up to rebuild instances and
     * arrays from a parcel.
     */
    public static final Creator<UploadProgress> CREATOR = new Creator<UploadProgress>() {
        @Override
        public UploadProgress createFromParcel(Parcel in) {
            return new UploadProgress(in);
        }

        @Override
        public UploadProgress[] newArray(int size) {
            return new UploadProgress[size];
        }
    };

    public String getUploadPath() {
        return uploadPath;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uploadPath);
        dest.writeLong(currentSize);
        dest.writeLong(totalSize);
    }
}
