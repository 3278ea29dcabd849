package com.download.studymanager.download;

/**
 * An unfinished task as the downloading screen shows it: sizes, status and speed.
 */
public class DownloadingItemForUI {
    public int id;
    public String refId;
    public String fileName;
    public String module_type;
    public String savePath;
    public String source;
    public int status;
    public String upTime;
    /**
     * total and downloaded are ints, while perSize is a long.
     */
    public int total;
    public int downloaded;
    public long perSize; // 当前速度，字节/秒
    public boolean isSelect = false;

    /**
     * 获取文件名称，去掉开头的点
     */
    public String getFileName() {
        // Only one leading dot is removed: "..a" gives ".a".
        if (fileName != null && fileName.startsWith(".")) {
            return fileName.substring(1);
        }
        return fileName;
    }
}
