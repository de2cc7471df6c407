/*
 * Drives the app's activities from lines typed on standard input and writes the top activity as
 * text after each line. run starts a forum server for each module that names one and opens the
 * launcher activity. It then loops: command applies one action, settle lets queued work run,
 * finishLoads reports WebView loads, and print writes the screen. The screens and requestCodes
 * stacks take the place of Android's back stack. The pages map and toastsSeen carry what was
 * already reported from one print to the next.
 */
package com.wellaren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts the app under Robolectric for a person at a terminal, since Robolectric is its host here:
 * it starts the forum stand-in at the forum module's address, starts the manifest's launcher
 * activity, prints each screen as text and takes commands. The README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Matches only anchors written exactly as <a href="...">text</a>. Group 1 is the URL and group
     * 2 the link text, and the lazy text part keeps two links on one line apart.
     */
    private static final Pattern LINK = Pattern.compile("<a href=\"([^\"]*)\">(.*?)</a>");
    /**
     * The screens this host built, top first. requestCodes holds each screen's request code at the
     * same depth, so the two are always pushed and popped together.
     */
    private final Deque<Activity> screens = new ArrayDeque<Activity>();
    private final Deque<Integer> requestCodes = new ArrayDeque<Integer>();
    /**
     * The page each WebView showed when finishLoads last looked. Weak keys let a popped screen's
     * WebViews be dropped.
     */
    private final Map<WebView, String> pages = new WeakHashMap<WebView, String>();
    /**
     * The toast count at the last print, so a toast is reported once.
     */
    private int toastsSeen;

    /**
     * Runs as one Robolectric test, so the application object and its managers exist before the
     * loop starts. It returns when input ends or a line reads exactly quit.
     */
    @Test
    public void run() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        for (Module module : app.dataManager.getModules()) {
            try {
                if (module.forumUrl != null) {
                    // Each module with a forum address gets a server on that address's port. A
                    // BindException means the port is already taken, for example by an earlier
                    // module with the same port, and only a note is printed.
                    forum.ForumServer.start(URI.create(module.forumUrl).getPort(), Path.of("stubs/forum/forum.properties"));
                }
            } catch (java.net.BindException e) {
                System.out.println("A forum stand-in already runs at " + module.forumUrl);
            }
        }
        // Request code -1 marks the launcher as wanting no result. Being the bottom screen, it is
        // never popped.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        System.out.println("Commands: tap <text>, type <hint> = <text>, menu <title>, search <query>, back, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The first pass uses an empty line, which matches no command, so it just prints the
        // launcher screen.
        for (String line = ""; line != null && !line.equals("quit"); line = in.readLine()) {
            try {
                // A failing command, such as type with no '=', is printed and the screen is still
                // drawn.
                command(line.trim());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle();
            // Runs before print, so the clients' page-finished callbacks happen before the screen
            // is drawn.
            finishLoads();
            print();
        }
    }

    /**
     * Takes the activity named by the intent's component through Robolectric's setup() and pushes
     * it with its request code. The intent needs an explicit component, and a class that is not an
     * Activity throws.
     */
    private void open(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup().get());
        requestCodes.push(requestCode);
    }

    private void command(String line) throws Exception {
        Activity top = screens.peek();
        String verb = line.split(" ")[0];
        // The verb is the text before the first space and arg the trimmed rest. An empty line or
        // unknown verb changes nothing but still runs the bookkeeping below.
        String arg = line.substring(verb.length()).trim();
        if (verb.equals("tap")) {
            tap(arg);
        } else if (verb.equals("type")) {
            // For example, "type Login = abc" gives "Login " and " abc", so every EditText whose
            // hint is "login", ignoring case, gets "abc".
            String[] parts = arg.split("=", 2);
            for (View view : views(top.getWindow().getDecorView())) {
                if (view instanceof EditText && parts[0].trim().equalsIgnoreCase(String.valueOf(((EditText) view).getHint()))) {
                    ((EditText) view).setText(parts[1].trim());
                }
            }
        } else if (verb.equals("menu") || verb.equals("search")) {
            // Every matching item is acted on, not just the first: menu selects each visible item
            // with that title, and search submits the query to each SearchView action view.
            for (MenuItem item : menu(top)) {
                if (verb.equals("menu") && item.getTitle().toString().equalsIgnoreCase(arg)) {
                    top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                } else if (verb.equals("search") && item.getActionView() instanceof SearchView) {
                    ((SearchView) item.getActionView()).setQuery(arg, true);
                }
            }
        } else if (verb.equals("back")) {
            top.onBackPressed();
        }
        // Lets the action's posted work run before reading which activities it started.
        settle();
        // Takes started intents off the current top one at a time. Once open pushes a new screen,
        // the next pass reads that new screen's shadow.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(screens.peek()).getNextStartedActivityForResult()) != null; ) {
            // Only an intent naming a component in this app's package is built here. Implicit
            // intents and other apps' activities are only printed.
            if (started.intent.getComponent() != null && started.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                open(started.intent, started.requestCode);
            } else {
                System.out.println("> Leaves the app: " + started.intent);
            }
        }
        // Pops finishing screens until one is still running or only the bottom screen is left. A
        // screen with a request code of zero or more hands its result code and data to the screen
        // now below it.
        while (screens.size() > 1 && screens.peek().isFinishing()) {
            Activity done = screens.pop();
            int requestCode = requestCodes.pop();
            if (requestCode >= 0) {
                shadowOf(screens.peek()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
        }
    }

    /**
     * Clicks the first thing whose text equals the argument, ignoring case. A showing dialog's
     * positive or negative button comes first, then, in view-tree order, a list item, a link in a
     * WebView's HTML or a text view.
     */
    private void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (((AlertDialog) dialog).getButton(which).getText().toString().equalsIgnoreCase(text)) {
                    ((AlertDialog) dialog).getButton(which).performClick();
                    return;
                }
            }
        }
        for (View view : views(screens.peek().getWindow().getDecorView())) {
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                for (int i = 0; i < list.getCount(); i++) {
                    if (String.valueOf(list.getItemAtPosition(i)).equalsIgnoreCase(text)) {
                        // Passes no item view and reuses the position as the id, so a listener can
                        // rely only on position.
                        list.performItemClick(null, i, i);
                        return;
                    }
                }
            } else if (view instanceof WebView) {
                Matcher link = LINK.matcher(page((WebView) view));
                while (link.find()) {
                    if (link.group(2).equalsIgnoreCase(text)) {
                        // The page's WebViewClient gets the first say, as on a device. The WebView
                        // loads the link itself only when the client declines.
                        if (!shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading((WebView) view, link.group(1))) {
                            ((WebView) view).loadUrl(link.group(1));
                        }
                        return;
                    }
                }
            } else if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
                View target = view;
                // A label is often not clickable itself, so the click goes to its nearest
                // clickable ancestor, or to the root if there is none.
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                return;
            }
        }
        System.out.println("! Nothing to tap called " + text);
    }

    /**
     * Returns the last loaded URL if any, else the HTML last given with a base URL, else an empty
     * string. print tells HTML from a URL by a leading '<'.
     */
    private static String page(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        String url = shadowOf(webView).getLastLoadedUrl();
        return url != null ? url : data != null ? data.data : "";
    }

    /**
     * Has the activity, and through it its fragments, create and prepare an options menu in a new
     * MenuBuilder, keeping the visible items. Each call builds new item objects.
     */
    private static List<MenuItem> menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    /** Runs the main looper while the app's background tasks finish. */
    private void settle() {
        // Stops after five passes in a row with no shown, spinning ProgressBar, or once 10000 ms
        // of uptime pass. For example, a spinner seen on pass 3 resets the count, so the earliest
        // stop is pass 8.
        long end = SystemClock.uptimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 5 && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(50);
            boolean busy = false;
            for (View view : views(screens.peek().getWindow().getDecorView())) {
                busy |= view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() && view.isShown();
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Tells a WebView's clients that a newly loaded page has finished, as a device's WebView does. */
    private void finishLoads() {
        for (View view : views(screens.peek().getWindow().getDecorView())) {
            if (!(view instanceof WebView) || shadowOf((WebView) view).getWebViewClient() == null) {
                continue;
            }
            WebView webView = (WebView) view;
            String page = page(webView);
            // put returns the page stored before, so onPageFinished fires once each time a
            // WebView's page changes.
            if (!page.equals(pages.put(webView, page))) {
                String url = shadowOf(webView).getLastLoadedUrl();
                // Reports the loaded URL or, for HTML given with loadDataWithBaseURL, its base
                // URL.
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url != null ? url : shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
            }
        }
    }

    private void print() {
        Activity top = screens.peek();
        // The title comes from the support action bar, so each screen printed must be an
        // AppCompatActivity that has one.
        StringBuilder out = new StringBuilder("\n== " + ((AppCompatActivity) top).getSupportActionBar().getTitle() + " ==\n");
        for (View view : views(top.getWindow().getDecorView())) {
            if (view instanceof ListView) {
                for (int i = 0; i < ((ListView) view).getCount(); i++) {
                    out.append("[").append(((ListView) view).getItemAtPosition(i)).append("] ");
                }
                out.append("\n");
            } else if (view instanceof WebView) {
                String page = page((WebView) view);
                Matcher link = LINK.matcher(page);
                // HTML has each tag turned into a space and runs of whitespace collapsed, e.g.
                // "<p>Hi</p> <b>you</b>" becomes "Hi you". A URL is shown as it is.
                out.append(page.startsWith("<") ? "Page: " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim() : "Page at " + page).append("\n");
                while (link.find()) {
                    out.append("  link: ").append(link.group(2)).append("\n");
                }
            } else if (view instanceof VideoView) {
                out.append("Video: ").append(shadowOf((VideoView) view).getVideoURIString()).append("\n");
            } else if (view instanceof EditText) {
                out.append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("\n");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.isShown()) {
                out.append(((TextView) view).getText()).append("\n");
            }
        }
        StringBuilder menu = new StringBuilder();
        for (MenuItem item : menu(top)) {
            menu.append(" [").append(item.getTitle()).append("]");
        }
        out.append("Menu:").append(menu).append("\n");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            out.append("Dialog: ").append(shadowOf((AlertDialog) dialog).getMessage()).append("\n");
        }
        // If several toasts appeared since the last print, only the newest one's text is printed.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        System.out.print(out);
    }

    /**
     * Collects views depth first, each parent before its children. An invisible view and
     * everything under it is left out unless it is a ListView, and lists and WebViews are not
     * entered because their contents are read from the adapter and the page.
     */
    private static List<View> views(View view) {
        List<View> views = new ArrayList<View>();
        // A closed navigation drawer is invisible; its list is shown and tapped all the same.
        if (view.getVisibility() == View.VISIBLE || view instanceof ListView) {
            views.add(view);
            if (view instanceof ViewGroup && !(view instanceof ListView) && !(view instanceof WebView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.addAll(views(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return views;
    }
}
