import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
    static Sprite board;
    static Sprite cpuSprite;
    static Sprite keyButtonC;
    static Sprite overlaySprite;
    static byte[] dataBuffer;
    static boolean attackReady;
    static boolean coopMode;
    static short[] cellTimer;
    static int[] cardStates;
    static Sprite[] sprites;
    static int state;
    static int offsetX;
    static int cursor;
    static int level;
    static int animState;
    static int cooldownFire;
    static int cooldownThrust;
    static int aiDecr;
    static int animOffset;
    static int animStep2;
    static int cameraY;
    static int playerIndex;
    static int angleIndex;
    static int baseX2;
    static int gridCols;
    static int gridRows;
    static int phaseValue;
    static SpriteSheet backLayer;
    static SpriteSheet backSprite;
    static SpriteSheet answerSheet;
    static SpriteSheet panelSheet;
    static byte animFrame;
    static byte bonusCount3;
    static byte maxBonus;
    public static boolean collecting = false;
    static String resourcePath = null;
    static boolean bonusReady;
    static boolean redrawNeeded = false;
    static Image backgroundImage;
    int extra;
    private static final int layerCounts[] = {
        2, 1
    };
    private static final int zeroOffsets[] = {
        0, 0, 0, 0
    };
    private static final int blinkDelays[] = {
        15, 15, 15, 15
    };
    private static SpriteSheet animSheet;
    private static byte sceneState = 0;
    private static Object cache[] = new Object[64];
    private static byte subPhase;
    private static final int noDelays[] = {
        0, 0, 0, 0
    };
    private static final int dirY[] = {
        2, 2, 1, 1
    };
    private static final int frameSeqA[] = {
        4, 4, 5, 5
    };
    private static final int fadeGaps[] = {
        4, 4, 4, 4
    };
    private static final int cellDelays[] = {
        10, 10, 10, 10
    };
    private static final int frameDelays[] = {
        6, 6, 6, 6
    };
    static SpriteSheet textRenderer;
    static int animFrames[][][];
    private static int typingMode = 0;
    private static Sprite listSprite;
    private static SpriteSheet fontSprite;
    private static SpriteSheet hintSprite2;
    private static String wordList[];
    private static int wordIndex;
    private static String currentWord;
    private static int revealCount;
    private static String shownWord;
    private static short lineBreaks[];
    private static int menuPhase;
    private static int menuCategory;
    private static String menuLabels[];
    private static SpriteSheet menuSprite2;
    private static Sprite menuCursor;
    public static final int PowerupsSet1[][];
    public static final int scrollKeys[][];
    private static final int gridTable[][];
    static Sprite introSprite;
    private static int timerA;
    private static int timerB;
    private static boolean choiceChanged;
    private static int timerC;
    static Image bufferImage;
    static Graphics graphics2;
    private static int layoutInts[];
    private static int flashTimer;
    private static int bonusTimer;
    static int frameTable[][];
    static byte frameHeights[];
    static byte frameWidths[];
    static byte frameXs[];
    static byte frameYs[];
    static SpriteSheet spriteTable[];
    private static int edgeMarginA;
    private static int edgeMarginB;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int cellWidth;
    private static int cellHeight;
    private static int currentLane;
    private static int rectX;
    private static int rectY;
    private static int lastDirX;
    private static int lastDirY;
    private static int laneChoice;
    private static int cursorIndex;
    private static int rectWidth;
    private static int rectHeight;
    private static int fadeA;
    private static int dialogStep;
    static byte scoreBonus;
    static short layoutGrid[][];
    static byte levelIndex;
    private static int dialog;
    private static int lastSwipe;

    private static void updateState()
    {
        keyButtonC.update(GameCanvas.tickStep);
        switch (state) {
            default:
                break;
            case 0:  // '\0'
                if(introSprite.isAnimationDone()) {
                    setStickState(2);
                    offsetX = 0;
                    cursor = 0;
                    cooldownFire = playerIndex;
                }
                break;
            case 2: // '\002'
                board.update(GameCanvas.tickStep);
                cpuSprite.update(GameCanvas.tickStep);
                if(clockMillis() <= 0L) {
                    setStickState(3);
                }
                new StringBuffer().append("Sticks num ").append(maxBonus);
                // With one stick left the round ends at once. attackReady false selects state 3
                // instead of 1. cooldownFire is set to 1000 so the result shows for a second
                // before canAdvance is polled.
                if(maxBonus == 1) {
                    setStickState(!attackReady ? 3 : 1);
                    cooldownFire = 1000;
                }
                switch(offsetX) {
                case 0: // '\0'
                    cooldownFire -= GameCanvas.tickStep;
                    if(cooldownFire <= 0) {
                        // If the player let the timer run out without picking, one free stick is
                        // forced so every turn removes at least one.
                        if(bonusCount3 == 0) {
                            animFrame = (byte)findFreeBit();
                            aiDecr |= 1 << animFrame;
                            bonusCount3 = 1;
                        }
                        commitSticks();
                        offsetX = 2;
                    }
                    break;

                case 1: // '\001'
                    // The CPU only starts acting after the mode message has finished scrolling
                    // from messageStartY up to messageEndY.
                    if(animStep2 >= Layout.messageStartY - Layout.messageEndY) {
                        updateSpawnPhase();
                    }
                    break;

                case 2: // '\002'
                    // Turn hand-over waits until the sticks have moved past x 320. attackReady is
                    // toggled each time, and offsetX 1 makes the CPU turn run next. Picks are
                    // cleared for that turn.
                    if(Layout.stickBaseX + animOffset > 320) {
                        findTopBit();
                        if(attackReady) {
                            offsetX = 1;
                            attackReady = !attackReady;
                        } else {
                            offsetX = 0;
                            attackReady = !attackReady;
                            cooldownFire = playerIndex;
                        }
                        animOffset = 0;
                        aiDecr = 0;
                        bonusCount3 = 0;
                    }
                    break;
                }
                break;

            case 1: // '\001'
            case 3: // '\003'
                cooldownFire -= GameCanvas.tickStep;
                // State 1 is a win and state 3 is a loss. The bonus time indexed by levelIndex
                // applies only to a win with balls left. levelIndex must be 0..2 for that array.
                if(cooldownFire < 0 && canAdvance(state == 1)) {
                    boolean flag;
                    if(state == 1)
                        flag = true;
                    else flag = false;
                    if(flag && hasBallsLeft()) {
                        int extra = new int[] {
                            5, 10, 15
                        }[levelIndex];
                        new StringBuffer().append("extra time added: ").append(extra);
                        scoreBonus += extra;
                    }
                    setStickState(-1);
                    closeMinigame(flag);
                }
                break;
            }
    }

    // Lowest stick that is still in play and not yet picked this turn
    private static int findFreeBit()
    {
        int result = 0;
        for(int bit = 0; bit < 20; bit++)
            if((cooldownThrust & 1 << bit) == 1 << bit && ((aiDecr & 1 << bit) >> bit) == 0) {
                result = bit;
                break;
            }

        return result;
    }

    private static void drawModeMessage(boolean coop)
    {
        if(coopMode != coop)
        {
            coopMode = coop;
            animStep2 = 0;
        }
        int remaining = Layout.messageStartY - animStep2;
        // The message rises 2 pixels per call until it reaches messageEndY. Changing the mode
        // restarts the scroll from the bottom.
        if(remaining > Layout.messageEndY)
        {
            animStep2 += 2;
            drawText(0, GameCanvas.getString(coop ? 71 : 72), 120, remaining, 3);
        }
    }

    private static void commitSticks()
    {
        // Clears every stick picked this turn from the in-play mask. This has to run before aiDecr
        // is reset, or the picks are lost. maxBonus drops by the same count, so it stays equal to
        // the number of set bits in cooldownThrust.
        cooldownThrust &= ~aiDecr;
        maxBonus -= bonusCount3;
        // The delay before the CPU acts shrinks as levelIndex rises. With randomInt(2000) = 1000,
        // level 0 gives 500 + 1000*4/4 = 1500, and level 2 gives 500 + 1000*2/4 = 1000. levelIndex
        // must stay in 0..3, or the factor turns zero or negative.
        angleIndex = 500 + MathUtil.randomInt(2000) * (4 - levelIndex) / 4;
    }

    private static void updateSpawnPhase()
    {
        angleIndex -= GameCanvas.tickStep;
        // The switch runs only once the countdown set by commitSticks or by the pick delay has run
        // out. Each case sets a new delay or moves cursor forward.
        if(angleIndex > 0); else
        switch(cursor) {
        default:
            break;
        case 0: // '\0'
            baseX2 = 0;
            aiDecr = 0;
            bonusCount3 = 0;
            int count = 0;
            switch(level) {
            case 0: // '\0'
                // cardStates holds two ints per level, a delay value and then the stick-count
                // threshold. level must be 0..2, or count stays 0 and the random branch is always
                // taken.
                cameraY = cardStates[level * 2];
                count = cardStates[level * 2 + 1];
                break;
            case 1: // '\001'
                cameraY = cardStates[level * 2];
                count = cardStates[level * 2 + 1];
                break;
            case 2: // '\002'
                cameraY = cardStates[level * 2];
                count = cardStates[level * 2 + 1];
                break;
            }
            // At or below the level's threshold from cardStates, the CPU picks so that the count
            // left after its move is one more than a multiple of 4. For example, 19 leaves take 2
            // to reach 17, 16 leaves take 3 to reach 13, and 18 leaves take 1 to reach 17. Counts
            // of the form 4k+1 give no such move, so a random 1 to 3 is used.
            if(maxBonus <= count) {
                if(maxBonus == 19 || maxBonus == 15 || maxBonus == 11 || maxBonus == 7 || maxBonus == 3)
                    baseX2 = 2;
                else if(maxBonus == 18 || maxBonus == 14 || maxBonus == 10 || maxBonus == 6 || maxBonus == 2)
                    baseX2 = 1;
                else if(maxBonus == 16 || maxBonus == 12 || maxBonus == 8 || maxBonus == 4)
                    baseX2 = 3;
                else
                if(maxBonus == 17 || maxBonus == 13 || maxBonus == 9 || maxBonus == 5)
                    baseX2 = MathUtil.randomInt(3) + 1;
            } else
            {
                // Above the threshold the CPU takes 1 to 3 sticks at random.
                baseX2 = MathUtil.randomInt(3) + 1;
            }
            cursor = 1;
            break;

        case 1: // '\001'
            // Picks one stick per timer expiry until baseX2 reaches zero. The 100 to 399 delay
            // spaces the picks out so each one can be seen.
            if(baseX2 <= 0) {
                cursor = 2;
                break;
            }
            baseX2--;
            int bit;
            animFrame = (byte)(bit = findFreeBit());
            aiDecr |= 1 << (byte)bit;
            bonusCount3++;
            angleIndex = 100 + MathUtil.randomInt(300);
            break;

        case 2: // '\002'
            // Once the animated sticks pass x 320 they are off screen, and only then is the pick
            // committed.
            if(Layout.stickBaseX + animOffset > 320) {
                commitSticks();
                cursor = 3;
                angleIndex = 100 + MathUtil.randomInt(300);
            } else
            {
                moveSticks();
            }
            break;

        case 3: // '\003'
            aiDecr = 0;
            bonusCount3 = 0;
            cursor = 0;
            // Hands the turn back to the player: offsetX 2 runs the same off-screen check, which
            // then flips attackReady.
            offsetX = 2;
            break;
        }
    }

    private static void resetSticks()
    {
        if(backLayer != null)
            backLayer.release();
        backLayer = null;
        if(backSprite != null)
            backSprite.release();
        backSprite = null;
        if(answerSheet != null)
            answerSheet.release();
        answerSheet = null;
        attackReady = true;
        // 1048575 is 2^20 - 1: all 20 sticks in play, matching maxBonus 20.
        cooldownThrust = 1048575;
        aiDecr = 0;
        animFrame = 0;
        bonusCount3 = 0;
        maxBonus = 20;
        animOffset = 0;
    }

    private static void showStartMessage()
    {
        byte[] panelSizes= new byte[] {
            8, 8
        };
        String[] panelNames = new String[] {
            "/20", "/12"
        };
        int[] panelCounts = new int[] {
            3, 3
        };
        setMessage(GameCanvas.getString(160));
        showPanel(panelSizes, panelNames, panelCounts, 2);
        startTimer(0, false);
    }


    private static void initGame()
    {
        resetState();
        if(backgroundImage != null)
            backgroundImage = null;
        board = new Sprite();
        cpuSprite = new Sprite();
        keyButtonC = new Sprite();
        backLayer = (SpriteSheet)loadResource("/20", 1);
        cardStates = (int[])loadResource("/20", 2);
        board.setSheet(backLayer);
        cpuSprite.setSheet(backLayer);
        animState = 5;
        board.setPosition(animState, Layout.boardY);
        cpuSprite.setPosition(Layout.cpuX, Layout.cpuY);
        cpuSprite.setAnimation(0, 1);
        backSprite = (SpriteSheet)loadResource("/12", 1);
        keyButtonC.setSheet(backSprite);
        keyButtonC.setAnimation(0, -1);
        level = levelIndex;
        answerSheet = (SpriteSheet)loadResource("/12", 2);
        baseX2 = 0;
    }

    private static void resetState()
    {
        state = -1;
        offsetX = -1;
        cursor = -1;
        level = 0;
        // Must stay in step with maxBonus 20 and the 20-bit loop in findFreeBit.
        cooldownThrust = 1048575;
        aiDecr = 0;
        animOffset = 0;
        animStep2 = 0;
        animFrame = 0;
        bonusCount3 = 0;
        maxBonus = 20;
        cameraY = 60000;
        playerIndex = 6000;
        attackReady = true;
    }

    private static void findTopBit()
    {
        // Walks from bit 20 down to bit 1, and each match overwrites animFrame, so it ends on the
        // lowest set bit at or above 1, not the highest. Bit 0 is never tested, and bit 20 is
        // never set by the 20-bit mask. With no match, animFrame keeps its old value.
        for(byte bit = 20; bit > 0; bit--)
            if((cooldownThrust & 1 << bit) == 1 << bit)
                animFrame = bit;

    }

    private static void allocateLaneTables()
    {
        // 48 slots, indexed by lane. The setters below write into these arrays without checking
        // them, so this must be called first.
        frameTable = new int[48][];
        animFrames = new int[48][][];
        frameHeights = new byte[48];
        frameWidths = new byte[48];
        frameXs = new byte[48];
        frameYs = new byte[48];
        spriteTable = new SpriteSheet[48];
    }

    private static void releaseLaneTables()
    {
        frameTable = (int[][])null;
        animFrames = (int[][][])null;
        frameHeights = null;
        frameWidths = null;
        frameXs = null;
        frameYs = null;
        spriteTable = null;
    }

    private static void drawSlots(int laneIndex, int numbers[])
    {
        frameTable[laneIndex] = numbers;
    }

    private static void setLaneGrid(int laneIndex, int grid[][])
    {
        animFrames[laneIndex] = grid;
    }

    private static void drawBar(int laneIndex, int height, int width, int x, int y)
    {
        frameHeights[laneIndex] = (byte)height;
        frameWidths[laneIndex] = (byte)width;
        frameXs[laneIndex] = (byte)x;
        frameYs[laneIndex] = (byte)y;
    }

    private static void loadLaneData()
    {
        setLaneValues(0, 50, 45, 40);
        setLaneValues(1, 60, 50, 35);
        setLaneValues(2, 70, 65, 60);
        setLaneValues(3, 60, 50, 45);
        setLaneValues(4, 100, 70, 45);
        setLaneValues(5, 70, 50, 35);
        setLaneValues(6, 80, 60, 55);
        setLaneValues(7, 80, 60, 40);
        setLaneValues(8, 35, 30, 25);
        setLaneValues(9, 50, 45, 45);
        setLaneValues(16, 100, 60, 25);
        setLaneValues(17, 200, 250, 300);
    }

    private static void setLaneValues(int laneIndex, int normal, int fast, int slow)
    {
        layoutGrid[0][laneIndex] = (short)normal;
        layoutGrid[1][laneIndex] = (short)fast;
        layoutGrid[2][laneIndex] = (short)slow;
    }

    private static void setMode(int newMode)
    {
        typingMode = newMode;
        switch(typingMode)
        {
            case 3: // '\003'
                timerC = 500;
                break;

            case 2: // '\002'
            case 4: // '\004'
                timerC = 1000;
                playTone(0, typingMode == 2 ? 7 : 6, 1);
                break;

            default:
                break;
        }
    }

    private static void updateTyping() {
        switch (typingMode) {
            case 0: // '\0'
                if(introSprite.isAnimationDone()) {
                    setMode(1);
                    showMessage(-2, 5);
                } else {
                    showMessage(-2, -1);
                }
                break;

            case 1: // '\001'
                // revealCount rises once per frame, but shifting it right by one shows one more
                // character every two frames. A word of length 5 is fully shown when revealCount
                // reaches 10.
                if(revealCount >> 1 < currentWord.length()) {
                    revealCount++;
                    shownWord = currentWord.substring(0, revealCount >> 1);
                    showMessage(-2, 5);
                }
                if(shownWord.compareTo(currentWord) != 0) {
                    clearTimeline();
                    boolean skipPressed = false;
                    if(GameScreen.collecting) {
                        GameScreen.collecting = false;
                        for(int index = 0; index < GameState.softKeys.length; index++) {
                            if(isAnyKeyPressed(GameState.softKeys[index]) && index == 1) {
                                skipPressed = true;
                                break;
                            }
                        }
                    }
                    // Skipping shows the whole text at once
                    int keyCode = GameCanvas.getKeyCode();
                    if(!skipPressed && keyCode != 19) {
                        return;
                    } else {
                        shownWord = currentWord;
                        // Sets the counter to match the full text, so the reveal branch above
                        // stops advancing.
                        revealCount = currentWord.length() << 1;
                        return;
                    }
                }
                showMessage(-2, 1);
                enableTimer();
                // Comparison ignores case. A wrong answer loads the expected answer into TextInput
                // and goes to mode 3, which returns to mode 1 after 500 ms.
                if(TextInput.isSubmitted())
                    if(TextInput.getText().toUpperCase().compareTo(wordList[wordIndex + 1].toUpperCase()) == 0)
                    {
                        setMode(2);
                        listSprite.setAnimation(0, 1);
                    } else
                    {
                        TextInput.setAnswer(wordList[wordIndex + 1]);
                        setMode(3);
                    }
                boolean scrollDown = false;
                boolean scrollUp = false;
                if(GameScreen.collecting) {
                    System.out.println("here...");
                    GameScreen.collecting = false;
                    for(int index = 0; index < scrollKeys.length; index++) {
                        if(isAnyKeyPressed(scrollKeys[index])) {
                            if(index == 0)
                                scrollUp = true;
                            else if(index == 1)
                                scrollDown = true;
                        }
                    }
                }
                int keyCode = GameCanvas.getKeyCode();
                // flashTimer is the first visible line. It can go down to 0 and up to bonusTimer -
                // 4, which keeps four lines in view. Key code 2 scrolls down and key code 1
                // scrolls up.
                if((!scrollDown && keyCode != 2) || flashTimer >= bonusTimer - 4) {
                    if((scrollUp || keyCode == 1) && flashTimer > 0) // scroll view up
                        flashTimer--;
                } else {
                    flashTimer++; // scroll view down
                }
                if(clockMillis() < 0L) {
                    setMode(4);
                    TextInput.stop();
                }
                break;

            case 2: // '\002'
            case 4: // '\004'
                timerC -= GameCanvas.tickStep;
                if(timerC < 0 && canAdvance(typingMode == 2)) {
                    closeMinigame(typingMode == 2);
                    return;
                }
                break;

            case 3: // '\003'
                timerC -= GameCanvas.tickStep;
                if(timerC < 0)
                    setMode(1);
                break;

            default:
                return;
        }
    }

    private static int
    countLines(String text, short breaks[])
    {
        int count = 0;
        // breaks holds two shorts per line, and the second is the line's end offset. The last pair
        // is never read. Counting stops at the first end of 0 or an end at or past the text's
        // length, so a line ending exactly at the text's end is not counted.
        for(int lineIndex = 0; lineIndex < breaks.length / 2 - 1; lineIndex++)
        {
            short pos = breaks[lineIndex * 2 + 1];
            if(pos == 0 || pos >= text.length()) {
                return count;
            } else {
                count++;
            }
        }

        return count;
    }

    private static void drawWordPanel()
    {

        // The gradient and static frames are drawn once into an off-screen image and copied each
        // frame afterwards. Setting bufferImage to null forces them to be redrawn.
        if(bufferImage == null) {
            bufferImage = Image.createImage(GameCanvas.screenWidth(), GameCanvas.screenHeight());
            graphics2 = bufferImage.getGraphics();
            fillGradient(graphics2, 0, 22, 240, 205, 3061759, 16118759);
            hintSprite2.drawFrame(graphics2, 0, 114, 140, 0);
            fontSprite.drawFrame(graphics2, 4, 78, 125, 0);
        }
        GameCanvas.graphics.drawImage(bufferImage, 0, 0, 0);
        if(flashTimer > 0)
            fontSprite.drawFrame(GameCanvas.graphics, 3, 120, 125 + layoutInts[1], 0);//up
        if(flashTimer < bonusTimer - 4)// Some lines are hidden
            fontSprite.drawFrame(GameCanvas.graphics, 2, 120, 125 + layoutInts[1] + layoutInts[3], 0);//down
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 240, 22);
        drawTitle(GameCanvas.getString(126));
        listSprite.update(GameCanvas.tickStep);
        listSprite.draw();
        fontSprite.drawFrame(GameCanvas.graphics, 5, 120, 227, 0);
        if(isTimedMode())
            TextInput.draw();
        if(typingMode != 0) {
            int lineStep = textRenderer.getFontHeight() + textRenderer.lineSpacing;
            int y = 70;
            MathUtil.saveClip();
            GameCanvas.setClip(78 + layoutInts[0], 125 + layoutInts[1], layoutInts[2], layoutInts[3]);
            int firstLine = 0;
            // flashTimer is the first visible line
            if(!isTimedMode()) {
                // Until the timed mode starts, the view follows the reveal so that the last four
                // lines stay visible.
                flashTimer = countLines(shownWord, lineBreaks) - 4 + 1;
                if(flashTimer < 0)
                    flashTimer = 0;
            }
            int lineNo = 0;
            int start = 0;
            int end;
            for(int line = 0; line < lineBreaks.length / 2 - 1 && (end = lineBreaks[line * 2 + 1]) != 0; line++) {
                if(end > shownWord.length())
                    end = shownWord.length();
                if(lineNo >= flashTimer) {
                    drawText(4, shownWord.substring(start, end).trim(), 78 + layoutInts[0], y, 20);
                    y += lineStep;
                }
                // Compared against currentWord and not shownWord, so the loop runs on through the
                // remaining break entries until the reveal is complete.
                if(end == currentWord.length())
                    break;
                start = end;
                lineNo++;
            }
            MathUtil.restoreClip();
        }
        if(typingMode == 2 || typingMode == 4) {
            if(typingMode == 4) {
                TextInput.draw();
                return;
            }
        }
        else if(typingMode == 3)
            drawText(0, GameCanvas.getString(33), Layout.centerX, Layout.centerY + 10, 17);
    }

    private static void handleScene(int sceneStage)
    {
        switch(sceneStage) {
            default:
                return;
            case 0: // '\0'
            case 7: // '\007'
                setMode(0);
                final byte pCWSheets[] = {
                    8
                };
                final String pCWNames[] = {
                    "/7"
                };
                final int pCWItems[] = {
                    4
                };
                setMessage(GameCanvas.getString(147));
                showPanel(pCWSheets, pCWNames, pCWItems, 2);
                startTimer(0, false);
                bufferImage = null;
                return;

            case 1: // '\001'
                if(!isReady()) {
                    listSprite = new Sprite();
                    wordList = (String[])loadResource("/7", 1);
                    fontSprite = (SpriteSheet)loadResource("/7", 2);
                    hintSprite2 = (SpriteSheet)loadResource("/7", 3);
                    layoutInts = new int[4];
                    listSprite.setSheet(fontSprite);
                    listSprite.setPosition(74, 213);
                    listSprite.setAnimation(1, 1);
                    fontSprite.getFrameRect(4, 0, layoutInts, 0);
                    // Width and height come back as signed bytes. Masking with 0xff turns them
                    // into 0 to 255, so a 200-pixel panel is not read as -56.
                    layoutInts[2] = (byte)layoutInts[2] & 0xff;
                    layoutInts[3] = (byte)layoutInts[3] & 0xff;
                    TextInput.keySheet = fontSprite;
                }
                break;

            case 3: // '\003'
                updateTyping();
                return;

            case 5: // '\005'
                drawWordPanel();
                return;

            case 2: // '\002'
                TextInput.reset();
                // Entries come in pairs: the text, then its answer
                wordIndex = MathUtil.randomInt(wordList.length / 2) * 2;
                TextInput.setAnswer(wordList[wordIndex + 1]);
                currentWord = wordList[wordIndex];
                // A semicolon in the resource marks a forced line break.
                currentWord = currentWord.replace(';', '\n');
                textRenderer.prepareText(currentWord);

                /* Line breaks for the text as it fits the panel width */
                lineBreaks = textRenderer.wrapText(currentWord, layoutInts[2]);

                // One more than the counted lines, so the scroll limit bonusTimer - 4 matches four
                // lines on screen.
                bonusTimer = countLines(currentWord, lineBreaks) + 1;
                startTimer(150000, false);
                revealCount = 0;
                shownWord = "";
                showMessage(-2, 5);
                playTone(0, 4, 0);
                typingMode = 0;
                timerC = 0;
                break;

            case 6: // '\006'
                setMode(0);
                if(fontSprite != null)
                    fontSprite.release();
                fontSprite = null;
                if(hintSprite2 != null)
                    hintSprite2.release();
                bufferImage = null;
                hintSprite2 = null;
                wordList = null;
                currentWord = null;
                lineBreaks = null;
                layoutInts = null;
                TextInput.keySheet = null;
                System.gc();
                break;
        }
    }

    static int getMode()
    {
        return typingMode;
    }

    private static void updateMenuPhase()
    {
        switch(menuPhase)
        {
            default:
                break;

            case 0: // '\0'
                menuCategory = GameState.categoryByLevel[GameState.level - 1];
                // The label table is read once and kept across visits. The sheet is loaded again
                // after being released when the menu closes.
                if(menuLabels == null) {
                    GameCanvas.openResource(GameScreen.resourcePath);
                    menuLabels = readStringTable(3);
                    GameCanvas.closeResource();
                }
                timerB = 1;
                if(menuSprite2 == null)
                    menuSprite2 = MathUtil.loadSheet("/7", 2, true);
                menuCursor = new Sprite();
                menuCursor.setSheet(menuSprite2);
                ((Sprite)menuCursor).x = Layout.menuCursorX;
                menuCursor.y = Layout.menuCursorY;
                menuCursor.setAnimation(2, 1);
                showMessage(-1, 2);
                menuPhase = 1;
                choiceChanged = false;
                break;

            case 1: // '\001'
                boolean confirmPressed = false;
                int keyCode = GameCanvas.getKeyCode();
                if(GameScreen.collecting) {
                    for(int i = 0; i < GameState.softKeys.length; i++)
                        if(isAnyKeyPressed(GameState.softKeys[i]) && i == 1) {
                            confirmPressed = true;
                            GameScreen.collecting = false;
                            break;
                        }
                }
                // Key code 19 or the second soft key confirms the choice and starts the closing
                // animation.
                if(confirmPressed || keyCode == 19) {
                    menuPhase = 2;
                }
                drawMenuText();
                drawMenuHeader();
                updateMenuItems();
                drawMessages();
                GameScreen.redrawNeeded = true;
                break;

            case 2: // '\002'
                drawMenuText();
                drawMenuHeader();
                if(((Sprite)menuCursor).animation != 4)
                    menuCursor.setAnimation(4, 1);
                menuCursor.update(GameCanvas.tickStep);
                menuCursor.draw();
                // Releases the sheet and resets the counters before leaving, so the next visit
                // starts again from phase 0.
                if(menuCursor.isAnimationDone()) {
                    timerA = 1;
                    timerB = 1;
                    menuPhase = 0;
                    if(menuSprite2 != null)
                        menuSprite2.release();
                    menuSprite2 = null;
                    clearTextCache();
                    GameState.nextScreen();
                }
                break;
        }
    }


    private static void updateMenuItems()
    {
        menuCursor.update(GameCanvas.tickStep);
        menuCursor.draw();
        int dx = -1;
        switch(menuCategory)
        {
            default:
                timerA = 1;
                break;

            case 0: // '\0'
                timerA = 1;
                break;

            case 1: // '\001'
                timerA = 1;
                break;

            case 2: // '\002'
                timerA = 3;
                break;

            case 3: // '\003'
                timerA = 1;
                break;

            case 4: // '\004'
                timerA = 16;
                break;
        }
        // Index of the category's first label
        switch(menuCategory)
        {
            case 4: // '\004'
                // The missing breaks are intentional, and the increments add up to the starting
                // label index. Category 0 gives 0, 1 gives 1, 2 gives 2, 3 gives 5 and 4 gives 6.
                // Together with timerB from 1 up to timerA, each category has its own run of
                // labels.
                dx++;
            case 3: // '\003'
                dx += 3;
            case 2: // '\002'
                dx++;
            case 1: // '\001'
                dx++;
            case 0: // '\0'
                dx++;
                break;
            default:
                break;
        }
        // Labels and choices are shown only after the opening animation 3 has finished. Animation
        // 2 leads into 3 below.
        if(((Sprite)menuCursor).animation == 3 && menuCursor.isAnimationDone())
        {
            if(menuCategory != 4)
                drawLabel(menuLabels[dx + timerB - 1], textRenderer, 4, 50, 147, 133, 145, 20, true);
            else
                drawLabel(GameCanvas.getString(mapTileToSprite(125 + timerB - 1)), textRenderer, 4, 50, 147, 133, 145, 20, true);

            if(choiceChanged) {
                clearSprites();
                choiceChanged = false;
            }
            int offset = updateInput();
            int listOffset = getFrameCount();
            int scrollPos = getScrollPos();
            // timerB is kept in 1..timerA. Only moving left sets choiceChanged, so the sprites are
            // cleared on the next pass.
            if(offset == 1) {
                if(timerB < timerA)
                    timerB++;
            }
            else if(offset == -1 && timerB > 1) {
                timerB--;
                choiceChanged = true;
            }
            if(scrollPos > 0 || timerB > 1)
                drawLeftIcon(116, 130);
            if(scrollPos < listOffset - 1 || timerB < timerA)
                drawRightIcon(116, 304);
        }
        if(menuCursor.isAnimationDone() && ((Sprite)menuCursor).animation == 2)
            menuCursor.setAnimation(3, 1);
    }

    private static void drawMenuHeader()
    {
        GameCanvas.setDrawColor(0x0);
        GameCanvas.fillArea(0, 0, GameCanvas.screenWidth(), 50);
        loadHudSprites();
        getHudSheet().drawFrame(GameCanvas.graphics, 40, GameCanvas.screenWidth() >> 1, 0, 0);
        getHudSheet().drawFrame(GameCanvas.graphics, 40, GameCanvas.screenWidth() >> 1, 50, 2);
        switch(menuCategory)
        {
        case 4: // '\004'
            drawText(3, GameCanvas.getString(214 + menuCategory), GameCanvas.screenWidth() >> 1, 12, 17);
            drawText(3, GameCanvas.getString(125 + timerB - 1), GameCanvas.screenWidth() >> 1, 28, 17);
            break;

        default:
            drawText(3, GameCanvas.getString(214 + menuCategory), GameCanvas.screenWidth() >> 1, 20, 17);
            break;
        }
    }

    private static String[] readStringTable(int resourceId)
    {
        String strs[] = null;
        GameCanvas.seek(resourceId);
        // Layout: a count, then each string's cumulative end offset, then the bytes. Each string
        // runs from the previous end to its own. Each byte is read as an ISO-8859-1 character.
        // Ends that are not increasing give empty strings.
        int total = GameCanvas.readInt();
        int lengths[] = new int[total];
        strs = new String[total];
        for(int i = 0; i < total; i++)
        {
            int v = GameCanvas.readInt();
            lengths[i] = v;
        }

        int lastLen = 0;
        int strIndex = 0;
        for(int i = 0; i < total; i++)
        {
            String s = "";
            int end = lengths[i];
            for(int j = lastLen; j < end; j++)
            {
                char c = (char)(GameCanvas.readByte() & 0xff);
                s = new StringBuffer().append(s).append(c).toString();
            }

            strs[strIndex++] = s;
            lastLen = end;
        }

        return strs;
    }

    private static void setPhaseValue(int newVal)
    {
        phaseValue = newVal;
    }
}
