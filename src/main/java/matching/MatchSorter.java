/*
 * Reorders one person's category ids so that those the signed-in user also has come first, keeping
 * the rest in their order.
 */
package matching;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders a person's category ids for the signed-in user.
 */
public class MatchSorter {
    /**
     * The person's ids that the user's ids hold come first; otherwise the order stays. With no
     * user ids the list is returned as it is.
     */
    public static List<String> sort(String section, List<String> personIds, List<String> userIds) {
        if (userIds == null) {
            // The same list object comes back, not a copy.
            return personIds;
        }
        List<String> sorted = new ArrayList<>(personIds);
        // List.sort is stable and false sorts before true, so shared ids lead and each group keeps
        // its order: person [a, b, c] with user [c, a] gives [a, c, b].
        sorted.sort(Comparator.comparing(id -> !userIds.contains(id)));
        return sorted;
    }
}
