/*
 * Holds app-wide settings as static fields: fixed constants, defaults that screens read, and
 * values rewritten at run time. A static initializer sets isTestMode once, when the class loads,
 * from whether a marker file exists at the external storage root. setFragmentHeight measures the
 * window and its content view, then overwrites the per-list item limits and systemBarHeight, so
 * readers see the defaults declared at the end until it has run. It should run after layout, since
 * a view's height is 0 before then.
 */
package com.download.studymanager;

import android.app.Activity;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import java.io.File;

/**
 * 配置算法与简单逻辑
 */
public class AppConfig {
    // 数据库配置
    public static final String DB_NAME = "download.db";
    // 数据库刷新时间
    public static final int updateDbTime = 2000;
    // 对话框显示延迟
    public static final int dialogShowDelay = 200;

    // 开始 2 000 000 000
    public final static int DB_O_MINREFID = 2000000000;

    //DB开始 UID
    public final static int DB_MIN_REFID = 147483640;

    // 最大纵向偏移量
    public static final int TOUCH_MAX_YPOSE = 8;

    // 回弹滚动速度
    public static final int GridEvePut = 50;

    //滑动变化
    public static final int EvMoveSize = 2;

    /**
     * One mebibyte: 1024 * 1024 = 1048576.
     */
    public static final int everySize = 1024 * 1024;

    // 鼠标wheel滑动跨度
    public static final int mouseScrollY = 12;

    public static final int WAIT_TIME = 600;

    public static boolean isTestMode = true;

    public static final int itemHeight = 48;

    // savePathMode  0位默认 1为自由选择
    public static int savePathMode = 0;

    // 存储路径选择
    public static String[] savePathData = {"本地磁盘", "TF存储卡"};

    // 外部存储根目录下存在标记文件时启用测试模式
    static {
        // Static field initializers and this block run in source order, so the true assigned to
        // isTestMode above is always replaced here by the result of the file check.
        File test = new File(Environment.getExternalStorageDirectory() + "/studyManager.test");
        if (test != null && test.exists()) {
            isTestMode = true;
        } else {
            isTestMode = false;
        }
    }

    public static int systemBarHeight = 27;

    public static int maxSpinnerItem = 11;

    public static void setFragmentHeight(Activity activity) {
        DisplayMetrics d = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(d);
        int height = d.heightPixels;

        View contentTextView = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        int contyentHeight = contentTextView.getHeight();

        // Shadows the static field: the screen height minus the content height, e.g. 800 - 773 =
        // 27, which the branch below stores as 27 - 8 = 19, or as 0 when the content fills the
        // whole screen.
        int systemBarHeight = height - contyentHeight;

        // 1 推荐最大内容数目
        recommendItemHeight = contyentHeight - 505;

        // 2 资源已停用
        resourceMaxItem = (int) ((contyentHeight - 271) / 96 + 1) * 2;

        // 3 下载列表  listView 列表长度可以覆盖区域
        downloadMaxItem = (int) ((contyentHeight - 251) / 100 + 1);

        // 4 推荐最大   查询上限
        recommendMaxItem = ((recommendItemHeight + 243) / 96 + 1) * 2;

        // 5 推荐最小   查询下限
        recommendMinItem = (recommendItemHeight / 96 + 1) * 2;

        // 6 跳转到最大 资源
        skipResourcesMaxItem = ((contyentHeight - 102) / 96 + 1) * 2;

        // 7 跳转到最大 下载
        skipDownloadingMaxItem = (contyentHeight - 145) / 96 + 1;

        // 测试
        resourceMaxItem = 8;
        // These fixed values replace the counts computed above, so after this call resourceMaxItem
        // is 8, downloadMaxItem is 4 and recommendMaxItem is 8, whatever the screen size.
        downloadMaxItem = 4;
        recommendMaxItem = resourceMaxItem;

        // 修正 system bar高度
        if (systemBarHeight == 0)
            AppConfig.systemBarHeight = 0;
        else
            AppConfig.systemBarHeight = systemBarHeight - 8;
        maxSpinnerItem = 10000;
    }

    public static int resItemHeight = 97;
    public static int recommendItemHeight = 0;
    public static int recommendMaxItem = 10;
    public static int recommendMinItem = 0;
    public static int resourceMaxItem = 10;
    public static int downloadMaxItem = 5;
    public static int skipResourcesMaxItem = 12;
    public static int skipDownloadingMaxItem = 6;
}
