package traffic;

/**
 * Counts the bytes that went one way, and tells whether traffic was recent: the counter turns
 * active when at least minBytes were added within one window of windowMillis, and stays active
 * for holdMillis after that.
 */
public class ByteCounter {
	private final long holdMillis;
	private final long windowMillis;
	private final int minBytes;

	private long total = 0;
	/**
	 * Starting at 0 makes the first add open a new window.
	 */
	private long windowStart = 0;
	private long windowBytes = 0;
	private long activeUntil = 0;

	public ByteCounter(long holdMillis, long windowMillis, int minBytes) {
		this.holdMillis = holdMillis;
		this.windowMillis = windowMillis;
		this.minBytes = minBytes;
	}

	public synchronized void add(int bytes) {
		long now = System.currentTimeMillis();
		total += bytes;
		// Windows are fixed, not sliding: one opens at the first add after the last one ran out.
		if (now - windowStart >= windowMillis) {
			windowStart = now;
			windowBytes = 0;
		}
		windowBytes += bytes;
		if (windowBytes >= minBytes) {
			// Each add while the window is at or above minBytes pushes the end of the hold further
			// out.
			activeUntil = now + holdMillis;
		}
	}

	public synchronized long total() {
		return total;
	}

	public synchronized boolean isActive() {
		return System.currentTimeMillis() < activeUntil;
	}
}
