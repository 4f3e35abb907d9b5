/*
 * Computes a value from its DeviceInfoSupplier on the first getValue and caches it. Double-checked
 * locking makes the supplier run at most once across threads.
 */
package unnamed;

import java.io.Serializable;

public final class SafeLazy implements Serializable {
    public DeviceInfoSupplier initializer;
    public volatile Object value;
    public final Object lock;

    public SafeLazy(DeviceInfoSupplier initializer) {
        this.initializer = initializer;
        // Sentinel.DEFAULT marks "not computed yet". Any other value, including null, counts as
        // computed.
        this.value = Sentinel.DEFAULT;
        this.lock = this;
    }

    public final Object getValue() {
        Object current = this.value;
        Sentinel uninitialized = Sentinel.DEFAULT;
        // Fast path without locking. The volatile read makes a value stored by another thread
        // visible.
        if (current != uninitialized) {
            return current;
        }
        synchronized (this.lock) {
            Object checked = this.value;
            if (checked == uninitialized) {
                DeviceInfoSupplier init = this.initializer;
                checked = init.get();
                this.value = checked;
                // Dropping the initializer after use lets it be garbage collected.
                this.initializer = null;
            }
            return checked;
        }
    }

    @Override
    public final String toString() {
        // toString never starts the computation. It calls getValue only when a value is already
        // present.
        return this.value != Sentinel.DEFAULT
                ? String.valueOf(getValue())
                : "Lazy value not initialized yet.";
    }
}
