/*
 * Creates the app-wide managers once at process start and keeps them in public fields that screens
 * reach by casting the application context. Image loading is set up first and then the data
 * manager, which the config and session managers read when they are built. The user agent is
 * computed last.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.webkit.WebSettings;

import com.wellaren.common.ErrorLogger;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.ConnectionHelper;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.DataManager;
import com.wellaren.manager.DownloadHelper;
import com.wellaren.manager.MediaPlayerManager;
import com.wellaren.manager.PageTracker;
import com.wellaren.manager.SessionManager;
import com.entertainment.news247.R;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The application object holds the managers that every screen reaches through
 * getApplicationContext().
 */
public final class ApplicationContext extends Application {
    public ConfigManager configManager;
    public DataManager dataManager;
    public SessionManager sessionManager;
    public CredentialStore credentialStore;
    public PageTracker pageTracker;
    public MediaPlayerManager mediaPlayer;
    public DownloadHelper downloadHelper;
    public ConnectionHelper connectionHelper;
    public String userAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader needs a native library folder, which some hosts leave unset.
        if (getApplicationInfo().nativeLibraryDir == null) {
            getApplicationInfo().nativeLibraryDir = getApplicationInfo().dataDir + "/lib";
        }
        // Comes after the library-folder fix above, so initialization sees the folder.
        Fresco.initialize(this);

        dataManager = new DataManager(this);
        configManager = new ConfigManager(dataManager);
        sessionManager = new SessionManager(dataManager);
        credentialStore = new CredentialStore(this);
        pageTracker = new PageTracker();
        mediaPlayer = new MediaPlayerManager();
        downloadHelper = new DownloadHelper();
        connectionHelper = new ConnectionHelper(this);
        userAgent = buildUserAgent();
    }

    /**
     * Appends the app name, stripped to ASCII letters and digits, and the version name to
     * WebView's default agent. For example, "My App!" at version 2.1 gives "<default> MyApp/2.1".
     * If the package lookup fails the version part stays empty.
     */
    private String buildUserAgent() {
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return WebSettings.getDefaultUserAgent(this) + " " + getString(R.string.app_name).replaceAll("[^A-Za-z0-9]", "") + "/" + version;
    }
}
