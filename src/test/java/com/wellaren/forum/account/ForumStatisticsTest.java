/*
 * Opens the statistics screen for module 3 against a local forum server and checks three outcomes.
 * These are a card of counts, a refusal shown as the server's message in a toast, and an empty
 * view with no toast when the server can't be reached. open waits until either the card or the
 * empty view shows.
 */
package com.wellaren.forum.account;

import static com.wellaren.TestSupport.await;
import static com.wellaren.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.entertainment.news247.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.TestSupport;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsTest {
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer() {
        // Every test starts a server, so no null check is needed here.
        server.stop(0);
    }

    /** Opens the statistics screen and waits until the card or the empty view shows. */
    private Activity open() {
        Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 3L);
        Activity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        await(() -> activity.findViewById(R.id.card_statistics_stats).isShown() || activity.findViewById(R.id.empty).isShown());
        return activity;
    }

    @Test
    public void listsEachCountInOrderAndToastsATappedValue() throws Exception {
        server = TestSupport.startForum(app, "restricted=1");
        // A second SessionManager with no credentials opens a guest session beside alice's,
        // matching the expected Online 2 and Guests online 1. It leaves the app's own accounts
        // untouched.
        new SessionManager(app.dataManager).login(3);
        app.sessionManager.setCredentials("alice", "wonderland");
        Activity activity = open();
        ViewGroup card = activity.findViewById(R.id.card_statistics_stats);
        assertEquals(Arrays.asList("Statistics", "Threads", "1", "Posts", "1,234", "Members", "2",
                "Active members", "1", "Online", "2", "Guests online", "1"), texts(card));
        // Child 2 is the Posts row, after the title and Threads; tapping it toasts its value.
        card.getChildAt(2).performClick();
        assertEquals("1,234", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restrictedForumRefusesAGuestWithTheServersMessage() throws Exception {
        server = TestSupport.startForum(app, "restricted=1");
        Activity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        // With no credentials the screen asks as a guest, and restricted=1 makes the server refuse
        // it with this message.
        assertEquals("This forum is restricted to its members.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsTheEmptyViewWithoutAToast() throws Exception {
        server = TestSupport.startForum(app, "");
        // Stopping the server right after it starts leaves a port that refuses connections, so the
        // request fails with an exception instead of a server reply.
        server.stop(0);
        Activity activity = open();
        assertTrue(activity.findViewById(R.id.empty).isShown());
        assertNull(ShadowToast.getLatestToast());
    }
}
