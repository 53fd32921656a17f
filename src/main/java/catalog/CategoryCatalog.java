/*
 * Holds the category catalog in static collections shared by all instances: sections and their
 * entries keyed by id in server order, plus the filter options. fetch replaces all three while
 * holding the lock of the sections map, and every reader takes the same lock, so no reader sees a
 * catalog that is half filled. Instances differ only in their id list, which resolve maps to
 * entries; LIST looks ids up among the sections and DETAIL among the entries.
 */
package catalog;

import common.ContentCache;

import content.ViewMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's category catalog: sections with their entries, and the list's filter options. An
 * instance looks at the whole catalog or, made with ids, at those ids.
 */
public class CategoryCatalog {
    private static final Map<String, CategoryEntry> sections = new LinkedHashMap<>();
    private static final Map<String, CategoryEntry> entries = new LinkedHashMap<>();
    private static final List<CategoryEntry> options = new ArrayList<>();
    /**
     * A raw list whose elements are used as map keys, so only Strings equal to catalog ids
     * resolve.
     */
    private final List ids;

    public CategoryCatalog() {
        this(null);
    }

    public CategoryCatalog(List ids) {
        this.ids = ids;
    }

    /**
     * Loads the catalog from the server, through the content cache's "filter" file. Not on the
     * main thread.
     */
    public static void fetch() throws Exception {
        // A new ContentCache is made on each call; with a non-live cache the same request is
        // answered from the "filter" file.
        JSONObject json = new JSONObject(new ContentCache().fetch("filter", "categories", new JSONObject()));
        synchronized (sections) {
            // All three collections are emptied first, so anything from an earlier catalog that
            // the new one lacks disappears.
            sections.clear();
            entries.clear();
            options.clear();
            JSONArray list = json.getJSONArray("sections");
            for (int i = 0; i < list.length(); i++) {
                CategoryEntry section = entry(list.getJSONObject(i));
                sections.put(section.getId(), section);
                JSONArray items = list.getJSONObject(i).getJSONArray("entries");
                for (int j = 0; j < items.length(); j++) {
                    CategoryEntry item = entry(items.getJSONObject(j));
                    section.getEntries().add(item);
                    // Entry ids share one map across all sections, so for a duplicate id the later
                    // section's entry wins there, while each section's own list keeps its own
                    // copy.
                    entries.put(item.getId(), item);
                }
            }
            JSONArray optionList = json.getJSONArray("options");
            for (int i = 0; i < optionList.length(); i++) {
                options.add(entry(optionList.getJSONObject(i)));
            }
        }
    }

    private static CategoryEntry entry(JSONObject json) {
        return new CategoryEntry(json.optString("id"), json.optString("title"));
    }

    private static Map<String, CategoryEntry> level(ViewMode mode) {
        return mode == ViewMode.LIST ? sections : entries;
    }

    /**
     * An id the catalog does not hold gives an entry with an empty title.
     */
    public CategoryEntry find(ViewMode mode, String id) {
        synchronized (sections) {
            CategoryEntry entry = level(mode).get(id);
            // Unknown ids get a placeholder that is not stored, so calling find(DETAIL, "x") twice
            // yields two distinct objects.
            return entry != null ? entry : new CategoryEntry(id, "");
        }
    }

    /**
     * This instance's ids that the catalog holds, in their order.
     */
    public List<CategoryEntry> resolve(ViewMode mode) {
        List<CategoryEntry> resolved = new ArrayList<>();
        synchronized (sections) {
            // Ids that the catalog lacks are skipped, so the result can be shorter than the id
            // list.
            for (Object id : ids) {
                CategoryEntry entry = level(mode).get(id);
                if (entry != null) {
                    resolved.add(entry);
                }
            }
        }
        return resolved;
    }

    public Collection<CategoryEntry> getSections() {
        synchronized (sections) {
            // A copy is returned so callers can iterate without the lock; the entries themselves
            // are shared.
            return new ArrayList<>(sections.values());
        }
    }

    public List<CategoryEntry> getOptions() {
        synchronized (sections) {
            return new ArrayList<>(options);
        }
    }
}
