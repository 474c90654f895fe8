import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private TopGun3 gameMidlet;
    public Image screenBuffer;
    public Graphics bufferGraphics;
    private Image paraImage;
    public int phase;
    public String[] languageNames = {"ENGLISH", "FRAN\u00c7AIS", "ITALIANO", "ESPA\u00d1OL", "DEUTSCH", "\u010cESKY"};
    public int bulletSlot;
    public int missileSlot;
    public SpriteSheet loader = null;
    public OptionsScreen optionsScreen = null;
    public int angle;
    public int scrollY;
    public int scrollX;
    public Marker player;
    public Marker[] bullets = new Marker[3];
    public Marker[] missiles = new Marker[7];
    public Marker[] enemies = new Marker[8];
    public Marker[] enemyShots = new Marker[7];
    public Marker[] clouds = new Marker[20];
    public Marker[] spawnPlan = new Marker[10];
    public int score;
    public int state;
    public int previousState;
    public int bonus;
    public int level;
    public int frame;
    public int bank;
    public boolean rolling;
    public int state2;
    public int menuIndex;
    public int languageIndex;
    public int activeSide;
    public int coins;
    public int difficulty;
    public int itemCap;
    public int[] killCounts = new int[6];
    public int[] hits = new int[6];
    public int[] accuracy = new int[6];
    public int missilesLaunched;
    public int missileHits;
    public int redrawMode;
    public int lockCount;
    public int rollGauge;
    private int[] counts;
    private int[] stageStartCounts;
    private int[] levelScores;
    private int[] bonusScores;
    private int[] center;
    public boolean bonusEnabled;
    public boolean[] checkboxes;
    public Image[] selectImages;
    public Image[] fontImages;
    public Image[] bossImages;
    public Image[] backgroundImages;
    public Image[] arrowImages;
    public Image[] frameImages;
    public Image[] bulletImages;
    public Image[] iconImages;
    public Image[] commonIcons;
    public Image[] stageImages;
    public Image[] allyImages;
    public Image[] effectImages;
    public Image[] commonFrames;
    public Image[] turnImages;
    public String[] texts;
    private int textIndex;
    private int[] highScores;
    private char[][] initials;
    private int[] scoreDifficulties;
    private byte[] saveSlots;
    private Thread gameThread;
    public String vendorName;
    public String versionName;
    public String appName;
    public StringTable stringTable;
    public boolean gameFinished = false;
    public boolean dialogShown = false;
    public boolean loading = false;
    public int pendingState = 0;
    // Set by the host's threads (pauseApp, startApp, hide/showNotify) while run() spins on it.
    public volatile boolean paused = false;
    public boolean campaignComplete = false;
    private static final int[] LETTER_OFFSETS = {0, 6, 12, 18, 24, 30, 36, 42, 48, 52, 58, 64, 70, 76, 82, 88, 94, 100,
            106, 112, 118, 124, 130, 136, 142, 148, 154};
    private static final int[] DIGIT_OFFSETS = {0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 59};
    private static final int[] SYMBOL_OFFSETS = {0, 2, 8, 12, 18, 24, 26, 30, 36, 38, 44, 47, 50, 57, 59, 65, 71, 84,
            89, 77, 77, 84, 77, 84, 94, 77, 84, 89, 77, 77, 77, 89, 84, 101, 84, 77, 107, 113, 118, 124, 84};
    public boolean textWrapped = false;
    public int spawnSlot;
    public int stageStartScore;
    private static final char[] CHARSET = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            '.', '-', '!', '?', '%', '\'', '_', '#', ':', '*', '(', ')', '&', ',', '/', '@'};
    public int[] charValues = new int[CHARSET.length];
    public int rankRow;
    public String rankSuffix;
    public int continues;
    public int lastDirection = 9;
    public static final int[] KEY_SEQUENCE = {KEY_NUM9, KEY_NUM1, KEY_NUM7, KEY_NUM3, KEY_NUM0};
    public int sequenceIndex;
    public boolean sequenceDone;
    public int[] levelData = new int[180];
    public int defenceEnergy;
    public int barMaximum;
    public int delayTimer;
    public int aimOffset;
    public boolean repaintPending = false;
    public static final String[] SELECT_LABELS = {"SELECT", "SELECT.", "SELEZIO.", "SELECC.", "W\u00c4HLEN", "VYBRAT"};
    public static final String[] EXIT_LABELS = {"EXIT", "QUIT.", "ESCI", "SALIR", "BEEND.", "KONEC"};
    public int[] helpEntries;
    public int[] codePairs = {113, 23, 114, 24, 115, 25, 116, 26, 117, 27, 118, 28, 200, 92, 203, 1, 204, 72, 112, 3,
            237, 2};
    public int[] lineBreaks = new int[5];
    public int[] pageBreaks;
    public Vector lines = null;
    public int hitDamage;
    public int spriteRow;
    public int spriteColumn;
    public byte[] recordData;
    public RecordStore recordStore;
    private ByteArrayInputStream byteInput;
    private DataInputStream dataInput;
    private ByteArrayOutputStream byteOutput;
    private DataOutputStream dataOutput;

    private void loadLanguage(int language) {
        this.stringTable = new StringTable();
        this.stringTable.loadStrings(language);
    }

    public GameCanvas(TopGun3 gameMidlet) {
        this.languageIndex = -1;
        this.counts = new int[6];
        this.stageStartCounts = new int[6];
        this.levelScores = new int[5];
        this.bonusScores = new int[3];
        this.center = new int[2];
        this.checkboxes = new boolean[3];
        this.highScores = new int[14];
        this.initials = new char[14][3];
        this.scoreDifficulties = new int[14];
        this.saveSlots = new byte[56];
        this.gameMidlet = gameMidlet;
        this.setFullScreenMode(true);
        this.screenBuffer = Image.createImage(128, 128);
        this.bufferGraphics = this.screenBuffer.getGraphics();
        this.vendorName = this.gameMidlet.getAppProperty("MIDlet-Vendor");
        this.versionName = this.gameMidlet.getAppProperty("MIDlet-Version");
        this.appName = this.gameMidlet.getAppProperty("MIDlet-Name");
    }

    public final void stop() {
        this.pauseGame();
        this.gameThread = null;
    }

    public final void loadResources() {
        this.continues = 5;
        this.frame = 0;
        this.state2 = 0;
        this.menuIndex = 0;
        this.textIndex = 0;
        int[] keyTimes = this.lineBreaks;
        int[] keyTimes1 = this.lineBreaks;
        int[] keyTimes2 = this.lineBreaks;
        int[] keyTimes3 = this.lineBreaks;
        // All five aliases refer to the same lineBreaks array, so these lines clear all five
        // key-hold timers.
        this.lineBreaks[4] = 0;
        keyTimes3[3] = 0;
        keyTimes2[2] = 0;
        keyTimes1[1] = 0;
        keyTimes[0] = 0;
        try {
            // A missing or short resource is swallowed, and levelData keeps whatever was read
            // before the failure. Entries not yet read stay zero.
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/s.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // The loop reads exactly 180 big-endian shorts, matching the levelData length. Each
            // short is sign-extended into an int.
            for (int index = 0; index < 180; index++) {
                this.levelData[index] = stream.readShort();
            }
            stream.close();
        } catch (Exception ignored) {
        }
        try {
            // If para.png fails to load, paraImage stays null.
            this.paraImage = Image.createImage("/para.png");
        } catch (Exception ignored) {
        }
        this.loadLevelData();
        this.loadTitleImages();
        this.resetGame();
        System.gc();
    }

    private static void playMusic(int music) {
        switch (music) {
            case 0:
                MusicPlayer.instance.loadTracks(new String[]{"/title.mid"}, 0, 1);
                break;
            case 1:
                MusicPlayer.instance.stopCurrent();
                MusicPlayer.instance.loadTracks(new String[]{"/bomb.mid"}, 0, 1);
                break;
            default:
                break;
        }
    }

    private void playSound(int sound) {
        // Sounds play only while the third option checkbox is set. The id passed on is shifted up
        // by one, so sound 0 plays as 1.
        if (this.checkboxes[2]) {
            MusicPlayer.instance.playTrack(sound + 1, 1);
        }
    }

    public final void startGame() {
        this.frame = 0;
        this.loadRecord();
        playMusic(0);
        this.playSound(0);
        this.state2 = 0;
        this.state = 5;
        // Locking on this keeps two concurrent calls from each starting a game thread. Only the
        // first call creates one.
        synchronized (this) {
            if (this.gameThread == null) {
                this.gameThread = new Thread(this);
                this.gameThread.start();
            }
        }
    }

    // Draws a loading bar; the box and caption are drawn only when progress is still zero.
    private void showProgress(String text, int total, int current) {
        // The box sits lower when a dialog is shown, and each y below is offset from barTop.
        int barTop = this.dialogShown ? 97 : 55;
        // loading stays true until current reaches total. resumeGame uses it to redraw the bar
        // instead of opening the pause menu.
        if (total == current) {
            this.loading = false;
            if (this.state == 30 || this.state == 35) {
                this.gameFinished = true;
            }
        } else {
            this.loading = true;
        }
        // The box, caption and full repaint happen only on the first call. Later calls redraw just
        // the segments below.
        if (current == 0) {
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(7, barTop, 114, 31);
            // A pending full-screen repaint is flushed before the box is drawn, so the screen is
            // current underneath it.
            if (this.repaintPending) {
                this.repaint(0, 0, 128, 128);
                this.serviceRepaints();
                this.repaintPending = false;
            }
            this.bufferGraphics.setColor(2055999);
            this.bufferGraphics.drawRect(7, barTop, 113, 30);
            for (int step = 0; step < 34; step++) {
                Graphics target;
                int color;
                // The filled segment count is current * 34 / total with integer division. For
                // example, total 10 and current 5 lights 17 of 34 segments. A total of zero throws
                // ArithmeticException.
                if (step < current * 34 / total) {
                    target = this.bufferGraphics;
                    color = 65280;
                } else {
                    target = this.bufferGraphics;
                    color = 2055999;
                }
                target.setColor(color);
                // Segments are 2 px wide on a 3 px pitch, from x 13 to 112.
                this.bufferGraphics.fillRect(13 + step * 3, barTop + 16, 2, 4);
            }
            drawText(this.bufferGraphics, text, 64, barTop + 7, 0, 17);
            // In state 120 only the box area is repainted, leaving the rest of the screen
            // untouched.
            if (this.state == 120) {
                this.repaint(7, barTop, 114, 31);
            } else {
                this.repaint();
            }
            this.serviceRepaints();
        }
        for (int step = 0; step < 34; step++) {
            Graphics target;
            int color;
            if (step < current * 34 / total) {
                target = this.bufferGraphics;
                color = 65280;
            } else {
                target = this.bufferGraphics;
                color = 2055999;
            }
            target.setColor(color);
            this.bufferGraphics.fillRect(13 + step * 3, barTop + 16, 2, 4);
        }
        if (this.state == 120) {
            this.repaint(13, barTop + 16, 102, 4);
        } else {
            this.repaint();
        }
        this.serviceRepaints();
        if (this.state == 40) {
            this.redrawMode = 4;
            drawBackground(this.bufferGraphics);
        }
    }

    /**
     * Segments are drawn leftward from x, so the meter grows right to left. The first filled
     * segments are those nearest x.
     */
    private static void drawMeter(Graphics graphics, int x, int y, int width, int filled) {
        for (int index = 0; index < width; index++) {
            Graphics target;
            int color;
            if (index < filled) {
                target = graphics;
                color = 65280;
            } else {
                target = graphics;
                color = 2055999;
            }
            target.setColor(color);
            graphics.fillRect(x - index * 3, y, 2, 4);
        }
    }

    public final void pauseGame() {
        if (!this.paused) {
            MusicPlayer.instance.stopCurrent();
            this.paused = true;
        }
    }

    private void resumeGame() {
        if (this.paused) {
            // Only these play states react to being shown again. Other states just clear the
            // paused flag.
            switch (this.state) {
                case 15:
                case 20:
                case 25:
                case 30:
                case 35:
                case 40:
                case 120:
                case 140:
                    {
                        // State 120 with bonus 11 resumes without redrawing or opening the menu.
                        if (this.state != 120 || this.bonus != 11) {
                            if (this.loading) {
                                this.drawStatusBar(this.bufferGraphics, true);
                                this.drawBars(this.bufferGraphics);
                                this.repaintPending = true;
                            } else {
                                this.delayTimer = 0;
                                this.menuIndex = 0;
                                // Leaving state 140 resumes into 35 on level 2 and into 30
                                // otherwise. Every other state resumes into itself.
                                if (this.state != 140) {
                                    this.previousState = this.state;
                                } else if (this.level == 2) {
                                    this.previousState = 35;
                                } else {
                                    this.previousState = 30;
                                }
                                // State 90 is entered with previousState holding where play
                                // continues.
                                this.state = 90;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
            this.paused = false;
        }
    }

    public final void hideNotify() {
        this.pauseGame();
    }

    public final void showNotify() {
        this.resumeGame();
    }

    private void updateState() {
        switch (this.state) {
            case 5:
                drawScore(this.bufferGraphics);
                return;
            case 10:
                if (this.lines != null) {
                    this.lines = null;
                }
                paintScreen(this.bufferGraphics);
                return;
            case 11:
                paintPanel(this.bufferGraphics);
                return;
            case 15:
                drawRocks(this.bufferGraphics);
                // The check is for equality, so the stage changes only if position lands exactly
                // on 64. A step that jumps past 64 never triggers it.
                if (this.enemies[3].d == 64) {
                    this.frame = 7;
                    this.delayTimer = 0;
                    if (this.level == 2) {
                        // Slot 3 only counted the escort's approach; the scenery draws the escort
                        // from here on, so the slot leaves the towers.
                        this.resetTank(3);
                        this.layoutDefaultSpawns();
                        this.state = 25;
                    } else {
                        // The first two actors line up on the third, with the second 32 behind.
                        this.enemies[0].d = this.enemies[3].d;
                        this.enemies[1].d = this.enemies[3].d - 32;
                        this.state = 20;
                    }
                    this.redrawMode = 4;
                    this.repaintPending = true;
                    return;
                }
                if (this.enemies[3].d <= 48) {
                    this.redrawMode = 6;
                    if (this.frame < 6) {
                        this.frame++;
                        return;
                    }
                    this.frame = 0;
                    return;
                }
                break;
            case 17:
                if (this.state2 <= 1) {
                    this.state2 = 2;
                }
                paintState(this.bufferGraphics);
                return;
            case 18:
                paintMenu(this.bufferGraphics);
                return;
            case 19:
                drawIntro3(this.bufferGraphics);
                return;
            case 20:
                renderFrame(this.bufferGraphics);
                // After the first pass, frame loops through 20..100 instead of restarting at 0.
                if (this.frame < 100) {
                    this.frame++;
                    return;
                }
                this.frame = 20;
                return;
            case 25:
                drawBattle(this.bufferGraphics);
                this.frame++;
                // The level result is computed once, on the frame that reaches 330.
                if (this.frame >= 330) {
                    this.recordLevelResult();
                    this.state2 = 0;
                    this.menuIndex = 0;
                    // Counts are saved before the result screen, which may change them.
                    System.arraycopy(this.counts, 0, this.stageStartCounts, 0, 6);
                    // Base coins rise by 10 per level and cap at 50. Level 1 gives 30, and level 3
                    // or higher gives 50.
                    this.levelScores[0] = this.level < 4 ? 30 + (this.level - 1) * 10 : 50;
                    this.levelScores[1] = this.bonusEnabled ? 15 + this.level * 5 : 0;
                    // The level - 1 indexing requires level 1 to 6, since killCounts and accuracy
                    // hold 6 entries.
                    this.levelScores[2] = this.killCounts[this.level - 1];
                    // The accuracy bonus is accuracy * (200 * kills + 500) / 100. For example,
                    // accuracy 80 with 10 kills gives 80 * 2500 / 100 = 2000.
                    this.levelScores[3] = this.accuracy[this.level - 1] * (200 * this.killCounts[this.level - 1] + 500) / 100;
                    this.levelScores[4] = this.counts[5] * 100;
                    // Entries 0 to 2 go to coins and entries 3 to 4 go to score.
                    this.coins += this.levelScores[0] + this.levelScores[1] + this.levelScores[2];
                    this.score += this.levelScores[3] + this.levelScores[4];
                    this.phase = 9;
                    this.loadTextArray(this.level, 2);
                    this.setPageIndex(0);
                    return;
                }
                this.tickSpawn();
                return;
            case 30:
            case 40:
                drawBattle(this.bufferGraphics);
                this.frame++;
                if (this.frame >= 630) {
                    // State 30 holds for ten more frames past 630 before reloading the level.
                    // Frames 630 to 640 do nothing.
                    if (this.state == 30) {
                        if (this.frame > 640) {
                            this.frame = 0;
                            this.scrollX = 0;
                            this.loadTextArray(this.level, 1);
                            this.setPageIndex(0);
                            this.initLevel(this.level);
                            this.loadStage(this.level);
                            for (int index = 0; index < 3; index++) {
                                this.missiles[index].active = false;
                            }
                            return;
                        }
                    } else {
                        // Levels cycle 1 to 5 and then wrap back to 1.
                        if (this.level < 5) {
                            this.level = this.level + 1;
                        } else {
                            this.level = 1;
                        }
                        this.previousState = 40;
                        this.loadStage2(this.level);
                        this.loadEnemySet(this.level);
                        this.advanceStage();
                    }
                    return;
                }
                this.updateSpawns();
                break;
            case 35:
                drawPlaying(this.bufferGraphics);
                return;
            case 50:
                drawIntro2(this.bufferGraphics);
                return;
            case 60:
                drawCredits(this.bufferGraphics);
                break;
            case 70:
                drawMenu(this.bufferGraphics);
                return;
            case 80:
                drawState(this.bufferGraphics);
                return;
            case 85:
                drawStats(this.bufferGraphics);
                return;
            case 90:
                drawOptionsMenu(this.bufferGraphics);
                return;
            case 100:
            case 105:
                drawGameOver(this.bufferGraphics);
                return;
            case 110:
                drawScrollingHelp(this.bufferGraphics);
                return;
            case 120:
                drawMainScreen(this.bufferGraphics);
                return;
            case 130:
            case 135:
                drawHud(this.bufferGraphics);
                return;
            case 140:
                drawIntro(this.bufferGraphics);
                return;
            case 175:
                drawScrollText(this.bufferGraphics);
                return;
            case 180:
                // state takes pendingState first, and several cases below overwrite it again.
                this.state = this.pendingState;
                switch (this.pendingState) {
                    case 11:
                        this.loadStage2(this.level);
                        this.loadEnemySet(this.level);
                        this.dialogShown = false;
                        break;
                    case 18:
                        this.releaseTitleImages();
                        this.clearSprites();
                        this.loadPlayerImages(this.difficulty);
                        this.previousState = 30;
                        // Loading for state 18 lands in state 11, with previousState set to 30.
                        this.state = 11;
                        return;
                    case 70:
                        this.loadStage2(this.level);
                        this.loadEnemySet(this.level);
                        break;
                    case 90:
                    case 100:
                    case 105:
                        // state already equals pendingState here, so the test passes for a pending
                        // 90. For 100 and 105 it passes only when previousState is 50.
                        if (this.state == 90 || this.previousState == 50) {
                            this.loadTitleImages();
                            this.releaseImages(false);
                        }
                        this.menuIndex = 0;
                        this.frame = 0;
                        this.state2 = 1;
                        this.state = 10;
                        return;
                    case 130:
                    case 135:
                        this.releaseImages(false);
                        this.loadTitleImages();
                        this.menuIndex = 0;
                        // A pending 130 maps to 100 and a pending 135 maps to 105.
                        this.state = 100 + (this.pendingState - 130);
                        return;
                    default:
                        return;
                }
                this.advanceStage();
                return;
            default:
                break;
        }
    }

    public final void run() {
        // Clearing gameThread in stop() ends this loop after the current pass.
        while (this.gameThread != null) {
            long startTime = System.currentTimeMillis();
            if (this.paused) {
                continue;
            }
            synchronized (this) {
                this.updateState();
                long sleepTime;
                // Each update aims at a 100 ms budget, less the time already spent. For example, a
                // 30 ms update passes 70 to TopGun3.sleep, and an update over budget passes 0.
                if ((sleepTime = 100L + startTime - System.currentTimeMillis()) < 0L) {
                    sleepTime = 0L;
                }
                TopGun3.sleep(sleepTime);
            }
            try {
                // This extra pause runs outside the lock, so synchronized methods such as
                // startGame can get in between frames.
                Thread.sleep(40L);
            } catch (Exception ignored) {
            }
        }
    }

    private void drawIntro(Graphics graphics) {
        drawBackground(graphics, this.level, 0);
        graphics.setColor(9082018);
        Graphics graphics1;
        int x1;
        int y1;
        int x2;
        int y2;
        // Up to frame 23 the ground is still. After that, every edge moves one pixel per frame
        // further down and outward.
        if (this.frame <= 23) {
            fillTrapezoid(graphics, 46, 83, 0, 128, 73, 87);
            graphics.fillRect(0, 87, 128, 41);
            graphics.setColor(255, 255, 255);
            fillTrapezoid(graphics, 63, 64, 60, 67, 72, 95);
            graphics.drawLine(1, 87, 47, 73);
            graphics1 = graphics;
            x1 = 128;
            y1 = 87;
            x2 = 82;
            y2 = 73;
        } else {
            fillTrapezoid(graphics, 46 - (this.frame - 23), 83 + (this.frame - 23), 0 - (this.frame - 23), 128 + (this.frame - 23), 73 + this.frame - 23, 87 + this.frame - 23);
            graphics.fillRect(0, 87 + this.frame - 23, 128, 41);
            graphics.setColor(255, 255, 255);
            fillTrapezoid(graphics, 63, 64, 60, 67, 73 + this.frame - 23, 95 + this.frame - 23);
            graphics.drawLine(1 - (this.frame - 23), 87 + this.frame - 23, 47 - (this.frame - 23), 73 + this.frame - 23);
            graphics1 = graphics;
            x1 = 128 + (this.frame - 23);
            y1 = 87 + this.frame - 23;
            x2 = 82 + (this.frame - 23);
            y2 = 73 + this.frame - 23;
        }
        graphics1.drawLine(x1, y1, x2, y2);
        Graphics graphics2;
        Image image;
        int x3;
        int y3;
        int offset;
        // The frame picks the animation step. Frames 0 to 12 open the hatch, 13 to 20 raise the
        // item, 21 to 33 lift off, and later frames climb every third frame.
        switch (this.frame) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                graphics.setColor(0, 0, 0);
                fillTrapezoid(graphics, 47, 80, 34, 93, 81, 94);
                graphics.setColor(4471868);
                fillTriangleLines(graphics, 47, 80, 34, 93, 81, 94);
                graphics.setClip(34, 81, 60, 14);
                graphics.drawImage(this.bulletImages[2], 64, 81, 17);
                graphics.setClip(0, 0, 128, 128);
                // The upper half-box shrinks for the first 6 frames and the lower one for the
                // first 8. From frame 8 to 12 only the base is drawn.
                if (this.frame < 8) {
                    if (this.frame < 6) {
                        drawShadowedBox(graphics, 47, 80, 43 + this.frame + 1, 84 - this.frame + 1, 81, 86 - this.frame + 1);
                    }
                    drawShadowedBox(graphics, 43 - this.frame, 84 + this.frame, 35, 94, 86 + this.frame, 95);
                    break;
                }
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                graphics.setColor(0, 0, 0);
                fillTrapezoid(graphics, 47, 80, 34, 93, 81, 94);
                graphics.setColor(4471868);
                fillTriangleLines(graphics, 47, 80, 34, 93, 81, 94);
                drawShadowedBox(graphics, 46 + (20 - this.frame), 81 - (20 - this.frame), 33 + (20 - this.frame) + 1, 94 - (20 - this.frame) + 1, 80 + (20 - this.frame), 95);
                graphics.setClip(34, 94 - this.frame, 60, 27);
                graphics.drawImage(this.bulletImages[2], 64, 94 - this.frame, 17);
                graphics.setClip(0, 0, 128, 128);
                break;
            case 21:
            case 22:
                graphics.drawImage(this.bulletImages[2], 64, 94 - this.frame, 17);
                graphics2 = graphics;
                // Frames 21 and 22 use turnImages 13 and 14. Later frames alternate between those
                // two on odd and even frames.
                image = this.turnImages[13 + (this.frame - 21)];
                x3 = 64;
                y3 = 95;
                offset = this.frame;
                graphics2.drawImage(image, x3, y3 - offset + 13, 3);
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                graphics.drawImage(this.bulletImages[2], 64, 95 - this.frame, 17);
                graphics2 = graphics;
                image = this.turnImages[13 + this.frame % 2];
                x3 = 64;
                y3 = 95;
                offset = this.frame;
                graphics2.drawImage(image, x3, y3 - offset + 13, 3);
                break;
            default:
                graphics.setClip(0, 84 + (this.frame - 33), 128, 27);
                graphics.setClip(0, 0, 128, 128);
                graphics.drawImage(this.bulletImages[7], 64, 62 - (this.frame - 33) / 3, 17);
                graphics2 = graphics;
                image = this.turnImages[13 + this.frame % 2];
                x3 = 64;
                y3 = 62;
                // Past frame 33 the height rises by one pixel every third frame. At frame 72 that
                // is 62 - 13 = 49.
                offset = (this.frame - 33) / 3;
                graphics2.drawImage(image, x3, y3 - offset + 13, 3);
                break;
        }
        drawGauge(graphics);
        drawBackground(graphics);
        // The intro runs 73 frames (0 to 72), then resets frame and returns to previousState.
        if (this.frame < 72) {
            this.frame++;
            return;
        }
        this.frame = 0;
        this.state = this.previousState;
    }

    private void drawShadowedBox(Graphics graphics, int topLeft, int topRight, int bottomLeft, int bottomRight, int top, int bottom) {
        graphics.setColor(9082018);
        fillTrapezoid(graphics, topLeft, topRight, bottomLeft, bottomRight, top, bottom);
        graphics.setColor(4471868);
        // The outline is inset one pixel on the right and bottom edges, so it stays inside the
        // filled shape.
        fillTriangleLines(graphics, topLeft, topRight - 1, bottomLeft, bottomRight - 1, top, bottom - 1);
    }

    // Outlines a trapezoid given its top and bottom edge x positions and its top and bottom y.
    private static void fillTriangleLines(Graphics graphics, int topLeft, int topRight, int bottomLeft, int bottomRight, int top, int bottom) {
        graphics.drawLine(topLeft, top, topRight, top);
        graphics.drawLine(topRight, top, bottomRight, bottom);
        graphics.drawLine(bottomLeft, bottom, bottomRight, bottom);
        graphics.drawLine(topLeft, top, bottomLeft, bottom);
    }

    /**
     * The middle rectangle spans the top edge. The two slopes fill the slanted sides between the
     * top and bottom edges.
     */
    private void fillTrapezoid(Graphics graphics, int topLeft, int topRight, int bottomLeft, int bottomRight, int top, int bottom) {
        // The left slope is passed bottom-first and the right slope top-first, so each is filled
        // toward the outside of the shape.
        fillSlope(graphics, bottomLeft, bottom, topLeft, top);
        fillSlope(graphics, topRight, top, bottomRight, bottom);
        graphics.fillRect(topLeft, top, topRight - topLeft, bottom - top);
    }

    // Fills the triangle between a slanted edge and the vertical through one of its ends, row by row.
    private static void fillSlope(Graphics graphics, int x1, int y1, int x2, int y2) {
        int maxX;
        int minX;
        if (x2 > x1) {
            maxX = x2;
            minX = x1;
        } else {
            maxX = x1;
            minX = x2;
        }
        int width = maxX - minX;
        int maxY;
        int minY;
        if (y2 > y1) {
            maxY = y2;
            minY = y1;
        } else {
            maxY = y1;
            minY = y2;
        }
        // When height is zero both loops are skipped, so no division by zero occurs.
        int height = maxY - minY;
        if (y1 < y2) {
            for (int row = 0; row < height; row++) {
                // Row n is width * n / height pixels long, growing away from x1. For example,
                // width 13 and height 13 gives row n exactly n pixels. The full-width row is never
                // drawn.
                graphics.fillRect(x1, y1 + row, width * row / height, 1);
            }
            return;
        }
        for (int row = 0; row < height; row++) {
            // Here the rows extend leftward from x2, covering the triangle on the other side of
            // the edge.
            graphics.fillRect(x2 - width * row / height, y2 + row, width * row / height, 1);
        }
    }

	/**
	 * Draws one frame of the transition animation. state2 counts its frames;
	 * at 17 the game moves on to the next state.
	 */
	private void drawState(Graphics g) {

		if (state2 <= 8) {
			drawBackground(g, level, 0);
		} else {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
		}
		switch (state2) {
		case 0:
		case 1:
		case 2:
			phase = 9;
			drawPlane(g, player.size);
			drawGauge(g);
			// Steps 0..2 wait here until the player is centred, or in phase 3, before the
			// animation moves on.
			if (level == 3 || ((player.x == 0 && player.y == 0))) {
				g.drawImage(allyImages[0], player.x + 64, player.y + 64 + 3, Graphics.HCENTER | Graphics.VCENTER);
				state2++;
			} else {
				/* Ease the player's offset back towards the centre */
				if (player.x < 0) {
					Marker playerVar7 = player;
					playerVar7.x += 9;
				} else if (player.x > 0) {
					Marker playerVar6 = player;
					playerVar6.x -= 9;
				}
				// Snaps to 0 when within one 9px step, so the offset settles instead of swinging
				// past the centre. The vertical step below does the same with 4px.
				if (-9 < player.x && player.x < 9) {
					player.x = 0;
				}
				if (player.y < 0) {
					Marker playerVar5 = player;
					playerVar5.y += 4;
				} else if (player.y > 0) {
					Marker playerVar4 = player;
					playerVar4.y -= 4;
				}
				if (-4 < player.y && player.y < 4) {
					player.y = 0;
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
				g.drawImage(allyImages[0], player.x + 64, player.y + 64 - (state2 * 5), Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(allyImages[1], player.x + 64, player.y + 64 - (state2 * 5), Graphics.HCENTER | Graphics.VCENTER);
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
			drawText(g, StringTable.getString(95), 64, 64, 1, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 13:
		case 15:
			drawText(g, StringTable.getString(95), 64, 64, 0, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 16:
			g.setColor(0xffffff);
			g.drawLine(60, 64, 68, 64);
			break;
		default:
			break;
		}

		drawBackground(g);

		// A step that reaches 3 inside the switch is incremented again here in the same frame, so
		// the next frame shows step 4.
		if (state2 >= 3) {
			// Step 17 ends the animation. Phase 5 saves and goes to state 60; any other phase
			// restarts the counter and goes to state 85.
			if (state2 == 17) {
				if (level == 5) {
					releaseTitleImages();
					frame = -9;
					bank = 0;
					campaignComplete = true;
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
		g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}


	private void loadLevelData() {
		/* Loads the font strips and icons from the "select" sheet,
		 * showing load progress as it goes. */
		String loadLabel;
		int i;

		// languageIndex of -1 selects the fixed title label instead of the string table.
		if (languageIndex == -1) {
			loadLabel = "LOADING TITLE";
		} else {
			loadLabel = StringTable.getString(234);
		}
		try {
			fontImages = new Image[6];
			selectImages = new Image[10];
			loader = new SpriteSheet("select");
			loader.keepLoaded = true;
			// Frames 0..5 of the sheet are the font strips and frames 6..15 the icons.
			for (i = 0; i < 6; i++) {
				fontImages[i] = loader.getSpriteImage(i);
			}
			i = 10;
			for (int j = 0; j < i; j++) {
				selectImages[j] = loader.getSpriteImage(6 + j);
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
				advance = LETTER_OFFSETS[c - 'a' + 1] - LETTER_OFFSETS[c - 'a'];
				totalWidth += advance;
			} else if (c >= 'A' && c <= 'Z') {
				advance = LETTER_OFFSETS[c - 'A' + 1] - LETTER_OFFSETS[c - 'A'];
				totalWidth += advance;
			} else if (c >= '0' && c <= '9') {
				advance = DIGIT_OFFSETS[(c - '0') + 1] - DIGIT_OFFSETS[c - '0'];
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
					// Only glyph ids 0..15 take their width from SYMBOL_OFFSETS; ids from 16 on are
					// a fixed 6px, so later entries in that table never affect measured width.
					if (i + 1 < 17) {
						advance11 = SYMBOL_OFFSETS[i + 1] - SYMBOL_OFFSETS[i];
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
		textWrapped = false;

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
					textWrapped = true;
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
				advance = LETTER_OFFSETS[ch + 1] - LETTER_OFFSETS[ch];
				clipW = advance;
				clipH = 5;
				// The clip exposes a single 5px-high glyph, and the strip is shifted left by the
				// glyph's offset so that glyph lands at x.
				g.setClip(x, y, clipW, clipH);
				g.drawImage(fontImages[variant], x - LETTER_OFFSETS[ch], y, Graphics.TOP | Graphics.LEFT);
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
				advance = LETTER_OFFSETS[upperIndex + 1] - LETTER_OFFSETS[upperIndex];
				clipW = advance;
				clipH = 5;
				g.setClip(x, y, clipW, clipH);
				g.drawImage(fontImages[variant], x - LETTER_OFFSETS[upperIndex], y, Graphics.TOP | Graphics.LEFT);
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
				clipW = DIGIT_OFFSETS[charIndex + 1] - DIGIT_OFFSETS[charIndex];
				clipH = 5;
				g.setClip(x, y, clipW, clipH);
				// Digits use the strip two slots after the letter strip for the same variant.
				g.drawImage(fontImages[variant + 2], (x - DIGIT_OFFSETS[charIndex]), y, Graphics.TOP | Graphics.LEFT);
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
				// selectImages has 10 entries, so variant must be 0 or 1 here (selectImages 6..9).
				g.drawImage(selectImages[6 + (variant * 2)], x, y - 3, Graphics.TOP | Graphics.LEFT);
				break;

			case '>':
				clipW = 9;
				g.setClip(0, 0, 128, 128);
				g.drawImage(selectImages[6 + (variant * 2) + 1], x, y - 3, Graphics.TOP | Graphics.LEFT);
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




    /**
     * Draw a character.
     * @param graphics
     * @param c
     * @param x
     * @param y
     * @param set
     * @return width of the drawn glyph
     */
    private int drawGlyph(Graphics graphics, char c, int x, int y, int set)
    {
        // Any character not listed keeps index 0 and is drawn with the '.' glyph.
        int index = 0;
        // Holds the base letter for accented characters and stays unset for the rest.
        char[] tmp = new char[1];
        switch(c)
        {
            case '.' :  index = 0;
            break;
            case '-' :  index = 1;
            break;
            case '!' :  index = 2;
            break;
            case '?' :  index = 3;
            break;
            case '%' :  index = 4;
            break;
            case '\'' : index = 5;
            break;
            case '_' :  index = 6;
            break;
            case '#' :  index = 7;
            break;
            case ':' :  index = 8;
            break;
            case '*' :  index = 9;
            break;
            case '(' :  index = 10;
            break;
            case ')' :  index = 11;
            break;
            case '&' :  index = 12;
            break;
            case ',' :  index = 13;
            break;
            case '/' :  index = 14;
            break;
            case '@' :  index = 15;
            break;
            case 'ß' :  index = 16; // German characters
            break;
            case 'Á' :
            case 'á' :  index = 17;
                        tmp[0] = 'A';
            break;
            case 'Ä' :
            case 'ä' :  index = 18;
                        tmp[0] = 'A';
            break;
            case 'Č' :
            case 'č' :  index = 19;
                        tmp[0] = 'C';
            break;
            case 'Ď' :
            case 'ď' :  index = 20;
                        tmp[0] = 'D';
            break;
            case 'É' :
            case 'é' :  index = 21;
                        tmp[0] = 'E';
            break;
            case 'Ĕ' :
            case 'ĕ' :  index = 22;
                        tmp[0] = 'E';
            break;
            case 'Í' :
            case 'í' :  index = 23;
                        tmp[0] = 'I';
            break;
            case 'Ñ' :
            case 'ñ' :  index = 24;
                        tmp[0] = 'N';
            break;
            case 'Ň' :
            case 'ň' :  index = 25;
                        tmp[0] = 'N';
            break;
            case 'Ó' :
            case 'ó' :  index = 26;
                        tmp[0] = 'O';
            break;
            case 'Ö' :
            case 'ö' :  index = 27;
                        tmp[0] = 'O';
            break;
            case 'Ě' :
            case 'ě' :  index = 28;
                        tmp[0] = 'E';
            break;
            case 'Ř' :
            case 'ř' :  index = 28;
                        tmp[0] = 'R';
            break;
            case 'Š' :
            case 'š' :  index = 29;
                        tmp[0] = 'S';
            break;
            case 'Ť' :
            case 'ť' :  index = 30;
                        tmp[0] = 'T';
            break;
            case 'Ü' :
            case 'ü' :  index = 31;
                        tmp[0] = 'U';
            break;
            case 'Ú' :
            case 'ú' :  index = 32;
                        tmp[0] = 'U';
            break;
            case 'Ů' :
            case 'ů' :  index = 33;
                        tmp[0] = 'U';
            break;
            case 'Ý' :
            case 'ý' :  index = 34;
                        tmp[0] = 'Y';
            break;
            case 'Ž' :
            case 'ž' :  index = 35;
                        tmp[0] = 'Z';
            break;
            case 'À' :
            case 'à' :  index = 36;
                        tmp[0] = 'A';
            break;
            case 'Â' :
            case 'â' :  index = 37;
                        tmp[0] = 'A';
            break;
            case '¿' :  index = 38;
            break;
            case '¡' :  index = 39;
            break;
            case 'Ç' :
            case 'ç' :  index = 40;
                        tmp[0] = 'C';
            break;
            case 'È' :
            case 'è' :  index = 36;
                        tmp[0] = 'E';
            break;
            case 'Ê' :
            case 'ê' :  index = 37;
                        tmp[0] = 'E';
            break;
            case 'Ì' :
            // These indices hold the accent alone, so letters with the same accent share one: 36
            // for À, È, Ì and Ù, and 37 for Â, Ê, Î, Ô and Û.
            case 'ì' :  index = 36;
                        tmp[0] = 'I';
            break;
            case 'Î' :
            case 'î' :  index = 37;
                        tmp[0] = 'I';
            break;
            case 'Ô' :
            case 'ô' :  index = 37;
                        tmp[0] = 'O';
            break;
            case 'Ù' :
            case 'ù' :  index = 36;
                        tmp[0] = 'U';
            break;
            case 'Û' :
            case 'û' :  index = 37;
                        tmp[0] = 'U';
            break;
            default :
            break;
        }

//
//  Get the boundaries of the glyph
//
        int glyphLeft  = SYMBOL_OFFSETS[index];
        // Glyphs 0 to 15 are as wide as the gap to the next offset. For example, '!' at index 2
        // spans 12 - 8 = 4 pixels. From index 16 on, every glyph is 6 pixels wide.
        int nextLeft   = (index + 1 < 17 ? SYMBOL_OFFSETS[index + 1] - SYMBOL_OFFSETS[index] : 6);

//
//  Accented letters: draw the base letter, then the accent above it
//
        if (index >= 17 && index != 38 && index != 39)
        {
            drawChars(graphics, tmp, x, y, set);
            y -= 4;
        }

//
//  Cedilla is drawn below the letter
//
        if (index == 40)
            y += 8;

        // Clips to one glyph, 5 pixels high. The clip is still in place after this returns.
        graphics.setClip(x, y, nextLeft, 5);
        // Shifts the strip left so the glyph's left edge lands on x. Index 38 is shifted one pixel
        // further.
        graphics.drawImage(fontImages[set + 4], x - glyphLeft - (index == 38 ? 1 : 0), y, Graphics.LEFT | Graphics.TOP);

        // Returns only this glyph's own width, including for accented letters drawn over a base
        // letter.
        return nextLeft;
    }


 
    private void loadStage(int nStage)
{
    String szLabel = StringTable.getString(221);
//
//  undo resource files
//
    allyImages  = null;
    arrowImages  = null;
    backgroundImages   = null;

    // Any exception ends loading silently, and arrays not yet filled keep null entries.
    try
    {
//
//  Allied shots
//
        loader = new SpriteSheet("ally");
    loader.keepLoaded = true;

        showProgress(StringTable.getString(221), 7, 0);
        allyImages = new Image[2];
        allyImages[0] = loader.getImage(difficulty, 40);
        allyImages[1] = loader.getImage(difficulty, 20);

        showProgress(StringTable.getString(221), 7, 6);

//
//  Boss graphics
//
        switch (nStage)
        {
            case 1 :

                loader = new SpriteSheet("boss1");
    loader.keepLoaded = true;

                bossImages = new Image[7];
                showProgress(szLabel, 7, 0);
                // Five copies of frame 0, at offsets 100, 80, 60, 40 and 20.
                for (int i = 0; i < 5; i++)
                {
                    optionsScreen = loader.getFrame(0);
                    optionsScreen.setScale(100-i*20);

                    bossImages[i] = optionsScreen.getImage();
                    showProgress(szLabel, 7, i+1);
                }

                bossImages[5] = loader.getSpriteImage(1);
                showProgress(szLabel, 7, 6);

                bossImages[6] = loader.getSpriteImage(2);
                showProgress(szLabel, 7, 6);

                loadGunnerImages();
                break;

            case 2 :
                backgroundImages = new Image[7];

                loader = new SpriteSheet("enemy3");
    loader.keepLoaded = true;

                for (int i = 0; i < 5; i++)
                {
                    optionsScreen = loader.getFrame(0);
                    optionsScreen.setScale(100-i*20);

                    backgroundImages[i] = optionsScreen.getImage();
                    showProgress(szLabel, 5, i+1);
                }

                // Records slot types without loading their images here.
                bonusScores[0] = 3;
                bonusScores[1] = 4;
                // Resets only the first seven of the eight actors, and each must already exist.
                for (int i = 0; i < 7; i++)
                {
                    enemies[i].e = 0;
                }

                loader = new SpriteSheet("ally");
    loader.keepLoaded = true;

        backgroundImages[5] = loader.getImage(0, 50);
                backgroundImages[6] = loader.getImage(0, 30);
                break;

            case 3 :
            // Stages 3 and 5 share the same boss sheet.
            case 5 :

                loader = new SpriteSheet("boss4");
    loader.keepLoaded = true;

                bossImages = new Image[10];
                showProgress(szLabel, 10, 0);

                for (int i = 0; i < 5; i++)
                {
                    optionsScreen = loader.getFrame(0);
                    optionsScreen.setScale(100-i*20);

                    bossImages[i] = optionsScreen.getImage();
                    showProgress(szLabel, 10, i+1);
                }

                bossImages[5] = loader.getSpriteImage(3);
                showProgress(szLabel, 10, 6);

                bossImages[6] = loader.getSpriteImage(5);
                showProgress(szLabel, 10, 7);

                bossImages[7] = loader.getSpriteImage(4);
                showProgress(szLabel, 10, 8);

                bossImages[8] = loader.getSpriteImage(2);
                showProgress(szLabel, 10, 9);

                bossImages[9] = loader.getSpriteImage(1);
                showProgress(szLabel, 10, 10);

                break;

            case 4 :

                loader = new SpriteSheet("boss3");
    loader.keepLoaded = true;

                bossImages = new Image[13];
                showProgress(szLabel, 17, 0);

                for (int i = 0; i < 5; i++)
                {
                    optionsScreen = loader.getFrame(0);
                    optionsScreen.setScale(100-i*20);

                    bossImages[i] = optionsScreen.getImage();
                    showProgress(szLabel, 17, i+1);
                }

                bossImages[5] = loader.getSpriteImage(1);
                bossImages[6] = loader.getSpriteImage(2);

                showProgress(szLabel, 17, 11);
                bossImages[7] = loader.getSpriteImage(3);

                showProgress(szLabel, 17, 12);
                bossImages[8] = loader.getSpriteImage(4);

                showProgress(szLabel, 17, 13);
                bossImages[9] = loader.getSpriteImage(5);

                showProgress(szLabel, 17, 14);
                bossImages[10] = loader.getSpriteImage(6);

                showProgress(szLabel, 17, 15);
                bossImages[11] = loader.getSpriteImage(7);

                showProgress(szLabel, 17, 16);
                bossImages[12] = loader.getSpriteImage(8);

                showProgress(szLabel, 17, 16);

                loadGunnerImages();
                break;
        }
        // Dropping the reference lets the collection below reclaim the sheet.
        loader        = null;

    }
    catch (Exception e) {};
    // Runs even when loading failed.
    Runtime.getRuntime().gc();
}



    /**
     * Create random list of enemy formations
     */
    private void layoutSpawnSlots()
{
//
//  Split the enemies into ten squadrons, by rows and by columns
//
    int nWidth  = 0;
    int nHeight  = 0;
    // Only stages 1 to 5 set a size. Any other stage leaves counts of 0, and the interval division
    // below throws.
    switch (level)
    {
        case 1 : nWidth = 21;
                 nHeight = 9;
                 break;
        case 2 : nWidth = 24;
                 nHeight = 24;
                 break;
        case 3 : nWidth = 30;
                 nHeight = 20;
                 break;
        case 4 : nWidth = 33;
                 nHeight = 27;
                 break;
        case 5 : nWidth = 39;
                 nHeight = 31;
                 break;
    }

    int nSquadrons = 2;
    // Picks the smallest count from 2 up that keeps at most 7 per group. For example, width 21
    // gives 21/3 = 7, so 3 groups.
    for (; nWidth / nSquadrons > 7; nSquadrons++) {};

    int nFormationCount = 2;
    for (; nHeight / nFormationCount > 7; nFormationCount++) {};

    // Adds random extra groups until there are exactly 10, one per spawnPlan entry. For stages 1 to
    // 5 the starting counts are at most 5 + 4, so they never exceed 10. Any other random result
    // adds nothing, and the loop draws again.
    while ((nSquadrons + nFormationCount) < 10)
    {
        switch (randomInt(0, 2))
        {
            case 0 :
                nSquadrons++;
                break;

            case 1 :
                nFormationCount++;
                break;
        }
    }

    for (int i = 0; i < nSquadrons; i++)
    {
        spawnPlan[i].g  = 0;
        spawnPlan[i].size = nWidth/nSquadrons;

        // The remainder goes to the first groups. For example, height 9 over 2 groups gives 5 and
        // 4.
        if (i < nWidth % nSquadrons)
            spawnPlan[i].size++;

        spawnPlan[i].d = randomInt(0, 5);
        // Spacing inside the 60-frame window. For example, 7 enemies spawn every 8 frames.
        spawnPlan[i].e  = 60/spawnPlan[i].size;
    }

    for (int j = 0; j < nFormationCount; j++)
    {
        spawnPlan[nSquadrons+j].g  = 1;
        spawnPlan[nSquadrons+j].size = nHeight/nFormationCount;

        if (j < nHeight % nFormationCount)
            spawnPlan[nSquadrons+j].size++;

        spawnPlan[nSquadrons+j].d = randomInt(0, 5);
        spawnPlan[nSquadrons+j].e  = 60/spawnPlan[nSquadrons+j].size;
    }

    Runtime.getRuntime().gc();
}



    private void layoutDefaultSpawns()
    {
        //
        //  Make up five squadrons with one line or one column
        //
        int nColumns = 2;
        int nRows    = 2;

        // Always ends with exactly five entries, at indices 0 to 4.
        while ((nColumns + nRows) < 5)
        {
            switch(randomInt(0, 2))
            {
                case 0 :
                    nColumns++;
                    break;

                case 1 :
                    nRows++;
                    break;
            }
        }

        //
        //  Spread seven enemies over the first squadrons (formation time = 60 frames)
        //
        for (int i = 0; i < nColumns; i++)
        {
            spawnPlan[i].g  = 0;
            // For example, 3 columns get 3, 2 and 2 enemies, spawned every 20, 30 and 30 frames.
            spawnPlan[i].size = 7/nColumns;              // Compute squadron size

            if (i < 7 % nColumns)
                spawnPlan[i].size++;                     // Spread the remainder

            spawnPlan[i].d = randomInt(0, 5);        // Random start offset
            spawnPlan[i].e  = 60/spawnPlan[i].size; // Start every 60/n frames
        }

        //
        //  Fill up the remaining eight and program the interval (Formation time = 60 frames)
        //
        for (int j = 0; j < nRows; j++)
        {
            spawnPlan[nColumns+j].g  = 1;
            spawnPlan[nColumns+j].size = 8/nRows;
            if (j < 8 % nRows)
                spawnPlan[nColumns+j].size++;
            spawnPlan[nColumns+j].d = randomInt(0, 5);
            spawnPlan[nColumns+j].e  = 60/spawnPlan[nColumns+j].size;
        }

        Runtime.getRuntime().gc();
    }



    /**
     * Create enemies according to plan
     */
    private void updateSpawns()
{
    int number;

    // Each plan entry owns a 60-frame window starting at frame 30, and number is the frame within
    // that window. Before frame 30 the remainder is negative, so nothing spawns.
    if ((number = (frame-30) % 60) >= 0)
    {
        // The entry (frame-30)/60 must stay below 10 to index spawnPlan, so this holds only
        // while frame is under 630.
        if (number % spawnPlan[(frame-30)/60].e == 0)
        {
            initActor(spawnSlot, spawnPlan[(frame-30)/60].g, spawnPlan[(frame-30)/60].d);
            // Cycles through 0 to 7, one value per slot of enemies.
            spawnSlot = (spawnSlot < 7 ? spawnSlot + 1 : 0);
        }
    }
}



    private void advanceTimeline()
{
    if (frame < 330)
    {
//
//  Last intro frame
//
        if (frame == 329)
        {
            for (int i = 0; i < 7; i++)
                resetTank(i);
            previousState = 30;
            return;
        }

        // Each 12-frame cycle moves actors 0 to 3 in turn, 3 frames apart. Before frame 30 the
        // remainder is negative and no case matches.
        switch ((frame-30) % 12)
        {
            case 0 :
                enemies[0].size = enemies[0].d = 0;
                enemies[0].x -= 9;

                // Wraps back in from the left edge to x = 54.
                if (enemies[0].x < -9)
                    enemies[0].x = 54;
                break;

            case 3 :
                enemies[1].size = enemies[1].d = 0;
                enemies[1].x -= 9;

                if (enemies[1].x < -9)
                    enemies[1].x = 54;
                break;

            case 6 :
                enemies[2].size = enemies[2].d = 0;
                enemies[2].x -= 9;

                if (enemies[2].x < -9)
                    enemies[2].x = 54;
                break;

            case 9 :
                enemies[3].size = enemies[3].d = 0;
                enemies[3].x -= 9;

                if (enemies[3].x < -9)
                    enemies[3].x = 54;
                break;
        }
    }

    else
    {
        // The intro is over, so the frame count restarts and the stage loads.
        frame = 0;
        scrollX = 0;
        loadTextArray(level, 1);
        setPageIndex(0);
        initLevel(level);
        loadStage(level);

        for (int i = 0; i < 3; i++)
            missiles[i].active = false;
    }

}



    /**
     * Load enemies at several spots as triggered by timer
     */
    private void tickSpawn()
{
    // Spawns twice per 60 frames, at 0 and at 10 frames past each window start from frame 30.
    if (((frame-30) % 60 == 0) || ((frame-30) % 60 == 10))
    {
        initActor(spawnSlot, 0, frame % 5);
        spawnSlot = (spawnSlot < 7 ? spawnSlot + 1 : 0);
    }
}


 
    private void loadGunnerImages()
    {
        String szLabel = StringTable.getString(222);
        try
        {
            // Replaces the shared loader, so the caller's sheet reference is gone from here on.
            loader = new SpriteSheet("gunner");
    loader.keepLoaded = true;
            arrowImages = new Image[11];

            showProgress(szLabel, 7, 0);
            // Fills indices 0 to 5 with frames 0 to 2 at offset 100, then again at offset 90.
            for (int j = 0; j < 2; j++)
            {
                for (int i = 0; i < 3; i++)
                {
                    optionsScreen = loader.getFrame(i);
                    optionsScreen.setScale(100-j*10);
                    arrowImages[i+3*j] = optionsScreen.getImage();
                }
                showProgress(szLabel, 7, j+1);
            }

            // Fills indices 6 to 8 with frame 1 at offsets 60, 40 and 20.
            for (int j = 2; j < 5; j++)
            {
                optionsScreen = loader.getFrame(1);
                optionsScreen.setScale(100-j*20);

                arrowImages[6+j-2] = optionsScreen.getImage();
                showProgress(szLabel, 7, j+1);
            }

                    optionsScreen = loader.getFrame(4);
            arrowImages[9] = optionsScreen.getImage();
            showProgress(szLabel, 7, 6);

            optionsScreen = loader.getFrame(3);
            arrowImages[10] = optionsScreen.getImage();
            showProgress(szLabel, 7, 7);
        
            loader = null;
        }
        catch (Exception e) {};
    }



    private void loadEnemySet(int nType)
{
    bossImages = null;
    // Two slots of five images each: slot 0 fills indices 0 to 4 and slot 1 fills 5 to 9.
    backgroundImages = new Image[10];

    switch (nType)
    {
        case 1 :
            loadEnemyImages(0, 0);
            loadEnemyImages(1, 3);
            break;

        case 2 :
            // Skipped once the intro has set previousState to 30.
            if (previousState != 30)
            {
                loadEnemyImages(0, 1);
                loadEnemyImages(1, 3);
            }
            break;

        case 3 :
            loadEnemyImages(0, 2);
            loadEnemyImages(1, 4);
            break;

        case 4 :
            loadEnemyImages(0, 1);
            loadEnemyImages(1, 4);
            break;

        case 5 :
            loadEnemyImages(0, 1);
            loadEnemyImages(1, 2);
            break;
    }
}




    /**
     * Load bitmaps for active enemy type
     * @param nType image slot (0 or 1)
     * @param nId typeOfEnemy
     */
    private void loadEnemyImages(int nType, int nId)
    {
        String szLabel = StringTable.getString(220);
        showProgress(szLabel, 10, 0);
        try
        {
            // Ids 0 to 5 load "enemy" plus the id, and 6 and 7 load the second boss sheet. Any
            // other id loads nothing.
            switch (nId)
            {
                case 0 :
                case 1 :
                case 2 :
                case 3 :
                case 4 :
                case 5 :

                    loader = new SpriteSheet("enemy" + nId);
    loader.keepLoaded = true;

                    for (int i = 0; i < 5; i++)
                    {
                        optionsScreen = loader.getFrame(0);
                        optionsScreen.setScale(100-i*20);

                        backgroundImages[i+5*nType] = optionsScreen.getImage();
                        showProgress(szLabel, 10, i+1+5*nType);
                    }
                    break;

                case 6 :
                case 7 :

                    loader = new SpriteSheet("boss2");
    loader.keepLoaded = true;

                    for (int i = 0; i < 5; i++)
                    {
                        optionsScreen = loader.getFrame(0);
                        optionsScreen.setScale(100-i*20);

                        backgroundImages[i+5*nType] = optionsScreen.getImage();
                        showProgress(szLabel, 10, i+1+5*nType);
                    }
                    break;
            }

        
            loader        = null;

        }
        catch (Exception e) {};

        // Recorded even when nothing was loaded or loading failed.
        bonusScores[nType] = nId;
        Runtime.getRuntime().gc();
    }



    /**
     * Load front page image
     */
    private void loadTitleImages()
{
    try
    {
//
    // Initialize background images
//
        paraImage = Image.createImage("/para.png");

        loader = new SpriteSheet("title");
    loader.keepLoaded = true;
        frameImages = new Image[2];
        for (int idx = 0; idx < frameImages.length; idx++)
        {
            if (frameImages[idx] == null)
                frameImages[idx] = loader.getSpriteImage(idx);
        }

            loader      = null;
    }
    catch (Exception e) {};
}



    /**
     * Remove front page image
     */
    private void releaseTitleImages()
    {
        frameImages = null;
    }


 
    /**
     * Load the player's sprite images
     */
    private void loadPlayerImages(int nTheme)
{
    String szLabel = StringTable.getString(232);
    try
    {
//
//  Reserve all the bitmaps, show progress and load them
//
        bulletImages = new Image[15];

//
    // Main Sprite Sheet depends on selected character
    //
        loader = (nTheme == 0) ? new SpriteSheet("mav") : new SpriteSheet("ice");
    loader.keepLoaded = true;

        // 38 progress steps in all: 15 sprites, 9 rotations, one step for the turn sheet, 6 turn
        // frames, then the final step.
        showProgress(szLabel, 38, 0);

        for (int i = 0; i < bulletImages.length; i++)
        {
            if (bulletImages[i] == null)
                bulletImages[i] = loader.getSpriteImage(i);
            showProgress(szLabel, 38, i+1);
        }

//
//  Frame 7 rotated in 45 degree steps
//
        turnImages = new Image[9 + 6];

        for (int i = 0; i < 9; i++)
        {
            optionsScreen = loader.getFrame(7);
            // Angles run from 360 down to 0 in 45-degree steps.
            optionsScreen.setAngle(45 * (8-i));

            if (turnImages[i] == null)
                turnImages[i] = optionsScreen.getImage();
            showProgress(szLabel, 38, i+16);
        }

//
//  Turn frames
//
        showProgress(szLabel, 38, 25);
        loader = new SpriteSheet("turn");
    loader.keepLoaded = true;

        for (int i = 0; i < 6; i++)
        {
            if (turnImages[9+i] == null)
                turnImages[9+i] = loader.getSpriteImage(i);
            showProgress(szLabel, 38, i+26);
        }

        showProgress(szLabel, 38, 38);
        loader = null;
    }
    catch (Exception e) {};
    Runtime.getRuntime().gc();
}


    private void clearSprites() {
        String title = StringTable.getString(218);
        try {
            // Progress is reported out of 31 steps: 0 and 1 for skin, 9 to 14 for boom, 26 to 30
            // for common, then 31.
            showProgress(title, 31, 0);

            loader = new SpriteSheet("skin");
            loader.keepLoaded = true;
            iconImages = new Image[4];
            iconImages[0] = loader.getSpriteImage(0);
            iconImages[1] = loader.getSpriteImage(1);
            iconImages[2] = loader.getSpriteImage(2);
            // Slot 3 is a mirrored copy of image 2. drawFrameTop draws slot 2 at the left edge and
            // slot 3 at x 95.
            iconImages[3] = loader.getMirroredImage(2);
            showProgress(title, 31, 1);

            loader = new SpriteSheet("boom");
            loader.keepLoaded = true;
            effectImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                if (i < 3) {
                    effectImages[i] = loader.getSpriteImage(i);
                } else {
                    effectImages[i] = loader.getImage(i - 3, 50);
                }
                showProgress(title, 31, 9 + i);
            }

            loader = new SpriteSheet("common");
            loader.keepLoaded = true;
            commonFrames = new Image[30];
            commonIcons = new Image[10];
            // Each pass draws a frame at opacity 100, 80, 60, 40 or 20. commonIcons 0-4 and 5-9
            // hold frames 0 and 1. commonFrames 0-24 hold frames 2 to 6, five fade steps each.
            for (int transitionLevel = 0; transitionLevel < 5; transitionLevel++) {
                optionsScreen = loader.getFrame(0);
                optionsScreen.setScale(100 - transitionLevel * 20);
                commonIcons[transitionLevel] = optionsScreen.getImage();

                optionsScreen = loader.getFrame(1);
                optionsScreen.setScale(100 - transitionLevel * 20);
                commonIcons[5 + transitionLevel] = optionsScreen.getImage();

                optionsScreen = loader.getFrame(2);
                optionsScreen.setScale(100 - transitionLevel * 20);
                commonFrames[transitionLevel] = optionsScreen.getImage();

                optionsScreen = loader.getFrame(3);
                optionsScreen.setScale(100 - transitionLevel * 20);
                commonFrames[5 + transitionLevel] = optionsScreen.getImage();

                optionsScreen = loader.getFrame(4);
                optionsScreen.setScale(100 - transitionLevel * 20);
                commonFrames[10 + transitionLevel] = optionsScreen.getImage();

                optionsScreen = loader.getFrame(5);
                optionsScreen.setScale(100 - transitionLevel * 20);
                commonFrames[15 + transitionLevel] = optionsScreen.getImage();

                optionsScreen = loader.getFrame(6);
                optionsScreen.setScale(100 - transitionLevel * 20);
                commonFrames[20 + transitionLevel] = optionsScreen.getImage();

                showProgress(title, 31, 26 + transitionLevel);
            }
            optionsScreen = loader.getFrame(7);
            commonFrames[26] = optionsScreen.getImage();
            optionsScreen = loader.getFrame(8);
            commonFrames[27] = optionsScreen.getImage();
            optionsScreen = loader.getFrame(9);
            commonFrames[28] = optionsScreen.getImage();
            optionsScreen = loader.getFrame(10);
            commonFrames[29] = optionsScreen.getImage();

            // Slot 25 is frame 6 flipped, and slots 26 to 29 are frames 7 to 10 at full opacity.
            optionsScreen = loader.getFrame(6);
            optionsScreen.flip();
            commonFrames[25] = optionsScreen.getImage();

            showProgress(title, 31, 31);
            // loader is cleared only when loading completes. An exception skips the rest of the
            // loading and this line, leaving later arrays null or partly filled, and gc still
            // runs.
            loader = null;

        } catch (Exception ex) {
        }

        Runtime.getRuntime().gc();
    }


    private void releaseImages(boolean isLevelChange) {
        // 게임에서 이미 로드 된 이미지들을 게임중 보여지지 않을만한 것들을 해제 해준다.
        showProgress(StringTable.getString(234), 9, 0);
        bulletImages = null;
        effectImages = null;

        showProgress(StringTable.getString(234), 9, 3);
        commonFrames = null;
        commonIcons = null;

        // Progress is out of 9. Without a level change it jumps straight to 9, and boss,
        // background, ally and arrow images are kept. stageImages and iconImages are never
        // released here.
        showProgress(StringTable.getString(234), 9, isLevelChange ? 5 : 9);
        if (isLevelChange) {
            bossImages = null;
            showProgress(StringTable.getString(234), 9, 7);
            backgroundImages = null;
            allyImages = null;
            showProgress(StringTable.getString(234), 9, 9);
            arrowImages = null;
        }

        Runtime.getRuntime().gc();
    }


    private void loadStage2(int transitionLevel) {
        // 게임중 사용 하는 스테이지에 관련된 이미지를 읽어온다.
        String message = new StringBuffer().append(StringTable.getString(219)).append(" ").append(transitionLevel).toString();
        showProgress(message, 6, 0);

        // In draw state 70 the buffer is cleared to black and painted at once, before the slow
        // loading starts.
        if (pendingState == 70) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 128);
            repaint();
            serviceRepaints();
        }

        // These references are dropped before the new arrays are allocated, so the old images can
        // be collected first.
        allyImages = null;
        arrowImages = null;

        bossImages = null;
        backgroundImages = null;

        try {
            loader = new SpriteSheet("stage");
            loader.keepLoaded = true;
            showProgress(message, 6, 0);
            stageImages = new Image[5];
            // allyImages is built only for stage 2 when previousState is not 40. Otherwise it
            // stays null, and callers must allow for that.
            allyImages = transitionLevel == 2 && previousState != 40 ? new Image[5] : null;
            for (int i = 0; i < 5; i++) {
                // transitionLevel is 1-based: stage n uses frame n - 1. A value below 1 asks for a
                // negative frame.
                optionsScreen = loader.getFrame(transitionLevel - 1);
                optionsScreen.setScale(100 - i * 20);
                stageImages[i] = optionsScreen.getImage();

                if (transitionLevel == 2 && previousState != 40) {
                    optionsScreen = loader.getFrame(5);
                    optionsScreen.setScale(100 - i * 20);
                    allyImages[i] = optionsScreen.getImage();
                }

                showProgress(message, 6, i + 1);
            }

            showProgress(message, 6, 6);

            loader = null;
        } catch (Exception ex) {
        }

        Runtime.getRuntime().gc();
    }


    private void resetGame() {
        // This resets everything for a new game and allocates fresh objects for every pool.
        // advanceStage relies on these objects existing.
        difficulty = 0;
        frame = 0;
        for (int i = 0; i < 10; i++) {
            spawnPlan[i] = new Marker();
        }

        for (int i = 0; i < 3; i++) {
            bonusScores[i] = 0;
        }

        bulletSlot = 0;
        missileSlot = 0;
        activeSide = 0;
        spriteColumn = 2;
        spriteRow = 1;
        player = new Marker();
        player.x = 0;
        player.y = 0;
        player.size = 0;
        // missiles and enemyShots share the same seven-slot loop. Both start inactive.
        for (int b = 0; b < 7; b++) {
            enemyShots[b] = new Marker();
            enemyShots[b].active = false;
            missiles[b] = new Marker();
            missiles[b].active = false;
        }
        for (int b = 0; b < 3; b++) {
            bullets[b] = new Marker();
        }
        for (int e = 0; e < 8; e++) {
            enemies[e] = new Marker();
        }
        for (int cl = 0; cl < 20; cl++) {
            clouds[cl] = new Marker();
        }
        for (int q = 0; q < 6; q++) {
            killCounts[q] = 0;
            accuracy[q] = 0;
            hits[q] = 0;
        }
        bank = 0;
        rolling = false;
        angle = 0;
        scrollY = 0;
        scrollX = 0;
    }


    private void advanceStage() {
        spawnSlot = 0;
        phase = 9;
        lastDirection = 9;
        bonusEnabled = true;
        hitDamage = 0;
        rollGauge = 0;
        lockCount = 0;
        if (previousState != 40) {
            missilesLaunched = 0;
            missileHits = 0;
        }
        frame = 0;
        bulletSlot = 0;
        missileSlot = 0;
        activeSide = 0;
        spriteColumn = 2;
        spriteRow = 1;
        // This dereferences player, missiles, enemyShots and enemies without allocating them, so
        // resetGame() must have run at least once before this method.
        player.x = 0;
        player.y = 0;
        player.size = 0;
        for (int x = 0; x < 7; x++) {
            enemyShots[x].active = false;
            missiles[x].active = false;
        }
        // Only slots 0 to 6 of the eight enemies entries are reset. Slot 7 keeps its previous
        // state.
        for (int x = 0; x < 7; x++) {
            initActor(x, 0, -1);
        }
        // This runs after initActor, so it overrides the offset set there. Every reset actor ends
        // with offset 80.
        for (int x = 0; x < 7; x++) {
            enemies[x].size = 0;
            enemies[x].d = 80;
        }
        phase = 9;

        bank = 0;
        rolling = false;
        angle = 0;
        scrollY = 0;
        scrollX = 0;
        redrawMode = 4;
        layoutSpawnSlots();
        // On level 2, unless previousState is 40, actors 0 to 3 are placed in a row at x 0, 18,
        // 36, 54 and y 16 with timer -1. previousState then becomes 35.
        if (level == 2 && previousState != 40) {
            for (int p = 0; p < 4; p++) {
                enemies[p].x = p * 18;
                enemies[p].y = 16;
                enemies[p].d = 0;
                enemies[p].size = -1;
            }
            previousState = 35;
        }
        initClouds();

        redrawMode = 4;
        // pick the state that follows the stage change
        if (state == 40) {
            state = level != 1 ? 40 : 140;
        } else {
            frame = level > 1 ? 21 : 0;
            state = level == 5 ? 30 : 140;
        }

        MusicPlayer.instance.stopCurrent();
        playMusic(1);
        // These snapshots are taken last, after all resets. stageStartCounts and stageStartScore hold the
        // values at the start of this stage.
        for (int x = 0; x < 6; x++) {
            stageStartCounts[x] = counts[x];
        }
        stageStartScore = score;
    }


    private void initActor(int index, int startX, int enemyType) {
        enemies[index].g = startX;
        enemies[index].size = 0;
        enemies[index].e = 8;
        enemies[index].f = -1;
        // enemyType -1 uses the default slot, 0..4 select a formation slot by index
        switch (enemyType) {
            case -1:
                enemies[index].x = 32;
                enemies[index].y = 32;
                break;
            default:
                break;
            case 0:
                switch (index) {
                    case 0:
                        enemies[index].x = 0;
                        enemies[index].y = 11;
                        break;
                    case 1:
                        enemies[index].x = 32;
                        enemies[index].y = 11;
                        break;
                    case 2:
                        enemies[index].x = 11;
                        enemies[index].y = 11;
                        break;
                    case 3:
                        enemies[index].x = 21;
                        enemies[index].y = 11;
                        break;
                    case 4:
                        enemies[index].x = 6;
                        enemies[index].y = 5;
                        break;
                    case 5:
                        enemies[index].x = 26;
                        enemies[index].y = 5;
                        break;
                    case 6:
                        enemies[index].x = 16;
                        enemies[index].y = 5;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (index) {
                    case 0:
                        enemies[index].x = 8;
                        enemies[index].y = 0;
                        break;
                    case 1:
                        enemies[index].x = 8;
                        enemies[index].y = 16;
                        break;
                    case 2:
                        enemies[index].x = 8;
                        enemies[index].y = 5;
                        break;
                    case 3:
                        enemies[index].x = 8;
                        enemies[index].y = 11;
                        break;
                    case 4:
                        enemies[index].x = 24;
                        enemies[index].y = 2;
                        break;
                    case 5:
                        enemies[index].x = 24;
                        enemies[index].y = 14;
                        break;
                    case 6:
                        enemies[index].x = 24;
                        enemies[index].y = 8;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (index) {
                    case 0:
                        enemies[index].x = 0;
                        enemies[index].y = 0;
                        break;
                    case 1:
                        enemies[index].x = 16;
                        enemies[index].y = 16;
                        break;
                    case 2:
                        enemies[index].x = 32;
                        enemies[index].y = 0;
                        break;
                    case 3:
                        enemies[index].x = 5;
                        enemies[index].y = 5;
                        break;
                    case 4:
                        enemies[index].x = 10;
                        enemies[index].y = 10;
                        break;
                    case 5:
                        enemies[index].x = 22;
                        enemies[index].y = 10;
                        break;
                    case 6:
                        enemies[index].x = 27;
                        enemies[index].y = 5;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (index) {
                    case 0:
                        enemies[index].x = 0;
                        enemies[index].y = 16;
                        break;
                    case 1:
                        enemies[index].x = 16;
                        enemies[index].y = 0;
                        break;
                    case 2:
                        enemies[index].x = 32;
                        enemies[index].y = 16;
                        break;
                    case 3:
                        enemies[index].x = 5;
                        enemies[index].y = 10;
                        break;
                    case 4:
                        enemies[index].x = 10;
                        enemies[index].y = 5;
                        break;
                    case 5:
                        enemies[index].x = 22;
                        enemies[index].y = 5;
                        break;
                    case 6:
                        enemies[index].x = 27;
                        enemies[index].y = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (index) {
                    case 0:
                        enemies[index].x = 16;
                        enemies[index].y = 0;
                        break;
                    case 1:
                        enemies[index].x = 0;
                        enemies[index].y = 8;
                        break;
                    case 2:
                        enemies[index].x = 16;
                        enemies[index].y = 16;
                        break;
                    case 3:
                        enemies[index].x = 32;
                        enemies[index].y = 16;
                        break;
                    case 4:
                        enemies[index].x = 8;
                        enemies[index].y = 4;
                        break;
                    case 5:
                        enemies[index].x = 24;
                        enemies[index].y = 4;
                        break;
                    case 6:
                        enemies[index].x = 16;
                        enemies[index].y = 12;
                        break;
                    default:
                        break;
                }
                break;
        }
        enemies[index].active = false;
        // bonusScores has three slots, so startX must be 0 to 2. After a resetGame()
        // every slot is 0 and the default branch runs. For example, type -1 gives y 32, lowered to
        // 24, offset 0.
        switch (bonusScores[startX]) {
            case 3:
            case 4:
                enemies[index].y -= 8;
                if (enemies[index].y < 0) {
                    enemies[index].y = 0;
                }
                enemies[index].d = 96;
                break;
            case 5:
            case 6:
            case 7:
                enemies[index].y = 16;
                enemies[index].d = 0;
                break;
            // For the default branch, y drops by 8 and is clamped at 0. Offset ends at 0 on both
            // sides of the clamp.
            default:
                enemies[index].y -= 8;
                if (enemies[index].y < 0) {
                    enemies[index].y = 0;
                    enemies[index].d = 0;
                } else {
                    enemies[index].d = 0;
                }
                break;
        }
    }


    private void drawHud(Graphics g) {
        // viewOffset is 1 when previousState is 40. Each row of this screen is then shifted by a
        // multiple of it.
        int viewOffset = previousState == 40 ? 1 : 0;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 128);
        // 2055999 is 0x1F5F3F.
        g.setColor(2055999);
        g.drawRect(4, 2, 120, 10);
        if (previousState == 40) {
            g.drawLine(64, 2, 64, 12);
            drawText(g, StringTable.getString(55), 12, 5, 1, 20);
        } else {
            g.drawLine(47, 2, 47, 12);
            drawText(g, StringTable.getString(72), 12, 5, 1, 20);
        }
        drawText(g, new StringBuffer().append("").append(score).toString(), 114, 5, 0, 24);
        if (previousState == 40) {
            g.drawImage(selectImages[1 + difficulty], 26, 16 + viewOffset * 12, 20);
        }
        // The entry row is drawn only for rankRow 0 to 9, shown as rank rankRow + 1.
        if (rankRow != -1 && rankRow < 10) {
            drawText(
                    g,
                    new StringBuffer().append(rankRow + 1).append("").append(rankSuffix).toString(),
                    24 + viewOffset * 38, 18 + viewOffset * 12, 0, 20);
            // 65280 is 0x00FF00, pure green.
            g.setColor(65280);
            // The underline runs from x 57 + 13*menuIndex to 65 + 13*menuIndex, at y 25 +
            // 23*viewOffset. It sits under the glyph chosen by menuIndex.
            g.drawLine(60 + menuIndex * 13 - 3, 36 + viewOffset * 12 - 11 + 11
                    * viewOffset,
                    68 + menuIndex * 13 - 3, 36 + viewOffset * 12 - 11 + 11
                    * viewOffset);
            // Only the first three charValues are shown, each used as an index into CHARSET.
            // Every value must be 0 to CHARSET.length - 1.
            for (int i = 0; i < 3; i++) {
                drawText(
                        g,
                        new StringBuffer().append("").append(CHARSET[charValues[i]])
                                .toString(),
                        70 + i * 13 - 8, 28 + viewOffset * 12 - 11 + 11 * viewOffset,
                        0, 17);
            }
        } else {
            drawText(
                    g,
                    StringTable.getString(48),
                    64, 28 + viewOffset * 12 - 11, 0, 17);
        }
        if (previousState != 40) {
            g.setColor(2055999);
            g.drawRect(4, 28, 120, 48);
            g.drawLine(26, 28, 26, 76);
            g.drawLine(28, 28, 28, 76);
            g.drawLine(58, 28, 58, 76);
            g.drawLine(94, 28, 94, 76);
            g.drawLine(4, 36, 124, 36);
            g.drawLine(4, 44, 124, 44);
            g.drawLine(4, 52, 124, 52);
            g.drawLine(4, 60, 124, 60);
            g.drawLine(4, 68, 124, 68);
            drawText(g, StringTable.getString(52), 34, 30, 1, 20);
            drawText(g, StringTable.getString(53), 68, 30, 1, 20);
            drawText(g, StringTable.getString(54), 100, 30, 1, 20);
        }
        if (previousState != 40) {
            // Rows for stages at or beyond level show "-" instead of a value. Text y is 38 +
            // 8*stat, which falls between the grid lines drawn above.
            for (int stat = 0; stat < 5; stat++) {
                drawText(
                        g,
                        new StringBuffer().append(StringTable.getString(49)).append(stat + 1).toString(),
                        9, 51 + stat * 8 - 2 - 11, 1, 20);
                if (stat >= level) {
                    drawText(g, "-", 44, 51 + stat * 8 - 2 - 11, 1, 17);
                } else {
                    drawText(
                            g,
                            new StringBuffer().append("").append(killCounts[stat]).toString(),
                            44, 51 + stat * 8 - 2 - 11, 1, 17);
                }
                if (stat >= level) {
                    drawText(g, "-", 78, 51 + stat * 8 - 2 - 11, 1, 17);
                } else {
                    drawText(
                            g,
                            new StringBuffer().append(accuracy[stat]).append("%").toString(),
                            78, 51 + stat * 8 - 2 - 11, 1, 17);
                }
                if (stat >= level) {
                    drawText(g, "-", 110, 51 + stat * 8 - 2 - 11, 1, 17);
                } else {
                    drawText(
                            g,
                            new StringBuffer().append("").append(hits[stat]).toString(),
                            110, 51 + stat * 8 - 2 - 11, 1, 17);
                }
            }
        }
        // The bottom box starts at y 78, or at 69 when viewOffset is 1.
        g.drawRect(4, 89 - viewOffset * 9 - 11, 120, 39 + viewOffset);
        g.drawLine(4, 99 - viewOffset * 9 - 11, 124, 99 - viewOffset * 9 - 11);
        g.drawLine(4, 119 - viewOffset * 9 - 11, 124, 119 - viewOffset * 9 - 11);
        g.drawLine(47, 119 - viewOffset * 9 - 11, 47, 126 - viewOffset * 9 - 11 + 2);
        drawText(g, StringTable.getString(50), 10, 92 - viewOffset * 9 - 11, 0, 20);
        drawText(g, StringTable.getString(55), 18, 101 - viewOffset * 9 - 11, 1, 20);
        drawText(g, StringTable.getString(56), 18, 107 - viewOffset * 9 - 11, 1, 20);
        drawText(g, StringTable.getString(57), 18, 113 - viewOffset * 9 - 11, 1, 20);
        drawText(g, StringTable.getString(51), 12, 122 - viewOffset * 9 - 11, 1, 20);
        drawText(
                g,
                new StringBuffer().append("").append(killCounts[5]).toString(),
                112, 101 - viewOffset * 9 - 11, 0, 24);
        // This is integer division by level, so level must be at least 1 or an ArithmeticException
        // is thrown. For example, accuracy[5] of 250 over 3 levels shows 83%.
        drawText(
                g,
                new StringBuffer().append(accuracy[5] / level).append("%").toString(),
                112, 107 - viewOffset * 9 - 11, 0, 24);
        drawText(
                g,
                new StringBuffer().append("").append(hits[5]).toString(),
                112, 113 - viewOffset * 9 - 11, 0, 24);
        drawText(
                g,
                StringTable.getString(30 + (score < 20000 ? 0 : score < 32000 ? 1 : score < 44000 ? 2 : score < 56000 ? 3 : score < 68000 ? 4 : 5)),
                54, 122 - viewOffset * 9 - 11, 0, 20);
        drawText(
                g,
                new StringBuffer().append("* : ").append(StringTable.getString(211)).toString(),
                2, 121, 0, 20);

        // serviceRepaints blocks until the whole 128x128 area has been painted.
        repaint(0, 0, 128, 128);
        serviceRepaints();
    }


    private void drawFrameTop(Graphics g) {
        // The anchor value Graphics.LEFT | Graphics.TOP equals 20.
        g.drawImage(iconImages[2], 1, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(iconImages[3], 95, 0, Graphics.LEFT | Graphics.TOP);
    }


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
				drawText(g, StringTable.getString(96), 64, 66, (5 - delayTimer), 3);
				drawText(g, StringTable.getString(230), 64, 108, 0, 3);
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
				drawText(g, (StringTable.getString(1) + "?"), 64, 46, (5 - delayTimer), 3);
				drawText(g, (StringTable.getString(229) + " " + continues), 64, 66, 0, 3);
				drawText(g, ("* : " + StringTable.getString(46)), 4, 118, 0, 20);
				drawText(g, ("# : " + StringTable.getString(47)), 124, 118, 0, 24);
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
		// frame advances by one line.
		int yPos = (22 - bank * 2);
		String scrollText = "";
		for (int i = 0; i < 20; i++) {
			scrollText = (scrollText + StringTable.getString(167 + i) + ((i != 19)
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

		Enumeration rows = v.elements();

		String s = null;
		// Skip the frame lines that have already scrolled off the top.
		for (int i = 0; i < frame; i++) {
			if (rows.hasMoreElements()) {
				s = (String) rows.nextElement();
			}
		}
		for (int i = 0; i < 9; i++) {
			if ((frame + i >= 0) && (frame + i <= v.size()) && rows.hasMoreElements()) {
				s = (String) rows.nextElement();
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
			if (frame < v.size()) {
				frame++;
			} else {
				frame = 0;
				level = 1;
				previousState = 30;
				state = 17;
			}
		}

		drawText(g, ("# : " + StringTable.getString(215)), 127, 121, 0, 24);
		repaint(0, 0, 128, 128);
		serviceRepaints();
	}


	private void drawCredits(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, 128);
		String scrollText = "";
		for (int i = 0; i < 13; i++) {
			scrollText = (scrollText + StringTable.getString(187 + i) + ((i != 19) ? " "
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

		Enumeration rows = v.elements();

		String s = null;
		for (int i = 0; i < frame; i++) {
			if (rows.hasMoreElements()) {
				s = (String) rows.nextElement();
			}
		}
		for (int i = 0; i < 9; i++) {
			if ((frame + i >= 0) && (frame + i <= v.size())) {
				if (rows.hasMoreElements()) {
					s = (String) rows.nextElement();
					// Only lines up to index 12 are drawn, and the credits end after 12 steps
					// whatever v.size() is.
					if ((frame + i >= 0) && (frame + i <= 12)) {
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
			if (frame < 12) {
				frame++;
			} else {
				frame = 0;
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
		if ((keyCode == -5) || (keyCode == KEY_NUM5)) {
			return FIRE;
		} else if ((keyCode == -3) || (keyCode == KEY_NUM4)) {
			return LEFT;
		} else if ((keyCode == -4) || (keyCode == KEY_NUM6)) {
			return RIGHT;
		} else if (keyCode == -1 || (keyCode == KEY_NUM2)) {
			return UP;
		} else if (keyCode == -2 || (keyCode == KEY_NUM8)) {
			return DOWN;
		} else {
			return 0;
		}
	}


	public final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}


    // Key codes: -6 or 42 ('*') confirm, -7 or 35 ('#') go back.
    private void handleKey(int keyCode) {
        // All keys are dropped while loading is set.
        if (!loading) {
            switch (state) {
                case 5:
                    switch (state2) {
                        case 0:
                            // Back exits through destroyApp straight away.
                            int selectAction = getGameAction(keyCode);
                            if (keyCode == -6 || keyCode == KEY_STAR) {
                                selectAction = 8;
                            } else if (keyCode == -7 || keyCode == KEY_POUND) {
                                gameMidlet.destroyApp(true);
                            }

                            switch (selectAction) {
                                case 1:
                                    if (menuIndex > 0) {
                                        menuIndex--;
                                        return;
                                    }
                                    menuIndex = 5;
                                    return;
                                case 6:
                                    if (menuIndex < 5) {
                                        menuIndex++;
                                        return;
                                    }
                                    menuIndex = 0;
                                    return;
                                case 8:
                                    loadLanguage(menuIndex);
                                    // languageIndex keeps the chosen row, because menuIndex is reset to
                                    // 0 right after. state2 3 waits for one more key before
                                    // switching to state 10.
                                    languageIndex = this.menuIndex;
                                    this.menuIndex = 0;
                                    state2 = 3;
                                    return;
                                default:
                                    return;
                            }
                        case 3:
                            state2 = 0;
                            frame = 0;
                            state = 10;
                            return;
                        default:
                            return;
                    }
                case 10:
                    switch (state2) {
                        case 0:
                            // Before frame 4, a key jumps the intro ahead to frame 4. Later keys
                            // do nothing here.
                            if (frame < 4) {
                                frame = 4;
                                return;
                            }
                            return;
                        case 1:
                            int menuAction = getGameAction(keyCode);
                            if (keyCode == -6 || keyCode == KEY_STAR) {
                                menuAction = 8;
                            }

                            switch (menuAction) {
                                case 1:
                                    if (menuIndex > 0) {
                                        menuIndex--;
                                        // Row 3 is skipped in both directions unless
                                        // campaignComplete is set. Wrapping lands on 0 or 7, never
                                        // on 3, so the wrap paths need no check.
                                        if (!campaignComplete && menuIndex == 3) {
                                            menuIndex = 2;
                                            return;
                                        }
                                        return;
                                    }
                                    menuIndex = 7;
                                    return;
                                case 6:
                                    if (menuIndex < 7) {
                                        menuIndex++;
                                        if (!campaignComplete && menuIndex == 3) {
                                            menuIndex = 4;
                                            return;
                                        }
                                        return;
                                    }
                                    menuIndex = 0;
                                    return;
                                case 8:
                                    frame = 0;
                                    // Row 7 opens the exit confirmation (state2 3) with its cursor
                                    // on 0. Other rows go to state2 2.
                                    if (menuIndex == 7) {
                                        menuIndex = 0;
                                        state2 = 3;
                                        return;
                                    }
                                    state2 = 2;
                                    return;
                                default:
                                    return;
                            }
                        case 3:
                            int confirmAction = getGameAction(keyCode);
                            if (keyCode == -6 || keyCode == KEY_STAR) {
                                confirmAction = 8;
                            } else if (keyCode == -7 || keyCode == KEY_POUND) {
                                // Back cancels to the menu with the cursor on row 7. Confirm on
                                // row 0 exits; on any other row it does the same as back.
                                menuIndex = 7;
                                state2 = 1;
                            }

                            switch (confirmAction) {
                                case 8:
                                    if (menuIndex == 0) {
                                        gameMidlet.destroyApp(true);
                                        return;
                                    }
                                    state2 = 1;
                                    menuIndex = 7;
                                    return;
                                default:
                                    return;
                            }
                        case 4:
                            // Only back leaves this sub-screen.
                            if (keyCode != -7 && keyCode != KEY_POUND) {
                                return;
                            }
                            state2 = 1;
                            return;
                        default:
                            return;
                    }

                case 11:
                    switch (frame) {
                        case 8:
                        case 9:
                            int continueAction = getGameAction(keyCode);
                            if (keyCode == -6 || keyCode == KEY_STAR || continueAction == 8) {
                                // && binds tighter than ||, so this reads (level >= 5 and
                                // previousState not 40) or (state2 before the last pageBreaks
                                // index). A null pageBreaks counts as a list whose last index is 0.
                                if (level >= 5 && previousState != 40 || state2 < (pageBreaks != null
                                        ? pageBreaks.length - 1 : 0)) {
                                    // Given the test above, previousState 40 here implies state2
                                    // is below the last index. So in state 40 each confirm steps
                                    // state2 through pageBreaks, and every other case goes to the
                                    // shop.
                                    if (previousState == 40 && state2 <= (pageBreaks != null
                                            ? pageBreaks.length - 1 : 0)) {
                                        state2 += 1;
                                        return;
                                    }
                                    // Snapshot the owned counts on entering the shop. Selling
                                    // refuses to drop below this snapshot, so only units bought
                                    // during this visit can be returned.
                                    System.arraycopy(counts, 0, stageStartCounts, 0, 6);
                                    state2 = 0;
                                    state = 70;
                                    return;
                                }
                                // Outside state 40, the first confirm on frame 8 only moves to
                                // frame 9; the second confirm leaves.
                                if (previousState != 40 && frame < 9) {
                                    frame += 1;
                                    return;
                                }
                                // Level 1 goes through state 180 with pendingState set, instead of
                                // opening the shop.
                                if (level == 1) {
                                    lines = null;
                                    dialogShown = true;
                                    pendingState = state;
                                    state = 180;
                                    return;
                                }
                                // The same snapshot is taken here, so the shop's sell floor holds
                                // on this path too.
                                System.arraycopy(counts, 0, stageStartCounts, 0, 6);
                                state2 = 0;
                                state = 70;
                                return;
                            }
                            // Back is honoured only when previousState is 40. It returns to
                            // difficulty selection and drops pageBreaks and lines.
                            if ((keyCode == -7 || keyCode == KEY_POUND) && previousState == 40) {
                                state2 = 0;
                                frame = 0;
                                state = 17;
                                bonus = 0;
                                pageBreaks = null;
                                lines = null;
                                loadTitleImages();
                                releaseImages(false);
                                return;
                            }
                            return;
                        default:
                            // Frames 8 and 9 are handled by the case above, so this back key acts
                            // only from frame 10 on.
                            if ((keyCode == -7 || keyCode == KEY_POUND) && frame >= 8) {
                                updateBonusState();
                                return;
                            }
                            return;
                    }

                case 15:
                case 20:
                case 25:
                case 30:
                case 35:
                case 40:
                    int flightAction = getGameAction(keyCode);
                    // Inverted controls swap up/down and the top and bottom key rows.
                    if (checkboxes[0]) {
                        if (flightAction == 1) {
                            flightAction = 6;
                        } else if (flightAction == 6) {
                            flightAction = 1;
                        }

                        switch (keyCode) {
                            case KEY_NUM1:
                                keyCode = KEY_NUM7;
                                break;
                            case KEY_NUM2:
                                keyCode = KEY_NUM8;
                                break;
                            case KEY_NUM3:
                                keyCode = KEY_NUM9;
                                break;
                            case KEY_NUM7:
                                keyCode = KEY_NUM1;
                                break;
                            case KEY_NUM8:
                                keyCode = KEY_NUM2;
                                break;
                            case KEY_NUM9:
                                keyCode = KEY_NUM3;
                                break;
                        }
                    }

                    // Only the soft key -7 pauses here. '#' (35) fires processShot instead, unlike
                    // the menus, where both mean back.
                    switch (keyCode) {
                        case -7:
                            delayTimer = 0;
                            menuIndex = 0;
                            // previousState remembers the flight state for the pause menu to
                            // return to. delayTimer restarts at 0, and the pause menu waits until
                            // it reaches 5.
                            previousState = state;
                            state = 90;
                            break;
                        case -6:
                        case KEY_STAR:
                            // Side 2 fires only while counts[4] is positive.
                            if (counts[4] > 0) {
                                redrawMode = 10;
                                activeSide = 2;
                                launchMissile(2);
                            }
                            break;
                        case KEY_POUND:
                            processShot();
                            break;
                        case KEY_NUM0:
                            // This acts only after the pause-menu sequence has set sequenceDone.
                            // It needs enemies[0..3] to be non-null.
                            if (sequenceDone) {
                                initClouds();
                                for (int i = 0; i < 3; i++) {
                                    enemies[i].size = 5;
                                }

                                enemies[3].e = 0;
                                frame = 639;
                                if (state == 35) {
                                    previousState = 30;
                                }
                            }
                            break;
                        // Digit keys give direction codes 1-8: the top row 1, 5, 2, the middle 6
                        // and 7, and the bottom row 3, 8, 4. Keys 2 and 8 set only the vertical
                        // axis, and keys 4 and 6 only the horizontal, leaving the other axis as it
                        // was.
                        case KEY_NUM1:
                            spriteColumn = 1;
                            spriteRow = 2;
                            phase = 1;
                            break;
                        case KEY_NUM2:
                            spriteRow = 2;
                            phase = 5;
                            break;
                        case KEY_NUM3:
                            spriteColumn = 3;
                            spriteRow = 2;
                            phase = 2;
                            break;
                        case KEY_NUM4:
                            spriteColumn = 1;
                            phase = 6;
                            break;
                        // Key 5 fires through the game-action switch below.
                        case KEY_NUM5:
                            flightAction = 8;
                            break;
                        case KEY_NUM6:
                            spriteColumn = 3;
                            phase = 7;
                            break;
                        case KEY_NUM7:
                            spriteColumn = 1;
                            spriteRow = 0;
                            phase = 3;
                            break;
                        case KEY_NUM8:
                            spriteRow = 0;
                            phase = 8;
                            break;
                        case KEY_NUM9:
                            spriteColumn = 3;
                            spriteRow = 0;
                            phase = 4;
                            break;
                    }
                    // This runs after the key switch, so a game action overrides what a digit key
                    // set. Up, left, right and down set the same values as keys 2, 4, 6 and 8.
                    switch (flightAction) {
                        case 1:
                            spriteRow = 2;
                            phase = 5;
                            break;
                        case 2:
                            spriteColumn = 1;
                            phase = 6;
                            break;
                        case 5:
                            spriteColumn = 3;
                            phase = 7;
                            break;
                        case 6:
                            spriteRow = 0;
                            phase = 8;
                            break;
                        case 8:
                            redrawMode = 10;
                            // activeSide 2 belongs to the confirm-key weapon, so fire moves it
                            // back to side 0. Sides 0 and 1 draw on counts[2] and counts[3].
                            if (activeSide == 2) {
                                activeSide = 0;
                            }
                            if (counts[activeSide + 2] > 0) {
                                launchMissile(activeSide);
                            } else if (counts[1 - activeSide + 2] > 0) {
                                activeSide = 1 - activeSide;
                            }
                            break;
                    }
                    // A second press of the same direction starts a banking move.
                    if (rolling || rollGauge != 5) {
                        return;
                    }
                    // Banking needs rolling false and rollGauge at 5. Starting a bank sets
                    // rolling, which blocks further banks until it is cleared.
                    if (lastDirection == phase) {
                        // Directions 1, 3 and 6 bank +2, and 2, 4 and 7 bank -2. The vertical
                        // codes 5 and 8 return without updating lastDirection.
                        switch (phase) {
                            case 1:
                            case 3:
                            case 6:
                                bank = 2;
                                break;
                            case 2:
                            case 4:
                            case 7:
                                bank = -2;
                                break;
                            default:
                                return;
                        }
                        rolling = true;
                        rollGauge = 0;
                        // 9 matches no direction, so a third press cannot chain another bank
                        // straight away.
                        lastDirection = 9;
                        return;
                    }
                    // A different direction clears bank and becomes the new candidate for a double
                    // tap.
                    bank = 0;
                    lastDirection = phase;
                    return;
                case 17:
                    int difficultyAction = getGameAction(keyCode);
                    if (keyCode == -6 || keyCode == KEY_STAR) {
                        difficultyAction = 8;
                    } else if ((keyCode == -7 || keyCode == KEY_POUND) && frame < 10) {
                        loadTitleImages();
                        releaseImages(false);
                        menuIndex = 0;
                        frame = 0;
                        state2 = 1;
                        state = 10;
                    }

                    switch (state2) {
                        case 1:
                            // The first left or right picks difficulty 0 or 1 and breaks out to
                            // advance state2. frame restarts so the next step waits 5 frames.
                            if (difficultyAction == 2) {
                                difficulty = 0;
                                frame = 0;
                                break;
                            } else if (difficultyAction == 5) {
                                difficulty = 1;
                                frame = 0;
                                break;
                            } else {
                                return;
                            }
                        case 2:
                            // Keys are ignored until 5 frames have passed since the last change.
                            if (frame < 5) {
                                return;
                            }
                            switch (difficultyAction) {
                                case 2:
                                case 5:
                                    frame = 0;
                                    difficulty = 1 - difficulty;
                                    return;
                                case 8:
                                    state2 += 1;
                                    return;
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                    state2 += 1;
                    return;

                case 18:
                    // Keys are accepted from frame 7 on.
                    if (frame >= 7) {
                        int loadAction = getGameAction(keyCode);
                        if (keyCode == -6 || keyCode == KEY_STAR) {
                            loadAction = 8;
                        } else if (keyCode == -7 || keyCode == KEY_POUND) {
                            menuIndex = 1;
                            frame = 16;
                            state2 = 1;
                            state = 10;
                        }

                        switch (loadAction) {
                            // Left and right switch the save slot, since difficulty doubles as the
                            // slot index.
                            case 2:
                            case 5:
                                difficulty = 1 - difficulty;
                                return;
                            case 8:
                                // Each save slot takes 28 bytes.
                                if (saveSlots[difficulty * 28] != 0) {
                                    // itemCap is the shop's cap on items 2, 3 and 4. It is 20 in
                                    // slot 0 and 24 in slot 1.
                                    itemCap = difficulty == 0 ? 20 : 24;
                                    level = saveSlots[difficulty * 28];
                                    // Masking each byte with 255 undoes sign extension before the
                                    // shift. For example, bytes 0, 1, 134, 160 rebuild a score of
                                    // 100000.
                                    score = ((saveSlots[1 + difficulty * 28] & 255) << 24) + ((
                                            saveSlots[2 + difficulty * 28] & 255) << 16) + ((
                                            saveSlots[3 + difficulty * 28] & 255) << 8) + (
                                            saveSlots[4 + difficulty * 28] & 255);
                                    coins = ((saveSlots[5 + difficulty * 28] & 255) << 8) + (
                                            saveSlots[6 + difficulty * 28] & 255);
                                    counts[0] = saveSlots[7 + difficulty * 28];
                                    counts[1] = saveSlots[8 + difficulty * 28];
                                    counts[2] = saveSlots[9 + difficulty * 28];
                                    counts[3] = saveSlots[10 + difficulty * 28];
                                    counts[4] = saveSlots[11 + difficulty * 28];
                                    counts[5] = saveSlots[12 + difficulty * 28];
                                    for (int i = 0; i < 5; i++) {
                                        killCounts[i] = saveSlots[13 + i * 3 + difficulty * 28];
                                        accuracy[i] = saveSlots[14 + i * 3 + difficulty * 28];
                                        hits[i] = saveSlots[15 + i * 3 + difficulty * 28];
                                    }

                                    // The slot holds the level that was just finished, because
                                    // state 85 saves before its own level++. Loading therefore
                                    // resumes at the following level.
                                    level++;
                                    frame = 0;
                                    state2 = 0;
                                    pendingState = state;
                                    state = 180;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 19:
                    // Keys are accepted only on frame 6.
                    if (frame == 6) {
                        int optionsAction = getGameAction(keyCode);
                        if (keyCode == -6 || keyCode == KEY_STAR) {
                            optionsAction = 8;
                        } else if (keyCode == -7 || keyCode == KEY_POUND) {
                            // Back from a row saves the settings and returns to the menu. From the
                            // wipe confirmation (state2 4) it goes back to row 3.
                            if (state2 < 4) {
                                saveRecord();
                                frame = 16;
                                state2 = 1;
                                state = 10;
                            } else {
                                state2 = 3;
                            }
                        }

                        switch (optionsAction) {
                            case 1:
                                // state2 4 is the wipe confirmation and ignores movement.
                                if (state2 != 4) {
                                    if (state2 > 0) {
                                        state2 -= 1;
                                        return;
                                    }
                                    state2 = 3;
                                    return;
                                }
                                return;
                            case 2:
                            case 5:
                                if (state2 < 3) {
                                    checkboxes[state2] = !checkboxes[state2];
                                    // stop is called whenever checkboxes[2] ends up false,
                                    // whichever row was toggled.
                                    if (!checkboxes[2]) {
                                        MusicPlayer.instance.stopCurrent();
                                    }

                                    // Music and a sound start only when row 2 itself has just been
                                    // switched on.
                                    if (state2 != 2 || !checkboxes[2]) {
                                        return;
                                    }
                                    playMusic(1);
                                    playSound(0);
                                    return;
                                }
                                return;
                            case 6:
                                if (state2 != 4) {
                                    if (state2 < 3) {
                                        state2 += 1;
                                        return;
                                    }
                                    state2 = 0;
                                    return;
                                }
                                return;
                            case 8:
                                if (state2 == 3) {
                                    state2 = 4;
                                    return;
                                } else if (state2 == 4) {
                                    // This wipes the save data and resets both high score tables
                                    // to score 0, initials of space, '-', space, and flag 2.
                                    initTables();
                                    for (int i = 0; i < 14; i++) {
                                        highScores[i] = 0;
                                        initials[i][0] = 32;
                                        initials[i][1] = 45;
                                        initials[i][2] = 32;
                                        scoreDifficulties[i] = 2;
                                    }

                                    saveRecord();
                                    frame = 16;
                                    state2 = 1;
                                    state = 10;
                                    return;
                                } else {
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                    return;
                case 50:
                    // Keys are ignored until delayTimer reaches 4.
                    if (delayTimer >= 4) {
                        switch (state2) {
                            case 0:
                                switch (previousState) {
                                    case 20:
                                    case 25:
                                    case 30:
                                    case 35:
                                        delayTimer = 0;
                                        // With continues above 0 a retry is offered in state2 1. At 0, continues
                                        // is refilled to 5 before computeRank.
                                        if (continues > 0) {
                                            state2 += 1;
                                            return;
                                        } else {
                                            continues = 5;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                computeRank();
                                return;
                            case 1:
                                switch (keyCode) {
                                    case -7:
                                    case KEY_POUND:
                                        continues = 5;
                                        computeRank();
                                        return;
                                    case -6:
                                    case KEY_STAR:
                                        continues--;
                                        boolean skipToNext = false;
                                        // A retry from 25, or from 20 except on level 2, goes
                                        // through state 180 back to state 11 as state 35 or 30.
                                        // Any other retry restarts the level directly.
                                        if (previousState == 25) {
                                            previousState = 35;
                                            skipToNext = true;
                                        } else if (previousState == 20 && level != 2) {
                                            previousState = 30;
                                            skipToNext = true;
                                        }

                                        if (skipToNext) {
                                            state = 180;
                                            pendingState = 11;
                                        }

                                        // Item counts and score are rolled back to stageStartCounts
                                        // and stageStartScore on both retry paths.
                                        System.arraycopy(stageStartCounts, 0, counts, 0, 6);
                                        score = stageStartScore;
                                        if (!skipToNext) {
                                            advanceStage();
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    }
                    return;
                case 60:
                    int resultAction = getGameAction(keyCode);
                    // Only the fire game action is accepted here. The '*' and soft-key mapping
                    // used by other screens is not applied.
                    if (resultAction == 8) {
                        state2 = 0;
                        state = 85;
                        return;
                    }
                    return;
                case 70:
                    int shopAction = getGameAction(keyCode);
                    if (keyCode == -6 || keyCode == KEY_STAR) {
                        shopAction = 8;
                    } else if ((keyCode == -7 || keyCode == KEY_POUND) && state2 == 1) {
                        state2 = 0;
                    }

                    if (state2 == 0) {
                        switch (shopAction) {
                            case 1:
                                if (menuIndex > 0) {
                                    menuIndex--;
                                    return;
                                }
                                menuIndex = 5;
                                return;
                            case 2:
                                switch (menuIndex) {
                                    case 0:
                                    case 1:
                                        // Items 0 and 1 cost 10 per owned unit plus 10, up to 5
                                        // units. Owning 2, the next one costs 30.
                                        if (counts[menuIndex] >= 5 || coins < counts[menuIndex] * 10 + 10) {
                                            return;
                                        }
                                        coins -= counts[menuIndex] * 10 + 10;
                                        counts[menuIndex]++;
                                        return;
                                    case 2:
                                    case 3:
                                        // Items 2 and 3 cost 1 coin each and are capped at
                                        // itemCap.
                                        if (counts[menuIndex] >= itemCap || coins < 1) {
                                            return;
                                        }
                                        coins -= 1;
                                        counts[menuIndex]++;
                                        return;
                                    case 4:
                                        // Item 4 costs 5 coins and shares itemCap.
                                        if (counts[menuIndex] >= itemCap || coins < 5) {
                                            return;
                                        }
                                        coins -= 5;
                                        counts[menuIndex]++;
                                        return;
                                    case 5:
                                        // Item 5 has a fixed cap of 35 rather than itemCap.
                                        if (counts[menuIndex] >= 35 || coins < 1) {
                                            return;
                                        }
                                        coins -= 1;
                                        counts[menuIndex]++;
                                        return;
                                    default:
                                        return;
                                }
                            case 5:
                                switch (menuIndex) {
                                    case 0:
                                    case 1:
                                        if (counts[menuIndex] <= stageStartCounts[menuIndex]) {
                                            return;
                                        }
                                        // This refunds exactly what the last unit cost. With 3
                                        // owned, 30 comes back and the count drops to 2; buying
                                        // again costs 30.
                                        coins += (counts[menuIndex] - 1) * 10 + 10;
                                        counts[menuIndex]--;
                                        return;
                                    case 2:
                                    case 3:
                                    default:
                                        if (counts[menuIndex] <= stageStartCounts[menuIndex]) {
                                            return;
                                        }
                                        coins += 1;
                                        counts[menuIndex]--;
                                        return;
                                    case 4:
                                        if (counts[menuIndex] <= stageStartCounts[menuIndex]) {
                                            return;
                                        }
                                        coins += 5;
                                        counts[menuIndex]--;
                                        return;
                                }
                            case 6:
                                if (menuIndex < 5) {
                                    menuIndex++;
                                    return;
                                }
                                menuIndex = 0;
                                return;
                            case 8:
                                state2 = 1;
                                return;
                            default:
                                return;
                        }
                    } else {
                        switch (shopAction) {
                            case 2:
                            case 5:
                                // This toggles between options 1 and 2: 2 - (1 - 1) = 2 and 2 - (2
                                // - 1) = 1.
                                state2 = 2 - (state2 - 1);
                                return;
                            case 8:
                                // Only option 1 leaves the shop. Back returns to the item list
                                // only from option 1.
                                if (state2 == 1) {
                                    pendingState = state;
                                    state = 180;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                case 85:
                    int saveAction = getGameAction(keyCode);
                    if (keyCode == -6 || keyCode == KEY_STAR) {
                        saveAction = 8;
                    }

                    if (state2 != 0) {
                        switch (keyCode) {
                            case -7:
                            case -6:
                            case KEY_POUND:
                            case KEY_STAR:
                                if (keyCode == -6 || keyCode == KEY_STAR) {
                                    saveSlots[difficulty * 28] = (byte) (level & 255);
                                    saveSlots[1 + difficulty * 28] = (byte) (score >> 24 & 255);
                                    saveSlots[2 + difficulty * 28] = (byte) (score >> 16 & 255);
                                    saveSlots[3 + difficulty * 28] = (byte) (score >> 8 & 255);
                                    saveSlots[4 + difficulty * 28] = (byte) (score & 255);
                                    // Only the low 16 bits of coins are kept. Counts and stats
                                    // keep one byte each, and only indices 0-4 of the stat arrays
                                    // are written.
                                    saveSlots[5 + difficulty * 28] = (byte) (coins >> 8 & 255);
                                    saveSlots[6 + difficulty * 28] = (byte) (coins & 255);
                                    saveSlots[7 + difficulty * 28] = (byte) (counts[0] & 255);
                                    saveSlots[8 + difficulty * 28] = (byte) (counts[1] & 255);
                                    saveSlots[9 + difficulty * 28] = (byte) (counts[2] & 255);
                                    saveSlots[10 + difficulty * 28] = (byte) (counts[3] & 255);
                                    saveSlots[11 + difficulty * 28] = (byte) (counts[4] & 255);
                                    saveSlots[12 + difficulty * 28] = (byte) (counts[5] & 255);
                                    for (int i = 0; i < 5; i++) {
                                        saveSlots[13 + i * 3 + difficulty * 28] = (byte) (killCounts[i] & 255);
                                        saveSlots[14 + i * 3 + difficulty * 28] = (byte) (accuracy[i] & 255);
                                        saveSlots[15 + i * 3 + difficulty * 28] = (byte) (hits[i] & 255);
                                    }

                                    saveRecord();
                                }

                                // Both confirm (after saving) and back (without saving) end here,
                                // so either way the next level and its story follow.
                                level++;
                                frame = 0;
                                state2 = 0;
                                previousState = 30;
                                state = 11;
                                return;
                            default:
                                return;
                        }
                    } else if (saveAction == 8) {
                        // Level 5 leads to high score entry instead of the save prompt.
                        if (level == 5) {
                            state2 = 0;
                            int i = 0;
                            while (true) {
                                if (i >= 7) {
                                    break;
                                }

                                // Only the first table (entries 0-6) is searched, matching state
                                // 130. The first row whose score is at most this one takes the
                                // entry, so a tie is placed above the existing score.
                                if (highScores[i] <= score) {
                                    rankSuffix = ".";
                                    rankRow = i;
                                    state = 130;
                                    return;
                                }
                                i++;
                            }

                            // When no row qualifies, the entry screen still shows. The -1 tells
                            // its confirm step to store nothing.
                            rankRow = -1;
                            frame = 0;
                            state = 130;
                            return;
                        }
                        state2 = 1;
                        return;
                    } else {
                        return;
                    }
                case 90:
                    // Keys are ignored until delayTimer is exactly 5; pausing sets it to 0. Values
                    // of 6 and above mean the quit confirmation.
                    if (delayTimer == 5) {
                        int pauseAction = getGameAction(keyCode);
                        if (keyCode == -6 || keyCode == KEY_STAR) {
                            pauseAction = 8;
                        } else if (keyCode == -7 || keyCode == KEY_POUND) {
                            // Resuming with back repeats the steps of menu row 0 below. Both paths
                            // restore the same fields, so they must change together.
                            delayTimer = 0;
                            redrawMode = 4;
                            if (previousState == 20 || previousState == 25) {
                                repaintPending = true;
                            }

                            if (previousState == 120) {
                                gameFinished = true;
                            }

                            state = previousState;
                        }

                        // A key outside the sequence does not reset sequenceIndex, so progress
                        // resumes from where it stopped.
                        if (keyCode == KEY_SEQUENCE[sequenceIndex]) {
                            sequenceIndex++;
                        }

                        // Completing the sequence toggles sequenceDone and restarts at 0, so
                        // sequenceIndex always stays a valid index into KEY_SEQUENCE.
                        if (sequenceIndex == KEY_SEQUENCE.length) {
                            sequenceIndex = 0;
                            sequenceDone = !sequenceDone;
                        }

                        switch (pauseAction) {
                            case 1:
                                if (menuIndex > 0) {
                                    menuIndex--;
                                    return;
                                }
                                menuIndex = 4;
                                return;
                            case 2:
                            case 5:
                                switch (menuIndex) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        // Rows 1-3 toggle checkboxes 0-2 and save straight away.
                                        // Left, right and confirm all do the same.
                                        checkboxes[menuIndex - 1] = !checkboxes[menuIndex - 1];
                                        saveRecord();
                                        break;
                                }

                                // The feedback sound plays only when row 3 has just turned
                                // checkboxes[2] on.
                                if (menuIndex == 3 && checkboxes[2]) {
                                    playSound(0);
                                    return;
                                }
                                return;
                            case 6:
                                if (menuIndex < 4) {
                                    menuIndex++;
                                    return;
                                }
                                menuIndex = 0;
                                return;
                            case 8:
                                switch (menuIndex) {
                                    case 0:
                                        delayTimer = 0;
                                        redrawMode = 4;
                                        if (previousState == 20 || previousState == 25) {
                                            repaintPending = true;
                                        }

                                        if (previousState == 120) {
                                            gameFinished = true;
                                        }

                                        state = previousState;
                                        return;
                                    case 1:
                                    case 2:
                                    case 3:
                                        checkboxes[menuIndex - 1] = !checkboxes[menuIndex - 1];
                                        saveRecord();

                                        if (menuIndex != 3 || !checkboxes[2]) {
                                            return;
                                        }
                                        playSound(0);
                                        return;
                                    case 4:
                                        // A delayTimer of 6 switches to the quit confirmation
                                        // handled below. Back from there returns to 5.
                                        delayTimer = 6;
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    } else if (delayTimer >= 6) {
                        if (keyCode != -6 && keyCode != KEY_STAR) {
                            if (keyCode == -7 || keyCode == KEY_POUND) {
                                delayTimer = 5;
                                return;
                            }
                            return;
                        }

                        if (menuIndex == 4) {
                            pendingState = state;
                            state = 180;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 100:
                case 105:
                    int tableAction = getGameAction(keyCode);
                    if (keyCode == -6 || keyCode == KEY_STAR) {
                        tableAction = 8;
                    } else if (keyCode == -7 || keyCode == KEY_POUND) {
                        pendingState = state;
                        state = 180;
                    }

                    // Fire, left or right swap between states 100 and 105, with rankRow -1 and
                    // frame back at 0.
                    if (tableAction == 8 || tableAction == 2 || tableAction == 5) {
                        rankRow = -1;
                        frame = 0;
                        if (state == 100) {
                            state = 105;
                            return;
                        }
                        state = 100;
                        return;
                    }
                    return;
                case 110:
                    if (keyCode == -7 || keyCode == KEY_POUND) {
                        frame = 0;
                        state2 = 1;
                        state = 10;
                        return;
                    }
                    switch (getGameAction(keyCode)) {
                        case 2:
                            // Left and right move state2 by 3 at a time.
                            state2 -= 3;
                            return;
                        case 5:
                            state2 += 3;
                            return;
                        default:
                            return;
                    }
                case 120:
                    // Keys are accepted once delayTimer reaches 5.
                    if (delayTimer >= 5) {
                        int storyAction = getGameAction(keyCode);
                        if (keyCode == -6 || keyCode == KEY_STAR) {
                            storyAction = 8;
                        } else if (keyCode == -7 || keyCode == KEY_POUND) {
                            updateBonusState();
                        }

                        // Only fire and right advance. Back has already called skipStory above.
                        if (storyAction != 8 && storyAction != 5) {
                            return;
                        }

                        // If all four breaks fall before the text's last character, the current
                        // text continues past this page. Paging resumes from the fourth break, and
                        // delayTimer restarts at 3 rather than 0, so it must climb back to 5.
                        if (lineBreaks[0] < texts[textIndex].length() - 1 && lineBreaks[1] < texts[textIndex].length() - 1
                                && lineBreaks[2] < texts[textIndex].length() - 1
                                && lineBreaks[3] < texts[textIndex].length() - 1) {
                            delayTimer = 3;
                            computeLineBreaks(lineBreaks[3]);
                            return;
                        }

                        // Past the last text the story ends through skipStory; otherwise the next
                        // text starts.
                        if (textIndex >= texts.length - 1) {
                            updateBonusState();
                            return;
                        }
                        delayTimer = 0;
                        textIndex++;
                        computeLineBreaks(1);
                        return;
                    }
                    return;
                case 130:
                case 135:
                    int entryAction = getGameAction(keyCode);
                    if (keyCode == -6 || keyCode == KEY_STAR) {
                        entryAction = 8;
                    }

                    switch (entryAction) {
                        case 1:
                            // Adding length - 1 instead of subtracting 1 keeps the operand
                            // non-negative, since Java's % keeps the sign. Index 0 wraps to length
                            // - 1.
                            charValues[menuIndex] = (charValues[menuIndex] + CHARSET.length - 1) % CHARSET.length;
                            return;
                        case 2:
                            // Adding 2 mod 3 steps left with wrap: 0 goes to 2, and 2 goes to 1.
                            menuIndex = (menuIndex + 2) % 3;
                            return;
                        case 5:
                            menuIndex = (menuIndex + 1) % 3;
                            return;
                        case 6:
                            charValues[menuIndex] = (charValues[menuIndex] + 1) % CHARSET.length;
                            return;
                        // State 130 edits entries 0-6 and state 135 entries 7-13 of highScores,
                        // initials and scoreDifficulties.
                        case 8:
                            // Seven entries per high score table.
                            int tableOffset = ((state - 130) / 5) * 7;
                            frame = 0;
                            previousState = state;
                            // A rankRow of -1 means the score did not place, so nothing is
                            // written. The screen still leaves through state 180.
                            if (rankRow != -1) {
                                // Copying runs from the bottom up, so each row moves before it is
                                // overwritten. The previous last row of the table drops off.
                                for (int i = 6; i > rankRow; i--) {
                                    highScores[tableOffset + i] = highScores[(tableOffset + i) - 1];
                                    initials[tableOffset + i][0] = initials[(tableOffset + i) - 1][0];
                                    initials[tableOffset + i][1] = initials[(tableOffset + i) - 1][1];
                                    initials[tableOffset + i][2] = initials[(tableOffset + i) - 1][2];
                                    scoreDifficulties[tableOffset + i] = scoreDifficulties[(tableOffset + i) - 1];
                                }

                                highScores[tableOffset + rankRow] = score;
                                initials[tableOffset + rankRow][0] = CHARSET[charValues[0]];
                                initials[tableOffset + rankRow][1] = CHARSET[charValues[1]];
                                initials[tableOffset + rankRow][2] = CHARSET[charValues[2]];
                                // scoreDifficulties records the difficulty, 0 or 1. The options reset
                                // fills 2, which neither difficulty produces.
                                scoreDifficulties[tableOffset + rankRow] = difficulty;
                                saveRecord();
                            }

                            pendingState = state;
                            state = 180;
                            return;
                        default:
                            return;
                    }
                case 175:
                    // Only back acts here, starting again from level 1 through difficulty
                    // selection (state 17).
                    if (keyCode == -7 || keyCode == KEY_POUND) {
                        frame = 0;
                        level = 1;
                        previousState = 30;
                        state = 17;
                        return;
                    }
                    return;
            }
        }
    }


    /**
     * Works out the rank reached by the score
     */
    private void computeRank() {
        // highScores holds two sets of seven thresholds, and the second set (index 7 to 13) is
        // used when the previous state was 40.
        int offset = (previousState == 40) ? 7 : 0;
        menuIndex = 0;
        frame = 0;
        recordLevelResult();
        // calculate ranking
        state2 = 0;
        for (int i = 0; i < 7; i++) {
            // The first threshold at or below the score wins. The thresholds must therefore run
            // from highest to lowest for index 0 to be the best rank.
            if (highScores[offset + i] <= score) { // Reach points
                rankSuffix = ".";
                rankRow = i;
                state = (previousState == 40) ? 135 : 130;
                return;
            }
        }
        // No threshold was reached. The rank is -1, but the next state is still the same 130 or
        // 135 as on a hit.
        rankRow = -1;
        frame = 11;
        state = (previousState == 40) ? 135 : 130;

    }


    /**
     * State conversion caused by loosening the key
     * @param keyCode int
     */
    public final void keyReleased(int keyCode) {
        // While loading is set, key releases are ignored.
        if (loading) {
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
                drawHorizon(g, partialHeight - 27);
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
                drawHorizon(g, partialHeight);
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
                clouds[i].size += moving_speed;
                if (clouds[i].size >= 10) {
                    clouds[i].size = 0;
                }
                int x = 0;
                int y = 0;
                switch (clouds[i].size) {
                    case 0:
                        // The offset range 0 to 50 spreads a cloud across a band that widens with
                        // depth. Example: frame 0 with offset 25 gives x 0 and y 20 - scrollY.
                        x = -50 + ( (clouds[i].x) * 100) / 50;
                        y = -20 - scrollY + 40;
                        break;
                    case 1:
                        x = -55 + ( (clouds[i].x) * 110) / 50;
                        y = -22 - scrollY + 44;
                        break;
                    case 2:
                        x = -60 + ( (clouds[i].x) * 120) / 50;
                        y = -25 - scrollY + 50;
                        break;
                    case 3:
                        x = -67 + ( (clouds[i].x) * 134) / 50;
                        y = -30 - scrollY + 60;
                        break;
                    case 4:
                        x = -75 + ( (clouds[i].x) * 150) / 50;
                        y = -35 - scrollY + 70;
                        break;
                    case 5:
                        x = -83 + ( (clouds[i].x) * 166) / 50;
                        y = -43 - scrollY + 86;
                        break;
                    case 6:
                        x = -90 + ( (clouds[i].x) * 180) / 50;
                        y = -50 - scrollY + 100;
                        break;
                    case 7:
                        x = -98 + ( (clouds[i].x) * 196) / 50;
                        y = -60 - scrollY + 120;
                        break;
                    case 8:
                        x = -105 + ( (clouds[i].x) * 210) / 50;
                        y = -70 - scrollY + 140;
                        break;
                    case 9:
                        x = -110 + ( (clouds[i].x) * 220) / 50;
                        y = -80 - scrollY + 160;
                        break;
                }
                // Depth steps 0 to 9 map to five image sizes, so stageImages needs at least five
                // entries.
                drawCloud(g, x, y, angle, clouds[i].size / 2, 64, 64);
            }
        }
    }


    private void initClouds() {
        for (int i = 0; i < 20; i++) {
            // i / 2 puts two clouds on each of the ten depth steps, so they arrive in pairs rather
            // than all at once.
            clouds[i].size = i;
            clouds[i].size /= 2;
        }
        clouds[0].x = 0;
        clouds[1].x = 50;
        clouds[2].x = 10;
        clouds[3].x = 30;
        clouds[4].x = 0;
        clouds[5].x = 40;
        clouds[6].x = 25;
        clouds[7].x = 50;
        clouds[8].x = 10;
        clouds[9].x = 40;
        clouds[10].x = 25;
        clouds[11].x = 50;
        clouds[12].x = 10;
        clouds[13].x = 40;
        clouds[14].x = 0;
        clouds[15].x = 50;
        clouds[16].x = 0;
        clouds[17].x = 40;
        clouds[18].x = 10;
        clouds[19].x = 30;
    }


    /**
     * Draw a moving image with modifications according to the viewing angle
     * @param g Graphics
     * @param x1 Offset X
     * @param y1 Offset Y
     * @param rotation int
     * @param f int
     * @param x2 Center X
     * @param y2 Center Y
     */
    private void drawCloud(Graphics g, int x1, int y1, int rotation, int f, int x2,
                            int y2) {
        int anchor = Graphics.HCENTER | Graphics.VCENTER;
        // (x1, y1) is rotated by rotation about (x2, y2). The >> 10 rescales the table product, and it
        // rounds negative values toward minus infinity.
        g.drawImage(stageImages[4 - f],
                    // x coordinate of the rotation: x(cosa) + y(sina)
                    x2 + (x1 * cos(rotation) >> 10) + (y1 * sin(rotation) >> 10),
                    // y coordinate of the rotation: -x(sina) + y(cosa)
                    y2 - (x1 * sin(rotation) >> 10) + (y1 * cos(rotation) >> 10),
                    anchor);
    }


    // Project 3D coordinates onto 2D surfaces
    private void projectPoint(int x, int y, int z1, int a, int scale) {
        // scale must not be 0. Example: x 26, z1 3,
        // scale 4 and scrollX 0 give x1 = 10 * 4 / 4 = 10. The result is written into the shared
        // center array, which the next call overwrites.
        int x1 = (x - 16) * (z1 + 1) / scale - scrollX;
        int y1 = (y - 8) * (z1 + 1) / scale - scrollY;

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
                if (enemies[3].x - scrollX - tx < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies[i].x++;
                    }
                } else if (tx - (enemies[3].x - scrollX) < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies[i].x--;
                    }
                }
                // Move up and down
                if (enemies[3].y - (ty - 10) < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies[i].y++;
                    }
                } else if ( (ty + 10) - enemies[3].y < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies[i].y--;
                    }
                }
                break;
            case 4:
                // move left and right
                if (enemies[3].x - scrollX - tx < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies[i].x++;
                    }
                } else if (tx - (enemies[3].x - scrollX) < 2) {
                    for (int i = 0; i < 4; i++) {
                        enemies[i].x--;
                    }
                }
                // Move up and down
                if (enemies[3].y - (ty) < 3) {
                    for (int i = 0; i < 4; i++) {
                        enemies[i].y++;
                    }
                } else if ( (ty) - enemies[3].y < 3 && enemies[3].y > 120) {
                    for (int i = 0; i < 4; i++) {
                        enemies[i].y--;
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
        enemies[i].x = 0;
        enemies[i].y = 16;
        enemies[i].size = 5;
        enemies[i].d = 0; // Reset progress
        enemies[i].e = 0;

        // release its shot slot
        if (enemies[i].f >= 0) {
            // Freeing the slot here keeps lockCount equal to the number of slots held.
            enemies[i].f = -1;
            // Never lets the count drop below zero.
            if (lockCount > 0) {
                lockCount--;
            }
        }
        enemies[i].g = 0;
        enemies[i].active = false;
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
                if (enemies[i].d >= 64) {
                    enemies[i].d += 8;
                } else if (enemies[i].d >= 48) {
                    enemies[i].d += 4;
                } else if (enemies[i].d >= 32) {
                    enemies[i].d += 2;
                } else {
                    enemies[i].d++;
                }
                if (enemies[i].d >= 96) {
                    resetTank(i);
                }
                break;
            case 3:
            case 4:
                // Retreat uses the same bands but steps of -1, -4 and -8. Going below 0 ends the
                // run.
                if (enemies[i].d < 32) {
                    enemies[i].d--;
                } else if (enemies[i].d < 48) {
                    enemies[i].d -= 4;
                } else {
                    enemies[i].d -= 8;
                }
                if (enemies[i].d < 0) {
                    // Only in state 25 does a retreat past 0 cost 5 energy. At 0 or less the game
                    // moves to state 50 and remembers the state it left.
                    if (state == 25) {
                        defenceEnergy -= 5;
                        if (defenceEnergy <= 0) {
                            state2 = 0;
                            previousState = state;
                            state = 50;
                        } else {
                            redrawMode = 2;
                        }
                    }
                    resetTank(i);
                }
                break;
            case 5:
            case 6:
            case 7:
                if (enemies[i].d >= 64) {
                    enemies[i].d += 8;
                } else if (enemies[i].d >= 48) {
                    enemies[i].d += 4;
                } else if (enemies[i].d >= 32) {
                    enemies[i].d += 2;
                } else {
                    enemies[i].d++;
                }
                if (enemies[i].d >= 96) {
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
     * @param target int
     */
    private void checkCollision(int cx, int cy, int cw, int ch, int target) {
        // The aim box is 4 by 4 and centred on the player, with player.y scaled by 3/5 plus
        // aimOffset. Example: player.y 10 gives row 64 + 6 + aimOffset.
        if (rectsOverlap(cx - cw / 2, cy - ch / 2, cw, ch,
                         // Note: The starting point is at the top left, the measurement center is at the center
                         64 + player.x - 2,
                         64 + player.y * 3 / 5 + aimOffset - 2, 4, 4)) {
            // All shot slots in use: take over the first active one
            if (lockCount >= counts[0]) {
                // Only entries 0 to 6 are searched, and lockCount stays the same because a slot
                // moves rather than being added. If no entry holds slot 0, target gets no slot.
                for (int i = 0; i < 7; i++) {
                    if (enemies[i].f == 0) {
                        enemies[i].f = -1;
                        enemies[target].f = 0;
                        break;
                    }
                }
            } else {
                // Every slot taken here is counted in lockCount. resetTank gives it back.
                enemies[target].f = 0;
                lockCount++;
            }

            // Outside state 20, the group of target indexes bonusScores, so it must be 0, 1 or 2.
            activeSide = (state == 20) ?
                         ( (level == 3 || level == 5) ? 0 : 1) :
                         ( (bonusScores[enemies[target].g] <= 4) ? 0 : 1);
        }
    }


    /** Draw the explosion effect
     * @param g Graphics
     */
    private void drawExplosion(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (enemies[i].size == 0 && enemies[i].d < 10) {
                // The position spreads outward as the frame grows. Example: with x 16 and scrollX
                // 0, tX stays at 64 for every frame, while tY runs from 72 at frame 0 to 108 at
                // frame 9.
                int tX = 64 - 8 * (enemies[i].d + 2) - scrollX +
                         enemies[i].x * (enemies[i].d + 2) * 8 / (64 / 4);
                int tY = 64 + 4 * (enemies[i].d + 2) - scrollY;
                // frame 0 to 9 selects allyImages[4] down to allyImages[0].
                g.drawImage(allyImages[4 - enemies[i].d / 2], tX,
                            tY, Graphics.RIGHT | Graphics.BOTTOM);

                // The animation advances once per draw, so it lasts ten draws.
                enemies[i].d++;
                // When the animation ends, check the hit against the player
                if (enemies[i].d == 10) {
                    if (!rolling && // a roll is not hit
                        rectsOverlap(tX - 23, tY - 116, 47, 200,
                                     64 + player.x, 64 + player.y, 8, 8)) {
                        // Found the bonus
                        bonusEnabled = false;
                        // counts[5] is decremented and the hit recorded only on the first bonus,
                        // while hitDamage is still 0.
                        if (hitDamage == 0) {
                            counts[5]--;
                            hitDamage = 1;
                            // Index 5 is used in state 40. Otherwise level must be 1 to 6 to stay
                            // inside hits.
                            hits[ (state == 40) ? 5 : level - 1] +=
                                    hitDamage;
                        }
                        redrawMode = 2;
                        if (counts[5] > 0) {
                            player.size = 11;
                        }
                    }
                    // Changing the kind from 0 stops this entry from being drawn or checked again.
                    enemies[i].size = 1;
                }
            }
        }
    }


	private void drawTowers(Graphics graphics) {
		for (int index = 0; index < 7; index++) {
			int depth = enemies[index].d;
			// depth is clamped so frame stays in 0..4. For example, d = 40 gives 4 - 2 = frame 2.
			// projectPoint still gets the unclamped d. backgroundImages holds five frames per kind
			// g.
			if (depth > 64) depth = 64;
			projectPoint(enemies[index].x, enemies[index].y, enemies[index].d, 0, 16);
			int frame = 4 - depth / 16;
			if (enemies[index].e > 0) {
				int width = backgroundImages[5 * enemies[index].g + frame].getWidth();
				int height = backgroundImages[5 * enemies[index].g + frame].getHeight();
				// The hit box is squared to the image's smaller side.
				if (width > height) {
					width = height;
				} else {
					height = width;
				}
				checkCollision(center[0], center[1], width, height, index);
				for (int shot = 0; shot < 3; shot++) {
					// A bullet hits only while active, only against a tower deeper than 16, and
					// its 4x4 box is centred on screen point (64 + a, 64 + b * (c + 1) / 5 +
					// aimOffset). For example, b = 10 and c = 4 give a y of 74 + aimOffset.
					// Clearing a_2 stops that bullet from hitting any later tower in the same
					// pass.
					if (enemies[index].d > 16 && (bullets[shot].size - enemies[index].d / 16 <= 10 || bullets[shot].size - enemies[index].d / 16 >= -10) && bullets[shot].active && rectsOverlap(center[0] - width / 2, center[1] - height / 2, width, height, 64 + bullets[shot].x - 2, 64 + bullets[shot].y * (bullets[shot].size + 1) / 5 + aimOffset - 2, 4, 4)) {
						enemies[index].e -= 5;
						bullets[shot].active = false;
						if (enemies[index].size == 0) {
							playSound(0);
						}
					}
				}
				// f >= 0 marks a locked tower. Passing depth 64 drops the lock and frees one
				// active shot, never going below zero.
				if (enemies[index].f >= 0) {
					if (enemies[index].d > 64) {
						enemies[index].f = -1;
						if (this.lockCount > 0) {
							this.lockCount--;
						}
					}
					drawCorners(graphics, center[0], center[1], 6, 16711680);
				}
				// fireEnemyShot runs only on a frame where d is exactly 32.
				if (enemies[index].d == 32) fireEnemyShot(index, center[0], center[1]);
			}
			drawDashedBox(graphics, center[0], center[1], enemies[index].g, frame, enemies[index].size, enemies[index].d);
		}
	}


	private void drawMissile(Graphics graphics, int index) {
		if (!missiles[index].active) return;
		// For m above 1, d grows to 16 and b to 4. After that a advances one stage per frame
		// through 0..6, except on level 5, where the shot ends instead.
		if (missiles[index].m > 1) {
			if (missiles[index].d < 16) {
				missiles[index].d++;
				if (missiles[index].y < 4) missiles[index].y++;
			} else if (level == 5) {
				missiles[index].active = false;
			} else missiles[index].x++;
			// State 20 projects with angle 0.
			projectPoint(missiles[index].size, missiles[index].d, missiles[index].l,
					state == 20? 0: angle, 16);
			switch (missiles[index].x) {
			case 0:
				if (missiles[index].d > 4) {
					graphics.drawImage(this.commonFrames[25], center[0] - 3 * (missiles[index].d - 4), center[1] - 4 - 4, 3);
					graphics.drawImage(this.commonFrames[25], center[0] + 3 * (missiles[index].d - 4), center[1] - 4 - 4, 3);
				}
				graphics.drawImage(this.commonFrames[25], center[0], center[1] - 4, 3);
				return;
			case 1:
				playSound(0);
				graphics.drawImage(this.effectImages[0], center[0], center[1] - 4, 3);
				return;
			case 2:
				graphics.drawImage(this.effectImages[1], center[0], center[1] - 4, 3);
				graphics.drawImage(this.effectImages[0], center[0] - 60, center[1] - 4, 3);
				graphics.drawImage(this.effectImages[0], center[0] + 60, center[1] - 4, 3);
				return;
			case 3:
				graphics.drawImage(this.effectImages[2], center[0], center[1] - 4, 3);
				graphics.drawImage(this.effectImages[1], center[0] - 60, center[1] - 4, 3);
				graphics.drawImage(this.effectImages[1], center[0] + 60, center[1] - 4, 3);
				graphics.drawImage(this.effectImages[0], center[0], center[1] - 4 - 8, 3);
				return;
			case 4:
				playSound(0);
				graphics.drawImage(this.effectImages[2], center[0] - 60, center[1] - 4, 3);
				graphics.drawImage(this.effectImages[2], center[0] + 60, center[1] - 4, 3);
				graphics.drawImage(this.effectImages[1], center[0], center[1] - 4 - 8, 3);
				graphics.drawImage(this.effectImages[0], center[0] - 30, center[1] - 4 - 8, 3);
				graphics.drawImage(this.effectImages[0], center[0] + 30, center[1] - 4 - 8, 3);
				return;
			case 5:
				graphics.drawImage(this.effectImages[2], center[0], center[1] - 4 - 8, 3);
				graphics.drawImage(this.effectImages[1], center[0] - 30, center[1] - 4 - 8, 3);
				graphics.drawImage(this.effectImages[1], center[0] + 30, center[1] - 4 - 8, 3);
				return;

			case 6:
				graphics.drawImage(this.effectImages[2], center[0] - 30, center[1] - 4 - 8, 3);
				graphics.drawImage(this.effectImages[2], center[0] + 30, center[1] - 4 - 8, 3);
				missiles[index].active = false;
				if (state == 20) {
					// Stage 6 deals 8 damage: in state 20 to the first three towers, otherwise to
					// towers whose kind scores above 4 in bonusScores and whose d is at least 48.
					for (int target = 0; target < 3; target++) {
						enemies[target].e -= 8;
						enemies[target].active = true;
					}
				} else for (int target = 0; target < 7; target++)
					if (bonusScores[enemies[target].g] > 4 && 
							enemies[target].d / 16 >= 3) {
						enemies[target].e -= 8;
						enemies[target].active = true;
					}
				break;
			}
			return;
		}
		// c and d step one unit per frame toward the target a and b.
		if (missiles[index].size > missiles[index].x) {
			missiles[index].size--;
		} else if (missiles[index].size < missiles[index].x) missiles[index].size++;
		if (missiles[index].d > missiles[index].y) {
			missiles[index].d--;
		} else if (missiles[index].d < missiles[index].y) missiles[index].d++;
		projectPoint(missiles[index].size, missiles[index].d, missiles[index].l,
				state == 20? 0: angle, 16);
		graphics.drawImage(this.commonFrames[24 - missiles[index].l / 16], center[0], center[1], 3);
		// i/j, g/h and e/f keep the last three screen positions, shifted oldest first, so a trail
		// is drawn behind the head.
		missiles[index].i = missiles[index].g;
		missiles[index].j = missiles[index].h;
		missiles[index].g = missiles[index].e;
		missiles[index].h = missiles[index].f;
		missiles[index].e = center[0];
		missiles[index].f = center[1];
		graphics.drawImage(this.commonFrames[9 - missiles[index].l / 16], missiles[index].e, missiles[index].f, 3);
		graphics.drawImage(this.commonFrames[14 - missiles[index].l / 16], missiles[index].g, missiles[index].h, 3);
		graphics.drawImage(this.commonFrames[19 - missiles[index].l / 16], missiles[index].i, missiles[index].j, 3);
		// A shot hits its locked target k once l reaches 16 or falls to the target's depth. The
		// hit deals 8 damage, clears both the lock and k, and frees one active shot.
		for (int target = 0; target < 7; target++) 
			if (missiles[index].k == target &&
					(missiles[index].l == 16 ||
							missiles[index].l <= enemies[target].d)) {
				enemies[target].e -= 8;
				enemies[target].active = true;
				missiles[index].active = false;
				missiles[index].k = -1;
				enemies[target].f = -1;
				if (this.lockCount > 0) 
					this.lockCount--;
				if (enemies[target].size == 0) {
					this.missileHits++;
					playSound(0);
				}
			}
		// l shrinks by 4 per frame. The shot ends at 16 whether or not it hit.
		if (missiles[index].l > 16) {
			missiles[index].l -= 4;
			return;
		}
		missiles[index].k = -1;
		missiles[index].active = false;
	}


	private void drawEnemyShot(Graphics graphics, int index) {
		if (!enemyShots[index].active) return;
		int damage = 0, radius = 0;
		if (state == 30) {
			// In state 30 the sprite follows bonusScores for the tower's kind, and the default
			// case's damage grows with level.
			switch (bonusScores[enemies[index].g]) {
			case 3:
			case 4:
			case 6:
				graphics.drawImage(this.commonIcons[5 + enemyShots[index].k / 2], enemyShots[index].g, enemyShots[index].h, 3);
				graphics.drawImage(this.commonIcons[5 + enemyShots[index].k / 2], enemyShots[index].size, enemyShots[index].d, 3);
				damage = 3;
				radius = 2;
				break;
			default:
				graphics.drawImage(this.commonFrames[15 + enemyShots[index].k / 2], enemyShots[index].i, enemyShots[index].j, 3);
				graphics.drawImage(this.commonFrames[10 + enemyShots[index].k / 2], enemyShots[index].g, enemyShots[index].h, 3);
				graphics.drawImage(this.commonFrames[5 + enemyShots[index].k / 2], enemyShots[index].e, enemyShots[index].f, 3);
				graphics.drawImage(this.commonFrames[enemyShots[index].k / 2], enemyShots[index].size, enemyShots[index].d, 3);
				damage = 3 + level;
				radius = 6;
				break;
			}
		} else switch (enemies[index].g) {
		case 1:
		case 2:
		case 4:
		case 6:
			switch (enemyShots[index].k) {
			case 9:
				graphics.drawImage(this.commonFrames[20], enemyShots[index].size, enemyShots[index].d - 3, 3);
				graphics.drawImage(this.commonFrames[6], enemyShots[index].size, enemyShots[index].d, 3);
				graphics.drawImage(this.commonFrames[11], enemyShots[index].size, enemyShots[index].d + 3, 3);
				graphics.drawImage(this.commonFrames[16], enemyShots[index].size, enemyShots[index].d + 6, 3);
				break;
			case 10:
				graphics.drawImage(this.commonFrames[21], enemyShots[index].size, enemyShots[index].d - 2, 3);
				graphics.drawImage(this.commonFrames[7], enemyShots[index].size, enemyShots[index].d, 3);
				graphics.drawImage(this.commonFrames[12], enemyShots[index].size, enemyShots[index].d + 2, 3);
				graphics.drawImage(this.commonFrames[17], enemyShots[index].size, enemyShots[index].d + 4, 3);
				break;
			case 11:
				graphics.drawImage(this.commonFrames[22], enemyShots[index].size, enemyShots[index].d - 1, 3);
				graphics.drawImage(this.commonFrames[8], enemyShots[index].size, enemyShots[index].d, 3);
				graphics.drawImage(this.commonFrames[13], enemyShots[index].size, enemyShots[index].d + 1, 3);
				graphics.drawImage(this.commonFrames[18], enemyShots[index].size, enemyShots[index].d + 2, 3);
				break;
			case 12:
				graphics.drawImage(this.commonFrames[23], enemyShots[index].size, enemyShots[index].d, 3);
				graphics.drawImage(this.commonFrames[9], enemyShots[index].size, enemyShots[index].d + 1, 3);
				break;
			case 13:
				graphics.drawImage(this.commonFrames[24], enemyShots[index].size, enemyShots[index].d - 3, 3);
				// falls through
			case 14:
			case 15:
			case 16:
				graphics.drawImage(this.commonFrames[42 - enemyShots[index].k], enemyShots[index].size, enemyShots[index].d - 3, 3);
				break;
			default:
				graphics.drawImage(this.commonFrames[15 + enemyShots[index].k / 2], enemyShots[index].i, enemyShots[index].j, 3);
				graphics.drawImage(this.commonFrames[10 + enemyShots[index].k / 2], enemyShots[index].g, enemyShots[index].h, 3);
				graphics.drawImage(this.commonFrames[5 + enemyShots[index].k / 2], enemyShots[index].e, enemyShots[index].f, 3);
				graphics.drawImage(this.commonFrames[enemyShots[index].k / 2], enemyShots[index].size, enemyShots[index].d, 3);
				damage = 8;
				radius = 6;
			}
			break;
		case 0:
		case 3:
		case 5:
			graphics.drawImage(this.commonIcons[5 + enemyShots[index].k / 2], enemyShots[index].g, enemyShots[index].h, 3);
			graphics.drawImage(this.commonIcons[5 + enemyShots[index].k / 2], enemyShots[index].size, enemyShots[index].d, 3);
			damage = 5;
			radius = 2;
			break;
		}
		switch (enemyShots[index].k) {
		case 9:
			// This aims the projectile at the player, whose screen x is player.x + 64. For
			// example, player.x = 0 and c = 24 give a step of (64 - 24) / 8 = 5. There is no
			// break, so k 9 also runs the 10-12 movement.
			enemyShots[index].x = (player.x + 64 - enemyShots[index].size) / 8;
			enemyShots[index].y = (player.y + 64 - enemyShots[index].d) / 8;

		case 10:
		case 11:
		case 12:
			enemyShots[index].size = enemies[index].x - scrollX;
			enemyShots[index].d -= 4;
			break;
		case 13:
		case 14:
		case 15:
		case 16:
			enemyShots[index].size = enemies[index].x - scrollX;
			enemyShots[index].d = enemies[index].y - scrollY;
			break;
		default:
			// The trail positions shift before c and d move by the velocity a and b.
			enemyShots[index].i = enemyShots[index].g;
			enemyShots[index].j = enemyShots[index].h;
			enemyShots[index].g = enemyShots[index].e;
			enemyShots[index].h = enemyShots[index].f;
			enemyShots[index].e = enemyShots[index].size;
			enemyShots[index].f = enemyShots[index].d;
			enemyShots[index].size += enemyShots[index].x;
			enemyShots[index].d += enemyShots[index].y;
			break;
		}
		// While k is above zero the projectile only counts down and never hits the player.
		if (enemyShots[index].k > 0) {
			enemyShots[index].k--;
			return;
		}
		if (rectsOverlap(enemyShots[index].size - radius, enemyShots[index].d - radius, radius * 2, radius * 2, player.x + 64, player.y + 64, 8, 8)) {
			// The else belongs to the inner if, so a rolling plane takes no damage. Otherwise the
			// hit costs damage minus counts[1], or at least 1. Only the first hit while hitDamage
			// is 0 is charged.
			if (!rolling) if (damage - counts[1] > 0) {
				if (hitDamage == 0) {
					counts[5] -= damage - counts[1];
					hitDamage = damage - counts[1];
					// In state 40 hits go to slot 5, otherwise to slot level - 1, so level must be
					// 1 to 5 here.
					if (state == 40) hits[5] += this.hitDamage;
					else hits[level - 1] += this.hitDamage;
				}
			} else if (hitDamage == 0) {
				counts[5]--;
				hitDamage = 1;
				if (state == 40) hits[5] += this.hitDamage;
				else hits[level - 1] += this.hitDamage;
			}
			// redrawMode is set and the projectile removed on any overlap, even one that cost nothing.
			// player.size is only set while counts[5] stays above zero.
			redrawMode = 2;
			if (counts[5] > 0) player.size = 11;
			enemyShots[index].active = false;
		}
		else {
			// A projectile that misses speeds up by 3 per frame away from screen centre 64. It is
			// dropped once it leaves 0..128 on either axis.
			if (enemyShots[index].size < 64) {
				enemyShots[index].x -= 3;
				if (enemyShots[index].size < 0) 
					enemyShots[index].active = false;
			} else {
				enemyShots[index].x += 3;
				if (enemyShots[index].size > 128) 
					enemyShots[index].active = false;
			}
			if (enemyShots[index].d < 64) {
				enemyShots[index].y -= 3;
				if (enemyShots[index].d >= 0) return;
			} else {
				enemyShots[index].y += 3;
				if (enemyShots[index].d <= 128) return;
			}
			enemyShots[index].active = false;
		}
	}


	private void drawDashedBox(Graphics graphics, int x, int y, int kind, int frame, int mode, int distance) {
		switch (mode) {
		case 0:

			graphics.drawImage(this.backgroundImages[5 * kind + frame], x, y, 3);
			return;
		case 1:
			// Modes 1 to 4 swap the tower image for an effect image: indexes 0..2 for d above 48,
			// otherwise 3..5.
			if (distance > 48) graphics.drawImage(this.effectImages[0], x, y, 3);
			else graphics.drawImage(this.effectImages[3], x, y, 3);
			return;
		case 2:
		case 3:
			if (distance > 48) graphics.drawImage(this.effectImages[1], x, y, 3);
			else graphics.drawImage(this.effectImages[4], x, y, 3);
			return;
		case 4:
			if (distance > 48) graphics.drawImage(this.effectImages[2], x, y, 3);
			else graphics.drawImage(this.effectImages[5], x, y, 3);
			return;
		}
	}


	private void drawArrow(Graphics graphics, int x, int y, int targetX, int kind, int mode, boolean flag) {
		switch (kind) {
		case 0:
			// side is 0 when the target is to the left, 2 when it is to the right, and 1 when it
			// is level. It selects within arrowImages 0..2 or 3..5.
			int side = x > targetX? 0: x < targetX? 2: 1;
			// flag overrides mode.
			if (flag) graphics.drawImage(this.arrowImages[10], x, y, 3);
			else switch (mode) {
			case 0:
				graphics.drawImage(this.arrowImages[8], x, y, 3);
				return;
			case 1:
				graphics.drawImage(this.arrowImages[7], x, y, 3);
				return;
			case 2:
				graphics.drawImage(this.arrowImages[6], x, y, 3);
				return;
			case 3:
				graphics.drawImage(this.arrowImages[3 + side], x, y, 3);
				return;
			case 4:
				graphics.drawImage(this.arrowImages[side], x, y, 3);
				return;
			}
			return;
		case 1:

			graphics.drawImage(this.effectImages[0], x, y, 3);
			return;
		case 2:
		case 3:

			graphics.drawImage(this.effectImages[1], x, y, 3);
			return;
		case 4:

			graphics.drawImage(this.effectImages[2], x, y, 3);
			return;
		case 5:
			graphics.drawImage(this.arrowImages[9], x, y, 3);
			return;
		}
	}


	private void initLevel(int levelNo) {
		this.lockCount = 0;

		showProgress(StringTable.getString(221), 7, 0);

		// Projectiles are cleared before resetTank runs on each slot.
		for (int i = 0; i < 7; i++) enemyShots[i].active = false;
		for (int i = 0; i < 7; i++) resetTank(i);
		showProgress(StringTable.getString(221), 7, 2);

		// Slot 3 takes the level number as its kind. Levels 3 and 5 override it with 2.
		enemies[3].g = levelNo;
		enemies[3].d = 0;
		enemies[3].e = 5;
		enemies[3].size = 0;
		showProgress(StringTable.getString(221), 7, 4);
		this.defenceEnergy = 0;
		this.barMaximum = 0;
		switch (levelNo) {
		case 1:
			enemies[3].x = 16;
			enemies[3].y = 8;
			for (int i = 0; i < 3; i++) {
				enemies[i].d = 64;
				enemies[i].size = 0;
				enemies[i].e = 60;
				enemies[i].f = -1;
			}
			enemies[0].x = 16;
			enemies[0].y = 9;
			enemies[0].g = 0;
			enemies[0].e = 80;
			enemies[1].x = 10;
			enemies[1].y = 8;
			enemies[1].g = 1;
			enemies[2].x = 22;
			enemies[2].y = 8;
			enemies[2].g = 1;
			this.barMaximum = 200;
			break;

		// Level 2 places no towers.
		case 2:
			this.defenceEnergy = 35;
			this.barMaximum = 35;
			break;
		case 3:
		case 5:
			enemies[3].x = 16;
			enemies[3].y = 8;
			for (int i = 0; i < 3; i++) {
				enemies[i].d = 64;
				enemies[i].size = 0;
				enemies[i].e = 80;
				enemies[i].f = -1;
			}
			enemies[0].x = 16;
			enemies[0].y = 7;
			enemies[0].g = 3;
			enemies[1].x = 14;
			enemies[1].y = 10;
			enemies[1].g = 2;
			enemies[3].g = 2;
			enemies[2].x = 18;
			enemies[2].y = 10;
			enemies[2].g = 2;
			enemies[4].g = 2;
			this.barMaximum = 240;
			break;
		case 4:
			enemies[3].x = 16;
			enemies[3].y = 8;
			for (int i = 0; i < 3; i++) {
				enemies[i].d = 64;
				enemies[i].size = 0;
				enemies[i].e = 60;
				enemies[i].f = -1;
			}
			enemies[0].x = 16;
			enemies[0].y = 7;
			enemies[0].g = 0;
			enemies[0].e = 80;
			enemies[1].x = 15;
			enemies[1].y = 3;
			enemies[1].g = 4;
			enemies[2].x = 17;
			enemies[2].y = 3;
			enemies[2].g = 4;
			this.barMaximum = 200;
			break;

		// Other level numbers keep whatever resetTank left.
		default:
			break;
		}
		showProgress(StringTable.getString(221), 7, 7);

	}


    /**
     * Nothing fires until frame reaches 20. An enemyShots slot is refilled only while inactive, and
     * spawn points are screen positions (world minus scroll).
     */
    private void fireEnemyShots()
    {
        if(frame >= 20)
        {
            switch(level)
            {
                case 1:
                    // Level 1 fires part 0 every 5th frame and parts 1 and 2 every 8th.
                    if(enemies[0].e > 0 && !enemyShots[0].active && frame % 5 == 0)
                    {
                        fireEnemyShot(0, enemies[0].x - scrollX, enemies[0].y - scrollY);
                    }
                    if(enemies[1].e > 0 && !enemyShots[1].active && frame % 8 == 0)
                    {
                        fireEnemyShot(1, enemies[1].x - scrollX, enemies[1].y - scrollY);
                    }
                    if(enemies[2].e > 0 && !enemyShots[2].active && frame % 8 == 0)
                    {
                        fireEnemyShot(2, enemies[2].x - scrollX, enemies[2].y - scrollY);
                        break;
                    }
                    break;
                case 2:
                    for(int i = 0; i < 2; i++)
                    {
                        if(enemies[i].e > 0 && !enemyShots[i].active)
                        {
                            // At zoom 64 the shot starts at the part itself. From zoom 32, and
                            // only while enemies[3].e is above 1, it starts from the offset
                            // point scaled by 3 and cos(0), shifted right 10 bits, and placed
                            // around 64.
                            if(enemies[i].d == 64)
                            {
                                fireEnemyShot(i, enemies[i].x - scrollX, enemies[i].y - scrollY);
                            }
                            else if(enemies[i].d >= 32 && enemies[3].e > 1)
                            {
                                fireEnemyShot(i, 64 + (((enemies[i].x - 16) * 3 - scrollX) * cos(0) >> 10), 64 + (((enemies[i].y - 8) * 3 - scrollY) * cos(0) >> 10));
                            }
                        }
                    }
                    break;
                case 3:
                case 5:
                    // Levels 3 and 5 fire part 0 every 3rd frame. Every 4th frame parts 1 and 2,
                    // while alive, each fire a pair, into slots 1 and 3 and slots 2 and 4, from 14
                    // and 30 pixels to their outer side and 4 up.
                    if(enemies[0].e > 0 && !enemyShots[0].active && frame % 3 == 0)
                    {
                        fireEnemyShot(0, enemies[0].x - scrollX, enemies[0].y - scrollY);
                    }
                    if(frame % 4 == 0)
                    {
                        if(enemies[1].e > 0 && !enemyShots[1].active)
                        {
                            fireEnemyShot(1, enemies[1].x - scrollX - 14, enemies[1].y - scrollY - 4);
                            fireEnemyShot(3, enemies[1].x - scrollX - 30, enemies[1].y - scrollY - 4);
                        }
                        if(enemies[2].e > 0 && !enemyShots[2].active)
                        {
                            fireEnemyShot(2, enemies[2].x - scrollX + 14, enemies[2].y - scrollY - 4);
                            fireEnemyShot(4, enemies[2].x - scrollX + 30, enemies[2].y - scrollY - 4);
                        }
                    }
                    break;
                case 4:
                    // Level 4 fires part 0 every 4th frame and parts 1 and 2 every 8th.
                    if(enemies[0].e > 0 && !enemyShots[0].active && frame % 4 == 0)
                    {
                        fireEnemyShot(0, enemies[0].x - scrollX, enemies[0].y - scrollY);
                    }
                    if(enemies[1].e > 0 && !enemyShots[1].active && frame % 8 == 0)
                    {
                        fireEnemyShot(1, enemies[1].x - scrollX, enemies[1].y - scrollY);
                    }
                    if(enemies[2].e > 0 && !enemyShots[2].active && frame % 8 == 0)
                    {
                        fireEnemyShot(2, enemies[2].x - scrollX, enemies[2].y - scrollY);
                        break;
                    }
                    break;
            }
        }
    }


    private void drawRocks(Graphics graphics)
    {
        // Zoom grows by 3 below 32, by 6 from 32 and by 12 from 48. From 0 it runs 3, ..., 30, 33,
        // 39, 45, 51, 63, 75, and only the next call pins it to 64.
        drawBackground(graphics, level, 0);
        // zoom in towards 64, slowing down as it gets closer
        enemies[3].d = enemies[3].d < 64 ? (enemies[3].d >= 48 ? enemies[3].d + 12 : (enemies[3].d >= 32 ? enemies[3].d + 6 : enemies[3].d + 3)) : 64;
        // Must follow the zoom step, so a zoom that reaches 64 pins the positions in that same
        // frame.
        drawExplosions(graphics);
        for(int i = 0; i < 7; i++)
        {
            drawMissile(graphics, i);
        }
        drawShip(graphics);
        drawBackground(graphics);
    }


    /**
     * Projects enemies[3] and parts 0 to 2 at the current zoom. Once zoom is 64, each projected
     * screen point plus scroll becomes the world position that drawTimer uses.
     */
    private void drawExplosions(Graphics graphics)
    {
        // Flips between 0 and 1 on every call.
        delayTimer = delayTimer == 0 ? 1 : 0;
        // Zoom 0-15 gives 4, 16-31 gives 3, 32-47 gives 2, 48-63 gives 1, and 64-79 gives 0.
        int spriteIndex = 4 - enemies[3].d / 16;
        projectPoint(enemies[3].x, enemies[3].y, enemies[3].d, 0, 16);
        // Level 2 draws one fixed image and sets no positions here.
        if(level == 2)
        {
            // Anchor 3 is HCENTER | VCENTER, so each image in this file is centred on its point.
            graphics.drawImage(backgroundImages[6], 64 - scrollX, 64 - scrollY - 20, 3);
        }
        else
        {
            drawRotatingSprite(graphics, center[0], center[1], spriteIndex, enemies[3].size);
            if(enemies[3].d == 64)
            {
                enemies[3].x = center[0] + scrollX;
                enemies[3].y = center[1] + scrollY;
            }
            for(int i = 0; i < 3; i++)
            {
                projectPoint(enemies[i].x, enemies[i].y, enemies[3].d, 0, 16);
                // Kinds 2 and 3 are not drawn here, but they still get positions below.
                switch(enemies[i].g)
                {
                    case 0:
                        drawArrow(graphics, center[0], center[1], player.x + 64 - scrollX, enemies[i].size, enemies[3].d / 16, false);
                        break;

                    case 1:
                        drawArrow(graphics, center[0], center[1], player.x + 64 - scrollX, enemies[i].size, enemies[3].d / 16, false);
                        break;

                    case 4:
                        graphics.drawImage(bossImages[6], center[0], center[1], 3);
                        break;
                }
                if(enemies[3].d == 64)
                {
                    enemies[i].x = center[0] + scrollX;
                    enemies[i].y = center[1] + scrollY;
                }
            }
        }
    }


    private void drawTimer(Graphics graphics)
    {
        delayTimer = delayTimer == 0 ? 1 : 0;
        int spriteOffset = level == 4 ? 0 + (4 - enemies[3].d / 16) : 4 - enemies[3].d / 16;
        drawRotatingSprite(graphics, enemies[3].x - scrollX, enemies[3].y - scrollY, spriteOffset, enemies[3].size);
        for(int i = 0; i < 7; i++)
        {
            drawMissile(graphics, i);
        }
        if(enemies[3].size == 0)
        {
            fireEnemyShots();
            for(int i = 0; i < 3; i++)
            {
                // Only one stage-2 bullet is tested: the last active one found, the highest index.
                // It is looked up again for each part because a hit can deactivate it.
                int orangeBullet = -1;
                for(int j = 0; j < 3; j++)
                {
                    if(bullets[j].active && bullets[j].size == 2)
                    {
                        orangeBullet = j;
                    }
                }
                switch(enemies[i].g)
                {
                    case 0:
                        if(enemies[i].e > 0)
                        {
                            int arrowWidth = arrowImages[1].getWidth();
                            int arrowHeight = arrowImages[1].getHeight();
                            // Contact with the player counts only once the zoom has reached 64.
                            if(enemies[3].d == 64)
                            {
                                checkCollision(enemies[i].x - scrollX, enemies[i].y - scrollY, arrowWidth, arrowHeight, i);
                            }
                            // The bullet box is 4x4, centred on (64 + x, y * (stage + 1) / 5 + 64
                            // + aimOffset). With stage 2 and y 50 its centre row is 94 +
                            // aimOffset. The part box is centred on the part's screen point.
                            if(orangeBullet != -1 && rectsOverlap(enemies[i].x - scrollX - arrowWidth / 2, enemies[i].y - scrollY - arrowHeight / 2, arrowWidth, arrowHeight, 64 + bullets[orangeBullet].x - 2, bullets[orangeBullet].y * (bullets[orangeBullet].size + 1) / 5 + 64 + aimOffset - 2, 4, 4))
                            {
                                // Before zoom reaches 64 a hit only sets the flash: no damage, and
                                // the bullet stays active.
                                if(enemies[3].d == 64)
                                {
                                    enemies[i].e -= 5;
                                    bullets[orangeBullet].active = false;
                                    if(enemies[i].size == 0)
                                    {
                                        playSound(0);
                                    }
                                }
                                enemies[i].active = true;
                            }
                            drawArrow(graphics, enemies[i].x - scrollX, enemies[i].y - scrollY, player.x + 64 - scrollX, enemies[i].size, enemies[3].d / 16, enemies[i].active);
                            // A targetId of 0 or more draws red corners. The cleanup below resets
                            // it to -1.
                            if(enemies[i].f >= 0)
                            {
                                drawCorners(graphics, enemies[i].x - scrollX, enemies[i].y - scrollY, 6, 0xff0000);
                            }
                        }
                        else
                        {
                            drawArrow(graphics, enemies[i].x - scrollX, enemies[i].y - scrollY, player.x + 64 - scrollX, enemies[i].size, enemies[3].d / 16, true);
                        }
                        break;

                    // Kind 1 uses the same arrow box and rules as kind 0.
                    case 1:
                        if(enemies[i].e > 0)
                        {
                            int arrowWidth = arrowImages[1].getWidth();
                            int arrowHeight = arrowImages[1].getHeight();
                            if(enemies[3].d == 64)
                            {
                                checkCollision(enemies[i].x - scrollX, enemies[i].y - scrollY, arrowWidth, arrowHeight, i);
                            }
                            if(orangeBullet != -1 && rectsOverlap(enemies[i].x - scrollX - arrowWidth / 2, enemies[i].y - scrollY - arrowHeight / 2, arrowWidth, arrowHeight, 64 + bullets[orangeBullet].x - 2, bullets[orangeBullet].y * (bullets[orangeBullet].size + 1) / 5 + 64 + aimOffset - 2, 4, 4))
                            {
                                if(enemies[3].d == 64)
                                {
                                    enemies[i].e -= 5;
                                    bullets[orangeBullet].active = false;
                                    if(enemies[i].size == 0)
                                    {
                                        playSound(0);
                                    }
                                }
                                enemies[i].active = true;
                            }
                            drawArrow(graphics, enemies[i].x - scrollX, enemies[i].y - scrollY, player.x + 64 - scrollX, enemies[i].size, enemies[3].d / 16, enemies[i].active);
                            if(enemies[i].f >= 0)
                            {
                                drawCorners(graphics, enemies[i].x - scrollX, enemies[i].y - scrollY, 6, 0xff0000);
                            }
                        }
                        else
                        {
                            drawArrow(graphics, enemies[i].x - scrollX, enemies[i].y - scrollY, player.x + 64 - scrollX, enemies[i].size, enemies[3].d / 16, true);
                        }
                        break;

                    case 2:
                    {
                        // Kind 2 is drawn only at zoom 64, never checks contact with the player,
                        // and shows bossImages[9] once dead.
                        int bodyWidth = bossImages[8].getWidth();
                        int bodyHeight = bossImages[8].getHeight();
                        if(enemies[3].d == 64)
                        {
                            if(enemies[i].e > 0)
                            {
                                // only drawn in the frame it gets hit
                                if(orangeBullet != -1 && rectsOverlap(enemies[i].x - scrollX - bodyWidth / 2, enemies[i].y - scrollY - bodyHeight / 2, bodyWidth, bodyHeight, 64 + bullets[orangeBullet].x - 2, bullets[orangeBullet].y * (bullets[orangeBullet].size + 1) / 5 + 64 + aimOffset - 2, 4, 4))
                                {
                                    enemies[i].e -= 5;
                                    bullets[orangeBullet].active = false;
                                    if(enemies[i].size == 0)
                                    {
                                        playSound(0);
                                    }
                                    graphics.drawImage(bossImages[8], enemies[i].x - scrollX, enemies[i].y - scrollY, 3);
                                }
                                // Nothing follows the switch inside the loop, so continue acts
                                // like break here.
                                continue;
                            }
                            graphics.drawImage(bossImages[9], enemies[i].x - scrollX, enemies[i].y - scrollY, 3);
                        }
                        continue;
                    }

                    case 3:
                        if(enemies[3].d == 64)
                        {
                            if(enemies[i].e > 0)
                            {
                                int bombWidth = bossImages[5].getWidth();
                                int bombHeight = bossImages[5].getHeight();
                                // Kind 3 touches the player only after parts 1 and 2 are both
                                // dead.
                                if(enemies[1].e <= 0 && enemies[2].e <= 0)
                                {
                                    checkCollision(enemies[i].x - scrollX, enemies[i].y - scrollY, bombWidth, bombHeight, i);
                                }
                                if(orangeBullet != -1 && rectsOverlap(enemies[i].x - scrollX - bombWidth / 2, enemies[i].y - scrollY - bombHeight / 2, bombWidth, bombHeight, 64 + bullets[orangeBullet].x - 2, bullets[orangeBullet].y * (bullets[orangeBullet].size + 1) / 5 + 64 + aimOffset - 2, 4, 4))
                                {
                                    enemies[i].e -= 5;
                                    bullets[orangeBullet].active = false;
                                    if(enemies[i].size == 0)
                                    {
                                        playSound(0);
                                    }
                                    enemies[i].active = true;
                                }
                                if(enemies[i].active)
                                {
                                    graphics.drawImage(bossImages[6], enemies[i].x - scrollX, enemies[i].y - scrollY, 3);
                                }
                                else
                                {
                                    graphics.drawImage(bossImages[5], enemies[i].x - scrollX, enemies[i].y - scrollY, 3);
                                }
                                if(enemies[i].f >= 0)
                                {
                                    drawCorners(graphics, enemies[i].x - scrollX, enemies[i].y - scrollY, 6, 0xff0000);
                                }
                                continue;
                            }
                            graphics.drawImage(bossImages[7], enemies[i].x - scrollX, enemies[i].y - scrollY, 3);
                        }
                        continue;

                    case 4:
                        if(enemies[3].d == 64)
                        {
                            if(enemies[i].e > 0)
                            {
                                // Kind 4 is shown, hittable and able to touch the player only when
                                // frame % 16 is 0 to 8, which is 9 of every 16 frames.
                                if(frame % 16 <= 8)
                                {
                                    int bombWidth = bossImages[6].getWidth();
                                    int bombHeight = bossImages[6].getHeight();
                                    checkCollision(enemies[i].x - scrollX, enemies[i].y - scrollY, bombWidth, bombHeight, i);
                                    if(orangeBullet != -1 && rectsOverlap(enemies[i].x - scrollX - bombWidth / 2, enemies[i].y - scrollY - bombHeight / 2, bombWidth, bombHeight, 64 + bullets[orangeBullet].x - 2, bullets[orangeBullet].y * (bullets[orangeBullet].size + 1) / 5 + 64 + aimOffset - 2, 4, 4))
                                    {
                                        enemies[i].e -= 5;
                                        bullets[orangeBullet].active = false;
                                        if(enemies[i].size == 0)
                                        {
                                            playSound(0);
                                        }
                                        enemies[i].active = true;
                                    }
                                    if(enemies[i].active)
                                    {
                                        graphics.drawImage(bossImages[8], enemies[i].x - scrollX, enemies[i].y - scrollY, 3);
                                    }
                                    else
                                    {
                                        graphics.drawImage(bossImages[6], enemies[i].x - scrollX, enemies[i].y - scrollY, 3);
                                    }
                                    if(enemies[i].f >= 0)
                                    {
                                        drawCorners(graphics, enemies[i].x - scrollX, enemies[i].y - scrollY, 6, 0xff0000);
                                    }
                                }
                                continue;
                            }
                            graphics.drawImage(bossImages[7], enemies[i].x - scrollX, enemies[i].y - scrollY, 3);
                        }
                        continue;
                }
            }
        }
        // Drawn after the parts, so these sit on top of them.
        for(int i = 0; i < 7; i++)
        {
            drawEnemyShot(graphics, i);
        }
        for(int i = 0; i < 3; i++)
        {
            // The hit flag is drawn once and cleared here, so a flash lasts one frame.
            enemies[i].active = false;
            if(enemies[i].e <= 0)
            {
                // A dying part releases its target once, while frame is still 0. lockCount is
                // lowered but never below 0.
                if(enemies[i].size == 0 && enemies[i].f != -1)
                {
                    enemies[i].f = -1;
                    if(lockCount > 0)
                    {
                        lockCount--;
                    }
                }
                // The death animation steps from 0 and stops at 5, which renderFrame counts as
                // destroyed.
                if(enemies[i].size < 5)
                {
                    enemies[i].size++;
                }
            }
        }
    }


    private void renderFrame(Graphics graphics)
    {
        drawBackground(graphics, level, 0);
        // Angle moves 30 degrees per frame, so a full turn takes 12 frames, and the sign of bank
        // picks the direction. With bank 0 nothing changes here and rolling stays set.
        if(rolling)
        {
            if(bank < 0)
            {
                angle = angle + 30;
                if(angle >= 360)
                {
                    angle = 0;
                    bank = 0;
                    rolling = false;
                }
            }
            else if(bank > 0)
            {
                angle = angle - 30;
                if(angle <= -360)
                {
                    angle = 0;
                    bank = 0;
                    rolling = false;
                }
            }
        }
        keepTanksNear();
        drawTimer(graphics);
        handleShots(graphics);
        drawShip(graphics);
        int count = 0;
        for(int i = 0; i < 3; i++)
        {
            // Frame 5 is the last step of a destroyed part's animation, so three of them means all
            // parts are done.
            if(enemies[i].size == 5)
            {
                count++;
            }
        }
        if(count == 3)
        {
            // Held at 0 while all parts are gone, so fireEnemyShots (which needs 20) and the
            // selector marks (7 to 17) stay off.
            frame = 0;
            if(level == 3)
            {
                if(enemies[3].y < 0)
                {
                    // Must run before the scores below, because it sets accuracy[level - 1] and
                    // may clear bonusEnabled, which levelScores[1] reads.
                    recordLevelResult();
                    state2 = 0;
                    menuIndex = 0;
                    levelScores[0] = level < 5 ? 30 + (level - 1) * 10 : 50;
                    levelScores[1] = bonusEnabled ? 15 + level * 5 : 0;
                    levelScores[2] = killCounts[level - 1];
                    // Points scale with both accuracy and kills. Accuracy 80 with 10 kills gives
                    // 80 * (2000 + 500) / 100 = 2000.
                    levelScores[3] = accuracy[level - 1] * (200 * killCounts[level - 1] + 500) / 100;
                    levelScores[4] = counts[5] * 100;
                    // The first three entries go to coins and the last two to score.
                    coins += levelScores[0] + levelScores[1] + levelScores[2];
                    score += levelScores[3] + levelScores[4];
                    phase = 9;
                    loadTextArray(level, 2);
                    setPageIndex(0);
                }
                else
                {
                    // Lifts enemies[0] to [3] by 4 pixels per frame until enemies[3].y drops
                    // below 0.
                    for(int i = 0; i < 4; i++)
                    {
                        enemies[i].y -= 4;
                    }
                }
            }
            else
            {
                state2 = 0;
                menuIndex = 0;
                // The tally runs once, in the first frame all three parts are gone. After that
                // frame counts up, and a nonzero frame also stops drawTimer from firing or testing
                // hits.
                if(enemies[3].size == 0)
                {
                    // Same order as the level 3 branch: accuracy and bonusEnabled are settled here
                    // before levelScores reads them.
                    recordLevelResult();
                    // 30, 40, 50 and 60 for levels 1 to 4, and 50 for level 5.
                    levelScores[0] = level < 5 ? 30 + (level - 1) * 10 : 50;
                    levelScores[1] = bonusEnabled ? 15 + level * 5 : 0;
                    levelScores[2] = killCounts[level - 1];
                    levelScores[3] = accuracy[level - 1] * (200 * killCounts[level - 1] + 500) / 100;
                    levelScores[4] = counts[5] * 100;
                    coins += levelScores[0] + levelScores[1] + levelScores[2];
                    score += levelScores[3] + levelScores[4];
                }
                // Waits 25 frames after the tally, counting frame 0 to 24 and leaving at 25.
                if(enemies[3].size > 24)
                {
                    phase = 9;
                    if(level != 5)
                    {
                        loadTextArray(level, 2);
                        setPageIndex(0);
                    }
                    else
                    {
                        // Level 5 goes on to the bonus round instead of text pages.
                        bonus = state;
                        updateBonusState();
                    }
                }
                else
                {
                    enemies[3].size++;
                }
            }
        }
        // frame values 7 to 17 reveal a selector on each part one at a time, then blink between
        // styles 1 and 2 and end on 2. Outside that range none are drawn.
        switch(frame)
        {
        case 7:
            drawSelector(graphics, enemies[0].x - scrollX, enemies[0].y - scrollY, 0, 0);
            break;

        case 8:
            drawSelector(graphics, enemies[0].x - scrollX, enemies[0].y - scrollY, 0, 0);
            drawSelector(graphics, enemies[1].x - scrollX, enemies[1].y - scrollY, 1, 0);
            break;

        case 9:
            drawSelector(graphics, enemies[0].x - scrollX, enemies[0].y - scrollY, 0, 1);
            drawSelector(graphics, enemies[1].x - scrollX, enemies[1].y - scrollY, 1, 0);
            drawSelector(graphics, enemies[2].x - scrollX, enemies[2].y - scrollY, 2, 0);
            break;

        case 10:
            drawSelector(graphics, enemies[0].x - scrollX, enemies[0].y - scrollY, 0, 1);
            drawSelector(graphics, enemies[1].x - scrollX, enemies[1].y - scrollY, 1, 1);
            drawSelector(graphics, enemies[2].x - scrollX, enemies[2].y - scrollY, 2, 0);
            break;

        case 11:
        case 13:
        case 15:
            drawSelector(graphics, enemies[0].x - scrollX, enemies[0].y - scrollY, 0, 1);
            drawSelector(graphics, enemies[1].x - scrollX, enemies[1].y - scrollY, 1, 1);
            drawSelector(graphics, enemies[2].x - scrollX, enemies[2].y - scrollY, 2, 1);
            break;

        case 12:
        case 14:
        case 16:
        case 17:
            drawSelector(graphics, enemies[0].x - scrollX, enemies[0].y - scrollY, 0, 2);
            drawSelector(graphics, enemies[1].x - scrollX, enemies[1].y - scrollY, 1, 2);
            drawSelector(graphics, enemies[2].x - scrollX, enemies[2].y - scrollY, 2, 2);
            break;
        }
        drawBackground(graphics);
    }


    /**
     * Requires level 1 to 5. Computes this level's accuracy and settles bonusEnabled, so it must
     * run before levelScores is filled.
     */
    private void recordLevelResult()
    {
        // Percentage of missileHits over missilesLaunched, e.g. 12 of 16 gives 75. It is 0 when missilesLaunched
        // is 0, which avoids dividing by zero.
        accuracy[level - 1] = missilesLaunched >= 1 ? missileHits * 100 / missilesLaunched : 0;
        // Index 5 holds totals over levels 1 to 5, rebuilt from scratch unless previousState is
        // 40. accuracy[5] is a sum of percentages, so it can exceed 100.
        if(previousState != 40)
        {
            killCounts[5] = 0;
            accuracy[5] = 0;
            hits[5] = 0;
            for(int i = 0; i < 5; i++)
            {
                killCounts[5] += killCounts[i];
                accuracy[5] += accuracy[i];
                hits[5] += hits[i];
            }
        }
        // Levels 1 and 4 keep the bonus only if their goal was met (counts[5] at least 20,
        // killCounts[3] at least 30). Level 5 always loses it, and other levels leave it
        // unchanged.
        switch(level)
        {
        case 1:
            if(counts[5] >= 20)
            {
                return;
            }
            break;

        case 4:
            if(killCounts[3] >= 30)
            {
                return;
            }
            break;

        case 5:
            break;

        default:
            return;
        }
        bonusEnabled = false;
    }


    private void drawSelector(Graphics graphics, int x, int y, int part, int detail)
    {
        // Green 12x12 box centred on (x, y). detail 1 adds the leader line and detail 2 adds the label too.
        graphics.setColor(0xff00);
        graphics.drawRect(x - 6, y - 6, 12, 12);
        switch(part)
        {
        case 0:
            // On levels 3 and 5 the leader runs up and left. On the other levels it runs down and
            // left: a 9 px diagonal, then 55 px flat.
            if(level == 3 || level == 5)
            {
                if(detail >= 1)
                {
                    graphics.drawLine(x - 10, y - 10, (x - 10) - 9, (y - 10) - 9);
                    graphics.drawLine((x - 10) - 9, (y - 10) - 9, ((x - 10) - 9) - 55, (y - 10) - 9);
                }
                if(detail == 2)
                {
                    drawText(graphics, StringTable.getString(98), (((x - 10) - 9) - 55) + 12, ((y - 10) - 9) - 6, 0, 20);
                }
            } else
            {
                if(detail >= 1)
                {
                    graphics.drawLine(x - 10, y + 10, (x - 10) - 9, y + 10 + 5);
                    graphics.drawLine((x - 10) - 9, y + 10 + 5, ((x - 10) - 9) - 55, y + 10 + 5);
                }
                if(detail == 2)
                {
                    drawText(graphics, StringTable.getString(98), (((x - 10) - 9) - 55) + 12, y + 6, 0, 36);
                }
            }
            break;

        case 1:
            if(level == 3 || level == 5)
            {
                if(detail >= 1)
                {
                    graphics.drawLine(x - 6, (y + 5) - 17 + 3, x - 9, (y + 5) - 17);
                    graphics.drawLine(x - 9, (y + 5) - 17, (x - 9) - 55, (y + 5) - 17);
                }
                if(detail == 2)
                {
                    drawText(graphics, StringTable.getString(98), (((x - 10) - 9) - 55) + 22, y - 17, 0, 36);
                }
            } else
            {
                if(detail >= 1)
                {
                    graphics.drawLine(x - 10, y - 10, (x - 10) - 9, (y - 10) - 9);
                    graphics.drawLine((x - 10) - 9, (y - 10) - 9, ((x - 10) - 9) - 55, (y - 10) - 9);
                }
                if(detail == 2)
                {
                    // level / 4 * 20 shifts the label 20 px further left from level 4 on, by
                    // integer division.
                    drawText(graphics, StringTable.getString(98), (((x - 19) - 55) + 35) - level / 4 * 20, ((y - 10) - 9) - 6, 0, 20);
                }
            }
            break;

        case 2:
            if(level == 3 || level == 5)
            {
                if(detail >= 1)
                {
                    graphics.drawLine((x + 10) + 3, (y + 5) - 17 + 3, x + 10 + 6, (y + 5) - 17);
                    graphics.drawLine(x + 10 + 6, (y + 5) - 17, (x + 10 + 6) + 55, (y + 5) - 17);
                }
                if(detail == 2)
                {
                    drawText(graphics, StringTable.getString(98), x + 10 + 9 - 24, y - 17, 0, 36);
                }
            } else
            {
                if(detail >= 1)
                {
                    graphics.drawLine(x + 10, y - 10, x + 10 + 9, (y - 10) - 9);
                    graphics.drawLine(x + 10 + 9, (y - 10) - 9, (x + 10 + 9) + 55, (y - 10) - 9);
                }
                if(detail == 2)
                {
                    // Mirror of the case 1 label, shifted 20 px right from level 4 on.
                    drawText(graphics, StringTable.getString(98), ((x + 19) - 36) + level / 4 * 20, ((y - 10) - 9) - 6, 0, 20);
                }
            }
            break;
        }
    }


    private void drawRotatingSprite(Graphics graphics, int x, int y, int spriteIndex, int deathStep)
    {
        // deathStep of 0 draws the boss whole, with no effect.
        if(deathStep == 0)
        {
            switch(level)
            {
            case 4:
                graphics.drawImage(bossImages[spriteIndex], x, y, 3);
                // phase / 16 == 4 holds for phase 64..79.
                if(enemies[3].d / 16 == 4)
                {
                    graphics.drawImage(bossImages[9 + delayTimer], x - 30, y + 22, 3);
                    graphics.drawImage(bossImages[11 + delayTimer], x + 30, y + 22, 3);
                }
                break;

            case 5:
            case 3:
                graphics.drawImage(bossImages[spriteIndex], x, y, 3);
                break;

            case 1:
                if(enemies[3].d / 16 == 4)
                {
                    // This is drawn before the boss so the boss image overlaps it.
                    graphics.drawImage(bossImages[5 + delayTimer], x, y + 30, 3);
                }
                graphics.drawImage(bossImages[spriteIndex], x, y, 3);
                break;
            }

        } else
        if((deathStep - 1) % 8 == 0)
        {
            playSound(0);
        } else
        {
            switch(level)
            {
            case 4:
                graphics.drawImage(bossImages[0], x, y, 3);
                break;

            case 5:
            case 3:
                graphics.drawImage(bossImages[spriteIndex], x, y, 3);
                break;

            case 1:
                graphics.drawImage(bossImages[spriteIndex], x, y, 3);
                break;
            }
            if(deathStep < 10)
            {
                drawEffect(graphics, deathStep - 1, x - 30, y - 10);
            } else
            if(deathStep < 18)
            {
                drawEffect(graphics, deathStep - 9, x, y + 10);
            } else
            {
                drawEffect(graphics, deathStep - 17, x + 30, y);
            }
        }
    }


    private void drawPlaying(Graphics g) {
        drawBackground(g, level, 0);
        // a full turn in 30-degree steps, direction given by the sign of bank
        if(rolling)
        {
            if(bank < 0)
            {
                angle += 30;
                if(angle >= 360)
                {
                    angle = 0;
                    bank = 0;
                    rolling = false;
                }
            } else
            if(bank > 0)
            {
                angle -= 30;
                if(angle <= -360)
                {
                    angle = 0;
                    bank = 0;
                    rolling = false;
                }
            }
        }
        drawExplosion(g);
        for(int i = 0; i < 7; i++)
        {
            drawMissile(g, i);
        }

        handleShots(g);
        drawShip(g);
        drawBackground(g);
        // frame advances after drawing, so the gauge reads the value for the current frame.
        frame++;
        advanceTimeline();
    }


    private void drawBattle(Graphics g)
    {
        // Same rotation step as drawPlaying, but here it runs before the background is drawn.
        if(rolling)
        {
            if(bank < 0)
            {
                angle += 30;
                if(angle >= 360)
                {
                    angle = 0;
                    bank = 0;
                    rolling = false;
                }
            } else
            if(bank > 0)
            {
                angle -= 30;
                if(angle <= -360)
                {
                    angle = 0;
                    bank = 0;
                    rolling = false;
                }
            }
        }
        drawBackground(g, level, 0);
        drawTowers(g);
        for(int i = 0; i < 7; i++)
        {
            drawMissile(g, i);
        }

        for(int j = 0; j < 7; j++)
        {
            drawEnemyShot(g, j);
        }

        for(int k = 0; k < 7; k++)
        {
            if(enemies[k].e > 0)
            {
                advanceTank(k, bonusScores[enemies[k].g]);
            } else
            {
                enemies[k].size++;
                // deathTimer keeps rising past 4, so the kill is scored exactly once per death.
                if(enemies[k].size == 4)
                {
                    // lockCount is only decremented while positive, so it never goes below zero.
                    if(enemies[k].f != -1 && lockCount > 0)
                    {
                        lockCount--;
                    }
                    // In state 40 a kill counts in slot 5 and scores 1. Otherwise it counts in
                    // slot level-1 and scores 200, so level must be 1..6 to stay inside
                    // killCounts.
                    if(state == 40)
                    {
                        killCounts[5]++;
                        score++;
                    } else
                    {
                        killCounts[level - 1]++;
                        score += 200;
                    }
                    redrawMode = 1;
                }
            }
        }

        handleShots(g);
        drawShip(g);
        drawBackground(g);
    }


    private void drawShip(Graphics g)
    {
        // Vertical position is scaled by 3/5, e.g. player.y 50 gives 64+30+aimOffset. Corners are
        // black on level 3 and white on every other level.
        drawCorners(g, 64 + player.x, 64 + (3 * player.y) / 5 + aimOffset, 3, level == 3 ? 0 : 0xffffff);
        if(counts[5] <= 0)
        {
            // Once counts[5] is spent, frames run to 12 before switching to state 50. The current
            // state is saved in previousState first.
            if(player.size > 11)
            {
                state2 = 0;
                delayTimer = 0;
                menuIndex = 0;
                previousState = state;
                state = 50;
            } else
            {
                drawPlane(g, player.size);
                if(player.size == 2)
                {
                    // redrawMode is set to 5 on frame 2 of that sequence.
                    redrawMode = 5;
                }
                player.size++;
            }
        } else
        if(player.size >= 11)
        {
            drawPlane(g, player.size);
            if(player.size == 12)
            {
                player.size = 0;
            } else
            {
                player.size = 12;
            }
        } else
        {
            drawPlane(g, player.size);
        }
        drawGauge(g);
    }


    private void drawGauge(Graphics g)
    {
        // Clears the gauge strip to black, plus a top strip in states 20 and 25.
        g.setColor(0, 0, 0);
        if(state == 20 || state == 25)
        {
            g.fillRect(9, 30, 110, 5);
        }
        g.fillRect(12, 96, 104, 4);
        g.setColor(0xf6ff00);
        for(int i = 0; i < rollGauge; i++)
        {
            // Segment i spans x = 15+20i to 33+20i, so segment 4 covers 95..113 inside the 104 px
            // strip at x 12.
            g.drawLine(15 + 20 * i, 99, (15 + 20 * i + 18), 99);
        }

        if(!rolling)
        {
            // One segment is added every 10 frames at difficulty 0, otherwise every 16, and the
            // count is clamped to 5.
            if(difficulty == 0 ? frame % 10 == 0 : frame % 16 == 0)
            {
                rollGauge++;
            }
            if(rollGauge > 5)
            {
                rollGauge = 5;
            }
        }
    }


    private void drawProgressBar(Graphics g)
    {
        if(level == 2)
        {
            g.setColor(0xf6ff00);
            // Bar width is 70 * defenceEnergy / barMaximum, e.g. 5 of 10 gives 35 px. barMaximum must
            // be non-zero, since int division by zero throws ArithmeticException.
            int i = (35 * 2 * defenceEnergy) / barMaximum;
            g.fillRect(42, 30 + 1, i, 2);
            drawText(g, StringTable.getString(231), 15, 30, 1, 20);
        } else
        {
            g.setColor(0xff5f3f);
            // Same 70 px scale, taken from the summed health of enemies 0..2.
            int j = (35 * 2 * (enemies[0].e + enemies[1].e + enemies[2].e)) / barMaximum;
            g.fillRect(42, 30 + 1, j, 2);
            drawText(g, StringTable.getString(99), 15, 30, 1, 20);
        }
        repaintPending = false;
        // The label area and the bar area are repainted as two regions. Each serviceRepaints call
        // makes that region paint before the next request.
        repaint(9, 30, 12 + 21, 5);
        serviceRepaints();
        repaint(42, 30, 35 + 42, 5);
        serviceRepaints();
    }


    private void drawLanguageMenu(Graphics g, int i)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 128);
        for(int j = 0; j < 6; j++)
        {
            // Rows are 16 px apart from y 16, so row 5 sits at y 96.
            drawFrame(g, 23, 16 + j * 16, 82, 13);
            drawText(g, languageNames[j], 64, (16 + j * 16) + 5, 0, 3);
        }

        g.setColor(0xff00);
        // The highlight is one pixel larger than row i all round. i also indexes SELECT_LABELS and
        // EXIT_LABELS, so it must be 0..5.
        g.drawRect(22, (16 + i * 16) - 1, 84, 15);
        drawText(g, (new StringBuffer()).append("* : ").append(SELECT_LABELS[i]).toString(), 2, 121, 0, 20);
        drawText(g, (new StringBuffer()).append("# : ").append(EXIT_LABELS[i]).toString(), 126, 121, 0, 24);
        repaint();
        serviceRepaints();
    }


    private void drawScore(Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        switch(state2)
        {
        case 0:
            drawLanguageMenu(graphics, menuIndex);
            break;

        case 3:
            // frame steps through a 31-frame sequence, one step per call. Frames 1..4 show the
            // back buffer and each sleeps 1000 ms before returning.
            switch(frame)
            {
            case 1:
            case 2:
            case 3:
            case 4:
                // Anchor 3 is HCENTER | VCENTER, centring the image on (64, 64).
                graphics.drawImage(paraImage, 64, 64, 3);
                TopGun3.sleep(1000L);
                break;

            case 5:
            case 6:
            case 7:
                drawText(graphics, StringTable.getString(58), 64, 59, 0, 17);
                drawText(graphics, StringTable.getString(59), 64, 69, 0, 17);
                drawText(graphics, StringTable.getString(58), 64, 59, 0, 17);
                drawText(graphics, StringTable.getString(59), 64, 69, 0, 17);
                break;

            case 10:
            case 15:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 27:
            case 29:
            default:
                break;

            case 11:
            case 12:
            case 13:
                drawText(graphics, StringTable.getString(58), 64, 59, frame == 12 ? 1 : 0, 17);
                drawText(graphics, StringTable.getString(59), 64, 69, frame == 12 ? 1 : 0, 17);
                break;

            case 8:
            case 9:
            case 14:
                graphics.setColor(0xff00);
                graphics.drawLine(35, 64, 93, 64);
                break;

            case 16:
                graphics.setColor(0xffffff);
                graphics.drawLine(1, 39, 127, 39);
                break;

            case 18:
            case 19:
            case 24:
            case 26:
                graphics.setColor(0xffffff);
                graphics.drawLine(11, 132, 166, 132);
                break;

            case 28:
                graphics.setColor(0xffffff);
                graphics.drawLine(1, 69, 127, 69);
                break;

            case 30:
                graphics.setColor(0xffffff);
                graphics.drawLine(1, 62, 127, 62);
                break;

            case 31:
                if(frame % 3 == 0)
                {
                    graphics.drawImage(frameImages[1], 64, 112, 17);
                }
                graphics.setColor(0xffffff);
                graphics.drawLine(51, 187, 126, 187);
                break;
            }
            // After frame 31 the sequence resets and hands control to state 10.
            if(frame < 31)
            {
                frame++;
            } else
            {
                state2 = 0;
                frame = 0;
                state = 10;
            }
            break;

        case 1:
        case 2:
        default:
            break;
        }
        repaint();
        serviceRepaints();
    }


    // -- Paint the post-splash sequence and the two selection screens --
    private void paintState(Graphics graphics) {
        Image img;
        switch (state2) {
            case 0: { // State 0: opening animation
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);
            mfor: switch (frame) {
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
                graphics.drawImage(selectImages[4], 11, 28, 20);
                graphics.drawImage(selectImages[5], 78, 28, 20);
                graphics.drawImage(selectImages[8], 13, 16, 20);
                graphics.drawImage(selectImages[9], 110, 16, 20);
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
                drawText(graphics, StringTable.getString(19), 11, 5, 0, 20);
                drawText(graphics, StringTable.getString(20), 78, 5, 0, 20);
                drawText(graphics, StringTable.getString(62), 26, 18, 0, 20);
                switch (frame) {  // Wing positions per frame
                case 2:
                case 4:
                    graphics.drawImage(selectImages[6], 13, 16, 20);
                    graphics.drawImage(selectImages[7], 110, 16, 20);
                    break;
                case 5:
                    graphics.drawImage(selectImages[6], 10, 16, 20);
                    graphics.drawImage(selectImages[7], 113, 16, 20);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(4, 1, 59, 13);
                    graphics.fillRect(11, 28, 36, selectImages[4].getHeight());
                    break;
                case 6:
                    graphics.drawImage(selectImages[6], 7, 16, 20);
                    graphics.drawImage(selectImages[7], 116, 16, 20);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(66, 1, 59, 13);
                    graphics.fillRect(78, 28, 36, selectImages[5].getHeight());
                    break;
                case 7:
                    graphics.drawImage(selectImages[6], 5, 16, 20);
                    graphics.drawImage(selectImages[7], 118, 16, 20);
                    break;
                }
                break;
            // Frame 3 is a single white-square flash between the panel frames.
            case 3:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(25, 25, 78, 78);
            }
                // Eight frames, 0 to 7, run once. After frame 7, the sequence moves to state2 1
                // with frame back at 0.
                if(frame < 7) {
                   frame++;
                } else {
                    frame = 0;
                    state2++;
                }
                break;
            }
            case 1: { // State 1: both difficulties shown, wing animation
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(selectImages[4], 11, 28, 20);
                graphics.drawImage(selectImages[5], 78, 28, 20);
                graphics.drawImage(selectImages[8], 13, 16, 20);
                graphics.drawImage(selectImages[9], 110, 16, 20);
                graphics.setColor(65280);
                graphics.fillRect(4, 1, 59, 13);
                graphics.fillRect(66, 1, 59, 13);
                graphics.setColor(2055999);
                graphics.drawLine(0, 14, 128, 14);
                graphics.drawLine(0, 26, 128, 26);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(9, 3, 48, 9);
                graphics.fillRect(72, 3, 48, 9);
                drawText(graphics, StringTable.getString(19), 11, 5, 0, 20);
                drawText(graphics, StringTable.getString(20), 78, 5, 0, 20);
                drawText(graphics, StringTable.getString(62), 26, 18, 0, 20);
                switch (frame) {
                case 0:
                    graphics.drawImage(selectImages[6], 13, 16, 20);
                    graphics.drawImage(selectImages[7], 110, 16, 20);
                    break;
                case 1:
                    graphics.drawImage(selectImages[6], 10, 16, 20);
                    graphics.drawImage(selectImages[7], 113, 16, 20);
                    break;
                case 2:
                    graphics.drawImage(selectImages[6], 7, 16, 20);
                    graphics.drawImage(selectImages[7], 116, 16, 20);
                    break;
                case 3:
                    graphics.drawImage(selectImages[6], 5, 16, 20);
                    graphics.drawImage(selectImages[7], 118, 16, 20);
                    break;
                }
                // Loops frames 0 to 3 indefinitely; nothing in this method moves on from state2 1.
                if (frame < 3) {
                    frame++;
                } else {
                    frame = 0;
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
                drawText(graphics, StringTable.getString(19), 11, 5, 0, 20);
                drawText(graphics, StringTable.getString(20), 78, 5, 0, 20);
                drawText(graphics, StringTable.getString(62), 26, 18, 0, 20);
                if (frame == 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(7, 77, 40, 77);
                } else {
                    // The clip starts at y 28 while the image is drawn at y 16, so the image's top
                    // 12 rows are hidden. The clip must be reset to the full screen right after,
                    // or every later draw in this frame would be cut to this strip.
                    graphics.setClip(7, 28, selectImages[4 + difficulty].getWidth(), 89);
                    graphics.drawImage(selectImages[4 + difficulty], 7, 16, 20);
                    graphics.setClip(0, 0, 128, 128);
                    if (frame >= 2) {
                        graphics.drawImage(selectImages[1 + difficulty], 47, 30, 20);
                        drawText(graphics, StringTable.getString(19 + difficulty), 73, 38, 0, 20);
                        if (frame >= 3) {
                            // Shows text 77 followed by the 1-based difficulty, for example 2 for
                            // difficulty 1.
                            drawText(graphics, new StringBuffer().append(StringTable.getString(77)).append(difficulty + 1).toString(), 88, 56, 0, 20);
                        }
                        if (frame >= 4) {
                            drawText(graphics, StringTable.getString(65), 50, 66, 0, 20);
                            // These two rows swap with difficulty. Difficulty 0 puts text 63 at y
                            // 72 and text 64 at y 85; difficulty 1 puts 63 at y 85 and 64 at y 72.
                            drawText(graphics, StringTable.getString(63), 50, 72 + difficulty * 13, 1, 20);
                            drawText(graphics, StringTable.getString(66), 50, 79, 0, 20);
                            drawText(graphics, StringTable.getString(64), 50, 85 - difficulty * 13, 1, 20);
                            drawText(graphics, StringTable.getString(13), 50, 93, 0, 20);
                            drawMeter(graphics, 64, 99, 6, saveSlots[difficulty * 28 + 7]);
                            drawText(graphics, StringTable.getString(14), 50, 105, 0, 20);
                            drawMeter(graphics, 64, 111, 6, saveSlots[difficulty * 28 + 8]);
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
                // Wing offset is frame % 5 * 2. Frames 0 to 4 move the wings out by 0, 2, 4, 6
                // and 8 pixels; for example, frame 3 puts the left one at x 7 and the right one at
                // 116. In the hold loop, frame 5 gives 0 and frame 6 gives 2.
                graphics.drawImage(selectImages[8], 13 - frame % 5 * 2, 16, 20);
                graphics.drawImage(selectImages[9], 110 + frame % 5 * 2, 16, 20);
                graphics.drawImage(selectImages[6], 13 - frame % 5 * 2, 16, 20);
                img = selectImages[7];
                graphics.drawImage(img, 110 + frame % 5 * 2, 16, 20);
                if (frame < 6) {
                    frame++;
                } else {
                    // Counting up to 6 and then falling back to 5 makes frames 5 and 6 alternate
                    // forever. Reveal steps 0 to 4 run only once, and the wings then switch
                    // between two positions.
                    frame = 5;
                }
                break;
            }
            case 3: { // State 3: transition animation, then game setup
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 128);
                switch (frame) {
                case 0:
                    graphics.setColor(65280);
                    graphics.drawLine(26, 101, 126, 101);
                    break;
                case 2:
                    graphics.setColor(65280);
                    graphics.drawLine(26, 102, 56, 102);
                    break;
                case 3:
                    img = selectImages[difficulty + 1];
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
                if(frame < 8) {
                    frame++;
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
                        itemCap = 20;
                    } else {
                        counts[2] = 16;
                        counts[3] = 16;
                        counts[4] = 5;
                        itemCap = 24;
                    }
                    // Only indices 0 to 4 are cleared, so index 5 of killCounts, accuracy and hits
                    // keeps its value into the new game.
                    for (int i = 0; i < 5; i++) {
                        killCounts[i] = 0;
                        accuracy[i] = 0;
                        hits[i] = 0;
                    }
                    lines = null;
                    frame = 0;
                    // Hands control to state 11 with frame back at 0, so the next screen starts
                    // its own animation from step 0. Score, coins, counts and itemCap must all be
                    // set before this point.
                    state = 11;
                }
                break;
            }
            }
        // Persistent control hints
        drawText(graphics, new StringBuffer().append("# : ").append(StringTable.getString(236)).toString(), 126, 121, 0, 24);
        // The "* :" hint appears only from state2 2 on, while the "# :" hint is drawn on every
        // screen.
        if (state2 > 1) {
            drawText(graphics, new StringBuffer().append("* : ").append(StringTable.getString(208)).toString(), 4, 121, 0, 20);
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
        switch (frame) {
        case 0:
            graphics.setColor(65280);
            graphics.drawLine(20, 8, 108, 8);
            break;
        case 1:
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            drawText(graphics, StringTable.getString(68), 64, 5, 0, 17);
            graphics.setColor(65280);
            graphics.drawLine(28, 26, 100, 26);
            break;
        case 2:
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            graphics.setColor(65280);
            graphics.drawLine(22, 58, 106, 58);
            graphics.drawImage(selectImages[6], 20, 20, 24);
            graphics.drawImage(selectImages[7], 108, 20, 20);
            drawText(graphics, StringTable.getString(62), 64, 22, 0, 17);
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
            graphics.drawImage(selectImages[6], 20, 20, 24);
            graphics.drawImage(selectImages[7], 108, 20, 20);
            graphics.drawImage(selectImages[1], 23, 46, 20);
            graphics.drawImage(selectImages[2], 82, 46, 20);
            // The selected difficulty's label gets style 0 and the other label gets style 1. This
            // relies on difficulty being exactly 0 or 1.
            drawText(graphics, StringTable.getString(19), 35, 72, difficulty, 17);
            drawText(graphics, StringTable.getString(20), 94, 72, 1 - difficulty, 17);
            drawText(graphics, StringTable.getString(68), 64, 5, 0, 17);
            drawText(graphics, StringTable.getString(62), 64, 22, 0, 17);
            break;
        case 4:
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            graphics.drawRect(4, 91, 120, 23);
            graphics.drawRect(7, 94, 114, 17);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(4, 34, 120, 53);
            graphics.drawImage(selectImages[6], 20, 20, 24);
            graphics.drawImage(selectImages[7], 108, 20, 20);
            drawText(graphics, StringTable.getString(68), 64, 5, 0, 17);
            drawText(graphics, StringTable.getString(62), 64, 22, 0, 17);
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
            graphics.drawImage(selectImages[6], 20, 20, 24);
            graphics.drawImage(selectImages[7], 108, 20, 20);
            graphics.drawImage(selectImages[1], 23, 46, 20);
            graphics.drawImage(selectImages[2], 82, 46, 20);
            drawText(graphics, StringTable.getString(19), 35, 72, difficulty, 17);
            drawText(graphics, StringTable.getString(20), 94, 72, 1 - difficulty, 17);
            drawText(graphics, StringTable.getString(68), 64, 5, 0, 17);
            drawText(graphics, StringTable.getString(62), 64, 22, 0, 17);
            break;
        case 6:
            graphics.setColor(65280);
            // The selected panel is highlighted by an x shift of 60: difficulty 0 fills from x 4,
            // difficulty 1 from x 64. The outlines drawn next sit on top of this fill.
            graphics.fillRect(4 + difficulty * 60, 34, 60, 53);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(7 + difficulty * 60, 37, 54, 47);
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
            graphics.drawImage(selectImages[6], 20, 20, 24);
            graphics.drawImage(selectImages[7], 108, 20, 20);
            graphics.drawImage(selectImages[1], 23, 46, 20);
            graphics.drawImage(selectImages[2], 82, 46, 20);
            drawText(graphics, StringTable.getString(19), 35, 72, difficulty, 17);
            drawText(graphics, StringTable.getString(20), 94, 72, 1 - difficulty, 17);
            drawText(graphics, StringTable.getString(68), 64, 5, 0, 17);
            drawText(graphics, StringTable.getString(62), 64, 22, 0, 17);
            break;
        case 7:
        case 8:
        case 9:
        case 10:
            graphics.setColor(65280);
            graphics.fillRect(4 + difficulty * 60, 34, 60, 53);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(7 + difficulty * 60, 37, 54, 47);
            graphics.setColor(2055999);
            graphics.drawRect(4, 0, 120, 16);
            graphics.drawRect(7, 0, 114, 14);
            graphics.drawRect(4, 34, 120, 53);
            graphics.drawRect(7, 37, 54, 47);
            graphics.drawRect(66, 37, 54, 47);
            graphics.drawRect(4, 91, 120, 23);
            graphics.drawRect(7, 94, 114, 17);
            // Anchor 24 is TOP|RIGHT, so x is the left wing's right edge. The term 2 * (frame %
            // 6) gives offsets 2, 4, 6 and 8 for frames 7 to 10, moving both wings outward during
            // each loop.
            graphics.drawImage(selectImages[6], 20 - 2 * (frame % 6), 20, 24);
            graphics.drawImage(selectImages[7], 108 + 2 * (frame % 6), 20, 20);
            graphics.drawImage(selectImages[1], 23, 46, 20);
            graphics.drawImage(selectImages[2], 82, 46, 20);
            drawText(graphics, StringTable.getString(19), 35, 72, difficulty, 17);
            drawText(graphics, StringTable.getString(20), 94, 72, 1 - difficulty, 17);
            drawText(graphics, StringTable.getString(68), 64, 5, 0, 17);
            drawText(graphics, StringTable.getString(62), 64, 22, 0, 17);
            // A zero first byte for this difficulty shows text 70. Any other value is printed as a
            // signed decimal between texts 92 and 71.
            if (saveSlots[difficulty * 28] == 0) {
                drawText(graphics, StringTable.getString(70), 64, 101, 0, 17);
            } else {
                drawText(graphics, new StringBuffer().append(StringTable.getString(92)).append(" ").append(saveSlots[difficulty * 28]).append(" ")
                        .append(StringTable.getString(71)).toString(), 64, 101, 0, 17);
            }
        }
            // Persistent control hints after painting the submenu page
            drawText(graphics, new StringBuffer().append("* : ").append(StringTable.getString(208)).toString(), 4, 121, 0, 20);
            drawText(graphics, new StringBuffer().append("# : ").append(StringTable.getString(207)).toString(), 126, 121, 0, 24);
        // Frames 0 to 6 play once as the build-up. After frame 10 the counter falls back to 7, so
        // frames 7 to 10 loop.
        if (frame < 10) {
            frame++;
        } else {
            frame = 7;
        }
        repaint();
        serviceRepaints();
    }


    /**
     * Animated transition into the settings screen.
     */
    private void drawIntro3(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        switch (frame) {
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
                drawText(g, StringTable.getString(2), 64, 5, 0, 0x11);
                drawText(g, StringTable.getString(9), 64, 22, 0, 0x11);
                drawText(g, StringTable.getString(10), 64, 49, 0, 0x11);
                drawText(g, StringTable.getString(11), 64, 76, 0, 0x11);
                drawText(g, StringTable.getString(233), 64, 104, 0, 0x11);
                for (int i = 0; i < 3; i++) {
                    if (checkboxes[i]) {
                        drawText(g, StringTable.getString(100), 64, 34 + i * 27, 0, 0x11);
                    } else {
                        drawText(g, StringTable.getString(101), 64, 34 + i * 27, 0, 0x11);
                    }
                }
                g.setColor(0x00ff00);
                // Rows 0 to 2 are the checkboxes, spaced 27 pixels apart. Row 3 is the bottom row
                // at y 100 rather than 30 + 3·27 = 111.
                g.drawRect(15, 30 + (state2 == 3 ? 70 : state2 * 27), 98, 13);

                // The side arrows appear only on checkbox rows. state2 4 keeps the panel and adds
                // the message on top.
                if (state2 < 3) {
                    g.drawImage(selectImages[6], 41, 33 + state2 * 27, 0x14);
                    g.drawImage(selectImages[7], 81, 33 + state2 * 27, 0x14);
                }
                if (state2 == 3) {
                    drawText(g, new StringBuffer().append("* : ").append(StringTable.getString(208)).toString(), 4, 121, 0, 0x14);
                }
                drawText(g, new StringBuffer().append("# : ").append(StringTable.getString(207)).toString(), 126, 121, 0, 0x18);
                break;
            case 5:
                drawHorizontalBar(g, 0, 0, 128, 120);
                g.setColor(0xffffff);
                g.fillRect(12, 0, 106, 121);
                break;
        }

        // frame stops at 6, which shares its drawing with step 4. Steps 0 to 5 are the
        // transition, shown once.
        if (frame < 6) {
            frame++;
        }
        if (state2 == 4) {
            drawMessage(g, StringTable.getString(45), 0);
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
            int sub = (i == rankRow) ? 0 : 1;
            drawText(g, (new StringBuffer()).append(i + 1).append(".").toString(), 4, y, sub, 0x14);
            drawText(g, (new StringBuffer()).append("").append(initials[startPos + i][0]).toString(), 30, y, sub, 0x14);
            drawText(g, (new StringBuffer()).append("").append(initials[startPos + i][1]).toString(), 36, y, sub, 0x14);
            drawText(g, (new StringBuffer()).append("").append(initials[startPos + i][2]).toString(), 42, y, sub, 0x14);
            // A score of zero or less is shown as a dash, and so is any flag other than 0 or 1.
            if (highScores[startPos + i] > 0) {
                drawText(g, (new StringBuffer()).append("").append(highScores[startPos + i]).toString(), 96, y, sub, 0x18);
            } else {
                drawText(g, "-", 84, y, sub, 0x18);
            }
            if (scoreDifficulties[startPos + i] == 0) {
                drawText(g, StringTable.getString(21), 109, y, sub, 0x14);
            } else if (scoreDifficulties[startPos + i] == 1) {
                drawText(g, StringTable.getString(22), 109, y, sub, 0x14);
            } else {
                drawText(g, "-", 115, y, sub, 0x14);
            }
            g.drawRect(0, 46 + i * 13 - 20, 127, 12);
        }
        // startPos / 7 is 0 or 1, so the title is string 4 or 3 and the column header is string 72
        // or 73.
        drawText(g, StringTable.getString(4 - startPos / 7), 64, 4, 0, 0x11);
        drawText(g, StringTable.getString(72 + startPos / 7), 65, 17, 0, 0x14);
        drawText(g, StringTable.getString(74), 4, 17, 0, 0x14);
        drawText(g, StringTable.getString(75), 27, 17, 0, 0x14);
        drawText(g, StringTable.getString(76), 109, 17, 0, 0x14);
        drawText(g, new StringBuffer().append("* : ").append(StringTable.getString(211)).
                toString(), 2, 121, 0, 0x14);
        drawText(g, new StringBuffer().append("# : ").append(StringTable.getString(236)).
                toString(), 126, 121, 0, 0x18);
        repaint();
        serviceRepaints();
        // frame toggles between 0 and 1 on each draw.
        frame = (frame == 0) ? 1 : 0;
    }


    /**
     * Help screen.
     */
    private void drawScrollingHelp(Graphics g) {
        // Split each help text into lines once.
        if (helpEntries == null) {
            int entriesSize = codePairs.length;
            int lineSize = 0;
            for (int i = 0; i < entriesSize; i += 2) {
                String text = wrapText(StringTable.getString(codePairs[i]), 8, 128);
                Vector breaks = new Vector();
                collectBreaks(text, breaks, 36, 10, 90);
                lineSize += breaks.size();
            }
            // Two passes over the same texts: the first counts the line breaks so the array can be
            // sized, and the second fills it with one triple per page.
            helpEntries = new int[lineSize * 3];
            int pos = 0;
            for (int i = 0; i < entriesSize; i += 2) {
                String str = wrapText(StringTable.getString(codePairs[i]), 8, 128);
                Vector breaks = new Vector();
                collectBreaks(str, breaks, 36, 10, 90);
                for (Enumeration e = breaks.elements(); e.hasMoreElements(); ) {
                    helpEntries[pos] = codePairs[i + 1];
                    helpEntries[pos + 1] = codePairs[i];
                    helpEntries[pos + 2] = ((Integer) e.nextElement()).intValue();
                    pos += 3;
                }
            }
        }

        // Fill background.
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        // state2 indexes helpEntries directly and moves in steps of 3, so it is clamped to the
        // start of the last triple. For example, with 12 entries it is capped at 9.
        if (state2 >= helpEntries.length) {
            state2 = helpEntries.length - 3;
        }
        if (state2 < 0) {
            state2 = 0;
        }
        int j = 0;
        // The first page always starts at offset 0; later pages start at their stored break
        // offset.
        if (state2 != 0) {
            j = helpEntries[state2 + 2];
        }
        int k = StringTable.getString(helpEntries[state2 + 1]).length();
        // The end offset is the next triple's start only when it lies past j, so it belongs to the
        // same text; otherwise the page runs to the end of the text.
        if (state2 != helpEntries.length - 3 && helpEntries[state2 + 2 + 3] > j) {
            k = helpEntries[state2 + 2 + 3];
        }
        String part = StringTable.getString(helpEntries[state2 + 1]).substring(j, k);
        drawText(g, part, 8, 36, 0, 0x14);

        // Fill background.
        g.setColor(0x000000);
        // The header and footer strips are cleared after the body text is drawn, so text running
        // past y 33 or y 105 is cut off.
        g.fillRect(0, 0, 128, 33);
        g.fillRect(0, 105, 128, 23);

        if (state2 >= helpEntries.length) {
            state2 = helpEntries.length - 3;
        }
        if (state2 < 0) {
            state2 = 0;
        }
        // Only state 110 gets the header, arrows and repaint; other states leave just the clipped
        // text body.
        if (state != 110) {
            return;
        }
        drawText(g, StringTable.getString(helpEntries[state2]), 64, 7, 0, 0x11);
        if (state2 != 0) {
            g.drawImage(selectImages[6], 8 - frame, 5, 0x14);
        }
        if (state2 != helpEntries.length - 3) {
            g.drawImage(selectImages[7], 120 + frame, 5, 0x18);
        }
        drawText(g, new StringBuffer().append("# : ").append(StringTable.getString(207)).
                toString(), 126, 121, 0, 0x18);
        // frame cycles 0 to 3 and shifts the arrows outward by that many pixels.
        frame = (frame < 3) ? frame + 1 : 0;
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
                    drawText(g, (new StringBuffer()).append("").append(i + 1).toString(), 18, 72 + i * 16 - 47, 1, 0x14);
                    g.drawRect(15, 67 + i * 16 - 47, 99, 14);
                }
                for (int i = 0; i < 5; i++) {
                    drawText(g, StringTable.getString(8 + i), 28, 72 + i * 16 - 47, 0, 0x14);
                }
                // The three checkbox values line up with menu rows 2 to 4: 88 - 47 = 41 = 25 + 16.
                for (int i = 0; i < 3; i++) {
                    if (checkboxes[i]) {
                        drawText(g, StringTable.getString(100), 111, 88 + i * 16 - 47, 0, 0x18);
                    } else {
                        drawText(g, StringTable.getString(101), 111, 88 + i * 16 - 47, 0, 0x18);
                    }
                }
                if (delayTimer < 6) {
                    g.setColor(0x00ff00);
                    g.drawRect(15, 67 + menuIndex * 16 - 47, 99, 14);
                    drawText(g, new StringBuffer().append("* : ").append(StringTable.getString(208)).toString(), 4, 118, 0, 0x14);
                    drawText(g, new StringBuffer().append("# : ").append(StringTable.getString(212)).toString(), 124, 118, 0, 0x18);
                } else {
                    drawMessage(g, StringTable.getString(45), 0);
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
            drawText(g, (new StringBuffer()).append(StringTable.getString(92)).append(" ").append(level).toString(), 43, 7, 0, 0x14);
            drawText(g, StringTable.getString(93), 43, 21, 0, 0x14);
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
                        g.drawImage(selectImages[1 + difficulty], 18, 6, 0x14);
                    } else if (kind == 1) {
                        g.drawImage(selectImages[3], 97, 6, 0x14);
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    if (kind == 0) {
                        g.drawImage(selectImages[1 + difficulty], 18, 6, 0x14);
                    } else if (kind == 1) {
                        g.drawImage(selectImages[3], 97, 6, 0x14);
                    }
                    // lineBreaks[0..3] hold cumulative break offsets into the text. Equal
                    // neighbouring offsets mean fewer lines, giving one, two or three lines at y
                    // 50, 70 and 90. The third argument is a length, the difference of two
                    // offsets.
                    if (this.lineBreaks[1] <= 1) {
                        // Style 1 is used only on the frame where the text first appears, when
                        // delayTimer is 4.
                        drawText(g, safeSubstring(texts[textIndex], 0, this.lineBreaks[0] - 1), 15, 50, delayTimer == 4 ? 1 : 0, 0x14);
                    } else if (this.lineBreaks[2] == this.lineBreaks[1]) {
                        if (this.lineBreaks[1] - this.lineBreaks[0] > 0) {
                            String star = safeSubstring(texts[textIndex], this.lineBreaks[0], this.lineBreaks[1] - this.lineBreaks[0]);
                            // A single-line text at index 0 is drawn lower, at y 80, instead of y
                            // 50.
                            if (textIndex == 0) {
                                drawText(g, star, 15, 80, delayTimer == 4 ? 1 : 0, 0x14);
                            } else {
                                drawText(g, star, 15, 50, delayTimer == 4 ? 1 : 0, 0x14);
                            }
                        }
                    } else if (this.lineBreaks[3] == this.lineBreaks[2]) {
                        if (this.lineBreaks[1] - this.lineBreaks[0] > 0) {
                            drawText(g, safeSubstring(texts[textIndex], this.lineBreaks[0], this.lineBreaks[1] - this.lineBreaks[0]), 15, 50, delayTimer == 4 ? 1 : 0, 0x14);
                        }
                        if (this.lineBreaks[2] - this.lineBreaks[1] > 0) {
                            drawText(g, safeSubstring(texts[textIndex], this.lineBreaks[1], this.lineBreaks[2] - this.lineBreaks[1]), 15, 70, delayTimer == 4 ? 1 : 0, 0x14);
                        }
                    } else {
                        if (this.lineBreaks[1] - this.lineBreaks[0] > 0) {
                            drawText(g, safeSubstring(texts[textIndex], this.lineBreaks[0], this.lineBreaks[1] - this.lineBreaks[0]), 15, 50, delayTimer == 4 ? 1 : 0, 0x14);
                        }
                        if (this.lineBreaks[2] - this.lineBreaks[1] > 0) {
                            drawText(g, safeSubstring(texts[textIndex], this.lineBreaks[1], this.lineBreaks[2] - this.lineBreaks[1]), 15, 70, delayTimer == 4 ? 1 : 0, 0x14);
                        }
                        if (this.lineBreaks[3] - this.lineBreaks[2] > 0) {
                            drawText(g, safeSubstring(texts[textIndex], this.lineBreaks[2], this.lineBreaks[3] - this.lineBreaks[2]), 15, 90, delayTimer == 4 ? 1 : 0, 0x14);
                        }
                    }
                    break;
            }

            drawText(g, new StringBuffer().append("* : ").append(StringTable.getString(211)).toString(), 4, 120, 0, 0x14);
            drawText(g, new StringBuffer().append("# : ").append(StringTable.getString(215)).toString(), 125, 120, 0, 0x18);
            repaint(0, 0, 128, 128);
        } else {
            drawBackground(g, level, angle);
            drawShip(g);
            // The finished overlay is drawn and flushed once, then the flag is cleared so it is
            // not redrawn next frame.
            if (gameFinished) {
                drawBackground(g);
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
                            g.drawImage(selectImages[1 + difficulty], 37, 55, 0x18);
                            break;
                        case 1:
                            g.drawImage(selectImages[3], 91, 55, 0x14);
                            break;
                        case 2:
                            // 1 + difficulty and 2 - difficulty always add up to 3, so kind 2
                            // shows the icon that kind 0 would not.
                            g.drawImage(selectImages[2 - difficulty], 91, 55, 0x14);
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
                            g.drawImage(selectImages[1 + difficulty], 37, 55, 0x18);
                            drawLetterRow(g, 0, 0);
                            break;
                        case 1:
                            g.drawImage(selectImages[3], 91, 55, 0x14);
                            drawLetterRow(g, 1, 0);
                            break;
                        case 2:
                            g.drawImage(selectImages[2 - difficulty], 91, 55, 0x14);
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


        /**
         * Draws texts[textIndex] in up to three rows cut at lineBreaks[0..3]. The row count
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
                // before lineBreaks[0] - 1 is drawn, which is empty when the start is 1.
                if (lineBreaks[1] > 1) {
                        if (lineBreaks[2] != lineBreaks[1]) {
                                if (lineBreaks[3] != lineBreaks[2]) {
                                        // Three rows land at 54, 63 and 72 without multiline. Each
                                        // pending multiline adds 10 to the rows below it and is
                                        // cleared once used, so it shifts only one step.
                                        letterY = 54;
                                        if (lineBreaks[1] - lineBreaks[0] > 0) {
                                                drawText(g, safeSubstring(s, lineBreaks[0],
                                                                lineBreaks[1] - lineBreaks[0]), letterX, letterY,
                                                        0, 20);
                                                if (textWrapped) {
                                                        index = 10;
                                                        textWrapped = false;
                                                } else {
                                                        index = 0;
                                                }

                                                letterY = index + 62 + 1;
                                        }

                                        // An empty first row leaves this row at 54.
                                        if (lineBreaks[2] - lineBreaks[1] > 0) {
                                                drawText(g, safeSubstring(s, lineBreaks[1],
                                                                lineBreaks[2] - lineBreaks[1]), letterX, letterY,
                                                        0, 20);
                                                if (textWrapped) {
                                                        index += 10;
                                                        textWrapped = false;
                                                }

                                                letterY = index + 71 + 1;
                                        }

                                        if (lineBreaks[3] - lineBreaks[2] > 0) {
                                                drawText(g, safeSubstring(s, lineBreaks[2],
                                                                lineBreaks[3] - lineBreaks[2]), letterX, letterY,
                                                        0, 20);
                                        }
                                } else {
                                        // Two rows, at 58 and 68. An empty first row leaves the
                                        // second at 58.
                                        letterY = 58;
                                        if (lineBreaks[1] - lineBreaks[0] > 0) {
                                                drawText(g, safeSubstring(s, lineBreaks[0],
                                                                lineBreaks[1] - lineBreaks[0]), letterX, letterY,
                                                        0, 20);
                                                letterY += 10;
                                        }

                                        if (lineBreaks[2] - lineBreaks[1] > 0) {
                                                drawText(g, safeSubstring(s, lineBreaks[1],
                                                                lineBreaks[2] - lineBreaks[1]), letterX, letterY, 0,
                                                        20);
                                        }
                                }
                        } else if (lineBreaks[1] - lineBreaks[0] > 0) {
                                // Equal first and second ends mean a single row, drawn at 64.
                                drawText(g, safeSubstring(s, lineBreaks[0], lineBreaks[1] - lineBreaks[0]), letterX,
                                        64, 0, 20);
                        }
                } else {
                        letterY = 64;
                        drawText(g, safeSubstring(s, 0, lineBreaks[0] - 1), letterX, letterY, 0, 20);
                }
        }


        /**
         * Leaves the dialog screen for the state saved in bonus. 11 reopens that state at frame
         * 7. 20 and 25 go to state 80 with state2 0. 30 and 35 go to state 15 with delayTimer 0
         * and redrawMode 6. Any other value leaves state unchanged, and gameFinished is cleared in
         * every case.
         */
        private void updateBonusState() {
                switch (bonus) {
                        default:
                                break;

                        case 11:
                                frame = 7;
                                state = bonus;
                                break;

                        case 20:
                        case 25:
                                state2 = 0;
                                state = 80;
                                break;

                        case 30:
                        case 35:
                                delayTimer = 0;
                                redrawMode = 6;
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
         * lineBreaks[0] and the row ends in lineBreaks[1..3]. A row grows until it is
         * maxColumns long or the text ends, and a full row is pulled back to just after a space
         * when findWordBreak finds one. Example: "HELLO
         * WORLD AGAIN" from 1 with 13 columns fills the first row to 14. It is cut back to 12,
         * just after the space at 11, and the second row runs to the end at 17. That gives {1, 12,
         * 17, 17}, which draws as two rows.
         */
        private void computeLineBreaks(int count) {
                // Rows are 16 characters wide when returning to state 11, and 13 otherwise.
                int maxColumns = bonus != 11 ? 13 : 16;

                lineBreaks[0] = count;
                lineBreaks[1] = count;

                for (int i = 0; i <= 2; i++) {
                        // Each row starts where the previous one ended. Once the text is used up,
                        // the remaining ends equal the last one.
                        lineBreaks[i + 1] = lineBreaks[i];

                        do {
                                if (lineBreaks[i + 1] - lineBreaks[i] < maxColumns && lineBreaks[i + 1] < texts[textIndex].length()) {

                                        // A character with bit 0x80 set is taken together with the
                                        // one after it, so an end may pass the text length;
                                        // safeSubstring clips that. The -1 from charAtOrMinusOne
                                        // would also pass this test, which is why the length check
                                        // comes first.
                                        if ((128 & charAtOrMinusOne(texts[textIndex], lineBreaks[i + 1])) > 0) {
                                                lineBreaks[i + 1] += 2;

                                                if (lineBreaks[i + 1] - lineBreaks[i] >= maxColumns) {
                                                        if (findWordBreak(texts[textIndex], lineBreaks[i + 1] - 1) <= 0) {
                                                                break;
                                                        }

                                                        // The cut goes after the space, so the next row
                                                        // starts on the following word.
                                                        lineBreaks[i + 1] = findWordBreak(texts[textIndex], lineBreaks[i + 1] - 1) + 1;
                                                        break;
                                                }

                                                if (lineBreaks[i + 1] - lineBreaks[i] > maxColumns) {
                                                        lineBreaks[i + 1] = lineBreaks[i + 1] - 2;
                                                        break;
                                                }
                                        } else {
                                                lineBreaks[i + 1]++;
                                                if (lineBreaks[i + 1] - lineBreaks[i + 0] >= maxColumns) {
                                                        if (findWordBreak(texts[textIndex], lineBreaks[i + 1] - 1) <= 0) {
                                                                break;
                                                        }

                                                        lineBreaks[i + 1] = findWordBreak(texts[textIndex], lineBreaks[i + 1] - 1) + 1;
                                                        break;
                                                }

                                                if (lineBreaks[i + 1] - lineBreaks[i + 0] >= maxColumns) {
                                                        lineBreaks[i + 1] = lineBreaks[i + 1] - 1;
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

                        case 2:
                                g.setColor(0x000000);
                                g.fillRect(0, 0, 128, 128);

                                switch (frame) {
                                        case 0:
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
                                                                index == 3 && !campaignComplete ? 1 : 0, Graphics.VCENTER | Graphics.HCENTER);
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
                                                // Choosing the first item resets continues to 5 and
                                                // drops pageBreaks.
                                                if (menuIndex == 0) {
                                                        continues = 5;
                                                        pageBreaks = null;
                                                }
                                                break;

                                        default:
                                                break;

                                        case 2:
                                                g.setColor(0xffffff);
                                                g.drawLine(39, 26, 89, 26);
                                                break;

                                        case 4:
                                                drawText(g, StringTable.getString(menuIndex),
                                                        64, 64,
                                                        0, Graphics.TOP | Graphics.HCENTER);
                                                break;

                                        case 1:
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
                                if (frame < 5) {
                                        frame++;
                                } else {
                                        state2 = 0;
                                        frame = 0;
                                        difficulty = 0;
                                        switch (menuIndex) {
                                                case 0:
                                                        level = 1;
                                                        frame = -8;
                                                        bank = 0;
                                                        state = 175;
                                                        break;

                                                case 2:
                                                        frame = 6;
                                                        state = 19;
                                                        break;

                                                case 3:
                                                        level = 1;
                                                        previousState = 40;
                                                        state = 17;
                                                        break;

                                                case 1:
                                                        previousState = 30;
                                                        state = 18;
                                                        break;

                                                case 4:
                                                        rankRow = -1;
                                                        // This is saved before state changes, so
                                                        // previousState holds the menu's own state.
                                                        previousState = state;
                                                        frame = 0;
                                                        state = 100;
                                                        break;

                                                case 5:
                                                        state2 = 0;
                                                        state = 110;
                                                        break;

                                                case 6:
                                                        // Opens the help page while state stays as it is.
                                                        state2 = 4;
                                                        break;
                                        }
                                }
                                break;

                        case 3:
                        case 1:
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
                                                index == 3 && !campaignComplete ? 1 : 0, Graphics.VCENTER | Graphics.HCENTER);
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

                        case 0:
                                g.setColor(0x000000);
                                g.fillRect(0, 0, 128, 128);

                                // Frames 0 to 18 show the centred logo with the version at the top
                                // right (anchor 24 is TOP|RIGHT). Frames 19 to 29 move the logo up
                                // with line and bar effects and show the menu on 27 and 29. Frames
                                // 19, 20 and 22 repeat the centred logo.
                                if (frame < 19) {
                                        g.drawImage(frameImages[0], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                                        drawText(g, (new StringBuffer()).append("VER ").append(versionName).toString()
                                                , 125, 20, 0, 24);
                                        frame++;
                                } else {
                                        g.setColor(0xffffff);
                                        switch (frame) {
                                                default:
                                                        g.drawImage(frameImages[0], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                                                        break;

                                                case 27:
                                                case 29:
                                                        g.drawImage(frameImages[0], 64, -2,
                                                                Graphics.TOP | Graphics.HCENTER);
                                                        for (index = 0; index < 8; index++) {
                                                                drawFrame(g, 11,
                                                                        47 + (11 * index) - 14, 106, 10);
                                                                drawText(g, StringTable.getString(index),
                                                                        64, 49 + (11 * index) - 14 + 1 + 1,
                                                                        index == 3 && !campaignComplete ? 1 : 0, Graphics.VCENTER | Graphics.HCENTER);
                                                        }

                                                        g.setColor(0xff00);
                                                        g.drawRect(10, 46 + (11 * menuIndex) - 14,
                                                                108, 12);
                                                        break;

                                                case 24:
                                                        g.drawImage(frameImages[0], 64, -2, Graphics.TOP | Graphics.HCENTER);
                                                        break;

                                                case 21:
                                                        g.drawLine(39, 64, 89, 64);
                                                        break;

                                                case 23:
                                                        g.drawLine(39, 26, 89, 26);
                                                        break;

                                                case 25:
                                                        g.drawLine(64, 0, 64, 128);
                                                        g.drawImage(frameImages[0], 64, -2, Graphics.TOP | Graphics.HCENTER);
                                                        break;

                                                case 26:
                                                        g.fillRect(61, 0, 6, 128);
                                                        g.drawImage(frameImages[0], 64, -2, Graphics.TOP | Graphics.HCENTER);
                                                        break;

                                                case 28:
                                                        g.fillRect(26, 1, 76, 126);
                                                        g.drawImage(frameImages[0], 64, -2, Graphics.TOP | Graphics.HCENTER);
                                                        break;
                                        }
                                        if (frame < 29) {
                                                frame++;
                                        } else {
                                                // After frame 29 the menu (state2 1) takes over.
                                                state2 = 1;
                                        }
                                }
                                break;

                        case 10:
                                g.setColor(0x000000);
                                g.fillRect(0, 0, 128, 128);

                                // Three frames show paraImage. The fourth sets repaintPending, runs
                                // the load calls once in this order and returns to state2 0.
                                if (frame < 3) {
                                        frame++;
                                        g.drawImage(paraImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                                } else {
                                        repaintPending = true;
                                        resetGame();
                                        loadLanguage(languageIndex);
                                        loadLevelData();
                                        loadTitleImages();

                                        state2 = 0;
                                        frame = 0;
                                }
                                break;

                        case 4:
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

                drawText(g, vendorName, 64, 19, 0, 17);

                drawText(g, (new StringBuffer()).append(StringTable.getString(158)).append(" ").append(versionName).toString()
                        , 64, 28, 0, 17);
                drawText(g, StringTable.getString(159), 64, 37, 0, 17);
                drawText(g, StringTable.getString(160), 64, 46, 0, 17);

                drawText(g, StringTable.getString(161), 64, 55, 0, 17);

                for (int i = 0; i < 4; i++) {
                        // Rows go to y 61 + 9*line. With languageIndex below 1 the four strings sit at
                        // 70, 79, 88 and 97. Otherwise the first three move up to 61, 70 and 79,
                        // and 88 stays empty.
                        int line = i >= 3 || languageIndex < 1 ? i + 1 : i;
                        drawText(g, StringTable.getString(162 + i), 64, 55 + 4 + (line * 9) + 2, 0, 17);
                }

                drawText(g, vendorName, 64, 105, 0, 17);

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
         * frame climbs from 0 to 6, and at 6 the screen changes. Frames 8 and 9 show the full
         * panel and are not advanced here.
         */
        private void paintPanel(Graphics g) {
                // Frame 6 is drawn over the previous frame without clearing.
                if (frame != 6) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 128);
                }

                switch (frame) {
                        default:
                                break;

                        case 1:
                                g.setColor(0xff00);
                                g.drawLine(43, 14, 86, 14);
                                break;

                        case 2:
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 0);
                                break;

                        case 3:
                                g.setColor(0xff00);
                                g.drawLine(1, 75, 126, 75);
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 2);
                                break;

                        case 4:
                                drawHorizontalBar(g, 1, 32, 126, 80);
                                g.setColor(0);
                                g.fillRect(6, 37, 116, 70);
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 4);
                                break;

                        case 5:
                                g.setColor(0xffffff);
                                g.fillRect(1, 32, 126, 80);
                                g.setColor(0);
                                g.fillRect(6, 37, 116, 70);
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 6);
                                break;

                        case 6:
                        case 7:
                                drawHorizontalBar(g, 1, 32, 126, 80);
                                g.setColor(0);
                                g.fillRect(6, 37, 116, 70);
                                drawMeter(g, 73, 14 - ((previousState != 40 ? 0 : 8)), 8, 8);
                                break;

                        case 8:
                        case 9:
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
                                                Enumeration breaks = lines.elements();
                                                pageBreaks = new int[lines.size()];
                                                for (int i = 0; i < pageBreaks.length; i++) {
                                                        pageBreaks[i] = ((Integer) breaks.nextElement()).intValue();
                                                }

                                                // state2 is the page shown. It restarts at 0
                                                // whenever the breaks are rebuilt.
                                                state2 = 0;
                                        }

                                        if (lines.size() > 1) {
                                                // A page past the last break draws no text.
                                                if (state2 <= lines.size() - 1) {
                                                        if (state2 < pageBreaks.length - 1) {
                                                                drawText(g, StringTable.getString(112).substring(pageBreaks[state2], pageBreaks[state2 + 1]), 7, 32, 0, 20);
                                                        } else {
                                                                drawText(g, StringTable.getString(112).substring(pageBreaks[state2]), 7, 32, 0, 20);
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

                                        if (frame == 8) {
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

                if (frame >= 2) {
                        if (previousState == 40) {
                                drawText(g, StringTable.getString(94), 43, 11, 0, 20);
                        } else {
                                drawText(g, (new StringBuffer()).append(StringTable.getString(92)).append(" ").append(level).toString(), 43, 7, 0, 20);

                                drawText(g, StringTable.getString(93), 43, 21, 0, 20);
                        }
                }

                // At frame 6 the instructions panel goes through updateBonusState to state 11 at
                // frame 7, so a further call here draws frame 7 and steps to 8. A level panel
                // instead loads its texts and opens the dialog on text 0.
                if (frame < 8) {
                        if (frame != 6) {
                                frame++;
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
                // Mode 2 first copies the six counts into stageStartCounts. The loops below reuse mode
                // as their index, so mode is read here and in the switch before any loop runs.
                if (mode == 2) {
                        System.arraycopy(counts, 0, stageStartCounts, 0, 6);
                }
                switch (level) {
                        default:
                                break;

                        case 5:
                                switch (mode) {
                                        case 0:
                                                texts = new String[4];
                                                for (mode = 0; mode < 4; mode++) {
                                                        texts[mode] = StringTable.getString(151 + mode);
                                                }

                                                break;

                                        case 1:
                                                texts = new String[1];
                                                texts[0] = StringTable.getString(155);
                                                break;
                                }
                                break;

                        case 4:
                                switch (mode) {
                                        case 0:
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(143 + mode);
                                                }

                                                break;

                                        case 1:
                                                texts = new String[2];
                                                for (mode = 0; mode < 2; mode++) {
                                                        texts[mode] = StringTable.getString(146 + mode);
                                                }

                                                break;

                                        case 2:
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(148 + mode);
                                                }

                                                break;
                                }
                                break;

                        case 3:
                                switch (mode) {
                                        case 0:
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(135 + mode);
                                                }

                                                break;

                                        case 1:
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(138 + mode);
                                                }

                                                break;

                                        case 2:
                                                texts = new String[2];
                                                for (mode = 0; mode < 2; mode++) {
                                                        texts[mode] = StringTable.getString(141 + mode);
                                                }

                                                break;
                                }
                                break;

                        case 2:
                                switch (mode) {
                                        case 0:
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(127 + mode);
                                                }

                                                break;

                                        case 1:
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(130 + mode);
                                                }

                                                break;

                                        case 2:
                                                texts = new String[2];
                                                for (mode = 0; mode < 2; mode++) {
                                                        texts[mode] = StringTable.getString(133 + mode);
                                                }

                                                break;
                                }
                                break;

                        case 1:
                                switch (mode) {
                                        case 0:
                                                texts = new String[3];
                                                for (mode = 0; mode < 3; mode++) {
                                                        texts[mode] = StringTable.getString(120 + mode);
                                                }

                                                break;

                                        case 1:
                                                texts = new String[2];
                                                for (mode = 0; mode < 2; mode++) {
                                                        texts[mode] = StringTable.getString(123 + mode);
                                                }

                                                break;

                                        case 2:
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


   // Redraws and repaints the screen regions selected by the current render mode.
   private void drawBackground(Graphics g) {
      // redrawMode selects which regions to redraw. Modes 1, 2, 4 and 10 reset redrawMode and hitDamage to
      // 0, so their redraw happens once. Mode 0 only repaints the play band.
      switch (this.redrawMode) {
      case 0:
      case 1:
      case 2:
      case 10:
         if (this.redrawMode != 0) {
            if (this.redrawMode <= 2) {
               g.setColor(0, 0, 0);
               g.fillRect(39, 13, 50, 5);
               g.fillRect(12, 24, 105, 4);
               if (this.state != 15) {
                  this.drawText(g, "" + this.score, 64, 13, 0, 17);
                  this.repaint(39, 13, 50, 5);
                  this.serviceRepaints();
               }

               this.drawStatusBar(g, this.state != 15);
               this.repaint(0, 0, 128, 30);
            } else {
               this.drawBars(g);
               this.repaint(0, 100, 128, 28);
            }

            this.serviceRepaints();
            this.hitDamage = 0;
            this.redrawMode = 0;
         }

         if (this.state == 20 || this.state == 25) {
            this.drawProgressBar(g);
         }

         // Repaints the play band from y 30 to 100. In states 20 and 25 it starts 5 pixels lower,
         // at y 35 with height 65.
         this.repaint(0, 30 + (this.state != 20 && this.state != 25 ? 0 : 5), 128,
               70 - (this.state != 20 && this.state != 25 ? 0 : 5));
         break;
      case 4:
         this.drawStatusBar(g, true);
         this.drawBars(g);
         this.hitDamage = 0;
         this.redrawMode = 0;
         this.repaint(0, 0, 128, 128);
         break;
      case 5:
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, 128, 30);
         g.fillRect(0, 100, 128, 28);
         this.drawFrameTop(g);
         switch (this.player.size) {
         case 3:
            g.setColor(2055999);
            g.drawLine(68, 35, 108, 35);
            break;
         case 7:
            g.setColor(2055999);
            g.drawLine(30, 178, 103, 178);
            break;
         default:
            break;
         }

         this.drawGauge(g);
         if (this.state == 20 || this.state == 25) {
            this.drawProgressBar(g);
         }

         if (this.previousState == 40) {
            this.drawText(g, StringTable.getString(80), 64, 2, 1, 17);
         } else {
            this.drawText(g, StringTable.getString(72), 64, 2, 1, 17);
         }

         this.repaint(0, 0, 128, 128);
         break;
      case 6:
         this.drawStatusBar(g, false);
         this.repaint(0, 0, 128, 30);
         this.serviceRepaints();
         // Blink the warning box between white and red.
         if (this.frame % 3 == 0) {
            g.setColor(255, 255, 255);
         } else {
            g.setColor(255, 0, 0);
         }

         g.fillRect(40, 0, 48, 18);
         this.drawText(g, StringTable.getString(226), 64, 8, 1, 17);
         this.repaint(40, 0, 48, 18);
         this.serviceRepaints();
         this.repaint(0, 30, 128, 70);
         break;
      default:
         return;
      }

      this.serviceRepaints();
   }


   private void drawStatusBar(Graphics g, boolean showText) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 128, 30);
      this.drawFrameTop(g);
      if (showText) {
         if (this.previousState == 40) {
            this.drawText(g, StringTable.getString(80), 64, 2, 1, 17);
         } else {
            this.drawText(g, StringTable.getString(72), 64, 2, 1, 17);
         }

         this.drawText(g, "" + this.score, 64, 13, 0, 17);
      }

      for (int i = 0; i < 35; ++i) {
         if (i < this.counts[5]) {
            g.setColor(65280);
         } else {
            g.setColor(2055999);
         }

         // The 35 segments run right to left at a 3-pixel pitch, from x 114 down to x 12. The
         // first equipment[5] of them are drawn green. The 105-pixel clear at x 12 in
         // drawBackground covers exactly this strip.
         g.fillRect(114 - i * 3, 24, 2, 4);
      }

   }


   private void drawBars(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 100, 128, 28);

      for (int i = 0; i < 3; ++i) {
         if (i == this.activeSide) {
            // The count is drawn at 104 + i * 9, the same row as its label.
            this.drawText(g, this.counts[this.activeSide + 2] + "/" + this.itemCap, 121,
                  120 + this.activeSide * 9 - 16, 0, 24);
            this.drawText(g, StringTable.getString(13 + this.activeSide + 2), 9, 104 + this.activeSide * 9, 0, 20);
         } else {
            this.drawText(g, this.counts[i + 2] + "/" + this.itemCap, 121, 120 + i * 9 - 16, 1, 24);
            this.drawText(g, StringTable.getString(13 + i + 2), 9, 104 + i * 9, 1, 20);
         }
      }

      for (int i = 0; i < 3; ++i) {
         for (int j = 0; j < 24; ++j) {
            if (j < this.counts[i + 2]) {
               g.setColor(65280);
            } else {
               g.setColor(2055999);
            }

            // Segment j and j + 1 share an x position (j / 2 * 3), and the later one overwrites
            // the earlier. A slot is therefore green only for each full pair of units. For
            // example, a value of 3 lights one slot of the 12, which run from x 82 down to x 49.
            g.fillRect(82 - j / 2 * 3, 104 + i * 9, 2, 4);
         }
      }

   }


   private void drawStats(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 128, 128);
      g.setColor(2055999);
      g.drawLine(6, 0, 6, 114);
      g.drawLine(122, 0, 122, 114);
      g.drawLine(6, 13, 122, 13);

      for (int i = 0; i < 8; ++i) {
         // Row lines fall at y 0 and 25, then every 15 pixels from 40 to 115.
         int lineY = (i < 2 ? 12 + 25 * i : 37 + (i - 1) * 15) - 12;
         g.drawLine(6, lineY, 122, lineY);
      }

      this.drawText(g, StringTable.getString(78), 9, 27, 1, 20);
      this.drawText(g, StringTable.getString(79), 9, 42, 1, 20);
      // The level - 1 index requires level to be between 1 and 6, matching the length-6 per-level
      // arrays.
      this.drawText(g, StringTable.getString(80) + " " + this.killCounts[this.level - 1], 9, 57, 1, 20);
      this.drawText(g, StringTable.getString(81) + " " + this.accuracy[this.level - 1] + "%", 9, 72, 1, 20);
      this.drawText(g, StringTable.getString(82) + " " + this.hits[this.level - 1], 9, 87, 1, 20);
      this.drawText(g, StringTable.getString(83), 9, 103, 1, 20);
      this.drawText(g, StringTable.getString(84), 9, 109, 1, 20);
      this.drawText(g, StringTable.getString(92) + " " + this.level + " " + StringTable.getString(85), 64, 5, 0, 17);
      this.drawText(g, StringTable.getString(86) + " " + StringTable.getString(19 + this.difficulty), 64, 17, 0, 17);
      this.drawText(g, StringTable.getString(87) + " " + this.levelScores[0], 24, 33, 0, 20);
      if (this.levelScores[1] == 0) {
         this.drawText(g, StringTable.getString(88) + " 0", 24, 48, 0, 20);
      } else {
         this.drawText(g, StringTable.getString(87) + " " + this.levelScores[1], 24, 48, 0, 20);
      }

      this.drawText(g, StringTable.getString(89) + " " + this.levelScores[2], 24, 63, 0, 20);
      this.drawText(g, StringTable.getString(90) + " " + this.levelScores[3], 24, 78, 0, 20);
      this.drawText(g, StringTable.getString(90) + " " + this.levelScores[4], 24, 93, 0, 20);
      this.drawText(g, "" + this.coins, 121, 103, 0, 24);
      this.drawText(g, "" + this.score, 121, 109, 0, 24);
      this.drawText(g, "* : " + StringTable.getString(211), 2, 122, 0, 20);
      if (this.state2 == 1) {
         this.drawMessage(g, StringTable.getString(91), 2);
      }

      this.repaint();
      this.serviceRepaints();
   }


   private void drawMessage(Graphics g, String text, int cat) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 128, 128);
      // Category 1 ignores text and always shows string 69. Categories other than 1 and 2 place
      // text at 53 + cat * 21, so category 0 lands at y 53.
      if (cat == 2) {
         this.drawText(g, text, 64, 44, 1, 17);
      } else if (cat == 1) {
         this.drawText(g, StringTable.getString(69), 64, 53, 1, 17);
      } else {
         this.drawText(g, text, 64, 53 + cat * 21, 1, 17);
      }

      this.drawText(g, "* : " + StringTable.getString(46), 4, 118, 0, 20);
      this.drawText(g, "# : " + StringTable.getString(47), 124, 118, 0, 24);
   }


   private void drawMenu(Graphics g) {
      if (this.state2 < 1) {
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, 128, 128);
         g.setColor(2055999);
         g.drawLine(0, 0, 128, 0);
         g.drawLine(0, 9, 128, 9);
         g.drawRect(11, 9, 107, 43);
         g.drawRect(11, 55, 107, 61);
         g.drawLine(11, 27, 118, 27);
         g.drawLine(11, 35, 118, 35);
         g.drawRect(16, 11, 97, 14);
         g.drawLine(11, 63, 118, 63);
         g.drawLine(11, 73, 118, 73);
         g.drawLine(11, 83, 118, 83);
         g.drawLine(11, 93, 118, 93);
         g.drawLine(11, 105, 14, 105);
         g.drawLine(45, 105, 118, 105);
         g.drawRect(15, 99, 30, 8);
         this.drawText(g, StringTable.getString(41), 45, 3, 0, 20);
         this.drawText(g, "" + this.coins, 109, 3, 0, 20);
         this.drawText(g, StringTable.getString(36), 16, 29, 1, 20);
         this.drawText(g, StringTable.getString(13), 14, 38, 0, 20);
         this.drawText(g, StringTable.getString(39) + " " + this.counts[0], 76, 38, 1, 20);
         drawMeter(g, 112, 39, 5, this.counts[0]);
         this.drawText(g, StringTable.getString(14), 14, 45, 0, 20);
         this.drawText(g, StringTable.getString(39) + " " + this.counts[1], 76, 45, 1, 20);
         drawMeter(g, 112, 46, 5, this.counts[1]);
         this.drawText(g, StringTable.getString(37), 16, 57, 1, 20);
         this.drawText(g, StringTable.getString(15), 13, 67, 0, 20);
         // Both the capacity and the value are halved here. This matches the two-units-per-slot
         // scale used in drawBars.
         drawMeter(g, 83, 67, this.itemCap / 2, this.counts[2] / 2);
         this.drawText(g, this.counts[2] + "/" + this.itemCap, 118, 67, 1, 24);
         this.drawText(g, StringTable.getString(16), 13, 77, 0, 20);
         drawMeter(g, 83, 77, this.itemCap / 2, this.counts[3] / 2);
         this.drawText(g, this.counts[3] + "/" + this.itemCap, 118, 77, 1, 24);
         this.drawText(g, StringTable.getString(17), 13, 87, 0, 20);
         drawMeter(g, 83, 87, this.itemCap / 2, this.counts[4] / 2);
         this.drawText(g, this.counts[4] + "/" + this.itemCap, 118, 87, 1, 24);
         this.drawText(g, StringTable.getString(18), 19, 101, 0, 20);
         drawMeter(g, 115, 109, 35, this.counts[5]);
         this.drawText(g, StringTable.getString(13 + this.menuIndex), 22, 13, 0, 20);
         if (this.menuIndex <= 1) {
            if (this.counts[this.menuIndex] == 5) {
               this.drawText(g, StringTable.getString(42), 22, 19, 1, 20);
            } else {
               // The price rises by 10 per level, so level 2 costs 30. At level 5 the maximum text
               // is shown instead of a price.
               this.drawText(g, StringTable.getString(44) + " " + (this.counts[this.menuIndex] * 10 + 10), 70, 19, 0, 20);
            }
         } else if (this.menuIndex == 4) {
            this.drawText(g, StringTable.getString(44) + " 5", 70, 19, 0, 20);
         } else {
            this.drawText(g, StringTable.getString(44) + " 1", 70, 19, 0, 20);
         }

         // These y values match the menu rows that belong to each menuIndex.
         switch (this.menuIndex) {
         case 0:
            this.drawBonus(g, 38);
            break;
         case 1:
            this.drawBonus(g, 46);
            break;
         case 2:
            this.drawBonus(g, 67);
            break;
         case 3:
            this.drawBonus(g, 77);
            break;
         case 4:
            this.drawBonus(g, 87);
            break;
         case 5:
            this.drawBonus(g, 109);
            break;
         default:
            break;
         }

         this.drawText(g, "* : " + StringTable.getString(228), 3, 120, 0, 20);
      } else {
         this.drawMessage(g, StringTable.getString(45), 0);
      }

      this.repaint();
      this.serviceRepaints();
   }


   // Draws the selection markers on both sides of the given row.
   private void drawBonus(Graphics g, int y) {
      // Anchor 24 is TOP | RIGHT and anchor 20 is TOP | LEFT. The two markers therefore sit just
      // outside x 6 and x 123.
      g.drawImage(this.iconImages[0], 6, y, 24);
      g.drawImage(this.iconImages[1], 123, y, 20);
   }


   private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Edges are inclusive, so rectangles that only touch still count as overlapping. For
      // example, (0,0,10,10) and (10,0,5,5) overlap. On each axis the second span must start
      // inside the first, end inside it, or cover it.
      return (x2 >= x1 && x2 <= x1 + w1 || x2 + w2 >= x1 && x2 + w2 <= x1 + w1 || x2 <= x1 && x2 + w2 >= x1 + w1)
            && (y2 >= y1 && y2 <= y1 + h1 || y2 + h2 >= y1 && y2 + h2 <= y1 + h1 || y2 <= y1 && y2 + h2 >= y1 + h1);
   }


   private static void drawCorners(Graphics g, int cx, int cy, int hw, int color) {
      g.setColor(color);
      // Draws corner brackets with arms hw / 2 long, plus a center cross hw long in total. For
      // example, hw = 8 gives a 16-pixel box with 4-pixel arms and an 8-pixel cross.
      g.drawLine(cx - hw, cy - hw, cx - hw + hw / 2, cy - hw);
      g.drawLine(cx + hw - hw / 2, cy - hw, cx + hw, cy - hw);
      g.drawLine(cx - hw, cy + hw, cx - hw + hw / 2, cy + hw);
      g.drawLine(cx + hw - hw / 2, cy + hw, cx + hw, cy + hw);
      g.drawLine(cx - hw, cy - hw, cx - hw, cy - hw + hw / 2);
      g.drawLine(cx + hw, cy - hw, cx + hw, cy - hw + hw / 2);
      g.drawLine(cx - hw, cy + hw - hw / 2, cx - hw, cy + hw);
      g.drawLine(cx + hw, cy + hw - hw / 2, cx + hw, cy + hw);
      g.drawLine(cx, cy - hw / 2, cx, cy + hw / 2);
      g.drawLine(cx - hw / 2, cy, cx + hw / 2, cy);
   }


   /**
    * Fires the bullet slot at bulletSlot and advances the index. When the index reaches 3, the
    * call only resets it to 0, so one call in every four fires nothing. The bullets array must
    * hold three non-null entries.
    */
   private void processShot() {
      if (this.bulletSlot <= 2) {
         Marker currentBullet = this.bullets[this.bulletSlot];
         currentBullet.active = true;
         currentBullet.size = 4;
         currentBullet.x = this.player.x;
         currentBullet.y = this.player.y;
         ++this.bulletSlot;
      } else {
         this.bulletSlot = 0;
      }
   }


   private void handleShots(Graphics g) {
      if (this.checkboxes[1]) {
         this.processShot();
      }

      for (int i = 0; i < 3; ++i) {
         if (this.bullets[i].active) {
            // Each bullet is drawn for three frames, at life 4, 3 and 2, using icons 0, 1 and 2.
            // Its y offset is scaled by (life + 1) / 5, so a y of 20 is drawn at 20, 16 and then
            // 12. Anchor 3 is HCENTER | VCENTER, and the 64 offsets center the sprite on the
            // 128-pixel screen.
            g.drawImage(this.commonIcons[4 - this.bullets[i].size], this.bullets[i].x + 64,
                  this.bullets[i].y * (this.bullets[i].size + 1) / 5 + 64 + this.aimOffset / 2, 3);
            if (this.bullets[i].size > 2) {
               --this.bullets[i].size;
            } else {
               this.bullets[i].active = false;
            }
         }
      }

   }


	private void launchMissile(int kind)
	{
		// missileSlot stays -1 when all seven slots are busy, and then nothing else is changed.
		missileSlot = -1;
		int index = 0;
		while (index < 7)
		{
			if (!missiles[index].active)
			{
				missileSlot = index;
				missiles[missileSlot].active = true; //使用
				missiles[missileSlot].l = 80;
				missilesLaunched++;
				break;
			}
			index++;
		}
		if (missileSlot != -1)
		{
			// kind is shifted by 2 to index counts, so it must lie in -2..3.
			counts[kind + 2]--;
			missiles[missileSlot].m = kind;
			if (kind <= 1)
			{
				// In state 20 any unclaimed slot is taken; otherwise kind 0 takes slots whose
				// group score is 4 or less and kind 1 those above 4. slot stays -1 if none match.
				int i = -1;
				for (int j = 0; j < 7; j++)
					if (enemies[j].f == 0)
					{
						if (state == 20)
						{
							enemies[j].f = 1;
							i = j;
							break;
						}
						if (bonusScores[enemies[j].g] <= 4 && kind == 0)
						{
							enemies[j].f = 1;
							i = j;
							break;
						}
						if (bonusScores[enemies[j].g] > 4 && kind == 1)
						{
							enemies[j].f = 1;
							i = j;
							break;
						}
					}
				missiles[missileSlot].k = i;
				if (i != -1)
				{
					if (state == 20)
						switch (level)
						{
							case 1:
								switch (i)
								{
									case 0:
										missiles[missileSlot].x = 16;
										missiles[missileSlot].y = 9;
										break;

									case 1:
										missiles[missileSlot].x = 10;
										missiles[missileSlot].y = 8;
										break;

									case 2:
										missiles[missileSlot].x = 22;
										missiles[missileSlot].y = 8;
										break;
								}
								break;

							case 2:
								switch (i)
								{
									case 0:
										missiles[missileSlot].x = 8;
										missiles[missileSlot].y = 8;
										break;

									case 1:
										missiles[missileSlot].x = 24;
										missiles[missileSlot].y = 8;
										break;
								}
								break;

							case 3:
							case 5:
								switch (i)
								{
									case 0:
										missiles[missileSlot].x = 16;
										missiles[missileSlot].y = 7;
										break;

									case 1:
										missiles[missileSlot].x = 13;
										missiles[missileSlot].y = 11;
										break;

									case 2:
										missiles[missileSlot].x = 19;
										missiles[missileSlot].y = 11;
										break;
								}
								break;

							case 4:
								switch (i)
								{
									case 0:
										missiles[missileSlot].x = 16;
										missiles[missileSlot].y = 7;
										break;

									case 1:
										missiles[missileSlot].x = 14;
										missiles[missileSlot].y = 2;
										break;

									case 2:
										missiles[missileSlot].x = 18;
										missiles[missileSlot].y = 2;
										break;
								}
								break;
						}
					else
					{
						missiles[missileSlot].x = enemies[i].x;
						missiles[missileSlot].y = enemies[i].y;
					}
				} else //No free slot
				{
					// Spreads unplaced entities by slot, e.g. slot 3 gets (48, 24).
					missiles[missileSlot].x = missileSlot * 16;
					missiles[missileSlot].y = missileSlot * 8;
				}
			} else
			{
				if (level == 3)//第三关
				{
					bonusEnabled = false;
				}
				missiles[missileSlot].active = true; //使用
				missiles[missileSlot].x = 0;
				missiles[missileSlot].y = 0;
			}
			//Rotate the player offset by the view angle (fixed point, 1<<10)
			int i = (player.x + (missileSlot - 1)) * sin(angle) >> 10;
			int j = player.y * sin(angle) >> 10;
			int k = (player.x + (missileSlot - 1)) * cos(angle) >> 10;
			int l = player.y * cos(angle) >> 10;
			i += l;
			j += k;

			// Maps the rotated offset to screen space; a rotated point of (0, 0) lands at (36*4/9,
			// 24/3) = (16, 8).
			i = (i + 36) * 4 / 9;
			j = (j + 24) / 3;
			missiles[missileSlot].size = i;
			missiles[missileSlot].d = j;
			// Every position pair starts at the spawn point.
			missiles[missileSlot].e = missiles[missileSlot].size;
			missiles[missileSlot].f = missiles[missileSlot].d;
			missiles[missileSlot].g = missiles[missileSlot].size;
			missiles[missileSlot].h = missiles[missileSlot].d;
			missiles[missileSlot].i = missiles[missileSlot].size;
			missiles[missileSlot].j = missiles[missileSlot].d;
		}
	}


	private void fireEnemyShot(int index, int posX, int posY) //Assign
	{
		enemyShots[index].active = true;
		enemyShots[index].size = posX;
		enemyShots[index].d = posY;
		// The offset is one eighth of the distance to the player's centre (player + 64): with
		// player.x 0 and posX 0 it is 8.
		enemyShots[index].x = (player.x + 64 - posX) / 8;
		enemyShots[index].y = (player.y + 64 - posY) / 8;
		enemyShots[index].e = enemyShots[index].size;
		enemyShots[index].f = enemyShots[index].d;
		enemyShots[index].g = enemyShots[index].size;
		enemyShots[index].h = enemyShots[index].d;
		enemyShots[index].i = enemyShots[index].size;
		enemyShots[index].j = enemyShots[index].d;
		// In state 20, groups 1, 2, 4 and 6 move at 16 except on levels 2, 3 and 5; every other
		// case uses 8. index also selects enemies, so it must be below 7.
		if (state == 20)
			switch (enemies[index].g)
			{
				case 1:
				case 2:
				case 4:
				case 6:
					switch (level)
					{
						case 2:
						case 3:
						case 5:
							enemyShots[index].k = 8;
							break;

						default:
							enemyShots[index].k = 16;
							break;
					}
					break;

				case 3:
				case 5:
				default:
					enemyShots[index].k = 8;
					break;
			}
		else
			enemyShots[index].k = 8;
	}


	private void drawPlane(Graphics graphics, int part)
	{
		// Banking steps one unit per call toward +2 or -2. lastDirection is then set to 9, which no
		// case matches, so banking stops until lastDirection changes.
		switch (lastDirection)
		{
			case 1:
			case 3:
			case 6:
				if (bank < 2)
					bank++;
				else
					lastDirection = 9;
				break;

			case 2:
			case 4:
			case 7:
				if (bank > -2)
					bank--;
				else
					lastDirection = 9;
				break;
		}
		// Phases combine directions: 1 up-left, 2 up-right, 3 down-left, 4 down-right, 5 up, 6
		// left, 7 right, 8 down; 9 eases back to rest.
		switch (phase)
		{
			case 1:
			case 2:
			case 5:
				player.y -= 8;
				if (player.y < -24) player.y = -24;
				if (scrollY > -20) scrollY -= 4;
				if (aimOffset < 20) aimOffset += 4;
				break;

			case 3:
			case 4:
			case 8:
				player.y += 8;
				if (player.y > 16) player.y = 16;
				if (scrollY < 30) scrollY += 4;
				if (aimOffset > -20) aimOffset -= 4;
				break;
		}
		switch (phase)
		{
			case 1:
			case 3:
			case 6:
				player.x -= 18;
				if (player.x < -36) player.x = -36;
				if (scrollX > -48) scrollX -= 4;
				break;

			case 2:
			case 4:
			case 7:
				player.x += 18;
				if (player.x > 36) player.x = 36;
				if (scrollX < 48) scrollX += 4;
				break;
		}
		// The screen position is taken after this frame's move, with the player centred at 64.
		int x = player.x + 64;
		int y = player.y + 64;
		if (phase == 9)
		{
			decayMotion();
			if (player.y > 24)
			{
				if (spriteRow != 0) spriteRow = spriteRow - 1;
				else spriteRow = 0;
			} else
				if (player.y < -24)
				{
					if (spriteRow != 2) spriteRow = spriteRow + 1;
					else spriteRow = 2;
				} else spriteRow = 1;
			// While easing, spriteColumn steps toward the centre frame 2; otherwise the in-between
			// frames 1 and 3 snap to 0 and 4.
			if (spriteColumn < 2)
				spriteColumn++;
			else if (spriteColumn > 2)
				spriteColumn--;
		} else
			if (spriteColumn == 1) spriteColumn = 0;
			else if (spriteColumn == 3) spriteColumn = 4;
		switch (part)
		{
			case 0:
				if (angle == 0)
					graphics.drawImage(bulletImages[spriteRow * 5 + spriteColumn], x, y, 3);
				else
				{
					int turn = 0;
					// Angles in (0, 360) use image angle/45, giving 0..7; negative angles wrap by
					// 360, so -90 gives 270/45 = 6. An angle of a full turn or more draws the
					// plain sprite.
					if (360 > angle && angle > 0)
					{
						turn = angle / 45;
						graphics.drawImage(turnImages[angle / 45], x, y, 3);
					} else if (-360 < angle && angle < 0)
					{
						turn = (360 + angle) / 45;
						graphics.drawImage(turnImages[(360 + angle) / 45], x, y, 3);
					} else
						graphics.drawImage(bulletImages[spriteRow * 5 + spriteColumn], x, y, 3);
					switch (turn)
					{
						case 2:
							graphics.drawImage(turnImages[9], x, y, 3);
							break;

						case 3:
							graphics.drawImage(turnImages[10], x, y, 3);
							break;

						case 4:
							graphics.drawImage(turnImages[11], x - 6, y, 3);
							graphics.drawImage(turnImages[9], x + 6, y, 3);
							break;

						case 5:
							graphics.drawImage(turnImages[12], x - 6, y, 3);
							graphics.drawImage(turnImages[10], x + 6, y, 3);
							break;

						case 6:
							graphics.drawImage(turnImages[10], x + 3, y, 3);
							break;

						case 7:
							graphics.drawImage(turnImages[12], x, y, 3);
							break;
					}
				}
				break;

			case 1:
				// Part 1 draws the car plus effect 0; parts 2..8 draw only effect part-1, and 11
				// and 12 pin frames 1 and 3.
				graphics.drawImage(bulletImages[spriteRow * 5 + spriteColumn], x, y, 3);
				drawEffect(graphics, part - 1, x, y);
				break;

			case 11:
				graphics.drawImage(bulletImages[spriteRow * 5 + 1], x, y, 3);
				break;

			case 12:
				graphics.drawImage(bulletImages[spriteRow * 5 + 3], x, y, 3);
				break;

			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				drawEffect(graphics, part - 1, x, y);
				break;
		}
	}




	private void drawEffect(Graphics graphics, int part, int x, int y)
	{
		switch (part)
		{
			case 0:
				playSound(0);
				graphics.drawImage(effectImages[0], x, y, 3);
				break;

			case 1:
				graphics.drawImage(effectImages[1], x, y, 3);
				graphics.drawImage(effectImages[0], x + 8, y + 8, 3);
				break;

			case 5:
				graphics.drawImage(effectImages[1], x - 12, y - 4, 3);
				graphics.drawImage(effectImages[1], x + 4, y - 6, 3);
				break;

			case 4:
				graphics.drawImage(effectImages[2], x + 8, y + 8, 3);
				graphics.drawImage(effectImages[1], x - 12, y - 4, 3);
				graphics.drawImage(effectImages[0], x + 4, y - 6, 3);
				break;

			case 2:
				graphics.drawImage(effectImages[1], x, y, 3);
				graphics.drawImage(effectImages[1], x + 8, y + 8, 3);
				//falls through
			case 3:
				playSound(0);
				graphics.drawImage(effectImages[2], x, y, 3);
				graphics.drawImage(effectImages[1], x + 8, y + 8, 3);
				graphics.drawImage(effectImages[0], x - 12, y - 4, 3);
				break;

			case 6:
				playSound(0);
				graphics.drawImage(effectImages[2], x - 12, y - 4, 3);
				graphics.drawImage(effectImages[1], x + 4, y - 6, 3);
				break;

			case 7:
				graphics.drawImage(effectImages[2], x + 4, y - 6, 3);
				break;
		}
	}


	private void decayMotion() //还原动作
	{
		// Bank is held while rolling; the other values always ease toward rest.
		if (!rolling)
			if (bank > 0) bank--;
			else if (bank < 0) bank++;
		if (aimOffset >= 2) aimOffset -= 2;
		else if (aimOffset <= -2) aimOffset += 2;
		if (angle >= 5) angle -= 5;
		else if (angle <= -5) angle += 5;
		// scrollY eases toward -14 and stops anywhere from -15 to -13. aimOffset, angle and
		// scrollX stop once within one step of zero.
		if (scrollY >= -12) scrollY -= 2;
		else if (scrollY <= -16) scrollY += 2;
		if (scrollX >= 4) scrollX -= 4;
		else if (scrollX <= -4) scrollX += 4;
	}


	private void initTables()
	{
		checkboxes[0] = false;
		checkboxes[1] = true;
		checkboxes[2] = true;
		for (int i = 0; i < 2; i++)
		{
			int sublevel = i == 0 ? 1 : 10;
			int first = 7 * i; // table i holds entries 7i to 7i + 6
			highScores[first + 0] = 2500 / sublevel;
			initials[first + 0][0] = 'T';
			initials[first + 0][1] = 'O';
			initials[first + 0][2] = 'P';
			scoreDifficulties[first + 0] = 0;
			highScores[first + 1] = 1800 / sublevel;
			initials[first + 1][0] = 'G';
			initials[first + 1][1] = 'U';
			initials[first + 1][2] = 'N';
			scoreDifficulties[first + 1] = 1;
			highScores[first + 2] = 1500 / sublevel;
			initials[first + 2][0] = 'M';
			initials[first + 2][1] = 'A';
			initials[first + 2][2] = 'V';
			scoreDifficulties[first + 2] = 1;
			highScores[first + 3] = 1000 / sublevel;
			initials[first + 3][0] = 'I';
			initials[first + 3][1] = 'C';
			initials[first + 3][2] = 'E';
			scoreDifficulties[first + 3] = 0;
			highScores[first + 4] = 800 / sublevel;
			initials[first + 4][0] = 'V';
			initials[first + 4][1] = 'I';
			initials[first + 4][2] = 'P';
			scoreDifficulties[first + 4] = 1;
			highScores[first + 5] = 600 / sublevel;
			initials[first + 5][0] = 'B';
			initials[first + 5][1] = 'R';
			initials[first + 5][2] = 'D';
			scoreDifficulties[first + 5] = 0;
			highScores[first + 6] = 400 / sublevel;
			initials[first + 6][0] = 'G';
			initials[first + 6][1] = 'U';
			initials[first + 6][2] = 'Z';
			scoreDifficulties[first + 6] = 0;
		}
		// saveSlots is two 28-byte halves with the same layout: 7 zero bytes, six fixed bytes,
		// then five zeroed triples.
		for (int i = 0; i < 7; i++)
		{
			saveSlots[i] = 0;
			saveSlots[28 + i] = 0;
		}
		saveSlots[7] = 1;
		saveSlots[8] = 1;
		saveSlots[9] = 14;
		saveSlots[10] = 14;
		saveSlots[11] = 14;
		saveSlots[12] = 35;
		saveSlots[35] = 1;
		saveSlots[36] = 1;
		saveSlots[37] = 16;
		saveSlots[38] = 16;
		saveSlots[39] = 16;
		saveSlots[40] = 35;
		for (int i = 0; i < 5; i++)
		{
			saveSlots[13 + i * 3] = 0;
			saveSlots[14 + i * 3] = 0;
			saveSlots[15 + i * 3] = 0;
			saveSlots[13 + i * 3 + 28] = 0;
			saveSlots[14 + i * 3 + 28] = 0;
			saveSlots[15 + i * 3 + 28] = 0;
		}
		campaignComplete = false;
	}


	private void loadRecord()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("tg3_save", false);
			// Takes the newest record by id; saveRecord deletes the store before adding, so the
			// store normally holds just this one record.
			recordData = recordStore.getRecord(recordStore.getNextRecordID() - 1);
			byteInput = new ByteArrayInputStream(recordData);
			dataInput = new DataInputStream(byteInput);
			// Field order must match saveRecord exactly: 3 booleans, then entries j and 7+j
			// interleaved for each j, 56 raw bytes and one boolean, which is 3 + 14*(4+4+6) + 56 +
			// 1 = 256 bytes.
			for (int i = 0; i < 3; ++i)
				checkboxes[i] = dataInput.readBoolean();
			for (int j = 0; j < 7; ++j)
			{
				highScores[j] = dataInput.readInt();
				scoreDifficulties[j] = dataInput.readInt();
				initials[j][0] = dataInput.readChar();
				initials[j][1] = dataInput.readChar();
				initials[j][2] = dataInput.readChar();
				highScores[7 + j] = dataInput.readInt();
				scoreDifficulties[7 + j] = dataInput.readInt();
				initials[7 + j][0] = dataInput.readChar();
				initials[7 + j][1] = dataInput.readChar();
				initials[7 + j][2] = dataInput.readChar();
			}
			dataInput.read(saveSlots);
			campaignComplete = dataInput.readBoolean();
		} catch (Exception exception)
		{
			initTables();
			saveRecord();
		} finally
		{
			try
			{
				if (recordStore != null)
					recordStore.closeRecordStore();
				if (byteInput != null)
					byteInput.close();
				if (dataInput != null)
					dataInput.close();
			} catch (Exception exception)
			{
			}
			// Dropping the references lets System.gc reclaim the record buffer.
			recordData = null;
			recordStore = null;
			byteInput = null;
			dataInput = null;
			System.gc();
		}
	}


	private void saveRecord()
	{
		try
		{
			// Deleting first keeps a single record in the store; the error from a store that does
			// not exist yet is ignored.
			RecordStore.deleteRecordStore("tg3_save");//删除
		} catch (Exception exception)
		{
		}
		try
		{
			byteOutput = new ByteArrayOutputStream();
			dataOutput = new DataOutputStream(byteOutput);
			// Write order is the read order in loadRecord; change both together.
			for (int i = 0; i < 3; ++i)
				dataOutput.writeBoolean(checkboxes[i]);
			for (int j = 0; j < 7; ++j)
			{
				dataOutput.writeInt(highScores[j]);
				dataOutput.writeInt(scoreDifficulties[j]);
				dataOutput.writeChar(initials[j][0]);
				dataOutput.writeChar(initials[j][1]);
				dataOutput.writeChar(initials[j][2]);
				dataOutput.writeInt(highScores[7 + j]);
				dataOutput.writeInt(scoreDifficulties[7 + j]);
				dataOutput.writeChar(initials[7 + j][0]);
				dataOutput.writeChar(initials[7 + j][1]);
				dataOutput.writeChar(initials[7 + j][2]);
			}
			dataOutput.write(saveSlots);
			dataOutput.writeBoolean(campaignComplete);
			recordData = byteOutput.toByteArray();
			recordStore = RecordStore.openRecordStore("tg3_save", true);
			recordStore.addRecord(recordData, 0, recordData.length);
		} catch (Exception exception)
		{
			exception.printStackTrace();
		} finally
		{
			try
			{
				if (recordStore != null)
					recordStore.closeRecordStore();
				if (byteOutput != null)
					byteOutput.close();
				if (dataOutput != null)
					dataOutput.close();
			} catch (Exception exception)
			{
			}
			recordData = null;
			recordStore = null;
			byteOutput = null;
			dataOutput = null;
		}
		System.gc();
	}


	private static int randomInt(int min, int max)
	{
		// The unsigned shift clears the sign bit, so the result lies in [min, max) when max > min;
		// max equal to min divides by zero.
		int rand = new Random().nextInt() >>> 1;
		return rand % (max - min) + min;
	}
}
