/*
 * Reads the matchmaking feature switches, the language and the category order from the app's
 * shared preferences on every call, so a change takes effect on the next call.
 */
package common;

import android.text.TextUtils;

import java.util.Locale;

/**
 * What the matchmaking screens offer, and in which language and order. Set in the app's
 * preferences.
 */
public class AppConfig {
    private static boolean enabled(String feature) {
        // An absent key counts as enabled.
        return AppSettings.preferences().getBoolean(feature, true);
    }

    public static boolean isHidePersonEnabled() {
        return enabled("hidePerson");
    }

    public static boolean isChatEnabled() {
        return enabled("chat");
    }

    public static boolean isHideContactEnabled() {
        return enabled("hideContact");
    }

    public static String getLanguage() {
        // Falls back to the device locale's language code.
        return AppSettings.preferences().getString("language", Locale.getDefault().getLanguage());
    }

    /**
     * The category sections of a person's profile, in the order they are shown.
     */
    public static String[] getCategoryOrder() {
        // Splits on commas only, so any spaces stay part of the names.
        return TextUtils.split(AppSettings.preferences().getString("categoryOrder", "industry,topics,goals"), ",");
    }

    /**
     * The sections in which common interests are marked. None means all.
     */
    public static String[] getSharedCategories() {
        // Splitting the empty default gives an empty array, which is the "none" case.
        return TextUtils.split(AppSettings.preferences().getString("sharedCategories", ""), ",");
    }
}
