/*
 * Tagged marker objects. UNIT is the no-value result of DeviceInfoSupplier's socket-closing branch
 * and prints as "kotlin.Unit". DEFAULT falls back to Object's toString.
 */
package unnamed;

public final class Sentinel {
    public static final Sentinel DEFAULT = new Sentinel((byte) 0);
    public static final Sentinel UNIT = new Sentinel((byte) 1);
    public final byte kind;

    public Sentinel(byte kind) {
        this.kind = kind;
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 1:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }
}
