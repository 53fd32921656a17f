/*
 * Shows the matchmaking list and builds its search box, paging, filter drawer, teaser page and a
 * one-time filter tutorial around the list controller from the base fragment. createView builds
 * every view and the filter panel. setupFilterListener links filter changes to the controller and
 * the action-bar badge, and if the panel does not exist yet it leaves a pending flag for
 * createView. onStart and onStop pair the reload broadcast receiver and the tutorial layout
 * listener. onResume and that listener each set one of the two flags showFilterTutorial needs
 * before it adds the overlay, and typed text reaches the controller through a one-second debounce.
 */
package app.matchmaking;

import filter.FilterSelection;

import widgets.AssetImageView;
import widgets.FilterPanel;
import widgets.TutorialOverlay;

import events.EventDispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.eyeled.android.eyeguidecf.EyeGuideCFApp;
import de.eyeled.android.eyeguidecf.R;
import de.eyeled.android.eyeguidecf.ResourceFiles;
import de.eyeled.android.eyeguidecf.views.BlurredLayout;

import lists.BaseListFragment;

public class MatchmakingListFragment extends BaseListFragment implements contracts.FilterScreen {

    /**
     * While true, afterTextChanged passes straight to the base class, and no debounced search is
     * cancelled or scheduled.
     */
    protected boolean suppressTextChanges = false;
    private final ReloadReceiver reloadReceiver = new ReloadReceiver();
    private View rootView;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    private BlurredLayout teaserLayout;
    private WebView teaserWebView;

    private FilterPanel filterPanel;
    /**
     * Set when setupFilterListener runs before createView has built the filter panel; createView
     * then attaches the listener as soon as the panel exists.
     */
    private boolean pendingFilterSetup = false;
    private DrawerLayout drawerLayout;

    /**
     * Created in createView; after the tutorial overlay closes, the drawer close is posted through
     * it.
     */
    private Handler mainHandler;
    private TutorialOverlay tutorialOverlay;
    /**
     * showFilterTutorial does nothing until both layoutReady and resumed are true. The layout
     * listener sets the first and onResume sets the second.
     */
    private boolean layoutReady;
    private boolean resumed;

    /**
     * Saved under "filterBadgeNum" in onSaveInstanceState and restored in createView, so the badge survives
     * recreation.
     */
    private int filterBadgeCount;

