/*
 * Keeps the single Application object reachable statically once onCreate has run, together with a
 * file URI of its private files folder. It also wraps a private preferences file named "settings"
 * for reading and writing boolean settings.
 */
package de.eyeled.android.eyeguidecf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The application. It holds the app's preferences and the base URI under which content files are
 * kept.
 */
public class EyeGuideCFApp extends Application {
    private static EyeGuideCFApp instance;
    public Uri baseUri;

    public static EyeGuideCFApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null, so code that uses it must not run before the
        // application is created.
        instance = this;
        baseUri = Uri.fromFile(getFilesDir());
    }

    public SharedPreferences getPreferences() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getBoolean already sees the new value.
        getPreferences().edit().putBoolean(key, value).apply();
    }
}
