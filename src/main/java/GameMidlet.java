/*
 * Runs the game's screens outside the race from a background thread. The constructor loads the
 * logo, creates the RaceCanvas and starts that thread. run waits until the canvas is shown and
 * loads the game, then scrolls the splash image. It then cycles the logo and the record-table
 * images until a key or Start game ends the cycle, hands the display to world.runRace, shows the
 * result table and loops. The state field (0 loading, 1 splash, 2 between races, 3 racing) decides
 * what paint draws and what keys do. Menu callbacks on the UI thread steer the loop through
 * startRequested and abortRequested and by notifying the lock monitor; promptText blocks its
 * caller on textLock instead. Sound and vibra settings live in static fields stored in the Options
 * record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** This is the main game screen. It manages the state and the menu system. */
public class GameMidlet extends FullCanvas implements Runnable, CommandListener
{
    /**
     * The loops in run keep going while this is non-null; Exit game clears it so they stop at
     * their next check.
     */
    private Thread runner;
    public Image logo, splashImage, promptImage;
    /**
     * 0 while loading (progress bar drawn, keys ignored), 1 during the splash (select key opens no
     * menu), 2 between races, 3 while runRace is running.
     */
    private int state = 0;
    /**
     * Set by Top ten and Reset top ten; scrollImage then returns false early, and run restarts its
     * record-table cycle from the first image and clears the flag.
     */
    private boolean abortRequested = false;
    /**
     * Set by Start game, or by a key press on the post-race table; it makes scrollImage return
     * true and lets run skip the attract loop and start a race.
     */
    private boolean startRequested = false;
    private Start midlet;
    private RaceCanvas world;
    /**
     * Screen that commandAction shows again once a menu item, form or text box is finished.
     */
    private Displayable returnScreen;
    private String aboutText; // gets initialized in constructor
    private final String helpText = "Race against the clock or challenge cars to show that your bike owns the highway.\n\nIn the Tournament mode, you only advance to the next track if you manage to beat all four cars. Altogether, there are six tracks. In the Time Trial mode, you can improve your skills in any of the first three tracks, without any Sunday drivers getting in your way.\n\nOn the left side of the screen there is a radar displaying your location on the track and below it your time. Your speed and current position in the race are shown on the right side of the screen.\n\nControls:\nTo accelerate, press 2, and to brake, press 8. To turn left, press 4, and to turn right, press 6. To turn left and accelerate, press 1, and to turn right and accelerate, press 3. To turn left and brake, press 7, and to turn right and brake, press 9.";
    /**
     * commandAction identifies a selection by these texts, not by its list position, so the two
     * menus can order items differently; Sound and Vibra are shown with a suffix and matched by
     * prefix.
     */
    private static final String[] menuLabels = 
    {
        "Start game", "Top ten", "Sound", "Vibra", "Instructions", "About", "Exit game", "",
        "New game", "Reset top ten", "Restart level",
    };
    private static final String onSuffix = " (on)", offSuffix = " (off)";
    private static final String okLabel = "OK", backLabel = "Back";
    final Command okCommand = new Command(okLabel, Command.OK, 0);
    final Command backCommand = new Command(backLabel, Command.CANCEL, 0);
    public static boolean soundEnabled = true, vibraEnabled = true;
    private List currentMenu, mainMenu, gameMenu;
    /**
     * Keeps the game menu to at most one Restart level entry, always at index 1.
     */
    private boolean restartAdded = false;
    private Image frame;
    /**
     * Vertical position of the frame's top edge; negative while a tall image is scrolled upward.
     */
    private int frameY;
    private boolean promptVisible;
    /**
     * Bar geometry is set in run from the screen size; progress counts finished loading steps out
     * of progressMax.
     */
    private int barX, barY, barWidth, barHeight, progress = 0, progressMax = 1;
    /**
     * waitForKey sleeps on this monitor; keyPressed and the Start game, Top ten and Reset top ten
     * actions notify it, so a wait ends early.
     */
    private Object lock = new Object();
    /**
     * Zero means no key has arrived since waitForKey last cleared it.
     */
    private int lastKey;
    private boolean hidden;
    /**
     * promptText waits on this monitor; any OK or Back command notifies it.
     */
    private Object textLock = new Object();

