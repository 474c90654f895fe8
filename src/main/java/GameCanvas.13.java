import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title, menu, help, level panel and dialog screens on a fixed 128x128 area. state picks the
 * screen, and state2 with frame2 steps through the phases inside it. Most paint methods advance
 * frame2 by one per call, so animation speed follows the call rate.
 */
public final class GameCanvas extends Canvas implements Runnable {

        public Image logoImage;
        /**
         * Shown centred for the first three frames of state2 10, before the loading calls run.
         */
        private Image backBuffer;

        public int animationPhase;

        public int scrollY;

        public int scrollX;

        public int score;

        /**
         * Main screen state.  Selects which screen or phase is shown.
         */
        public int state;

        public int previousState;

        /**
         * State to return to once the dialog screen (state 120) is done.
         */
        public int bonus;

        public int level;

        /**
         * Secondary state, used by the title and menu screens to
         * track their internal phase.
         */
        public int state2;

        /**
         * Frame counter for multi-phase animations.
         */
        public int frame2;

        public int bank;

        public boolean done = false;

        /**
         * Selected menu item index (0-6).
         */
        public int menuIndex;

        public int lastKey = -1;

        public int activeSide;

        public int difficulty;

        public int combo;

        public int activeShots;

        private int[] counts = new int[6];

        private int[] backupValues = new int[6];

        public Image[] frameImages;

        /**
         * Texts shown one after another on the dialog screen.
         */
        public String[] texts;

        /**
         * Index of the dialog text currently shown.
         */
        private int textIndex;

        public String subtitle;

        public String versionName;

        public String appName;

        public boolean gameFinished = false;

        /**
         * When set, the next dialog line is drawn 10 pixels lower.
         */
        public boolean multiline = false;

        public int delayTimer;

        public int auxCounter;

        public int baseScore;

        public int selectedRow;

        public int count;

        public boolean barDirty2 = false;

        /**
         * Start and end character indices of up to three lines of
         * the current dialog text.
         */
        public int[] keyHoldTimes = new int[5];

        /**
         * Break positions within the wrapped instruction text.
         */
        public int[] levelList;

        /**
         * Break positions for string 112, held as Integer objects and filled by collectBreaks.
         * While this is null, the next panel frame rebuilds it and levelList.
         */
        public Vector lines = null;

