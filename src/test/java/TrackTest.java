import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Track over the shipped tracks.dat, in a plain JVM */
public class TrackTest
{
    @Test
    public void readsEveryTrackOfTheFile()
    {
        int[] lengths = { 13000, 14000, 16000, 16000, 16500, 17000 };
        for (int i = 0; i < lengths.length; i++)
            assertEquals("track " + (i + 1), lengths[i], new Track(i).totalLength);
    }

    @Test
    public void slopeFollowsEachSegmentTypeAndIsFlatPastTheEnd()
    {
        // Track 1 opens with a straight to 700, then a curve of 48: a slope over 700..1015, a
        // constant to 1435 and an easing (abs) to 1811.
        Track t = new Track(0);
        assertEquals(0, t.slopeAt(350));
        // 857 is 157 into the slope: 157 * 39 >> 8 = 23.
        assertEquals(157 * 39 >> 8, t.slopeAt(857));
        assertEquals(48, t.slopeAt(1200));
        // 1623 is 188 into the easing: 188 * 32 >> 8 = 23.
        assertEquals(188 * 32 >> 8, t.slopeAt(1623));
        assertEquals(0, t.slopeAt(2000));
        assertEquals(0, t.slopeAt(t.totalLength + 1));
        // Its hills: flat to 1000, then down to -168 over 400 and held from 1400
        assertEquals(0, t.altSlopeAt(500));
        // 200 into the hill: -21400 >> 8 = -84.
        assertEquals(200 * -107 >> 8, t.altSlopeAt(1200));
        assertEquals(-168, t.altSlopeAt(1600));
        assertEquals(0, t.altSlopeAt(100000));
    }

    @Test
    public void objectsInRangeAreSortedAndInsideTheRange()
    {
        // Track 2 sets its objects in pairs, one each side, every 32 units
        Track t = new Track(1);
        Vector v = t.objectsInRange(0, 100);
        assertEquals(6, v.size());
        assertEquals(32, ((TrackObject) v.elementAt(0)).posY);
        assertEquals(96, ((TrackObject) v.elementAt(5)).posY);
        // The second argument is a length: 50..150 holds the pairs at 64, 96 and 128.
        v = t.objectsInRange(50, 100);
        assertEquals(64, ((TrackObject) v.elementAt(0)).posY);
        assertEquals(128, ((TrackObject) v.elementAt(5)).posY);

        // Track 1 places its objects at random; all of them come back in order
        t = new Track(0);
        v = t.objectsInRange(-1, t.totalLength + 1);
        // One object per 16 units: 13000 >> 4 = 812.
        assertEquals(t.totalLength >> 4, v.size());
        for (int i = 1; i < v.size(); i++)
            assertTrue(((TrackObject) v.elementAt(i - 1)).posY <= ((TrackObject) v.elementAt(i)).posY);
    }
}
