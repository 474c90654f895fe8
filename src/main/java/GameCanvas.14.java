import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public Image backBuffer;
   private Image overlayImage;
   public int weaponUnlock;
   public int targetCount;
   public int bonusLevel;
   public int trickCounter;
   public Player player;
   public Bullet[] bullets = new Bullet[3];
   public int score;
   public int state;
   public int previousState;
   public int level;
   public int frameCounter;
   public int state2;
   public int menuIndex;
   public int activeWeapon;
   public int coins;
   public int difficulty;
   public int cooldown;
   public int[] perLevelKills = new int[6];
   public int[] perLevelShots = new int[6];
   public int[] perLevelAccuracy = new int[6];
   public int combo;
   public int bulletCount;
   private int[] equipment = new int[6];
   private int[] perLevelMaxCombo = new int[5];
   public boolean[] checkboxAvailable = new boolean[3];
   public Image[] iconImages;
   public Image[] commonIcons;
   public int killCount;
   public int clearFlag = 9;
   public int initialDelay;
   public int energyBase;
   public int energyUsed;
   public int aimOffset;
   public int cheatIndex;

   // Redraws and repaints the screen regions selected by the current render mode.
   private void drawBackground(Graphics g) {
      // combo selects which regions to redraw. Modes 1, 2, 4 and 10 reset combo and cheatIndex to
      // 0, so their redraw happens once. Mode 0 only repaints the play band.
      switch (this.combo) {
      case 0:
      case 1:
      case 2:
      case 10:
         if (this.combo != 0) {
            if (this.combo <= 2) {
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
            this.cheatIndex = 0;
            this.combo = 0;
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
         this.cheatIndex = 0;
         this.combo = 0;
         this.repaint(0, 0, 128, 128);
         break;
      case 5:
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, 128, 30);
         g.fillRect(0, 100, 128, 28);
         this.drawFrameTop(g);
         switch (this.player.weapon) {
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
            this.drawText(g, StringTable.getText(80), 64, 2, 1, 17);
         } else {
            this.drawText(g, StringTable.getText(72), 64, 2, 1, 17);
         }

         this.repaint(0, 0, 128, 128);
         break;
      case 6:
         this.drawStatusBar(g, false);
         this.repaint(0, 0, 128, 30);
         this.serviceRepaints();
         // Blink the warning box between white and red.
         if (this.frameCounter % 3 == 0) {
            g.setColor(255, 255, 255);
         } else {
            g.setColor(255, 0, 0);
         }

         g.fillRect(40, 0, 48, 18);
         this.drawText(g, StringTable.getText(226), 64, 8, 1, 17);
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
            this.drawText(g, StringTable.getText(80), 64, 2, 1, 17);
         } else {
            this.drawText(g, StringTable.getText(72), 64, 2, 1, 17);
         }

         this.drawText(g, "" + this.score, 64, 13, 0, 17);
      }

      for (int i = 0; i < 35; ++i) {
         if (i < this.equipment[5]) {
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
         if (i == this.activeWeapon) {
            // The count is drawn at 104 + i * 9, the same row as its label.
            this.drawText(g, this.equipment[this.activeWeapon + 2] + "/" + this.cooldown, 121,
                  120 + this.activeWeapon * 9 - 16, 0, 24);
            this.drawText(g, StringTable.getText(13 + this.activeWeapon + 2), 9, 104 + this.activeWeapon * 9, 0, 20);
         } else {
            this.drawText(g, this.equipment[i + 2] + "/" + this.cooldown, 121, 120 + i * 9 - 16, 1, 24);
            this.drawText(g, StringTable.getText(13 + i + 2), 9, 104 + i * 9, 1, 20);
         }
      }

      for (int i = 0; i < 3; ++i) {
         for (int j = 0; j < 24; ++j) {
            if (j < this.equipment[i + 2]) {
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

      this.drawText(g, StringTable.getText(78), 9, 27, 1, 20);
      this.drawText(g, StringTable.getText(79), 9, 42, 1, 20);
      // The level - 1 index requires level to be between 1 and 6, matching the length-6 per-level
      // arrays.
      this.drawText(g, StringTable.getText(80) + " " + this.perLevelKills[this.level - 1], 9, 57, 1, 20);
      this.drawText(g, StringTable.getText(81) + " " + this.perLevelAccuracy[this.level - 1] + "%", 9, 72, 1, 20);
      this.drawText(g, StringTable.getText(82) + " " + this.perLevelShots[this.level - 1], 9, 87, 1, 20);
      this.drawText(g, StringTable.getText(83), 9, 103, 1, 20);
      this.drawText(g, StringTable.getText(84), 9, 109, 1, 20);
      this.drawText(g, StringTable.getText(92) + " " + this.level + " " + StringTable.getText(85), 64, 5, 0, 17);
      this.drawText(g, StringTable.getText(86) + " " + StringTable.getText(19 + this.difficulty), 64, 17, 0, 17);
      this.drawText(g, StringTable.getText(87) + " " + this.perLevelMaxCombo[0], 24, 33, 0, 20);
      if (this.perLevelMaxCombo[1] == 0) {
         this.drawText(g, StringTable.getText(88) + " 0", 24, 48, 0, 20);
      } else {
         this.drawText(g, StringTable.getText(87) + " " + this.perLevelMaxCombo[1], 24, 48, 0, 20);
      }

      this.drawText(g, StringTable.getText(89) + " " + this.perLevelMaxCombo[2], 24, 63, 0, 20);
      this.drawText(g, StringTable.getText(90) + " " + this.perLevelMaxCombo[3], 24, 78, 0, 20);
      this.drawText(g, StringTable.getText(90) + " " + this.perLevelMaxCombo[4], 24, 93, 0, 20);
      this.drawText(g, "" + this.coins, 121, 103, 0, 24);
      this.drawText(g, "" + this.score, 121, 109, 0, 24);
      this.drawText(g, "* : " + StringTable.getText(211), 2, 122, 0, 20);
      if (this.state2 == 1) {
         this.drawMessage(g, StringTable.getText(91), 2);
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
         this.drawText(g, StringTable.getText(69), 64, 53, 1, 17);
      } else {
         this.drawText(g, text, 64, 53 + cat * 21, 1, 17);
      }

      this.drawText(g, "* : " + StringTable.getText(46), 4, 118, 0, 20);
      this.drawText(g, "# : " + StringTable.getText(47), 124, 118, 0, 24);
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
         this.drawText(g, StringTable.getText(41), 45, 3, 0, 20);
         this.drawText(g, "" + this.coins, 109, 3, 0, 20);
         this.drawText(g, StringTable.getText(36), 16, 29, 1, 20);
         this.drawText(g, StringTable.getText(13), 14, 38, 0, 20);
         this.drawText(g, StringTable.getText(39) + " " + this.equipment[0], 76, 38, 1, 20);
         drawMeter(g, 112, 39, 5, this.equipment[0]);
         this.drawText(g, StringTable.getText(14), 14, 45, 0, 20);
         this.drawText(g, StringTable.getText(39) + " " + this.equipment[1], 76, 45, 1, 20);
         drawMeter(g, 112, 46, 5, this.equipment[1]);
         this.drawText(g, StringTable.getText(37), 16, 57, 1, 20);
         this.drawText(g, StringTable.getText(15), 13, 67, 0, 20);
         // Both the capacity and the value are halved here. This matches the two-units-per-slot
         // scale used in drawBars.
         drawMeter(g, 83, 67, this.cooldown / 2, this.equipment[2] / 2);
         this.drawText(g, this.equipment[2] + "/" + this.cooldown, 118, 67, 1, 24);
         this.drawText(g, StringTable.getText(16), 13, 77, 0, 20);
         drawMeter(g, 83, 77, this.cooldown / 2, this.equipment[3] / 2);
         this.drawText(g, this.equipment[3] + "/" + this.cooldown, 118, 77, 1, 24);
         this.drawText(g, StringTable.getText(17), 13, 87, 0, 20);
         drawMeter(g, 83, 87, this.cooldown / 2, this.equipment[4] / 2);
         this.drawText(g, this.equipment[4] + "/" + this.cooldown, 118, 87, 1, 24);
         this.drawText(g, StringTable.getText(18), 19, 101, 0, 20);
         drawMeter(g, 115, 109, 35, this.equipment[5]);
         this.drawText(g, StringTable.getText(13 + this.menuIndex), 22, 13, 0, 20);
         if (this.menuIndex <= 1) {
            if (this.equipment[this.menuIndex] == 5) {
               this.drawText(g, StringTable.getText(42), 22, 19, 1, 20);
            } else {
               // The price rises by 10 per level, so level 2 costs 30. At level 5 the maximum text
               // is shown instead of a price.
               this.drawText(g, StringTable.getText(44) + " " + (this.equipment[this.menuIndex] * 10 + 10), 70, 19, 0, 20);
            }
         } else if (this.menuIndex == 4) {
            this.drawText(g, StringTable.getText(44) + " 5", 70, 19, 0, 20);
         } else {
            this.drawText(g, StringTable.getText(44) + " 1", 70, 19, 0, 20);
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

         this.drawText(g, "* : " + StringTable.getText(228), 3, 120, 0, 20);
      } else {
         this.drawMessage(g, StringTable.getText(45), 0);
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
    * Fires the bullet slot at weaponUnlock and advances the index. When the index reaches 3, the
    * call only resets it to 0, so one call in every four fires nothing. The bullets array must
    * hold three non-null entries.
    */
   private void processShot() {
      if (this.weaponUnlock <= 2) {
         Bullet currentBullet = this.bullets[this.weaponUnlock];
         currentBullet.active = true;
         currentBullet.life = 4;
         currentBullet.x = this.player.x;
         currentBullet.y = this.player.y;
         ++this.weaponUnlock;
      } else {
         this.weaponUnlock = 0;
      }
   }

   private void handleShots(Graphics g) {
      if (this.checkboxAvailable[1]) {
         this.processShot();
      }

      for (int i = 0; i < 3; ++i) {
         if (this.bullets[i].active) {
            // Each bullet is drawn for three frames, at life 4, 3 and 2, using icons 0, 1 and 2.
            // Its y offset is scaled by (life + 1) / 5, so a y of 20 is drawn at 20, 16 and then
            // 12. Anchor 3 is HCENTER | VCENTER, and the 64 offsets center the sprite on the
            // 128-pixel screen.
            g.drawImage(this.commonIcons[4 - this.bullets[i].life], this.bullets[i].x + 64,
                  this.bullets[i].y * (this.bullets[i].life + 1) / 5 + 64 + this.aimOffset / 2, 3);
            if (this.bullets[i].life > 2) {
               --this.bullets[i].life;
            } else {
               this.bullets[i].active = false;
            }
         }
      }

   }
}
