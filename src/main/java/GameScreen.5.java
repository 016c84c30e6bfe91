public final class GameScreen extends GameCanvas {

    public static boolean collecting;
    public static int[][] laneHitBoxes;
    public static int[] keyStates;
    public static final int[][] assetsLoaded;
    public static boolean paused;
    static boolean paintDirty;
    static Layer textRenderer;
    static Sprite confirmButton;
    static byte levelIndex;
    static Layer backLayer;
    static Layer bannerSprite;
    static Layer answerSheet;
    static Layer frameSprite2;
    static Sprite board;
    static Sprite cpuSprite;
    static Sprite keyButtonC;
    static Sprite backspaceButton;
    static Sprite answerBox;
    static Layer backSprite;
    static Sprite carSprite2;
    static Sprite overlaySprite;
    static Sprite[] slotSprites;
    static byte[] levelData2;
    static byte[] levelData3;
    static int[] cardStates;
    static int[] posY;
    static boolean attackReady;
    static boolean coopMode;
    static boolean movingBack;
    static boolean gameOver;
    static boolean gameWon;
    static boolean blinkPhase;
    static int state;
    static int offsetX;
    static int cursor;
    static int animFrame3;
    static int animState;
    static int scrollX;
    static int scrollCounter;
    static int cooldownThrust;
    static int aiDecr;
    static int animStep2;
    static int cameraY;
    static int playerIndex;
    static int angleIndex;
    static int baseX2;
    static int anchorIndex;
    static int columnCount;
    static int frames;
    static int baseStep;
    static int brakeSpeed;
    static int boostTimer;
    static int screenWidth;
    static int screenHeight;
    static int collected;
    static int bonusScore;
    static int lastLane;
    static int difficultyValue;
    static int frameCounter2;
    static int cellSize;
    static int blinkCount;
    static int comboCount;
    static int eventCountdown;
    static int alertTimer;
    static int hornCount;
    static int cpuScore;
    static int cameraTargetY;
    static int bonusCount;
    static int hintCount;
    static int labelFlags;
    private static final int[] layerCounts;
    private static final int[] zeroOffsets;
    private static final int[] laneIndices;
    private static final int[] laneFrames;
    private static final int[][] laneSpriteMap;
    private static final int[][] diagonalPairs;
    private static final int[][] gridLayout;
    private static final int[] speedTable;
    private static final int[] animFrames7;
    private static final int[] animFrames9;
    private static final int[] animFrames8;
    private static final int[] animFrames11;
    private static final int[] animFrames1;
    private static final int[] animFrames0;
    private static final int[] animFrames3;
    private static final int[] animFrames4;
    private static int menuIndexPrev;
    private static int textSlot;
    private static String textKey;
    private static String textBuffer;
    private static short[] textWidths;
    private static int saveSlot;
    private static int textY;
    private static int bonusCount2;
    private static int lastKey3;
    private static int textFlags;
    private static int hudValue;
    private static byte modeFlag;
    private static Object[] objectPool;
    private static int cacheCount;
    private static int sceneValue;
    private static int stepDelay;
    private static Layer textSheet;
    private static boolean textWrap;
    private static boolean textCenter;
    private static int dialog;
    private static int blinkDelay;
    private static int delayTicks;

    private static void loadLevel2() {
        try
        {
            screenWidth = 120;
            screenHeight = 160;
            backLayer = (Layer)loadResource("/13", 1);
            bannerSprite = (Layer)loadResource("/11", 2);
            byte abyte0[] = (byte[])loadResource("/13", 10);
            byte abyte1[] = (byte[])loadResource("/11", 3);
            bannerSprite.setImageData(0, abyte1);
            backLayer.setImageData(0, abyte0);
            if(isFirstRun())
            {
                backLayer.drawMode = 0;
                bannerSprite.drawMode = 0;
            }
            backSprite = (Layer)loadResource("/13", 4);
            answerSheet = (Layer)loadResource("/13", 2);
            frameSprite2 = (Layer)loadResource("/13", 3);
            levelData2 = (byte[])loadResource("/13", 6);
            levelData3 = (byte[])loadResource("/13", 7);
            byte abyte2[] = (byte[])loadResource("/13", 5);
            cardStates = (int[])loadResource("/13", 9);
            short tilesWide = GameCanvas.readShort(abyte2, 0);
            collected = GameCanvas.readShort(abyte2, 2);
            Sprite.initTileMap(240, 320, 24, 24);
            Sprite.loadTileLayer(0, abyte2, levelData2, levelData3, backSprite, true, 16, 0, 0);
            initFades();
            readRecords((byte[])loadResource("/13", 8), 1);
            setupLayer(11, 15, 99, GameCanvas.toFixed(screenWidth), GameCanvas.toFixed(screenHeight));
            drawSlots(15, laneIndices);
            placeLanes(15, laneSpriteMap);
            attachSpriteLayer(15, backLayer, 0);
            setSlotState(11, 0);
            setPosition(11, 0);
            drawSlots(39, laneFrames);
            placeLanes(39, diagonalPairs);
            attachSpriteLayer(39, answerSheet, 0);
            setSlotState(0, 0);
            setPosition(0, 0);
            drawSlots(40, laneFrames);
            placeLanes(40, diagonalPairs);
            attachSpriteLayer(40, backLayer, 0);
            setSlotState(1, 0);
            setPosition(1, 1);
            posY[1] = GameCanvas.toFixed(cardStates[levelIndex * 9 + 6]);
            drawSlots(43, laneFrames);
            placeLanes(43, diagonalPairs);
            attachSpriteLayer(43, frameSprite2, 0);
            for(int i = 0; i < 9; i++)
            {
                setSlotState(2 + i, 0);
                setPosition(2 + i, 2);
            }

            if(isFirstRun())
            {
                clearSlot(11, 0);
                clearSlot(1, 0);
            }
            (carSprite2 = new Sprite()).setSheet(bannerSprite);
            carSprite2.setAnimation(1, 1);

            int ai[] = new int[4];
            bannerSprite.getFrameBounds(0, 0, ai, 0);
            scrollX = ai[1];
            scrollCounter = ai[2] >> 1;
            cameraY = ai[3];
            playerIndex = 120;
            angleIndex = 80;
            baseX2 = playerIndex - scrollCounter;
            anchorIndex = angleIndex + scrollX + cameraY;
            columnCount = playerIndex + scrollCounter;
            frames = anchorIndex;
            baseStep = playerIndex;
            brakeSpeed = angleIndex + scrollX;
            // Hit boxes sit 12 pixels above each lane anchor, and the middle lane uses the higher
            // row brakeSpeed.
            for(int i = 0; i < laneHitBoxes.length; i++)
                if(i == 1)
                    laneHitBoxes[i][1] = brakeSpeed - 12;
                else
                    laneHitBoxes[i][1] = anchorIndex - 12;

            // Each level owns nine ints in cardStates: flags, three periods, timer, unused here,
            // stop height, and the good and fair windows.
            gameOver = (cardStates[levelIndex * 9] & 1) != 0;
            gameWon = (cardStates[levelIndex * 9] & 2) != 0;
            aiDecr = cardStates[levelIndex * 9 + 1];
            cellSize = 0;
            hornCount = -1;
            difficultyValue = 0;
            comboCount = 0;
            bonusCount = 0;
            cursor = 0;
            boostTimer = 0;
            // The map is centred horizontally: with 20 tiles, (480 - 240) / 2 = 120 pixels, stored
            // shifted by 8 as fixed point.
            bonusScore = (tilesWide * 24 - 240) / 2 << 8;
            // The start height is six rows above the map bottom, minus one screen height, in 8-bit
            // fixed point; cameraTargetY keeps it as the gauge's zero.
            cameraTargetY = alertTimer = (collected - 6) * 24 - 320 << 8;
            hintCount = cardStates[levelIndex * 9 + 7];
            labelFlags = cardStates[levelIndex * 9 + 8];
            startTimer(cardStates[levelIndex * 9 + 4], false);
            cooldownThrust = 0;
            animStep2 = 0;
            animFrame3 = speedTable.length - 1;
            animState = speedTable[animFrame3];
            lastLane = -1;
            blinkCount = 0;
            frameCounter2 = 0;
            eventCountdown = Utils.random(100, 500);
            board = createLaneSprite(baseX2, anchorIndex, bannerSprite, 5);
            cpuSprite = createLaneSprite(columnCount, frames, bannerSprite, 5);
            keyButtonC = createLaneSprite(baseStep, brakeSpeed, bannerSprite, 5);
            attackReady = false;
            coopMode = false;
            movingBack = false;
            cpuScore = 0;
            blinkDelay = 0;
        }
        catch(Exception exception)
        {
            // loading failures are swallowed
            new StringBuffer().append("").append(exception);
        }
    }

    private static Sprite createLaneSprite(int x, int y, Layer sheet, int frame)
    {
        Sprite laneSprite;
        (laneSprite = new Sprite()).setSheet(sheet);
        laneSprite.setAnimation(frame, 1);
        laneSprite.x = x;
        laneSprite.y = y;
        return laneSprite;
    }

    private static void releaseResources2() {
        Sprite.releaseLayer(0);
        if(backLayer != null)
        {
            backLayer.release();
        }
        backLayer = null;
        if(backSprite != null)
        {
            backSprite.release();
        }
        backSprite = null;
        if(answerSheet != null)
        {
            answerSheet.release();
        }
        answerSheet = null;
        board = null;
        cpuSprite = null;
        keyButtonC = null;
        carSprite2 = null;
        attackReady = false;
        coopMode = false;
        movingBack = false;
        // Fields are nulled before the collector call so the released layers can be reclaimed.
        System.gc();
    }

    private static void startCount() {
        switch(state)
        {
            case 0:
                startTimer(cardStates[levelIndex * 9 + 4], true);
                if(confirmButton.isFinished())
                {
                    setGameState(2);
                    showResult();
                    break;
                }
                break;

            case 2:
                if(getSlotValue(11) == 5)
                {
                    tickHud();
                    if(isSlotDone(11))
                        setGameState(1);
                } else
                {
                    cursor += GameCanvas.frameTime;
                    int i = speedTable[animFrame3];
                    // animState moves one unit per frame toward the target speed, so speed changes
                    // ramp rather than jump.
                    if(animState < i)
                        animState++;
                    else
                    if(animState > i)
                        animState--;
                    // Each elapsed animState milliseconds advance the phase one step; leftover
                    // time carries over in cursor, so a slow frame can advance several steps at
                    // once.
                    for(; cursor > animState; cursor -= animState)
                    {
                        animStep2++;
                        if(blinkCount > 0)
                        {
                            blinkCount--;
                            if(blinkCount <= 0)
                                lastLane = -1;
                        }
                    }

                    if(animStep2 > aiDecr)
                        animStep2 = 0;
                    // fold the phase into a swing between -quarter and +quarter period
                    cooldownThrust = animStep2;
                    int j = 1;
                    if(cooldownThrust > aiDecr >> 1)
                    {
                        cooldownThrust = aiDecr - cooldownThrust;
                        j = -1;
                    }
                    if(cooldownThrust > aiDecr >> 2)
                        cooldownThrust = (aiDecr >> 1) - cooldownThrust;
                    cooldownThrust *= j;
                    // k is the cursor's horizontal offset in pixels, in
                    // -scrollCounter..+scrollCounter. It divides by aiDecr >> 2, so aiDecr must be
                    // at least 4 or this divides by zero; the same holds in drawCars.
                    int k = (cooldownThrust * scrollCounter) / (aiDecr >> 2);
                    boolean flag = false;
                    boolean flag1 = false;
                    boolean flag2 = false;
                    int k2 = -1;
                    // collecting is consumed here. k2 stays -1 when there was no touch and becomes
                    // -2 for a touch that hit no lane, which is then treated as a miss.
                    if(collecting)
                    {
                        collecting = false;
                        k2 = -2;
                        for(int l = 0; l < laneHitBoxes.length; l++)
                            if(isAnyKeyPressed(laneHitBoxes[l]))
                            {
                                k2 = l;
                                break;
                            }

                    }
                    switch(k2)
                    {
                        case 0: // left lane
                            flag = true;
                            break;
                        case 1: // middle lane
                            flag1 = true;
                            break;
                        case 2: // right lane
                            flag2 = true;
                            break;
                    }
                    if(flag)
                    {
                        // Hitting the same lane twice in a row scores nothing; lastLane is cleared
                        // only after blinkCount runs out.
                        if(lastLane != 0)
                        {
                            coopMode = true;
                            movingBack = false;
                            attackReady = false;
                            boostTimer = 200;
                            // Thresholds are measured from the left extreme: within hintCount of
                            // it is the best hit and slows the cursor, within labelFlags is a fair
                            // hit and speeds it up by one, and anything else is a miss that speeds
                            // it up by two. This relies on hintCount being below labelFlags.
                            if(k < -scrollCounter + hintCount)
                            {
                                flipBlink();
                                bonusCount = 0;
                                board.setAnimation(0, 1);
                                carSprite2.setAnimation(2, 1);
                                if(--animFrame3 < 0)
                                    animFrame3 = 0;
                            } else
                            if(k >= -scrollCounter + hintCount && k < -scrollCounter + labelFlags)
                            {
                                flipBlink();
                                bonusCount = 1;
                                board.setAnimation(0, 1);
                                carSprite2.setAnimation(3, 1);
                                if(++animFrame3 > 4)
                                    animFrame3 = 4;
                            } else
                            if(k >= -scrollCounter + labelFlags)
                            {
                                carSprite2.setAnimation(4, 1);
                                animFrame3 += 2;
                                if(animFrame3 > 4)
                                    animFrame3 = 4;
                            }
                        }
                        lastLane = 0;
                    } else
                    if(flag2)
                    {
                        if(lastLane != 2)
                        {
                            coopMode = false;
                            movingBack = true;
                            attackReady = false;
                            boostTimer = 200;
                            if(k > scrollCounter - hintCount)
                            {
                                flipBlink();
                                bonusCount = 0;
                                cpuSprite.setAnimation(0, 1);
                                carSprite2.setAnimation(2, 1);
                                if(--animFrame3 < 0)
                                    animFrame3 = 0;
                            } else
                            if(k <= scrollCounter - hintCount && k > scrollCounter - labelFlags)
                            {
                                flipBlink();
                                bonusCount = 1;
                                cpuSprite.setAnimation(0, 1);
                                carSprite2.setAnimation(3, 1);
                                if(++animFrame3 > 4)
                                    animFrame3 = 4;
                            } else
                            if(k <= scrollCounter - labelFlags)
                            {
                                carSprite2.setAnimation(4, 1);
                                animFrame3 += 2;
                                if(animFrame3 > 4)
                                    animFrame3 = 4;
                            }
                        }
                        lastLane = 2;
                    } else
                    if(flag1)
                    {
                        // The middle lane only counts when flag bit 0 of the level record is set;
                        // its window is symmetric around zero offset.
                        if(gameOver && lastLane != 1)
                        {
                            coopMode = false;
                            movingBack = false;
                            attackReady = true;
                            boostTimer = 200;
                            if(k > -hintCount && k < hintCount)
                            {
                                flipBlink();
                                bonusCount = 0;
                                keyButtonC.setAnimation(0, 1);
                                carSprite2.setAnimation(2, 1);
                                if(--animFrame3 < 0)
                                    animFrame3 = 0;
                            } else
                            if((k <= -hintCount && k > -labelFlags) || (k >= hintCount && k < labelFlags))
                            {
                                flipBlink();
                                bonusCount = 1;
                                keyButtonC.setAnimation(0, 1);
                                carSprite2.setAnimation(3, 1);
                                if(++animFrame3 > 4)
                                    animFrame3 = 4;
                            } else
                            if(k <= -labelFlags || k >= labelFlags)
                            {
                                carSprite2.setAnimation(4, 1);
                                animFrame3 += 2;
                                if(animFrame3 > 4)
                                    animFrame3 = 4;
                            }
                        }
                        lastLane = 1;
                    } else
                    if(k2 == -2)
                    {
                        carSprite2.setAnimation(4, 1);
                        animFrame3 += 2;
                        if(animFrame3 > 4)
                            animFrame3 = 4;
                    }
                    // The clamp keeps animFrame3 a valid speedTable index, since the branches
                    // above cap at 4 while the table length decides the real limit.
                    animFrame3 = Math.min(Math.max(animFrame3, 0), speedTable.length - 1);
                    tickHud();
                    int l12 = getSlotValue(11);
                    if(l12 == 1 || l12 == 2)
                    {
                        // Climb speed scales from 256 at zero offset down toward 0 as the swing
                        // grows, so hits near the centre climb fastest.
                        int j1 = Utils.interpolate(12800 - Math.abs(cooldownThrust), 12800, 0, 256, 0);
                        int climb = Tables.climbSpeeds[slotSprites[11].frameIndex + bonusCount * 4] * j1 >> 8;
                        alertTimer -= climb;
                        // posY[1] - 27648 is the stop height: 27648 is 108 pixels in the 8-bit
                        // fixed point used here. Once reached, the slot switches to state 5 and
                        // the climb ends.
                        if(alertTimer <= posY[1] - 27648)
                        {
                            alertTimer = posY[1] - 27648;
                            setPosition(11, 5);
                        }
                    }
                    if(clockMillis() <= 0L)
                        setGameState(3);
                    if(comboCount > 0)
                    {
                        comboCount++;
                        if(comboCount > 10)
                            comboCount = 0;
                    }
                    // Progress thresholds are two thirds and one third of the half-map height;
                    // each switches the period to the next value in the level record. The
                    // animStep2 < 10 check makes the change happen near the phase start, so the
                    // swing does not jump.
                    if(GameCanvas.fromFixed(alertTimer) < ((collected * 24 - 320) / 2) * 2 / 3 && cpuScore == 0 && animStep2 < 10)
                    {
                        cpuScore = 1;
                        aiDecr = cardStates[levelIndex * 9 + 2];
                    } else
                    if(GameCanvas.fromFixed(alertTimer) < ((collected * 24 - 320) / 2) / 3 && cpuScore == 1 && animStep2 < 10)
                    {
                        cpuScore = 2;
                        aiDecr = cardStates[levelIndex * 9 + 3];
                    }
                }
                board.update(GameCanvas.frameTime);
                cpuSprite.update(GameCanvas.frameTime);
                keyButtonC.update(GameCanvas.frameTime);
                carSprite2.update(GameCanvas.frameTime);
                break;

            case 3:
            case 1:
                offsetX -= GameCanvas.frameTime;
                boolean flag4;
                // canAdvance is called with the win flag so the closing screen waits until its own
                // condition holds; state -1 then stops all drawing.
                if(offsetX < 0 && canAdvance(flag4 = state == 1))
                {
                    closeMinigame(flag4);
                    state = -1;
                }
                break;

            default:
                break;
        }
        // Every 100 to 500 ticks an ambient tone plays, whatever the state.
        if(eventCountdown == 0)
        {
            playTone(1, 18, 1);
            eventCountdown = Utils.random(100, 500);
        } else
        {
            eventCountdown--;
        }
    }

    private static void flipBlink()
    {
        if(blinkPhase)
            setPosition(11, 1);
        else
            setPosition(11, 2);
        blinkPhase = !blinkPhase;
        if(Utils.random(0, 10) > 4)
            playTone(1, 10, 1);
    }

    private static void drawGame()
    {
        if(state == -1)
            return;
        // shakeOffsets is stepped by a random amount each frame, so the background jitters
        // sideways by irregular steps.
        byte k1 = Tables.shakeOffsets[(blinkDelay >> 2) % Tables.shakeOffsets.length];
        int df = Utils.random(0, 5);
        int i2 = (((df * df) * 5) / 25);
        blinkDelay += i2;
        Sprite.setLayerPosition(0, (bonusScore >> 8) + k1, alertTimer >> 8);
        Sprite.drawLayer(GameCanvas.graphics, 0);
        int xx = Sprite.getLayerX(0);
        int yy = Sprite.getLayerY(0);
        drawBall(0, xx, yy);
        if(getSlotValue(11) != 5)
            drawBall(1, xx - k1, yy);
        backLayer.drawFrame(GameCanvas.graphics, 5, screenWidth, screenHeight, 0);
        backLayer.drawFrame(GameCanvas.graphics, 6, screenWidth, screenHeight, 0);
        drawBall(11, 0, 0);
        for(int j = 0; j < 9; j++)
            drawBall(2 + j, xx, yy);

        bannerSprite.drawFrame(GameCanvas.graphics, 0, playerIndex, angleIndex, 0);
        drawCars();
        bannerSprite.drawFrame(GameCanvas.graphics, 11, 212, 174, 0);
        // progress marker on the side gauge
        int i5 = 224 - (GameCanvas.fromFixed(cameraTargetY - alertTimer) * 101) / GameCanvas.fromFixed(cameraTargetY - (posY[1] - 27648));
        getHudSprite().drawFrame(GameCanvas.graphics, 11, 212, i5, 0);
    }

    private static void drawCars()
    {
        // the cursor swings on a parabola across the three lanes
        int l10 = aiDecr >> 2;
        int j10 = playerIndex + (cooldownThrust * scrollCounter) / l10;
        // The vertical offset grows with the square of the swing, so the cursor is lowest at the
        // lanes' edges and highest at the centre. With cooldownThrust at ±l10 the drop equals
        // cameraY.
        int k10 = angleIndex + scrollX + (cooldownThrust * cooldownThrust * cameraY) / (l10 * l10);
        carSprite2.x = j10;
        carSprite2.y = k10;
        carSprite2.draw();

        boostTimer -= GameCanvas.frameTime;
        int k11 = 3;
        int alt = ((comboCount >> 1) & 1) != 0 ? 3 : 1;
        if((GameCanvas.frameCount & 1) != 0)
            k11 = 1;
        int slotA = hornCount == 0 ? k11 : alt;
        int slotB = hornCount == 1 ? k11 : alt;
        int slotC = hornCount == 2 ? k11 : alt;
        bannerSprite.drawFrame(GameCanvas.graphics, slotA, baseX2, anchorIndex, 0);
        bannerSprite.drawFrame(GameCanvas.graphics, 12 + gridLayout[cellSize][0], baseX2, anchorIndex, 0);
        bannerSprite.drawFrame(GameCanvas.graphics, slotC, columnCount, frames, 0);
        bannerSprite.drawFrame(GameCanvas.graphics, 12 + gridLayout[cellSize][2], columnCount, frames, 0);
        if(gameOver)
        {
            bannerSprite.drawFrame(GameCanvas.graphics, slotB, baseStep, brakeSpeed, 0);
            bannerSprite.drawFrame(GameCanvas.graphics, 12 + gridLayout[cellSize][1], baseStep, brakeSpeed, 0);
        }
        if(boostTimer > 0)
        {
            int l11;
            int flame = (l11 = carSprite2.animation) != 2 ? 3 : 4;
            if(l11 == 4)
                flame = 2;
            if(coopMode)
            {
                bannerSprite.drawFrame(GameCanvas.graphics, flame, baseX2, anchorIndex, 0);
                bannerSprite.drawFrame(GameCanvas.graphics, 12 + gridLayout[cellSize][0], baseX2, anchorIndex, 0);
            } else
            if(movingBack)
            {
                bannerSprite.drawFrame(GameCanvas.graphics, flame, columnCount, frames, 0);
                bannerSprite.drawFrame(GameCanvas.graphics, 12 + gridLayout[cellSize][2], columnCount, frames, 0);
            } else
            if(attackReady)
            {
                bannerSprite.drawFrame(GameCanvas.graphics, flame, baseStep, brakeSpeed, 0);
                bannerSprite.drawFrame(GameCanvas.graphics, 12 + gridLayout[cellSize][1], baseStep, brakeSpeed, 0);
            }
        } else
        {
            carSprite2.setAnimation(1, 1);
        }
        if(!board.isFinished())
            board.draw();
        if(!cpuSprite.isFinished())
            cpuSprite.draw();
        if(!keyButtonC.isFinished())
            keyButtonC.draw();
    }

    private static void runState(int action) {
        switch(action)
        {
            default:
                break;
            case 1:
                if(!isReady())
                {
                    loadLevel2();
                    setGameState(0);
                    clearTextCache();
                }
                break;

            case 3:
                startCount();
                break;

            case 6:
                releaseResources2();
                break;

            case 5:
                drawGame();
                break;

            case 2:
                break;

            case 4:
                break;

            case 0:
            case 7:
                showGameOver();
                break;
        }
    }

    private static int getScrollPos()
    {
        return menuIndexPrev;
    }

    private static int getFrameCount()
    {
        return dialog;
    }

    private static short[] drawTextBox(String s, short aword0[], int i, int j, int k, int l, int i1, int j1, int k1)
    {
        return drawWrappedText(s, textRenderer, 4, aword0, i, j, k, l, i1, j1, k1);
    }

    static short[] drawWrappedText(String s, Layer j2, int i, short aword0[], int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        if(s != null)
        {
            j2.selectFont(i);
            int hl2 = j2.fontHeight + j2.lineGap;
            if(k != -1)
            {
                // The box height is rounded down to whole lines so paging never shows a cut line.
                k1 -= k1 % hl2;
                dialog = 1;
            }
            String pages = s;
            // Wrap widths are computed once and then passed back in by the caller; the copy gives
            // this code its own array.
            if(aword0 == null && !paintDirty)
            {
                short aword1[] = j2.wrapText(pages, j1);
                aword0 = new short[aword1.length];
                try
                {
                    GameCanvas.arrayCopy(aword1, 0, aword0, 0, aword1.length);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            int k2 = (aword0 != null ? aword0[0] : 1) * hl2;
            int l2 = 0;
            if(k2 > k1)
                if(k != -1)
                {
                    // The page count is the text height divided by the box height plus one, and
                    // the requested page is clamped to the last.
                    dialog = k2 / k1 + 1;
                    if(k >= dialog)
                        k = dialog - 1;
                    l2 = k1 * k;
                } else
                {
                    // auto-scroll: offset grows with time and pauses at both ends
                    l2 = j / 100 - 20;
                    int i3;
                    // Auto-scroll: time/100 - 20 gives a 20-unit hold at the top. The loop wraps
                    // it over the scroll range plus a 20-unit pause, and the result is clamped to
                    // 0..overflow.
                    for(int j3 = ((i3 = k2 - k1) + 20); l2 > j3; l2 -= j3 + 20);
                    if(l2 > i3)
                        l2 = i3;
                    if(l2 < 0)
                        l2 = 0;
                }
            int l3 = l;
            if((l1 & 1) != 0)
                l3 -= j1 / 2;
            else
            if((l1 & 8) != 0)
                l3 -= j1;
            int l4 = i1;
            if((l1 & 2) != 0)
                l4 -= k1 / 2;
            else
            if((l1 & 0x20) != 0)
                l4 -= k1;
            // A short last page is centred vertically in the box.
            if(textCenter && k >= dialog - 1)
            {
                int i4 = k2 - (dialog - 1) * k1;
                i1 += (k1 - i4) / 2;
                l4 += (k1 - i4) / 2;
            }
            Utils.saveClip();
            GameCanvas.setClip(l3, l4, j1, k1);
            j2.drawText(GameCanvas.graphics, pages, aword0, l, i1 - l2, 0, -1, l1);
            Utils.restoreClip();
        }
        return aword0;
    }

    private static void resetTextState()
    {
        textKey = null;
        textBuffer = null;
        textSheet = null;
        textWidths = null;
    }

    private static void drawLabel(String s, Layer j2, int i, int j, int k, int l, int i1, int j1, boolean flag)
    {
        drawSprite(s, j2, i, j, k, l, i1, j1, flag, false);
    }

    private static void drawSprite(String s, Layer j2, int i, int j, int k, int l, int i1, int j1, boolean flag, boolean flag1)
    {
        // Identity comparison is deliberate: the layout is recalculated only when a different
        // String object is passed, not for equal text.
        if(textKey != s)
        {
            textKey = s;
            textBuffer = Utils.formatText(s, i, 5);
            textSlot = i;
            saveSlot = j;
            textY = k;
            bonusCount2 = l;
            lastKey3 = i1;
            textFlags = j1;
            textWidths = null;
            stepDelay = 0;
            menuIndexPrev = 0;
            textSheet = j2;
            textWrap = flag;
            textCenter = flag1;
        }
    }

    private static int updateInput()
    {
        if(textWrap)
        {
            textWidths = drawWrappedText(textBuffer, textSheet, textSlot, textWidths, 0, menuIndexPrev, saveSlot, textY, bonusCount2, lastKey3, textFlags);
            if(menuIndexPrev >= dialog)
                menuIndexPrev = dialog - 1;
            int result = 0;
            boolean flag3 = false;
            boolean flag4 = false;
            int i1 = GameCanvas.getKeyAction();
            boolean flag7 = false;
            if(collecting)
            {
                if(GameCanvas.screenId == 24)
                {
                    for(int j1 = 0; j1 < MenuLayout.scrollRects.length; j1++)
                    {
                        if(!isAnyKeyPressed(MenuLayout.scrollRects[j1]))
                            continue;
                        if(j1 == 0)
                        {
                            flag3 = true;
                            collecting = false;
                            break;
                        }
                        if(j1 == 1)
                        {
                            flag4 = true;
                            collecting = false;
                            break;
                        }
                    }

                } else
                if(GameCanvas.screenId == 43 || GameCanvas.screenId == 81 || GameCanvas.screenId == 79 || GameCanvas.screenId >= 82 && GameCanvas.screenId <= 86)
                    flag7 = true;
                // On these screens a touch in that rectangle pages back, and only when not already
                // on the first page.
                if(GameCanvas.screenId >= 81 && GameCanvas.screenId <= 85 && isAnyKeyPressed(new int[] {
    77, 44, 14, 7
}))
                {
                    flag7 = false;
                    if(menuIndexPrev > 0)
                        flag3 = true;
                }
            }
            if(flag4)
                i1 = 2;
            else
            if(flag3)
                i1 = 1;
            else
            if(flag7)
                i1 = 5;
            switch(i1)
            {
            default:
                break;

            case 2:
            case 5:
            case 11:
            case 14:
                if(isRightHeld())
                    result = 1;
                GameCanvas.clearKeys();
                break;

            case 1:
            case 8:
                if(isLeftHeld())
                    result = -1;
                GameCanvas.clearKeys();
                break;

            }
            return result;
        } else
        {
            // Non-paged mode passes elapsed time so the text auto-scrolls, and accept keys close
            // it.
            textWidths = drawWrappedText(textBuffer, textSheet, textSlot, textWidths, stepDelay, -1, saveSlot, textY, bonusCount2, lastKey3, textFlags);
            stepDelay += GameCanvas.frameTime;
            switch(GameCanvas.getKeyAction())
            {
            case 5:
            case 11:
                return 1;
            }
            return 0;
        }
    }

    static
    {
        collecting = false;
        paintDirty = false;
        layerCounts = new int[] {
            2, 1
        };
        zeroOffsets = new int[4];
        laneIndices = new int[] {
            0, 1, 2, 3, 4, 5
        };
        laneFrames = new int[] {
            0, 7, 1, 0
        };
        laneSpriteMap = new int[][] {
            new int[2], {
                1, 3
            }, {
                2, 4
            }, {
                3, 3
            }, {
                4, 4
            }, {
                5, 5
            }
        };
        diagonalPairs = new int[][] {
            new int[2], {
                1, 1
            }, {
                2, 2
            }
        };
        gridLayout = new int[][] {
            {
                4, 5, 6
            }, {
                1, 2, 3
            }, {
                7, 8, 9
            }
        };
        speedTable = new int[] {
            40, 60, 80, 100, 120
        };
        modeFlag = 0;
        objectPool = new Object[64];
        animFrames7 = new int[] {
            7, 7, 7, 7
        };
        animFrames9 = new int[] {
            9, 9, 9, 9
        };
        animFrames8 = new int[] {
            8, 8, 8, 8
        };
        animFrames11 = new int[] {
            11, 11, 11, 11
        };
        animFrames1 = new int[] {
            1, 1, 1, 1
        };
        animFrames0 = new int[] {
            0, 0, 0, 0
        };
        animFrames3 = new int[] {
            3, 3, 3, 3
        };
        animFrames4 = new int[] {
            4, 4, 4, 4
        };
    }
}
