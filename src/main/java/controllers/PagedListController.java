/*
 * An adapter for the matchmaking person list that pulls its rows from the server a page at a time
 * through the "list" file of a ContentCache. The constructor restores the search, filter, scroll
 * position and row count from the saved list state and loads that many rows at once. Search,
 * filter and sort changes reload from offset 0, and loadMore appends the next page. Loads run on a
 * shared background thread, and on the main thread only the newest load is applied; the fragment's
 * progress is then hidden, the adapter notified and the fragment refreshed.
 */
package controllers;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import catalog.CategoryCatalog;

import common.AppSettings;
import common.ContentCache;
import common.ErrorReporter;

import de.eyeled.android.eyeguidecf.EyeGuideCFApp;
import de.eyeled.android.eyeguidecf.R;

import filter.FilterSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lists.BaseListFragment;

import matchmaking.MatchmakingFilters;

import model.MatchmakingPerson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.UriBuilder;

import static api.MatchmakingApi.body;

/**
 * Loads a list's rows from the server a page at a time, searched, filtered and sorted there, and
 * is the list's adapter. It starts from the saved list state.
 */
public class PagedListController extends BaseAdapter {
    /**
     * Rows per page, and also the smallest first load.
     */
    static final int PAGE_SIZE = 10;
    /**
     * One thread shared by all controllers, so queued loads run in the order they were requested.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ContentCache cache = new ContentCache();
    private final BaseListFragment fragment;
    private final String listType;
    private final List<MatchmakingPerson> persons = new ArrayList<>();
    private String searchText = "";
    private FilterSelection filter;
    private boolean filterActive;
    private boolean hasMore;
    private int firstVisiblePosition;
    /**
     * Raised by one for each load; a finished load whose number is no longer the latest is
     * discarded.
     */
    private int loads;

    public PagedListController(BaseListFragment fragment, String listType) {
        this.fragment = fragment;
        this.listType = listType;
        JSONObject state;
        try {
            state = new JSONObject(AppSettings.getListState());
        } catch (JSONException e) {
            // Unreadable saved state is treated as if nothing had been saved.
            state = new JSONObject();
        }
        searchText = state.optString("search");
        filter = FilterSelection.fromJson(state.optJSONObject("filter"));
        filterActive = state.optBoolean("filterActive");
        firstVisiblePosition = state.optInt("position");
        // Restores as many rows as were shown before: a saved count of 23 loads 23 rows in one
        // request, and a count of 0 still loads 10, so the saved position can be selected.
        load(0, Math.max(PAGE_SIZE, state.optInt("count")));
    }

    /**
     * Loads the rows from offset on; offset 0 replaces them, the first load also the catalog. A
     * load that a newer one has replaced is dropped.
     */
    private void load(int offset, int limit) {
        // Captured for each load so the post below can tell whether a newer load has started in
        // the meantime.
        int load = ++loads;
        // Filter values and options are sent only while the filter is active; the sort order is
        // always sent.
        JSONObject query = body("user", AppSettings.getUserId(), "offset", offset, "limit", limit, "search", searchText,
                "values", filterActive ? new JSONArray(filter.getSelectedValues()) : new JSONArray(),
                "options", filterActive ? filter.getSelectedOptionIds() : new JSONArray(),
                "sort", filter.getSortOrder().name());
        fragment.showProgress();
        LOADER.execute(() -> {
            List<MatchmakingPerson> page = new ArrayList<>();
            try {
                // The first load has number 1, so the catalog is fetched once per controller,
                // before its first page.
                if (load == 1) {
                    CategoryCatalog.fetch();
                }
                JSONArray rows = new JSONArray(cache.fetch("list", listType, query));
                for (int i = 0; i < rows.length(); i++) {
                    page.add(MatchmakingPerson.fromJson(rows.getJSONObject(i)));
                }
            } catch (Exception e) {
                // A failure is reported and leaves the page empty, and that empty page is still
                // applied below: an offset-0 load then empties the list and sets hasMore to false.
                ErrorReporter.report(e);
            }
            main.post(() -> {
                // For example, a search typed while page 2 loads makes load 3 the latest, so load
                // 2's rows are dropped and load 3 hides the progress.
                if (load != loads) {
                    return;
                }
                if (offset == 0) {
                    persons.clear();
                }
                persons.addAll(page);
                // A short page marks the end: with a limit of 10, 7 rows give false. A full last
                // page leaves it true, so one more load returns an empty page.
                hasMore = page.size() == limit;
                fragment.hideProgress();
                notifyDataSetChanged();
                if (load == 1) {
                    // The restored scroll position is applied only once, after the first load.
                    fragment.getListView().setSelection(firstVisiblePosition);
                }
                fragment.refresh();
            });
        });
    }

    public void reload() {
        load(0, PAGE_SIZE);
    }

    /**
     * Drops the cached list and loads it again from the server.
     */
    public void invalidate() {
        // Deletes the "list" file so the next fetch cannot be answered from it, even with a
        // non-live cache.
        cache.invalidate(UriBuilder.fileUri(EyeGuideCFApp.getInstance().baseUri, "list"));
        reload();
    }

    /**
     * The next page, unless the last one was the end of the list.
     */
    public void loadMore() {
        if (hasMore) {
            // The offset is the number of rows already held, so each page continues where the last
            // one ended.
            load(persons.size(), PAGE_SIZE);
        }
    }

    public boolean usesSimpleFilter() {
        return AppSettings.usesSimpleFilter();
    }

    public String getTitle() {
        return fragment.getString(R.string.matchmaking_title);
    }

    public CategoryCatalog getThemeFilter() {
        return new CategoryCatalog();
    }

    public String getSearchText() {
        return searchText;
    }

    public void search(String text) {
        searchText = text;
        reload();
    }

    public FilterSelection getFilter() {
        return filter;
    }

    /**
     * A filter with values is active by itself; the drawer's filter is active as it says.
     */
    public void setFilter(FilterSelection filter) {
        // The new filter takes over the current sort order, so setting a filter does not reset the
        // sorting.
        filter.setSortOrder(this.filter.getSortOrder());
        this.filter = filter;
        // Once the filter is active, setting a filter never deactivates it; only
        // setFilterActive(false) does.
        filterActive = filterActive || !filter.getSelectedValues().isEmpty();
        reload();
    }

    public void setFilterActive(boolean active) {
        filterActive = active;
    }

    public void setSortOrder(MatchmakingFilters.SortOrder sort) {
        filter.setSortOrder(sort);
        reload();
    }

    public void setFirstVisiblePosition(int position) {
        firstVisiblePosition = position;
    }

    public String getListState() {
        // count is the number of rows to restore next time, and position comes from
        // setFirstVisiblePosition.
        return body("search", searchText, "filter", filter.toJson(), "filterActive", filterActive,
                "position", firstVisiblePosition, "count", persons.size()).toString();
    }

    @Override
    public int getCount() {
        return persons.size();
    }

    @Override
    public Object getItem(int position) {
        return persons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row positions serve as ids, so an id changes when the rows are replaced.
        return position;
    }

    /**
     * A row shows the person's name and company.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and both text views are overwritten each time.
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        MatchmakingPerson person = persons.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(person.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(person.getCompany());
        return row;
    }
}
