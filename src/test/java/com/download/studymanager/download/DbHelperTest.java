/*
 * Tests DbHelper on a Robolectric database: a task's life from adding, through its segments'
 * progress and its end, to deletion, and checkSameId's pruning of rows that share a refId.
 */
package com.download.studymanager.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    private DbHelper db;

    @Before
    public void open() {
        // A new helper for each test, over the application's database.
        db = new DbHelper(RuntimeEnvironment.getApplication());
    }

    private static DownItem task(String refId, String upTime) {
        DownItem item = new DownItem();
        item.refId = refId;
        item.url = "files/" + refId + ".fte";
        item.savePath = "/sdcard/五三全练/";
        item.fileName = refId + ".fte";
        item.fileSize = 1000;
        item.moduleType = "同步全练";
        item.upTime = upTime;
        return item;
    }

    /**
     * A segment starts with its current position at its start, so nothing of it counts as
     * downloaded yet.
     */
    private static DownloadingItem segment(String refId, int start, int end) {
        DownloadingItem s = new DownloadingItem();
        s.refId = refId;
        s.startPos = start;
        s.curPos = start;
        s.endPos = end;
        return s;
    }

    @Test
    public void taskLifecycleSumsSegmentsThenEnds() {
        DownItem item = task("r1", "2017-01-01");
        int id = db.addTask(item);
        assertEquals(id, db.addTask(item)); // the same refId is not added twice
        List<DownloadingItem> segments = new ArrayList<>();
        segments.add(segment("r1", 0, 499));
        segments.add(segment("r1", 500, 999));
        // The ids that updateDb uses below are read from these segment objects after this call.
        assertTrue(db.addTaskItems(segments));
        assertTrue(db.addTaskItems(segments)); // resuming adds no duplicate segments
        assertEquals(2, db.findItems(item.url).size());

        // updateDb stores a segment's current position; downloaded is the sum of curPos minus
        // startPos: (300-0)+(700-500) = 500 of 1000.
        db.updateDb(segments.get(0).id, 300);
        db.updateDb(segments.get(1).id, 700);
        List<DownloadingItemForUI> unfinished = db.findUnFinishedTasksForUI("");
        assertEquals(1, unfinished.size());
        assertEquals(300 + 200, unfinished.get(0).downloaded);
        assertEquals(1000, unfinished.get(0).total);

        long beforeEnd = System.currentTimeMillis();
        // After taskEnd the task reports state 4 and an end time, its segment rows and unfinished
        // entry are gone, and it counts as finished.
        db.taskEnd(item.url);
        assertEquals(4, db.getTaskState(item.url));
        assertTrue(db.findAllTasks().get(0).endTime >= beforeEnd); // milliseconds, past the int range
        assertEquals(1, db.findDownloadedTasks("r1").size()); // a keyword in the file name alone
        assertTrue(db.findItems(item.url).isEmpty());
        assertTrue(db.findUnFinishedTasksForUI("").isEmpty());
        assertEquals(1, db.findDownloadFinishedTasks().size());

        // Deleting by url removes the task row, so neither the url nor the refId finds it
        // afterwards.
        db.deleteTask(item.url, true);
        assertNull(db.findTask(item.url));
        assertFalse(db.isTaskExist("r1"));
    }

    @Test
    public void checkSameIdKeepsOnlyTheNewestRow() {
        // A raw database through MyDbHelper (version 5) inserts three rows for one refId, going
        // round addTask's duplicate check.
        SQLiteDatabase raw = new MyDbHelper(RuntimeEnvironment.getApplication(), 5).getWritableDatabase();
        for (String upTime : new String[] {"2016-05-01", "2017-03-02", "2016-12-31"}) {
            ContentValues row = new ContentValues();
            row.put(MyDbHelper.A_COL_REFID, "r2");
            row.put(MyDbHelper.A_COL_SOURCE, "files/r2-" + upTime);
            row.put(MyDbHelper.A_COL_UPTIME, upTime);
            row.put(MyDbHelper.A_COL_STATUS, 4);
            raw.insert(MyDbHelper.TABLE_ALL, null, row);
        }
        // checkSameId keeps only the row with the latest upTime, here the second one inserted.
        db.checkSameId("r2");
        List<DownItem> left = db.findAllTasks();
        assertEquals(1, left.size());
        assertEquals("2017-03-02", left.get(0).upTime);
        assertNotNull(db.getDownloadItemByResId("r2"));
    }
}
