/*
 * Looks up a key and throws NoSuchElementException when the key is absent.
 */
package unnamed;

import java.util.Map;
import java.util.NoSuchElementException;

public abstract class MapAccess extends Checks {
    public static Object getOrThrow(Map map, String key) {
        Object value = map.get(key);
        // containsKey is consulted only on a null result, so a key mapped to null returns null
        // instead of throwing.
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException(new StringBuilder().append("Key ").append(key).append(
                    " is missing in the map.").toString());
        }
        return value;
    }
}
