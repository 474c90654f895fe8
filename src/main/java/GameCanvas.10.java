import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws every game screen, switching on state and the sub-state state2; frame2 serves
 * as the frame counter for both the gauge timing and the score sequence.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public Image logoImage;
    private Image backBuffer;
    public String[] languageNames = {
        "ENGLISH", "FRAN\u00c7AIS", "ITALIANO", "ESPA\u00d1OL", "DEUTSCH", "\u010cESKY"
    };
    public int animationPhase;
    public int angle;
    public int count;
    public int scrollX;
    public Player player;
    public Actor[] enemies2 = new Actor[8];
    public int score;
    public int state;
    public int previousState;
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
    public int[] killCounts = new int[6];
    public int combo;
    public int activeShots;
    public int barCount2;
    private int[] counts = new int[6];
    private int[] bonusScores = new int[3];
    public Image[] bossImages;
    public Image[] frameImages;
    public int scrollY;
    public int energyUsed;
    public int bonusLeft;
    public int delayTimer;
    public int aimOffset;
    public boolean barDirty2 = false;
    public static final String[] selectLabels = {
        "SELECT", "SELECT.", "SELEZIO.", "SELECC.", "W\u00c4HLEN", "VYBRAT"
    };
    public static final String[] exitLabels = {
        "EXIT", "QUIT.", "ESCI", "SALIR", "BEEND.", "KONEC"
    };

    private void drawSelector(Graphics graphics, int i, int j, int k, int l)
    {
        // Green 12x12 box centred on (i, j). l 1 adds the leader line and l 2 adds the label too.
        graphics.setColor(0xff00);
        graphics.drawRect(i - 6, j - 6, 12, 12);
        switch(k)
        {
        case 0: // '\0'
            // On levels 3 and 5 the leader runs up and left. On the other levels it runs down and
            // left: a 9 px diagonal, then 55 px flat.
            if(level == 3 || level == 5)
            {
                if(l >= 1)
                {
                    graphics.drawLine(i - 10, j - 10, (i - 10) - 9, (j - 10) - 9);
                    graphics.drawLine((i - 10) - 9, (j - 10) - 9, ((i - 10) - 9) - 55, (j - 10) - 9);
                }
                if(l == 2)
                {
                    drawText(graphics, StringTable.get(98), (((i - 10) - 9) - 55) + 12, ((j - 10) - 9) - 6, 0, 20);
                }
            } else
            {
                if(l >= 1)
                {
                    graphics.drawLine(i - 10, j + 10, (i - 10) - 9, j + 10 + 5);
                    graphics.drawLine((i - 10) - 9, j + 10 + 5, ((i - 10) - 9) - 55, j + 10 + 5);
                }
                if(l == 2)
                {
                    drawText(graphics, StringTable.get(98), (((i - 10) - 9) - 55) + 12, j + 6, 0, 36);
                }
            }
            break;

        case 1: // '\001'
            if(level == 3 || level == 5)
            {
                if(l >= 1)
                {
                    graphics.drawLine(i - 6, (j + 5) - 17 + 3, i - 9, (j + 5) - 17);
                    graphics.drawLine(i - 9, (j + 5) - 17, (i - 9) - 55, (j + 5) - 17);
                }
                if(l == 2)
                {
                    drawText(graphics, StringTable.get(98), (((i - 10) - 9) - 55) + 22, j - 17, 0, 36);
                }
            } else
            {
                if(l >= 1)
                {
                    graphics.drawLine(i - 10, j - 10, (i - 10) - 9, (j - 10) - 9);
                    graphics.drawLine((i - 10) - 9, (j - 10) - 9, ((i - 10) - 9) - 55, (j - 10) - 9);
                }
                if(l == 2)
                {
                    // level / 4 * 20 shifts the label 20 px further left from level 4 on, by
                    // integer division.
                    drawText(graphics, StringTable.get(98), (((i - 19) - 55) + 35) - level / 4 * 20, ((j - 10) - 9) - 6, 0, 20);
                }
            }
            break;

        case 2: // '\002'
            if(level == 3 || level == 5)
            {
                if(l >= 1)
                {
                    graphics.drawLine((i + 10) + 3, (j + 5) - 17 + 3, i + 10 + 6, (j + 5) - 17);
                    graphics.drawLine(i + 10 + 6, (j + 5) - 17, (i + 10 + 6) + 55, (j + 5) - 17);
                }
                if(l == 2)
                {
                    drawText(graphics, StringTable.get(98), i + 10 + 9 - 24, j - 17, 0, 36);
                }
            } else
            {
                if(l >= 1)
                {
                    graphics.drawLine(i + 10, j - 10, i + 10 + 9, (j - 10) - 9);
                    graphics.drawLine(i + 10 + 9, (j - 10) - 9, (i + 10 + 9) + 55, (j - 10) - 9);
                }
                if(l == 2)
                {
                    // Mirror of the case 1 label, shifted 20 px right from level 4 on.
                    drawText(graphics, StringTable.get(98), ((i + 19) - 36) + level / 4 * 20, ((j - 10) - 9) - 6, 0, 20);
                }
            }
            break;
        }
    }

    private void drawRotatingSprite(Graphics graphics, int i, int j, int k, int l)
    {
        // l of 0 draws the boss whole, with no effect.
        if(l == 0)
        {
            switch(level)
            {
            case 4: // '\004'
                graphics.drawImage(bossImages[k], i, j, 3);
                // phase / 16 == 4 holds for phase 64..79.
                if(enemies2[3].phase / 16 == 4)
                {
                    graphics.drawImage(bossImages[9 + delayTimer], i - 30, j + 22, 3);
                    graphics.drawImage(bossImages[11 + delayTimer], i + 30, j + 22, 3);
                }
                break;

            case 5: // '\005'
            case 3: // '\003'
                graphics.drawImage(bossImages[k], i, j, 3);
                break;

            case 1: // '\001'
                if(enemies2[3].phase / 16 == 4)
                {
                    // This is drawn before the boss so the boss image overlaps it.
                    graphics.drawImage(bossImages[5 + delayTimer], i, j + 30, 3);
                }
                graphics.drawImage(bossImages[k], i, j, 3);
                break;
            }

        } else
        if((l - 1) % 8 == 0)
        {
            playSound(0);
        } else
        {
            switch(level)
            {
            case 4: // '\004'
                graphics.drawImage(bossImages[0], i, j, 3);
                break;

            case 5: // '\005'
            case 3: // '\003'
                graphics.drawImage(bossImages[k], i, j, 3);
                break;

            case 1: // '\001'
                graphics.drawImage(bossImages[k], i, j, 3);
                break;
            }
            if(l < 10)
            {
                drawEffect(graphics, l - 1, i - 30, j - 10);
            } else
            if(l < 18)
            {
                drawEffect(graphics, l - 9, i, j + 10);
            } else
            {
                drawEffect(graphics, l - 17, i + 30, j);
            }
        }
    }

    private void drawPlaying(Graphics g) {
        drawBackground(g, level, 0);
        // a full turn in 30-degree steps, direction given by the sign of bank
        if(paused)
        {
            if(bank < 0)
            {
                angle += 30;
                if(angle >= 360)
                {
                    angle = 0;
                    bank = 0;
                    paused = false;
                }
            } else
            if(bank > 0)
            {
                angle -= 30;
                if(angle <= -360)
                {
                    angle = 0;
                    bank = 0;
                    paused = false;
                }
            }
        }
        drawExplosion(g);
        for(int i = 0; i < 7; i++)
        {
            drawShot(g, i);
        }

        drawShots(g);
        drawShip(g);
        drawOverlay(g);
        // frame2 advances after drawing, so the gauge reads the value for the current frame.
        frame2++;
        advanceTimeline();
    }

    private void drawBattle(Graphics g)
    {
        // Same rotation step as drawPlaying, but here it runs before the background is drawn.
        if(paused)
        {
            if(bank < 0)
            {
                angle += 30;
                if(angle >= 360)
                {
                    angle = 0;
                    bank = 0;
                    paused = false;
                }
            } else
            if(bank > 0)
            {
                angle -= 30;
                if(angle <= -360)
                {
                    angle = 0;
                    bank = 0;
                    paused = false;
                }
            }
        }
        drawBackground(g, level, 0);
        drawTowers(g);
        for(int i = 0; i < 7; i++)
        {
            drawShot(g, i);
        }

        for(int j = 0; j < 7; j++)
        {
            drawPlayerSprite(g, j);
        }

        for(int k = 0; k < 7; k++)
        {
            if(enemies2[k].health > 0)
            {
                advanceTank(k, bonusScores[enemies2[k].type]);
            } else
            {
                enemies2[k].deathTimer++;
                // deathTimer keeps rising past 4, so the kill is scored exactly once per death.
                if(enemies2[k].deathTimer == 4)
                {
                    // activeShots is only decremented while positive, so it never goes below zero.
                    if(enemies2[k].target != -1 && activeShots > 0)
                    {
                        activeShots--;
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
                    combo = 1;
                }
            }
        }

        drawShots(g);
        drawShip(g);
        drawOverlay(g);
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
            if(player.frame > 11)
            {
                state2 = 0;
                delayTimer = 0;
                menuIndex = 0;
                previousState = state;
                state = 50;
            } else
            {
                drawCar(g, player.frame);
                if(player.frame == 2)
                {
                    // combo is set to 5 on frame 2 of that sequence.
                    combo = 5;
                }
                player.frame++;
            }
        } else
        if(player.frame >= 11)
        {
            drawCar(g, player.frame);
            if(player.frame == 12)
            {
                player.frame = 0;
            } else
            {
                player.frame = 12;
            }
        } else
        {
            drawCar(g, player.frame);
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
        for(int i = 0; i < barCount2; i++)
        {
            // Segment i spans x = 15+20i to 33+20i, so segment 4 covers 95..113 inside the 104 px
            // strip at x 12.
            g.drawLine(15 + 20 * i + 0, 99, (15 + 20 * i + 18) + 0, 99);
        }

        if(!paused)
        {
            // One segment is added every 10 frames at difficulty 0, otherwise every 16, and the
            // count is clamped to 5.
            if(difficulty == 0 ? frame2 % 10 == 0 : frame2 % 16 == 0)
            {
                barCount2++;
            }
            if(barCount2 > 5)
            {
                barCount2 = 5;
            }
        }
    }

    private void drawProgressBar(Graphics g)
    {
        if(level == 2)
        {
            g.setColor(0xf6ff00);
            // Bar width is 70 * energyUsed / bonusLeft, e.g. 5 of 10 gives 35 px. bonusLeft must
            // be non-zero, since int division by zero throws ArithmeticException.
            int i = (35 * 2 * energyUsed) / bonusLeft;
            g.fillRect(0 + 42, 30 + 1, i - 0, 2);
            drawText(g, StringTable.get(231), 0 + 15, 30, 1, 20);
        } else
        {
            g.setColor(0xff5f3f);
            // Same 70 px scale, taken from the summed health of enemies 0..2.
            int j = (35 * 2 * (enemies2[0].health + enemies2[1].health + enemies2[2].health)) / bonusLeft;
            g.fillRect(0 + 42, 30 + 1, j - 0, 2);
            drawText(g, StringTable.get(99), 0 + 15, 30, 1, 20);
        }
        barDirty2 = false;
        // The label area and the bar area are repainted as two regions. Each serviceRepaints call
        // makes that region paint before the next request.
        repaint(0 + 9, 0 + 30, 12 + 21, 5);
        serviceRepaints();
        repaint(0 + 42, 0 + 30, 35 + 42, 5);
        serviceRepaints();
    }

    private void drawDigitCounter(Graphics g, int i)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 128);
        for(int j = 0; j < 6; j++)
        {
            // Rows are 16 px apart from y 16, so row 5 sits at y 96. The 0 * j term adds nothing.
            drawFrame(g, 23, 16 + 0 * j + j * 16, 82, 13);
            drawText(g, languageNames[j], 64, (16 + 0 * j + j * 16) + 5, 0, 3);
        }

        g.setColor(0xff00);
        // The highlight is one pixel larger than row i all round. i also indexes selectLabels and
        // exitLabels, so it must be 0..5.
        g.drawRect(22, (16 + 0 * i + i * 16) - 1, 84, 15);
        drawText(g, (new StringBuffer()).append("* : ").append(selectLabels[i]).toString(), 2, 121, 0, 20);
        drawText(g, (new StringBuffer()).append("# : ").append(exitLabels[i]).toString(), 126, 121, 0, 24);
        repaint();
        serviceRepaints();
    }

    private void drawScore(Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        switch(state2)
        {
        case 0: // '\0'
            drawDigitCounter(graphics, menuIndex);
            break;

        case 3: // '\003'
            // frame2 steps through a 31-frame sequence, one step per call. Frames 1..4 show the
            // back buffer and each sleeps 1000 ms before returning.
            switch(frame2)
            {
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                // Anchor 3 is HCENTER | VCENTER, centring the image on (64, 64).
                graphics.drawImage(backBuffer, 64, 64, 3);
                TopGun3.sleep(1000L);
                break;

            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                drawText(graphics, StringTable.get(58), 64, 59, 0, 17);
                drawText(graphics, StringTable.get(59), 64, 69, 0, 17);
                drawText(graphics, StringTable.get(58), 64, 59, 0, 17);
                drawText(graphics, StringTable.get(59), 64, 69, 0, 17);
                break;

            case 10: // '\n'
            case 15: // '\017'
            case 17: // '\021'
            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 25: // '\031'
            case 27: // '\033'
            case 29: // '\035'
            default:
                break;

            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
                drawText(graphics, StringTable.get(58), 64, 59, frame2 == 12 ? 1 : 0, 17);
                drawText(graphics, StringTable.get(59), 64, 69, frame2 == 12 ? 1 : 0, 17);
                break;

            case 8: // '\b'
            case 9: // '\t'
            case 14: // '\016'
                graphics.setColor(0xff00);
                graphics.drawLine(35, 64, 93, 64);
                break;

            case 16: // '\020'
                graphics.setColor(0xffffff);
                graphics.drawLine(1, 39, 127, 39);
                break;

            case 18: // '\022'
            case 19: // '\023'
            case 24: // '\030'
            case 26: // '\032'
                graphics.setColor(0xffffff);
                graphics.drawLine(11, 132, 166, 132);
                break;

            case 28: // '\034'
                graphics.setColor(0xffffff);
                graphics.drawLine(1, 69, 127, 69);
                break;

            case 30: // '\036'
                graphics.setColor(0xffffff);
                graphics.drawLine(1, 62, 127, 62);
                break;

            case 31: // '\037'
                if(frame2 % 3 == 0)
                {
                    graphics.drawImage(frameImages[1], 64, 112, 17);
                }
                graphics.setColor(0xffffff);
                graphics.drawLine(51, 187, 126, 187);
                break;
            }
            // After frame 31 the sequence resets and hands control to state 10.
            if(frame2 < 31)
            {
                frame2++;
            } else
            {
                state2 = 0;
                frame2 = 0;
                state = 10;
            }
            break;

        case 1: // '\001'
        case 2: // '\002'
        default:
            break;
        }
        repaint();
        serviceRepaints();
    }
}
