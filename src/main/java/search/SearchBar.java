/*
 * Wraps one EditText. attach is the only way to make one, and it registers the watcher before
 * returning, so every later text change reaches the watcher.
 */
package search;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * A list's search field.
 */
public class SearchBar {
    private final EditText field;

    private SearchBar(EditText field) {
        this.field = field;
    }

    /**
     * Finds the field in the root and lets the watcher follow its text.
     */
    public static SearchBar attach(View root, int fieldId, TextWatcher watcher) {
        // The id has to name an EditText inside root.
        EditText field = root.findViewById(fieldId);
        field.addTextChangedListener(watcher);
        return new SearchBar(field);
    }

    public EditText getField() {
        return field;
    }
}
