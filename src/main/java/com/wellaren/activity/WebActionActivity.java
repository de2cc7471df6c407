package com.wellaren.activity;

/** Shows a video, audio or image URL, given as its "URL" extra, in a WebView. */
public class WebActionActivity extends WebBrowserActivity {
}
