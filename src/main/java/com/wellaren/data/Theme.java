package com.wellaren.data;

/** The app's theme: the words "DARK" or "LIGHT", and the action bar's colour string. */
public final class Theme {
    public String PrimaryBgColor;
    public String ActionBarBgColor;
}
