import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Engine
{
	static Actor sharedActor;
	static byte[] levelData2;
	static byte[] levelData3;
	static boolean attackReady;
	static boolean coopMode;
	static boolean movingBack;
	static short[] shortValues;
	static int[] timing;
	static int[] boardSizes;
	static int state;
	static int offsetX;
	static int cursor;
	static int level;
	static int speed;
	static int timeLeft2;
	static int availableMask;
	static int maxTicks;
	static int scrollX;
	static int scrollCounter;
	static int maxTime;
	static int startTime;
	static int spawnDelay;
	static int spawnCount;
	static int anchorIndex;
	static int columnCount;
	static int frames;
	static int hitRadius;
	static int hitRadiusSq;
	static int pocketX2;
	static int pocketY2;
	static int pocketX3;
	static int pocketY3;
	static int leftAnchorX;
	static int leftAnchorY;
	static int rightAnchorX;
	static int rightAnchorY;
	static int mapWidth;
	static int mapHeight;
	static int moveTimer;
	static int moveVelocity;
	static int alertCooldown;
	static SpriteSheet backLayer;
	static SpriteSheet backSprite;
	static SpriteSheet answerSheet;
	static byte[][] byteGrid;
	public static boolean keyPressed = false;
	static boolean bonusActive;
	long deadlineMillis;
	static Image backgroundImage;
	private static final int[] speedTable =
	{ 40, 60, 80, 100, 120 };
	private static int frameCounter = 0;
	private static int hudTick;
	private static Object[] cache = new Object[64];
	private static int[] cacheKeys = new int[64];
	private static int cursorBlink;
	private static final int[] animFrames =
	{ 3, 3, 3, 3 };
	private static final int[] rotationStepMid =
	{ 5, 5, 5, 5 };
	private static final int[] shortSteps =
	{ 2, 2, 2, 2 };
	private static final int[] burstFrames =
	{ 4, 4, 4, 4 };
	private static final int[] frameDelays =
	{ 6, 6, 6, 6 };
	private static final int[] pulseStep =
	{ 9, 9, 9, 9 };
	private static final int[] burstStep =
	{ 14, 14, 14, 14 };
	static SpriteSheet textRenderer;
	public static int[] keyStates;
	public static boolean paused;
	public static int[][] touchZones;
	public static final int[][] assetsLoaded;
	public static final int[] auxTable;
	private static final int[] ringTable;
	private static final int[][] gridTable;
	private static final int blockWidth;
	private static final int blockHeight;
	private static final int blockSpacing;
	private static final int damping;
	private static final int deadZone;
	private static final int[] targetIds;
	private static final int[] shotIds;
	private static final int thrustStep;
	private static int lapCounter;
	private static SpriteSheet hudLayer;
	static SpriteSheet cardLayer;
	private static SpriteSheet backdropSprite;
	private static byte[][] hudFrames;
	static final byte[][] tableDefault;
	static final byte[][] tableAlt;
	static SpriteSheet subHeaderSprite;
	static Actor progressBar;
	static int hitZoneIndex;
	static boolean inputUp;
	static boolean inputDown;
	static boolean inputFire;
	static boolean inputMenu;
	static Actor confirmButton;
	private static SpriteSheet routeLayer;
	private static int fadeA;
	private static int cacheCount;
	static int[] posX;
	static int[] posY;
	static int[] velX;
	static Actor[] carLayers;
	static byte livesLeft;
	static byte bonusTag;
	static byte difficulty3;
	static byte[] flagBytes;
	static byte levelIndex;
	private static int delayTicks;

	private static void initLevel2()
	{
		answerSheet = (SpriteSheet) loadResource("/11", 2);
		backLayer = (SpriteSheet) loadResource("/17", 1);
		byte[] tiles = (byte[]) loadResource("/17", 6);
		backLayer.setPalette(0, tiles);
		backSprite = (SpriteSheet) loadResource("/13", 4);
		levelData2 = (byte[]) loadResource("/17", 3);
		levelData3 = (byte[]) loadResource("/17", 4);
		byte[] data = (byte[]) loadResource("/17", 2);
		boardSizes = (int[]) loadResource("/17", 5);
		Actor.initView(240, 320, 24, 24);
		Actor.loadMap(0, data, levelData2, levelData3, backSprite, true, 16, 0, 0);
		int[] region = new int[4];
		backLayer.getRect(11, 0, region, 0);
		// The hit radius is derived from half the width and half the height of frame 11. It is
		// squared once here so the hit test in updateTargets can compare squared distances without
		// a square root.
		hitRadius = Engine.radiusOf(region[2] >> 1, region[3] >> 1);
		hitRadiusSq = hitRadius * hitRadius;

		int[] rcFrom = backLayer.getFrameRect(0);
		leftAnchorX = rcFrom[0];
		leftAnchorY = rcFrom[1];
		rightAnchorX = rcFrom[2];
		rightAnchorY = rcFrom[3];
		int[] rcTo = backLayer.getFrameRect(2);
		pocketX2 = rcTo[0];
		pocketY2 = rcTo[1];
		int[] rcFrom2 = backLayer.getFrameRect(3);
		pocketX3 = rcFrom2[0];
		pocketY3 = rcFrom2[1];
		// The map header stores its size in tiles as shorts at offsets 0 and 2, and each tile is
		// 24 pixels. For example, 20 tiles gives a width of 480.
		mapWidth = Engine.readShort(data, 0) * 24;
		mapHeight = Engine.readShort(data, 2) * 24;
		prepareScene();
		drawSlots(15, ringTable);
		attachGridLayer(15, gridTable);
		state = 0;
		timing = new int[6];
		// Each level record is 10 entries in boardSizes. Entry 0 is the intro id, entries 1 to 3
		// are movement bounds, and entries 4 to 9 are per-target timings. The number of targets is
		// the count of leading non-zero timings, so state can range from 0 to 6.
		for (int i = 0; i < 6; i++)
		{
			timing[i] = boardSizes[levelIndex * 10 + 4 + i];
			if (timing[i] == 0)
				break;
			state++;
		}
		offsetX = 0;
		setMode3(1 + state * 2);
		scrollX = columnCount = Engine.toFixed(429);
		scrollCounter = frames = Engine.toFixed(395);
		// Sprite slot 99 belongs to the player. Each target then takes two consecutive slots from
		// 100 on, one for the target and one for its shot.
		int cnt = 99;
		placeSprite(0, 15, 99, scrollX, scrollCounter);
		cnt++;
		if (Engine.random == null)
			Engine.random = new Random();

		for (int i = 0; i < state; i++)
		{
			int x = Engine.toFixed(Engine.randomBetween(304, 554));
			int y = Engine.toFixed(100);
			placeSprite(targetIds[i], 15, cnt++, x, y);
			placeSprite(shotIds[i], 15, cnt++, 0, 0);
		}

		bindLayer(15, backLayer, 0);
		setPosition(0, 0);
		for (int i = 0; i < state; i++)
		{
			setPosition(targetIds[i], 4);
			setPosition(shotIds[i], 7);
			recoilStep(i);
		}
		startTime = Engine.angleToDegrees(Engine.arcTan(375, 240));
		coopMode = false;
		maxTime = 0;
		spawnDelay = 0;
		spawnCount = Engine.toFixed(1);
		anchorIndex = 0;
		showIntro(boardSizes[levelIndex * 10], true);
		if (needsReload())
		{
			setCardState(backLayer, 0);
		}
	}

	private static void releaseLevel()
	{
		Actor.resetView(0);
		if (backSprite != null)
			backSprite.release();
		backSprite = null;
		if (backLayer != null)
			backLayer.release();
		backLayer = null;
		timing = null;
		clearObjects();
		releaseScene();
		// All level sheets and map references are cleared before the collection is requested, so
		// their memory can be reclaimed before the next level loads.
		System.gc();
	}

	private static void updateState7()
	{
		switch (lapCounter)
		{
		case 0:
			showIntro(boardSizes[levelIndex * 10], true);
			if (confirmButton.isActive())
			{
				setStage(2);
				beginPlay();
				return;
			}
			break;
		case 1:
		case 3:
			updatePhysics();
			cursor -= Engine.frameDelta;
			boolean first;
			if (cursor < 0 && canAdvance(first = lapCounter == 1))
			{
				setConfirmed(first);
				lapCounter = -1;
			}
			return;
		case 2:
			updatePhysics();
			return;
		}
	}

	private static void updatePhysics()
	{
		level -= Engine.frameDelta;
		speed -= Engine.frameDelta;
		availableMask -= Engine.frameDelta;
		timeLeft2 -= Engine.frameDelta;
		maxTicks -= Engine.frameDelta;
		int offset;
		if (lapCounter == 2)
		{
			hitZoneIndex = -1;
			if (keyPressed)
			{
				for (int i = 0; i < touchZones.length; i++)
				{
					if (isPointerInRectArray(touchZones[i]))
					{
						hitZoneIndex = i;
						break;
					}
				}
			}
			if (!keyPressed || hitZoneIndex == -1)
			{
				hitZoneIndex = -1;
				inputUp = false;
				inputDown = false;
				inputFire = false;
				inputMenu = false;
			}
			switch (hitZoneIndex)
			{
			case 0:
				inputUp = true;
				break;
			case 1:
				inputDown = true;
				break;
			case 2:
				inputFire = true;
				break;
			}
			if (inputUp || Engine.isKeyDown(3))
			{
				spawnDelay++;
				// The aim angle is clamped to plus or minus startTime degrees. startTime is the
				// arctangent of 375 over 240 taken at level start, so the aim can never turn past
				// that line.
				if (spawnDelay > startTime)
				{
					spawnDelay = startTime;
				}
				offset = Engine.degreesToAngle(spawnDelay);
				spawnCount = Engine.cosFixed(offset);
				anchorIndex = Engine.sinFixed(offset);
				level = 120;
			}
			if (inputDown || Engine.isKeyDown(4))
			{
				spawnDelay--;
				if (spawnDelay < -startTime)
				{
					spawnDelay = -startTime;
				}
				offset = Engine.degreesToAngle(spawnDelay);
				spawnCount = Engine.cosFixed(offset);
				anchorIndex = Engine.sinFixed(offset);
				speed = 120;
			}
			boolean previousCoop = coopMode;
			// Thrust is only allowed while the swing has no downward speed (maxTime <= 0) and the
			// depth is past rest. Releasing it starts a 2000 ms countdown in maxTicks.
			coopMode = maxTime <= 0 && scrollCounter > Engine.toFixed(375) ? inputFire | Engine.isKeyDown(2) : false;
			if (coopMode != previousCoop && !coopMode)
			{
				maxTicks = 2000;
			}
			if (Engine.fromFixed(frames) < 300 && alertCooldown == 0)
			{
				playTone(1, 18, 1);
				alertCooldown = 3000;
			}
			if (alertCooldown > 0)
			{
				alertCooldown -= Engine.frameDelta;
			} else
			{
				alertCooldown = 0;
			}
			if (!inputFire && movingBack)
			{
				playTone(1, 17, 1);
			}
			// Only the fire zone or key 2 re-arms this, so the release tone plays once, on the
			// frame fire is let go after being held.
			movingBack = inputFire;
		}
		if (coopMode)
		{
			if (inputFire || Engine.isKeyDown(2))
			{
				scrollCounter += Engine.toFixed(thrustStep);
				// The thrust limit widens as the aim tilts: the vertical reach beyond 96000 is
				// divided by the cosine of the angle in degrees, so a steeper angle allows a
				// larger scrollCounter. At 0 degrees dx equals Track.maxDepth - 96000, and the cap
				// is maxDepth itself.
				int dx = (int) ((Track.maxDepth - 96000) / Math.cos(spawnDelay * Math.PI / 180.0));
				if (scrollCounter > 96000 + dx)
				{
					scrollCounter = 96000 + dx;
				}
				availableMask = 120;
			}
			maxTicks = 0;
		} else
		{
			// Damped spring toward the rest depth 375. The pull grows with the distance from rest,
			// a constant blockWidth term is added each frame, then maxTime is scaled by damping,
			// so the swing dies out unless thrust is applied.
			int delta = Engine.mulFixed(scrollCounter - Engine.toFixed(375), blockSpacing);
			int acc = Engine.mulFixed(delta, blockHeight);
			maxTime += Engine.mulFixed(acc, Engine.frameDelta);
			maxTime += Engine.mulFixed(blockWidth, Engine.frameDelta);
			scrollCounter += Engine.mulFixed(maxTime, Engine.frameDelta);
			maxTime = Engine.mulFixed(maxTime, damping);
		}
		// Positions are kept in fixed point relative to the pivot (429, 375). spawnCount and
		// anchorIndex hold the cosine and sine of the aim angle, so this is a 2D rotation about
		// that pivot. With the angle at 0 the result equals the unrotated position.
		int relX = scrollX - Engine.toFixed(429);
		int relY = scrollCounter - Engine.toFixed(375);
		// rotate the offset from the pivot by the current angle
		columnCount = Engine.sum(Engine.mulFixed(relX, spawnCount), Engine.mulFixed(relY, -anchorIndex));
		frames = Engine.sum(Engine.mulFixed(relX, anchorIndex), Engine.mulFixed(relY, spawnCount));
		columnCount += Engine.toFixed(429);
		frames += Engine.toFixed(375);
		posX[0] = columnCount;
		posY[0] = frames;
		updateTargets();
		for (int i = 0; i < state; i++)
		{
			updateUnit2(i);
		}
		updateActors();
		if (lapCounter == 2 && remainingTime() <= 0)
		{
			setStage(3);
		}
	}

	private static void updateTargets()
	{
		int newMode = -1;
		int mode0 = actorState(0);
		for (int i = 0; i < state; i++)
		{
			int mode = actorState(targetIds[i]);
			boolean activeMode = (mode == 4 || mode == 5);
			// A target can only be hit while the player is in mode 3 and attackReady is set. The
			// flag is cleared on the first hit and set again only when the player leaves mode 3,
			// so one attack scores at most once.
			if (mode0 == 3 && activeMode && attackReady)
			{
				Actor obj = carLayers[0];
				int dir = obj.frame;
				int fromId = obj.animation;
				int zone = backLayer.getFrameType(fromId, dir);
				int mx = -1;
				int my = -1;
				if (zone == 2)
				{
					mx = pocketX2;
					my = pocketY2;
				} else if (zone == 3)
				{
					mx = pocketX3;
					my = pocketY3;
				}
				if (mx != -1)
				{
					int px = Engine.fromFixed(posX[0]) + mx;
					int py = Engine.fromFixed(posY[0]) + my;
					px -= Engine.fromFixed(posX[targetIds[i]]);
					py -= Engine.fromFixed(posY[targetIds[i]]);
					int dist2 = px * px + py * py;
					if (dist2 < hitRadiusSq)
					{
						attackReady = false;
						int newMode2;
						// On level index 2 a target in mode 4 needs two hits: the first moves it
						// to mode 5 and the second marks it done. Once every target is done
						// (offsetX reaches state), the stage advances.
						if (levelIndex == 2 && mode == 4)
						{
							newMode2 = 5;
							setPosition(shotIds[i], 8);
						} else
						{
							newMode2 = 6;
							playTone(1, 11, 1);
							offsetX++;
							if (offsetX == state)
							{
								setStage(1);
							}
						}
						setPosition(targetIds[i], newMode2);
					}
				}
			}
		}
		if (keyPressed)
		{
			for (int i = 0; i < touchZones.length; i++)
			{
				if (isPointerInRectArray(touchZones[i]) && i == 3)
				{
					inputMenu = true;
					break;
				}
			}
		}
		if (inputMenu || Engine.isKeyDown(1))
		{
			timeLeft2 = 120;
			newMode = 3;
			if (Util.randomRange(0, 100) < 50)
				playTone(1, 9, 1);
		} else if (mode0 != 3)
		{
			attackReady = true;
			if (!coopMode)
			{
				// deadZone keeps small swing speeds from flickering the pose between frames 1 and
				// 2.
				if (maxTime > deadZone)
					newMode = 2;
				else if (maxTime < -deadZone)
					newMode = 1;
				else
					newMode = 0;
			} else
				newMode = 0;
		}
		if (newMode != -1 && newMode != mode0)
		{
			setPosition(0, newMode);
		}
	}

	private static void updateUnit2(int index)
	{
		int mode = actorState(targetIds[index]);
		if (mode == 6)
			return;
		int newX = posX[targetIds[index]];
		velX[targetIds[index]] = moveVelocity;
		// Each target moves by a velocity scaled by 100 over its own timing entry, so a larger
		// timing value gives a slower target. timing[index] is never zero here, because initLevel2
		// stops counting targets at the first zero entry.
		newX += velX[targetIds[index]] * 100 / timing[index];

		int maxX = Engine.toFixed(554);
		if (newX > maxX)
		{
			newX = maxX;
		} else
		{
			int minX = Engine.toFixed(304);
			if (newX < minX)
			{
				newX = minX;
			}
		}

		// moveTimer and moveVelocity are shared by every target, so the first target whose call
		// finds the timer at zero picks the next velocity for all of them. The sign is chosen to
		// push back toward the centre column 429.
		if (moveTimer == 0)
		{
			moveVelocity = Util.randomRange(0, 256 * boardSizes[levelIndex * 10 + 1]);
			if (newX > Engine.toFixed(429))
				moveVelocity = -moveVelocity;
			moveTimer = Util.randomRange(boardSizes[levelIndex * 10 + 2], boardSizes[levelIndex * 10 + 3]);
		} else
		{
			moveTimer--;
		}

		posX[targetIds[index]] = newX;
		recoilStep(index);
	}

	/**
	 * Pushes this target to exactly one minimum gap (twice hitRadius) away from any live neighbour
	 * that is closer than that, on the side it already sits. Neighbours are handled one at a time,
	 * so a push can move it into another neighbour that was already checked.
	 */
	private static void recoilStep(int index)
	{
		int minGap = Engine.toFixed(hitRadius * 2);
		for (int i = 0; i < state; i++)
		{
			if (index == i)
				continue;
			if (actorState(targetIds[i]) == 6)
				continue;
			int idx = posX[targetIds[index]];
			int target = posX[targetIds[i]];
			int dist = idx - target;
			if (Engine.abs(dist) < minGap)
				posX[targetIds[index]] = idx < target ? (target - minGap) : (target + minGap);
		}
	}

	private static void renderScene()
	{
		int camX = Engine.fromFixed(columnCount);
		int camY = Engine.fromFixed(frames);
		Actor.setViewOrigin(0, camX - 120, camY - 160);
		int dx = -Actor.getViewX(0);
		int dy = -Actor.getViewY(0);
		Actor.paintLayer(Engine.graphics, 0);
		// The line end sits mapHeight pixels from the pivot along the rotated axis. The extra << 8
		// matches the fixed-point scale used by mulFixed and toFixed.
		int shotX = Engine.mulFixed(mapHeight << 8, -anchorIndex);
		int shotY = Engine.mulFixed(mapHeight << 8, spawnCount);
		shotX += Engine.toFixed(429);
		shotY += Engine.toFixed(375);
		Engine.setColor(0);
		drawSprites(189 + dx, 375 + dy, camX + leftAnchorX + dx, camY + leftAnchorY + dy, 2);
		drawSprites(669 + dx, 375 + dy, camX + rightAnchorX + dx, camY + rightAnchorY + dy, 2);
		Engine.setColor(0x775D2F);
		drawCell(camX + dx, camY + dy, (shotX >> 8) + dx, (shotY >> 8) + dy, 2);
		drawBall(0, -dx, -dy);
		for (int i = 0; i < state; i++)
		{
			drawBall(targetIds[i], -dx, -dy);
		}
		for (int x = -265; x < mapWidth + 265; x += 256)
		{
			backLayer.drawFrame(Engine.graphics, 34, x + dx, 50 + dy, 0);
		}
		for (int i = 0; i < state; i++)
		{
			if (actorState(targetIds[i]) != 255)
			{
				int idx = shotIds[i];
				posX[idx] = posX[targetIds[i]];
				posY[idx] = Engine.toFixed(50);
				moveSprites(idx, -dx, 0, 5);
			}
		}
		if (confirmButton.isActive())
		{
			renderControls();
		}
	}

	private static void renderControls()
	{
		if (lapCounter != 2)
			return;
		int cx = carLayers[0].screenX;
		int cy = carLayers[0].screenY;
		int size = (backLayer.getFrameWidth(0) + backLayer.getFrameHeight(0)) / 2;
		answerSheet.drawFrame(Engine.graphics, level > 0 ? 4 : 1, cx - size, cy, 0);
		answerSheet.drawFrame(Engine.graphics, 16, cx - size, cy, 0);
		answerSheet.drawFrame(Engine.graphics, speed > 0 ? 4 : 1, cx + size, cy, 0);
		answerSheet.drawFrame(Engine.graphics, 18, cx + size, cy, 0);
		answerSheet.drawFrame(Engine.graphics, availableMask > 0 ? 4 : 1, cx, cy + size, 0);
		answerSheet.drawFrame(Engine.graphics, 20, cx, cy + size, 0);
		answerSheet.drawFrame(Engine.graphics, timeLeft2 > 0 ? 4 : 1, cx, cy - size, 0);
		answerSheet.drawFrame(Engine.graphics, 17, cx, cy - size, 0);
		int[][] touchRects =
		{
		{ cx - size - 12, cy - 12, 23, 23 },
		{ cx + size - 12, cy - 12, 23, 23 },
		{ cx - 12, cy + size - 12, 23, 23 },
		{ cx - 12, cy - size - 12, 23, 23 } };
		// The touch rectangles follow the player on screen, so they are rebuilt every paint. Their
		// order of up, down, fire and menu must match the hitZoneIndex cases and the i == 3 test.
		for (int i = 0; i < touchZones.length; i++)
			for (int j = 0; j < touchZones[i].length; j++)
				touchZones[i][j] = touchRects[i][j];
	}

	private static void paintSlotsStep(int mode)
	{
		switch (mode)
		{
		case 0:
			resetRound();
			break;
		case 1:
			if (!isReady())
			{
				initLevel2();
				setStage(0);
				resetScore();
			}
			break;
		case 2:
			break;
		case 3:
			updateState7();
			break;
		case 4:
			break;
		case 5:
			renderScene();
			break;
		case 6:
			releaseLevel();
			break;
		case 7:
			resetRound();
			break;
		}
	}

	private static boolean isAltRoute(int flag)
	{
		int mask = 16;
		return (flag & mask) != 0;
	}

	private static int routeIndex(int flag)
	{
		int mask = 15;
		// The route number is stored 1-based in the low nibble, so a nibble of 0 gives -1.
		return (flag & mask) - 1;
	}

	private static int routeValue(int flag, int pos)
	{
		byte[][] tbl;
		if ((flag & 16) != 0)
			tbl = tableAlt;
		else
			tbl = tableDefault;
		// Bit 4 selects the table, and the low 4 bits select the row and are used directly.
		// Columns are read in reverse order (2 - pos), and each cell keeps its low nibble minus 1,
		// so a cell of 0 yields -1.
		return (tbl[(flag & 15)][2 - pos] & 15) - 1;
	}

	private static void fillScreen(int color)
	{
		Engine.graphics.setColor(color);
		Engine.graphics.fillRect(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
	}

	private static void renderTitle()
	{
		paintTitle(Engine.graphics);
	}

	private static void paintTitle(Graphics g)
	{
		if (backgroundImage == null && (Engine.screenState == 8 || Engine.screenState == 10))
		{
			Engine.openPack("/24");
			byte[] data;
			backgroundImage = Image.createImage(data = Engine.readEntry(0), 0, data.length);
			Engine.closePack();
		}
		if (cardLayer == null)
		{
			Engine.openPack("/22");
			cardLayer = Util.loadSheet(1, true);
			Engine.closePack();
		}
		if (Engine.screenState == 10 || Engine.screenState == 9)
		{
			g.drawImage(backgroundImage, 0, 0, 0);
		} else
		{
			g.setColor(0);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
		}
		int dy = 108;
		if (Engine.screenState == 9)
			dy = 160;
		cardLayer.drawFrame(g, 0, 120, dy, 0);
		if (Engine.screenState == 9)
		{
			drawText(0, Engine.getText(40), 120, 310, 3);
		}
	}

	private static void setHudFrame(int index)
	{
		hudLayer.paletteIndex = index;
	}

	private static void loadHudSprites()
	{
		if (hudLayer != null)
			return;
		Engine.openPack("/22");
		hudLayer = Util.loadSheet(3, true);
		hudFrames = new byte[4][];
		hudFrames[0] = (byte[]) Engine.readEntry(4);
		hudFrames[1] = (byte[]) Engine.readEntry(5);
		hudFrames[2] = (byte[]) Engine.readEntry(6);
		hudFrames[3] = (byte[]) Engine.readEntry(7);
		hudLayer.setPalette(0, hudFrames[0]);
		hudLayer.setPalette(1, hudFrames[1]);
		hudLayer.setPalette(2, hudFrames[2]);
		hudLayer.setPalette(3, hudFrames[3]);
		Engine.closePack();
	}

	static SpriteSheet getHudSprite()
	{
		loadHudSprites();
		return hudLayer;
	}

	private static void drawCountdown()
	{
		Graphics g = Engine.graphics;
		loadHudSprites();
		hudLayer.setMode(2);
		hudLayer.drawFrame(g, 0, 114, 0, 0);
		// Rounds up to whole seconds, so 1 to 1000 ms both show as 1. The number is drawn only
		// from 20 seconds down.
		int t = ((int) remainingTime() + 999) / 1000;
		if (t <= 20)
		{
			String txt = "" + t;
			drawText(2, txt, 208, 33, 3);
		}
	}

	private static void drawHeaderText(String text)
	{
		drawText(0, text, Engine.getScreenWidth() / 2, 10, 3);
	}

	private static void drawHudCursor()
	{
		Graphics g = Engine.graphics;
		loadHudSprites();
		hudLayer.setMode(2);
		hudLayer.drawFrame(g, 1, Engine.getScreenWidth() >> 1, Engine.getScreenHeight(), 0);
	}

	private static int computeHudFrame()
	{
		switch (getMode())
		{
		case 5:
		case 6:
		case 7:
			return 1;
		case 2:
		case 14:
		case 15:
			return 0;
		case 3:
		case 8:
			return 2;
		case 4:
		case 9:
			return 3;
		case 16:
			byte flag;
			boolean hard = (bonusPending() && !isAltRoute(flag = flagBytes[0]) && routeIndex(flag) != 0);
			return hard ? 1 : 0;
		default:
			return 0;
		}
	}

	private static void drawStatusPanel()
	{
		loadHudSprites();
		int frame = computeHudFrame();
		setHudFrame(frame);
		Graphics g = Engine.graphics;
		hudLayer.drawFrame(g, 10, 0, 0, 0);
		int[] r = hudLayer.getFrameRect(10);

		drawText(0, "" + bonusTag, r[0], r[1], 3);
		drawText(0, "" + difficulty3, r[2], r[3], 3);
		// The HUD frames for lives start at 12, one frame per life. This assumes livesLeft is at
		// least 1.
		hudLayer.drawFrame(g, 12 + livesLeft - 1, 0, 0, 0);
	}

	private static void drawMultiplier(int cardState, int zoneId)
	{
		loadHudSprites();
		int frame = computeHudFrame();
		setHudFrame(frame);
		Graphics g = Engine.graphics;
		int cw = hudLayer.getFrameWidth(11);
		hudLayer.drawFrame(g, 11, cardState, zoneId, 0);
		drawText(0, "x" + livesLeft, cardState + cw * 3 / 4, zoneId, 6);

	}

	private static void drawScanlines()
	{
		for (int y = 0; y < Engine.getScreenHeight(); y++)
		{
			if (y % 2 == 0)
			{
				Engine.setColor(0x00);
				Engine.drawLine(0, y, Engine.getScreenWidth(), y);
			}
		}
	}

	private static void drawTimerRing(int total)
	{
		if (total > 10)
		{
			if (getMode() >= 0 && getMode() < 9)
				Engine.setColor(0x80FF);
			else if (getMode() >= 12 && getMode() < 15)
				Engine.setColor(0x33CC00);
			else
				Engine.setColor(0xFFFF);
		} else if (total <= 20)
			Engine.setColor(0xFF0000);
		int leftSec = (int) ((roundDuration() + 999L) / 1000L);
		if (leftSec > 0)
			Engine.fillArc(178, 5, 60, 60, 92, total * 360 / leftSec);
	}

	private static void showMessage(int a, int b, int c, String text, short[] runes)
	{
		drawDialog(a, b, text, true);
	}

	private static void drawDialog(int index, int total, String text, boolean title)
	{
		Engine.setColor(0);
		Engine.fillRect(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
		if (backdropSprite == null)
			backdropSprite = Util.loadPackSheet("/23", 0, false);
		backdropSprite.drawFrame(Engine.graphics, 4, (Engine.getScreenWidth() >> 1) + 0, (Engine.getScreenHeight() >> 1) - 10, 0);
		backdropSprite.drawFrame(Engine.graphics, 2, Engine.getScreenWidth() >> 1, 0, 0);
		int midX = Engine.getScreenWidth() / 2;
		if (subHeaderSprite == null)
			subHeaderSprite = Util.loadPackSheet("/23", 1, false);
		if (index < 2)
		{
			// A new bar is created only at the start of a run, when index is below 2. Later calls
			// reuse it, so calling this first with a larger index would use a bar that was never
			// created.
			progressBar = new Actor();
			progressBar.setSheet(subHeaderSprite);
			progressBar.setAnimation(0, -1);
			progressBar.moveTo(0, 280);
		}
		backdropSprite.drawFrame(Engine.graphics, 2, Engine.getScreenWidth() >> 1, 0, 0);
		int w = subHeaderSprite.getFrameCount(0);
		if (total > 1 && index < total)
		{
			// The bar width is the progress as a whole percentage of the frame count w. For
			// example, index 3 of total 8 with w of 120 gives 37 * 120 / 100 = 44.
			int dw = index * 100 / total * w / 100;
			if (dw > 0 && dw < w)
				progressBar.setClipWidth(dw);
			progressBar.paint();
		} else if (index >= total)
		{
			progressBar.setClipWidth(w - 1);
			progressBar.paint();
		}
		if (index <= total)
			drawText(0, Engine.getText(26), 120, 288, 3);
		if (index >= total && Engine.tickCount % 10 < 6)
		{
			drawText(0, Engine.getText(87), midX - 25, 240, 3);
		}
		if (title)
		{
			drawText(0, Util.formatText(Engine.getText(titleTextId(getMode())), 0, 2), Engine.getScreenWidth() >> 1, 20, 3);
		}
		text = Util.formatText(text, 0, 2);

		drawWrappedText(text, textRenderer, 0, null, 0, -1, midX, 51, 240, 320, 0x11);
	}
}
