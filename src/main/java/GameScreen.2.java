import java.util.Hashtable;
import javax.microedition.lcdui.Image;

// Game screen: sprite and word rendering plus pointer input.
public final class GameScreen extends GameCanvas {
    static String[] clues;
    static Sprite leftSticks, rightSticks, handSprite, carSprite2, keyButtonE, backspaceButton, answerBox;
    static String answer;
    static String guessedWord;
    static int state;
    static int phase;
    static int cursor;
    static int big;
    static int med;
    static int sml;
    static int auxCount;
    static int auxIndex;
    static int auxValue;
    static SpriteSheet backSprite;
    static SpriteSheet answerSheet;

    public static int lastKey = -1;
    public static int lastKey2 = -1;
    public static boolean collecting = false;
    public static boolean pointerHandled = false;
    public static int inputLocked = -1;

    static SpriteSheet defaultSheet;

    public static final int[][] pieceLayouts = {
            {38, 158, 43, 59},
            {98, 158, 43, 59},
            {158, 158, 43, 59}
    };
    public static int[][] hitRects = {
            {59, 0, 23, 14},
            {159, 0, 23, 14}
    };
    public static int[][] trafficBoxes = {
            {59, 0, 23, 14},
            {159, 0, 23, 14}
    };
    public static int[][] laneHitBoxes = {
            {49, 0, 25, 25},
            {108, 0, 25, 25},
            {167, 0, 25, 25}
    };
    public static int[] keyStates = {212, 105, 25, 25};
    public static int[][] buttonRects = {
            {85, 130, 22, 22},
            {110, 130, 22, 22},
            {135, 130, 22, 22}
    };
    public static int[][] touchZones = new int[4][4];
    public static int[][] laneHitboxes = new int[3][4];
    public static final int[][] hintPositions = {
            {91, 162, 20, 20},
            {111, 162, 20, 20},
            {131, 162, 20, 20}
    };
    public static final int[][] assetsLoaded = {
            {14, 160, 5, 90},
            {25, 160, 5, 90},
            {36, 160, 5, 90},
            {47, 160, 5, 90},
            {58, 160, 5, 90},
            {69, 160, 5, 90},
            {80, 160, 5, 90},
            {91, 160, 5, 90},
            {102, 160, 5, 90},
            {113, 160, 5, 90},
            {124, 160, 5, 90},
            {135, 160, 5, 90},
            {146, 160, 5, 90},
            {157, 160, 5, 90},
            {168, 160, 5, 90},
            {179, 160, 5, 90},
            {190, 160, 5, 90},
            {201, 160, 5, 90},
            {212, 160, 5, 90},
            {223, 160, 5, 90}
    };
    public static final int[][] gridHitboxes = {
            {13, 13, 35, 54},

            {58, 13, 35, 54},
            {103, 13, 35, 54},
            {148, 13, 35, 54},
            {193, 13, 35, 54},

            {13, 71, 35, 54},
            {58, 71, 35, 54},
            {103, 71, 35, 54},
            {148, 71, 35, 54},
            {193, 71, 35, 54},

            {13, 131, 35, 54},
            {58, 131, 35, 54},
            {103, 131, 35, 54},
            {148, 131, 35, 54},
            {193, 131, 35, 54},

            {13, 190, 35, 54},
            {58, 190, 35, 54},
            {103, 190, 35, 54},
            {148, 190, 35, 54},
            {193, 190, 35, 54}
    };
    public static final int[][] directionTable = {
            {11, 227, 14, 14},
            {28, 227, 14, 14},
            {45, 227, 14, 14},
            {62, 227, 14, 14},
            {79, 227, 14, 14},
            {96, 227, 14, 14},
            {113, 227, 14, 14},
            {130, 227, 14, 14},
            {147, 227, 14, 14},
            {164, 227, 14, 14},
            {181, 227, 14, 14},
            {198, 227, 14, 14},
            {215, 227, 14, 14},

            {11, 282, 14, 14},
            {28, 282, 14, 14},
            {45, 282, 14, 14},
            {62, 282, 14, 14},
            {79, 282, 14, 14},
            {96, 282, 14, 14},
            {113, 282, 14, 14},
            {130, 282, 14, 14},
            {147, 282, 14, 14},
            {164, 282, 14, 14},
            {181, 282, 14, 14},
            {198, 282, 14, 14},
            {215, 282, 14, 14}
    };
    public static final int[][] cellLayouts = {{14, 21, 20, 20}, {39, 21, 20, 20}, {65, 21, 20, 20}, {91, 21, 20, 20}, {117, 21, 20, 20}, {143, 21, 20, 20}, {14, 46, 20, 20}, {39, 46, 20, 20}, {65, 46, 20, 20},
            {91, 46, 20, 20}, {117, 46, 20, 20}, {143, 46, 20, 20}, {14, 71, 20, 20}, {39, 71, 20, 20}, {65, 71, 20, 20},
            {91, 71, 20, 20}, {117, 71, 20, 20}, {143, 71, 20, 20}, {14, 98, 20, 20}, {39, 98, 20, 20}, {65, 98, 20, 20},
            {91, 98, 20, 20}, {117, 98, 20, 20}, {143, 98, 20, 20}, {14, 124, 20, 20}, {39, 124, 20, 20}, {65, 124, 20, 20},
            {91, 124, 20, 20}, {117, 124, 20, 20}, {143, 124, 20, 20}, {14, 150, 20, 20}, {39, 150, 20, 20}, {65, 150, 20, 20},
            {91, 150, 20, 20}, {117, 150, 20, 20}, {143, 150, 20, 20}, {14, 176, 20, 20}, {39, 176, 20, 20}, {65, 176, 20, 20},
            {91, 176, 20, 20}, {117, 176, 20, 20}, {143, 176, 20, 20}, {14, 202, 20, 20}, {39, 202, 20, 20}, {65, 202, 20, 20},
            {91, 202, 20, 20}, {117, 202, 20, 20}, {143, 202, 20, 20}};
    public static final int[][] bonusTable = {{188, 234, 24, 24}, {188, 260, 24, 24}, {161, 260, 24, 24}, {215, 260, 24, 24},};
    public static final int[] animTable = {40, 230, 95, 20};
    public static final int[] finalCue = {63, 304, 115, 16};
    public static final int[][] menuFrames = {{115, 44, 14, 9}, {115, 149, 14, 9}};
    public static final int[][] boardLayout = {
            {211, 103, 20, 20}
    };

