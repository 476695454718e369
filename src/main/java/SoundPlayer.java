/*
 * Loads four tone sounds from one resource the first time a sound is needed, then plays or stops
 * them; sounds play only while GameMidlet.soundEnabled is set.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundPlayer {
	static Sound[] sounds;
    
	static void loadSounds() {
		try {
			// The four sounds are read back to back from one stream with fixed byte counts, so
			// their order and lengths must match the resource; any exception is printed and leaves
			// the entry being built and those after it null.
			InputStream is = openResource("/s.dat");
			sounds = new Sound[4];
			sounds[0] = new Sound(readBytes(is, 58), Sound.FORMAT_TONE);
			sounds[1] = new Sound(readBytes(is, 31), Sound.FORMAT_TONE);
			sounds[2] = new Sound(readBytes(is, 44), Sound.FORMAT_TONE);
			sounds[3] = new Sound(readBytes(is, 24), Sound.FORMAT_TONE);
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
    public static void playSound(int soundId, int type) {
        if (GameMidlet.soundEnabled) {
	        if (sounds == null) {
	        	loadSounds();
	        }
	        
	        try {
	        	// An unknown id or a sound that failed to load raises an exception here, and it is
	        	// silently ignored.
	        	sounds[soundId].play(type);
	        } catch (Exception ex) {}
        }
    }

    public static void stopSounds() {
    	if (sounds != null) {
	    	for (int i = 0; i < sounds.length; i++) {
	    		if (sounds[i] != null) {
	    			sounds[i].stop();
	    		}
	    	}
    	}
    }

    public static byte[] readBytes(InputStream inputStream, int len) {
        byte[] buffer = new byte[len];
        
        try {
	        // Reads until len bytes arrive; a stream that ends sooner returns null.
	        new DataInputStream(inputStream).readFully(buffer);
	        return buffer;
        } catch (Exception ex) {
        	return null;
        }
    }
    
    public static InputStream openResource(String resource)
        throws IOException {
        return resource.getClass().getResourceAsStream(resource);
    }
	
}
