/*
 * Holds one entry of a book's "relation" array; parseJson copies six keys straight into public
 * fields, with optInt and optString giving 0 or an empty string for any missing key. BookBean
 * makes a fresh instance per array element, so nothing carries over between entries.
 */
package com.download.book;

import org.json.JSONObject;

/**
 * 在线获取与本地获取切片信息---【内容关系(relation)bean类】
 */

public class RelationBean {

    public int category;                                                 // 类型代码
    public String name;                                                 // 中文名字
    public String extCode;                                               // 类型名字
    public int module;                                                   // 模块代码
    public int type;
    public int id;

    public void parseJson( JSONObject jsonObject ) {
        category = jsonObject.optInt("category");
        name = jsonObject.optString("name");
        extCode = jsonObject.optString("extCode");
        module = jsonObject.optInt("module");
        type = jsonObject.optInt("type");
        id = jsonObject.optInt("id");
    }
}
