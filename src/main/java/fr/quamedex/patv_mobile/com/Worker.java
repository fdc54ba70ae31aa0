/*
 * Runs a wrapped task on its own thread only after a shared CountDownLatch reaches zero, so
 * several workers can start together; an interrupt during the wait skips the task silently.
 */
package fr.quamedex.patv_mobile.com;

import java.util.concurrent.CountDownLatch;

public class Worker implements Runnable {
    private Runnable runnable;
    private final CountDownLatch startSignal;

    public Worker(
            CountDownLatch startSignal,
            Runnable runnable) {
        this.startSignal = startSignal;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            startSignal.await();
            doWork();
        } catch (InterruptedException ex) {}
    }

    void doWork() {
        runnable.run();
    }
}
