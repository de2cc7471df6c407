/*
 * Shows a side drawer listing the app's modules and puts the chosen module's screen in the content
 * area, with the action bar titled after it. The modules list and the drawer's titles share one
 * order, so a tapped position indexes the module. currentModuleId is the state kept across a
 * restore.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.web.WebFragment;
import com.entertainment.news247.R;

import java.util.ArrayList;
import java.util.List;

/** The launcher: a navigation drawer of the app's modules beside the chosen module's screen. */
public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawer;
    private ListView navigation;
    private List<Module> modules;
    /**
     * Id of the module on show. It is saved under MODULE_ID and read back in onCreate.
     */
    private long currentModuleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        drawer = (DrawerLayout) findViewById(R.id.drawer);
        navigation = (ListView) findViewById(R.id.navigation);
        navigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions line up because buildNavigation adds titles in the modules' order.
                currentModuleId = modules.get(position).id;
                showModule();
                drawer.closeDrawer(GravityCompat.START);
            }
        });
        // The screens pick their menu icons for this colour.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(
                ((ApplicationContext) getApplicationContext()).configManager.theme.ActionBarBgColor)));
        // Shows the home button, and onOptionsItemSelected turns a tap on it into opening the
        // drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A restored activity gets its module screen back from the fragment manager.
        if (savedInstanceState != null) {
            currentModuleId = savedInstanceState.getLong("MODULE_ID");
            // Only the drawer list is rebuilt here. Calling showModule would swap the restored
            // fragment for a new one.
            buildNavigation();
        } else {
            // A fresh start shows the first module, so the data needs at least one module.
            currentModuleId = ((ApplicationContext) getApplicationContext()).dataManager.getModules().get(0).id;
            refreshNavigation();
        }
    }

    /** Rebuilds the module list and shows the current module afresh. */
    public void refreshNavigation() {
        buildNavigation();
        showModule();
    }

    private void buildNavigation() {
        // Replaces the list that drawer taps index into, along with the adapter built from it.
        modules = ((ApplicationContext) getApplicationContext()).dataManager.getModules();
        List<String> titles = new ArrayList<String>();
        for (Module module : modules) {
            titles.add(module.title);
        }
        navigation.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void showModule() {
        Module module = ((ApplicationContext) getApplicationContext()).dataManager.getModule(currentModuleId);
        Fragment fragment;
        Bundle args = new Bundle();
        // Any type other than exactly "Forum", null included, gets the web screen. The two
        // fragments read the id under different argument keys.
        if ("Forum".equals(module.type)) {
            fragment = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", module.id);
        } else {
            fragment = new WebFragment();
            args.putLong("ModuleId", module.id);
        }
        fragment.setArguments(args);
        getSupportActionBar().setTitle(module.title);
        // replace removes whatever fragment is in the content area, so one module screen shows at
        // a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer rather than navigating up.
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sign-in (3) or a sign-up (7) changes the forum account.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            refreshNavigation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("MODULE_ID", currentModuleId);
    }
}
