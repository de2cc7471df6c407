/*
 * Hosts one module's web content in a WebView, loading either a remote link or inline HTML chosen
 * by the module's web record, and routes each navigation the page attempts to the right handler.
 * onCreate fetches the web and module records, onViewCreated configures the WebView and loads or
 * restores content, and the nested clients then drive the progress bar, action-bar title, options
 * menu, file chooser and downloads. The firstLoad, userNavigated, pendingReload and lastUrl fields
 * are shared by the fragment, its menu callbacks and PageWebViewClient, so their updates must stay
 * in step. Custom URL schemes from the page open native players, dialers, mail, the store or other
 * activities instead of loading in place.
 */
package com.wellaren.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.data.Web;
import com.wellaren.helper.LocaleUtils;
import com.wellaren.common.ErrorLogger;
import com.wellaren.util.FilePathResolver;
import com.wellaren.util.MimeTypeResolver;
import com.entertainment.news247.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Expects to be attached to a MainActivity that uses an AppCompat action bar and to receive a
 * "ModuleId" argument; onCreate must run before onViewCreated because the view setup reads
 * appContext, web and module.
 */
public final class WebFragment extends Fragment {

    /**
     * Key from the "ModuleId" argument; Bundle.getLong yields 0 when the argument is absent.
     */
    private Long moduleId;
    /**
     * Assigned in onViewCreated, so lifecycle methods that can run earlier, such as onPause and
     * onResume, check it for null first.
     */
    private WebView webView;
    /**
     * Web record for the module; its type "Link" means data is a URL to load, any other type means
     * data is an HTML string loaded against baseUrl.
     */
    private Web web;
    private Module module;
    private ProgressBar progressBar;
    private ApplicationContext appContext;
    /**
     * Upload callback for the older openFileChooser paths, answered with a single Uri in
     * onActivityResult and then cleared.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Upload callback for onShowFileChooser, answered with a Uri array (or null on cancel) in
     * onActivityResult and then cleared.
     */
    private ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Last URL passed through the in-app routing in shouldOverrideUrlLoading; an identical URL
     * arriving next is swallowed, and onResume clears it so the same link works again after
     * returning from a launched activity.
     */
    private String lastUrl;
    /**
     * Set when the inline error page has replaced the content; while true, refresh reloads the
     * module's own content instead of reloading the error page.
     */
    private boolean pendingReload;

    // Page loading state, decides whether the refresh or the cancel menu item is shown
    boolean firstLoad = true;
    /**
     * Set by shouldOverrideUrlLoading when a navigation begins while firstLoad is already false,
     * meaning a page load was in progress; while true, http(s) links load inside this WebView
     * instead of being handed to other activities.
     */
    boolean userNavigated = false;

    // BaseURL
    private String baseUrl = "http://wellaren_base";

