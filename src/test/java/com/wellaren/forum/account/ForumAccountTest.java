/*
 * Drives the forum account screen against a local forum server that TestSupport.startForum sets up
 * for each test; the server's flags decide which account and forum rows appear. open starts the
 * app on the forum module, tap clicks a card row by its label, signIn runs the sign-in screen and
 * hands its result back, and menu inflates the fragment's options menu afresh. Module 3 is the
 * forum module throughout, the one startForum points at the server. The server is stopped after
 * each test.
 */
package com.wellaren.forum.account;

import static com.wellaren.TestSupport.await;
import static com.wellaren.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.entertainment.news247.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.TestSupport;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.common.ColorUtils;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumAccount;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest {
    /**
     * Sign-up, member list, guest search and messages on; conversations and restriction off.
     */
    private static final String FLAGS = "signUpEnabled=1\nmemberListEnabled=1\nguestSearchEnabled=1\nmessageEnabled=1\nconversationEnabled=0\nrestricted=0";
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private HttpServer server;
    private MainActivity activity;

    @After
    public void stopServer() {
        // A test that fails before open has no server, hence the null check.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the app on the forum module against a forum with the given flags. */
    private ForumAccountFragment open(String flags) throws Exception {
        server = TestSupport.startForum(app, flags);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 2 of the drawer is the forum module, as AppStartTest checks.
        activity.<android.widget.ListView>findViewById(R.id.navigation).performItemClick(null, 2, 2);
        await(() -> activity.findViewById(R.id.card_forum) != null && activity.findViewById(R.id.card_forum).isShown());
        return (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private List<String> card(int id) {
        return texts(activity.findViewById(id));
    }

    private void tap(int cardId, String label) {
        ViewGroup card = activity.findViewById(cardId);
        for (int i = 0; i < card.getChildCount(); i++) {
            // Matches the first direct child whose visible texts include the label, so a row is
            // found by any of its texts and a hidden row never matches.
            if (texts(card.getChildAt(i)).contains(label)) {
                card.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(label + " not in " + texts(card));
    }

    /** Signs in through the sign-in screen as the account screen starts it. */
    private void signIn(String login, String password) {
        tap(R.id.card_account, "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        assertEquals(ForumSignInActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        signIn.<EditText>findViewById(R.id.login).setText(login);
        signIn.<EditText>findViewById(R.id.password).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        // The tap finishes the sign-in screen at once. The account screen then gets its result
        // code as onActivityResult would, with no data intent.
        assertTrue(signIn.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(signIn).getResultCode(), null);
        // Waits for the account screen to show its forum card again after it handles the result.
        await(() -> activity.findViewById(R.id.card_forum) != null && activity.findViewById(R.id.card_forum).isShown());
    }

    private MenuBuilder menu(ForumAccountFragment fragment) {
        // A fresh menu on each call, so item visibility reflects the fragment's state at that
        // moment.
        MenuBuilder menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    @Test
    public void guestSeesSignInSignUpPeopleAndStatistics() throws Exception {
        // Search shows for a guest because guestSearchEnabled=1.
        assertTrue(menu(open(FLAGS)).findItem(R.id.menu_search).isVisible());
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(R.id.card_account));
        // Each card lists its title first, then the rows the flags allow.
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), card(R.id.card_forum));
    }

    @Test
    public void restrictedForumHidesPeopleAndSignUp() throws Exception {
        // restricted=1 hides People despite memberListEnabled=1, and Sign up is absent because
        // signUpEnabled isn't set.
        open("memberListEnabled=1\nrestricted=1");
        assertEquals(Arrays.asList("Account", "Sign in"), card(R.id.card_account));
        assertEquals(Arrays.asList("Forum", "Statistics"), card(R.id.card_forum));
    }

    @Test
    public void signInShowsTheMemberAndTheRowsTheFlagsAllow() throws Exception {
        open(FLAGS);
        signIn("alice", "wonderland");
        // Once signed in, the member name replaces the title, and Messages, Profile and Sign out
        // replace the guest rows; the credentials are saved under module 3.
        assertEquals(Arrays.asList("alice", "Messages", "Profile", "Sign out"), card(R.id.card_account));
        ForumAccount account = app.sessionManager.getForumAccount(3);
        assertEquals("alice", app.credentialStore.getLogin(account));
        assertEquals("wonderland", app.credentialStore.getPassword(account));
    }

    @Test
    public void wrongPasswordStaysSignedOut() throws Exception {
        open(FLAGS);
        signIn("alice", "wrong");
        // The refused sign-in leaves the guest rows, since login clears the user when the reply's
        // success is false.
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(R.id.card_account));
    }

    @Test
    public void eachRowStartsItsScreenWithTheModule() throws Exception {
        open(FLAGS);
        tap(R.id.card_account, "Sign up");
        ShadowActivity.IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        // Sign up is started for a result with request code 7, while People and Statistics below
        // are plain starts, read from the application.
        assertEquals(7, signUp.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(3, signUp.intent.getLongExtra("ARG_MODULE_ID", 0));
        tap(R.id.card_forum, "People");
        assertStarted(ForumPeopleActivity.class);
        tap(R.id.card_forum, "Statistics");
        assertStarted(ForumStatisticsActivity.class);

        signIn("alice", "wonderland");
        tap(R.id.card_account, "Messages");
        assertStarted(ForumMessageActivity.class);
        tap(R.id.card_account, "Profile");
        Intent profile = assertStarted(ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        // alice is member 1 in the server settings, so her user id is 1.
        assertEquals(1, profile.getLongExtra("ARG_USER_ID", 0));
    }

    private Intent assertStarted(Class<?> screen) {
        // Reads the next plain start recorded for the application, and checks it targets the
        // screen and carries module 3.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    @Test
    public void signOutClearsCredentialsAndClosesTheSession() throws Exception {
        open(FLAGS);
        signIn("alice", "wonderland");
        String memberSession = app.sessionManager.getForumAccount(3).session;
        tap(R.id.card_account, "Sign out");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming with the positive button starts the sign-out; the wait lasts until Sign in is
        // back on the account card.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> card(R.id.card_account).contains("Sign in"));
        ForumAccount account = app.sessionManager.getForumAccount(3);
        assertNull(app.credentialStore.getLogin(account));
        assertNull(app.credentialStore.getPassword(account));
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(R.id.card_account));
        // The member's session is gone from the server.
        app.sessionManager.getForumAccount(3).session = memberSession;
        app.sessionManager.sessionCookie = null;
        assertFalse(app.sessionManager.getStatistics(3).success);
    }

    @Test
    public void searchShowsAsTheForumAllowsAndOpensTheSearchScreen() throws Exception {
        // With guest search off, the search item must stay hidden until a member signs in.
        ForumAccountFragment fragment = open(FLAGS.replace("guestSearchEnabled=1", "guestSearchEnabled=0"));
        assertFalse(menu(fragment).findItem(R.id.menu_search).isVisible());
        signIn("alice", "wonderland");
        fragment = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        MenuItem search = menu(fragment).findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        ((SearchView) search.getActionView()).setQuery("dragons", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dragons", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(3, intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void refreshReloadsTheCardsInTheDarkTheme() throws Exception {
        // Set before open so the screen is built in the dark theme, where row labels are white.
        app.configManager.theme.PrimaryBgColor = "DARK";
        ForumAccountFragment fragment = open(FLAGS);
        TextView label = activity.findViewById(R.id.row_label);
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        // Credentials are set directly, without the sign-in screen; refresh must pick up these
        // held credentials for bob to appear.
        app.sessionManager.setCredentials("bob", "builder");
        fragment.onOptionsItemSelected(menu(fragment).findItem(R.id.menu_refresh));
        await(() -> card(R.id.card_account).contains("bob"));
    }

    @Test
    public void contrastColorFollowsLuminance() {
        // A darker colour gets white text and a lighter one black, and black itself gets white.
        assertEquals(Color.WHITE, ColorUtils.getContrastColor(Color.parseColor("#3F51B5")));
        assertEquals(Color.BLACK, ColorUtils.getContrastColor(Color.parseColor("#FFEB3B")));
        assertEquals(Color.WHITE, ColorUtils.getContrastColor(Color.BLACK));
    }
}
