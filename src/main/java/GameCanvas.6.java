import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game screen driven by state, with state2 and frame2 as per-screen sub-steps. Screens that leave
 * through state 180 set returnState first.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private TopGun3 gameMidlet;

    private Image backBuffer;

    public int direction;

    public int counter;

    public int timer;

    public Actor[] enemies2 = new Actor[8];

    public int score;

    public int state;

    public int previousState;

    public int bonus;

    public int level;

    public int frame2;

    public int bank;

    public boolean paused;

    public int state2;

    public int menuIndex;

    public int lastKey = -1;

    public int activeSide;

    public int coins;

    public int difficulty;

    public int cooldown;

    /**
     * Per-index stats. Only indices 0-4 are written to a save slot.
     */
    public int[] killCounts = new int[6];

    public int[] hits = new int[6];

    public int[] accuracy = new int[6];

    public int activeShots;

    public int stepCounter;

    public int doubleTapTimer;

    /**
     * Owned item counts, indexed by shop row 0-5. Rows 2 and 3 feed the two fire sides, and row 4
     * feeds the confirm-key weapon.
     */
    private int[] counts = new int[6];

    /**
     * Copy of counts taken on entering the shop. It sets the shop's sell floor and the retry
     * rollback.
     */
    private int[] backupValues = new int[6];

    public boolean[] checkboxes = new boolean[3];

    public String[] texts;

    private int textIndex;

    /**
     * Two high score tables of 7 entries, 0-6 and 7-13. initials and itemFlags use the same
     * indexing.
     */
    private int[] highScores = new int[14];

    private char[][] initials = new char[14][3];

    private int[] itemFlags = new int[14];

    /**
     * Two save slots of 28 bytes each, picked by difficulty (0 or 1). Byte 0 is the level, and 0
     * means the slot is empty. Bytes 1-4 hold the score big-endian and bytes 5-6 the coins. Bytes
     * 7-12 hold counts[0..5]. Then come three bytes each of killCounts, accuracy and hits for
     * indices 0-4, ending at byte 27.
     */
    private byte[] letterBytes = new byte[56];

    public boolean gameFinished = false;

    public boolean dialogShown = false;

    public boolean inputLocked = false;

    public int returnState = 0;

    public boolean extraMenuEnabled = false;

    public int fadeTimer;

    public int baseScore;

    /**
     * Indices into initialChars for the initials being entered. Only 0-2 are used.
     */
    public int[] codeDigits = new int[initialChars.length];

    public int selectedRow;

    public String cursorText;

    public int count;

    /**
     * 9 is outside the direction codes 1-8, so the first press never counts as a repeat.
     */
    public int lastDirection = 9;

    /**
     * Key codes that, pressed in order on the pause menu, toggle cheatEnabled.
     */
    public static final int[] cheatKeys = {57, 49, 55, 51, 48};

    public int cheatIndex;

    public boolean cheatEnabled;

    public int delayTimer;

    public boolean barDirty2 = false;

    public int[] lineBreaks = new int[5];

    public int[] levelList;

    public Vector lines = null;

    public int verticalInput;

    public int horizontalInput;

    // Key codes: -6 or 42 ('*') confirm, -7 or 35 ('#') go back.
    private void handleKey(int keyCode) {
        // All keys are dropped while inputLocked is set.
        if (!inputLocked) {
            switch (state) {
                case 5:
                    switch (state2) {
                        case 0:
                            // Back exits through destroyApp straight away.
                            int selectAction = getGameAction(keyCode);
                            if (keyCode == -6 || keyCode == 42) {
                                selectAction = 8;
                            } else if (keyCode == -7 || keyCode == 35) {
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
                                    applySelection(menuIndex);
                                    // lastKey keeps the chosen row, because menuIndex is reset to
                                    // 0 right after. state2 3 waits for one more key before
                                    // switching to state 10.
                                    lastKey = this.menuIndex;
                                    this.menuIndex = 0;
                                    state2 = 3;
                                    return;
                                default:
                                    return;
                            }
                        case 3:
                            state2 = 0;
                            frame2 = 0;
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
                            if (frame2 < 4) {
                                frame2 = 4;
                                return;
                            }
                            return;
                        case 1:
                            int menuAction = getGameAction(keyCode);
                            if (keyCode == -6 || keyCode == 42) {
                                menuAction = 8;
                            }

                            switch (menuAction) {
                                case 1:
                                    if (menuIndex > 0) {
                                        menuIndex--;
                                        // Row 3 is skipped in both directions unless
                                        // extraMenuEnabled is set. Wrapping lands on 0 or 7, never
                                        // on 3, so the wrap paths need no check.
                                        if (!extraMenuEnabled && menuIndex == 3) {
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
                                        if (!extraMenuEnabled && menuIndex == 3) {
                                            menuIndex = 4;
                                            return;
                                        }
                                        return;
                                    }
                                    menuIndex = 0;
                                    return;
                                case 8:
                                    frame2 = 0;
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
                            if (keyCode == -6 || keyCode == 42) {
                                confirmAction = 8;
                            } else if (keyCode == -7 || keyCode == 35) {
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
                            if (keyCode != -7 && keyCode != 35) {
                                return;
                            }
                            state2 = 1;
                            return;
                        default:
                            return;
                    }

                case 11:
                    switch (frame2) {
                        case 8:
                        case 9:
                            int continueAction = getGameAction(keyCode);
                            if (keyCode == -6 || keyCode == 42 || continueAction == 8) {
                                // && binds tighter than ||, so this reads (level >= 5 and
                                // previousState not 40) or (state2 before the last levelList
                                // index). A null levelList counts as a list whose last index is 0.
                                if (level >= 5 && previousState != 40 || state2 < (levelList != null
                                        ? levelList.length - 1 : 0)) {
                                    // Given the test above, previousState 40 here implies state2
                                    // is below the last index. So in state 40 each confirm steps
                                    // state2 through levelList, and every other case goes to the
                                    // shop.
                                    if (previousState == 40 && state2 <= (levelList != null
                                            ? levelList.length - 1 : 0)) {
                                        state2 += 1;
                                        return;
                                    }
                                    // Snapshot the owned counts on entering the shop. Selling
                                    // refuses to drop below this snapshot, so only units bought
                                    // during this visit can be returned.
                                    System.arraycopy(counts, 0, backupValues, 0, 6);
                                    state2 = 0;
                                    state = 70;
                                    return;
                                }
                                // Outside state 40, the first confirm on frame 8 only moves to
                                // frame 9; the second confirm leaves.
                                if (previousState != 40 && frame2 < 9) {
                                    frame2 += 1;
                                    return;
                                }
                                // Level 1 goes through state 180 with returnState set, instead of
                                // opening the shop.
                                if (level == 1) {
                                    lines = null;
                                    dialogShown = true;
                                    returnState = state;
                                    state = 180;
                                    return;
                                }
                                // The same snapshot is taken here, so the shop's sell floor holds
                                // on this path too.
                                System.arraycopy(counts, 0, backupValues, 0, 6);
                                state2 = 0;
                                state = 70;
                                return;
                            }
                            // Back is honoured only when previousState is 40. It returns to
                            // difficulty selection and drops levelList and lines.
                            if ((keyCode == -7 || keyCode == 35) && previousState == 40) {
                                state2 = 0;
                                frame2 = 0;
                                state = 17;
                                bonus = 0;
                                levelList = null;
                                lines = null;
                                drawMenu();
                                releaseImages(false);
                                return;
                            }
                            return;
                        default:
                            // Frames 8 and 9 are handled by the case above, so this back key acts
                            // only from frame 10 on.
                            if ((keyCode == -7 || keyCode == 35) && frame2 >= 8) {
                                skipStory();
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
                            case 49:
                                keyCode = 55;
                                break;
                            case 50:
                                keyCode = 56;
                                break;
                            case 51:
                                keyCode = 57;
                                break;
                            case 55:
                                keyCode = 49;
                                break;
                            case 56:
                                keyCode = 50;
                                break;
                            case 57:
                                keyCode = 51;
                                break;
                        }
                    }

                    // Only the soft key -7 pauses here. '#' (35) fires spawnShot instead, unlike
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
                        case 42:
                            // Side 2 fires only while counts[4] is positive.
                            if (counts[4] > 0) {
                                activeShots = 10;
                                activeSide = 2;
                                spawnEntity(2);
                            }
                            break;
                        case 35:
                            spawnShot();
                            break;
                        case 48:
                            // This acts only after the pause-menu sequence has set cheatEnabled.
                            // It needs enemies2[0..3] to be non-null.
                            if (cheatEnabled) {
                                initClouds();
                                for (int i = 0; i < 3; i++) {
                                    enemies2[i].status = 5;
                                }

                                enemies2[3].health = 0;
                                frame2 = 639;
                                if (state == 35) {
                                    previousState = 30;
                                }
                            }
                            break;
                        // Digit keys give direction codes 1-8: the top row 1, 5, 2, the middle 6
                        // and 7, and the bottom row 3, 8, 4. Keys 2 and 8 set only the vertical
                        // axis, and keys 4 and 6 only the horizontal, leaving the other axis as it
                        // was.
                        case 49:
                            horizontalInput = 1;
                            verticalInput = 2;
                            direction = 1;
                            break;
                        case 50:
                            verticalInput = 2;
                            direction = 5;
                            break;
                        case 51:
                            horizontalInput = 3;
                            verticalInput = 2;
                            direction = 2;
                            break;
                        case 52:
                            horizontalInput = 1;
                            direction = 6;
                            break;
                        // Key 5 fires through the game-action switch below.
                        case 53:
                            flightAction = 8;
                            break;
                        case 54:
                            horizontalInput = 3;
                            direction = 7;
                            break;
                        case 55:
                            horizontalInput = 1;
                            verticalInput = 0;
                            direction = 3;
                            break;
                        case 56:
                            verticalInput = 0;
                            direction = 8;
                            break;
                        case 57:
                            horizontalInput = 3;
                            verticalInput = 0;
                            direction = 4;
                            break;
                    }
                    // This runs after the key switch, so a game action overrides what a digit key
                    // set. Up, left, right and down set the same values as keys 2, 4, 6 and 8.
                    switch (flightAction) {
                        case 1:
                            verticalInput = 2;
                            direction = 5;
                            break;
                        case 2:
                            horizontalInput = 1;
                            direction = 6;
                            break;
                        case 5:
                            horizontalInput = 3;
                            direction = 7;
                            break;
                        case 6:
                            verticalInput = 0;
                            direction = 8;
                            break;
                        case 8:
                            activeShots = 10;
                            // activeSide 2 belongs to the confirm-key weapon, so fire moves it
                            // back to side 0. Sides 0 and 1 draw on counts[2] and counts[3].
                            if (activeSide == 2) {
                                activeSide = 0;
                            }
                            if (counts[activeSide + 2] > 0) {
                                spawnEntity(activeSide);
                            } else if (counts[1 - activeSide + 2] > 0) {
                                activeSide = 1 - activeSide;
                            }
                            break;
                    }
                    // A second press of the same direction starts a banking move.
                    if (paused || doubleTapTimer != 5) {
                        return;
                    }
                    // Banking needs paused false and doubleTapTimer at 5. Starting a bank sets
                    // paused, which blocks further banks until it is cleared.
                    if (lastDirection == direction) {
                        // Directions 1, 3 and 6 bank +2, and 2, 4 and 7 bank -2. The vertical
                        // codes 5 and 8 return without updating lastDirection.
                        switch (direction) {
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
                        paused = true;
                        doubleTapTimer = 0;
                        // 9 matches no direction, so a third press cannot chain another bank
                        // straight away.
                        lastDirection = 9;
                        return;
                    }
                    // A different direction clears bank and becomes the new candidate for a double
                    // tap.
                    bank = 0;
                    lastDirection = direction;
                    return;
                case 17:
                    int difficultyAction = getGameAction(keyCode);
                    if (keyCode == -6 || keyCode == 42) {
                        difficultyAction = 8;
                    } else if ((keyCode == -7 || keyCode == 35) && frame2 < 10) {
                        drawMenu();
                        releaseImages(false);
                        menuIndex = 0;
                        frame2 = 0;
                        state2 = 1;
                        state = 10;
                    }

                    switch (state2) {
                        case 1:
                            // The first left or right picks difficulty 0 or 1 and breaks out to
                            // advance state2. frame2 restarts so the next step waits 5 frames.
                            if (difficultyAction == 2) {
                                difficulty = 0;
                                frame2 = 0;
                                break;
                            } else if (difficultyAction == 5) {
                                difficulty = 1;
                                frame2 = 0;
                                break;
                            } else {
                                return;
                            }
                        case 2:
                            // Keys are ignored until 5 frames have passed since the last change.
                            if (frame2 < 5) {
                                return;
                            }
                            switch (difficultyAction) {
                                case 2:
                                case 5:
                                    frame2 = 0;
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
                    if (frame2 >= 7) {
                        int loadAction = getGameAction(keyCode);
                        if (keyCode == -6 || keyCode == 42) {
                            loadAction = 8;
                        } else if (keyCode == -7 || keyCode == 35) {
                            menuIndex = 1;
                            frame2 = 16;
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
                                if (letterBytes[difficulty * 28] != 0) {
                                    // cooldown is the shop's cap on items 2, 3 and 4. It is 20 in
                                    // slot 0 and 24 in slot 1.
                                    cooldown = difficulty == 0 ? 20 : 24;
                                    level = letterBytes[difficulty * 28];
                                    // Masking each byte with 255 undoes sign extension before the
                                    // shift. For example, bytes 0, 1, 134, 160 rebuild a score of
                                    // 100000.
                                    score = ((letterBytes[1 + difficulty * 28] & 255) << 24) + ((
                                            letterBytes[2 + difficulty * 28] & 255) << 16) + ((
                                            letterBytes[3 + difficulty * 28] & 255) << 8) + (
                                            letterBytes[4 + difficulty * 28] & 255);
                                    coins = ((letterBytes[5 + difficulty * 28] & 255) << 8) + (
                                            letterBytes[6 + difficulty * 28] & 255);
                                    counts[0] = letterBytes[7 + difficulty * 28];
                                    counts[1] = letterBytes[8 + difficulty * 28];
                                    counts[2] = letterBytes[9 + difficulty * 28];
                                    counts[3] = letterBytes[10 + difficulty * 28];
                                    counts[4] = letterBytes[11 + difficulty * 28];
                                    counts[5] = letterBytes[12 + difficulty * 28];
                                    for (int i = 0; i < 5; i++) {
                                        killCounts[i] = letterBytes[13 + i * 3 + difficulty * 28];
                                        accuracy[i] = letterBytes[14 + i * 3 + difficulty * 28];
                                        hits[i] = letterBytes[15 + i * 3 + difficulty * 28];
                                    }

                                    // The slot holds the level that was just finished, because
                                    // state 85 saves before its own level++. Loading therefore
                                    // resumes at the following level.
                                    level++;
                                    frame2 = 0;
                                    state2 = 0;
                                    returnState = state;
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
                    if (frame2 == 6) {
                        int optionsAction = getGameAction(keyCode);
                        if (keyCode == -6 || keyCode == 42) {
                            optionsAction = 8;
                        } else if (keyCode == -7 || keyCode == 35) {
                            // Back from a row saves the settings and returns to the menu. From the
                            // wipe confirmation (state2 4) it goes back to row 3.
                            if (state2 < 4) {
                                saveRecord();
                                frame2 = 16;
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
                                if (state2 != 4) {
                                    checkboxes[state2] = !checkboxes[state2];
                                    // stop is called whenever checkboxes[2] ends up false,
                                    // whichever row was toggled.
                                    if (!checkboxes[2]) {
                                        SoundManager.instance.stop();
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
                                    resetSaveData();
                                    for (int i = 0; i < 14; i++) {
                                        highScores[i] = 0;
                                        initials[i][0] = 32;
                                        initials[i][1] = 45;
                                        initials[i][2] = 32;
                                        itemFlags[i] = 2;
                                    }

                                    saveRecord();
                                    frame2 = 16;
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
                                        // A count above 0 offers a retry in state2 1. At 0, count
                                        // is refilled to 5 before drawScrolling.
                                        if (count > 0) {
                                            state2 += 1;
                                            return;
                                        } else {
                                            count = 5;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                drawScrolling();
                                return;
                            case 1:
                                switch (keyCode) {
                                    case -7:
                                    case 35:
                                        count = 5;
                                        drawScrolling();
                                        return;
                                    case -6:
                                    case 42:
                                        count--;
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
                                            returnState = 11;
                                        }

                                        // Item counts and score are rolled back to backupValues
                                        // and baseScore on both retry paths.
                                        System.arraycopy(backupValues, 0, counts, 0, 6);
                                        score = baseScore;
                                        if (!skipToNext) {
                                            restartLevel();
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
                    if (keyCode == -6 || keyCode == 42) {
                        shopAction = 8;
                    } else if ((keyCode == -7 || keyCode == 35) && state2 == 1) {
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
                                        // cooldown.
                                        if (counts[menuIndex] >= cooldown || coins < 1) {
                                            return;
                                        }
                                        coins -= 1;
                                        counts[menuIndex]++;
                                        return;
                                    case 4:
                                        // Item 4 costs 5 coins and shares the cooldown cap.
                                        if (counts[menuIndex] >= cooldown || coins < 5) {
                                            return;
                                        }
                                        coins -= 5;
                                        counts[menuIndex]++;
                                        return;
                                    case 5:
                                        // Item 5 has a fixed cap of 35 rather than cooldown.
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
                                        if (counts[menuIndex] <= backupValues[menuIndex]) {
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
                                        if (counts[menuIndex] <= backupValues[menuIndex]) {
                                            return;
                                        }
                                        coins += 1;
                                        counts[menuIndex]--;
                                        return;
                                    case 4:
                                        if (counts[menuIndex] <= backupValues[menuIndex]) {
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
                                    returnState = state;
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
                    if (keyCode == -6 || keyCode == 42) {
                        saveAction = 8;
                    }

                    if (state2 != 0) {
                        switch (keyCode) {
                            case -7:
                            case -6:
                            case 35:
                            case 42:
                                if (keyCode == -6 || keyCode == 42) {
                                    letterBytes[difficulty * 28] = (byte) (level & 255);
                                    letterBytes[1 + difficulty * 28] = (byte) (score >> 24 & 255);
                                    letterBytes[2 + difficulty * 28] = (byte) (score >> 16 & 255);
                                    letterBytes[3 + difficulty * 28] = (byte) (score >> 8 & 255);
                                    letterBytes[4 + difficulty * 28] = (byte) (score & 255);
                                    // Only the low 16 bits of coins are kept. Counts and stats
                                    // keep one byte each, and only indices 0-4 of the stat arrays
                                    // are written.
                                    letterBytes[5 + difficulty * 28] = (byte) (coins >> 8 & 255);
                                    letterBytes[6 + difficulty * 28] = (byte) (coins & 255);
                                    letterBytes[7 + difficulty * 28] = (byte) (counts[0] & 255);
                                    letterBytes[8 + difficulty * 28] = (byte) (counts[1] & 255);
                                    letterBytes[9 + difficulty * 28] = (byte) (counts[2] & 255);
                                    letterBytes[10 + difficulty * 28] = (byte) (counts[3] & 255);
                                    letterBytes[11 + difficulty * 28] = (byte) (counts[4] & 255);
                                    letterBytes[12 + difficulty * 28] = (byte) (counts[5] & 255);
                                    for (int i = 0; i < 5; i++) {
                                        letterBytes[13 + i * 3 + difficulty * 28] = (byte) (killCounts[i] & 255);
                                        letterBytes[14 + i * 3 + difficulty * 28] = (byte) (accuracy[i] & 255);
                                        letterBytes[15 + i * 3 + difficulty * 28] = (byte) (hits[i] & 255);
                                    }

                                    saveRecord();
                                }

                                // Both confirm (after saving) and back (without saving) end here,
                                // so either way the next level and its story follow.
                                level++;
                                frame2 = 0;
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
                                    cursorText = ".";
                                    selectedRow = i;
                                    state = 130;
                                    return;
                                }
                                i++;
                            }

                            // When no row qualifies, the entry screen still shows. The -1 tells
                            // its confirm step to store nothing.
                            selectedRow = -1;
                            frame2 = 0;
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
                        if (keyCode == -6 || keyCode == 42) {
                            pauseAction = 8;
                        } else if (keyCode == -7 || keyCode == 35) {
                            // Resuming with back repeats the steps of menu row 0 below. Both paths
                            // restore the same fields, so they must change together.
                            delayTimer = 0;
                            activeShots = 4;
                            if (previousState == 20 || previousState == 25) {
                                barDirty2 = true;
                            }

                            if (previousState == 120) {
                                gameFinished = true;
                            }

                            state = previousState;
                        }

                        // A key outside the sequence does not reset cheatIndex, so progress
                        // resumes from where it stopped.
                        if (keyCode == cheatKeys[cheatIndex]) {
                            cheatIndex++;
                        }

                        // Completing the sequence toggles cheatEnabled and restarts at 0, so
                        // cheatIndex always stays a valid index into cheatKeys.
                        if (cheatIndex == cheatKeys.length) {
                            cheatIndex = 0;
                            cheatEnabled = !cheatEnabled;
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
                                        activeShots = 4;
                                        if (previousState == 20 || previousState == 25) {
                                            barDirty2 = true;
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
                        if (keyCode != -6 && keyCode != 42) {
                            if (keyCode == -7 || keyCode == 35) {
                                delayTimer = 5;
                                return;
                            }
                            return;
                        }

                        if (menuIndex == 4) {
                            returnState = state;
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
                    if (keyCode == -6 || keyCode == 42) {
                        tableAction = 8;
                    } else if (keyCode == -7 || keyCode == 35) {
                        returnState = state;
                        state = 180;
                    }

                    // Fire, left or right swap between states 100 and 105, with selectedRow -1 and
                    // frame2 back at 0.
                    if (tableAction == 8 || tableAction == 2 || tableAction == 5) {
                        selectedRow = -1;
                        frame2 = 0;
                        if (state == 100) {
                            state = 105;
                            return;
                        }
                        state = 100;
                        return;
                    }
                    return;
                case 110:
                    if (keyCode == -7 || keyCode == 35) {
                        frame2 = 0;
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
                        if (keyCode == -6 || keyCode == 42) {
                            storyAction = 8;
                        } else if (keyCode == -7 || keyCode == 35) {
                            skipStory();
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
                            skipStory();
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
                    if (keyCode == -6 || keyCode == 42) {
                        entryAction = 8;
                    }

                    switch (entryAction) {
                        case 1:
                            // Adding length - 1 instead of subtracting 1 keeps the operand
                            // non-negative, since Java's % keeps the sign. Index 0 wraps to length
                            // - 1.
                            codeDigits[menuIndex] = (codeDigits[menuIndex] + initialChars.length - 1) % initialChars.length;
                            return;
                        case 2:
                            // Adding 2 mod 3 steps left with wrap: 0 goes to 2, and 2 goes to 1.
                            menuIndex = (menuIndex + 2) % 3;
                            return;
                        case 5:
                            menuIndex = (menuIndex + 1) % 3;
                            return;
                        case 6:
                            codeDigits[menuIndex] = (codeDigits[menuIndex] + 1) % initialChars.length;
                            return;
                        // State 130 edits entries 0-6 and state 135 entries 7-13 of highScores,
                        // initials and itemFlags.
                        case 8:
                            // Seven entries per high score table.
                            int tableOffset = ((state - 130) / 5) * 7;
                            frame2 = 0;
                            previousState = state;
                            // A selectedRow of -1 means the score did not place, so nothing is
                            // written. The screen still leaves through state 180.
                            if (selectedRow != -1) {
                                // Copying runs from the bottom up, so each row moves before it is
                                // overwritten. The previous last row of the table drops off.
                                for (int i = 6; i > selectedRow; i--) {
                                    highScores[tableOffset + i] = highScores[(tableOffset + i) - 1];
                                    initials[tableOffset + i][0] = initials[(tableOffset + i) - 1][0];
                                    initials[tableOffset + i][1] = initials[(tableOffset + i) - 1][1];
                                    initials[tableOffset + i][2] = initials[(tableOffset + i) - 1][2];
                                    itemFlags[tableOffset + i] = itemFlags[(tableOffset + i) - 1];
                                }

                                highScores[tableOffset + selectedRow] = score;
                                initials[tableOffset + selectedRow][0] = initialChars[codeDigits[0]];
                                initials[tableOffset + selectedRow][1] = initialChars[codeDigits[1]];
                                initials[tableOffset + selectedRow][2] = initialChars[codeDigits[2]];
                                // itemFlags records the difficulty, 0 or 1. The options reset
                                // fills 2, which neither difficulty produces.
                                itemFlags[tableOffset + selectedRow] = difficulty;
                                saveRecord();
                            }

                            returnState = state;
                            state = 180;
                            return;
                        default:
                            return;
                    }
                case 175:
                    // Only back acts here, starting again from level 1 through difficulty
                    // selection (state 17).
                    if (keyCode == -7 || keyCode == 35) {
                        frame2 = 0;
                        level = 1;
                        previousState = 30;
                        state = 17;
                        return;
                    }
                    return;
            }
        }
    }

}
