import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public Image logoImage;
	public int score;
	public int angle;
	public int scrollX;
	public int scrollY;
	public int state;
	public int previousState;
	public int level;
	public int frame2;
	public int bank;
	public int state2;
	public int count;
	public int delayTimer;

	// Intro screens: a line animation followed by the title texts.
	private void drawIntro2(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, 128);
		drawFrameTop(g);

		switch (state2) {
		case 0:
			g.setColor(255, 255, 255);
			switch (delayTimer) {
			case 0:
				g.fillRect(0, 64, 128, 2);
				break;
			case 1:
				g.drawLine(20, 66, 108, 66);
				break;
			case 2:
				g.drawLine(85, 66, 91, 66);
				break;
			case 3:
				g.setColor(2055999);
				g.drawLine(40, 66, 88, 66);
				break;
			case 4:
			case 5:
				drawText(g, StringTable.panelImage(96), 64, 66, (5 - delayTimer), 3);
				drawText(g, StringTable.panelImage(230), 64, 108, 0, 3);
				break;
			}
			break;
		case 1:
			g.setColor(255, 255, 255);
			switch (delayTimer) {
			case 0:
				g.fillRect(0, 64, 128, 2);
				break;
			case 1:
				g.drawLine(20, 66, 108, 66);
				break;
			case 2:
				g.drawLine(85, 66, 91, 66);
				break;
			case 3:
				g.setColor(2055999);
				g.drawLine(40, 66, 88, 66);
				break;
			case 4:
			case 5:
				drawText(g, (StringTable.panelImage(1) + "?"), 64, 46, (5 - delayTimer), 3);
				drawText(g, (StringTable.panelImage(229) + " " + count), 64, 66, 0, 3);
				drawText(g, ("* : " + StringTable.panelImage(46)), 4, 118, 0, 20);
				drawText(g, ("# : " + StringTable.panelImage(47)), 124, 118, 0, 24);
				break;
			}
			break;
		}
		// delayTimer runs 0,1,2,3,4,5 and then alternates 4,5,4,5, so the style value (5 -
		// delayTimer) on the title text keeps toggling between 1 and 0.
		delayTimer = ((delayTimer < 5) ? (delayTimer + 1) : 4);
		repaint(0, 0, 128, 128);
		serviceRepaints();
	}

	// Scrolling text renderer; lines are separated by '\' after wrapping.
	private void drawScrollText(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, 128);
		// bank runs 0..5, so the text block moves up 2 pixels per frame, 10 pixels in all, before
		// frame2 advances by one line.
		int yPos = (22 - bank * 2);
		String scrollText = "";
		for (int i = 0; i < 20; i++) {
			scrollText = (scrollText + StringTable.panelImage(167 + i) + ((i != 19)
					? " "
					: ""));
		}

		scrollText = wrapText(scrollText, 3, 128);
		Vector v = new Vector();
		char[] cArray = scrollText.toCharArray();
		int last = 0;
		for (int i = 0; i < cArray.length; i++) {
			// Code 92 is the backslash line separator; on the last character i is bumped so the
			// final piece keeps that character.
			if (cArray[i] == 92 || i == (cArray.length - 1)) {
				if (i == (cArray.length - 1)) {
					i++;
				}
				String elemento = new String(cArray, last, (i - last));
				v.addElement(elemento);
				last = (i + 1);
			}
		}

		Enumeration enum1 = v.elements();

		String s = null;
		// Skip the frame2 lines that have already scrolled off the top.
		for (int i = 0; i < frame2; i++) {
			if (enum1.hasMoreElements()) {
				s = (String) enum1.nextElement();
			}
		}
		for (int i = 0; i < 9; i++) {
			if ((frame2 + i >= 0) && (frame2 + i <= v.size()) && enum1.hasMoreElements()) {
				s = (String) enum1.nextElement();
				// The first and last of the nine visible lines use style 1, and every unit
				// drawText returns adds another 10 pixels.
				yPos += (10 * drawText(g, s, 64, yPos, ((i != 0 && i != 8) ? 0 : 1), 17));
			}
			yPos += 10;
		}

		// Bands at the top and bottom hide the partly scrolled edge lines.
		g.fillRect(0, 7, 128, 10);
		g.fillRect(0, 102, 128, 10);

		if (bank < 5) {
			bank++;
		} else {
			bank = 0;
			// Once every line has scrolled past, the state moves to 17 with level 1 and
			// previousState 30.
			if (frame2 < v.size()) {
				frame2++;
			} else {
				frame2 = 0;
				level = 1;
				previousState = 30;
				state = 17;
			}
		}

		drawText(g, ("# : " + StringTable.panelImage(215)), 127, 121, 0, 24);
		repaint(0, 0, 128, 128);
		serviceRepaints();
	}

	private void drawCredits(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, 128);
		String scrollText = "";
		for (int i = 0; i < 13; i++) {
			scrollText = (scrollText + StringTable.panelImage(187 + i) + ((i != 19) ? " "
					: ""));
		}
		scrollText = wrapText(scrollText, 3, 128);
		Vector v = new Vector();
		char[] cArray = scrollText.toCharArray();
		int last = 0;
		for (int i = 0; i < cArray.length; i++) {
			if (cArray[i] == 92 || i == (cArray.length - 1)) {
				if (i == (cArray.length - 1)) {
					i++;
				}
				String elemento = new String(cArray, last, (i - last));
				v.addElement(elemento);
				last = (i + 1);
			}
		}

		Enumeration enum1 = v.elements();

		String s = null;
		for (int i = 0; i < frame2; i++) {
			if (enum1.hasMoreElements()) {
				s = (String) enum1.nextElement();
			}
		}
		for (int i = 0; i < 9; i++) {
			if ((frame2 + i >= 0) && (frame2 + i <= v.size())) {
				if (enum1.hasMoreElements()) {
					s = (String) enum1.nextElement();
					// Only lines up to index 12 are drawn, and the credits end after 12 steps
					// whatever v.size() is.
					if ((frame2 + i >= 0) && (frame2 + i <= 12)) {
						if ((i == 0 || i == 8)) {
							drawText(g, s, 64, (12 + 10 + i * 10 - bank * 2), 1, 17);
						} else {
							drawText(g, s, 64, (12 + 10 + i * 10 - bank * 2), 0, 17);
						}
					}
				}
			}
		}
		g.fillRect(0, 0, 128, 22);
		g.fillRect(0, 102, 128, 10);
		if (bank < 5) {
			bank++;
		} else {
			bank = 0;
			if (frame2 < 12) {
				frame2++;
			} else {
				frame2 = 0;
				state2 = 0;
				state = 85;
			}
		}
		repaint(0, 0, 128, 128);
		serviceRepaints();
	}

	public final int getGameAction(int keyCode) {
		// Each action matches a negative key code or the character code of a keypad digit ('5',
		// '4', '6', '2', '8'); any other key gives 0.
		if ((keyCode == -5) || (keyCode == 53)) {
			return FIRE;
		} else if ((keyCode == -3) || (keyCode == 52)) {
			return LEFT;
		} else if ((keyCode == -4) || (keyCode == 54)) {
			return RIGHT;
		} else if (keyCode == -1 || (keyCode == 50)) {
			return UP;
		} else if (keyCode == -2 || (keyCode == 56)) {
			return DOWN;
		} else {
			return 0;
		}
	}

	public final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}
}
