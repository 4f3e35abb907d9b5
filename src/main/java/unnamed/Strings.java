/*
 * String helpers for whitespace and emptiness checks, prefix truncation, and splitting on any of
 * several delimiter characters.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Strings {
    /**
     * An empty value counts as blank because the loop never runs; a null value throws.
     */
    public static boolean isBlank(CharSequence value) {
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /* The first n characters, or the whole string when it is shorter. */
    public static String truncate(String value, int n) {
        // A negative n makes substring throw.
        return value.substring(0, Math.min(n, value.length()));
    }

    /* The pieces between the delimiters; "a|" gives "a" and "". */
    public static List split(String value, char[] delimiters) {
        ArrayList pieces = new ArrayList();
        // Each item the iterator yields is an IndexRange for one piece with an inclusive last
        // index, hence the +1; an empty piece has last one below first and gives "".
        Iterator ranges = new SplitIterator(new PairingStore(value, new CharHolder(delimiters)));
        while (ranges.hasNext()) {
            IndexRange range = (IndexRange) ranges.next();
            pieces.add(value.substring(range.first, range.last + 1));
        }
        return pieces;
    }
}
