import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static Sprite menuLayer;
    static byte[] levelMap;
    static byte[] backLayerPalette;
    static boolean isPlayerTurn;
    static boolean coopMode;
    static boolean reachedEnd;
    static int[] levelConfig;
    static Sprite[] curMap;
    static int state;
    static int offsetX;
    static int groundY;
    static int level;
    static int speed;
    static int timeLeft2;
    static int availableMask;
    static int activeActor;
    static int scrollX;
    static int jumpVelocity;
    static int maxTime;
    static int playerIndex;
    static int spawnDelay;
    static int levelCounter;
    static int anchorIndex;
    static int animCounter;
    static int timeLimit;
    static int anchorLimit;
    static int scratchValue;
    static int scratchLimit;
    static SpriteSheet backLayer;
    static SpriteSheet playerSheet;
    static SpriteSheet spriteA;
    static SpriteSheet spriteB;
    static SpriteSheet bannerSprite;
    static SpriteSheet spriteC;
    static SpriteSheet spriteD;
    public static int lastKey = -1;
    public static int lastKey2 = -1;
    public static boolean keyPressed = false;
    public static int inputLocked = -1;
    static int extraState = 0;
    static String resourcePath = null;
    static String appVersion;
    static boolean optionFlag = false;
    static Image backgroundImage;
    int instanceState;
    private static final int[][] actorTables = {((GameScreen) null).zeroTable, ((GameScreen) null).oneTable, ((GameScreen) null).threeTable, ((GameScreen) null).unitSteps, ((GameScreen) null).laneSpeeds,
            ((GameScreen) null).cardSlots, ((GameScreen) null).dropSpeeds, ((GameScreen) null).dropIntervals, ((GameScreen) null).flashDelays, ((GameScreen) null).fifteenTable};
    private static int creditsPhase = 0;
    private static int creditsHeight = 1;
    private static int creditsScroll = 0;
    private static String[] creditsLines;
    private static Object[] objectCache = new Object[64];
    private static int objectCount;
    private static final int[] RANGE4 = {0, 0, 0, 0};
    private static final int[] TWO_ONE4 = {2, 2, 1, 1};
    private static final int[] ONE10 = {4, 4, 5, 5};
    private static final int[] SIX4 = {6, 6, 6, 6};
    private static final int[] TENS4 = {10, 10, 10, 10};
    private static final int[] SEVEN = {7, 7, 7, 7};
    private static final int[] TEN4 = {10, 10, 10, 10};
    private static final int[] THREE4 = {3, 3, 3, 3};
    static SpriteSheet textRenderer;
    static SpriteSheet messageFont;
    public static int[] keyStates;
    public static int[][] assetsLoaded;
    public static int[][] mapData;
    private static SpriteSheet overlaySheet;
    static Sprite inputHandler;
    static byte lowerRecord;
    static byte upperRecord;
    static byte gameMode;
    static byte difficulty;
    static int isFirstRun;
    private static int pendingTicks;
    private static SpriteSheet cursorSheet;
    private static Sprite cursorSprite;
    private static boolean resultPositive;
    private static short[] messageBuffer;
    private static int resultTimer;
    private static boolean confirmed;
    static boolean helpShownA;
    static boolean helpShownB;
    private static int pendingState;

    /**
     * Runs once per frame and acts on the event at playerIndex; each case advances playerIndex
     * only after the player's x passes the event's x, taken from the low 16 bits of
     * eventPositions.
     */
    private static void updateTrack() {
        switch (Actor.getEventType(playerIndex)) {
            case 22:
                {
                    int eventX = Actor.eventPositions[playerIndex] & 0xffff;
                    if(Actor.getX(0) > eventX) {
                        ++playerIndex;
                        // playerIndex is clamped to eventCount, so once the last event is passed
                        // the same index is read again on later frames instead of running past the
                        // end of the event arrays.
                        if(playerIndex > Actor.eventCount) {
                            playerIndex = Actor.eventCount;
                        }

                        reachedEnd = true;
                        return;
                    }
                    break;
                }
            case 15:
                // Event 15 fires on every frame while playerIndex points at it, because this case
                // never advances playerIndex.
                setMode3(7);
                Actor.setAnimation(7, 0, 1);
                playTone(0, 7, 1);
                break;
            case 6:
            case 20:
                // Trigger events are ignored while coopMode is set; in updateGameplay coopMode
                // holds the player's last collision result.
                if(!coopMode) {
                    int eventX = Actor.eventPositions[playerIndex] & 0xffff;
                    if(Actor.getX(0) > eventX) {
                        short eventValue = Actor.eventValues[playerIndex];
                        int actor = Actor.findActor(eventValue);
                        // A new active actor is taken only if it differs from the current one and
                        // this event has not already been consumed (spawnDelay equals the index of
                        // the last event consumed).
                        if(actor != -1 && actor != activeActor && spawnDelay != playerIndex) {
                            activeActor = actor;
                            anchorIndex = Actor.getFrame(activeActor);
                            // anchorIndex and anchorLimit record the actor's frame and limit at
                            // capture time; updateGameplay restores anchorIndex on a collision,
                            // and updateIndex compares against anchorLimit.
                            anchorLimit = Actor.getLimit(activeActor);
                        }

                        ++playerIndex;
                        // spawnDelay marks this event as consumed; updateGameplay animates
                        // activeActor only while spawnDelay still equals playerIndex.
                        spawnDelay = playerIndex;
                        if(playerIndex > Actor.eventCount) {
                            playerIndex = Actor.eventCount;
                        }

                        if(actor != -1) {
                            int frame = Actor.getFrame(actor);
                            // Frames 9 to 13 and 14 to 23 are the same ranges updateIndex animates
                            // up to 13 and 23.
                            if(frame >= 9 && frame <= 13) {
                                playTone(1, 17, 1);
                                return;
                            }
                            if(frame >= 14 && frame <= 23) {
                                return;
                            }
                        }
                    }
                }
                break;
            case 5:
                {
                    int eventX = Actor.eventPositions[playerIndex] & 0xffff;
                    if(Actor.getX(0) > eventX) {
                        ++playerIndex;
                        if(playerIndex > Actor.eventCount) {
                            playerIndex = Actor.eventCount;
                        }

                        // The x of the event just passed becomes maxTime, which is the x used to
                        // reposition the player after a fall in updateGameplay.
                        maxTime = Actor.eventPositions[playerIndex - 1] & 0xffff;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Per-frame player logic, run only while timeLeft2 is 11. Animation 8 is the intro pose held
     * until inputHandler finishes, 3 and 4 are the jump rise and fall, 5 and 6 are falling, and 9
     * is recovery.
     */
    private static void updateGameplay() {
        int animation = Actor.getAnimation(0);
        if(animation == 8) {
            if(inputHandler.isFinished()) {
                // The intro ends in a forced jump at 2000, weaker than the 3000 of a player jump.
                jumpVelocity = 2000;
                isPlayerTurn = true;
                Actor.setAnimation(3, 0, 1);
                playTone(1, 13, 1);
            }

            return;
        }
        // speed is set to 20 after a fall and halts all player logic while it is nonzero.
        if(speed != 0) {
            return;
        }
        if(activeActor != 0 && spawnDelay == playerIndex && !coopMode) {
            updateIndex(activeActor);
        }

        if(animation == 9) {
            Actor.sprites[0].playAnimation(7, -1);
            Actor.setAnimation(0, 0, -1);
        }

        if(animation != 5 && animation != 6 && !reachedEnd) {
            if(!helpShownA && !helpShownB && keyPressed) {
                for(int i = 0; i < mapData.length; ++i) {
                    // Only the first binding group (i == 0) counts as jump input; the loop stops
                    // at the first group that is pressed.
                    if(isAnyKeyPressed(mapData[i]) && i == 0) {
                        helpShownA = true;
                        break;
                    }
                }
            }

            // A jump starts only when the player is on the ground (isPlayerTurn false); the flag
            // is cleared so one press gives one jump.
            if((helpShownA || GameCanvas.isKeyDown(1)) && !isPlayerTurn) {
                jumpVelocity = 3000;
                isPlayerTurn = true;
                helpShownA = false;
                keyPressed = false;
                animation = 3;
                playTone(1, 13, 1);
            }
        }

        if(!helpShownA && !helpShownB && keyPressed) {
            for(int i = 0; i < mapData.length; ++i) {
                if(isAnyKeyPressed(mapData[i]) && i == 1) {
                    helpShownB = true;
                    break;
                }
            }
        }

        // With no second-group input the animation goes back to idle 0 unless a jump, fall or
        // scripted animation is running.
        if(!helpShownB && !GameCanvas.isKeyDown(2)) {
            if(animation != 2 && animation != 3 && animation != 4 && animation != 5 && animation != 6 && animation != 8 && animation != 9) {
                animation = 0;
                helpShownB = false;
                helpShownA = false;
            }
        } else {
            if(animation != 2 && animation != 3 && animation != 4 && animation != 5 && animation != 6) {
                // The tone plays only on the frame the player enters animation 1, not on every
                // frame it is held.
                if(Actor.getAnimation(0) != 1) {
                    playTone(1, 10, 1);
                }

                animation = 1;
            }

            if(!keyPressed) {
                helpShownB = false;
            }
        }

        // Move forward
        scrollX = 1792;
        // scrollX is a constant 1792 here, so this clamp never fires as written.
        if(scrollX < 0) {
            scrollX = 0;
        }

        if(scrollX != 0 && animation != 1 && animation != 2 && animation != 3 && animation != 4 && animation != 5 && animation != 6 && animation != 8) {
            animation = 0;
        }

        // The animation is reset only when it or the facing changes, so a looping animation is not
        // restarted each frame. The jump animations 2, 3 and 4 play once; all others loop.
        if(Actor.getAnimation(0) != animation || Actor.getFacing(0) != 1) {
            Actor.setFacing(1, 0);
            if(animation != 2 && animation != 3 && animation != 4) {
                Actor.setAnimation(animation, 0, -1);
            } else {
                Actor.setAnimation(animation, 0, 1);
            }
        }

        int cellWidth = getCellWidth();
        int column = Actor.getX(0) / cellWidth;
        int cellHeight = getCellHeight();
        int tile = Sprite.getTileIndex(0, column, Actor.getY(0) / cellHeight);
        // Tile value 12 in levelMap skips both the movement and the fall handling below.
        if(levelMap[tile] != 12) {
            if(Actor.getAnimation(0) == 0 || Actor.getAnimation(0) == 1 || Actor.getAnimation(0) == 2 || Actor.getAnimation(0) == 4 || Actor.getAnimation(0) == 3) {
                coopMode = Actor.checkCollision(0);
                if(!coopMode) {
                    Actor.applyVelocity(1, GameCanvas.scaleSpeed(scrollX), 0);
                } else {
                    playTone(1, 11, 1);
                    Actor.setAnimation(5, 0, 1);
                    if(activeActor != -1) {
                        // On a collision the consumed trigger event is un-consumed by stepping
                        // playerIndex back, and the captured actor is returned to its frame from
                        // capture time.
                        if(spawnDelay >= playerIndex) {
                            --playerIndex;
                        }
                        Actor.setFrame(activeActor, anchorIndex);
                    }
                }
            }

            // applyGravity returns false only when the animation is neither 5 nor 6, which the
            // test just before it rules out. This reset is reached only if the fall changes the
            // animation by other means.
            if((Actor.getAnimation(0) == 5 || Actor.getAnimation(0) == 6) && !applyGravity()) {
                Actor.setPosition(maxTime, offsetX, 0);
                setHintsEnabled(true);
                if(jumpVelocity >= 0) {
                    isPlayerTurn = false;
                    jumpVelocity = 0;
                }
                Actor.setAnimation(9, 0, -1);
                Actor.sprites[0].playAnimation(14, -1);
                // The fall penalty lasts 20 frames of speed countdown and resets the fall velocity
                // kept in level.
                speed = 20;
                level = 0;
            }
        }

        // Update the player's position while jumping
        if(isPlayerTurn) {
            if(Actor.getAnimation(0) != 5 && Actor.getAnimation(0) != 6) {
                int currentY = Actor.getY(0);
                // jumpVelocity drops by 250 per frame, so a 3000 jump rises for 12 frames before
                // falling. The switch to the falling animation 4 happens when velocity turns
                // negative.
                int newY = currentY - GameCanvas.scaleSpeed(jumpVelocity);
                jumpVelocity -= 250;
                if(Actor.getAnimation(0) == 3 && jumpVelocity < 0) {
                    Actor.setAnimation(4, 0, 1);
                }

                // Landing is detected when y reaches groundY or more (y grows downward). Landing
                // snaps to groundY and ends the jump.
                if(newY >= groundY) {
                    newY = groundY;
                    jumpVelocity = 0;
                    isPlayerTurn = false;
                }

                Actor.setPosition(Actor.getX(0), newY, 0);
                // An actor with no available mask that has reached its x limit is respawned using
                // the mask saved at level load.
                if(Actor.getAvailableMask(0) == 0 && Actor.getX(0) >= Actor.getLimit(0)) {
                    Actor.respawn(0, 0, availableMask);
                    Actor.sprites[0].playAnimation(7, -1);
                    return;
                }
            }
        } else {
            int current = Actor.getAnimation(0);
            if(animation != 1 && current != 5 && current != 8 && current != 6 && current != 9) {
                Actor.setAnimation(0, 0, -1);
            }

            if(!coopMode && current != 8) {
                // On the ground the player's y is pinned to offsetX plus its offset, which is
                // groundY − 55 + 55 = groundY after loadLevel.
                Actor.setPosition(Actor.getX(0), offsetX + Actor.getOffset(0), 0);
            }
        }
    }

    /**
     * Steps a trigger actor's frame toward the end of its range: 9 to 13 stops at 13, 14 to 23
     * stops at 23, and 25 or 26 hold their own value. Any other frame is clamped to 1.
     */
    private static void updateIndex(int actor) {
        animCounter++;
        int step = 0;
        if(actor == -1) {
            return;
        }
        int frame = Actor.getFrame(actor);
        new StringBuffer().append("Indice ").append(actor);
        int maxFrame = 1;
        if(frame >= 9 && frame <= 13) {
            maxFrame = 13;
        }

        if(frame >= 14 && frame <= 23) {
            maxFrame = 23;
        }

        if(frame == 25 || frame == 26) {
            maxFrame = frame;
            // Frames 25 and 26 make the actor follow the player at 25 px ahead and 90 px above its
            // base, and hide it once its limit passes anchorLimit.
            Actor.moveTo(Actor.getX(0) + 25, Actor.getY(0) - Actor.getOffset(0) - 90, actor);
            if(Actor.getLimit(actor) > anchorLimit) {
                Actor.setVisible(false, actor);
            }
        }

        // Advance the frame on two of every three calls
        if(animCounter % 3 >= 1) {
            ++frame;
        }

        if(frame >= maxFrame) {
            frame = maxFrame;
        }

        Actor.setFrame(actor, frame);
    }

    private static boolean applyGravity() {
        boolean falling = false;
        switch (Actor.getAnimation(0)) {
            case 5:
                // The fall continues until y reaches groundY + 5. level is a fixed-point fall
                // speed with 8 fractional bits that grows by 250 each frame, so the first step
                // moves 250 >> 8 = 0 px and the second moves 500 >> 8 = 1 px.
                if(Actor.getY(0) < groundY + 5) {
                    int currentY = Actor.getY(0);
                    level += 250;
                    int newY = currentY + (level >> 8);
                    Actor.setPosition(Actor.getX(0), newY, 0);
                    falling = true;
                    break;
                }
                // Reaching the bottom switches to animation 6, with a tone and a 200 ms vibration.
                // Both branches return true.
                Actor.setAnimation(6, 0, -1);
                playTone(1, 12, 1);
                vibrate(200);
                falling = true;
                break;
            default:
                break;
        }

        return falling;
    }

    private static void handleState3(int step) {
        switch (step) {
            case 0:
                break;
            case 1:
                // Loading runs only while isReady() is false. difficulty 0, 1 or 2 picks the actor
                // data; any other value leaves actorData null.
                if(!isReady()) {
                    loadLevel();
                    byte[] actorData = null;
                    switch (difficulty) {
                        case 0:
                            actorData = (byte[]) loadResource("/8", 6);
                            break;
                        case 1:
                            actorData = (byte[]) loadResource("/8", 7);
                            break;
                        case 2:
                            actorData = (byte[]) loadResource("/8", 8);
                            break;
                        default:
                            break;
                    }
                    Actor.load(actorData, 3);
                    Resources.load(actorData);
                    Actor.setBaseSheet(0, backLayer);
                    Actor.setTables(actorTables);
                    // Base 0 is set above; the rest get the same sheet and animation 2, so the
                    // loop covers baseCount − 1 entries starting at 1.
                    for(int i = 0; i < Actor.baseCount - 1; ++i) {
                        Actor.setBaseSheet(1 + i, backLayer);
                        Actor.setAnimation(2, 1 + i, -1);
                    }

                    for(int i = 0; i < Actor.actorCount; ++i) {
                        if(i == 0) {
                            Actor.setActorSheet(i, playerSheet);
                            Actor.sprites[i].playAnimation(14, -1);
                        } else if(Actor.getType(i) == 2) {
                            if(Actor.getSubtype(i) == 0) {
                                Actor.setActorSheet(i, spriteA);
                            } else if(Actor.getSubtype(i) == 3) {
                                Actor.setActorSheet(i, backLayer);
                            } else {
                                Actor.setActorSheet(i, spriteB);
                            }
                        }
                    }

                    Actor.setAnimation(8, 0, -1);
                    availableMask = Actor.getAvailableMask(0);
                    Actor.setState(0, 0);
                    Actor.setMode(0, 1);
                    Actor.setTileSize(16);
                    state = Actor.getX(0);
                    maxTime = state;
                    setCameraState(0, 2);
                    initFrames();
                    // The player's y is lowered by 55 and offsetX is set to groundY − 55, so the
                    // ground pin in updateGameplay lands exactly on groundY.
                    Actor.setOffset(0, 55);
                    offsetX = groundY - Actor.getOffset(0);
                    Actor.setPosition(Actor.getX(0), Actor.getY(0) + 55, 0);
                    resetScore();
                    return;
                }
                return;
            case 2:
                delayTicks();
                // The timer is the level's time limit plus 30000.
                startTimer(timeLimit + 30000, true);
                return;
            case 3:
                tickMode();
                return;
            case 4:
                if(timeLeft2 == 11) {
                    updateGameplay();
                    return;
                }
                return;
            case 5:
                drawMenu();
                return;
            case 6:
                resetGame();
                System.gc();
                return;
            case 7:
                resetGame();
                // Case 7 falls out of the switch to show the end dialog; every other case returns
                // before it.
                break;
            default:
                return;
        }

        byte[] dialogIds = {8, 0, 7};
        String[] dialogPaths = {"/8", "/11", "/11"};
        int[] dialogIndices = {25, 2, 3};
        setMessage(gameMode == 0 ? GameCanvas.getText(148) : GameCanvas.getText(149));
        showDialog(dialogIds, dialogPaths, dialogIndices, 2);
        startTimer(0, false);
    }

    private static void resetGame() {
        Actor.clear();
        Resources.clear();
        releaseLayer(0);
        releaseLayer(2);
        backLayer = null;
        playerSheet = null;
        spriteB = null;
        spriteA = null;
        levelMap = null;
        bannerSprite = null;
        spriteC = null;
        reachedEnd = false;
        level = 0;
        speed = 0;
        timeLeft2 = 0;
        isPlayerTurn = false;
        availableMask = 0;
        activeActor = 0;
        scrollX = 0;
        jumpVelocity = 0;
        maxTime = 0;
        playerIndex = 0;
        spawnDelay = 0;
        levelCounter = 0;
        anchorIndex = 0;
        animCounter = 0;
        timeLimit = 0;
        anchorLimit = 0;
        backLayerPalette = null;
        coopMode = false;
        GameCanvas.releaseAll();
    }

    private static void loadLevel() {
        if(backgroundImage != null) {
            backgroundImage = null;
        }
        helpShownA = false;
        helpShownB = false;
        reachedEnd = false;
        groundY = 0;
        state = 0;
        offsetX = 0;
        timeLeft2 = 0;
        level = 0;
        availableMask = 0;
        scrollX = 0;
        jumpVelocity = 0;
        animCounter = 0;
        anchorLimit = 0;
        isPlayerTurn = false;
        playerIndex = 0;
        spawnDelay = 0;
        speed = 0;
        anchorIndex = 0;
        activeActor = -1;
        maxTime = 0;
        // Every per-level field is reset before loading, so a reloaded level does not keep state
        // from the last run; activeActor starts at −1, meaning none.
        setViewport(240, 320);
        backLayer = (SpriteSheet) loadResource("/8", 22);
        spriteD = (SpriteSheet) loadResource("/11", 2);
        backLayerPalette = (byte[]) loadResource("/8", 24);
        byte[] spriteDPalette = (byte[]) loadResource("/11", 3);
        backLayer.loadPalette(0, backLayerPalette);
        spriteD.loadPalette(0, spriteDPalette);
        if(isLoaded()) {
            backLayer.activePalette = 0;
            spriteD.activePalette = 0;
        }

        getHudSprite().activePalette = 0;
        playerSheet = (SpriteSheet) loadResource("/8", 22);
        spriteA = (SpriteSheet) loadResource("/8", 9);
        spriteB = (SpriteSheet) loadResource("/8", 10);
        levelMap = (byte[]) loadResource("/8", 11);
        bannerSprite = (SpriteSheet) loadResource("/8", 5);
        spriteC = (SpriteSheet) loadResource("/8", 12);
        Sprite.initLayer(0, (byte[]) loadResource("/8", 2), (byte[]) loadResource("/8", 3), (byte[]) loadResource("/8", 4), bannerSprite, true, 16, 0, 0);
        byte[] layerTiles = null;
        byte[] layerMap = null;
        byte[] layerFlags = null;
        switch (difficulty) {
            case 0:
                layerTiles = (byte[]) loadResource("/8", 13);
                layerMap = (byte[]) loadResource("/8", 14);
                layerFlags = (byte[]) loadResource("/8", 15);
                break;
            case 1:
                layerTiles = (byte[]) loadResource("/8", 16);
                layerMap = (byte[]) loadResource("/8", 17);
                layerFlags = (byte[]) loadResource("/8", 18);
                break;
            case 2:
                layerTiles = (byte[]) loadResource("/8", 19);
                layerMap = (byte[]) loadResource("/8", 20);
                layerFlags = (byte[]) loadResource("/8", 21);
                break;
            default:
                break;
        }

        int[] timeLimits = (int[]) loadResource("/8", 23);
        // timeLimits is indexed by difficulty directly, so difficulty must be 0, 1 or 2 here as in
        // the switch above.
        timeLimit = timeLimits[difficulty];
        Sprite.initLayer(2, layerTiles, layerMap, layerFlags, spriteC, false, 16, 0, 0);
        setMode3(11);
        // groundY must be computed after levelMap is loaded; handleState3 then derives offsetX
        // from it.
        groundY = computeGroundY(levelMap);
    }

    private static void setConfirmed(boolean value) {
        confirmed = value;
    }

    private static boolean isSupported() {
        return true;
    }

    private static void startMenu() {
        if(!isSupported()) {
            return;
        }
        setConfirmed(false);
        if(cursorSprite == null) {
            cursorSheet = MathUtil.loadSheet("/23", 2, false);
            cursorSprite = new Sprite();
            cursorSprite.posX = GameCanvas.getScreenWidth() / 2;
            cursorSprite.posY = GameCanvas.getScreenHeight() / 2 - 0;
            cursorSprite.setSheet(cursorSheet);
            cursorSprite.playAnimation(-1, -1);
        }
    }

    private static void stopMenu() {
        setConfirmed(false);
        cursorSheet = null;
        cursorSprite = null;
    }

    private static void hideMenuCursor() {
        if(cursorSprite == null) {
            return;
        }
        cursorSprite.playAnimation(-1, -1);
        messageBuffer = null;
    }

    /**
     * Returns true once the result animation has finished and resultTimer (1000 ms after it
     * starts) has run out, and either nothing is pending or 6000 more ms have passed. It returns
     * true right away when no cursor sprite exists.
     */
    private static boolean canAdvance(boolean positive) {
        if(cursorSprite == null) {
            return true;
        }
        resultPositive = positive;
        int animation = cursorSprite.animation;
        cursorSprite.update(GameCanvas.frameTime);
        if(animation == -1) {
            // Animation 9 is for a positive result and 17 for a negative one. After 9 finishes on
            // a first run, a record animation chosen by gameMode follows.
            cursorSprite.playAnimation(resultPositive ? 9 : 17, 1);
            resultTimer = 1000;
        } else if(cursorSprite.isFinished() && animation == 9 && isFirstRun == 1) {
            if(gameMode == 0) {
                cursorSprite.playAnimation(14 + lowerRecord, 1);
            } else if(gameMode == 1) {
                cursorSprite.playAnimation(10 + upperRecord, 1);
            }
        }

        if(cursorSprite.isFinished()) {
            resultTimer -= GameCanvas.frameTime;
        }

        if(cursorSprite.isFinished() && resultTimer < 0 && (!isPending() || resultTimer < -6000)) {
            return true;
        } else {
            return false;
        }
    }

    private static void drawMenuText() {
        if(cursorSprite == null || cursorSprite.animation == -1) {
            return;
        }
        cursorSprite.paint();
        int animation = cursorSprite.animation;
        int frame = cursorSprite.frame;
        int frameIndex = cursorSheet.getFrameIndex(animation, frame);
        int[] anchor = cursorSheet.getAnchor(frameIndex);
        int textId = 34;
        if(!resultPositive) {
            textId = 35;
        }

        if(confirmed) {
            textId = 36;
        }

        if(anchor != null) {
            String text = GameCanvas.getText(textId);
            int textX = anchor[0] + cursorSprite.posX - 10;
            int textY = anchor[1] + cursorSprite.posY;
            // The text box is 60% of the screen width by 20% of its height; for 240×320 that is
            // 144×64.
            int textWidth = GameCanvas.getScreenWidth() * 60 / 100;
            int textHeight = GameCanvas.getScreenHeight() * 20 / 100;
            messageBuffer = drawWrappedText(text, messageFont, 0, messageBuffer, 0, -1, textX, textY, textWidth, textHeight, 17);
        }
    }

    // Reads a count, then the end offset of each string, then the characters of all strings
    private static String[] readStringTable(int table) {
        GameCanvas.seekTable(table);
        // Ends are cumulative end offsets, so string i spans bytes ends[i−1] to ends[i], with the
        // first string starting at 0. Each byte becomes one char in the range 0 to 255.
        int count = GameCanvas.readShort();
        int[] ends = new int[count];
        String[] strings = new String[count];
        for(int i = 0; i < count; ++i) {
            ends[i] = GameCanvas.readShort();
        }

        int start = 0;
        int index = 0;
        for(int i = 0; i < count; ++i) {
            String text = "";
            int end = ends[i];
            for(int pos = start; pos < end; ++pos) {
                text = new StringBuffer().append(text).append((char) (GameCanvas.readByte() & 0xff)).toString();
            }

            strings[index++] = text;
            start = end;
        }

        return strings;
    }

    private static void showIntro() {
        renderTitle();
        String text = GameCanvas.getText(84);
        drawTextPanel(text, true, true);
        getHudSprite().drawFrame(GameCanvas.graphics, 16, 120, 160, 0);
        SpriteSheet introSheet = MathUtil.loadSheet("/23", 0, false);
        introSheet.drawFrame(GameCanvas.graphics, 4, 120, 160, 0);
        showMessage(1, 2);
        drawMessages();
    }

    private static void updateMenu()
            throws Exception {
        switch (creditsPhase) {
            case 0:
                showMessage(-1, 2);
                // Phase 0 opens a band from the screen middle by 5 px per frame until its
                // half-height reaches 158. The strings load only once and stay cached until phase
                // 2.
                GameCanvas.fillRect(0, (GameCanvas.getScreenHeight() >> 1) - creditsHeight, GameCanvas.getScreenWidth(), 2 * creditsHeight);
                if(creditsHeight < 158) {
                    creditsHeight += 5;
                    break;
                }
                creditsPhase = 1;
                if(creditsLines == null) {
                    GameCanvas.openFile(resourcePath);
                    creditsLines = readStringTable(2);
                    GameCanvas.closeFile();
                }
                break;
            case 1:
                {
                    GameCanvas.fillRect(0, (GameCanvas.getScreenHeight() >> 1) - creditsHeight, GameCanvas.getScreenWidth(), 2 * creditsHeight);
                    int key = GameCanvas.getKeyCode();
                    int scrollStep;
                    // Key 2 scrolls at 4 px per frame, key 1 at 1, and no key at 2.
                    if(key == 2) {
                        scrollStep = 4;
                    } else if(key == 1) {
                        scrollStep = 1;
                    } else {
                        scrollStep = 2;
                    }

                    if(creditsLines != null) {
                        GameCanvas.setClip(0, (GameCanvas.getScreenHeight() >> 1) - creditsHeight, GameCanvas.getScreenWidth(), 2 * creditsHeight);
                        int line = 0;
                        for(line = 0; line < creditsLines.length; ++line) {
                            int palette;
                            // Lines starting with '^' are headings
                            if(creditsLines[line].startsWith("^")) {
                                palette = 3;
                            } else {
                                palette = 0;
                            }

                            textRenderer.selectPalette(palette);
                            // Line 16 gets the application version appended.
                            if(line == 16) {
                                textRenderer.drawString(GameCanvas.graphics, new StringBuffer().append(creditsLines[line]).append(": ").append(appVersion).toString(), GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) + creditsHeight - creditsScroll + 20 * line, 17);
                            } else {
                                textRenderer.drawString(GameCanvas.graphics, creditsLines[line], GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) + creditsHeight - creditsScroll + 20 * line, 17);
                            }
                        }
                        creditsScroll += scrollStep;
                        // Lines are drawn 20 px apart, but the wrap test uses 16 px per line plus
                        // 125 and the screen height.
                        if(creditsScroll > 125 + GameCanvas.getScreenHeight() + 16 * creditsLines.length) {
                            creditsScroll = 0;
                        }

                        GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                    }
                    break;
                }
            case 2:
                MenuNavigator.reset();
                // Phase 2 drops the cached strings and restarts the band at half-height 1 for the
                // next showing.
                creditsHeight = 0;
                creditsLines = null;
                creditsPhase = 0;
                creditsHeight = 1;
                creditsScroll = 0;
                break;
            default:
                break;
        }

        int skip = 0;
        if(keyPressed) {
            for(int i = 0; i < MenuNavigator.keyBindings.length; ++i) {
                if(isAnyKeyPressed(MenuNavigator.keyBindings[i]) && i == 1) {
                    skip = 1;
                    keyPressed = false;
                    break;
                }
            }
        }

        int key = GameCanvas.getKeyCode();
        if(skip != 0 || key == 19) {
            creditsPhase = 2;
        }

        drawMessages();
    }

    private static void setGameState(int newState) {
        state = newState;
        // States 1 and 3 clear the timeline and play a state-specific tone; state 1 uses tone 7
        // and state 3 uses tone 6.
        if(state == 1 || state == 3) {
            clearTimeline();
            offsetX = 1000;
            playTone(0, state == 1 ? 7 : 6, 1);
        }
    }

    private static void showGameOver() {
        state = -1;
        byte[] dialogIds = {8, 0, 7};
        String[] dialogPaths = {"/13", "/11", "/11"};
        int[] dialogIndices = {11, 2, 3};
        setMessage(GameCanvas.getText(152));
        showDialog(dialogIds, dialogPaths, dialogIndices, 2);
        startTimer(0, false);
    }
}
