import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    static Sprite screenSprite;
    static int[] cardStates;
    static int[] boardSizes;
    static int[] packedOffsets;
    static Sprite[] spritePool;
    static int cooldownThrust;
    static int baseX2;
    static int anchorIndex;
    static int frames;
    static int baseStep;
    static int brakeSpeed;
    static int scrollOffset;
    static int flashTimer;
    static SpriteSheet answerSheet;
    public static boolean endRequested = false;
    static int difficulty = 0;
    static String resourcePath = null;
    static String appVersion;
    static boolean isBonusRound;
    static boolean bonusReady;
    byte[] frameBuffer;
    long deadlineMillis;
    static SpriteSheet levelBackground;
    static Sprite dialog2;
    static int[] keyMap = null;
    static boolean redrawNeeded = false;
    static Image backgroundImage;
    private static Image cachedImage;
    int extraState;
    private static int animStep = 0;
    private static int countdown;
    private static int levelNumber;
    private static int pendingScore;
    private static int lastScore;
    private static int comboCount;
    private static int errorCode = 0;
    private static int choiceIndex;
    private static final int[] hitFrames = {6, 6, 6, 6};
    private static final int[] stunFrames = {10, 10, 10, 10};
    private static final int[] recoverFrames = {9, 9, 9, 9};
    private static final int[] hitDamage = {1, 1, 1, 1};
    private static final int[] blinkFrames = {6, 6, 6, 6};
    static SpriteSheet textRenderer;
    private static Sprite overlaySprite;
    public static final int[][] bonusTable;
    public static final int[][] menuFrames;
    public static int[][] mapData;
    private static SpriteSheet hudLayer;
    private static SpriteSheet borderSprite;
    private static final int[][] gridTable2;
    static boolean gameOver;
    static boolean finished;
    static int currentMode;
    static Sprite confirmButton;
    private static int cellHeight;
    private static int bonusCount;
    static byte roundType;
    static byte levelIndex;
    static boolean isSpecialRound;
    static int selectedItem;
    public static boolean hasBonus;
    private static boolean tutorialPending;
    private static boolean bonusPending;
    private static int fxDelay;
    private static int delayTicks;

    /**
     * Fills the first boardSizes[levelIndex * 5 + 3] entries of cardStates with distinct values of
     * the form baseX2 - k * 150, where k comes from MathUtil.random(0, anchorIndex / 150). For
     * example, with baseX2 = 600 and k = 2 the value is 300. The count must be at most 5, the
     * array length. It must also be at most the number of distinct values random can return, or
     * the retry loop never ends.
     */
    private static void initRandomSlots() {
        cardStates = new int[5];
        int index = 0;
        while (index < boardSizes[levelIndex * 5 + 3]) {
            while (true) {
                // Draws a candidate for this slot. On a clash the inner loop draws again into the
                // same slot, so index only moves forward on a unique value.
                cardStates[index] = baseX2 - MathUtil.random(0, (anchorIndex / 150)) * 150;

                // Stays 1 unless the candidate equals a value already placed at a lower index.
                int flag = 1;
                for (int j = 0; j < index; j++) {
                    if (cardStates[index] == cardStates[j]) {
                        flag = 0;
                        break;
                    }
                }
                if (flag != 0) {
                    index++;
                    break;
                }
            }
        }
        // Counters are zeroed only after every slot is filled, so they never see a half-built
        // cardStates.
        brakeSpeed = 0;
        baseStep = 0;
        frames = 0;
    }

    /**
     * Key bindings are installed as soon as the screen is constructed, before the first update
     * call.
     */
    public GameScreen(Object host, Object surface) {
        super(host, surface);
        initTables();
    }

    /**
     * Binds key codes 50, 52, 53, 54 and 56 to slots 8, 10, 11, 12 and 14. Those slots are the
     * same indices that keyMap gives their own codes in state 4.
     */
    private static void initTables() {
        GameCanvas.bindKey(false, 50, 8);
        GameCanvas.bindKey(false, 52, 10);
        GameCanvas.bindKey(false, 53, 11);
        GameCanvas.bindKey(false, 54, 12);
        GameCanvas.bindKey(false, 56, 14);
    }

    /**
     * Main update / render dispatcher for every game state.
     */
    final void update() throws Exception {

        try {
            frame:
            {
                // Every path that changes gameState takes effect on the next call, not within this
                // frame.
                switch (gameState) {

                case 0:
                    MathUtil.clear(GameCanvas.graphics, 0);
                    gameState = 0x4;
                    if (GameSettings.soundOn) {
                        SpriteSheet.applyVolume(GameSettings.soundVolume);
                    }
                    break frame;

                case 1:
                    // State 1 fixes the resource path and goes straight to state 3 with extraState
                    // reset.
                    resourcePath = "/EN";
                    gameState = 3;
                    extraState = 0;
                    break frame;

                case 2:
                    int count = 0;
                    break frame;

                case 3:
                    if (redrawNeeded || GameCanvas.forceRedraw) {
                        GameCanvas.setColor(0);
                        GameCanvas.fillRect(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
                        drawText(0, GameCanvas.getText(26), GameCanvas.getWidth() / 2, GameCanvas.getHeight() / 2, 3);
                        redrawNeeded = false;
                    }
                    // The menu stack is reset and its current node is set to 8 before state 8
                    // runs, so state 8 always starts from a fresh stack.
                    MenuNavigator.initialize();
                    MenuNavigator.nodeStack[MenuNavigator.depth] = 8;
                    gameState = 8;
                    redrawNeeded = true;
                    break frame;

                case 4:
                    // On the first frame in state 4, the loading sheet and animation are created
                    // and the elapsed time is reset. On later frames the animation advances by the
                    // frame time.
                    if (levelBackground == null) {
                        levelBackground = MathUtil.loadSheet("/22", 0, true);
                        dialog2 = new Sprite();
                        dialog2.setSheet(levelBackground);
                        dialog2.setAnimation(0, 1);
                        dialog2.duration = 120;
                        dialog2.posY = 160;
                        deadlineMillis = 0L;

                    } else {

                        dialog2.advance(GameCanvas.frameTime);
                    }

                    GameCanvas.setColor(0xffffff);
                    GameCanvas.fillRect(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
                    dialog2.draw();

                    GameCanvas.setColor(0xffc106);
                    // The progress bar width is (getWidth() - 40) * fxDelay / delayTicks. For
                    // example, with width 240, fxDelay 2 and delayTicks 4 it is 100 pixels.
                    // delayTicks must be non-zero, or this throws ArithmeticException.
                    GameCanvas.fillRect(20, GameCanvas.getHeight() - 20, ((GameCanvas.getWidth() - 40) * fxDelay / delayTicks), 4);

                    // Loading steps advance one per frame, and only after the animation has
                    // finished. Each step does part of the startup work so that no single frame
                    // does all of it.
                    if (dialog2.isDone()) {
                        switch (fxDelay) {

                            case 0:
                                fxDelay++;
                                break;

                            case 1:
                                // Step 1 opens the base resource pack and reads the version
                                // property before the sprite and text encoding are set up.
                                GameCanvas.openPack("/0");
                                GameScreen.setAudio(true);
                                GameScreen.playAudio();
                                appVersion = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                                GameCanvas.loadSprite("/1", 0, 1);
                                GameCanvas.setEncoding("ISO-8859-1");
                                fxDelay++;
                                break;

                            case 2:
                                // frameBuffer has one element, so frameBuffer[difficulty] in the
                                // lines that build resourcePath needs difficulty to be 0.
                                frameBuffer = new byte[1];
                                int i = 0;

                                frameBuffer[0] = 0x2;
                                loadResources();
                                // A failed save read is caught here, so loading continues with
                                // whatever state readSave left.
                                try {
                                    readSave();
                                } catch (Exception ex) {
                                    final String msg = ("Could not load RMS: " + ex.getMessage());
                                }

                                fxDelay++;
                                break;

                            case 3:
                                // bonusReady is forced to true on the next line whatever
                                // isAudioEnabled returns. The call only matters for any effect it
                                // has.
                                if (!bonusReady) {
                                    bonusReady = isAudioEnabled();
                                }
                                bonusReady = true;
                                TouchHandler.init(GameCanvas.midlet, GameCanvas.canvasBounds, 240, 320);

                                // keyMap has 20 slots, one per key index tested in state 38. Slots
                                // not given a code hold 0, which state 38 passes on as "no key".
                                keyMap = new int[20];
                                keyMap[0] = 0;
                                keyMap[1] = 21;
                                keyMap[2] = 32;
                                keyMap[3] = 23;
                                keyMap[4] = 24;
                                keyMap[5] = 25;
                                keyMap[8] = 21;
                                keyMap[10] = 23;
                                keyMap[11] = 25;
                                keyMap[12] = 24;
                                keyMap[14] = 32;
                                keyMap[18] = 25;
                                keyMap[19] = 26;
                                keyMap[6] = 0;
                                keyMap[7] = 0;
                                keyMap[9] = 0;
                                keyMap[13] = 0;
                                keyMap[15] = 0;
                                keyMap[16] = 0;
                                keyMap[17] = 0;
                                fxDelay++;
                                break;
                            default:
                                break;
                        }
                        // Time only accumulates on frames after the animation is done. Leaving
                        // state 4 needs more than 3000 ms of that time and all delayTicks steps
                        // finished.
                        deadlineMillis += GameCanvas.frameTime;
                        if (deadlineMillis > 3000L && fxDelay >= delayTicks) {
                            fxDelay = 0;
                            // The loading sheet and sprite are dropped here, so a later entry into
                            // state 4 rebuilds them.
                            levelBackground = null;
                            dialog2 = null;
                            gameState = 0x5;
                            // From here, deadlineMillis changes meaning: it becomes an absolute
                            // time of getTime() + 3000, used by states 5, 6 and 7 to time each
                            // screen.
                            deadlineMillis = GameCanvas.getTime() + 3000L;
                            resourcePath = (new StringBuffer()).append("/").append(GameCanvas.readText(frameBuffer[difficulty])).toString();

                            MathUtil.reset();
                            redrawNeeded = true;
                        }
                    }
                    break frame;

                case 5:
                    if (redrawNeeded || GameCanvas.forceRedraw) {
                        fillScreen(0);
                        drawScanlines();
                        redrawNeeded = false;
                    }
                    if (GameCanvas.getTime() > deadlineMillis) {
                        gameState = 0x6;
                        deadlineMillis = GameCanvas.getTime() + 3000L;
                        redrawNeeded = true;
                    }
                    break frame;

                case 6:
                    // The image is decoded once and kept until state 7 clears it. The resource is
                    // released right after decoding.
                    if (cachedImage == null) {
                        GameCanvas.loadAsset("/24");
                        byte[] imageData;
                        cachedImage = Image.createImage(imageData = GameCanvas.readResource(1), 0, imageData.length);
                        GameCanvas.releaseResource();
                    }
                    // redrawNeeded is not cleared here, so the image is redrawn every frame until
                    // the state changes.
                    if (redrawNeeded || GameCanvas.forceRedraw) {
                        fillScreen(0);
                        // The image is drawn centred at 120,160, which assumes a 240x320 canvas.
                        GameCanvas.graphics.drawImage(cachedImage, 120, 160, 3);
                    }
                    if (GameCanvas.getTime() > deadlineMillis) {
                        gameState = 0x7;
                        deadlineMillis = GameCanvas.getTime() + 3000L;
                        redrawNeeded = true;
                    }
                    break frame;

                case 7:
                    if (redrawNeeded || GameCanvas.forceRedraw) {
                        fillScreen(0);
                        drawWrappedText(GameCanvas.getText(41), textRenderer, 0, null, 0, -1, 120, 160, 216, 320, 3);
                        redrawNeeded = false;
                    }
                    if (GameCanvas.getTime() > deadlineMillis) {
                        // The resource path is rebuilt before returning to state 3, and the cached
                        // image is released.
                        resourcePath = (new StringBuffer()).append("/").append(GameCanvas.readText(frameBuffer[difficulty])).toString();

                        gameState = 0x3;
                        extraState = 0;
                        cachedImage = null;
                        redrawNeeded = true;
                    }
                    break frame;

                case 8:
                    // redrawNeeded is not cleared in this state, so the title is drawn on every
                    // frame.
                    if (redrawNeeded || GameCanvas.forceRedraw) {
                        renderTitle();
                        GameCanvas.setColor(0);
                        GameCanvas.fillRect(0, 0, GameCanvas.getWidth(), GameCanvas.getHeight());
                    }
                    GameScreen.setAudio(false);
                    switch (MenuNavigator.update()) {

                        // Menu results 27 and 28 both save settings. After the sound test, they go
                        // to state 9 when bonusReady is set. Otherwise they pop one menu level and
                        // take the state stored in column 2 of the parent node.
                        case 27:
                            loadSounds();
                            setVolume(100);

                            playTone(0, 0, 1);

                            (new StringBuffer()).append("bSetSound ").append(bonusReady);
                            if (bonusReady) {

                                gameState = 0x9;
                            } else {

                                MenuNavigator.depth--;
                                gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];

                            }
                            (new StringBuffer()).append("Menu.currentMenuDepth ").append(MenuNavigator.depth);
                            (new StringBuffer()).append("s_game_state ").append(gameState);
                            // bonusReady is cleared after it has chosen the next state, so it only
                            // affects this one exit.
                            bonusReady = false;
                            GameScreen.setAudio(false);
                            writeSave();
                            break;

                        case 28:
                            GameScreen.setAudio(true);

                            loadSounds();
                            setVolume(100);
                            playTone(0, 0, 1);
                            if (bonusReady) {
                                gameState = 0x9;
                            } else {
                                MenuNavigator.depth--;
                                gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            }
                            bonusReady = false;
                            writeSave();
                            break;
                    }

                    break frame;

                case 9:
                    if (redrawNeeded || GameCanvas.forceRedraw) {
                        renderTitle();
                        drawFlashBar(50, 90);

                        redrawNeeded = false;
                    }
                    // Forcing redrawNeeded true makes this screen repaint on every frame.
                    redrawNeeded = true;

                    // Key 5 or an end request leaves for state 26, which rebuilds the menu.
                    if (endRequested || GameCanvas.getKey() == 5) {
                        gameState = 0x1a;
                    }
                    break frame;

                case 10:
                    // tutorialPending is set on one exit from state 86. It is used once here to
                    // open menu node 0x28 instead of running the normal menu.
                    if (tutorialPending) {
                        tutorialPending = false;
                        MenuNavigator.enterNode(0x28);
                        MenuNavigator.selectPrevious();
                        break frame;
                    }

                    // bonusPending is set by key 18 in state 88. It is consumed once here, and a
                    // tap then goes to state 18.
                    if (bonusPending) {
                        bonusPending = false;
                        if (TouchHandler.isTapped()) {
                            gameState = 0x12;
                        }
                        break frame;
                    }

                    if (redrawNeeded) {
                        renderTitle();
                    }

                    switch (MenuNavigator.update()) {
                        case 19:
                            gameState = 0x12;
                            break;

                        case 20:
                            int choice = 0;
                            // Difficulties 0 to 6 pass through unchanged. Any other value becomes
                            // 0.
                            switch (difficulty) {

                                case 0:
                                    choice = 0;
                                    break;

                                case 1:
                                    choice = 1;
                                    break;

                                case 2:
                                    choice = 2;
                                    break;

                                case 3:
                                    choice = 3;
                                    break;

                                case 4:
                                    choice = 4;
                                    break;

                                case 5:
                                    choice = 5;
                                    break;

                                case 6:
                                    choice = 6;
                                    break;

                                default:
                                    break;
                            }
                            TouchHandler.start(GameCanvas.getText(26), choice);
                            gameState = 0x26;
                            stopAudio();
                            break;

                        default:
                            break;
                    }
                    break frame;

                case 11:
                case 68:
                    // With no dialog open, the plain break falls into the shared menu block after
                    // the switch instead of ending the frame.
                    if (!isDialogOpen()) {
                        MenuNavigator.nodeStack[MenuNavigator.depth] = 40;
                        gameState = 15;
                        break;
                    }

                    if (redrawNeeded) {
                        renderTitle();
                    }

                    switch (MenuNavigator.update()) {
                        case 12:
                            MenuNavigator.nodeStack[MenuNavigator.depth] = 40;
                            gameState = 15;
                            break;

                        case 13:
                            MenuNavigator.depth--;
                            MenuNavigator.back();
                            break;

                        case 14:
                            advanceCursor();
                            showMessage(-1, -1);
                            break;

                        default:
                            break;
                    }
                    break frame;

                case 15:
                    break;

                // Same difficulty mapping as state 10, but this starts directly rather than
                // through the menu.
                case 18:
                    int choice = 0;

                    switch (difficulty) {

                        case 0:
                            choice = 0;
                            break;

                        case 1:
                            choice = 1;
                            break;

                        case 2:
                            choice = 2;
                            break;

                        case 3:
                            choice = 3;
                            break;

                        case 4:
                            choice = 4;
                            break;

                        case 5:
                            choice = 5;
                            break;

                        case 6:
                            choice = 6;
                            break;

                        default:
                            break;
                    }

                    TouchHandler.startDirect(GameCanvas.getText(26), choice);
                    stopAudio();
                    gameState = 0x26;
                    break frame;

                case 17:
                    if (redrawNeeded) {
                        renderTitle();
                    }

                    MenuNavigator.update();
                    break frame;

                case 21:
                    if (redrawNeeded) {
                        if (currentMode == 5 || currentMode == -1 || currentMode == 0) {

                            renderTitle();
                        } else {
                            prepareFrame();
                            drawScanlines2();
                        }
                    }

                    MenuNavigator.update();
                    break frame;

                case 22:
                    if (redrawNeeded) {
                        renderTitle();
                    }

                    updateMenu2();
                    break frame;

                case 23:
                    if (redrawNeeded) {
                        if (currentMode == 5 || currentMode == -1 || currentMode == 0) {

                            renderTitle();
                        } else {
                            prepareFrame();
                            drawScanlines2();
                        }
                    }
                    switch (MenuNavigator.update()) {

                        case 27:
                            // Popping 2 levels and reading column 2 of the node now on top returns
                            // to the state that opened this confirm menu. The same pattern is used
                            // by every depth -= 2 below.
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            break;

                        case 28:
                            // Negating extraState flips its sign each time this confirm path is
                            // taken.
                            extraState *= -1;
                            gameState = 89;
                            break;

                        default:
                            break;
                    }
                    break frame;

                case 24:
                    updateResults();
                    break frame;

                case 25:
                    if (redrawNeeded) {
                        renderTitle();
                    }

                    switch (MenuNavigator.update()) {
                        case 27:
                            MenuNavigator.depth--;
                            MenuNavigator.back();
                            break;

                        case 28:
                            resetGameData();
                            MenuNavigator.depth--;
                            MenuNavigator.back();
                            break;

                        default:
                            break;
                    }
                    break frame;

                // All sprite sheets are released before the menu is rebuilt. A bonus round reopens
                // at node 13 in state 29; otherwise state 10 is used.
                case 26:
                    SpriteSheet.releaseAll();
                    MenuNavigator.initialize();
                    if (isBonusRound) {
                        MenuNavigator.nodeStack[MenuNavigator.depth] = 13;
                        gameState = 0x1d;
                    } else {
                        gameState = 10;
                    }
                    redrawNeeded = true;
                    break frame;

                case 29:
                    if (redrawNeeded) {
                        prepareFrame();
                        drawScanlines2();
                    }

                    MenuNavigator.update();
                    break frame;

                case 30:
                    if (redrawNeeded) {
                        prepareFrame();
                        drawScanlines2();
                    }

                    MenuNavigator.update();
                    break frame;

                case 31:
                    if (redrawNeeded) {
                        prepareFrame();
                        drawScanlines2();
                    }
                    // Result 27 backs out two levels. Result 28 ends the round.
                    switch (MenuNavigator.update()) {
                        case 27:
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            break;

                        case 28:
                            finishRound();
                            break;

                        default:
                            break;
                    }
                    break frame;

                case 32:
                    if (redrawNeeded) {
                        if (currentMode == 5 || currentMode == -1 || currentMode == 0) {

                            renderTitle();
                        } else {
                            prepareFrame();
                            drawScanlines2();
                        }
                    }
                    // Results 27 and 33 only change audio and then fall through to the shared
                    // pop-two-and-save code after this switch. Any other unlisted result ends the
                    // frame with no change.
                    switch (MenuNavigator.update()) {

                        case 27:
                            GameScreen.setAudio(false);
                            break;

                        case 28:
                            GameScreen.setAudio(true);
                            // Column 2 of the node two levels down is the state being returned to.
                            // When it is 29, a tone is played on channel zero as feedback.
                            if (MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth - 2]][2] == 29) {
                                playToneOnChannelZero(1, 8, 1);
                            }
                            if (!isBonusRound && !GameScreen.isAudioReadyCheck()) {

                                replayTone();
                            }
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            writeSave();
                            break frame;

                        case 33:
                            if (GameScreen.isAudioEnabled()) {
                                GameScreen.setAudio(false);
                            }
                            break;

                        case 34:
                            // Setting a level restarts audio so the new level applies. It is
                            // skipped when the level is already set and audio is on.
                            if (Sprite.level != 0x21 || !GameScreen.isAudioEnabled()) {
                                Sprite.setLevel(0x21);
                                GameScreen.setAudio(false);
                                GameScreen.setAudio(true);
                            }
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            writeSave();
                            break frame;

                        case 35:
                            if (Sprite.level != 66 || !GameScreen.isAudioEnabled()) {
                                Sprite.setLevel(66);
                                GameScreen.setAudio(false);
                                GameScreen.setAudio(true);
                            }
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            writeSave();
                            break frame;

                        case 36:
                            if (Sprite.level != 100 || !GameScreen.isAudioEnabled()) {
                                Sprite.setLevel(100);
                                GameScreen.setAudio(false);
                                GameScreen.setAudio(true);
                            }
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            writeSave();
                            break frame;

                        default:
                            break frame;
                    }
                    MenuNavigator.depth -= 2;
                    gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                    writeSave();
                    break frame;

                case 37:
                    if (redrawNeeded) {
                        if (currentMode == 5 || currentMode == -1 || currentMode == 0) {

                            renderTitle();
                        } else {
                            prepareFrame();
                            drawScanlines2();
                        }
                    }

                    switch (MenuNavigator.update()) {
                        case 27:
                            setVibration(false);
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            writeSave();
                            break;

                        case 28:
                            setVibration(true);
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            writeSave();
                            break;

                        default:
                            break;
                    }
                    break frame;

                case 38: {
                    int key = 0;
                    // Scans every keyMap slot. When several keys are down, the highest index wins,
                    // and each pressed key is cleared.
                    for (int i = 0; i != keyMap.length; i++) {
                        if (GameCanvas.isKeyPressed(i)) {
                            (new StringBuffer()).append("Pressed KEy").append(i);
                            key = keyMap[i];
                            GameCanvas.clearKey(i);
                        }
                    }
                    // soft keys 18 and 19 map to their own codes
                    if (GameCanvas.isKeyPressed(18)) {
                        key = 25;
                        GameCanvas.clearKey(5);
                        GameCanvas.clearKey(18);
                    } else if (GameCanvas.isKeyPressed(19)) {
                        key = 26;
                        GameCanvas.clearKey(19);
                    }
                    TouchHandler.paint(GameCanvas.graphics);
                    boolean done;
                    // handleKey returning true ends this screen. The menu is reset and state 26 is
                    // entered.
                    if (done = TouchHandler.handleKey(key)) {
                        MenuNavigator.initialize();
                        gameState = 26;
                        playTone(0, 0, 1);
                    }
                    break frame;
                }

                case 43:
                    // An exception in the game step paints it over a red screen, so the error is
                    // visible on the device instead of stopping the loop.
                    try {
                        stepGame();
                        prepareFrame();
                        if (needsOverlay()) {
                            drawOverlay();
                        }
                        break frame;
                    } catch (Exception ex) {
                        GameCanvas.setColor(0xff0000);
                        GameCanvas.fillRect(0, 0, 999, 999);
                        GameCanvas.setColor(0xffffff);
                        GameCanvas.graphics.drawString((new StringBuffer()).append("").append(ex.toString()).toString(), 0, 0, 0);
                        break frame;
                    }

                case 48:
                case 70:
                case 71:
                case 72:
                    if (redrawNeeded) {

                        renderTitle();
                    }

                    MenuNavigator.update();
                    break frame;

                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                    // The highlighted label is converted to a tile index on every frame. States 76
                    // to 78 read that index when an upgrade is applied.
                    int cursorValue = MenuNavigator.currentLabelId();
                    selectedItem = mapSpriteToTile(cursorValue);
                    if (redrawNeeded) {

                        renderTitle();
                    }

                    MenuNavigator.update();
                    break frame;

                case 67:
                    if (redrawNeeded) {
                        if (currentMode == 5 || currentMode == -1 || currentMode == 0) {
                            renderTitle();
                        } else {
                            prepareFrame();
                            drawScanlines2();
                        }
                    }
                    switch (MenuNavigator.update()) {

                        case 27:
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            break;

                        case 28:
                            // The confirm button animation is reset before the mode switch and the
                            // move to the game state 0x2b.
                            confirmButton.setAnimation(0, 1);
                            dispatchMode(7);
                            gameState = 0x2b;
                            SpriteSheet.releaseAll();
                            break;

                        default:
                            break;
                    }
                    break frame;

                case 73:
                    // States 73 to 75 set the level index, then return to the state two menu
                    // levels up.
                    levelIndex = 0;
                    MenuNavigator.depth -= 2;
                    gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                    break frame;

                case 74:
                    levelIndex = 1;
                    MenuNavigator.depth -= 2;
                    gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                    break frame;

                case 75:
                    levelIndex = 2;
                    MenuNavigator.depth -= 2;
                    gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                    break frame;

                case 76:
                    // Applies upgrade slot 0, 1 or 2 to the last selected item, then enters the
                    // game with sheets and background released.
                    applyUpgrade(0, selectedItem);
                    showMessage(-1, -1);
                    gameState = 0x2b;
                    SpriteSheet.releaseAll();
                    backgroundImage = null;
                    break frame;

                case 77:
                    applyUpgrade(1, selectedItem);
                    showMessage(-1, -1);
                    gameState = 0x2b;
                    SpriteSheet.releaseAll();
                    backgroundImage = null;
                    break frame;

                case 78:
                    applyUpgrade(2, selectedItem);
                    showMessage(-1, -1);
                    gameState = 0x2b;
                    SpriteSheet.releaseAll();
                    backgroundImage = null;
                    break frame;

                case 79:
                    if (canPurchase()) {
                        GameCanvas.pauseAudio();
                        resetState();
                    }
                    break frame;

                case 80:
                    if (isGameOverShown()) {
                        commitChoice();
                        SpriteSheet.releaseAll();
                    }
                    break frame;

                case 81:
                    if (isFinished()) {
                        commitChoice();
                    }
                    break frame;

                case 82:
                    if (playIntroB()) {
                        commitChoice();
                    }
                    break frame;

                case 83:
                    if (runSecondIntro()) {
                        commitChoice();
                    }
                    break frame;

                case 84:
                    commitChoice();
                    break frame;

                case 85:
                    commitChoice();
                    break frame;

                case 86:
                    // After the amount sequence, the next state depends on the round type. In a
                    // normal round, or a special round that is not type 5, a tap with hasBonus set
                    // goes to the bonus prompt in state 0x58. Round type 5 goes there on any tap.
                    // A special non-type-5 round with no bonus also sets tutorialPending for state
                    // 10.
                    if (runAmountSequence()) {
                        GameCanvas.pauseAudio();
                        if (!isSpecialRound) {

                            if (hasBonus && TouchHandler.isTapped()) {
                                gameState = 0x58;

                            } else {
                                gameState = 0x1a;

                            }
                        } else if (roundType == 5) {
                            if (TouchHandler.isTapped()) {
                                gameState = 0x58;
                            } else {
                                gameState = 0x1a;
                            }
                        } else {
                            if (hasBonus && TouchHandler.isTapped()) {
                                gameState = 0x58;
                            } else {
                                gameState = 0x1a;
                                tutorialPending = true;
                            }
                        }

                        if (endRequested) {
                            endRequested = false;
                        }
                    }
                    break frame;

                case 87:
                    gameState = 43;
                    isBonusRound = false;
                    showMessage(-2, -1);
                    replayTone();
                    break frame;

                case 88:
                    if (redrawNeeded) {
                        updateUnit2();
                        redrawNeeded = false;
                    }
                    // Key 18 leaves with bonusPending set, and state 10 acts on it. Key 19 leaves
                    // with it cleared.
                    if (GameCanvas.isKeyDown(18)) {
                        gameState = 0x1a;
                        bonusPending = true;
                        break frame;
                    } else if (GameCanvas.isKeyDown(19)) {
                        gameState = 0x1a;
                        bonusPending = false;
                    }
                    if (endRequested) {
                        endRequested = false;
                    }
                    break frame;

                case 89:
                    MathUtil.clear(GameCanvas.graphics, 0);
                    drawText(0, GameCanvas.getText(25), GameCanvas.getWidth() / 2, GameCanvas.getHeight() / 2, 3);
                    // -1 matches no case, so updates stop doing any work after this message.
                    gameState = -1;
                    break frame;

                default:
                    break frame;
                }
                if (redrawNeeded) {
                    renderTitle();
                }
                switch (MenuNavigator.update()) {
                    case 69:
                        stopAudio();
                        // The update index is the current label id minus 62. For example, label 64
                        // gives unit 2.
                        updateUnit((MenuNavigator.currentLabelId()) - 62);
                        showMessage(-1, -1);
                        break;

                    default:
                        break;
                }
            }
            // After a forced redraw outside a bonus round, the tone is replayed.
            if (GameCanvas.forceRedraw && !isBonusRound) {
                replayTone();
            }
            Sprite.updateAll();
            endFrame();
            return;
        } catch (RuntimeException ex) {

            ex.printStackTrace();
        }
        return;
    }

    /**
     * Re-initialises the game data and saves it.
     */
    private static void resetGameData() throws Exception {
        // Input, counters and layout are reset first and saved last, so the save records the reset
        // values.
        initInput();
        initCounters();
        initLayout();

        writeSave();
    }
}
