package com.wellaren.util;

import android.webkit.MimeTypeMap;

public final class MimeTypeResolver {
    private MimeTypeResolver() {
    }

    /** The MIME type guessed from the URL's file extension, or null when there is none. */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.length() == 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
