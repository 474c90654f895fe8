import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public Image logoImage;
    public Graphics bufferGraphics;
    private Image backBuffer;
    public int phase;
    public int ballY;
    public int animationPhase;
    public SpriteSheet loader = null;
    public OptionsScreen frame = null;
    public int angle;
    public int scrollY;
    public int scrollX;
    public Player player;
    public Bullet[] bullets = new Bullet[3];
    public ButtonSprite[] enemies = new ButtonSprite[7];
    public Actor[] enemies2 = new Actor[8];
    public Enemy[] enemies3 = new Enemy[7];
    public EffectSprite[] clouds = new EffectSprite[20];
    public Effect[] effects = new Effect[10];
    public int score;
    public int state;
    public int previousState;
    public int level;
    public int frame2;
    public int bank;
    public boolean paused;
    public int menuIndex;
    public int lastKey = -1;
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
    private int[] initialValues = new int[6];
    private int[] backupValues = new int[6];
    private int[] bonusScores = new int[3];
    public boolean bonusEnabled;
    public Image[] icons;
    public Image[] bossImages;
    public Image[] backgroundImages;
    public Image[] arrowImages;
    public Image[] bulletImages;
    public Image[] iconImages;
    public Image[] commonIcons;
    public Image[] stageImages;
    public Image[] allyImages;
    public Image[] effectImages;
    public Image[] commonFrames;
    public int drawState = 0;
    public int fadeTimer;
    public int baseScore;
    public int[] codeDigits = new int[glyphChars.length];
    public int selectedRow;
    public String cursorText;
    public int barCount = 9;
    public int bonusLevel;
    public int laneIndex;
    public int animFrame;

    private void clearSprites() {
        String title = StringTable.getString(218);
        try {
            // Progress is reported out of 31 steps: 0 and 1 for skin, 9 to 14 for boom, 26 to 30
            // for common, then 31.
            showProgress(title, 31, 0);

            loader = new SpriteSheet("skin");
            loader.keepLoaded = true;
            iconImages = new Image[4];
            iconImages[0] = loader.getImage(0);
            iconImages[1] = loader.getImage(1);
            iconImages[2] = loader.getImage(2);
            // Slot 3 is a mirrored copy of image 2. drawFrameTop draws slot 2 at the left edge and
            // slot 3 at x 95.
            iconImages[3] = loader.getMirroredImage(2);
            showProgress(title, 31, 1);

            loader = new SpriteSheet("boom");
            loader.keepLoaded = true;
            effectImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                if (i < 3) {
                    effectImages[i] = loader.getImage(i);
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
                frame = loader.getFrame(0);
                frame.setOpacity(100 - transitionLevel * 20);
                commonIcons[transitionLevel] = frame.toImage();

                frame = loader.getFrame(1);
                frame.setOpacity(100 - transitionLevel * 20);
                commonIcons[5 + transitionLevel] = frame.toImage();

                frame = loader.getFrame(2);
                frame.setOpacity(100 - transitionLevel * 20);
                commonFrames[transitionLevel] = frame.toImage();

                frame = loader.getFrame(3);
                frame.setOpacity(100 - transitionLevel * 20);
                commonFrames[5 + transitionLevel] = frame.toImage();

                frame = loader.getFrame(4);
                frame.setOpacity(100 - transitionLevel * 20);
                commonFrames[10 + transitionLevel] = frame.toImage();

                frame = loader.getFrame(5);
                frame.setOpacity(100 - transitionLevel * 20);
                commonFrames[15 + transitionLevel] = frame.toImage();

                frame = loader.getFrame(6);
                frame.setOpacity(100 - transitionLevel * 20);
                commonFrames[20 + transitionLevel] = frame.toImage();

                showProgress(title, 31, 26 + transitionLevel);
            }
            frame = loader.getFrame(7);
            commonFrames[26] = frame.toImage();
            frame = loader.getFrame(8);
            commonFrames[27] = frame.toImage();
            frame = loader.getFrame(9);
            commonFrames[28] = frame.toImage();
            frame = loader.getFrame(10);
            commonFrames[29] = frame.toImage();

            // Slot 25 is frame 6 flipped, and slots 26 to 29 are frames 7 to 10 at full opacity.
            frame = loader.getFrame(6);
            frame.flip();
            commonFrames[25] = frame.toImage();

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
        if (drawState == 70) {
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
                frame = loader.getFrame(transitionLevel - 1);
                frame.setOpacity(100 - i * 20);
                stageImages[i] = frame.toImage();

                if (transitionLevel == 2 && previousState != 40) {
                    frame = loader.getFrame(5);
                    frame.setOpacity(100 - i * 20);
                    allyImages[i] = frame.toImage();
                }

                showProgress(message, 6, i + 1);
            }

            showProgress(message, 6, 6);

            loader = null;
        } catch (Exception ex) {
        }

        Runtime.getRuntime().gc();
    }

    private void drawHud() {
        // This resets everything for a new game and allocates fresh objects for every pool.
        // advanceStage relies on these objects existing.
        difficulty = 0;
        frame2 = 0;
        for (int i = 0; i < 10; i++) {
            effects[i] = new Effect();
        }

        for (int i = 0; i < 3; i++) {
            bonusScores[i] = 0;
        }

        ballY = 0;
        animationPhase = 0;
        activeSide = 0;
        animFrame = 2;
        laneIndex = 1;
        player = new Player();
        player.x = 0;
        player.y = 0;
        player.speed = 0;
        // enemies and enemies3 share the same seven-slot loop. Both start inactive.
        for (int b = 0; b < 7; b++) {
            enemies3[b] = new Enemy();
            enemies3[b].active = false;
            enemies[b] = new ButtonSprite();
            enemies[b].active = false;
        }
        for (int b = 0; b < 3; b++) {
            bullets[b] = new Bullet();
        }
        for (int e = 0; e < 8; e++) {
            enemies2[e] = new Actor();
        }
        for (int cl = 0; cl < 20; cl++) {
            clouds[cl] = new EffectSprite();
        }
        for (int q = 0; q < 6; q++) {
            killCounts[q] = 0;
            accuracy[q] = 0;
            hits[q] = 0;
        }
        bank = 0;
        paused = false;
        angle = 0;
        scrollY = 0;
        scrollX = 0;
    }

    private void advanceStage() {
        fadeTimer = 0;
        phase = 9;
        barCount = 9;
        bonusEnabled = true;
        bonusLevel = 0;
        barCount2 = 0;
        activeShots = 0;
        if (previousState != 40) {
            activeCount = 0;
            anchorY = 0;
        }
        frame2 = 0;
        ballY = 0;
        animationPhase = 0;
        activeSide = 0;
        animFrame = 2;
        laneIndex = 1;
        // This dereferences player, enemies, enemies3 and enemies2 without allocating them. The
        // no-argument drawHud() must have run at least once before this method.
        player.x = 0;
        player.y = 0;
        player.speed = 0;
        for (int x = 0; x < 7; x++) {
            enemies3[x].active = false;
            enemies[x].active = false;
        }
        // Only slots 0 to 6 of the eight enemies2 entries are reset. Slot 7 keeps its previous
        // state.
        for (int x = 0; x < 7; x++) {
            initActor(x, 0, -1);
        }
        // This runs after initActor, so it overrides the offset set there. Every reset actor ends
        // with offset 80.
        for (int x = 0; x < 7; x++) {
            enemies2[x].timer = 0;
            enemies2[x].offset = 80;
        }
        phase = 9;

        bank = 0;
        paused = false;
        angle = 0;
        scrollY = 0;
        scrollX = 0;
        combo = 4;
        layoutSpawnSlots();
        // On level 2, unless previousState is 40, actors 0 to 3 are placed in a row at x 0, 18,
        // 36, 54 and y 16 with timer -1. previousState then becomes 35.
        if (level == 2 && previousState != 40) {
            for (int p = 0; p < 4; p++) {
                enemies2[p].x = p * 18;
                enemies2[p].y = 16;
                enemies2[p].offset = 0;
                enemies2[p].timer = -1;
            }
            previousState = 35;
        }
        initClouds();

        combo = 4;
        // pick the state that follows the stage change
        if (state == 40) {
            state = level != 1 ? 40 : 140;
        } else {
            frame2 = level > 1 ? 21 : 0;
            state = level == 5 ? 30 : 140;
        }

        SoundManager.instance.stop();
        playMusic(1);
        // These snapshots are taken last, after all resets. backupValues and baseScore hold the
        // values at the start of this stage.
        for (int x = 0; x < 6; x++) {
            backupValues[x] = initialValues[x];
        }
        baseScore = score;
    }

    private void initActor(int index, int startX, int enemyType) {
        enemies2[index].startX = startX;
        enemies2[index].timer = 0;
        enemies2[index].step = 8;
        enemies2[index].targetIndex = -1;
        // enemyType -1 uses the default slot, 0..4 select a formation slot by index
        switch (enemyType) {
            case -1:
                enemies2[index].x = 32;
                enemies2[index].y = 32;
                break;
            default:
                break;
            case 0:
                switch (index) {
                    case 0:
                        enemies2[index].x = 0;
                        enemies2[index].y = 11;
                        break;
                    case 1:
                        enemies2[index].x = 32;
                        enemies2[index].y = 11;
                        break;
                    case 2:
                        enemies2[index].x = 11;
                        enemies2[index].y = 11;
                        break;
                    case 3:
                        enemies2[index].x = 21;
                        enemies2[index].y = 11;
                        break;
                    case 4:
                        enemies2[index].x = 6;
                        enemies2[index].y = 5;
                        break;
                    case 5:
                        enemies2[index].x = 26;
                        enemies2[index].y = 5;
                        break;
                    case 6:
                        enemies2[index].x = 16;
                        enemies2[index].y = 5;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (index) {
                    case 0:
                        enemies2[index].x = 8;
                        enemies2[index].y = 0;
                        break;
                    case 1:
                        enemies2[index].x = 8;
                        enemies2[index].y = 16;
                        break;
                    case 2:
                        enemies2[index].x = 8;
                        enemies2[index].y = 5;
                        break;
                    case 3:
                        enemies2[index].x = 8;
                        enemies2[index].y = 11;
                        break;
                    case 4:
                        enemies2[index].x = 24;
                        enemies2[index].y = 2;
                        break;
                    case 5:
                        enemies2[index].x = 24;
                        enemies2[index].y = 14;
                        break;
                    case 6:
                        enemies2[index].x = 24;
                        enemies2[index].y = 8;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (index) {
                    case 0:
                        enemies2[index].x = 0;
                        enemies2[index].y = 0;
                        break;
                    case 1:
                        enemies2[index].x = 16;
                        enemies2[index].y = 16;
                        break;
                    case 2:
                        enemies2[index].x = 32;
                        enemies2[index].y = 0;
                        break;
                    case 3:
                        enemies2[index].x = 5;
                        enemies2[index].y = 5;
                        break;
                    case 4:
                        enemies2[index].x = 10;
                        enemies2[index].y = 10;
                        break;
                    case 5:
                        enemies2[index].x = 22;
                        enemies2[index].y = 10;
                        break;
                    case 6:
                        enemies2[index].x = 27;
                        enemies2[index].y = 5;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (index) {
                    case 0:
                        enemies2[index].x = 0;
                        enemies2[index].y = 16;
                        break;
                    case 1:
                        enemies2[index].x = 16;
                        enemies2[index].y = 0;
                        break;
                    case 2:
                        enemies2[index].x = 32;
                        enemies2[index].y = 16;
                        break;
                    case 3:
                        enemies2[index].x = 5;
                        enemies2[index].y = 10;
                        break;
                    case 4:
                        enemies2[index].x = 10;
                        enemies2[index].y = 5;
                        break;
                    case 5:
                        enemies2[index].x = 22;
                        enemies2[index].y = 5;
                        break;
                    case 6:
                        enemies2[index].x = 27;
                        enemies2[index].y = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (index) {
                    case 0:
                        enemies2[index].x = 16;
                        enemies2[index].y = 0;
                        break;
                    case 1:
                        enemies2[index].x = 0;
                        enemies2[index].y = 8;
                        break;
                    case 2:
                        enemies2[index].x = 16;
                        enemies2[index].y = 16;
                        break;
                    case 3:
                        enemies2[index].x = 32;
                        enemies2[index].y = 16;
                        break;
                    case 4:
                        enemies2[index].x = 8;
                        enemies2[index].y = 4;
                        break;
                    case 5:
                        enemies2[index].x = 24;
                        enemies2[index].y = 4;
                        break;
                    case 6:
                        enemies2[index].x = 16;
                        enemies2[index].y = 12;
                        break;
                    default:
                        break;
                }
                break;
        }
        enemies2[index].active = false;
        // bonusScores has three slots, so startX must be 0 to 2. After a no-argument drawHud()
        // every slot is 0 and the default branch runs. For example, type -1 gives y 32, lowered to
        // 24, offset 0.
        switch (bonusScores[startX]) {
            case 3:
            case 4:
                enemies2[index].y -= 8;
                if (enemies2[index].y < 0) {
                    enemies2[index].y = 0;
                }
                enemies2[index].offset = 96;
                break;
            case 5:
            case 6:
            case 7:
                enemies2[index].y = 16;
                enemies2[index].offset = 0;
                break;
            // For the default branch, y drops by 8 and is clamped at 0. Offset ends at 0 on both
            // sides of the clamp.
            default:
                enemies2[index].y -= 8;
                if (enemies2[index].y < 0) {
                    enemies2[index].y = 0;
                    enemies2[index].offset = 0;
                } else {
                    enemies2[index].offset = 0;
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
            g.drawImage(icons[1 + difficulty], 26, 16 + viewOffset * 12, 20);
        }
        // The entry row is drawn only for selectedRow 0 to 9, shown as rank selectedRow + 1.
        if (selectedRow != -1 && selectedRow < 10) {
            drawText(
                    g,
                    new StringBuffer().append(selectedRow + 1).append("").append(cursorText).toString(),
                    24 + viewOffset * 38, 18 + viewOffset * 12, 0, 20);
            // 65280 is 0x00FF00, pure green.
            g.setColor(65280);
            // The underline runs from x 57 + 13*menuIndex to 65 + 13*menuIndex, at y 25 +
            // 23*viewOffset. It sits under the glyph chosen by menuIndex.
            g.drawLine(60 + menuIndex * 13 - 3, 36 + viewOffset * 12 - 11 + 11
                    * viewOffset,
                    68 + menuIndex * 13 - 3, 36 + viewOffset * 12 - 11 + 11
                    * viewOffset);
            // Only the first three codeDigits are shown, each used as an index into glyphChars.
            // Every value must be 0 to glyphChars.length - 1.
            for (int i = 0; i < 3; i++) {
                drawText(
                        g,
                        new StringBuffer().append("").append(glyphChars[codeDigits[i]])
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

}
