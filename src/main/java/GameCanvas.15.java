import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas holding play state, the player and enemy pools, drawing of the player sprite and
 * effects, and the tables kept in the "tg3_save" record store.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	//Canvas
	public Image logoImage;
	public Graphics bufferGraphics;
	private Image backBuffer;
	public int phase;

	public int ballY;
	public int animationPhase;
	public int angle; //View angle

	public int scrollY;
	public int scrollX;
	public Player player;
	public ButtonSprite[] enemies = new ButtonSprite[7];
	public Actor[] enemies2 = new Actor[8];
	public Enemy[] enemies3 = new Enemy[7];

	public int score;
	public int state;
	public int previousState;
	public int bonus;
	public int level;
	public int frame2;
	public int bank;
	public boolean paused;
	public int activeCount;
	private int[] counts = new int[6];
	private int[] bonusScores = new int[3];
	public boolean bonusEnabled;
	public boolean[] checkboxes = new boolean[3];
	public Image[] bulletImages;
	public Image[] effectImages;
	public Image[] turnImages;

	//Rankings
	private int[] itemValues = new int[14];
	private char[][] initials = new char[14][3];
	private int[] itemFlags = new int[14];
	private byte[] letterBytes = new byte[56];
	public int soundMode = 0;
	public boolean done = false;

	public int fadeTimer;
	public int baseScore;
	public int selectedRow;
	public int barCount = 9;
	public int aimOffset;
	public int laneIndex;
	public int animFrame;
	public byte[] rawBytes;
	public RecordStore recordStore;
	private ByteArrayInputStream byteIn;
	private DataInputStream dataIn;
	private ByteArrayOutputStream byteOut;
	private DataOutputStream dataOut;

	private void spawnEntity(int kind)//新建怪物
	{
		// Holds the chosen slot index, not an animation step; it stays -1 when all seven slots are
		// busy, and then nothing else is changed.
		animationPhase = -1;
		int index = 0;
		while (index < 7)
		{
			if (!enemies[index].inUse)
			{
				animationPhase = index;
				enemies[animationPhase].inUse = true; //使用
				enemies[animationPhase].life = 80;
				activeCount++;
				break;
			}
			index++;
		}
		if (animationPhase != -1)
		{
			// kind is shifted by 2 to index counts, so it must lie in -2..3.
			counts[kind + 2]--;
			enemies[animationPhase].lane = kind;
			if (kind <= 1)
			{
				// In state 20 any unclaimed slot is taken; otherwise kind 0 takes slots whose
				// group score is 4 or less and kind 1 those above 4. slot stays -1 if none match.
				int i = -1;
				for (int j = 0; j < 7; j++)
					if (enemies2[j].claimed == 0)
					{
						if (state == 20)
						{
							enemies2[j].claimed = 1;
							i = j;
							break;
						}
						if (bonusScores[enemies2[j].group] <= 4 && kind == 0)
						{
							enemies2[j].claimed = 1;
							i = j;
							break;
						}
						if (bonusScores[enemies2[j].group] > 4 && kind == 1)
						{
							enemies2[j].claimed = 1;
							i = j;
							break;
						}
					}
				enemies[animationPhase].slot = i;
				if (i != -1)
				{
					if (state == 20)
						switch (level)
						{
							case 1:
								switch (i)
								{
									case 0:
										enemies[animationPhase].offsetX = 16;
										enemies[animationPhase].offsetY = 9;
										break;

									case 1:
										enemies[animationPhase].offsetX = 10;
										enemies[animationPhase].offsetY = 8;
										break;

									case 2:
										enemies[animationPhase].offsetX = 22;
										enemies[animationPhase].offsetY = 8;
										break;
								}
								break;

							case 2:
								switch (i)
								{
									case 0:
										enemies[animationPhase].offsetX = 8;
										enemies[animationPhase].offsetY = 8;
										break;

									case 1:
										enemies[animationPhase].offsetX = 24;
										enemies[animationPhase].offsetY = 8;
										break;
								}
								break;

							case 3:
							case 5:
								switch (i)
								{
									case 0:
										enemies[animationPhase].offsetX = 16;
										enemies[animationPhase].offsetY = 7;
										break;

									case 1:
										enemies[animationPhase].offsetX = 13;
										enemies[animationPhase].offsetY = 11;
										break;

									case 2:
										enemies[animationPhase].offsetX = 19;
										enemies[animationPhase].offsetY = 11;
										break;
								}
								break;

							case 4:
								switch (i)
								{
									case 0:
										enemies[animationPhase].offsetX = 16;
										enemies[animationPhase].offsetY = 7;
										break;

									case 1:
										enemies[animationPhase].offsetX = 14;
										enemies[animationPhase].offsetY = 2;
										break;

									case 2:
										enemies[animationPhase].offsetX = 18;
										enemies[animationPhase].offsetY = 2;
										break;
								}
								break;
						}
					else
					{
						enemies[animationPhase].offsetX = enemies2[i].offsetX;
						enemies[animationPhase].offsetY = enemies2[i].offsetY;
					}
				} else //No free slot
				{
					// Spreads unplaced entities by slot, e.g. slot 3 gets (48, 24).
					enemies[animationPhase].offsetX = animationPhase * 16;
					enemies[animationPhase].offsetY = animationPhase * 8;
				}
			} else
			{
				if (level == 3)//第三关
				{
					bonusEnabled = false;
				}
				enemies[animationPhase].inUse = true; //使用
				enemies[animationPhase].offsetX = 0;
				enemies[animationPhase].offsetY = 0;
			}
			//Rotate the player offset by the view angle (fixed point, 1<<10)
			int i = (player.x + (animationPhase - 1)) * sin(angle) >> 10;
			int j = player.y * sin(angle) >> 10;
			int k = (player.x + (animationPhase - 1)) * cos(angle) >> 10;
			int l = player.y * cos(angle) >> 10;
			i += l;
			j += k;

			// Maps the rotated offset to screen space; a rotated point of (0, 0) lands at (36*4/9,
			// 24/3) = (16, 8).
			i = (i + 36) * 4 / 9;
			j = (j + 24) / 3;
			enemies[animationPhase].posX = i;
			enemies[animationPhase].posY = j;
			// Every position pair starts at the spawn point.
			enemies[animationPhase].lastX = enemies[animationPhase].posX;
			enemies[animationPhase].lastY = enemies[animationPhase].posY;
			enemies[animationPhase].startX = enemies[animationPhase].posX;
			enemies[animationPhase].startY = enemies[animationPhase].posY;
			enemies[animationPhase].goalX = enemies[animationPhase].posX;
			enemies[animationPhase].goalY = enemies[animationPhase].posY;
		}
	}

	private void spawnEnemy(int index, int posX, int posY) //Assign
	{
		enemies3[index].inUse = true;
		enemies3[index].posX = posX;
		enemies3[index].posY = posY;
		// The offset is one eighth of the distance to the player's centre (player + 64): with
		// player.x 0 and posX 0 it is 8.
		enemies3[index].offsetX = (player.x + 64 - posX) / 8;
		enemies3[index].offsetY = (player.y + 64 - posY) / 8;
		enemies3[index].lastX = enemies3[index].posX;
		enemies3[index].lastY = enemies3[index].posY;
		enemies3[index].startX = enemies3[index].posX;
		enemies3[index].startY = enemies3[index].posY;
		enemies3[index].goalX = enemies3[index].posX;
		enemies3[index].goalY = enemies3[index].posY;
		// In state 20, groups 1, 2, 4 and 6 move at 16 except on levels 2, 3 and 5; every other
		// case uses 8. index also selects enemies2, so it must be below 7.
		if (state == 20)
			switch (enemies2[index].group)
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
							enemies3[index].speed = 8;
							break;

						default:
							enemies3[index].speed = 16;
							break;
					}
					break;

				case 3:
				case 5:
				default:
					enemies3[index].speed = 8;
					break;
			}
		else
			enemies3[index].speed = 8;
	}

	private void drawCar(Graphics graphics, int part)
	{
		// Banking steps one unit per call toward +2 or -2. barCount is then set to 9, which no
		// case matches, so banking stops until barCount changes.
		switch (barCount)
		{
			case 1:
			case 3:
			case 6:
				if (bank < 2)
					bank++;
				else
					barCount = 9;
				break;

			case 2:
			case 4:
			case 7:
				if (bank > -2)
					bank--;
				else
					barCount = 9;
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
				if (laneIndex != 0) laneIndex = laneIndex - 1;
				else laneIndex = 0;
			} else
				if (player.y < -24)
				{
					if (laneIndex != 2) laneIndex = laneIndex + 1;
					else laneIndex = 2;
				} else laneIndex = 1;
			// While easing, animFrame steps toward the centre frame 2; otherwise the in-between
			// frames 1 and 3 snap to 0 and 4.
			if (animFrame < 2)
				animFrame++;
			else if (animFrame > 2)
				animFrame--;
		} else
			if (animFrame == 1) animFrame = 0;
			else if (animFrame == 3) animFrame = 4;
		switch (part)
		{
			case 0:
				if (angle == 0)
					graphics.drawImage(bulletImages[laneIndex * 5 + animFrame], x, y, 3);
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
						graphics.drawImage(bulletImages[laneIndex * 5 + animFrame], x, y, 3);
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
				graphics.drawImage(bulletImages[laneIndex * 5 + animFrame], x, y, 3);
				drawEffect(graphics, part - 1, x, y);
				break;

			case 11:
				graphics.drawImage(bulletImages[laneIndex * 5 + 1], x, y, 3);
				break;

			case 12:
				graphics.drawImage(bulletImages[laneIndex * 5 + 3], x, y, 3);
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
		// Bank is held while paused; the other values always ease toward rest.
		if (!paused)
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
			itemValues[0] = 2500 / sublevel;
			initials[0][0] = 'T';
			initials[0][1] = 'O';
			initials[0][2] = 'P';
			itemFlags[0] = 0;
			itemValues[1] = 1800 / sublevel;
			initials[1][0] = 'G';
			initials[1][1] = 'U';
			initials[1][2] = 'N';
			itemFlags[1] = 1;
			itemValues[2] = 1500 / sublevel;
			initials[2][0] = 'M';
			initials[2][1] = 'A';
			initials[2][2] = 'V';
			itemFlags[2] = 1;
			itemValues[3] = 1000 / sublevel;
			initials[3][0] = 'I';
			initials[3][1] = 'C';
			initials[3][2] = 'E';
			itemFlags[3] = 0;
			itemValues[4] = 800 / sublevel;
			initials[4][0] = 'V';
			initials[4][1] = 'I';
			initials[4][2] = 'P';
			itemFlags[4] = 1;
			itemValues[5] = 600 / sublevel;
			initials[5][0] = 'B';
			initials[5][1] = 'R';
			initials[5][2] = 'D';
			itemFlags[5] = 0;
			itemValues[6] = 400 / sublevel;
			initials[6][0] = 'G';
			initials[6][1] = 'U';
			initials[6][2] = 'Z';
			itemFlags[6] = 0;
		}
		// letterBytes is two 28-byte halves with the same layout: 7 zero bytes, six fixed bytes,
		// then five zeroed triples.
		for (int i = 0; i < 7; i++)
		{
			letterBytes[i] = 0;
			letterBytes[28 + i] = 0;
		}
		letterBytes[7] = 1;
		letterBytes[8] = 1;
		letterBytes[9] = 14;
		letterBytes[10] = 14;
		letterBytes[11] = 14;
		letterBytes[12] = 35;
		letterBytes[35] = 1;
		letterBytes[36] = 1;
		letterBytes[37] = 16;
		letterBytes[38] = 16;
		letterBytes[39] = 16;
		letterBytes[40] = 35;
		for (int i = 0; i < 5; i++)
		{
			letterBytes[13 + i * 3] = 0;
			letterBytes[14 + i * 3] = 0;
			letterBytes[15 + i * 3] = 0;
			letterBytes[13 + i * 3 + 28] = 0;
			letterBytes[14 + i * 3 + 28] = 0;
			letterBytes[15 + i * 3 + 28] = 0;
		}
		done = false;
	}

	private void loadRecord()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("tg3_save", false);
			// Takes the newest record by id; saveRecord deletes the store before adding, so the
			// store normally holds just this one record.
			rawBytes = recordStore.getRecord(recordStore.getNextRecordID() - 1);
			byteIn = new ByteArrayInputStream(rawBytes);
			dataIn = new DataInputStream(byteIn);
			// Field order must match saveRecord exactly: 3 booleans, then entries j and 7+j
			// interleaved for each j, 56 raw bytes and one boolean, which is 3 + 14*(4+4+6) + 56 +
			// 1 = 256 bytes.
			for (int i = 0; i < 3; ++i)
				checkboxes[i] = dataIn.readBoolean();
			for (int j = 0; j < 7; ++j)
			{
				itemValues[j] = dataIn.readInt();
				itemFlags[j] = dataIn.readInt();
				initials[j][0] = dataIn.readChar();
				initials[j][1] = dataIn.readChar();
				initials[j][2] = dataIn.readChar();
				itemValues[7 + j] = dataIn.readInt();
				itemFlags[7 + j] = dataIn.readInt();
				initials[7 + j][0] = dataIn.readChar();
				initials[7 + j][1] = dataIn.readChar();
				initials[7 + j][2] = dataIn.readChar();
			}
			dataIn.read(letterBytes);
			done = dataIn.readBoolean();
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
				if (byteIn != null)
					byteIn.close();
				if (dataIn != null)
					dataIn.close();
			} catch (Exception exception)
			{
			}
			// Dropping the references lets System.gc reclaim the record buffer.
			rawBytes = null;
			recordStore = null;
			byteIn = null;
			dataIn = null;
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
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			// Write order is the read order in loadRecord; change both together.
			for (int i = 0; i < 3; ++i)
				dataOut.writeBoolean(checkboxes[i]);
			for (int j = 0; j < 7; ++j)
			{
				dataOut.writeInt(itemValues[j]);
				dataOut.writeInt(itemFlags[j]);
				dataOut.writeChar(initials[j][0]);
				dataOut.writeChar(initials[j][1]);
				dataOut.writeChar(initials[j][2]);
				dataOut.writeInt(itemValues[7 + j]);
				dataOut.writeInt(itemFlags[7 + j]);
				dataOut.writeChar(initials[7 + j][0]);
				dataOut.writeChar(initials[7 + j][1]);
				dataOut.writeChar(initials[7 + j][2]);
			}
			dataOut.write(letterBytes);
			dataOut.writeBoolean(done);
			rawBytes = byteOut.toByteArray();
			recordStore = RecordStore.openRecordStore("tg3_save", true);
			recordStore.addRecord(rawBytes, 0, rawBytes.length);
		} catch (Exception exception)
		{
			exception.printStackTrace();
		} finally
		{
			try
			{
				if (recordStore != null)
					recordStore.closeRecordStore();
				if (byteOut != null)
					byteOut.close();
				if (dataOut != null)
					dataOut.close();
			} catch (Exception exception)
			{
			}
			rawBytes = null;
			recordStore = null;
			byteOut = null;
			dataOut = null;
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
