/*
 * Names the sort orders; FilterSelection stores and reads these constant names, so renaming one
 * breaks saved selections.
 */
package matchmaking;

/**
 * The ways the matchmaking list can be sorted.
 */
public class MatchmakingFilters {
    /**
     * The server sorts by the person's field of the same name.
     */
    public enum SortOrder {
        NAME, COMPANY
    }
}
