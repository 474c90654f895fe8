import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public Image logoImage;
    private Image backBuffer;
    public int phase, ballY, animationPhase, angle, scrollY, scrollX;
    public Player player;
    /**
     * Only bullets at stage 2 are tested against parts.
     */
    public Bullet[] bullets = new Bullet[3];
    public Actor[] enemies2 = new Actor[8];
    public Enemy[] enemies3 = new Enemy[7];
    public int score;
    public int state, previousState, bonus, level, frame2, bank;
    public boolean paused;
    public int state2, menuIndex;
    public int lastKey = -1;
    public int coins;
    /**
     * Indices 0 to 4 hold per-level values at level - 1, and index 5 holds the totals.
     */
    public int[] killCounts = new int[6], hits = new int[6], accuracy = new int[6];
    public int activeCount, anchorY, combo, activeShots;
    private int[] counts = new int[6];
    private int[] levelScores = new int[5];
    /**
     * Screen x and y, read after each projectPoint call.
     */
    private int[] center = new int[2];
    public boolean bonusEnabled;
    public Image[] bossImages;
    public Image[] backgroundImages;
    public Image[] arrowImages;
    public int count, bonusLeft, delayTimer, aimOffset;

    /**
     * Nothing fires until frame2 reaches 20. An enemies3 slot is refilled only while inactive, and
     * spawn points are screen positions (world minus scroll).
     */
    private void fireEnemyShots()
    {
        if(frame2 >= 20)
        {
            switch(level)
            {
                case 1:
                    // Level 1 fires part 0 every 5th frame and parts 1 and 2 every 8th.
                    if(enemies2[0].health > 0 && !enemies3[0].active && frame2 % 5 == 0)
                    {
                        spawnEnemy(0, enemies2[0].x - scrollX, enemies2[0].y - scrollY);
                    }
                    if(enemies2[1].health > 0 && !enemies3[1].active && frame2 % 8 == 0)
                    {
                        spawnEnemy(1, enemies2[1].x - scrollX, enemies2[1].y - scrollY);
                    }
                    if(enemies2[2].health > 0 && !enemies3[2].active && frame2 % 8 == 0)
                    {
                        spawnEnemy(2, enemies2[2].x - scrollX, enemies2[2].y - scrollY);
                        break;
                    }
                    break;
                case 2:
                    for(int i = 0; i < 2; i++)
                    {
                        if(enemies2[i].health > 0 && !enemies3[i].active)
                        {
                            // At zoom 64 the shot starts at the part itself. From zoom 32, and
                            // only while enemies2[3].health is above 1, it starts from the offset
                            // point scaled by 3 and cos(0), shifted right 10 bits, and placed
                            // around 64.
                            if(enemies2[i].zoom == 64)
                            {
                                spawnEnemy(i, enemies2[i].x - scrollX, enemies2[i].y - scrollY);
                            }
                            else if(enemies2[i].zoom >= 32 && enemies2[3].health > 1)
                            {
                                spawnEnemy(i, 64 + (((enemies2[i].x - 16) * 3 - scrollX) * cos(0) >> 10), 64 + (((enemies2[i].y - 8) * 3 - scrollY) * cos(0) >> 10));
                            }
                        }
                    }
                    break;
                case 3:
                case 5:
                    // Levels 3 and 5 fire part 0 every 3rd frame. Every 4th frame parts 1 and 2
                    // each fire a pair, into slots 1 and 3 and slots 2 and 4, from 14 and 30
                    // pixels to their outer side and 4 up.
                    if(enemies2[0].health > 0 && !enemies3[0].active && frame2 % 3 == 0)
                    {
                        spawnEnemy(0, enemies2[0].x - scrollX, enemies2[0].y - scrollY);
                    }
                    if(frame2 % 4 == 0)
                    {
                        if(!enemies3[1].active)
                        {
                            spawnEnemy(1, enemies2[1].x - scrollX - 14, enemies2[1].y - scrollY - 4);
                            spawnEnemy(3, enemies2[1].x - scrollX - 30, enemies2[1].y - scrollY - 4);
                        }
                        if(!enemies3[2].active)
                        {
                            spawnEnemy(2, enemies2[2].x - scrollX + 14, enemies2[2].y - scrollY - 4);
                            spawnEnemy(4, enemies2[2].x - scrollX + 30, enemies2[2].y - scrollY - 4);
                        }
                    }
                    break;
                case 4:
                    // Level 4 fires part 0 every 4th frame and parts 1 and 2 every 8th.
                    if(enemies2[0].health > 0 && !enemies3[0].active && frame2 % 4 == 0)
                    {
                        spawnEnemy(0, enemies2[0].x - scrollX, enemies2[0].y - scrollY);
                    }
                    if(enemies2[1].health > 0 && !enemies3[1].active && frame2 % 8 == 0)
                    {
                        spawnEnemy(1, enemies2[1].x - scrollX, enemies2[1].y - scrollY);
                    }
                    if(enemies2[2].health > 0 && !enemies3[2].active && frame2 % 8 == 0)
                    {
                        spawnEnemy(2, enemies2[2].x - scrollX, enemies2[2].y - scrollY);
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
        enemies2[3].zoom = enemies2[3].zoom < 64 ? (enemies2[3].zoom >= 48 ? enemies2[3].zoom + 12 : (enemies2[3].zoom >= 32 ? enemies2[3].zoom + 6 : enemies2[3].zoom + 3)) : 64;
        // Must follow the zoom step, so a zoom that reaches 64 pins the positions in that same
        // frame.
        drawExplosions(graphics);
        for(int i = 0; i < 7; i++)
        {
            drawShot(graphics, i);
        }
        drawShip(graphics);
        drawOverlay(graphics);
    }

    /**
     * Projects enemies2[3] and parts 0 to 2 at the current zoom. Once zoom is 64, each projected
     * screen point plus scroll becomes the world position that drawTimer uses.
     */
    private void drawExplosions(Graphics graphics)
    {
        // Flips between 0 and 1 on every call.
        delayTimer = delayTimer == 0 ? 1 : 0;
        // Zoom 0-15 gives 4, 16-31 gives 3, 32-47 gives 2, 48-63 gives 1, and 64-79 gives 0.
        int i1 = 4 - enemies2[3].zoom / 16;
        projectPoint(enemies2[3].x, enemies2[3].y, enemies2[3].zoom, 0, 16);
        // Level 2 draws one fixed image and sets no positions here.
        if(level == 2)
        {
            // Anchor 3 is HCENTER | VCENTER, so each image in this file is centred on its point.
            graphics.drawImage(backgroundImages[6], 64 - scrollX, 64 - scrollY - 20, 3);
        }
        else
        {
            drawRotatingSprite(graphics, center[0], center[1], i1, enemies2[3].frame);
            if(enemies2[3].zoom == 64)
            {
                enemies2[3].x = center[0] + scrollX;
                enemies2[3].y = center[1] + scrollY;
            }
            for(int i = 0; i < 3; i++)
            {
                projectPoint(enemies2[i].x, enemies2[i].y, enemies2[3].zoom, 0, 16);
                // Kinds 2 and 3 are not drawn here, but they still get positions below.
                switch(enemies2[i].kind)
                {
                    case 0:
                        drawArrow(graphics, center[0], center[1], player.x + 64 - scrollX, enemies2[i].frame, enemies2[3].zoom / 16, false);
                        break;

                    case 1:
                        drawArrow(graphics, center[0], center[1], player.x + 64 - scrollX, enemies2[i].frame, enemies2[3].zoom / 16, false);
                        break;

                    case 4:
                        graphics.drawImage(bossImages[6], center[0], center[1], 3);
                        break;
                }
                if(enemies2[3].zoom == 64)
                {
                    enemies2[i].x = center[0] + scrollX;
                    enemies2[i].y = center[1] + scrollY;
                }
            }
        }
    }

    private void drawTimer(Graphics graphics)
    {
        delayTimer = delayTimer == 0 ? 1 : 0;
        int spriteOffset = level == 4 ? 0 + (4 - enemies2[3].zoom / 16) : 4 - enemies2[3].zoom / 16;
        drawRotatingSprite(graphics, enemies2[3].x - scrollX, enemies2[3].y - scrollY, spriteOffset, enemies2[3].frame);
        for(int i = 0; i < 7; i++)
        {
            drawShot(graphics, i);
        }
        if(enemies2[3].frame == 0)
        {
            fireEnemyShots();
            for(int i = 0; i < 3; i++)
            {
                // Only one stage-2 bullet is tested: the last active one found, the highest index.
                // It is looked up again for each part because a hit can deactivate it.
                int orangeBullet = -1;
                for(int j = 0; j < 3; j++)
                {
                    if(bullets[j].active && bullets[j].stage == 2)
                    {
                        orangeBullet = j;
                    }
                }
                switch(enemies2[i].kind)
                {
                    case 0:
                        if(enemies2[i].health > 0)
                        {
                            int arrowWidth = arrowImages[1].getWidth();
                            int arrowHeight = arrowImages[1].getHeight();
                            // Contact with the player counts only once the zoom has reached 64.
                            if(enemies2[3].zoom == 64)
                            {
                                checkCollision(enemies2[i].x - scrollX, enemies2[i].y - scrollY, arrowWidth, arrowHeight, i);
                            }
                            // The bullet box is 4x4, centred on (64 + x, y * (stage + 1) / 5 + 64
                            // + aimOffset). With stage 2 and y 50 its centre row is 94 +
                            // aimOffset. The part box is centred on the part's screen point.
                            if(orangeBullet != -1 && rectsOverlap(enemies2[i].x - scrollX - arrowWidth / 2, enemies2[i].y - scrollY - arrowHeight / 2, arrowWidth, arrowHeight, 64 + bullets[orangeBullet].x - 2, bullets[orangeBullet].y * (bullets[orangeBullet].stage + 1) / 5 + 64 + aimOffset - 2, 4, 4))
                            {
                                // Before zoom reaches 64 a hit only sets the flash: no damage, and
                                // the bullet stays active.
                                if(enemies2[3].zoom == 64)
                                {
                                    enemies2[i].health -= 5;
                                    bullets[orangeBullet].active = false;
                                    if(enemies2[i].frame == 0)
                                    {
                                        playSound(0);
                                    }
                                }
                                enemies2[i].hit = true;
                            }
                            drawArrow(graphics, enemies2[i].x - scrollX, enemies2[i].y - scrollY, player.x + 64 - scrollX, enemies2[i].frame, enemies2[3].zoom / 16, enemies2[i].hit);
                            // A targetId of 0 or more draws red corners. The cleanup below resets
                            // it to -1.
                            if(enemies2[i].targetId >= 0)
                            {
                                drawCorners(graphics, enemies2[i].x - scrollX, enemies2[i].y - scrollY, 6, 0xff0000);
                            }
                        }
                        else
                        {
                            drawArrow(graphics, enemies2[i].x - scrollX, enemies2[i].y - scrollY, player.x + 64 - scrollX, enemies2[i].frame, enemies2[3].zoom / 16, true);
                        }
                        break;

                    // Kind 1 uses the same arrow box and rules as kind 0.
                    case 1:
                        if(enemies2[i].health > 0)
                        {
                            int arrowWidth = arrowImages[1].getWidth();
                            int arrowHeight = arrowImages[1].getHeight();
                            if(enemies2[3].zoom == 64)
                            {
                                checkCollision(enemies2[i].x - scrollX, enemies2[i].y - scrollY, arrowWidth, arrowHeight, i);
                            }
                            if(orangeBullet != -1 && rectsOverlap(enemies2[i].x - scrollX - arrowWidth / 2, enemies2[i].y - scrollY - arrowHeight / 2, arrowWidth, arrowHeight, 64 + bullets[orangeBullet].x - 2, bullets[orangeBullet].y * (bullets[orangeBullet].stage + 1) / 5 + 64 + aimOffset - 2, 4, 4))
                            {
                                if(enemies2[3].zoom == 64)
                                {
                                    enemies2[i].health -= 5;
                                    bullets[orangeBullet].active = false;
                                    if(enemies2[i].frame == 0)
                                    {
                                        playSound(0);
                                    }
                                }
                                enemies2[i].hit = true;
                            }
                            drawArrow(graphics, enemies2[i].x - scrollX, enemies2[i].y - scrollY, player.x + 64 - scrollX, enemies2[i].frame, enemies2[3].zoom / 16, enemies2[i].hit);
                            if(enemies2[i].targetId >= 0)
                            {
                                drawCorners(graphics, enemies2[i].x - scrollX, enemies2[i].y - scrollY, 6, 0xff0000);
                            }
                        }
                        else
                        {
                            drawArrow(graphics, enemies2[i].x - scrollX, enemies2[i].y - scrollY, player.x + 64 - scrollX, enemies2[i].frame, enemies2[3].zoom / 16, true);
                        }
                        break;

                    case 2:
                    {
                        // Kind 2 is drawn only at zoom 64, never checks contact with the player,
                        // and shows bossImages[9] once dead.
                        int bodyWidth = bossImages[8].getWidth();
                        int bodyHeight = bossImages[8].getHeight();
                        if(enemies2[3].zoom == 64)
                        {
                            if(enemies2[i].health > 0)
                            {
                                // only drawn in the frame it gets hit
                                if(orangeBullet != -1 && rectsOverlap(enemies2[i].x - scrollX - bodyWidth / 2, enemies2[i].y - scrollY - bodyHeight / 2, bodyWidth, bodyHeight, 64 + bullets[orangeBullet].x - 2, bullets[orangeBullet].y * (bullets[orangeBullet].stage + 1) / 5 + 64 + aimOffset - 2, 4, 4))
                                {
                                    enemies2[i].health -= 5;
                                    bullets[orangeBullet].active = false;
                                    if(enemies2[i].frame == 0)
                                    {
                                        playSound(0);
                                    }
                                    graphics.drawImage(bossImages[8], enemies2[i].x - scrollX, enemies2[i].y - scrollY, 3);
                                }
                                // Nothing follows the switch inside the loop, so continue acts
                                // like break here.
                                continue;
                            }
                            graphics.drawImage(bossImages[9], enemies2[i].x - scrollX, enemies2[i].y - scrollY, 3);
                        }
                        continue;
                    }

                    case 3:
                        if(enemies2[3].zoom == 64)
                        {
                            if(enemies2[i].health > 0)
                            {
                                int bombWidth = bossImages[5].getWidth();
                                int bombHeight = bossImages[5].getHeight();
                                // Kind 3 touches the player only after parts 1 and 2 are both
                                // dead.
                                if(enemies2[1].health <= 0 && enemies2[2].health <= 0)
                                {
                                    checkCollision(enemies2[i].x - scrollX, enemies2[i].y - scrollY, bombWidth, bombHeight, i);
                                }
                                if(orangeBullet != -1 && rectsOverlap(enemies2[i].x - scrollX - bombWidth / 2, enemies2[i].y - scrollY - bombHeight / 2, bombWidth, bombHeight, 64 + bullets[orangeBullet].x - 2, bullets[orangeBullet].y * (bullets[orangeBullet].stage + 1) / 5 + 64 + aimOffset - 2, 4, 4))
                                {
                                    enemies2[i].health -= 5;
                                    if(enemies2[i].frame == 0)
                                    {
                                        playSound(0);
                                    }
                                    enemies2[i].hit = true;
                                }
                                if(enemies2[i].hit)
                                {
                                    graphics.drawImage(bossImages[6], enemies2[i].x - scrollX, enemies2[i].y - scrollY, 3);
                                }
                                else
                                {
                                    graphics.drawImage(bossImages[5], enemies2[i].x - scrollX, enemies2[i].y - scrollY, 3);
                                }
                                if(enemies2[i].targetId >= 0)
                                {
                                    drawCorners(graphics, enemies2[i].x - scrollX, enemies2[i].y - scrollY, 6, 0xff0000);
                                }
                                continue;
                            }
                            graphics.drawImage(bossImages[7], enemies2[i].x - scrollX, enemies2[i].y - scrollY, 3);
                        }
                        continue;

                    case 4:
                        if(enemies2[3].zoom == 64)
                        {
                            if(enemies2[i].health > 0)
                            {
                                // Kind 4 is shown, hittable and able to touch the player only when
                                // frame2 % 16 is 0 to 8, which is 9 of every 16 frames.
                                if(frame2 % 16 <= 8)
                                {
                                    int bombWidth = bossImages[6].getWidth();
                                    int bombHeight = bossImages[6].getHeight();
                                    checkCollision(enemies2[i].x - scrollX, enemies2[i].y - scrollY, bombWidth, bombHeight, i);
                                    if(orangeBullet != -1 && rectsOverlap(enemies2[i].x - scrollX - bombWidth / 2, enemies2[i].y - scrollY - bombHeight / 2, bombWidth, bombHeight, 64 + bullets[orangeBullet].x - 2, bullets[orangeBullet].y * (bullets[orangeBullet].stage + 1) / 5 + 64 + aimOffset - 2, 4, 4))
                                    {
                                        enemies2[i].health -= 5;
                                        bullets[orangeBullet].active = false;
                                        if(enemies2[i].frame == 0)
                                        {
                                            playSound(0);
                                        }
                                        enemies2[i].hit = true;
                                    }
                                    if(enemies2[i].hit)
                                    {
                                        graphics.drawImage(bossImages[8], enemies2[i].x - scrollX, enemies2[i].y - scrollY, 3);
                                    }
                                    else
                                    {
                                        graphics.drawImage(bossImages[6], enemies2[i].x - scrollX, enemies2[i].y - scrollY, 3);
                                    }
                                    if(enemies2[i].targetId >= 0)
                                    {
                                        drawCorners(graphics, enemies2[i].x - scrollX, enemies2[i].y - scrollY, 6, 0xff0000);
                                    }
                                }
                                continue;
                            }
                            graphics.drawImage(bossImages[7], enemies2[i].x - scrollX, enemies2[i].y - scrollY, 3);
                        }
                        continue;
                }
            }
        }
        // Drawn after the parts, so these sit on top of them.
        for(int i = 0; i < 7; i++)
        {
            drawPlayerSprite(graphics, i);
        }
        for(int i = 0; i < 3; i++)
        {
            // The hit flag is drawn once and cleared here, so a flash lasts one frame.
            enemies2[i].hit = false;
            if(enemies2[i].health <= 0)
            {
                // A dying part releases its target once, while frame is still 0. activeShots is
                // lowered but never below 0.
                if(enemies2[i].frame == 0 && enemies2[i].targetId != -1)
                {
                    enemies2[i].targetId = -1;
                    if(activeShots > 0)
                    {
                        activeShots--;
                    }
                }
                // The death animation steps from 0 and stops at 5, which renderFrame counts as
                // destroyed.
                if(enemies2[i].frame < 5)
                {
                    enemies2[i].frame++;
                }
            }
        }
    }

    private void renderFrame(Graphics graphics)
    {
        drawBackground(graphics, level, 0);
        // Angle moves 30 degrees per frame, so a full turn takes 12 frames, and the sign of bank
        // picks the direction. With bank 0 nothing changes here and paused stays set.
        if(paused)
        {
            if(bank < 0)
            {
                angle = angle + 30;
                if(angle >= 360)
                {
                    angle = 0;
                    bank = 0;
                    paused = false;
                }
            }
            else if(bank > 0)
            {
                angle = angle - 30;
                if(angle <= -360)
                {
                    angle = 0;
                    bank = 0;
                    paused = false;
                }
            }
        }
        keepTanksNear();
        drawTimer(graphics);
        drawShots(graphics);
        drawShip(graphics);
        // This local count shadows the field of the same name, and the field is left untouched.
        int count = 0;
        for(int i = 0; i < 3; i++)
        {
            // Frame 5 is the last step of a destroyed part's animation, so three of them means all
            // parts are done.
            if(enemies2[i].frame == 5)
            {
                count++;
            }
        }
        if(count == 3)
        {
            // Held at 0 while all parts are gone, so fireEnemyShots (which needs 20) and the
            // selector marks (7 to 17) stay off.
            frame2 = 0;
            if(level == 3)
            {
                if(enemies2[3].y < 0)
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
                    // Lifts enemies2[0] to [3] by 4 pixels per frame until enemies2[3].y drops
                    // below 0.
                    for(int i = 0; i < 4; i++)
                    {
                        enemies2[i].y -= 4;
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
                if(enemies2[3].frame == 0)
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
                if(enemies2[3].frame > 24)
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
                        startBonusRound();
                    }
                }
                else
                {
                    enemies2[3].frame++;
                }
            }
        }
        // frame2 values 7 to 17 reveal a selector on each part one at a time, then blink between
        // styles 1 and 2 and end on 2. Outside that range none are drawn.
        switch(frame2)
        {
        case 7:
            drawSelector(graphics, enemies2[0].x - scrollX, enemies2[0].y - scrollY, 0, 0);
            break;

        case 8:
            drawSelector(graphics, enemies2[0].x - scrollX, enemies2[0].y - scrollY, 0, 0);
            drawSelector(graphics, enemies2[1].x - scrollX, enemies2[1].y - scrollY, 1, 0);
            break;

        case 9:
            drawSelector(graphics, enemies2[0].x - scrollX, enemies2[0].y - scrollY, 0, 1);
            drawSelector(graphics, enemies2[1].x - scrollX, enemies2[1].y - scrollY, 1, 0);
            drawSelector(graphics, enemies2[2].x - scrollX, enemies2[2].y - scrollY, 2, 0);
            break;

        case 10:
            drawSelector(graphics, enemies2[0].x - scrollX, enemies2[0].y - scrollY, 0, 1);
            drawSelector(graphics, enemies2[1].x - scrollX, enemies2[1].y - scrollY, 1, 1);
            drawSelector(graphics, enemies2[2].x - scrollX, enemies2[2].y - scrollY, 2, 0);
            break;

        case 11:
        case 13:
        case 15:
            drawSelector(graphics, enemies2[0].x - scrollX, enemies2[0].y - scrollY, 0, 1);
            drawSelector(graphics, enemies2[1].x - scrollX, enemies2[1].y - scrollY, 1, 1);
            drawSelector(graphics, enemies2[2].x - scrollX, enemies2[2].y - scrollY, 2, 1);
            break;

        case 12:
        case 14:
        case 16:
        case 17:
            drawSelector(graphics, enemies2[0].x - scrollX, enemies2[0].y - scrollY, 0, 2);
            drawSelector(graphics, enemies2[1].x - scrollX, enemies2[1].y - scrollY, 1, 2);
            drawSelector(graphics, enemies2[2].x - scrollX, enemies2[2].y - scrollY, 2, 2);
            break;
        }
        drawOverlay(graphics);
    }

    /**
     * Requires level 1 to 5. Computes this level's accuracy and settles bonusEnabled, so it must
     * run before levelScores is filled.
     */
    private void recordLevelResult()
    {
        // Percentage of anchorY over activeCount, e.g. 12 of 16 gives 75. It is 0 when activeCount
        // is 0, which avoids dividing by zero.
        accuracy[level - 1] = activeCount >= 1 ? anchorY * 100 / activeCount : 0;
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

    
}
