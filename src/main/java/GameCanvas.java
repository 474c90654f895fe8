import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private TopGun3 gameMidlet;
    public Image logoImage;
    public Graphics bufferGraphics;
    private Image backBuffer;
    public int phase;
    public String[] languageNames = {"ENGLISH", "FRAN\u00c7AIS", "ITALIANO", "ESPA\u00d1OL", "DEUTSCH", "\u010cESKY"};
    public int ballY;
    public int animationPhase;
    public SpriteSheet loader = null;
    public OptionsScreen optionsScreen = null;
    public int angle;
    public int scrollY;
    public int scrollX;
    public Player player;
    public Bullet[] bullets = new Bullet[3];
    public ButtonSprite[] icons = new ButtonSprite[7];
    public Actor[] enemies2 = new Actor[8];
    public Enemy[] enemies3 = new Enemy[7];
    public EffectSprite[] clouds = new EffectSprite[20];
    public Effect[] effects = new Effect[10];
    public int score;
    public int state;
    public int previousState;
    public int bonus;
    public int level;
    public int frame;
    public int bank;
    public boolean started;
    public int state2;
    public int menuIndex;
    public int lastKey;
    public int activeSide;
    public int coins;
    public int difficulty;
    public int cooldown;
    public int[] killCounts = new int[6];
    public int[] hits = new int[6];
    public int[] accuracy = new int[6];
    public int activeCount;
    public int anchorY;
    public int combo;
    public int activeShots;
    public int barCount2;
    private int[] counts;
    private int[] backupValues;
    private int[] levelScores;
    private int[] bonusScores;
    private int[] center;
    public boolean bonusEnabled;
    public boolean[] checkboxes;
    public Image[] icons2;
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
    private int spareCount;
    private int[] itemValues;
    private char[][] initials;
    private int[] itemFlags;
    private byte[] letterBytes;
    private Thread gameThread;
    public String subtitle;
    public String versionName;
    public String appName;
    public StringTable saveData;
    public boolean gameFinished = false;
    public boolean dialogShown = false;
    public boolean barDirty = false;
    public int pendingState = 0;
    public boolean paused = false;
    public boolean ready = false;
    private static final int[] LETTER_OFFSETS = {0, 6, 12, 18, 24, 30, 36, 42, 48, 52, 58, 64, 70, 76, 82, 88, 94, 100,
            106, 112, 118, 124, 130, 136, 142, 148, 154};
    private static final int[] DIGIT_OFFSETS = {0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 59};
    private static final int[] SYMBOL_OFFSETS = {0, 2, 8, 12, 18, 24, 26, 30, 36, 38, 44, 47, 50, 57, 59, 65, 71, 84,
            89, 77, 77, 84, 77, 84, 94, 77, 84, 89, 77, 77, 77, 89, 84, 101, 84, 77, 107, 113, 118, 124, 84};
    public boolean locked = false;
    public int cursorColumn;
    public int cursorRow;
    private static final char[] CHARSET = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            '.', '-', '!', '?', '%', '\'', '_', '#', ':', '*', '(', ')', '&', ',', '/', '@'};
    public int[] charValues = new int[CHARSET.length];
    public int charIndex;
    public String playerName;
    public int count;
    public int maxCount = 9;
    public static final int[] KEY_SEQUENCE = {57, 49, 55, 51, 48};
    public int sequenceIndex;
    public boolean sequenceDone;
    public int[] levelData = new int[180];
    public int tick;
    public int counter;
    public int delayTimer;
    public int stepCount;
    public boolean barDirty2 = false;
    public static final String[] SELECT_LABELS = {"SELECT", "SELECT.", "SELEZIO.", "SELECC.", "W\u00c4HLEN", "VYBRAT"};
    public static final String[] EXIT_LABELS = {"EXIT", "QUIT.", "ESCI", "SALIR", "BEEND.", "KONEC"};
    public int[] mapping;
    public int[] codePairs = {113, 23, 114, 24, 115, 25, 116, 26, 117, 27, 118, 28, 200, 92, 203, 1, 204, 72, 112, 3,
            237, 2};
    public int[] keyHoldTimes = new int[5];
    public int[] extraValues;
    public Vector lines = null;
    public int recordIndex;
    public int recordLength;
    public int recordCount;
    public byte[] recordData;
    public RecordStore recordStore;
    private ByteArrayInputStream byteInput;
    private DataInputStream dataInput;
    private ByteArrayOutputStream byteOutput;
    private DataOutputStream dataOutput;

    private void startSaveData(int level) {
        this.saveData = new StringTable();
        this.saveData.load(level);
    }

    public GameCanvas(TopGun3 gameMidlet) {
        this.lastKey = -1;
        this.counts = new int[6];
        this.backupValues = new int[6];
        this.levelScores = new int[5];
        this.bonusScores = new int[3];
        this.center = new int[2];
        this.checkboxes = new boolean[3];
        this.itemValues = new int[14];
        this.initials = new char[14][3];
        this.itemFlags = new int[14];
        this.letterBytes = new byte[56];
        this.gameMidlet = gameMidlet;
        this.setFullScreenMode(true);
        this.logoImage = Image.createImage(128, 128);
        this.bufferGraphics = this.logoImage.getGraphics();
        this.subtitle = ((MIDlet)this.gameMidlet).getAppProperty("MIDlet-Vendor");
        this.versionName = ((MIDlet)this.gameMidlet).getAppProperty("MIDlet-Version");
        this.appName = ((MIDlet)this.gameMidlet).getAppProperty("MIDlet-Name");
    }

    public final void stop() {
        this.pauseGame();
        this.gameThread = null;
    }

    public final void loadResources() {
        this.count = 5;
        this.frame = 0;
        this.state2 = 0;
        this.menuIndex = 0;
        this.spareCount = 0;
        int[] keyTimes = this.keyHoldTimes;
        int[] keyTimes1 = this.keyHoldTimes;
        int[] keyTimes2 = this.keyHoldTimes;
        int[] keyTimes3 = this.keyHoldTimes;
        // All five aliases refer to the same keyHoldTimes array, so these lines clear all five
        // key-hold timers.
        this.keyHoldTimes[4] = 0;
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
        } catch (Exception ignored) {
        }
        try {
            // If para.png fails to load, backBuffer stays null.
            this.backBuffer = Image.createImage("/para.png");
        } catch (Exception ignored) {
        }
        this.loadLevelData();
        this.loadMenuImages();
        this.prepareHud();
        System.gc();
    }

    private static void playMusic(int music) {
        switch (music) {
            case 0:
                SoundManager.instance.load(new String[]{"/title.mid"}, 0, 1);
                break;
            case 1:
                SoundManager.instance.stop();
                SoundManager.instance.load(new String[]{"/bomb.mid"}, 0, 1);
                break;
            default:
                break;
        }
    }

    private void playSound(int sound) {
        // Sounds play only while the third option checkbox is set. The id passed on is shifted up
        // by one, so sound 0 plays as 1.
        if (this.checkboxes[2]) {
            SoundManager.instance.play(sound + 1, 1);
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
        // barDirty stays true until current reaches total. resumeGame uses it to redraw the bar
        // instead of opening the pause menu.
        if (total == current) {
            this.barDirty = false;
            if (this.state == 30 || this.state == 35) {
                this.gameFinished = true;
            }
        } else {
            this.barDirty = true;
        }
        // The box, caption and full repaint happen only on the first call. Later calls redraw just
        // the segments below.
        if (current == 0) {
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(7, barTop, 114, 31);
            // A pending full-screen repaint is flushed before the box is drawn, so the screen is
            // current underneath it.
            if (this.barDirty2) {
                this.repaint(0, 0, 128, 128);
                this.serviceRepaints();
                this.barDirty2 = false;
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
            drawChars(this.bufferGraphics, text, 64, barTop + 7, 0, 17);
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
            this.combo = 4;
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
            SoundManager.instance.pause();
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
                            if (this.barDirty) {
                                this.drawStatusBar(this.bufferGraphics, true);
                                this.drawBars(this.bufferGraphics);
                                this.barDirty2 = true;
                            } else {
                                this.delayTimer = 0;
                                this.menuIndex = 0;
                                GameCanvas target;
                                int nextState;
                                // Leaving state 140 resumes into 35 on level 2 and into 30
                                // otherwise. Every other state resumes into itself.
                                if (this.state != 140) {
                                    target = this;
                                    nextState = this.state;
                                } else if (this.level == 2) {
                                    target = this;
                                    nextState = 35;
                                } else {
                                    target = this;
                                    nextState = 30;
                                }
                                target.previousState = nextState;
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
                if (this.enemies2[3].position == 64) {
                    this.frame = 7;
                    this.delayTimer = 0;
                    GameCanvas target;
                    int nextState;
                    if (this.level == 2) {
                        this.layoutDefaultSpawns();
                        target = this;
                        nextState = 25;
                    } else {
                        // The first two actors line up on the third, with the second 32 behind.
                        this.enemies2[0].position = this.enemies2[3].position;
                        this.enemies2[1].position = this.enemies2[3].position - 32;
                        target = this;
                        nextState = 20;
                    }
                    target.state = nextState;
                    this.combo = 4;
                    this.barDirty2 = true;
                    return;
                }
                if (this.enemies2[3].position <= 48) {
                    this.combo = 6;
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
                    System.arraycopy(this.counts, 0, this.backupValues, 0, 6);
                    // Base coins rise by 10 per level and cap at 50. Level 1 gives 30, level 3
                    // gives 50, and level 5 or higher gives 50.
                    this.levelScores[0] = this.level < 5 ? 30 + (this.level - 1) * 10 : 50;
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
                            this.resetStage(this.level);
                            this.loadStage(this.level);
                            for (int index = 0; index < 3; index++) {
                                this.icons[index].active = false;
                            }
                            return;
                        }
                    } else {
                        GameCanvas target;
                        int nextLevel;
                        // Levels cycle 1 to 5 and then wrap back to 1.
                        if (this.level < 5) {
                            target = this;
                            nextLevel = this.level + 1;
                        } else {
                            target = this;
                            nextLevel = 1;
                        }
                        target.level = nextLevel;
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
                            this.loadMenuImages();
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
                        this.loadMenuImages();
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
                // 30 ms update passes 70 to TopGun3.delay, and an update over budget passes 0.
                if ((sleepTime = 100L + startTime - System.currentTimeMillis()) < 0L) {
                    sleepTime = 0L;
                }
                TopGun3.delay(sleepTime);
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
        drawStage(graphics, this.level, 0);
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

}
