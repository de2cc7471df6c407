package com.wellaren.manager;

import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/** Names downloads and places them in the public Download folder. */
public final class DownloadHelper {
    private File getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Makes sure the download folder exists. */
    public void prepare() {
        getDirectory().mkdirs();
    }

    public String buildFileName(String contentDisposition, String url, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public Uri getDestinationUri(String fileName) {
        return Uri.fromFile(new File(getDirectory(), fileName));
    }
}
