import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode and reaches into its screens. */
final class Game
{
    static GameMidlet menu;
    static RaceCanvas race;

    /**
     * Starts the game, on an empty record store or on the one the last start left. The last game
     * must be back on its attract screen: its thread goes on there, on its own screens.
     */
    static void start(boolean emptyStore) throws Exception
    {
        // With --rms file the stores live under this folder; deleting it gives the game empty
        // stores.
        if (emptyStore)
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        // Cleared so the cast below never reads a MIDlet left by an earlier start.
        Start.layout = null;
        // The system class loader lets the test and the game share static fields.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", "Racer.jad", "Start" });
        menu = (GameMidlet) Start.layout;
        race = (RaceCanvas) get(menu, "world");
        waitFor(() -> (Integer) get(menu, "state") == 2, 10000);
    }

    static int state() throws Exception
    {
        return (Integer) get(race, "state");
    }

    /** Presses a key on the attract screen, through the intro, Start and Ok, to Tournament / Time trial */
    static void toModeMenu() throws Exception
    {
        waitFor(() ->
        {
            // Pressed on every poll, so the wait does not depend on when keys start to count.
            menu.keyPressed(Canvas.KEY_NUM0);
            return current() == race;
        }, 10000);
        waitFor(() -> state() == 4, 15000);
        race.keyPressed(Canvas.KEY_NUM5);
        waitFor(() -> state() == 12, 15000);
        race.keyPressed(Canvas.KEY_NUM5);
        waitFor(() -> state() == 15, 15000);
    }

    /** Chooses Time trial and the given track on it, and waits for the race */
    static void timeTrial(int track) throws Exception
    {
        // One 6 per track past the first: 0 is Finland, 1 Japan.
        race.keyPressed(Canvas.KEY_NUM8);
        race.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < track; i++)
            race.keyPressed(Canvas.KEY_NUM6);
        race.keyPressed(Canvas.KEY_NUM5);
        countdown();
    }

    /** Starts the countdown on the track view and waits for the race */
    static void countdown() throws Exception
    {
        waitFor(() -> state() == 61, 5000);
        race.keyPressed(Canvas.KEY_NUM5);
        waitFor(() -> state() == 30, 6000);
    }

    /**
     * Places the car, standing, past the finish after the given number of ticks, waits for the
     * result screen and presses a key on it
     */
    static void finish(int ticks) throws Exception
    {
        set(race, "startTm", (Integer) get(race, "animTmr") - ticks);
        set(race, "movement", 0);
        // startTm set ticks back gives a race time of ticks; carpos has 8 fraction bits, so the
        // 13000 track takes 13001 << 8 = 3328256.
        Track t = (Track) get(race, "track");
        set(race, "carpos", (t.totalLength + 1) << 8);
        waitFor(() -> (Long) get(race, "finpause") != -1, 5000);
        race.keyPressed(Canvas.KEY_NUM5);
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; state " + (race == null ? -1 : state()));
            Thread.sleep(20);
        }
    }

    static Object get(Object o, String name) throws Exception
    {
        // Only fields declared on the object's own class are found, not inherited ones; likewise
        // in set and call.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception
    {
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    static Displayable current()
    {
        return Start.display.getCurrent();
    }

    /** Waits until the display shows a screen of the given kind, and returns it */
    static <T> T shown(Class<T> kind) throws Exception
    {
        waitFor(() -> kind.isInstance(current()), 5000);
        return kind.cast(current());
    }

    /** Chooses the item of the shown menu whose label starts with the given text */
    static void choose(String label) throws Exception
    {
        // The first label match wins, so "Sound" matches "Sound (off)".
        waitFor(() -> current() == get(menu, "currentMenu"), 5000);
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).startsWith(label))
            {
                list.setSelectedIndex(i, true);
                menu.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        throw new AssertionError("no menu item " + label);
    }

    private static void delete(File f)
    {
        // listFiles gives null for a plain file or a missing path, ending the recursion.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }
}
