// Stand-in for the host platform: the thread pools.
package kd.bos.threads;

public class ThreadPools {

    /** Runs the task once, on a thread of its own named after the pool. */
    public static void executeOnce(String poolName, Runnable task) {
        Thread thread = new Thread(task, poolName);
        thread.start();
    }
}
