package holder;

public final class ObjectHolder {
	/**
	 * The held reference; starts out as {@code null}.
	 */
	public Object value;
	
	/**
	 * Assigning null explicitly matches the default field value.
	 */
	public ObjectHolder() {
		value = null;
	}
}
