/**
 * Counts of an image set's frame diffs.
 */
public final class FrameCounts {
	/**
	 * Returns the diff count that a frame's count byte gives, 0-255; 0 means the real count
	 * follows as a short.
	 */
	public static final int countFor(final byte count) {
		return ByteCodec.toUnsigned(count);
	}
}
