/*
 * Ties the MIDlet lifecycle to a MonsterCanvas: the constructor builds it, startApp shows it and
 * starts its thread, destroyApp shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MonsterMind extends MIDlet {
	public Display display;
	private MonsterCanvas screen;

	static {
		
		System.gc();
	}
	
	public MonsterMind() {
		display = Display.getDisplay(this);
		screen = new MonsterCanvas(this, display);
	}
	
	public void startApp() {
		display.setCurrent(screen);
		screen.startThread();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		screen.shutdown();
	}
}
