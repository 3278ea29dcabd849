/*
 * Static helpers shared across the app: a lazily created thread pool, message and toast posting
 * through handlers, a SharedPreferences cache for the server config, network-type detection, and
 * file name, size and date formatting. Also maps between module names and their storage folders.
 * MODULE_ALIASES and MODULE_FOLDERS work together: matchPath first rewrites a server module name
 * through the aliases and then looks it up in the folders, while matType maps a folder path back
 * to a module name.
 */
package com.download.studymanager.controls;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.download.studymanager.download.DataCleanManager;

/**
 * 公共工具：消息、线程池、提示、配置缓存、网络状态、模块与文件夹的对应、文件名与时间格式
 */
public class Utils {

    private static final String CACHE_NAME = "configCache";
    private static final String CACHE_KEY = "configJson";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /** 模块名与其在存储根目录下的文件夹，matType 按此顺序查找 */
    private static final String[][] MODULE_FOLDERS = {
            {"同步全练", "五三全练"}, {"中学教材全解", "五三全解"},
            {"语文全解", "教材全解/语文"}, {"数学全解", "教材全解/数学"}, {"英语全解", "教材全解/英语"},
            {"石家庄名师", "石家庄名师"}, {"启东名师", "启东名师"}, {"海淀名师", "海淀名师"},
            {"决胜中高考", "决胜中高考"}, {"小歌手", "SmallSinger"}, {"准备上小学", "幼升小测试"},
            {"黄冈视频", "黄冈视频"}, {"黄冈特训", "黄冈特训"}, {"单词记忆", "单词记忆"},
            {"课本点读", "课本点读"}, {"口语评测", "口语评测"}, {"名校课堂", "名校课堂"},
            {"趣味故事", "趣味故事"}, {"名师辅导班", "名师辅导班"}, {"奥数训练班", "奥数训练班"},
            {"全品视频", "全品视频"}, {"动漫教学", "动漫教学"}, {"趣味积木", "趣味积木"},
            {"拍拍鼓", "拍拍鼓"}, {"曲一线教辅", "曲一线教辅"}};

    /** 服务器上的模块名与本地模块名不同的几种 */
    private static final String[][] MODULE_ALIASES = {
            {"石家庄", "石家庄名师"}, {"启东视频", "启东名师"}, {"海淀视频", "海淀名师"},
            {"高考试题", "决胜中高考"}, {"中考精讲", "决胜中高考"}, {"高考精讲", "决胜中高考"},
            {"中考试题", "决胜中高考"}, {"高考视频", "决胜中高考"}, {"中考视频", "决胜中高考"}};

    private static ExecutorService executor;

    /**
     * The method is synchronized, so two threads calling it at once cannot create two pools. The
     * cached pool reuses idle threads and adds new ones as tasks arrive.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * 发送带参数的消息，delay 毫秒后送达；handler 为空时不发送
     */
    public static void sendMessageWithDetails(Handler handler, int what, Object obj, int arg1, int arg2, long delay) {
        if (handler == null) {
            return;
        }
        // obtainMessage takes a Message from the shared pool and sets what, arg1, arg2 and obj in
        // one call. A delay of 0 delivers the message as soon as the handler's queue reaches it.
        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        handler.sendMessageDelayed(msg, delay);
    }

