import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TopGun3 extends MIDlet {
	
	private GameCanvas game;
	private Canvas	splash;
	private boolean firstStart = true;
	private boolean gameStarted = false;

	public Display  display;

	public TopGun3 () {
		game = new GameCanvas(this);
		display = Display.getDisplay(this);
	}

	/**
	 * The first call shows the splash, whose thread calls this again once prepareGame is done.
	 * That second call starts the game; a later call (the host resuming the MIDlet) resumes it
	 * as showNotify does.
	 */
	public final void startApp() throws MIDletStateChangeException {
		if (firstStart) {
			firstStart = false;
			if (splash == null)
				splash = SplashScreen.createSplash(this, null);
			display.setCurrent(splash);
		} else if (!gameStarted) {
			gameStarted = true;
			display.setCurrent(game);
			game.startGame();
		} else {
			game.showNotify();
		}
	}

	public final void pauseApp() {
		if (!firstStart && game != null) 
			game.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		// The message splash calls notifyDestroyed after two seconds.
		splash = SplashScreen.createSplashWithMessage(this, "studio.example/topgungc");
		Display.getDisplay(this).setCurrent(splash);
		if (game != null) 
			game.stop();
	}

	public final void prepareGame() {
		// Release the splash before collecting, so its images can be reclaimed before initGame.
		splash = null;
		System.gc();
		try {Thread.sleep(30);} catch (Exception ex) {}
		game.loadResources();
	}

	/**
	 * Sleeps the calling thread; an interrupt only ends the sleep early.
	 */
	public static void sleep(long millis) {
		try {Thread.sleep(millis);} catch (InterruptedException ex) {}
	}

} // class TopGun3
