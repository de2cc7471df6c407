package com.wellaren.common;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** White on dark colours, black on light ones, by the colour's perceived luminance. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
