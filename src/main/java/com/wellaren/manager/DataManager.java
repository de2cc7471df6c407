/*
 * Parses the app.json asset once, in the constructor, into the theme, the modules and their
 * optional web content, and then serves them by module id. A missing required key, a bad JSON
 * value or an unreadable asset makes the constructor throw IllegalStateException, so no
 * half-filled instance is ever returned. Modules keep the order of the JSON array.
 */
package com.wellaren.manager;

import android.content.Context;

import com.wellaren.data.Module;
import com.wellaren.data.Theme;
import com.wellaren.data.Web;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the app data (the theme and the modules) from the app.json asset. */
public final class DataManager {
    private final Theme theme = new Theme();
    /**
     * Keyed by module id. A repeated id replaces the earlier module but keeps the position where
     * that id first appeared.
     */
    private final Map<Long, Module> modules = new LinkedHashMap<Long, Module>();
    private final Map<Long, Web> webs = new LinkedHashMap<Long, Web>();

    public DataManager(Context context) {
        try {
            InputStream in = context.getAssets().open("app.json");
            JSONObject root = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            in.close();
            JSONObject t = root.getJSONObject("theme");
            theme.PrimaryBgColor = t.getString("PrimaryBgColor");
            theme.ActionBarBgColor = t.getString("ActionBarBgColor");
            JSONArray list = root.getJSONArray("modules");
            for (int n = 0; n < list.length(); n++) {
                JSONObject m = list.getJSONObject(n);
                Module module = new Module();
                module.id = m.getLong("id");
                module.guid = m.getString("guid");
                module.title = m.getString("title");
                module.type = m.getString("type");
                // Unlike the keys above, a missing forumUrl leaves null instead of throwing.
                module.forumUrl = m.optString("forumUrl", null);
                modules.put(module.id, module);
                JSONObject web = m.optJSONObject("web");
                if (web != null) {
                    // Only modules with a web object get an entry, so getWeb returns null for the
                    // others.
                    webs.put(module.id, new Web(web.getString("type"), web.getString("data")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("The app data can't be read", e);
        }
    }

    public Theme getTheme() {
        return theme;
    }

    public List<Module> getModules() {
        // A fresh list in module order: changing it leaves the map untouched, though the Module
        // objects themselves are shared.
        return new ArrayList<Module>(modules.values());
    }

    public Module getModule(long id) {
        return modules.get(id);
    }

    public Web getWeb(long id) {
        return webs.get(id);
    }
}
