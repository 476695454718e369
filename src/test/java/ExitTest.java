import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit game in a JVM of its own: the emulator, without --quit, ends the MIDlet and goes back to
 * its launcher.
 */
public class ExitTest
{
    @Test
    public void exitGameEndsTheMidletAndNotTheEmulator() throws Exception
    {
        Game.start(true);
        Game.menu.keyPressed(-7);
        Game.choose("Exit game");
        assertNull(Game.get(Game.menu, "runner"));
        // Passes when the current MIDlet is any other one or none.
        assertNotSame(Start.mainMidlet, MIDletBridge.getCurrentMIDlet());
    }
}
