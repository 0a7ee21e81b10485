package com.ixtalor.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shares files of the external storage (the camera output under the public Pictures folder, a
 * picked gallery image) with the camera and crop apps as content:// Uris, which apps may open once
 * granted.
 */
public class FileProvider extends ContentProvider {

    /**
     * First path segments of the Uris, each with its folder; the public Pictures folder comes first
     * as it is where MediaCompatTools writes.
     */
    private static final String[] ROOT_NAMES = {"pictures", "external"};

    private static File getRoot(String name) throws IOException {
        File dir = "pictures".equals(name)
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : Environment.getExternalStorageDirectory();
        return dir.getCanonicalFile();
    }

    /**
     * content://authority/root-name/path-below-that-root
     *
     * @throws IllegalArgumentException when the file is in neither folder
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (String name : ROOT_NAMES) {
                String rootPath = getRoot(name).getPath();
                if (path.startsWith(rootPath + File.separator)) {
                    String relative = path.substring(rootPath.length() + 1);
                    return new Uri.Builder().scheme("content").authority(authority)
                            .encodedPath("/" + name + "/" + Uri.encode(relative, "/"))
                            .build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("无法解析文件路径: " + file, e);
        }
        throw new IllegalArgumentException("文件不在外部存储中: " + file);
    }

    private static File getFileForUri(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        try {
            for (String name : ROOT_NAMES) {
                String prefix = "/" + name + "/";
                if (path != null && path.startsWith(prefix)) {
                    return new File(getRoot(name), path.substring(prefix.length()));
                }
            }
        } catch (IOException ignored) {
        }
        throw new FileNotFoundException("未找到文件: " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * The MIME type from the file extension, e.g. image/jpeg.
     */
    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    /**
     * Opens the file with the asked mode ("r" for the crop source, "w" or "rw" for the camera
     * output).
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("不支持插入");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("不支持删除");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("不支持更新");
    }
}
