/*
 * Checks Rider's speed and collision rules on a plain Track in an ordinary JVM, with no emulator.
 * Update and collide change the speed, distance and tilt fields that the assertions read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rider's driving rules, in a plain JVM */
public class RiderTest
{
    @Test
    public void accelerateWithSkillAndNeverBrakeBelowTheFloor()
    {
        Track track = new Track(0);
        // The riders differ only in the third argument. After ten updates, the larger value has
        // more speed.
        Rider slow = new Rider(0, 0, 1), fast = new Rider(0, 0, 3);
        for (int i = 0; i < 10; i++)
        {
            slow.update(track);
            fast.update(track);
        }
        assertTrue(slow.speed > 0);
        assertTrue(fast.speed > slow.speed);

        // A rider that always wants to brake keeps the minimum speed and moves on
        Rider timid = new Rider(0, 0, -20);
        timid.speed = 0x400;
        timid.update(track);
        timid.update(track);
        assertEquals(0x400, timid.speed);
        assertEquals(2 * 0x400, timid.distance);

        timid.speed = 100;
        timid.brake();
        assertEquals(0, timid.speed);
    }

    @Test
    public void collisionSlowsTheCarInTheRearHalf()
    {
        // The first argument sets sideways position and the second sets distance. At 1000 ahead,
        // the leader is tilted 200 and halved, while at 2000 the other rider is halved. At 3000
        // ahead or 150 apart sideways, nothing changes.
        Rider ahead = new Rider(50, 1000, 1), other = new Rider(0, 0, 1);
        ahead.speed = other.speed = 1000;
        ahead.collide(other);
        assertEquals(200, ahead.tilt);
        assertEquals(500, ahead.speed);
        assertEquals(1000, other.speed);

        ahead = new Rider(50, 2000, 1);
        ahead.speed = 1000;
        ahead.collide(other);
        assertEquals(1000, ahead.speed);
        assertEquals(500, other.speed);

        // Too far ahead, or too far apart sideways: no collision
        Rider far = new Rider(0, 3000, 1), wide = new Rider(150, 1000, 1);
        far.speed = wide.speed = 1000;
        far.collide(other);
        wide.collide(other);
        assertEquals(1000, far.speed);
        assertEquals(1000, wide.speed);
        assertEquals(500, other.speed);
    }
}
