/*
 * Holds one char array reference, fixed at construction.
 */
package unnamed;

public final class CharHolder {
    public final char[] value;

    public CharHolder(char[] value) {
        this.value = value;
    }
}
