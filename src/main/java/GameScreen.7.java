import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    static Sprite backspaceButton;
    static byte[] resourceData;
    static byte[] saveData;
    static int offsetX;
    static int offsetY;
    static int selection;
    static int counter;
    static int timerValue;
    static byte[][] dataTable;
    public static boolean keyPressed = false;
    public static boolean hasPlayed = false;
    static boolean menuOpen;
    static boolean suspended;
    static boolean menuRequested = false;
    static Image BG;
    private static final int[] baseSteps = {1, 1, 1, 1};
    private static int menuIndex = 0;
    private static int menuDirection = 1;
    private static int menuOffset = 0;
    private static final int[] episodeOrder = {0, 1, 2, 3, 4, 5};
    private static final int[] rankValues = {0, 7, 1, 0};
    private static int layoutMode;
    private static int drawX;
    private static int drawY;
    private static int drawWidth;
    private static int drawHeight;
    private static int drawAnchor;
    private static int drawFrame;
    private static final int barWidth = Layout.barRight - Layout.barLeft;
    private static SpriteSheet mainSheet = null;
    private static SpriteSheet hudSheet = null;
    private static SpriteSheet cursorSheet = null;
    private static SpriteSheet overlaySheet = null;
    private static SpriteSheet extraSheet = null;
    private static Sprite cursorSprite;
    private static Sprite[] targetSprites;
    private static Sprite baseSprite;
    private static Sprite markerSprite;
    private static Sprite splashSprite;
    private static Sprite hudSprite;
    private static int phase = -1;
    private static int sliderState = -1;
    private static int difficultyLevel = 0;
    private static int sliderPos;
    private static int shotRoll = 0;
    private static int phaseTimer;
    private static int speedLevel = 0;
    private static byte roundsWon = 0;
    private static SpriteSheet popupSheet;
    private static final int[] cellHeights = {8, 8, 8, 8};
    private static final int[] cellGaps = {1, 1, 1, 1};
    private static final int[] columnGaps = {2, 2, 2, 2};
    private static final int[] borderSizes = {4, 4, 4, 4};
    private static final int[] iconSizes = {16, 16, 16, 16};
    private static final int[] frameOffsets = {4, 28, 8, 16, 20, 0, 32, 12, 24, 0, 28, 32, 36, 40, 48, 49};
    private static final int[] frameWidths = {4, 28, 28, 28, 4, 0, 32, 28, 28, 0, 28, 32, 28, 28, 48, 47};
    private static final int[] frameIds = {7, 8, 11, 12, 13, 0, 1, 15};
    private static final int[] frameXs;
    private static final int[] frameYs;
    private static SpriteSheet bonusSheet;
    static SpriteSheet titleSheet;
    static int sessionCount;
    static Sprite readySprite;
    static final short[] episodeRecords;
    private static int scrollIndex;
    static final int[] tutorialOrder;
    static int sequenceIndex;
    private static final int[] introStates;
    static int defaultLockMask;
    static long randomSeed;
    static boolean roundWon;
    static byte episodeIndex;
    static byte episodeCount;
    static byte livesLeft;
    static byte firstStageWins;
    static byte[] savedChoices;
    static byte secondStageWins;
    static byte extraTime;
    static byte gameMode;
    static byte[] savedOrders;
    static byte undoLength;
    static int episodeRecord;
    // one mask per difficulty; a set bit marks a minigame that is still locked
    static int[] lockedMinigames;
    // a set bit marks an episode that is still locked
    static int lockedEpisodes;
    static short[][] recordTimes;
    static byte[] minigamePool;
    static byte poolSize;
    static boolean firstUnlockDone;
    static byte difficulty;
    static byte lastFirstStageWins;
    static byte lastSecondStageWins;
    static byte turnCounter;
    static byte lastTurnCounter;
    static byte orderSeed;
    static byte lastGameMode;
    static int playMode;
    static int bonusScore;
    static int bonusTurns;
    static int previousRecord;
    static int previousLives;
    static boolean recordBeaten;
    static int unlockedEpisode;
    static boolean newUnlockFlag;
    static byte[] playedMinigames;
    static byte playedCount;
    private static byte roundsLost;
    private static int targetIndex;
    private static int shotDelay;
    private static int chargeTime;
    private static int shakeX;
    private static int shakeY;
    private static boolean easyMode;
    private static int sliderSpeed;
    private static int sliderRange;
    static Image overlayImage;
    private static int hitMultiplier;
    private static int targetHealth;
    private static int hitEffectTimer;
    private static int[] shotPowers;
    private static int[] aimJitter;
    private static boolean movingRight;
    private static boolean manualAim;
    private static boolean hitEffectActive;
    private static boolean splashActive;
    private static int menuTimer;
    private static int menuCursor;

    private static void updateGame() {
        updateBackground();
        hudSprite.update(GameCanvas.frameTime);
        // One target sprite is used per round played, capped at the third one, so index 2 is
        // reused once more than 3 rounds have been counted.
        targetIndex = roundsWon + roundsLost;
        if (targetIndex >= 3) {
            targetIndex = 2;
        }

        switch (phase) {
            case 0:
                if (readySprite.isFinished()) {
                    setPhase(2);
                    sliderState = 0;
                }
                phaseTimer = 1000;
                return;
            case 1:
            case 3:
                updateResult();
                phaseTimer -= GameCanvas.frameTime;
                boolean won = phase == 1;
                // The result screen stays for the 1000 ms set while in phase 0. After that,
                // canAdvance must also agree before the minigame closes.
                if (phaseTimer < 0 && canAdvance(won)) {
                    if (won && isEpisodeMode()) {
                        boolean flawless = roundsLost == 0;
                        // Extra time is 3, 4 or 5 by difficulty, doubled when no round was lost.
                        // For example, difficulty 2 with no lost rounds gives 5 * 2 = 10. The
                        // array index assumes difficulty stays within 0 to 2.
                        int base[] = new int[]{3, 4, 5};
                        int bonus = base[difficulty] * (flawless ? 2 : 1);
                        new StringBuffer().append("flawless victory (x2): ").append(flawless);
                        new StringBuffer().append("extra time added: ").append(bonus);
                        extraTime += bonus;
                    }

                    closeMinigame(won);
                    setPhase(-1);
                    return;
                }
                break;
            case 2:
                cursorSprite.update(GameCanvas.frameTime);
                targetSprites[targetIndex].update(GameCanvas.frameTime);
                markerSprite.update(GameCanvas.frameTime);
                if (splashSprite.isFinished()) {
                    splashActive = false;
                }
                if (splashActive) {
                    splashSprite.update(GameCanvas.frameTime);
                }
                if (hitEffectActive) {
                    updateHitEffect();
                }
                if (hitEffectTimer >= 0) {
                    hitEffectTimer -= 10;
                } else {
                    hitEffectActive = false;
                    shakeX = 0;
                    shakeY = 0;
                }
                // The match result is only applied once the splash animation has finished, so the
                // last knock-down is seen before the phase changes.
                if (!splashActive) {
                    if (roundsLost >= 2) {
                        setPhase(3);
                    } else if (roundsWon >= 2) {
                        setPhase(1);
                    }
                }

                // No more slider input is processed once either side holds 2 rounds.
                if (roundsWon >= 2 || roundsLost >= 2) {
                    return;
                }

                switch (sliderState) {
                    case 0:
                        if (!manualAim) {
                            updateSlider();
                        }

                        // The slider bounces around -25 within plus or minus sliderRange. With
                        // range 20 it travels between -45 and -5, moving sliderSpeed units per
                        // update.
                        if (movingRight) {
                            if (sliderPos < -25 + sliderRange) {
                                sliderPos += sliderSpeed;
                            } else {
                                movingRight = !movingRight;
                            }
                        } else {
                            if (sliderPos > -25 - sliderRange) {
                                sliderPos -= sliderSpeed;
                            } else {
                                movingRight = !movingRight;
                            }
                        }
                        break;

                    case 1:
                        if (!manualAim) {
                            if (chargeTime >= Layout.gaugeEnd - Layout.gaugeStart) {
                                updateSlider();
                            }
                        }

                        // The slider keeps moving only during the first cursor frames. Once the
                        // cursor animation ends, the shot is resolved exactly once, because
                        // sliderState leaves 1.
                        if (cursorSprite.frame <= 5) {
                            if (movingRight) {
                                if (sliderPos < -25 + sliderRange) {
                                    sliderPos += sliderSpeed;
                                } else {
                                    movingRight = !movingRight;
                                }
                            } else {
                                if (sliderPos > -25 - sliderRange) {
                                    sliderPos -= sliderSpeed;
                                } else {
                                    movingRight = !movingRight;
                                }
                            }
                        } else if (cursorSprite.isFinished()) {
                            sliderState = 2;
                            // sliderPos is relative; adding Layout.sliderOffset gives the position
                            // compared against the hit zones on the bar.
                            int hitPos = sliderPos + Layout.sliderOffset;
                            if (hitPos > Layout.hitZoneLeft && hitPos < Layout.hitZoneRight) {
                                // full hit inside the centre zone
                                targetHealth = targetHealth - (getShotPower() * 10);
                                hitEffectTimer = 40;
                                hitEffectActive = true;
                                playSound(1, 11, 1);
                            } else if ((hitPos > Layout.barLeft && hitPos < Layout.hitZoneLeft) || (hitPos > Layout.hitZoneRight && hitPos < Layout.barRight)) {
                                // half damage on either side of the centre zone
                                targetHealth = targetHealth - ((getShotPower() * 10) / 2);
                            }

                            playShotEffect();
                            shotRoll = 0;
                        }

                        // A knocked-down target resets health to 100 for the next round. The
                        // splash appears under the scoring side, shifted 15 pixels for each round
                        // already won or lost.
                        if (targetHealth <= 0) {
                            shakeX = 0;
                            shakeY = 0;
                            splashActive = true;
                            splashSprite.setAnimation(6, 1);
                            int splashX = (!manualAim ? 35 + (roundsWon * 15) : 180 + (roundsLost * 15));
                            splashSprite.setPosition(splashX, Layout.splashY + 2);
                            sliderSpeed = 1;
                            if (!manualAim) {
                                ++roundsWon;
                            } else {
                                ++roundsLost;
                            }
                            targetHealth = 100;
                            if (roundsWon < 2 && roundsLost < 2) {
                                targetSprites[targetIndex].setPosition(targetSprites[targetIndex].x, targetSprites[targetIndex].y);
                            }
                        }

                        if (roundsWon >= 3) {
                            setPhase(1);
                        }
                        if (roundsLost >= 3) {
                            setPhase(3);
                        }
                        break;
                    case 2:
                        // After a shot the slider slides off one edge, 5 units per update, and
                        // then restarts from -25 in state 0.
                        if (!manualAim) {
                            if (sliderPos < -Layout.marginX) {
                                sliderState = 0;
                                sliderPos = -25;
                            }
                            sliderPos -= 5;
                        } else {
                            if (sliderPos > Layout.marginX) {
                                sliderState = 0;
                                sliderPos = -25;
                            }
                            sliderPos += 5;
                        }
                        break;
                }
        }
    }

    /**
     * Drives the automatic aim. A jittered position decides when to fire, once the countdown in
     * shotDelay has run out.
     */
    private static void updateSlider() {
        switch (sliderState) {
            case 0:
                int d = sliderPos + Layout.sliderOffset;
                // random aim error, in percent of the current position
                int delta = MathUtil.nextInt(aimJitter[difficultyLevel]);
                // The jitter is a percentage of the position. For example, position 40 with a
                // jitter of 10 gives 40 + 4 = 44.
                d = d + ((d * delta) / 100);

                // A new shot strength is rolled only at the moment shotDelay equals exactly 3000.
                if (shotDelay == 3000) {
                    shotRoll = MathUtil.nextInt(100);
                }
                if (shotDelay <= 0 && d <= Layout.hitZoneRight && d >= Layout.hitZoneLeft) {
                    sliderState = 1;
                    cursorSprite.setAnimation(1, 1);

                    // A higher speedLevel shortens the cursor frame delay. Level 0 gives 5 - 0 - 1
                    // + 4 = 8.
                    cursorSprite.setFrameDelay(5 - speedLevel - 1 + 4);

                }
                shotDelay -= GameCanvas.frameTime;
                break;
            case 1:
                break;
            case 2:
                break;
        }
    }

    /**
     * Sheets are disposed before their references are cleared, and splashSprite must already exist
     * when this is called.
     */
    private static void resetRound() {
        if (mainSheet != null) {
            mainSheet.dispose();
        }
        mainSheet = null;
        if (hudSheet != null) {
            hudSheet.dispose();
        }
        hudSheet = null;
        if (overlaySheet != null) {
            overlaySheet.dispose();
        }
        splashSprite.reset();
        overlaySheet = null;
        roundsWon = 0;
        roundsLost = 0;
        shotRoll = 0;
        hitEffectActive = false;
        targetIndex = 0;
        splashActive = false;
        overlayImage = null;
        GameCanvas.releaseResources();
    }

    private static void showEpisodeIntro() {
        byte sizes[] = new byte[]{8, 8, 0};
        String paths[] = new String[]{"/16", "/12", "/11"};
        int counts[] = new int[]{2, 3, 2};

        setMessage(GameCanvas.getText(159));

        loadAssets(sizes, paths, counts, 2);

        startTimer(0, false);
    }

    /**
     * Maps shotRoll from 0 to 99 onto three powers: above 75 uses index 0, from 26 to 75 uses
     * index 1, and 25 or below uses index 2. Damage is ten times the power, halved outside the
     * centre zone.
     */
    private static int getShotPower() {
        int r = 0;
        if (shotRoll > 75) {
            r = shotPowers[0];
        } else if (shotRoll <= 75 && shotRoll > 25) {
            r = shotPowers[1];
        } else if (shotRoll <= 25) {
            r = shotPowers[2];
        }
        return r;
    }

    private static void initSprites() {

        shakeX = 0;
        shakeY = 0;
        cursorSprite = new Sprite();
        targetSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            targetSprites[i] = new Sprite();
        }
        baseSprite = new Sprite();
        markerSprite = new Sprite();
        splashSprite = new Sprite();
        mainSheet = (SpriteSheet) loadResource("/16", 1);
        cursorSheet = mainSheet;
        cursorSprite.setSheet(mainSheet);
        for (int i = 0; i < 3; i++) {
            targetSprites[i].setSheet(mainSheet);
        }
        baseSprite.setSheet(mainSheet);
        markerSprite.setSheet(cursorSheet);
        splashSprite.setSheet(mainSheet);
        sliderPos = -25;
        cursorSprite.setPosition(sliderPos + (targetIndex * 30), Layout.cursorY);
        markerSprite.setPosition(Layout.barLeft - 7 + sliderPos + (barWidth >> 1), 160);
        markerSprite.setAnimation(4, -1);
        splashSprite.setAnimation(6, 1);
        for (int i = 0; i < 3; i++) {
            targetSprites[i].setPosition(Layout.marginX + (i * 30), Layout.targetY);
            targetSprites[i].setAnimation(0, 1);
        }
        baseSprite.setPosition(Layout.marginX, 295);
        baseSprite.setAnimation(3, 1);
        hudSprite = new Sprite();
        hudSheet = (SpriteSheet) loadResource("/12", 1);
        hudSprite.setSheet(hudSheet);
        hudSprite.setAnimation(0, -1);
        overlaySheet = (SpriteSheet) loadResource("/12", 2);
        extraSheet = (SpriteSheet) loadResource("/11", 2);
        if (difficultyLevel == 0) {
            easyMode = true;
        }
        resetState();
    }

    /**
     * All three difficulties currently use the same slider settings; only aimJitter and
     * shotPowers, indexed elsewhere, can differ.
     */
    private static void resetState() {
        manualAim = true;
        switch (difficultyLevel) {
            case 0:
                sliderSpeed = 1;
                hitMultiplier = 1;
                sliderRange = 20;
                targetHealth = 100;
                break;
            case 1:
                sliderSpeed = 1;
                hitMultiplier = 1;
                sliderRange = 20;
                targetHealth = 100;
                break;
            case 2:
                sliderSpeed = 1;
                hitMultiplier = 1;
                sliderRange = 20;
                targetHealth = 100;
                break;
        }
    }

    private static void startRound(int diff, int minigame) {
        difficulty = (byte) diff;
        selectMinigame(minigame);
        playMode = 0;
        shuffleFlags();
        secondStageWins = 2;
        shuffleOrder();
    }

    /**
     * A new episode resets progress with a fresh random seed and saves before loading, so
     * loadEpisode reads back the state just written.
     */
    private static void initEpisode(int id) throws Exception {
        BG = null;
        new StringBuffer().append("InitEpisode(").append(id).append(")");
        resetProgress();
        episodeIndex = (byte) id;

        chooseDifficulty();

        saveProgress();

        loadEpisode();
    }

    private static void loadEpisode() throws Exception {
        readSave();
        chooseDifficulty();

        // Loading restarts the turn count and clears the wins of the current stage only; earlier
        // stages keep their progress.
        turnCounter = 0;
        if (gameMode == 0) {
            firstStageWins = 0;
        }
        if (gameMode == 1) {
            secondStageWins = 0;
        }

        restoreBoard();
        playMode = 1;
        if (episodeIndex == 0) {
            sequenceIndex = 0;
        }
        nextMinigame(true);
    }

    private static void resetProgress() {
        randomSeed = MathUtil.nextInt(Integer.MAX_VALUE);
        roundWon = false;
        MathUtil.setSeed(randomSeed);
        episodeCount = 0;
        episodeIndex = 0;
        livesLeft = 3;
        firstStageWins = 0;
        secondStageWins = 0;
        shuffleFlags();
        extraTime = 0;
        gameMode = 0;
        firstUnlockDone = false;
        undoLength = 0;
    }

    /**
     * Refills the pool with the five fixed ids and shuffles it with random swap partners over the
     * whole array.
     */
    private static void shuffleFlags() {
        minigamePool[0] = 0;
        minigamePool[1] = 2;
        minigamePool[2] = 3;
        minigamePool[3] = 16;
        minigamePool[4] = 17;
        for (int i = minigamePool.length - 1; i >= 0; i--) {
            int j = MathUtil.nextInt(minigamePool.length);
            byte swap = minigamePool[i];
            minigamePool[i] = minigamePool[j];
            minigamePool[j] = swap;
            // shuffle the first slot again while it holds an excluded minigame
            if (i == 0 && isAltRoute(minigamePool[0])) {
                i++;
            }
        }
        poolSize = (byte) minigamePool.length;
    }

    private static void resetScores() {
        // 16777215 sets the low 24 bits, so every minigame id from 0 to 23 starts locked on each
        // difficulty.
        lockedMinigames[0] = 16777215;
        lockedMinigames[1] = 16777215;
        lockedMinigames[2] = 16777215;
        lockedEpisodes = defaultLockMask;
        episodeRecord = 0;
    }

    /**
     * Episode 1 alternates between difficulty 0 and 1, and episode 3 between 1 and 2, switching on
     * each finished minigame through episodeCount. Indices outside 0 to 5 keep the previous
     * difficulty.
     */
    private static void chooseDifficulty() {
        switch (episodeIndex) {
            case 0:
                difficulty = 0;
                break;
            case 1:
                difficulty = (byte) (episodeCount % 2);
                break;
            case 2:
                difficulty = 1;
                break;
            case 3:
                difficulty = (byte) (1 + (episodeCount % 2));
                break;
            case 4:
                difficulty = 2;
                break;
            case 5:
                difficulty = 2;
                break;
        }
    }

    private static short getRecordTime(int r, int c) {
        return recordTimes[r][c];
    }

    private static void setRecordTime(int r, int c, short s) {
        recordTimes[r][c] = s;
    }

    /**
     * Every record starts at 10 seconds plus 5 per difficulty row, for example 20 for row 2, and
     * the reset is saved at once.
     */
    private static void resetRecordTimes() {
        for (int r = 0; r < recordTimes.length; r++) {
            short[] row = recordTimes[r];
            for (int c = 0; c < row.length; c++) {
                row[c] = (short) (10 + (r * 5));
            }
        }
        saveRecords();
    }

    /**
     * When the played list is full, further ids are silently not recorded.
     */
    private static void addPlayed(byte minigame) {
        if (playedCount < playedMinigames.length) {
            playedMinigames[playedCount++] = minigame;
        }
    }

    private static boolean wasPlayed(int minigame) {
        for (int i = 0; i < playedCount; i++) {
            if (minigame == playedMinigames[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when nothing has been played yet, which matches no group id.
     */
    private static byte lastPlayed() {
        return (playedCount > 0) ? playedMinigames[playedCount - 1] : -1;
    }

    /**
     * Draws random minigame ids until one passes every rule. Stage 2 draws from the boss range 12
     * to 15, every other stage from 0 to 9. Each candidate is rejected if it is barred for the
     * current stage, if it would repeat a group, or if it is already in the played list.
     */
    private static byte pickMinigame() {
        int tries = 0;
        nextCandidate:
        while (true) {
            int lbound;
            int ubound;
            if (gameMode == 2) {
                // boss levels
                lbound = 12;
                ubound = 15;
            } else {
                lbound = 0;
                ubound = 9;
            }
            int range = ubound - lbound + 1;
            byte minigame = (byte) (lbound + MathUtil.nextInt(range));
            tries++;
            // Gives up with an Error after 99999 draws, so the loop cannot spin forever once every
            // allowed id has been played.
            if (tries > 99999) {
                throw new Error("all minigames have been played");
            }
            // Minigame 1 is never drawn in stage 0 and minigame 0 is never drawn in stage 1.
            if ((gameMode == 0 && minigame == 1)
                    || (gameMode == 1 && minigame == 0)) {
                continue;
            }
            byte last = lastPlayed();
            // minigames of the same group may not follow each other
            int rep[][] = {
                {4, 3},
                {5, 9, 7}};
            // Counts, per group, how many of the candidate and the last played minigame fall into
            // it. A count of 2 means two members of one group would follow each other, so the
            // candidate is rejected; the candidate equal to the last played one also reaches 2.
            int repCount[] = new int[2];
            for (int i = 0; i < rep.length; i++) {
                int values[] = rep[i];
                for (int j = 0; j < values.length; j++) {
                    int rmg = values[j];
                    if (minigame == rmg || last == rmg) {
                        repCount[i]++;
                        if (repCount[i] >= 2) {
                            continue nextCandidate;
                        }
                    }
                }
            }
            if (!wasPlayed(minigame)) {
                return minigame;
            }
        }
    }

    /**
     * Rendering only delegates; all drawing happens in renderState.
     */
    static void render() {
        renderState();
    }

    private static void handleMenuKey() throws Exception {
        boolean quit = false;

        // Only the first entry in MenuNavigator.keys forces the menu to open. Otherwise the menu
        // closes when menus are disabled, already open, or no session has started yet.
        if (keyPressed) {
            for (int i = 0; i < MenuNavigator.keys.length; i++) {
                if (isKeyDown(MenuNavigator.keys[i])
                        && i == 0) {
                    quit = true;
                    break;
                }
            }
        }

        if (!quit && (!GameCanvas.menuEnabled
                || menuOpen || sessionCount == 0)) {
            closeMenu();
        } else {
            keyPressed = false;
            menuOpen = true;
            GameCanvas.state = 29;
            // Opening the menu always starts a fresh navigation stack with room for 10 levels,
            // rooted at screen 13.
            MenuNavigator.selectionStack = new int[10];
            MenuNavigator.screenStack = new int[10];
            MenuNavigator.depth = 0;
            MenuNavigator.screenStack[MenuNavigator.depth] = 13;
            menuRequested = true;
            if (isAudioReady()) {
                stopAudio();
            }
        }
    }

    private static boolean isRoundWon() {
        return roundWon;
    }

    static boolean allBasicLocked() {
        for (int i = 0; i <= 9; i++) {
            if (!isLockedEverywhere(i)) {
                return false;
            }
        }
        return true;
    }

    static boolean allBossLocked() {
        for (int i = 12; i <= 15; i++) {
            if (!isLockedEverywhere(i)) {
                return false;
            }
        }
        return true;
    }

    static boolean allFinalsLocked() {
        return isLockedEverywhere(16) && isLockedEverywhere(17);
    }

    static boolean isLockedEverywhere(int minigame) {
        return isLocked(minigame, 0) && isLocked(minigame, 1) && isLocked(minigame, 2);
    }

    static boolean isLocked(int minigame, int difficulty) {
        return ((lockedMinigames[difficulty] & (1 << minigame)) != 0);
    }

    static boolean isEpisodeLocked(int episode) {
        return ((lockedEpisodes & (1 << episode)) != 0);
    }

    private static void unlockMinigame(int minigame, int difficulty) {
        lockedMinigames[difficulty] &= ~(1 << minigame);
    }

    private static void unlockEpisode(int episode) {
        new StringBuffer().append("Unlocking episode: ").append(episode);
        lockedEpisodes &= ~(1 << episode);
    }

    /**
     * Settles a finished minigame. In free play (playMode 0) it only returns to the menu state. In
     * episode play it updates records, unlocks and stage progress, then saves once at the end if
     * anything changed.
     */
    private static void finishRound() throws Exception {

        boolean win = isWon();
        boolean save = false;
        newUnlockFlag = false;
        if (playMode == 0) {
            MenuNavigator.reset();
            menuOpen = false;
            GameCanvas.state = 26;
            playSound(0, 0, 1);
        } else {
            stopGameTimer();
            turnCounter++;
            lastTurnCounter = turnCounter;
            lastGameMode = gameMode;
            lastFirstStageWins = firstStageWins;
            previousLives = livesLeft;
            episodeCount++;
            if (win) {
                switch (gameMode) {
                    case 0:
                    case 1:
                    case 2:
                        // Only stages 0 to 2 keep record times. The elapsed time is compared in
                        // whole seconds, so 12.9 s counts as 12.
                        long record = getRecordTime(difficulty, currentMinigame());
                        short ns = (short) (getElapsed() / 1000L);
                        if (ns < record) {
                            new StringBuffer().append("RECORD TIME BEATEN FOR DIFFICULTY ").append(difficulty);
                            save = true;
                            setRecordTime(difficulty, currentMinigame(), ns);
                        }
                        break;
                }
                byte difficultyOrig = difficulty;
                // The loop unlocks every difficulty from 0 up to the one just won, so winning on
                // difficulty 2 also unlocks difficulties 0 and 1.
                if (difficultyOrig < 3
                        && isLocked(currentMinigame(), difficultyOrig)) {
                    new StringBuffer().append("MINIGAME UNLOCKED FOR DIFFICULTY ").append(difficultyOrig);
                    // winning unlocks the minigame on this and every easier difficulty
                    for (int i = 0; i <= difficultyOrig; i++) {
                        // newUnlockFlag is raised at most once per run: only for the first unlock
                        // on difficulty 0 since firstUnlockDone was last cleared.
                        if (!firstUnlockDone
                                && i == 0
                                && isLocked(currentMinigame(), i)) {
                            newUnlockFlag = true;
                            firstUnlockDone = true;
                        }
                        unlockMinigame(currentMinigame(), i);
                    }
                    save = true;
                }
            }
            switch (gameMode) {
                case 0:
                    if (win) {
                        firstStageWins++;
                    }
                    addPlayed(currentMinigame());
                    lastFirstStageWins = firstStageWins;
                    // Stage 0 gives 4 turns to collect 3 wins. A life is lost as soon as the
                    // remaining turns can no longer reach 3. For example, 1 win after turn 3
                    // leaves 1 + 1 = 2, which is below 3.
                    int leftTurns = 4 - turnCounter;
                    if (firstStageWins + leftTurns < 3) {
                        livesLeft--;
                        firstStageWins = 0;
                        restoreBoard();
                        turnCounter = 0;
                        save = true;
                    } else if (firstStageWins == 3) {
                        turnCounter = 0;
                        gameMode = 1;
                        roundWon = true;
                        backupBoard();
                        save = true;
                    }
                    GameCanvas.state = 79;
                    break;
                case 1:
                    if (win) {
                        secondStageWins++;
                    }
                    addPlayed(currentMinigame());
                    lastSecondStageWins = secondStageWins;
                    // Stage 1 needs 2 wins in 4 turns, with the same early check: 0 wins after
                    // turn 3 gives 0 + 1, which is below 2. Stage 1 only advances once all 4 turns
                    // are used, even if 2 wins came earlier.
                    int leftTurns2 = 4 - turnCounter;
                    if (secondStageWins + leftTurns2 < 2) {
                        livesLeft--;
                        secondStageWins = 0;
                        restoreBoard();
                        turnCounter = 0;
                        save = true;
                    } else if (turnCounter >= 4) {
                        shuffleOrder();
                        turnCounter = 0;
                        gameMode = 2;
                        backupBoard();
                        save = true;
                    }
                    GameCanvas.state = 79;
                    break;
                case 2:
                    addPlayed(currentMinigame());
                    // Stage 2 cannot be lost; after 2 turns it always moves on to stage 3.
                    if (turnCounter >= 2) {
                        gameMode = 3;
                        backupBoard();
                        save = true;
                    }
                    GameCanvas.state = 79;
                    break;
                case 3:
                    if (win) {
                        gameMode = 4;
                        save = true;
                    } else {
                        // Losing stage 3 reloads the saved progress before taking the life, so the
                        // life loss is applied on top of the restored state.
                        readSave();
                        livesLeft--;
                        save = true;
                        shuffleOrder();
                    }
                    nextMinigame(false);
                    break;
                case 4:
                    if (win) {
                        gameMode = 5;
                        bonusScore = computeBonusScore();
                        bonusTurns = computeBonusTurns();
                        roundWon = false;
                        save = true;
                        // The new score is compared with the stored record for this episode.
                        // Beating it also unlocks the next episode, except after the last one,
                        // index 5.
                        episodeRecord = episodeRecords[episodeIndex];
                        previousRecord = episodeRecord;
                        recordBeaten = bonusScore > episodeRecord;
                        unlockedEpisode = -1;
                        if (recordBeaten) {
                            new StringBuffer().append("RECORD BEATEN!!! in episode level ").append(episodeIndex);
                            episodeRecord = bonusScore;
                            if (episodeIndex < 5) {
                                unlockEpisode(episodeIndex + 1);
                                unlockedEpisode = (episodeIndex + 1);
                            }
                        }
                        GameCanvas.state = 86;
                    } else {
                        livesLeft--;
                        nextMinigame(false);
                    }
                    break;
            }
            // A run with no lives left goes to state 80, unless state 79 was already set this
            // turn; in that case advanceRound sends it to 80 afterwards.
            if (livesLeft <= 0) {
                roundWon = false;
                save = true;
                if (GameCanvas.state != 79) {
                    GameCanvas.state = 80;
                }
            }

            GameCanvas.resetKeys();
        }
        if (save) {
            saveProgress();
        }
    }

    /**
     * restoreBoard and backupBoard are a pair: the played list and its length are copied between
     * playedMinigames and savedOrders, so a lost life rewinds to the last stage change.
     */
    private static void restoreBoard() {
        playedCount = undoLength;
        try {
            GameCanvas.arrayCopy(savedOrders, 0, playedMinigames, 0,
                    savedOrders.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void backupBoard() {
        undoLength = playedCount;
        try {
            GameCanvas.arrayCopy(playedMinigames, 0, savedOrders, 0,
                    savedOrders.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * orderSeed is from 0 to 23, and each choice is seed * 5 + i. For example, seed 3 gives 15,
     * 16, 17 and so on.
     */
    private static void shuffleOrder() {
        orderSeed = (byte) MathUtil.nextInt(24);
        for (int i = 0; i < savedChoices.length; i++) {
            savedChoices[i] = (byte) (orderSeed * 5 + i);
        }
    }

    private static void advanceRound() {
        if (livesLeft <= 0) {
            GameCanvas.state = 80;

            resetSceneState();
            return;
        }
        // The intro screen is shown only when the last settled turn changed the stage.
        nextMinigame(lastGameMode != gameMode);
    }

    private static void endRound() {
        SpriteSheet.releaseAll();
        BG = null;

        if (livesLeft <= 0) {

            GameCanvas.resetKeys();
            MenuNavigator.reset();
            menuOpen = false;
            GameCanvas.state = 26;
            playSound(0, 0, 1);
        } else {
            GameCanvas.state = 43;
        }
    }

    /**
     * Chooses the next minigame for the current stage. Stages 3 and 4 are always 16 and 17. Stage
     * 5 selects id 0 and always shows the intro state.
     */
    private static void nextMinigame(boolean intro) {
        int c = 0;
        switch (gameMode) {
            case 0:
                if (episodeIndex == 0) {
                    c = tutorialOrder[sequenceIndex % tutorialOrder.length];
                    sequenceIndex++;
                    break;
                }
                // outside the first episode stage 0 picks like stage 1
            case 1:
                c = pickMinigame();
                // In stage 1, after exactly one win, minigame 1 is forced if it has not been
                // played yet.
                if (gameMode == 1
                        && secondStageWins == 1
                        && !wasPlayed(1)) {
                    c = 1;
                }
                break;
            case 2:
                c = pickMinigame();
                break;
            case 3:
                c = 16;
                break;
            case 4:
                c = 17;
                break;
            case 5:
                intro = true;
                break;
        }
        selectMinigame(c);
        GameCanvas.state = (intro ? introStates[gameMode] : 43);
        resetSceneState();
    }

    private static boolean isEpisodeMode() {
        return playMode == 1;
    }
}