        /**
         * Draws texts[textIndex] in up to three rows cut at keyHoldTimes[0..3]. The row count
         * decides the first y: three rows start at 54, two at 58, one at 64. With level 1 and
         * pageSize 0, x is 54 - 30 - 10 + 0 = 14. Each pageSize step moves it 15 right, and each
         * level 30 left.
         */
        private void drawLetterRow(Graphics g, int level, int pageSize) {
                String s = texts[textIndex];
                int letterX = 54 - level * 30 - 10 + (15 * pageSize);
                int letterY = 0;
                int index = 0;

                // An end of 1 or less means no row was found past the start. Then only the prefix
                // before keyHoldTimes[0] - 1 is drawn, which is empty when the start is 1.
                if (keyHoldTimes[1] > 1) {
                        if (keyHoldTimes[2] != keyHoldTimes[1]) {
                                if (keyHoldTimes[3] != keyHoldTimes[2]) {
                                        // Three rows land at 54, 63 and 72 without multiline. Each
                                        // pending multiline adds 10 to the rows below it and is
                                        // cleared once used, so it shifts only one step.
                                        letterY = 54;
                                        if (keyHoldTimes[1] - keyHoldTimes[0] > 0) {
                                                drawText(g, safeSubstring(s, keyHoldTimes[0],
                                                                keyHoldTimes[1] - keyHoldTimes[0]), letterX, letterY,
                                                        0, 20);
                                                if (multiline) {
                                                        index = 10;
                                                        multiline = false;
                                                } else {
                                                        index = 0;
                                                }

                                                letterY = index + 0 + 62 + 1;
                                        }

                                        // An empty first row leaves this row at 54.
                                        if (keyHoldTimes[2] - keyHoldTimes[1] > 0) {
                                                drawText(g, safeSubstring(s, keyHoldTimes[1],
                                                                keyHoldTimes[2] - keyHoldTimes[1]), letterX, letterY,
                                                        0, 20);
                                                if (multiline) {
                                                        index += 10;
                                                        multiline = false;
                                                }

                                                letterY = index + 0 + 71 + 1;
                                        }

                                        if (keyHoldTimes[3] - keyHoldTimes[2] > 0) {
                                                drawText(g, safeSubstring(s, keyHoldTimes[2],
                                                                keyHoldTimes[3] - keyHoldTimes[2]), letterX, letterY,
                                                        0, 20);
                                        }
                                } else {
                                        // Two rows, at 58 and 68. An empty first row leaves the
                                        // second at 58.
                                        letterY = 58;
                                        if (keyHoldTimes[1] - keyHoldTimes[0] > 0) {
                                                drawText(g, safeSubstring(s, keyHoldTimes[0],
                                                                keyHoldTimes[1] - keyHoldTimes[0]), letterX, letterY,
                                                        0, 20);
                                                letterY += 10;
                                        }

                                        if (keyHoldTimes[2] - keyHoldTimes[1] > 0) {
                                                drawText(g, safeSubstring(s, keyHoldTimes[1],
                                                                keyHoldTimes[2] - keyHoldTimes[1]), letterX, letterY, 0,
                                                        20);
                                        }
                                }
                        } else if (keyHoldTimes[1] - keyHoldTimes[0] > 0) {
                                // Equal first and second ends mean a single row, drawn at 64.
                                drawText(g, safeSubstring(s, keyHoldTimes[0], keyHoldTimes[1] - keyHoldTimes[0]), letterX,
                                        64, 0, 20);
                        }
                } else {
                        letterY = 64;
                        drawText(g, safeSubstring(s, 0, keyHoldTimes[0] - 1), letterX, letterY, 0, 20);
                }
        }

        /**
         * Leaves the dialog screen for the state saved in bonus. 11 reopens that state at frame2
         * 7. 20 and 25 go to state 80 with state2 0. 30 and 35 go to state 15 with delayTimer 0
         * and combo 6. Any other value leaves state unchanged, and gameFinished is cleared in
         * every case.
         */
        private void updateBonusState() {
                switch (bonus) {
                        default:
                                break;

                        case 11: // '\013'
                                frame2 = 7;
                                state = bonus;
                                break;

                        case 20: // '\024'
                        case 25: // '\031'
                                state2 = 0;
                                state = 80;
                                break;

                        case 30: // '\036'
                        case 35: // '#'
                                delayTimer = 0;
                                combo = 6;
                                state = 15;
                                break;
                }

                gameFinished = false;
        }

        /**
         * Opens the dialog screen (state 120) on text wordBreak. bonus must be set before
         * computeLineBreaks, because the row width is picked from bonus. textIndex must be set
         * first too, because that method reads texts[textIndex]. Rows start at index 1, so the
         * first character of the text is not part of any row.
         */
        private void setPageIndex(int wordBreak) {
                delayTimer = 0;
                bonus = state;
                textIndex = wordBreak;
                computeLineBreaks(1);
                state = 120;
        }

        /**
         * Finds where to cut a row that ends at i. It returns 0, meaning keep the cut as is, when
         * texts[textIndex] has no character at i + 1, when i or i + 1 is already a space, when i +
         * 1 is '$', or when i and i + 1 are "..". Otherwise it returns the index of the nearest
         * space left of i.
         */
        private int findWordBreak(String s, int i) {
                if (i + 2 > texts[textIndex].length()) {
                        return 0;
                }

                if (s.substring(i, i + 1).equals(" ") || s.substring(i + 1, i + 2).equals(" ") || s.substring(i + 1, i + 2).equals("$")) {
                        return 0;
                }

                if (s.substring(i, i + 1).equals(".") && s.substring(i + 1, i + 2).equals(".")) {
                        return 0;
                }

                // The scan needs a space somewhere before i. With none it reaches index -1, and
                // substring throws StringIndexOutOfBoundsException. A space at index 0 returns 0
                // and so counts as no break.
                do {
                        i--;
                } while (s.substring(i, i + 1).equals(" ") == false);

                return i;
        }

