/*
 * Persists one login/password pair in the given SharedPreferences under two fixed keys, and reads
 * it back only when both values are present. store and reset both go through editPreferences, so
 * the two keys always change together in one commit. reset passes nulls, which the Android editor
 * treats as removing those keys, so isEmpty returns true afterwards.
 */
package com.rentaria.fiberizer;

import android.content.SharedPreferences;
import android.util.Pair;

import com.rentaria.utils.common.LoginPasswordStore;

public class SharedPreferencesLoginPasswordStore implements LoginPasswordStore {
    private static final String LOGIN_KEY_NAME = "Login";
    private static final String PASSWORD_KEY_NAME = "Password";
    private final SharedPreferences preferences;

    public SharedPreferencesLoginPasswordStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void store(String login, String password) {
        editPreferences(login, password);
    }

    /**
     * Both values are written through one editor and committed synchronously, so a retrieve right
     * after this call already sees the new pair.
     */
    private void editPreferences(final String login, final String password) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOGIN_KEY_NAME, login);
        editor.putString(PASSWORD_KEY_NAME, password);
        editor.commit();
    }

    @Override
    public Pair<String, String> retrieve() {
        final String login = preferences.getString(LOGIN_KEY_NAME, null);
        final String password = preferences.getString(PASSWORD_KEY_NAME, null);
        // A half-stored pair, such as a login "a" with no password, counts as absent and yields
        // null.
        return login != null && password != null ? Pair.create(login, password) : null;
    }

    @Override
    public boolean isEmpty() {
        return retrieve() == null;
    }

    @Override
    public void reset() {
        editPreferences(null, null);
    }
}
