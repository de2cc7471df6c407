/*
 * Keeps one login and one password per forum module in the private "forum_credentials" preferences
 * file, under keys built from the module id, such as "login_3" and "password_3" for module 3. A
 * getter returns null for a key never written, and a setter given null removes the key.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.entity.forum.ForumAccount;

/** Keeps each forum module's login and password in SharedPreferences. */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getLogin(ForumAccount account) {
        return preferences.getString("login_" + account.moduleId, null);
    }

    public void setLogin(ForumAccount account, String login) {
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate getLogin already sees the new value.
        preferences.edit().putString("login_" + account.moduleId, login).apply();
    }

    public String getPassword(ForumAccount account) {
        return preferences.getString("password_" + account.moduleId, null);
    }

    public void setPassword(ForumAccount account, String password) {
        preferences.edit().putString("password_" + account.moduleId, password).apply();
    }
}
