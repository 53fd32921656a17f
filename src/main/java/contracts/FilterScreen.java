/*
 * The contract between the filter preview and its screen; both calls pass the current filter
 * selection.
 */
package contracts;

import filter.FilterSelection;

/**
 * A screen whose filter the filter preview shows: tapping the preview shows the filter, its clear
 * button clears it.
 */
public interface FilterScreen {
    void showFilter(FilterSelection filter);

    void clearFilter(FilterSelection filter);
}
