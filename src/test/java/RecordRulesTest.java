/*
 * Calls the game's record, timer and option methods directly by reflection against one running
 * game, started once on an empty store for the whole class. Before each test, resetRecords puts
 * the seeded tables back, so inserts do not carry from one test to the next. The option and record
 * stores written here do persist through the run. insertRecord returns the place an entry took, or
 * -1 when it falls outside the table.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the tables, the timer and the stored options, in a running game */
public class RecordRulesTest
{
    private static final Class<?>[] NONE = new Class[0];

    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start(true);
    }

    @Before
    public void seedTables()
    {
        Game.race.resetRecords();
    }

    private static int insert(int time, int table) throws Exception
    {
        // Inserts under the name "New". Table 0 is the tournament, 1 is Finland and 2 is Japan.
        return (Integer) Game.call(Game.race, "insertRecord", new Class[] { String.class, int.class, int.class }, "New", time, table);
    }

    private static int[][] scores() throws Exception
    {
        return (int[][]) Game.get(Game.race, "recordScores");
    }

    @Test
    public void insertedTimeKeepsTheTableOrderedAndPushesOutTheTenth() throws Exception
    {
        // Finland's seeds: 838, 888, 938 ... 1288
        assertEquals(2, insert(900, 1));
        assertArrayEquals(new int[] { 838, 888, 900, 938, 988, 1038, 1088, 1138, 1188, 1238 }, scores()[1]);
        assertEquals("New", ((String[][]) Game.get(Game.race, "recordNames"))[1][2]);
        // After the insert at 900, the tenth place is 1238. A tie does not enter the table.
        assertEquals(-1, insert(1238, 1));
    }

    @Test
    public void tournamentTotalRanksByRacesThenTime() throws Exception
    {
        // Seeds hold 6, 6, 5, 5, 4, 4, 3, 3, 2, 2 races; the six-race totals are 6840 and 6984 ticks
        assertEquals(-1, insert(1 * 100000 + 10, 0));
        assertEquals(6, insert(3 * 100000 + 1000, 0));
        assertEquals(0, insert(6 * 100000 + 6000, 0));
        assertEquals(3, insert(6 * 100000 + 7000, 0));
    }

    @Test
    public void timesShowMinutesSecondsAndHundredthsOrTenths() throws Exception
    {
        Class<?>[] two = { int.class, int.class };
        assertEquals("0:11.49", Game.call(Game.race, "formatTimeDiff", two, 100, 0));
        assertEquals("-0:11.49", Game.call(Game.race, "formatTimeDiff", two, 0, 100));
        // The race count in the 100000s is dropped from the display. formatScore shows tenths
        // where formatTimeDiff shows hundredths.
        assertEquals("1:08.96", Game.call(Game.race, "formatTimeDiff", two, 100600, 0));
        assertEquals("1:08.9", Game.call(Game.race, "formatScore", new Class[] { int.class }, 600600));
    }

    @Test
    public void shortOrMissingStoresFallBackToDefaults() throws Exception
    {
        // A one-byte Options record is too short, so loadOptions falls back to sound off and vibra
        // on, overriding the flags set just before.
        ResourceLoader.writeRecord("Options", new byte[] { 0 });
        GameMidlet.soundEnabled = GameMidlet.vibraEnabled = true;
        Game.call(Game.menu, "loadOptions", NONE);
        assertFalse(GameMidlet.soundEnabled);
        assertTrue(GameMidlet.vibraEnabled);

        RecordStore.deleteRecordStore("Options");
        Game.call(Game.menu, "loadOptions", NONE);
        assertFalse(GameMidlet.soundEnabled);

        insert(900, 1);
        ResourceLoader.writeRecord("RacerHS", new byte[] { 0, 3, 'A', 'c', 'e' });
        Game.call(Game.race, "loadRecords", NONE);
        // A cut-short RacerHS record makes loadRecords fall back to the seeds, which undoes the
        // 900 inserted above, and write the full table back at 40 * 9 bytes.
        assertEquals(888, scores()[1][1]);
        assertEquals(40 * 9, ResourceLoader.readRecord("RacerHS").length);

        RecordStore.deleteRecordStore("PN");
        assertEquals("Player", Game.call(Game.race, "loadString", new Class[] { String.class }, "PN"));
        // A missing PN store yields "Player", and loadString writes that record back.
        assertNotNull(ResourceLoader.readRecord("PN"));
    }
}
