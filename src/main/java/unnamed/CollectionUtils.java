package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class CollectionUtils extends CollectionUtilsLayer {
    /**
     * A read-only copy: the shared EMPTY_LIST when empty, otherwise a fixed-size list.
     */
    public static List toList(Collection collection) {
        return listOf(collection.toArray());
    }

    /**
     * A copy to iterate over while the original may change.
     */
    public static List snapshot(Collection collection) {
        return new ArrayList(collection);
    }
}
