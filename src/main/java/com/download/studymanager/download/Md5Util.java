/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits. Any failure, null
 * text included, gives an empty string.
 */
package com.download.studymanager.download;

import java.security.MessageDigest;

public class Md5Util {

    /**
     * 字符串的 MD5，小写十六进制
     */
    public static String getMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
