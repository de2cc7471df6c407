package com.wellaren.manager;

import android.util.Log;

/**
 * A plain stand-in for the analytics service that counts page views: it only logs each view.
 */
public final class PageTracker {
    public void track(String guid) {
        Log.i("PageTracker", "View of " + guid);
    }
}
