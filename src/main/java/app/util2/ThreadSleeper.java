/*
 * Sleeps the calling thread for millis, returning early if interrupted.
 */
package app.util2;

public class ThreadSleeper {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            
        }
    }
}
