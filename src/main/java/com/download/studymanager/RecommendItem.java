/*
 * Public-field data holder for one recommended entry: its identity, cover, name, DownItem list,
 * size, edition and printing details, and grade, semester and subject codes.
 */
package com.download.studymanager;

import com.download.studymanager.download.DownItem;

import java.util.ArrayList;

public class RecommendItem {
    public String id;
    public String cover;
    public String name;
    public ArrayList<DownItem> mArray;
    public Long size;
    public String printingTimes;
    public String edtionname;// 版本名称
    public String editionTimes;
    public int grade;
    public int semester;
    public int subject;
    public int count;
}
