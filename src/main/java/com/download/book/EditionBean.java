/*
 * Reads the id and name of a book's edition from JSON, giving 0 and an empty string when absent.
 */
package com.download.book;

import org.json.JSONObject;

/**
 * 在线获取与本地获取切片信息---【内容信息(edition)bean类】
 */

public class EditionBean {

    public int id;
    public String name;

    public void parseJson( JSONObject jsonObject ) {
        id = jsonObject.optInt("id");
        name = jsonObject.optString("name");
    }
}
