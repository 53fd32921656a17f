/*
 * Holds one section's category id lists keyed by type, in a LinkedHashMap, so types keep the order
 * offer, search, flat in which fromJson adds them. fromJson builds one instance per section name
 * of a categories object, and MatchmakingPerson and MatchmakingUser keep the resulting map. The
 * lists are raw List values, stored as given.
 */
package model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The category ids chosen in one section, by type: what is offered, what is searched, or a flat
 * list of interests.
 */
public class CategorySelection {
    private static final List<String> TYPES = Arrays.asList("offer", "search", "flat");
    private final Map<String, List> ids = new LinkedHashMap<>();

    public static Collection<String> types() {
        return TYPES;
    }

    /**
     * Offers are matched with searches and the other way round; a flat list with a flat list.
     */
    public static String oppositeType(String type) {
        // "offer" gives "search", "flat" gives "flat", and any other type comes back unchanged.
        return "offer".equals(type) ? "search" : "search".equals(type) ? "offer" : type;
    }

    public List getIds(String type) {
        // Null when the section has no list of that type.
        return ids.get(type);
    }

    public void setIds(String type, List list) {
        ids.put(type, list);
    }

    public boolean isFlat() {
        // True whenever a flat list is present, even alongside offer or search lists.
        return ids.containsKey("flat");
    }

    public List<String> getAllIds() {
        List<String> all = new ArrayList<>();
        for (List list : ids.values()) {
            // Concatenates in type order and keeps duplicates: offer [a] and search [a, b] give
            // [a, a, b].
            all.addAll(list);
        }
        return all;
    }

    /**
     * Sections by name: an array is a flat selection, an object holds an array per type.
     */
    static Map<String, CategorySelection> fromJson(JSONObject json) {
        Map<String, CategorySelection> sections = new LinkedHashMap<>();
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            String name = names.next();
            CategorySelection selection = new CategorySelection();
            JSONObject byType = json.optJSONObject(name);
            for (String type : TYPES) {
                // An object value is read per type, and any other value can only give a flat list,
                // when it is an array. So {"Topics": ["x"]} is flat, {"Topics": {"offer": ["y"]}}
                // has an offer list, and a string value leaves an empty selection that is still
                // added.
                JSONArray array = byType != null ? byType.optJSONArray(type) : "flat".equals(type) ? json.optJSONArray(name) : null;
                if (array != null) {
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.optString(i));
                    }
                    selection.setIds(type, list);
                }
            }
            sections.put(name, selection);
        }
        return sections;
    }
}
