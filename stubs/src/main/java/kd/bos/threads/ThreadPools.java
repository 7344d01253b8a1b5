/* Stand-in for the form platform's thread pools: runs the task at once, in the caller's thread. */
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable runnable) {
        runnable.run();
    }
}
