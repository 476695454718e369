/**
 * Holds one piece of a track profile: its kind, its length, and a value that Track uses as a
 * constant slope or a per-unit rate.
 */
final class TrackSegment {
	public static final byte TYPE_NONE = 0;
	public static final byte TYPE_SLOPE = 1;
	public static final byte TYPE_CONSTANT = 2;
	public static final byte TYPE_ABS = 3;  // absolute value
	
	byte type;
	int length;
	int value;
	
	private final Track track;
	
	TrackSegment(Track track, byte type, int length, int value) {
		this.track = track;
		this.type = type;
		this.length = length;
		this.value = value;
	}
}