        /**
         * Splits texts[textIndex] into three rows starting at count. The start goes in
         * keyHoldTimes[0] and the row ends in keyHoldTimes[1..3]. A row grows until it is
         * maxColumns long or the text ends, and a full row is pulled back to just after a space
         * when findWordBreak finds one. The parameter shadows the field count. Example: "HELLO
         * WORLD AGAIN" from 1 with 13 columns fills the first row to 14. It is cut back to 12,
         * just after the space at 11, and the second row runs to the end at 17. That gives {1, 12,
         * 17, 17}, which draws as two rows.
         */
        private void computeLineBreaks(int count) {
                // Rows are 16 characters wide when returning to state 11, and 13 otherwise.
                int maxColumns = bonus != 11 ? 13 : 16;

                keyHoldTimes[0] = count;
                keyHoldTimes[1] = count;

                for (int i = 0; i <= 2; i++) {
                        // Each row starts where the previous one ended. Once the text is used up,
                        // the remaining ends equal the last one.
                        keyHoldTimes[i + 1] = keyHoldTimes[i];

                        do {
                                if (keyHoldTimes[i + 1] - keyHoldTimes[i + 0] < maxColumns && keyHoldTimes[i + 1] < texts[textIndex].length()) {

                                        // A character with bit 0x80 set is taken together with the
                                        // one after it, so an end may pass the text length;
                                        // safeSubstring clips that. The -1 from charAtOrMinusOne
                                        // would also pass this test, which is why the length check
                                        // comes first.
                                        if ((128 & charAtOrMinusOne(texts[textIndex], keyHoldTimes[i + 1])) > 0) {
                                                keyHoldTimes[i + 1] += 2;

                                                if (keyHoldTimes[i + 1] - keyHoldTimes[i] >= maxColumns) {
                                                        if (findWordBreak(texts[textIndex], keyHoldTimes[i + 1] - 1) <= 0) {
                                                                break;
                                                        }

                                                        // The cut goes after the space, so the next row
                                                        // starts on the following word.
                                                        keyHoldTimes[i + 1] = findWordBreak(texts[textIndex], keyHoldTimes[i + 1] - 1) + 1;
                                                        break;
                                                }

                                                if (keyHoldTimes[i + 1] - keyHoldTimes[i] > maxColumns) {
                                                        keyHoldTimes[i + 1] = keyHoldTimes[i + 1] - 2;
                                                        break;
                                                }
                                        } else {
                                                keyHoldTimes[i + 1]++;
                                                if (keyHoldTimes[i + 1] - keyHoldTimes[i + 0] >= maxColumns) {
                                                        if (findWordBreak(texts[textIndex], keyHoldTimes[i + 1] - 1) <= 0) {
                                                                break;
                                                        }

                                                        keyHoldTimes[i + 1] = findWordBreak(texts[textIndex], keyHoldTimes[i + 1] - 1) + 1;
                                                        break;
                                                }

                                                if (keyHoldTimes[i + 1] - keyHoldTimes[i + 0] >= maxColumns) {
                                                        keyHoldTimes[i + 1] = keyHoldTimes[i + 1] - 1;
                                                        break;
                                                }
                                        }
                                        continue;
                                }
                                break;
                        } while (true);
                }
        }

        /**
         * Returns -1 instead of throwing past the end, but a negative index still throws. -1 has
         * bit 0x80 set, so callers must check the range before masking.
         */
        private static int charAtOrMinusOne(String s, int index) {
                return index >= s.length() ? -1 : s.charAt(index);
        }

