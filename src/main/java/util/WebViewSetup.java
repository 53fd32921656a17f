package util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The settings of the app's web pages: scripts on, local files allowed.
 */
public class WebViewSetup {
    /**
     * Turns on JavaScript and file access on the given WebView, as the app's pages require.
     */
    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
    }
}