    public static void showToast(final Context context, final String text) {
        // Posting to the main looper lets this be called from worker threads, where Toast.makeText
        // would otherwise need a looper of its own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(Handler handler, final Activity activity, final int resId) {
        if (handler == null || activity == null) {
            return;
        }
        // The toast runs on whichever thread owns handler; a null handler or activity drops it
        // without notice.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 保存服务器返回的整个配置 */
    public static void SaveLocal(Context context, String json) {
        // Mode 0 is Context.MODE_PRIVATE. commit blocks until the write is done, so a
        // getCache_Json call that follows sees the new value.
        SharedPreferences.Editor editor = context.getSharedPreferences(CACHE_NAME, 0).edit();
        editor.putString(CACHE_KEY, json);
        editor.commit();
    }

    /** 缓存的配置，没有时为 null */
    public static String getCache_Json(Context context) {
        return context.getSharedPreferences(CACHE_NAME, 0).getString(CACHE_KEY, null);
    }

    /** 设备型号，即配置中 machine_module 的键 */
    public static String getMachineModule() {
        return Build.MODEL;
    }

    /** 1: Wi-Fi, 2: 数据流量, 0: 无网络 */
    public static int getNetStatus(Context context) {
        // Returns 0 when there is no ConnectivityManager, no active network, or a network that is
        // not yet connected. Any connected type other than Wi-Fi, Ethernet for example, counts as
        // 2.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static boolean checkNetWorkAvailable(Context context) {
        return getNetStatus(context) != 0;
    }

    /** 模块的保存文件夹，如 "/五三全练"；未知模块为 null */
    public static String matchPath(String module) {
        if (module == null) {
            return null;
        }
        // Aliases are matched by contains and applied in order, each match replacing module. For
        // example "启东视频数学" becomes "启东名师", which then matches that folder entry and yields
        // "/启东名师".
        for (String[] alias : MODULE_ALIASES) {
            if (module.contains(alias[0])) {
                module = alias[1];
            }
        }
        // The first folder entry whose name appears anywhere in module wins, so the order of
        // MODULE_FOLDERS decides overlapping names; "同步全练" yields "/五三全练".
        for (String[] pair : MODULE_FOLDERS) {
            if (module.contains(pair[0])) {
                return "/" + pair[1];
            }
        }
        return null;
    }

    /** 由文件夹路径得到模块名；未知路径为 "" */
    public static String matType(String path) {
        if (path != null) {
            // The first folder found inside the path decides: a path containing "教材全解/数学" passes
            // the first three entries and yields "数学全解".
            for (String[] pair : MODULE_FOLDERS) {
                if (path.contains(pair[1])) {
                    return pair[0];
                }
            }
        }
        return "";
    }

    /** 去掉文件名中不能用的字符 */
    public static String formatString(String name) {
        return name == null ? "" : removeInvalidSeprator(name).trim();
    }

    public static String removeInvalidSeprator(String name) {
        // Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe, plus CR, LF and tab. A null name throws here, while formatString turns null
        // into "".
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "");
    }

    /** 下载中的临时文件名；不能用的名称为 null */
    public static String formatFileName(String fileName) {
        // Blank names give null rather than a bare ".tmp". The name is not cleaned here, so any
        // characters it holds stay in the temporary name.
        if (fileName == null || fileName.trim().isEmpty()) {
            return null;
        }
        return fileName + ".tmp";
    }

    /** 建立 size 字节的文件；已有的文件保留 */
    public static void createNewFile(File file, long size) {
        // An existing file is kept with its current length and content, even when size differs.
        if (file.exists()) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            // setLength sizes the file up front, so writes at any offset below size land inside
            // it. An exception is only printed, which can leave the file missing or shorter than
            // size.
            raf.setLength(size);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** 秒数的日期文本 */
    public static String ChangeTime(String seconds) {
        try {
            // Seconds become milliseconds for Date. Text that is not a whole number comes back
            // unchanged, and seconds must not be null.
            long time = Long.parseLong(seconds.trim()) * 1000;
            return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(new Date(time));
        } catch (NumberFormatException e) {
            return seconds;
        }
    }

    /** 比较两个日期文本：a 较早为负，较晚为正 */
    public static int compareTimes(String a, String b) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA);
        try {
            // Both strings are parsed as yyyy-MM-dd. If either fails to parse, plain string order
            // is used, which still orders zero-padded dates correctly. A null that reaches parse
            // gives 0.
            return format.parse(a).compareTo(format.parse(b));
        } catch (ParseException e) {
            return a.compareTo(b);
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /** 字节数的显示文本 */
    public static String getFileSize(long size) {
        return DataCleanManager.getFormatSize(size);
    }

    /** 进度条用的整数：大文件按 KB 计 */
    public static int getSizeInProgress(long value, long total) {
        // Progress bars take an int, so when total is above Integer.MAX_VALUE / 2 (1073741823) the
        // value is divided by 1024. With total 3,000,000,000, a value of 1,500,000,000 becomes
        // 1,464,843. The bar's maximum needs the same scaling, for example
        // getSizeInProgress(total, total).
        return (int) (total > Integer.MAX_VALUE / 2 ? value / 1024 : value);
    }

    /** 通知栏显示的文件名，过长时截短 */
    public static String getStrShowSize(String fileName) {
        if (fileName == null) {
            return "";
        }
        // A name over 20 characters keeps its first 20 and gets "...", so a 25-character name
        // shows as 23.
        return fileName.length() > 20 ? fileName.substring(0, 20) + "..." : fileName;
    }
}
