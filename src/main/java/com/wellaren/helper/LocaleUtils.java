/*
 * Builds an Accept-Language value from the current resource locale.
 */
package com.wellaren.helper;

import android.content.Context;

import java.util.Locale;

public final class LocaleUtils {
    private LocaleUtils() {
    }

    /** The Accept-Language header for the app's locale, e.g. "en-US,en;q=0.8". */
    public static String getAcceptLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String tag = locale.toLanguageTag();
        if (locale.getCountry().length() == 0) {
            return tag;
        }
        // For example, fr_CA gives "fr-CA,fr;q=0.8", while a locale without a country gives only
        // its tag, such as "fr".
        return tag + "," + locale.getLanguage() + ";q=0.8";
    }
}