    public static int[][] mapData = new int[2][4];

    private static final int[] ringTable = {0, 6, 7, 1, 3, 4, 5, 8, 9};
    private static final int[][] gridTable = {{0, 0}, {1, 1}, {2, 2}, {3, 0}, {4, 4}, {5, 5}, {6, -1}, {7, 7}, {8, 8}};
    private static final int blockWidth = GameCanvas.fixedDiv(GameCanvas.toFixed(980), GameCanvas.toFixed(100));
    private static final int blockHeight = GameCanvas.fixedDiv(GameCanvas.toFixed(1), GameCanvas.toFixed(65));
    private static final int blockSpacing = -GameCanvas.fixedDiv(GameCanvas.toFixed(5000), GameCanvas.toFixed(100));
    private static final int damping = GameCanvas.fixedDiv(GameCanvas.toFixed(98), GameCanvas.toFixed(100));
    private static final int deadZone = GameCanvas.toFixed(6);
    private static final int[] targetIds = {1, 3, 5, 7, 9, 11};
    private static final int[] shotIds = {2, 4, 6, 8, 10, 12};
    private static final int panelHeight2 = 7;
    private static int lapCounter = -1;
    private static final int[] signLayout = {0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 9, 10, 13, 21, 22, 25, 22, 23, 24, 16, 17, 20, 17, 18, 19};
    private static final int[][] gridTable2 = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {6, 6}, {7, 7}, {8, 8}, {9, 10}, {10, 10}, {11, 11}, {12, 11}, {13, 13}, {14, 14}, {15, 17}, {16, 18}, {17, 17}, {18, 18}, {19, 14}, {20, 20}, {21, 23}, {22, 24}, {23, 23}, {24, 24}, {25, 20}};
    static final byte[][] tileFrameSets = {{0, 4, 5}, {0, 4, 5}, {2, 6, 7}, {3, 8, 9}};
    static final byte[][] bonusFrameSets = {{16, 18, 19}, {17, 20, 21}};

    static int hitZoneIndex = -1;
    static boolean inputUp = false;
    static boolean inputDown = false;
    static boolean inputFire = false;
    static boolean inputMenu = false;
    private static int pauseTicks = 100;
    private static int finishFlag = -1;
    private static boolean resourcesLoaded = false;
    static Image frameImage = null;

    private static final String[] labels = new String[7];

    private static int flagMarker = -1;
    private static boolean flagE = false;
    private static boolean flagH = true;
    private static int animFrame = 0;
    static final int panelWidth = 148;
    static final int panelCenterX = 9 + (panelWidth >> 1);
    static final int panelTop = 57;
    static final int panelBottom = 160;
    static final int[][] arrowRects = {{49, 7, 20, 20}, {133, 8, 20, 20}};
    private static final int scaleMax = 256;
    private static final int scaleLow = 48;
    private static final int scaleHigh = 192;
    static boolean leftHeld = false, upHeld = false, rightHeld = false, downHeld = false;
    private static int timerA = 1, timerB = 1;
    static Image overlayImage = null;

    static final short[] speedTable = {100, 125, 150, 175, 200, 250};
    private static int modeIdle = 0;
    private static int modeWobble = 1;
    private static int modeFresh = 2;
    private static int stickMode = 0;
    private static int blinkDelay = 50;
    private static boolean confirmed = false;
    private static boolean wrapAround = false;
    private static int cycle = 0;
    private static final int[][] keyGrid = {{2, 5, 8}, {1, 4, 7}, {3, 6, 9}};
    private static boolean tutorialPending = true;
    private static Hashtable cache = new Hashtable();

    static final int[] choiceOrder = {0, 2, 7, 5};
    static int selectedItem = 0;
    private static final int[] bonusFrames = {81, 82, 83, 84, 85, 86};
    static int pendingMsg = -2;
    static byte[] savedChoices = new byte[5];
    static byte upperRecord;
    static byte[] savedFlags = new byte[12];
    static int[] scoreParts = new int[3];
    static short[][] recordTable = new short[3][18];
    static byte[] flagBytes = new byte[5];
    static byte[] savedOrders = new byte[12];
    private static byte pendingDirection = 0;
    private static int timeoutA = 0, timeoutB = 0;
    private static int flagA = 0, flagB = 0;
    private static int bannerX = 0;
    static Image bannerImage = null;
    private static int[] rewardCounts = {5, 4, 3};
    private static int[] rewardPoints = {50, 25, 5};
    private static boolean hintShown = false;
    static boolean hasBonus = false;
    private static boolean paused = false;
    static boolean levelDone = false;
    static boolean gameOver = false;
    private static byte lastDirection = -1;
    private static byte directionCount = 0;
    private static int animFrame2 = 0;
    private static int levelNumber = 0;
    private static boolean autoSolve = false;
    static int selectedItem2 = -1;
    public static boolean showPrompt = false;
    private static boolean dialogOpen = false;
    private static boolean dialogClosing = false;
    private static int animStartDelay = 4;

    public final void pointerPressed(int x, int y) {
        // While inputLocked is positive, presses are ignored and collecting stays false. This also
        // stops drags from feeding coordinates.
        if (inputLocked > 0) return;
        collecting = true;
        // lastKey and lastKey2 hold the most recent pointer x and y. The hit tests below read
        // these values rather than any real key codes.
        lastKey = x;
        lastKey2 = y;
        System.out.println("..... x is " + x + " & y is " + y + " true ");
    }

    public final void pointerReleased(int x, int y) {
        // The release is handed over before collecting is cleared, so the release handler still
        // sees the state as it was during the press.
        TouchInput.handleRelease(x, y);
        if (pointerHandled) {
            pointerHandled = false;
        }
        collecting = false;
    }

    public final void pointerDragged(int x, int y) {
        if (collecting) {
            // While a press is active, each drag re-records the position through pointerPressed,
            // so the hit tests follow the finger.
            pointerPressed(x, y);
        }
    }

    private static boolean isPointerWithin(int x1, int y1, int x2, int y2) {

        // The bounds are strict, so a point lying exactly on any edge of the rectangle counts as
        // outside.
        if (lastKey > x1 && lastKey < x2 && lastKey2 > y1 && lastKey2 < y2) {
            return true;
        }

        return false;
    }

    /**
     * The rectangle arrays elsewhere are laid out as {x, y, width, height}. This converts that
     * form to the corner form that isPointerWithin expects.
     */
    private static boolean isPointerInRect(int x, int y, int w, int h) {
        return isPointerWithin(x, y, x + w, y + h);
    }

    public static boolean isAnyKeyPressed(int[] targetArea) {
        return isPointerInRect(targetArea[0], targetArea[1], targetArea[2], targetArea[3]);
    }

    private static void drawHeader() {
        backSprite.paintFrame(GameCanvas.graphics, 58, 10, 19, 0);
    }

    private static void drawSticks() {

        // Phases 0 to 7 are the grid rows. Each cell is 26 pixels apart, starting at (10, 19), so
        // state 2 in phase 3 lands at (62, 97).
        if (phase < 8) {
            int curTransX = (10 + (26 * state));
            int curTransY = (19 + (26 * phase));

            backSprite.paintFrame(GameCanvas.graphics, 15, curTransX, curTransY, 0);

            // All four overlay sprites share the current cell position before any of them is
            // drawn.
            leftSticks.x = rightSticks.x = handSprite.x = carSprite2.x = curTransX;
            leftSticks.y = rightSticks.y = handSprite.y = carSprite2.y = curTransY;

            // The left sticks are hidden in column 0 and the right sticks in column 5, the last
            // column.
            if (state > 0) {
                leftSticks.draw();
            }

            if (state < 5) {
                rightSticks.draw();
            }

            if (phase > 0) {
                handSprite.draw();
            }

            carSprite2.draw();
        } else {
            keyButtonE.x = 37;
            keyButtonE.y = 227;

            keyButtonE.draw();
        }
    }

    private static void drawWord() {

        int curTransX = 120 - ((26 * answer.length()) >> 1);
        int cur = 0;

        backSprite.paintFrame(GameCanvas.graphics, 19, 120, 270, 0);

        for (int i = 0; i < guessedWord.length(); i++) {

            char ch = guessedWord.charAt(i);
            int index = 22;

            // Solved cells are drawn from the frame block starting at 67, the others from the
            // block starting at 22. Either way the offset is ch - 'A', so only uppercase letters A
            // to Z map onto the intended frames.
            if (isCellSolved(i)) {
                index = 67;
            }

            // A space marks an unfilled position. It draws the backspace sprite at this slot
            // instead of a letter frame.
            if (ch != ' ') {
                backSprite.paintFrame(GameCanvas.graphics, index + (ch - 'A'), curTransX, 254, 0);
            } else {
                backspaceButton.x = curTransX;
                backspaceButton.draw();
            }


            if (i == cursor) {
                cur = curTransX;
            }

            curTransX += 26;
        }

        drawExtraLetters();

        // If the cursor sits just past the last typed letter, the highlight box moves to the next
        // empty slot. Once the row would run past the answer's width, it stays on the last slot
        // instead.
        if (cursor == guessedWord.length()) {
            // Here the right edge is 120 + ((26 * len - 1) >> 1), which is 184 for a 5-letter
            // answer. The subtraction happens before the shift, unlike the left-edge formula, so
            // the result is one pixel less than the mirrored left edge when 26 * len is odd times
            // two.
            if (curTransX < 120 + ((26 * answer.length() - 1) >> 1)) {
                cur = curTransX;
            } else {
                cur = curTransX - 26;
            }
        }

        GameCanvas.graphics.setColor(14202944);
        GameCanvas.graphics.drawRect(cur, 254, 26, 26);
    }

    private static void drawExtraLetters() {

        // Empty slots are filled from the right end back toward the typed letters. The first one
        // is placed one slot-width inside the right edge computed the same way as in drawWord.
        int curTransX = 120 + ((26 * answer.length() - 1) >> 1) - 26;

        // This draws one placeholder for each answer position not yet covered by guessedWord. It
        // draws nothing when guessedWord is already as long as the answer, or longer.
        for (int i = answer.length(); i > guessedWord.length(); i--) {
            backspaceButton.x = curTransX;
            backspaceButton.draw();

            curTransX -= 26;
        }
    }

    private static void drawClueBox() {
        int[] answerBounds = new int[4];
        int anchorLayer = answerBox.layer;
        int tackFrameIdx = answerSheet.slotOf(answerBox.frame, anchorLayer);
        answerBox.x = 100;
        answerBox.y = 120;
        answerBox.draw();

        // Answer box frame bounds in screen coordinates
        answerSheet.getBounds(tackFrameIdx, 0, answerBounds, 0);
        answerBounds[0] += answerBox.x;
        answerBounds[1] += answerBox.y;
        // Width and height are masked to the low 8 bits, so bounds wider or taller than 255 would
        // wrap around rather than clip correctly.
        answerBounds[2] &= 255;
        answerBounds[3] &= 255;

        // The clip is saved here and restored at the end, so clue text cannot draw outside the box
        // while other drawing keeps its previous clip.
        ClipState.saveState();
        GameCanvas.setClip(answerBounds[0], answerBounds[1], answerBounds[2], answerBounds[3]);

        // Measure the clue lines only once
        if (big == 0) {
            defaultSheet.addLine(GameCanvas.textOf(182) + "  ");
            // The width of the line just added is read back from the shared
            // SpriteSheet.glyphWidth, so this must come directly after addLine.
            big = Math.max(big, SpriteSheet.glyphWidth);
            // The loop is bounded by both the array length and upperRecord, so an upperRecord
            // larger than 5 never reads past savedChoices.
            for (int ik2 = 0; ik2 < savedChoices.length && ik2 < upperRecord; ik2++) {
                byte item = savedChoices[ik2];
                defaultSheet.addLine("| " + clues[item]);
                big = Math.max(big, SpriteSheet.glyphWidth);
            }
        }

        int lineH = defaultSheet.measureHeight() + defaultSheet.lineSpacing;
        // The header plus its blank line take two line heights, followed by one line per clue.
        // totalLines still counts upperRecord even when it exceeds the 5 stored choices.
        int totalLines = 2 + upperRecord;
        int totalH = totalLines * lineH;
        // The text block is centred inside the box bounds. With a box 200 wide and big = 120, it
        // starts 40 pixels in from the left.
        int blockX = answerBounds[0] + (answerBounds[2] - big) / 2;
        int blockY = answerBounds[1] + (answerBounds[3] - totalH) / 2;

        int ly = blockY;
        // The header is drawn with " : " appended, but it was measured with two spaces. Both
        // suffixes are three characters long.
        drawText(0, GameCanvas.textOf(182) + " : ", blockX, ly, 20);
        ly += lineH * 2; // empty line after header
        for (int ik2 = 0; ik2 < savedChoices.length && ik2 < upperRecord; ik2++) {
            byte item = savedChoices[ik2];
            drawText(0, "| " + clues[item], blockX, ly, 20);
            ly += lineH;
        }

        ClipState.restoreState();
    }
}
