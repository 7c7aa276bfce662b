/**
 * Decodes the bytes of the game data.
 */
public final class ByteCodec {
	/**
	 * Returns a byte as its unsigned value, 0-255.
	 */
	public static final int toUnsigned(final byte b) {
		return b & 0xFF;
	}
}