        /**
         * A substring that clips. A start past the end gives "", and a span reaching the end gives
         * the tail, so "ABCDE" from 3 with count 5 gives "DE". count must not be negative while
         * from + count is below the length, or substring throws.
         */
        private static String safeSubstring(String s, int from, int count) {
                if (from > s.length()) {
                        return "";
                }

                if (from + count >= s.length()) {
                        return s.substring(from);
                }

                return s.substring(from, from + count);
        }

        /**
         * Title, menu and menu-selection animation, chosen by state2, one frame per call.
         */
        private void paintScreen(Graphics g) {
                int index;
                switch (state2) {
                        default:
                                break;

                        case 2: // '\002'
                                g.setColor(0x000000);
                                g.fillRect(0, 0, 128, 128);

                                switch (frame2) {
                                        case 0: // '\0'
                                                g.drawImage(frameImages[0], 64, -2,
                                                        Graphics.TOP | Graphics.HCENTER);
                                                // Eight rows 11 pixels apart. Frames sit at y 33 +
                                                // 11*index and labels are centred at 35 + 11*index,
                                                // so row 7 is at 110. Row 3 uses style 1 while done
                                                // is false.
                                                for (index = 0; index < 8; index++) {
                                                        drawFrame(g, 11,
                                                                47 + (11 * index) - 14, 106, 10);
                                                        drawText(g, StringTable.getString(index),
                                                                64, 49 + (11 * index) - 14 + 1 + 1,
                                                                index == 3 && !done ? 1 : 0, Graphics.VCENTER | Graphics.HCENTER);
                                                }

                                                g.setColor(0xffffff);
                                                // The highlight box is at y 32 + 11*menuIndex and 12
                                                // high, around the 10-high frame of that row.
                                                // menuIndex 2 gives y 54.
                                                g.fillRect(10, 46 + (11 * menuIndex) - 14,
                                                        108, 12);
                                                g.setColor(0xff00);
                                                g.drawRect(10, 46 + (11 * menuIndex) - 14,
                                                        108, 12);
                                                // Choosing the first item resets count to 5 and
                                                // drops levelList.
                                                if (menuIndex == 0) {
                                                        count = 5;
                                                        levelList = null;
                                                }
                                                break;

                                        default:
                                                break;

                                        case 2: // '\002'
                                                g.setColor(0xffffff);
                                                g.drawLine(39, 26, 89, 26);
                                                break;

                                        case 4: // '\004'
                                                drawText(g, StringTable.getString(menuIndex),
                                                        64, 64,
                                                        0, Graphics.TOP | Graphics.HCENTER);
                                                break;

                                        case 1: // '\001'
                                                g.drawImage(frameImages[0], 64, -2,
                                                        Graphics.TOP | Graphics.HCENTER);
                                                g.setColor(0xffffff);
                                                g.fillRect(10, 46 + (10 * menuIndex) + 3,
                                                        108, 3);
                                                break;
                                }

                                // Frames 0 to 5 play once, then the chosen item runs. menuIndex 7
                                // has no case, so state2 0 restarts the title sequence from frame
                                // 0.
                                if (frame2 < 5) {
                                        frame2++;
                                } else {
                                        state2 = 0;
                                        frame2 = 0;
                                        difficulty = 0;
                                        switch (menuIndex) {
                                                case 0: // '\0'
                                                        level = 1;
                                                        frame2 = -8;
                                                        bank = 0;
                                                        state = 175;
                                                        break;

                                                case 2: // '\002'
                                                        frame2 = 6;
                                                        state = 19;
                                                        break;

                                                case 3: // '\003'
                                                        level = 1;
                                                        previousState = 40;
                                                        state = 17;
                                                        break;

                                                case 1: // '\001'
                                                        previousState = 30;
                                                        state = 18;
                                                        break;

                                                case 4: // '\004'
                                                        selectedRow = -1;
                                                        // This is saved before state changes, so
                                                        // previousState holds the menu's own state.
                                                        previousState = state;
                                                        frame2 = 0;
                                                        state = 100;
                                                        break;

                                                case 5: // '\005'
                                                        state2 = 0;
                                                        state = 110;
                                                        break;

                                                case 6: // '\006'
                                                        // Opens the help page while state stays as it is.
                                                        state2 = 4;
                                                        break;
                                        }
                                }
                                break;

                        case 3: // '\003'
                        case 1: // '\001'
                                g.setColor(0x000000);
                                g.fillRect(0, 0, 128, 128);
                                // Anchor 20 is TOP|LEFT.
                                drawText(g, (new StringBuffer()).append("* : ").append(StringTable.getString(208)).toString()
                                        , 10, 122, 0, 20);

                                g.drawImage(frameImages[0], 64, -2,
                                        Graphics.TOP | Graphics.HCENTER);
                                for (index = 0; index < 8; index++) {
                                        drawFrame(g, 11,
                                                47 + (11 * index) - 14, 106, 10);
                                        drawText(g, StringTable.getString(index),
                                                64, 49 + (11 * index) - 14 + 1 + 1,
                                                index == 3 && !done ? 1 : 0, Graphics.VCENTER | Graphics.HCENTER);
                                }

                                // state2 3 shows message 45 over the menu instead of the
                                // highlight.
                                if (state2 == 3) {
                                        g.setColor(0xff00);
                                        g.drawRect(38, 180, 99, 15);
                                        drawMessage(g, StringTable.getString(45), 0);
                                } else {
                                        g.setColor(0xff00);
                                        g.drawRect(10, 46 + (11 * menuIndex) - 14,
                                                108, 12);
                                }
                                break;

                        case 0: // '\0'
                                g.setColor(0x000000);
                                g.fillRect(0, 0, 128, 128);

                                // Frames 0 to 18 show the centred logo with the version at the top
                                // right (anchor 24 is TOP|RIGHT). Frames 19 to 29 move the logo up
                                // with line and bar effects and show the menu on 27 and 29. Frames
                                // 19, 20 and 22 repeat the centred logo.
                                if (frame2 < 19) {
                                        g.drawImage(frameImages[0], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                                        drawText(g, (new StringBuffer()).append("VER ").append(versionName).toString()
                                                , 125, 20, 0, 24);
                                        frame2++;
                                } else {
                                        g.setColor(0xffffff);
                                        switch (frame2) {
                                                default:
                                                        g.drawImage(frameImages[0], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                                                        break;

                                                case 27: // '\033'
                                                case 29: // '\035'
                                                        g.drawImage(frameImages[0], 64, -2,
                                                                Graphics.TOP | Graphics.HCENTER);
                                                        for (index = 0; index < 8; index++) {
                                                                drawFrame(g, 11,
                                                                        47 + (11 * index) - 14, 106, 10);
                                                                drawText(g, StringTable.getString(index),
                                                                        64, 49 + (11 * index) - 14 + 1 + 1,
                                                                        index == 3 && !done ? 1 : 0, Graphics.VCENTER | Graphics.HCENTER);
                                                        }

                                                        g.setColor(0xff00);
                                                        g.drawRect(10, 46 + (11 * menuIndex) - 14,
                                                                108, 12);
                                                        break;

                                                case 24: // '\030'
                                                        g.drawImage(frameImages[0], 64, -2, Graphics.TOP | Graphics.HCENTER);
                                                        break;

                                                case 21: // '\025'
                                                        g.drawLine(39, 64, 89, 64);
                                                        break;

                                                case 23: // '\027'
                                                        g.drawLine(39, 26, 89, 26);
                                                        break;

                                                case 25: // '\031'
                                                        g.drawLine(64, 0, 64, 128);
                                                        g.drawImage(frameImages[0], 64, -2, Graphics.TOP | Graphics.HCENTER);
                                                        break;

                                                case 26: // '\032'
                                                        g.fillRect(61, 0, 6, 128);
                                                        g.drawImage(frameImages[0], 64, -2, Graphics.TOP | Graphics.HCENTER);
                                                        break;

                                                case 28: // '\034'
                                                        g.fillRect(26, 1, 76, 126);
                                                        g.drawImage(frameImages[0], 64, -2, Graphics.TOP | Graphics.HCENTER);
                                                        break;
                                        }
                                        if (frame2 < 29) {
                                                frame2++;
                                        } else {
                                                // After frame 29 the menu (state2 1) takes over.
                                                state2 = 1;
                                        }
                                }
                                break;

                        case 10: // '\n'
                                g.setColor(0x000000);
                                g.fillRect(0, 0, 128, 128);

                                // Three frames show backBuffer. The fourth sets barDirty2, runs
                                // the load calls once in this order and returns to state2 0.
                                if (frame2 < 3) {
                                        frame2++;
                                        g.drawImage(backBuffer, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                                } else {
                                        barDirty2 = true;
                                        drawHud();
                                        startSaveData(lastKey);
                                        loadLevelData();
                                        drawMenu();

                                        state2 = 0;
                                        frame2 = 0;
                                }
                                break;

                        case 4: // '\004'
                                paintHelp(g);
                                break;
                }

                // serviceRepaints blocks until the queued repaint has been painted.
                repaint();
                serviceRepaints();
        }

        /**
         * Help page in rows 9 pixels apart from y 1, centred on x 64 (anchor 17 is TOP|HCENTER).
         */
        private void paintHelp(Graphics g) {
                drawText(g, appName, 64, 1, 0, 17);
                drawText(g, StringTable.getString(156), 64, 10, 0, 17);

                drawText(g, subtitle, 64, 19, 0, 17);

                drawText(g, (new StringBuffer()).append(StringTable.getString(158)).append(" ").append(versionName).toString()
                        , 64, 28, 0, 17);
                drawText(g, StringTable.getString(159), 64, 37, 0, 17);
                drawText(g, StringTable.getString(160), 64, 46, 0, 17);

                drawText(g, StringTable.getString(161), 64, 55, 0, 17);

                for (int i = 0; i < 4; i++) {
                        // Rows go to y 61 + 9*line. With lastKey below 1 the four strings sit at
                        // 70, 79, 88 and 97. Otherwise the first three move up to 61, 70 and 79,
                        // and 88 stays empty.
                        int line = i >= 3 || lastKey < 1 ? i + 1 : i;
                        drawText(g, StringTable.getString(162 + i), 64, 55 + 4 + (line * 9) + 2, 0, 17);
                }

                drawText(g, subtitle, 64, 105, 0, 17);

                drawText(g, StringTable.getString(235), 64, 113, 0, 17);

                drawText(g, (new StringBuffer()).append("# : ").append(StringTable.getString(207)).toString(), 126
                        , 121, 0, 24);
        }

        /**
         * A solid green bar with a dark line on every second row, height / 2 lines in all. Height
         * 80 gives lines from y to y + 78, and an odd height leaves its last row plain green.
         */
        private static void drawHorizontalBar(Graphics g, int x, int y, int width, int height) {
                g.setColor(0xff00);
                g.fillRect(x, y, width, height);
                g.setColor(0x1f5f3f);

                for (int i = 0; i < height / 2; i++) {
                        g.drawLine(x, y + i * 2, width, y + i * 2);
                }
        }

        /**
         * Level intro panel, one frame per call. previousState 40 marks the instructions panel
         * from menu item 3: the meter and panel move up 8 and the panel grows from 80 to 90 high.
         * frame2 climbs from 0 to 6, and at 6 the screen changes. Frames 8 and 9 show the full
         * panel and are not advanced here.
         */
        private void paintPanel(Graphics g) {
                // Frame 6 is drawn over the previous frame without clearing.
                if (frame2 != 6) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 128);
                }

                switch (frame2) {
                        default:
                                break;

                        case 1: // '\001'
                                g.setColor(0xff00);
                                g.drawLine(43, 14, 86, 14);
                                break;

                        case 2: // '\002'
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 0);
                                break;

                        case 3: // '\003'
                                g.setColor(0xff00);
                                g.drawLine(1, 75, 126, 75);
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 2);
                                break;

                        case 4: // '\004'
                                drawHorizontalBar(g, 1, 32, 126, 80);
                                g.setColor(0);
                                g.fillRect(6, 37, 116, 70);
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 4);
                                break;

