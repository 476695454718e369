/*
 * Plays each job end to end in the headless emulator through the Game helper: each test starts the
 * MIDlet, drives it by key codes and menu labels, and reads or writes its private fields by
 * reflection to check the result. Game.start(true) begins on an empty record store, and
 * Game.start(false) begins on whatever the earlier start in the same test saved. Tests that
 * restart therefore prove that a value reached storage, not just memory. Each start replaces the
 * shared Game.menu and Game.race, so references taken before a restart are stale.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Each job of the game, played in the headless emulator as a player plays it */
public class GameJobsTest
{
    @Test
    public void startLoadsAndShowsTheFourRecordTablesInTurn() throws Exception
    {
        Game.start(true);
        // Game.start returns once the menu reaches state 2, and loading must have run to its end
        // by then.
        assertEquals(Game.get(Game.menu, "progressMax"), Game.get(Game.menu, "progress"));
        java.util.List<Integer> shown = new java.util.ArrayList<Integer>();
        // Polls the menu's frame every 20 ms and records each of the first four race sprites the
        // first time it is shown. The contains check drops repeats, so the list keeps first-seen
        // order, and the assertion below needs tables 0 to 3 shown in that order within 20
        // seconds.
        Game.waitFor(() ->
        {
            Object frame = Game.get(Game.menu, "frame");
            for (int i = 0; i < 4; i++)
                if (frame != null && frame == Game.race.getSprites()[i] && !shown.contains(i))
                    shown.add(i);
            return shown.size() == 4;
        }, 20000);
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3), shown);
    }

    @Test
    public void mainMenuTogglesOptionsAndShowsInstructionsAndAbout() throws Exception
    {
        Game.start(true);
        Game.menu.keyPressed(-7);
        // Each choice flips its option and rewrites its label. On the empty store, both options
        // end up off.
        Game.choose("Sound");
        Game.choose("Vibra");
        List list = Game.shown(List.class);
        assertEquals("Sound (off)", list.getString(1));
        assertEquals("Vibra (off)", list.getString(2));

        Game.choose("Instructions");
        Form form = Game.shown(Form.class);
        assertEquals("Instructions", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Race against the clock"));
        // The back command leaves the form for the menu canvas, which Game.shown waits for.
        Game.menu.commandAction(Game.menu.backCommand, form);
        Game.shown(GameMidlet.class);

        Game.menu.keyPressed(-7);
        Game.choose("About");
        form = Game.shown(Form.class);
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Racer 1.0.0\n"));
        Game.menu.commandAction(Game.menu.backCommand, form);

        // Start again: the options come back from the store
        GameMidlet.soundEnabled = GameMidlet.vibraEnabled = true;
        // The flags were set true just before this call, so these asserts pass only if the restart
        // read false back from the store.
        Game.start(false);
        assertFalse(GameMidlet.soundEnabled);
        assertFalse(GameMidlet.vibraEnabled);
        Game.menu.keyPressed(-7);
        assertEquals("Sound (off)", Game.shown(List.class).getString(1));
    }

    @Test
    public void topTenLoadsTheStoredTablesAndResetRestoresTheSeeds() throws Exception
    {
        Game.start(true);
        String[][] names = (String[][]) Game.get(Game.race, "recordNames");
        names[1][0] = "Tester";
        // The name is changed in memory only and then saved directly, so the restart below shows
        // that table 1 comes back from storage.
        Game.call(Game.race, "saveRecords", new Class[0]);
        Game.start(false);
        names = (String[][]) Game.get(Game.race, "recordNames");
        assertEquals("Tester", names[1][0]);

        Game.menu.keyPressed(-7);
        Game.choose("Reset top ten");
        // After Reset top ten, the restart shows the seeds were written to the store: Finland's
        // first place is Ace at 838 ticks.
        Game.start(false);
        names = (String[][]) Game.get(Game.race, "recordNames");
        assertEquals("Ace", names[1][0]);
        assertEquals(838, ((int[][]) Game.get(Game.race, "recordScores"))[1][0]);
    }

    @Test
    public void changeNameStoresAndShowsTheTypedName() throws Exception
    {
        Game.start(true);
        Game.toModeMenu();
        // back on the name screen through the menu's Start game
        Game.race.keyPressed(-7);
        Game.choose("Start game");
        // On the name screen, 8 then 5 opens the TextBox that Game.shown waits for.
        Game.race.keyPressed(Canvas.KEY_NUM8);
        Game.race.keyPressed(Canvas.KEY_NUM5);
        TextBox box = Game.shown(TextBox.class);
        box.setString("Mika");
        // The Ok command stores the typed text as playerName and returns the canvas to state 12.
        Game.menu.commandAction(Game.menu.okCommand, box);
        Game.waitFor(() -> Game.state() == 12, 5000);
        assertEquals("Mika", Game.get(Game.race, "playerName"));
        Game.shown(RaceCanvas.class);

        Game.race.keyPressed(-7);
        Game.choose("Top ten");
        Game.shown(GameMidlet.class);
        // The name survives the restart, so Ok saved it and did not only keep it in memory.
        Game.start(false);
        assertEquals("Mika", Game.get(Game.race, "playerName"));
    }

    @Test
    public void tournamentGoesOnWhileFirstAndEndsBehindWithTheTotalInTheTable() throws Exception
    {
        Game.start(true);
        Game.toModeMenu();
        Game.race.keyPressed(Canvas.KEY_NUM5); // Tournament
        Game.countdown();
        Vector rivals = (Vector) Game.get(Game.race, "rivals");
        assertEquals(4, rivals.size());
        // Finishing 40 ticks after the start, ahead of the rivals, carries the tournament on to
        // road 2, the 14000-long second track.
        Game.finish(40);
        Game.waitFor(() -> Game.state() == 61, 5000);
        assertEquals(2, Game.get(Game.race, "roadno"));
        assertEquals(14000, ((Track) Game.get(Game.race, "track")).totalLength);

        Game.countdown();
        rivals = (Vector) Game.get(Game.race, "rivals");
        for (int i = 0; i < rivals.size(); i++)
            ((Rider) rivals.elementAt(i)).distance = 20000 << 8;
        Game.finish(40);
        Game.shown(GameMidlet.class);
        // two races beat the seeded two-race totals and rank ninth
        String[][] names = (String[][]) Game.get(Game.race, "recordNames");
        assertEquals("Player", names[0][8]);
        // A tournament total holds its race count in the 100000s, so a two-race total divided by
        // 100000 gives 2.
        int total = ((int[][]) Game.get(Game.race, "recordScores"))[0][8];
        assertEquals(2, total / 100000);
    }

    @Test
    public void timeTrialTimeEntersTheTrackTableAndIsSaved() throws Exception
    {
        Game.start(true);
        Game.toModeMenu();
        Game.timeTrial(1); // Japan
        Game.finish(1000);
        Game.shown(GameMidlet.class);
        // Japan's seeds run 838, 888, 938, 988, 1038...: about 1000 ticks is fifth
        Game.start(false);
        assertEquals("Player", ((String[][]) Game.get(Game.race, "recordNames"))[2][4]);
        int time = ((int[][]) Game.get(Game.race, "recordScores"))[2][4];
        // The time is at least the 1000 ticks given to finish, and it stays below Japan's next
        // seed of 1038.
        assertTrue(time >= 1000 && time < 1038);
    }

    @Test
    public void pauseMenuRestartsTheLevelAndEndsTheGame() throws Exception
    {
        Game.start(true);
        Game.toModeMenu();
        Game.timeTrial(0); // Finland
        // Moving the car first lets the checks below see Restart level put carpos back to 0 and
        // the canvas back in countdown state 61.
        Game.set(Game.race, "carpos", 5000 << 8);
        Game.race.keyPressed(-7);
        Game.choose("Restart level");
        Game.shown(RaceCanvas.class);
        assertEquals(61, Game.state());
        assertEquals(0, Game.get(Game.race, "carpos"));

        Game.countdown();
        Game.race.keyPressed(-7);
        Game.choose("New game");
        Game.shown(GameMidlet.class);
        Game.menu.keyPressed(-7);
        // Start game as the first item shows that New game led back to the main menu.
        assertEquals("Start game", Game.shown(List.class).getString(0));
    }
}
