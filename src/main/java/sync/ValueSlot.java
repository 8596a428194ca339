package sync;

public class ValueSlot<T> {
    private final Object LOCK = new Object();
    private volatile boolean SIG = false;
    private volatile T V = null;

    public ValueSlot() {}

    /**
     * Throws InterruptedException to the caller, unlike ResetEvent, which restores the flag.
     */
    public T take(long timeout) throws InterruptedException {    
        // take, timeout == maximum wait time, in ms
        if (timeout < 0) throw new IllegalArgumentException();
        long t1 = System.currentTimeMillis() + timeout;
        synchronized (LOCK) {
            while(!SIG){
                long wt = t1 - System.currentTimeMillis();    // calculate wait time
                if (wt <= 0) {
                    return null; // failure
                }
                LOCK.wait(wt);  // sleep
            }
            // After the first put, SIG stays true, so every later take returns at once with the
            // latest value.
            return V;
        }
    }
    /**
     * V is written before SIG under LOCK, so a taker that sees SIG also sees the value.
     */
    public synchronized void put(T v) {
        V = v;
        synchronized (LOCK) {
            SIG = true;
            LOCK.notifyAll();   // wake everyone up
        }
    }
}