    /**
     * Reloads the list controller for either of the two actions added in registerReloadReceiver;
     * any exception goes to the error reporter instead of leaving the broadcast callback.
     */
    class ReloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("de.eyeled.android.eyeguidecf.fragments.matchmaking.MatchmakingPersonListFragment.RELOAD")
                    || intent.getAction().equals("de.eyeled.android.eyeguidecf.fragments.matchmaking.CONFIRM")) {

                try {
                    getListController().reload();

                } catch(Exception ex) {
                    common.ErrorReporter.report(ex);
                }

            }
        }
    }

    /**
     * Passes every link tapped in the teaser page to the navigator and returns true, so the web
     * view never loads the target itself.
     */
    private class TeaserWebViewClient extends web.LinkWebViewClient {
        @Override
        public boolean handleUrl(WebView view, String url) {
            Uri uri = Uri.parse(url);
            getNavigator().openUri(uri);
            return true;
        }
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * postInvalidate queues a redraw that may be requested from any thread, and requestLayout
     * makes the bar take its space.
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        rootView.requestLayout();
        rootView.postInvalidate();
    }

    private void showTeaser() {
        if (shouldShowTeaser()) {
            String teaserHtml = ResourceFiles.INSTANCE.getPath("matchmaking_teaser.html");

            teaserLayout.setVisibility(View.VISIBLE);
            loadTeaser(teaserHtml);
        }
    }

    /**
     * With a transparent background the web view paints only the page content over the teaser
     * layout.
     */
    private void loadTeaser(String teaserHtml) {
        teaserWebView.setBackgroundColor(Color.TRANSPARENT);
        teaserWebView.loadUrl("file://" + teaserHtml);

        util.WebViewSetup.configure(teaserWebView);

        teaserWebView.setWebViewClient(new TeaserWebViewClient());
    }

    /**
     * True until the "mmFilterDone" flag is stored, which showFilterTutorial does when it first
     * adds the overlay, and only while the highlight page file exists.
     */
    private boolean shouldShowFilterTutorial() {
        return !EyeGuideCFApp.getInstance().getBoolean("mmFilterDone", false)
               && ResourceFiles.INSTANCE.getFile("navbarhighlight_matchmaking_filter.html").exists();
    }

    /**
     * onStart repeats this test to keep the filter tutorial away while the teaser is visible.
     */
    private boolean shouldShowTeaser() {
        String teaserHtml = ResourceFiles.INSTANCE.getPath("matchmaking_teaser.html");

        return (matchmaking.MatchmakingStatus.isRegistered()
                || !matchmaking.MatchmakingStatus.isAvailable())
                && !TextUtils.isEmpty(teaserHtml);
    }

    /**
     * With the simple filter, the base class handles it. Otherwise the end-edge drawer opens,
     * unless drawerLayout.isDrawerOpen(Gravity.END) is already true.
     */
    @Override
    public void showFilter(FilterSelection filter) {
        if (getListController().usesSimpleFilter()) {
            super.showFilter(filter);

        } else if (!this.drawerLayout.isDrawerOpen(Gravity.END)) {
            this.drawerLayout.openDrawer(Gravity.END);
        }
    }

    /**
     * The panel is cleared before the base class clears the controller's filter, and the preview
     * is hidden in both filter modes.
     */
    @Override
    public void clearFilter(FilterSelection filter) {
        if (this.filterPanel != null) {
            this.filterPanel.clearSelection();
        }

        super.clearFilter(filter);
        this.filterPreview.setVisibility(View.GONE);
    }

    @Override
    protected void updateFilterPreview(boolean active) {
        // The preview shows only in simple-filter mode (no panel) with an active filter; with the
        // drawer panel, the action-bar badge reports the selection instead.
        this.filterPreview.setVisibility((this.filterPanel == null && active) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the button whenever the layout has one.
     */
    protected void updateFab() {
        if (this.fab != null) {
            fab.show();
        }
    }

    /**
     * Empty hook run on each button tap; subclasses override it to act.
     */
    protected void onFabAction() {
    }

    private void onFabClicked(View v) {
        onFabAction();
    }

    private void onFilterButtonClicked(View view) {
        toggleFilterDrawer();
    }

    /**
     * Assigns rootView, progressBar, the teaser views, drawerLayout, filterPanel and fab, so it
     * must run before any member that uses them. Throws when createListHelper yields no
     * controller.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {

        rootView = inflater.inflate(R.layout.container_list, container, false);

        ViewGroup topLayout = rootView.findViewById(R.id.containerListTopLayout);

        // set list background, if specified
        if (!TextUtils.isEmpty("listenbackground.png")) {
            listBackground = new AssetImageView(requireActivity(), "listenbackground.png");
            listBackground.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (topLayout != null) {
                topLayout.addView(listBackground, 0);
            }
        }

        // setupHeader receives the same top layout, cast to RelativeLayout.
        setupHeader(inflater, (RelativeLayout) rootView.findViewById(R.id.containerListTopLayout));

        listView = rootView.findViewById(R.id.list);
        getListView().setOnItemClickListener(this);

        searchHelper = search.SearchBar.attach(rootView, R.id.txtSearch, this);

        searchField().setOnEditorActionListener(this);

        filterPreview = rootView.findViewById(R.id.btnFilterPreview);
        filterPreview.setFilterPreviewActionHandler(this);

        this.progressBar = rootView.findViewById(R.id.pbProgress);
        this.teaserLayout = rootView.findViewById(R.id.teaser_layout);
        this.teaserWebView = rootView.findViewById(R.id.teaser_webview);
        this.teaserLayout.setSourceView(topLayout);

        getListView().setOnScrollListener( new AbsListView.OnScrollListener() {

            private int scrollState;
            // Total item count when the last page was requested; stops repeated loadMore calls
            // while the list stays at its end with an unchanged count.
            private int previousTotal;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (listHelper instanceof controllers.PagedListController) {
                    listHelper.setFirstVisiblePosition(firstVisibleItem);

                    int visibleItemsLastIndex = firstVisibleItem + visibleItemCount;

                    // load the next page once the end of the list is reached
                    if (visibleItemCount > 0 && visibleItemsLastIndex == totalItemCount && this.previousTotal != totalItemCount) {

                        this.previousTotal = totalItemCount;

                        listHelper.loadMore();
                    }
                }
            }

        });

        // Created after the scroll listener is set, which is safe because that listener checks
        // listHelper's type only when a scroll happens.
        listHelper = createListHelper(listType);

        if (getListController() == null) throw new Exception("List controller can't be null");

        // The navigator is reset and the controller invalidated before the title is read from it.
        if (reloadNeeded) {
            getNavigator().reset();
            getListController().invalidate();
        }

        if (title == null) {
            title = getListController().getTitle();
        }

        // Read and cleared by afterTextChanged.
        skipSearch = true;

        // reset state left from a previous view
        pendingItem = null;
        pendingItemShown = false;

        // The badge count is replaced only if the bundle holds it; otherwise the field keeps its
        // current value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("recoveryData")) {
                recoveryData = savedInstanceState.getString("recoveryData");
            }
            listPosition = savedInstanceState.getParcelable("listPos");
            if (savedInstanceState.containsKey("filterBadgeNum")) {
                filterBadgeCount = savedInstanceState.getInt("filterBadgeNum");
            }
        } else {
            recoveryData = null;
            listPosition = null;
        }

        EventDispatcher.getInstance().register(this);

        drawerLayout = rootView.findViewById(R.id.drawer_layout);

        // In simple-filter mode the drawer is locked closed so it cannot be swiped open, and
        // showFilter delegates to the base class instead.
        if (!getListController().usesSimpleFilter()) {
            FrameLayout drawer = rootView.findViewById(R.id.container_filterpanel);
            filterPanel = new FilterPanel(getActivity(), getListController().getThemeFilter(), common.AppSettings.getFilterSettings());

            // Completes a setupFilterListener call that came before the panel existed.
            if (this.pendingFilterSetup) setupFilterListener();

            drawer.addView(filterPanel);
        } else {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Bound to the thread running createView, which lets the overlay's close callback post
        // drawer work to it.
        this.mainHandler = new Handler();

        fab = rootView.findViewById(R.id.fab);
        if (this.fab != null) {
            this.fab.setOnClickListener(this::onFabClicked);
        }

        // Status is initialised before isRegistered is read here and later in shouldShowTeaser.
        matchmaking.MatchmakingStatus.init(EyeGuideCFApp.getInstance());
        // The action-bar filter button appears only when no options menu is used and the user is
        // not registered; the badge is set from the restored count, with empty text for zero.
        if (!common.AppSettings.useOptionsMenu() && ! matchmaking.MatchmakingStatus.isRegistered()) {
            this.getActionBarHelper().setFilterButtonVisible(true);
            this.getActionBarHelper().setOnFilterClickListener(this::onFilterButtonClicked);
            if (this.filterBadgeCount > 0) {
                this.getActionBarHelper().setFilterBadgeText("" + this.filterBadgeCount);
            } else {
                this.getActionBarHelper().setFilterBadgeText("");
            }
        }

        return rootView;
    }

    /**
     * Back closes an open tutorial overlay and consumes the key; otherwise false leaves the key to
     * other handlers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && tutorialOverlay != null && !tutorialOverlay.isClosed()) {
            tutorialOverlay.close();
            return true;
        }

        return false;
    }

    /**
     * Installs a listener only when the panel has none, so repeated calls keep the current one;
     * onPause and refresh clear it first when a new one is wanted.
     */
    protected void setupFilterListener() {

        if (filterPanel != null) {

            if (filterPanel.getFilterChangedListener() == null) {
                filterPanel.setFilterChangedListener(new FilterPanel.FilterChangedListener() {

                    @Override
                    public void onFilterChanged(FilterSelection filter, boolean activate) {
                        getListController().setFilterActive(activate);
                        applyFilter(filter);

                        // Badge = selected values plus selected options; for example, 2 values and
                        // 1 option give "3", and zero gives empty badge text. The count is kept
                        // for onSaveInstanceState.
                        int filterBadgeNum = filter.getSelectedValues().size();

                        for (model.FilterOption item : filter.getOptions()) {
                            if (item.isSelected())
                                filterBadgeNum++;
                        }
                        filterBadgeCount = filterBadgeNum;

                        if (filterBadgeNum > 0) {
                            getActionBarHelper().setFilterBadgeText("" +filterBadgeNum);
                        } else {
                            getActionBarHelper().setFilterBadgeText("");
                        }
                    }

                    @Override
                    public void onSortChanged(matchmaking.MatchmakingFilters.SortOrder sort) {
                        getListController().setSortOrder(sort);
                    }
                });
            }

            this.pendingFilterSetup = false;
        } else {
            this.pendingFilterSetup = true;
        }
    }

    /**
     * The handler and the single runnable instance are shared, so removeCallbacks cancels exactly
     * the pending search.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable = () -> runSearch();

    /**
     * Searches when the trimmed text reaches getMinSearchLength and either the field or the
     * controller's current search text is non-empty, so an emptied field still reaches a
     * controller that holds an earlier search. Only terms of three or more characters go into the
     * history.
     */
    private void runSearch() {

        String searchString = searchField().getText().toString().trim();

        if (searchString.length() >= this.getMinSearchLength() &&
            (!TextUtils.isEmpty(searchString) || !TextUtils.isEmpty(getListController().getSearchText()))) {

            if (searchString.length() >= 3) {
                util.SearchHistory.getInstance().add(searchString);
            }

            getListController().search(searchString);
        }
    }

    /**
     * Each change cancels the pending search and schedules a new one a second later. For example,
     * typing "ab" and then "c" within a second yields a single search for "abc" one second after
     * the last key.
     */
    @Override
    public void afterTextChanged(final Editable s) {

        if (this.suppressTextChanges) {
            super.afterTextChanged(s);
            return;
        }

        searchHandler.removeCallbacks(searchRunnable);

        if (!skipSearch) {
            searchHandler.postDelayed(searchRunnable, 1000);

        } else {

            // skip the first call to afterTextChanged after the view was created
            skipSearch = false;
        }
    }

    /**
     * Registers the receiver before the base class runs; onStop unregisters it. The layout listener is
     * added only when no teaser shows and the tutorial is still due.
     */
    @Override
    public void onStart() {

        registerReloadReceiver();

        super.onStart();

        showTeaser();

        // The listener drives the tutorial by setting layoutReady and retrying showFilterTutorial
        // on each layout pass.
        if (!this.shouldShowTeaser() && this.shouldShowFilterTutorial()) {
            View mainLayout = requireActivity().findViewById(R.id.layoutMain);

            if (mainLayout != null) {
                mainLayout.addOnLayoutChangeListener(tutorialLayoutListener);
            }
        }
    }

    /**
     * With the listener removed, filter changes while paused do not reach the controller;
     * setupFilterListener, which refresh calls, attaches a listener again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (filterPanel != null) {
            filterPanel.setFilterChangedListener(null);
        }
    }

    /**
     * The listener is removed before the theme filter is replaced, so change notifications raised
     * meanwhile reach no listener. A fresh listener is installed afterwards.
     */
    @Override
    public void refresh() {

        super.refresh();

        if (filterPanel != null) {
            filterPanel.setFilterChangedListener(null);
            filterPanel.setThemeFilter(getListController().getThemeFilter());
        }

        setupFilterListener();
    }

    /**
     * If layoutReady is still false, showFilterTutorial returns early and the layout listener
     * retries later.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.resumed = true;

        if (shouldShowFilterTutorial()) {
            showFilterTutorial();
        }
    }

    /**
     * Counterpart of onStart: unregisters the receiver and removes the layout listener.
     */
    @Override
    public void onStop() {

        unregisterReloadReceiver();

        super.onStop();

        View mainLayout = requireActivity().findViewById(R.id.layoutMain);

        if (mainLayout != null) {
            mainLayout.removeOnLayoutChangeListener(tutorialLayoutListener);
        }
    }

    /**
     * Failures are only printed, so the list then misses reload broadcasts.
     */
    private void registerReloadReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("de.eyeled.android.eyeguidecf.fragments.matchmaking.CONFIRM");
            intentFilter.addAction("de.eyeled.android.eyeguidecf.fragments.matchmaking.MatchmakingPersonListFragment.RELOAD");
            getActivity().registerReceiver(reloadReceiver, intentFilter);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setupMenu(Menu menu) {
        if (common.AppSettings.useOptionsMenu()) {
            super.setupMenu(menu);
        }
    }

    /**
     * Opens or closes the end-edge drawer depending on its current state.
     */
    private void toggleFilterDrawer() {

        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);

        } else {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    private void unregisterReloadReceiver() {
        getActivity().unregisterReceiver(reloadReceiver);
    }

    /**
     * On each layout pass of the main layout, the overlay's top margin is set to that layout's new
     * bottom.
     */
    private View.OnLayoutChangeListener tutorialLayoutListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            layoutReady = true;
            showFilterTutorial();

            if (tutorialOverlay != null) {
                tutorialOverlay.setMarginTop(bottom);
            }
        }
    };

    /**
     * Returns for good once the overlay has been closed, so the tutorial does not come back within
     * this fragment.
     */
    private void showFilterTutorial() {

        if (tutorialOverlay != null && tutorialOverlay.isClosed()) return;

        if (!layoutReady || !resumed) return;

        View filterButton = requireActivity().findViewById(R.id.action_menu_filter);

        // The location stays {0, 0} when the button is missing or not yet placed; nothing is shown
        // then, and a later layout pass retries.
        int[] filterItemLoc= new int[] {0, 0};
        if (filterButton != null) {
            filterButton.getLocationInWindow(filterItemLoc);
        }

        if (filterItemLoc[0] != 0 || filterItemLoc[1] != 0) {

            if (tutorialOverlay == null) {
                tutorialOverlay = new TutorialOverlay(getActivity());

                tutorialOverlay.setOnWebPageFinishedListener(new TutorialOverlay.OnWebPageFinishedListener() {
                    @Override
                    public void onWebPageFinished() {

                        drawerLayout.openDrawer(Gravity.END);
                    }
                });
            }

            tutorialOverlay.getTargetList().clear();
            tutorialOverlay.addTarget("navbarhighlight_matchmaking_filter.html", filterButton);

            // Centre of the button in window coordinates; for a button at (980, 40) sized 96×96,
            // this gives (1028, 88).
            int filterItemX = filterItemLoc[0] + Math.round(filterButton.getWidth() * 0.5f);
            int filterItemY = filterItemLoc[1] + Math.round(filterButton.getHeight() * 0.5f);

            // The target list was just cleared and given one target, so index 0 is that target.
            TutorialOverlay.Target lastTarget = tutorialOverlay.getTargetList().get(0);
            lastTarget.setCenter(new Point(filterItemX, filterItemY));

            // An overlay more than 100 pixels wider than the root view is narrowed to the root's
            // width.
            if (tutorialOverlay.getWidth() - rootView.getWidth() > 100) {
                tutorialOverlay.setWidth(rootView.getWidth());
            }

            // The first time, the overlay is added as the topmost child of the content view and
            // the done flag is stored. Closing removes it and closes the drawer, which the
            // page-finished callback opened, on the next main-loop pass.
            if (tutorialOverlay.getParent() == null) {

                ViewGroup container = requireActivity().findViewById(android.R.id.content);
                container.addView(tutorialOverlay, container.getChildCount());
                EyeGuideCFApp.getInstance().putBoolean("mmFilterDone", true);

                tutorialOverlay.setOnCloseListener(new TutorialOverlay.OnCloseListener() {
                    @Override
                    public void onClose() {
                        container.removeView(tutorialOverlay);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(Gravity.END);
                            }
                        });
                    }
                });
            } else {
                // Already attached, so only a redraw is needed for the updated target centre.
                tutorialOverlay.invalidate();
            }
        }
    }

    /**
     * The list state goes to the app settings and the badge count to the bundle, where createView
     * reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        common.AppSettings.saveListState(getListController().getListState());
        bundle.putInt("filterBadgeNum", this.filterBadgeCount);
    }
}
