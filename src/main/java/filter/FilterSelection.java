/*
 * Holds the list filter's state in memory and converts it to and from JSON. The lists are handed
 * out live, so callers such as the filter dialog fill them in place. toJson writes only the
 * options that are selected, and fromJson therefore rebuilds every option as selected, using its
 * id also as its title because no title is stored. The sort order starts at NAME.
 */
package filter;

import java.util.ArrayList;
import java.util.List;

import matchmaking.MatchmakingFilters;

import model.FilterOption;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the list is filtered and sorted by: the chosen category values, the filter options with
 * their state, and the sort order.
 */
public class FilterSelection {
    private final List<String> selectedValues = new ArrayList<>();
    private final List<FilterOption> options = new ArrayList<>();
    private MatchmakingFilters.SortOrder sortOrder = MatchmakingFilters.SortOrder.NAME;

    public List<String> getSelectedValues() {
        return selectedValues;
    }

    public List<FilterOption> getOptions() {
        return options;
    }

    public MatchmakingFilters.SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(MatchmakingFilters.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Only options whose flag is set count; an unselected option in the list is left out.
     */
    public JSONArray getSelectedOptionIds() {
        JSONArray ids = new JSONArray();
        for (FilterOption option : options) {
            if (option.isSelected()) {
                ids.put(option.getId());
            }
        }
        return ids;
    }

    public JSONObject toJson() {
        // The pairs go to MatchmakingApi.body in key, value order. sort is the enum constant's
        // name, which fromJson reads back with valueOf.
        return api.MatchmakingApi.body("values", new JSONArray(selectedValues), "options", getSelectedOptionIds(),
                "sort", sortOrder.name());
    }

    /**
     * The saved selection; the options hold only those that were selected. Null gives an empty
     * selection.
     */
    public static FilterSelection fromJson(JSONObject json) {
        FilterSelection selection = new FilterSelection();
        if (json != null) {
            JSONArray values = json.optJSONArray("values");
            JSONArray options = json.optJSONArray("options");
            // A missing array is skipped; optString turns each element into its text.
            for (int i = 0; values != null && i < values.length(); i++) {
                selection.selectedValues.add(values.optString(i));
            }
            for (int i = 0; options != null && i < options.length(); i++) {
                selection.options.add(new FilterOption(options.optString(i), options.optString(i), true));
            }
            // A missing "sort" key falls back to NAME, while a name that is no SortOrder constant
            // makes valueOf throw IllegalArgumentException.
            selection.sortOrder = MatchmakingFilters.SortOrder.valueOf(json.optString("sort", "NAME"));
        }
        return selection;
    }
}
