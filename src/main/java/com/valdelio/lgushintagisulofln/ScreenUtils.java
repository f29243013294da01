/*
 * Static helpers that read the current resources: one sorts the screen into a size bucket, the
 * other gives its width in pixels.
 */
package com.valdelio.lgushintagisulofln;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size helpers.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return true when the configuration's screen size is small or normal
     */
    static boolean isSmallScreen(Context context) {
        // Masking keeps only the size bits of screenLayout, so LARGE, XLARGE and an undefined size
        // all give false.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL || size == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * @return the display width in pixels
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
