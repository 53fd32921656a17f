package util;

/**
 * Small text helpers.
 */
public class StringHelper {
    public static boolean isEmpty(String text) {
        // Null and whitespace-only text both count as empty.
        return text == null || text.trim().isEmpty();
    }

    /**
     * The first letters of the first and the last word, as in "Ada Lovelace" to "AL".
     */
    public static String initials(String name) {
        // Splitting the trimmed name on runs of whitespace means extra spaces never yield empty
        // words.
        String[] words = name.trim().split("\\s+");
        // For "a  b c" the words are a, b and c, giving "ac", which becomes "AC". A single word
        // "x" gives "X".
        String initials = words[0].substring(0, 1) + (words.length > 1 ? words[words.length - 1].substring(0, 1) : "");
        return initials.toUpperCase();
    }
}
