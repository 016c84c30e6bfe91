import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static Sprite board;
    static Sprite cpuSprite;
    static Sprite keyButtonC;
    static Sprite overlaySprite;
    static byte[] rawData;
    static boolean attackReady;
    static boolean coopMode;
    static boolean movingBack;
    static boolean gameOver;
    static boolean gameWon;
    static boolean blinkPhase;
    static short[] cachedShorts;
    static int[] cardStates;
    static Sprite[] sprites;
    static int state;
    static int offsetX;
    static int cursor;
    static int animFrame3;
    static int animState;
    static int introFrames;
    static int cooldownThrust;
    static int aiDecr;
    static int animOffset;
    static int animStep2;
    static int cameraY;
    static int playerIndex;
    static int angleIndex;
    static int baseX2;
    static int tickCount;
    static int frameCount;
    static int viewX;
    static int viewY;
    static int keyHeld;
    static int keyReleased;
    static SpriteSheet backLayer;
    static SpriteSheet backSprite;
    static SpriteSheet answerSheet;
    static SpriteSheet frameSprite2;
    static SpriteSheet bannerSprite;
    static byte animFrame;
    static byte bonusCount3;
    static byte maxBonus;
    public static int selectedItem = -1;
    public static int selectedOption = -1;
    public static boolean collecting = false;
    public static int pendingAction = -1;
    static int pendingCount = 0;
    static Image backgroundImage;
    int extraState;
    private static final int[] flashDelays = {13, 13, 13, 13};
    private static final int[] blinkDelays = {15, 15, 15, 15};
    private static final int[][] bandTable = {zeroTable, offsetTable, delayTable, unitSteps, laneSpeeds,
            cardSlots, dropSpeeds, dropIntervals, flashDelays, blinkDelays};
    private static final int[][] laneSpriteMap = {{0, 0}, {1, 3}, {2, 4}, {3, 3}, {4, 4}, {5, 5}};
    private static Object[] cache = new Object[64];
    private static int scoreTotal;
    private static final int[] cellDelays = {10, 10, 10, 10};
    private static final int[] animFrames = {3, 3, 3, 3};
    private static int reserved1;
    static boolean paintDirty = false;
    static SpriteSheet defaultSheet;
    static SpriteSheet bgSprite2;
    static byte[] fontData;
    static int[] colors;
    public static int[] keyStates;
    public static int[][] assetsLoaded;
    static int currentMode;
    static Sprite confirmButton;
    private static int bottomMessageId;
    private static int centerMessageId;
    private static int comboCount2;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int listOffset;
    private static int listSize;
    private static int scrollPos;
    private static int gridX;
    private static int gridY;
    private static int frameIndex;
    private static int resultCode;
    private static int selectionCount;
    private static int pauseFrames;
    private static int redrawFlags;
    private static int animTick;
    static byte difficulty;
    static byte levelIndex;
    private static int timelinePos;

    private static final int SEED_MIN = 0;
    private static final int SEED_OPEN = 9;
    private static final int BLANK = 5;
    private static final int SEED_COUNT = 3;

    /**
     * Per-frame update for this minigame, dispatched on state: 0 is the intro walk, 2 is play, and
     * 1 and 3 are the end screens. Some action cases return early so that the rest of the frame
     * does not act on an action that was just replaced.
     */
    private static void updateState4() {
        switch (state) {
            case 0:
                // The walk-in continues until the actor reaches x 181. Play starts only after that
                // and only once the confirm button is active.
                if (Actor.getX(0) < 181) {
                    Actor.move(1, 3, 0);
                    Actor.animate();
                } else if (confirmButton.isActive()) {
                    changePhase(2);
                    Actor.setAction(8, 0, 1);
                    // Raises the actor by 25 pixels for the play pose. Action 10 later moves it
                    // back down by the same 25.
                    Actor.setPosition(Actor.getX(0), Actor.getY(0) - 25, 0);
                    initTargets();
                }

                // This is reset every frame while in state 0, so the countdown in states 1 and 3
                // always starts from 1000 ms.
                introFrames = 1000;
                Actor.step();

                break;

            case 1:
            case 3:
                introFrames -= GameCanvas.frameTime;
                if (introFrames < 0) {
                    // State 1 is the win result and state 3 is the loss result. The tone and
                    // closeMinigame both receive this flag.
                    boolean result = (state == 1);
                    playTone(0, result ? 7 : 6, 1);

                    if (canAdvance(result)) {
                        changePhase(-1);
                        closeMinigame(result);
                    }
                }
                break;

            case 2:
                tickAnimation();
                if (Actor.getAction(0) != 7) {
                    Actor.animate();
                } else if (blinkPhase) {
                    Actor.animate();

                    if (Actor.getFrame(0) == 6) {
                        coopMode = false;
                    }
                }

                Actor.step();

                // Once the clock runs out, play ends in the loss state, no matter what the actor
                // is doing.
                if (clockMillis() <= 0) {
                    changePhase(3);
                }

                if (coopMode) {
                    shakeTarget();
                }
                switch (Actor.getAction(0)) {

                    case 0:
                    case 9: {
                        // Only the third run (animFrame3 == 3) moves the actor. Earlier values
                        // leave actions 0 and 9 standing still.
                        if (animFrame3 == 3) {
                            // end of the run: switch to the aiming pose
                            if (Actor.getX(0) >= 381) {
                                changePhase(2);
                                Actor.setAction(7, 0, 1);
                                Actor.setFrame(0, 0);
                                gameOver = false;
                                return;
                            }
                            Actor.move(1, 3, 0);
                            // After 120 pixels of travel the round is finished early, but only
                            // while tries remain.
                            if (Actor.getTravel(0) >= 120 && remainingTries() != 0) {
                                finishRound(0);
                            }
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        int prob = MathUtil.random(1000);
                        // Each higher angleIndex lowers the threshold by 10, so the meter decays
                        // more often. Example: angleIndex 20 gives 500, so any roll above 500 out
                        // of 1000 costs 1 + 20/10 = 3 points.
                        int probLevel = 700 - angleIndex * 10;
                        if (prob > probLevel) {
                            decreaseMeter(1 + (angleIndex / 10));
                            // The string is built and then thrown away, so it has no effect on
                            // game state. The same applies to the other discarded StringBuffers in
                            // this class.
                            new StringBuffer().append(" Prob ").append(prob).append(" ").append(angleIndex % 10);
                        }

                        // a full meter completes the current part
                        if (getMeter() == 100) {
                            // Actions 4..6 are the completion poses for parts 0..2. The matching
                            // meter actions are 1..3.
                            Actor.setAction(4 + animFrame3, 0, -1);
                            vibrate(200);
                            introFrames = 10;
                            animFrame++;
                            animFrame3++;
                            // After three completed parts the sequence ends with action 10 and
                            // skips the rest of this frame.
                            if (animFrame >= 3) {
                                animFrame = 0;
                                Actor.setAction(10, 0, 1);
                                return;
                            }
                            // Starts the slide-out offset at the meter's position. Actions 4..6
                            // count it down by one per frame.
                            animOffset = Layout.meterX;
                        }
                        if (prob > probLevel) {
                            // The previously completed part keeps decaying with the same roll. It
                            // bottoms out at 1, and that triggers the restart below.
                            reduceLastMeter(1 + (angleIndex / 10));
                        }

                        // the previous part dropped to its minimum: start over
                        if (animFrame > 0 && cardStates[animFrame - 1] == 1) {
                            animFrame3 = 0;
                            animFrame = 0;
                        }
                        if (Actor.getFrame(0) == 1) {
                            playTone(1, 10, 1);
                            return;
                        }
                        break;
                    }
                    case 4:
                    case 5:
                    case 6: {
                        animOffset--;
                        // After the meter has slid 30 pixels left, the next meter action starts
                        // from an empty meter.
                        if (animOffset < Layout.meterX - 30) {
                            Actor.setAction(1 + animFrame3, 0, -1);
                            resetMeter();
                        }

                        if (animFrame == 3) {
                            animFrame3++;
                            animFrame = 0;
                            if (animFrame3 < 3) {
                                Actor.setAction(1 + animFrame3, 0, -1);
                                resetMeter();
                                return;
                            }
                            Actor.setAction(10, 0, 1);
                            return;
                        }

                        break;
                    }

                    case 7: {
                        // the meter sweeps up and down until the shot is taken
                        if (!gameOver) {
                            // attackReady chooses the direction of the sweep. The meter moves by
                            // playerIndex per frame, reverses at 100 going up, and reverses at 1
                            // or below going down.
                            if (attackReady) {
                                increaseMeter(playerIndex);
                                if (getMeter() == 100) {
                                    attackReady = false;
                                }
                            } else {
                                decreaseMeter(playerIndex);
                                if (getMeter() <= 1) {
                                    attackReady = true;
                                }
                            }
                        }
                        // playerIndex reaching 0 marks the sweep speed as spent. The stored meter
                        // is then scored and the speed is reset to baseX2.
                        if (playerIndex <= 0) {
                            if (Actor.isActionDone(0)) {
                                // The penalty is taken from the previous stored value before
                                // bonusCount3 is overwritten with the current meter.
                                animState -= penaltyFor(bonusCount3);

                                // A meter value of 0..100 always fits in a byte, so the mask loses
                                // nothing here.
                                bonusCount3 = (byte) (getMeter() & 0xff);

                                playerIndex = baseX2;
                                movingBack = true;
                                gameWon = false;
                            }
                            blinkPhase = true;
                            gameOver = true;
                        } else {
                            if (gameWon) {
                                playerIndex--;
                            }
                        }
                        // animState works as a score or health pool. Once it is used up, the actor
                        // plays action 11, which leads to the win state 1.
                        if (animState <= 0) {
                            Actor.setAction(11, 0, 1);
                            introFrames = 2000;
                        }
                        // animStep2 counts down by 10 per frame. While it stays positive, coopMode
                        // keeps the camera shaking.
                        if (animStep2 >= 0) {
                            animStep2 -= 10;
                        } else {
                            coopMode = false;
                        }
                        if (Actor.isActionDone(0)) {

                            Actor.setAction(0x07, 0, 1);
                            Actor.setFrame(0, 0);
                            gameOver = false;

                            if (animStep2 > 0) {
                                coopMode = true;
                            }
                            // Arms a new 40-unit shake only after a shot has been taken, that is,
                            // once blinkPhase was set this cycle.
                            if (animStep2 <= 0 && blinkPhase) {
                                animStep2 = 40;
                            }

                            blinkPhase = false;
                        }
                        new StringBuffer().append("time ").append(animStep2);
                        break;
                    }
                    case 8: {
                        if (Actor.isActionDone(0)) {
                            Actor.setAction(1, 0, -1);
                        }
                        break;
                    }

                    case 10: {
                        if (Actor.isActionDone(0)) {
                            Actor.setAction(12, 0, 1);
                            // Undoes the 25-pixel lift applied when play started.
                            Actor.setPosition(Actor.getX(0), Actor.getY(0) + 25, 0);
                        }
                        break;
                    }
                    case 11: {
                        if (Actor.isActionDone(0)) {
                            changePhase(1);
                        }
                        break;
                    }
                    case 12: {
                        if (Actor.isActionDone(0)) {
                            Actor.setAction(9, 0, -1);
                        } else {
                            Actor.move(1, 10, 0);
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Penalty for a stored meter value p (0..100), keyed on the gap 100 - p. A zero value means
     * nothing was stored and costs nothing. Gaps that fall exactly on a band edge (17, 28, 37, 55,
     * 67) match no branch and leave the penalty at 0. Example: p = 75 gives a gap of 25, which is
     * in the 18..27 band, so the result is 5.
     */
    private static int penaltyFor(int p) {
        int penalty = 0;
        if (p == 0x0000) {
            return 0;
        }
        // the penalty depends on how far the meter stopped below 100
        if ((100 - p) < 0x0011) {
            penalty = 0x0000;
        } else if ((100 - p) < 0x001c && (100 - p) > 0x0011) {
            penalty = 0x0005;
            playTone(1, 12, 1);
        } else if ((100 - p) < 0x0025 && (100 - p) > 0x001c) {
            penalty = 0x001e;
            playTone(1, 11, 1);
        } else if ((100 - p) < 0x0037 && (100 - p) > 0x0025) {
            penalty = 0x000f;
            playTone(1, 12, 1);
        } else if ((100 - p) < 0x0043 && (100 - p) > 0x0037) {
            penalty = 0x000a;
            playTone(1, 12, 1);
        } else if ((100 - p) < 0x0049 && (100 - p) > 0x0043) {
            penalty = 0x0005;
            playTone(1, 12, 1);
        } else if ((100 - p) < 0x0049) {
            penalty = 0x0000;
        }
        return penalty;
    }

    private static void shakeTarget() {
        // Random offsets of -2..2 on each axis. The camera is centred by taking half of the
        // 240x320 view away from the actor position.
        cooldownThrust = ((MathUtil.random(5)) - 2);
        aiDecr = ((MathUtil.random(5)) - 2);

        int TargetX = Actor.getX(0);
        int TargetY = Actor.getY(0);
        Sprite.setCamera(0, TargetX - 120 + cooldownThrust, TargetY - 160 + aiDecr);
    }

    /**
     * Clears minigame state and releases the sheets it owns. Each sheet reference is nulled even
     * when it was already null, so a second call is harmless.
     */
    private static void resetGame2() {
        Actor.resetAll();
        clearSlot(0);
        Resources.clear();
        introFrames = 0;
        bonusCount3 = 0;
        animFrame = 0;
        animFrame3 = 0;
        cursor = 0;
        animState = 0;
        attackReady = false;
        coopMode = false;
        offsetX = -1;
        if (backLayer != null) {
            backLayer.release();
        }
        backLayer = null;
        if (frameSprite2 != null) {
            frameSprite2.release();
        }
        frameSprite2 = null;
        if (backSprite != null) {
            backSprite.release();
        }
        backSprite = null;
        if (bannerSprite != null) {
            bannerSprite.release();
        }
        bannerSprite = null;
        GameCanvas.freeMemory();
    }

    /**
     * Fills cachedShorts with SEED_COUNT values in 0..SEED_OPEN, never BLANK. The loop overwrites
     * the distinct values it first stores, so duplicates between slots are possible.
     */
    private static void initTargets() {
        int[] WAKE = MathUtil.randomDistinct(SEED_MIN, SEED_OPEN, SEED_COUNT);

        for (int i = 0; i < SEED_COUNT; i++) {
            cachedShorts[i] = (short) WAKE[i];

            do {
                cachedShorts[i] = (short) MathUtil.random(SEED_OPEN);
            } while (cachedShorts[i] == BLANK);

        }
    }

    private static void drawPanels() {
        backLayer.drawFrame(GameCanvas.graphics, 44, 207 - Sprite.cameraX(0), 267, 0);
        backLayer.drawFrame(GameCanvas.graphics, 77, 207 - Sprite.cameraX(0), 224, 0);
    }

    /**
     * Adds to the current part's meter, capped at 100. The value is mirrored into
     * cardStates[animFrame], so animFrame must stay below 3.
     */
    private static void increaseMeter(int a) {
        cursor = (cursor + a);
        if (cursor > 100) {
            cursor = 100;
        }
        cardStates[animFrame] = cursor;

    }

    /**
     * Takes away from the meter with a floor of 1, not 0. The restart check depends on 1 meaning
     * drained, and a stored 0 means "no value" in penaltyFor.
     */
    private static void decreaseMeter(int a) {
        cursor = (cursor - a);
        if (cursor <= 0) {
            cursor = 1;
        }
        cardStates[animFrame] = cursor;
    }

    /**
     * Decays only the previously completed part. It has no effect while the first part is still
     * active.
     */
    private static void reduceLastMeter(int a) {
        if (animFrame > 0) {
            cardStates[animFrame - 1] = cardStates[animFrame - 1] - a;
            if (cardStates[animFrame - 1] <= 0) {
                cardStates[animFrame - 1] = 1;
            }
        }
    }

    private static void resetMeter() {
        cursor = 0;
    }

    private static int getMeter() {
        return cursor;
    }

    private static int getStoredMeter(int i) {
        return cardStates[i];
    }

    private static void clearFlags() {
        movingBack = false;
        gameWon = false;
    }

    private static void drawStage(int id) {
        switch (id) {
            case 0:
                // The clip shows the fill from the bottom, with a height proportional to the
                // meter. Example: a meter of 50 gives 99*50/100 - 2 = 47 pixels.
                GameCanvas.setClipRect(Layout.meterX + 1, Layout.meterY + 99 - (99 * getMeter() / 100 - 2), 18, 99 * getMeter() / 100 - 2);

                answerSheet.drawFrame(GameCanvas.graphics, 27, Layout.meterX + 3, Layout.meterY + 3, 0);

                // Resets the clip to the full 240x320 view so that later frames are not cut off.
                GameCanvas.setClipRect(0, 0, 240, 320);

                answerSheet.drawFrame(GameCanvas.graphics, 25, Layout.meterX, Layout.meterY, 0);
                if (id == 0) {
                    drawResultBanner();
                }

                break;
            case 1:
                answerSheet.drawFrame(GameCanvas.graphics, 26, Layout.meterX + 3, Layout.sliderY + 3, 0);

                answerSheet.drawFrame(GameCanvas.graphics, 25, Layout.meterX, Layout.sliderY, 0);

                // The slider marker runs over a 91-pixel track. Example: a meter of 100 puts it 89
                // + 8 pixels below sliderY.
                answerSheet.drawFrame(GameCanvas.graphics, 24, Layout.meterX, Layout.sliderY + (91 * getMeter() / 100 - 2) + 8, 0);

                answerSheet.drawFrame(GameCanvas.graphics, 17, Layout.meterX - 13, Layout.sliderY + (91 * getMeter() / 100 - 2) - 0 + 8, 0);

                drawResultBanner();
                break;

            case 2:
                int offsetX2 = Layout.meterX;
                // one filled meter per completed part, stacked to the left
                for (int l = 0; l < animFrame; l++) {
                    offsetX2 = offsetX2 - 30;
                    GameCanvas.setClipRect(offsetX2 + 1, Layout.meterY + 99 - (99 * getStoredMeter(l) / 100 - 2), 18, 99 * getStoredMeter(l) / 100 - 2);

                    answerSheet.drawFrame(GameCanvas.graphics, 31, offsetX2 + 3, Layout.meterY + 3, 0);

                    GameCanvas.setClipRect(0, 0, 240, 320);

                    answerSheet.drawFrame(GameCanvas.graphics, 25, offsetX2, Layout.meterY, 0);
                }
                break;
        }
    }

    private static void drawMeterPair(int offsetX2, int offsetY) {

        answerSheet.drawFrame(GameCanvas.graphics, 25, Layout.meterX, offsetY, 0);

        answerSheet.drawFrame(GameCanvas.graphics, 31, offsetX2 + 3, offsetY + 3, 0);

        answerSheet.drawFrame(GameCanvas.graphics, 25, offsetX2, offsetY, 0);

        // This drawing helper also forces the first part's stored value to 100 once two or more
        // parts are complete.
        if (animFrame >= 2) {
            cardStates[0] = 100;
            answerSheet.drawFrame(GameCanvas.graphics, 31, (offsetX2 - 30) + 3, offsetY + 3, 0);

            answerSheet.drawFrame(GameCanvas.graphics, 25, offsetX2 - 30, offsetY, 0);
        }
    }

    private static void drawResultBanner() {

        // Frame 4 is drawn right after a shot and frame 1 otherwise. Drawing consumes the gameOver
        // flag, so frame 4 shows for only one paint.
        int offsetX2 = gameOver ? 4 : 1;
        gameOver = false;

        GameCanvas.setClipRect(0, 0, 240, 320);

        answerSheet.drawFrame(GameCanvas.graphics, offsetX2, (Layout.meterX - 3) + 10, Layout.meterY - 15, 0);

        answerSheet.drawFrame(GameCanvas.graphics, 14, (Layout.meterX - 3) + 10, Layout.meterY - 15, 0);
    }

    private static void showLevelMenu() {
        byte[] maxPart = new byte[]
                {
                    8, 8, 0, 4, 0
                };

        String[] partMem = new String[]
                {
                    "/14", "/11", "/9", "/8", "/8"
                };

        int[] parts = new int[]
                {
                    8, 4, 7, 5, 9
                };

        setMessage(difficulty == 0 ? GameCanvas.getText(153) : GameCanvas.getText(154));
        loadParts(maxPart, partMem, parts, 2);

        if (backgroundImage != null) {
            backgroundImage = null;
        }
        startTimer(0, false);

    }

    private static void loadAssets() {
        // Assets come from packs "/14", "/9", "/11" and "/8". resetGame2 releases the sheets
        // loaded here.
        setViewSize(240, 320);
        backLayer = (SpriteSheet) loadResource("/14", 1);
        bannerSprite = (SpriteSheet) loadResource("/9", 7);
        byte[] levelData = (byte[]) loadResource("/14", 7);
        backLayer.loadModule(0, levelData);
        // On low-end devices the back layer's startTime is zeroed.
        if (isLowEndDevice()) {
            backLayer.startTime = 0;
        }

        backSprite = (SpriteSheet) loadResource("/8", 9);
        answerSheet = (SpriteSheet) loadResource("/11", 2);

        board = new Sprite();
        board.setSheet(backLayer);

        frameSprite2 = (SpriteSheet) loadResource("/8", 5);
        Sprite.loadAnimations(0, (byte[]) loadResource("/14", 2), (byte[]) loadResource("/14", 3), (byte[]) loadResource("/14", 4), frameSprite2, true, 16, 0, 0);

        // The state starts at -1, which matches no case in updateState4, until a caller sets the
        // phase.
        state = -1;
        offsetX = levelIndex;
        cursor = 0;
        animFrame3 = 0;
        animState = 100;
        cardStates =
                new int[3];
        cooldownThrust = 0;
        aiDecr = 0;
        animStep2 = 0;
        cameraY = 0;
        playerIndex = 0;
        angleIndex = 0;
        baseX2 = 0;
        cachedShorts =
                new short[3];
        animFrame = 0;
        bonusCount3 = 0;
        attackReady = false;
        coopMode = false;
        movingBack = false;
        gameOver = false;
        gameWon = false;
        blinkPhase = false;

        loadLevelData();
    }

    /**
     * Reads three ints per difficulty level: the score pool, the angle or decay level, and the
     * base sweep speed. offsetX must be a valid level index for levelData.
     */
    private static void loadLevelData() {
        Object lev = null;

        // three values per difficulty level
        int[] levelData = (int[]) loadResource("/14", 6);
        byte[] levels = (byte[]) loadResource("/14", 5);

        // Example: level 2 reads entries 6, 7 and 8.
        animState = levelData[3 * offsetX];
        baseX2 = levelData[3 * offsetX + 2];
        angleIndex = levelData[3 * offsetX + 1];

        playerIndex = baseX2;
        cameraY = angleIndex;

        new StringBuffer().append("m_difficult_level  ").append(offsetX);
        new StringBuffer().append("m_currentSpeedAimBar ").append(playerIndex).append(" m_currentSpeedForceBar ").append(cameraY);

        Actor.load(levels, 0x0003);

        Resources.load(levels);

        playTone(0, 2, 0);
    }

    /**
     * Draws the soft-key labels for the left, right and centre positions. A value of -1 hides an
     * entry and -2 on a side key draws an icon instead of text.
     */
    static void drawMessages() {

        SpriteSheet hud = getHudSprite();

        if (reserved1 > -1) {
            comboCount2 = 27;
            if (hud != null) {
                hud.drawFrame(GameCanvas.graphics, 8, 0, GameCanvas.screenHeight(), 0);
            }
            // The text sits 2 pixels above the bottom edge, with anchor 0x0001 | 0x0020 (HCENTER |
            // BOTTOM) as in MIDP Graphics.
            drawText(0, GameCanvas.getText(reserved1), 0 + comboCount2, GameCanvas.screenHeight() - 2, 0x0001 | 0x0020);
        }
        if (bottomMessageId > -1) {
            comboCount2 = 27;

            if (hud != null) {
                hud.drawFrame(GameCanvas.graphics, 7, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 0);
            }

            drawText(0, GameCanvas.getText(bottomMessageId), GameCanvas.screenWidth() - comboCount2, GameCanvas.screenHeight() - 2, 0x0001 | 0x0020);
        }
        if (centerMessageId > -1) {
            if (hud != null) {
                hud.drawFrame(GameCanvas.graphics, 9, (GameCanvas.screenWidth() >> 1) - 0, GameCanvas.screenHeight(), 0x0001 | 0x0020);
            }

            drawText(0, GameCanvas.getText(centerMessageId), (GameCanvas.screenWidth() >> 1) - 0, GameCanvas.screenHeight() - 2, 0x0001 | 0x0020);
        }
        if (reserved1 == -2) {
            defaultSheet.setPalette(0);
            defaultSheet.drawFrame(GameCanvas.graphics, 1, 0x000a, GameCanvas.screenHeight() - 8, 0);
        }
        if (bottomMessageId == -2) {
            defaultSheet.setPalette(0);
            defaultSheet.drawFrame(GameCanvas.graphics, 1, Device.width - 0x000a, GameCanvas.screenHeight() - 8, 0);
        }
    }

    static void showMessage(int index, int type) {
        drawTimer(index, -1, type);
    }

    private static void drawTimer(int index1, int index2, int type) {
        // the two soft key labels swap sides depending on the device
        if (Device.leftSoftKeyFirst) {
            reserved1 = index1;
            bottomMessageId = type;

        } else {
            reserved1 = type;
            bottomMessageId = index1;
        }

        centerMessageId = index2;
    }

    private static void loadResources() throws Exception {
        colors =
                new int[2];
        colors[0] = 0x00ff0000;
        colors[1] = 0x0000ff00;
        defaultSheet = new SpriteSheet();
        bgSprite2 = new SpriteSheet();
        GameCanvas.openPack("/2");
        fontData = (byte[]) GameCanvas.readData(0);
        defaultSheet.load(GameCanvas.readImage(1), 0);

        bgSprite2.load(GameCanvas.readImage(2), 0);
        GameCanvas.closePack();

        defaultSheet.setFontData(fontData);
        bgSprite2.setFontData(fontData);
    }

    /**
     * If paintDirty is set, text is drawn with the system font, using colors[type], so type must
     * be 0 or 1. Otherwise the bitmap font palette is used.
     */
    static void drawText(int type, String s, int x, int y, int anchor) {
        if (paintDirty) {
            GameCanvas.setColor(colors[type]);
            GameCanvas.drawString(s, x, y, anchor);
        } else {
            defaultSheet.setPalette(type);
            defaultSheet.drawString(GameCanvas.graphics, s, x, y, anchor);
        }
    }

    private static void handleCommand(int index) {
        switch (index) {
            case 0:
                refreshScreen();
                break;
            case 1:
                if (!isReady()) {
                    tickAnimation2();
                    setState2(0);
                    resetScore();
                }
                break;
            case 2:
                startTimer(cameraY, true);
                playTone(0, 0x0004, 0);
                break;
            case 3:
                updateGame();
                break;
            case 4:
                handleInput2();
                break;
            case 5:
                drawHud2();
                break;
            case 6:
                pauseGame();
                break;
            case 7:
                pauseGame();
                refreshScreen();
                break;
        }
    }

    private static void handleInput2() {
        int keyCode = 0;

        keyCode = GameCanvas.lastKey();

        switch (state) {
            case 2:
                switch (offsetX) {
                    case 0:
                    if (collecting) {
                        collecting = false;
                        // The first pressed key group chooses the cell directly and acts as a
                        // select key (11).
                        for (int i = 0; i < assetsLoaded.length; i += 1) {
                            if (isAnyKeyPressed(assetsLoaded[i])) {
                                animFrame = (byte) i;
                                keyCode = 11;
                                break;
                            }
                        }

                    }
                    if (attackReady) {

                        // toggle the card under the cursor
                        if (((keyCode == 11) || (keyCode == 5))) {
                            new StringBuffer().append(" Data SelectedPLayer ").append(((aiDecr & (~(1 << animFrame))) >> animFrame));
                            if ((((aiDecr & (1 << animFrame)) >> animFrame) == 1)) {
                                // bonusCount3 is checked only for being non-negative, so this
                                // guard never stops the deselect when the count is 0.
                                if (bonusCount3 >= 0) {
                                    bonusCount3--;
                                    aiDecr &= ~(1 << animFrame);
                                }

                            } else if ((((aiDecr & (1 << animFrame)) >> animFrame) == 0) && bonusCount3 < 3
                                    && maxBonus - bonusCount3 > 1) {
                                new StringBuffer().append("~(1<<m_selector) ").append(~(1 << animFrame));
                                new StringBuffer().append(" Data there ").append(((cooldownThrust & (1 << animFrame)) >> animFrame));
                                if (((cooldownThrust & (1 << animFrame)) >> animFrame) == 1) {
                                    aiDecr |= (1 << animFrame);
                                    bonusCount3++;
                                    animFrame = (byte) findLetterCell2();

                                }
                            }

                        }
                        if (((keyCode == 10) || (keyCode == 3))) {
                            animFrame = (byte) (animFrame - 1);
                            // The cursor wraps around the 20 grid cells in both directions.
                            if (animFrame < 0) {
                                animFrame = 19;
                            }
                        }
                        if (((keyCode == 12) || (keyCode == 4))) {
                            animFrame = (byte) (animFrame + 1);
                            if (animFrame >= 20) {
                                animFrame = 0;
                            }
                        }

                        // Confirming needs at least one selected cell. It moves to offsetX 2,
                        // where the selected cells animate away.
                        if ((keyCode == 19) && (bonusCount3 != 0)) {
                            stepCursor2();
                            offsetX = 2;
                        }
                    }
                    break;
                }
                break;
        }
    }

    private static void setState2(int newState) {
        state = newState;
        // Both end states restart the 1000 ms result countdown and play the same tones as
        // updateState4.
        if (newState == 1 || newState == 3) {
            introFrames = 1000;
            clearTimeline();
            playTone(0, state == 1 ? 7 : 6, 1);
        }
    }

    private static void drawHud2() {

        showMessage(-2, -1);
        drawFrame();
        drawGrid();
        drawCursor();
        switch (state) {
            case 0:
                break;
            case 1:
            case 3:
                break;
            case 2:
                switch (offsetX) {
                    case 0: {
                        if (introFrames != 0) {
                            // Rounds the remaining milliseconds up to whole seconds. Example: 1001
                            // ms shows 2 and 1000 ms shows 1.
                            int warn = (introFrames + 999) / 1000;
                            drawText(0, GameCanvas.getText(203) + ": " + warn, Layout.timerX, Layout.timerY, 0x0011);
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (currentMode > 1) {
                    drawSideIndicator(attackReady);
                }
                break;
        }
    }

    private static void drawGrid() {
        int lv = 0;

        // selected cards are lifted up or down depending on the side
        int offsetY = attackReady ? 10 : -10;

        for (int X = 0; X < 20; X += 1) {
            switch (offsetX) {
                case 0:
                    if ((aiDecr & (1 << X)) == (1 << X)) {

                        board.setAnimation(0, -1);
                        board.setPosition(16 + (X * 11), Layout.boardY + offsetY);
                        board.draw();
                    }
                    break;
                case 2:
                    if ((aiDecr & (1 << X)) == (1 << X)) {

                        board.sheet.drawFrame(GameCanvas.graphics, 0, 16 + (X * 11), Layout.boardY + (animOffset) + offsetY, 0);

                        // animOffset grows by 5 for every selected cell drawn, so each later cell
                        // in the frame is drawn lower.
                        animOffset += 5;

                    }
                    break;
            }

            switch (cursor) {
                case 1: {

                    if ((aiDecr & (1 << X)) == (1 << X)) {

                        board.setAnimation(0, -1);
                        board.setPosition(16 + (X * 11), Layout.boardY + offsetY);

                        board.draw();

                    }
                    break;
                }
                case 2: {

                    if ((aiDecr & (1 << X)) == (1 << X)) {
                        board.sheet.drawFrame(GameCanvas.graphics, 0, 16 + (X * 11), Layout.boardY + (animOffset) + offsetY, 0);

                        animOffset += 5;

                    }
                    break;
                }
            }

            // Cells that are present but not selected are drawn at the base row. Selected ones are
            // drawn at the offset row unless they are animating away.
            if ((aiDecr & (1 << X)) == (1 << X)) {
                if (cursor != 2 && offsetX != 2) {
                    if ((cooldownThrust & (1 << X)) == (1 << X)) {
                        board.sheet.drawFrame(GameCanvas.graphics, 0, 16 + (X * 11), Layout.boardY + offsetY, 0);

                    }
                }
            } else {
                if ((cooldownThrust & (1 << X)) == (1 << X)) {
                    board.sheet.drawFrame(GameCanvas.graphics, 0, 16 + (X * 11), Layout.boardY, 0);

                }
            }
        }
    }

    private static void drawCursor() {
        cpuSprite.sheet.drawFrame(GameCanvas.graphics, attackReady ? 6 : 5, 16 + (animFrame * 11), Layout.boardY, 0);
    }

    private static void drawFrame() {
        backSprite.drawFrame(GameCanvas.graphics, 0, Layout.frameX, 127, 0);

        keyButtonC.setPosition(Layout.frameX, 127);
        keyButtonC.draw();
        answerSheet.drawFrame(GameCanvas.graphics, 0, Layout.frameX, 127, 0);

        board.sheet.drawFrame(GameCanvas.graphics, 7, Layout.frameX, Layout.frameY, 0);
    }
}
