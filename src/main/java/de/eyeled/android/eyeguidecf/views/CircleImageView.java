/*
 * Clips the image to the largest circle centred in the view before the image view draws, unless
 * the flag turns that off; changing the flag redraws the view at once.
 */
package de.eyeled.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image cropped to a circle, unless the circular transformation is disabled.
 */
public class CircleImageView extends AppCompatImageView {
    private final Path circle = new Path();
    private boolean disableCircularTransformation;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisableCircularTransformation(boolean disable) {
        disableCircularTransformation = disable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!disableCircularTransformation) {
            circle.reset();
            // A 200 by 100 view gets a circle centred at (100, 50) with radius 50, and the parts
            // outside it stay transparent. The path is reset on each draw because the size may
            // have changed.
            circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
            // The clip has to come before super.onDraw so that it applies to the image.
            canvas.clipPath(circle);
        }
        super.onDraw(canvas);
    }
}
