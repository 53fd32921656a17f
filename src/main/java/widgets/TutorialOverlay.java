/*
 * Covers a screen area with a dimmed layer holding a transparent WebView that shows a tutorial
 * page from the app's resource files. It draws a ring around each registered target view whose
 * centre has been set. Callers add targets with addTarget, which loads the page, then set each
 * Target's centre through getTargetList. The listeners report when the page has finished loading
 * and when a tap closes the overlay. close only marks the overlay closed and notifies. It does not
 * detach the overlay.
 */
package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import de.eyeled.android.eyeguidecf.ResourceFiles;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimmed overlay that shows a tutorial page and rings its targets' centres. A tap closes it.
 */
public class TutorialOverlay extends FrameLayout {
    private final WebView webView;
    /**
     * Returned as the live list by getTargetList, so callers change the very targets onDraw draws.
     */
    private final List<Target> targets = new ArrayList<>();
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean closed;
    private OnWebPageFinishedListener onWebPageFinishedListener;
    private OnCloseListener onCloseListener;

    public interface OnWebPageFinishedListener {
        void onWebPageFinished();
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * A view the tutorial points at.
     */
    public static class Target {
        private final View view;
        /**
         * This is a position in window coordinates, because onDraw subtracts the overlay's own
         * window position. A target stays undrawn until its centre is set.
         */
        private Point center;

        Target(View view) {
            this.view = view;
        }

        public void setCenter(Point center) {
            this.center = center;
        }
    }

    public TutorialOverlay(Context context) {
        super(context);
        setBackgroundColor(0xB0000000);
        // FrameLayout skips onDraw unless told otherwise, and without this line the rings would
        // never be drawn.
        setWillNotDraw(false);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(6);
        ring.setColor(Color.YELLOW);
        webView = new WebView(context);
        // The rings are drawn in onDraw, beneath the WebView child, so the page background must be
        // transparent for them to show through.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (onWebPageFinishedListener != null) {
                    onWebPageFinishedListener.onWebPageFinished();
                }
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A tap anywhere on the overlay that no child consumes closes it.
        setOnClickListener(v -> close());
    }

    public void setOnWebPageFinishedListener(OnWebPageFinishedListener listener) {
        onWebPageFinishedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public List<Target> getTargetList() {
        return targets;
    }

    /**
     * Points at the view and shows the page of the app's resource files.
     */
    public void addTarget(String page, View view) {
        targets.add(new Target(view));
        // The page name is resolved through ResourceFiles to a local file path, and the WebView
        // loads it as a file URL.
        String url = "file://" + ResourceFiles.INSTANCE.getPath(page);
        // Targets on the page that is already shown do not reload it or fire onPageFinished again.
        if (!url.equals(webView.getUrl())) {
            webView.loadUrl(url);
        }
    }

    /**
     * The page starts this far below the overlay's top.
     */
    public void setMarginTop(int marginTop) {
        ((LayoutParams) webView.getLayoutParams()).topMargin = marginTop;
        // Asks for a new layout so the changed top margin takes effect. The params cast holds
        // because the WebView was added with FrameLayout params.
        webView.requestLayout();
    }

    public void setWidth(int width) {
        // getLayoutParams is only set once the overlay has been added to a parent, so this must be
        // called after adding it.
        getLayoutParams().width = width;
        requestLayout();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        // Calling close again notifies the listener again. The flag only records that it happened.
        closed = true;
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] location = new int[2];
        // Window coordinates turn into the overlay's own coordinates by subtracting its position
        // in the window.
        getLocationInWindow(location);
        for (Target target : targets) {
            if (target.center != null) {
                // The radius is three quarters of the target's longer side. An 80 by 40 view gets
                // a ring of radius 60 around its centre.
                float radius = Math.max(target.view.getWidth(), target.view.getHeight()) * 0.75f;
                canvas.drawCircle(target.center.x - location[0], target.center.y - location[1], radius, ring);
            }
        }
    }
}
