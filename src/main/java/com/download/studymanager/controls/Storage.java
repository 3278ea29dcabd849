package com.download.studymanager.controls;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

/**
 * Util related to storage operations.
 */
 public class Storage {
    private static final String TAG = "DownloadStorage";

    /** Status when the storage is unknown. */
    public static final long UNKNOWN_SIZE = -3;

    /** Status when the storage is preparing. */
    public static final long PREPARING = -2;

    /** Error while accessing the storage. */
    public static final long UNAVAILABLE = -1;


    /** @return the available space exists in external storage or UNAVAILABLE. */
    public static long getAvailableSpace() {
        String state = Environment.getExternalStorageState();

        // Storage still being checked is reported as PREPARING, not as a size.
        if (Environment.MEDIA_CHECKING.equals(state)) return PREPARING;

        if (!Environment.MEDIA_MOUNTED.equals(state)) return UNAVAILABLE;

        File dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        // Creates the DCIM directory if absent so the writability test and StatFs have a real
        // path.
        dir.mkdirs();
        if (!dir.isDirectory() || !dir.canWrite()) return UNAVAILABLE;

        long availblocksize = 0;
        try {
            StatFs stat = new StatFs(dir.toString());
            // Cast to long before multiplying so large cards don't overflow int.
            availblocksize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (Exception e) {
            Log.i(TAG, "Fail to access external storage", e);
            // A StatFs failure is UNKNOWN_SIZE, distinct from UNAVAILABLE for unmounted or
            // unwritable storage.
            return UNKNOWN_SIZE;
        }

        return availblocksize;
    }
}
