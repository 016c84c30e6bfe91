import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

	static Sprite markerSprite;
	static Sprite effectSprite;
	static byte[] resourceBuffer;
	static int[] cardStates;
	static int[] boardSizes;
	static int[] cellSlots;
	static int offsetX;
	static int cursor;
	static int level;
	static int speed;
	static int cooldownFire;
	static int cooldownThrust;
	static int aiDecr;
	static int animOffset;
	static int animStep2;
	static int viewX;
	static int viewY;
	static int spawnDelay;
	static int spawnCount;
	static int anchorIndex;
	static int viewTop;
	static int viewBottom;
	static int baseStep;
	static int brakeSpeed;
	static int boostTimer;
	static int bannerIndex;
	static int streakCount;
	static int collected;
	static int bonusScore;
	static int playerIndex;
	static int frameCounter2;
	static int cellSize;
	static int boardWidth;
	static int blinkCount;
	static int comboCount;
	static int spareIndex;
	static int auxIndex;
	static SpriteSheet backLayer;
	static SpriteSheet backSprite;
	static SpriteSheet answerSheet;
	static SpriteSheet frameSprite2;
	static SpriteSheet bannerSprite;
	static byte animFrame;
	static byte bonusCount3;
	static byte modeFlag;
	static byte[][] board2;
	static byte[][] roadTileMasks;
	public static boolean keyPressed = false;
	static Sprite overlaySprite;
	static Image backgroundImage;
	private static int frameCounter = 0;
	private static int tickCount;
	private static int tickLimit;
	private static final int[] largeSizes = {11, 11, 11, 11};
	private static final int[] smallSizes = {7, 7, 7, 7};
	static SpriteSheet defaultSheet;
	public static int[][] hitRects;
	public static int[][] trafficBoxes;
	public static int[] keyStates_ingame;
	public static boolean paused;
	public static final int[][] assetsLoaded;
	private static final int[] signLayout;
	private static final int[][] gridTable2;
	static boolean isPaused;
	static boolean isFinished;
	static Sprite countdownSprite;
	private static int blinkDelay;
	private static int delayTicks;
	static int[] posX;
	static int[] posY;
	static int[] velX;
	static int[] velY;
	static Sprite[] carLayers;
	static byte levelIndex;
	private static int timelineStep;
	private static int resultTimer;

	private static void drawPanel(int x, int y, final int w, final int h) {
		x -= 5;
		y -= 10;
		final int w2 = w + 11;
		final int h2 = h + 21;

		GameCanvas.setColor(0x000000);
		GameCanvas.fillRoundRect(x - 2, y - 2, w2 + 4, h2 + 4, 15, 15);
		GameCanvas.setColor(0xffffff);
		GameCanvas.fillRoundRect(x, y, w2, h2, 15, 15);
		GameCanvas.setColor(0);

		// speech-bubble tail: dark outline first, white fill on top
		GameCanvas.fillTriangle(x + w2 * 3 / 4 - 4, y + h2, x + w2 * 3 / 4 + 15 + 2, y + h2 + 2, x + w2 * 3 / 4 + 15 + 2, y + h2 + 10 + 4);
		GameCanvas.setColor(0xffffff);
		GameCanvas.fillTriangle(x + w2 * 3 / 4, y + h2, x + w2 * 3 / 4 + 15, y + h2, x + w2 * 3 / 4 + 15, y + h2 + 10);
	}

	private static void fillGradient(final Graphics g, final int x, final int y, final int sizeW, final int sizeH, final int colorFrom, final int colorTo) {

		// A zero or negative height would divide by zero in the step calculation below, so it
		// returns before any maths.
		if (sizeW <= 0 || sizeH <= 0)
			return;
		// every channel is kept shifted into the upper 16 bits to step it in fixed point
		final int rFrom = (colorFrom & 0xFF0000), gFrom = (colorFrom & 0xFF00) << 8, bFrom = (colorFrom & 0xFF) << 16;

		final int rTo = (colorTo & 0xFF0000);
		final int gTo = (colorTo & 0xFF00) << 8;
		final int bTo = (colorTo & 0xFF) << 16;
		final int rGradient = rTo - rFrom;
		final int gGradient = gTo - gFrom;
		final int bGradient = bTo - bFrom;

		// Each step covers two rows, so it is doubled. For a 0x000000 to 0xFF0000 fade over 100
		// rows, the red delta 0xFF0000 / 100 = 0x28C6, doubled is 0x518C per band, and only the
		// top 16 bits reach the colour.
		final int rStep = rGradient / sizeH << 1;
		final int gStep = gGradient / sizeH << 1;
		final int bStep = bGradient / sizeH << 1;
		int r = rFrom;
		int gr = gFrom;
		int b = bFrom;
		for (int i = 0; i < sizeH; i += 2) {

			// Shifting each channel right by 16 leaves its 8-bit value. Red goes back to bits 16
			// to 23, green to 8 to 15 and blue to 0 to 7.
			g.setColor(r >> 16 << 16 | gr >> 16 << 8 | b >> 16);

			g.fillRect(x, y + i, sizeW, 2);
			r += rStep;
			gr += gStep;
			b += bStep;
		}
	}

	private static void drawGrid(final int x, final int y, final int cellW, final int cellH, final int cellSpacing) {
		for (int j = 0; j < cellSpacing; j++) {
			GameCanvas.drawLine(x + j, y, cellW + j, cellH);
		}
	}

	private static void drawCrossHatch(int x, final int y, int cellW, int cellH, final int cellSpacing) {
		for (int i = 0; i < cellSpacing; i++) {
			GameCanvas.drawLine(x, y, cellW, cellH);
			GameCanvas.drawLine(x, y + i, cellW, cellH + i);

		}
	}

	private static void drawFlashBar(final int x, final int y) {
		// This blinks with a 500 ms period, visible for 300 ms of each cycle.
		if (GameCanvas.frameTime % 500 < 300) {
			int width = 100;
			if(x==50) {
				width = x * 240 / 100;
			}
			final int height = 320 * y / 100;

			drawTextPanel(0, GameCanvas.getText(28), width, height, 33);
		}

	}

	static void drawLeftIcon(int x, final int y) {

		defaultSheet.drawFrame(GameCanvas.graphics, 2, x, y, 0);

	}

	static void drawRightIcon(int x, final int y) {

		defaultSheet.drawFrame(GameCanvas.graphics, 4, x, y, 0);

	}

	private static void showTitle() {
		layoutText(GameCanvas.getText(39), defaultSheet, 0, null, 0, -1, 120, 160, 216, 320, 3);
	}

	private static void drawScrollingText(final SpriteSheet s, final String str, int x, final int y, int direction, final int rotation) {

		s.measureText(str);
		final int textWidth = SpriteSheet.textWidth;
		// text wider than the screen scrolls from right to left
		if (textWidth > 240) {
			// The scroll takes 4000 time units per 240 pixels. The loop below wraps x back so the
			// text re-enters from the right.
			x = 240 - rotation * 240 / 4000 + 120;
			s.setAlignment(0);
			direction = 6;
			while (x + textWidth < 0) {
				x += textWidth + 240;
			}
		}
		s.drawString(GameCanvas.graphics, str, x, y, direction);
	}

	static private void handleState2(final int lastState) {
		
		switch (lastState) {
		case 0:
		case 7:
			resetGame3();
			return;

		case 1:
			if(!isReady()) {
				try {
					loadResources2();
					setPhase3(0);
					resetScore();
					return;
				} catch (final Exception e) {
					// A load failure is swallowed. The phase stays where it was, and the retry
					// happens on a later call while isReady() is false.
					new StringBuffer().append("").append(e);
					return;
				}
			}
			break;
		case 2:
			showResult();
			return;
		case 3:
			updateGame2();
			return;
		case 4:
			updateDirectionPrompt();
			return;
		case 5:
			renderScene2();
			break;
		case 6:
			releaseResources5();
			return;
		default:
			break;
		}
	}


	private static void updateDirectionPrompt() {
		switch (level) {
		default:
			return;

		case 2:
			switch (getEntityAnim(bonusScore)) {
			default:
				return;
			case 0:
			case 2:
			case 4:
			case 5:
				int key = GameCanvas.readKey();
				
				int sz=boardSizes[levelIndex*5+1];
				
				// While the car is tilted past ±3840, each steer press counters twice as hard.
				if(offsetX<-3840||offsetX>3840) {
				
					sz = boardSizes[levelIndex * 5 + 1] * 2;
				}
				
				int  direct =  -1;
				if (keyPressed) {
					for (int i = 0; i < trafficBoxes.length; i++) {
						if (isTouched(trafficBoxes[i])) {
							direct = i;
							break;
						}
					}
					// A touch on traffic box 0 acts as left key 10, and box 1 as right key 12.
					// This lets the key test below handle both inputs.
					if (direct == 0)
						key = 10;
					else
						if (direct == 1)
							key = 12;
					System.out.println("direct is " + direct);
				}
				if (direct == -1) {
					isPaused = false;
					isFinished = false;
				}

				if (key == 10 || key == 3 ) {
					isPaused = true;					
					cursor -= sz;
				} else if ((key == 12 || key == 4))
				{
					isFinished = true;					
					cursor += sz;
				}
				return;
			}
		}

	}


	private static void setPhase3(final int phase) {
		

		level = phase;
		if (phase == 1 || phase == 3) {
			spawnDelay = 1000;
			clearTimeline();
			playTone(0, phase == 1 ? 7 : 6, 1);
		}
		if (phase == 5) {
			cursor = 0;
			offsetX = 0;
			cooldownFire = posY[bonusScore];
			// The car is put back at the start of the current banner third, so a fall costs only
			// that section. The previous y is saved in cooldownFire for the intro animation.
			posY[bonusScore] = (spawnCount - anchorIndex / 3 * bannerIndex - 1) << 8;
			posY[playerIndex] = posY[frameCounter2] = posY[bonusScore];
			// The 72960 offset is 285 pixels in 8.8 fixed point. The same offset is used in
			// updateGame2, so both must change together.
			posY[cellSize] = posY[playerIndex] - 72960;

			setPosition(frameCounter2, 11);
			speed = 0;
			initRandomSlots();
		}

	}


	private static void renderScene2() {
		if (level == -1) return;
		
		Sprite.drawLayer(GameCanvas.graphics, 0);
		Sprite.drawLayer(GameCanvas.graphics, 1);
		for (int i = 0; i < bonusScore; i++)
			drawBall(i, viewX, viewY);

		final int mode = getEntityAnim(bonusScore);
		final boolean drift = mode == 2 || mode == 4 || mode == 5;
		int shakeDx = 0, shakeDy = 0;

		if (drift) {
			final int dy = spawnCount - (posY[bonusScore] >> 8);
			// t goes from 0 at the start line up to 256 halfway along the track, then folds back
			// to 0 at the end. For example, at dy = 3/4 of anchorIndex, t = 384, which folds to
			// 128.
			int t = dy * 256 / (anchorIndex) * 2; // 0->256->0
			if (t > 256)
				t = 512 - t;
			shakeDx = Layout.shakeX[animFrame] * t >> 8;
			shakeDy = Layout.shakeY[animFrame] * t >> 8;

			// The shake offset is applied only to the car sprites and rope lines drawn below. It
			// must be undone after them, before the compass and HUD are drawn.
			GameCanvas.translate(shakeDx, shakeDy);
		}

		drawBall(cellSize, viewX, viewY);
		drawBall(frameCounter2, viewX, viewY);
		
		drawBall(boardWidth, viewX, viewY);
		for (int i = 0, y = spawnCount;
				i < 2;
				 i++) {
			y -= anchorIndex / 3;
			frameSprite2.drawFrame(GameCanvas.graphics, 46, 120, y - viewY, 0);
		}
		
		
		
		int map_id = carLayers[bonusScore].animation;
		int frame = carLayers[bonusScore].frame;
		
		int slotIndex = frameSprite2.getFrameIndex(map_id, frame);
		int slot = cellSlots[slotIndex];
		if (slot != 0) {
			final int carX=posX[bonusScore]>>8;
			final int carY=posY[bonusScore]>>8;
			int relX = carX - viewX;
			int relY = carY - viewY;
			final int oid = frameSprite2.animStart[map_id] + frame;
			relX += frameSprite2.getOffsetX(oid);
			relY += frameSprite2.getOffsetY(oid);           
        
			// the slot packs four signed byte offsets: x1, y1, x2, y2
			int x1 = relX + (byte) (slot & 0xff);
			int y1 = relY + (byte) ((slot & 0xff00) >> 8);
			int x2 = relX + (byte) ((slot & 0xff0000) >> 16);
			int y2 = relY + (byte) ((slot & 0xff000000) >> 24);
			int relY2 = y1 - y1 + relY - 40;
            GameCanvas.graphics.setColor(0x000000);
          GameCanvas.graphics.drawLine(240, relY2, x1, y1);
          GameCanvas.graphics.drawLine(0, relY2, x2, y2);
		}

		drawBall(bonusScore, viewX, viewY);

		drawBall(playerIndex, viewX, viewY);

		if (drift) {
			// This undoes the translate above. The two calls must stay paired, or every later
			// frame is drawn shifted.
			GameCanvas.translate(-shakeDx, -shakeDy);
		}
		final int dy = (posY[bonusScore] >> 8) - viewY - 40;
		drawCompass(animOffset, dy);

		drawHorizon();

		if (countdownSprite.isAnimDone() && spawnDelay<0) drawSteerHints();

		frameSprite2.drawFrame(GameCanvas.graphics, 71, 212, 174, 0);
		// This maps progress along the track onto the indicator bar. At the start, y = spawnCount
		// and the marker is at 242. At the finish line, spawnCount - anchorIndex, it is at 242 -
		// 136 = 106.
		final int indiX = 242 - ((spawnCount-GameCanvas.fromFixed(posY[bonusScore])) *136 / anchorIndex) ;
		frameSprite2.drawFrame(GameCanvas.graphics, 72, 212, indiX, 0);
	}

	private static void drawSteerHints() {
		final int xOffset = carLayers[playerIndex].screenX;
		final int yOffset = carLayers[playerIndex].screenY - 90;

		if (isPaused)
			frameSprite2.drawFrame(GameCanvas.graphics, 113, xOffset - 50, yOffset,
													0);
		else

			frameSprite2.drawFrame(GameCanvas.graphics, 115, xOffset - 50, yOffset,
													0);

		if (isFinished)
			frameSprite2.drawFrame(GameCanvas.graphics, 112, xOffset + 50, yOffset,
												0);
		else
			frameSprite2.drawFrame(GameCanvas.graphics, 114, xOffset + 50, yOffset,
												0);
		for (int i = 0; i < hitRects.length; i++) {
			trafficBoxes[i][1] = yOffset - (frameSprite2.getFrameHeight(113) >> 1);
		}
	}

	private static void drawCompass(final int x, final int y) {
		final int index = 28;
		backLayer.drawFrame(GameCanvas.graphics, index, x, y - 50, 0);

		int t = offsetX >> 8;
		if (t < -22) t = -22;
		else
			if (t > 22) t = 22;
		final int r = 60;

		final int arrowDx = GameCanvas.cos(t + 65) * r >> 8;
		final int arrowDy = GameCanvas.sin(t + 65) * r >> 8;
		backLayer.drawFrame(GameCanvas.graphics, 29, x - arrowDx, y - arrowDy - 0, 0);
	}

	private static void drawHorizon() {
		drawBall(blinkCount, 0, 0);
		drawBall(comboCount, 0, 0);

		final int leftX = posX[blinkCount] >> 8;
		final int rightX = posX[comboCount] >> 8;
		final int y = posY[blinkCount] >> 8;

		frameSprite2.drawFrame(GameCanvas.graphics, 101, leftX, y, 0);
		frameSprite2.drawFrame(GameCanvas.graphics, 100, rightX, y, 0);
		// near the bottom edge the strip is drawn a second time one screen higher
		if (y >= 280) {

			final int y2 = y - 320;

			frameSprite2.drawFrame(GameCanvas.graphics, 101, leftX, y2, 0);
			frameSprite2.drawFrame(GameCanvas.graphics, 100, rightX, y2, 0);

			drawBall(blinkCount, 0, 320);
			drawBall(comboCount, 0, 320);
		}
	}

	private static void updateGame2() {
		

		if (level == -1)	return;
		int dx = posX[bonusScore] >> 8;
		int dy = posY[bonusScore] >> 8;
		dx -= animOffset;
		dy -= animStep2;

		if (level == 5) {
			// intro animation

			final int y = posY[bonusScore];
			// While the car is below the saved y, the camera stays on the map's bottom row. After
			// that it interpolates over 50 frames. Reaching 50 starts the answer wait.
			if (y < cooldownFire) {
				dy = 24 * aiDecr;
				dy <<= 8;
			} else dy = MathUtil.interpolate(speed, 50, cooldownFire, y, 3) >> 8;
			dy -= animStep2;
			speed += 1;
			if (speed >= 50) {
				setPhase3(2);
				setPosition(bonusScore, 2);
				setPosition(playerIndex, 3);
			}
		}

		Sprite.scrollTo(0, dx, dy);
		Sprite.scrollTo(1, dx, dy);

		viewX = Sprite.getViewX(0);
		viewY = Sprite.getViewY(0);

		posX[frameCounter2] = 24 * cooldownThrust / 2 << 8;
		posY[frameCounter2] = ((viewY) + animStep2) << 8;

		// This snaps the follower to a 24-pixel grid (6144 = 24 << 8), using entity 2's y.
		posY[frameCounter2] -= (posY[2] % 6144);
		posY[cellSize] = posY[frameCounter2] - 72960;

		// boost icon
		final int boost_threshold = (512 + baseStep) / 2;
		final int intensity = viewBottom * 3 / boost_threshold;

		int index = bonusCount3 == -1 ? 14 : 20;
		index += (intensity > 2) ? 2 : intensity;

		if (index != boostTimer) {
			setPosition(blinkCount, index);
			setPosition(comboCount, index);
			boostTimer = index;
		}

		// This wraps the scrolling strip into the 320-pixel screen. drawHorizon repeats it one
		// screen higher when it nears the bottom.
		final int h = 320 - (GameCanvas.positiveMod(viewY, 512) + 430) % 320 << 8;

		posY[blinkCount] = h;
		posY[comboCount] = h;

		switch (level) {
		default:
			return;
			
		case 0 /*INTRO */:
			startTimer(boardSizes[levelIndex * 5 + 2], false);
			setPhase3(4);
			return;
		case 1 /*GAME_OVER */:
		case 3 /*FMISSION_COMPLETE */:
			spawnDelay-=GameCanvas.frameDelta;
			final boolean success = level == 1;
			if (spawnDelay < 0 && finishRound(success)) {
				level=-1;
				endGame( success);
				return;
			}
			break;
		case 2 /*ANSWER_WAIT */: {
			int brk = boardSizes[levelIndex * 5];
			// When the sway is near zero, a random kick starts it in one direction, or keeps it at
			// zero. This happens in about 30% of frames.
			if ( cursor > (-2) && cursor < 2 && MathUtil.random(100) < (30)) {
				cursor = (MathUtil.random(3) - 1) * brk;
			}
			// Once non-zero, the sway keeps growing in its own sign every frame until player input
			// counters it.
			if (cursor > 0)
				cursor += brk;
			else
				if (cursor < 0)
					cursor -= brk;

			int wind=(viewBottom > brakeSpeed ? brakeSpeed : viewBottom) * bonusCount3;
			offsetX += wind;
			offsetX += cursor;
			int nextState = getEntityAnim(bonusScore);
			int state2 = getEntityAnim(playerIndex);
			
			switch (nextState) {
			case 2:
			case 4:
			case 5:
				// Past ±5120 (20 units in 8.8 fixed point) the car falls off. Past ±3840 it only
				// tilts. This order matters because the fall test must come first.
				if (offsetX < -5120 || offsetX > 5120) {
					nextState = offsetX < 0 ? 6 : 7;
					state2 = -1;
					playTone(1, 17, 1);
					setPosition(frameCounter2, 12);
				} else {
					if (offsetX < -3840 || offsetX > 3840) {
						nextState = offsetX < 0 ? 4 : 5;
						state2 = -1;
					} else {

						nextState = 2;

						state2 = 3;

					}
				}
				if (offsetX < -2560 || offsetX > 2560) {
					// Past ±2560 the view offset grows linearly, from 50 at 2560 to 110 at 5120.
					viewTop = 50 + (Math.abs(offsetX) - 2560) * 60 / 2560;
				}
				if (collected == 0) {
					playTone(1, 9, 1);
					collected = MathUtil.randomRange(100, 500);
				} else {
					collected--;
				}
				break;

			case 6:
			case 7:
				if(carLayers[bonusScore].isAnimDone()) {
					nextState=8;state2 = -1;
					setPhase3(5);
				}
				break;

			case 9:
				if (isEntityAnimDone(bonusScore)) {
					nextState = 10;
					state2 = -1;

					setPhase3(1);
				}
				break;
			}
			
			if (nextState != getEntityAnim(bonusScore)) {
				setPosition(bonusScore, nextState);
				setPosition(playerIndex, state2);
			}
			
			updateEntities();
			
			if (nextState == 2) {
				// The tilt variant is offsetX scaled down by 400 and clamped to -2..2, then
				// shifted to 0..4. Dividing by a negative number mirrors it, so leaning right
				// selects a lower variant.
				int direction = offsetX / -400;

				if (direction < -2)
					direction = -2;
				else
					if (direction > 2)
						direction = 2;
				direction += 2;
				carLayers[playerIndex].setVariant(direction);

				int frame = carLayers[bonusScore].frame;
				// Speed falls off linearly with imbalance: full 256 at offsetX 0, and 0 at
				// |offsetX| = 5632. Beyond 5120 the car has already fallen.
				final int accel = MathUtil.interpolate(5632 - Math.abs(offsetX), 5632, 0, 256, 0);
				final int speed = Layout.speedTable[frame] * accel >> 8;
				velY[playerIndex] = velY[bonusScore] = speed;
				posX[playerIndex] += velX[playerIndex];
				posY[playerIndex] += velY[playerIndex];
				posX[bonusScore] = posX[playerIndex];
				posY[bonusScore] = posY[playerIndex];
				// Reaching y 150 on screen means the car has arrived at the top of the track. The
				// car, the player layer and boardWidth are hidden, and the finish animation plays.
				if (posY[playerIndex] <= 150 * 256) {
					setPosition(playerIndex, 9);
					setPosition(bonusScore, -1);
					setPosition(boardWidth, -1);
				}
			}
			
			if (getRemainingTime() <= 0L) {// win
				
				setPhase3(3);
				
			}
			
			if (getEntityAnim(playerIndex) == 9) {
				if (isEntityAnimDone(playerIndex)) {
					setPhase3(1);
				}
			}
			
			animFrame++;
			if (animFrame >= Layout.shakeX.length)
				animFrame = 0;

			if (offsetX >= -2560 && offsetX <= 2560)
				viewTop = viewTop >> 1;

			for (int i = 0; i < boardSizes[levelIndex * 5 + 3]; i++) {
				// A card fires once, when the car passes its y. Clearing it to 0 stops it firing
				// again, since a y above 0 never drops below 0.
				if ((posY[bonusScore] >> 8) < cardStates[i]) {
					baseStep = boardSizes[levelIndex * 5 + 4];
					brakeSpeed = baseStep >> 1;
					bonusCount3 = (byte) ((MathUtil.randomRange(0, 1) == 1) ? 1 : -1);
					cardStates[i] = 0;

					playTone(1, 18, 1);
					break;
				}
			}

			// animate viewBottom
			if (viewBottom < baseStep) {
				viewBottom += 8;
				if (viewBottom >= baseStep)
					baseStep = 0;
			} else
				if (viewBottom > baseStep) {
					viewBottom -= 8;
					if (viewBottom <= baseStep)
						viewBottom = baseStep;
				}

			final int index0 = bannerIndex;
			for (int i = 0; i < 3; i++) {
				// The track is split into thirds below spawnCount. bannerIndex ends up as the
				// highest third the car has passed.
				if ((posY[bonusScore] >> 8) < spawnCount - anchorIndex / 3 * i) {
					bannerIndex = i;
				}
			}
			if (bannerIndex != index0) {
				streakCount = 1;
			}
			if (streakCount > 0) {
				streakCount++;
				// The banner is shown for three seconds' worth of frames after a section change.
				if (streakCount > GameSettings.fps * 3) {
					streakCount = 0;
					return;
				}
			}
			break;
		}
		case 4 /*WAIT */:
			spawnDelay-=GameCanvas.frameDelta;
			if (countdownSprite.isAnimDone() && spawnDelay < 0) {
				setPhase3(2);
				startTimer(boardSizes[levelIndex * 5 + 2], false);
				return;
			}
			break;
			
		case 5:
			updateEntities();
			break;
		}
	}

	private static void releaseResources5() {
	

		Sprite.release(0);
		Sprite.release(1);
		if (backSprite != null) backSprite.release();
		backSprite = null;
		if (answerSheet != null) answerSheet.release();
		answerSheet = null;

		if (frameSprite2 != null) frameSprite2.release();
		frameSprite2 = null;

		if (board2 != null) {
			// Only the first two slots are ever filled, so only those are cleared.
			board2[1] = board2[0] = null;
		}
		if (roadTileMasks != null) {
			roadTileMasks[1] = roadTileMasks[0] = null;
		}
		boardSizes = null;
		backLayer = null;
		releaseEffects();
		releaseEntities();
		System.gc();
	}
	private static void resetGame3() {
		 
		final byte[] sign = {8, 4, 5, 5, 5, 4, 5, 5, 5, 0};
		final String[] paths = {"/10", "/25", "/25", "/25", "/25", "/25", "/25", "/25", "/25", "/11"};
		final int[] customModelCount = {6, 0, 1, 2, 3, 4, 5, 6, 7, 2};
		setMessage(GameCanvas.getText(151));

		// These three arrays are parallel, one entry per resource.
		queueResources(sign, paths, customModelCount, 2);

		bannerIndex=0;
		streakCount = 0;
		offsetX = cursor = 0;
		viewTop = 0;
		offsetX=cursor=0;
		level = -1;
		speed=100;
		cooldownFire = 0;

		board2 = new byte[4][];
		roadTileMasks = new byte[4][];
		
		animFrame = 0;
		startTimer(0, false);
	}

	private static void loadResources2() throws Exception {
			
		if (backgroundImage != null)
			backgroundImage = null;
		backLayer = (SpriteSheet) loadResource("/11", 2);

		{
			backSprite = (SpriteSheet) loadResource("/25", 0);
			answerSheet = (SpriteSheet) loadResource("/25", 4);

			frameSprite2 = (SpriteSheet) loadResource("/10", 2);
			byte[] buffer = (byte[]) loadResource("/10", 5);
			frameSprite2.setFrameData(0, buffer);
			bannerSprite = (SpriteSheet) loadResource("/10", 4);

			// Slot 0 belongs to layer 1 and slot 1 to layer 0. createLayer below uses the same
			// pairing.
			board2[0] = (byte[]) loadResource("/25", 2);
			roadTileMasks[0] = (byte[]) loadResource("/25", 3);
			board2[1] = (byte[]) loadResource("/25", 6);
			roadTileMasks[1] = (byte[]) loadResource("/25", 7);
			
			final byte[] d = (byte[]) loadResource("/25", 1);

			cooldownThrust = GameCanvas.readShort(d, 0);
			aiDecr = GameCanvas.readShort(d, 2);

			Sprite.setViewport(240, 320, 24, 24);
			Sprite.createLayer(1, d, board2[0], roadTileMasks[0], backSprite, false, 16, 0, 0);
			Sprite.createLayer(0, d, board2[1], roadTileMasks[1], answerSheet, true, 16, 0, 0);

			animOffset = 120;
			animStep2 = 200;

			boardSizes = (int[]) loadResource("/10", 1);
			final byte[] arrowBuffer = (byte[]) loadResource("/10", 3);
			clearEntities();
			// The seven entities take consecutive indices from bonusScore. Code elsewhere depends
			// on this order.
			bonusScore = allocateEntities(arrowBuffer, 7);
			playerIndex = 1 + bonusScore;
			frameCounter2 = 1 + playerIndex;
			cellSize = 1 + frameCounter2;
			boardWidth = 1 + cellSize;
			blinkCount = 1 + boardWidth;
			comboCount = 1 + blinkCount;

			// The track is measured in 24-pixel tiles. The finish line is 150 pixels from the top,
			// so anchorIndex is the playable length.
			spawnCount = aiDecr * 24;
			anchorIndex = spawnCount - 150;
			initEntity(bonusScore, 15, 99, 24 * cooldownThrust / 2 << 8, spawnCount << 8);
			initEntity(playerIndex, 15, 100, 24 * cooldownThrust / 2 << 8, spawnCount << 8);
			initEntity(frameCounter2, 15, 101, 24 * cooldownThrust / 2 << 8, spawnCount << 8);
			initEntity(cellSize, 15, 102, 24 * cooldownThrust / 2 << 8, spawnCount << 8);
			initEntity(boardWidth, 15, 103, 24 * cooldownThrust / 2 << 8, 38400);
			initEntity(blinkCount, 15, 104, 6656, 110080);
			initEntity(comboCount, 15, 105, 54784, 110080);
			drawSlots(15, signLayout);
			setLayoutTable(15, gridTable2);
			
			attachSheet( 15, frameSprite2, 0);
		}
		
		setPosition(bonusScore, 2);
		setPosition(playerIndex, 3);
		setPosition(frameCounter2, 11);
		setPosition(cellSize, 11);
		
		setPosition(boardWidth, 13);
		setPosition(blinkCount, 14);
		setPosition(comboCount, 20);
	
		attachSheet(42, bannerSprite, -2);
	
		velY[bonusScore] = velY[playerIndex] = 0;

		if (isAltMode()) {
			setEntityMode(bonusScore, 0);
			setEntityMode(playerIndex, 0);
			setEntityMode(frameCounter2, 0);
			setEntityMode(cellSize, 0);
			setEntityMode(boardWidth, 0);
			setEntityMode(blinkCount, 0);
			setEntityMode(comboCount, 0);
		}

		initRandomSlots();
		
		bannerIndex = 0;
		streakCount = 0;
		collected = MathUtil.randomRange(100, 500);
		cellSlots = new int[frameSprite2.getFrameCount()];
		for (int i = 0; i < cellSlots.length; i++) {
		    int[] data = frameSprite2.getFrameMarkers(i);
		    if (data != null && data.length == 4) {
		        // Lấy từng giá trị byte không dấu
		        int b0 = data[0] & 0xFF;
		        int b1 = data[1] & 0xFF;
		        int b2 = data[2] & 0xFF;
		        int b3 = data[3] & 0xFF;
		        // Four marker values are packed into one int, one per byte, low byte first. The
		        // reader in renderScene2 sign-extends them back. A slot stays 0 when the frame has
		        // no four markers, and 0 means "draw no lines".
		        cellSlots[i] = (b0) | (b1 << 8) | (b2 << 16) | (b3 << 24);
		    }
		}

	}

}