	/** Constructor. Initializes the resources. */
	public GameMidlet(Start midlet) throws IOException
	{
        this.midlet = midlet;
        aboutText = midlet.getAppProperty("MIDlet-Name") + " " + midlet.getAppProperty("MIDlet-Version") + "\nCopyright 2002\nSample Studio\nwww.samplestudio.example";

        logo = ResourceLoader.loadImage("logo");
        world = new RaceCanvas(this);

        // Started last, once the logo and the world exist, because run uses both.
        runner = new Thread(this);
        runner.start();
	}

    /** Invoked when a menu item is selected */
    public void commandAction(Command c, Displayable dis)
    {
        // List.SELECT_COMMAND arrives when an item of an implicit menu is chosen; every other
        // command is OK or Back and falls to the last branch.
        if (c == List.SELECT_COMMAND)
        {
            int index = currentMenu.getSelectedIndex();
            String label = currentMenu.getString(index);
            if (label.equals(menuLabels[7])) // empty item
                Start.display.setCurrent(returnScreen);
            else if (label.equals(menuLabels[0])) // Start game
            {
                world.enterNameScreen();
                // The flag is set, then lock is notified, which wakes any waitForKey inside
                // scrollImage at once; scrollImage sees the flag and returns true, so run starts
                // the race without waiting out its delay.
                startRequested = true;
                synchronized(lock)
                {
                    lock.notifyAll();
                }
                Start.display.setCurrent(returnScreen);
            }
            else if (label.equals(menuLabels[8])) // New game (quit current game)
            {
                world.endGame();
                Start.display.setCurrent(returnScreen);
            }
            else if (label.equals(menuLabels[1])) // Top Ten
            {
                // In state 3 the current game is ended first; abortRequested then sends the
                // attract loop back to its first record table.
                if (state == 3) // Top ten requested while race is in progress
                {
                    world.endGame();
                }
                abortRequested = true;
                synchronized(lock)
                {
                    lock.notifyAll();
                }
                Start.display.setCurrent(returnScreen);
            }
            else if (label.startsWith(menuLabels[2])) // Toggle sound
            {
                // Both menus carry this toggle, so the label is rewritten in each to keep them in
                // step before the new value is saved.
                soundEnabled = !soundEnabled;
                replaceMenuItem(mainMenu, menuLabels[2], soundEnabled ? onSuffix : offSuffix); // in main menu
                replaceMenuItem(gameMenu, menuLabels[2], soundEnabled ? onSuffix : offSuffix); // in game menu
                saveOptions();
                if (!soundEnabled) SoundPlayer.stopSounds();
            }
            else if (label.startsWith(menuLabels[3])) // Toggle vibra
            {
                vibraEnabled = !vibraEnabled;
                replaceMenuItem(mainMenu, menuLabels[3], vibraEnabled ? onSuffix : offSuffix); // in main menu
                replaceMenuItem(gameMenu, menuLabels[3], vibraEnabled ? onSuffix : offSuffix); // in game menu
                saveOptions();
            }
            else if (label.equals(menuLabels[4])) // Instructions
                showInstructions(returnScreen);
            else if (label.equals(menuLabels[5])) // About
            {
                // Display an about form with a Back button
                Form form = new Form(menuLabels[5]);
                form.append(aboutText);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                Start.display.setCurrent(form);
            }
            else if (label.equals(menuLabels[6])) // Exit game
            {
                // Clearing runner lets run's loops stop; the return skips re-selecting the item
                // after midlet.quit().
                runner = null;
                world.retryRace();
                saveOptions();
                midlet.quit();
                return;
            }
            else if (label.equals(menuLabels[9])) // Reset top ten
            {
                // Same abort path as Top ten, taken after the stored records are cleared.
                world.resetRecords();
                if (state == 3) // Reset top ten requested during race
                {
                    world.endGame();
                }
                abortRequested = true;
                synchronized(lock)
                {
                    lock.notifyAll();
                }
                Start.display.setCurrent(returnScreen);
            }
            else if (label.equals(menuLabels[10]))
            {
                world.restartRace();
                Start.display.setCurrent(returnScreen);
            }
            // For Sound and Vibra the menu stays on screen, so the toggled item stays highlighted
            // after its text is replaced.
            currentMenu.setSelectedIndex(index, true);
        }
        else // OK or Back was pressed
        {
            // Wakes a promptText caller blocked on textLock; when nothing waits, as after Back on
            // a menu or form, the notify has no effect.
            synchronized(textLock)
            {
                textLock.notifyAll();
            }
            Start.display.setCurrent(returnScreen);
        }
    }

