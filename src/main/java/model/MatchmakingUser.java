/*
 * Builds the signed-in user from server JSON: the id, the category map, and a lookup of known
 * persons keyed by person id, each parsed with MatchmakingPerson.fromJson. findPerson answers from
 * that map and returns null for an unknown id.
 */
package model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user: their categories and the persons they already know.
 */
public class MatchmakingUser {
    public Map<String, CategorySelection> categories;
    private String id;
    private final Map<String, MatchmakingPerson> persons = new LinkedHashMap<>();

    public static MatchmakingUser fromJson(JSONObject json) {
        MatchmakingUser user = new MatchmakingUser();
        // A missing id gives an empty string.
        user.id = json.optString("id");
        JSONObject categories = json.optJSONObject("categories");
        // A missing object still gives an empty map, so categories is never null here.
        user.categories = CategorySelection.fromJson(categories != null ? categories : new JSONObject());
        JSONArray persons = json.optJSONArray("persons");
        for (int i = 0; persons != null && i < persons.length(); i++) {
            MatchmakingPerson person = MatchmakingPerson.fromJson(persons.optJSONObject(i));
            // A later person with the same id replaces the earlier one.
            user.persons.put(person.getId(), person);
        }
        return user;
    }

    public String getId() {
        return id;
    }

    public MatchmakingPerson findPerson(String personId) {
        return persons.get(personId);
    }
}
