package unnamed;

import java.util.Iterator;

/**
 * Posted by OverlayState.dispatch to the main thread, where it calls execute on each listener in a
 * snapshot of OverlayState.listeners.
 */
public final class TaskDispatcher implements Runnable {

    @Override
    public final void run() {
        Iterator iterator = CollectionUtils.snapshot(OverlayState.listeners).iterator();
        while (iterator.hasNext()) {
            ((ButtonAction) iterator.next()).execute();
        }
    }
}
