package com.download.studymanager.download;

/**
 * One Range segment of a download task: bytes startPos..endPos of the file, curPos the next byte
 * to fetch.
 */
public class DownloadingItem {
    public int id;
    public String refId;
    /**
     * Positions are ints, so a segment can't address bytes past Integer.MAX_VALUE.
     */
    public int startPos;
    public int curPos;
    public int endPos;
    public boolean isLastTaskItem; // 文件的最后一段
    public int retryCounter;
    public boolean nospacePro; // 已提示空间不足
}
