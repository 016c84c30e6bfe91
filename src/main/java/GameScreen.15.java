public final class GameScreen extends GameCanvas
{
    static String[] codeWords;
    static Sprite board;
    static Sprite cpuSprite;
    static Sprite overlaySprite;
    static Sprite effectSprite;
    static int[][] pathTables;
    static int[][] cardGrid;
    static byte[] levelData2;
    static byte[] levelData3;
    static byte[] musicData;
    static byte[] paletteData;
    static byte[] animData;
    static boolean attackReady;
    static boolean specialMode;
    static int[] cardStates;
    static int[] boardSizes;
    static int[] cellSlots;
    static int[] areaRect;
    static int[] hazardMask;
    static int[] levelData4;
    static int[] counterValues;
    static int[] counterLimits;
    static Sprite[] sprites;
    static int boardWidth;
    static int mapWidth;
    static int spawnPhase;
    static int level;
    static int speed;
    static int availableMask;
    static int timeLeft2;
    static int maxTicks;
    static int scrollX;
    static int scrollCounter;
    static int spriteCount;
    static int playerIndex;
    static int guardIndex;
    static int spawnCount;
    static int anchorIndex;
    static int viewTop;
    static int viewBottom;
    static int baseStep;
    static int scoreSum;
    static int phase;
    static int phaseValue;
    static int streakCount;
    static int collected;
    static int droppedTotal;
    static int alertLevel;
    static int frameCounter2;
    static int auxCount;
    static int auxLimit;
    static SpriteSheet backLayer;
    static SpriteSheet backSprite;
    static SpriteSheet answerSheet;
    static SpriteSheet frameSprite2;
    static SpriteSheet bannerSprite;
    static SpriteSheet bonusSprite;

    public static boolean keyPressed = false;
    static int[] keyMap = null;

    private static final int[][] diagonalPairs = { { 0, 0 }, { 1, 1 }, { 2, 2 } };

    private static int frameCounter = 0;
    private static int hudTick;
    private static int cursorBlink;

    private static final int[] frameSeqA = { 4, 4, 5, 5 };
    private static final int[] hitFrames = { 6, 6, 6, 6 };

    static boolean paintDirty = false;

    private static final int[] tileFramesA = {
            4, 28, 8, 16, 20, 0, 32, 12, 24, 0, 28, 32, 36, 40, 48,
            49 };

    private static final int[] tileFramesB = {
            4, 28, 28, 28, 4, 0, 32, 28, 28, 0, 28, 32, 28, 28, 48,
            47 };

    private static final int[][] tileLinks = {
            { 0, 0 }, { 1, 1 }, { 2, 3 }, { 3, 4 }, { 4, 0 }, { 5, 5 }, { 6, 6 }, { 7, 3 },
            { 8, 4 }, { 9, 9 }, { 10, 10 }, { 11, 11 }, { 12, 0 }, { 13, 5 }, { 14, 14 }, { 15, 15 } };

    private static final int[] tileIndexList = {
            7, 8, 11, 12, 13, 0, 1, 15 };

    /** Тождественная таблица пар: индекс i → кадр i. */
    private static final int[][] identityPairs8 = {
            { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 }, { 5, 5 }, { 6, 6 }, { 7, 7 }
    };

    public static boolean paused;
    public static final int[][] directionTable;
    // сенсорные зоны направлений: вверх, вниз, влево, вправо
    public static final int[][] bonusTable;
    public static final int[] animTable;

    static SpriteSheet cardLayer;
    static Sprite inputHandler;
    static boolean upHeld;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;

    private static SpriteSheet backdropSprite;
    private static int fadeA;
    private static int cacheCount;
    private static int lastStage2;
    private static int tileSeed;

    static short[] unitTypes;
    static int[] posX;
    static int[] posY;
    static int[] velX;
    static int[] velY;
    static byte[] altitude;
    static Sprite[] carLayers;
    static int[] flags;
    static int unitCount;
    static byte[] flagBytes;
    static byte shuffleLength;
    static int quickMode;
    private static int flagA;
    private static int flagB;
    private static int timeoutA;
    private static int timeoutB;
    private static int frameTickB;
    private static int stepB;
    private static int hitsA;
    private static int frameTickC;

    /**
     * Управление игроком: ввод, скорость, направление, занятые зоны и столкновения.
     */
    private static void updateUnit() {
        // Player input is read only in these idle or moving states. In any other state the player
        // only keeps moving under applyMovement with its current velocity.
        int state = getUnitState(playerIndex);
        // Bit 0x20 of the unit flags marks the player as carrying a load. It selects the carrying
        // states, the lower speed cap and the drop-on-hit branch.
        boolean carrying = (flags[playerIndex] & 0x20) != 0;
        if (state == 0 || state == 10 || state == 5 || state == 6 || state == 14 || state == 15) {
            // The target state starts at 0 or 5 and is replaced by 1 if any direction is held.
            // Special mode uses 14 or 15, depending on whether the player still has a load count.
            int newState = carrying ? 5 : 0;
            if (specialMode) {
                if (getStepCount(playerIndex) != 0) {
                    newState = 15;
                } else {
                    newState = 14;
                }
            }
            int direction = getDirection(playerIndex);
            int keys = 0;
            // A touch selects exactly one direction and clears the other three. When nothing is
            // touched, all four are released so a lifted finger stops the movement.
            if (keyPressed) {
                for (int i = 0; i < bonusTable.length; i++) {
                    if (isTouchIn(bonusTable[i])) {
                        if (i == 0) {
                            upHeld = true;
                            downHeld = false;
                            leftHeld = false;
                            rightHeld = false;
                            break;
                        }
                        if (i == 1) {
                            downHeld = true;
                            upHeld = false;
                            leftHeld = false;
                            rightHeld = false;
                            break;
                        }
                        if (i == 2) {
                            leftHeld = true;
                            downHeld = false;
                            upHeld = false;
                            rightHeld = false;
                            break;
                        }
                        if (i == 3) {
                            rightHeld = true;
                            downHeld = false;
                            upHeld = false;
                            leftHeld = false;
                            break;
                        }
                    }
                }
            } else {
                upHeld = false;
                downHeld = false;
                leftHeld = false;
                rightHeld = false;
            }
            // The keys bitmask is 1 up, 2 down, 4 left, 8 right. Each bit comes from the touch
            // zone or from either of two key codes.
            if (upHeld || GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(8)) {
                keys = 1;
            }
            if (downHeld || GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(14)) {
                keys |= 2;
            }
            if (leftHeld || GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10)) {
                keys |= 4;
            }
            if (rightHeld || GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12)) {
                keys |= 8;
            }
            int maxSpeed = PhysicsConfig.maxSpeed;
            if (carrying) {
                maxSpeed = PhysicsConfig.maxSpeedCarrying;
            }
            // The axes are applied in the order left, right, up, down, and each one overwrites
            // direction. When a vertical and a horizontal key are held together, the facing ends
            // up vertical.
            if ((keys & 4) != 0) {
                newState = 1;
                // Each frame adds one acceleration step and then clamps to plus or minus maxSpeed.
                // No deceleration happens here.
                velX[playerIndex] -= PhysicsConfig.acceleration;
                if (velX[playerIndex] < -maxSpeed) {
                    velX[playerIndex] = -maxSpeed;
                }
                direction = 3;
            }
            if ((keys & 8) != 0) {
                newState = 1;
                velX[playerIndex] += PhysicsConfig.acceleration;
                if (velX[playerIndex] > maxSpeed) {
                    velX[playerIndex] = maxSpeed;
                }
                direction = 1;
            }
            if ((keys & 1) != 0) {
                newState = 1;
                velY[playerIndex] -= PhysicsConfig.acceleration;
                if (velY[playerIndex] < -maxSpeed) {
                    velY[playerIndex] = -maxSpeed;
                }
                direction = 0;
            }
            if ((keys & 2) != 0) {
                newState = 1;
                velY[playerIndex] += PhysicsConfig.acceleration;
                if (velY[playerIndex] > maxSpeed) {
                    velY[playerIndex] = maxSpeed;
                }
                direction = 2;
            }
            // Bit 0x10 follows keys 5 and 11 every frame. It is set while either is pressed and
            // cleared otherwise.
            if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11)) {
                flags[playerIndex] &= ~0x10;
            } else {
                flags[playerIndex] |= 0x10;
            }
            // в движении: бег с грузом или обычная ходьба
            if (newState == 1) {
                if (carrying) {
                    newState = 6;
                } else {
                    newState = 10;
                }
            }
            // The state and direction are reapplied only when one of them changes, so the current
            // animation is not restarted every frame.
            if (getUnitState(playerIndex) != newState || getDirection(playerIndex) != direction) {
                setPosition(playerIndex, newState);
                setSlotState(playerIndex, direction);
            }
            // Positions are fixed point with 8 fractional bits. For example, 0x1280 >> 8 gives
            // pixel 18.
            int px = posX[playerIndex] >> 8;
            int py = posY[playerIndex] >> 8;
            // The player is marked as occupying the first zone whose rectangle contains it, and
            // the loop stops there. A zone the player had held is cleared only when it is checked
            // before a containing zone is found.
            for (int i = 0; i < levelData4.length; i++) {
                if (MathUtil.contains(px, py, cardGrid[i])) {
                    levelData4[i] = playerIndex;
                    break;
                }
                if (levelData4[i] != -1 && levelData4[i] == playerIndex) {
                    levelData4[i] = -1;
                }
            }
            // alertLevel works as a hit cooldown. updateGame counts it up after a hit and resets
            // it after 30, so at most one collision is handled in about 31 frames.
            if (alertLevel == 0) {
                for (int i = 0; i < cardStates.length; i++) {
                    int other = cardStates[i];
                    if (getUnitState(other) != 255 && collides(playerIndex, other) && other != playerIndex) {
                        resolveCollision(playerIndex, other);
                        // Knockback is applied only if resolveCollision left the player outside
                        // states 2 and 7.
                        if (getUnitState(playerIndex) != 2 && getUnitState(playerIndex) != 7) {
                            if (carrying) {
                                setPosition(playerIndex, 13);
                                playTone(1, 8, 1);
                                // Each hit takes 8 from the player's load and adds 8 to
                                // droppedTotal. When the load reaches 0 or below, the carrying bit
                                // is cleared and the board animation returns to 6.
                                droppedTotal += 8;
                                setStepCount(playerIndex, getStepCount(playerIndex) - 8);
                                if (getStepCount(playerIndex) <= 0) {
                                    flags[playerIndex] &= ~0x20;
                                    board.setAnimation(6, -1);
                                }
                                addSprite(posX[playerIndex] >> 8, posY[playerIndex] >> 8);
                            } else {
                                setPosition(playerIndex, 12);
                                playTone(1, 10, 1);
                            }
                            // A carrying unit that is hit loses 8 as well. When its load reaches
                            // zero, its target is cleared and its carrying bit is dropped.
                            if ((flags[other] & 0x20) != 0) {
                                droppedTotal += 8;
                                setStepCount(other, getStepCount(other) - 8);
                                if (getStepCount(other) <= 0) {
                                    assignTarget(other, -1);
                                    flags[other] &= ~0x20;
                                }
                            }
                            alertLevel++;
                        }
                        // Only the first colliding unit is handled in a frame.
                        break;
                    }
                }
            }
        }
        applyMovement(playerIndex);
    }

    /**
     * Загружает ресурсы уровня и расставляет юниты.
     *
     * @throws Exception при ошибке загрузки ресурсов
     */
    private static void loadLevel4() throws Exception {
        // Game state is reset before any resource loads. attackReady stays false so updateGame
        // does nothing while loading.
        attackReady = false;
        phase = 1;
        phaseValue = -1;
        streakCount = 0;
        collected = 0;
        droppedTotal = 0;
        attackReady = false;
        specialMode = false;
        alertLevel = 0;
        frameCounter2 = 0;

        Sprite.initView(240, 320, 24, 24);

        backLayer = (SpriteSheet) loadResource("/22", 9);

        byte[] cfg = (byte[]) loadResource("/5", 4);
        boardWidth = GameCanvas.readShort(cfg, 0);

        bonusSprite = (SpriteSheet) loadResource("/4", 3);

        levelData2 = (byte[]) loadResource("/5", 2);

        // ── Загрузка карты ─────────────────────────────────────────────
        byte[] mapData = (byte[]) loadResource("/5", 1);
        mapWidth = GameCanvas.readShort(mapData, 0);
        spawnPhase = GameCanvas.readShort(mapData, 2);

        // по 4 слота на каждую пиксельную строку карты
        cellSlots = new int[spawnPhase * 24 * 4];
        scoreSum = cellSlots.length / 4;

        levelData3 = (byte[]) loadResource("/5", 3);

        musicData = (byte[]) loadResource("/5", 5);
        paletteData = (byte[]) loadResource("/5", 6);
        Sprite.loadTileLayer(0, cfg, musicData, paletteData, backLayer, true, 16, 0, 0);

        backSprite = (SpriteSheet) loadResource("/5", 9);
        for (int i = 0; i < 9; i++) {
            byte[] sprModule = (byte[]) loadResource("/5", 13 + i);
            backSprite.loadModule(i, sprModule);
        }

        answerSheet = (SpriteSheet) loadResource("/5", 10);
        for (int nf = 0; nf < 5; nf++) {
            byte[] fees = (byte[]) loadResource("/5", 22 + nf);
            answerSheet.loadModule(nf, fees);
        }

        frameSprite2 = (SpriteSheet) loadResource("/5", 8);

        bannerSprite = (SpriteSheet) loadResource("/5", 11);

        animData = (byte[]) loadResource("/5", 12);

        byte[] codewordsData = (byte[]) loadResource("/5", 7);

        initFade();
        loadCodeWords(codewordsData);

        // This is a fixed pool of 50 effect sprites. addSprite ignores requests once it is full.
        sprites = new Sprite[50];

        for (int i = 0; i < 50; i++) {
            sprites[i] = new Sprite();
            sprites[i].setSheet(backSprite);
        }

        spriteCount = 0;

        createLaneSprite(14, backSprite, 0);
        createLaneSprite(11, answerSheet, 0);
        createLaneSprite(15, backSprite, 0);
        createLaneSprite(25, frameSprite2, 0);
        createLaneSprite(44, frameSprite2, 1);
        createLaneSprite(26, frameSprite2, 2);
        createLaneSprite(28, frameSprite2, 3);
        createLaneSprite(31, frameSprite2, 14);
        createLaneSprite(35, frameSprite2, 7);
        createLaneSprite(36, frameSprite2, 8);
        createLaneSprite(37, frameSprite2, 13);
        createLaneSprite(37, frameSprite2, 13);
        createLaneSprite(45, frameSprite2, 19);
        createLaneSprite(38, frameSprite2, 15);

        drawSlots(38, tileIndexList);
        placeFromTable(38, identityPairs8);

        drawSlots(14, tileFramesA);
        drawSlots(11, tileFramesB);
        drawSlots(15, tileFramesA);

        placeFromTable(14, tileLinks);
        placeFromTable(11, tileLinks);
        placeFromTable(15, tileLinks);

        drawSlots(35, tileIndexList);
        drawSlots(36, tileIndexList);
        drawSlots(37, tileIndexList);
        drawSlots(25, tileIndexList);
        drawSlots(44, tileIndexList);

        placeFromTable(35, identityPairs8);
        placeFromTable(36, identityPairs8);
        placeFromTable(37, identityPairs8);
        placeFromTable(25, identityPairs8);
        placeFromTable(44, identityPairs8);

        playerIndex = readLevelInt(18);
        guardIndex = readLevelInt(6);
        spawnCount = readLevelInt(20);
        viewTop = readLevelInt(14);
        anchorIndex = readLevelInt(17);
        viewBottom = readLevelInt(33);

        int gateA = readLevelInt(15);
        setPosition(gateA, 0);
        int gateB = readLevelInt(35);
        setPosition(gateB, 1);
        int gateC = readLevelInt(38);
        setPosition(gateC, 7);

        int[] bPath = readPath(15);
        int[] hPath = readPath(14);
        int[] hPath2 = readPath(11);

        // The order bPath, hPath, hPath2 matters because cardStates[i] is paired with flagBytes[i]
        // by index.
        cardStates = new int[bPath.length + hPath.length + hPath2.length];
        GameCanvas.arrayCopy(bPath, 0, cardStates, 0, bPath.length);
        GameCanvas.arrayCopy(hPath, 0, cardStates, bPath.length, hPath.length);
        GameCanvas.arrayCopy(hPath2, 0, cardStates, bPath.length + hPath.length, hPath2.length);

        for (int i = 0; i < cardStates.length; i++) {
            int s = cardStates[i];
            byte flagByte = flagBytes[i];

            boolean angry = isAltRoute(flagByte);
            int route = routeIndex(flagByte);

            setSpriteFrame(s, angry ? 11 : 14);
            setUnitSprite(s, route);
            setPosition(s, 0);
            setSlotState(s, 2);
            // юниты сверх лимита выключены
            if (i >= shuffleLength)
                setPosition(s, -1);
        }

        setPosition(playerIndex, 0);
        setSlotState(playerIndex, 2);

        setPosition(viewBottom, 2);
        setPosition(guardIndex, 5);
        setPosition(spawnCount, 6);

        boardSizes = readPath(28);

        // Index 0 is skipped. Bits 16 to 23 of every other unit's flags are set to all ones.
        for (int i = 1; i < cardStates.length; i++) {
            int si = cardStates[i];
            flags[si] &= ~0xFF0000;
            flags[si] |= 0xFF0000;
        }

        for (int i = 0; i < cardStates.length; i++) {
            int si = cardStates[i];
            int bx = GameCanvas.toPixels(posX[si]);
            int by = GameCanvas.toPixels(posY[si]);
            // The stored altitude is the tile cost under the unit at its load position.
            altitude[si] = (byte) tileCost(bx, by);
        }

        int[] rect = { 0, 0, 0, 0 };

        backSprite.getFrameRect(112, 0, rect, 0);
        drawBar(15, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
        drawBar(14, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
        drawBar(11, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);

        frameSprite2.getFrameRect(10, 0, rect, 0);
        drawBar(28, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);

        frameSprite2.getFrameRect(4, 0, rect, 0);
        drawBar(26, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);

        frameSprite2.getFrameRect(0, 0, rect, 0);
        drawBar(25, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);

        frameSprite2.getFrameRect(45, 0, rect, 0);
        drawBar(37, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);

        frameSprite2.getFrameRect(0, 1, rect, 0);

        counterValues = new int[5];
        counterLimits = new int[5];

        // The rectangle is frame 0 of animation 1, given as corners and offset to the spawnCount
        // unit's world pixel position.
        areaRect = new int[] { rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] };
        areaRect[0] += GameCanvas.toPixels(posX[spawnCount]);
        areaRect[1] += GameCanvas.toPixels(posY[spawnCount]);
        areaRect[2] += GameCanvas.toPixels(posX[spawnCount]);
        areaRect[3] += GameCanvas.toPixels(posY[spawnCount]);

        cardGrid = new int[2][];
        levelData4 = new int[2];

        int zoneA = readLevelInt(500);
        cardGrid[0] = new int[4];
        loadRegion(zoneA, cardGrid[0]);
        levelData4[0] = -1; // зона не занята

        int zoneB = readLevelInt(501);
        cardGrid[1] = new int[4];
        loadRegion(zoneB, cardGrid[1]);
        levelData4[1] = -1;

        baseStep = readLevelInt(34);
        int[] anchorRect = new int[4];
        loadRegion(baseStep, anchorRect);
        // из координат углов в ширину и высоту
        anchorRect[2] -= anchorRect[0];
        anchorRect[3] -= anchorRect[1];
        drawRow(anchorIndex, anchorRect);

        int hazardIndex = readLevelInt(600);
        hazardMask = new int[4];
        hazardMask[0] = GameCanvas.toPixels(posX[hazardIndex]);
        hazardMask[1] = GameCanvas.toPixels(posY[hazardIndex]);
        // The width comes from the low 16 bits of the hazard unit's flags and the height from the
        // high bits, both added to the top-left corner.
        hazardMask[2] += hazardMask[0] + (flags[hazardIndex] & 0xFFFF);
        hazardMask[3] += hazardMask[1] + (flags[hazardIndex] >> 16);

        // In phase 2 the anchor's altitude serves as a countdown. It starts at 115 and drops by 1
        // per update.
        altitude[anchorIndex] = (byte) 115;

        // level and speed are the camera offsets from the player: 120 horizontally, and 160
        // vertically until animatePanel eases it.
        level = 120;
        speed = 160;
        cpuSprite = new Sprite();
        cpuSprite.setSheet(bannerSprite);
        cpuSprite.setAnimation(0, -1);

        pathTables = new int[2][];
        pathTables[0] = loadBoardCells(300);
        pathTables[1] = loadBoardCells(400);

        resetScore();

        // The round clock is 280 seconds, given in milliseconds.
        startTimer(280 * 1000, true);

        phase = 1;
        phaseValue = -1;
        streakCount = 0;
        collected = 0;
        droppedTotal = 0;

        board = new Sprite();
        board.setSheet(frameSprite2);
        board.setAnimation(6, -1);

        frameCounter2 = 0;
        advanceStage2();
        resetTargetPanel();
        // This is set last, so updates begin only after every table above exists.
        attackReady = true;
    }

    /**
     * Освобождает ресурсы уровня.
     */
    private static void unloadLevel2() {
        // This is cleared first so updateGame returns early while the references below become
        // null.
        attackReady = false;

        if (backLayer != null) {
            backLayer.release();
        }
        backLayer = null;

        if (backSprite != null) {
            backSprite.release();
        }
        backSprite = null;

        if (frameSprite2 != null) {
            frameSprite2.release();
        }
        frameSprite2 = null;

        if (bannerSprite != null) {
            bannerSprite.release();
        }
        bannerSprite = null;

        levelData2 = null;
        levelData3 = null;

        levelData2 = null;
        levelData3 = null;

        cellSlots = null;

        areaRect = null;
        hazardMask = null;

        cpuSprite = null;
        board = null;
        spriteCount = 0;
        sprites = null;

        resetFrameCounter();
        resetCache();

        Sprite.releaseLayer(0);

        musicData = null;
        paletteData = null;

        GameCanvas.cleanUp();
    }

    private static void resetTargetPanel() {
        speed = 160;
        if (getDirection(playerIndex) == 0) {
            maxTicks = 1;
        } else if (getDirection(playerIndex) == 2) {
            maxTicks = 0;
        }
        // -1 never equals maxTicks, so the next animatePanel starts a fresh ease.
        scrollX = -1;
    }

    // плавный сдвиг камеры по вертикали в зависимости от направления игрока
    private static void animatePanel() {
        if (getDirection(playerIndex) == 0) {
            maxTicks = 1;
        } else if (getDirection(playerIndex) == 2) {
            maxTicks = 0;
        }

        // On a change of facing, the ease restarts from the current speed toward 240 when facing
        // up and 106 when facing down.
        if (maxTicks != scrollX) {
            timeLeft2 = speed;
            if (maxTicks == 1) {
                availableMask = 240;
            } else {
                availableMask = 106;
            }
            scrollX = maxTicks;
            scrollCounter = 0;
        }
        if (availableMask != speed) {
            // speed moves over 20 frames from timeLeft2 to availableMask and then snaps to the
            // target. Because the camera y is the player y minus speed, this slides the view
            // vertically.
            if (scrollCounter < 20) {
                speed = MathUtil.interpolate(scrollCounter, 20, timeLeft2, availableMask, 3);
                scrollCounter++;
            } else {
                speed = availableMask;
            }
        }
    }

    private static void updateGame() {
        if (!attackReady) {
            return;
        }
        animatePanel();

        if (alertLevel > 0) {
            alertLevel++;
            if (alertLevel > 30) {
                alertLevel = 0;
            }
        }

        // A phase requested through phaseValue takes effect at the start of the next update and
        // resets streakCount. Otherwise streakCount adds up the frame time spent in the phase.
        if (phaseValue != -1) {
            phase = phaseValue;
            phaseValue = -1;
            streakCount = 0;
        } else {
            streakCount += GameCanvas.frameTime;
        }

        if (phase != 0)
            board.advance(GameCanvas.frameTime);

        // The board animation keeps advancing even when input is not ready, but no unit moves.
        if (!inputHandler.isReady()) {
            return;
        }

        switch (phase) {
            case 1:
            case 2:
                for (int j = 0; j < cardStates.length; j++) {
                    int qi = cardStates[j];
                    int oldX = posX[qi];
                    int oldY = posY[qi];
                    int oldAlt = tileCost(GameCanvas.toPixels(posX[qi]), GameCanvas.toPixels(posY[qi]));

                    if (qi != playerIndex)
                        moveUnit(qi, j);
                    else
                        updateUnit();

                    int newAlt = tileCost(GameCanvas.toPixels(posX[qi]), GameCanvas.toPixels(posY[qi]));

                    // слишком крутой подъём — откатываем перемещение
                    if (newAlt > oldAlt + 4) {
                        if (posX[qi] != oldX) {
                            posX[qi] = oldX;
                            velX[qi] = 0;
                        }
                        if (posY[qi] != oldY) {
                            posY[qi] = oldY;
                            velY[qi] = 0;
                        }
                        altitude[qi] = (byte) oldAlt;
                    } else {
                        altitude[qi] = (byte) newAlt;
                    }

                    int i = cardStates[j];
                    int ehp = getStepCount(i);
                    byte eflags = flagBytes[j];
                    // The load is mapped to a route frame level from 0 to 2, and any nonzero load
                    // gives at least 1. For example, a load of 28 gives 3, capped to 2; a load of
                    // 5 gives 0, raised to 1.
                    int maxHp = Math.min(ehp * 3 / 28, 2);
                    if (ehp > 0 && maxHp == 0)
                        maxHp++;
                    int frameAnim = routeValue(eflags, maxHp);
                    setUnitSprite(i, frameAnim);
                }
                updateHud();

                if (phase == 1) {
                    // Phase 1 ends when the clock runs out.
                    if (clockMillis() <= 0L) {
                        enterPhase(2);
                        return;
                    }
                } else if (phase == 2) {
                    altitude[anchorIndex] = (byte) (altitude[anchorIndex] - 1);
                    if (altitude[anchorIndex] <= 0) {
                        altitude[anchorIndex] = 0;
                        // 190 * 256 is pixel row 190 in fixed point. Whether the player is below
                        // or above that row decides between phase 3 and phase 4, each with its own
                        // tone.
                        if (posY[playerIndex] > 190 * 256)
                            {enterPhase(3); playTone(0, 6, 1); return;}
                        else
                            {enterPhase(4); playTone(0, 7, 1); return;}
                    }
                }
                break;

            case 3:
            case 4:
                // The result phase waits at least 1000 ms of frame time before canAdvance is
                // checked.
                if (streakCount >= 1000) {
                    boolean nsk = (phase == 4);
                    if (canAdvance(nsk)) {
                        enterPhase(0);
                        closeMinigame(nsk);
                    }
                }
                break;

            default:
                break;
        }
    }

    private static void clearCellSlots() {
        for (int i = 0; i < cellSlots.length; i++)
            cellSlots[i] = -1;
    }

    private static void drawCellSprites() {
        int camX = Sprite.getCameraX(0), camY = Sprite.getCameraY(0);
        for (int z = 0; z < spriteCount; z++)
        {
            int s = sprites[z].x - camX;
            int y = sprites[z].y - camY;
            int frameIndex = sprites[z].frame;
            int frameData = sprites[z].animation;
            short frameBase = sprites[z].sheet.animStarts[frameData];
            int frameOffset = sprites[z].sheet.frameOffsets[frameBase] & 255;

            // The stored frame is 1-based within the animation, so 1 is subtracted from the
            // animation's first frame offset plus the frame.
            sprites[z].sheet.drawFrame(GameCanvas.graphics, frameOffset + frameIndex - 1, s, y, 0);
        }
    }

    private static void addSprite(int x, int y) {
        if (spriteCount < 50) {
            sprites[spriteCount].x = x;
            sprites[spriteCount].y = y;
            // A random frame from 161 to 164 is picked for each new effect sprite.
            int midPoint = MathUtil.randoms(161, 164, 1)[0];
            sprites[spriteCount].setAnimation(56, 1);
            sprites[spriteCount].setFrame(midPoint);
            spriteCount++;
        }
    }

    /**
     * Отрисовывает кадр: поле, юниты, полоски груза, табличку и HUD.
     */
    private static void renderFrame() {
        // This sets the header text for this minigame.
        drawHeaderText("COLLECT BOYARDS");

        int bombCenterX = GameCanvas.toPixels(posX[playerIndex]);
        int bombCenterY = GameCanvas.toPixels(posY[playerIndex]);
        // The camera keeps the player at screen offset (level, speed).
        Sprite.setCamera(0, bombCenterX - level, bombCenterY - speed);

        if (carLayers != null) {
            int cx1 = Sprite.getCameraX(0);
            int cy1 = Sprite.getCameraY(0);

            // раскладываем юниты по строкам для отрисовки сверху вниз
            clearCellSlots();
            for (int i = 0; i < unitCount; i++) {
                int s = posY[i] >> 8;
                // Units are bucketed by pixel row so they draw from top to bottom. Rows outside
                // the map are skipped, and a fifth unit on the same row gets no slot and is not
                // drawn.
                if (s < 0 || s >= cellSlots.length) {
                    continue;
                }
                int slot = -1;
                for (int k = 0; k < 4; k++) {
                    if (cellSlots[s * 4 + k] == -1) {
                        slot = k;
                        break;
                    }
                }
                if ((slot) >= 0) {
                    cellSlots[s * 4 + slot] = i;
                }
            }

            Sprite.drawLayer(GameCanvas.graphics, 0);
            drawCellSprites();

            for (int s = 0; s < scoreSum; s++) {
                int qi = cellSlots[s * 4];
                if (qi == -1) {
                    continue;
                }

                int sub = 0;
                // A row's slots are filled from the front, so the first -1 ends the row. Four
                // units at most are drawn per row.
                do {
                    // Type 38 units are forced into state 7 before they are drawn.
                    if (unitTypes[qi] == 38) {
                        if (getUnitState(qi) != 7) {
                            setPosition(qi, 7);
                        }
                    }
                    drawBall(qi, cx1, cy1);
                    sub++;
                    if (sub >= 4) {
                        break;
                    }
                } while ((qi = cellSlots[s * 4 + sub]) != -1);
            }

            // полоски груза над юнитами
            for (int i = 0; i < cardStates.length; i++) {
                int s = cardStates[i];
                int hp = getStepCount(s);
                if (hp > 0) {
                    // The bar frame is proportional to the load over 28, with at least 1. For
                    // example, a load of 14 with 10 frames gives frame 5.
                    int fillW = Math.max(hp * cpuSprite.sheet.getFrameCount() / 28, 1);
                    cpuSprite.setFrame(fillW);
                    cpuSprite.x = carLayers[s].x;
                    cpuSprite.y = carLayers[s].y - 75;
                    cpuSprite.draw();
                }
            }

            // The sign is centred on the board width, 24 pixels per map column, in screen space,
            // and kept between x 20 and x 220.
            board.x = boardWidth * 24 / 2 - cx1;
            if (board.x < 20) {
                board.x = 20;
            } else if (board.x > 220) {
                board.x = 220;
            }

            // Animation 5 puts the sign at the top with x at most 158, and it is drawn only once
            // the camera is below y 75. Otherwise it sits at the bottom and is drawn while the
            // camera is above y 920.
            if (board.animation == 5) {
                board.y = 60;
                if (board.x > 158) board.x = 158;
                if (cy1 > 75) board.draw();
            } else {
                board.y = 270;
                if (cy1 < 920) board.draw();
            }
        }

        // The collected counter is hidden in quick mode 1.
        if (quickMode != 1) {
            frameSprite2.drawFrame(GameCanvas.graphics, 77, 0, 0, 0);
            drawText(0, " x " + collected, 30, 4, 20);
        }

        // These four frames form the on-screen direction pad, with the left and right frames drawn
        // 27 pixels either side of x 200.
        frameSprite2.drawFrame(GameCanvas.graphics, 105, 200, 246, 0);
        frameSprite2.drawFrame(GameCanvas.graphics, 106, 200, 272, 0);
        frameSprite2.drawFrame(GameCanvas.graphics, 108, 200 - 27, 272, 0);
        frameSprite2.drawFrame(GameCanvas.graphics, 107, 200 + 27, 272, 0);
    }

}
