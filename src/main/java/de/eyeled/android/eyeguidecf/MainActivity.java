package de.eyeled.android.eyeguidecf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.matchmaking.MatchmakingListFragment;
import app.matchmaking.MatchmakingPersonDetailFragment;

import lists.BaseListFragment;

/**
 * The app's one activity. It starts on the matchmaking list, is the screens' navigator (the list
 * and a person's detail open here, any other URI goes to the system) and holds the action bar's
 * filter button with its badge. Key events go to the shown list first.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onResume and not cleared here, so it holds the last resumed activity.
     */
    private static MainActivity current;
    private TextView filterBadge;

    /**
     * The activity that is shown, for alerts whose own fragment has already gone.
     */
    public static MainActivity getCurrent() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.action_filter);
        // The badge is looked up on the custom view, the same view that setOnFilterClickListener
        // makes clickable.
        filterBadge = actionBar.getCustomView().findViewById(R.id.filter_badge);
        // After a recreation the fragment manager restores the shown fragments itself, so adding
        // the list again would put a second copy on top.
        if (savedInstanceState == null) {
            show(new MatchmakingListFragment(), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    private void show(Fragment fragment, boolean addToBackStack) {
        // replace removes whatever fragment is in layoutMain; with a back-stack entry, Back or
        // close() brings it back.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.layoutMain, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * app://matchmaking/list shows the list, app://matchmaking/person/ID a person's detail.
     */
    public void open(Uri uri) {
        if ("app".equals(uri.getScheme()) && "matchmaking".equals(uri.getHost())) {
            if (String.valueOf(uri.getPath()).startsWith("/person/")) {
                Fragment detail = new MatchmakingPersonDetailFragment();
                Bundle args = new Bundle();
                args.putParcelable("uri", uri);
                detail.setArguments(args);
                show(detail, true);
            } else {
                show(new MatchmakingListFragment(), true);
            }
        } else {
            // Anything else, such as an https link, goes to whichever app handles ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public void openUri(Uri uri) {
        open(uri);
    }

    public void close() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Drops every screen above the first.
     */
    public void reset() {
        // Pops every back-stack entry; the first list was added without one, so it stays.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void setFilterButtonVisible(boolean visible) {
        getSupportActionBar().setDisplayShowCustomEnabled(visible);
    }

    public void setOnFilterClickListener(View.OnClickListener listener) {
        getSupportActionBar().getCustomView().setOnClickListener(listener);
    }

    public void setFilterBadgeText(String text) {
        filterBadge.setText(text);
        // Null or empty text hides the badge, so clearing the count also removes the bubble.
        filterBadge.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.layoutMain);
        // The operator short-circuits: the activity's own handling runs only when no list is shown
        // or the list returns false.
        return shown instanceof BaseListFragment && ((BaseListFragment) shown).onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event);
    }
}