    /**
     * Rewrites the first entry whose text starts with item, so "Sound (on)" becomes "Sound (off)";
     * a menu with no such entry is left unchanged.
     */
    private void replaceMenuItem(List menu, String item, String suffix)
    {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getString(i).startsWith(item))
            {
                menu.set(i, item + suffix, null);
                return;
            }
    }

    /** Creates the menus */
    private void buildMenus()
    {
        // Called after loadOptions, so the Sound and Vibra suffixes show the stored settings.
        mainMenu = new List("Menu", List.IMPLICIT);
        mainMenu.append(menuLabels[0], null); // start game
        mainMenu.append(menuLabels[2] + (soundEnabled ? onSuffix : offSuffix), null); // sound
        mainMenu.append(menuLabels[3] + (vibraEnabled ? onSuffix : offSuffix), null); // vibra
        mainMenu.append(menuLabels[1], null); // top ten
        mainMenu.append(menuLabels[4], null); // help
        mainMenu.append(menuLabels[5], null); // about
        mainMenu.append(menuLabels[9], null); // reset top ten
        mainMenu.append(menuLabels[6], null); // exit
        mainMenu.addCommand(backCommand);
        mainMenu.setCommandListener(this);

        gameMenu = new List("Menu", List.IMPLICIT);
        gameMenu.append(menuLabels[8], null); // new game
        gameMenu.append(menuLabels[2] + (soundEnabled ? onSuffix : offSuffix), null); // sound
        gameMenu.append(menuLabels[3] + (vibraEnabled ? onSuffix : offSuffix), null); // vibra
        // restart level option is added dynamically in mid-race by addRestartItem()
        gameMenu.append(menuLabels[4], null); // help
        gameMenu.append(menuLabels[5], null); // about
        gameMenu.append(menuLabels[6], null); // exit
        gameMenu.addCommand(backCommand);
        gameMenu.setCommandListener(this);

        // run switches back to mainMenu after every race; useGameMenu switches to gameMenu.
        currentMenu = mainMenu;
    }

    /** Add the 'restart level' item to the game menu (when a race is in progress) */
    public void addRestartItem()
    {
        if (!restartAdded)
        {
            // Index 1 puts it right after New game; removeRestartItem deletes index 1 and relies
            // on this position.
            gameMenu.insert(1, menuLabels[10], null); // restart level
            restartAdded = true;
        }
    }

    public void removeRestartItem()
    {
        if (restartAdded)
        {
            gameMenu.delete(1);
            restartAdded = false;
        }
    }

    public void useGameMenu()
    {
        currentMenu = gameMenu;
    }

    /** Invoked when the select key is pressed; opens the menu screen */
    public void openMenu(Displayable returnScreen)
    {
        // Saved so commandAction can return to the caller's screen after the menu closes.
        this.returnScreen = returnScreen;
        Start.display.setCurrent(currentMenu);
        currentMenu.setSelectedIndex(0, true); // First option is selected by default
        SoundPlayer.stopSounds();
    }

    /** Persists option records */
    private void saveOptions()
    {
        // Two booleans are written as two bytes into the Options store's single record; any
        // failure is ignored, so the change then lasts only for this run.
        try
        {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bas);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibraEnabled);
            ResourceLoader.writeRecord("Options", bas.toByteArray());
        }
        catch (Exception ex)
        {
        }
    }

    /** Pulls option records from persistence store */
    private void loadOptions()
    {
        try
        {
            // readRecord throws when the store does not exist yet, which leaves both flags at
            // their true defaults; the read order must match saveOptions.
            byte[] data = ResourceLoader.readRecord("Options");
            ByteArrayInputStream bas = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bas);
            
            soundEnabled = in.readBoolean();
            vibraEnabled = in.readBoolean();
        }
        catch (Exception ex)
        {
            // no records - keep defaults
        }
    }

    /** The main loop */
	public void run()
	{
        try
        {
            // Wait for midp view to be shown
            while (!isShown())
                Thread.sleep(100);
            ResourceLoader.setKeepAlive(true);
            // Set up the progress bar
            barX = (getWidth() >> 1) - 27 + 5;
            barY = (getHeight() >> 1) + 30;
            barWidth = 44;
            barHeight = 8;
            if (barY + barHeight > getHeight())
                barY = getHeight() - barHeight;
            // Runs while state is still 0, so paint shows the logo and progress bar during
            // loading.
            world.initGame();
            splashImage = ResourceLoader.loadImage("mrg");
            promptImage = ResourceLoader.loadImage("any");

            state = 1;
            loadOptions();
            buildMenus();
            scrollImage(splashImage, 2000); // show the splash logo
            // The splash is dropped before the race sprites are fetched, so its memory can be
            // reclaimed.
            splashImage = null; // Free memory for the sprites
            System.gc();

            state = 2;
            Image[] sprites = world.getSprites();
            startRequested = false;
            startMusic();
            // Each pass runs the attract cycle unless startRequested is already set, then one
            // race, then the result table.
            for (;runner !=null;)
            {
                mainLoop:
                while (!startRequested && runner != null) // Main loop
                {
                    promptVisible = true;
                    // true means a key or Start game, so the race starts; false means the time ran
                    // out or an abort cut the display short.
                    if (scrollImage(logo, 3000))
                        break; // A key was pressed - exit this loop
                    if (abortRequested) // Top ten was requested
                        abortRequested = false;
                    promptVisible = false;
                    // Record table i is prepared and paired with sprites[i] before that image is
                    // shown.
                    for (int i = 0; i < sprites.length && !startRequested; i++)
                    {
                        world.prepareRecordTable(i); // initialize the record table
                        if (scrollImage(sprites[i], 3000)) // Show the sprite with code i
                            break mainLoop; // A key was pressed - exit these loops
                        if (abortRequested) // Top ten was requested - start over from the first sprite
                        {
                            // Set to -1 so the loop's i++ resumes at 0.
                            i = -1;
                            abortRequested = false;
                        }
                    }
                }
                playTick();
                promptVisible = false;
                System.gc();
                Start.display.setCurrent(world);
                // With state 3 during runRace, Top ten and Reset top ten end the race first.
                state = 3;
                int index = world.runRace();
                SoundPlayer.stopSounds();
                state = 2;
                currentMenu = mainMenu;
                removeRestartItem();
                Start.display.setCurrent(this);
                startRequested = false;
                if (index >= 0) // a non-negative result selects the record table to show
                {
                    world.prepareRecordTable(index); // initialize the record table
                    // A key on this table sets startRequested, so the next pass skips the attract
                    // loop and starts a new race at once.
                    startRequested = scrollImage(sprites[index], 3000);
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception ends the loop for good; the stack trace is its only report.
            ex.printStackTrace();
        }        
	}

    public void paint(Graphics g)
    {
        if (state == 0) // Draw progress bar
        {
            // Shift binds looser than subtraction, so y is (height - logoHeight + 1) >> 1, e.g.
            // (128 - 60 + 1) >> 1 = 34, which centres the logo vertically.
            g.drawImage(logo, getWidth() >> 1, getHeight()-logo.getHeight()+1 >> 1, g.TOP | g.HCENTER);
            g.setColor(0);
            // A black outline with a white interior one pixel in; the filled part starts two
            // pixels in.
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(0xffffff);
            g.fillRect(barX+1, barY+1, barWidth-2, barHeight-2);
            // With progress 5 of 10 and width 44 this fills 5 * 40 / 10 = 20 px. The default
            // progressMax of 1 avoids dividing by zero before setLoadingSteps.
            int progressWidth = progress*(barWidth-4)/progressMax;
            g.setColor(0);
            g.fillRect(barX+2, barY+2, progressWidth, barHeight-4);
        }
        else // Draw visible area
        {
            // White background first, then the current frame, then the prompt at the bottom edge
            // while promptVisible is set.
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (frame != null)
                g.drawImage(frame, getWidth() >> 1, frameY, g.TOP | g.HCENTER); // frame
            if (promptVisible)
                g.drawImage(promptImage, getWidth() >> 1, getHeight()-1, g.BOTTOM | g.HCENTER);
        }
    }

    /**
     * Shows an image for about delay ms. Returns true when a key arrives or startRequested is set,
     * meaning the caller should start a race, and false when the time runs out or abortRequested
     * cuts it short. Images taller than the screen scroll; shorter ones are centred, with a
     * blinking prompt if promptVisible is set.
     */
    private boolean scrollImage(Image image, int delay)
    {
        int y, scrollHeight = image.getHeight() - getHeight();
        if (scrollHeight > 0) // is the image longer than the visible screen?
        {
            setFrame(image, 0);
            // Top for half the delay, then one pixel per 50 ms, then bottom for half the delay: a
            // 200-pixel image on a 128-pixel screen scrolls y from 0 to 72, about 1500 + 3650 +
            // 1500 ms.
            if (!waitForKey(delay >> 1) && !startRequested) // Show the top of the image for half the delay
            {
                if (abortRequested)
                    return false;
                for (y = 0; y <= scrollHeight; y++) // Scroll the image
                {
                    setFrame(image, -y);
                    if (waitForKey(50) || startRequested)
                        return true;
                    if (abortRequested)
                        return false;
                }
                // Show the bottom of the image for half the delay
                if (waitForKey(delay >> 1) || startRequested)
                    return true;
                return false;
            }
            else
                return true;
        }
        else // Center on screen and blink the prompt every 500 ms
        {
            // The prompt is hidden for this first repaint and then restored, so the image appears
            // alone and the prompt first shows on the flush 500 ms later.
            boolean savePromptVisible = promptVisible;
            promptVisible = false;
            // For an image shorter than the screen, scrollHeight is negative, e.g. 100 on 128
            // gives -28, and y = 29 >> 1 = 14 centres it.
            setFrame(image, -scrollHeight+1 >> 1); // Center vertically
            promptVisible = savePromptVisible;
        }
        // Only images that fit the screen reach this point; every path for tall images has already
        // returned.
        if (promptVisible)
        {
            int t = 0;
            // Each 500 ms without a key repaints and then flips the prompt, so it blinks; after
            // delay ms the method gives up with false.
            while (!waitForKey(500))
            {
                if (startRequested)
                    return true;
                flushFrame();
                promptVisible = !promptVisible;
                t += 500;
                if (t >= delay || startRequested)
                    return false;
                if (abortRequested)
                    return false;
            }
            return true;
        }
        else
        {
            // Without a prompt it polls in 10 ms slices, so start and abort requests are noticed
            // quickly.
            for (int t = 0; t < delay; t += 10)
            {
                if (waitForKey(10) || startRequested)
                    return true;
                if (abortRequested)
                    return false;
            }
            return false;
        }
    }

    private void setFrame(Image image, int y)
    {
        frameY = y;
        frame = image;
        flushFrame();
    }

    /** Repaints the screen immediately and yields to other threads */
    public void flushFrame()
    {
        // serviceRepaints makes paint run before this returns, so the new frame is on screen
        // before the caller starts waiting.
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Sets the step count for the loading bar and clamps progress already made, e.g. progress 7
     * with max 5 becomes 5.
     */
    public void setLoadingSteps(int max)
    {
        progressMax = max;
        if (progress > max)
            progress = max;
        flushFrame();
    }

    /** Advances the progress bar one step */
    public void loadingStep()
    {
        // Stops at progressMax so the bar never grows past its frame.
        if (progress < progressMax)
        {
            progress++;
            flushFrame();
        }
    }

    public void keyPressed(int keyCode)
    {
        if (state == 0) // ignore input during loading
            return;
        // Select keys open the menu and return to this canvas afterwards; other keys are recorded
        // and wake waitForKey.
        if (ResourceLoader.isSelectKey(keyCode))
        {
            if (state != 1) // don't display menu if showing start screen
                openMenu(this);
        }
        else
        {
            synchronized (lock)
            {
                // Stored before notifying, while lock is held, so the woken waiter reads the new
                // code.
                lastKey = keyCode;
                lock.notifyAll();
            }
        }
    }

    private boolean waitForKey(int delay)
    {
        // Cleared first so only a key during this wait counts; menu actions also notify lock but
        // leave lastKey at 0, so they wake the caller with false and it then checks the flags.
        lastKey = 0;
        try
        {
            synchronized (lock)
            {
                lock.wait(delay);
            }
        }
        catch (InterruptedException ex)
        {
        }
        Thread.yield();
        return lastKey != 0;
    }

    /** Wait until the MIDlet has been put to foreground again, after it has been put to background */
    private synchronized void waitForShow()
    {
        try
        {
            // Blocks on this object's monitor until showNotify calls notifyAll.
            wait();
        }
        catch (InterruptedException ex)
        {
        }
    }

    public void hideNotify()
    {
        hidden = true;
    }

    public void showNotify()
    {
        hidden = false;
        synchronized (this)
        {
            notifyAll();
        }
    }

    public String promptText(String prompt, String initialTemplate)
    {
        // Holds at most 6 characters and starts empty.
        TextBox textbox = new TextBox(prompt, null, 6, TextField.ANY);
        textbox.addCommand(okCommand);
        textbox.setCommandListener(this);
        // Remembered so commandAction returns to the screen that was showing when OK is pressed.
        returnScreen = Start.display.getCurrent();
        Start.display.setCurrent(textbox);
        try
        {
            // The calling thread blocks here until OK reaches commandAction, which notifies
            // textLock; an interrupt gives an empty string.
            synchronized(textLock)
            {
                textLock.wait();
            }
        }
        catch (InterruptedException ex)
        {
            return "";
        }
        return textbox.getString();
    }

    /** Plays two short beeps */
    public static void playTick()
    {
        // Two 50 ms tones with a 45 ms pause between; playSound does nothing while sound is off.
        ResourceLoader.playSound(1245, 50);
        try
        {
            Thread.sleep(45);
        }
        catch (Exception ex)
        {
        }
        ResourceLoader.playSound(2489, 50);
    }

    /** A short warning sound */
    public static void playAlert()
    {
        ResourceLoader.playSound(2489, 50);
    }

    public static void startMusic()
    {
        SoundPlayer.playSound(0, 1);
    }

    public void showInstructions(Displayable returnScreen)
    {
        // Back returns to the given screen through commandAction's last branch.
        this.returnScreen = returnScreen;
        Form form = new Form(menuLabels[4]);
        form.append(helpText);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Start.display.setCurrent(form);
    }
}
