package com.wellaren.web;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.entertainment.news247.R;
import com.wellaren.TestSupport;
import com.wellaren.activity.*;
import com.wellaren.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    private static final String SITE = "https://www.example.com/";
    private MainActivity activity;
    private ApplicationContext app;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
        show(0);
    }

    /** Chooses a module in the drawer. */
    private void show(int position) {
        if (position > 0) ((ListView) activity.findViewById(R.id.navigation)).performItemClick(null, position, position);
        TestSupport.await(() -> true);
        web = (WebView) activity.findViewById(R.id.web);
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    /** The shown action bar item, or null. */
    private ActionMenuItemView item(int id) {
        TestSupport.await(() -> true);
        return (ActionMenuItemView) activity.findViewById(id);
    }

    private int icon(int id) {
        return shadowOf(item(id).getItemData().getIcon()).getCreatedFromResId();
    }

    /** A link tapped on a loaded page. */
    private boolean tap(String url) {
        client.onPageFinished(web, "http://wellaren_base");
        return client.shouldOverrideUrlLoading(web, url);
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertOpens(Class<?> screen, String url) {
        Intent intent = next();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("URL"));
    }

    private void assertViews(String action, String data) {
        Intent intent = next();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void showsContentTitleAndProgressAndTracksTheModule() {
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("http://wellaren_base", html.baseUrl);
        assertEquals(app.dataManager.getWeb(1).getData(), html.data);
        assertEquals("News 24/7", activity.getSupportActionBar().getTitle());
        chrome.onReceivedTitle(web, "Heute");
        assertEquals("Heute", activity.getSupportActionBar().getTitle());
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.web_progress);
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        show(1);
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Accept-Language", "de-DE,de;q=0.8"),
                shadowOf(web).getLastAdditionalHttpHeaders());
        List<String> views = new ArrayList<>();
        ShadowLog.getLogsForTag("PageTracker").forEach(log -> views.add(log.msg));
        assertEquals(List.of("View of 5f0c1a2e-home", "View of 5f0c1a2e-site"), views);
    }

    @Test
    public void menuFollowsHistoryLoadStateAndTheme() {
        client.onPageStarted(web, "http://wellaren_base", null);
        assertNotNull(item(R.id.menu_cancel));
        assertNull(item(R.id.menu_refresh));
        client.onPageFinished(web, "http://wellaren_base");
        assertNull(item(R.id.menu_cancel));
        assertNull(item(R.id.menu_refresh));

        show(1);
        assertNull(item(R.id.menu_backward));
        assertEquals(R.drawable.ic_refresh_black_24dp, icon(R.id.menu_refresh));
        item(R.id.menu_refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).pushEntryToHistory(SITE);
        shadowOf(web).pushEntryToHistory(SITE + "news");
        activity.supportInvalidateOptionsMenu();
        assertNull(item(R.id.menu_forward));
        assertEquals(R.drawable.holo_light_navigation_back, icon(R.id.menu_backward));
        item(R.id.menu_backward).performClick();
        assertNull(item(R.id.menu_backward));
        app.configManager.theme.PrimaryBgColor = "DARK";
        activity.supportInvalidateOptionsMenu();
        assertEquals(R.drawable.holo_dark_navigation_forward, icon(R.id.menu_forward));
        assertEquals(R.drawable.ic_refresh_white_24dp, icon(R.id.menu_refresh));
    }

    @Test
    public void routesEachKindOfLink() {
        assertTrue(tap("market://details?id=org.example"));
        assertViews(Intent.ACTION_VIEW, "market://details?id=org.example");
        assertTrue(tap("market://details?id=org.example"));
        assertNull(next());
        tap("wellaren.youtube:abc123");
        assertEquals("abc123", next().getStringExtra("VIDEO_ID"));
        tap("wellaren.video:https://www.example.com/clip.mp4");
        assertOpens(ExoMediaPlayerActivity.class, "https://www.example.com/clip.mp4");
        tap("wellaren.audio:https://www.example.com/podcast.mp3");
        assertOpens(MediaPlayerActivity.class, null);
        assertEquals("https://www.example.com/podcast.mp3", app.mediaPlayer.title);
        assertFalse(app.mediaPlayer.isPlaying());
        tap("http://wellaren_base/www.example.com/news");
        // "http:///host/path": the WebView reads any number of slashes after http: alike
        assertOpens(WebBrowserActivity.class, "http:///www.example.com/news");
        assertTrue(tap("wtai://wp/mc;5551234"));
        assertViews(Intent.ACTION_VIEW, "tel:5551234");
        tap("tel:5551234");
        assertViews(Intent.ACTION_DIAL, "tel:5551234");
        tap("mailto:news@example.com");
        assertViews(Intent.ACTION_SENDTO, "mailto:news@example.com");
        assertFalse(tap("about:blank"));
        tap("intent://scan#Intent;scheme=zxing;package=org.example.scan;end");
        assertViews(Intent.ACTION_VIEW, "market://search?q=pname:org.example.scan");
        for (String media : new String[]{"clip.mp4", "podcast.mp3", "photo.JPG"}) {
            tap(SITE + media);
            assertOpens(WebActionActivity.class, SITE + media);
        }
        assertTrue(tap(SITE + "report.pdf"));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
        tap(SITE + "news");
        assertOpens(WebBrowserActivity.class, SITE + "news");
        tap("https://twitter.com/intent/tweet?url=" + SITE);
        assertViews(Intent.ACTION_VIEW, "https://twitter.com/intent/tweet?url=" + SITE);
        assertNull(next());

        client.shouldOverrideUrlLoading(web, SITE + "more");
        assertEquals(SITE + "more", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void downloadsOnlyWithStoragePermission() {
        DownloadListener listener = shadowOf(web).getDownloadListener();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        String url = SITE + "files/data.zip";
        listener.onDownloadStart(url, "", null, "application/zip", 10);
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, downloads.getRequestCount());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        tap(SITE + "report.pdf");
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("report.pdf", request.getTitle());
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
                request.getAllowedNetworkTypes());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        listener.onDownloadStart(url, "", null, "application/zip", 10);
        request = shadowOf(downloads.getRequest(1));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("data.zip", request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith("/data.zip"));
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals("Downloading: data.zip", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserHandsThePickedFileOrNull() throws Exception {
        Uri picked = Uri.parse("content://org.example.files/doc/notes.txt");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream("hi".getBytes()));
        List<Object> got = new ArrayList<>();
        ((WebFragment.ChromeClient) chrome).openFileChooser(got::add);
        chrome.onShowFileChooser(web, got::add, null);
        shadowOf(activity).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(picked));
        Uri file = (Uri) got.get(0);
        assertArrayEquals(new Uri[]{file}, (Uri[]) got.get(1));
        assertEquals("hi", new String(Files.readAllBytes(Paths.get(file.getPath()))));

        chrome.onShowFileChooser(web, got::add, null);
        shadowOf(activity).receiveResult(next(), Activity.RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertNull(got.get(2));
    }

    @Test
    public void failedLoadShowsErrorPageAndRefreshLoadsModule() {
        show(1);
        web.loadUrl(SITE + "gone");
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", SITE + "gone");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("http://wellaren_base", page.baseUrl);
        assertTrue(page.data.contains("<h1>Page not found</h1>"));
        item(R.id.menu_refresh).performClick();
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertEquals(0, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void pageScriptsReachToastAndTheme() {
        WebFragment.JsBridge bridge = (WebFragment.JsBridge) shadowOf(web).getJavascriptInterface("WellaRen");
        bridge.showToast("Theme: LIGHT");
        assertEquals("Theme: LIGHT", ShadowToast.getTextOfLatestToast());
        assertEquals("LIGHT", bridge.getDisplayTheme());
    }

    @Test
    public void targetScreensShowTheirUrlOrPlayer() {
        for (Class<? extends Activity> screen : List.of(WebBrowserActivity.class, WebActionActivity.class)) {
            Activity shown = Robolectric.buildActivity(screen, new Intent().putExtra("URL", SITE)).setup().get();
            assertEquals(SITE, shadowOf((WebView) shadowOf(shown).getContentView()).getLastLoadedUrl());
        }
        String clip = SITE + "clip.mp4";
        ShadowVideoView video = shadowOf((VideoView) shadowOf(Robolectric.buildActivity(ExoMediaPlayerActivity.class,
                new Intent().putExtra("URL", clip)).setup().get()).getContentView());
        assertEquals(clip, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        String podcast = SITE + "podcast.mp3";
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(podcast), new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.mediaPlayer.load(podcast, "Podcast");
        Button button = (Button) shadowOf(Robolectric.buildActivity(MediaPlayerActivity.class).setup().get()).getContentView();
        assertEquals("Play", button.getText());
        button.performClick();
        TestSupport.await(() -> players.get(0).isPlaying());
        assertEquals("Pause", button.getText());
        button.performClick();
        assertFalse(players.get(0).isPlaying());
    }
}
