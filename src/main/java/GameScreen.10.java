public final class GameScreen extends MainCanvas {
    static Sprite sprite;
    static int[] tableData;
    static int balanceAngle;
    static int balanceSpeed;
    static int balanceCounter;
    static int balanceSubState;
    static int balanceState;
    static int startX;
    static int startY;
    static int baseY;
    static int walkY;
    static int inputLock;
    static int resultTimer;
    static int markerCount;
    static int levelIndex;
    static int levelCount;
    static int balanceTime;
    static int scoreValue;
    static int bestScore;
    static int attemptCount;
    static int bonusValue;
    static int penaltyValue;
    static int lastResult;
    static SpriteSheet balanceSheet;
    static SpriteSheet propSheet;
    static SpriteSheet markerSheet;
    static SpriteSheet walkerSheet;
    static SpriteSheet poleSheet;
    public static boolean pointerPressed = false;
    static boolean layoutFlag;
    private static final int[] defaultSpeeds = {10, 10, 10, 10};
    private static final int[] defaultDelays = {12, 12, 12, 12};
    private static Sprite iconSprite;
    private static Sprite markSprite;
    private static Sprite titleSprite;
    private static SpriteSheet iconSheet;
    private static int introTimer;
    // 4-bit ball flag of each cup inside ballMask
    private static final int[] ballMasks = {3840, 240, 15};
    private static final int[] ballShifts = {8, 4, 0};
    private static int shellState = 0;
    private static Sprite[] cupSprites = new Sprite[3];
    private static Sprite[] cupBackSprites = new Sprite[3];
    private static Sprite[] hostSprites = new Sprite[2];
    private static final int[][] mapRows = {mapRow0, mapRow1, mapRow2, mapRow3, mapRow4,
            mapRow5, mapRow6, mapRow7, mapRow8, mapRow9};
    private static final int[] repeatCounts = {3, 3, 3, 3};
    private static Sprite pointerSprite;
    public static final int[][] cupTouchAreas;
    public static int[][] arrowTouchAreas;
    public static final int[][] menuTouchAreas;
    private static final int barX;
    private static final int barY;
    private static final int barWidth;
    private static final int barHeight;
    private static int cursorX;
    private static int cursorY;
    private static int scrollX;
    private static int scrollY;
    private static int frameCount;
    private static int tickCount;
    private static int delayCount;
    private static int blinkTimer;
    private static int hintTimer;
    static Sprite bannerSprite;
    private static int pauseTimer;
    private static int bonusTimer;
    private static int idleTimer;
    private static final int maxIdle;
    static boolean leftPressed;
    static boolean rightPressed;
    private static Sprite cursorSprite;
    private static Sprite tableSprite;
    private static SpriteSheet backgroundSheet;
    private static SpriteSheet foregroundSheet;
    private static int shellTimeLimit;
    private static int selectedCup;
    private static long shuffleStartTime;
    private static int round;
    private static int shownRound;
    private static int shellLevel;
    private static int firstMovingCup;
    private static int[] roundSpeedDivisors;
    private static boolean selectionMade;
    private static boolean answerCorrect;
    private static int ballMask;
    // first cup, its home x, second cup, its home x of the current fake shake
    private static int shakeData;
    private static int swapChance;
    // per cup: x in the high 16 bits, direction in bits 8-15, remaining steps in the low 8 bits
    private static int[] cupMoveData;
    // per cup: y in the high 16 bits, total steps in the low 16 bits
    private static int[] cupPathData;
    private static short[] cupStartX;
    private static int endTimer;
    private static boolean shakeReturning;
    private static int dropCounter;
    private static int gameCounter;

    private static void drawShellGame() {
        drawShellBackground();
        for (int cup = 0; cup < 3; cup++) {
            cupBackSprites[cup].setPosition(getCupX(cup), getCupY(cup));
            cupBackSprites[cup].draw();
        }
        for (int cup = 0; cup < 3; cup++) {
            cupSprites[cup].setPosition(getCupX(cup), getCupY(cup));
            cupSprites[cup].draw();
        }
        switch (shellState) {
            case 3:
                cursorSprite.setPosition(Layout.cupSpacing + selectedCup * Layout.cupSpacing + 5, Layout.cupY - 45);
                cursorSprite.draw();
                return;
            case 4:
                drawString(0, MainCanvas.getText(answerCorrect ? 74 : 73), 120, 160, 17);
                break;
            default:
                break;
        }
    }

    private static void drawShellBackground() {
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 240, 320);
        backgroundSheet.drawFrame(MainCanvas.graphics, 0, 120, 127, 0);
        tableSprite.setPosition(120, 127);
        tableSprite.draw();
        int hostY = isCompactLayout() ? 58 : 25;
        hostSprites[0].setPosition(43, hostY);
        hostSprites[0].draw();
        drawFallingSprite();
        foregroundSheet.drawFrame(MainCanvas.graphics, 0, 120, 320, 0);
    }

    private static void drawFallingSprite() {
        if (shownRound == round && hostSprites[0].isAnimationDone()) {
            if (hostSprites[1].animation == 25) {
                int y = hostSprites[1].y;
                int x = hostSprites[1].x;
                if (y < Layout.dropLimit) {
                    y += 10;
                }
                hostSprites[1].setPosition(x, y);
            } else {
                int y = hostSprites[1].y;
                int x = hostSprites[1].x;
                if (y < 160) {
                    y += 10;
                }
                if (x < 120) {
                    x += 3;
                }
                hostSprites[1].setPosition(x, y);
            }
            hostSprites[1].draw();
        }
    }

    /**
     * Low 16 bits of cupPathData hold the step count recorded when the current move began; 0 means
     * no move has started yet.
     */
    private static int getCupTotalSteps(int cup) {
        return cupPathData[cup] & 0xffff;
    }

    private static void setCupTotalSteps(int cup, int steps) {
        cupPathData[cup] &= ~0xffff;
        cupPathData[cup] |= steps;
    }

    private static int getCupY(int cup) {
        return cupPathData[cup] >> 16;
    }

    /**
     * Only the high 16 bits change, so the total-step count in the low half survives; y is
     * expected to fit in 16 bits.
     */
    private static void setCupY(int cup, int y) {
        cupPathData[cup] &= 0xffff;
        cupPathData[cup] |= y << 16;
    }

    /**
     * Arithmetic shift keeps the sign, so a negative x set through setCupX reads back negative.
     */
    private static int getCupX(int cup) {
        return cupMoveData[cup] >> 16;
    }

    /**
     * Only the high 16 bits are replaced, so the direction and remaining-step bytes of the same
     * cup stay as they were.
     */
    private static void setCupX(int cup, int x) {
        cupMoveData[cup] &= 0xffff;
        cupMoveData[cup] |= x << 16;
    }

    /**
     * Direction 1 moves the cup right (x grows) and 0 moves it left, as updateShellGame applies
     * it.
     */
    private static void setCupDirection(int cup, int direction) {
        cupMoveData[cup] &= ~0xff00;
        cupMoveData[cup] |= direction << 8;
    }

    private static int getCupDirection(int cup) {
        return (cupMoveData[cup] & 0xff00) >> 8;
    }

    /**
     * Steps must fit in 8 bits; a larger value would spill into the direction byte because it is
     * OR'ed in without masking.
     */
    private static void setCupSteps(int cup, int steps) {
        cupMoveData[cup] &= ~0xff;
        cupMoveData[cup] |= steps;
    }

    private static int getCupSteps(int cup) {
        return cupMoveData[cup] & 0xff;
    }

    /**
     * Callers pass first < second, so distance is positive: the left cup is set to travel right
     * and the right cup left.
     */
    private static void swapCups(int first, int second) {
        int firstFlag = (ballMask & ballMasks[first]) >> ballShifts[first];
        int secondFlag = (ballMask & ballMasks[second]) >> ballShifts[second];
        // The two 4-bit ball flags are exchanged so the ball follows its cup to the new slot.
        ballMask &= ~ballMasks[first];
        ballMask |= secondFlag << ballShifts[first];
        ballMask &= ~ballMasks[second];
        ballMask |= firstFlag << ballShifts[second];
        int distance = getCupX(second) - getCupX(first);
        setCupSteps(first, distance);
        setCupDirection(first, 1);
        setCupSteps(second, distance);
        setCupDirection(second, 0);
        // The whole move words are swapped after the steps are set, so each slot index ends up
        // holding the other cup's current x and a move back to its own home.
        int data = cupMoveData[first];
        cupMoveData[first] = cupMoveData[second];
        cupMoveData[second] = data;
        playSound(1, 17, 1);
    }

    /**
     * Clearing the low 16 bits removes any previous ball before one random cup of the three gets
     * flag 1, so exactly one cup holds it.
     */
    private static void hideBallRandomly() {
        MainCanvas.setSeed(MainCanvas.newSeed());
        int cup = MainCanvas.random(0, 3);
        ballMask &= ~0xffff;
        ballMask |= 1 << ballShifts[cup];
    }

    /**
     * Returns -1 when no cup holds the ball, which is the state right after clearBall.
     */
    private static int findBallCup() {
        int found = -1;
        for (int cup = 0; cup < 3; cup++) {
            if (((ballMask & ballMasks[cup]) >> ballShifts[cup]) == 1) {
                found = cup;
                break;
            }
        }
        return found;
    }

    private static void clearBall() {
        ballMask &= ~0xffff;
    }

    /**
     * States 6 (won) and 7 (lost) are final; the finish callback and sound run only on the first
     * entry, so repeated calls only restart endTimer.
     */
    private static void setShellState(int newState) {
        if (newState == 6 || newState == 7) {
            endTimer = 1000;
            stopTimer();
            if (shellState != 6 && shellState != 7) {
                onShellFinished();
                playSound(0, newState == 6 ? 7 : 6, 1);
            }
        }
        shellState = newState;
    }

    /**
     * States: 0 set up, 1 pick a swap, 2 animate cups, 3 wait for a choice, 4 reveal, 5 show the
     * ball and start a round, 6 won, 7 lost, 8 fake shake.
     */
    private static void updateShellGame() {
        switch (shellState) {
            case 0:
                for (int cup = 0; cup < 3; cup++) {
                    setCupX(cup, Layout.centerX + Layout.cupSpacing * (cup - 1));
                    setCupSteps(cup, 0);
                    setCupDirection(cup, 0);
                    setCupY(cup, Layout.cupY);
                    cupSprites[cup].setAnimation(3, 1);
                    cupBackSprites[cup].setAnimation(4, 1);
                }
                startTimer(shellTimeLimit, true);
                shuffleStartTime = getTimeLeft();
                if (shellLevel == 0) {
                    shellLevel = 1;
                }
                setShellState(5);
                break;
            case 1:
                {
                    int first;
                    int second;
                    // Loops until first < second, which swapCups relies on for a positive
                    // distance.
                    do {
                        MainCanvas.setSeed(MainCanvas.newSeed());
                        first = MainCanvas.random(0, 3);
                        MainCanvas.setSeed(MainCanvas.newSeed());
                        second = MainCanvas.random(0, 3);
                    } while (first == second || first >= second);
                    swapCups(first, second);
                    setShellState(2);
                    break;
                }
            case 2:
                {
                    boolean moving = false;
                    for (int cup = 0; cup < 3; cup++) {
                        int steps;
                        if ((steps = getCupSteps(cup)) != 0) {
                            // The first frame of a move records its length and starting x for
                            // later frames.
                            if (getCupTotalSteps(cup) == 0) {
                                setCupTotalSteps(cup, steps);
                                cupStartX[cup] = (short) getCupX(cup);
                            }
                            int x = getCupX(cup);
                            if (firstMovingCup == -1) {
                                firstMovingCup = cup;
                            }
                            // The speed is a fraction of cupSpacing set per round; for example a
                            // spacing of 60 with a divisor of 10 gives 6 pixels a frame.
                            int speed = Layout.cupSpacing / roundSpeedDivisors[round];
                            if (getCupDirection(cup) == 1) {
                                x += speed;
                            } else if (getCupDirection(cup) == 0) {
                                x -= speed;
                            }
                            // Animations 7/8 and 11/12 are used for a cup moving left, and 5/6 and
                            // 9/10 for a cup moving right; cup 1 takes the left set whenever cup 0
                            // is also moving.
                            if (cup == 2) {
                                if (getCupSteps(cup) > Layout.cupSpacing) {
                                    cupSprites[cup].setAnimation(7, 1);
                                    cupBackSprites[cup].setAnimation(8, 1);
                                } else if (cupSprites[cup].animation != 7) {
                                    cupSprites[cup].setAnimation(11, 1);
                                    cupBackSprites[cup].setAnimation(12, 1);
                                }
                            } else if (cup == 1) {
                                if (getCupSteps(0) != 0) {
                                    if (getCupSteps(cup) > Layout.cupSpacing) {
                                        cupSprites[cup].setAnimation(7, 1);
                                        cupBackSprites[cup].setAnimation(8, 1);
                                    } else if (cupSprites[cup].animation != 7) {
                                        cupSprites[cup].setAnimation(11, 1);
                                        cupBackSprites[cup].setAnimation(12, 1);
                                    }
                                } else if (getCupSteps(cup) > Layout.cupSpacing) {
                                    cupSprites[cup].setAnimation(5, 1);
                                    cupBackSprites[cup].setAnimation(6, 1);
                                } else if (cupSprites[cup].animation != 5) {
                                    cupSprites[cup].setAnimation(9, 1);
                                    cupBackSprites[cup].setAnimation(10, 1);
                                }
                            } else if (cup == 0) {
                                if (getCupSteps(cup) > Layout.cupSpacing) {
                                    cupSprites[cup].setAnimation(5, 1);
                                    cupBackSprites[cup].setAnimation(6, 1);
                                } else if (cupSprites[cup].animation != 5) {
                                    cupSprites[cup].setAnimation(9, 1);
                                    cupBackSprites[cup].setAnimation(10, 1);
                                }
                            }
                            // On the last partial step the cup snaps to its slot's home x (centerX
                            // plus spacing times index minus 1) and steps is set so the count
                            // reaches exactly 0.
                            if (steps - speed < 0) {
                                if (getCupDirection(cup) == 0) {
                                    x = Layout.centerX + Layout.cupSpacing * (cup - 1);
                                } else if (getCupDirection(cup) == 1) {
                                    x = Layout.centerX + Layout.cupSpacing * (cup - 1);
                                }
                                steps = speed;
                            }
                            setCupX(cup, x);
                            setCupSteps(cup, steps - speed);
                            moving = true;
                        } else {
                            cupSprites[cup].setAnimation(3, 1);
                            cupBackSprites[cup].setAnimation(4, 1);
                        }
                    }
                    // After a move ends: once more than 5000 ms of shuffling have passed the
                    // player may choose; otherwise a random roll picks a fake shake or another
                    // swap.
                    if (!moving) {
                        if (shuffleStartTime - getTimeLeft() > 5000L) {
                            setShellState(3);
                            firstMovingCup = -1;
                        } else if (MainCanvas.random(0, 100) > swapChance) {
                            setShellState(8);
                            startShake();
                        } else {
                            setShellState(1);
                        }
                        // Running out of time before three rounds are won ends the game as a loss.
                        if (getTimeLeft() == 0L && round < 3) {
                            setShellState(7);
                        }
                    }
                    break;
                }
            case 3:
                if (selectionMade) {
                    if (selectedCup != findBallCup()) {
                        cupSprites[selectedCup].setAnimation(13, 1);
                        answerCorrect = false;
                        playSound(1, 16, 1);
                    } else {
                        cupSprites[selectedCup].setAnimation(14, 1);
                        playSound(1, 14, 1);
                        answerCorrect = true;
                    }
                    setShellState(4);
                    selectionMade = false;
                }
                break;
            case 4:
                // A right pick plays 14 then 19 before the next round; a wrong pick (13) goes back
                // to state 5 with every cup revealed.
                if (cupSprites[selectedCup].animation == 14) {
                    if (cupSprites[selectedCup].isAnimationDone()) {
                        cupSprites[selectedCup].setAnimation(19, 1);
                    }
                } else if (cupSprites[selectedCup].animation == 19) {
                    if (cupSprites[selectedCup].isAnimationDone()) {
                        setShellState(5);
                        round++;
                        clearBall();
                    }
                } else if (cupSprites[selectedCup].animation == 13 && cupSprites[selectedCup].isAnimationDone()) {
                    setShellState(5);
                    int ballCup = findBallCup();
                    for (int cup = 0; cup < 3; cup++) {
                        if (cup == ballCup) {
                            cupSprites[cup].setAnimation(14, 1);
                        } else {
                            cupSprites[cup].setAnimation(13, 1);
                        }
                    }
                }
                for (int pass = 0; pass < 3; pass++) {
                    if (selectedCup != findBallCup()) {
                        cupSprites[selectedCup].setAnimation(13, 1);
                    }
                }
                // Three won rounds finish the game as a win.
                if (round >= 3) {
                    setShellState(6);
                }
                break;
            case 5:
                // A new round waits for the banner, the host animation and, after the first round,
                // the falling host sprite to reach dropLimit.
                if (bannerSprite.isAnimationDone() && hostSprites[0].isAnimationDone()
                        && (round == 0 || hostSprites[1].animation != 25 || hostSprites[1].y >= Layout.dropLimit)) {
                    // If a ball is already placed, the reveal animation is finished and shuffling
                    // may start; otherwise a ball is hidden and shown first.
                    if (findBallCup() != -1) {
                        boolean ready = true;
                        for (int check = 0; check < 3; check++) {
                            if (!cupSprites[findBallCup()].isAnimationDone()) {
                                ready = false;
                                break;
                            }
                        }
                        if (ready) {
                            if (round == 0 || hostSprites[1].y >= Layout.dropLimit) {
                                setShellState(1);
                                shuffleStartTime = getTimeLeft();
                            }
                            for (int cup = 0; cup < 3; cup++) {
                                cupSprites[cup].setAnimation(3, 1);
                                cupBackSprites[cup].setAnimation(4, 1);
                                setCupY(cup, Layout.cupY);
                            }
                        }
                        break;
                    }
                    hideBallRandomly();
                    int ballCup = findBallCup();
                    for (int cup = 0; cup < 3; cup++) {
                        if (cup == ballCup) {
                            cupSprites[cup].setAnimation(14, 1);
                        } else {
                            cupSprites[cup].setAnimation(13, 1);
                        }
                    }
                }
                break;
            case 6:
            case 7:
                {
                    // endTimer starts at 1000 from setShellState, so the game ends about a second
                    // after the final state is entered.
                    endTimer -= MainCanvas.frameTime;
                    if (hostSprites[1].animation == 16) {
                        boolean won;
                        if (hostSprites[1].isAnimationDone() && hostSprites[1].y >= 160 && endTimer < 0
                                && canFinish(won = shellState == 6)) {
                            finishShellGame(won);
                            return;
                        }
                        break;
                    }
                    boolean won;
                    if (endTimer < 0 && canFinish(won = shellState == 6)) {
                        finishShellGame(won);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    // Unpacks the layout built in startShake: cup indices take 4 bits each (bits
                    // 28-31 and 12-15) and home x values take 12 bits each.
                    int firstCup = (shakeData & 0xf0000000) >> 28;
                    int secondCup = (shakeData & 0xf000) >> 12;
                    int firstHome = (shakeData & 0xfff0000) >> 16;
                    int secondHome = shakeData & 0xfff;
                    int firstX = getCupX(firstCup);
                    int secondX = getCupX(secondCup);
                    int speed = Layout.cupSpacing / roundSpeedDivisors[round];
                    if (firstX > secondX) {
                        if (shakeReturning) {
                            if (firstX < firstHome) {
                                setCupX(firstCup, firstHome + speed);
                                setCupX(secondCup, secondHome - speed);
                                break;
                            }
                            if (firstX >= firstHome) {
                                setCupX(firstCup, firstHome);
                                setCupX(secondCup, secondHome);
                                shakeData = 0;
                                shakeReturning = false;
                                setShellState(1);
                            }
                            break;
                        }
                        // The two cups move apart until they are 10 pixels from their home x, then
                        // shakeReturning sends them back.
                        if (firstX > firstHome - 10) {
                            setCupX(firstCup, firstHome - speed);
                            setCupX(secondCup, secondHome + speed);
                            break;
                        }
                        if (firstX <= firstHome + 10) {
                            shakeReturning = true;
                        }
                        break;
                    }
                    if (firstX < secondX) {
                        if (shakeReturning) {
                            if (firstX > firstHome) {
                                setCupX(firstCup, firstX - speed);
                                setCupX(secondCup, secondX + speed);
                                break;
                            }
                            if (firstX <= firstHome) {
                                setCupX(firstCup, firstHome);
                                setCupX(secondCup, secondHome);
                                shakeData = 0;
                                shakeReturning = false;
                                setShellState(1);
                            }
                            break;
                        }
                        if (firstX < firstHome + 10) {
                            int newFirstX = firstX + speed;
                            setCupX(firstCup, newFirstX);
                            int newSecondX = secondX - speed;
                            setCupX(secondCup, newSecondX);
                            new StringBuffer().append(" _shaker1Posx ").append(newFirstX).append(" _store1PosX ").append(firstHome);
                            new StringBuffer().append(" _shaker2Posx ").append(newSecondX).append(" _store2PosX ").append(secondHome);
                            break;
                        }
                        if (firstX >= firstHome - 10) {
                            shakeReturning = true;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // The timer is checked on every state except the final ones, so time can run out in any
        // phase.
        if (shellState != 6 && shellState != 7 && getTimeLeft() <= 0L) {
            setShellState(7);
        }
        for (int cup = 0; cup < 3; cup++) {
            cupSprites[cup].update(MainCanvas.frameTime);
            cupBackSprites[cup].update(MainCanvas.frameTime);
        }
        // From round 1 the host shows animation 21 plus the round; a new round restarts the
        // falling sprite from the top.
        for (int index = 0; index < 2; index++) {
            hostSprites[index].update(MainCanvas.frameTime);
            if (round != 0) {
                if (hostSprites[0].animation != 18 && hostSprites[0].animation != 21 + round) {
                    hostSprites[0].setAnimation(21 + round, 1);
                }
                if (shownRound != round) {
                    shownRound = round;
                    if (round < 3) {
                        hostSprites[1].setAnimation(25, 1);
                    }
                    hostSprites[1].setPosition(88 - index * 50, 15);
                } else if (round == 3 && hostSprites[1].y >= Layout.dropLimit) {
                    hostSprites[1].setAnimation(16, 1);
                    hostSprites[0].setAnimation(18, 1);
                    hostSprites[1].setPosition(88 - index * 50, 15);
                }
            }
        }
        cursorSprite.update(MainCanvas.frameTime);
        tableSprite.update(MainCanvas.frameTime);
    }

    /**
     * Packs first << 28, first home x << 16, second << 12 and second home x; the x values must fit
     * in 12 bits, up to 4095.
     */
    private static void startShake() {
        int first;
        int second;
        do {
            MainCanvas.setSeed(MainCanvas.newSeed());
            first = MainCanvas.random(0, 3);
            MainCanvas.setSeed(MainCanvas.newSeed());
            second = MainCanvas.random(0, 3);
        } while (first == second || first >= second);
        shakeData = 0;
        shakeData |= first << 28 | getCupX(first) << 16 | second << 12 | getCupX(second);
        int firstX = getCupX(first);
        int secondX = getCupX(second);
        // A one-pixel nudge makes the two x values differ from home, so state 8 can tell which way
        // the shake is going.
        if (firstX > secondX) {
            firstX--;
            setCupX(first, firstX);
            secondX++;
            setCupX(second, secondX);
            return;
        }
        firstX++;
        setCupX(first, firstX);
        secondX--;
        setCupX(second, secondX);
    }

    /**
     * Choosing only works in state 3; a touch or the fire keys set selectionMade, and the
     * left/right keys move the choice within 0 to 2.
     */
    private static void handleShellInput() {
        int key = MainCanvas.getPressedKey();
        if (shellState == 3) {
            if (pointerPressed) {
                for (int cup = 0; cup < cupTouchAreas.length; cup++) {
                    if (isTouched(cupTouchAreas[cup])) {
                        selectedCup = cup;
                        selectionMade = true;
                        break;
                    }
                }
                pointerPressed = false;
            }
            if (key != -1) {
                if (key == 4 || key == 12) {
                    selectedCup++;
                }
                if (key == 3 || key == 10) {
                    selectedCup--;
                }
                if (key == 5 || key == 11) {
                    selectionMade = true;
                }
                if (selectedCup > 2) {
                    selectedCup = 2;
                    return;
                }
                if (selectedCup < 0) {
                    selectedCup = 0;
                }
            }
        }
    }

    /**
     * Phases 0, 7 and any value past 7 do nothing here; 7 resets the balance values and, like 0,
     * moves on to the next phase.
     */
    private static void runBalancePhase(int phase) {
        switch (phase) {
            case 0:
                break;
            case 1:
                if (!isBalanceLoaded()) {
                    loadBalanceAssets();
                    World.init(0, balanceSheet);
                    World.setMap(mapRows);
                    World.setup(4, 0, 1);
                    for (int entity = 0; entity < World.entityCount; entity++) {
                        switch (World.getType(entity)) {
                            case 2:
                                if (World.getSubtype(entity) == 0) {
                                    World.setSheet(entity, propSheet);
                                    break;
                                }
                                World.setSheet(entity, propSheet);
                                break;
                            case 3:
                                if (World.getSubtype(entity) == 0) {
                                    World.setSheet(entity, propSheet);
                                    break;
                                }
                                if (World.getSubtype(entity) == 2) {
                                    World.setSheet(entity, propSheet);
                                    break;
                                }
                                if (World.getSubtype(entity) == 3) {
                                    World.setSheet(entity, balanceSheet);
                                    break;
                                }
                                World.setSheet(entity, markerSheet);
                                markerCount++;
                                break;
                            default:
                                break;
                        }
                    }
                    // The start point is read before settle() moves the walker, then put back, so
                    // baseY holds the settled height while the walker starts from its spawn point.
                    startX = World.getX(0);
                    startY = World.getY(0);
                    World.setSpeed(256);
                    centerView(0, 1);
                    resetWalker();
                    World.settle();
                    baseY = World.getY(0);
                    World.setPosition(startX, startY, 0);
                    // walkY is kept in fixed point and turned back into pixels each frame.
                    walkY = MainCanvas.toFixed(baseY);
                    setBalanceState(0);
                    startBalanceIntro();
                    return;
                }
                return;
            case 2:
                startBalanceRound();
                startTimer(balanceTime, true);
                return;
            case 3:
                updateBalanceIntro();
                return;
            case 4:
                updateBalance();
                return;
            case 5:
                drawBalanceGame();
                return;
            case 6:
                updateBalanceResult();
                return;
            case 7:
                updateBalanceResult();
                balanceAngle = 0;
                balanceSpeed = 0;
                balanceSubState = 0;
                break;
            default:
                return;
        }
        advanceBalancePhase();
    }

    private static void updateBalance() {
        switch (balanceState) {
            case 0:
                return;
            case 2:
                switch (balanceSubState) {
                    case 0:
                    case 1:
                        {
                            // Nothing is read while inputLock is nonzero.
                            if (inputLock != 0) {
                                return;
                            }
                            int key = MainCanvas.getHeldKey();
                            int touched = -1;
                            if (pointerPressed) {
                                for (int index = 0; index < arrowTouchAreas.length; index++) {
                                    if (isTouched(arrowTouchAreas[index])) {
                                        touched = index;
                                        break;
                                    }
                                }
                                if (touched == 0) {
                                    key = 10;
                                } else if (touched == 1) {
                                    key = 12;
                                }
                            }
                            // The highlight flags are cleared each frame unless an arrow is
                            // touched, so a held key sets them again below.
                            if (touched == -1) {
                                leftPressed = false;
                                rightPressed = false;
                            }
                            // Each frame a held direction key changes the tilt speed by 16 in
                            // fixed point.
                            if (key == 10 || key == 3) {
                                leftPressed = true;
                                balanceSpeed -= 16;
                            }
                            if (key == 12 || key == 4) {
                                rightPressed = true;
                                balanceSpeed += 16;
                            }
                            int speed = getWalkSpeed();
                            walkY += speed;
                            World.setPosition(World.getX(0), MainCanvas.fromFixed(walkY), 0);
                            return;
                        }
                    case 9:
                        // Sub-state 9 moves the walker at a fixed 512 a frame, twice the best
                        // walking speed.
                        walkY += 512;
                        World.setPosition(World.getX(0), MainCanvas.fromFixed(walkY), 0);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // the walker moves at full speed only while nearly upright
    private static int getWalkSpeed() {
        int speed = 0;
        int angle;
        if ((angle = balanceAngle >> 8) >= -25 && angle <= 25) {
            if (angle >= -10 && angle <= 10) {
                if (angle > -10 || angle < 10) {
                    speed = 256;
                }
            } else {
                speed = 128;
            }
        } else {
            speed = 128;
        }
        return speed;
    }

    private static void setBalanceState(int state) {
        balanceState = state;
        switch (balanceState) {
            case 1:
            case 3:
                stopTimer();
                // Win (1) and loss (3) stop the timer and wait 1000 ms before moving on.
                resultTimer = 1000;
                playSound(0, state == 1 ? 7 : 6, 1);
                break;
            default:
                break;
        }
    }

    private static void drawBalanceGame() {
        drawScene(0);
        World.draw();
        if (balanceState != 1) {
            drawWalker();
        }
        drawArrows();
        drawProgress();
    }

    private static void drawArrows() {
        int centerX = World.getViewX(0) - Sprite.getCameraX(0);
        int y = World.getScreenY(0);
        if (leftPressed) {
            balanceSheet.drawFrame(MainCanvas.graphics, 50, centerX - 50, y, 0);
        } else {
            balanceSheet.drawFrame(MainCanvas.graphics, 52, centerX - 50, y, 0);
        }
        if (rightPressed) {
            balanceSheet.drawFrame(MainCanvas.graphics, 49, centerX + 50, y, 0);
        } else {
            balanceSheet.drawFrame(MainCanvas.graphics, 51, centerX + 50, y, 0);
        }
        for (int index = 0; index < arrowTouchAreas.length; index++) {
            // The touch areas follow the arrows' y, centered on the height of frame 50.
            arrowTouchAreas[index][1] = y - (balanceSheet.getFrameHeight(50) >> 1);
        }
    }

    private static void drawProgress() {
        balanceSheet.drawFrameTransformed(MainCanvas.graphics, 12, 0, MainCanvas.getScreenWidth() - 20, MainCanvas.getScreenHeight() >> 1, 0);
        // Height is shown as a share of 934; for example y 467 gives 50 and puts the marker at
        // 140*50/100+68 = 138.
        int percent = World.getY(0) * 100 / 934;
        balanceSheet.drawFrameTransformed(MainCanvas.graphics, 13, 0, MainCanvas.getScreenWidth() - 20, 140 * percent / 100 + 68, 0);
    }

    private static void drawWalker() {
        walkerSheet.drawFrame(MainCanvas.graphics, 28, World.getScreenX(0), World.getScreenY(0) - 50, 0);
        int angle;
        // Adding 90 degrees to the tilt means an angle of 0 gives offsetX 0 and offsetY 60, so the
        // pole is drawn straight above the walker.
        int offsetX = (int) (Math.cos(Math.toRadians((angle = balanceAngle >> 8) + 90)) * 60.0);
        int offsetY = (int) (Math.sin(Math.toRadians(angle + 90)) * 60.0);
        poleSheet.drawFrame(MainCanvas.graphics, 29, World.getScreenX(0) - offsetX, World.getScreenY(0) - offsetY - 0, 0);
    }
}
