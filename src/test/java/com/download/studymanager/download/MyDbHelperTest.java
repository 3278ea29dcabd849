/*
 * Checks that download rows survive when the database is created at an older schema version and
 * then opened at the current one. Each test creates the EdenDownload table through MyDbHelper at
 * an explicit version (1 or 4). It inserts two rows: r8, with only refId, source and status, and
 * r9, which is fully filled. It then closes that connection, opens DbHelper and reads r9 back by
 * resource id. The version-1 case expects machine_url to be null, and the version-4 case expects
 * the value written at version 4.
 */
package com.download.studymanager.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

@RunWith(RobolectricTestRunner.class)
public class MyDbHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Shared by both tests, so each one reads the same resource id, r9, after DbHelper has opened
     * the database that the test wrote.
     */
    private DownItem upgradeAndRead() {
        DbHelper db = new DbHelper(context); // opens at the current version, upgrading
        return db.getDownloadItemByResId("r9");
    }

    @Test
    public void upgradeFromVersionOneKeepsTheRows() {
        SQLiteDatabase old = new MyDbHelper(context, 1).getWritableDatabase();
        // The sparse row r8 makes the upgrade carry a row whose other columns are null. The
        // asserts read only r9, so r8 just has to pass through without breaking the read.
        old.execSQL("insert into EdenDownload(refId, source, status) values('r8', 'files/r8.ftl', 3)"); // no times
        // The asserts show the mapping onto DownItem: source becomes url, fileSize and status keep
        // their numbers, and TaUpTime becomes upTime.
        old.execSQL("insert into EdenDownload(refId, source, savePath, fileName, module_type, fileSize, status,"
                + " startTime, endTime, TaUpTime) values('r9', 'files/r9.ftl', '/sdcard/五三全解/', 'a.ftl',"
                + " '中学教材全解', 2048, 4, 11, 22, '2017-01-02')");
        // Closed before DbHelper opens the same database at its own version.
        old.close();

        DownItem item = upgradeAndRead();
        assertEquals("files/r9.ftl", item.url);
        assertEquals(2048, item.fileSize);
        assertEquals(4, item.status);
        assertEquals("2017-01-02", item.upTime);
        // The version-1 row was inserted without machine_url, so the upgraded row is expected to
        // hold null there.
        assertNull(item.machine_url);
    }

    @Test
    public void upgradeFromVersionFourKeepsTheNewerColumns() {
        SQLiteDatabase old = new MyDbHelper(context, 4).getWritableDatabase();
        old.execSQL("insert into EdenDownload(refId, source, status) values('r8', 'files/r8.mp4', 3)"); // no times
        old.execSQL("insert into EdenDownload(refId, source, savePath, fileName, module_type, fileSize, status,"
                + " startTime, endTime, TaUpTime, pubCompany, pubInfo, teachInfo, printInfo, machine_url, newUrl)"
                + " values('r9', 'files/r9.mp4', '/sdcard/启东名师/', 'b.mp4', '启东视频', 4096, 3, 11, 22,"
                + " '2017-02-03', '启东教育', '第一版', '王老师', '第2次印刷', '启东名师', 'http://h/r9')");
        old.close();

        DownItem item = upgradeAndRead();
        assertEquals("files/r9.mp4", item.url);
        assertEquals(3, item.status);
        // Here machine_url was written at version 4, and the read after the upgrade must return it
        // unchanged.
        assertEquals("启东名师", item.machine_url);
    }
}