    /**
     * Any exception during setup is logged and the rest of the setup is skipped, so a failure
     * early on can leave the WebView without clients, listeners or content.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
            progressBar.setMax(100);

            webView = (WebView) view.findViewById(R.id.web);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                webView.getSettings().setDomStorageEnabled(true);
            }
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            // The user agent comes from the application context, so every request from this
            // WebView carries the app's own agent string.
            webView.getSettings().setUserAgentString(appContext.userAgent);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setGeolocationEnabled(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setDisplayZoomControls(false);
            }
            webView.getSettings().setUseWideViewPort(false);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // ChromeClient keeps the activity cast to AppCompatActivity, so this fragment only
            // works inside an AppCompat activity.
            webView.setWebChromeClient(new ChromeClient((AppCompatActivity) getActivity()));
            webView.setWebViewClient(new PageWebViewClient());
            webView.setFocusableInTouchMode(true);
            webView.setFocusable(true);
            webView.setHorizontalScrollBarEnabled(false);
            // Requests focus on touch down and up so the WebView holds focus when the page's
            // fields are tapped; returning false leaves the event to the WebView's normal
            // handling, scrolling and clicks included.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            // Downloads the page offers are handed to the system: below Gingerbread the URL goes
            // to an ACTION_VIEW intent, from Gingerbread on a DownloadManager request is queued
            // when storage write permission is granted.
            webView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else {
                        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {

                            // The helper is prepared before it builds the file name and
                            // destination URI used below.
                            appContext.downloadHelper.prepare();

                            DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            String filename = appContext.downloadHelper.buildFileName(null, url, mimeType);
                            request.setDestinationUri(appContext.downloadHelper.getDestinationUri(filename));

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }

                            // When the device is on Wi-Fi at the moment of the request, the
                            // download is limited to Wi-Fi; otherwise it may use Wi-Fi or mobile
                            // data, and roaming is excluded in both cases.
                            if (appContext.connectionHelper.isWifiConnected()) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                            }

                            request.setAllowedOverRoaming(false);
                            request.setTitle(filename);
                            request.setDescription(url);
                            request.setMimeType(mimeType);

                            downloadManager.enqueue(request);

                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
                        } else {
                            // Without permission nothing is queued; the user has to start the
                            // download again once permission is granted, since this listener keeps
                            // no record of the URL.
                            EasyPermissions.requestPermissions(getActivity(), 123, perms);
                        }
                    }
                }
            });

            // Page scripts reach JsBridge as window.WellaRen. Only methods marked
            // @JavascriptInterface are exposed, which holds from API 17 on: before that every
            // public method was, so the bridge is added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.addJavascriptInterface(new JsBridge(getActivity()), "WellaRen");
            }

            try {
                // CookieSyncManager must be created before its getInstance is called below; a
                // failure here is logged and the page still loads, only the cookie settings are
                // skipped.
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on third-party cookies are off by default in a WebView, so
                    // they are turned on here for this view only.
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                CookieSyncManager.getInstance().sync();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // A saved state restores the WebView's history and current page instead of loading the
            // module content again.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // Link content is fetched with an Accept-Language header built from the app's
                // locale; HTML content is loaded against baseUrl so relative links in it resolve
                // under that base and can be recognised later in shouldOverrideUrlLoading.
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LocaleUtils.getAcceptLanguage(appContext));
                    webView.loadUrl(web.getData(), extraHeaders);
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
                // A fresh load clears any earlier error flag so refresh uses a plain reload.
                pendingReload = false;
            }

            // The module is tracked each time the view is created, restored state included.
            appContext.pageTracker.track(module.getGuid());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Resolves the module's records once per fragment instance and turns on the options menu so
     * onCreateOptionsMenu and onPrepareOptionsMenu are called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();

        Bundle args = getArguments();
        // The fragment has to be created with arguments; a null bundle here throws before any
        // field is set.
        moduleId = args.getLong("ModuleId");
        web = appContext.dataManager.getWeb(moduleId);
        module = appContext.dataManager.getModule(moduleId);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        ActionBar actionbar = activity.getSupportActionBar();
        // The app name is shown until ChromeClient.onReceivedTitle replaces it with a page title.
        actionbar.setTitle(R.string.app_name);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters of the root come from the fragment
        // container rather than the layout file.
        return inflater.inflate(R.layout.web_toolbar, null);
    }

    /**
     * Pauses the WebView's timers and media with the fragment; below Honeycomb WebView.onPause is
     * not public, so it is invoked by reflection and any failure is only printed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors onPause, and also clears lastUrl and turns on the up button, which requires the host
     * to be a MainActivity.
     */
    @Override
    public void onResume() {
        lastUrl = null;
        if (webView != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        ActionBar actionbar = ((MainActivity) getActivity()).getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every branch invalidates the menu afterwards so back, forward, refresh and cancel visibility
     * is recomputed from the new WebView state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // After an error page, reload() would only reload the error page, so the module's
                // original URL or HTML is loaded again and the flag is cleared.
                if (pendingReload) {
                    if (web.getType().equals("Link")) {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Accept-Language", LocaleUtils.getAcceptLanguage(appContext));
                        webView.loadUrl(web.getData(), extraHeaders);
                    } else {
                        webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                    }

                    pendingReload = false;
                } else {
                    // Without an error, a link is reloaded from its current page, while inline
                    // HTML is loaded afresh because it has no URL to reload.
                    if (web.getType().equals("Link")) {
                        webView.reload();
                    } else {
                        webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                    }
                }
                getActivity().supportInvalidateOptionsMenu();
                break;
            }
            case R.id.menu_forward: {
                webView.goForward();
                getActivity().supportInvalidateOptionsMenu();
                break;
            }
            case R.id.menu_backward: {
                webView.goBack();
                getActivity().supportInvalidateOptionsMenu();
                break;
            }
            case R.id.menu_cancel: {
                webView.stopLoading();
                getActivity().supportInvalidateOptionsMenu();
                break;
            }
        }
        // Returns the superclass result, so the item is not reported as consumed even when it was
        // handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_fragment_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs after each supportInvalidateOptionsMenu call; back and forward follow the WebView
     * history, and the loading flags choose between cancel and refresh.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (webView != null && webView.canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }

