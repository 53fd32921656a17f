/*
 * A text view type of its own for section headings, adding nothing to AppCompatTextView beyond the
 * constructor used by layout inflation.
 */
package de.eyeled.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The heading of a section of a detail screen.
 */
public class SectionHeaderView extends AppCompatTextView {
    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
