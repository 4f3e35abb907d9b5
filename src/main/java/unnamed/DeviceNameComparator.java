/*
 * Orders Device objects by name in String natural order; other argument types throw
 * ClassCastException.
 */
package unnamed;

import java.util.Comparator;

public final class DeviceNameComparator implements Comparator {
    public final int compare(Object a, Object b) {
        String firstName = ((Device)a).name;
        String secondName = ((Device)b).name;
        return (firstName == secondName) ? 0 : firstName.compareTo(secondName);
    }
}
