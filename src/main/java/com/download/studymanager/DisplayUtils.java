/*
 * Converts dips to pixels, rounded: 10 dip at density 1.5 becomes 15.
 */
package com.download.studymanager;

import android.content.Context;

public class DisplayUtils {

    public static int dip2px(Context context, float dipValue) {
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
