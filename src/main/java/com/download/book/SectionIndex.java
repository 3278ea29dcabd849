/*
 * Parses one node of a book's section tree from JSON: its id and name, a list of integer "video2"
 * ids, a list of KeypointBean entries and its child sections. Children are parsed by calling
 * parseJson on new SectionIndex objects, so the nesting depth follows the JSON.
 */
package com.download.book;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线获取与本地获取切片信息---【每个小节以及对应时间点信息列表(children)bean类】
 */

public class SectionIndex {

    public int id;
    public String name;
    public ArrayList<Integer> video2ArrayList;
    public ArrayList<KeypointBean> keypointArrayList;
    public ArrayList<SectionIndex> sectionIndexArrayList;

    /**
     * Set to the length of "children" when that array is non-empty, so after parseJson it equals
     * sectionIndexArrayList.size().
     */
    public int count;                                                   // 子列表实际个数，0 表示没有子列表

    public SectionIndex() {
        video2ArrayList = new ArrayList<Integer>();
        keypointArrayList = new ArrayList<KeypointBean>();
        sectionIndexArrayList = new ArrayList<SectionIndex>();
    }

    public void parseJson(JSONObject jsonObject) {
        // Resetting the lists and count lets an instance be reused without mixing in entries from
        // an earlier parse.
        video2ArrayList.clear();
        keypointArrayList.clear();
        sectionIndexArrayList.clear();

        id = jsonObject.optInt("id");               // 此条内容的id号
        name = jsonObject.optString("name");
        count = 0;

        JSONArray jsonArrayVideo2 = jsonObject.optJSONArray("video2");
        if (jsonArrayVideo2 != null && jsonArrayVideo2.length() > 0) {
            int length = jsonArrayVideo2.length();
            for (int i = 0; i < length; i++) {
                // optInt yields 0 for an element that cannot be read as a number, so such entries
                // are stored as 0 rather than skipped.
                int video2Id = jsonArrayVideo2.optInt(i);
                video2ArrayList.add(video2Id);
            }
        }

        JSONArray jsonArrayKeypoint = jsonObject.optJSONArray("keypoint");
        if (jsonArrayKeypoint != null && jsonArrayKeypoint.length() > 0) {
            int length = jsonArrayKeypoint.length();
            for (int i = 0; i < length; i++) {
                KeypointBean keypointBean = new KeypointBean();
                keypointBean.parseJson(jsonArrayKeypoint.optJSONObject(i));
                keypointArrayList.add(keypointBean);
            }
        }

        JSONArray jsonArrayChildren = jsonObject.optJSONArray("children");
        if (jsonArrayChildren != null && jsonArrayChildren.length() > 0) {
            count = jsonArrayChildren.length();

            int length = jsonArrayChildren.length();
            for (int i = 0; i < length; i++) {
                SectionIndex sectionIndex = new SectionIndex();
                sectionIndex.parseJson(jsonArrayChildren.optJSONObject(i));
                sectionIndexArrayList.add(sectionIndex);
            }
        }
    }

    /**
     * Id and name of one key point attached to a section; missing keys become 0 and an empty
     * string.
     */
    public static class KeypointBean {

        public int id;
        public String name;

        public void parseJson(JSONObject jsonObject) {
            id = jsonObject.optInt("id");
            name = jsonObject.optString("name");
        }
    }
}
