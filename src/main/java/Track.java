/*
 * Loads one track's height profile from a packed resource and answers slope and roadside-object
 * queries for callers such as Rider. The constructor decodes every track in tracks.dat, keeps the
 * main and alternative segment lists for the chosen index, scatters objects along the main length
 * and sorts them by position. slopeAt and altSlopeAt walk their segment list from the start on
 * every call, while objectsInRange resumes from a static cursor that the constructor resets.
 */
import java.io.InputStream;
import java.util.Vector;

public class Track {
	private int[] segmentCodes;
	private int[][][] geometry;
	private TrackSegment[] segments = null;
	private TrackSegment[] altSegments = null;
	private Vector objects;
	
	public int totalLength;
	/**
	 * Shared by all Track instances; it holds the index of the first object matched by the latest
	 * objectsInRange call.
	 */
	public static int cursor = 0;
	
	public Track(int trackIndex) {
		segments = null;
		objects = null;
		int len;
		
		try {
			InputStream inputStream = getClass().getResourceAsStream("/tracks.dat");
			
			// The resource starts with a track count, followed by two segment counts per track:
			// one for the main list and one for the alternative list.
			len = inputStream.read();
			
			segmentCodes = new int[len * 2];
			
			for (int i = 0; i < len * 2; i++) {
				segmentCodes[i] = inputStream.read();
			}
			
			len = inputStream.read();
			
			geometry = new int[len][2][];
			
			for (int i = 0; i < geometry.length; i++) {
				geometry[i][0] = new int[inputStream.read()];

				for (int j = 0; j < geometry[i][0].length; j++) {
					int nd = inputStream.read();
					int ns = inputStream.read();
					// Each value is stored as two bytes offset by 127 and combined in base 128;
					// bytes 128 and 130 give 1 * 128 + 3 = 131.
					geometry[i][0][j] = (nd - 127) * 128 + (ns - 127);
				}

				geometry[i][1] = new int[inputStream.read()];

				for (int j = 0; j < geometry[i][1].length; j++) {
					int nd = inputStream.read();
					int ns = inputStream.read();
					geometry[i][1][j] = (nd - 127) * 128 + (ns - 127);
				}
			}
			inputStream.close();
		} catch (Exception ex) {}

		segments = buildSegments(segmentCodes[trackIndex * 2], geometry[trackIndex][0]);
		altSegments = buildSegments(segmentCodes[trackIndex * 2 + 1], geometry[trackIndex][1]);

		// totalLength counts the main list only; the alternative list affects neither it nor
		// object placement.
		totalLength = computeLength();

		objects = new Vector();

		// add some objects on the track
		int objCount = totalLength >> 4;
		
		for (int i = 0; i < objCount; i++) {
			// Tracks whose index leaves remainder 1 when divided by 3 get pairs at plus and minus
			// 1600 on every even step, which is every 32 units; other tracks get one randomly
			// placed object per step, where a length of 800 gives 50 steps.
			if (trackIndex % 3 != 1) {
				// place object randomly on either side of the track
				int x = RaceCanvas.randomRange(2);
				if (x == 0) {
					x = -1;
				}

				x *= 1500 + RaceCanvas.randomRange(400);
				objects.addElement(new TrackObject(x, RaceCanvas.randomRange(totalLength), 0));
			} else if ((i & 1) == 0) {
				// place objects in pairs on both sides at regular intervals
				objects.addElement(new TrackObject(1600, i * 16, 0));
				objects.addElement(new TrackObject(-1600, i * 16, 0));
			}
		}

		// sort objects by position
		quickSort(objects, 0, objCount - 1);
		// Sorting by posY is what lets objectsInRange stop at the first object past its window;
		// after that the decode tables are released and the cursor is reset for the new track.
		segmentCodes = null;
		geometry = null;
		cursor = 0;
		System.gc();
	}

	/**
	 * Sorts in place by posY, partitioning around the middle element's value from both ends and
	 * then recursing on each side; equal values may land on either side.
	 */
	private void quickSort(Vector objects, int left, int right) {
		int nLeft = left;
		int nRight = right;

		if (nRight > nLeft) {
			int pivot = (left + right) >> 1;
			pivot = ((TrackObject) (objects.elementAt(pivot))).posY;

			while (nLeft <= nRight) {
				while (nLeft < right) {
					if (((TrackObject) (objects.elementAt(nLeft))).posY < pivot) {
						nLeft++;
					} else {
						break;
					}
				}
				
				while (nRight > left) {
					if (((TrackObject) (objects.elementAt(nRight))).posY > pivot) {
						nRight--;
					} else {
						break;
					}
				}
					
				if (nLeft <= nRight) {
					TrackObject left_o = (TrackObject) (objects.elementAt(nLeft));
					TrackObject right_o = (TrackObject) (objects.elementAt(nRight));
					objects.setElementAt(left_o, nRight);
					objects.setElementAt(right_o, nLeft);
					nLeft++;
					nRight--;
				}
			}
			
			if (left < nRight) {
				quickSort(objects, left, nRight);
			}
			
			if (nLeft < right) {
				quickSort(objects, nLeft, right);
			}
		}
	}

