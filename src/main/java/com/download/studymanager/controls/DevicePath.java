/*
 * Resolves the storage root for a mode and checks whether it can be used. Mode 1 is the TF card
 * path held by MainApplication, and any other value is external storage. Also measures free space
 * under a path.
 */
package com.download.studymanager.controls;

import java.io.File;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.download.studymanager.MainApplication;

/**
 * 存储根目录：0 为本机存储，1 为 TF 卡
 */
public class DevicePath {

    public DevicePath(Context context) {
    }

    public String getPathByMode(int mode) {
        if (mode == 1) {
            return MainApplication.getInstance().getSaveTf();
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    public boolean isCardMounted(int mode) {
        if (mode == 1) {
            File card = new File(getPathByMode(1));
            return card.isDirectory() && card.canWrite();
        }
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 路径所在存储的可用字节数；路径不存在时按其上层计算 */
    public long checkAvailableSpaceBySavePath(String path) {
        File file = new File(path);
        // Walks up to the nearest existing ancestor, so a save folder not yet created still
        // reports its volume's free space; it returns 0 when no ancestor exists.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(file.getPath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            return file.getUsableSpace();
        }
    }
}
