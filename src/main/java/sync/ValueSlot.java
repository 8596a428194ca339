package sync;

public class ValueSlot<T> {
    private final Object LOCK = new Object();
    private volatile boolean signalled = false;
    private volatile T value = null;

    public ValueSlot() {}

    /**
     * Throws InterruptedException to the caller, unlike ResetEvent, which restores the flag.
     */
    public T take(long timeout) throws InterruptedException {    
        // take, timeout == maximum wait time, in ms
        if (timeout < 0) throw new IllegalArgumentException();
        long t1 = System.currentTimeMillis() + timeout;
        synchronized (LOCK) {
            while(!signalled){
                long wt = t1 - System.currentTimeMillis();    // calculate wait time
                if (wt <= 0) {
                    return null; // failure
                }
                LOCK.wait(wt);  // sleep
            }
            // After the first put, the flag stays set, so every later take returns at once with the
            // latest value.
            return value;
        }
    }
    /**
     * The value is written before the flag under LOCK, so a taker that sees the flag also sees it.
     */
    public synchronized void put(T v) {
        value = v;
        synchronized (LOCK) {
            signalled = true;
            LOCK.notifyAll();   // wake everyone up
        }
    }
}
