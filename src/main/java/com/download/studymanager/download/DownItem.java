/*
 * Carries one downloadable resource: catalog details, statistics-event context, selection state,
 * and the file record (address, folder, name, size, times, status) that MyDbHelper reads from and
 * writes to its table. Code sets the public fields directly. getFullName and getFileName derive
 * the on-disk path and the name, and getProperties and getFirstProperties pack event data into
 * maps.
 */
package com.download.studymanager.download;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownItem {

    public String subject; // 学科，高中语文，小学数学，初中政治等
    public String grade;  // 年级
    public String useName; // 教辅名称，一年级语文上册，八年级数学下册 、
    public String barcode; // 条形码
    public String press; // 出版社
    public String edition; // 版次
    public String printingTimes; // 印次
    public String editionTimes; // 印刷次数
    public String upTime; // 电子书上传时间
    public String editionName; // 版本名称
    public String pubCom; // 出版单位
    public String pubInfo; // 内容
    public String teachInfo; // 教师信息
    public String machine_url; // 机读地址，即保存的文件夹
    public String newUrl; // 更新后的下载地址

    // 统计事件：来源页面与动作
    public String sourceFrom;
    public String actionType;

    // 动作状态
    public boolean isSelect = false; // 默认该资源未被选中
    /**
     * Starts at -1 until a row id is assigned; the copy readers in MyDbHelper fill it from the
     * table's id column.
     */
    public int id = -1;
    public String refId   = "";   // 电子书bookid

    // 以下为电子书的内容
    public String  moduleType;    //模块类型
    public int     fileSize;      //文件大小
    public String  url;           // 下载地址
    public String  savePath;      // 文件路径
    public String  fileName;      // 文件名
    public long    startTime;     // 下载开始时间
    public long    endTime;       // 下载完成时间
    public int     status;        // 状态字段
    
    public String getUpTime() {
        return upTime;
    }

    /** 所属模块 */
    public String getLayer() {
        return moduleType;
    }

    /** Properties of a "downLoadCenter" statistics event for this resource. */
    public Map<String, Object> getProperties() {
        // Keys are fixed strings and values are taken straight from the fields, so an unset field
        // goes in as a null value, which HashMap accepts.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("page", sourceFrom);
        map.put("action", actionType);
        map.put("module", moduleType);
        map.put("grade", grade);
        map.put("subject", subject);
        map.put("name", fileName);
        map.put("refId", refId);
        return map;
    }

    /** Properties of the "downLoadCenter" event sent when the app opens. */
    public Map<String, Object> getFirstProperties() {
        // Uses no fields, so it returns the same two fixed pairs for every item.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("page", "资源宝");
        map.put("action", "打开");
        return map;
    }

    public int getStatus() {
        return status;
    }

    public String getFullName() {
        // Joins savePath with the name from getFileName, so a stored ".a.pdf" in folder /x
        // resolves to /x/a.pdf. A null savePath leaves just the name, resolved against the working
        // directory. A null file name makes the File constructor throw NullPointerException.
        File file = new File(savePath, getFileName());
        return file.getAbsolutePath();
    }

    public String getRefId() {
        return refId;
    }

    /**
     * 获取列表显示名称
     */
    public String toString() {
        return (url == null) ? "DownItem" : url;
    }

    /**
     * 获取文件名称，去掉开头的点
     */
    public String getFileName() {
        // Only one leading dot is removed: "..x" gives ".x". A null or empty name comes back
        // unchanged.
        if (fileName != null && !fileName.isEmpty()) {
            if (fileName.startsWith(".")) {
                return fileName.substring(1);
            }
        }
        return fileName;
    }

    /**
     * 设置文件名称
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
