import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Each of the 30 slots is described by the parallel per-slot arrays, and a states value of 100
 * marks a free slot. kinds[0..count-1] lists the used slots in drawing order. The 16-entry tables
 * are indexed by a slot's states value, matching types.
 */
public class WaveManager {

	final int capacity = 30;

	//data arrays, used to track enemy position, appearance, etc
	byte kinds[] = new byte[capacity];
	byte states[] = new byte[capacity];
	short xs[] = new short[capacity];
	short ys[] = new short[capacity];
	byte animKinds[] = new byte[capacity];
	byte hitPoints[] = new byte[capacity];
	//animation phase
	byte phases[] = new byte[capacity];
	//misc variable
	byte extras[] = new byte[capacity];
	//direction frame offset
	int frameTimers[] = new int[capacity];
	//widths and heights, cached
	short widths[] = new short[capacity];
	short heights[] = new short[capacity];
	//visible flag
	byte visible[] = new byte[capacity];
	//movement state counter
	byte counters[] = new byte[capacity];
	//animation ticks
	byte tickCounts[] = new byte[capacity];
	//step flag
	boolean moving[] = new boolean[capacity];
	//sprite priorities, higher gets drawn on top
	byte priorities[] =
	{4, 3, 3, 3, 1, 1, 1, 1, 4, 4, 2, 2, 2, 2, 2, 2};
	//indicate whether the object has a frame animation
	boolean hasFrames[] =
	{false, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false};
	//indicate whether the frame animation loops instead of removing the object after the last frame
	boolean loops[] =
	{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
	//frame animation timing
	final byte frameLengths[] =
	{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
	//death type, the kind spawned when the object is destroyed
	final byte deathTypes[] =
	{1, 0, 0, 0, 3, 3, 3, 3, 3, 2, 2, 2, 3, 2, 1, 1};
	//collision type with the player
	final byte trapKinds[] =
	{0, 1, 1, 1, 2, 3, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0};
	//taking damage mode
	final byte trapModes[] =
	{1, 1, 1, 1, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0};
	//movement speed, pixels per tick
	final byte speeds[] =
	{1, 0, 0, 0, 0, 0, 0, 0, 2, 3, 1, 1, 1, 1, 2, 2};
	//points scored for killing
	final byte scores[] =
	{0, 0, 0, 0, 10, 10, 35, 0, 15, 10, 15, 15, 10, 7, 5, 4};
	//wave script sizes per stage
	final int waveStarts[] =
	{443, 470, 486};
	//current amount of enemies active
	byte count;
	//read position in the wave data
	int cursor;
	//wave countdown
	int waitTicks;
	//wave data
	byte script[];
	//wave running flag
	byte waveActive;
	//explosion countdown
	byte spawnTimer;
	//explosion position and leader X position
	short spawnX, spawnY, leaderX;

	//boss flag
	boolean leaderAlive;

	//array of allocated enemy types (ImageSprites)
	ImageSprite types[];
	
	GameCanvas canvas;
	Random random;
	final int typeOneFlag = 1, spawnDelay = 3, lanes = 2, pathCount = 2;

	/**
	 * Returns 0..i-1; i must be positive.
	 */
	public int randomBelow(int i) {
		return Math.abs(random.nextInt()) % i;
	}

	/**
	 * Starts the 20-tick explosion that update() moves and fills with debris, centred on the box.
	 * For example, x 40, w 56 and a 32-wide explosion sprite give spawnX 52. Only types 10 and 11
	 * overlapping the box are destroyed; edges that merely touch do not count.
	 */
	public void damageArea(int x, int y, int w, int h) {
		int i, j;
		byte kindCache;
		short hitX, hitY, hitW, hitH;
		//generate explosion effect
		spawnX = (short) (x + (w - types[3].width) / 2);
		spawnY = (short) (y + (h - types[3].height) / 2);
		spawnTimer = 20;
		//mark boss sprite as dead (boss X position check)
		leaderAlive = false;
		//destroy kinds 10 and 11 inside the area
		for (i = 0; i < count; i++) {
			// kindCache is a slot number from the draw list, while i is the list position that
			// remove() expects.
			kindCache = kinds[i];
			if (states[kindCache] == 10 || states[kindCache] == 11) {
				if (ys[kindCache] + heights[kindCache] > y &&
						ys[kindCache] < y + h) {
					if (xs[kindCache] + widths[kindCache] > x &&
							x + w > xs[kindCache]) {
						//direct hit
						//increase score
						GameCanvas.score += scores[states[kindCache]];
						//save properties
						hitX = xs[kindCache];
						hitY = ys[kindCache];
						hitW = widths[kindCache];
						hitH = heights[kindCache];
						j = deathTypes[states[kindCache]];
						remove(i);
						// remove() shifts later entries down one, so this position is examined
						// again.
						i--;
						//generate death sprite
						spawn((byte) j, (byte) 0, (byte) 120, (short) (hitX + (hitW - types[j].width) / 2),
								(short) (hitY + (hitH - types[j].height) / 2), (byte) 0);
					} else {
						// A nonzero counter stops movement kinds 5 and 6 from advancing in
						// update().
						if (xs[kindCache] < x) {
							//mark enemies left of the area
							counters[kindCache] = 1;
						}
					}
				}
			}
		}

	}

	public WaveManager(GameCanvas g) {
		//allocate arrays
		random = new Random();
		// The index of each sprite is the type number used by every per-type table and by the wave
		// script, so the order matters.
		types = new ImageSprite[16];
		waveActive = 1;
		//add the sprite freshly loaded
		canvas = g;
		types[0] = new ImageSprite("i", 4);
		canvas.setProgress(6);

		types[1] = new ImageSprite("k", 8);
		canvas.setProgress(7);

		types[2] = new ImageSprite("l", 16);
		canvas.setProgress(8);

		types[3] = new ImageSprite("m", 32);
		canvas.setProgress(8);

		types[4] = new ImageSprite("p", 16);
		canvas.setProgress(9);

		types[5] = new ImageSprite("d", 16);
		canvas.setProgress(9);

		types[6] = new ImageSprite("g", 56);
		canvas.setProgress(10);

		types[7] = new ImageSprite("h", 56);
		canvas.setProgress(11);

		types[8] = new ImageSprite("a", 32);
		canvas.setProgress(12);

		types[9] = new ImageSprite("b", 24);
		canvas.setProgress(13);

		types[10] = new ImageSprite("j", 20);
		canvas.setProgress(14);

		types[11] = new ImageSprite("a1", 16);
		canvas.setProgress(15);

		types[12] = new ImageSprite("f", 16);
		canvas.setProgress(16);

		types[13] = new ImageSprite("w", 28);
		canvas.setProgress(17);

		types[14] = new ImageSprite("x", 20);
		canvas.setProgress(18);

		types[15] = new ImageSprite("y", 20);
		canvas.setProgress(19);
	}

	/**
	 * Maps a byte to 0..255: -1 gives 255, -128 gives 128.
	 */
	private int toUnsigned(byte b) {
		int i = b;
		if (b < 0) i = (b &= 127) + 0x80;
		return i;
	}

	/**
	 * A record is a count byte, then five bytes per enemy (type, movement kind, hit points, x, y),
	 * then a wait byte; a zero wait ends the script. An enemy dropped by the leader check has
	 * still consumed its five bytes, so the read position stays aligned.
	 */
	public void readWave() {
		byte cnt = script[cursor++];
		int i, j, pos;
		//add N enemies into the array in the ordered fashion
		for (j = 0; j < cnt; j++) {
			//find the next available slot
			for (i = 0; i < capacity; i++) {
				if (states[i] == 100) {
					//read sprite kind and other params from the stream
					states[i] = script[cursor++];
					// Gives the sprite tick()'s one-pixel step; update() clears the flag on its
					// first pass instead of applying the scroll.
					moving[i] = true;
					if (states[i] == 6) leaderAlive = true;
					animKinds[i] = script[cursor++];
					hitPoints[i] = script[cursor++];
					//a zero coordinate places the sprite just outside the screen edge
					if (toUnsigned(script[cursor]) == 0) {
						// With width 16 and TileMap.scrollX 0, x becomes -15, so one pixel column
						// shows at the left edge.
						xs[i] = (short) (1 - types[states[i]].width - TileMap.scrollX);
						cursor++;
					} else xs[i] = (short) (toUnsigned(script[cursor++]) - TileMap.scrollX);
					if (toUnsigned(script[cursor]) == 0) {
						ys[i] = (short) (1 - types[states[i]].height);
						cursor++;
					} else ys[i] = (short) toUnsigned(script[cursor++]);
					//clear extra values
					counters[i] = 0;
					widths[i] = types[states[i]].width;
					heights[i] = types[states[i]].height;
					frameTimers[i] = 0;
					phases[i] = 0;
					tickCounts[i] = 0;
					extras[0] = 0;
					visible[i] = 1;
					break;
				}
			}
			//no free slot: skip this enemy's five bytes
			if (i == capacity) {
				cursor += 5;
				continue;
			}
			//did we skip this enemy spawn?
			if (!leaderAlive && // check of boss was killed / never before set
					(animKinds[i] == 5 || animKinds[i] == 6) && // and it waits for the leader
					xs[i] + types[states[i]].width > //and it overlaps the leader horizontally
					leaderX &&
					xs[i] < leaderX + types[6].width)
				//dont even spawn this enemy
				states[i] = 100;
			else {
				//find insert position
				for (pos = 0; pos < count; pos++) {
					// The new entry goes before the first entry of equal or higher priority, so it
					// is drawn under sprites of its own priority already listed.
					if (priorities[states[i]] <= priorities[states[kinds[pos]]])
						break;
				}
				//move old data out of the way
				for (int k = count; k > pos; k--)
					kinds[k] = kinds[k - 1];
				//store new datas
				kinds[pos] = (byte) i;
				count++;
			}
		}
		//perform wait to next wave read
		if ((waitTicks = toUnsigned(script[cursor])) != 0)
			cursor++;
		else waveActive = 0;
	}


	/**
	 * Takes a free slot and inserts it into the draw list by priority. Types 2 and 3 also request
	 * sound track 1. These sprites get no first-tick step from tick().
	 */
	public void spawn(byte kind, byte animType, byte hp, short x, short y, byte extra) {
		if (kind > 1 && kind < 4) GameCanvas.audio.requestTrack(1);
		int i1 = 0;
		//find the next available slot
		for (i1 = 0; i1 < capacity; i1++) {
			if (states[i1] != 100) continue;
			states[i1] = kind;
			extras[i1] = extra;
			moving[i1] = false;
			widths[i1] = types[states[i1]].width;
			heights[i1] = types[states[i1]].height;
			animKinds[i1] = animType;
			hitPoints[i1] = hp;
			xs[i1] = x;
			ys[i1] = y;
			//clear extra values
			counters[i1] = 0;
			frameTimers[i1] = 0;
			phases[i1] = 0;
			tickCounts[i1] = 0;
			extras[i1] = 0;
			visible[i1] = 1;
			break;
		}
		//no free slot: nothing is spawned
		if (i1 == capacity) return;
		//find insert position
		int i2;
		for (i2 = 0; i2 < count; i2++) {
			if (priorities[states[i1]] <= priorities[states[kinds[i2]]]) break;
		}
		//move old data out of the way
		for (int j2 = count; j2 > i2; j2--) kinds[j2] = kinds[j2 - 1];
		//store new datas
		kinds[i2] = (byte) i1;
		count++;

	}

	/**
	 * removeIndex is a draw-list position, not a slot, so callers walking the list must step back
	 * one. Once the list empties after the script has ended, the bonus round starts with a 70-tick
	 * blink.
	 */
	public void remove(int removeIndex) {
		byte tmp = kinds[removeIndex];
		//move data up
		for (int i = removeIndex; i < count - 1; i++) {
			kinds[i] = kinds[i + 1];
		}
		//decrement count
		count--;
		states[tmp] = 100;
		//have all of them been cleared?
		if (count == 0 && waveActive == 0) {
			GameCanvas.bonusRound = true;
			GameCanvas.blinkTimer = 70;
		}
	}

	/**
	 * Tests the point (x + offset, y) with strict bounds in draw-list order. The first sprite with
	 * trap mode 0 or 2 takes the shot and returns true; mode 1 sprites let it pass on to the next.
	 */
	public boolean hit(short x, short y, short damage, int offset) {
		short cacheX, cacheY, cacheW, cacheH;
		for (int l = 0; l < count; l++) {
			byte slot = kinds[l];
			if (y > ys[slot] && y < ys[slot] + heights[slot] && x + offset > xs[slot] && x + offset < xs[slot] + widths[slot])
				switch (trapModes[states[slot]]) {
					case 0:
						hitPoints[slot] -= damage;
						if (hitPoints[slot] <= 0) {
							GameCanvas.score += scores[states[slot]];
							cacheX = xs[slot];
							cacheY = ys[slot];
							cacheW = widths[slot];
							cacheH = heights[slot];
							byte deathKind = deathTypes[states[slot]];
							remove(l);
							l--;
							spawn((byte) deathKind, (byte) 0, (byte) 120, (short) (cacheX + (cacheW - types[deathKind].width) / 2),
									(short) (cacheY + (cacheH - types[deathKind].height) / 2), (byte) 0);
						}
						return true;

					case 2:
						hitPoints[slot] -= damage;
						if (hitPoints[slot] <= 0) {
							GameCanvas.score += scores[states[slot]];
							// The type is advanced first, so the death kind comes from the next
							// entry: type 6 becomes 7, whose death type is 3.
							states[slot]++;
							short sCache = xs[slot];
							short jCache = ys[slot];
							short widthCache = widths[slot];
							short heightCache = heights[slot];
							byte deathCache = deathTypes[states[slot]];
							// This also clears leaderAlive and destroys types 10 and 11 inside the
							// box.
							damageArea(sCache, jCache, widthCache, heightCache);
							spawn((byte) deathCache, (byte) 0, (byte) 120, (short) (spawnX), (short) (spawnY), (byte) 0);
							for (byte b1 = 0; b1 < 4; b1++) {
								int randomIdx1 = randomBelow(3) + 1;
								// nextInt() % 16 and % 10 can be negative, so offsets range over
								// -15..15 and -9..9 around the explosion.
								int randomLabel1 =
										random.nextInt() % 16;
								int randomKind =
										random.nextInt() % 10;

								spawn((byte)
														randomIdx1, (byte) 0, (byte) 120,
										(short) (spawnX +
												randomLabel1), (short) (spawnY + randomKind), (byte) 0);
							}

							// The slot stays in the list as type 7, which absorbs no shots.
							states[slot] = 7;
						}
						return true;
				}
		}
		return false;
	}


	/**
	 * Reads the next record when the countdown reaches zero, and stops once waveActive is 0.
	 */
	public void tick() {
		if (waveActive != 0 && --waitTicks == 0) {
			readWave();
		}
		for (int i = 0; i < count; i++) {
			byte j = kinds[i];
			if (moving[j]) this.ys[j]++;
		}
	}

	public void update() {
		if (spawnTimer != 0) {
			spawnY += GameCanvas.enemyShiftY;
			spawnX += GameCanvas.enemyShiftX;
			// Bursts at timer values 15, 10 and 5 add 2, 3 and 5 debris sprites of random type 1
			// to 3.
			if (spawnTimer == spawnDelay * 5) {
				for (int i2 = 0; i2 < lanes; i2++) {
					int kind = randomBelow(3) + 1;
					int dx = random.nextInt() % 16;
					int dy = random.nextInt() % 10;

					spawn((byte) kind, (byte) 0, (byte) 120, (short) (spawnX + dx), (short) (spawnY + dy), (byte) 0);
				}
			} else if (spawnTimer == 10) {
				for (int i1 = 0; i1 < spawnDelay; i1++) {
					int kind = randomBelow(3) + 1;
					int dx = random.nextInt() % 16;
					int dy = random.nextInt() % 10;

					spawn((byte) kind, (byte) 0, (byte) 120, (short) (spawnX + dx), (short) (spawnY + dy), (byte) 0);
				}
			} else if (spawnTimer == 5) {
				for (int i = 0; i < spawnDelay + 2; i++) {
					int kind = randomBelow(3) + 1;
					int dx = random.nextInt() % 16;
					int dy = random.nextInt() % 10;

					spawn((byte) kind, (byte) 0, (byte) 120, (short) (spawnX + dx), (short) (spawnY + dy), (byte) 0);
				}
			}
			spawnTimer--;
		}
		for (int i = 0; i < count; i++) {
			byte j = kinds[i];
			// A sprite placed this tick by readWave takes tick()'s one-pixel step instead of the
			// scroll.
			if (moving[j]) moving[j] = false;
			else this.ys[j] = (short) (this.ys[j] + GameCanvas.enemyShiftY);
			this.xs[j] = (short) (this.xs[j] + GameCanvas.enemyShiftX);
			// leaderX keeps its last value after type 6 is gone, for the checks in readWave() and
			// movement kind 5.
			if (states[j] == 6) leaderX = this.xs[j];
			switch (animKinds[j]) {
				// Falls by its type's speed; 176 is the bottom limit used throughout.
				case 3:
					if (this.counters[j] == 0) {
						this.frameTimers[j] = 2;
						this.counters[j] = 1;
					}
					this.ys[j] = (short) (this.ys[j] + speeds[states[j]]);
					if (this.ys[j] > 176) {
						remove(i--);
						continue;
					}
					break;
				case 8:
					if (this.counters[j] == 0) {
						this.frameTimers[j] = 0;
						this.counters[j] = 1;
					}
					this.xs[j] = (short) (this.xs[j] + speeds[states[j]]);
					// Probes 4 pixels past the right edge at mid-height, shifted by TileMap.scrollX
					// and TileMap.scrollY. A hit turns the sprite round into kind 9.
					if (!GameCanvas.collisionMap.isFreeSpace(this.xs[j] + types[states[j]].width + TileMap.scrollX + 4, this.ys[j] + types[states[j]].height / 2 + TileMap.scrollY - 176 + 26)) {
						this.animKinds[j] = 9;
						this.counters[j] = 0;
					}
					break;
				// Width and height swap only once, while counters is still 0.
				case 2:
					if (this.counters[j] == 0) {
						short tmp = widths[j];
						this.widths[j] = this.heights[j];
						this.heights[j] = tmp;
						this.frameTimers[j] = 3;
						this.counters[j] = 1;
					}
					this.xs[j] -= speeds[states[j]];
					if (this.xs[j] + this.widths[j] < 0) {
						remove(i--);
						continue;
					}
					break;
				case 9:
					if (this.counters[j] == 0) {
						this.frameTimers[j] = 2;
						this.counters[j] = 1;
					}
					this.xs[j] -= speeds[states[j]];
					if (!GameCanvas.collisionMap.isFreeSpace(this.xs[j] + TileMap.scrollX - 4, this.ys[j] + types[states[j]].height / 2 + TileMap.scrollY - 176 + 26)) {
						this.animKinds[j] = 8;
						this.counters[j] = 0;
					}
					break;
				case 1:
					if (this.counters[j] == 0) {
						short tmp = widths[j];
						this.widths[j] = this.heights[j];
						this.heights[j] = tmp;
						this.frameTimers[j] = 1;
						this.counters[j] = 1;
					}
					this.xs[j] += speeds[states[j]];
					if (this.xs[j] > 176) {
						remove(i--);
						continue;
					}
					break;
				// Steps down once every 10 ticks.
				case 7:
					counters[j]++;
					if (this.counters[j] == 10) {
						this.ys[j] = (short) (this.ys[j] + speeds[states[j]]);
						this.counters[j] = 0;
					}
					if (this.ys[j] > 176) {
						remove(i--);
						continue;
					}
					break;
				// Advances only while the leader lives, until centred under it: leaderX 40, leader
				// width 56 and own width 16 stop it at 60. After that, counters cycles 2..29 and
				// drops a falling type-0 sprite every 28 ticks.
				case 6:
					if (this.counters[j] == 0 && leaderAlive) {
						this.xs[j] = (short) (this.xs[j] + speeds[states[j]]);
						if (this.xs[j] >= this.leaderX + types[6].width / 2 - this.types[states[j]].width / 2) {
							this.counters[j] = 2;
							this.phases[j] = 1;
						}
					}
					if (this.counters[j] > 1) {
						this.counters[j]++;
						if (this.counters[j] == 30) {
							this.counters[j] = 2;
							this.spawn((byte) 0, (byte) 3, (byte) 1, (short) (this.xs[j] + types[states[j]].width / 2), (short) (this.ys[j] + types[states[j]].height), (byte) 0);
						}
					}
					if (this.xs[j] > 176) {
						remove(i--);
						continue;
					}
					break;
				// Moves only while the leader lives, or once it is right of leaderX.
				case 5:
					if (this.counters[j] == 0 && (leaderAlive || this.xs[j] > this.leaderX)) {
						this.xs[j] = (short) (this.xs[j] + speeds[states[j]]);
					}
					if (this.xs[j] > 176) {
						remove(i--);
						continue;
					}
					break;
				case 4:
					this.ys[j] = (short) (this.ys[j] - speeds[states[j]]);
					if (this.ys[j] + this.heights[j] < 0) {
						remove(i--);
						continue;
					}
					break;
			}
			// Every loops entry is false, so an animated type is removed after its last frame.
			if (hasFrames[states[j]]) {
				tickCounts[j]++;
				if (frameLengths[states[j]] == tickCounts[j]) {
					tickCounts[j] = 0;
					phases[j]++;
					if (phases[j] == types[states[j]].frameCount) {
						if (!loops[states[j]]) {
							remove(i--);
							continue;
						}
						phases[j] = 0;
					}
				}
			}
			//player collision
			if (!GameCanvas.flashing &&
					ys[j] + heights[j] > 153 &&
					ys[j] < 171 &&
					xs[j] + widths[j] > GameCanvas.playerX + 3 &&
					GameCanvas.playerX + 21 > xs[j]
					)

				switch (trapKinds[states[j]]) {
					// Contact needs overlap with rows 153..171 and columns playerX+3..playerX+21,
					// and is ignored while flashing. Kind 2 gives one unit of fuel per 4 ticks of
					// contact, up to 24. Kind 1 does nothing.
					case 2:
						this.counters[j]++;
						if (this.counters[j] == 4) {
							this.counters[j] = 0;
							if (GameCanvas.fuel < 24) {
								GameCanvas.audio.requestTrack(5);
								GameCanvas.fuel++;
							}
						}
						break;
					// Feeds both ammo types each tick; reaching ammoMax adds one unit, capped at 4
					// and 60.
					case 3:
						for (int i1 = 0; i1 < lanes; i1++) {
							if (GameCanvas.ammoCount[i1] < (i1 == 0 ? 4 : 60)) {
								GameCanvas.ammo[i1]++;
								if (GameCanvas.ammo[i1] >= GameCanvas.ammoMax[i1]) {
									GameCanvas.audio.requestTrack(5);
									GameCanvas.ammo[i1] = 0;
									GameCanvas.ammoCount[i1]++;
								}
							}
						}
						break;

					// The sprite becomes type 7 and skips the off-screen check this tick. A life
					// is lost only once per death, and never while cheatUnlocked is set.
					case 4:
						//explodes on contact
						GameCanvas.score += scores[states[j]];
						short hitX = xs[j];
						short hitY = ys[j];
						short hitW = widths[j];
						short hitH = heights[j];
						byte deathKind = deathTypes[states[j]];
						damageArea(hitX, hitY, hitW, hitH);
						if (!GameCanvas.dying) {
							GameCanvas.dying = true;
							if (!GameCanvas.cheatUnlocked) GameCanvas.lives--;
						}
						spawn((byte) deathKind, (byte) 0, (byte) 120, (short) (hitX + (hitW - types[deathKind].width) / 2), (short) (hitY + (hitH - types[deathKind].height) / 2), (byte) 0);
						spawn((byte) 3, (byte) 0, (byte) 120, (short) (GameCanvas.playerX + (24 - types[3].width) / 2), (short) (150 + (24 - types[3].height) / 2), (byte) 0);
						states[j] = 7;
						continue;

					case 0:
						//player is hit

						GameCanvas.score += scores[states[j]];
						hitX = xs[j];
						hitY = ys[j];
						hitW = widths[j];
						hitH = heights[j];
						byte crashDeathKind = deathTypes[states[j]];
						remove(i--);
						if (!GameCanvas.dying) {
							GameCanvas.dying = true;
							if (!GameCanvas.cheatUnlocked) GameCanvas.lives--;
						}
						spawn((byte) crashDeathKind, (byte) 0, (byte) 120, (short) (hitX + (hitW - types[crashDeathKind].width) / 2), (short) (hitY + (hitH - types[crashDeathKind].height) / 2), (byte) 0);
						spawn((byte) 3, (byte) 0, (byte) 120, (short) (GameCanvas.playerX + (24 - types[3].width) / 2), (short) (150 + (24 - types[3].height) / 2), (byte) 0);
						continue;
				}
			if (ys[j] > 176) {
				remove(i--);
			}
		}

	}

	/**
	 * Sprites are shared per type, so position, frame, visibility and anchor are set again before
	 * each paint. Later list entries draw on top. Types 8 and 9 add frameTimers as a frame offset.
	 */
	public void render(Graphics graphics) {
		int label;
		for (int idx = 0; idx < count; idx++) {
			label = kinds[idx];
			types[states[label]].setPosition(xs[label], ys[label]);
			if (states[label] > 7 && states[label] < 10) {
				types[states[label]].setFrame(phases[label] + frameTimers[label]);
			} else if (states[label] > 12 && frameTimers[label] != 0)
				types[states[label]].setFrame(phases[label] + 1);
			else types[states[label]].setFrame(phases[label]);
			types[states[label]].visible = visible[label];
			types[states[label]].anchor = frameTimers[label];
			types[states[label]].paint(graphics);
		}
	}

	/**
	 * Reads waveStarts[stage - 1] bytes, so stage must be 1..3.
	 */
	public void loadScript(String fileName) {
		try {

			InputStream is = getClass().getResourceAsStream(fileName);
			script = new byte[waveStarts[GameCanvas.stage - 1]];
			is.read(script);
			is.close();
		} catch (Exception ex) {
		}

		waitTicks = 0;
		for (int i = 0; i < capacity; i++) states[i] = 100;
		cursor = 0;
		// Records due within the first 64 ticks are skipped without spawning; skipping six bytes
		// per record fits records holding one enemy. For example, a first wait of 80 gives 16,
		// then 32 after the +16 below.
		waitTicks = toUnsigned(script[cursor++]);
		waitTicks -= 64;
		while (waitTicks <= 0) {
			cursor += 6;
			waitTicks += toUnsigned(script[cursor++]);
		}
		count = 0;
		waveActive = 1;
		waitTicks += 16;
		leaderAlive = false;
	}
}
