package com.wellaren.manager;

import com.wellaren.data.Theme;

/** Holds the app's theme, read from the app data. */
public final class ConfigManager {
    public Theme theme;

    public ConfigManager(DataManager dataManager) {
        this.theme = dataManager.getTheme();
    }
}
