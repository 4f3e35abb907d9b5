package unnamed;

import android.util.Base64;

public abstract class Checks {
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Runs the task on a new started thread with the given name.
     */
    public static TaskThread startThread(String name, ButtonAction task) {
        TaskThread thread = new TaskThread(task);
        thread.setName(name);
        thread.start();
        return thread;
    }

    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }

    /* Base64 with NO_WRAP (flag 2), as stored in the pairing preferences. */
    public static byte[] decodeBytes(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    public static String encodeBytes(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }
}
