package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellaren.context.ApplicationContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: waiting for background tasks and reading screens. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the forum stand-in on a free port with the sample forum's members, the given flags and
     * a thread of 1234 posts, and points the app's forum module at it.
     */
    public static HttpServer startForum(ApplicationContext app, String flags) throws IOException {
        String posts = "alice" + ",bob".repeat(1233);
        Path settings = Files.createTempFile("forum", ".properties");
        Files.writeString(settings, flags + "\nmember.1=alice:wonderland\nmember.2=bob:builder\nthread.1=Big|" + posts + "\n");
        HttpServer server = forum.ForumServer.start(0, settings);
        app.dataManager.getModule(3).forumUrl = "http://localhost:" + server.getAddress().getPort();
        return server;
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            SystemClock.sleep(10);
        }
    }

    /** The texts of the visible TextViews below a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
