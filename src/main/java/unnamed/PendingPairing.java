/*
 * A pairing request awaiting a decision. A thread can wait on latch and then read accepted.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PendingPairing {
    public final String code;
    public final String label;
    public final DeviceInfoSupplier callback;
    public final CountDownLatch latch;
    public final AtomicBoolean accepted;

    public PendingPairing(String code, String label, DeviceInfoSupplier onDecided) {
        this.code = code;
        this.label = label;
        this.callback = onDecided;
        this.latch = new CountDownLatch(1);
        this.accepted = new AtomicBoolean(false);
    }

    /**
     * accepted is set before countDown, so a thread released by the latch sees the decision. The
     * callback runs only when the request is rejected.
     */
    public final void complete(boolean ok) {
        accepted.set(ok);
        latch.countDown();
        if (!ok) callback.get();
    }
}
