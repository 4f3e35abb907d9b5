/*
 * Immutable value pairing an id with a display name; equality and hashing use both fields.
 */
package unnamed;

/* A device with an id and a display name. */
public final class Device {
    public final String id;
    public final String name;
    public Device(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public final boolean equals(Object other) {
        // The same id with a different name is not equal; a null id or name throws
        // NullPointerException.
        return this == other || (other instanceof Device && (this.id.equals(((Device) other).id) && this.name.equals(((Device) other).name)));
    }

    public final int hashCode() {
        int idHash = this.id.hashCode();
        return idHash * 31 + this.name.hashCode();
    }

    public final String toString() {
        return "Device(id=" + this.id + ", name=" + this.name + ')';
    }
}