                        case 5: // '\005'
                                g.setColor(0xffffff);
                                g.fillRect(1, 32, 126, 80);
                                g.setColor(0);
                                g.fillRect(6, 37, 116, 70);
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 6);
                                break;

                        case 6: // '\006'
                        case 7: // '\007'
                                drawHorizontalBar(g, 1, 32, 126, 80);
                                g.setColor(0);
                                g.fillRect(6, 37, 116, 70);
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 8);
                                break;

                        case 8: // '\b'
                        case 9: // '\t'
                                drawHorizontalBar(g, 1, 32 - ((previousState != 40 ? 0 : 8)), 126, previousState != 40 ? 80 : 90);
                                g.setColor(0);
                                g.fillRect(6, 37 - ((previousState != 40 ? 0 : 8)), 116, previousState != 40 ? 70 : 82);
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 8);

                                if (previousState == 40) {
                                        // Break positions are found on the wrapped copy s but used
                                        // below to cut the raw string 112.
                                        String s = wrapText(StringTable.getString(112), 8, 128);

                                        if (lines == null) {
                                                lines = new Vector();
                                                collectBreaks(s, lines, 34, 10, 100);
                                                Enumeration enum1 = lines.elements();
                                                levelList = new int[lines.size()];
                                                for (int i = 0; i < levelList.length; i++) {
                                                        levelList[i] = ((Integer) enum1.nextElement()).intValue();
                                                }

                                                // state2 is the page shown. It restarts at 0
                                                // whenever the breaks are rebuilt.
                                                state2 = 0;
                                        }

                                        if (lines.size() > 1) {
                                                // A page past the last break draws no text.
                                                if (state2 <= lines.size() - 1) {
                                                        if (state2 < levelList.length - 1) {
                                                                drawText(g, StringTable.getString(112).substring(levelList[state2], levelList[state2 + 1]), 7, 32, 0, 20);
                                                        } else {
                                                                drawText(g, StringTable.getString(112).substring(levelList[state2]), 7, 32, 0, 20);
                                                        }
                                                }
                                        } else {
                                                drawText(g, StringTable.getString(112), 7, 32, 0, 20);
                                        }
                                } else {
                                        // Each level has two strings from 102, so level 1 uses 102
                                        // and 103 and level 3 uses 106 and 107. Frame 8 shows the
                                        // first with label 78, and frame 9 the second with label
                                        // 79.
                                        String s = StringTable.getString(102 + ((level - 1) * 2));
                                        String s1 = StringTable.getString(102 + ((level - 1) * 2 + 1));

                                        if (frame2 == 8) {
                                                drawText(g, StringTable.getString(78), 9, 40, 1, 20);
                                                drawText(g, s, 9, 50, 0, 20);
                                        } else {
                                                drawText(g, StringTable.getString(79), 9, 40, 1, 20);
                                                drawText(g, s1, 9, 50, 0, 20);
                                        }
                                }

                                drawText(g, (new StringBuffer()).append("* : ").append(StringTable.getString(211)).toString(), 4, 120, 0, 20);

                                if (previousState == 40) {
                                        drawText(g, (new StringBuffer()).append("# : ").append(StringTable.getString(207)).toString(), 124, 120, 0, 24);
                                }
                                break;
                }

                if (frame2 >= 2) {
                        if (previousState == 40) {
                                drawText(g, StringTable.getString(94), 43, 11, 0, 20);
                        } else {
                                drawText(g, (new StringBuffer()).append(StringTable.getString(92)).append(" ").append(level).toString(), 43, 7, 0, 20);

                                drawText(g, StringTable.getString(93), 43, 21, 0, 20);
                        }
                }

                // At frame 6 the instructions panel goes through updateBonusState to state 11 at
                // frame2 7, so a further call here draws frame 7 and steps to 8. A level panel
                // instead loads its texts and opens the dialog on text 0.
                if (frame2 < 8) {
                        if (frame2 != 6) {
                                frame2++;
                        } else if (previousState == 40) {
                                bonus = 11;
                                updateBonusState();
                        } else {
                                loadTextArray(level, 0);
                                setPageIndex(0);
                        }
                }

                repaint(0, 0, 128, 128);
                serviceRepaints();
        }

        /**
         * Fills texts with the dialog strings for levels 1 to 5, and mode picks the set. The
         * strings form one block: level 1 uses 120-122, 123-124 and 125-126, and level 5 uses
         * 151-154 and 155. Other levels, and mode 2 at level 5, leave texts unchanged.
         */
        private void loadTextArray(int level, int mode) {
                // Mode 2 first copies the six counts into backupValues. The loops below reuse mode
                // as their index, so mode is read here and in the switch before any loop runs.
                if (mode == 2) {
                        System.arraycopy(counts, 0, backupValues, 0, 6);
                }
                switch (level) {
                        default:
                                break;

                        case 5: // '\005'
                                switch (mode) {
                                        case 0: // '\0'
                                                texts = new String[4];
                                                for (mode = 0; mode < 4; mode++) {
                                                        texts[mode] = StringTable.getString(151 + mode);
                                                }

                                                break;

                                        case 1: // '\001'
                                                texts = new String[1];
                                                texts[0] = StringTable.getString(155);
                                                break;
                                }
                                break;

                        case 4: // '\004'
                                switch (mode) {
                                        case 0: // '\0'
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(143 + mode);
                                                }

                                                break;

                                        case 1: // '\001'
                                                texts = new String[2];
                                                for (mode = 0; mode < 2; mode++) {
                                                        texts[mode] = StringTable.getString(146 + mode);
                                                }

                                                break;

                                        case 2: // '\002'
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(148 + mode);
                                                }

                                                break;
                                }
                                break;

                        case 3: // '\003'
                                switch (mode) {
                                        case 0: // '\0'
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(135 + mode);
                                                }

                                                break;

                                        case 1: // '\001'
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(138 + mode);
                                                }

                                                break;

                                        case 2: // '\002'
                                                texts = new String[2];
                                                for (mode = 0; mode < 2; mode++) {
                                                        texts[mode] = StringTable.getString(141 + mode);
                                                }

                                                break;
                                }
                                break;

                        case 2: // '\002'
                                switch (mode) {
                                        case 0: // '\0'
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(127 + mode);
                                                }

                                                break;

                                        case 1: // '\001'
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(130 + mode);
                                                }

                                                break;

                                        case 2: // '\002'
                                                texts = new String[2];
                                                for (mode = 0; mode < 2; mode++) {
                                                        texts[mode] = StringTable.getString(133 + mode);
                                                }

                                                break;
                                }
                                break;

                        case 1: // '\001'
                                switch (mode) {
                                        case 0: // '\0'
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(120 + mode);
                                                }

                                                break;

                                        case 1: // '\001'
                                                texts = new String[2];
                                                for (mode = 0; mode < 2; mode++) {
                                                        texts[mode] = StringTable.getString(123 + mode);
                                                }

                                                break;

                                        case 2: // '\002'
                                                texts = new String[2];
                                                for (mode = 0; mode < 2; mode++) {
                                                        texts[mode] = StringTable.getString(125 + mode);
                                                }

                                                break;
                                }
                                break;
                }
        }

        /**
         * Draws an outline only. drawRect covers width + 1 pixels, so x 11 and width 106 span 11
         * to 117.
         */
        private static void drawFrame(Graphics g, int x, int y, int width, int height) {
                g.setColor(0x1f5f3f);
                g.drawRect(x, y, width, height);
        }

}
