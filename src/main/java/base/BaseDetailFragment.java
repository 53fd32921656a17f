/*
 * Base for detail screens: subclasses supply the layout and loadPerson, and receive
 * onResumeContent once loading has finished. Each onResume sets the action bar subtitle and runs
 * loadPerson on a background thread shared by all detail screens. It then posts back to mark the
 * screen loaded and shows the content only if the screen is still resumed; screens whose
 * keepsState is true skip reloading after the first load. The refresh menu item and the footer
 * button share one counter that is passed to onRefreshed and onFooterRefresh.
 */
package base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import catalog.CategoryEntry;

import common.ContentCache;
import common.Logger;

import de.eyeled.android.eyeguidecf.MainActivity;
import de.eyeled.android.eyeguidecf.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.MatchmakingPerson;

import util.UriBuilder;

/**
 * A detail screen of the item its content URI names. The item is loaded off the main thread each
 * time the screen resumes, unless the screen keeps its state and has it already; onResumeContent
 * then shows it. The menu refreshes the screen and a bottom bar may offer the footer action.
 */
public abstract class BaseDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * A single thread shared by every detail screen, so loads run one after another in the order
     * the screens resumed.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    /**
     * One cache for all detail screens, handed out by getContentCache.
     */
    private static final ContentCache CONTENT_CACHE = new ContentCache();
    protected Uri contentUri;
    protected MainActivity navigator;
    protected View rootView;
    protected Button hidePersonButton;
    /**
     * Set on the main thread once a load has finished, even a failed one; together with keepsState
     * it makes later resumes reuse the content.
     */
    private boolean loaded;
    /**
     * Counts both menu refreshes and footer taps together, and the first one passes 1.
     */
    private int refreshCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The arguments may be absent, which leaves contentUri null.
        contentUri = getArguments() != null ? getArguments().getParcelable("uri") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        navigator = (MainActivity) requireActivity();
        try {
            rootView = createView(inflater, container, savedInstanceState);
        } catch (Exception e) {
            // Checked exceptions from createView are rethrown unchecked because onCreateView
            // cannot declare them.
            throw new IllegalStateException(e);
        }
        View footer = rootView.findViewById(R.id.footer_button);
        // Every layout must contain a footer_button; it is hidden unless showsBottomBar is true,
        // but it is always wired to onClick.
        footer.setVisibility(showsBottomBar() ? View.VISIBLE : View.GONE);
        footer.setOnClickListener(this);
        return rootView;
    }

    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        return inflater.inflate(getLayoutResource(), container, false);
    }

    public abstract int getLayoutResource();

    protected abstract void loadPerson() throws Exception;

    protected boolean keepsState() {
        return false;
    }

    protected String getSubtitle() {
        return null;
    }

    protected boolean showsBottomBar() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        onStartContent();
    }

    @Override
    public void onStop() {
        onStopContent();
        super.onStop();
    }

    public void onStartContent() {
    }

    public void onStopContent() {
    }

    @Override
    public void onResume() {
        super.onResume();
        navigator.getSupportActionBar().setSubtitle(getSubtitle());
        // Only a screen that keeps its state and has finished one load skips loading; the subtitle
        // above is still set either way.
        if (loaded && keepsState()) {
            onResumeContent();
            return;
        }
        LOADER.execute(() -> {
            try {
                loadPerson();
            } catch (Exception e) {
                // A failed load is only logged, and onResumeContent still runs, so subclasses must
                // cope with data that is missing.
                Logger.logException(e);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                loaded = true;
                // The screen may have paused while loading, and then nothing is shown. Because
                // loaded is already true, a keepsState screen shows the earlier content on its
                // next resume without loading again.
                if (isResumed()) {
                    onResumeContent();
                }
            });
        });
    }

    /**
     * Shows the loaded item; the menu is built again for it.
     */
    protected void onResumeContent() {
        // Overrides should call this so the options menu is rebuilt for the loaded item.
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * A menu item that refreshes the screen.
     */
    public void setupMenu(Menu menu) {
        // Menu.FIRST is the refresh item's id, and the check keeps repeated calls from adding the
        // item twice.
        if (menu.findItem(Menu.FIRST) == null) {
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.refresh);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            // Pre-increment: the first refresh passes 1 and the second passes 2, and a footer tap
            // in between advances the same count.
            onRefreshed(++refreshCount);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the user has refreshed the screen, with the number of refreshes so far.
     */
    public void onRefreshed(int count) {
    }

    /**
     * Called by the bottom bar's button, with the number of refreshes so far.
     */
    public void onFooterRefresh(int count) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.footer_button) {
            onFooterRefresh(++refreshCount);
        }
    }

    /**
     * The button of that id shows the text and is shown only when there is text.
     */
    protected Button setupButton(String text, int id, View.OnClickListener listener) {
        Button button = rootView.findViewById(id);
        button.setText(text);
        // Empty or null text hides the button, but the listener is still set.
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(listener);
        return button;
    }

    protected void setupHidePersonButton(String label, MatchmakingPerson person, View.OnClickListener listener) {
        hidePersonButton = setupButton(label, hidePersonButton.getId(), listener);
    }

    /**
     * Flips the mark's bit of the person's state.
     */
    protected void toggleMark(MatchmakingPerson person, int mark) {
        // XOR flips only the mark's bits: state 0b0101 with mark 0b0100 gives 0b0001, and a second
        // flip gives 0b0101 again.
        person.setState(person.getState() ^ mark);
    }

    protected void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    protected void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The list shows the header and an entry's title a line, or the empty text when there is none.
     */
    protected void fillSection(LinearLayout list, List<CategoryEntry> entries, int headerId, int emptyId) {
        list.removeAllViews();
        TextView header = new TextView(getActivity());
        // An empty list shows only the empty text; otherwise it shows the header and then one
        // bullet line per entry, in list order.
        header.setText(entries.isEmpty() ? emptyId : headerId);
        list.addView(header);
        for (CategoryEntry entry : entries) {
            TextView item = new TextView(getActivity());
            item.setText("\u2022 " + entry.getTitle());
            list.addView(item);
        }
    }

    protected void startIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            startActivity(intent);
        }
    }

    protected Intent callIntent(String number) {
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
    }

    protected Intent mailIntent(String address) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
    }

    protected Intent videoIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(UriBuilder.normalizeUrl(url)));
    }

    protected void openUrl(String url) {
        navigator.open(Uri.parse(UriBuilder.normalizeUrl(url)));
    }

    protected ContentCache getContentCache() {
        return CONTENT_CACHE;
    }

    /**
     * The base URL of the detail pages' HTML: the app's assets.
     */
    public static String getBaseUrl() {
        return "file:///android_asset/";
    }
}
