/*
 * Keeps a newline-separated search history in the app preferences under "searchHistory", newest
 * first. Each add removes an earlier copy of the text, then prepends the text.
 */
package util;

import android.content.SharedPreferences;

import de.eyeled.android.eyeguidecf.EyeGuideCFApp;

/**
 * The texts searched for, newest first, each once, one per line in the app's preferences.
 */
public class SearchHistory {
    private static final SearchHistory INSTANCE = new SearchHistory();

    public static SearchHistory getInstance() {
        return INSTANCE;
    }

    public void add(String text) {
        SharedPreferences preferences = EyeGuideCFApp.getInstance().getPreferences();
        // A newline is put in front so that even the first entry is framed by newlines and can be
        // matched. For example, stored "b\na\n" plus "a" becomes "\nb\na\n", then "\nb\n".
        String history = ("\n" + preferences.getString("searchHistory", "")).replace("\n" + text + "\n", "\n");
        // Gives "a\nb\n" in that example. On an empty history, adding "x" stores "x\n". apply()
        // writes to disk in the background.
        preferences.edit().putString("searchHistory", text + history).apply();
    }
}
