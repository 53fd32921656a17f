/*
 * Caches two flags in static fields when init runs: the boolean setting, and whether AppSettings
 * has a non-empty user id. The getters only read this cache, so both flags are false before init
 * and do not follow later sign-ins or setting changes until init is called again.
 */
package matchmaking;

import android.text.TextUtils;

import common.AppSettings;

import de.eyeled.android.eyeguidecf.EyeGuideCFApp;

/**
 * Whether matchmaking is available to this app's user (a user is signed in) and whether the user
 * is only registered, as the "mmRegistered" setting says.
 */
public class MatchmakingStatus {
    private static boolean registered;
    private static boolean available;

    public static void init(EyeGuideCFApp app) {
        registered = app.getBoolean("mmRegistered", false);
        available = !TextUtils.isEmpty(AppSettings.getUserId());
    }

    public static boolean isRegistered() {
        return registered;
    }

    public static boolean isAvailable() {
        return available;
    }
}
