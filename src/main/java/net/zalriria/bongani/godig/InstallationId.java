/*
 * Gives each installation one random UUID string, made on the first call and kept in private
 * shared preferences under a fixed key, so later calls return that same string.
 */
package net.zalriria.bongani.godig;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id made once per installation and kept in the app's private storage.
 */
public class InstallationId {
    private static final String PREFS = "installation";
    private static final String KEY = "installationId";

    public static synchronized String getInstallationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit() writes before returning, and the method is static synchronized, so two
            // threads calling at once cannot store two different ids.
            prefs.edit().putString(KEY, id).commit();
        }
        return id;
    }
}
