import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public Image logoImage;

	private Image backBuffer;

	public int animationPhase, angle, scrollY, scrollX;

	public Player player;

	public Bullet[] bullets = new Bullet[3];

	public ButtonSprite[] enemies = new ButtonSprite[7];

	public Actor[] enemies2 = new Actor[8];

	public Enemy[] enemies3 = new Enemy[7];

	public int score, state, previousState, bonus, level, frame2, bank;

	public boolean paused;

	public int[] hits = new int[6];

	public int anchorY, combo, activeShots;

	private int[] counts = new int[6];

	private int[] bonusScores = new int[3];

	/** Screen position of the last projected point. */
	private int[] center = new int[2];

	public Image[] backgroundImages;

	public Image[] arrowImages;

	public Image[] commonIcons;

	public Image[] effectImages;

	public Image[] commonFrames;

	public int energyUsed, bonusLeft, aimOffset, bonusLevel;

	private void drawTowers(Graphics graphics) {
		for (int index = 0; index < 7; index++) {
			int depth = enemies2[index].d;
			// depth is clamped so frame stays in 0..4. For example, d = 40 gives 4 - 2 = frame 2.
			// projectPoint still gets the unclamped d. backgroundImages holds five frames per kind
			// g.
			if (depth > 64) depth = 64;
			projectPoint(enemies2[index].a, enemies2[index].b, enemies2[index].d, 0, 16);
			int frame = 4 - depth / 16;
			if (enemies2[index].e > 0) {
				int width = backgroundImages[5 * enemies2[index].g + frame].getWidth();
				int height = backgroundImages[5 * enemies2[index].g + frame].getHeight();
				// The hit box is squared to the image's smaller side.
				if (width > height) {
					width = height;
				} else {
					height = width;
				}
				setTargetBounds(center[0], center[1], width, height, index);
				for (int shot = 0; shot < 3; shot++) {
					// A bullet hits only while active, only against a tower deeper than 16, and
					// its 4x4 box is centred on screen point (64 + a, 64 + b * (c + 1) / 5 +
					// aimOffset). For example, b = 10 and c = 4 give a y of 74 + aimOffset.
					// Clearing a_2 stops that bullet from hitting any later tower in the same
					// pass.
					if (enemies2[index].d > 16 && (bullets[shot].c - enemies2[index].d / 16 <= 10 || bullets[shot].c - enemies2[index].d / 16 >= -10) && bullets[shot].a_2 && rectsOverlap(center[0] - width / 2, center[1] - height / 2, width, height, 64 + bullets[shot].a - 2, 64 + bullets[shot].b * (bullets[shot].c + 1) / 5 + aimOffset - 2, 4, 4)) {
						enemies2[index].e -= 5;
						bullets[shot].a_2 = false;
						if (enemies2[index].c == 0) {
							playSound(0);
						}
					}
				}
				// f >= 0 marks a locked tower. Passing depth 64 drops the lock and frees one
				// active shot, never going below zero.
				if (enemies2[index].f >= 0) {
					if (enemies2[index].d > 64) {
						enemies2[index].f = -1;
						if (this.activeShots > 0) {
							this.activeShots--;
						}
					}
					drawCorners(graphics, center[0], center[1], 6, 16711680);
				}
				// spawnEnemy runs only on a frame where d is exactly 32.
				if (enemies2[index].d == 32) spawnEnemy(index, center[0], center[1]);
			}
			drawDashedBox(graphics, center[0], center[1], enemies2[index].g, frame, enemies2[index].c, enemies2[index].d);
		}
	}

	private void drawShot(Graphics graphics, int index) {
		if (!enemies[index].a_2) return;
		// For m above 1, d grows to 16 and b to 4. After that a advances one stage per frame
		// through 0..6, except on level 5, where the shot ends instead.
		if (enemies[index].m > 1) {
			if (enemies[index].d < 16) {
				enemies[index].d++;
				if (enemies[index].b < 4) enemies[index].b++;
			} else if (level == 5) {
				enemies[index].a_2 = false;
			} else enemies[index].a++;
			// Each pair of branches here is identical except the angle, so state 20 projects with
			// angle 0.
			projectPoint(state == 20? enemies[index].c: enemies[index].c, 
					state == 20? enemies[index].d: enemies[index].d, 
							state == 20? enemies[index].l: enemies[index].l, 
									state == 20? 0: angle, 16);
			switch (enemies[index].a) {
			case 0:
				if (enemies[index].d > 4) {
					graphics.drawImage(this.commonFrames[25], center[0] - 3 * (enemies[index].d - 4), center[1] - 4 - 4, 3);
					graphics.drawImage(this.commonFrames[25], center[0] + 3 * (enemies[index].d - 4), center[1] - 4 - 4, 3);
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
				enemies[index].a_2 = false;
				if (state == 20) {
					// Stage 6 deals 8 damage: in state 20 to the first three towers, otherwise to
					// towers whose kind scores above 4 in bonusScores and whose d is at least 48.
					for (int target = 0; target < 3; target++) {
						enemies2[target].e -= 8;
						enemies2[target].a_2 = true;
					}
				} else for (int target = 0; target < 7; target++)
					if (bonusScores[enemies2[target].g] > 4 && 
							enemies2[target].d / 16 >= 3) {
						enemies2[target].e -= 8;
						enemies2[target].a_2 = true;
					}
				break;
			}
			return;
		}
		// c and d step one unit per frame toward the target a and b.
		if (enemies[index].c > enemies[index].a) {
			enemies[index].c--;
		} else if (enemies[index].c < enemies[index].a) enemies[index].c++;
		if (enemies[index].d > enemies[index].b) {
			enemies[index].d--;
		} else if (enemies[index].d < enemies[index].b) enemies[index].d++;
		projectPoint(state == 20? enemies[index].c: enemies[index].c, 
				state == 20? enemies[index].d: enemies[index].d, 
						state == 20? enemies[index].l: enemies[index].l, 
								state == 20? 0: angle, 16);
		graphics.drawImage(this.commonFrames[24 - enemies[index].l / 16], center[0], center[1], 3);
		// i/j, g/h and e/f keep the last three screen positions, shifted oldest first, so a trail
		// is drawn behind the head.
		enemies[index].i = enemies[index].g;
		enemies[index].j = enemies[index].h;
		enemies[index].g = enemies[index].e;
		enemies[index].h = enemies[index].f;
		enemies[index].e = center[0];
		enemies[index].f = center[1];
		graphics.drawImage(this.commonFrames[9 - enemies[index].l / 16], enemies[index].e, enemies[index].f, 3);
		graphics.drawImage(this.commonFrames[14 - enemies[index].l / 16], enemies[index].g, enemies[index].h, 3);
		graphics.drawImage(this.commonFrames[19 - enemies[index].l / 16], enemies[index].i, enemies[index].j, 3);
		// A shot hits its locked target k once l reaches 16 or falls to the target's depth. The
		// hit deals 8 damage, clears both the lock and k, and frees one active shot.
		for (int target = 0; target < 7; target++) 
			if (enemies[index].k == target &&
					(enemies[index].l == 16 ||
							enemies[index].l <= enemies2[target].d)) {
				enemies2[target].e -= 8;
				enemies2[target].a_2 = true;
				enemies[index].a_2 = false;
				enemies[index].k = -1;
				enemies2[target].f = -1;
				if (this.activeShots > 0) 
					this.activeShots--;
				if (enemies2[target].c == 0) {
					this.anchorY++;
					playSound(0);
				}
			}
		// l shrinks by 4 per frame. The shot ends at 16 whether or not it hit.
		if (enemies[index].l > 16) {
			enemies[index].l -= 4;
			return;
		}
		enemies[index].k = -1;
		enemies[index].a_2 = false;
	}

	private void drawPlayerSprite(Graphics graphics, int index) {
		if (!enemies3[index].a_2) return;
		int damage = 0, radius = 0;
		if (state == 30) {
			// In state 30 the sprite follows bonusScores for the tower's kind, and the default
			// case's damage grows with level.
			switch (bonusScores[enemies2[index].g]) {
			case 3:
			case 4:
			case 6:
				graphics.drawImage(this.commonIcons[5 + enemies3[index].k / 2], enemies3[index].g, enemies3[index].h, 3);
				graphics.drawImage(this.commonIcons[5 + enemies3[index].k / 2], enemies3[index].c, enemies3[index].d, 3);
				damage = 3;
				radius = 2;
				break;
			default:
				graphics.drawImage(this.commonFrames[15 + enemies3[index].k / 2], enemies3[index].i, enemies3[index].j, 3);
				graphics.drawImage(this.commonFrames[10 + enemies3[index].k / 2], enemies3[index].g, enemies3[index].h, 3);
				graphics.drawImage(this.commonFrames[5 + enemies3[index].k / 2], enemies3[index].e, enemies3[index].f, 3);
				graphics.drawImage(this.commonFrames[enemies3[index].k / 2], enemies3[index].c, enemies3[index].d, 3);
				damage = 3 + level;
				radius = 6;
				break;
			}
		} else switch (enemies2[index].g) {
		case 1:
		case 2:
		case 4:
		case 6:
			switch (enemies3[index].k) {
			case 9:
				graphics.drawImage(this.commonFrames[20], enemies3[index].c, enemies3[index].d - 3, 3);
				graphics.drawImage(this.commonFrames[6], enemies3[index].c, enemies3[index].d, 3);
				graphics.drawImage(this.commonFrames[11], enemies3[index].c, enemies3[index].d + 3, 3);
				graphics.drawImage(this.commonFrames[16], enemies3[index].c, enemies3[index].d + 6, 3);
				break;
			case 10:
				graphics.drawImage(this.commonFrames[21], enemies3[index].c, enemies3[index].d - 2, 3);
				graphics.drawImage(this.commonFrames[7], enemies3[index].c, enemies3[index].d, 3);
				graphics.drawImage(this.commonFrames[12], enemies3[index].c, enemies3[index].d + 2, 3);
				graphics.drawImage(this.commonFrames[17], enemies3[index].c, enemies3[index].d + 4, 3);
				break;
			case 11:
				graphics.drawImage(this.commonFrames[22], enemies3[index].c, enemies3[index].d - 1, 3);
				graphics.drawImage(this.commonFrames[8], enemies3[index].c, enemies3[index].d, 3);
				graphics.drawImage(this.commonFrames[13], enemies3[index].c, enemies3[index].d + 1, 3);
				graphics.drawImage(this.commonFrames[18], enemies3[index].c, enemies3[index].d + 2, 3);
				break;
			case 12:
				graphics.drawImage(this.commonFrames[23], enemies3[index].c, enemies3[index].d, 3);
				graphics.drawImage(this.commonFrames[9], enemies3[index].c, enemies3[index].d + 1, 3);
				break;
			case 13:
				graphics.drawImage(this.commonFrames[24], enemies3[index].c, enemies3[index].d - 3, 3);
				// falls through
			case 14:
			case 15:
			case 16:
				graphics.drawImage(this.commonFrames[42 - enemies3[index].k], enemies3[index].c, enemies3[index].d - 3, 3);
				break;
			default:
				graphics.drawImage(this.commonFrames[15 + enemies3[index].k / 2], enemies3[index].i, enemies3[index].j, 3);
				graphics.drawImage(this.commonFrames[10 + enemies3[index].k / 2], enemies3[index].g, enemies3[index].h, 3);
				graphics.drawImage(this.commonFrames[5 + enemies3[index].k / 2], enemies3[index].e, enemies3[index].f, 3);
				graphics.drawImage(this.commonFrames[enemies3[index].k / 2], enemies3[index].c, enemies3[index].d, 3);
				damage = 8;
				radius = 6;
			}
			break;
		case 0:
		case 3:
		case 5:
			graphics.drawImage(this.commonIcons[5 + enemies3[index].k / 2], enemies3[index].g, enemies3[index].h, 3);
			graphics.drawImage(this.commonIcons[5 + enemies3[index].k / 2], enemies3[index].c, enemies3[index].d, 3);
			damage = 5;
			radius = 2;
			break;
		}
		switch (enemies3[index].k) {
		case 9:
			// This aims the projectile at the player, whose screen x is player.a + 64. For
			// example, player.a = 0 and c = 24 give a step of (64 - 24) / 8 = 5. There is no
			// break, so k 9 also runs the 10-12 movement.
			enemies3[index].a = (player.a + 64 - enemies3[index].c) / 8;
			enemies3[index].b = (player.b + 64 - enemies3[index].d) / 8;

		case 10:
		case 11:
		case 12:
			enemies3[index].c = enemies2[index].a - scrollX;
			enemies3[index].d -= 4;
			break;
		case 13:
		case 14:
		case 15:
		case 16:
			enemies3[index].c = enemies2[index].a - scrollX;
			enemies3[index].d = enemies2[index].b - scrollY;
			break;
		default:
			// The trail positions shift before c and d move by the velocity a and b.
			enemies3[index].i = enemies3[index].g;
			enemies3[index].j = enemies3[index].h;
			enemies3[index].g = enemies3[index].e;
			enemies3[index].h = enemies3[index].f;
			enemies3[index].e = enemies3[index].c;
			enemies3[index].f = enemies3[index].d;
			enemies3[index].c += enemies3[index].a;
			enemies3[index].d += enemies3[index].b;
			break;
		}
		// While k is above zero the projectile only counts down and never hits the player.
		if (enemies3[index].k > 0) {
			enemies3[index].k--;
			return;
		}
		if (rectsOverlap(enemies3[index].c - radius, enemies3[index].d - radius, radius * 2, radius * 2, player.a + 64, player.b + 64, 8, 8)) {
			// The else belongs to the inner if, so a paused game takes no damage. Otherwise the
			// hit costs damage minus counts[1], or at least 1. Only the first hit while bonusLevel
			// is 0 is charged.
			if (!paused) if (damage - counts[1] > 0) {
				if (bonusLevel == 0) {
					counts[5] -= damage - counts[1];
					bonusLevel = damage - counts[1];
					// In state 40 hits go to slot 5, otherwise to slot level - 1, so level must be
					// 1 to 5 here.
					if (state == 40) hits[5] += this.bonusLevel;
					else hits[level - 1] += this.bonusLevel;
				}
			} else if (bonusLevel == 0) {
				counts[5]--;
				bonusLevel = 1;
				if (state == 40) hits[5] += this.bonusLevel;
				else hits[level - 1] += this.bonusLevel;
			}
			// combo is set and the projectile removed on any overlap, even one that cost nothing.
			// player.c is only set while counts[5] stays above zero.
			combo = 2;
			if (counts[5] > 0) player.c = 11;
			enemies3[index].a_2 = false;
		}
		else {
			// A projectile that misses speeds up by 3 per frame away from screen centre 64. It is
			// dropped once it leaves 0..128 on either axis.
			if (enemies3[index].c < 64) {
				enemies3[index].a -= 3;
				if (enemies3[index].c < 0) 
					enemies3[index].a_2 = false;
			} else {
				enemies3[index].a += 3;
				if (enemies3[index].c > 128) 
					enemies3[index].a_2 = false;
			}
			if (enemies3[index].d < 64) {
				enemies3[index].b -= 3;
				if (enemies3[index].d >= 0) return;
			} else {
				enemies3[index].b += 3;
				if (enemies3[index].d <= 128) return;
			}
			enemies3[index].a_2 = false;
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
		this.activeShots = 0;

		showProgress(StringTable.getString(221), 7, 0);

		// Projectiles are cleared before resetTank runs on each slot.
		for (int i = 0; i < 7; i++) enemies3[i].a_2 = false;
		for (int i = 0; i < 7; i++) resetTank(i);
		showProgress(StringTable.getString(221), 7, 2);

		// Slot 3 takes the level number as its kind. Levels 3 and 5 override it with 2.
		enemies2[3].g = levelNo;
		enemies2[3].d = 0;
		enemies2[3].e = 5;
		enemies2[3].c = 0;
		showProgress(StringTable.getString(221), 7, 4);
		this.energyUsed = 0;
		this.bonusLeft = 0;
		switch (levelNo) {
		case 1:
			enemies2[3].a = 16;
			enemies2[3].b = 8;
			for (int i = 0; i < 3; i++) {
				enemies2[i].d = 64;
				enemies2[i].c = 0;
				enemies2[i].e = 60;
				enemies2[i].f = -1;
			}
			enemies2[0].a = 16;
			enemies2[0].b = 9;
			enemies2[0].g = 0;
			enemies2[0].e = 80;
			enemies2[1].a = 10;
			enemies2[1].b = 8;
			enemies2[1].g = 1;
			enemies2[2].a = 22;
			enemies2[2].b = 8;
			enemies2[2].g = 1;
			this.bonusLeft = 200;
			break;

		// Level 2 places no towers.
		case 2:
			this.energyUsed = 35;
			this.bonusLeft = 35;
			break;
		case 3:
		case 5:
			enemies2[3].a = 16;
			enemies2[3].b = 8;
			for (int i = 0; i < 3; i++) {
				enemies2[i].d = 64;
				enemies2[i].c = 0;
				enemies2[i].e = 80;
				enemies2[i].f = -1;
			}
			enemies2[0].a = 16;
			enemies2[0].b = 7;
			enemies2[0].g = 3;
			enemies2[1].a = 14;
			enemies2[1].b = 10;
			enemies2[1].g = 2;
			enemies2[3].g = 2;
			enemies2[2].a = 18;
			enemies2[2].b = 10;
			enemies2[2].g = 2;
			enemies2[4].g = 2;
			this.bonusLeft = 240;
			break;
		case 4:
			enemies2[3].a = 16;
			enemies2[3].b = 8;
			for (int i = 0; i < 3; i++) {
				enemies2[i].d = 64;
				enemies2[i].c = 0;
				enemies2[i].e = 60;
				enemies2[i].f = -1;
			}
			enemies2[0].a = 16;
			enemies2[0].b = 7;
			enemies2[0].g = 0;
			enemies2[0].e = 80;
			enemies2[1].a = 15;
			enemies2[1].b = 3;
			enemies2[1].g = 4;
			enemies2[2].a = 17;
			enemies2[2].b = 3;
			enemies2[2].g = 4;
			this.bonusLeft = 200;
			break;

		// Other level numbers keep whatever resetTank left.
		default:
			break;
		}
		showProgress(StringTable.getString(221), 7, 7);

	}

}
