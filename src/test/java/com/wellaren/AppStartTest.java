/*
 * Starts the main activity as the launcher would and checks that the first module shows a
 * WebFragment. It then checks that tapping the third drawer entry, Forum, replaces that fragment
 * with the forum account screen once its forum card shows.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.entertainment.news247.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsFirstModuleAndDrawerOpensForum() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A condition that is already true just runs the main looper once, letting posted work
        // finish before the first check.
        TestSupport.await(() -> true);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof WebFragment);

        ListView navigation = (ListView) activity.findViewById(R.id.navigation);
        assertEquals("Forum", navigation.getAdapter().getItem(2));
        // Position 2 is the third entry; the click goes through the list's item listener as a tap
        // would.
        navigation.performItemClick(null, 2, 2);
        TestSupport.await(() -> activity.findViewById(R.id.card_forum) != null
                && activity.findViewById(R.id.card_forum).isShown());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ForumAccountFragment);
    }
}
