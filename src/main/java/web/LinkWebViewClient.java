/*
 * Routes every link navigation a page requests to the subclass's handleUrl, passing the request
 * URL as a string. The returned boolean is given straight back to the WebView.
 */
package web;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands each link that is followed in a page to handleUrl; true keeps the page from loading it.
 */
public abstract class LinkWebViewClient extends WebViewClient {
    public abstract boolean handleUrl(WebView view, String url);

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets the WebView load the link itself.
        return handleUrl(view, request.getUrl().toString());
    }
}
