/*
 * Static helpers for GameMidlet and the race code. They test key codes and drive the backlight and
 * vibration through DeviceControl. They play tones gated by GameMidlet's flags, load PNG images
 * that come back null on failure, keep one record per RMS store, and draw clipped image regions.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ResourceLoader
{
    private ResourceLoader()
    {
    }

    public static boolean isSelectKey(int keyCode)
    {
        // Codes -7 and -5 both count as select, while isMenuKey accepts only -7.
        return keyCode == -7 || keyCode == -5;
    }

    /** The right soft key opens the menu during a race */
    public static boolean isMenuKey(int keyCode)
    {
        return keyCode == -7;
    }

    public static void setKeepAlive(boolean value)
    {
        // Holds the backlight on while the game runs
        DeviceControl.setLights(0, value ? 100 : 0);
    }

    public static void vibrate(int delay)
    {
        // Does nothing while vibra is off; a running vibration is stopped before the new one
        // starts, and errors are ignored.
        if (GameMidlet.vibraEnabled)
            try
            {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, delay);
            }
            catch (Exception ex)
            {
            }
    }

    public static void playSound(int freq, int duration) // duration in milliseconds
    {
        if (GameMidlet.soundEnabled)
            try
            {
                Sound sound = new Sound(freq, duration);
                sound.play(1); // play once
            }
            catch (Exception ex)
            {
            }
    }

    /**
     * A name such as "logo" becomes "/logo.png"; any failure returns null.
     */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage("/" + path + ".png");
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static byte[] readRecord(String storeType) throws Exception
    {
        // Opened without creating, so a missing store throws; the data is always record 1.
        RecordStore store = RecordStore.openRecordStore(storeType, false);
        try
        {
            return store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    public static void writeRecord(String storeType, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(storeType, true);
        try
        {
            // Keeps one record per store: the first write adds it, as record 1 in a new store, and
            // later writes overwrite it.
            if (store.getNumRecords() == 1)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    public static void drawImageClipped(Image image, int x1, int y1, int width, int height, Graphics g, int x2, int y2)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clips to the destination rectangle and offsets the image so its point (x1, y1) lands at
        // (x2, y2), e.g. x1 = 16, x2 = 0 draws it at x = -16; the caller's clip is then restored.
        g.setClip(x2, y2, width, height);
        g.drawImage(image, x2 - x1, y2 - y1, g.LEFT | g.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
