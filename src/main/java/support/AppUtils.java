/*
 * Small helpers the worker classes share: named worker threads, and the range check that
 * Arrays.copyOfRange's callers run first.
 */
package support;

import kotlin.jvm.functions.Function0;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * Starts a thread with the given name that runs the task once, and returns it.
     */
    public static Thread startThread(String name, Function0<?> task) {
        final Thread thread = new Thread(task::invoke, name);
        thread.start();
        return thread;
    }

    /**
     * Refuses a range end past the array's length.
     */
    public static void checkRangeEnd(int end, int length) {
        if (end > length) {
            throw new IndexOutOfBoundsException("toIndex (" + end + ") is greater than size (" + length + ").");
        }
    }
}
