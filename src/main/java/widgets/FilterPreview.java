/*
 * Shows a one-line summary of a FilterSelection with a clear button beside it. Taps are forwarded
 * to the FilterScreen handler set on it: the label asks the handler to show the filter, the button
 * asks it to clear the filter. setFilter swaps the selection the taps pass on and refreshes the
 * count.
 */
package widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import contracts.FilterScreen;

import de.eyeled.android.eyeguidecf.R;

import filter.FilterSelection;

/**
 * A line above a list that tells how many values its filter holds. Tapping it shows the filter,
 * its button clears it.
 */
public class FilterPreview extends LinearLayout {
    private final TextView label;
    private FilterScreen handler;
    /**
     * Starts as an empty selection, so taps before setFilter pass an empty filter rather than
     * null.
     */
    private FilterSelection filter = new FilterSelection();

    public FilterPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        Button clear = new Button(context);
        clear.setText(R.string.clear);
        // Width 0 with weight 1 makes the label take all the space the button leaves.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(clear);
        // Both listeners read the fields when tapped, so a later setFilter or handler change takes
        // effect with no re-registering.
        label.setOnClickListener(v -> handler.showFilter(filter));
        clear.setOnClickListener(v -> handler.clearFilter(filter));
    }

    public void setFilterPreviewActionHandler(FilterScreen handler) {
        this.handler = handler;
    }

    public void setFilter(FilterSelection filter) {
        this.filter = filter;
        // The count covers selected values only, not selected options.
        label.setText(getContext().getString(R.string.filter_preview, filter.getSelectedValues().size()));
    }
}
