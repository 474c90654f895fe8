/*
 * Full-screen canvas for startup and exit, driven by its own thread. With no message, run slides a
 * logo in from the right, then calls the MIDlet's prepareGame, padded to at least one second, then
 * calls startApp to hand over to the game. With a message, it shows the text for two seconds and
 * then ends the MIDlet. run and paint both change slideX, and its value picks the stage that paint
 * draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

final class SplashScreen extends Canvas implements Runnable {

	private int screenWidth = getWidth();
	private int screenHeight = getHeight();

	private int centerX = screenWidth >> 1;
	private int centerY = screenHeight >> 1;

	/** Static frame dimensions */
	private int logoRight;
	private int logoLeft;
	private int logoTop;
	private int logoHeightDelta;

	private Image backgroundImage;
	private Image logoImage;
	private String message;
	private TopGun3 midlet;

	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int slideX = screenWidth;

	public static final Canvas createSplash(TopGun3 midlet, String message) {
		SplashScreen canvas = new SplashScreen(midlet, message);
		new Thread(canvas).start();
		return canvas;
	}

	public static final Canvas createSplashWithMessage(TopGun3 midlet, String message) {
		SplashScreen canvas;
		(canvas = new SplashScreen(midlet, message)).slideX = Integer.MIN_VALUE;
		new Thread(canvas).start();
		return canvas;
	}

	private SplashScreen(TopGun3 midlet, String message) {
		setFullScreenMode(true);
		try {
			backgroundImage = Image.createImage("/mf0");
			logoImage = Image.createImage("/mf1");
		} catch (Exception e) {}
		screenWidth = getWidth();
		screenHeight = getHeight();

		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;

		// The logo strip is 34 pixels tall and vertically centred; any image height beyond that,
		// logoHeightDelta, is revealed below the strip later.
		logoTop = centerY - 17;
		logoLeft = centerX - (logoImage.getWidth() >> 1);
		logoRight = logoLeft + logoImage.getWidth() - 10;
		logoHeightDelta = logoImage.getHeight() - 34;

		this.message = message;
		this.midlet = midlet;
	}

	public final void run() {
		if (message != null) {
			try { Thread.sleep(2000); }
			catch (InterruptedException ie) {}
			midlet.notifyDestroyed();
			return;
		}
		slideX = screenWidth;
		repaint();
		// Moves 3 pixels per 10 ms while shown; with width 240 it starts at 240 and stops after
		// 121 steps, when slideX reaches -123, below -120.
		while (slideX >= -centerX) {
			try { Thread.sleep(10); }
			catch (InterruptedException ie) {}
			if (isShown()) {
				repaint(0, logoTop, screenWidth, 34 + logoHeightDelta);
				slideX -= 3;
			}
		}
		long start = System.currentTimeMillis();
		midlet.prepareGame();
		long spent;
		if ((spent = System.currentTimeMillis() - start) < 1000) {
			try { Thread.sleep(1000 - spent); } 
			catch (InterruptedException ie) {}
		}
		try {midlet.startApp();} catch (MIDletStateChangeException e) {}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

		if (message != null) {
			g.setColor(0xffffff);
			g.setFont(font);
			g.drawString("(C) 2006 Sample Studio", centerX, centerY >> 2, Graphics.TOP | Graphics.HCENTER);
			g.drawString(message, centerX, screenHeight - (centerY >> 2), Graphics.BOTTOM | Graphics.HCENTER);
			if (slideX == Integer.MIN_VALUE) {
				g.setClip(0, (centerY >> 2) + 150, screenWidth, screenHeight - (centerY >> 2));
				g.drawImage(logoImage, centerX, (centerY >> 2) - (34 + logoHeightDelta) + 150, Graphics.TOP | Graphics.HCENTER);
			}
		}

		g.setClip(0, logoTop, screenWidth, 34);
		// With width 240 and logo width 100, logoLeft is 70 and logoRight 160; at slideX 100 the
		// centred logo shows from x 136 to 160, and a 38-pixel slice rides at slideX.
		if (slideX >= logoLeft) {
			g.clipRect(slideX + 36, logoTop, logoRight - (slideX + 36), 34);
			g.drawImage(logoImage, centerX, logoTop, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, logoTop, screenWidth, 34);
			g.clipRect(slideX, logoTop, 38, 34);
			g.drawImage(logoImage, slideX, logoTop, Graphics.TOP | Graphics.LEFT);
		} else if (slideX == Integer.MIN_VALUE) {
			g.drawImage(logoImage, centerX, logoTop, Graphics.TOP | Graphics.HCENTER);
		} else if ((logoLeft - slideX) < centerX) {
			g.drawImage(logoImage, centerX, logoTop, Graphics.TOP | Graphics.HCENTER);
			// With no extra height there is nothing to open, so slideX jumps by centerX to end
			// run's loop sooner.
			if (logoHeightDelta == 0) {
				slideX -= centerX;
				return;
			}
			g.setColor(0xffffff);
			// Opens the part below the strip outward from the centre, with white edge lines at
			// centerX plus and minus the distance slideX has passed logoLeft.
			g.setClip(centerX - (logoLeft - slideX), logoTop + 34, (logoLeft - slideX << 1) + 1, logoHeightDelta);
			g.fillRect(centerX - (logoLeft - slideX), logoTop + 34, 1, logoHeightDelta);
			g.fillRect(centerX + (logoLeft - slideX), logoTop + 34, 1, logoHeightDelta);
			g.drawImage(logoImage, centerX, logoTop, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.setClip(0, logoTop, screenWidth, 34+ logoHeightDelta);
			g.drawImage(logoImage, centerX, logoTop, Graphics.TOP | Graphics.HCENTER);
		}
	}

}
