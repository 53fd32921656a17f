/*
 * Shows error alerts with a single OK button. A null context falls back to the activity
 * MainActivity reports as current.
 */
package util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.eyeled.android.eyeguidecf.EyeGuideCFApp;
import de.eyeled.android.eyeguidecf.MainActivity;
import de.eyeled.android.eyeguidecf.R;

/**
 * Alert dialogs for errors. Without a context (a dialog that has gone already) the shown activity
 * takes the alert.
 */
public class Alerts {
    public static void showError(Context context, String message) {
        // A null context, such as one from a dialog that is already gone, makes the current main
        // activity host the alert.
        new AlertDialog.Builder(context != null ? context : MainActivity.getCurrent())
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showConnectionError(Context context) {
        // The text comes from the application's resources, so this works even when the given
        // context is null.
        showError(context, EyeGuideCFApp.getInstance().getString(R.string.connection_error));
    }
}
