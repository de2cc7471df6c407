/*
 * Titles itself, colours its action bar from the theme and hosts one statistics fragment in the
 * activity's content root, passing the module id on.
 */
package com.wellaren.activity.forum;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumStatisticsFragment;
import com.entertainment.news247.R;

/** Shows the forum statistics of the module given as ARG_MODULE_ID. */
public class ForumStatisticsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(
                ((ApplicationContext) getApplicationContext()).configManager.theme.ActionBarBgColor)));
        // On a restore the fragment manager brings the fragment back, so adding here too would
        // stack a second copy.
        if (savedInstanceState == null) {
            ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            Bundle args = new Bundle();
            // An intent without the extra passes module id 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
