package com.ixtalor.core.util;

import com.ixtalor.core.provider.ApplicationProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers: paths under a folder, file and folder sizes, and text read from the assets or from
 * an entry of the installed APK (the channel file in its signature folder).
 */
public class FileHelper {

    /**
     * Returns the file named name inside parent, creating parent as a folder when it is missing.
     * The named file itself is not created, so callers can nest calls to build a folder path and
     * then test whether the last file exists.
     */
    public static File createFile(File parent, String name) {
        if (!parent.exists()) {
            // mkdirs also creates any missing folders above parent.
            parent.mkdirs();
        }
        return new File(parent, name);
    }

    /**
     * The length of a file, or the summed length of everything under a folder; 0 when missing.
     */
    public static long getFileOrDirSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // Null when the folder cannot be listed, and it then counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Recurses into subfolders, so the total includes every nested file.
                size += getFileOrDirSize(child);
            }
        }
        return size;
    }

    /**
     * Reads a text asset as UTF-8; null when it cannot be read. It runs while the SDK registers,
     * before LogUtil can be used, so nothing is logged here.
     */
    public static String getAssetsFileContent(String assetPath) {
        try (InputStream input = ApplicationProvider.context().getAssets().open(assetPath)) {
            return readText(input);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads an entry of the installed APK, such as "META-INF/sdk_package.properties", as UTF-8
     * text without surrounding white space; null when the APK or the entry cannot be read.
     */
    public static String getSignDirFileContent(String entryName) {
        // sourceDir is the path of the installed base APK.
        String apkPath = ApplicationProvider.context().getApplicationInfo().sourceDir;
        if (apkPath == null) {
            return null;
        }
        // The archive is closed on every path, including the early return for a missing entry.
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            try (InputStream input = zipFile.getInputStream(entry)) {
                // trim drops surrounding white space, such as a trailing newline.
                return readText(input).trim();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads to the end of the stream and leaves closing it to the caller.
     */
    private static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        // The bytes are decoded only after all are read, so a multi-byte character split across
        // two reads stays whole.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
