/*
 * Immutable holder of two values. The first must be Serializable and non-null, because equals and
 * hashCode call its methods; the second may be null.
 */
package unnamed;

import java.io.Serializable;

public final class Pair<S extends Serializable, T> implements Serializable {
    public final S first;
    public final T second;

    public Pair(S first, T second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object other) {
        // second is compared through Checks.areEqual; the hash is 31 times first's hash plus
        // second's hash, or plus 0 when second is null.
        return this == other || (other instanceof Pair && (first.equals(((Pair<?, ?>) other).first)
                && Checks.areEqual(second, ((Pair<?, ?>) other).second)));
    }

    public final int hashCode() {
        int firstHashcode = this.first.hashCode();
        return 31 * firstHashcode
                + (this.second == null ? 0 : this.second.hashCode());
    }

    public final String toString() {
        return "(" + first + ", " + second + ')';
    }
}
