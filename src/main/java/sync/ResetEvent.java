package sync;

/**
 * Manual-reset event: once signalled, every waiter passes until reset is called.
 */
public class ResetEvent {
    private volatile boolean signalled = false;
    private final Object LOCK = new Object();

    public boolean await() { // wait, indefinitely
        try {
            synchronized (LOCK) {
                // Loop guards against spurious wakeups; a signal before await returns at once.
                while(!signalled){
                    LOCK.wait();
                }
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // forward the interrupt
            return false;   // failure
        }
    }
    public boolean awaitTimeout(long timeout) { // wait, timeout == maximum wait time, in ms
        if (timeout < 0) throw new IllegalArgumentException();
        // Deadline is fixed once, so wakeups that find no signal still shorten the remaining wait.
        long t1 = System.currentTimeMillis() + timeout;
        try {
            synchronized (LOCK) {
                while(!signalled){
                    long wt = t1 - System.currentTimeMillis();    // calculate wait time
                    // A zero timeout checks the flag once and returns false without waiting.
                    if (wt <= 0) {
                        return false; // failure
                    }
                    LOCK.wait(wt);  // sleep
                }
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // forward the interrupt
            return false;   // failure
        }
    }

    public void signal() {
        synchronized (LOCK) {
            signalled = true;
            LOCK.notifyAll();   // wake everyone up
        }
    }

    /**
     * Clears without the lock; a waiter already woken still returns true.
     */
    public void reset() {
        signalled = false;
    }
}
