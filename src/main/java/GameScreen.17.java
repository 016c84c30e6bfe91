import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static Sprite activeSprite;
    static byte[] levelParams;
    static byte[] auxData;
    static boolean roundFlag;
    static boolean pendingFlag;
    static boolean readyFlag;
    static short[] shortTable;
    static int[] valueTable;
    static Sprite[] spritePool;
    static int keyFrameWidth;
    static int keySpacing;
    static int selectedKey;
    static int inputIndex;
    static int hitCount;
    static int missCount;
    static int aiProbability;
    static int aiDecrement;
    static int markerX;
    static int comboCount;
    static int markerTargetX;
    static int markerStartX;
    static int moveTicks;
    static int stepTicks;
    static int playPhase;
    static int result;
    static int roundTimer;
    static int roundCount;
    static int scrollX;
    static int animTimer;
    static int fadeLevel;
    static int delayCounter;
    static int frameCounter;
    static int blinkTimer;
    static int waitTimer;
    static SpriteSheet keySheet;
    static byte selectedLevel;
    static byte[][] keyRows;
    static int difficulty = 0;
    static boolean coopMode;
    static boolean turnFlag;
    static boolean pauseRequested = false;
    static Image levelImage;
    int extraState;

    private static final int[] speedTable = {40, 60, 80, 100, 120};
    private static byte phase;
    private static byte difficulty5;
    private static SpriteSheet bgLayer2;
    private static int lastCmd;

    private static final int[] offsetsA = {0, 0, 0, 0};
    private static final int[] dirY = { 2, 2, 1, 1};
    private static final int[] frameSeqA = {4, 4, 5, 5};
    private static final int[] deathFrames = {10, 10, 10, 10};
    private static final int[] fadeLimits = {9, 9, 9, 9};
    private static final int[] fadeSpeeds = {8, 8, 8, 8};
    private static final int[] deathFrames2 = {11, 11, 11, 11};
    private static final int[] bonusFrames = {1, 1, 1, 1};
    private static final int[] fadeZeros = {0, 0, 0, 0};
    private static final int[] fadeSteps = {3, 3, 3, 3};
    private static final int[] burstFrames = {4, 4, 4, 4};
    private static final int[] burstStep = {14, 14, 14, 14};
    private static final int[] carFrameDelays = {11, 11, 11, 11};
    private static Sprite menuCursor2;

    static byte minigameId;

    private static final int[][] gridTable;

    private static SpriteSheet hudLayer;
    static SpriteSheet cardLayer;

    private static final int[][] gridTable2;
    static int currentMode;
    private static int nextState;
    private static long timeLeft;
    private static int stateTicks;
    private static boolean active;
    private static boolean timedMode;
    private static boolean won;
    private static int startTime;

    static SpriteSheet menuLayer;
    static Sprite confirmButton;

    private static boolean toggleFlag;
    private static boolean inputEnabled;
    private static boolean acceptInput;

    private static Sprite[] enemySprites;

    private static int[] enemyPositions;

    private static Sprite shipSprite;
    private static Sprite bottomSprite;
    private static Sprite centerSprite;
    private static int pendingSteps;
    private static long elapsedTicks;

    private static SpriteSheet bgSprite;
    private static SpriteSheet pieceLayerB;
    private static SpriteSheet pieceLayerC;
    private static SpriteSheet keySprite;
    private static SpriteSheet frameLayer;
    private static SpriteSheet hudFont;

    private static int enemyCount;

    private static Sprite scoreSprite;

    private static final int baseY;
    private static final int screenHeight;
    private static final int baseX;

    private static SpriteSheet backdropSprite;
    static byte difficulty4;
    static byte[] flagBytes;
    static byte shuffleLength;
    static byte levelIndex;
    private static int cycleEnd;
    private static int frameTickJ;
    private static int frameTickK;
    private static int frameTickL;
    private static int stepDelay;
    private static int dialog;
    private static int blinkDelay;
    private static int cooldownTicks;
    private static int fxDelay;
    private static int delayTicks;
    private static int cooldownFire;

    private static void moveSprites(int targetX, int limitY) {
        boolean moved = false;
        // Only the first length - enemyCount sprites move toward the target; the rest stay where
        // they are.
        for (int idx = 0; idx < enemySprites.length - enemyCount; idx++) {
            Sprite sprite = enemySprites[idx];

            if (sprite.x < targetX) {
                sprite.x += 3;
                if (sprite.x > targetX) {
                    sprite.x = targetX;
                }
                if (sprite.sheet == bgSprite) {
                    sprite.setAnimation(29, -1);
                }
                else {
                    sprite.setAnimation(29, -1);
                }
            }
            else if (sprite.x > targetX) {
                sprite.x -= 3;
                if (sprite.x < targetX) {
                    sprite.x = targetX;
                }
                if (sprite.sheet == bgSprite) {
                    sprite.setAnimation(29, -1);
                }
                else {
                    sprite.setAnimation(29, -1);
                }
            }
            int dist;
            // Within 30 pixels of the target a sprite walks up until it reaches limitY, then stops
            // animating and no longer counts as moving.
            if (Math.abs(dist = targetX - sprite.x) < 30) {
                if (sprite.y <= limitY) {
                    sprite.setAnimation(-1, -1);
                    continue;
                }
                else {
                    sprite.y -= 3;
                }
            }
            moved = true;
        }
        // pendingSteps only advances once every moving sprite has arrived, so the caller's step
        // waits for the whole group.
        if (!moved) {
            pendingSteps++;
        }

        // When elapsedTicks is zero the sprites' animations are offset by random times so they do
        // not play in step.
        if (elapsedTicks == 0L) {
            randomizeDelays();
        }
    }

    private static void advanceSprites() {
        // Only the first sprite's x is compared, so the whole group moves together until it passes
        // that bound.
        if ((getFirstSprite()).x < screenHeight) {
            for (int i = 0; i < enemySprites.length; i++) {
                enemySprites[i].x += 3;
                enemySprites[i].setAnimation(29, -1);
            }
        } else {
            for (int i = 0; i < enemySprites.length; i++) {
                enemySprites[i].setAnimation(5, -1);
            }
            pendingSteps++;
        }
        if (elapsedTicks == 0L) {
            randomizeDelays();
        }
    }

    private static void drawSelection(boolean withSecond) {
        int centerX = getScreenWidth() / 2;

        int centerY = getScreenHeight() / 2;

        int firstFrame;

        int secondFrame;

        if (!isPlayerTurn()) {
            firstFrame = 13;
        } else {
            // During the player's turn the frame pair depends on difficulty4, two frames per
            // level; otherwise the fixed pair 13 and 14 is used.
            firstFrame = 7 + difficulty4 * 2;
        }

        // The second frame of the pair is drawn after the sprites so it overlays them.
        secondFrame = firstFrame + 1;

        frameLayer.paintFrame(graphics, firstFrame, centerX, centerY, 0);

        drawSprites(true);
        shipSprite.update(frameTime);
        shipSprite.draw();
        if (withSecond) {
            bottomSprite.draw();
            bottomSprite.update(frameTime);
        }

        frameLayer.paintFrame(graphics, secondFrame, centerX, centerY, 0);
    }

    // Draws the sprites ordered by their y position, back to front.
    private static void drawSprites(boolean all) {
        int[] indices = new int[enemySprites.length];

        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }

        // This pass orders indices by ascending y so sprites lower on screen draw later and appear
        // in front. It runs in quadratic time, which is fine for the few sprites used.
        for (int i = 1; i < indices.length; i++) {
            for (int j = 0; j < i; j++) {
                if ((enemySprites[indices[j]]).y > (enemySprites[indices[i]]).y) {
                    int tmp = indices[j];

                    indices[j] = indices[i];
                    indices[i] = tmp;
                }
            }
        }

        for (int i = 0; i < indices.length; i++) {
            int k;
            // Without the all flag only indices below shuffleLength draw; since the array length
            // is shuffleLength, that already covers every sprite.
            if ((k = indices[i]) < shuffleLength || all) {
                Sprite sprite = enemySprites[k];

                // While the pause menu is open sprite animations are not advanced, so they freeze
                // in place.
                if (!coopMode) {
                    sprite.update(frameTime);
                }

                SpriteSheet sheet;

                (sheet = sprite.sheet).drawOrder = enemyPositions[k];

                int frame;
                if ((frame = sprite.frameIndex) != -1) {
                    int viewX = graphics.getTranslateX(), viewY = graphics.getTranslateY();
                    sheet.paintFrameFlipped(graphics, frame, sprite.flipMode, sprite.x +
                        viewX, sprite.y + viewY, sprite.anchor);
                }
            }
        }
    }

    private static void loadPieces() {
        int i;
        openResource("/" + 5);
        bgSprite = MathUtil.loadSheet("/" + 5, 9, false);
        for (i = 0; i < 9; i++) {
            byte[] data = (byte[]) readResource(13 + i);

            bgSprite.setFrameData(i, data);
        }

        closeResource();

        openResource("/" + 5);
        pieceLayerB = MathUtil.loadOpenSheet(10, false);
        for (i = 0; i < 5; i++) {
            byte[] data = (byte[]) readResource(22 + i);

            pieceLayerB.setFrameData(i, data);
        }

        closeResource();

        frameLayer = MathUtil.loadSheet("/" + 23, 14, false);

        enemySprites = new Sprite[shuffleLength];
        enemyPositions = new int[enemySprites.length];

        // Each flag byte picks the sheet and the draw-order value for its sprite, so flagBytes
        // needs at least shuffleLength entries.
        for (i = 0; i < enemySprites.length; i++) {
            enemySprites[i] = new Sprite();
            byte flag;
            boolean isA = isAltRoute(flag = flagBytes[i]);
            int route = routeIndex(flag);
            enemySprites[i].setSheet(isA ? pieceLayerB : bgSprite);

            enemyPositions[i] = route;
        }

        shipSprite = new Sprite();
        bottomSprite = new Sprite();
        centerSprite = new Sprite();

        pieceLayerC = MathUtil.loadSheet("/" + 23, 0, false);
        keySprite = MathUtil.loadSheet("/" + 23, 3, false);
        shipSprite.setSheet(keySprite);

        bottomSprite.setSheet(keySprite);

        centerSprite.setSheet(pieceLayerC);

        enemyCount = 0;

        // Each loading step bumps pendingSteps so the loader moves to its next step.
        pendingSteps++;
    }

    private static void loadTitle() {
        hudFont = MathUtil.loadSheet("/" + 23, 15, false);

        scoreSprite = new Sprite();
        scoreSprite.setSheet(hudFont);
        scoreSprite.setAnimation(-1, -1);

        pendingSteps++;
    }

    private static void drawBanner(SpriteSheet sprite, String name, int resH, int resV, int frameId, int tileID) {
        byte[] h;

        byte[] v;

        byte[] d;

        openResource(name);

        h = (byte[]) readResource(resH);

        v = (byte[]) readResource(resV);

        d = (byte[]) readResource(frameId);

        closeResource();

        Sprite.createBackdrop(getScreenWidth(), getScreenHeight(), tileID, tileID);

        Sprite.renderTiles(0, d, h, v, sprite, true, 16, 0, 1);

        pendingSteps++;
    }

    private static void placeSprites() {

        int i;

        for (i = 0; i < enemySprites.length; i++) {

            enemySprites[i].x = -80 + MathUtil.nextRandom(5);
            enemySprites[i].y = baseY + MathUtil.nextRandom(2);
            enemySprites[i].setAnimation(5, -1);
        }

        // Fixed offsets spread up to five sprites into a formation; any extra sprites keep only
        // the random spread.
        if (enemySprites.length > 0) {
            enemySprites[0].x += 0;
            enemySprites[0].y += 40;
        }

        if (enemySprites.length > 1) {
            enemySprites[1].x += 40;
            enemySprites[1].y += 20;
        }

        if (enemySprites.length > 2) {
            enemySprites[2].x += 20;
            enemySprites[2].y -= 20;
        }

        if (enemySprites.length > 3) {
            enemySprites[3].x -= 20;
            enemySprites[3].y -= 20;
        }

        if (enemySprites.length > 4) {
            enemySprites[4].x -= 40;
            enemySprites[4].y += 20;
        }

        shipSprite.x = baseX;
        shipSprite.y = baseY - 20;
        shipSprite.setAnimation(3, -1);

        bottomSprite.x = shipSprite.x + 20;
        bottomSprite.y = baseY + 20;
        bottomSprite.setAnimation(0, -1);

        centerSprite.x = getScreenWidth() / 2;

        centerSprite.y = getScreenHeight() / 2;

        centerSprite.setAnimation(-1, -1);

        pendingSteps++;

        // Starting animations at random times keeps the sprites from animating in step.
        randomizeDelays();
    }

    private static void randomizeDelays() {
        for (int i = 0; i < enemySprites.length; i++) {
            enemySprites[i].update(MathUtil.nextRandom(10000));
        }
    }

    private static SpriteSheet getMainLayer() {
        return keySprite;
    }

    private static Sprite getFirstSprite() {
        return enemySprites[0];
    }

    // Inserts a '<' marker before the last three characters.
    private static String markSeparator(String text) {
        StringBuffer buffer = new StringBuffer(text);

        // This call leaves the length unchanged.
        buffer.setLength(buffer.toString().length());

        // Only strings longer than three characters get the marker, so "1234" becomes "1<234" and
        // "123" stays as it is.
        if (buffer.length() > 3) {
            buffer.insert(buffer.length() - 3, '<');
        }

        return buffer.toString();
    }

    private static int mapCodeToIcon(int code) {
        int icon = 0;

        // Unknown codes map to 0.
        switch (code) { case 125:
                icon = 145; return icon;
            case 126: icon = 147; return icon;
            case 127: icon = 148; return icon;
            case 128: icon = 150; return icon;
            case 129: icon = 151; return icon;
            case 130: icon = 152; return icon;
            case 131: icon = 153; return icon;
            case 132: icon = 157; return icon;
            case 133: icon = 156; return icon;
            case 134: icon = 161; return icon;
            case 135: icon = 142; return icon;
            case 136: icon = 160; return icon;
            case 137: icon = 155; return icon;
            case 138: icon = 159; return icon;
            case 139: icon = 143; return icon;
            case 140: icon = 144; return icon; }

        return icon;
    }

    private static int mapSpriteToTile(int mapId) {
        int tile = 0;

        // Codes 125..134 map to tiles 0..9 and 135..140 to tiles 12..17; tiles 10 and 11 have no
        // code. Unknown codes give tile 0, the same tile as code 125.
        switch (mapId) { case 125:
                tile = 0; return tile;
            case 134: tile = 9; return tile;
            case 126: tile = 1; return tile;
            case 127: tile = 2; return tile;
            case 128: tile = 3; return tile;
            case 129: tile = 4; return tile;
            case 130: tile = 5; return tile;
            case 131: tile = 6; return tile;
            case 132: tile = 7; return tile;
            case 133: tile = 8; return tile;

            case 140: tile = 17; return tile;
            case 139: tile = 16; return tile;

            case 138: tile = 15; return tile;
            case 137: tile = 14; return tile;
            case 136: tile = 13; return tile;
            case 135: tile = 12; return tile; }

        return tile;
    }

    private static int mapTileToSprite(int tile) {
        int sprite = 0;

        // Inverse of mapSpriteToTile; tiles 10, 11 and unknown values give 0, which is not a valid
        // code.
        switch (tile) { case 0:
                sprite = 125; return sprite;
            case 1: sprite = 126; return sprite;
            case 2: sprite = 127; return sprite;
            case 3: sprite = 128; return sprite;
            case 4: sprite = 129; return sprite;
            case 5: sprite = 130; return sprite;
            case 6: sprite = 131; return sprite;
            case 7: sprite = 132; return sprite;
            case 8: sprite = 133; return sprite;
            case 9: sprite = 134; return sprite;
            case 12: sprite = 135; return sprite;
            case 13: sprite = 136; return sprite;
            case 14: sprite = 137; return sprite;
            case 15: sprite = 138; return sprite;
            case 16: sprite = 139; return sprite;
            case 17: sprite = 140; return sprite; }

        return sprite;
    }

    // Forwards an event to the handler of the current minigame.
    private static void dispatchEvent(int event) {
        switch (minigameId) {
            case 0:
                handleMode0Event(event);
                break;
            case 1:
                handleMode1Event(event);
                break;
            case 2:
                handleMode2Event(event);
                break;
            case 3:
                handleMode3Event(event);
                break;
            case 4:
                handleMode4Event(event);
                break;
            case 5:
                handleMode5Event(event);
                break;
            case 6:
                handleMode6Event(event);
                break;
            case 7:
                handleMode7Event(event);
                break;
            case 8:
                handleMode8Event(event);
                break;
            case 9:
                handleMode9Event(event);
                break;
            case 12:
                handleMode12Event(event);
                break;
            case 13:
                handleMode13Event(event);
                break;
            case 14:
                handleMode14Event(event);
                break;
            case 15:
                handleMode15Event(event);
                break;
            case 16:
                handleMode16Event(event);
                break;
            case 17:
                handleMode17Event(event);
                break;
            default:
                break;
        }
        // Event 6 is the closing event, after which the shared sheet cache is cleared.
        if (event == 6) {
            SpriteSheet.clearCache();
        }
    }

    private static void selectMinigame(int id) {
        minigameId = (byte) id;
        // Mode -1 makes the next update load the minigame's assets before anything else runs.
        currentMode = -1;
        nextState = -1;
        active = false;
        inputEnabled = true;
        acceptInput = true;
        // toggleFlag flips on every selection, so the intro music alternates between two tracks.
        toggleFlag = !toggleFlag;
    }

    private static void changeStage(int stage) {
        nextState = stage;
    }

    private static boolean isFinished() {
        if (currentMode == 5) {
            return true;
        }
        return false;
    }

    private static boolean hasWon() {
        return won;
    }

    private static void updateMinigame() {
        int mode;
        switch (mode = currentMode) {
            case -1:
                {
                    SpriteSheet.clearCache();
                    cardLayer = null;
                    prepareMinigame();
                    menuLayer = MathUtil.loadSheet("/11", 1, true);
                    confirmButton = new Sprite();
                    confirmButton.setSheet(menuLayer);
                    confirmButton.setAnimation(0, 1);
                    confirmButton.x = getScreenWidth() / 2;
                    confirmButton.y = getScreenHeight() / 2;
                    confirmButton.setIndex(0);
                    stopEffects();
                    dispatchEvent(0);
                    break;
                }
            case 0:
                if (levelImage != null) {
                    levelImage = null;
                }
                stopEffects();
                active = false;
                dispatchEvent(1);
                break;
            case 1:
                // The round stays in mode 1 until the confirm animation ends, then switches to
                // play mode and starts the clock.
                if (confirmButton.isAnimDone()) {
                    SpriteSheet.clearCache();
                    changeStage(3);
                    enableTimer();
                    break;
                }
                confirmButton.update(frameTime);
                break;
            case 2:
                {
                    startRound();
                    showMessage(-2, -1);
                    dispatchEvent(2);
                    confirmButton.setAnimation(0, 1);
                    confirmButton.setIndex(0);
                    changeStage(1);
                    coopMode = false;
                    active = true;
                    break;
                }
            case 3:
                dispatchEvent(4);
                break;
            default:
                break;
        }
        // Per-frame events are not sent while loading or while the pause menu (screen state 29) is
        // shown.
        if (mode != 0 && active) {
            if (mode != -1 && GameCanvas.screenState != 29) {
                dispatchEvent(3);
            }
            if (timedMode) {
                stateTicks += frameTime;
                // The clock only counts down once the confirm animation has finished and never
                // goes below zero by more than one frame.
                if (timeLeft > 0L && confirmButton.isAnimDone()) {
                    timeLeft -= (long) frameTime;
                }
            }
        }
        // Mode changes requested during this update take effect here, so handlers always see a
        // stable mode within one frame.
        if (nextState != -1) {
            currentMode = nextState;
            stateTicks = 0;
            nextState = -1;
        }
        // Opens the pause menu on request.
        if (acceptInput && currentMode >= 1) {
            boolean keyPressed = GameCanvas.isKeyPressed(18);
            // A menu request only opens the pause menu when it is not already open.
            int menuPressed = GameCanvas.menuRequested && !coopMode ? 1 : 0;
            if (keyPressed || menuPressed != 0) {
                coopMode = true;
                GameCanvas.screenState = 29;
                Menu.selections = new int[10];
                Menu.stack = new int[10];
                Menu.depth = 0;
                Menu.stack[Menu.depth] = 13;
                pauseRequested = true;
                if (isEffectPlaying()) {
                    stopEffects();
                }
            }
        }
    }

    private static void startTimer(int duration, boolean timed) {
        timeLeft = duration;
        timedMode = timed;
        startTime = duration;
    }

    private static void enableTimer() {
        timedMode = true;
    }

    private static void disableTimer() {
        timedMode = false;
    }

    private static boolean isTimedMode() {
        return timedMode;
    }

    private static void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    private static void setAcceptInput(boolean accept) {
        acceptInput = accept;
    }

    private static void drawMinigame() {
        if (currentMode == 0) {
            drawLoading();
            return;
        }
        if (active) {
            dispatchEvent(5);
            if (inputEnabled) {
                if (minigameId != 14 && minigameId != 15) {
                    // Rounds the remaining milliseconds up, so 1 ms left still shows 1 second and
                    // only exactly 0 shows 0.
                    drawTimer((int) ((timeLeft + 999L) / 1000L));
                    drawTimerIcon();
                }
                drawScore();
                if (isPlayerTurn() && (difficulty4 == 0 || difficulty4 == 1)) {
                    drawHint();
                }
                drawMessage();
                switch (currentMode) {
                    case 1:
                        confirmButton.draw();
                        break;
                    default:
                        break;
                }
            }
            drawForeground();
        }
    }

    private static boolean isActive() {
        return active;
    }

    private static long clockMillis() {
        return timeLeft;
    }

    private static long getStartTime() {
        return startTime;
    }

    private static long getElapsed() {
        return startTime - timeLeft;
    }

    static byte getMinigameId() {
        return minigameId;
    }

    private static void abortMinigame() {
        active = false;
        stopEffects();
        dispatchEvent(6);
        GameCanvas.stopAllSounds();
        Menu.reset();
        coopMode = false;
        GameCanvas.screenState = 26;
        playSound(0, 0, 1);
        // Mode 5 marks the minigame finished for isFinished right away, instead of waiting for the
        // next update like closeMinigame does.
        currentMode = 5;
    }

    private static void closeMinigame(boolean success) {
        new StringBuffer().append("Minigame.Close(").append(success).append(")");
        showMessage(-1, -1);
        active = false;
        stopEffects();
        dispatchEvent(6);
        GameCanvas.stopAllSounds();
        releaseAssets();
        menuLayer = null;
        // won is set before the stage change, so it is ready when isFinished first reports true.
        won = success;
        changeStage(5);
    }

    private static void playIntroMusic() {
        playSound(0, toggleFlag ? 3 : 2, 0);
    }

    private static void setResult(int value) {
        // Results 8 and 7 each play their own sound; other values only store the result.
        if (value == 8) {
            playSound(0, 6, 1);
        }
        if (value == 7) {
            playSound(0, 7, 1);
        }
        result = value;
    }

    private static void clearKeyRows() {
        // The key rows are assumed to hold at least 12 entries each, as initKeyLevel allocates.
        for (int i = 0; i < 12; i++) {
            keyRows[0][i] = -1;
            keyRows[1][i] = -1;
            keyRows[2][i] = -1;
        }
    }

    // The current input key blinks in the player's row while waiting for input.
    private static void drawKeyRow(int row) {
        int x = 21;
        int y = 229 + Layout.rowOffsets[row];
        for (int i = 0; i < 12; i++) {
            byte key;
            if ((key = keyRows[row][i]) != -1) {
                // The key at the input position is skipped on every other four-tick span, which
                // makes it blink; all other keys always draw.
                if (row != 2 || playPhase != 4 || inputIndex != i || (GameCanvas.tickCount >> 2 & 1) == 0) {
                    keySheet.paintFrame(graphics, 0 + key, x, y, 0);
                }
                // Keys overlap by one pixel, and x only advances for filled slots, so empty slots
                // leave no gap.
                x += keyFrameWidth - 1;
            }
        }
        // The blinking selected key is drawn at the first free slot of the player's row, which x
        // already points to after the loop above.
        if (row == 2 && playPhase == 4 && inputIndex < 12 && (GameCanvas.tickCount >> 2 & 1) != 0 && keyRows[2][inputIndex] == -1 && !coopMode) {
            keySheet.paintFrame(graphics, 0 + selectedKey, x, y, 0);
        }
    }

    private static void drawKeyCursor() {
        for (int i = 0; i < 3; i++) {
            // Three keys are centred on x = 120, one slot of keySpacing + 2 apart; with a 20-pixel
            // frame they sit at 98, 120 and 142.
            int x = 120 + (i - 1) * (keySpacing + 2);
            keySheet.paintFrame(graphics, 0 + i, x, 170, 0);
        }
        // selectedKey 0..2 maps to the same three positions as the keys drawn above.
        int cursorX = 120 + (selectedKey - 1) * (keySpacing + 2);
        keySheet.paintFrame(graphics, 4, cursorX, 170, 0);
    }

    private static void drawMarker() {
        keySheet.paintFrame(graphics, 6, markerX, 229, 0);
    }

    // Each level has four bytes: sequence length, its variance, AI probability and AI decrement.
    private static void initKeyLevel() {
        // levelIndex selects a four-byte record, so levelParams must hold at least levelIndex * 4
        // + 4 bytes or this throws.
        int sequenceLength = levelParams[levelIndex * 4] & 0xff;
        int sequenceVariance = levelParams[levelIndex * 4 + 1] & 0xff;
        aiProbability = levelParams[levelIndex * 4 + 2] & 0xff;
        aiDecrement = levelParams[levelIndex * 4 + 3] & 0xff;
        new StringBuffer().append("level:").append(levelIndex);
        new StringBuffer().append("\tkseq:").append(sequenceLength);
        new StringBuffer().append("\tkvar:").append(sequenceVariance);
        new StringBuffer().append("\ttaiProb:").append(aiProbability);
        new StringBuffer().append("\taiDecr:").append(aiDecrement);
        keyFrameWidth = keySheet.getFrameWidth(0);
        keySpacing = keySheet.getFrameWidth(0);
        keyRows = new byte[3][];
        int remaining = sequenceLength;
        if (sequenceVariance > 0) {
            // The variance step picks a value in [-variance, variance - 2] around the base length
            // and always even in offset; with length 6 and variance 3 the run is 3, 5 or 7 keys
            // long. The random value is masked to 0..255 before the modulo, so a variance above
            // 256 never reaches its full range.
            remaining += (MathUtil.randomRange(0, Integer.MAX_VALUE) & 0xff) % sequenceVariance * 2 - sequenceVariance;
        }
        int key = (MathUtil.randomRange(0, Integer.MAX_VALUE) & 0xff) % 3;
        // Only row 1 is filled with the generated sequence; rows 0 and 2 start empty (-1) and are
        // filled as the round plays.
        for (int row = 0; row < 3; row++) {
            keyRows[row] = new byte[12];
            for (int col = 0; col < 12; col++) {
                if (row == 1) {
                    if (remaining <= 0) {
                        remaining = sequenceLength;
                        if (sequenceVariance > 0) {
                            remaining += (MathUtil.randomRange(0, Integer.MAX_VALUE) & 0xff) % sequenceVariance * 2 - sequenceVariance;
                        }
                        // Picks a key different from the previous one.
                        int next;
                        // Loops until a different key comes up; with three keys each draw has a
                        // two-in-three chance to end the loop, so it always finishes in practice.
                        while ((next = (MathUtil.randomRange(0, Integer.MAX_VALUE) & 0xff) % 3) == key) {}
                        key = next;
                    }
                    remaining--;
                    keyRows[row][col] = (byte) key;
                } else {
                    keyRows[row][col] = -1;
                }
            }
        }
        selectedKey = 0;
        hitCount = 0;
        missCount = 0;
        // The AI values just read from the level bytes are cleared here, so anything that needs
        // them has to read them before this point.
        aiProbability = 0;
        aiDecrement = 0;
        comboCount = 0;
        roundFlag = false;
        playPhase = 0;
        result = 0;
        roundTimer = 0;
        roundCount = 0;
        inputIndex = 0;
        markerStartX = 120;
        markerTargetX = 120;
        markerX = 120;
        moveTicks = 0;
        stepTicks = 0;
    }
}
