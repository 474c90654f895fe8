import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is drawn in fixed 128x128 coordinates. paintState and paintMenu each draw one
 * animation step per call and advance frame2 themselves.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * frame2 is the step counter within the current screen. Each branch resets it to 0, or to its
     * loop start, when the screen moves on or repeats.
     */
    public int frame2, state2, state, menuIndex;
    public int scrollX, cooldown, activeCount, score;
    public int difficulty, coins;
    public int lastKey = -1;
    public int[] killCounts = new int[6], hits = new int[6], accuracy = new int[6];
    private int counts[] = new int[6];
    public Graphics bufferGraphics;  // Offscreen buffer
    public Image logoImage;
    public Image[] icons;  // UI sprites
    /**
     * Indexed as difficulty * 28 + offset, so difficulty must be 0 or 1. Offset 0 is the value
     * shown in the menu, and offsets 7 and 8 feed the detail-screen glyphs.
     */
    private byte[] letterBytes = new byte[56];  // Per-difficulty stored values, 28 bytes each
    public Vector lines = null;

    // -- Paint the post-splash sequence and the two selection screens --
    private void paintState(Graphics graphics) {
        Image img;
        switch (state2) {
            case 0: { // State 0: opening animation
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);
            mfor: switch (frame2) {
            case 0:
                graphics.setColor(255, 255, 255);
                graphics.drawLine(65, 1, 65, 126);
                break;
            case 1:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(61, 1, 7, 126);
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                // Anchor 20 is TOP|LEFT, so x and y give the image's top-left corner.
                graphics.drawImage(icons[4], 11, 28, 20);
                graphics.drawImage(icons[5], 78, 28, 20);
                graphics.drawImage(icons[8], 13, 16, 20);
                graphics.drawImage(icons[9], 110, 16, 20);
                // 65280 is 0x00FF00 green, and 2055999 is 0x1F5F3F, the dimmer green used for
                // frame lines.
                graphics.setColor(65280);
                graphics.fillRect(4, 1, 59, 13);
                graphics.fillRect(66, 1, 59, 13);
                graphics.setColor(2055999);
                graphics.drawLine(0, 14, 128, 14);
                graphics.drawLine(0, 26, 128, 26);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(9, 3, 48, 9);
                graphics.fillRect(72, 3, 48, 9);
                drawText(graphics, StringTable.panelImage(19), 11, 5, 0, 20);
                drawText(graphics, StringTable.panelImage(20), 78, 5, 0, 20);
                drawText(graphics, StringTable.panelImage(62), 26, 18, 0, 20);
                switch (frame2) {  // Wing positions per frame
                case 2:
                case 4:
                    graphics.drawImage(icons[6], 13, 16, 20);
                    graphics.drawImage(icons[7], 110, 16, 20);
                    break;
                case 5:
                    graphics.drawImage(icons[6], 10, 16, 20);
                    graphics.drawImage(icons[7], 113, 16, 20);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(4, 1, 59, 13);
                    graphics.fillRect(11, 28, 36, icons[4].getHeight());
                    break;
                case 6:
                    graphics.drawImage(icons[6], 7, 16, 20);
                    graphics.drawImage(icons[7], 116, 16, 20);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(66, 1, 59, 13);
                    graphics.fillRect(78, 28, 36, icons[5].getHeight());
                    break;
                case 7:
                    graphics.drawImage(icons[6], 5, 16, 20);
                    graphics.drawImage(icons[7], 118, 16, 20);
                    break;
                }
                break;
            // Frame 3 is a single white-square flash between the panel frames.
            case 3:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(25, 25, 78, 78);
            }
                // Eight frames, 0 to 7, run once. After frame 7, the sequence moves to state2 1
                // with frame2 back at 0.
                if(frame2 < 7) {
                   frame2++;
                } else {
                    frame2 = 0;
                    state2++;
                }
                break;
            }
            case 1: { // State 1: both difficulties shown, wing animation
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(icons[4], 11, 28, 20);
                graphics.drawImage(icons[5], 78, 28, 20);
                graphics.drawImage(icons[8], 13, 16, 20);
                graphics.drawImage(icons[9], 110, 16, 20);
                graphics.setColor(65280);
                graphics.fillRect(4, 1, 59, 13);
                graphics.fillRect(66, 1, 59, 13);
                graphics.setColor(2055999);
                graphics.drawLine(0, 14, 128, 14);
                graphics.drawLine(0, 26, 128, 26);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(9, 3, 48, 9);
                graphics.fillRect(72, 3, 48, 9);
                drawText(graphics, StringTable.panelImage(19), 11, 5, 0, 20);
                drawText(graphics, StringTable.panelImage(20), 78, 5, 0, 20);
                drawText(graphics, StringTable.panelImage(62), 26, 18, 0, 20);
                switch (frame2) {
                case 0:
                    graphics.drawImage(icons[6], 13, 16, 20);
                    graphics.drawImage(icons[7], 110, 16, 20);
                    break;
                case 1:
                    graphics.drawImage(icons[6], 10, 16, 20);
                    graphics.drawImage(icons[7], 113, 16, 20);
                    break;
                case 2:
                    graphics.drawImage(icons[6], 7, 16, 20);
                    graphics.drawImage(icons[7], 116, 16, 20);
                    break;
                case 3:
                    graphics.drawImage(icons[6], 5, 16, 20);
                    graphics.drawImage(icons[7], 118, 16, 20);
                    break;
                }
                // Loops frames 0 to 3 indefinitely; nothing in this method moves on from state2 1.
                if (frame2 < 3) {
                    frame2++;
                } else {
                    frame2 = 0;
                }
                break;
            }
            case 2: { // State 2: details of the selected difficulty
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(2055999);
                graphics.drawLine(0, 14, 128, 14);
                graphics.drawLine(0, 26, 128, 26);
                if (difficulty == 0) {
                    graphics.setColor(65280);
                    graphics.fillRect(4, 1, 59, 13);
                    graphics.setColor(2055999);
                    graphics.drawRect(66, 1, 59, 13);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(9, 3, 48, 9);
                } else {
                    graphics.setColor(65280);
                    graphics.fillRect(66, 1, 59, 13);
                    graphics.setColor(2055999);
                    graphics.drawRect(4, 1, 59, 13);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(72, 3, 48, 9);
                }
                drawText(graphics, StringTable.panelImage(19), 11, 5, 0, 20);
                drawText(graphics, StringTable.panelImage(20), 78, 5, 0, 20);
                drawText(graphics, StringTable.panelImage(62), 26, 18, 0, 20);
                if (frame2 == 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(7, 77, 40, 77);
                } else {
                    // The clip starts at y 28 while the image is drawn at y 16, so the image's top
                    // 12 rows are hidden. The clip must be reset to the full screen right after,
                    // or every later draw in this frame would be cut to this strip.
                    graphics.setClip(7, 28, icons[4 + difficulty].getWidth(), 89);
                    graphics.drawImage(icons[4 + difficulty], 7, 16, 20);
                    graphics.setClip(0, 0, 128, 128);
                    if (frame2 >= 2) {
                        graphics.drawImage(icons[1 + difficulty], 47, 30, 20);
                        drawText(graphics, StringTable.panelImage(19 + difficulty), 73, 38, 0, 20);
                        if (frame2 >= 3) {
                            // Shows text 77 followed by the 1-based difficulty, for example 2 for
                            // difficulty 1.
                            drawText(graphics, new StringBuffer().append(StringTable.panelImage(77)).append(difficulty + 1).toString(), 88, 56, 0, 20);
                        }
                        if (frame2 >= 4) {
                            drawText(graphics, StringTable.panelImage(65), 50, 66, 0, 20);
                            // These two rows swap with difficulty. Difficulty 0 puts text 63 at y
                            // 72 and text 64 at y 85; difficulty 1 puts 63 at y 85 and 64 at y 72.
                            drawText(graphics, StringTable.panelImage(63), 50, 72 + difficulty * 13, 1, 20);
                            drawText(graphics, StringTable.panelImage(66), 50, 79, 0, 20);
                            drawText(graphics, StringTable.panelImage(64), 50, 85 - difficulty * 13, 1, 20);
                            drawText(graphics, StringTable.panelImage(13), 50, 93, 0, 20);
                            drawGlyph(graphics, 64, 99, 6, letterBytes[difficulty * 28 + 7]);
                            drawText(graphics, StringTable.panelImage(14), 50, 105, 0, 20);
                            drawGlyph(graphics, 64, 111, 6, letterBytes[difficulty * 28 + 8]);
                        }
                    }
                }
                graphics.setColor(2055999);
                graphics.drawLine(0, 14, 128, 14);
                graphics.drawLine(0, 26, 128, 26);
                graphics.drawRect(45, 28, 78, 25);
                graphics.drawRect(86, 54, 37, 9);
                graphics.drawRect(45, 64, 78, 52);
                graphics.drawLine(45, 91, 122, 91);
                // Wing offset is frame2 % 5 * 2. Frames 0 to 4 move the wings out by 0, 2, 4, 6
                // and 8 pixels; for example, frame 3 puts the left one at x 7 and the right one at
                // 116. In the hold loop, frame 5 gives 0 and frame 6 gives 2.
                graphics.drawImage(icons[8], 13 - frame2 % 5 * 2, 16, 20);
                graphics.drawImage(icons[9], 110 + frame2 % 5 * 2, 16, 20);
                graphics.drawImage(icons[6], 13 - frame2 % 5 * 2, 16, 20);
                img = icons[7];
                graphics.drawImage(img, 110 + frame2 % 5 * 2, 16, 20);
                if (frame2 < 6) {
                    frame2++;
                } else {
                    // Counting up to 6 and then falling back to 5 makes frames 5 and 6 alternate
                    // forever. Reveal steps 0 to 4 run only once, and the wings then switch
                    // between two positions.
                    frame2 = 5;
                }
                break;
            }
            case 3: { // State 3: transition animation, then game setup
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);
                switch (frame2) {
                case 0:
                    graphics.setColor(65280);
                    graphics.drawLine(26, 101, 126, 101);
                    break;
                case 2:
                    graphics.setColor(65280);
                    graphics.drawLine(26, 102, 56, 102);
                    break;
                case 3:
                    img = icons[difficulty + 1];
                    graphics.drawImage(img, 2, 48, 20);
                    graphics.setColor(65280);
                    // Lines ending at x 152 run past the 128-pixel screen and are cut by the clip.
                    graphics.drawLine(61, 102, 152, 102);
                    break;
                case 4:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(26, 88, 30, 30);
                    graphics.setColor(65280);
                    graphics.drawLine(61, 102, 152, 102);
                    break;
                case 5:
                case 6:
                    graphics.setColor(65280);
                    graphics.drawLine(2, 61, 128, 61);
                }
                // Frames 0 to 8 animate, and frames 1, 7 and 8 draw only the black background.
                // Frame 8 is drawn, and then the game is set up in the same call.
                if(frame2 < 8) {
                    frame2++;
                } else {
                    // Initialize the game: load sprites and reset game variables
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 128, 128);
                    repaint();
                    // The black buffer is pushed to the screen, and serviceRepaints waits for that
                    // paint to finish. The blank frame is therefore showing before the title
                    // images are released and the player images loaded.
                    serviceRepaints();
                    releaseTitleImages();
                    clearSprites();
                    loadPlayerImages(difficulty);
                    score = 0;
                    coins = 0;
                    counts[0] = 1;
                    counts[1] = 1;
                    counts[5] = 35;
                    // Any difficulty other than 0 takes the second, larger set of starting values.
                    if (difficulty == 0) {
                        counts[2] = 14;
                        counts[3] = 14;
                        counts[4] = 3;
                        cooldown = 20;
                    } else {
                        counts[2] = 16;
                        counts[3] = 16;
                        counts[4] = 5;
                        cooldown = 24;
                    }
                    // Only indices 0 to 4 are cleared, so index 5 of killCounts, accuracy and hits
                    // keeps its value into the new game.
                    for (int i = 0; i < 5; i++) {
                        killCounts[i] = 0;
                        accuracy[i] = 0;
                        hits[i] = 0;
                    }
                    lines = null;
                    frame2 = 0;
                    // Hands control to state 11 with frame2 back at 0, so the next screen starts
                    // its own animation from step 0. Score, coins, counts and cooldown must all be
                    // set before this point.
                    state = 11;
                }
                break;
            }
            }
        // Persistent control hints
        drawText(graphics, new StringBuffer().append("# : ").append(StringTable.panelImage(236)).toString(), 126, 121, 0, 24);
        // The "* :" hint appears only from state2 2 on, while the "# :" hint is drawn on every
        // screen.
        if (state2 > 1) {
            drawText(graphics, new StringBuffer().append("* : ").append(StringTable.panelImage(208)).toString(), 4, 121, 0, 20);
        }
        // serviceRepaints blocks until the requested paint has run, so each call shows exactly one
        // animation step.
        repaint(0, 0, 128, 128);
        serviceRepaints();
    }

    // -- Paint the menu shell and the active submenu page --
    private void paintMenu(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        switch (frame2) {
        case 0:
            graphics.setColor(65280);
            graphics.drawLine(20, 8, 108, 8);
            break;
        case 1:
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            drawText(graphics, StringTable.panelImage(68), 64, 5, 0, 17);
            graphics.setColor(65280);
            graphics.drawLine(28, 26, 100, 26);
            break;
        case 2:
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            graphics.setColor(65280);
            graphics.drawLine(22, 58, 106, 58);
            graphics.drawImage(icons[6], 20, 20, 24);
            graphics.drawImage(icons[7], 108, 20, 20);
            drawText(graphics, StringTable.panelImage(62), 64, 22, 0, 17);
            graphics.setColor(255, 255, 255);
            // The white fill over the title bar gives a one-frame flash before the difficulty
            // panels appear.
            graphics.fillRect(9, 0, 111, 13);
            break;
        case 3:  // Difficulty panels appear
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            graphics.drawRect(4, 34, 120, 53);
            graphics.drawRect(7, 37, 54, 47);
            graphics.drawRect(66, 37, 54, 47);
            graphics.setColor(65280);
            graphics.drawLine(22, 108, 106, 108);
            graphics.drawImage(icons[6], 20, 20, 24);
            graphics.drawImage(icons[7], 108, 20, 20);
            graphics.drawImage(icons[1], 23, 46, 20);
            graphics.drawImage(icons[2], 82, 46, 20);
            // The selected difficulty's label gets style 0 and the other label gets style 1. This
            // relies on difficulty being exactly 0 or 1.
            drawText(graphics, StringTable.panelImage(19), 35, 72, difficulty, 17);
            drawText(graphics, StringTable.panelImage(20), 94, 72, 1 - difficulty, 17);
            drawText(graphics, StringTable.panelImage(68), 64, 5, 0, 17);
            drawText(graphics, StringTable.panelImage(62), 64, 22, 0, 17);
            break;
        case 4:
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            graphics.drawRect(4, 91, 120, 23);
            graphics.drawRect(7, 94, 114, 17);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(4, 34, 120, 53);
            graphics.drawImage(icons[6], 20, 20, 24);
            graphics.drawImage(icons[7], 108, 20, 20);
            drawText(graphics, StringTable.panelImage(68), 64, 5, 0, 17);
            drawText(graphics, StringTable.panelImage(62), 64, 22, 0, 17);
            break;
        case 5:
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            graphics.drawRect(4, 34, 120, 53);
            graphics.drawRect(7, 37, 54, 47);
            graphics.drawRect(66, 37, 54, 47);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(7, 94, 114, 31);
            graphics.drawImage(icons[6], 20, 20, 24);
            graphics.drawImage(icons[7], 108, 20, 20);
            graphics.drawImage(icons[1], 23, 46, 20);
            graphics.drawImage(icons[2], 82, 46, 20);
            drawText(graphics, StringTable.panelImage(19), 35, 72, difficulty, 17);
            drawText(graphics, StringTable.panelImage(20), 94, 72, 1 - difficulty, 17);
            drawText(graphics, StringTable.panelImage(68), 64, 5, 0, 17);
            drawText(graphics, StringTable.panelImage(62), 64, 22, 0, 17);
            break;
        case 6:
            graphics.setColor(65280);
            // The selected panel is highlighted by an x shift of 60: difficulty 0 fills from x 4,
            // difficulty 1 from x 64. The outlines drawn next sit on top of this fill.
            graphics.fillRect(4 + difficulty * 60 + 0, 34, 60, 53);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(7 + difficulty * 60 + 0, 37, 54, 47);
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            graphics.drawRect(4, 34, 120, 53);
            graphics.drawRect(7, 37, 54, 47);
            graphics.drawRect(66, 37, 54, 47);
            graphics.drawRect(4, 91, 120, 23);
            graphics.drawRect(7, 94, 114, 17);
            graphics.setColor(65280);
            graphics.drawLine(16, 108, 112, 108);
            graphics.drawImage(icons[6], 20, 20, 24);
            graphics.drawImage(icons[7], 108, 20, 20);
            graphics.drawImage(icons[1], 23, 46, 20);
            graphics.drawImage(icons[2], 82, 46, 20);
            drawText(graphics, StringTable.panelImage(19), 35, 72, difficulty, 17);
            drawText(graphics, StringTable.panelImage(20), 94, 72, 1 - difficulty, 17);
            drawText(graphics, StringTable.panelImage(68), 64, 5, 0, 17);
            drawText(graphics, StringTable.panelImage(62), 64, 22, 0, 17);
            break;
        case 7:
        case 8:
        case 9:
        case 10:
            graphics.setColor(65280);
            graphics.fillRect(4 + difficulty * 60 + 0, 34, 60, 53);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(7 + difficulty * 60 + 0, 37, 54, 47);
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            graphics.drawRect(4, 34, 120, 53);
            graphics.drawRect(7, 37, 54, 47);
            graphics.drawRect(66, 37, 54, 47);
            graphics.drawRect(4, 91, 120, 23);
            graphics.drawRect(7, 94, 114, 17);
            // Anchor 24 is TOP|RIGHT, so x is the left wing's right edge. The term 2 * (frame2 %
            // 6) gives offsets 2, 4, 6 and 8 for frames 7 to 10, moving both wings outward during
            // each loop.
            graphics.drawImage(icons[6], 20 - 2 * (frame2 % 6), 20, 24);
            graphics.drawImage(icons[7], 108 + 2 * (frame2 % 6), 20, 20);
            graphics.drawImage(icons[1], 23, 46, 20);
            graphics.drawImage(icons[2], 82, 46, 20);
            drawText(graphics, StringTable.panelImage(19), 35, 72, difficulty, 17);
            drawText(graphics, StringTable.panelImage(20), 94, 72, 1 - difficulty, 17);
            drawText(graphics, StringTable.panelImage(68), 64, 5, 0, 17);
            drawText(graphics, StringTable.panelImage(62), 64, 22, 0, 17);
            // A zero first byte for this difficulty shows text 70. Any other value is printed as a
            // signed decimal between texts 92 and 71.
            if (letterBytes[difficulty * 28] == 0) {
                drawText(graphics, StringTable.panelImage(70), 64, 101, 0, 17);
            } else {
                drawText(graphics, new StringBuffer().append(StringTable.panelImage(92)).append(" ").append(letterBytes[difficulty * 28]).append(" ")
                        .append(StringTable.panelImage(71)).toString(), 64, 101, 0, 17);
            }
        }
            // Persistent control hints after painting the submenu page
            drawText(graphics, new StringBuffer().append("* : ").append(StringTable.panelImage(208)).toString(), 4, 121, 0, 20);
            drawText(graphics, new StringBuffer().append("# : ").append(StringTable.panelImage(207)).toString(), 126, 121, 0, 24);
        // Frames 0 to 6 play once as the build-up. After frame 10 the counter falls back to 7, so
        // frames 7 to 10 loop.
        if (frame2 < 10) {
            frame2++;
        } else {
            frame2 = 7;
        }
        repaint();
        serviceRepaints();
    }

}
