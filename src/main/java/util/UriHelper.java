/*
 * Reads the parts of the app's URIs. Here that is the id, as the last path segment.
 */
package util;

import android.net.Uri;

/**
 * Reads the app's URIs.
 */
public class UriHelper {
    /**
     * The id is the URI's last path segment.
     */
    public static String getId(Uri uri) {
        return uri.getLastPathSegment();
    }
}
