/*
 * Starts the app once and prints the list screen as text: title, filter badge, search hint and one
 * line per loaded row. Each row is built through the adapter's getView without a view to reuse,
 * then its two standard text views are read.
 */
package app.matchmaking;

import android.view.View;
import android.widget.TextView;

import de.eyeled.android.eyeguidecf.R;

import org.junit.Test;

/**
 * The README's start: runs the app against the server stand-in and prints what the list screen
 * shows. Not part of the test run (mvn -q test -Dtest=StartApp).
 */
public class StartApp extends AppTest {
    @Test
    public void printListScreen() {
        start();
        System.out.println("Title: " + activity.getTitle());
        TextView filter = activity.getSupportActionBar().getCustomView().findViewById(R.id.filter_badge);
        System.out.println("Action bar: [Filter] badge \"" + filter.getText() + "\"");
        System.out.println("Search field: \"" + ((TextView) view(R.id.txtSearch)).getHint() + "\"");
        // Only rows already loaded are printed.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }
}
