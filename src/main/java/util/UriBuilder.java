/*
 * Builds the app's internal "app" scheme URIs for detail, meeting and chat screens, and helps
 * classify and complete URLs. isExternal separates links for other apps from web and in-app links.
 * normalizeUrl adds https when isUrl finds no scheme.
 */
package util;

import android.net.Uri;

import model.MatchmakingPerson;

/**
 * The app's URIs (scheme "app") and URL helpers.
 */
public class UriBuilder {
    private static Uri.Builder app(String host) {
        return new Uri.Builder().scheme("app").authority(host);
    }

    /**
     * A matchmaking person's detail screen.
     */
    public static Uri detailUri(String personId) {
        return app("matchmaking").appendPath("person").appendPath(personId).build();
    }

    public static Uri meetingUri(MatchmakingPerson person) {
        return app("meeting").appendQueryParameter("person", person.getId()).build();
    }

    public static Uri chatUri(String userId, String peerId, String name, String initials, String imageUrl) {
        // Uri.Builder percent-encodes each value, so a space in the name becomes %20. A missing
        // image is sent as an empty "image=" parameter rather than being left out.
        return app("chat").appendQueryParameter("user", userId).appendQueryParameter("peer", peerId)
                .appendQueryParameter("name", name).appendQueryParameter("initials", initials)
                .appendQueryParameter("image", imageUrl != null ? imageUrl : "").build();
    }

    public static Uri fileUri(Uri base, String name) {
        return base.buildUpon().appendPath(name).build();
    }

    /**
     * A URI that another app opens: neither the web's nor this app's.
     */
    public static boolean isExternal(Uri uri) {
        String scheme = uri.getScheme();
        // A URI without a scheme, such as a relative path, is not external. Schemes like tel or
        // mailto are.
        return scheme != null && !scheme.equals("http") && !scheme.equals("https") && !scheme.equals("app");
    }

    public static boolean isUrl(String text) {
        // Needs a scheme followed by "://", so "mailto:x" does not count as a URL here.
        return text.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*");
    }

    /**
     * A URL without a scheme gets https.
     */
    public static String normalizeUrl(String url) {
        return isUrl(url) ? url : "https://" + url.replaceFirst("^/+", "");
    }
}