        if (webView != null && webView.canGoForward()) {
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }

        // Trace: onPageStarted sets firstLoad false, so cancel shows during a load; onPageFinished
        // with no user navigation sets firstLoad true and invalidates, so refresh shows again.
        if (firstLoad && !userNavigated) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(true);
        } else {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_refresh).setVisible(false);
        }

        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        MenuItem cancelItem = menu.findItem(R.id.menu_cancel);
        MenuItem forwardItem = menu.findItem(R.id.menu_forward);
        MenuItem backwardItem = menu.findItem(R.id.menu_backward);
        // Icons are picked by the theme's PrimaryBgColor; the value "DARK" selects white or
        // dark-holo icons, anything else the black or light-holo set.
        if (appContext.configManager.theme.PrimaryBgColor.equals("DARK")) {
            refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
            cancelItem.setIcon(R.drawable.holo_dark_navigation_cancel);
            forwardItem.setIcon(R.drawable.holo_dark_navigation_forward);
            backwardItem.setIcon(R.drawable.holo_dark_navigation_back);
        } else {
            refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
            cancelItem.setIcon(R.drawable.holo_light_navigation_cancel);
            forwardItem.setIcon(R.drawable.holo_light_navigation_forward);
            backwardItem.setIcon(R.drawable.holo_light_navigation_back);
        }

        // This runs after the loading check, so the content type wins: a link always shows
        // refresh, even beside cancel during a load, and inline HTML never shows it.
        if (web.getType().equals("Link")) {
            refreshItem.setVisible(true);
        } else {
            refreshItem.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pairs with restoreState in onViewCreated; it dereferences webView, so it relies on the view
     * having been created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles browser-chrome events: file uploads, video loading view, page progress and the page
     * title.
     */
    final class ChromeClient extends WebChromeClient {

        private ProgressBar videoProgressView;
        private AppCompatActivity activity;
        private ApplicationContext appContext;
        /**
         * Built once per client instance as a full-size, centred frame layout parameter set.
         */
        final private FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
                Gravity.CENTER);

        public ChromeClient(AppCompatActivity activity) {
            this.activity = activity;
            appContext = (ApplicationContext) this.activity.getApplicationContext();
        }

        /**
         * Older WebViews call openFileChooser by name rather than as an override, which is why
         * three overloads exist; each one stores the callback and opens a chooser for any openable
         * file under request code 1.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            filePathCallback = uploadFile;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        /**
         * Returning true tells the WebView the callback will be answered, which onActivityResult
         * does with a Uri array or null.
         */
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
            filePathCallbacks = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");

            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        /**
         * Takes a raw ValueCallback and stores it in the single-Uri field, so onActivityResult
         * answers it with one Uri like the other overloads.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        /**
         * The progress view is created lazily on first request and the same instance is returned
         * after that.
         */
        @Override
        public View getVideoLoadingProgressView() {
            if (videoProgressView == null) {
                videoProgressView = new ProgressBar(appContext);
            }
            return videoProgressView;
        }

        /**
         * Values below 100 show the bar at that percentage; 100 hides it and resets it to 0, so
         * the next load starts from an empty bar.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

        /**
         * Empty or null titles are skipped so the action bar keeps its previous title; a detached
         * fragment makes getActivity null, and that exception is logged.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try {
                if (!TextUtils.isEmpty(title)) {
                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    ActionBar actionbar = activity.getSupportActionBar();
                    actionbar.setTitle(title);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    /**
     * Request code 1 is the code every chooser in ChromeClient uses; any other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (filePathCallback != null) {
                // A cancelled chooser or a missing intent yields null, which is passed on so the
                // page's upload finishes with nothing selected.
                Uri result = intent == null || resultCode != AppCompatActivity.RESULT_OK ? null : intent.getData();
                if (result != null) {
                    // The content Uri is turned into a file path and then a file Uri, so the
                    // upload receives a file: Uri rather than the chooser's original one.
                    String path = FilePathResolver.resolve(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    filePathCallback.onReceiveValue(uri);
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            }

            if (filePathCallbacks != null) {
                Uri result = intent == null || resultCode != AppCompatActivity.RESULT_OK ? null : intent.getData();
                if (result != null) {
                    String path = FilePathResolver.resolve(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    filePathCallbacks.onReceiveValue(new Uri[]{uri});
                } else {
                    filePathCallbacks.onReceiveValue(null);
                }
            }

            // Both callbacks are cleared after one result so each is answered once and a later
            // result cannot reach a stale callback.
            filePathCallback = null;
            filePathCallbacks = null;
        }
    }

    /**
     * Handles load errors, decides where each navigation goes, and keeps the menu's loading flags
     * in step with page start and finish.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * Shows the error text, marks pendingReload, and replaces the content with an inline "page
         * not found" page loaded against baseUrl, so the refresh item restores the module's real
         * content.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();
            pendingReload = true;

            webView.loadDataWithBaseURL(baseUrl,
                    "<html><head><meta charset=\"utf-8\"> <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> <title>" + getString(R.string.page_not_found) + "</title> <style type=\"text/css\"> body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif} .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} .container{width:95%;vertical-align:middle;} div.material404 h1{color:#FFFFFF;font-size:1.75em;} div.material404 p{color:#FFFFFF;font-size:1.4em;} @media only screen and (min-width : 990px) { .container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}div.material404 p{color:#FFFFFF;font-size:2.0em;} } </style> </head> <body> <center> <div class=\"container\"> <center><div class=\"material404\"><h1>" + getString(R.string.page_not_found) + "</h1> <br /> <p>"
                            + getString(R.string.page_not_found_desc) + "<br></p></div></center> <br /> </div> </center> </body> </html>",
                    "text/html", "UTF-8", "");
        }

        /**
         * Returning true means the URL was handled here and the WebView does not load it; false
         * lets the WebView load it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A call while firstLoad is already false, that is after onPageStarted and before
            // onPageFinished reset it, marks the navigation as user-driven.
            if (!firstLoad) {
                userNavigated = true;
            }
            firstLoad = false;

            // This page is swallowed: the WebView neither loads it nor is it passed elsewhere.
            if (url.endsWith("simple-loading.html")) {
                return true;
            }

            // RSS feeds ending in "/latest.rss" go to any app that can view them.
            if (url.endsWith("/latest.rss")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            // URLs matching this list of comment and share addresses skip the in-app routing and
            // go straight to an external ACTION_VIEW in the else branch.
            if (!(url.contains("//redirect.disqus.com")
                    || url.startsWith("https://www.facebook.com/sharer.php")
                    || url.startsWith("https://twitter.com/intent/tweet?url=")
                    || url.equals("http://disqus.com/")
                    || url.equals("http://disqus.com/account/")
                    || url.startsWith("http://docs.disqus.com/kb")
                    )) {
                if (url == null) {
                    return false;
                }

                // The same URL twice in a row is consumed without action until onResume clears
                // lastUrl.
                if (lastUrl != null && lastUrl.equals(url)) {
                    return true;
                }

                lastUrl = url;

                try {
                    if (url != null && url.startsWith("market://")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        return true;
                    }

                    // wellaren.youtube:<video id>
                    try {
                        // For "wellaren.youtube:abc123" the id is "abc123", and "vnd.youtube:abc123"
                        // is opened with the same id in VIDEO_ID. The length check rejects an
                        // empty id.
                        if (url.startsWith("wellaren.youtube:")
                                && url.length() > "wellaren.youtube:".length()) {
                            final String videoId = url.substring("wellaren.youtube:".length());
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                            i.putExtra("VIDEO_ID", videoId);
                            startActivity(i);
                            return true;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    try {
                        // wellaren.video:<media url>
                        if (url.startsWith("wellaren.video:")) {
                            String mediaUrl = url.replace("wellaren.video:", "");
                            try {
                                Intent mediaIntent = new Intent(appContext, ExoMediaPlayerActivity.class);
                                mediaIntent.putExtra("URL", mediaUrl);
                                getActivity().startActivity(mediaIntent);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                            // The scheme is consumed even if starting the player failed, so the
                            // WebView never tries to load it.
                            return true;
                        }
                    } catch (Exception exp) {
                        ErrorLogger.log(exp);
                    }

                    try {
                        // wellaren.audio:<media url>
                        if (url.startsWith("wellaren.audio:")) {
                            String mediaUrl = url.replace("wellaren.audio:", "");
                            try {
                                // The audio URL is loaded into the shared app media player without
                                // starting playback, and the player screen is then opened on it.
                                appContext.mediaPlayer.load(mediaUrl, mediaUrl);
                                appContext.mediaPlayer.setPlaying(false);
                                Intent mediaIntent = new Intent(getActivity(), MediaPlayerActivity.class);
                                startActivity(mediaIntent);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                            return true;
                        }
                    } catch (Exception exp) {
                        ErrorLogger.log(exp);
                    }

                    try {
                        if (url.startsWith(baseUrl)) {
                            Intent wellarenAppIntent = new Intent(getActivity(), WebBrowserActivity.class);
                            wellarenAppIntent.putExtra("URL", url.replace(baseUrl, "http://"));
                            getActivity().startActivity(wellarenAppIntent);
                            return true;
                        }
                    } catch (Exception exp) {
                        ErrorLogger.log(exp);
                    }

                    try {
                        if (url.startsWith("wtai://wp/")) {
                            if (url.startsWith("wtai://wp/mc;")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(13)));
                                getActivity().startActivity(intent);
                                return true;
                            }
                        }
                    } catch (Exception exp) {
                        ErrorLogger.log(exp);
                        return false;
                    }

                    try {
                        if (url.startsWith("tel:")) {
                            // ACTION_DIAL only fills in the number; the user still places the
                            // call.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    } catch (Exception exp) {
                        ErrorLogger.log(exp);
                        return false;
                    }

                    // about: pages are left to the WebView.
                    if (url.startsWith("about:")) {
                        return false;
                    }

                    if (url.startsWith("mailto:")) {
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(i);
                        return true;
                    }

                    // During a user-driven navigation, http(s) links load in place with the
                    // Accept-Language header; if that fails, routing continues below.
                    if (userNavigated) {
                        try {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Accept-Language", LocaleUtils.getAcceptLanguage(appContext));
                            view.loadUrl(url, extraHeaders);
                            return true;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    // Remaining non-http(s) URLs are parsed as intent URIs; a parse failure
                    // returns false and leaves the URL to the WebView.
                    if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                        Intent intent;
                        try {
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException ex) {
                            Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
                            return false;
                        }

                        try {
                            if (appContext.getPackageManager().resolveActivity(intent, 0) == null) {
                                String packagename = intent.getPackage();
                                if (packagename != null) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    getActivity().startActivity(intent);
                                    return true;
                                }
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                            return false;
                        }

                        if (intent != null) {
                            // The intent is limited to browsable activities and its explicit
                            // component is removed, so the page cannot target a particular
                            // component directly.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            // A selector could route the page's intent to a non-browsable component
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }
                        }

                        try {
                            // startActivityIfNeeded returns false when the current activity is the
                            // best match; in that case, or on ActivityNotFoundException, control
                            // falls through to the generic ACTION_VIEW below.
                            if (getActivity().startActivityIfNeeded(intent, -1)) {
                                return true;
                            }
                        } catch (ActivityNotFoundException ex) {
                            ErrorLogger.log(ex);
                        }
                    } else {
                        // Plain http(s) links are routed by the type MimeTypeResolver gives:
                        // video, audio or image types open WebActionActivity, non-XHTML
                        // application types are downloaded, and everything else opens
                        // WebBrowserActivity.
                        String mimetype = MimeTypeResolver.getMimeType(url);
                        if (mimetype != null
                                && (mimetype.contains("video")
                                || mimetype.contains("audio")
                                || mimetype.contains("image")
                        )
                                ) {
                            Intent webActionIntent = new Intent(getActivity(), WebActionActivity.class);
                            webActionIntent.putExtra("URL", url);
                            getActivity().startActivity(webActionIntent);
                        } else if (mimetype != null && mimetype.contains("application") && !mimetype.contains("xhtml")
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            // Same DownloadManager setup as the page download listener, with the
                            // type taken from the resolver instead of the server.
                            String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (EasyPermissions.hasPermissions(getActivity(), perms)) {

                                appContext.downloadHelper.prepare();

                                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                String filename = appContext.downloadHelper.buildFileName(null, url, mimetype);
                                request.setDestinationUri(appContext.downloadHelper.getDestinationUri(filename));

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                } else {
                                    request.setShowRunningNotification(true);
                                }

                                if (appContext.connectionHelper.isWifiConnected()) {
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                                } else {
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                                }

                                request.setAllowedOverRoaming(false);
                                request.setTitle(filename);
                                request.setDescription(url);
                                request.setMimeType(mimetype);

                                downloadManager.enqueue(request);

                                Toast.makeText(appContext, getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();

                            } else {
                                EasyPermissions.requestPermissions(getActivity(), 123, perms);
                            }

                        } else {
                            Intent webBrowserIntent = new Intent(getActivity(), WebBrowserActivity.class);
                            webBrowserIntent.putExtra("URL", url);
                            getActivity().startActivity(webBrowserIntent);
                            return true;
                        }
                        // Reached after the media or download branches, so the WebView never loads
                        // those URLs itself.
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Fallback for any URL the routing above neither consumed nor rejected: an
                // external ACTION_VIEW, or false so the WebView loads it when no activity can be
                // started.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(i);
                    return true;
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return false;
                }
            } else {
                String newUrl = url;
                if (newUrl.startsWith("//")) {
                    newUrl = "http:" + newUrl;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                startActivity(i);
                return true;
            }
        }

        /**
         * Loads the module's original content into the given view the same way onViewCreated does,
         * logging any failure.
         */
        @SuppressWarnings("deprecation")
        private void loadContent(WebView view) {
            try {
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LocaleUtils.getAcceptLanguage(appContext));
                    view.loadUrl(web.getData(), extraHeaders);
                } else {
                    view.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Marks a load as in progress and refreshes the menu, which then shows cancel; getActivity
         * is checked because loads can outlive the fragment's attachment.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            firstLoad = false;

            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }

            // The HTML content's own base URL needs no further handling here.
            if (url.equals("http://wellaren_base")) {
                return;
            }

            if (url.startsWith("http://comment")) {
                loadContent(view);
                return;
            }

            // Only these Disqus completion URLs are passed on to the superclass.
            if (url.startsWith("http://disqus.com/_ax/google/complete/")
                    ||
                    url.startsWith("http://disqus.com/_ax/facebook/complete/")
                    ) {
                super.onPageStarted(view, url, favicon);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void onPageFinished(WebView view, String url) {
            // A finish without user navigation sets firstLoad back to true, which makes the menu
            // show refresh; after a user navigation the flag is cleared instead and firstLoad
            // stays false.
            if(!userNavigated) {
                firstLoad = true;
            }
            if (firstLoad && !userNavigated) {
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            } else {
                userNavigated = false;
            }

            // force reload when logged out or log in
            if (url.startsWith("http://disqus.com/logout")) {
                CookieManager.getInstance().removeAllCookie();
                loadContent(view);
                webView.clearHistory();
            } else if (url.startsWith("http://disqus.com/next/login-success/")
                    ||
                    url.startsWith("http://disqus.com/_ax/twitter/complete/")
                    ) {
                loadContent(view);
                webView.clearHistory();
            }
        }
    }

    /**
     * Page scripts call these methods as WellaRen.showToast(...) and WellaRen.getDisplayTheme().
     */
    public final class JsBridge {
        /**
         * The activity passed in by onViewCreated, used only as the Context for toasts.
         */
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // Any string from the page is shown as a short toast on this context.
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getDisplayTheme() {
            return appContext.configManager.theme.PrimaryBgColor;
        }

    }
}
