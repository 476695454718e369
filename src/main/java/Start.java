import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// This is the application main class
// Create and startups the game screen
public final class Start extends MIDlet {
	protected static Display display;
	protected static FullCanvas layout;
	protected static MIDlet mainMidlet;
	
	public Start() {
		mainMidlet = this;
		display = Display.getDisplay(this);
		
		try {
			layout = new GameMidlet(this);
		} catch (Exception e) {}
	}
	
/*
 * Startup the application	
 */
	public void startApp() {
		// layout is only set if the GameMidlet constructor succeeded; a thrown exception in the
		// constructor leaves it null here.
		display.setCurrent(layout);
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional) {
		// Clears the current displayable so nothing stays on screen after destruction.
		display.setCurrent(null);
	}
	
/*
 * Terminate the application
 */
	public void quit() {
		// destroyApp runs before notifyDestroyed so the display is cleared while the MIDlet is
		// still active.
		destroyApp(false);
		notifyDestroyed();
	}

}
