package holder;

public final class VolatileHolder {
	/**
	 * The held reference, declared volatile.
	 */
	public volatile Object value;
	
	/**
	 * Leaves value null; the other constructor sets it at creation.
	 */
	public VolatileHolder() {
		value = null;
	}
	public VolatileHolder( Object $value ) {
		value = $value;
	}
}
