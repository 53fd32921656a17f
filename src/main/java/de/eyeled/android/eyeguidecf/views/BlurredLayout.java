/*
 * Draws a cheap blur of another view as its own background. onDraw paints the source view into a
 * bitmap eight times smaller and draws that bitmap stretched over this layout with bitmap
 * filtering, which smears the detail. The children are drawn after onDraw, so they sit on top.
 * Nothing appears until setSourceView is called and the source has been laid out.
 */
package de.eyeled.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows its source view blurred behind its own children: the source is drawn at an eighth of its
 * size and stretched back with filtering.
 */
public class BlurredLayout extends FrameLayout {
    private static final int SCALE = 8;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View sourceView;

    public BlurredLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this call the blur would never be drawn.
        setWillNotDraw(false);
    }

    public void setSourceView(View sourceView) {
        this.sourceView = sourceView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sourceView != null && sourceView.getWidth() > 0 && sourceView.getHeight() > 0) {
            // The +1 covers the rounding down of the division: an 800 by 600 source gives a 101 by
            // 76 bitmap.
            Bitmap small = Bitmap.createBitmap(sourceView.getWidth() / SCALE + 1, sourceView.getHeight() / SCALE + 1,
                    Bitmap.Config.ARGB_8888);
            Canvas smallCanvas = new Canvas(small);
            smallCanvas.scale(1f / SCALE, 1f / SCALE);
            sourceView.draw(smallCanvas);
            // The null source rect takes the whole bitmap, stretched to this layout's size rather
            // than the source's.
            canvas.drawBitmap(small, null, new Rect(0, 0, getWidth(), getHeight()), paint);
            // A new bitmap is made on every draw and freed right after drawing.
            small.recycle();
        }
    }
}
