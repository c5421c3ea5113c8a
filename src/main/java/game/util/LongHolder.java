/*
 * Mutable box for one long, starting at 0 when built without an argument.
 */
package game.util;

public final class LongHolder {
	private long value;

	public LongHolder() {
	}

	public LongHolder(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