	/**
	 * Each entry in data starts with a type code. Slope, absolute and constant entries take three
	 * values (type, length, value), and empty entries take two (type, length). Slope and absolute
	 * values become a per-unit rate in 1/256 steps, so a value of 100 over a length of 50 gives
	 * 25600 / 50 = 512.
	 */
	private TrackSegment[] buildSegments(int size, int[] data) {
		int i = 0;
		int len;
		int idx = 0;
		int val;
		TrackSegment[] temp = new TrackSegment[size];

		while (i < size) {
			switch (data[idx]) {
				case TrackSegment.TYPE_SLOPE:
				case TrackSegment.TYPE_ABS:
					len = data[idx + 1];
					val = data[idx + 2];
					temp[i++] = new TrackSegment(this, (byte) data[idx], len, (val << 8) / len);
					idx += 3;
					break;
				case TrackSegment.TYPE_CONSTANT:
					len = data[idx + 1];
					val = data[idx + 2];
					temp[i++] = new TrackSegment(this, TrackSegment.TYPE_CONSTANT, len, val);
					idx += 3;
					break;
				case TrackSegment.TYPE_NONE:	
					temp[i++] = new TrackSegment(this, TrackSegment.TYPE_NONE, data[idx + 1], 0);
					idx += 2;
					break;
			}
		}

		return temp;
	}

	private int computeLength() {
		int sum = 0;
		
		for (int i = 0; i < segments.length; i++) {
			sum += segments[i].length;
		}
		
		return sum;
	}

	/**
	 * Adds up segment lengths until the sum reaches distance, so len ends at the end of the
	 * segment that holds it. A distance past the last segment returns 0, and a distance of 0 or
	 * less uses the first segment.
	 */
	public int slopeAt(int distance) {
		TrackSegment segment;
		int len = 0;
		int idx = 0;
		
		while (len < distance) {
			try {
				len += segments[idx++].length;
			} catch (ArrayIndexOutOfBoundsException ex) {
				return 0;
			}
		}
		
		if (idx > 0) {
			idx--;
		}
		
		segment = segments[idx];

		switch (segment.type) {
			case TrackSegment.TYPE_NONE:
				return 0;
			case TrackSegment.TYPE_SLOPE:
				// Takes distance minus the segment's start and multiplies by the rate: for a
				// segment from 100 to 150 with rate 512, distance 125 gives 25 * 512 >> 8 = 50,
				// rising to the full value at the end.
				return ((segment.length - len + distance) * segment.value) >> 8;
			case TrackSegment.TYPE_CONSTANT:
				return segment.value;
			case TrackSegment.TYPE_ABS:
				// Measures from the segment's end instead, so the result falls toward 0 there: in
				// the same segment, distance 125 gives 50 and distance 100 gives 100.
				return (Math.abs(distance - len) * segment.value) >> 8;
		}
		
		return 0;
	}

	/**
	 * Does the same lookup as slopeAt, but over the alternative segment list.
	 */
	public int altSlopeAt(int distance) {
		TrackSegment segment;
		int len = 0;
		int idx = 0;
		
		while (len < distance) {
			try {
				len += altSegments[idx++].length;
			} catch (ArrayIndexOutOfBoundsException ex) {
				return 0;
			}
		}
		
		if (idx > 0) {
			idx--;
		}
		
		segment = altSegments[idx];

		switch (segment.type) {
			case TrackSegment.TYPE_NONE:
				return 0;
			case TrackSegment.TYPE_SLOPE:
				return ((segment.length - len + distance) * segment.value) >> 8;
			case TrackSegment.TYPE_CONSTANT:
				return segment.value;
			case TrackSegment.TYPE_ABS:
				return (Math.abs(distance - len) * segment.value) >> 8;
		}
		
		return 0;
	}

	/**
	 * Returns objects with posY strictly between start and start + length, scanning from cursor
	 * and stopping at the first object beyond the window. The cursor moves to the first match, so
	 * a later call with a smaller start skips objects before that match.
	 */
	public Vector objectsInRange(int start, int length) {
		Vector members = new Vector();
		int i = cursor;
		boolean exit = false;
		boolean firstFound = false;

		while (exit == false && i < objects.size()) {
			TrackObject ti = ((TrackObject) (objects.elementAt(i)));
			if (ti.posY > start && ti.posY < start + length) {
				if (firstFound == false) {
					cursor = i;
					firstFound = true;
				}
				members.addElement(ti);

			} else if (ti.posY >= start + length) {
				exit = true;
			}
			
			i++;
		}

		return members;
	}
}
