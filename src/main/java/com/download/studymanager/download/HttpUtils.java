/*
 * Builds GET requests to the resource server and hands them to MainApplication's request queue,
 * where Volley parses each reply as a JSON object for the listener. Each public method only
 * assembles a path and query string. get prefixes the server base, and encode URL-encodes each
 * text parameter, turning null into an empty value. The overloads without an error listener pass
 * null, so failures are not reported to their callers.
 */
package com.download.studymanager.download;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.download.studymanager.MainApplication;
import com.download.studymanager.controls.Utils;

/**
 * 与资源服务器的请求：配置、资源列表、搜索、下载通知
 */
public class HttpUtils {

    /** 服务器地址，由系统属性 studymanager.server 设置 */
    private static String getServer() {
        // The base must end with a slash, because get appends paths such as "config?machine=..."
        // directly to it.
        return System.getProperty("studymanager.server", "http://data.example/");
    }

    public static void requesConfig(Response.Listener<JSONObject> listener) {
        requesConfig(listener, null);
    }

    public static void requesConfig(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("config?machine=" + encode(Utils.getMachineModule()), listener, errorListener);
    }

    public static void requesQuanBu(String page, String number, String module, String grade, String subject,
            String edition, String press, String bookName, Response.Listener<JSONObject> listener) {
        requesQuanBu(page, number, module, grade, subject, edition, press, bookName, listener, null);
    }

    public static void requesQuanBu(String page, String number, String module, String grade, String subject,
            String edition, String press, String bookName, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        get("list?page=" + encode(page) + "&number=" + encode(number) + "&module=" + encode(module)
                + "&grade=" + encode(grade) + "&subject=" + encode(subject) + "&edition=" + encode(edition)
                + "&press=" + encode(press) + "&name=" + encode(bookName), listener, errorListener);
    }

    /**
     * page is an int and goes into the query without encoding.
     */
    public static void requesSearchBook(String module, String key, int page, Response.Listener<JSONObject> listener) {
        get("search?module=" + encode(module) + "&key=" + encode(key) + "&page=" + page, listener, null);
    }

    /** 通知服务器该资源被下载 */
    public static void requesDownload(String refId, Response.Listener<JSONObject> listener) {
        get("download?id=" + encode(refId), listener, null);
    }

    private static void get(String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The (JSONObject) cast selects the constructor that takes a request body; null means no
        // body is sent with the GET.
        MainApplication.getInstance().addToRequestQueue(
                new JsonObjectRequest(Request.Method.GET, getServer() + path, (JSONObject) null, listener, errorListener));
    }

    private static String encode(String value) {
        try {
            // Spaces become '+', and non-ASCII text is sent as UTF-8 percent escapes, so "a b"
            // becomes "a+b".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
