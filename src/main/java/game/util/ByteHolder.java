/*
 * Immutable box for one byte value, fixed at construction.
 */
package game.util;

public final class ByteHolder {
	private final byte value;

	public ByteHolder(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
