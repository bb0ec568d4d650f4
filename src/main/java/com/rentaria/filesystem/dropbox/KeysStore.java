/*
 * Persists a Dropbox access token pair in Android SharedPreferences under two fixed keys, using an
 * empty string to mean "absent". readKeys returns null unless both values are set and non-empty.
 * eraseKeys clears both by writing empty strings rather than removing the entries.
 */
package com.rentaria.filesystem.dropbox;

import android.content.SharedPreferences;

import com.dropbox.client2.session.AccessTokenPair;
import com.rentaria.utils.common.ExceptionsUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KeysStore {

    private final static String DROPBOX_KEY_PREFERENCE_NAME = "dropboxKey";
    private final static String DROPBOX_SECRET_PREFERENCE_NAME = "dropboxSecret";

    private SharedPreferences preferences;

    public KeysStore(@NotNull SharedPreferences preferences) {
        ExceptionsUtils.throwIfArgumentIsNull(preferences, "preferences");
        this.preferences = preferences;
    }

    public void storeKeys(@NotNull AccessTokenPair tokens) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(DROPBOX_KEY_PREFERENCE_NAME, tokens.key);
        editor.putString(DROPBOX_SECRET_PREFERENCE_NAME, tokens.secret);
        // commit writes synchronously, so the calling thread waits until the values are stored.
        editor.commit();
    }

    @Nullable
    public AccessTokenPair readKeys() {
        String key = this.preferences.getString(DROPBOX_KEY_PREFERENCE_NAME, "");
        String secret = this.preferences.getString(DROPBOX_SECRET_PREFERENCE_NAME, "");

        // A half-stored pair, with key or secret missing or empty, is treated the same as no
        // stored keys.
        if ("".equals(key) || "".equals(secret)) {
            return null;
        }

        return new AccessTokenPair(key, secret);
    }

    public void eraseKeys() {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(DROPBOX_KEY_PREFERENCE_NAME, "");
        editor.putString(DROPBOX_SECRET_PREFERENCE_NAME, "");
        editor.commit();
    }

}
