/*
 * Caches the signed-in user's profile. It fetches the profile synchronously from the server when
 * nothing is cached or the stored user id has changed, and it loads the category catalog again
 * after each fetch. Both methods lock the class, so a fetch and a clear never interleave.
 */
package api;

import android.content.Context;
import android.text.TextUtils;

import catalog.CategoryCatalog;

import common.AppSettings;

import model.MatchmakingUser;

import org.json.JSONObject;

import util.ResponseHelper;

/**
 * The signed-in user, loaded once from the server with the category catalog. Not on the main
 * thread.
 */
public class UserStore {
    private static MatchmakingUser currentUser;

    /**
     * Null when no user is signed in, or when the server no longer knows the session (403, which
     * clears it).
     */
    public static synchronized MatchmakingUser getCurrentUser(Context context) throws Exception {
        String userId = AppSettings.getUserId();
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // A cached user with a different id is fetched again, so changing the id in the settings
        // is enough to switch users.
        if (currentUser == null || !userId.equals(currentUser.getId())) {
            try {
                currentUser = MatchmakingUser.fromJson(new JSONObject(MatchmakingApi.call("user", MatchmakingApi.body("user", userId))));
            } catch (MatchmakingApi.HttpException e) {
                // Any status other than 403 reaches the caller unchanged.
                if (e.status != 403) {
                    throw e;
                }
                ResponseHelper.clearSession();
                return null;
            }
            CategoryCatalog.fetch();
        }
        return currentUser;
    }

    public static synchronized void clear() {
        currentUser = null;
    }
}
