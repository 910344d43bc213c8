/*
 * Stores one string under the key username in the private preferences file user_prefs; setUsername
 * overwrites it and getUsername reads it back.
 */
package com.ralvelor.smartlock.demo.crypto;

import android.content.Context;

/**
 * Remembers the user of the last successful login.
 */
public final class UserPrefs {

    private static final String fileName = "user_prefs";
    private static final String usernameKey = "username";

    private UserPrefs() {
    }

    /** @return the remembered user name, or an empty string */
    public static String getUsername(final Context context) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(usernameKey, "");
    }

    public static void setUsername(final Context context, final String username) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following getUsername already sees the new name.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(usernameKey, username).apply();
    }
}
