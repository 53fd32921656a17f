/*
 * Collects the category ids of every one of a person's category selections into one ordered,
 * duplicate-free list. It then resolves that list through a CategoryCatalog in DETAIL view mode,
 * giving the entries for the person's interests section.
 */
package sections;

import catalog.CategoryCatalog;
import catalog.CategoryEntry;

import content.ViewMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import model.CategorySelection;
import model.MatchmakingPerson;

/**
 * The sections of a person's detail screen.
 */
public class PersonSections {
    /**
     * The person's interests: the catalog entries of their category ids, each once.
     */
    public static List<CategoryEntry> build(MatchmakingPerson person) {
        // A LinkedHashSet keeps the order in which ids first appear and drops repeats. Selections
        // {a, b} and {b, c} give a, b, c.
        Set<String> ids = new LinkedHashSet<>();
        // A person without a categories map yields an empty id list, so the catalog resolves
        // nothing.
        if (person.categories != null) {
            for (CategorySelection selection : person.categories.values()) {
                ids.addAll(selection.getAllIds());
            }
        }
        return new CategoryCatalog(new ArrayList<>(ids)).resolve(ViewMode.DETAIL);
    }
}
