import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public Image logoImage;
	private Image backBuffer;
	public int animationPhase;
	public int scrollX;
	public SpriteSheet loader = null;
	public int count;
	public Player player;
	public int level;
	public int state;
	public int phase;
	public int frame2;
	public int bank;
	public int state2;
	public int menuIndex;
	public int lastKey = -1;
	public int activeSide;
	public Image[] icons;
	public Image[] fontImages;
	public Image[] iconImages;
	public Image[] allyImages;
	public boolean done = false;
	/**
	 * Cumulative x offsets of each letter in the font strip; width is the next entry minus this
	 * one, e.g. 'i' is 52 - 48 = 4px. Upper and lower case share these offsets.
	 */
	private static final int[] letterAdvances = {
	/* letters: a..z + end */
	0, 6, 12, 18, 24, 30, 36, 42, 48, 52, 58, 64, 70, 76, 82, 88, 94, 100, 106, 112, 118, 124, 130, 136, 142, 148, 154, };

	/**
	 * Same scheme for digits, e.g. '1' is 10 - 6 = 4px wide.
	 */
	private static final int[] columnOffsets = {
	/* digits: 0..9 + end */
	0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 59, };

	private static final int[] glyphOffsets = {
	/* special glyphs */
	0, 2, 8, 12, 18, 24, 26, 30, 36, 38, 44, 47, 50, 57, 59, 65, 71, 84, 89, 77, 77, 84, 77, 84, 94, 77, 84, 89, 77, 77, 77, 89,
			84, 101, 84, 77, 107, 113, 118, 124, 84, };

	public boolean multiline = false;
	public int cursorX;
	public int cursorY;
	public int delayTimer;

	/**
	 * Draws one frame of the transition animation. state2 counts its frames;
	 * at 17 the game moves on to the next state.
	 */
	private void drawState(Graphics g) {
		int iVar1;

		if (state2 <= 8) {
			drawBackground(g, phase, 0);
		} else {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
		}
		switch (state2) {
		case 0:
		case 1:
		case 2:
			animationPhase = 9;
			drawCar(g, player.carFrame);
			drawGauge(g);
			// Steps 0..2 wait here until the player is centred, or in phase 3, before the
			// animation moves on.
			if (phase == 3 || ((player.offsetX == 0 && player.offsetY == 0))) {
				g.drawImage(allyImages[0], player.offsetX + 64, player.offsetY + 64 + 3, Graphics.HCENTER | Graphics.VCENTER);
				state2++;
			} else {
				/* Ease the player's offset back towards the centre */
				if (player.offsetX < 0) {
					Player playerVar7 = player;
					playerVar7.offsetX += 9;
				} else if (player.offsetX > 0) {
					Player playerVar6 = player;
					playerVar6.offsetX -= 9;
				}
				// Snaps to 0 when within one 9px step, so the offset settles instead of swinging
				// past the centre. The vertical step below does the same with 4px.
				if (-9 < player.offsetX && player.offsetX < 9) {
					player.offsetX = 0;
				}
				if (player.offsetY < 0) {
					Player playerVar5 = player;
					playerVar5.offsetY += 4;
				} else if (player.offsetY > 0) {
					Player playerVar4 = player;
					playerVar4.offsetY -= 4;
				}
				if (-4 < player.offsetY && player.offsetY < 4) {
					player.offsetY = 0;
				}
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			/* Sprite moves upwards, switching frame after step 6 */
			if (state2 <= 6) {
				// The sprite rises 5px per step, e.g. 15px above centre at step 3 and 40px at step
				// 8.
				g.drawImage(allyImages[0], player.offsetX + 64, player.offsetY + 64 - (state2 * 5), Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(allyImages[1], player.offsetX + 64, player.offsetY + 64 - (state2 * 5), Graphics.HCENTER | Graphics.VCENTER);
			}
			drawGauge(g);
			break;
		case 9:
			g.setColor(0xffffff);
			g.drawLine(20, 64, 108, 64);
			break;
		case 10:
			g.setColor(0xffffff);
			g.drawLine(85, 64, 91, 64);
			break;
		case 11:
			g.setColor(0x1f5f3f);
			g.drawLine(40, 64, 88, 64);
			break;
		case 12:
		// Steps 12..15 alternate text variants 1 and 0 so the message blinks.
		case 14:
			iVar1 = 1;
			drawText(g, StringTable.getString(0x5f), 64, 64, iVar1, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 13:
		case 15:
			iVar1 = 0;
			drawText(g, StringTable.getString(0x5f), 64, 64, iVar1, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 16:
			g.setColor(0xffffff);
			g.drawLine(60, 64, 68, 64);
			break;
		default:
			break;
		}

		drawForeground(g);

		// A step that reaches 3 inside the switch is incremented again here in the same frame, so
		// the next frame shows step 4.
		if (state2 >= 3) {
			// Step 17 ends the animation. Phase 5 saves and goes to state 60; any other phase
			// restarts the counter and goes to state 85.
			if (state2 == 17) {
				if (phase == 5) {
					releaseTitleImages();
					frame2 = -9;
					bank = 0;
					done = true;
					saveRecord();
					state = 60;
					return;
				}
				state2 = 0;
				state = 85;
				return;
			}
			state2++;
		}
	}

	public final void paint(Graphics g) {
		g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void loadLevelData() {
		/* Loads the font strips and icons from the "select" sheet,
		 * showing load progress as it goes. */
		String loadLabel;
		int i;

		// lastKey of -1 selects the fixed title label instead of the string table.
		if (lastKey == -1) {
			loadLabel = "LOADING TITLE";
		} else {
			loadLabel = StringTable.getString(234);
		}
		try {
			fontImages = new Image[6];
			icons = new Image[10];
			loader = new SpriteSheet("select");
			loader.cache = true;
			// Frames 0..5 of the sheet are the font strips and frames 6..15 the icons.
			for (i = 0; i < 6; i++) {
				fontImages[i] = loader.getFrame(i);
			}
			i = 10;
			for (int j = 0; j < i; j++) {
				icons[j] = loader.getFrame(6 + j);
				showProgress(loadLabel, 10, j);
			}
			// Progress is reported as 0..9 during the loop, then a final 10 of 10.
			showProgress(loadLabel, 10, i);
			// Drops the sheet reference before gc so its memory can be reclaimed.
			loader = null;
		} catch (Exception e) {
		}
		Runtime.getRuntime().gc();
	}

	private static int measureText(char[] text) {
		/* Width in pixels of the text; spaces are 4px, '<' and '>' 9px,
		 * special glyphs from id 16 on 6px, unknown chars add nothing. */
		int totalWidth = 0;

		int len = text.length;
		for (int j = 0; j < len; j++) {
			int advance;
			char c = text[j];
			if (c == ' ') {
				totalWidth += 4;
			} else if (c >= 'a' && c <= 'z') {
				advance = letterAdvances[c - 'a' + 1] - letterAdvances[c - 'a'];
				totalWidth += advance;
			} else if (c >= 'A' && c <= 'Z') {
				advance = letterAdvances[c - 'A' + 1] - letterAdvances[c - 'A'];
				totalWidth += advance;
			} else if (c >= '0' && c <= '9') {
				advance = columnOffsets[(c - '0') + 1] - columnOffsets[c - '0'];
				totalWidth += advance;
			} else {
				/* glyph id for special chars; -1 = no width */
				int advance1;
				char localChar[] = new char[1];
				switch (c) {
				case '.':
					advance1 = 0;
					break;

				case '-':
					advance1 = 1;
					break;

				case '!':
					advance1 = 2;
					break;

				case '?':
					advance1 = 3;
					break;

				case '%':
					advance1 = 4;
					break;

				case '\'':
					advance1 = 5;
					break;

				case '_':
					advance1 = 6;
					break;

				case '#':
					advance1 = 7;
					break;

				case ':':
					advance1 = 8;
					break;

				case '*':
					advance1 = 9;
					break;

				case '(':
					advance1 = 10;
					break;

				case ')':
					advance1 = 11;
					break;

				case '&':
					advance1 = 12;
					break;

				case ',':
					advance1 = 13;
					break;

				case '/':
					advance1 = 14;
					break;

				case '@':
					advance1 = 15;
					break;

				case 'ß':
					advance1 = 16;
					break;

				case 'Á':
				case 'á':
					localChar[0] = 'A';
					advance1 = 17;
					break;

				case 'Ä':
				case 'ä':
					localChar[0] = 'A';
					advance1 = 18;
					break;

				case 'Č':
				case 'č':
					localChar[0] = 'C';
					advance1 = 19;
					break;

				case 'Ď':
				case 'ď':
					localChar[0] = 'D';
					advance1 = 20;
					break;

				case 'É':
				case 'é':
					localChar[0] = 'E';
					advance1 = 21;
					break;

				case 'Ĕ':
				case 'ĕ':
					localChar[0] = 'E';
					advance1 = 22;
					break;

				case 'Í':
				case 'í':
					localChar[0] = 'I';
					advance1 = 23;
					break;

				case 'Ñ':
				case 'ñ':
					localChar[0] = 'N';
					advance1 = 24;
					break;

				case 'Ň':
				case 'ň':
					localChar[0] = 'N';
					advance1 = 25;
					break;

				case 'Ó':
				case 'ó':
					localChar[0] = 'O';
					advance1 = 26;
					break;

				case 'Ö':
				case 'ö':
					localChar[0] = 'O';
					advance1 = 27;
					break;

				case 'Ě':
				case 'ě':
					localChar[0] = 'E';
					advance1 = 28;
					break;

				case 'Ř':
				case 'ř':
					localChar[0] = 'R';
					advance1 = 28;
					break;

				case 'Š':
				case 'š':
					localChar[0] = 'S';
					advance1 = 29;
					break;

				case 'Ť':
				case 'ť':
					localChar[0] = 'T';
					advance1 = 30;
					break;

				case 'Ü':
				case 'ü':
					localChar[0] = 'U';
					advance1 = 31;
					break;

				case 'Ú':
				case 'ú':
					localChar[0] = 'U';
					advance1 = 32;
					break;

				case 'Ů':
				case 'ů':
					localChar[0] = 'U';
					advance1 = 33;
					break;

				case 'Ý':
				case 'ý':
					localChar[0] = 'Y';
					advance1 = 34;
					break;

				case 'Ž':
				case 'ž':
					localChar[0] = 'Z';
					advance1 = 35;
					break;

				case 'À':
				case 'à':
					localChar[0] = 'A';
					advance1 = 36;
					break;

				case 'È':
				case 'è':
					localChar[0] = 'E';
					advance1 = 36;
					break;

				case 'Ì':
				case 'ì':
					localChar[0] = 'I';
					advance1 = 36;
					break;

				case 'Ù':
				case 'ù':
					localChar[0] = 'U';
					advance1 = 36;
					break;

				case 'Â':
				case 'â':
					localChar[0] = 'A';
					advance1 = 37;
					break;

				case 'Ê':
				case 'ê':
					localChar[0] = 'E';
					advance1 = 37;
					break;

				case 'Î':
				case 'î':
					localChar[0] = 'I';
					advance1 = 37;
					break;

				case 'Ô':
				case 'ô':
					localChar[0] = 'O';
					advance1 = 37;
					break;

				case 'Û':
				case 'û':
					localChar[0] = 'U';
					advance1 = 37;
					break;

				// '<' and '>' are drawn as 9px icons rather than glyphs.
				case '<':
				case '>':
					advance1 = -1;
					totalWidth += 9;
					break;

				case '¿':
					advance1 = 38;
					break;

				case '¡':
					advance1 = 39;
					break;

				case 'Ç':
				case 'ç':
					localChar[0] = 'C';
					advance1 = 40;
					break;
				default:
					advance1 = -1;
					break;
				}
				if (advance1 != -1) {
					int i = advance1;
					int advance11;
					// Only glyph ids 0..15 take their width from glyphOffsets; ids from 16 on are
					// a fixed 6px, so later entries in that table never affect measured width.
					if (i + 1 < 17) {
						advance11 = glyphOffsets[i + 1] - glyphOffsets[i];
					} else {
						advance11 = 6;
					}
					totalWidth += advance11;
				}
			}
		}

		// The extra pixel is added once per call, so measuring one char at a time overcounts by 1
		// per char; wrapText subtracts 1 after each single-char measure to cancel it.
		return totalWidth + 1;
	}

	private String wrapText(String text, int lineWidth, int widthLimit) {
		/* Inserts '\\' line-break markers into the input text where wrapping
		 * would overflow widthLimit.  Measures the width char by char. */
		StringBuffer wrapped = new StringBuffer(text);
		int breakBacktrack = -1;
		int lastBreak = 0;
		// Width starts at the line's start x, not 0, so a centred line that starts further right
		// wraps sooner.
		int workingWidth = lineWidth;
		char[] localOneChar = new char[1];
		int limitMargin = widthLimit - 5;

		int i = 0;
		while (i < wrapped.length()) {
			// Once the pen would pass widthLimit - 5 (123 for a limit of 128), the last space seen
			// becomes a '\\' break and the width is recomputed from that break to the current
			// char.
			if (limitMargin - workingWidth < 0 && wrapped.charAt(i) != '\\') {
				if (breakBacktrack >= 0) {
					wrapped.setCharAt(breakBacktrack, '\\');
				}
				int candidateWidth = i - breakBacktrack;
				if (i - candidateWidth >= 0 && candidateWidth >= 0) {
					workingWidth = lineWidth + measureText((new String(text.toCharArray(), i - candidateWidth, candidateWidth))
							.toCharArray());
				}
			}
			if (wrapped.charAt(i) == ' ' || wrapped.charAt(i) == '\\') {
				breakBacktrack = i;
				if (wrapped.charAt(i) == '\\') {
					workingWidth = lineWidth;
				}
			}
			localOneChar[0] = wrapped.charAt(i);
			workingWidth += measureText(localOneChar) - 1;
			i++;
		}

		return wrapped.toString();
	}

	private static void collectBreaks(String str, Vector dest, int initialWidth, int accumWidth, int maxWidth) {
		/* Walks the string; for each '\\' char at 0-indexed pos i, pushes
		 * an Integer(i + 1) into dest when the running width has reached maxWidth. */
		int minWidth = maxWidth;
		int length = str.length();
		int wVal = initialWidth;
		// The first entry is always 0, marking the start of the text. An offset j + 1 is added
		// only when the running width has reached maxWidth, and the width then starts again from
		// initialWidth.
		dest.addElement(new Integer(0));
		for (int j = 0; j < length; j++) {
			if (str.charAt(j) == '\\') {
				if (minWidth <= wVal) {
					dest.addElement(new Integer(j + 1));
					wVal = initialWidth - accumWidth;
				}
				wVal += accumWidth;
			}
		}
	}

	private int drawText(Graphics g, String text, int x, int y, int variant, int flags) {
		int lineStartX = x;
		multiline = false;

		if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
			x = x - (measureText(text.toCharArray()) >> 1);
		} else if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
			x = x - measureText(text.toCharArray());
		}

		// Right-aligned text is never wrapped. Centred text is wrapped from its already shifted
		// start x.
		String input = (flags & Graphics.RIGHT) == Graphics.RIGHT ? text : wrapText(text, x, 128);
		char[] text2 = input.toCharArray();
		Vector lines = new Vector();
		int prevBreakPos = 0;
		for (int i = 0; i < text2.length; i++) {
			if (text2[i] == '\\' || i == text2.length - 1) {
				if (text2[i] == '\\') {
					multiline = true;
				}
				// Steps past the last char so the final line includes it; a line only ends at '\\'
				// or at the end of the text.
				if (i == text2.length - 1) {
					i++;
				}
				lines.addElement(new String(text2, prevBreakPos, i - prevBreakPos));
				prevBreakPos = i + 1;
			}
		}

		for (Enumeration e = lines.elements(); e.hasMoreElements();) {
			int lineX = lineStartX;
			String str = (String) e.nextElement();
			if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
				lineX = lineX - (measureText(str.toCharArray()) >> 1);
			} else if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
				lineX = lineX - measureText(str.toCharArray());
			}
			drawChars(g, str.toCharArray(), lineX, y, variant);
			y += 10;
		}

		// Returns the number of line breaks drawn. Empty text yields no lines, so the result is
		// -1.
		return lines.size() - 1;
	}

	private void drawChars(Graphics g, char[] text, int x, int y, int variant) {
		/* Draws text glyph by glyph: letters are clipped out of
		 * fontImages[variant], digits out of fontImages[variant + 2],
		 * '<' and '>' come from icons, '$' from iconImages and all other
		 * chars go through drawGlyph.  '\\' starts a new line. */
		int startX = x;
		int clipW, clipH;
		for (int i = 0, len = text.length; i < len; i++) {
			switch (text[i]) {
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
			case 'g':
			case 'h':
			case 'i':
			case 'j':
			case 'k':
			case 'l':
			case 'm':
			case 'n':
			case 'o':
			case 'p':
			case 'q':
			case 'r':
			case 's':
			case 't':
			case 'u':
			case 'v':
			case 'w':
			case 'x':
			case 'y':
			case 'z':
				int advance;
				int ch = text[i] - 'a';
				advance = letterAdvances[ch + 1] - letterAdvances[ch];
				clipW = advance;
				clipH = 5;
				// The clip exposes a single 5px-high glyph, and the strip is shifted left by the
				// glyph's offset so that glyph lands at x.
				g.setClip(x, y, clipW, clipH);
				g.drawImage(fontImages[variant], x - letterAdvances[ch], y, Graphics.TOP | Graphics.LEFT);
				break;

			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
			case 'G':
			case 'H':
			case 'I':
			case 'J':
			case 'K':
			case 'L':
			case 'M':
			case 'N':
			case 'O':
			case 'P':
			case 'Q':
			case 'R':
			case 'S':
			case 'T':
			case 'U':
			case 'V':
			case 'W':
			case 'X':
			case 'Y':
			case 'Z':
				int upperIndex = text[i] - 'A';
				advance = letterAdvances[upperIndex + 1] - letterAdvances[upperIndex];
				clipW = advance;
				clipH = 5;
				g.setClip(x, y, clipW, clipH);
				g.drawImage(fontImages[variant], x - letterAdvances[upperIndex], y, Graphics.TOP | Graphics.LEFT);
				break;

			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				int charIndex = text[i] - '0';
				clipW = columnOffsets[charIndex + 1] - columnOffsets[charIndex];
				clipH = 5;
				g.setClip(x, y, clipW, clipH);
				// Digits use the strip two slots after the letter strip for the same variant.
				g.drawImage(fontImages[variant + 2], (x - columnOffsets[charIndex]), y, Graphics.TOP | Graphics.LEFT);
				break;

			case '\\':
				x = startX;
				y += 10;
				clipW = 0;
				break;

			case ' ':
				// A leading space adds no width.
				if (i != 0) {
					x += 4;
				}
				continue;

			case '<':
				clipW = 9;
				g.setClip(0, 0, 128, 128);
				// icons has 10 entries, so variant must be 0 or 1 here (icons 6..9).
				g.drawImage(icons[6 + (variant * 2)], x, y - 3, Graphics.TOP | Graphics.LEFT);
				break;

			case '>':
				clipW = 9;
				g.setClip(0, 0, 128, 128);
				g.drawImage(icons[6 + (variant * 2) + 1], x, y - 3, Graphics.TOP | Graphics.LEFT);
				break;

			case '$':
				clipW = 0;
				g.setClip(0, 0, 128, 128);
				g.drawImage(iconImages[1], (x + delayTimer) - 2, y, Graphics.TOP | Graphics.LEFT);
				break;

			default:
				clipW = drawGlyph(g, text[i], x, y, variant);
				break;
			}
			x += clipW;
		}

		// Resets the clip so later drawing is not cut to the last glyph's rectangle.
		g.setClip(0, 0, 128, 128);
	}
}
