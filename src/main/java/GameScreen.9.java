import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static Sprite overlaySprite;
    static Sprite focusSprite;
    static int[][] layoutTable;
    static byte[] resourceData;
    static boolean resourcesReady;
    static short[] textIndices;
    static int currentScore;
    static int menuIndex;
    static int menuCount;
    static int menuTop;
    static int menuLeft;
    static int menuStep;
    static int menuOffset;
    public static boolean touchPending = false;
    static Sprite resultSprite;
    static Image backgroundImage;
    private static final int[] laneSpeeds = {2, 2, 2, 2};
    private static final int[] cardSlots = {9, 9, 9, 9};
    private static Sprite pointerSprite;
    private static int loadCounter = 0;
    private static int loadTotal;
    // Swing speed per step, in 1/256 units
    private static final int[] punches = {64, 128, 192, 256, 384};
    private static final int[] laneOrder = {0, 0, 1, 1, 4, 3, 2};
    private static final int[][] identityPairs7 = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {6, 6}};
    private static SpriteSheet slotSheet;
    private static SpriteSheet gaugeSheet;
    private static SpriteSheet laneSheet;
    private static SpriteSheet flagSheet;
    private static int gameSpeed;
    private static int raceState;
    private static int levelColumns;
    private static int levelRows;
    private static int stateTimer;
    private static int gaugeBase;
    private static int swingClock;
    private static int feedbackTimer;
    private static byte[][] layerMaps;
    private static byte[][] layerAttributes;
    private static int pieceCount = 0;
    private static Sprite[] slotSprites = new Sprite[3];
    private static Sprite[] slotOverlays = new Sprite[3];
    private static Sprite[] gaugeSprites = new Sprite[2];
    private static int spawnTimer;
    private static int spawnIndex = 0;
    private static int spawnX;
    private static int spawnY;
    private static int spawnDelay;
    private static int spawnLimit;
    private static final int detectRange = GameCanvas.scaled(20);
    public static int[] keyStates;
    public static boolean autoPlay;
    public static int[][] laneHitboxes;
    public static final int[][] laneBounds;
    public static final int[][] gridHitboxes;
    public static final int[][] cellLayouts;
    private static final int bonusThreshold;
    private static final int bonusDuration;
    private static final int bonusPoints;
    private static int roundScore;
    private static int roundBest;
    private static int roundTarget;
    static Sprite countdownSprite;
    private static Sprite playerSprite;
    private static Sprite bannerSprite;
    private static SpriteSheet catchSheet;
    private static SpriteSheet bannerSheet;
    private static SpriteSheet extrasSheet;
    private static SpriteSheet meterSheet;
    private static int targetCount;
    private static int caughtCount;
    private static long roundTime;
    private static int missCount;
    private static int comboCount;
    private static int roundPhase;
    private static int lastCaught;
    private static int[] fallSpeeds;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static int bonusTimer;
    private static int bonusCount;
    private static int catcherPosition;
    private static int[] itemX;
    private static int[] itemY;
    private static short[] itemTypes;
    private static int activeItems;
    private static boolean roundOver;
    private static int playerStartY;
    private static int groundY;
    private static int gaugeHeight;
    static boolean cellChosen;
    private static int boostTimer;
    private static int[] levelConfig;
    private static int playerX;
    private static int playerY;
    private static int playerBob;
    // Bit mask of highlighted lane buttons: 1 = up, 2 = center, 4 = down
    private static int laneHighlights;
    private static int swingRange;
    private static int swingPhase;
    private static int swingOffset;
    private static int goodWindow;
    private static int perfectWindow;
    private static int flashTimer;
    private static int lastLane;
    private static final int[][] laneIcons;
    private static boolean gridWraps;
    private static int gridColumns;
    private static int gridRows;
    private static Sprite[][] cells;
    private static int selectedColumn;
    private static int selectedRow;
    private static Sprite cursor;
    private static Hashtable cellInfo;
    private static int gridLeft;
    private static int gridTop;
    private static int cellWidth;
    private static int cellHeight;
    static int[] cellOrder;
    static boolean gridActive;
    private static int iconSet;
    private static boolean centerEnabled;
    private static int highlightedLane;
    private static boolean upPressed;
    static boolean upHit;
    static boolean centerHit;
    static boolean downHit;
    private static boolean downPressed;
    private static boolean centerPressed;
    private static Sprite targetSprite;
    private static Sprite needleSprite;
    static int[] actorPositions;
    static Sprite[] actors;
    static byte gameMode;
    static byte difficulty;

    private static void drawLaneGauge() {
        int quarterRange = swingRange >> 2;
        // The needle offset scales swingOffset, which is bounded by swingRange >> 2, onto half the
        // gauge height. With swingRange 75 the quarter is 18, so an offset of 18 and a gauge 100
        // high gives gaugeBase + 50. quarterRange must not be zero, so swingRange must stay at 4
        // or more.
        int needleOffset = gaugeBase + swingOffset * (gaugeHeight >> 1) / quarterRange;
        // The gauge is centred at y = 200; the up and down buttons sit half a gauge height above
        // and below, and the hitboxes below are rebuilt from these same values every frame.
        int topY = 200 - (gaugeHeight >> 1);
        int bottomY = 200 + (gaugeHeight >> 1);
        if (!targetSprite.isFinished()) {
            targetSprite.x = 210;
            if (upHit) {
                targetSprite.y = topY;
            } else if (centerHit) {
                targetSprite.y = 200;
            } else if (downHit) {
                targetSprite.y = bottomY;
            }
            targetSprite.paint();
        }
        // Frame 3 marks a highlighted button and frame 1 a plain one, picked from the
        // laneHighlights bit mask.
        int upFrame = (laneHighlights & 1) != 0 ? 3 : 1;
        int centerFrame = (laneHighlights & 2) != 0 ? 3 : 1;
        int downFrame = (laneHighlights & 4) != 0 ? 3 : 1;
        flagSheet.drawFrame(GameCanvas.graphics, 23, 210, 200, 0);
        needleSprite.x = 210;
        needleSprite.y = topY + needleOffset - 16;
        needleSprite.paint();
        // A lane named in highlightedLane blinks by switching frames on odd and even frame counts,
        // overriding its mask frame; -1 disables the blink.
        int blinkFrame = (GameCanvas.frameCount & 1) != 0 ? 3 : 1;
        int upButtonFrame = highlightedLane == 0 ? blinkFrame : upFrame;
        int centerButtonFrame = highlightedLane == 1 ? blinkFrame : centerFrame;
        int downButtonFrame = highlightedLane == 2 ? blinkFrame : downFrame;
        drawLaneButton(upButtonFrame, laneIcons[iconSet][0], 210, topY);
        drawLaneButton(centerButtonFrame, laneIcons[iconSet][1], 210, 200);
        drawLaneButton(downButtonFrame, laneIcons[iconSet][2], 210, bottomY);
        // Each hitbox is x, y, width, height: a 23 pixel square starting 12 pixels left of and
        // above the button centre, so the tap area follows the gauge when gaugeHeight changes.
        // handleLaneInput reads these, so they must be set before input is processed.
        laneHitboxes[0][0] = 198;
        laneHitboxes[0][1] = topY - 12;
        laneHitboxes[0][2] = 23;
        laneHitboxes[0][3] = 23;
        laneHitboxes[1][0] = 198;
        laneHitboxes[1][1] = 188;
        laneHitboxes[1][2] = 23;
        laneHitboxes[1][3] = 23;
        laneHitboxes[2][0] = 198;
        laneHitboxes[2][1] = bottomY - 12;
        laneHitboxes[2][2] = 23;
        laneHitboxes[2][3] = 23;
        // While feedback is active the pressed button is redrawn in a result frame chosen from the
        // needle animation: 2 (perfect) shows frame 4, 4 (miss) shows frame 2, and anything else
        // shows frame 3. Only one pressed lane is drawn, and up wins over down and centre.
        if (feedbackTimer > 0) {
            int needleAnimation = needleSprite.animation;
            int resultFrame = needleAnimation == 2 ? 4 : 3;
            if (needleAnimation == 4) {
                resultFrame = 2;
            }
            if (upPressed) {
                drawLaneButton(resultFrame, laneIcons[iconSet][0], 210, topY);
                return;
            }
            if (downPressed) {
                drawLaneButton(resultFrame, laneIcons[iconSet][2], 210, bottomY);
                return;
            }
            if (centerPressed) {
                drawLaneButton(resultFrame, laneIcons[iconSet][1], 210, 200);
                return;
            }
        } else {
            // Once feedback expires the needle returns to its idle animation.
            needleSprite.setAnimation(1, 1);
        }
    }

    private static void drawLaneButton(int frame, int icon, int x, int y) {
        flagSheet.drawFrame(GameCanvas.graphics, frame, x, y, 0);
        // Icon frames start at 12 in the flag sheet, drawn over the button background frame.
        flagSheet.drawFrame(GameCanvas.graphics, 12 + icon, x, y, 0);
    }

    private static void updateRace() {
        // -1 marks a finished or not yet started race; nothing is updated or scrolled then.
        if (raceState == -1) {
            return;
        }
        switch (raceState) {
            case 0:
                setRaceState(4);
                break;
            case 1:
            case 3:
                {
                    stateTimer -= GameCanvas.frameDelta;
                    // State 1 is a win and state 3 a timeout loss; both wait for stateTimer to run
                    // out and for canEndRace to allow it before ending only once.
                    boolean won = raceState == 1;
                    if (stateTimer < 0 && canEndRace(won)) {
                        endRace(won);
                        raceState = -1;
                        return;
                    }
                    break;
                }
            case 2:
                laneHighlights = 0;
                // Positions are 24.8 fixed point, so >> 8 compares whole pixels. When the player
                // reaches the second actor the finish animations start, and the check on animation
                // 4 stops them from being restarted every frame.
                if (actorPositions[0] >> 8 <= actorPositions[1] >> 8 && getActorAnimation(0) != 4) {
                    setActorAnimation(0, 4);
                    setActorAnimation(1, 6);
                }
                if (getActorAnimation(0) == 4) {
                    updateActors();
                    if (isActorAnimationDone(0)) {
                        setRaceState(1);
                    }
                } else {
                    int direction = advanceSwing();
                    // The needle moves in the sign of the swing direction, so it goes both up and
                    // down the gauge.
                    swingOffset *= direction;
                    handleLaneInput();
                    if (boostTimer > 0) {
                        applyPlayerMotion();
                        boostTimer -= GameCanvas.frameDelta;
                    }
                    if (getTimeLeft() <= 0L) {
                        setRaceState(3);
                    }
                    if (flashTimer > 0) {
                        flashTimer++;
                        if (flashTimer > 10) {
                            flashTimer = 0;
                        }
                    }
                }
                targetSprite.update(GameCanvas.frameDelta);
                needleSprite.update(GameCanvas.frameDelta);
                break;
            case 4:
                stateTimer -= GameCanvas.frameDelta;
                // The timer is reset every countdown frame, so the race clock only starts running
                // once state 2 begins. The level time comes from five ints per difficulty.
                setTimer(levelConfig[difficulty * 5] + 50000, false);
                if (countdownSprite.isFinished() && stateTimer < 0) {
                    setRaceState(2);
                }
                break;
            case 5:
                updateActors();
                break;
            default:
                break;
        }
        // The camera keeps the player 120 pixels from the left and 160 from the top of the 240x320
        // viewport, with the bob included so the view moves with the stride.
        int cameraX = playerX - 120;
        int cameraY = playerY + playerBob - 160;
        // Actor 0 keeps tracking playerY in fixed point even while its animation is driving it.
        actorPositions[0] = playerY << 8;
        Sprite.scrollLayer(0, cameraX, cameraY);
        Sprite.scrollLayer(1, cameraX, cameraY);
    }

    // Moves the needle back and forth over the gauge; returns the direction of travel
    private static int advanceSwing() {
        // swingClock is advanced and then reset to zero every call, so the swing step does not
        // depend on frame time; swingPhase always grows by exactly punches[gameSpeed] per update.
        swingClock += GameCanvas.frameDelta;
        swingPhase += punches[gameSpeed];
        swingClock = 0;
        // swingPhase holds the position in 1/256 units; once its integer part passes swingRange
        // the cycle restarts at zero. With swingRange 75 and the top speed of 384, one cycle takes
        // about 50 updates.
        if (swingPhase >> 8 > swingRange) {
            swingPhase = 0;
        }
        swingOffset = swingPhase >> 8;
        int direction = 1;
        // Folds the linear phase into a triangle wave: past half the range the offset counts back
        // down and the returned direction becomes -1. For example, with a range of 75 a phase of
        // 50 gives 75 - 50 = 25.
        if (swingOffset > swingRange >> 1) {
            swingOffset = swingRange - swingOffset;
            direction = -1;
        }
        // A second fold keeps the offset within a quarter of the range, so it stays between 0 and
        // swingRange >> 2 before the caller multiplies it by the direction.
        if (swingOffset > swingRange >> 2) {
            swingOffset = (swingRange >> 1) - swingOffset;
        }
        return direction;
    }

    private static void handleLaneInput() {
        // The needle centre is measured against the gauge centred at 200; the windows below
        // compare it with the top edge (200), the middle (200 + half) and the bottom (200 +
        // gaugeHeight).
        int needleCenter = needleSprite.y + gaugeHeight / 2;
        downHit = false;
        centerHit = false;
        upHit = false;
        int touchedLane = -1;
        boolean upTouched = false;
        boolean centerTouched = false;
        boolean downTouched = false;
        // Only the first hitbox hit by a pending touch counts, and the touch is used up whether or
        // not it lands on a button.
        if (touchPending) {
            touchPending = false;
            for (int lane = 0; lane < laneHitboxes.length; lane++) {
                if (isTouched(laneHitboxes[lane])) {
                    touchedLane = lane;
                    break;
                }
            }
        }
        switch (touchedLane) {
            case 0:
                System.out.println("upbtu");
                upTouched = true;
                break;
            case 1:
                System.out.println("centerbtu");
                centerTouched = true;
                break;
            case 2:
                System.out.println("downrbtu");
                downTouched = true;
                break;
            default:
                break;
        }
        if (upTouched) {
            // Pressing the same lane as the last successful hit is ignored, so lanes must
            // alternate. lastLane is only updated on a perfect or good hit, not on a miss.
            if (lastLane != 0) {
                upPressed = true;
                downPressed = false;
                centerPressed = false;
                feedbackTimer = 200;
                // Perfect hit: the needle is within perfectWindow of the target edge. It gives a
                // boost and raises gameSpeed, capped at the last index of punches. A good hit
                // still boosts but lowers the speed; a miss gives no boost and also lowers it,
                // floored at 0.
                if (needleCenter < 200 + perfectWindow) {
                    upHit = true;
                    boostTimer = 150;
                    targetSprite.setAnimation(0, 1);
                    needleSprite.setAnimation(2, 1);
                    gameSpeed++;
                    if (gameSpeed >= punches.length) {
                        gameSpeed = punches.length - 1;
                    }
                    lastLane = 0;
                    return;
                }
                if (needleCenter < 200 + goodWindow) {
                    boostTimer = 150;
                    targetSprite.setAnimation(0, 1);
                    needleSprite.setAnimation(3, 1);
                    gameSpeed--;
                    if (gameSpeed < 0) {
                        gameSpeed = 0;
                    }
                    lastLane = 0;
                    return;
                }
                needleSprite.setAnimation(4, 1);
                gameSpeed--;
                if (gameSpeed < 0) {
                    gameSpeed = 0;
                    return;
                }
            }
        } else if (downTouched) {
            if (lastLane != 2) {
                upPressed = false;
                downPressed = true;
                centerPressed = false;
                feedbackTimer = 200;
                if (needleCenter > 200 + gaugeHeight - perfectWindow) {
                    downHit = true;
                    boostTimer = 150;
                    targetSprite.setAnimation(0, 1);
                    needleSprite.setAnimation(2, 1);
                    gameSpeed++;
                    if (gameSpeed >= punches.length) {
                        gameSpeed = punches.length - 1;
                    }
                    lastLane = 2;
                    return;
                }
                if (needleCenter > 200 + gaugeHeight - goodWindow) {
                    boostTimer = 150;
                    targetSprite.setAnimation(0, 1);
                    needleSprite.setAnimation(3, 1);
                    gameSpeed--;
                    if (gameSpeed < 0) {
                        gameSpeed = 0;
                    }
                    lastLane = 2;
                    return;
                }
                needleSprite.setAnimation(4, 1);
                gameSpeed--;
                if (gameSpeed < 0) {
                    gameSpeed = 0;
                    return;
                }
            }
        } else if (centerTouched && centerEnabled && lastLane != 1) {
            upPressed = false;
            downPressed = false;
            centerPressed = true;
            feedbackTimer = 200;
            // The centre lane scores only when centerEnabled is set, using a window on both sides
            // of the gauge middle.
            if (needleCenter > 200 + (gaugeHeight >> 1) - perfectWindow && needleCenter < 200 + (gaugeHeight >> 1) + perfectWindow) {
                centerHit = true;
                boostTimer = 150;
                targetSprite.setAnimation(0, 1);
                needleSprite.setAnimation(2, 1);
                gameSpeed++;
                if (gameSpeed >= punches.length) {
                    gameSpeed = punches.length - 1;
                }
                lastLane = 1;
                return;
            }
            if (needleCenter > 200 + (gaugeHeight >> 1) - goodWindow && needleCenter < 200 + (gaugeHeight >> 1) + goodWindow) {
                boostTimer = 150;
                targetSprite.setAnimation(0, 1);
                needleSprite.setAnimation(3, 1);
                gameSpeed--;
                if (gameSpeed < 0) {
                    gameSpeed = 0;
                }
                lastLane = 1;
                return;
            }
            needleSprite.setAnimation(4, 1);
            gameSpeed--;
            if (gameSpeed < 0) {
                gameSpeed = 0;
            }
        }
    }

    private static void applyPlayerMotion() {
        Sprite player = actors[0];
        SpriteSheet sheet = player.sheet;
        int previousFrame = player.frame;
        // Frame displacement is the vertical travel the current walk frame has shown so far.
        // playerY only takes on a step when the animation wraps, and in between the partial step
        // is shown through playerBob.
        int previousDisplacement = sheet.frameDisplacement(previousFrame);
        updateActors();
        int frame = player.frame;
        int displacement = sheet.frameDisplacement(frame);
        // The animation wrapped around: commit the full step of the last cycle
        if (frame < previousFrame) {
            playerY += previousDisplacement;
        }
        playerBob = displacement;
    }

    private static void releaseRaceResources() {
        Sprite.freeLayer(0);
        Sprite.freeLayer(1);
        if (slotSheet != null) {
            slotSheet.release();
        }
        slotSheet = null;
        if (gaugeSheet != null) {
            gaugeSheet.release();
        }
        gaugeSheet = null;
        if (laneSheet != null) {
            laneSheet.release();
        }
        laneSheet = null;
        if (flagSheet != null) {
            flagSheet.release();
        }
        flagSheet = null;
        // Layers 0 and 1 are the only ones filled in initRace; indices 2 and 3 of the four-slot
        // arrays stay unused here.
        layerMaps[0] = layerMaps[1] = null;
        layerAttributes[0] = layerAttributes[1] = null;
        levelConfig = null;
        centerPressed = false;
        upPressed = false;
        downPressed = false;
        resetLoader();
        releasePlayfield();
        System.gc();
    }

    private static void queueRaceResources() {
        // The three arrays run in parallel, one entry per resource: type, file and index inside
        // the file. They must stay the same length.
        byte[] types = {8, 0, 4, 5, 5, 5, 4, 5, 5, 5};
        String[] files = {"/19", "/11", "/25", "/25", "/25", "/25", "/25", "/25", "/25", "/25"};
        int[] indices = {4, 2, 0, 1, 2, 3, 4, 5, 6, 7};
        setLoadingText(GameCanvas.getText(161));
        queueResources(types, files, indices, 2);
        setTimer(0, false);
    }

    private static void initRace() {
        if (backgroundImage != null) {
            backgroundImage = null;
        }
        raceState = -1;
        stateTimer = 0;
        swingClock = 0;
        feedbackTimer = 0;
        boostTimer = 0;
        laneHighlights = 0;
        swingPhase = 0;
        swingOffset = 0;
        flashTimer = 0;
        lastLane = 0;
        layerMaps = new byte[4][];
        layerAttributes = new byte[4][];
        centerPressed = false;
        upPressed = false;
        downPressed = false;
        // The race starts at the fastest swing, the last index of punches.
        gameSpeed = punches.length - 1;
        gaugeBase = GameCanvas.getScreenHeight() * 1 / 4;
        swingRange = 75;
        slotSheet = (SpriteSheet) loadResource("/25", 0);
        gaugeSheet = (SpriteSheet) loadResource("/25", 4);
        flagSheet = (SpriteSheet) loadResource("/11", 2);
        laneSheet = (SpriteSheet) loadResource("/19", 1);
        byte[] frameData = (byte[]) loadResource("/19", 3);
        laneSheet.setFrameData(0, frameData);
        if (isLowEndDevice()) {
            laneSheet.drawMode = 0;
        }
        int[] gaugeRect = new int[4];
        flagSheet.getFrameRect(23, 0, gaugeRect, 0);
        gaugeHeight = flagSheet.getFrameHeight(23);
        centerEnabled = true;
        iconSet = 0;
        highlightedLane = -1;
        goodWindow = 25;
        perfectWindow = 15;
        layerMaps[0] = (byte[]) loadResource("/25", 2);
        layerAttributes[0] = (byte[]) loadResource("/25", 3);
        layerMaps[1] = (byte[]) loadResource("/25", 6);
        layerAttributes[1] = (byte[]) loadResource("/25", 7);
        levelConfig = (int[]) loadResource("/19", 2);
        byte[] levelHeader = (byte[]) loadResource("/25", 1);
        levelColumns = GameCanvas.readShort(levelHeader, 0);
        levelRows = GameCanvas.readShort(levelHeader, 2);
        Sprite.setViewport(240, 320, 24, 24);
        Sprite.loadLayer(0, levelHeader, layerMaps[0], layerAttributes[0], slotSheet, true, 16, 0, 0);
        Sprite.loadLayer(1, levelHeader, layerMaps[1], layerAttributes[1], gaugeSheet, false, 16, 0, 0);
        // levelConfig holds five ints per difficulty: index 0 is the time limit and index 1 the
        // ground row. Rows are 24 pixels tall, so row 10 gives y = 240.
        groundY = levelConfig[difficulty * 5 + 1] * 24;
        // The player starts 15 percent of the level height below the ground row. For example, 100
        // rows gives 100 * 24 * 15 / 100 = 360, plus groundY.
        playerStartY = levelRows * 24 * 15 / 100 + groundY;
        initPlayfield();
        configureView(2);
        playerX = levelColumns * 24 / 2;
        playerY = playerStartY;
        playerBob = 0;
        // Actor positions are passed in 24.8 fixed point.
        createActor(0, 15, 99, playerX << 8, playerY << 8);
        int secondActorY = playerStartY - groundY;
        createActor(1, 15, 101, playerX << 8, secondActorY << 8);
        setActorAnimationMap(15, laneOrder);
        setActorFramePairs(15, identityPairs7);
        setActorSheet(15, laneSheet, 0);
        setActorAnimation(0, 2);
        setActorAnimation(1, 5);
        if (isLowEndDevice()) {
            setActorStyle(0, 0);
            setActorStyle(1, 0);
        }
        needleSprite = new Sprite();
        needleSprite.setSheet(flagSheet);
        needleSprite.setAnimation(1, 1);
        Sprite target = new Sprite();
        target.setSheet(flagSheet);
        target.setAnimation(5, 1);
        target.x = 210;
        target.y = 200;
        targetSprite = target;
        if (isLowEndDevice()) {
            setActorStyle(0, 0);
            setActorStyle(1, 0);
        }
    }

    private static int getCellCount() {
        return gridColumns * gridRows;
    }

    private static void selectCell(int column, int row, boolean wrap) {
        selectedColumn = column;
        selectedRow = row;
        // Wrapping applies only when the grid allows it and the caller asks for it; otherwise the
        // value is clamped to the edge. Adding the size first keeps the modulo non-negative for a
        // step of -1.
        if (gridWraps && wrap) {
            selectedColumn = (selectedColumn + gridColumns) % gridColumns;
            selectedRow = (selectedRow + gridRows) % gridRows;
        } else {
            selectedColumn = GameCanvas.min(GameCanvas.max(selectedColumn, 0), gridColumns - 1);
            selectedRow = GameCanvas.min(GameCanvas.max(selectedRow, 0), gridRows - 1);
        }
        cursor.x = cells[selectedColumn][selectedRow].x;
        cursor.y = cells[selectedColumn][selectedRow].y;
    }

    private static void initGrid(int columns, int rows, int width, int height) {
        gridActive = true;
        gridColumns = columns;
        gridRows = rows;
        cells = new Sprite[gridColumns][gridRows];
        cellWidth = width;
        cellHeight = height;
        int totalWidth = cellWidth * gridColumns;
        int totalHeight = cellHeight * gridRows;
        // Centres the grid horizontally; adding half a cell back suggests the cell x is the sprite
        // centre. Vertically the grid sits 20 pixels above centre.
        gridLeft = (GameCanvas.getScreenWidth() - totalWidth + cellWidth) / 2 + 0;
        gridTop = (GameCanvas.getScreenHeight() - totalHeight + cellHeight) / 2 - 20;
        cellInfo.clear();
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < gridColumns; column++) {
                cells[column][row] = new Sprite();
                // Each cell maps to {column, row, -1}; the third value starts at -1.
                int[] info = {column, row, -1};
                cellInfo.put(cells[column][row], info);
                positionCell(column, row);
            }
        }
        cursor = new Sprite();
        selectedColumn = gridColumns / 2;
        selectedRow = gridRows / 2;
        createCellOrder();
    }

    private static void createCellOrder() {
        cellOrder = IndexUtil.createSequence(getCellCount());
    }

    private static void shuffleCellOrder() {
        IndexUtil.shuffle(cellOrder, 0, cellOrder.length);
    }

    private static void positionCell(int column, int row) {
        Sprite cell = cells[column][row];
        cell.x = cellX(column);
        cell.y = cellY(row);
    }

    private static int cellX(int column) {
        return gridLeft + column * cellWidth;
    }

    private static int cellY(int row) {
        return gridTop + row * cellHeight;
    }

    private static void setCellSheet(SpriteSheet sheet) {
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < gridColumns; column++) {
                cells[column][row].setSheet(sheet);
            }
        }
    }

    private static void setCursorSheet(SpriteSheet sheet) {
        cursor.setSheet(sheet);
    }

    private static Sprite getCell(int index) {
        // Linear indices are row-major: index = row * gridColumns + column.
        return cells[index % gridColumns][index / gridColumns];
    }

    private static Sprite getCellInOrder(int index) {
        return getCell(cellOrder[index]);
    }

    private static Sprite getSelectedCell() {
        return cells[selectedColumn][selectedRow];
    }

    private static Sprite getCursor() {
        return cursor;
    }

    private static void updateGridInput() {
        if (cells != null && gridActive) {
            int key = GameCanvas.readKey();
            cellChosen = false;
            if (touchPending) {
                touchPending = false;
                for (int i = 0; i < gridHitboxes.length; i++) {
                    if (isTouched(gridHitboxes[i])) {
                        int touchX = gridHitboxes[i][0];
                        int touchY = gridHitboxes[i][1];
                        // Column and row come from the hitbox origin, not the touch point: columns
                        // are 45 pixels wide starting at 13, and rows are matched to fixed top
                        // edges. A hitbox with another y leaves the row unchanged.
                        selectedColumn = (touchX - 13) / 45;
                        if (touchY == 13) {
                            selectedRow = 0;
                        } else if (touchY == 71) {
                            selectedRow = 1;
                        } else if (touchY == 131) {
                            selectedRow = 2;
                        } else if (touchY == 190) {
                            selectedRow = 3;
                        }
                        if (selectedColumn < 0) {
                            selectedColumn = 0;
                        }
                        if (selectedRow < 0) {
                            selectedRow = 0;
                        }
                        cellChosen = true;
                        System.out.println("selectionX is " + selectedColumn);
                        System.out.println("selectionY is " + selectedRow);
                        break;
                    }
                }
            }
            if (key == 1 || key == 8) {
                selectedRow--;
            }
            if (key == 2 || key == 14) {
                selectedRow++;
            }
            if (key == 3 || key == 10) {
                selectedColumn--;
            }
            if (key == 4 || key == 12) {
                selectedColumn++;
            }
            if (key == 5) {
                cellChosen = true;
            }
            // Keys and touches can push the selection outside the grid; selectCell wraps or clamps
            // it before the cursor moves.
            selectCell(selectedColumn, selectedRow, true);
            cursor.update(GameCanvas.frameDelta);
        }
    }

    private static void updateCells(int delta) {
        if (cells == null) {
            return;
        }
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < gridColumns; column++) {
                cells[column][row].update(delta);
            }
        }
    }

    private static void releaseGrid() {
        cells = null;
        cursor = null;
        cellOrder = null;
    }

    private static void runLoadStep(int step) {
        switch (step) {
            case 0:
                break;
            case 1:
                if (!isLoading()) {
                    loadCatchAssets();
                    finishLoading();
                    return;
                }
                return;
            case 2:
                setTimer(10, false);
                startTransition(0, 4, 0);
                return;
            case 3:
                startCatchRound();
                return;
            case 4:
                updateCatchRound();
                return;
            case 5:
                endCatchRound();
                return;
            case 6:
                if (catchSheet != null) {
                    catchSheet.release();
                }
                if (bannerSheet != null) {
                    bannerSheet.release();
                }
                if (extrasSheet != null) {
                    extrasSheet.release();
                }
                catchSheet = null;
                // Clearing slotSprites makes queueCatchResources allocate a fresh array next time.
                slotSprites = null;
                pieceCount = 0;
                missCount = 0;
                roundPhase = 1;
                bannerSprite = null;
                GameCanvas.finishScreen();
                return;
            case 7:
                resetRound(0);
                roundPhase = 0;
                missCount = 0;
                resetCatchRound();
                break;
            default:
                return;
        }
        queueCatchResources();
    }

    private static void loadCatchAssets() {
        bannerSheet = (SpriteSheet) loadResource("/12", 1);
        bannerSprite.setSheet(bannerSheet);
        bannerSprite.setAnimation(0, -1);
        extrasSheet = (SpriteSheet) loadResource("/12", 2);
        catchSheet = (SpriteSheet) loadResource("/6", 1);
        int[] settings = (int[]) loadResource("/6", 2);
        targetCount = settings[4 * difficulty];
        for (int i = 1; i < 4; i++) {
            fallSpeeds[i - 1] = settings[4 * difficulty + i];
            new StringBuffer().append(" Speed Loaded for Current Dif. ").append(fallSpeeds[i - 1]);
        }
        meterSheet = (SpriteSheet) loadResource("/6", 1);
        for (int i = 0; i < 2; i++) {
            gaugeSprites[i].setSheet(meterSheet);
            if (i == 0) {
                gaugeSprites[0].setAnimation(21, 1);
            }
        }
        for (int i = 0; i < 3; i++) {
            slotSprites[i].setSheet(catchSheet);
            slotSprites[i].setAnimation(13, 1);
            slotOverlays[i].setSheet(catchSheet);
        }
        playerSprite.setSheet(catchSheet);
        playerSprite.setAnimation(0, -1);
        caughtCount = 0;
        roundTime = 0L;
        comboCount = 0;
        lastCaught = -1;
    }

    private static void queueCatchResources() {
        byte[] types = {8, 8, 8};
        String[] files = {"/6", "/12", "/11"};
        int[] indices = {3, 3, 4};
        // gameMode 0 and other modes show different loading texts.
        setLoadingText(gameMode == 0 ? GameCanvas.getText(145) : GameCanvas.getText(146));
        queueResources(types, files, indices, 2);
        if (slotSprites == null) {
            slotSprites = new Sprite[3];
        }
        if (slotOverlays == null) {
            slotOverlays = new Sprite[3];
        }
        bannerSprite = new Sprite();
        for (int i = 0; i < 3; i++) {
            slotSprites[i] = new Sprite();
            slotOverlays[i] = new Sprite();
        }
        playerSprite = new Sprite();
        for (int i = 0; i < 2; i++) {
            gaugeSprites[i] = new Sprite();
        }
        setTimer(0, false);
        // roundPhase is set twice; the later assignment to 0 is the value that stays.
        roundPhase = difficulty;
        targetCount = 0;
        caughtCount = 0;
        roundTime = 0L;
        missCount = 0;
        comboCount = 0;
        roundPhase = 0;
        lastCaught = -1;
        fallSpeeds = new int[3];
        leftPressed = false;
        rightPressed = false;
        bonusTimer = 0;
        bonusCount = 0;
        // Each round starts with the catcher at position 85 and no active items; the three item
        // arrays are allocated together and share one index.
        catcherPosition = 85;
        itemX = new int[3];
        itemY = new int[3];
        itemTypes = new short[3];
        activeItems = 0;
        roundOver = false;
    }
}
