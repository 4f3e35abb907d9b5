/*
 * Adapts a ButtonAction to a Thread, calling its execute once on the new thread.
 */
package unnamed;

public final class TaskThread extends Thread {
    public final ButtonAction task;

    public TaskThread(ButtonAction block) {
        this.task = block;
    }

    @Override
    public final void run() {
        this.task.execute();
    }
}
