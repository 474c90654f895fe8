import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /** Drawing the back buffer
     */
    public Graphics bufferGraphics;
    /** Back buffer
     */
    private Image backBuffer;
    public int phase;
    public int ballY;
    public int angle;
    public int scrollY;
    public int scrollX;
    /** Player
     */
    public Player player;

    /**
     * Entries 0 to 3 form the tank group. checkCollision searches entries up to 6.
     */
    public Actor[] enemies2 = new Actor[8];

    /**
     * Every entry must exist before drawing, because drawBackground uses all 20 without a null
     * check.
     */
    public EffectSprite[] clouds = new EffectSprite[20];
    /** Scores
     */
    public int score;
    /** Game state
     */
    public int state;
    /** Old state
     */
    public int previousState;
    /** Level
     */
    public int level;

    public int frame2;
    /** Pause flag
     */
    public boolean paused;

    public int state2;

    public int menuIndex;

    public int activeSide;

    public int difficulty;

    public int cooldown;
    /** Number of hits
     */
    public int[] hits = new int[6];

    public int activeCount;

    public int combo;
    /** The number of currently active weapon shots
     */
    public int activeShots;

    /**
     * counts[0] is the limit on activeShots, and counts[5] is the bonus count used in
     * drawExplosion.
     */
    private int[] counts = new int[6];

    private int[] bonusScores = new int[3];
    /** Projected screen point
     */
    private int[] center = new int[2]; // {x, y}

    /** Bonus flag
     */
    public boolean bonusEnabled;
    public Image[] backgroundImages;
    public Image[] stageImages;
    public Image[] allyImages;
    /** Score thresholds of the ranks
     */
    private int[] itemValues = new int[14];
    public boolean barDirty = false;
    /** Rank reached */
    public int selectedRow;
    public String cursorText;
    /** Integer sin table
     */
    public int[] levelData = new int[180];
    public int energyUsed;
    /** Vertical aim offset
     */
    public int aimOffset;
    public int bonusLevel;
    /**
     * Works out the rank reached by the score
     */
    private void drawScrolling() {
        // itemValues holds two sets of seven thresholds, and the second set (index 7 to 13) is
        // used when the previous state was 40.
        int offset = (previousState == 40) ? 7 : 0;
        menuIndex = 0;
        frame2 = 0;
        recordLevelResult();
        // calculate ranking
        state2 = 0;
        for (int i = 0; i < 7; i++) {
            // The first threshold at or below the score wins. The thresholds must therefore run
            // from highest to lowest for index 0 to be the best rank.
            if (itemValues[offset + i] <= score) { // Reach points
                cursorText = ".";
                selectedRow = i;
                state = (previousState == 40) ? 135 : 130;
                return;
            }
        }
        // No threshold was reached. The rank is -1, but the next state is still the same 130 or
        // 135 as on a hit.
        selectedRow = -1;
        frame2 = 11;
        state = (previousState == 40) ? 135 : 130;

    }

    /**
     * State conversion caused by loosening the key
     * @param keyCode int
     */
    public final void keyReleased(int keyCode) {
        // While barDirty is set, key releases are ignored.
        if (barDirty) {
            return;
        }
        switch (state) {
            case 15:
            case 20:
            case 25:
            case 30:
            case 35:
            case 40:
                // Releasing a key in any of these states sets phase 9.
                phase = 9;
                break;
        }
    }

    /**
     * Find sin value
     * @param a Angle Range: -360 - 360
     * @return int Integer
     */
    private int sin(int a) {
        // Folds a negative angle with sin(-a) = -sin(a), then uses sin(a) = -sin(a - 180) so the
        // 180-entry table is enough. 360 is subtracted only once, so an angle of 720 or more in
        // size would read past the table. Example: sin(-200) reads levelData[20].
        if (a < 0) {
            a = -a;
            if (a >= 360) {
                a -= 360;
            }

            if (a >= 180) {
                return (levelData[a - 180]);
            } else {
                return (-levelData[a]);
            }
        } else {
            if (a >= 360) {
                a -= 360;
            }
            if (a >= 180) {
                return (-levelData[a - 180]);
            } else {
                return (levelData[a]);
            }
        }
    }

    /**
     * Find the cos value
     * @param a Angle Range: -360 - 360
     * @return int Integer
     */
    private int cos(int a) {
        // Cosine is even, so the sign is dropped first. Then cos(a) is read as sin(a + 90) with
        // the same half-turn fold as sin. Example: cos(270) becomes 360, which wraps to index 0.
        if (a < 0) {
            a = -a;
        }
        a = a + 90;
        if (a >= 360) {
            a -= 360;
        }
        if (a >= 180) {
            return (-levelData[a - 180]);
        } else {
            return (levelData[a]);
        }
    }

    /**
     * Draw ground
     * @param g Graphics
     * @param partialHeight int
     * @param a int
     */
    private void drawGround(Graphics g, int partialHeight, int a) {
        // Both ends are at the same height, so only the filled rectangles of drawHill are drawn.
        drawHill(g, 0, 64 + partialHeight, 128, 64 + partialHeight, 30, 100, a);
    }

    /**
     * Draw a slope
     * @param g Graphics
     * @param x1 int
     * @param y1 int
     * @param x2 int
     * @param y2 int
     * @param topPartialHeight int
     * @param partialHigh int
     * @param angle int
     */
    private static void drawHill(Graphics g, int x1, int y1, int x2, int y2,
                                 int topPartialHeight, int partialHigh, int angle) {
        int x1_, x2_, y1_, y2_, height_, width_;
        int line;
        int x;
        int levelUp;

        if (x2 > x1) {
            x2_ = x2;
            x1_ = x1;
        } else {
            x2_ = x1;
            x1_ = x2;
        }
        width_ = x2_ - x1_;
        if (y2 > y1) {
            y1_ = y1;
            y2_ = y2;
        } else {
            y1_ = y2;
            y2_ = y1;
        }
        height_ = y2_ - y1_;

        // levelUp is 1 unless the angle lies from 90 to 270 in either direction, the range where
        // the view is turned over.
        if (angle >= 0) {
            levelUp = !( (angle >= 90) && (angle <= 270)) ? 1 : 0;
        } else {
            levelUp = !( (angle <= -90) && (angle >= -270)) ? 1 : 0;
        }
        if (levelUp != 0) {
            if (y1 < y2) {
                // With equal y values, height_ is 0, so the slope loops run no times and never
                // divide by zero.
                for (int i = 0; i < height_; i++) {
                    line = width_ * i / height_;
                    g.drawRect(x1, y1 + i, line, 1);
                }
                g.fillRect(x1, y2, width_, partialHigh - y1);
                x = 0;
                y1_ = topPartialHeight;
                x2_ = x1;
            } else {
                for (int i = 0; i < height_; i++) {
                    line = width_ * i / height_;
                    g.drawRect(x2 - line, y2 + i, line, 1);
                }
                g.fillRect(x1, y1, width_, partialHigh - y1);
                x = x2;
                y1_ = topPartialHeight;
                x2_ = 128 - x1;
            }
        } else {
            if (y1 < y2) {
                for (int i = 0; i < height_; i++) {
                    line = width_ * (height_ - i) / height_;
                    g.fillRect(x2, y1 + i, line, 1);
                }
                g.fillRect(x2, topPartialHeight, width_, y1 - topPartialHeight);
                x = 0;
                y1_ = topPartialHeight;
                x2_ = x2;
            } else {
                for (int i = 0; i < height_; i++) {
                    line = width_ * i / height_;
                    g.fillRect(x2 + line, y2 + i, width_ * (height_ - i) / height_,
                               1);
                }
                g.fillRect(x2, topPartialHeight, width_, y2 - topPartialHeight);
                x = x1 - 1;
                y1_ = topPartialHeight;
                x2_ = 128 - x1;
            }
        }
        g.fillRect(x, y1_, x2_, partialHigh);
    }

    /** Draw the horizon
     * @param g Graphics
     * @param partialHeight Yoffset
     */
    private static void drawHorizon(Graphics g, int partialHeight) {
        g.drawLine(0, 64 + partialHeight, 128, 64 + partialHeight);
    }

    /**
     * Draw stage background
     * @param g Graphics
     * @param levelUp int
     * @param angle int
     */
    private void drawBackground(Graphics g, int levelUp, int angle) {
        // Scrolling down raises the horizon by the same number of pixels.
        int partialHeight = -scrollY;
        // Draw background

        switch (levelUp) {
            case 1:
                // Any levelUp other than 1 to 5 draws no sky or ground.
                g.setColor(0x5F9FFF);
                g.fillRect(0, 0, 128, 128); // sky
                // Draw the ground
                g.setColor(0x1F5FBF);
                drawGround(g, partialHeight, angle);
                // Draw strata
                g.setColor(0x7FBFFF);
                drawHorizon(g, partialHeight - 16);
                drawHorizon(g, partialHeight - 12);
                drawHorizon(g, partialHeight - 9);
                drawHorizon(g, partialHeight - 7);
                drawHorizon(g, partialHeight - 6);
                drawHorizon(g, partialHeight - 5);
                drawHorizon(g, partialHeight - 3);
                g.setColor(0x9FDFFF);
                drawHorizon(g, partialHeight - 4);
                drawHorizon(g, partialHeight - 2);
                drawHorizon(g, partialHeight - 1);
                g.setColor(0xBFFFFF);
                drawHorizon(g, partialHeight);
                drawHorizon(g, partialHeight + 2);
                drawHorizon(g, partialHeight + 3);
                g.setColor(0x7FDFFF);
                drawHorizon(g, partialHeight + 1);
                drawHorizon(g, partialHeight + 4);
                g.setColor(0x3F9FFF);
                drawHorizon(g, partialHeight + 5);
                drawHorizon(g, partialHeight + 7);
                drawHorizon(g, partialHeight + 10);
                break;
            case 2:
                g.setColor(0xFF8040);
                g.fillRect(0, 0, 128, 128); // sky
                // Draw the ground
                g.setColor(0x362524);
                drawGround(g, partialHeight, angle);
                // Draw strata
                g.setColor(0xFFA731);
                drawHorizon(g, partialHeight - 27 + 0);
                drawHorizon(g, partialHeight - 27 + 3);
                drawHorizon(g, partialHeight - 27 + 5);
                drawHorizon(g, partialHeight - 27 + 6);
                drawHorizon(g, partialHeight - 27 + 7);
                drawHorizon(g, partialHeight - 27 + 9);
                g.setColor(0xFFD429);
                drawHorizon(g, partialHeight - 27 + 8);
                drawHorizon(g, partialHeight - 27 + 10);
                drawHorizon(g, partialHeight - 27 + 11);
                drawHorizon(g, partialHeight - 27 + 13);
                g.setColor(0xFFF65B);
                drawHorizon(g, partialHeight - 27 + 12);
                drawHorizon(g, partialHeight - 27 + 14);
                drawHorizon(g, partialHeight - 27 + 15);
                drawHorizon(g, partialHeight - 27 + 16);
                drawHorizon(g, partialHeight - 27 + 17);
                drawHorizon(g, partialHeight - 27 + 19);
                drawHorizon(g, partialHeight - 27 + 18);
                drawHorizon(g, partialHeight - 27 + 20);
                drawHorizon(g, partialHeight - 27 + 21);
                drawHorizon(g, partialHeight - 27 + 22);
                drawHorizon(g, partialHeight - 27 + 23);
                drawHorizon(g, partialHeight - 27 + 24);
                drawHorizon(g, partialHeight - 27 + 25);
                drawHorizon(g, partialHeight - 27 + 26);
                g.setColor(0xCCA261);
                drawHorizon(g, partialHeight + 0);
                drawHorizon(g, partialHeight + 1);
                drawHorizon(g, partialHeight + 2);
                drawHorizon(g, partialHeight + 4);
                g.setColor(0xA07544);
                drawHorizon(g, partialHeight + 3);
                drawHorizon(g, partialHeight + 5);
                drawHorizon(g, partialHeight + 6);
                drawHorizon(g, partialHeight + 7);
                drawHorizon(g, partialHeight + 8);
                drawHorizon(g, partialHeight + 10);
                g.setColor(0x6C4C31);
                drawHorizon(g, partialHeight + 9);
                drawHorizon(g, partialHeight + 11);
                drawHorizon(g, partialHeight + 12);
                drawHorizon(g, partialHeight + 13);
                drawHorizon(g, partialHeight + 14);
                drawHorizon(g, partialHeight + 16);
                break;
            case 3:
                g.setColor(0xFFBF3F);
                g.fillRect(0, 0, 128, 128); // sky
                // Draw strata
                g.setColor(0xFFDF7F);
                drawHorizon(g, partialHeight + 5 - 12);
                drawHorizon(g, partialHeight + 5 - 14);
                drawHorizon(g, partialHeight + 5 - 15);
                drawHorizon(g, partialHeight + 5 - 16);
                drawHorizon(g, partialHeight + 5 - 18);
                drawHorizon(g, partialHeight + 5 - 21);
                drawHorizon(g, partialHeight + 5 - 25);
                g.setColor(0xFFFF7F);
                drawHorizon(g, partialHeight + 5 - 13);
                drawHorizon(g, partialHeight + 5 - 11);
                drawHorizon(g, partialHeight + 5 - 10);
                g.setColor(0xFFFFFF);
                for (int i = 0; i < 10; i++) {
                    drawHorizon(g, partialHeight + 5 - i);
                }
                // These lines overdraw the white band at partialHeight + 5, so the order of the
                // colours matters.
                g.setColor(0xD8A03F);
                for (int i = 0; i < 5; i++) {
                    drawHorizon(g, partialHeight + 5 + i);
                }
                g.setColor(0xF2AB3F);
                drawHorizon(g, partialHeight + 5 + 5);
                g.setColor(0xFABD3F);
                drawHorizon(g, partialHeight + 5 + 7);
                break;
            case 4:
                g.setColor(0x1F1F3F);
                g.fillRect(0, 0, 128, 128); // sky
                // Draw the ground
                g.setColor(0xBFBFBF);
                drawGround(g, partialHeight + 3, angle);
                // Draw strata
                g.setColor(0, 0, 0);
                drawHorizon(g, partialHeight - 15);
                drawHorizon(g, partialHeight - 13);
                drawHorizon(g, partialHeight - 12);
                drawHorizon(g, partialHeight - 10);
                drawHorizon(g, partialHeight - 9);
                drawHorizon(g, partialHeight - 8);
                drawHorizon(g, partialHeight - 6);
                drawHorizon(g, partialHeight - 5);
                drawHorizon(g, partialHeight - 4);
                drawHorizon(g, partialHeight - 3);
                drawHorizon(g, partialHeight - 2);
                drawHorizon(g, partialHeight - 1);
                g.setColor(0x3F5F3F);
                drawHorizon(g, partialHeight + 1);
                drawHorizon(g, partialHeight + 3);
                g.setColor(0x5F7F7F);
                drawHorizon(g, partialHeight + 4);
                drawHorizon(g, partialHeight + 6);
                break;
            case 5:
                g.setColor(0x5F9FFF);
                g.fillRect(0, 0, 128, 128); // sky
                // Draw the ground
                g.setColor(0xFFFFFF);
                drawGround(g, partialHeight, angle);
                // Draw strata
                g.setColor(0x7FBFFF);
                drawHorizon(g, partialHeight - 16);
                drawHorizon(g, partialHeight - 12);
                drawHorizon(g, partialHeight - 9);
                drawHorizon(g, partialHeight - 7);
                drawHorizon(g, partialHeight - 6);
                drawHorizon(g, partialHeight - 5);
                drawHorizon(g, partialHeight - 3);
                g.setColor(0x9FDFFF);
                drawHorizon(g, partialHeight - 4);
                drawHorizon(g, partialHeight - 2);
                drawHorizon(g, partialHeight - 1);
                g.setColor(0xBFFFFF);
                drawHorizon(g, partialHeight);
                drawHorizon(g, partialHeight + 1);
                drawHorizon(g, partialHeight + 3);
                break;
        }
        switch (state) {
            case 20:
                break;
            case 25:
                g.drawImage(backgroundImages[5], 64 - scrollX,
                            64 - scrollY - 20, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                // Any state other than 20 or 25 clears the horizontal scroll as a side effect of
                // drawing, and projectPoint and keepTanksNear later read that value.
                scrollX = 0;
                break;
        }

        if (state != 90) {
            // Draw the moving background
            int moving_speed = 1;
            for (int i = 0; i < 20; i++) {
                // Each draw moves every cloud one depth step nearer. After step 9 it wraps to 0.
                clouds[i].frame += moving_speed;
                if (clouds[i].frame >= 10) {
                    clouds[i].frame = 0;
                }
                int x = 0;
                int y = 0;
                switch (clouds[i].frame) {
                    case 0:
                        // The offset range 0 to 50 spreads a cloud across a band that widens with
                        // depth. Example: frame 0 with offset 25 gives x 0 and y 20 - scrollY.
                        x = -50 + ( (clouds[i].offset) * 100) / 50;
                        y = -20 - scrollY + 40;
                        break;
                    case 1:
                        x = -55 + ( (clouds[i].offset) * 110) / 55;
                        y = -22 - scrollY + 44;
                        break;
                    case 2:
                        x = -60 + ( (clouds[i].offset) * 120) / 50;
                        y = -25 - scrollY + 50;
                        break;
                    case 3:
                        x = -67 + ( (clouds[i].offset) * 134) / 50;
                        y = -30 - scrollY + 60;
                        break;
                    case 4:
                        x = -75 + ( (clouds[i].offset) * 150) / 50;
                        y = -35 - scrollY + 70;
                        break;
                    case 5:
                        x = -83 + ( (clouds[i].offset) * 166) / 50;
                        y = -43 - scrollY + 86;
                        break;
                    case 6:
                        x = -90 + ( (clouds[i].offset) * 180) / 50;
                        y = -50 - scrollY + 100;
                        break;
                    case 7:
                        x = -98 + ( (clouds[i].offset) * 196) / 50;
                        y = -60 - scrollY + 120;
                        break;
                    case 8:
                        x = -105 + ( (clouds[i].offset) * 210) / 50;
                        y = -70 - scrollY + 140;
                        break;
                    case 9:
                        x = -110 + ( (clouds[i].offset) * 220) / 50;
                        y = -80 - scrollY + 160;
                        break;
                }
                // Depth steps 0 to 9 map to five image sizes, so stageImages needs at least five
                // entries.
                drawHudBar(g, x, y, angle, clouds[i].frame / 2, 64, 64);
            }
        }
    }

    private void initClouds() {
        for (int i = 0; i < 20; i++) {
            // i / 2 puts two clouds on each of the ten depth steps, so they arrive in pairs rather
            // than all at once.
            clouds[i].frame = i;
            clouds[i].frame /= 2;
        }
        clouds[0].offset = 0;
        clouds[1].offset = 50;
        clouds[2].offset = 10;
        clouds[3].offset = 30;
        clouds[4].offset = 0;
        clouds[5].offset = 40;
        clouds[6].offset = 25;
        clouds[7].offset = 50;
        clouds[8].offset = 10;
        clouds[9].offset = 40;
        clouds[10].offset = 25;
        clouds[11].offset = 50;
        clouds[12].offset = 10;
        clouds[13].offset = 40;
        clouds[14].offset = 0;
        clouds[15].offset = 50;
        clouds[16].offset = 0;
        clouds[17].offset = 40;
        clouds[18].offset = 10;
        clouds[19].offset = 30;
    }

    /**
     * Draw a moving image with modifications according to the viewing angle
     * @param g Graphics
     * @param x1 Offset X
     * @param y1 Offset Y
     * @param aSee int
     * @param f int
     * @param x2 Center X
     * @param y2 Center Y
     */
    private void drawHudBar(Graphics g, int x1, int y1, int aSee, int f, int x2,
                            int y2) {
        int anchor = Graphics.HCENTER | Graphics.VCENTER;
        // (x1, y1) is rotated by aSee about (x2, y2). The >> 10 rescales the table product, and it
        // rounds negative values toward minus infinity.
        g.drawImage(stageImages[4 - f],
                    // x coordinate of the rotation: x(cosa) + y(sina)
                    x2 + (x1 * cos(aSee) >> 10) + (y1 * sin(aSee) >> 10),
                    // y coordinate of the rotation: -x(sina) + y(cosa)
                    y2 - (x1 * sin(aSee) >> 10) + (y1 * cos(aSee) >> 10),
                    anchor);
    }

    // Project 3D coordinates onto 2D surfaces
    private void projectPoint(int x, int y, int z1, int a, int ballY) {
        // ballY here is the parameter, not the field, and must not be 0. Example: x 26, z1 3,
        // ballY 4 and scrollX 0 give x1 = 10 * 4 / 4 = 10. The result is written into the shared
        // center array, which the next call overwrites.
        int x1 = (x - 16) * (z1 + 1) / ballY - scrollX;
        int y1 = (y - 8) * (z1 + 1) / ballY - scrollY;

        // Conversion according to viewing angle (10-bit fixed point)
        center[0] = (64 + (x1 * cos(a) >> 10) + (y1 * sin(a) >> 10));
        center[1] = (64 - (x1 * sin(a) >> 10) + (y1 * cos(a) >> 10));
    }

    /**
     * Keeps the tanks near the player
     */
    private void keepTanksNear() {
        int tx = player.x + 64;
        int ty = player.y + 64;

        switch (level) {
            case 3:
            case 5:
                // move left and right
                if (enemies2[3].x - scrollX - tx < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies2[i].x++;
                    }
                } else if (tx - (enemies2[3].x - scrollX) < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies2[i].x--;
                    }
                }
                // Move up and down
                if (enemies2[3].y - (ty - 10) < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies2[i].y++;
                    }
                } else if ( (ty + 10) - enemies2[3].y < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies2[i].y--;
                    }
                }
                break;
            case 4:
                // move left and right
                if (enemies2[3].x - scrollX - tx < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies2[i].x++;
                    }
                } else if (tx - (enemies2[3].x - scrollX) < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies2[i].x--;
                    }
                }
                // Move up and down
                if (enemies2[3].y - (ty) < 3) {
                    for (int i = 0; i < 4; i++) {
                        enemies2[i].y++;
                    }
                } else if ( (ty) - enemies2[3].y < 3 && enemies2[3].y > 120) {
                    for (int i = 0; i < 4; i++) {
                        enemies2[i].y--;
                    }
                }
                break;
        }
    }

    /**
     * Reset the tank
     * @param i int
     */
    private void resetTank(int i) {
        enemies2[i].x = 0;
        enemies2[i].y = 16;
        enemies2[i].kind = 5;
        enemies2[i].frame = 0; // Reset progress
        enemies2[i].timer = 0;

        // release its shot slot
        if (enemies2[i].slot >= 0) {
            // Freeing the slot here keeps activeShots equal to the number of slots held.
            enemies2[i].slot = -1;
            // Never lets the count drop below zero.
            if (activeShots > 0) {
                activeShots--;
            }
        }
        enemies2[i].group = 0;
        enemies2[i].hit = false;
    }

    /**
     * Tank moves forward
     * @param i int
     * @param action int
     */
    private void advanceTank(int i, int action) {
        switch (action) {
            case 0:
            case 1:
            case 2:
                // Progress speeds up as it grows: +1 below 32, +2 up to 47, +4 up to 63, then +8.
                // From 0, reaching 96 and resetting takes 32 + 8 + 4 + 4 = 48 calls.
                if (enemies2[i].frame >= 64) {
                    enemies2[i].frame += 8;
                } else if (enemies2[i].frame >= 48) {
                    enemies2[i].frame += 4;
                } else if (enemies2[i].frame >= 32) {
                    enemies2[i].frame += 2;
                } else {
                    enemies2[i].frame++;
                }
                if (enemies2[i].frame >= 96) {
                    resetTank(i);
                }
                break;
            case 3:
            case 4:
                // Retreat uses the same bands but steps of -1, -4 and -8. Going below 0 ends the
                // run.
                if (enemies2[i].frame < 32) {
                    enemies2[i].frame--;
                } else if (enemies2[i].frame < 48) {
                    enemies2[i].frame -= 4;
                } else {
                    enemies2[i].frame -= 8;
                }
                if (enemies2[i].frame < 0) {
                    // Only in state 25 does a retreat past 0 cost 5 energy. At 0 or less the game
                    // moves to state 50 and remembers the state it left.
                    if (state == 25) {
                        energyUsed -= 5;
                        if (energyUsed <= 0) {
                            state2 = 0;
                            previousState = state;
                            state = 50;
                        } else {
                            combo = 2;
                        }
                    }
                    resetTank(i);
                }
                break;
            case 5:
            case 6:
            case 7:
                if (enemies2[i].frame >= 64) {
                    enemies2[i].frame += 8;
                } else if (enemies2[i].frame >= 48) {
                    enemies2[i].frame += 4;
                } else if (enemies2[i].frame >= 32) {
                    enemies2[i].frame += 2;
                } else {
                    enemies2[i].frame++;
                }
                if (enemies2[i].frame >= 96) {
                    resetTank(i);
                }
                break;
        }
    }

    /**
     * Check if the target is hit
     * @param cx int
     * @param cy int
     * @param cw int
     * @param ch int
     * @param cartis int
     */
    private void checkCollision(int cx, int cy, int cw, int ch, int cartis) {
        // The aim box is 4 by 4 and centred on the player, with player.y scaled by 3/5 plus
        // aimOffset. Example: player.y 10 gives row 64 + 6 + aimOffset.
        if (rectsOverlap(cx - cw / 2, cy - ch / 2, cw, ch,
                         // Note: The starting point is at the top left, the measurement center is at the center
                         64 + player.x - 2,
                         64 + player.y * 3 / 5 + aimOffset - 2, 4, 4)) {
            // All shot slots in use: take over the first active one
            if (activeShots >= counts[0]) {
                // Only entries 0 to 6 are searched, and activeShots stays the same because a slot
                // moves rather than being added. If no entry holds slot 0, cartis gets no slot.
                for (int i = 0; i < 7; i++) {
                    if (enemies2[i].slot == 0) {
                        enemies2[i].slot = -1;
                        enemies2[cartis].slot = 0;
                        break;
                    }
                }
            } else {
                // Every slot taken here is counted in activeShots. resetTank gives it back.
                enemies2[cartis].slot = 0;
                activeShots++;
            }

            // Outside state 20, the group of cartis indexes bonusScores, so it must be 0, 1 or 2.
            activeSide = (state == 20) ?
                         ( (level == 3 || level == 5) ? 0 : 1) :
                         ( (bonusScores[enemies2[cartis].group] <= 4) ? 0 : 1);
        }
    }

    /** Draw the explosion effect
     * @param g Graphics
     */
    private void drawExplosion(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (enemies2[i].kind == 0 && enemies2[i].frame < 10) {
                // The position spreads outward as the frame grows. Example: with x 16 and scrollX
                // 0, tX stays at 64 for every frame, while tY runs from 72 at frame 0 to 108 at
                // frame 9.
                int tX = 64 - 8 * (enemies2[i].frame + 2) - scrollX +
                         enemies2[i].x * (enemies2[i].frame + 2) * 8 / (64 / 4);
                int tY = 64 + 4 * (enemies2[i].frame + 2) - scrollY;
                // frame 0 to 9 selects allyImages[4] down to allyImages[0].
                g.drawImage(allyImages[4 - enemies2[i].frame / 2], tX,
                            tY, Graphics.RIGHT | Graphics.BOTTOM);

                // The animation advances once per draw, so it lasts ten draws.
                enemies2[i].frame++;
                // When the animation ends, check the hit against the player
                if (enemies2[i].frame == 10) {
                    if (!paused && // pause state does not check
                        rectsOverlap(tX - 23, tY - 116, 47, 200,
                                     64 + player.x, 64 + player.y, 8, 8)) {
                        // Found the bonus
                        bonusEnabled = false;
                        // counts[5] is decremented and the hit recorded only on the first bonus,
                        // while bonusLevel is still 0.
                        if (bonusLevel == 0) {
                            counts[5]--;
                            bonusLevel = 1;
                            // Index 5 is used in state 40. Otherwise level must be 1 to 6 to stay
                            // inside hits.
                            hits[ (state == 40) ? 5 : level - 1] +=
                                    bonusLevel;
                        }
                        combo = 2;
                        if (counts[5] > 0) {
                            player.action = 11;
                        }
                    }
                    // Changing the kind from 0 stops this entry from being drawn or checked again.
                    enemies2[i].kind = 1;
                }
            }
        }
    }

}
