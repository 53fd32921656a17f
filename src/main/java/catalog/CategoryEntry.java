/*
 * A catalog node with an id, a title and a mutable child list; sections keep their entries in that
 * list, and entries leave it empty.
 */
package catalog;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the category catalog, or one of its entries.
 */
public class CategoryEntry {
    private final String id;
    private final String title;
    private final List<CategoryEntry> entries = new ArrayList<>();

    public CategoryEntry(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the live list itself, which fetch fills in place.
     */
    public List<CategoryEntry> getEntries() {
        return entries;
    }
}
