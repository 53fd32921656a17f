package util;

import android.content.Context;

import api.UserStore;

import common.AppSettings;
import common.Logger;


import java.util.function.Consumer;

import net.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server's answers: error bodies, error messages and the end of a session.
 */
public class ResponseHelper {
    /**
     * Shows the answer's "error" text, if it has one, and says whether it had.
     */
    public static boolean handleError(JSONObject json, Context context) {
        // optString gives "" when the key is absent, so any answer without an error text counts as
        // no error.
        String error = json.optString("error");
        if (error.isEmpty()) {
            return false;
        }
        // The server's own error text is shown as it stands.
        Alerts.showError(context, error);
        return true;
    }

    public static void showError(Context context) {
        Alerts.showConnectionError(context);
    }

    public static void showMessage(Context context, int messageId) {
        Alerts.showError(context, context.getString(messageId));
    }

    /**
     * Signs the user out.
     */
    public static void clearSession() {
        // The stored user id is cleared before the user cache, so no signed-in user remains
        // afterwards.
        AppSettings.setUserId(null);
        UserStore.clear();
    }

    /**
     * Hands a JSON answer without an error body to its listener; everything else is shown.
     */
    public static class JsonCallback implements RequestCallback {
        /**
         * The context for alerts may be null, in which case Alerts falls back to the current
         * activity.
         */
        private final Context context;
        private final Consumer<JSONObject> listener;

        public JsonCallback(Context context, Consumer<JSONObject> listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onSuccess(String response) {
            try {
                // Text that is not JSON is only logged. The listener is not called and no alert is
                // shown.
                JSONObject json = new JSONObject(response);
                // An answer with an "error" text shows that text and never reaches the listener.
                if (!handleError(json, context)) {
                    listener.accept(json);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onFailure(Exception e) {
            showError(context);
        }

        @Override
        public void onHttpError(int statusCode, String response) {
            // A 403 ends the session before the generic connection error is shown. Every other
            // status code only shows that error.
            if (statusCode == 403) {
                clearSession();
            }
            showError(context);
        }
    }
}
