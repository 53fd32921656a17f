/*
 * Wraps the app's shared preferences in typed getters and setters, each reading or writing one key
 * with a default. The setters use apply, so writes reach the disk asynchronously but later reads
 * see them at once. The list state is a single JSON string that PagedListController reads when it
 * is created, and getFilterSettings parses its filter part.
 */
package common;

import android.content.SharedPreferences;

import de.eyeled.android.eyeguidecf.EyeGuideCFApp;

import filter.FilterSelection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, kept in its preferences: the server, the signed-in user (there is no
 * sign-in here, the user's id is set), how the list filters and caches, and the saved list state.
 */
public class AppSettings {
    /**
     * Package-private so that AppConfig in this package shares the same preferences.
     */
    static SharedPreferences preferences() {
        return EyeGuideCFApp.getInstance().getPreferences();
    }

    public static String getServerUrl() {
        return preferences().getString("serverUrl", "http://localhost:8080");
    }

    public static String getUserId() {
        // Null when no user is set; UserStore treats null and empty alike.
        return preferences().getString("userId", null);
    }

    public static void setUserId(String userId) {
        preferences().edit().putString("userId", userId).apply();
    }

    public static boolean useOptionsMenu() {
        return preferences().getBoolean("useOptionsMenu", false);
    }

    public static boolean usesSimpleFilter() {
        return preferences().getBoolean("simpleFilter", false);
    }

    public static boolean isLiveCache() {
        return preferences().getBoolean("liveCache", true);
    }

    public static String getListState() {
        return preferences().getString("listState", "{}");
    }

    public static void saveListState(String state) {
        preferences().edit().putString("listState", state).apply();
    }

    /**
     * The filter of the saved list state.
     */
    public static FilterSelection getFilterSettings() {
        try {
            // A missing "filter" key passes null to FilterSelection.fromJson, and malformed JSON
            // gives a fresh selection.
            return FilterSelection.fromJson(new JSONObject(getListState()).optJSONObject("filter"));
        } catch (JSONException e) {
            return new FilterSelection();
        }
    }
}
