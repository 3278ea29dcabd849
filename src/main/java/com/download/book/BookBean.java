/*
 * Holds one textbook's description and fills it from a JSON object. parseJson reads the flat
 * fields directly, hands the "edition" object to the EditionBean made in the constructor, and
 * builds one RelationBean per "relation" element and one SectionIndex per "children" element, each
 * of which parses itself. Each SectionIndex recurses into its own children, so the result is a
 * tree rooted at sectionIndexArrayList.
 */
package com.download.book;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线获取与本地获取切片信息---【课本信息bean类】
 */

public class BookBean {

    public int category;                        // 教材类型
    public int type;                            // 教材枚举
    public int module;                          // 教材大模块
    public int courseId;                        // 教材小学科

    public int grade;                           // 年级
    public int semester;                        // 学期
    public int subject;                         // 科目

    public String name;                         // 课本名
    public String pressName;                    // 出版单位名
    public String printingTimes;                // 印刷次数
    public String editionTimes;                 // 版次
    public int version;                         // "人教、北师大、人民、冀教"等

    public int id;                              // 课本ID

    public  EditionBean editionBean;            // 内容信息
    /**
     * One entry per element of the "relation" array, in array order; empty when the key is missing
     * or the array is empty.
     */
    public ArrayList<RelationBean> relationBeanArrayList;


    public int status;                          // 状态
    public String cover;                        // 封面
    public int updateTime;                      // 更新时间

    public int packTime;                        // 打包时间
    public int packageSize;                     // 文件包大小
    public String packageUri;                   // 在线文件包下载路径

    public ArrayList<SectionIndex> sectionIndexArrayList;           // 每个小节以及对应时间点信息列表

    /**
     * Creating the nested holders here means parseJson and callers never meet null for these three
     * fields.
     */
    public BookBean() {
        editionBean = new EditionBean();
        relationBeanArrayList = new ArrayList<RelationBean>();
        sectionIndexArrayList = new ArrayList<SectionIndex>();
    }

    public void parseJson( JSONObject jsonObject ) {
        // Clearing first makes a repeat call replace the lists rather than append to the previous
        // book's entries.
        relationBeanArrayList.clear();
        sectionIndexArrayList.clear();

        // optInt and optString return 0 and an empty string for a missing key, so absent fields
        // reset to those defaults instead of throwing.
        category = jsonObject.optInt("category");
        type = jsonObject.optInt("type");
        module = jsonObject.optInt("module");
        courseId = jsonObject.optInt("courseId");
        version = jsonObject.optInt("version");
        pressName = jsonObject.optString("pressName");
        printingTimes = jsonObject.optString("printingTimes");
        editionTimes = jsonObject.optString("editionTimes");
        id = jsonObject.optInt("id");
        status = jsonObject.optInt("status");
        cover = jsonObject.optString("cover");
        name = jsonObject.optString("name");
        updateTime = jsonObject.optInt("updateTime");
        semester = jsonObject.optInt("semester");
        grade = jsonObject.optInt("grade");
        packTime = jsonObject.optInt("packTime");
        packageSize = jsonObject.optInt("packageSize");
        packageUri = jsonObject.optString("packageUri");
        subject = jsonObject.optInt("subject");

        // Only when "edition" is present is editionBean rewritten; otherwise it keeps whatever
        // values it already held.
        JSONObject jsonObjectEdition = jsonObject.optJSONObject("edition");
        if (jsonObjectEdition != null) {
            editionBean.parseJson(jsonObjectEdition);
        }

        JSONArray jsonArrayRelation = jsonObject.optJSONArray("relation");
        if (jsonArrayRelation != null && jsonArrayRelation.length() > 0) {
            int length = jsonArrayRelation.length();
            for (int i = 0; i < length; i++) {
                RelationBean relationBean = new RelationBean();
                relationBean.parseJson(jsonArrayRelation.optJSONObject(i));
                relationBeanArrayList.add(relationBean);
            }
        }

        // Top-level sections only; each SectionIndex.parseJson call walks its own nested
        // "children".
        JSONArray jsonArrayChildren = jsonObject.optJSONArray("children");
        if (jsonArrayChildren != null && jsonArrayChildren.length() > 0) {
            int length = jsonArrayChildren.length();
            for (int i = 0; i < length; i++) {
                SectionIndex sectionIndex = new SectionIndex();
                sectionIndex.parseJson(jsonArrayChildren.optJSONObject(i));
                sectionIndexArrayList.add(sectionIndex);
            }
        }
    }
}
