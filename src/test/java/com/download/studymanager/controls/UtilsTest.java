/*
 * Checks the mapping between module names and storage folders in both directions, plus the file
 * name and date helpers.
 */
package com.download.studymanager.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void moduleAndFolderMapBothWays() {
        assertEquals("/五三全练", Utils.matchPath("同步全练"));
        assertEquals("/教材全解/语文", Utils.matchPath("语文全解"));
        assertEquals("/启东名师", Utils.matchPath("启东视频"));
        assertEquals("/决胜中高考", Utils.matchPath("中考精讲"));
        assertEquals("/SmallSinger", Utils.matchPath("小歌手"));
        // A module with no folder maps to null.
        assertNull(Utils.matchPath("未知模块"));

        // matType must name the word that the local scan tests for each folder
        assertEquals("同步全练", Utils.matType("/sdcard/五三全练/"));
        // 五三全解 maps to a different module than 五三全练; a trailing slash or the /mnt/tf root does not
        // change the result, and an unmatched folder gives an empty string.
        assertEquals("中学教材全解", Utils.matType("/sdcard/五三全解"));
        assertEquals("英语全解", Utils.matType("/sdcard/教材全解/英语/"));
        assertTrue(Utils.matType("/sdcard/启东名师").contains("启东名师"));
        assertTrue(Utils.matType("/sdcard/决胜中高考/高考试题").contains("决胜中高考"));
        assertEquals("准备上小学", Utils.matType("/mnt/tf/幼升小测试/"));
        assertEquals("", Utils.matType("/sdcard/Download"));
    }

    @Test
    public void fileNamesAndTimes() {
        // A .tmp suffix marks a partial download; a blank name gives null.
        assertEquals("a.fte.tmp", Utils.formatFileName("a.fte"));
        assertNull(Utils.formatFileName(" "));
        // The slash, colon and question mark are dropped and the ends trimmed.
        assertEquals("七年级数学 上册", Utils.formatString(" 七年级/数学: 上册?"));
        assertTrue(Utils.compareTimes("2016-12-31", "2017-01-01") < 0);
        assertTrue(Utils.compareTimes("2017-02-01", "2017-01-01") > 0);
        assertEquals("说明", StudyManagerCommon.getFilename("", "", "说明", "人民教育出版社", "")); // no dot
    }
}
