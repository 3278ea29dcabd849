/*
 * Measures and deletes the app's internal and external cache directories, and turns byte counts
 * and speeds into short text. getTotalCacheSize and clearAllCache both cover the external cache
 * only while external storage is mounted, and both walk folders recursively through getFolderSize
 * or deleteDir.
 */
package com.download.studymanager.download;

import java.io.File;
import java.math.BigDecimal;

import android.content.Context;
import android.os.Environment;

/**
 * 缓存大小的统计与清除，以及大小、速度的显示文本
 */
public class DataCleanManager {

    /** 应用内与外部存储上的缓存总大小 */
    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = getFolderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                // Deletion stops at the first child that cannot be removed, and the remaining
                // children stay. Children go first because a directory that still has entries
                // cannot be deleted.
                if (!deleteDir(new File(dir, child))) {
                    return false;
                }
            }
        }
        // A null dir counts as deleted. Otherwise the file or emptied directory is removed,
        // including the cache directories themselves.
        return dir == null || dir.delete();
    }

    private static long getFolderSize(File file) {
        long size = 0;
        File[] fileList = file == null ? null : file.listFiles();
        if (fileList != null) {
            for (File f : fileList) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }

    /** 字节数的显示文本，如 0K、1.5MB */
    public static String getFormatSize(double size) {
        // Each unit is tried in turn. 1536 bytes is 1.5 KB, shown as "1.50KB", and anything under
        // 1024 bytes shows as "0K".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return scale(kiloByte) + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return scale(megaByte) + "MB";
        }
        return scale(gigaByte) + "GB";
    }

    /** 下载速度的显示文本；DownloadPool 的速度以 KB/s 计 */
    public static String getFormatSpeed(double kiloBytesPerSecond) {
        // Multiplying by 1024 turns KB/s back into bytes, so 512 KB/s shows as "512.00KB/s".
        return getFormatSize(kiloBytesPerSecond * 1024) + "/s";
    }

    private static String scale(double value) {
        // Going through Double.toString keeps BigDecimal from carrying the double's full binary
        // fraction, so half-up rounding to two places acts on the printed value.
        return new BigDecimal(Double.toString(value)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
