/*
 * Keeps a process-wide, ordered record of the persons viewed, keyed by person id. Adding a person
 * who is already listed moves them to the end. Adds are synchronized, so several threads can
 * record persons without corrupting the map.
 */
package util;

import java.util.LinkedHashMap;
import java.util.Map;

import model.MatchmakingPerson;

/**
 * The persons shown in this session, the latest last, each once.
 */
public class PersonHistory {
    private static final PersonHistory INSTANCE = new PersonHistory();
    private final Map<String, MatchmakingPerson> persons = new LinkedHashMap<>();

    public static PersonHistory getInstance() {
        return INSTANCE;
    }

    public synchronized void add(MatchmakingPerson person) {
        // Removing first is what moves a repeat visit to the end. A plain put on an existing key
        // would keep the key's old place in a LinkedHashMap.
        persons.remove(person.getId());
        persons.put(person.getId(), person);
    }
}
