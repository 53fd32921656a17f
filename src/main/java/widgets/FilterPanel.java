/*
 * Builds a scrollable vertical panel from a CategoryCatalog. It shows bold section headers with
 * one check box per value, check boxes for the catalog's options, and a radio group of sort
 * orders. Every widget writes straight into the shared FilterSelection and then notifies the
 * FilterChangedListener. setThemeFilter rebuilds the whole panel from the catalog and the current
 * selection. It also replaces the selection's option list with fresh FilterOption objects carrying
 * over earlier choices, which is how clearSelection redraws unchecked boxes.
 */
package widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import catalog.CategoryCatalog;
import catalog.CategoryEntry;

import de.eyeled.android.eyeguidecf.R;

import filter.FilterSelection;

import java.util.ArrayList;
import java.util.List;

import matchmaking.MatchmakingFilters;

import model.FilterOption;

/**
 * The list's filter in a drawer: a check box for each value of the theme filter's sections and for
 * each filter option, and the sort orders. Every change goes to the listener.
 */
public class FilterPanel extends ScrollView {
    private final LinearLayout content;
    /**
     * This is shared, not copied: check boxes and radio buttons change this object, and the
     * listener receives the same instance.
     */
    private FilterSelection selection;
    private CategoryCatalog themeFilter;
    private FilterChangedListener listener;

    public interface FilterChangedListener {
        /**
         * activate is true when at least one value or option is selected after the change.
         */
        void onFilterChanged(FilterSelection filter, boolean activate);

        void onSortChanged(MatchmakingFilters.SortOrder sort);
    }

    public FilterPanel(Context context, CategoryCatalog themeFilter, FilterSelection selection) {
        super(context);
        setBackgroundColor(Color.WHITE);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content);
        // The selection must be set before setThemeFilter, because building the boxes reads their
        // checked state from it.
        this.selection = selection;
        setThemeFilter(themeFilter);
    }

    public FilterChangedListener getFilterChangedListener() {
        return listener;
    }

    public void setFilterChangedListener(FilterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the theme filter's values and options; the selection keeps what it had chosen of them.
     */
    public void setThemeFilter(CategoryCatalog themeFilter) {
        this.themeFilter = themeFilter;
        // Everything is rebuilt from scratch, so calling this again never duplicates views.
        content.removeAllViews();
        for (CategoryEntry section : themeFilter.getSections()) {
            addHeader(section.getTitle());
            for (CategoryEntry value : section.getEntries()) {
                // The remove-then-add keeps each value id in the selection at most once, however
                // often its box is toggled.
                addCheckBox(value.getTitle(), selection.getSelectedValues().contains(value.getId()), (box, checked) -> {
                    selection.getSelectedValues().remove(value.getId());
                    if (checked) {
                        selection.getSelectedValues().add(value.getId());
                    }
                    onFilterChanged();
                });
            }
        }
        List<FilterOption> options = new ArrayList<>();
        addHeader(getContext().getString(R.string.filter_options));
        for (CategoryEntry entry : themeFilter.getOptions()) {
            // Options are rebuilt as new objects, so the lambdas below hold the instances that now
            // sit in the selection.
            FilterOption option = new FilterOption(entry.getId(), entry.getTitle(), false);
            for (FilterOption old : selection.getOptions()) {
                // The or keeps an option selected once any earlier option with the same id was
                // selected. For example, old o1 selected and catalog o1, o2 give o1 selected and
                // o2 not.
                option.setSelected(option.isSelected() || old.getId().equals(option.getId()) && old.isSelected());
            }
            options.add(option);
            addCheckBox(option.getTitle(), option.isSelected(), (box, checked) -> {
                option.setSelected(checked);
                onFilterChanged();
            });
        }
        // The old option list is replaced, so options no longer in the catalog drop out of the
        // selection.
        selection.getOptions().clear();
        selection.getOptions().addAll(options);
        addHeader(getContext().getString(R.string.sort_order));
        RadioGroup sortGroup = new RadioGroup(getContext());
        // The string array is indexed by ordinal, so it needs one title per SortOrder, in the
        // enum's order.
        String[] sortTitles = getResources().getStringArray(R.array.sort_orders);
        for (MatchmakingFilters.SortOrder sort : MatchmakingFilters.SortOrder.values()) {
            RadioButton button = new RadioButton(getContext());
            // Button ids are ordinal + 1, so none is 0. The change listener subtracts 1 to get
            // back to the SortOrder.
            button.setId(sort.ordinal() + 1);
            button.setText(sortTitles[sort.ordinal()]);
            sortGroup.addView(button);
        }
        // The initial check happens before the listener is attached, so building the panel sends
        // no sort change.
        sortGroup.check(selection.getSortOrder().ordinal() + 1);
        sortGroup.setOnCheckedChangeListener((group, id) -> {
            selection.setSortOrder(MatchmakingFilters.SortOrder.values()[id - 1]);
            if (listener != null) {
                listener.onSortChanged(selection.getSortOrder());
            }
        });
        content.addView(sortGroup);
    }

    /**
     * Unchecks every value and option, and tells the listener once.
     */
    public void clearSelection() {
        // Values are cleared and options unselected before the rebuild, so every new box starts
        // unchecked.
        selection.getSelectedValues().clear();
        for (FilterOption option : selection.getOptions()) {
            option.setSelected(false);
        }
        // addCheckBox sets the checked state before attaching its listener, so the rebuild fires
        // no per-box changes. Only the single call below does.
        setThemeFilter(themeFilter);
        onFilterChanged();
    }

    private void onFilterChanged() {
        if (listener != null) {
            // Options count through the length of getSelectedOptionIds, values through the set's
            // size.
            listener.onFilterChanged(selection, !selection.getSelectedValues().isEmpty()
                    || selection.getSelectedOptionIds().length() > 0);
        }
    }

    private void addHeader(String title) {
        TextView header = new TextView(getContext());
        header.setText(title);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(16, 24, 16, 8);
        content.addView(header);
    }

    /**
     * setChecked runs before setOnCheckedChangeListener, so setting the initial state never
     * reports a change.
     */
    private void addCheckBox(String title, boolean checked, CompoundButton.OnCheckedChangeListener onChange) {
        CheckBox box = new CheckBox(getContext());
        box.setText(title);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(onChange);
        content.addView(box);
    }
}
