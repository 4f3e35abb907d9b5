package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ListUtils extends Checks {
    /**
     * A non-empty result is a fixed-size view backed by x; an empty one is the shared EMPTY_LIST.
     */
    public static List listOf(Object... x) {
        int length = x.length;
        List l;
        if (length > 0) {
            l = Arrays.asList(x);
            return l;
        } else {
            return Collections.EMPTY_LIST;
        }
    }
}
