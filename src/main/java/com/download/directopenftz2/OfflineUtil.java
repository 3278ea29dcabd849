/*
 * Reads local .ftz2 packages as zip archives and derives a stored file name from a download path.
 * Both zip readers take the book's folder to be the first directory entry whose name contains the
 * separator; getBookIdFromZipFile returns that folder name, while getJsonObjectFromZipFile appends
 * a requested file name to it, reads that entry, optionally passes the bytes through
 * CipherTiku.crypt, and parses the text as JSON.
 */
package com.download.directopenftz2;

import android.util.Log;

import com.download.ciphertiku.CipherTiku;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class OfflineUtil {

    private static final String tag = "OfflineUtil --- ";

    /**
     * 根据在线文件包下载路径截取下载到本地的文件名
     *
     * @param packageUrl 在线文件包下载路径
     * @return 文件名，路径中没有分隔符时为 null
     */
    public static String getStoreFileName(String packageUrl) {
        String storeFileName;
        // Takes everything after the last separator, e.g. "a/b/c.ftz2" gives "c.ftz2"; a path
        // ending in the separator gives an empty string.
        int startIndex = packageUrl.lastIndexOf(File.separator);
        if (startIndex != -1) {
            storeFileName = packageUrl.substring(startIndex + 1);
        } else {
            storeFileName = null;
        }
        return storeFileName;
    }

    /**
     * 给定 ftz2 文件路径，获取其中 bookId
     *
     * @param filePath -- ###.ftz2文件路径
     * @return 目标 bookId
     */
    public static String getBookIdFromZipFile(String filePath) {
        String name = "";
        String bookId = "";

        ZipInputStream inZip = null;
        try {
            inZip = new ZipInputStream(new FileInputStream(filePath));

            ZipEntry ze;
            // 遍历Zip目录
            while ((ze = inZip.getNextEntry()) != null) {
                if (ze.isDirectory()) {                     // 获取当前遍历的目录
                    name = ze.getName();
                    if (name.contains(File.separator)) {
                        // Drops the final character, the trailing separator that directory entry
                        // names end with, e.g. "12345/" becomes "12345".
                        bookId = name.substring(0, name.length() - 1);
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "getBookIdFromZipFile() --- e = " + e.getMessage());

        } finally {
            try {
                if (inZip != null) {
                    inZip.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bookId;
    }

    // 小学教材-语文(XIAO_XUE_YUWEN)、小学教材-数学(XIAO_XUE_SHUXUE)、小学教材-英语(XIAO_XUE_YINGYU)
    public static final int XIAO_XUE_YUWEN = 65;
    public static final int XIAO_XUE_SHUXUE = 66;
    public static final int XIAO_XUE_YINGYU = 67;

    // 中学+高中 courseId 最小、最大值
    public static final int CHUZHONG_GAOZHONG_COURSE_ID_MIN = 42;
    public static final int CHUZHONG_GAOZHONG_COURSE_ID_MAX = 63;

    /**
     * 给定 .ftz2 文件路径、要查询文件，获取其 JSONObject
     *
     * @param bEnCode    -- true：需要进行解密
     * @param filePath   -- ###.ftz2文件路径
     * @param fileString -- 要读取的 json 文件
     * @return 目标 json 文件 JSONObject
     */
    public static JSONObject getJsonObjectFromZipFile(boolean bEnCode, String filePath, String fileString) {
        ArrayList<Byte> listByte = new ArrayList<>();
        JSONObject jsonObject = null;

        ZipInputStream inZip = null;
        ZipFile zipFile = null;
        InputStream is = null;
        boolean isHasEntry = false;
        boolean isZipFile = false;
        boolean isInputStream = false;
        try {
            // 解析本地压缩文件
            inZip = new ZipInputStream(new FileInputStream(filePath));

            String name = "";
            String readFileString = "";

            ZipEntry ze;
            // 遍历Zip目录
            while ((ze = inZip.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    name = ze.getName();
                    if (name.contains(File.separator)) {
                        // A leading separator is removed so the join has one separator, e.g.
                        // "12345/" plus "/book.json" gives "12345/book.json"; an empty fileString
                        // throws here and ends in the catch with null returned.
                        if (fileString.charAt(0) == File.separatorChar) {
                            fileString = fileString.substring(1);
                        }
                        name += fileString;
                        readFileString = name;
                        isHasEntry = true;
                        break;
                    }
                }
            }

            if (!isHasEntry) {
                return null;
            }

            // 读入该目标 Entry 下的内容
            zipFile = new ZipFile(filePath);
            isZipFile = true;
            ze = zipFile.getEntry(readFileString);
            // An entry that is missing, empty, or whose size is not recorded (getSize returns -1)
            // leaves jsonObject null.
            if (ze != null && ze.getSize() > 0) {
                is = zipFile.getInputStream(ze);
                isInputStream = true;

                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    for (int i = 0; i < len; i++) {
                        // Bytes go into a growing list since the total length is known only after
                        // the read loop ends, then are copied into an array of that length.
                        listByte.add(buffer[i]);
                    }
                }

                byte[] resultBytes = new byte[listByte.size()];
                for (int i = 0; i < listByte.size(); i++) {
                    resultBytes[i] = listByte.get(i);
                }

                String stringFile;
                if (bEnCode) {
                    // The whole entry is transformed before decoding as UTF-8; with bEnCode false
                    // the raw bytes are decoded as stored.
                    byte[] cryptBytes = CipherTiku.crypt(resultBytes, 0, resultBytes.length);
                    stringFile = new String(cryptBytes, "utf-8");

                } else {
                    stringFile = new String(resultBytes, "utf-8");
                }

                // Malformed JSON or a failed decode throws and is caught below, so the caller gets
                // null.
                jsonObject = new JSONObject(stringFile);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "getJsonObjectFromZipFile() --- error ! e = " + e.getMessage());

        } finally {
            try {
                if (inZip != null) {
                    inZip.close();
                }
                // The flags record which resources were actually opened, so only those are closed.
                if (isZipFile) {
                    zipFile.close();
                }
                if (isInputStream) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
}
