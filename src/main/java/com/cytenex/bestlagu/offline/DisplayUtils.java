/*
 * Reads the screen's width and size class from a context's resources, looking them up again on
 * every call and keeping no state.
 */
package com.cytenex.bestlagu.offline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What ColumnGridLayoutManager needs to know of the screen.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * False on a small screen, where a grid keeps the column count it was given.
     */
    static boolean canAdjustColumns(Context context) {
        // The mask keeps only the size bits of screenLayout and drops its other flags, so the
        // result can be compared with one size constant.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Normal, large, xlarge and undefined sizes all return true.
        return size != Configuration.SCREENLAYOUT_SIZE_SMALL;
    }
}
