package holder;

public final class VolatileHolder<T> {
	/**
	 * The held reference, declared volatile.
	 */
	public volatile T value;
	
	/**
	 * Leaves value null; the other constructor sets it at creation.
	 */
	public VolatileHolder() {
		value = null;
	}
	public VolatileHolder( T value ) {
		this.value = value;
	}
}
