/*
 * Application entry point: builds the single GameCanvas at construction, shows it on each
 * startApp, and asks it to exit on destroy, ignoring any exception.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
//Instance
	private static GameCanvas canvas;
	private Display display = Display.getDisplay(this);
//Constructors
	public GameMidlet() {canvas = new GameCanvas(this);}
//MIDlet method
	protected void startApp() {
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean arg0) {
		try {
			canvas.exit();
		} catch (Exception e) {}
	}
}
