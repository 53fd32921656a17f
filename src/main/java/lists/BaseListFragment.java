/*
 * Base for list screens: subclasses inflate the layout in createView and set listView,
 * searchHelper, filterPreview and listHelper, which the methods here use without null checks. The
 * fragment itself is the search field's TextWatcher and editor-action listener and passes the
 * trimmed text to the PagedListController, which also holds the current filter. The filter is
 * chosen in an options-menu dialog built from the controller's theme filter, and applyFilter
 * pushes a new selection to both the preview and the controller. Row clicks open a person's detail
 * URI through MainActivity.
 */
package lists;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import catalog.CategoryEntry;

import controllers.PagedListController;

import de.eyeled.android.eyeguidecf.MainActivity;
import de.eyeled.android.eyeguidecf.R;

import filter.FilterSelection;

import java.util.ArrayList;
import java.util.List;

import model.MatchmakingPerson;

import search.SearchBar;

import util.UriBuilder;

import widgets.AssetImageView;
import widgets.FilterPreview;

/**
 * A list screen: a search field, a filter and a paged list whose rows open their detail screen.
 * Subclasses build the view in createView. The simple filter is a dialog of the theme filter's
 * values, shown by the filter preview.
 */
public abstract class BaseListFragment extends Fragment
        implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TextWatcher {
    protected AssetImageView listBackground;
    protected ListView listView;
    protected SearchBar searchHelper;
    protected FilterPreview filterPreview;
    protected PagedListController listHelper;
    protected String listType = "persons";
    protected boolean reloadNeeded;
    protected String title;
    /**
     * When true, the next afterTextChanged is swallowed once and the flag reset, so text set by
     * code does not start a search.
     */
    protected boolean skipSearch;
    protected Object pendingItem;
    protected boolean pendingItemShown;
    protected String recoveryData;
    /**
     * A saved scroll state waiting for rows; refresh applies it once and then clears it.
     */
    protected Parcelable listPosition;

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return createView(inflater, container, savedInstanceState);
        } catch (Exception e) {
            // createView may throw checked exceptions, which onCreateView cannot declare, so they
            // are rethrown unchecked rather than swallowed.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is read on every start, so a subclass has to set it before onStart.
        requireActivity().setTitle(title);
    }

    /**
     * The action bar's filter button belongs to the list's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This runs when the view goes, so the next screen has to show the button again if it
        // wants it.
        getActionBarHelper().setFilterButtonVisible(false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (listView != null) {
            // Stored under "listPos", and only while a view exists, since the fragment may sit on
            // the back stack without one.
            bundle.putParcelable("listPos", listView.onSaveInstanceState());
        }
    }

    public PagedListController getListController() {
        return listHelper;
    }

    public MainActivity getNavigator() {
        // Both getters cast the hosting activity, so this fragment works only inside MainActivity;
        // requireActivity throws when the fragment is detached.
        return (MainActivity) requireActivity();
    }

    public MainActivity getActionBarHelper() {
        return (MainActivity) requireActivity();
    }

    public ListView getListView() {
        return listView;
    }

    public EditText searchField() {
        return searchHelper.getField();
    }

    protected int getMinSearchLength() {
        return 2;
    }

    /**
     * The controller that loads this list's rows; it is the list's adapter.
     */
    protected PagedListController createListHelper(String listType) {
        PagedListController controller = new PagedListController(this, listType);
        // The controller becomes the adapter here, so listView must already exist when this is
        // called.
        listView.setAdapter(controller);
        return controller;
    }

    /**
     * Puts the search field and the filter preview on top of the list.
     */
    protected void setupHeader(LayoutInflater inflater, RelativeLayout topLayout) {
        inflater.inflate(R.layout.list_header, topLayout, true);
    }

    public void showProgress() {
    }

    public void hideProgress() {
    }

    /**
     * Called after each load: the saved list position comes back once there are rows for it.
     */
    public void refresh() {
        // The position waits until there are rows to scroll to; clearing it afterwards keeps later
        // loads, such as the next page, from jumping back.
        if (listPosition != null && getListController().getCount() > 0) {
            listView.onRestoreInstanceState(listPosition);
            listPosition = null;
        }
    }

    public void showFilter(FilterSelection filter) {
        List<CategoryEntry> values = new ArrayList<>();
        // The entries of all sections are flattened into one list, so the dialog shows them
        // without headings, and the index i ties titles, checked and values together.
        for (CategoryEntry section : getListController().getThemeFilter().getSections()) {
            values.addAll(section.getEntries());
        }
        String[] titles = new String[values.size()];
        boolean[] checked = new boolean[values.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = values.get(i).getTitle();
            // A value is ticked when its id is among the selected values; selected ["b"] with
            // entries a, b, c gives false, true, false.
            checked[i] = filter.getSelectedValues().contains(values.get(i).getId());
        }
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.filter)
                .setMultiChoiceItems(titles, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // A fresh selection: only ticked values carry over, while the options start
                    // empty and the sort order goes back to NAME.
                    FilterSelection selection = new FilterSelection();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            selection.getSelectedValues().add(values.get(i).getId());
                        }
                    }
                    applyFilter(selection);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void clearFilter(FilterSelection filter) {
        // Applying an empty selection also hides the preview.
        applyFilter(new FilterSelection());
    }

    protected void applyFilter(FilterSelection filter) {
        filterPreview.setFilter(filter);
        getListController().setFilter(filter);
        // The preview shows only while at least one value is chosen; selected options alone do not
        // count.
        updateFilterPreview(!filter.getSelectedValues().isEmpty());
    }

    protected void updateFilterPreview(boolean active) {
        filterPreview.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        setupMenu(menu);
    }

    /**
     * A menu item that shows the filter.
     */
    public void setupMenu(Menu menu) {
        // Menu.FIRST is the item id that onOptionsItemSelected checks for.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.filter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            // The dialog starts from the controller's current filter.
            showFilter(getListController().getFilter());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The shown list's turn at a key; true when it used the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false lets MainActivity go on to its own key handling; subclasses override
        // this to take keys.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires every row of the controller to be a MatchmakingPerson.
        MatchmakingPerson person = (MatchmakingPerson) getListController().getItem(position);
        getNavigator().open(UriBuilder.detailUri(person.getId()));
    }

    /**
     * The keyboard's search action searches at once.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Returning true consumes the action, so the keyboard's default handling does not run
            // as well.
            getListController().search(view.getText().toString().trim());
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Searches for each change at once, except the first after the view was created.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (skipSearch) {
            skipSearch = false;
        } else {
            // Every change searches with the trimmed text, an empty field included.
            getListController().search(s.toString().trim());
        }
    }
}
