import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the game screens on a fixed 128×128 layout, with each screen's animation
 * driven by counters such as frame2 and delayTimer.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public Image logoImage;
    private Image backBuffer;

    public int animationPhase;
    public int angle;
    public int scrollY;
    public int state;
    public int bonus;
    public int level;
    public int frame2;
    public int state2;
    public int menuIndex;
    public int lastKey = -1;
    public int difficulty;
    public int anchorY;
    public int combo;
    public int activeShots;
    public int barCount2;

    /**
     * Three on/off settings, shown in both the options menu and the settings panel.
     */
    public boolean[] checkboxes = new boolean[3];
    public Image[] icons;
    public String[] texts;
    private int textIndex;
    private int[] itemValues = new int[14];
    private char[][] initials = new char[14][3];
    private int[] itemFlags = new int[14];

    public boolean gameFinished = false;
    public int drawState = 0;
    public int selectedRow;
    public int count;
    public int delayTimer;
    public int[] menuEntries; // Triples: title id, text id, line start offset.
    public int[] entryTable = { // Pairs of help text id and title id.
            113, 23, 114, 24, 115, 25, 116, 26, 117, 27, 118, 28, 200, 92, 203, 1, 204, 72, 112, 3, 237, 2
    };
    /**
     * drawMainScreen uses the first four entries as cumulative break offsets into the current
     * message text.
     */
    public int[] keyHoldTimes = new int[5];

    /**
     * Animated transition into the settings screen.
     */
    private void drawIntro3(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        switch (frame2) {
            case 0:
                g.setColor(0, 255, 0);
                g.drawLine(0, 64, 128, 64);
                break;
            case 1:
                drawHorizontalBar(g, 0, 0, 128, 128);
                break;
            case 2:
                g.setColor(0xffffff);
                g.fillRect(0, 16, 128, 96);
                break;
            case 3:
                drawHorizontalBar(g, 0, 0, 128, 128);
                g.setColor(0x000000);
                g.fillRect(12, 62, 106, 3);
                break;
            case 4:
            case 6:
                drawHorizontalBar(g, 0, 0, 128, 118);
                g.setColor(0x000000);
                g.fillRect(12, 0, 106, 118);
                g.setColor(0x1f5f3f);
                g.drawRect(12, 0, 104, 14);
                g.drawRect(15, 2, 98, 10);
                g.drawRect(12, 16, 104, 101);
                g.drawRect(15, 18, 98, 25);
                g.drawRect(15, 45, 98, 25);
                g.drawRect(15, 72, 98, 25);
                g.drawRect(15, 100, 98, 13);
                writeStringRegular(g, StringTable.panelImage(2), 64, 5, 0, 0x11);
                writeStringRegular(g, StringTable.panelImage(9), 64, 22, 0, 0x11);
                writeStringRegular(g, StringTable.panelImage(10), 64, 49, 0, 0x11);
                writeStringRegular(g, StringTable.panelImage(11), 64, 76, 0, 0x11);
                writeStringRegular(g, StringTable.panelImage(233), 64, 104, 0, 0x11);
                for (int i = 0; i < 3; i++) {
                    if (checkboxes[i]) {
                        writeStringRegular(g, StringTable.panelImage(100), 64, 34 + i * 27, 0, 0x11);
                    } else {
                        writeStringRegular(g, StringTable.panelImage(101), 64, 34 + i * 27, 0, 0x11);
                    }
                }
                g.setColor(0x00ff00);
                // Rows 0 to 2 are the checkboxes, spaced 27 pixels apart. Row 3 is the bottom row
                // at y 100 rather than 30 + 3·27 = 111.
                g.drawRect(15, 30 + (state2 == 3 ? 70 : state2 * 27), 98, 13);

                // The side arrows appear only on checkbox rows. state2 4 keeps the panel and adds
                // the message on top.
                if (state2 < 3) {
                    g.drawImage(icons[6], 41, 33 + state2 * 27, 0x14);
                    g.drawImage(icons[7], 81, 33 + state2 * 27, 0x14);
                }
                if (state2 == 3) {
                    writeStringRegular(g, new StringBuffer().append("* : ").append(StringTable.panelImage(208)).toString(), 4, 121, 0, 0x14);
                }
                writeStringRegular(g, new StringBuffer().append("# : ").append(StringTable.panelImage(207)).toString(), 126, 121, 0, 0x18);
                break;
            case 5:
                drawHorizontalBar(g, 0, 0, 128, 120);
                g.setColor(0xffffff);
                g.fillRect(12, 0, 106, 121);
                break;
        }

        // frame2 stops at 6, which shares its drawing with step 4. Steps 0 to 5 are the
        // transition, shown once.
        if (frame2 < 6) {
            frame2++;
        }
        if (state2 == 4) {
            drawMessage(g, StringTable.panelImage(45), 0);
        }
        repaint();
        serviceRepaints();
    }


    /**
     * High score screen.
     */
    private void drawGameOver(Graphics g) {
        // The 14 score slots form two tables of 7: state 100 shows slots 0 to 6, and any other
        // state shows slots 7 to 13.
        int startPos = (state == 100) ? 0 : 7;

        // Fill background.
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);

        g.setColor(0x1f5f3f);
        g.drawRect(0, 0, 127, 104);
        g.drawRect(0, 0, 127, 12);
        g.drawRect(0, 13, 127, 12);
        for (int i = 0; i < 7; i++) {
            // Rows start at y 30 and are 13 pixels apart; each row frame sits 4 pixels above its
            // text.
            int y = 50 + i * 13 - 20;
            int sub = (i == selectedRow) ? 0 : 1;
            writeStringRegular(g, (new StringBuffer()).append(i + 1).append(".").toString(), 4, y, sub, 0x14);
            writeStringRegular(g, (new StringBuffer()).append("").append(initials[startPos + i][0]).toString(), 30, y, sub, 0x14);
            writeStringRegular(g, (new StringBuffer()).append("").append(initials[startPos + i][1]).toString(), 36, y, sub, 0x14);
            writeStringRegular(g, (new StringBuffer()).append("").append(initials[startPos + i][2]).toString(), 42, y, sub, 0x14);
            // A score of zero or less is shown as a dash, and so is any flag other than 0 or 1.
            if (itemValues[startPos + i] > 0) {
                writeStringRegular(g, (new StringBuffer()).append("").append(itemValues[startPos + i]).toString(), 96, y, sub, 0x18);
            } else {
                writeStringRegular(g, "-", 84, y, sub, 0x18);
            }
            if (itemFlags[startPos + i] == 0) {
                writeStringRegular(g, StringTable.panelImage(21), 109, y, sub, 0x14);
            } else if (itemFlags[startPos + i] == 1) {
                writeStringRegular(g, StringTable.panelImage(22), 109, y, sub, 0x14);
            } else {
                writeStringRegular(g, "-", 115, y, sub, 0x14);
            }
            g.drawRect(0, 46 + i * 13 - 20, 127, 12);
        }
        // startPos / 7 is 0 or 1, so the title is string 4 or 3 and the column header is string 72
        // or 73.
        writeStringRegular(g, StringTable.panelImage(4 - startPos / 7), 64, 4, 0, 0x11);
        writeStringRegular(g, StringTable.panelImage(72 + startPos / 7), 65, 17, 0, 0x14);
        writeStringRegular(g, StringTable.panelImage(74), 4, 17, 0, 0x14);
        writeStringRegular(g, StringTable.panelImage(75), 27, 17, 0, 0x14);
        writeStringRegular(g, StringTable.panelImage(76), 109, 17, 0, 0x14);
        writeStringRegular(g, new StringBuffer().append("* : ").append(StringTable.panelImage(211)).
                toString(), 2, 121, 0, 0x14);
        writeStringRegular(g, new StringBuffer().append("# : ").append(StringTable.panelImage(236)).
                toString(), 126, 121, 0, 0x18);
        repaint();
        serviceRepaints();
        // frame2 toggles between 0 and 1 on each draw.
        frame2 = (frame2 == 0) ? 1 : 0;
    }

    /**
     * Help screen.
     */
    private void drawScrollingHelp(Graphics g) {
        // Split each help text into lines once.
        if (menuEntries == null) {
            int entriesSize = entryTable.length;
            int lineSize = 0;
            for (int i = 0; i < entriesSize; i += 2) {
                String text = wrapText(StringTable.panelImage(entryTable[i]), 8, 128);
                Vector breaks = new Vector();
                collectBreaks(text, breaks, 36, 10, 90);
                lineSize += breaks.size();
            }
            // Two passes over the same texts: the first counts the line breaks so the array can be
            // sized, and the second fills it with one triple per page.
            menuEntries = new int[lineSize * 3];
            int pos = 0;
            for (int i = 0; i < entriesSize; i += 2) {
                String str = wrapText(StringTable.panelImage(entryTable[i]), 8, 128);
                Vector breaks = new Vector();
                collectBreaks(str, breaks, 36, 10, 90);
                for (Enumeration e = breaks.elements(); e.hasMoreElements(); ) {
                    menuEntries[pos] = entryTable[i + 1];
                    menuEntries[pos + 1] = entryTable[i];
                    menuEntries[pos + 2] = ((Integer) e.nextElement()).intValue();
                    pos += 3;
                }
            }
        }

        // Fill background.
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        // state2 indexes menuEntries directly and moves in steps of 3, so it is clamped to the
        // start of the last triple. For example, with 12 entries it is capped at 9.
        if (state2 >= menuEntries.length) {
            state2 = menuEntries.length - 3;
        }
        if (state2 < 0) {
            state2 = 0;
        }
        int j = 0;
        // The first page always starts at offset 0; later pages start at their stored break
        // offset.
        if (state2 != 0) {
            j = menuEntries[state2 + 2];
        }
        int k = StringTable.panelImage(menuEntries[state2 + 1]).length();
        // The end offset is the next triple's start only when it lies past j, so it belongs to the
        // same text; otherwise the page runs to the end of the text.
        if (state2 != menuEntries.length - 3 && menuEntries[state2 + 2 + 3] > j) {
            k = menuEntries[state2 + 2 + 3];
        }
        String part = StringTable.panelImage(menuEntries[state2 + 1]).substring(j, k);
        writeStringRegular(g, part, 8, 36, 0, 0x14);

        // Fill background.
        g.setColor(0x000000);
        // The header and footer strips are cleared after the body text is drawn, so text running
        // past y 33 or y 105 is cut off.
        g.fillRect(0, 0, 128, 33);
        g.fillRect(0, 105, 128, 23);

        if (state2 >= menuEntries.length) {
            state2 = menuEntries.length - 3;
        }
        if (state2 < 0) {
            state2 = 0;
        }
        // Only state 110 gets the header, arrows and repaint; other states leave just the clipped
        // text body.
        if (state != 110) {
            return;
        }
        writeStringRegular(g, StringTable.panelImage(menuEntries[state2]), 64, 7, 0, 0x11);
        if (state2 != 0) {
            g.drawImage(icons[6], 8 - frame2, 5, 0x14);
        }
        if (state2 != menuEntries.length - 3) {
            g.drawImage(icons[7], 120 + frame2, 5, 0x18);
        }
        writeStringRegular(g, new StringBuffer().append("# : ").append(StringTable.panelImage(207)).
                toString(), 126, 121, 0, 0x18);
        // frame2 cycles 0 to 3 and shifts the arrows outward by that many pixels.
        frame2 = (frame2 < 3) ? frame2 + 1 : 0;
        g.setColor(0x1f5f3f);
        g.drawRect(0, 0, 127, 20);
        g.drawRect(0, 22, 127, 94);

        repaint();
        serviceRepaints();
    }

    /**
     * Options menu.
     */
    private void drawOptionsMenu(Graphics g) {
        switch (delayTimer) {
            case 0:
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                break;
            case 3:
                g.setColor(0xffffff);
                g.fillRect(0, 67, 64, 34);
                // Falls through to draw the menu.
            case 1:
            case 5:
            case 6:
            case 7:
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0x1f5f3f);
                for (int i = 0; i < 5; i++) {
                    // Row i sits at y 25 + 16·i, with its frame 5 pixels higher. For example, row
                    // 0 is at y 25 with its frame at y 20.
                    writeStringRegular(g, (new StringBuffer()).append("").append(i + 1).toString(), 18, 72 + i * 16 - 47, 1, 0x14);
                    g.drawRect(15, 67 + i * 16 - 47, 99, 14);
                }
                for (int i = 0; i < 5; i++) {
                    writeStringRegular(g, StringTable.panelImage(8 + i), 28, 72 + i * 16 - 47, 0, 0x14);
                }
                // The three checkbox values line up with menu rows 2 to 4: 88 - 47 = 41 = 25 + 16.
                for (int i = 0; i < 3; i++) {
                    if (checkboxes[i]) {
                        writeStringRegular(g, StringTable.panelImage(100), 111, 88 + i * 16 - 47, 0, 0x18);
                    } else {
                        writeStringRegular(g, StringTable.panelImage(101), 111, 88 + i * 16 - 47, 0, 0x18);
                    }
                }
                if (delayTimer < 6) {
                    g.setColor(0x00ff00);
                    g.drawRect(15, 67 + menuIndex * 16 - 47, 99, 14);
                    writeStringRegular(g, new StringBuffer().append("* : ").append(StringTable.panelImage(208)).toString(), 4, 118, 0, 0x14);
                    writeStringRegular(g, new StringBuffer().append("# : ").append(StringTable.panelImage(212)).toString(), 124, 118, 0, 0x18);
                } else {
                    drawMessage(g, StringTable.panelImage(45), 0);
                }
                break;
            case 2:
                g.setColor(0xffffff);
                g.fillRect(12, 12, 106, 100);
                break;
            case 4:
                g.setColor(0x000000);
                g.fillRect(12, 12, 106, 100);
                break;
        }

        // Any timer value below 5 is shown for a single frame and then jumped to 5. Steps 6 and 7
        // replace the highlight and key hints with the message.
        if (delayTimer < 5) {
            delayTimer = 5;
        }
        repaint(0, 0, 128, 128);
        serviceRepaints();
    }


    /**
     * Level message screen.
     */
    private void drawMainScreen(Graphics g) {
        // The first character of the text, as a digit, picks the layout kind; '0' (48) gives kind
        // 0. Kind 0 puts the icon on the left and kinds 1 to 3 on the right.
        int kind = charAtOrMinusOne(texts[textIndex], 0) - 48;
        if (bonus == 11) {
            // Fill background.
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 128);
            drawHorizontalBar(g, 1, 32, 126, 80);
            g.setColor(0x000000);
            g.fillRect(6, 37, 116, 70);
            writeStringRegular(g, (new StringBuffer()).append(StringTable.panelImage(92)).append(" ").append(level).toString(), 43, 7, 0, 0x14);
            writeStringRegular(g, StringTable.panelImage(93), 43, 21, 0, 0x14);
            drawMeter(g, 73, 14, 8, 6);
            switch (delayTimer) {
                case 1:
                case 2:
                    g.setColor(0x1f5f3f);
                    if (kind == 0) {
                        g.drawLine(18, 16, 35, 16);
                    } else if (kind == 1) {
                        g.drawLine(97, 16, 114, 16);
                    }
                    break;
                case 3:
                    if (kind == 0) {
                        g.drawImage(icons[1 + difficulty], 18, 6, 0x14);
                    } else if (kind == 1) {
                        g.drawImage(icons[3], 97, 6, 0x14);
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    if (kind == 0) {
                        g.drawImage(icons[1 + difficulty], 18, 6, 0x14);
                    } else if (kind == 1) {
                        g.drawImage(icons[3], 97, 6, 0x14);
                    }
                    // keyHoldTimes[0..3] hold cumulative break offsets into the text. Equal
                    // neighbouring offsets mean fewer lines, giving one, two or three lines at y
                    // 50, 70 and 90. The third argument is a length, the difference of two
                    // offsets.
                    if (this.keyHoldTimes[1] <= 1) {
                        // Style 1 is used only on the frame where the text first appears, when
                        // delayTimer is 4.
                        writeStringRegular(g, safeSubstring(texts[textIndex], 0, this.keyHoldTimes[0] - 1), 15, 50, delayTimer == 4 ? 1 : 0, 0x14);
                    } else if (this.keyHoldTimes[2] == this.keyHoldTimes[1]) {
                        if (this.keyHoldTimes[1] - this.keyHoldTimes[0] > 0) {
                            String star = safeSubstring(texts[textIndex], this.keyHoldTimes[0], this.keyHoldTimes[1] - this.keyHoldTimes[0]);
                            // A single-line text at index 0 is drawn lower, at y 80, instead of y
                            // 50.
                            if (textIndex == 0) {
                                writeStringRegular(g, star, 15, 80, delayTimer == 4 ? 1 : 0, 0x14);
                            } else {
                                writeStringRegular(g, star, 15, 50, delayTimer == 4 ? 1 : 0, 0x14);
                            }
                        }
                    } else if (this.keyHoldTimes[3] == this.keyHoldTimes[2]) {
                        if (this.keyHoldTimes[1] - this.keyHoldTimes[0] > 0) {
                            writeStringRegular(g, safeSubstring(texts[textIndex], this.keyHoldTimes[0], this.keyHoldTimes[1] - this.keyHoldTimes[0]), 15, 50, delayTimer == 4 ? 1 : 0, 0x14);
                        }
                        if (this.keyHoldTimes[2] - this.keyHoldTimes[1] > 0) {
                            writeStringRegular(g, safeSubstring(texts[textIndex], this.keyHoldTimes[1], this.keyHoldTimes[2] - this.keyHoldTimes[1]), 15, 70, delayTimer == 4 ? 1 : 0, 0x14);
                        }
                    } else {
                        if (this.keyHoldTimes[1] - this.keyHoldTimes[0] > 0) {
                            writeStringRegular(g, safeSubstring(texts[textIndex], this.keyHoldTimes[0], this.keyHoldTimes[1] - this.keyHoldTimes[0]), 15, 50, delayTimer == 4 ? 1 : 0, 0x14);
                        }
                        if (this.keyHoldTimes[2] - this.keyHoldTimes[1] > 0) {
                            writeStringRegular(g, safeSubstring(texts[textIndex], this.keyHoldTimes[1], this.keyHoldTimes[2] - this.keyHoldTimes[1]), 15, 70, delayTimer == 4 ? 1 : 0, 0x14);
                        }
                        if (this.keyHoldTimes[3] - this.keyHoldTimes[2] > 0) {
                            writeStringRegular(g, safeSubstring(texts[textIndex], this.keyHoldTimes[2], this.keyHoldTimes[3] - this.keyHoldTimes[2]), 15, 90, delayTimer == 4 ? 1 : 0, 0x14);
                        }
                    }
                    break;
            }

            writeStringRegular(g, new StringBuffer().append("* : ").append(StringTable.panelImage(211)).toString(), 4, 120, 0, 0x14);
            writeStringRegular(g, new StringBuffer().append("# : ").append(StringTable.panelImage(215)).toString(), 125, 120, 0, 0x18);
            repaint(0, 0, 128, 128);
        } else {
            drawBackground(g, level, angle);
            drawShip(g);
            // The finished overlay is drawn and flushed once, then the flag is cleared so it is
            // not redrawn next frame.
            if (gameFinished) {
                drawGameFinished(g);
                repaint();
                serviceRepaints();
                gameFinished = false;
            }
            switch (delayTimer) {
                case 0:
                    g.setColor(0x000000);
                    g.fillRect(7, 65, 115, 2);
                    break;
                case 1:
                    g.setColor(0x000000);
                    g.fillRect(7, 49, 115, 34);
                    break;
                case 2:
                    g.setColor(0x000000);
                    g.fillRect(7, 49, 115, 34);
                    g.setColor(0x1f5f3f);
                    switch (kind) {
                        case 0:
                            g.drawLine(17, 66, 37, 66);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            g.drawLine(91, 66, 111, 66);
                            break;
                    }
                    break;
                case 3:
                    g.setColor(0x000000);
                    g.fillRect(7, 49, 115, 34);
                    switch (kind) {
                        case 0:
                            g.drawImage(icons[1 + difficulty], 37, 55, 0x18);
                            break;
                        case 1:
                            g.drawImage(icons[3], 91, 55, 0x14);
                            break;
                        case 2:
                            // 1 + difficulty and 2 - difficulty always add up to 3, so kind 2
                            // shows the icon that kind 0 would not.
                            g.drawImage(icons[2 - difficulty], 91, 55, 0x14);
                            break;
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    g.setColor(0x000000);
                    g.fillRect(7, 49, 115, 34);
                    switch (kind) {
                        case 0:
                            g.drawImage(icons[1 + difficulty], 37, 55, 0x18);
                            drawLetterRow(g, 0, 0);
                            break;
                        case 1:
                            g.drawImage(icons[3], 91, 55, 0x14);
                            drawLetterRow(g, 1, 0);
                            break;
                        case 2:
                            g.drawImage(icons[2 - difficulty], 91, 55, 0x14);
                            drawLetterRow(g, 1, 0);
                            break;
                        case 3:
                            drawLetterRow(g, 1, 1);
                            break;
                    }
                    break;
            }
            // Only the band from y 30 to y 100, which holds the message box, is repainted over the
            // gameplay view.
            repaint(0, 30, 128, 70);
        }

        serviceRepaints();
        // Steps 0 to 4 play once as an opening animation; after that the timer cycles 5, 6, 7, 5,
        // so only the looping cases recur.
        delayTimer = delayTimer < 7 ? delayTimer + 1 : 5;
    }


}
