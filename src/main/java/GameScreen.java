import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all game state lives in static fields, so there is one shared copy no matter how many
 * GameScreen objects exist. Only languagePackIds, deadlineMillis and extraState belong to each instance.
 */
public final class GameScreen extends GameCanvas
{
    static String[] textTable;
    static String[] captionTable;

    static Sprite titleSprite;
    static Sprite arrowSprite;
    static Sprite resultOverlaySprite;
    static Sprite iconSprite;
    static Sprite panelSprite;
    static Sprite fontSprite2;
    static Sprite digitSprite;
    static Sprite bgSprite3;

    static int[][] frameRects;
    static int[][] clipRects;

    static byte[] mapBytes;
    static byte[] tileBytes;
    static byte[] levelBytes;
    static byte[] stateBytes;
    static byte[] optionBytes;

    static boolean attackReady;
    static boolean coopMode;
    static boolean movingBack;
    static boolean gameWon;
    static boolean blinkPhase;

    static short[] cachedShorts;
    static short[] cellY;
    static short[] cellTimer;
    static short[] cellAge;
    static short[] floatText;

    static int[] cardStates;
    static int[] boardSizes;
    static int[] cellSlots;
    static int[] pileRect;
    static int[] depositRect;
    static int[] cellHolders;
    static int[] packedCoords;
    static int[] packedOffsets;

    static String answer;
    static String guessedWord;

    static char hintLetter;

    static Sprite[] sprites;

    static int state;
    static int offsetX;
    static int cursor;
    static int level;
    static int speed;
    static int cooldownFire;
    static int cooldownThrust;
    static int aiDecr;
    static int animOffset;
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
    static int bridgeSection;
    static int drawWordLetters;
    static int collected;
    static int bonusScore;
    static int hitCooldown;
    static int depositCount;
    static int laneKeyRow;
    static int layerColumns;
    static int laneLockSteps;
    static int comboCount;
    static int eventCountdown;
    static int climbScrollY;
    static int flashLane;
    static int periodStage;
    static int climbStartY;
    static int bonusCount;
    static int hintCount;
    static int fairWindow;

    static SpriteSheet menuSheet;
    static SpriteSheet titleSheet;
    static SpriteSheet fontSheet;
    static SpriteSheet iconSheet;
    static SpriteSheet panelSheet;
    static SpriteSheet effectSheet;

    static byte screenMode;
    static byte prevScreenMode;
    static byte subMode;

    static byte[][] levelRows2;
    static byte[][] tileRows;

    /**
     * Both key fields start at -1, not 0, so the start state can be told apart from a stored value
     * of 0.
     */
    public static int pointerX = -1;
    public static int pointerY = -1;

    public static boolean pointerHandled = false;

    /**
     * Starts at -1, like the key fields, so it is distinct from any zero or positive value stored
     * here later.
     */
    public static int inputLocked = -1;

    static int languageIndex = 0;

    static String appVersion;

    static boolean bonusReady;

    byte[] languagePackIds;
    long deadlineMillis;

    static SpriteSheet loadingSheet;
    static Sprite loadingSprite;
    static int[] keyMap = null;
    static boolean redrawNeeded = false;

    static Image backgroundImage;
    private static Image splashImage;


    /**
     * Two entries. Code that indexes this table must stay in the range 0..1.
     */
    private static final int[] hintLetterCounts = {
            2, 1
    };

    private static final int[] zeroOffsets = {
            0, 0, 0, 0
    };

    private static final int[] eightTable = {
            8, 8, 8, 8
    };

    private static final int[] sixTable = {
            6, 6, 6, 6
    };

    private static final int[] unitSteps = {
            1, 1, 1, 1
    };

    private static final int[] twoTableB = {
            2, 2, 2, 2
    };

    private static final int[] nineTable = {
            9, 9, 9, 9
    };

    private static final int[] tenTable2 = {
            10, 10, 10, 10
    };

    private static final int[] twelveTable = {
            12, 12, 12, 12
    };

    private static final int[] thirteenTableB = {
            13, 13, 13, 13
    };

    private static final int[] fifteenTable = {
            15, 15, 15, 15
    };

    /**
     * Ten rows of four entries each. A row is picked by its position, so reordering the rows
     * changes which values every index selects. Each row holds the same number four times.
     */
    private static final int[][] sizeTables = {
            zeroOffsets, eightTable, sixTable, unitSteps, twoTableB, nineTable, tenTable2, twelveTable, thirteenTableB, fifteenTable
    };

    private static int menuState = 0;

    private static int menuSlide = 1;

    private static int animStep = 0;

    private static String[] menuItems;

    private static final int[] orderIndices = {
            0, 1, 2, 3, 4, 5
    };

    private static final int[] laneFrames2 = {
            0, 7, 1, 0
    };

    /**
     * Six rows, one for each index 0..5. Each row is a pair, and the second value equals the first
     * except in rows 1 and 2, which map to 3 and 4.
     */
    private static final int[][] laneSpriteMap2 = {
            {
                    0, 0
            }, {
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

    private static final int[][] diagonalPairs2 = {
            {
                    0, 0
            }, {
            1, 1
    }, {
            2, 2
    }
    };

    /**
     * A 3x3 layout holding the numbers 1..9 exactly once. The top row is 4..6, the middle row is
     * 1..3 and the bottom row is 7..9, so grid position and number do not follow reading order.
     */
    private static final int[][] gridLayout2 = {
            {
                    4, 5, 6
            }, {
            1, 2, 3
    }, {
            7, 8, 9
    }
    };

    /**
     * Five speeds from 40 to 120 in steps of 20. Indexes must stay in 0..4.
     */
    private static final int[] speedTable2 = {
            40, 60, 80, 100, 120
    };

    private static int textPage;
    private static int textPalette;
    private static String textKey;
    private static String textBuffer;
    private static short[] textLineEnds;

    private static int textAreaX;
    private static int textY;
    private static int textAreaWidth;

    private static int textAreaHeight;
    private static int textFlags;

    private static SpriteSheet turnBoardOverlay;

    private static int[] turnBoardSlots;

    /**
     * Computed once, when the class is initialised, from the aim bar of minigame 15. For example,
     * barLeft 60 and barRight 180 give a span of 120.
     */
    private static final int trackSpan = Layout.barRight - Layout.barLeft;

    private static SpriteSheet idleSprite = null;
    private static SpriteSheet frontSprite = null;
    private static SpriteSheet backSprite = null;
    private static SpriteSheet topSprite = null;
    private static SpriteSheet sideSprite = null;

    private static Sprite markerSprite;
    private static Sprite[] targetSprites;
    private static Sprite sliderOne;
    private static Sprite sliderTwo;
    private static Sprite sliderThree;
    private static Sprite hintSprite;
    private static int stateCode = -1;
    private static int subState = -1;
    private static int pendingState = 0;
    private static int pendulumX;
    private static int accuracyBucket = 0;
    private static int timeLeft3;

    private static int chargeLevel = 0;
    private static byte roundCount = 0;
    /**
     * The three caches are all sized 64. Any index used with them, including cacheCursor, must
     * stay in 0..63 or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static Object[] cache = new Object[64];
    private static String[] stringCache = new String[64];

    private static int[] intCache = new int[64];

    /**
     * Must stay in 0..63 whenever it is used to index the 64-entry caches above.
     */
    private static int cacheCursor;
    private static byte loadIndex;
    private static byte phase2;
    private static byte loadCount;

    /**
     * Five levels. The steps between them are 64 up to 256, then 128 for the last one.
     */
    private static final int[] speedLevels = {
            64, 128, 192, 256, 384
    };

    /**
     * Seven entries with values from 0 to 4. Values repeat, so several positions share a lane.
     */
    private static final int[] runnerAnimRows = {
            0, 0, 1, 1, 4, 3, 2
    };

    /**
     * Seven pairs, each holding its own index twice. The row count matches the seven entries of
     * runnerAnimRows.
     */
    private static final int[][] speedPairs = {
            {
                    0, 0
            }, {
            1, 1
    }, {
            2, 2
    }, {
            3, 3
    }, {
            4, 4
    }, {
            5, 5
    }, {
            6, 6
    }
    };

    private static SpriteSheet trackSheet;
    private static SpriteSheet carSheet;
    private static SpriteSheet roadSheet;
    private static SpriteSheet signSheet;

    private static int trackX;
    private static int trackY;
    private static int trackWidth;
    private static int trackHeight;
    private static int roadOffset;
    private static int roadSpeed;
    private static int roadFrame;
    private static int roadLength;

    private static byte[][] trackRows;
    private static byte[][] roadRows;

    // Masks and shifts of the three 4-bit channels in a 12-bit value.
    private static final int[] nibbleMasks = {
            3840, 240, 15
    };

    /**
     * Used together with nibbleMasks: channel i is (v & nibbleMasks[i]) >> nibbleShifts[i]. For
     * example, v = 933 gives (933 & 3840) >> 8 = 3, (933 & 240) >> 4 = 10, and 933 & 15 = 5.
     */
    private static final int[] nibbleShifts = {
            8, 4, 0
    };

    private static int colorIndex = 0;

    /**
     * The arrays are created when the class loads, with lengths 3, 3 and 2. Their slots stay null
     * until they are assigned.
     */
    private static Sprite[] digitSprites = new Sprite[3];
    private static Sprite[] lampSprites = new Sprite[3];
    private static Sprite[] arrowSprites = new Sprite[2];

    private static final int[] zeroFramesA = {
            0, 0, 0, 0
    };

    private static final int[] zeroFramesB = {
            0, 0, 0, 0
    };

    private static final int[] turnFrames = {
            2, 2, 1, 1
    };

    private static final int[] leanFrames = {
            4, 4, 5, 5
    };

    private static final int[] sixFrames = {
            6, 6, 6, 6
    };

    private static final int[] tenFrames = {
            10, 10, 10, 10
    };

    private static final int[] sevenFrames = {
            7, 7, 7, 7
    };

    private static final int[] nineFrames = {
            9, 9, 9, 9
    };

    private static final int[] eightFrames = {
            8, 8, 8, 8
    };

    private static final int[] elevenFrames = {
            11, 11, 11, 11
    };

    /**
     * Ten rows, each repeating one frame number four times, except turnFrames (2, 2, 1, 1) and
     * leanFrames (4, 4, 5, 5). Rows are chosen by position, so their order matters.
     */
    private static final int[][] animFrameTables = {
            zeroFramesA, zeroFramesB, turnFrames, leanFrames, sixFrames, tenFrames, sevenFrames, nineFrames, eightFrames, elevenFrames
    };

    private static final int[] oneFrames = {
            1, 1, 1, 1
    };

    private static final int[] zeroFramesC = {
            0, 0, 0, 0
    };

    private static final int[] threeFrames = {
            3, 3, 3, 3
    };

    private static final int[] fourFrames = {
            4, 4, 4, 4
    };

    /**
     * Four rows. The first row is oneFrames, not a zero row, so row 0 selects frame 1.
     */
    private static final int[][] idleFrameTables = {
            oneFrames, zeroFramesC, threeFrames, fourFrames
    };

    private static final int[] tenFramesB = {
            10, 10, 10, 10
    };

    private static final int[] oneFramesB = {
            1, 1, 1, 1
    };

    private static final int[] threeFramesB = {
            3, 3, 3, 3
    };

    private static final int[] fiveFrames = {
            5, 5, 5, 5
    };

    private static final int[] twoFrames = {
            2, 2, 2, 2
    };

    private static final int[] fourFramesB = {
            4, 4, 4, 4
    };

    private static final int[] sixFramesB = {
            6, 6, 6, 6
    };

    private static final int[] nineFramesB = {
            9, 9, 9, 9
    };

    private static final int[] fourteenFrames = {
            14, 14, 14, 14
    };

    private static final int[] elevenFramesB = {
            11, 11, 11, 11
    };

    private static final int[] sevenFramesB = {
            7, 7, 7, 7
    };

    private static final int[] sixteenFrames = {
            16, 16, 16, 16
    };

    private static final int[] thirteenFrames = {
            13, 13, 13, 13
    };

    /**
     * Thirteen rows chosen by position. Any index into this table must stay in 0..12.
     */
    private static final int[][] actionFrameTables = {
            tenFramesB, oneFramesB, threeFramesB, fiveFrames, twoFrames, fourFramesB, sixFramesB, nineFramesB, fourteenFrames,
            elevenFramesB, sevenFramesB, sixteenFrames, thirteenFrames
    };

    /**
     * Index for a frame table. It must fit the table it is used with: 0..9 for animFrameTables,
     * 0..3 for idleFrameTables, 0..12 for actionFrameTables.
     */
    private static int frameTableIndex;

    static boolean tablesLoaded = false;

    static SpriteSheet wordSheet;
    static SpriteSheet letterSheet;

    static byte[] letterBytes;
    static int[] letterWidths;
    static int[][][] letterFrames;

    private static int letterIndex = 0;

    private static Sprite letterSprite;

    private static SpriteSheet keyboardSheet;
    private static SpriteSheet buttonSheet;

    private static String[] wordList;
    private static int wordCount;
    private static String currentWord;
    private static int wordIndex;
    private static String hintText;
    private static short[] wordOffsets;
    private static int wordX;
    private static int wordY;
    private static String[] hintLines;

    private static SpriteSheet hintSheet;
    private static Sprite hintIcon;

    /**
     * frameStarts and frameEnds both have 16 entries, matching the 16 rows of framePairs. A single
     * index in 0..15 can address all three.
     */
    private static final int[] frameStarts = {
            4, 28, 8, 16, 20, 0, 32, 12, 24, 0, 28, 32, 36, 40, 48, 49
    };

    private static final int[] frameEnds = {
            4, 28, 28, 28, 4, 0, 32, 28, 28, 0, 28, 32, 28, 28, 48, 47
    };

    /**
     * Sixteen rows. Most rows pair an index with itself. Rows 2, 3, 4, 7, 8, 12 and 13 point to a
     * different value in the range 0..5.
     */
    private static final int[][] framePairs = {
            {
                    0, 0
            }, {
            1, 1
    }, {
            2, 3
    }, {
            3, 4
    }, {
            4, 0
    }, {
            5, 5
    }, {
            6, 6
    }, {
            7, 3
    }, {
            8, 4
    }, {
            9, 9
    }, {
            10, 10
    }, {
            11, 11
    }, {
            12, 0
    }, {
            13, 5
    }, {
            14, 14
    }, {
            15, 15
    }
    };

    /**
     * Eight frame numbers, one for each of the eight rows of slotPairs.
     */
    private static final int[] keyFrames = {
            7, 8, 11, 12, 13, 0, 1, 15
    };

    private static final int[][] slotPairs = {
            {
                    0, 0
            }, {
            1, 1
    }, {
            2, 2
    }, {
            3, 3
    }, {
            4, 4
    }, {
            5, 5
    }, {
            6, 6
    }, {
            7, 7
    }
    };

    /**
     * Worked out once at class initialisation through GameCanvas.scale. It keeps that value
     * afterwards, whatever scale returns later.
     */
    private static final int scaledSpacing = GameCanvas.toFixed(20);

    /**
     * This final field and the other static finals declared without a value must each be given
     * exactly one value in a static initializer, or the class will not compile.
     */
    public static int[][] pairTable;
    public static int[][] laneTable;
    public static int[] pressTimes;
    public static int[][] rowPattern;
    public static int[][] hintTable;

    public static int[][] bonusTables;
    static byte mixMode;



    /**
     * boxLeft, boxTop, boxWidth, boxHeight and boxPadding are blank finals. Each is fixed once
     * during class initialisation and cannot be changed afterwards.
     */









    private static SpriteSheet hudLayer;

    static SpriteSheet titleLogoSheet;

    private static SpriteSheet bottomLayer;

    private static byte[][] nameRows;



    static boolean steerLeftHeld;
    static boolean steerRightHeld;



    static SpriteSheet progressLayer;

    static Sprite progressBar;






    private static short[] barWidths;

    private static int fadeTimer;



    private static int channelZeroLoops;
    private static boolean audioEnabled;
    private static boolean vibrationEnabled;


    private static int saveOffset;

    private static byte[] saveBuffer;


    static Graphics keyDuelBackdropGraphics;


    static int currentMode;

    private static int nextMode;

    private static long cycleStart;

    private static int stateTicks;

    private static boolean active;

    private static boolean timedMode;

    private static boolean won;

    private static int startTime;

    static SpriteSheet readyGoSheet;

    static Sprite inputHandler;

    private static boolean altRoundMusic;

    private static boolean hudShown;

    private static boolean pauseAllowed;

    private static Sprite[] teamSprites;

    private static int[] sideSteps;

    private static Sprite shipSprite;

    private static Sprite bottomSprite;

    private static Sprite hostSprite;

    private static int pendingSteps;

    private static long elapsedTicks;

    private static SpriteSheet hudLayer2;

    private static SpriteSheet bannerLayer;

    private static SpriteSheet statusLayer;

    private static SpriteSheet keySprite;





    private static SpriteSheet frameLayer;

    private static SpriteSheet hudFont;

    private static Image endingPicture;

    private static int sceneEndStep;

    private static int enemyCount;

    private static boolean clueBought;

    private static Sprite scoreSprite;

    private static String pendingText;

    private static int columnOffset;

    private static int currentAmount;


    private static String pricePrompt;

    private static String winPrompt;

    private static String losePrompt;










    private static boolean choiceChanged;

    private static int modeTimer;

    static Image riddleBackdrop;

    static Graphics bufferGraphics;

    private static int[] riddleTextRect;

    private static int scrollPos;

    private static int lineCount;

    static int[][] frameTable;


    static byte[] boxLefts;

    static byte[] boxTops;

    static byte[] boxRights;

    static byte[] boxBottoms;

    static SpriteSheet[] typeSheets;

    private static int rightSoftKey;

    private static int centerSoftKey;

    private static int softKeyInset;

    private static SpriteSheet tileSheet;

    private static int revealedCount;

    private static boolean matchPossible;

    private static int idleTimer;

    private static int matchSize;

    private static Sprite[] selectedHand;

    private static int cpuMemoryCount;

    private static int[] handPositions;

    private static int hintShown;

    private static int groupNone;

    private static int groupA;

    private static int groupB;

    private static boolean humanTurnNow;

    private static boolean bannerSide;


    private static int humanTally;

    private static int cpuTally;

    private static int leakChance;

    private static int cpuDelay;

    private static Sprite[] handCards;

    private static int handSize;

    private static boolean debugShown;

    private static boolean indexShown;

    static boolean hoverFound;

    static boolean hoverMiss;

    static boolean leftFlag;

    static boolean rightFlag;


    private static Sprite exitSprite;

    private static Sprite backButton;

    private static SpriteSheet carLayerA;

    private static SpriteSheet loadingBackdrop;

    private static SpriteSheet carLayerC;

    private static SpriteSheet frameSprite;

    private static int baseSpeed;

    private static int raceTick;

    private static long elapsedTime;

    private static int resultCountdown;

    private static int lastLevel;

    private static int difficultyLevel;

    private static int lastSelected;

    private static int[] levelDivisors;

    private static boolean boostOn;

    private static boolean brakeOn;

    private static int packedColumns;

    private static int pendingSwap;

    private static int bottomBound;

    private static int[] slotPackedA;

    private static int[] slotPackedB;

    private static short[] lapTimes;

    private static int penaltyCount;

    private static boolean finished2;

    private static int pauseTimer;

    private static int animTimer;

    private static int screenHeight2;

    static boolean swiped;

    private static int countdown;

    private static int[] levelData;

    private static int inputTimer;

    private static int exitTimer;

    private static int gridX;

    private static int gridY;

    private static int cursorX;

    private static int cursorY;

    private static int hitCount;

    private static int edgeMarginA;

    private static int edgeMarginB;

    private static int blinkTimer;

    private static int lastSwipe;



    private static int gridCols;

    private static int gridRows;

    private static Sprite[][] gridCells;
    private static int fadeA;

    private static int cacheCount;

    private static Sprite selectorSprite;

    private static Hashtable cellIndexMap;

    private static int gridOriginX;

    private static int gridOriginY;

    private static int cellWidth;

    private static int cellHeight;

    static int[] hitMarks;

    static boolean hudVisible;

    private static int currentLane;

    private static boolean laneEnabled;

    private static int laneChoice;

    private static boolean swipeLeft;

    static boolean swipeRightDone;

    static boolean swipeCenterDone;

    static boolean swipeUpDone;

    private static boolean swipeDownFlag;

    private static boolean swipeCenterFlag;

    private static Sprite pilotSprite;

    private static Sprite carSprite;

    private static byte stepSeed;

    private static byte fallSeed;

    private static byte[] stageBytes;

    private static String[] fileNames;

    private static int[] hitBoxTable;

    private static String lastMessage;

    private static int modeAfterLoading;

    static byte[] scoreBytes;

    private static String lastName;

    private static short[] offsetTable;

    private static int messageLineCount;


    static int speedBase;


    static int spawnRow;

    static long randomSeed;

    static boolean hasSave;

    static byte episodeIndex;

    static short[] unitTypes;

    static short[] wordLengths;

    static int[] posX;

    static int[] posY;

    static int[] velX;

    static int[] velY;

    static byte[] altitude;

    static byte[] nameBytes;

    static Sprite[] unitSprites;

    static int[] tailValues;

    static int[] flags;

    static int[][] wordTable;

    static int unitCount;

    static byte turnsPlayed;

    static byte livesLeft;

    static byte lowerRecord;


    static byte upperRecord;

    static byte extraTime;

    static byte gameMode;


    static byte savedPlayedCount;

    static int bestScore;

    static int[] scoreTable;

    static int bestTime;

    static short[][] layoutGrid;

    static byte[] flagBytes;

    static byte shuffleLength;

    static boolean finished;

    static byte levelIndex;

    static byte lastLowerRecord;

    static byte lastUpperRecord;

    static byte turnCounter;

    static byte lastTurnCounter;

    static byte orderSeed;

    static byte lastGameMode;

    static int quickMode;

    static int startAmount;

    static int endAmount;

    static int targetAmount;

    static int stepAmount;

    static boolean pauseMenuOpen;

    static int newEpisodeIndex;

    static boolean newUnlockFlag;

    static byte[] endingBytes;

    static byte moveCount;

    private static byte lastMove;





    private static int frameTickB;

    private static boolean stepPending;

    private static int stepB;

    private static int hitsA;

    static Image offscreenImage;

    static Graphics shotDuelBackdropGraphics;

    private static int frameTickC;

    private static int cachedScore;

    private static int frameTickE;

    private static int[] hitOrder;

    private static int[] hitCounts;


    private static boolean flagF;

    private static boolean flagG;


    static boolean hudDirty;

    private static boolean flagI;

    static boolean flashOn;

    static boolean flashOff;

    private static byte phaseA;

    private static byte phaseB;


    private static int followedPosition;

    private static int viewPosition;

    private static int viewSize;

    private static int turnBoardTime;

    private static int frameTickK;

    private static int turnBoardTitleTime;

    private static int textScrollTime;

    private static SpriteSheet dialog3;

    private static boolean flagJ;

    private static boolean flagK;


    private static int blinkLength;

    private static SpriteSheet menuMap;

    private static Sprite frontSprite2;

    private static boolean facingRight;

    private static short[] frameOrder;

    private static int cooldownTicks;


    static boolean lockedFlag;

    static boolean pendingFlag;

    static Sprite leftButton;

    static Sprite menuItemB;

    static Sprite centerButton;

    static Sprite finishSprite;



    private static boolean tutorialPending;

    private static boolean promoAccepted;

    private static int bootStep;

    // Game screen: sprite and word rendering plus pointer input.
    static String[] clues;
    static Sprite leftSticks, rightSticks, upArrow, carSprite2, submitButton, rightArrow, clueScroll;
    static int phase;
    static int clueTextWidth;
    static int med;
    static int sml;
    static int auxCount;
    static int auxIndex;
    static int auxValue;
    static SpriteSheet answerSheet;


    static SpriteSheet defaultSheet;

    public static final int[][] cupRects = {
            {38, 158, 43, 59},
            {98, 158, 43, 59},
            {158, 158, 43, 59}
    };
    public static int[][] balanceArrowRects = {
            {59, 0, 23, 14},
            {159, 0, 23, 14}
    };
    public static int[][] steerBoxes = {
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
    public static final int[][] stickRects = {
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
    public static final int[][] boardCellRects = {{14, 21, 20, 20}, {39, 21, 20, 20}, {65, 21, 20, 20}, {91, 21, 20, 20}, {117, 21, 20, 20}, {143, 21, 20, 20}, {14, 46, 20, 20}, {39, 46, 20, 20}, {65, 46, 20, 20},
            {91, 46, 20, 20}, {117, 46, 20, 20}, {143, 46, 20, 20}, {14, 71, 20, 20}, {39, 71, 20, 20}, {65, 71, 20, 20},
            {91, 71, 20, 20}, {117, 71, 20, 20}, {143, 71, 20, 20}, {14, 98, 20, 20}, {39, 98, 20, 20}, {65, 98, 20, 20},
            {91, 98, 20, 20}, {117, 98, 20, 20}, {143, 98, 20, 20}, {14, 124, 20, 20}, {39, 124, 20, 20}, {65, 124, 20, 20},
            {91, 124, 20, 20}, {117, 124, 20, 20}, {143, 124, 20, 20}, {14, 150, 20, 20}, {39, 150, 20, 20}, {65, 150, 20, 20},
            {91, 150, 20, 20}, {117, 150, 20, 20}, {143, 150, 20, 20}, {14, 176, 20, 20}, {39, 176, 20, 20}, {65, 176, 20, 20},
            {91, 176, 20, 20}, {117, 176, 20, 20}, {143, 176, 20, 20}, {14, 202, 20, 20}, {39, 202, 20, 20}, {65, 202, 20, 20},
            {91, 202, 20, 20}, {117, 202, 20, 20}, {143, 202, 20, 20}};
    // сенсорные зоны направлений: вверх, вниз, влево, вправо
    public static final int[][] touchPadRects = {{188, 234, 24, 24}, {188, 260, 24, 24}, {161, 260, 24, 24}, {215, 260, 24, 24},};
    public static final int[] submitRect = {40, 230, 95, 20};
    public static final int[] backspaceRect = {63, 304, 115, 16};
    public static final int[][] riddleScrollRects = {{115, 44, 14, 9}, {115, 149, 14, 9}};
    public static final int[][] chargeButtonRect = {
            {211, 103, 20, 20}
    };

    public static int[][] runnerButtonRects = new int[2][4];

    /**
     * A static final declared without a value. Like the other blank finals, it gets its only value
     * during class initialisation.
     */
    private static final int[] ringTable = {0, 6, 7, 1, 3, 4, 5, 8, 9};
    private static final int[][] gridTable = {{0, 0}, {1, 1}, {2, 2}, {3, 0}, {4, 4}, {5, 5}, {6, -1}, {7, 7}, {8, 8}};
    private static final int gravity = GameCanvas.fixedDiv(GameCanvas.toFixed(980), GameCanvas.toFixed(100));
    private static final int inverseMass = GameCanvas.fixedDiv(GameCanvas.toFixed(1), GameCanvas.toFixed(65));
    private static final int springStiffness = -GameCanvas.fixedDiv(GameCanvas.toFixed(5000), GameCanvas.toFixed(100));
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
    static boolean inputStrike = false;
    private static int pauseTicks = 100;
    private static int channelZeroSound = -1;
    private static boolean soundsLoaded = false;
    static Image keyDuelBackdrop = null;

    private static final String[] labels = new String[7];

    private static int flagMarker = -1;
    private static boolean flagE = false;
    private static boolean flagH = true;
    private static int animFrame4 = 0;
    /**
     * The four panel bounds are blank finals. They are set once during class initialisation and
     * read-only after that.
     */
    static final int panelWidth = 148;
    static final int panelCenterX = 9 + (panelWidth >> 1);
    static final int panelTop = 57;
    static final int panelBottom = 160;
    static final int[][] arrowRects = {{49, 7, 20, 20}, {133, 8, 20, 20}};
    private static final int scaleMax = 256;
    private static final int scaleLow = 48;
    private static final int scaleHigh = 192;
    static boolean leftHeld = false, upHeld = false, rightHeld = false, downHeld = false;
    private static int helpTopicCount = 1, helpTopic = 1;
    static Image shotDuelBackdrop = null;

    static final short[] episodeRecords = {100, 125, 150, 175, 200, 250};
    private static int modeIdle = 0;
    private static int modeWobble = 1;
    private static int modeFresh = 2;
    private static int stickMode = 0;
    private static int shakePhase = 50;
    private static boolean confirmed = false;
    private static boolean wrapAround = false;
    private static int viewMoveStep = 0;
    private static final int[][] keyGrid = {{2, 5, 8}, {1, 4, 7}, {3, 6, 9}};
    private static Hashtable cache2 = new Hashtable();

    static final int[] choiceOrder = {0, 2, 7, 5};
    static int selectedItem = 0;
    private static final int[] introStates = {81, 82, 83, 84, 85, 86};
    static int lockedEpisodesAtStart = -2;
    static byte[] savedChoices = new byte[5];
    static byte secondStageWins;
    static byte[] savedPlayed = new byte[12];
    // one mask per levelIndex; a set bit marks a minigame that is still locked
    static int[] lockedMinigames = new int[3];
    static short[][] recordTable = new short[3][18];
    static byte[] teamLooks = new byte[5];
    static byte[] playedMinigames = new byte[12];
    private static byte pendingDirection = 0;
    private static int captionRise = 0, timeoutB = 0;
    private static int flagA = 0, flagB = 0;
    private static int bannerX = 0;
    static Image bannerImage = null;
    private static int[] rewardCounts = {5, 4, 3};
    private static int[] rewardPoints = {50, 25, 5};
    private static boolean hintShown2 = false;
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
        // While inputLocked is positive, presses are ignored and keyPressed stays false. This also
        // stops drags from feeding coordinates.
        if (inputLocked > 0) return;
        keyPressed = true;
        // pointerX and pointerY hold the most recent pointer x and y. The hit tests below read
        // these values rather than any real key codes.
        pointerX = x;
        pointerY = y;
        System.out.println("..... x is " + x + " & y is " + y + " true ");
    }

    public final void pointerReleased(int x, int y) {
        // The release is handed over before keyPressed is cleared, so the release handler still
        // sees the state as it was during the press.
        TouchHandler.handleRelease(x, y);
        if (pointerHandled) {
            pointerHandled = false;
        }
        keyPressed = false;
        pointerX = pointerY = -1;
    }

    public final void pointerDragged(int x, int y) {
        if (keyPressed) {
            // While a press is active, each drag re-records the position through pointerPressed,
            // so the hit tests follow the finger.
            pointerPressed(x, y);
        }
    }

    private static boolean isPointerWithin(int x1, int y1, int x2, int y2) {

        // The bounds are strict, so a point lying exactly on any edge of the rectangle counts as
        // outside.
        if (pointerX > x1 && pointerX < x2 && pointerY > y1 && pointerY < y2) {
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

    public static boolean isPointerOver(int[] targetArea) {
        return isPointerInRect(targetArea[0], targetArea[1], targetArea[2], targetArea[3]);
    }

    private static void drawLetterBoard() {
        backSprite.drawFrame(GameCanvas.graphics, 58, 10, 19, 0);
    }

    private static void drawBoardCursor() {

        // Phases 0 to 7 are the grid rows. Each cell is 26 pixels apart, starting at (10, 19), so
        // column 2 in row 3 lands at (62, 97).
        if (boardRow < 8) {
            int cursorCellX = (10 + (26 * boardColumn));
            int cursorCellY = (19 + (26 * boardRow));

            backSprite.drawFrame(GameCanvas.graphics, 15, cursorCellX, cursorCellY, 0);

            // All four overlay sprites share the current cell position before any of them is
            // drawn.
            board.x = rightArrow.x = upArrow.x = carSprite2.x = cursorCellX;
            board.y = rightArrow.y = upArrow.y = carSprite2.y = cursorCellY;

            // The left sticks are hidden in column 0 and the right sticks in column 5, the last
            // column.
            if (boardColumn > 0) {
                board.draw();
            }

            if (boardColumn < 5) {
                rightArrow.draw();
            }

            if (boardRow > 0) {
                upArrow.draw();
            }

            carSprite2.draw();
        } else {
            submitButton.x = 37;
            submitButton.y = 227;

            submitButton.draw();
        }
    }

    private static void drawWord() {

        int letterX = 120 - ((26 * answer.length()) >> 1);
        int highlightX = 0;

        backSprite.drawFrame(GameCanvas.graphics, 19, 120, 270, 0);

        for (int i = 0; i < guessedWord.length(); i++) {

            char ch = guessedWord.charAt(i);
            int firstLetterFrame = 22;

            // Solved cells are drawn from the frame block starting at 67, the others from the
            // block starting at 22. Either way the offset is ch - 'A', so only uppercase letters A
            // to Z map onto the intended frames.
            if (isCellSolved(i)) {
                firstLetterFrame = 67;
            }

            // A space marks an unfilled position. It draws the backspace sprite at this slot
            // instead of a letter frame.
            if (ch != ' ') {
                backSprite.drawFrame(GameCanvas.graphics, firstLetterFrame + (ch - 'A'), letterX, 254, 0);
            } else {
                cpuSprite.x = letterX;
                cpuSprite.draw();
            }


            if (i == cursor) {
                highlightX = letterX;
            }

            letterX += 26;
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
            if (letterX < 120 + ((26 * answer.length() - 1) >> 1)) {
                highlightX = letterX;
            } else {
                highlightX = letterX - 26;
            }
        }

        GameCanvas.graphics.setColor(14202944);
        GameCanvas.graphics.drawRect(highlightX, 254, 26, 26);
    }

    private static void drawExtraLetters() {

        // Empty slots are filled from the right end back toward the typed letters. The first one
        // is placed one slot-width inside the right edge computed the same way as in drawWord.
        int placeholderX = 120 + ((26 * answer.length() - 1) >> 1) - 26;

        // This draws one placeholder for each answer position not yet covered by guessedWord. It
        // draws nothing when guessedWord is already as long as the answer, or longer.
        for (int i = answer.length(); i > guessedWord.length(); i--) {
            cpuSprite.x = placeholderX;
            cpuSprite.draw();

            placeholderX -= 26;
        }
    }

    private static void drawClueBox() {
        int[] answerBounds = new int[4];
        int boxFrame = answerSheet.getFrameIndex(clueScroll.animation, clueScroll.frame);
        clueScroll.x = 100;
        clueScroll.y = 120;
        clueScroll.draw();

        // Answer box frame bounds in screen coordinates
        answerSheet.getFrameRect(boxFrame, 0, answerBounds, 0);
        answerBounds[0] += clueScroll.x;
        answerBounds[1] += clueScroll.y;
        // Width and height are masked to the low 8 bits, so bounds wider or taller than 255 would
        // wrap around rather than clip correctly.
        answerBounds[2] &= 255;
        answerBounds[3] &= 255;

        // The clip is saved here and restored at the end, so clue text cannot draw outside the box
        // while other drawing keeps its previous clip.
        MathUtil.saveClip();
        GameCanvas.setClip(answerBounds[0], answerBounds[1], answerBounds[2], answerBounds[3]);

        // Measure the clue lines only once
        if (clueTextWidth == 0) {
            defaultSheet.measureText(GameCanvas.getText(182) + "  ");
            // The width of the line just added is read back from the shared
            // SpriteSheet.textWidth, so this must come directly after measureText.
            clueTextWidth = Math.max(clueTextWidth, SpriteSheet.textWidth);
            // The loop is bounded by both the array length and secondStageWins, so a secondStageWins
            // larger than 5 never reads past savedChoices.
            for (int clueSlot = 0; clueSlot < savedChoices.length && clueSlot < secondStageWins; clueSlot++) {
                byte clueId = savedChoices[clueSlot];
                defaultSheet.measureText("| " + clues[clueId]);
                clueTextWidth = Math.max(clueTextWidth, SpriteSheet.textWidth);
            }
        }

        int lineH = defaultSheet.fontHeight + defaultSheet.lineSpacing;
        // The header plus its blank line take two line heights, followed by one line per clue.
        // totalLines still counts secondStageWins even when it exceeds the 5 stored choices.
        int totalLines = 2 + secondStageWins;
        int totalH = totalLines * lineH;
        // The text block is centred inside the box bounds. With a box 200 wide and clueTextWidth = 120, it
        // starts 40 pixels in from the left.
        int blockX = answerBounds[0] + (answerBounds[2] - clueTextWidth) / 2;
        int blockY = answerBounds[1] + (answerBounds[3] - totalH) / 2;

        int lineY = blockY;
        // The header is drawn with " : " appended, but it was measured with two spaces. Both
        // suffixes are three characters long.
        drawText(0, GameCanvas.getText(182) + " : ", blockX, lineY, 20);
        lineY += lineH * 2; // empty line after header
        for (int clueSlot = 0; clueSlot < savedChoices.length && clueSlot < secondStageWins; clueSlot++) {
            byte clueId = savedChoices[clueSlot];
            drawText(0, "| " + clues[clueId], blockX, lineY, 20);
            lineY += lineH;
        }

        MathUtil.restoreClip();
    }

	static String[] codeWords;
	static Sprite board;
	static Sprite cpuSprite;
	static Sprite wordHighlight;
	// One bit per row for each keyboard column that already holds a placed letter
	static byte[] columnMasks;
	static byte[] auxBytes;
	static boolean cluesShown;
	static boolean stateFlag;
	static int[] extraValues;
	static int[] choiceValues;
	static int boardColumn;
	static int boardRow;
	static int stageValue;
	static int animPosition;
	static int filledCount;
	static int hintTimer;
	static int hintIndex;
	static int bubbleTicks;
	static int frameTicks;
	static int scrollX;
	static int scrollY;
	static int menuCount;
	static int targetX;
	static int targetY;
	static int stepCount;
	static int roundCount2;
	static int waitTicks;
	static int flashTimer;
	static int idleTicks;
	static SpriteSheet backLayer;
	static SpriteSheet uiSheet;
	static SpriteSheet spriteD;
	// One bit per answer position that has been solved (bit 7 is position 0)
	static byte animFrame;
	public static int lastStage = -1;
	private static SpriteSheet tileFont = null;
	private static int pendingIndex = -1;
	private static Object[] resourceCache = new Object[64];
	private static byte modeValue;
	private static int loadStep;
	private static final int[] defaultCounts = { 3, 3, 3, 3 };
	private static final int[] maxCounts = { 6, 6, 6, 6 };
	static int playMode;
	private static int sceneState2;
	static boolean hintUsed;
	private static int sceneTimer;
	private static int sceneCounter;
	private static int timerDelay;
	private static int timelineStep;
	static boolean jumpTapped;
	static boolean duckTouched;

	private static void updateCodeWord()
	{
      boolean viewToggled = false;
      recountFilled();
      int pressedKey, k;
      switch (animPosition) {
      case -1: 
        return;
      case 0: 
        pressedKey = getPressedKey();
        
        if (keyPressed == true) {
          for (k = 0; k < MenuNavigator.actionRects.length; k++) {
            if (isPointerOver(MenuNavigator.actionRects[k]) && (k == 1)) {
              viewToggled = true;
              break;
            }
          }
        }
        
        if (cluesShown == false)
        {
          if (keyPressed == true) {
            keyPressed = false;
            for (k = 0; k < boardCellRects.length; k++)
              if (isPointerOver(boardCellRects[k])) {
                // The touch rectangles form a 6-wide grid, so index k maps to column k % 6 and row
                // k / 6. For example, k = 14 gives column 2, row 2.
                boardColumn = k % 6;
                boardRow = k / 6;
                pressedKey = 5;
                System.out.println("i is " + k);
                System.out.println("m_CursorX is " + boardColumn);
                System.out.println("m_CursorY is " + boardRow);
                break;
              }
            if (isPointerOver(submitRect)) {
              // Row 8 is one past the last letter row (0..7). Confirming with row 8 selected
              // submits the guess instead of placing a letter.
              boardRow = 8;
              pressedKey = 5;
            }
            if (isPointerOver(backspaceRect)) {
              pressedKey = 6;
            }
          }
          // The left/right moves are blocked on row 8, so the column never changes while the
          // submit row is selected. The column stays within 0..5 and the row within 0..8.
          if (((pressedKey == 3) || (pressedKey == 10)) && (boardColumn > 0) && (boardRow < 8)) {
              boardColumn--;
            } else if (((pressedKey == 4) || (pressedKey == 12)) && (boardColumn < 5) && (boardRow < 8)) {
              boardColumn++;
            } else if (((pressedKey == 1) || (pressedKey == 8)) && (boardRow > 0)) {
              boardRow--;
            } else if (((pressedKey == 2) || (pressedKey == 14)) && (boardRow < 8)) {
              boardRow++;
            } else if ((pressedKey == 6) && (guessedWord.length() > 0)) {
              guessedWord = guessedWord.substring(0, guessedWord.length() - 1);
              // a hint's spaces are in the word too, so it may outlast the placed letters
              if (filledCount > 0) filledCount--;
              cachedShorts[filledCount] = -1;
              cellY[filledCount] = -1;
              playTone(1, 19, 1);
              if (cursor > guessedWord.length()) {
                cursor = guessedWord.length();
              }
            } else if ((pressedKey == 5) || (pressedKey == 11)) {
              for (k = 0; k < cachedShorts.length; k++) {
                // A keyboard cell can be used only once. Its pixel position maps back to column (x
                // - 10) / 26 and row (y - 19) / 26, so a cell that is already placed is ignored.
                if (((cachedShorts[k] - 10) / 26 == boardColumn) && ((cellY[k] - 19) / 26 == boardRow) && 
                  (cachedShorts[k] != -1))
                  return;
              }
              if (boardRow < 8) {
                // Letters are laid out row-major in the 48-character key string, six per row. For
                // example, row 3, column 2 reads index 20.
                int keyIndex = boardRow * 6 + boardColumn;
                char keyLetter = "CBGFJUQTELMIIAHOYZFVSNDBXYRUELENKABTRSMLNPPCWSRO".charAt(keyIndex);
                // When the cursor is inside the word, the letter overwrites that position. Only at
                // the end is a new letter appended.
                if (cursor < guessedWord.length()) {
                  // The cells are packed, not kept by word position: a letter in an empty position
                  // takes the next free cell, one replacing the letter last placed takes its cell.
                  int slot = guessedWord.charAt(cursor) == ' ' ? filledCount : filledCount - 1;
                  guessedWord = guessedWord.substring(0, cursor) + keyLetter + guessedWord.substring(cursor + 1);
                  cachedShorts[slot] = ((short)(10 + boardColumn * 26));
                  cellY[slot] = ((short)(19 + boardRow * 26));
                  // The drop height equals the cell's y plus 26. It shrinks each tick by a growing
                  // age, so the letter accelerates down onto the keyboard cell.
                  cellTimer[slot] = ((short)(cellY[slot] + 26));
                  cellAge[slot] = 0;
                  cursor = nextUnsolvedPosition();
                  playTone(1, 12, 1);
                } else if (guessedWord.length() < answer.length()) {
                  guessedWord += keyLetter;
                  cachedShorts[filledCount] = ((short)(10 + boardColumn * 26));
                  cellY[filledCount] = ((short)(19 + boardRow * 26));
                  cellTimer[filledCount] = ((short)(cellY[filledCount] + 26));
                  cellAge[filledCount] = 0;
                  cursor = nextUnsolvedPosition();
                  playTone(1, 12, 1);
                }
              } else {
                disableTimer();
                // The guess is compared with the answer only on submit. Any difference, including
                // an unfinished word, counts as a loss (state 2).
                if (guessedWord.compareTo(answer) == 0) {
                  animPosition = 1;
                } else {
                  animPosition = 2;
                }
              }
            }
          board.update(GameCanvas.tickStep);
          rightArrow.update(GameCanvas.tickStep);
          upArrow.update(GameCanvas.tickStep);
          carSprite2.update(GameCanvas.tickStep);
          submitButton.update(GameCanvas.tickStep);
          cpuSprite.update(GameCanvas.tickStep);
          clueScroll.update(GameCanvas.tickStep); 
        }
        clueScroll.update(GameCanvas.tickStep);
        
        leftButton.update(GameCanvas.tickStep);
        menuItemB.update(GameCanvas.tickStep);
        centerButton.update(GameCanvas.tickStep);
        
        // Action 19, or the second arrow rectangle when touched, toggles between the keyboard view
        // and the answer view. While the answer view is shown (cluesShown true), keyboard input
        // and the keyboard sprite animations are skipped.
        if ((pressedKey == 19) || (viewToggled == true)) {
          cluesShown = !cluesShown;
          
          keyPressed = false;
          if (cluesShown)
          {
            clueScroll.setAnimation(2, 1);
          }
          else
          {
            clueScroll.setAnimation(4, 1);
          }
        }

        if (clockMillis() <= 0L) {
          animPosition = 2;
          playTone(0, 6, 1);
        }
        
        // This walks only the leading filled cells; the first -1 ends the scan. It relies on
        // filled cells staying packed at the front of the 12-slot arrays.
        for (k = 0; (k < 12) && (cachedShorts[k] != -1); k++) {
          if (cellTimer[k] != 0)
          {
            cellAge[k] += 1;
            // The subtracted amount grows by 1 each tick, giving 1, 2, 3 and so on. A drop of 45
            // reaches zero after 9 ticks.
            cellTimer[k] = ((short)(cellTimer[k] - cellAge[k]));
            // On landing, the highlight is shown at the letter's cell. Setting coopMode also makes
            // drawCodeWord jitter the view by up to 2 pixels.
            if (cellTimer[k] <= 0) {
              cellTimer[k] = 0;
              wordHighlight.x = cachedShorts[k];
              wordHighlight.y = cellY[k];
              wordHighlight.setAnimation(7, 1);
              coopMode = true;
            }
          }
        }
        
        // Hint stages fire at the elapsed times held in cardStates, 60 s and 90 s. Each one
        // reveals letters and shows the hint bubble for 2400 ms.
        if ((aiDecr < cardStates.length) && (getElapsed() >= cardStates[aiDecr])) {
          aiDecr += 1;
          markCorrectLetters();
          advanceStage();
          hintTimer = 2400;
          // the new hint's text is wrapped anew (the old wrap ran past its end)
          floatText = null;
        }
        
        if (coopMode == true) {
          wordHighlight.update(GameCanvas.tickStep);
          if (wordHighlight.isFinished())
            coopMode = false;
        }
        break;

      case 1: 
      case 2: 
        setHudShown(false);
        setPauseAllowed(false);
        resetScene();
        // States 1 (correct) and 2 (wrong or out of time) pass through once to lock input. They
        // then become 4 and 5, which run the result screen.
        animPosition = (animPosition == 1 ? 4 : 5);
        return;
      case 4:case 5:
        boolean wordSolved = animPosition == 4;
        if ((playCodeWordResult(wordSolved == true)) && (canAdvance(wordSolved == true)))
          closeMinigame(wordSolved);
        if (keyPressed == true)
          keyPressed = false;
        break;
      case 3: 
        Sprite.setCamera(0, 100, 20);
        Sprite.drawLayer(graphics, 0);
        
        // After the intro loop finishes, five enemies are placed at fixed or slightly randomised
        // spots, and play starts in state 0.
        if (runRoundSequence()) {
          k = 0;
          placeEnemy(k++, 195, 220, true);
          placeEnemy(k++, 223 + MathUtil.nextInt(10), 200, true);
          placeEnemy(k++, 209 + MathUtil.nextInt(10), 180, true);
          placeEnemy(k++, 223, 160, true);
          placeEnemy(k++, 209 + MathUtil.nextInt(10), 140, true);
          
          animPosition = 0;
          setHudShown(true);
          setPauseAllowed(true);
          startWordRound();
          if (!isTimedMode())
          {
            enableTimer();
            return;
          }
        }
        break;
      }
	}

	private static void drawHintBubble(int revealedPos) {
      String text;
      if (revealedPos != -1) {
        text = MathUtil.replaceToken(GameCanvas.getText(213), "RRR", GameCanvas.getText(205 + revealedPos));
      } else return;

      bubbleTicks += GameCanvas.tickStep;
      Sprite sprite = getFirstSprite();
      SpriteSheet sheet = sprite.sheet;
      int frame = sheet.getFrameIndex(sprite.animation, sprite.frame);
      // The bubble sits up-left of the first sprite: 100 px left of its horizontal centre, and 80
      // px plus 80% of the frame height above it.
      int x = sprite.x - 100 - sheet.getFrameWidth(frame) / 2;
      int y = sprite.y - 80 - sheet.getFrameHeight(frame) * 80 / 100;
      drawSpeechBubble(x, y, 100, 80);
      text += " " + hintLetter;
      floatText = drawTextBox(text, floatText, bubbleTicks, -1, x, y, 100, 80, 20);
	}

	private static int nextUnsolvedPosition() {
      // With one or no unsolved cells left, the cursor stays where it is. Otherwise it moves to
      // the next unsolved position after the cursor. If none exists, it also stays put.
      if (countUnsolved() > 1) {
        for (int i = cursor; i < answer.length(); i++) {
          if ((!isCellSolved(i)) && (i != cursor))
            return i;
        }
        return cursor;
      }
      return cursor;
	}

	private static void markCorrectLetters() {
      for (int i = 0; i < guessedWord.length(); i++) {
        if (guessedWord.charAt(i) == answer.charAt(i))
          markSolved(i);
      }
	}

	private static void markSolved(int index) {
      // Bit 7 stands for position 0, so only positions 0..7 fit in the byte. The shift precedence
      // is 1 << (7 - index).
      animFrame |= 1 << 7 - index;
	}

	private static boolean isCellSolved(int index) {
      if ((animFrame & 1 << 7 - index) != 0)
        return true;
      return false;
	}

	private static void applyHints() {
      // The number of letters revealed depends on the stage: 2 in the first hint stage and 1 in
      // the second, each revealed one at a time.
      for (int i = 0; i < hintLetterCounts[animOffset]; i++) {
        revealLetters(1);
        markCorrectLetters();
      }
	}

	// Reveals up to count unsolved letters of the answer in the guessed word
	private static void revealLetters(int count) {
      // Nothing is revealed if that would leave no unsolved letters, so the player always has to
      // place at least one.
      if (countUnsolved() > count) {
        int revealed = 0;
        String text = "";
        // With an empty guess, the answer's first count letters are used directly and the cursor
        // moves past them; the hint bubble names the last of them.
        if (guessedWord.length() == 0) {
          guessedWord = answer.substring(0, count);
          cursor = count;
          hintIndex = count - 1;
          hintLetter = answer.charAt(hintIndex);
          return;
        }
        // The guess is rebuilt position by position. Solved positions keep the guessed letter,
        // newly revealed positions take the answer letter, and every other position becomes a
        // space.
        for (int i = 0; i < answer.length(); i++) {
          if (!isCellSolved(i)) {
            if (revealed < count) {
              text = text + answer.charAt(i);
              hintLetter = text.charAt(i);
              hintIndex = i;
              revealed++;
            } else {
              text = text + " ";
            }
          } else if (i < guessedWord.length()) {
            text = text + guessedWord.charAt(i);
          } else {
            text = text + " ";
          }
        }
        guessedWord = text;
      }
	}

	private static int countUnsolved() {
      int unsolvedCount = 0;
      // With no solved bits, every position is unsolved, so the loop is skipped.
      if (animFrame != 0) {
        for (int j = 0; j < answer.length(); j++) {
          if (!isCellSolved(j))
            unsolvedCount++;
        }
        return unsolvedCount;
      }
      return answer.length();
	}
	private static int firstUnsolved() {
      int firstPos = 0;
      // Returns 0 when every position is solved.
      for (int j = 0; j < answer.length(); j++) {
        if (!isCellSolved(j)) {
          firstPos = j;
          break;
        }
      }
      return firstPos;
	}
	private static void advanceStage() {
      // Each entry in cardStates allows one hint stage. animOffset also indexes hintLetterCounts, so
      // the two arrays must be the same length.
      if (animOffset >= cardStates.length)
        return;
      applyHints();
      cursor = firstUnsolved();
      animOffset += 1;
      markCorrectLetters();
      rebuildCells();
	}
	private static void rebuildCells() {
      int placedCount = 0;
      // Cells are rebuilt from scratch so that only solved letters stay placed, packed at the
      // front.
      for (int i = 0; i < cachedShorts.length; i++) {
        cachedShorts[i] = -1;
        cellY[i] = -1;
      }
      for (int i = 0; i < guessedWord.length(); i++) {
        if (isCellSolved(i)) {
          // Each solved letter is placed at the first keyboard cell holding that character, and
          // the cell's bit is recorded in that column's mask so it is drawn as filled.
          int[] keyCell = findLetterCell(guessedWord.charAt(i));
          cachedShorts[placedCount] = ((short)(10 + keyCell[1] * 26));
          cellY[placedCount] = ((short)(19 + keyCell[0] * 26));
          columnMasks[keyCell[1]] |= 1 << keyCell[0];
          if (keyCell[1] < 8) {
            cachedShorts[placedCount] = ((short)(10 + keyCell[1] * 26));
            cellY[placedCount] = ((short)(19 + keyCell[0] * 26));
            cellTimer[placedCount] = ((short)(cellY[placedCount] + 26));
            cellAge[placedCount] = 0;
            placedCount++;
            playTone(1, 12, 1);
          }
        }
      }
      recountFilled();
	}
	private static void recountFilled() {
      filledCount = 0;
      // This counts slots whose x position is set. Because the arrays are packed, the count is
      // also the index of the next free slot.
      for (int i = 0; i < cellTimer.length; i++) {
        if (cachedShorts[i] != -1)
          filledCount += 1;
      }
	}

	// Returns the {row, column} of the letter on the keyboard grid, or null
	private static int[] findLetterCell(char letter) {
      int[] cell = new int[2];
      // The grid is 8 rows by 6 columns, scanned row-major, so duplicate letters resolve to the
      // first match.
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 6; col++) {
          char c;
          if ((c = "CBGFJUQTELMIIAHOYZFVSNDBXYRUELENKABTRSMLNPPCWSRO".charAt(row * 6 + col)) == letter) {
            cell[0] = row;
            cell[1] = col;
            return cell;
          }
        }
      }
      return null;
	}

	private static void drawLetters() {
      for (int i = 0; i < 12; i++) {
        // The first empty slot ends drawing, because filled slots are packed at the front.
        if (cachedShorts[i] == -1)
          return;
        int x = cachedShorts[i];
        // The letter is drawn raised by its remaining drop height, so it falls into place.
        int y = cellY[i] - cellTimer[i];
        backSprite.drawFrame(GameCanvas.graphics, 59, x, y, 0);
      }
	}

	private static void drawFilledLetters() {
      for (int i = 0; i < 12; i++) {
        if (cachedShorts[i] == -1)
          return;
        int x = cachedShorts[i];
        int y = cellY[i] - cellTimer[i];
        int col = (cachedShorts[i] - 10) / 26;
        int row = (cellY[i] - 19) / 26;
        // Only cells recorded in columnMasks, meaning letters placed by hint reveals, get the
        // filled overlay.
        if ((columnMasks[col] & 1 << row) != 0)
          backSprite.drawFrame(GameCanvas.graphics, 66, x, y, 0);
      }
	}

	private static void drawCodeWord() {
      setSoftKeysWithCenter(-2, (cluesShown == true ? -1 : 12), (cluesShown == true ? 10 : 9));
      if (animPosition == -1)
        return;
      
      int jitterX = 0;
      int jitterY = 0;
      // This shakes by -2..2 pixels while a landing highlight plays, except on screen 29.
      if ((coopMode) && (GameCanvas.gameState != 29)) {
        jitterX = MathUtil.nextInt(5) - 2;
        jitterY = MathUtil.nextInt(5) - 2;
      }
      
      graphics.translate(jitterX, jitterY);
      
      try
      {
        if (animPosition == 0) {
          Sprite.setCamera(0, 95, 370);
        }
        Sprite.drawLayer(graphics, 0);
      } catch (Exception e) {
        e.getMessage();
      }
      // The drawing below is offset by the camera's distance from its resting point (95, 370), so
      // the board scrolls with the camera.
      int camX = Sprite.getCameraX(0) - 95;
      int camY = Sprite.getCameraY(0) - 370;
      
      graphics.translate(-camX, -camY);
      drawLetterBoard();
      
      drawLetters();
      drawFilledLetters();
      
      drawWord();
      if (coopMode)
        wordHighlight.draw();
      if ((animPosition != 4) && (animPosition != 5))
        drawBoardCursor();
      drawSprites(false);
      
      // The translations are undone in reverse order so the HUD below is drawn in screen
      // coordinates.
      graphics.translate(camX, camY);
      graphics.translate(-jitterX, -jitterY);
      
      if (animPosition == 0) {
        if (((cluesShown == true) && (clueScroll.animation == 2)) || ((cluesShown == false) && (clueScroll.animation == 4) && (!clueScroll.isFinished())) || ((cluesShown == true) && (clueScroll.animation == 3)))
          drawClueBox();
        // Once the opening sequence 2 finishes, it is switched to looping sequence 3.
        if ((clueScroll.animation == 2) && (clueScroll.isFinished()))
          clueScroll.setAnimation(3, -1);
        if (hintTimer > 0) {
          drawHintBubble(hintIndex);
          hintTimer -= GameCanvas.tickStep;
        }
        drawLivesCount(201, 252);
      }
	}
	private static void startWordRound() {
      answer = codeWords[orderSeed];
      new StringBuffer().append("Answer:").append(orderSeed).append(answer);
      boardColumn = 0;
      boardRow = 0;
      guessedWord = "";
      cursor = 0;
      cluesShown = true;
      stageValue = 0;
      hintTimer = 0;
      aiDecr = 0;
      // Each word gets 120 s. When the clock reaches zero, the game forces state 2.
      startTimer(120000, false);
      
      for (int i = 0; i < cachedShorts.length; i++) {
        cachedShorts[i] = -1;
        cellY[i] = -1;
        cellTimer[i] = -1;
        cellAge[i] = -1;
      }
      floatText = null;
      clueTextWidth = 0;
      filledCount = 0;
      animFrame = 0;
      // The masks are recreated per word, one byte per keyboard column with one bit per row.
      columnMasks = new byte[6];
      boardColumn = 0;
      boardRow = 0;
      stageValue = 0;
      animPosition = 0;
      coopMode = false;
      hintTimer = 0;
      animOffset = 0;
      hintIndex = -1;
      animFrame = 0;
      bubbleTicks = 0;
	}

	private static void handleMode16Event(int eventId)
	{
      switch (eventId) {
      case 1: 
        if (!continueLoading()) {
          loadCodeWord();
        }
        break;
      case 2: 
        animPosition = 3;
        resetScene();
        setHudShown(false);
        setPauseAllowed(false);
        GameCanvas.clearKeys();
        playTone(0, 4, 0);
        break;
      case 3: 
        updateCodeWord();
        break;
      case 4: 
        break;
      case 5: 
        // Only the play and pass-through states are drawn here. Intro and result states are drawn
        // by their own loops.
        switch (animPosition) {
        case 2: 
        case -1: 
        case 0: 
        case 1: 
          drawCodeWord();
        }
        break;

      case 6: 
        releaseCodeWord();
        break;
      case 0: 
      case 7: 
        // State -1 freezes updateCodeWord and drawCodeWord while the options screen is shown.
        animPosition = -1;
        String[] packPaths = { "/4", "/22", "/7" };
        byte[] packTypes = { 8, 0, 0 };
        int[] packSlots = { 7, 9, 2 };
        
        setMessage(GameCanvas.getText(143));
        
        queueResources(packTypes, packPaths, packSlots, 2);
        
        startTimer(0, false);
        if (backgroundImage != null)
          backgroundImage = null;
        cluesShown = false;
        break;
      }
	}

	private static void releaseCodeWord() {
      releaseSceneResources();
      Sprite.releaseLayer(0);
      codeWords = null;
      clues = null;
      // Sprites are dropped before their sheets are released, and a null check guards each sheet
      // so releasing twice does nothing.
      board = (rightArrow = upArrow = carSprite2 = null);
      if (backLayer != null)
        backLayer.release();
      backLayer = null;
      if (backSprite != null)
        backSprite.release();
      backSprite = null;
      if (answerSheet != null)
        answerSheet.release();
      answerSheet = null;
      clueScroll = null;
      cachedShorts = (cellY = null);
      uiSheet = null;
      leftButton = (menuItemB = centerButton = finishSprite = null);
      releaseSceneResources();
      animFrame = 0;
      columnMasks = null;
      cardStates = null;
      answer = (guessedWord = null);
      cursor = 0;
      cluesShown = false;
      floatText = null;
      GameCanvas.releaseResources();
	}

	private static void loadCodeWord() {
      setHudShown(false);
      setPauseAllowed(false);
      resetScene();
      loadSceneSheets();
      // These are the hint stage times in milliseconds of elapsed play.
      cardStates = new int[2];
      cardStates[0] = 60000;
      cardStates[1] = 90000;
      backLayer = (SpriteSheet) loadResource("/22", 9);
      byte[] backdropHeader = (byte[]) loadResource("/4", 4);
      byte[] backdropMap = (byte[]) loadResource("/4", 5);
      byte[] backdropFlags = (byte[]) loadResource("/4", 6);
      Sprite.initView(240, 320, 24, 24);
      Sprite.loadLayer(0, backdropHeader, backdropMap, backdropFlags, backLayer, true, 16, 0, 0);
      codeWords = (String[]) loadResource("/4", 1);
      new StringBuffer().append("Total CodeWords:").append(codeWords.length);
      clues = (String[]) loadResource("/4", 2);
      new StringBuffer().append("Total Clues:").append(clues.length);
      backSprite = (SpriteSheet) loadResource("/4", 3);
      answerSheet = (SpriteSheet) loadResource("/7", 2);
      uiSheet = MathUtil.loadSheet("/5", 8, false);
      board = new Sprite();
      rightArrow = new Sprite();
      upArrow = new Sprite();
      carSprite2 = new Sprite();
      submitButton = new Sprite();
      cpuSprite = new Sprite();
      clueScroll = new Sprite();
      wordHighlight = new Sprite();
      leftButton = new Sprite();
      menuItemB = new Sprite();
      centerButton = new Sprite();
      finishSprite = new Sprite();
      board.setSheet(backSprite);
      rightArrow.setSheet(backSprite);
      upArrow.setSheet(backSprite);
      carSprite2.setSheet(backSprite);
      submitButton.setSheet(backSprite);
      cpuSprite.setSheet(backSprite);
      clueScroll.setSheet(answerSheet);
      wordHighlight.setSheet(backSprite);
      leftButton.setSheet(uiSheet);
      menuItemB.setSheet(uiSheet);
      centerButton.setSheet(getMainLayer());
      finishSprite.setSheet(uiSheet);
      board.setAnimation(4, -1);
      rightArrow.setAnimation(2, -1);
      upArrow.setAnimation(1, -1);
      carSprite2.setAnimation(3, -1);
      submitButton.setAnimation(5, -1);
      cpuSprite.setAnimation(6, -1);
      clueScroll.setAnimation(2, 1);
      wordHighlight.setAnimation(7, 1);
      leftButton.setAnimation(0, 1);
      menuItemB.setAnimation(2, 1);
      centerButton.setAnimation(6, 1);
      finishSprite.setAnimation(16, 1);
      finishSprite.x = 180;
      finishSprite.y = 199;
      cpuSprite.y = 254;
      loadHudSprites();
      if (playMode != 1) {
        shuffleOrder();
        secondStageWins = 5;
      }
      // There are 12 letter slots, which limits how many letters can be placed per word.
      cachedShorts = new short[12];
      cellY = new short[12];
      cellTimer = new short[12];
      cellAge = new short[12];
	}

	private static void drawRunner() {
      Sprite.drawLayer(GameCanvas.graphics, 0);
      Actor.render();
      drawRunProgress();
      int buttonX = Actor.getX(0) + 20 - Sprite.getCameraX(0);
      int jumpButtonY = Actor.getY(0) - 80 - Sprite.getCameraY(0);
      int duckButtonY = Actor.getY(0) + 20 - Sprite.getCameraY(0);
      int[] buttonYs = { jumpButtonY, duckButtonY };
      for (int i = 0; i < runnerButtonRects.length; i++) {
        runnerButtonRects[i][0] = buttonX;
        runnerButtonRects[i][1] = buttonYs[i];
        runnerButtonRects[i][2] = 20;
        runnerButtonRects[i][3] = 25;
      }
      
      if ((!jumpTapped) && (!GameCanvas.isKeyDown(1))) {
        if ((Actor.getAnimation(0) >= 2) && (Actor.getAnimation(0) <= 4))
          backLayer.drawFrame(GameCanvas.graphics, 49, buttonX, jumpButtonY, 0);
        else
          backLayer.drawFrame(GameCanvas.graphics, 47, buttonX, jumpButtonY, 0);
      }
      else {
        backLayer.drawFrame(GameCanvas.graphics, 49, buttonX, jumpButtonY, 0);
      }
      if ((!duckTouched) && (!GameCanvas.isKeyDown(2))) {
        backLayer.drawFrame(GameCanvas.graphics, 48, buttonX, duckButtonY, 0);
      }
      else
        backLayer.drawFrame(GameCanvas.graphics, 50, buttonX, duckButtonY, 0);
	}

	private static void drawRunProgress() {
      int lastEvent = Actor.eventPositions.length - 1;
      int trackLength = Actor.eventPositions[lastEvent] & 0xFFFF;
      if (trackLength == 0)
        trackLength = 1;
      spriteD.drawFrame(GameCanvas.graphics, 22, 120, 80, 0);
      // Progress is a percentage of the last event's x. A zero maximum is treated as 1 to
      // avoid dividing by zero. The marker spans 204 px starting at x = 17.
      int progressPct = Actor.getTravel(0) * 100 / trackLength;
      SpriteSheet hud = getHudSprite();
      hud.drawFrame(GameCanvas.graphics, 11, 204 * progressPct / 100 + 17, 80, 0);
	}
	private static void setRunnerPhase(int runnerPhase) {
      int playerActor;
      // Assigning filledCount also selects the branch. Value 7 falls through into 10, so both
      // start the 1000 ms countdown.
      switch (filledCount = runnerPhase) {
      case 7: 
        playerActor = 0;
        Actor.sprites[playerActor].setAnimation(14, -1);
        Actor.setFrame(1, 46);
      case 10: 
        baseX2 = 1000;
        disableTimer();
      default: 
        return;
      }
	}

	private static void updateRunner() {
      switch (filledCount) {
      case 11: 
        updateTrack();
        Actor.updateAll();
        Actor.step();
        syncCamera();
        if (animPosition != 0) {
          // This counts down by one per tick unless a hint was used, and never goes below 0.
          if (!hintUsed)
            animPosition -= 1;
          if (animPosition < 0)
            animPosition = 0;
        }
        if (clockMillis() <= 0L)
        {
          setRunnerPhase(10);
          playTone(0, 6, 1);
        }
        break;
      case 7: 
      case 10: 
        if (filledCount == 7)
          Actor.updateAll();
        baseX2 -= GameCanvas.tickStep;
        // When the countdown ends, the minigame closes only once canAdvance allows it. Value 7 is
        // treated as the winning outcome.
        if (baseX2 < 0) {
          boolean runWon = filledCount == 7;
          if (canAdvance(runWon)) {
            closeMinigame(runWon);
            return;
          }
        }

        break;
      }
	}

    static Sprite menuLayer2;
    static byte[] tileKinds;
    static byte[] backLayerPalette;
    static boolean isPlayerTurn;
    static boolean reachedEnd;
    static int[] levelConfig;
    static Sprite[] curMap;
    static int groundY;
    static int availableMask;
    static int activeActor;
    static int jumpVelocity;
    static int maxTime;
    static int spawnDelay;
    static int levelCounter;
    static int animCounter;
    static int timeLimit;
    static int anchorLimit;
    static int scratchValue;
    static int scratchLimit;
    static SpriteSheet playerSheet;
    static SpriteSheet spriteA;
    static SpriteSheet spriteB;
    static SpriteSheet bannerSprite;
    static SpriteSheet spriteC;
    static int extraState = 0;
    static boolean optionFlag = false;
    int instanceState;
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
    static SpriteSheet messageFont;
    static Sprite readyGoSprite;
    static byte firstStageWins;
    private static int pendingTicks;
    private static SpriteSheet resultOverlaySheet;
    private static boolean resultPositive;
    private static short[] messageBuffer;
    private static int resultTimer;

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
                setRunnerPhase(7);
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
                            // and animateTriggerActor compares against anchorLimit.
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
                            // Frames 9 to 13 and 14 to 23 are the same ranges animateTriggerActor animates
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
     * Per-frame player logic, run only while filledCount is 11. Animation 8 is the intro pose held
     * until readyGoSprite finishes, 3 and 4 are the jump rise and fall, 5 and 6 are falling, and 9
     * is recovery.
     */
    private static void updateGameplay() {
        int animation = Actor.getAnimation(0);
        if(animation == 8) {
            if(readyGoSprite.isFinished()) {
                // The intro ends in a forced jump at 2000, weaker than the 3000 of a player jump.
                jumpVelocity = 2000;
                isPlayerTurn = true;
                Actor.setAnimation(3, 0, 1);
                playTone(1, 13, 1);
            }

            return;
        }
        // animPosition is set to 20 after a fall and halts all player logic while it is nonzero.
        if(animPosition != 0) {
            return;
        }
        if(activeActor != 0 && spawnDelay == playerIndex && !coopMode) {
            animateTriggerActor(activeActor);
        }

        if(animation == 9) {
            Actor.sprites[0].setAnimation(7, -1);
            Actor.setAnimation(0, 0, -1);
        }

        if(animation != 5 && animation != 6 && !reachedEnd) {
            if(!jumpTapped && !duckTouched && keyPressed) {
                for(int i = 0; i < runnerButtonRects.length; ++i) {
                    // Only the first binding group (i == 0) counts as jump input; the loop stops
                    // at the first group that is pressed.
                    if(isPointerOver(runnerButtonRects[i]) && i == 0) {
                        jumpTapped = true;
                        break;
                    }
                }
            }

            // A jump starts only when the player is on the ground (isPlayerTurn false); the flag
            // is cleared so one press gives one jump.
            if((jumpTapped || GameCanvas.isKeyDown(1)) && !isPlayerTurn) {
                jumpVelocity = 3000;
                isPlayerTurn = true;
                jumpTapped = false;
                keyPressed = false;
                animation = 3;
                playTone(1, 13, 1);
            }
        }

        if(!jumpTapped && !duckTouched && keyPressed) {
            for(int i = 0; i < runnerButtonRects.length; ++i) {
                if(isPointerOver(runnerButtonRects[i]) && i == 1) {
                    duckTouched = true;
                    break;
                }
            }
        }

        // With no second-group input the animation goes back to idle 0 unless a jump, fall or
        // scripted animation is running.
        if(!duckTouched && !GameCanvas.isKeyDown(2)) {
            if(animation != 2 && animation != 3 && animation != 4 && animation != 5 && animation != 6 && animation != 8 && animation != 9) {
                animation = 0;
                duckTouched = false;
                jumpTapped = false;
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
                duckTouched = false;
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

        int cellWidth = 24;
        int column = Actor.getX(0) / cellWidth;
        int cellHeight = 24;
        int tile = Sprite.getTileIndex(0, column, Actor.getY(0) / cellHeight);
        // Tile value 12 in tileKinds skips both the movement and the fall handling below.
        if(tileKinds[tile] != 12) {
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
                if(jumpVelocity >= 0) {
                    isPlayerTurn = false;
                    jumpVelocity = 0;
                }
                Actor.setAnimation(9, 0, -1);
                Actor.sprites[0].setAnimation(14, -1);
                // The fall penalty lasts 20 frames of animPosition countdown and resets the fall velocity
                // kept in level.
                animPosition = 20;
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
                    Actor.sprites[0].setAnimation(7, -1);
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
                // groundY − 55 + 55 = groundY after loadRunnerLevel.
                Actor.setPosition(Actor.getX(0), offsetX + Actor.getOffset(0), 0);
            }
        }
    }

    /**
     * Steps a trigger actor's frame toward the end of its range: 9 to 13 stops at 13, 14 to 23
     * stops at 23, and 25 or 26 hold their own value. Any other frame is clamped to 1.
     */
    private static void animateTriggerActor(int actor) {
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
            Actor.setPosition(Actor.getX(0) + 25, Actor.getY(0) - Actor.getOffset(0) - 90, actor);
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

    private static void handleMode2Event(int eventId) {
        switch (eventId) {
            case 0:
                break;
            case 1:
                // Loading runs only while continueLoading() is false. levelIndex 0, 1 or 2 picks the actor
                // data; any other value leaves actorData null.
                if(!continueLoading()) {
                    loadRunnerLevel();
                    byte[] actorData = null;
                    switch (levelIndex) {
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
                    Actor.setTables(sizeTables);
                    // Base 0 is set above; the rest get the same sheet and animation 2, so the
                    // loop covers baseCount − 1 entries starting at 1.
                    for(int i = 0; i < Actor.baseCount - 1; ++i) {
                        Actor.setBaseSheet(1 + i, backLayer);
                        Actor.setAnimation(2, 1 + i, -1);
                    }

                    for(int i = 0; i < Actor.actorCount; ++i) {
                        if(i == 0) {
                            Actor.setActorSheet(i, playerSheet);
                            Actor.sprites[i].setAnimation(14, -1);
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
                    state = Actor.getX(0);
                    maxTime = state;
                    syncCamera();
                    // The player's y is lowered by 55 and offsetX is set to groundY − 55, so the
                    // ground pin in updateGameplay lands exactly on groundY.
                    Actor.setOffset(0, 55);
                    offsetX = groundY - Actor.getOffset(0);
                    Actor.setPosition(Actor.getX(0), Actor.getY(0) + 55, 0);
                    clearResourceCache();
                    return;
                }
                return;
            case 2:
                playRoundMusic();
                // The timer is the level's time limit plus 30000.
                startTimer(timeLimit + 30000, true);
                return;
            case 3:
                updateRunner();
                return;
            case 4:
                if(filledCount == 11) {
                    updateGameplay();
                    return;
                }
                return;
            case 5:
                drawRunner();
                return;
            case 6:
                releaseRunner();
                System.gc();
                return;
            case 7:
                releaseRunner();
                // Cases 0 (prepare) and 7 fall out of the switch to set the rules text and queue the
                // packs; every other case returns before it.
                break;
            default:
                return;
        }

        byte[] packTypes = {8, 0, 7};
        String[] packPaths = {"/8", "/11", "/11"};
        int[] packSlots = {25, 2, 3};
        setMessage(gameMode == 0 ? GameCanvas.getText(148) : GameCanvas.getText(149));
        queueResources(packTypes, packPaths, packSlots, 2);
        startTimer(0, false);
    }

    private static void releaseRunner() {
        Actor.clear();
        Resources.clear();
        Sprite.releaseLayer(0);
        Sprite.releaseLayer(2);
        backLayer = null;
        playerSheet = null;
        spriteB = null;
        spriteA = null;
        tileKinds = null;
        bannerSprite = null;
        spriteC = null;
        reachedEnd = false;
        level = 0;
        animPosition = 0;
        filledCount = 0;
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
        GameCanvas.releaseResources();
    }

    private static void loadRunnerLevel() {
        if(backgroundImage != null) {
            backgroundImage = null;
        }
        jumpTapped = false;
        duckTouched = false;
        reachedEnd = false;
        groundY = 0;
        state = 0;
        offsetX = 0;
        filledCount = 0;
        level = 0;
        availableMask = 0;
        scrollX = 0;
        jumpVelocity = 0;
        animCounter = 0;
        anchorLimit = 0;
        isPlayerTurn = false;
        playerIndex = 0;
        spawnDelay = 0;
        animPosition = 0;
        anchorIndex = 0;
        activeActor = -1;
        maxTime = 0;
        // Every per-level field is reset before loading, so a reloaded level does not keep state
        // from the last run; activeActor starts at −1, meaning none.
        Sprite.initView(240, 320, 24, 24);
        backLayer = (SpriteSheet) loadResource("/8", 22);
        spriteD = (SpriteSheet) loadResource("/11", 2);
        backLayerPalette = (byte[]) loadResource("/8", 24);
        byte[] spriteDPalette = (byte[]) loadResource("/11", 3);
        backLayer.setPalette(0, backLayerPalette);
        spriteD.setPalette(0, spriteDPalette);
        if(isEpisodeStageOne()) {
            backLayer.paletteIndex = 0;
            spriteD.paletteIndex = 0;
        }

        getHudSprite().paletteIndex = 0;
        playerSheet = (SpriteSheet) loadResource("/8", 22);
        spriteA = (SpriteSheet) loadResource("/8", 9);
        spriteB = (SpriteSheet) loadResource("/8", 10);
        tileKinds = (byte[]) loadResource("/8", 11);
        bannerSprite = (SpriteSheet) loadResource("/8", 5);
        spriteC = (SpriteSheet) loadResource("/8", 12);
        Sprite.loadLayer(0, (byte[]) loadResource("/8", 2), (byte[]) loadResource("/8", 3), (byte[]) loadResource("/8", 4), bannerSprite, true, 16, 0, 0);
        byte[] layerHeader = null;
        byte[] layerMap = null;
        byte[] layerFlags = null;
        switch (levelIndex) {
            case 0:
                layerHeader = (byte[]) loadResource("/8", 13);
                layerMap = (byte[]) loadResource("/8", 14);
                layerFlags = (byte[]) loadResource("/8", 15);
                break;
            case 1:
                layerHeader = (byte[]) loadResource("/8", 16);
                layerMap = (byte[]) loadResource("/8", 17);
                layerFlags = (byte[]) loadResource("/8", 18);
                break;
            case 2:
                layerHeader = (byte[]) loadResource("/8", 19);
                layerMap = (byte[]) loadResource("/8", 20);
                layerFlags = (byte[]) loadResource("/8", 21);
                break;
            default:
                break;
        }

        int[] timeLimits = (int[]) loadResource("/8", 23);
        // timeLimits is indexed by levelIndex directly, so levelIndex must be 0, 1 or 2 here as in
        // the switch above.
        timeLimit = timeLimits[levelIndex];
        Sprite.loadLayer(2, layerHeader, layerMap, layerFlags, spriteC, false, 16, 0, 0);
        setRunnerPhase(11);
        // groundY must be computed after tileKinds is loaded; handleMode2Event then derives offsetX
        // from it.
        groundY = computeGroundY(tileKinds);
    }

    private static void setConfirmed(boolean value) {
        confirmed = value;
    }

    private static boolean isSupported() {
        return true;
    }

    private static void loadResultOverlay() {
        if(!isSupported()) {
            return;
        }
        setConfirmed(false);
        if(resultOverlaySprite == null) {
            resultOverlaySheet = MathUtil.loadSheet("/23", 2, false);
            resultOverlaySprite = new Sprite();
            resultOverlaySprite.x = GameCanvas.getScreenWidth() / 2;
            resultOverlaySprite.y = GameCanvas.getScreenHeight() / 2 - 0;
            resultOverlaySprite.setSheet(resultOverlaySheet);
            resultOverlaySprite.setAnimation(-1, -1);
        }
    }

    private static void releaseResultOverlay() {
        setConfirmed(false);
        resultOverlaySheet = null;
        resultOverlaySprite = null;
    }

    private static void hideResultOverlay() {
        if(resultOverlaySprite == null) {
            return;
        }
        resultOverlaySprite.setAnimation(-1, -1);
        messageBuffer = null;
    }

    /**
     * Returns true once the result animation has finished and resultTimer (1000 ms after it
     * starts) has run out, and either nothing is pending or 6000 more ms have passed. It returns
     * true right away when no cursor sprite exists.
     */
    private static boolean canAdvance(boolean positive) {
        if(resultOverlaySprite == null) {
            return true;
        }
        resultPositive = positive;
        int animation = resultOverlaySprite.animation;
        resultOverlaySprite.update(GameCanvas.tickStep);
        if(animation == -1) {
            // Animation 9 is for a positive result and 17 for a negative one. After 9 finishes on
            // a first run, a record animation chosen by gameMode follows.
            resultOverlaySprite.setAnimation(resultPositive ? 9 : 17, 1);
            resultTimer = 1000;
        } else if(resultOverlaySprite.isFinished() && animation == 9 && playMode == 1) {
            if(gameMode == 0) {
                resultOverlaySprite.setAnimation(14 + firstStageWins, 1);
            } else if(gameMode == 1) {
                resultOverlaySprite.setAnimation(10 + secondStageWins, 1);
            }
        }

        if(resultOverlaySprite.isFinished()) {
            resultTimer -= GameCanvas.tickStep;
        }

        if(resultOverlaySprite.isFinished() && resultTimer < 0 && (!isChannelZeroPlaying() || resultTimer < -6000)) {
            return true;
        } else {
            return false;
        }
    }

    private static void drawResultOverlay() {
        if(resultOverlaySprite == null || resultOverlaySprite.animation == -1) {
            return;
        }
        resultOverlaySprite.draw();
        int frameIndex = resultOverlaySheet.getFrameIndex(resultOverlaySprite.animation, resultOverlaySprite.frame);
        int[] anchor = resultOverlaySheet.getFrameMarkers(frameIndex);
        int textId = 34;
        if(!resultPositive) {
            textId = 35;
        }

        if(confirmed) {
            textId = 36;
        }

        if(anchor != null) {
            String text = GameCanvas.getText(textId);
            int textX = anchor[0] + resultOverlaySprite.x - 10;
            int textY = anchor[1] + resultOverlaySprite.y;
            // The text box is 60% of the screen width by 20% of its height; for 240×320 that is
            // 144×64.
            int textWidth = GameCanvas.getScreenWidth() * 60 / 100;
            int textHeight = GameCanvas.getScreenHeight() * 20 / 100;
            messageBuffer = drawWrappedText(text, defaultSheet, 0, messageBuffer, 0, -1, textX, textY, textWidth, textHeight, 17);
        }
    }

    // Reads a count, then the end offset of each string, then the characters of all strings
    private static String[] readShortTable(int table) {
        GameCanvas.seek(table);
        // Ends are cumulative end offsets, so string i spans bytes ends[i−1] to ends[i], with the
        // first string starting at 0. Each byte becomes one char in the range 0 to 255.
        int count = GameCanvas.readPackInt();
        int[] ends = new int[count];
        String[] strings = new String[count];
        for(int i = 0; i < count; ++i) {
            ends[i] = GameCanvas.readPackInt();
        }

        int start = 0;
        int index = 0;
        for(int i = 0; i < count; ++i) {
            String text = "";
            int end = ends[i];
            for(int pos = start; pos < end; ++pos) {
                text = new StringBuffer().append(text).append((char) (GameCanvas.readPackByte() & 0xff)).toString();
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
        setSoftKeys(1, 2);
        drawSoftKeys();
    }

    private static void updateCredits()
            throws Exception {
        switch (creditsPhase) {
            case 0:
                setSoftKeys(-1, 2);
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
                    GameCanvas.openPack(resourcePath);
                    creditsLines = readStringTable(2);
                    GameCanvas.closePack();
                }
                break;
            case 1:
                {
                    GameCanvas.fillRect(0, (GameCanvas.getScreenHeight() >> 1) - creditsHeight, GameCanvas.getScreenWidth(), 2 * creditsHeight);
                    int key = GameCanvas.getHeldKey();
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

                            defaultSheet.setPalette(palette);
                            // Line 16 gets the application version appended.
                            if(line == 16) {
                                defaultSheet.drawString(GameCanvas.graphics, new StringBuffer().append(creditsLines[line]).append(": ").append(appVersion).toString(), GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) + creditsHeight - creditsScroll + 20 * line, 17);
                            } else {
                                defaultSheet.drawString(GameCanvas.graphics, creditsLines[line], GameCanvas.getScreenWidth() >> 1, (GameCanvas.getScreenHeight() >> 1) + creditsHeight - creditsScroll + 20 * line, 17);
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
                MenuNavigator.back();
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
            for(int i = 0; i < MenuNavigator.actionRects.length; ++i) {
                if(isPointerOver(MenuNavigator.actionRects[i]) && i == 1) {
                    skip = 1;
                    keyPressed = false;
                    break;
                }
            }
        }

        int key = GameCanvas.getPressedKey();
        if(skip != 0 || key == 19) {
            creditsPhase = 2;
        }

        drawSoftKeys();
    }

    private static void setClimbState(int newState) {
        state = newState;
        // States 1 and 3 clear the timeline and play a state-specific tone; state 1 uses tone 7
        // and state 3 uses tone 6.
        if(state == 1 || state == 3) {
            disableTimer();
            offsetX = 1000;
            playTone(0, state == 1 ? 7 : 6, 1);
        }
    }

    private static void prepareClimb() {
        state = -1;
        byte[] packTypes = {8, 0, 7};
        String[] packNames = {"/13", "/11", "/11"};
        int[] packEntries = {11, 2, 3};
        setMessage(GameCanvas.getText(152));
        queueResources(packTypes, packNames, packEntries, 2);
        startTimer(0, false);
    }


    // Minigame 2's ground: the top of the first row of layer 0 (from the top, in column 0) whose
    // tile the attribute table marks 1.
    private static int computeGroundY(byte[] attributes) {
        int row = 0;
        while (attributes[Sprite.getTileIndex(0, 0, row)] != 1) {
            row++;
        }
        return row * 24;
    }

    static boolean useSystemFont;
    static SpriteSheet frameSprite2;
    static Sprite keyButtonC;
    static Sprite overlaySprite;
    static byte[] tileMap;
    static byte[] tileFlags;
    static int animFrame3;
    static int animState;
    static int scrollCounter;
    static int climberX;
    static int climberY;
    static int lastLane;
    static int difficultyValue;
    private static final int[] layerCounts2;
    private static final int[] zeroOffsets2;
    private static final int[] laneIndices;
    private static final int[] laneFrames;
    private static final int[][] laneSpriteMap;
    private static final int[][] diagonalPairs;
    private static final int[][] laneKeyLabels;
    private static final int[] speedTable;
    private static final int[] animFrames7;
    private static final int[] animFrames9;
    private static final int[] animFrames8;
    private static final int[] animFrames11;
    private static final int[] animFrames1;
    private static final int[] animFrames0;
    private static final int[] animFrames3;
    private static final int[] animFrames4;
    private static int hudValue;
    private static byte modeFlag;
    private static Object[] objectPool;
    private static int sceneValue;
    private static SpriteSheet textSheet;
    private static boolean textPaged;
    private static boolean textCenter;
    private static int textPageCount;

    private static void loadClimb() {
        try
        {
            climberX = 120;
            climberY = 160;
            backLayer = (SpriteSheet)loadResource("/13", 1);
            bannerSprite = (SpriteSheet)loadResource("/11", 2);
            byte backLayerRgb[] = (byte[])loadResource("/13", 10);
            byte bannerRgb[] = (byte[])loadResource("/11", 3);
            bannerSprite.setPalette(0, bannerRgb);
            backLayer.setPalette(0, backLayerRgb);
            if(isEpisodeStageOne())
            {
                backLayer.paletteIndex = 0;
                bannerSprite.paletteIndex = 0;
            }
            backSprite = (SpriteSheet)loadResource("/13", 4);
            answerSheet = (SpriteSheet)loadResource("/13", 2);
            frameSprite2 = (SpriteSheet)loadResource("/13", 3);
            tileMap = (byte[])loadResource("/13", 6);
            tileFlags = (byte[])loadResource("/13", 7);
            byte mapHeader[] = (byte[])loadResource("/13", 5);
            cardStates = (int[])loadResource("/13", 9);
            short tilesWide = GameCanvas.readShort(mapHeader, 0);
            collected = GameCanvas.readShort(mapHeader, 2);
            Sprite.initView(240, 320, 24, 24);
            Sprite.loadLayer(0, mapHeader, tileMap, tileFlags, backSprite, true, 16, 0, 0);
            allocateTypeTables();
            allocateEntities((byte[])loadResource("/13", 8), 1);
            initEntity(11, 15, 99, GameCanvas.toFixed(climberX), GameCanvas.toFixed(climberY));
            setTypeAnimBases(15, laneIndices);
            setTypeActions(15, laneSpriteMap);
            setUnitSprite(15, backLayer, 0);
            setUnitLayer(11, 0);
            setUnitAction(11, 0);
            setTypeAnimBases(39, laneFrames);
            setTypeActions(39, diagonalPairs);
            setUnitSprite(39, answerSheet, 0);
            setUnitLayer(0, 0);
            setUnitAction(0, 0);
            setTypeAnimBases(40, laneFrames);
            setTypeActions(40, diagonalPairs);
            setUnitSprite(40, backLayer, 0);
            setUnitLayer(1, 0);
            setUnitAction(1, 1);
            posY[1] = GameCanvas.toFixed(cardStates[levelIndex * 9 + 6]);
            setTypeAnimBases(43, laneFrames);
            setTypeActions(43, diagonalPairs);
            setUnitSprite(43, frameSprite2, 0);
            for(int i = 0; i < 9; i++)
            {
                setUnitLayer(2 + i, 0);
                setUnitAction(2 + i, 2);
            }

            if(isEpisodeStageOne())
            {
                setUnitPalette(11, 0);
                setUnitPalette(1, 0);
            }
            (carSprite2 = new Sprite()).setSheet(bannerSprite);
            carSprite2.setAnimation(1, 1);

            int frameRect[] = new int[4];
            bannerSprite.getFrameRect(0, 0, frameRect, 0);
            scrollX = frameRect[1];
            scrollCounter = frameRect[2] >> 1;
            cameraY = frameRect[3];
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
            laneKeyRow = 0;
            flashLane = -1;
            difficultyValue = 0;
            comboCount = 0;
            bonusCount = 0;
            cursor = 0;
            boostTimer = 0;
            // The map is centred horizontally: with 20 tiles, (480 - 240) / 2 = 120 pixels, stored
            // shifted by 8 as fixed point.
            bonusScore = (tilesWide * 24 - 240) / 2 << 8;
            // The start height is six rows above the map bottom, minus one screen height, in 8-bit
            // fixed point; climbStartY keeps it as the gauge's zero.
            climbStartY = climbScrollY = (collected - 6) * 24 - 320 << 8;
            hintCount = cardStates[levelIndex * 9 + 7];
            fairWindow = cardStates[levelIndex * 9 + 8];
            startTimer(cardStates[levelIndex * 9 + 4], false);
            cooldownThrust = 0;
            animStep2 = 0;
            animFrame3 = speedTable.length - 1;
            animState = speedTable[animFrame3];
            lastLane = -1;
            laneLockSteps = 0;
            depositCount = 0;
            eventCountdown = MathUtil.random(100, 500);
            board = createLaneSprite(baseX2, anchorIndex, bannerSprite, 5);
            cpuSprite = createLaneSprite(columnCount, frames, bannerSprite, 5);
            keyButtonC = createLaneSprite(baseStep, brakeSpeed, bannerSprite, 5);
            attackReady = false;
            coopMode = false;
            movingBack = false;
            periodStage = 0;
            shakePhase = 0;
        }
        catch(Exception exception)
        {
            // loading failures are swallowed
            new StringBuffer().append("").append(exception);
        }
    }

    private static Sprite createLaneSprite(int x, int y, SpriteSheet sheet, int frame)
    {
        Sprite laneSprite;
        (laneSprite = new Sprite()).setSheet(sheet);
        laneSprite.setAnimation(frame, 1);
        laneSprite.x = x;
        laneSprite.y = y;
        return laneSprite;
    }

    private static void releaseClimb() {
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
        frameSprite2 = null;
        bannerSprite = null;
        clearUnits();
        releaseTypeTables();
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

    private static void updateClimb() {
        switch(state)
        {
            case 0:
                startTimer(cardStates[levelIndex * 9 + 4], true);
                if(readyGoSprite.isFinished())
                {
                    setClimbState(2);
                    playRoundMusic();
                    break;
                }
                break;

            case 2:
                if(getUnitAction(11) == 5)
                {
                    animateUnits();
                    if(isEntityAnimDone(11))
                        setClimbState(1);
                } else
                {
                    cursor += GameCanvas.tickStep;
                    int targetSpeed = speedTable[animFrame3];
                    // animState moves one unit per frame toward the target speed, so speed changes
                    // ramp rather than jump.
                    if(animState < targetSpeed)
                        animState++;
                    else
                    if(animState > targetSpeed)
                        animState--;
                    // Each elapsed animState milliseconds advance the phase one step; leftover
                    // time carries over in cursor, so a slow frame can advance several steps at
                    // once.
                    for(; cursor > animState; cursor -= animState)
                    {
                        animStep2++;
                        if(laneLockSteps > 0)
                        {
                            laneLockSteps--;
                            if(laneLockSteps <= 0)
                                lastLane = -1;
                        }
                    }

                    if(animStep2 > aiDecr)
                        animStep2 = 0;
                    // fold the phase into a swing between -quarter and +quarter period
                    cooldownThrust = animStep2;
                    int swingSign = 1;
                    if(cooldownThrust > aiDecr >> 1)
                    {
                        cooldownThrust = aiDecr - cooldownThrust;
                        swingSign = -1;
                    }
                    if(cooldownThrust > aiDecr >> 2)
                        cooldownThrust = (aiDecr >> 1) - cooldownThrust;
                    cooldownThrust *= swingSign;
                    // cursorOffset is the cursor's horizontal offset in pixels, in
                    // -scrollCounter..+scrollCounter. It divides by aiDecr >> 2, so aiDecr must be
                    // at least 4 or this divides by zero; the same holds in drawClimbLanes.
                    int cursorOffset = (cooldownThrust * scrollCounter) / (aiDecr >> 2);
                    boolean leftHit = false;
                    boolean middleHit = false;
                    boolean rightHit = false;
                    int hitLane = -1;
                    // keyPressed is consumed here. hitLane stays -1 when there was no touch and
                    // becomes -2 for a touch that hit no lane, which is then treated as a miss.
                    if(keyPressed)
                    {
                        keyPressed = false;
                        hitLane = -2;
                        for(int l = 0; l < laneHitBoxes.length; l++)
                            if(isPointerOver(laneHitBoxes[l]))
                            {
                                hitLane = l;
                                break;
                            }

                    }
                    int laneKey = GameCanvas.getPressedKey();
                    if(laneKey == 3 || laneKey == 10)
                        hitLane = 0;
                    else if(laneKey == 5 || laneKey == 11)
                        hitLane = 1;
                    else if(laneKey == 4 || laneKey == 12)
                        hitLane = 2;
                    switch(hitLane)
                    {
                        case 0: // left lane
                            leftHit = true;
                            break;
                        case 1: // middle lane
                            middleHit = true;
                            break;
                        case 2: // right lane
                            rightHit = true;
                            break;
                    }
                    if(leftHit)
                    {
                        // Hitting the same lane twice in a row scores nothing; lastLane is cleared
                        // only after laneLockSteps runs out.
                        if(lastLane != 0)
                        {
                            coopMode = true;
                            movingBack = false;
                            attackReady = false;
                            boostTimer = 200;
                            // Thresholds are measured from the left extreme: within hintCount of
                            // it is the best hit and slows the cursor, within fairWindow is a fair
                            // hit and speeds it up by one, and anything else is a miss that speeds
                            // it up by two. This relies on hintCount being below fairWindow.
                            if(cursorOffset < -scrollCounter + hintCount)
                            {
                                stepClimber();
                                bonusCount = 0;
                                board.setAnimation(0, 1);
                                carSprite2.setAnimation(2, 1);
                                if(--animFrame3 < 0)
                                    animFrame3 = 0;
                            } else
                            if(cursorOffset >= -scrollCounter + hintCount && cursorOffset < -scrollCounter + fairWindow)
                            {
                                stepClimber();
                                bonusCount = 1;
                                board.setAnimation(0, 1);
                                carSprite2.setAnimation(3, 1);
                                if(++animFrame3 > 4)
                                    animFrame3 = 4;
                            } else
                            if(cursorOffset >= -scrollCounter + fairWindow)
                            {
                                carSprite2.setAnimation(4, 1);
                                animFrame3 += 2;
                                if(animFrame3 > 4)
                                    animFrame3 = 4;
                            }
                        }
                        lastLane = 0;
                    } else
                    if(rightHit)
                    {
                        if(lastLane != 2)
                        {
                            coopMode = false;
                            movingBack = true;
                            attackReady = false;
                            boostTimer = 200;
                            if(cursorOffset > scrollCounter - hintCount)
                            {
                                stepClimber();
                                bonusCount = 0;
                                cpuSprite.setAnimation(0, 1);
                                carSprite2.setAnimation(2, 1);
                                if(--animFrame3 < 0)
                                    animFrame3 = 0;
                            } else
                            if(cursorOffset <= scrollCounter - hintCount && cursorOffset > scrollCounter - fairWindow)
                            {
                                stepClimber();
                                bonusCount = 1;
                                cpuSprite.setAnimation(0, 1);
                                carSprite2.setAnimation(3, 1);
                                if(++animFrame3 > 4)
                                    animFrame3 = 4;
                            } else
                            if(cursorOffset <= scrollCounter - fairWindow)
                            {
                                carSprite2.setAnimation(4, 1);
                                animFrame3 += 2;
                                if(animFrame3 > 4)
                                    animFrame3 = 4;
                            }
                        }
                        lastLane = 2;
                    } else
                    if(middleHit)
                    {
                        // The middle lane only counts when flag bit 0 of the level record is set;
                        // its window is symmetric around zero offset.
                        if(gameOver && lastLane != 1)
                        {
                            coopMode = false;
                            movingBack = false;
                            attackReady = true;
                            boostTimer = 200;
                            if(cursorOffset > -hintCount && cursorOffset < hintCount)
                            {
                                stepClimber();
                                bonusCount = 0;
                                keyButtonC.setAnimation(0, 1);
                                carSprite2.setAnimation(2, 1);
                                if(--animFrame3 < 0)
                                    animFrame3 = 0;
                            } else
                            if((cursorOffset <= -hintCount && cursorOffset > -fairWindow) || (cursorOffset >= hintCount && cursorOffset < fairWindow))
                            {
                                stepClimber();
                                bonusCount = 1;
                                keyButtonC.setAnimation(0, 1);
                                carSprite2.setAnimation(3, 1);
                                if(++animFrame3 > 4)
                                    animFrame3 = 4;
                            } else
                            if(cursorOffset <= -fairWindow || cursorOffset >= fairWindow)
                            {
                                carSprite2.setAnimation(4, 1);
                                animFrame3 += 2;
                                if(animFrame3 > 4)
                                    animFrame3 = 4;
                            }
                        }
                        lastLane = 1;
                    } else
                    if(hitLane == -2)
                    {
                        carSprite2.setAnimation(4, 1);
                        animFrame3 += 2;
                        if(animFrame3 > 4)
                            animFrame3 = 4;
                    }
                    // The clamp keeps animFrame3 a valid speedTable index, since the branches
                    // above cap at 4 while the table length decides the real limit.
                    animFrame3 = Math.min(Math.max(animFrame3, 0), speedTable.length - 1);
                    animateUnits();
                    int climberAnim = getUnitAction(11);
                    if(climberAnim == 1 || climberAnim == 2)
                    {
                        // Climb speed scales from 256 at zero offset down toward 0 as the swing
                        // grows, so hits near the centre climb fastest.
                        int climbScale = MathUtil.interpolate(12800 - Math.abs(cooldownThrust), 12800, 0, 256, 0);
                        int climb = Tables.climbSpeeds[unitSprites[11].frame + bonusCount * 4] * climbScale >> 8;
                        climbScrollY -= climb;
                        // posY[1] - 27648 is the stop height: 27648 is 108 pixels in the 8-bit
                        // fixed point used here. Once reached, the slot switches to state 5 and
                        // the climb ends.
                        if(climbScrollY <= posY[1] - 27648)
                        {
                            climbScrollY = posY[1] - 27648;
                            setUnitAction(11, 5);
                        }
                    }
                    if(clockMillis() <= 0L)
                        setClimbState(3);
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
                    if(GameCanvas.fromFixed(climbScrollY) < ((collected * 24 - 320) / 2) * 2 / 3 && periodStage == 0 && animStep2 < 10)
                    {
                        periodStage = 1;
                        aiDecr = cardStates[levelIndex * 9 + 2];
                    } else
                    if(GameCanvas.fromFixed(climbScrollY) < ((collected * 24 - 320) / 2) / 3 && periodStage == 1 && animStep2 < 10)
                    {
                        periodStage = 2;
                        aiDecr = cardStates[levelIndex * 9 + 3];
                    }
                }
                board.update(GameCanvas.tickStep);
                cpuSprite.update(GameCanvas.tickStep);
                keyButtonC.update(GameCanvas.tickStep);
                carSprite2.update(GameCanvas.tickStep);
                break;

            case 3:
            case 1:
                offsetX -= GameCanvas.tickStep;
                boolean climbWon;
                // canAdvance is called with the win flag so the closing screen waits until its own
                // condition holds; state -1 then stops all drawing.
                if(offsetX < 0 && canAdvance(climbWon = state == 1))
                {
                    closeMinigame(climbWon);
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
            eventCountdown = MathUtil.random(100, 500);
        } else
        {
            eventCountdown--;
        }
    }

    private static void stepClimber()
    {
        if(blinkPhase)
            setUnitAction(11, 1);
        else
            setUnitAction(11, 2);
        blinkPhase = !blinkPhase;
        if(MathUtil.random(0, 10) > 4)
            playTone(1, 10, 1);
    }

    private static void drawClimb()
    {
        if(state == -1)
            return;
        // shakeOffsets is stepped by a random amount each frame, so the background jitters
        // sideways by irregular steps.
        byte wallShake = Tables.shakeOffsets[(shakePhase >> 2) % Tables.shakeOffsets.length];
        int shakeRoll = MathUtil.random(0, 5);
        int shakeStep = (((shakeRoll * shakeRoll) * 5) / 25);
        shakePhase += shakeStep;
        Sprite.setCamera(0, (bonusScore >> 8) + wallShake, climbScrollY >> 8);
        Sprite.drawLayer(GameCanvas.graphics, 0);
        int layerCameraX = Sprite.getCameraX(0);
        int layerCameraY = Sprite.getCameraY(0);
        drawUnit(0, layerCameraX, layerCameraY);
        if(getUnitAction(11) != 5)
            drawUnit(1, layerCameraX - wallShake, layerCameraY);
        backLayer.drawFrame(GameCanvas.graphics, 5, climberX, climberY, 0);
        backLayer.drawFrame(GameCanvas.graphics, 6, climberX, climberY, 0);
        drawUnit(11, 0, 0);
        for(int j = 0; j < 9; j++)
            drawUnit(2 + j, layerCameraX, layerCameraY);

        bannerSprite.drawFrame(GameCanvas.graphics, 0, playerIndex, angleIndex, 0);
        drawClimbLanes();
        bannerSprite.drawFrame(GameCanvas.graphics, 11, 212, 174, 0);
        // progress marker on the side gauge
        int markerY = 224 - (GameCanvas.fromFixed(climbStartY - climbScrollY) * 101) / GameCanvas.fromFixed(climbStartY - (posY[1] - 27648));
        getHudSprite().drawFrame(GameCanvas.graphics, 11, 212, markerY, 0);
    }

    private static void drawClimbLanes()
    {
        // the cursor swings on a parabola across the three lanes
        int quarterPeriod = aiDecr >> 2;
        int swingX = playerIndex + (cooldownThrust * scrollCounter) / quarterPeriod;
        // The vertical offset grows with the square of the swing, so the cursor is lowest at the
        // lanes' edges and highest at the centre. With cooldownThrust at ±quarterPeriod the drop
        // equals cameraY.
        int swingY = angleIndex + scrollX + (cooldownThrust * cooldownThrust * cameraY) / (quarterPeriod * quarterPeriod);
        carSprite2.x = swingX;
        carSprite2.y = swingY;
        carSprite2.draw();

        boostTimer -= GameCanvas.tickStep;
        int flashFrame = 3;
        int restFrame = ((comboCount >> 1) & 1) != 0 ? 3 : 1;
        if((GameCanvas.tickCount & 1) != 0)
            flashFrame = 1;
        int leftLaneFrame = flashLane == 0 ? flashFrame : restFrame;
        int middleLaneFrame = flashLane == 1 ? flashFrame : restFrame;
        int rightLaneFrame = flashLane == 2 ? flashFrame : restFrame;
        bannerSprite.drawFrame(GameCanvas.graphics, leftLaneFrame, baseX2, anchorIndex, 0);
        bannerSprite.drawFrame(GameCanvas.graphics, 12 + laneKeyLabels[laneKeyRow][0], baseX2, anchorIndex, 0);
        bannerSprite.drawFrame(GameCanvas.graphics, rightLaneFrame, columnCount, frames, 0);
        bannerSprite.drawFrame(GameCanvas.graphics, 12 + laneKeyLabels[laneKeyRow][2], columnCount, frames, 0);
        if(gameOver)
        {
            bannerSprite.drawFrame(GameCanvas.graphics, middleLaneFrame, baseStep, brakeSpeed, 0);
            bannerSprite.drawFrame(GameCanvas.graphics, 12 + laneKeyLabels[laneKeyRow][1], baseStep, brakeSpeed, 0);
        }
        if(boostTimer > 0)
        {
            int flame = carSprite2.animation != 2 ? 3 : 4;
            if(carSprite2.animation == 4)
                flame = 2;
            if(coopMode)
            {
                bannerSprite.drawFrame(GameCanvas.graphics, flame, baseX2, anchorIndex, 0);
                bannerSprite.drawFrame(GameCanvas.graphics, 12 + laneKeyLabels[laneKeyRow][0], baseX2, anchorIndex, 0);
            } else
            if(movingBack)
            {
                bannerSprite.drawFrame(GameCanvas.graphics, flame, columnCount, frames, 0);
                bannerSprite.drawFrame(GameCanvas.graphics, 12 + laneKeyLabels[laneKeyRow][2], columnCount, frames, 0);
            } else
            if(attackReady)
            {
                bannerSprite.drawFrame(GameCanvas.graphics, flame, baseStep, brakeSpeed, 0);
                bannerSprite.drawFrame(GameCanvas.graphics, 12 + laneKeyLabels[laneKeyRow][1], baseStep, brakeSpeed, 0);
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

    private static void handleMode5Event(int action) {
        switch(action)
        {
            default:
                break;
            case 1:
                if(!continueLoading())
                {
                    loadClimb();
                    setClimbState(0);
                    clearResourceCache();
                }
                break;

            case 3:
                updateClimb();
                break;

            case 6:
                releaseClimb();
                break;

            case 5:
                drawClimb();
                break;

            case 2:
                break;

            case 4:
                break;

            case 0:
            case 7:
                prepareClimb();
                break;
        }
    }

    private static int getTextPage()
    {
        return textPage;
    }

    private static int getTextPageCount()
    {
        return textPageCount;
    }

    private static short[] drawTextBox(String boxText, short lineEnds[], int scrollTime, int pageNumber, int textBoxX, int textBoxY, int textBoxWidth, int textBoxHeight, int textAnchor)
    {
        return drawWrappedText(boxText, defaultSheet, 4, lineEnds, scrollTime, pageNumber, textBoxX, textBoxY, textBoxWidth, textBoxHeight, textAnchor);
    }

    static short[] drawWrappedText(String boxText, SpriteSheet textFont, int textType, short lineEnds[], int scrollTime, int pageNumber, int textBoxX, int textBoxY, int textBoxWidth, int textBoxHeight, int textAnchor)
    {
        if(boxText != null)
        {
            textFont.setPalette(textType);
            int lineHeight = textFont.fontHeight + textFont.lineSpacing;
            if(pageNumber != -1)
            {
                // The box height is rounded down to whole lines so paging never shows a cut line.
                textBoxHeight -= textBoxHeight % lineHeight;
                textPageCount = 1;
            }
            // Wrap widths are computed once and then passed back in by the caller; the copy gives
            // this code its own array.
            if(lineEnds == null && !useSystemFont)
            {
                short wrapEnds[] = textFont.wrapText(boxText, textBoxWidth);
                lineEnds = new short[wrapEnds.length];
                try
                {
                    GameCanvas.copyBytes(wrapEnds, 0, lineEnds, 0, wrapEnds.length);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            int fullHeight = (lineEnds != null ? lineEnds[0] : 1) * lineHeight;
            int scrollTop = 0;
            if(fullHeight > textBoxHeight)
                if(pageNumber != -1)
                {
                    // The page count is the text height divided by the box height, rounded up, and
                    // the requested page is clamped to the last.
                    textPageCount = (fullHeight + textBoxHeight - 1) / textBoxHeight;
                    if(pageNumber >= textPageCount)
                        pageNumber = textPageCount - 1;
                    scrollTop = textBoxHeight * pageNumber;
                } else
                {
                    // auto-scroll: offset grows with time and pauses at both ends
                    scrollTop = scrollTime / 100 - 20;
                    int scrollRange;
                    // Auto-scroll: time/100 - 20 gives a 20-unit hold at the top. The loop wraps
                    // it over the scroll range plus a 20-unit pause, and the result is clamped to
                    // 0..overflow.
                    for(int scrollPeriod = ((scrollRange = fullHeight - textBoxHeight) + 20); scrollTop > scrollPeriod; scrollTop -= scrollPeriod + 20);
                    if(scrollTop > scrollRange)
                        scrollTop = scrollRange;
                    if(scrollTop < 0)
                        scrollTop = 0;
                }
            int clipX = textBoxX;
            if((textAnchor & 1) != 0)
                clipX -= textBoxWidth / 2;
            else
            if((textAnchor & 8) != 0)
                clipX -= textBoxWidth;
            int clipY = textBoxY;
            if((textAnchor & 2) != 0)
                clipY -= textBoxHeight / 2;
            else
            if((textAnchor & 0x20) != 0)
                clipY -= textBoxHeight;
            // A short last page is centred vertically in the box.
            if(textCenter && pageNumber >= textPageCount - 1)
            {
                int lastPageHeight = fullHeight - (textPageCount - 1) * textBoxHeight;
                textBoxY += (textBoxHeight - lastPageHeight) / 2;
                clipY += (textBoxHeight - lastPageHeight) / 2;
            }
            MathUtil.saveClip();
            GameCanvas.setClip(clipX, clipY, textBoxWidth, textBoxHeight);
            textFont.drawText(GameCanvas.graphics, boxText, lineEnds, textBoxX, textBoxY - scrollTop, 0, -1, textAnchor);
            MathUtil.restoreClip();
        }
        return lineEnds;
    }

    private static void clearTextCache()
    {
        textKey = null;
        textBuffer = null;
        textSheet = null;
        textLineEnds = null;
    }

    private static void setTextBoxUncentred(String boxText, SpriteSheet textFont, int textType, int textBoxX, int textBoxY, int textBoxWidth, int textBoxHeight, int textAnchor, boolean pagedMode)
    {
        setTextBox(boxText, textFont, textType, textBoxX, textBoxY, textBoxWidth, textBoxHeight, textAnchor, pagedMode, false);
    }

    private static void setTextBox(String boxText, SpriteSheet textFont, int textType, int textBoxX, int textBoxY, int textBoxWidth, int textBoxHeight, int textAnchor, boolean pagedMode, boolean centreLastPage)
    {
        // Identity comparison is deliberate: the layout is recalculated only when a different
        // String object is passed, not for equal text.
        if(textKey != boxText)
        {
            textKey = boxText;
            textBuffer = MathUtil.formatText(boxText, textType, 5);
            textPalette = textType;
            textAreaX = textBoxX;
            textY = textBoxY;
            textAreaWidth = textBoxWidth;
            textAreaHeight = textBoxHeight;
            textFlags = textAnchor;
            textLineEnds = null;
            textScrollTime = 0;
            textPage = 0;
            textSheet = textFont;
            textPaged = pagedMode;
            textCenter = centreLastPage;
        }
    }

    private static int updateTextBox()
    {
        if(textPaged)
        {
            textLineEnds = drawWrappedText(textBuffer, textSheet, textPalette, textLineEnds, 0, textPage, textAreaX, textY, textAreaWidth, textAreaHeight, textFlags);
            if(textPage >= textPageCount)
                textPage = textPageCount - 1;
            int result = 0;
            boolean pageBack = false;
            boolean pageForward = false;
            int pageKey = GameCanvas.getPressedKey();
            boolean tapNext = false;
            if(keyPressed)
            {
                if(GameCanvas.gameState == 24)
                {
                    for(int arrowIndex = 0; arrowIndex < MenuNavigator.scrollRects.length; arrowIndex++)
                    {
                        if(!isPointerOver(MenuNavigator.scrollRects[arrowIndex]))
                            continue;
                        if(arrowIndex == 0)
                        {
                            pageBack = true;
                            keyPressed = false;
                            break;
                        }
                        if(arrowIndex == 1)
                        {
                            pageForward = true;
                            keyPressed = false;
                            break;
                        }
                    }

                } else
                if(GameCanvas.gameState == 43 || GameCanvas.gameState == 81 || GameCanvas.gameState == 79 || GameCanvas.gameState >= 82 && GameCanvas.gameState <= 86)
                    tapNext = true;
                // On these screens a touch in that rectangle pages back, and only when not already
                // on the first page.
                if(GameCanvas.gameState >= 81 && GameCanvas.gameState <= 85 && isPointerOver(new int[] {
    77, 44, 14, 7
}))
                {
                    tapNext = false;
                    if(textPage > 0)
                        pageBack = true;
                }
            }
            if(pageForward)
                pageKey = 2;
            else
            if(pageBack)
                pageKey = 1;
            else
            if(tapNext)
                pageKey = 5;
            switch(pageKey)
            {
            default:
                break;

            case 2:
            case 5:
            case 11:
            case 14:
                if(nextTextPage())
                    result = 1;
                GameCanvas.clearKeys();
                break;

            case 1:
            case 8:
                if(previousTextPage())
                    result = -1;
                GameCanvas.clearKeys();
                break;

            }
            return result;
        } else
        {
            // Non-paged mode passes elapsed time so the text auto-scrolls, and accept keys close
            // it.
            textLineEnds = drawWrappedText(textBuffer, textSheet, textPalette, textLineEnds, textScrollTime, -1, textAreaX, textY, textAreaWidth, textAreaHeight, textFlags);
            textScrollTime += GameCanvas.tickStep;
            switch(GameCanvas.getPressedKey())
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
        keyPressed = false;
        useSystemFont = false;
        layerCounts2 = new int[] {
            2, 1
        };
        zeroOffsets2 = new int[4];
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
        laneKeyLabels = new int[][] {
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


    // Paging of the text box: turns to the next page, or answers true when the last one is shown.
    private static boolean nextTextPage() {
        if (textPage >= textPageCount - 1) {
            return true;
        }
        textPage++;
        return false;
    }

    // Turns to the previous page, or answers true when the first one is shown.
    private static boolean previousTextPage() {
        if (textPage <= 0) {
            return true;
        }
        textPage--;
        return false;
    }

   static Sprite confirmButton2;
   static int[] bonusTable2;
   static int[] timeTable;
   static int viewX;
   static int viewY;
   static int viewWidth;
   static int viewHeight;
   static int lastTick;
   static int frameCount;


   private static final int[] eightWeights = new int[] { 8, 8, 8, 8};
   private static final int[] sixWeights = new int[] { 6, 6, 6, 6};

   private static final int[] speedTable3 = new int[] { 40, 60, 80, 100, 120 };
   private static int sliderPos;

   private static SpriteSheet mainSheet = null;
   private static SpriteSheet hudSheet = null;
   private static SpriteSheet overlaySheet = null;
   private static SpriteSheet extraSheet = null;

   private static Sprite pointer;
   private static Sprite ballSprite, splashSprite;
   private static int shotPhase = -1;
   private static int phaseTimer;

   private static byte roundsWon = 0;
   private static final int[] fourTable2 = new int[] { 4, 4, 4, 4};
   private static final int[] tenTable = new int[] { 10, 10, 10, 10};
   private static final int[] stepWeights = new int[] { 1, 1, 1, 1};
   private static final int[] animFrames22 = new int[] { 3, 3, 3, 3};
   private static final int[] rotationStepMid = new int[] { 5, 5, 5, 5};
   private static final int[] recoilStep = new int[] { 2, 2, 2, 2};
   private static final int[] burstFrames2 = new int[] { 4, 4, 4, 4};
   private static final int[] frameDelays2 = new int[] { 6, 6, 6, 6};
   private static final int[] pulseStep = new int[] { 9, 9, 9, 9};
   private static final int[] burstStep2 = new int[] { 14, 14, 14, 14};

   private static final int[] carFrameDelays = new int[] { 11, 11, 11, 11}, carFrameCounts = new int[] { 7, 7, 7, 7}, sixteenWeights = new int[] { 16, 16, 16, 16},
            thirteenWeights = new int[] { 13, 13, 13, 13};

   static SpriteSheet bgSprite2;

   private static final int[] fallTable = new int[] { 4, 28, 8, 16, 20, 0, 32, 12, 24, 0, 28, 32, 36, 40, 48, 49};
   private static final int[] fallTableAlt = new int[] { 4, 28, 28, 28, 4, 0, 32, 28, 28, 0, 28, 32, 28, 28, 48, 47};

   static byte lastFirstStageWins, lastSecondStageWins;
   static int previousRecord, finishAmount;
   static int livesBeforeTurn;
   private static byte roundsLost;
   private static int targetIndex, shotDelay, shakeX, shakeY;
   private static boolean showChargeHint;
   private static int sliderSpeed;
   private static int chargeRate, targetHealth;
   private static boolean manualAim, captionTurn;
   static boolean chargeHeld;
   private static boolean splashActive;
   static boolean viewMoving;
   private static byte followedActor, followFraming;


   private static int scrollLimit;

   private static final int VIEW_WIDTH_SHIFT = 12;
   private static final int VIEW_WIDTH_MASK = 0xfff000, VIEW_HEIGHT_MASK = 0xfff;
   private static final int MAIN_LAYER = 0;


   private static boolean moveCursorDown() {
      // Returns true when the cursor is already on the last entry and cannot move, and false after
      // it moves.
      if (sliderPos < textPageCount - 1) {
         sliderPos++;
         return false;
      } else
         return true;
   }

   private static boolean moveCursorUp() {
      if (sliderPos > 0) {
         sliderPos--;
         return false;
      } else
         return true;
   }

   private static void clearListCursor() {
      // 9999 lies past any real entry, so no item shows as selected.
      sliderPos = 9999;
   }

   private static void drawTurnBoardText(int index, String text, int font, boolean small) {
      int anchor = small ? 3 : 6;
      // turnBoardSlots holds x,y pairs of offsets from the screen centre, one pair per text slot
      // index.
      int x = turnBoardSlots[2 * index + 0] + GameCanvas.getScreenWidth() / 2;
      int y = turnBoardSlots[2 * index + 1] + GameCanvas.getScreenHeight() / 2;
      // Slot 0 is the title: it scrolls with turnBoardTitleTime and is drawn 15 pixels lower.
      if (index == 0) {
         drawScrollingText(bgSprite2, text, x, y + 15, anchor, turnBoardTitleTime);
         return;
      }
      drawText(font, text, x, y, anchor);
   }

   private static void resetTurnBoard() {
      frameTickK = 0;
      turnBoardTime = 0;
      turnBoardOverlay = null;
      clearTextCache();
      frameTickK = 0;
      turnBoardTitleTime = 0;
   }

   /**
    * @return true if done
    */
   private static boolean runTurnBoard() {
      Graphics offscreenGraphics = GameCanvas.graphics;
      SpriteSheet sprite = getHudSprite();
      int logoX = GameCanvas.getScreenWidth() / 2;
      int logoY = GameCanvas.getScreenHeight() / 2;
      boolean isFirstStage = lastGameMode == 0;
      boolean isSecondStage = lastGameMode == 1;
      boolean isBossStage = lastGameMode == 2;
      boolean isCodeWordStage = lastGameMode == 3;
      boolean isTreasureStage = lastGameMode == 4;
      // boardStage and stageTime are snapshots taken at entry. Steps below that bump frameTickK
      // still test the old boardStage, so at most one stage change is seen per call.
      int boardStage = frameTickK;
      int stageTime = turnBoardTime;
      boolean keyWasPressed = keyPressed;
      // Mode 3 skips the whole sequence and reports it as done at once.
      if (isCodeWordStage)
         return true;
      turnBoardSlots = sprite.getFrameMarkers(17);
      renderTitle();
      // Stage 0 only loads the overlay sheet; drawing it at the end of the method needs it to be
      // non-null.
      if (boardStage == 0) {
         if (turnBoardOverlay == null) {
            turnBoardOverlay = MathUtil.loadSheet("/23", 0, false); //$NON-NLS-1$
         }
         ++frameTickK;
      }

      final int slideDuration = 600;
      int slideDistance = GameCanvas.getScreenWidth() * 2;
      int scroll = 0;
      if (boardStage == 1) {
         // The panels slide in from off-screen. Example: on a 240-wide screen, scroll starts at
         // -480 and reaches 0 after 1200 ms, since the speed is 240 px per 600 ms.
         int pos = stageTime * GameCanvas.getScreenWidth() / slideDuration;
         scroll = pos - slideDistance;
         scroll = Math.min(scroll, 0);

         if (scroll == 0) {
            ++frameTickK;
         }
      }

      // Every panel drawn between these two calls is shifted by scroll; the shift is undone after
      // them so the frame and title stay put.
      GameCanvas.translate(scroll, 0);
      if (boardStage >= 1) {
         if (isTreasureStage) {
            sprite.drawFrame(offscreenGraphics, 18, logoX, logoY, 0);
            drawTurnBoardText(1, GameCanvas.getText(186), 0, false);
            drawTurnBoardText(6, new StringBuffer().append("").append(previousRecord).toString(), 3, true); //$NON-NLS-1$
            drawTurnBoardText(2, GameCanvas.getText(187), 0, false);
            drawTurnBoardText(7, new StringBuffer().append("").append(bonusScore).toString(), 3, true); //$NON-NLS-1$
            drawTurnBoardText(3, GameCanvas.getText(188), 0, false);
            drawTurnBoardText(8, new StringBuffer().append("").append(bonusTurns).toString(), 2, true); //$NON-NLS-1$
            sprite.drawFrame(offscreenGraphics, 32 + GameCanvas.tickCount % 4, logoX, logoY, 0);
         } else {

            if (isBossStage) {
               sprite.drawFrame(offscreenGraphics, 19, logoX, logoY, 0);
            } else {
               sprite.drawFrame(offscreenGraphics, 17, logoX, logoY, 0);
            }
            drawTurnBoardText(1, GameCanvas.getText(183), 0, false);
            drawTurnBoardText(6, new StringBuffer().append("").append(MathUtil.formatValue((int) getElapsed())).toString(), 2, true); //$NON-NLS-1$

            sprite.drawFrame(offscreenGraphics, 20, logoX, logoY, 0);

            if (isBossStage) {
               drawTurnBoardText(2, GameCanvas.getText(185), 0, false);
               drawTurnBoardText(7, MathUtil.formatValue(extraTime * 1000), 2, true);
               sprite.drawFrame(offscreenGraphics, 21, logoX, logoY, 0);
               drawTurnBoardText(3, GameCanvas.getText(189), 0, false);
               drawTurnBoardText(8, new StringBuffer().append("").append(turnCounter).append("/").append(2).toString(), 2, false); //$NON-NLS-1$ //$NON-NLS-2$
               drawTurnBoardText(4, GameCanvas.getText(191), 0, false);
               // The frame flips every 250 ms between the livesLeft frame and the livesBeforeTurn
               // frame, making it blink when the two differ.
               sprite.drawFrame(offscreenGraphics, 36 + (turnBoardTime % 500 < 250 ? (int) livesLeft : livesBeforeTurn), logoX, logoY - 41, 0);
            } else {
               drawTurnBoardText(2, GameCanvas.getText(184), 0, false);
               short recordTime = getRecordTime(levelIndex, getMinigameId());
               drawTurnBoardText(7, new StringBuffer().append("").append(MathUtil.formatValue(recordTime * 1000)).toString(), 2, true); //$NON-NLS-1$
               sprite.drawFrame(offscreenGraphics, 21, logoX, logoY, 0);
            }
            if (!isBossStage) {

               if (isFirstStage) {
                  drawTurnBoardText(3, GameCanvas.getText(181), 0, false);
                  sprite.drawFrame(offscreenGraphics, 28 + lastFirstStageWins, logoX, logoY, 0);
               } else if (isSecondStage) {
                  drawTurnBoardText(3, GameCanvas.getText(182), 0, false);
                  sprite.drawFrame(offscreenGraphics, 23 + lastSecondStageWins, logoX, logoY, 0);
               }
               drawTurnBoardText(4, GameCanvas.getText(190), 0, false);
               drawTurnBoardText(9, new StringBuffer().append("").append(lastTurnCounter).append("/").append(4).toString(), 2, false); //$NON-NLS-1$ //$NON-NLS-2$
               drawTurnBoardText(5, GameCanvas.getText(191), 0, false);
               sprite.drawFrame(offscreenGraphics, 36 + (turnBoardTime % 500 < 250 ? (int) livesLeft : livesBeforeTurn), logoX, logoY, 0);
            }
         }
      }

      GameCanvas.translate(-scroll, 0);

      sprite.drawFrame(offscreenGraphics, 16, logoX, logoY, 0);

      // The title only starts scrolling once the panels have finished sliding in.
      if (scroll == 0) {
         turnBoardTitleTime += GameCanvas.tickStep;
      }
      drawTurnBoardText(0, GameCanvas.getText(titleTextId(getMinigameId())), 3, true);
      turnBoardOverlay.drawFrame(offscreenGraphics, 4, logoX, logoY, 0);

      if (boardStage == 2) {
         if (!newUnlockFlag || drawTextPanel(GameCanvas.getText(195), true, true)) {
            ++frameTickK;
         }
      }

      if (boardStage == 3) {

         // The result message only appears when the shown frame actually changes, that is, when
         // livesLeft differs from livesBeforeTurn. For modes other than 0 and 1 the text stays
         // "?".
         if (livesLeft != livesBeforeTurn) {


            String result = "?"; //$NON-NLS-1$

            switch (lastGameMode) {
               case 0 :
                  result = GameCanvas.getText(192);
                  break;
               case 1 :
                  result = GameCanvas.getText(193);
                  break;
               default :
                  break;
            }
            if (drawTextPanel(result, true, true)) {
               ++frameTickK;
            }
         } else
            ++frameTickK;
      }
      if (boardStage == 4) {
         if (livesLeft > 0 || drawTextPanel(GameCanvas.getText(194), true, true)) {
            ++frameTickK;
         }
      }

      if (boardStage == 5) {
         drawBlinkingPrompt(50, 90);
         new StringBuffer().append("Game.pointer_pressed B4:").append(keyPressed); //$NON-NLS-1$
         // keyWasPressed covers a press that came before this frame; a fresh press only counts
         // inside the 240x320 area.
         if (keyWasPressed || keyPressed && isPointerInRect(1, 1, 240, 320)) {
            turnBoardOverlay = null;
            keyPressed = false; // the press is taken: the screen after the board waits for its own
            return true;
         }
      }

      turnBoardTime += GameCanvas.tickStep;


      // On a stage change the stage timer restarts at 0 and the text cache is flushed, so the next
      // stage lays out new text.
      if (boardStage != frameTickK) {
         GameCanvas.refresh();
         turnBoardTime = 0;
         clearTextCache();
      }

      // The press is used up here so that it cannot also advance the next stage.
      if (keyPressed) {
         keyPressed = false;
      }
      return false;
   }


   private static void setViewSize(int x, int y) {
      Sprite.initView(x, y, 24, 24);
      // width in bits 12-23, height in bits 0-11
      viewSize = viewSize | (x << VIEW_WIDTH_SHIFT) | y;
   }


   private static void resetPlayerState(int index) {
      Sprite.releaseLayer(index);
      viewMoving = false;
      hintUsed = false;
      followedActor = -1;
      followFraming = 0;
      viewMoveStep = 0;
      followedPosition = 0;
      viewSize = 0;
      viewPosition = 0;
   }

   static int getStepX() {
      return Sprite.getFrameWidth(MAIN_LAYER) / Sprite.getCellCols(MAIN_LAYER);
   }

   static int getStepY() {
      return Sprite.getFrameHeight(MAIN_LAYER) / Sprite.getCellRows(MAIN_LAYER);
   }

   private static void setDirection(int dir) {
      setFollowTarget(dir, 1);
   }

   private static void setFollowTarget(int followedEntity, int followMode) {
      followedActor = (byte) followedEntity;
      followFraming = (byte) followMode;
   }

   static int getFollowedActor() {
      return followedActor;
   }

   private static void moveViewTo(int x, int y, boolean active) {

      if (active) {
         // This is a three-call state machine: 0 records the start point, 1 steps toward the
         // target until no move is left, and 2 clears the flags so the next move starts over.
         switch (viewMoveStep) {
            case 0 :
               // x in the high 16 bits, y in the low 16 bits
               viewPosition = (((Sprite.getCameraX(MAIN_LAYER)) << 16) | (Sprite.getCameraY(MAIN_LAYER)));
               viewMoving = true;
               ++viewMoveStep;
               return;
            case 1 : {
               // The arithmetic shift brings back the x stored in the high 16 bits, and the mask
               // brings back the y in the low 16 bits.
               int deltaX = x - (viewPosition >> 16);
               int deltaY = y - (viewPosition & 0xffff);
               // The sprite keeps stepping while a move is still needed on an allowed axis.
               // canScrollAxis only returns true for direction 1, so once x is done, a remaining y
               // difference alone does not keep the move going and the cycle advances.
               if ((deltaX != 0 && canScrollAxis(1)) || (deltaY != 0 && canScrollAxis(2))) {
                  int signY = 0;

                  if (deltaY != 0) {
                     signY = deltaY > 0 ? 1 : -1;
                  }
                  int signX = 0;

                  if (deltaX != 0) {
                     signX = deltaX > 0 ? 1 : -1;
                  }
                  // The step is 1 pixel once within 20 pixels of the target on that axis and 15
                  // pixels otherwise. Example: deltaX=50 moves 15, deltaX=12 moves 1, so the
                  // sprite slows down to settle exactly on the target.
                  int strideX = signX * deltaX < 20 ? 1 : 15;
                  int strideY = signY * deltaY < 20 ? 1 : 15;
                  Sprite.setCamera(MAIN_LAYER, (viewPosition >> 16) + signX * strideX, (viewPosition & 0xffff) + signY * strideY);
                  // The start point is re-read after each step, so the next call measures the
                  // delta from where the sprite actually ended up.
                  viewPosition = (((Sprite.getCameraX(MAIN_LAYER)) << 16) | (Sprite.getCameraY(MAIN_LAYER)));
                  return;
               }
               ++viewMoveStep;
               return;
            }
            case 2 :
               viewMoveStep = 0;
               hintUsed = false;
               viewMoving = false;
               break;
            default :
               break;
         }
         return;
      }
      // Without animation the sprite jumps straight to the target.
      Sprite.setCamera(MAIN_LAYER, x, y);

   }


   private static boolean canScrollAxis(int dir) {
      boolean ok = false;
      switch (dir) {
         case 1 :
            if (getLayerWidth() > getViewWidth()) {
               ok = true;
            }
            break;
         default :
            break;
      }
      return ok;
   }

   private static int findSpan(byte[] grid) {
      for (int row = getViewHeight(); row > 0; --row) {

         // The column is always 0, so only the first column of the grid is scanned.
         if (grid[Sprite.cellIndex(MAIN_LAYER, 0 / getStepX(), row / getStepY() - 1)] == 'D') {

            // From a row holding 'D', this scans upward for the first cell whose value is not 4
            // and returns that row minus one cell height; -1 means no 'D' was found.
            for (int i = row; i > 0; --i) {

               final int scanColumn = 0 / getStepX();
               final int stepY = getStepY();
               if (grid[Sprite.cellIndex(MAIN_LAYER, scanColumn, i / stepY - 1)] != 4) {

                  return i - stepY;
               }
            }
         }
      }

      return -1;
   }

   private static int getViewWidth() {
      // Reads the x value that setViewSize stored in bits 12-23.
      return (viewSize & VIEW_WIDTH_MASK) >> VIEW_WIDTH_SHIFT;
   }

   private static int getViewHeight() {
      // Reads the y value that setViewSize stored in bits 0-11.
      return (viewSize & VIEW_HEIGHT_MASK);
   }


   private static void setHintUsed(boolean used) {
      hintUsed = used;
   }

   private static void updateFollowView() {
      if (followedActor == -1)
         return;
      int offsetX = 0;
      int offsetY = 0;
      followedPosition = (((Actor.getX(followedActor)) << 16) | (Actor.getY(followedActor)));
      // Masking out the low half before the shift keeps y from leaking into x; the pair is packed
      // the same way as viewPosition.
      int targetX = (followedPosition & ~0xffff) >> 16;
      int targetY = followedPosition & 0xffff;
      // The tests run in order, and any mode with bit 0 set returns here, so the (followFraming & 3)
      // == 3 branch below is never reached for mode 3.
      if ((followFraming & 1) == 1) {
         moveViewTo(targetX - (getViewWidth() >> 1), targetY - (getViewHeight() >> 1), hintUsed);
         return;
      }
      if ((followFraming & 2) == 2) {
         // Offset from centre is -w/2 + w/4 + w/16. Example: w=64 gives -32+16+4 = -12.
         moveViewTo(targetX - (getViewWidth() >> 1) + (getViewWidth() >> 2) + (getViewWidth() >> 4), targetY - (getViewHeight() >> 1), hintUsed);
         return;
      }
      if ((followFraming & 3) == 3) {
         moveViewTo(targetX - (getViewWidth() >> 1) - (getViewWidth() >> 2), targetY - (getViewHeight() >> 1), hintUsed);
      }
   }

   static int getLayerHeight() {
      return Sprite.getFrameHeight(MAIN_LAYER);
   }

   static int getLayerWidth() {
      return Sprite.getFrameWidth(MAIN_LAYER);
   }

   private static void drawBalanceBackdrop(int backdropLayer) {
      Sprite.drawLayer(GameCanvas.graphics, backdropLayer);
   }

   private static void handleMode15Event(int phase) {
      switch (phase) {
         case 0 :
            break;
         case 1 :
            if (!continueLoading()) {
               loadDuel();
               setDuelState(0);
               clearResourceCache();
               return;
            }
            return;
         case 2 :
            startTimer(60000, true);
            playTone(0, 4, 0);
            return;
         case 3 :
            updateDuel();
            return;
         case 4 :
            handleDuelInput();
            return;
         case 5 :
            drawDuel();
            return;
         case 6 :
            releaseDuel();
            return;
         case 7 :
            releaseDuel();
            break;
         default :
            return;
      }
      // Only phases 0 and 7 fall through to prepareDuel; every other phase returns before it.
      prepareDuel();
   }

   private static void handleDuelInput() {
      int key = -10000;
      switch (stateCode) {
         case 2 :
            switch (shotPhase) {
               case 0 :
                  if (manualAim) {
                     if (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(11)) {
                        // a key sets keyPressed too, and no key release clears it: it must not hold the button
                        chargeHeld = true;
                        keyPressed = false;
                     } else if (keyPressed) {
                        // The flag is set if any board entry matches and is never cleared here;
                        // only a release clears it.
                        for (int i = 0; i < chargeButtonRect.length; i++) {
                           if (isPointerOver(chargeButtonRect[i])) {
                              chargeHeld = true;
                           }
                        }
                     } else {
                        key = 11;
                        chargeHeld = false;
                     }

                     if (chargeHeld) {
                        addAccuracy(chargeRate);
                     }
                     // A round ends on release (key 11) or when the bucket is full. A reading
                     // under 10 is thrown away and the bucket restarts, while 10 or more starts
                     // the throw, its step time picked from chargeLevel.
                     if (accuracyBucket != 0 && (key == 11 || key == 5 || accuracyBucket == 100)) {
                        if (accuracyBucket >= 10) {
                           shotPhase = 1;
                           pointer.setAnimation(1, 1);
                           pointer.duration = (5 - chargeLevel - 1 + 4) * 10;
                           chargeLevel = 0;
                        } else {
                           accuracyBucket = 0;
                        }
                        showChargeHint = false;
                     }
                  }
                  return;
               default :
                  return;
            }
         default :
            break;
      }
   }

   private static void toggleTurn() {
      manualAim = !manualAim;
      new StringBuffer().append("Changed is player turn").append(manualAim); //$NON-NLS-1$
      if (manualAim) {
         return;
      }
      shotDelay = 3000;
   }

   private static void setDuelState(int duelState) {
      stateCode = duelState;
      // Entering state 1 or 3 sets a one-second timer, clears the timeline and plays tone 7 or 6
      // to match.
      if (duelState == 1 || duelState == 3) {
         phaseTimer = 1000;
         disableTimer();
         playTone(0, stateCode == 1 ? 7 : 6, 1);
      }
   }

   private static void addAccuracy(int amount) {
      accuracyBucket += amount;
      // The bucket is capped at 100, which the meter and the full-bucket end test both depend on.
      if (accuracyBucket > 100) {
         accuracyBucket = 100;
      }
   }

   private static void updateSliderSpeed() {
      if (!manualAim) {
         sliderSpeed = 2;
      } else if (accuracyBucket >= 70) {
         sliderSpeed = 5;
      } else if (accuracyBucket >= 50) {
         sliderSpeed = 4;
      } else if (accuracyBucket >= 30) {
         sliderSpeed = 3;
      } else if (accuracyBucket >= 15) {
         sliderSpeed = 2;
      }
      // This is checked last, so a score of zero or below forces step 1 whatever the turn or
      // accuracy.
      if (targetHealth <= 0) {
         sliderSpeed = 1;
      }
   }

   private static void drawDuel() {
      drawDuelBackdrop();

      if (shotPhase != 2 && stateCode != 3 && stateCode != 1 && currentMode > 1) {
         drawCaption(manualAim);
      }

      switch (stateCode) {
         case 1 :
         case 3 :
            drawTargets();
            break;
         case 2 :
            drawTargets();
            switch (shotPhase) {
               case 0 : {
                  // On the opponent's turn the pointer is drawn 240 pixels to the right.
                  int sideShift = manualAim ? 0 : 240;
                  // Frame 5-chargeLevel picks from 4 levels of quarter ranges. Example: 60 gives
                  // chargeLevel 3 and frame 2; 10 or less uses frame 29 instead.
                  if (accuracyBucket <= 10) {
                     pointer.sheet.drawFrame(GameCanvas.graphics, 29, pendulumX + sideShift + targetIndex * 30, Layout.cursorY, manualAim ? 0 : 1);
                  } else {
                     if (accuracyBucket > 75) {
                        chargeLevel = 4;
                     } else if (accuracyBucket <= 75 && accuracyBucket > 50) {
                        chargeLevel = 3;
                     } else if (accuracyBucket <= 50 && accuracyBucket > 25) {
                        chargeLevel = 2;
                     } else if (accuracyBucket <= 25) {
                        chargeLevel = 1;
                     }
                     pointer.sheet.drawFrame(GameCanvas.graphics, 5 - chargeLevel, pendulumX + sideShift + targetIndex * 30, Layout.cursorY, manualAim ? 0 : 1);
                  }
                  drawPointerMarker();
                  break;
               }
               case 1 : {
                  pointer.flags = manualAim ? 0 : 1;
                  int sideShift = manualAim ? 0 : 240;
                  int damageDrop = targetSprites[targetIndex].frame * 3;
                  pointer.setPosition(pendulumX + sideShift + targetIndex * 30, Layout.cursorY + damageDrop);
                  if (currentMode > 1 && roundsWon < 2 && roundsLost < 2) {
                     pointer.draw();
                  }
                  break;
               }
               case 2 : {
                  int shift = manualAim ? -120 : 360;
                  pointer.sheet.drawFrame(GameCanvas.graphics, 29, pendulumX + targetIndex * 30 + shift, Layout.cursorY, manualAim ? 0 : 1);
                  new StringBuffer().append("_X ").append(pendulumX + shift); //$NON-NLS-1$
                  break;
               }
               default :
                  break;
            }
            if (roundsWon < 2 && roundsLost < 2) {
               drawMeter();
            }
            break;
         default :
            break;
      }

      if (splashSprite.isFinished()) {

         splashActive = false;
      }
      drawDuelPanels();
      if (readyGoSprite.isFinished() && showChargeHint && levelIndex == 0) {
         drawSideIcon();
      }
      if (stateCode != 3 && stateCode != 1 && currentMode > 1) {

         if (chargeHeld) {
            pointer.sheet.drawFrame(GameCanvas.graphics, 53, 221, 115, 0);
            return;
         }
         pointer.sheet.drawFrame(GameCanvas.graphics, 52, 221, 115, 0);
      }
   }

   private static void drawSideIcon() {
      if (stateCode != 2) {
         return;
      }
      int x = Layout.marginX;
      int y = Layout.targetY - 47;
      extraSheet.drawFrame(GameCanvas.graphics, 17, x, y, 0);
   }

   private static void drawPointerMarker() {
      mainSheet.drawFrame(GameCanvas.graphics, 33, Layout.barLeft + targetIndex * 30 - 30 + (trackSpan >> 1), 160, 0);

      ballSprite.setPosition(Layout.barLeft + pendulumX - 7 + (trackSpan >> 1) + targetIndex * 30, 160);

      ballSprite.draw();
   }

   private static void drawCaption(boolean playerTurn) {
      if (captionTurn != playerTurn) {
         captionTurn = playerTurn;
         captionRise = 0;
      }

      int captionY;
      // The caption drifts up one pixel per frame from messageStartY and disappears once it
      // reaches messageEndY. A change of turn restarts it.
      if ((captionY = Layout.messageStartY - captionRise) > Layout.messageEndY) {
         captionRise++;
         drawText(0, GameCanvas.getText(playerTurn ? 71 : 72), Layout.marginX, captionY, 3);
      }
   }

   private static void drawDuelPanels() {
      topSprite.drawFrame(GameCanvas.graphics, 40, 35, Layout.footerY, 0);
      topSprite.drawFrame(GameCanvas.graphics, 41, GameCanvas.getScreenWidth() - 40, Layout.footerY, 0);
      topSprite.drawFrame(GameCanvas.graphics, 42, manualAim ? 35 : 200, Layout.footerY, 0);
      for (int i = 0; i < roundsWon; i++) {
         topSprite.drawFrame(GameCanvas.graphics, 43, 35 + i * 15, Layout.footerY, 0);
      }
      for (int i = 0; i < roundsLost; i++) {
         topSprite.drawFrame(GameCanvas.graphics, 43, Layout.secondaryX + i * 15, Layout.footerY, 0);
      }

      if (currentMode > 1 && splashActive) {
         splashSprite.draw();
      }

   }

   private static void drawDuelBackdrop() {
      // The static backdrop is drawn once into a 240x320 image and reused. Its contents use the
      // jitter offsets from the first frame only, and later jitter just moves the whole image.
      if (shotDuelBackdrop == null) {
         shotDuelBackdrop = Image.createImage(240, 320);
         shotDuelBackdropGraphics = shotDuelBackdrop.getGraphics();
         hudSheet.drawFrame(shotDuelBackdropGraphics, 0, 120 + shakeX, 127 + shakeY, 0);
         hudSheet.drawFrame(shotDuelBackdropGraphics, 1, 120 + shakeX, 127 + shakeY, 0);
         overlaySheet.drawFrame(shotDuelBackdropGraphics, 0, 120 + shakeX, 140 + shakeY, 0);
         mainSheet.drawFrame(shotDuelBackdropGraphics, 0, 120 + shakeX, GameCanvas.getScreenHeight() - 5 + shakeY, 0);
      }
      GameCanvas.graphics.drawImage(shotDuelBackdrop, shakeX, shakeY, 0);
   }

   private static void drawTargets() {
      // A target shows its damage: health 100 is step 0 and every 10 points lost one step more,
      // up to the last step, the knocked-down target.
      int damageStep = stepCount(targetSprites[targetIndex]) - targetHealth / 10;
      if (damageStep >= stepCount(targetSprites[targetIndex])) {
         damageStep--;
      }
      targetSprites[targetIndex].setFrame(damageStep);
      for (int i = 0; i < targetIndex + 1; i++) {
         if (i != targetIndex) {
            targetSprites[i].setFrame(9);
         }
         targetSprites[i].setPosition(Layout.marginX + i * 30 + shakeX, Layout.targetY + shakeY);
         if (stateCode != 3 && stateCode != 1 && roundsWon < 2 && roundsLost < 2) {
            targetSprites[i].draw();
         } else {
            // Outside active play every gate shows its last step, and only gates up to
            // the number of rounds played are shown.
            targetSprites[i].setFrame(stepCount(targetSprites[i]) - 1);
            if (i < roundsWon + roundsLost) {
               targetSprites[i].draw();
            }
         }
      }
   }

   private static void drawMeter() {
      // The bar height is 99*bucket/100 - 2 pixels, anchored at the bottom of a 99-pixel track.
      // Example: a bucket of 50 gives 47 pixels drawn from panelY+52.
      GameCanvas.setClip(Layout.panelX + 1, Layout.panelY + 99 - ((99 * accuracyBucket / 100) - 2), 18, (99 * accuracyBucket / 100) - 2);
      mainSheet.drawFrame(GameCanvas.graphics, 28, Layout.panelX + 3, Layout.panelY + 3, 0);
      GameCanvas.setClip(0, 0, 240, 320);
      mainSheet.drawFrame(GameCanvas.graphics, 27, Layout.panelX, Layout.panelY, 0);
      if (accuracyBucket != 0) {
         mainSheet.drawFrame(GameCanvas.graphics, 17, Layout.panelX - 10, Layout.panelY + 99 - ((99 * accuracyBucket / 100) - 2), 0);
      }
   }

   private static void jitterView() {
      // Each axis moves by a random amount from -2 to +2. The offsets build up from call to call
      // and are not reset here.
      int dx = MathUtil.nextInt(5) - 2;
      int dy = MathUtil.nextInt(5) - 2;
      shakeX += dx;
      shakeY += dy;
   }


    // The steps of a sprite's animation.
    private static int stepCount(Sprite s) {
        return s.sheet.animStarts[s.animation + 1] - s.sheet.animStarts[s.animation];
    }

    static byte[] resourceData;
    static byte[] saveData;
    static int offsetY;
    static int selection;
    static int counter;
    static int timerValue;
    static byte[][] dataTable;
    public static boolean hasPlayed = false;
    static boolean suspended;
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
    private static Sprite baseSprite;
    private static Sprite hudSprite;
    private static SpriteSheet popupSheet;
    private static final int[] cellHeights = {8, 8, 8, 8};
    private static final int[] cellGaps = {1, 1, 1, 1};
    private static final int[] columnGaps = {2, 2, 2, 2};
    private static final int[] borderSizes = {4, 4, 4, 4};
    private static final int[] iconSizes = {16, 16, 16, 16};
    private static final int[] frameOffsets = {4, 28, 8, 16, 20, 0, 32, 12, 24, 0, 28, 32, 36, 40, 48, 49};
    private static final int[] frameWidths2 = {4, 28, 28, 28, 4, 0, 32, 28, 28, 0, 28, 32, 28, 28, 48, 47};
    private static final int[] frameIds = {7, 8, 11, 12, 13, 0, 1, 15};
    private static SpriteSheet bonusSheet;
    static int sessionCount;
    private static int scrollIndex;
    static int sequenceIndex;
    static boolean episodeContinuable;
    static int episodeRecord;
    // a set bit marks an episode that is still locked
    static int lockedEpisodes;
    static byte teamSize;
    static boolean firstUnlockDone;
    static int bonusTurns;
    static boolean recordBeaten;
    static int unlockedEpisode;
    static byte playedCount;
    private static int sliderRange;
    private static int hitEffectTimer;
    // damage / 10 of a shot charged over 75, over 25, less
    private static final int[] shotPowers = {5, 3, 2};
    // the CPU sees the slider up to this many percent too far right, by difficulty
    private static final int[] aimJitter = {60, 25, 1};
    private static boolean movingRight;
    private static boolean hitEffectActive;
    private static int menuTimer;
    private static int menuCursor3;

    private static void updateDuel() {
        updateSliderSpeed();
        hudSprite.update(GameCanvas.tickStep);
        // One target sprite is used per round played, capped at the third one, so index 2 is
        // reused once more than 3 rounds have been counted.
        targetIndex = roundsWon + roundsLost;
        if (targetIndex >= 3) {
            targetIndex = 2;
        }

        switch (stateCode) {
            case 0:
                if (readyGoSprite.isFinished()) {
                    setDuelState(2);
                    shotPhase = 0;
                }
                phaseTimer = 1000;
                return;
            case 1:
            case 3:
                phaseTimer -= GameCanvas.tickStep;
                boolean won = stateCode == 1;
                // The result screen stays for the 1000 ms set while in phase 0. After that,
                // canAdvance must also agree before the minigame closes.
                if (phaseTimer < 0 && canAdvance(won)) {
                    if (won && isEpisodeMode()) {
                        boolean flawless = roundsLost == 0;
                        // Extra time is 3, 4 or 5 by levelIndex, doubled when no round was lost.
                        // For example, levelIndex 2 with no lost rounds gives 5 * 2 = 10. The
                        // array index assumes levelIndex stays within 0 to 2.
                        int bonusByLevel[] = new int[]{3, 4, 5};
                        int bonus = bonusByLevel[levelIndex] * (flawless ? 2 : 1);
                        new StringBuffer().append("flawless victory (x2): ").append(flawless);
                        new StringBuffer().append("extra time added: ").append(bonus);
                        extraTime += bonus;
                    }

                    closeMinigame(won);
                    setDuelState(-1);
                    return;
                }
                break;
            case 2:
                pointer.update(GameCanvas.tickStep);
                targetSprites[targetIndex].update(GameCanvas.tickStep);
                ballSprite.update(GameCanvas.tickStep);
                if (splashSprite.isFinished()) {
                    splashActive = false;
                }
                if (splashActive) {
                    splashSprite.update(GameCanvas.tickStep);
                }
                if (hitEffectActive) {
                    jitterView();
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
                        setDuelState(3);
                    } else if (roundsWon >= 2) {
                        setDuelState(1);
                    }
                }

                // No more slider input is processed once either side holds 2 rounds.
                if (roundsWon >= 2 || roundsLost >= 2) {
                    return;
                }

                switch (shotPhase) {
                    case 0:
                        if (!manualAim) {
                            updateCpuAim();
                        }

                        // The slider bounces around -25 within plus or minus sliderRange. With
                        // range 20 it travels between -45 and -5, moving sliderSpeed units per
                        // update.
                        if (movingRight) {
                            if (pendulumX < -25 + sliderRange) {
                                pendulumX += sliderSpeed;
                            } else {
                                movingRight = !movingRight;
                            }
                        } else {
                            if (pendulumX > -25 - sliderRange) {
                                pendulumX -= sliderSpeed;
                            } else {
                                movingRight = !movingRight;
                            }
                        }
                        break;

                    case 1:
                        if (!manualAim) {
                            if (captionRise >= Layout.messageStartY - Layout.messageEndY) {
                                updateCpuAim();
                            }
                        }

                        // The slider keeps moving only during the first cursor frames. Once the
                        // cursor animation ends, the shot is resolved exactly once, because
                        // shotPhase leaves 1.
                        if (pointer.frame <= 5) {
                            if (movingRight) {
                                if (pendulumX < -25 + sliderRange) {
                                    pendulumX += sliderSpeed;
                                } else {
                                    movingRight = !movingRight;
                                }
                            } else {
                                if (pendulumX > -25 - sliderRange) {
                                    pendulumX -= sliderSpeed;
                                } else {
                                    movingRight = !movingRight;
                                }
                            }
                        } else if (pointer.isFinished()) {
                            shotPhase = 2;
                            // pendulumX is relative; adding Layout.sliderOffset gives the position
                            // compared against the hit zones on the bar.
                            int hitPos = pendulumX + Layout.sliderOffset;
                            if (hitPos > Layout.hitZoneLeft && hitPos < Layout.hitZoneRight) {
                                // full hit inside the centre zone
                                targetHealth = targetHealth - (getShotPower() * 10);
                                hitEffectTimer = 40;
                                hitEffectActive = true;
                                playTone(1, 11, 1);
                            } else if ((hitPos > Layout.barLeft && hitPos < Layout.hitZoneLeft) || (hitPos > Layout.hitZoneRight && hitPos < Layout.barRight)) {
                                // half damage on either side of the centre zone
                                targetHealth = targetHealth - ((getShotPower() * 10) / 2);
                            }

                            toggleTurn();
                            accuracyBucket = 0;
                        }

                        // A knocked-down target resets health to 100 for the next round. The
                        // splash appears under the scoring side, shifted 15 pixels for each round
                        // already won or lost.
                        if (targetHealth <= 0) {
                            shakeX = 0;
                            shakeY = 0;
                            splashActive = true;
                            splashSprite.setAnimation(6, 1);
                            int splashX = (!manualAim ? 35 + (roundsWon * 15) : Layout.secondaryX + (roundsLost * 15));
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
                            setDuelState(1);
                        }
                        if (roundsLost >= 3) {
                            setDuelState(3);
                        }
                        break;
                    case 2:
                        // After a shot the slider slides off one edge, 5 units per update, and
                        // then restarts from -25 in state 0.
                        if (!manualAim) {
                            if (pendulumX < -Layout.marginX) {
                                shotPhase = 0;
                                pendulumX = -25;
                            }
                            pendulumX -= 5;
                        } else {
                            if (pendulumX > Layout.marginX) {
                                shotPhase = 0;
                                pendulumX = -25;
                            }
                            pendulumX += 5;
                        }
                        break;
                }
        }
    }

    /**
     * Drives the automatic aim. A jittered position decides when to fire, once the countdown in
     * shotDelay has run out.
     */
    private static void updateCpuAim() {
        switch (shotPhase) {
            case 0:
                int aimPos = pendulumX + Layout.sliderOffset;
                // random aim error, in percent of the current position
                int jitterPercent = MathUtil.nextInt(aimJitter[levelIndex]);
                // The jitter is a percentage of the position. For example, position 40 with a
                // jitter of 10 gives 40 + 4 = 44.
                aimPos = aimPos + ((aimPos * jitterPercent) / 100);

                // A new shot strength is rolled only at the moment shotDelay equals exactly 3000.
                if (shotDelay == 3000) {
                    accuracyBucket = MathUtil.nextInt(100);
                }
                if (shotDelay <= 0 && aimPos <= Layout.hitZoneRight && aimPos >= Layout.hitZoneLeft) {
                    shotPhase = 1;
                    pointer.setAnimation(1, 1);

                    // A higher chargeLevel shortens the cursor frame delay. Level 0 gives 5 - 0 - 1
                    // + 4 = 8.
                    pointer.duration = (5 - chargeLevel - 1 + 4) * 10;

                }
                shotDelay -= GameCanvas.tickStep;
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
    private static void releaseDuel() {
        if (mainSheet != null) {
            mainSheet.release();
        }
        mainSheet = null;
        if (hudSheet != null) {
            hudSheet.release();
        }
        hudSheet = null;
        if (overlaySheet != null) {
            overlaySheet.release();
        }
        splashSprite.setAnimation(-1, -1);
        overlaySheet = null;
        roundsWon = 0;
        roundsLost = 0;
        accuracyBucket = 0;
        hitEffectActive = false;
        targetIndex = 0;
        splashActive = false;
        shotDuelBackdrop = null;
        GameCanvas.releaseResources();
    }

    private static void prepareDuel() {
        byte packTypes[] = new byte[]{8, 8, 0};
        String packNames[] = new String[]{"/16", "/12", "/11"};
        int packEntries[] = new int[]{2, 3, 2};

        setMessage(GameCanvas.getText(159));

        queueResources(packTypes, packNames, packEntries, 2);

        startTimer(0, false);
    }

    /**
     * Maps accuracyBucket from 0 to 99 onto three powers: above 75 uses index 0, from 26 to 75 uses
     * index 1, and 25 or below uses index 2. Damage is ten times the power, halved outside the
     * centre zone.
     */
    private static int getShotPower() {
        int shotPower = 0;
        if (accuracyBucket > 75) {
            shotPower = shotPowers[0];
        } else if (accuracyBucket <= 75 && accuracyBucket > 25) {
            shotPower = shotPowers[1];
        } else if (accuracyBucket <= 25) {
            shotPower = shotPowers[2];
        }
        return shotPower;
    }

    private static void loadDuel() {

        shakeX = 0;
        shakeY = 0;
        pointer = new Sprite();
        targetSprites = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            targetSprites[i] = new Sprite();
        }
        baseSprite = new Sprite();
        ballSprite = new Sprite();
        splashSprite = new Sprite();
        mainSheet = (SpriteSheet) loadResource("/16", 1);
        topSprite = mainSheet;
        pointer.setSheet(mainSheet);
        for (int i = 0; i < 3; i++) {
            targetSprites[i].setSheet(mainSheet);
        }
        baseSprite.setSheet(mainSheet);
        ballSprite.setSheet(topSprite);
        splashSprite.setSheet(mainSheet);
        pendulumX = -25;
        pointer.setPosition(pendulumX + (targetIndex * 30), Layout.cursorY);
        ballSprite.setPosition(Layout.barLeft - 7 + pendulumX + (trackSpan >> 1), 160);
        ballSprite.setAnimation(4, -1);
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
        if (levelIndex == 0) {
            showChargeHint = true;
        }
        initDuelParams();
    }

    /**
     * All three difficulties currently use the same slider settings; only aimJitter and
     * shotPowers, indexed elsewhere, can differ.
     */
    private static void initDuelParams() {
        manualAim = true;
        switch (levelIndex) {
            case 0:
                sliderSpeed = 1;
                chargeRate = 1;
                sliderRange = 20;
                targetHealth = 100;
                break;
            case 1:
                sliderSpeed = 1;
                chargeRate = 1;
                sliderRange = 20;
                targetHealth = 100;
                break;
            case 2:
                sliderSpeed = 1;
                chargeRate = 1;
                sliderRange = 20;
                targetHealth = 100;
                break;
        }
    }

    private static void startRound(int diff, int minigame) {
        levelIndex = (byte) diff;
        selectMinigame(minigame);
        playMode = 0;
        shuffleMinigamePool();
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

        writeSave();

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

        restorePlayed();
        playMode = 1;
        if (episodeIndex == 0) {
            sequenceIndex = 0;
        }
        nextMinigame(true);
    }

    private static void resetProgress() {
        randomSeed = MathUtil.nextInt(Integer.MAX_VALUE);
        episodeContinuable = false;
        GameCanvas.setSeed(randomSeed);
        turnsPlayed = 0;
        episodeIndex = 0;
        livesLeft = 3;
        firstStageWins = 0;
        secondStageWins = 0;
        shuffleMinigamePool();
        extraTime = 0;
        gameMode = 0;
        firstUnlockDone = false;
        savedPlayedCount = 0;
    }

    /**
     * Refills the pool with the five fixed ids and shuffles it with random swap partners over the
     * whole array.
     */
    private static void shuffleMinigamePool() {
        teamLooks[0] = 0;
        teamLooks[1] = 2;
        teamLooks[2] = 3;
        teamLooks[3] = 16;
        teamLooks[4] = 17;
        for (int i = teamLooks.length - 1; i >= 0; i--) {
            int j = MathUtil.nextInt(teamLooks.length);
            byte swap = teamLooks[i];
            teamLooks[i] = teamLooks[j];
            teamLooks[j] = swap;
            // shuffle the first slot again while it holds an excluded minigame
            if (i == 0 && isAltRoute(teamLooks[0])) {
                i++;
            }
        }
        teamSize = (byte) teamLooks.length;
    }

    private static void resetLocks() {
        // 16777215 sets the low 24 bits, so every minigame id from 0 to 23 starts locked on each
        // levelIndex.
        lockedMinigames[0] = 16777215;
        lockedMinigames[1] = 16777215;
        lockedMinigames[2] = 16777215;
        lockedEpisodes = lockedEpisodesAtStart;
        episodeRecord = 0;
    }

    /**
     * Episode 1 alternates between levelIndex 0 and 1, and episode 3 between 1 and 2, switching on
     * each finished minigame through turnsPlayed. Indices outside 0 to 5 keep the previous
     * levelIndex.
     */
    private static void chooseDifficulty() {
        switch (episodeIndex) {
            case 0:
                levelIndex = 0;
                break;
            case 1:
                levelIndex = (byte) (turnsPlayed % 2);
                break;
            case 2:
                levelIndex = 1;
                break;
            case 3:
                levelIndex = (byte) (1 + (turnsPlayed % 2));
                break;
            case 4:
                levelIndex = 2;
                break;
            case 5:
                levelIndex = 2;
                break;
        }
    }

    private static short getRecordTime(int recordLevel, int recordGame) {
        return recordTable[recordLevel][recordGame];
    }

    private static void setRecordTime(int recordLevel, int recordGame, short recordSeconds) {
        recordTable[recordLevel][recordGame] = recordSeconds;
    }

    /**
     * Every record starts at 10 seconds plus 5 per levelIndex row, for example 20 for row 2, and
     * the reset is saved at once.
     */
    private static void resetRecordTimes() throws Exception {
        for (int r = 0; r < recordTable.length; r++) {
            short[] row = recordTable[r];
            for (int c = 0; c < row.length; c++) {
                row[c] = (short) (10 + (r * 5));
            }
        }
        writeSave();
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
            int sameGroups[][] = {
                {4, 3},
                {5, 9, 7}};
            // Counts, per group, how many of the candidate and the last played minigame fall into
            // it. A count of 2 means two members of one group would follow each other, so the
            // candidate is rejected; the candidate equal to the last played one also reaches 2.
            int groupCounts[] = new int[2];
            for (int i = 0; i < sameGroups.length; i++) {
                int groupMembers[] = sameGroups[i];
                for (int j = 0; j < groupMembers.length; j++) {
                    int memberId = groupMembers[j];
                    if (minigame == memberId || last == memberId) {
                        groupCounts[i]++;
                        if (groupCounts[i] >= 2) {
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
     * Rendering only delegates; all drawing happens in drawMinigame.
     */
    static void render() {
        drawMinigame();
    }

    private static void handleMenuKey() throws Exception {
        boolean forceOpen = false;

        // Only the first entry in MenuNavigator.actionRects forces the menu to open. Otherwise the menu
        // closes when menus are disabled, already open, or no session has started yet.
        if (keyPressed) {
            for (int i = 0; i < MenuNavigator.actionRects.length; i++) {
                if (isPointerOver(MenuNavigator.actionRects[i])
                        && i == 0) {
                    forceOpen = true;
                    break;
                }
            }
        }

        if (!forceOpen && (!GameCanvas.menuRequested
                || pauseMenuOpen || sessionCount == 0)) {
            closeMenu();
        } else {
            keyPressed = false;
            pauseMenuOpen = true;
            GameCanvas.gameState = 29;
            // Opening the menu always starts a fresh navigation stack with room for 10 levels,
            // rooted at screen 13.
            MenuNavigator.selectionStack = new int[10];
            MenuNavigator.nodeStack = new int[10];
            MenuNavigator.depth = 0;
            MenuNavigator.nodeStack[MenuNavigator.depth] = 13;
            menuRequested = true;
            if (isChannelZeroPlaying()) {
                stopAudio();
            }
        }
    }

    private static boolean isEpisodeContinuable() {
        return episodeContinuable;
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

    static boolean isLocked(int minigame, int difficultyIndex) {
        return ((lockedMinigames[difficultyIndex] & (1 << minigame)) != 0);
    }

    static boolean isEpisodeLocked(int episode) {
        return ((lockedEpisodes & (1 << episode)) != 0);
    }

    private static void unlockMinigame(int minigame, int difficultyIndex) {
        lockedMinigames[difficultyIndex] &= ~(1 << minigame);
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

        boolean win = hasWon();
        boolean save = false;
        newUnlockFlag = false;
        if (playMode == 0) {
            MenuNavigator.initialize();
            pauseMenuOpen = endRequested = false;
            GameCanvas.gameState = 26;
            playTone(0, 0, 1);
        } else {
            disableTimer();
            turnCounter++;
            lastTurnCounter = turnCounter;
            lastGameMode = gameMode;
            lastFirstStageWins = firstStageWins;
            livesBeforeTurn = livesLeft;
            turnsPlayed++;
            if (win) {
                switch (gameMode) {
                    case 0:
                    case 1:
                    case 2:
                        // Only stages 0 to 2 keep record times. The elapsed time is compared in
                        // whole seconds, so 12.9 s counts as 12.
                        long record = getRecordTime(levelIndex, getMinigameId());
                        short elapsedSeconds = (short) (getElapsed() / 1000L);
                        if (elapsedSeconds < record) {
                            new StringBuffer().append("RECORD TIME BEATEN FOR DIFFICULTY ").append(levelIndex);
                            save = true;
                            setRecordTime(levelIndex, getMinigameId(), elapsedSeconds);
                        }
                        break;
                }
                // The loop unlocks every levelIndex from 0 up to the one just won, so winning on
                // levelIndex 2 also unlocks difficulties 0 and 1.
                if (levelIndex < 3
                        && isLocked(getMinigameId(), levelIndex)) {
                    new StringBuffer().append("MINIGAME UNLOCKED FOR DIFFICULTY ").append(levelIndex);
                    // winning unlocks the minigame on this and every easier levelIndex
                    for (int i = 0; i <= levelIndex; i++) {
                        // newUnlockFlag is raised at most once per run: only for the first unlock
                        // on levelIndex 0 since firstUnlockDone was last cleared.
                        if (!firstUnlockDone
                                && i == 0
                                && isLocked(getMinigameId(), i)) {
                            newUnlockFlag = true;
                            firstUnlockDone = true;
                        }
                        unlockMinigame(getMinigameId(), i);
                    }
                    save = true;
                }
            }
            switch (gameMode) {
                case 0:
                    if (win) {
                        firstStageWins++;
                    }
                    addPlayed(getMinigameId());
                    lastFirstStageWins = firstStageWins;
                    // Stage 0 gives 4 turns to collect 3 wins. A life is lost as soon as the
                    // remaining turns can no longer reach 3. For example, 1 win after turn 3
                    // leaves 1 + 1 = 2, which is below 3.
                    int stage0TurnsLeft = 4 - turnCounter;
                    if (firstStageWins + stage0TurnsLeft < 3) {
                        livesLeft--;
                        firstStageWins = 0;
                        restorePlayed();
                        turnCounter = 0;
                        save = true;
                    } else if (firstStageWins == 3) {
                        turnCounter = 0;
                        gameMode = 1;
                        episodeContinuable = true;
                        backupPlayed();
                        save = true;
                    }
                    GameCanvas.gameState = 79;
                    break;
                case 1:
                    if (win) {
                        secondStageWins++;
                    }
                    addPlayed(getMinigameId());
                    lastSecondStageWins = secondStageWins;
                    // Stage 1 needs 2 wins in 4 turns, with the same early check: 0 wins after
                    // turn 3 gives 0 + 1, which is below 2. Stage 1 only advances once all 4 turns
                    // are used, even if 2 wins came earlier.
                    int stage1TurnsLeft = 4 - turnCounter;
                    if (secondStageWins + stage1TurnsLeft < 2) {
                        livesLeft--;
                        secondStageWins = 0;
                        restorePlayed();
                        turnCounter = 0;
                        save = true;
                    } else if (turnCounter >= 4) {
                        shuffleOrder();
                        turnCounter = 0;
                        gameMode = 2;
                        backupPlayed();
                        save = true;
                    }
                    GameCanvas.gameState = 79;
                    break;
                case 2:
                    addPlayed(getMinigameId());
                    // Stage 2 cannot be lost; after 2 turns it always moves on to stage 3.
                    if (turnCounter >= 2) {
                        gameMode = 3;
                        backupPlayed();
                        save = true;
                    }
                    GameCanvas.gameState = 79;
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
                        bonusScore = getDroppedGold();
                        bonusTurns = getCollectedGold();
                        episodeContinuable = false;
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
                        GameCanvas.gameState = 86;
                    } else {
                        livesLeft--;
                        nextMinigame(false);
                    }
                    break;
            }
            // A run with no lives left goes to state 80, unless state 79 was already set this
            // turn; in that case advanceRound sends it to 80 afterwards.
            if (livesLeft <= 0) {
                episodeContinuable = false;
                save = true;
                if (GameCanvas.gameState != 79) {
                    GameCanvas.gameState = 80;
                }
            }

            GameCanvas.clearKeys();
        }
        if (save) {
            writeSave();
        }
    }

    /**
     * restorePlayed and backupPlayed are a pair: the played list and its length are copied between
     * playedMinigames and savedPlayed, so a lost life rewinds to the last stage change.
     */
    private static void restorePlayed() {
        playedCount = savedPlayedCount;
        try {
            GameCanvas.copyBytes(savedPlayed, 0, playedMinigames, 0,
                    savedPlayed.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void backupPlayed() {
        savedPlayedCount = playedCount;
        try {
            GameCanvas.copyBytes(playedMinigames, 0, savedPlayed, 0,
                    savedPlayed.length);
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
            GameCanvas.gameState = 80;

            resetSceneState();
            return;
        }
        // The intro screen is shown only when the last settled turn changed the stage.
        nextMinigame(lastGameMode != gameMode);
    }

    private static void commitChoice() {
        SpriteSheet.clearCache();
        BG = null;

        if (livesLeft <= 0) {

            GameCanvas.clearKeys();
            MenuNavigator.initialize();
            pauseMenuOpen = endRequested = false;
            GameCanvas.gameState = 26;
            playTone(0, 0, 1);
        } else {
            GameCanvas.gameState = 43;
        }
    }

    /**
     * Chooses the next minigame for the current stage. Stages 3 and 4 are always 16 and 17. Stage
     * 5 selects id 0 and always shows the intro state.
     */
    private static void nextMinigame(boolean intro) {
        int chosenId = 0;
        switch (gameMode) {
            case 0:
                if (episodeIndex == 0) {
                    chosenId = choiceOrder[sequenceIndex % choiceOrder.length];
                    sequenceIndex++;
                    break;
                }
                // outside the first episode stage 0 picks like stage 1
            case 1:
                chosenId = pickMinigame();
                // In stage 1, after exactly one win, minigame 1 is forced if it has not been
                // played yet.
                if (gameMode == 1
                        && secondStageWins == 1
                        && !wasPlayed(1)) {
                    chosenId = 1;
                }
                break;
            case 2:
                chosenId = pickMinigame();
                break;
            case 3:
                chosenId = 16;
                break;
            case 4:
                chosenId = 17;
                break;
            case 5:
                intro = true;
                break;
        }
        selectMinigame(chosenId);
        GameCanvas.gameState = (intro ? introStates[gameMode] : 43);
        resetSceneState();
    }

    private static boolean isEpisodeMode() {
        return playMode == 1;
    }


    // A new minigame or stage starts the cut-scene and round-board sequences from their first step.
    private static void resetSceneState() {
        resetScene();
        resetTurnBoard();
    }

    // Only handleMenuKey calls it, each frame of a running minigame that opens no pause menu:
    // nothing to undo.
    private static void closeMenu() {
    }

    /**
     * All state is static, and the unit tables are parallel arrays indexed by the same unit slot.
     */
    static String[] textLines;
    static String[] labelTexts;
    static Sprite mainSprite;
    static int timeLeft2;
    static int spawnCount;
    static int mapWidth;
    private static int frameCounter = 0;
    private static int hudTick;
    private static String[] cacheNames = new String[64];
    private static int[] cacheKeys = new int[64];
    private static byte loadProgress;
    private static SpriteSheet cursorSprite3;
    private static int speedIndex;
    private static int cursorBlink;
    private static int lastCmd;
    private static int mapHeight;
    private static int stateTimer;
    private static int viewCenter;
    private static int speedTimer;
    private static final int[] defaultSpeeds = { 11, 11, 11, 11 };
    private static int leftSoftKey;
    static boolean stageReady = false;
    static int[][][] typeActions;
    private static int reserved2 = 0;
    private static byte loadStepTotal;
    private static byte groupStartStep;
    private static byte[] resourceTypes;
    private static String[] resourceNames;
    private static int[] resourceEntries;
    private static String currentResource;
    static byte[] groupTypes;
    private static String currentText;
    private static short[] textOffsets;
    static short[] unitIds;
    static byte[] unitPalettes;
    static int[] unitState;
    static int[][] unitClips;
    private static boolean isEpisodeStageOne() { return playMode == 1 && gameMode == 1; }

    // Counts the unit records; records whose type is 9 are not counted
    private static int countUnitRecords(byte[] data) {
        int recordCount = 0;
        for (int i = 0; i < data.length; ) {
            int len = data[i++];
            short unitType = GameCanvas.readShort(data, i);
            if (unitType == 9) {
                i += len * 2; continue;
            }
            i += len * 2;
            recordCount++;
        }
        return recordCount;
    }

    private static void allocUnits(int count) {
        unitCount = count;
        unitTypes = new short[count];
        unitIds = new short[count];
        posX = new int[count];
        posY = new int[count];
        velX = new int[count];
        velY = new int[count];
        altitude = new byte[count];
        unitPalettes = new byte[count];
        // A palette of -1 means the sprite sheet's own palette is left as it is when the unit is drawn.
        for (int i = 0; i < unitPalettes.length; i++) {
            unitPalettes[i] = -1;
        }
        unitSprites = new Sprite[count];
        unitState = new int[count];
        flags = new int[count];
        unitClips = new int[count][];
    }

    private static void loadUnitData(byte[] data) throws Exception {
        allocateEntities(data, 0);
    }

    // Each record: length byte, then type, id, x, y and optional flag shorts; positions are stored as 24.8 fixed point
    private static int allocateEntities(byte[] data, int extra) throws Exception {
        unitCount = countUnitRecords(data);
        // The extra slots are allocated after the loaded units and stay zero or null until
        // initEntity fills them.
        allocUnits(unitCount + extra);
        int unitSlot = 0;
        for (int i = 0; i < data.length; ) {
            int len = data[i++];
            unitSlot -= 0;
            int unitType = GameCanvas.readShort(data, i);
            // countUnitRecords counts no type 9 record, so one is skipped here too
            if (unitType == 9) {
                i += len * 2;
                continue;
            }
            unitTypes[unitSlot] = (short)unitType; i += 2;
            unitIds[unitSlot] = GameCanvas.readShort(data, i); i += 2;
            // Shifting by 8 turns whole pixels into 24.8 fixed point; for example, 100 becomes
            // 25600.
            posX[unitSlot] = GameCanvas.readShort(data, i) << 8; i += 2;
            posY[unitSlot] = GameCanvas.readShort(data, i) << 8; i += 2;
            altitude[unitSlot] = 0;
            // Types of 1000 and above get no sprite, and the update and render paths skip them.
            if (unitTypes[unitSlot] < 1000) {
                unitSprites[unitSlot] = new Sprite();
            }
            unitState[unitSlot] = 0;
            // A fifth short fills the low 16 bits of the flags, and a sixth fills the high 16
            // bits.
            if (len > 4) {
                flags[unitSlot] = GameCanvas.readShort(data, i); i += 2;
                if (len > 5) {
                    flags[unitSlot] |= (GameCanvas.readShort(data, i) << 16); i += 2;
                }
            }
            unitSlot++;
        }
        return unitCount - extra;
    }

    private static void clearUnits() {
        unitTypes = null;
        unitIds = null;
        posX = null;
        posY = null;
        velX = null;
        velY = null;
        altitude = null;
        unitPalettes = null;
        unitSprites = null;
        unitState = null;
        flags = null;
        unitClips = null;
    }

    private static int findUnit(int id) {
        for (int i = 0; i < unitCount; i++) {
            if (unitIds[i] == id) return i;
        }
        return -1;
    }

    private static int[] findUnits(int type) {
        int matchCount = 0;
        for (int i = 0; i < unitTypes.length; i++) {
            if (unitTypes[i] == type) matchCount++;
        }
        if (matchCount == 0) return null;
        int[] matchSlots = new int[matchCount];
        matchCount = 0;
        for (int i = 0; i < unitTypes.length; i++) { if (unitTypes[i] == type) matchSlots[matchCount++] = i; }
        return matchSlots;
    }

    private static void setUnitType(int unitSlot, int type) {
        unitTypes[unitSlot] = (short)type;
        unitSprites[unitSlot].setSheet(typeSheets[type]);
    }

    private static void setUnitPalette(int unitSlot, int paletteId) {
        unitPalettes[unitSlot] = (byte)paletteId;
    }

    private static void setPaletteForSheet(SpriteSheet typeSheet, int paletteId) {
        for (int i = 0; i < unitTypes.length; i++) {
            int type = unitTypes[i];
            if (typeSheets[type] == typeSheet) unitPalettes[i] = (byte)paletteId;
        }
    }

    // The low byte of the unit state holds the action, the next byte the layer
    private static int getUnitAction(int unitSlot) {
        return unitState[unitSlot] & 0xFF;
    }

    /**
     * -256 is ~0xFF, so only the action byte is replaced and the layer byte is kept. For example,
     * 0x0305 with action 7 becomes 0x0307.
     */
    private static void setUnitAction(int unitSlot, int action) {
        unitState[unitSlot] &= -256;
        unitState[unitSlot] |= (action & 0xFF);
        // The animation row is the first frame entry of the action plus the layer offset.
        if (action != -1) {
            int type = unitTypes[unitSlot];
            int layer = getUnitLayer(unitSlot);
            int firstEntry = typeActions[type][action][0];
            int animRow = (frameTable[type][firstEntry] + layer);
            unitSprites[unitSlot].setAnimation(animRow, 1);
            unitSprites[unitSlot].setFrame(0);
        }
    }

    private static int getUnitLayer(int unitSlot) {
        // The layer is bits 8 to 15. For example, a state of 0x0305 gives layer 3.
        return (unitState[unitSlot] & 0xFF00) >> 8;
    }

    private static void setUnitLayer(int unitSlot, int layer) {
        // -65281 is ~0xFF00, so this clears only the layer byte before the new one is written.
        unitState[unitSlot] &= -65281;
        unitState[unitSlot] |= ((layer & 0xFF) << 8);
        int type = unitTypes[unitSlot];
        int action = getUnitAction(unitSlot);
        int firstEntry = typeActions[type][action][0];
        int animRow = (frameTable[type][firstEntry] + layer);
        // This resets the animation first so the new row starts cleanly and loops (-1) rather than
        // playing once.
        unitSprites[unitSlot].setAnimation(-1, 1);
        unitSprites[unitSlot].setAnimation(animRow, -1);
    }

    /**
     * A non-negative action restarts every unit of this type on that animation. An action below -1
     * is stored as the whole state, which switches those units to static frame drawing in
     * renderUnit.
     */
    private static void setUnitSprite(int type, SpriteSheet typeSheet, int action) {
        typeSheets[type] = typeSheet;
        for (int i = 0; i < unitCount; i++) {
            if (unitTypes[i] == type) {
                if (action >= 0) {
                    unitSprites[i].setSheet(typeSheet);
                    unitSprites[i].setAnimation(action, 1);
                } else if (action < -1) unitState[i] = action;
            }
        }
    }

    /**
     * Actions of 127 and above, including 255 (hidden), are never advanced. A finished animation
     * chains to the follow-up action stored at typeActions[type][action][1].
     */
    private static void animateUnits() {
        for (int i = 0; i < unitCount; i++) {
            int action;
            if ((action = getUnitAction(i)) < 127 && unitTypes[i] < 1000 && ((Sprite)unitSprites[i]).sheet != null) {
                if (unitSprites[i].isFinished()) {
                    int type = unitTypes[i];
                    if (typeActions[type] != null) setUnitAction(i, typeActions[type][action][1]);
                } else {
                    unitSprites[i].update(GameCanvas.tickStep);
                }
            }
        }
    }

    private static boolean isEntityAnimDone(int unitSlot) {
        return unitSprites[unitSlot].isFinished();
    }

    private static void drawUnit(int unitSlot, int originX, int originY) {
        renderUnit(unitSlot, originX, originY, 0);
    }

    // A non-zero margin keeps the unit inside the screen by that many pixels
    private static void renderUnit(int unitSlot, int originX, int originY, int edgeMargin) {
        if (unitSprites[unitSlot] == null) return;
        // Action 255 hides the unit.
        if (unitTypes[unitSlot] < 1000 && getUnitAction(unitSlot) != 255) {
            // The clip set by clipToUnitBox is saved here and restored after drawing, so the pair must
            // stay balanced.
            if (unitClips[unitSlot] != null) clipToUnitBox(unitSlot, originX, originY);
            int x = (posX[unitSlot] >> 8) - originX;
            int y = (posY[unitSlot] >> 8) - originY - altitude[unitSlot];
            if (edgeMargin != 0) {
                // Example: with a 240-pixel-wide screen and a margin of 10, x is clamped to the
                // range 10 to 230.
                x = Math.max(Math.min(x, GameCanvas.getScreenWidth() - edgeMargin), edgeMargin);
                y = Math.max(Math.min(y, GameCanvas.getScreenHeight() - edgeMargin), edgeMargin);
            }
            // A negative state below -1 draws the frame index held in the flags instead of the
            // animated sprite. A state of exactly -1 draws nothing.
            if (unitState[unitSlot] >= 0) {
                ((Sprite) unitSprites[unitSlot]).x = x;
                unitSprites[unitSlot].y = y;
                if (unitPalettes != null && unitPalettes[unitSlot] != -1) ((Sprite)unitSprites[unitSlot]).sheet.paletteIndex = unitPalettes[unitSlot];
                unitSprites[unitSlot].draw();
            } else if (unitState[unitSlot] < -1) {
                typeSheets[unitTypes[unitSlot]].drawFrame(GameCanvas.graphics, flags[unitSlot], x, y, 0);
            }
            if (unitClips[unitSlot] != null) resetClip();
        }
    }

    private static void clipToUnitBox(int unitSlot, int originX, int originY) {
        MathUtil.saveClip();
        GameCanvas.setClip(unitClips[unitSlot][0] - originX, unitClips[unitSlot][1] - originY, unitClips[unitSlot][2], unitClips[unitSlot][3]);
    }

    private static void resetClip() {
        MathUtil.restoreClip();
    }

    // Moves unit a out of unit b along the axis of least overlap and stops it on that axis
    private static boolean stopAgainstUnit(int a, int b) {
        int type = unitTypes[a];
        int ax = posX[a] + velX[a] + 128 >> 8;
        int ay = posY[a] + velY[a] + 128 >> 8;
        int aLeft = ax + boxLefts[type];
        int aRight = ax + boxRights[type];
        int aTop = ay + boxTops[type];
        int aBottom = ay + boxBottoms[type];

        int bx = posX[b] >> 8;
        int by = posY[b] >> 8;
        type = unitTypes[b];
        int bLeft = bx + boxLefts[type];
        int bRight = bx + boxRights[type];
        int bTop = by + boxTops[type];
        int bBottom = by + boxBottoms[type];

        boolean collision = false;
        int pushRight = -(bRight - aLeft);
        int pushLeft = bLeft - aRight;
        int pushDown = -(bBottom - aTop);
        int pushUp = bTop - aBottom;

        // The push is applied only when all four edge differences are negative. The largest of
        // them (the one closest to zero) picks the axis and side.
        if (pushDown < 0 && pushUp < 0 && pushRight < 0 && pushLeft < 0) {
            if (pushDown > pushUp && pushDown > pushRight && pushDown > pushLeft) {
                velY[a] = 0;
                // This keeps the unit's own offset from its bounding edge (ay - aTop) when it is
                // placed against b's edge.
                posY[a] = bBottom + ay - aTop << 8;
            } else if (pushUp > pushDown && pushUp > pushRight && pushUp > pushLeft) {
                velY[a] = 0;
                posY[a] = bTop - aBottom + ay << 8;
            } else if (pushRight > pushLeft && pushRight > pushDown && pushRight > pushUp) {
                velX[a] = 0;
                posX[a] = bRight + ax - aLeft << 8;
            } else if (pushLeft > pushRight && pushLeft > pushDown && pushLeft > pushUp) {
                velX[a] = 0;
                posX[a] = bLeft - aRight + ax << 8;
            }
            collision = true;
        }
        return collision;
    }

    /**
     * This test uses the next position without rounding, unlike stopAgainstUnit.
     */
    private static boolean collides(int a, int b) {
        int type = unitTypes[a];
        int ax = posX[a] + velX[a] >> 8;
        int ay = posY[a] + velY[a] >> 8;
        int aLeft = ax + boxLefts[type];
        int aRight = ax + boxRights[type];
        int aTop = ay + boxTops[type];
        int aBottom = ay + boxBottoms[type];

        int bx = posX[b] >> 8;
        int by = posY[b] >> 8;
        type = unitTypes[b];
        int bLeft = bx + boxLefts[type];
        int bRight = bx + boxRights[type];
        int bTop = by + boxTops[type];
        int bBottom = by + boxBottoms[type];

        if (aLeft <= bRight && aRight >= bLeft && aTop <= bBottom && aBottom >= bTop) return true;
        return false;
    }

    private static void bounceOff(int a, int b) {
        int type = unitTypes[a];
        int ax = posX[a] >> 8;
        int ay = posY[a] >> 8;
        int aLeft = ax + boxLefts[type];
        int aRight = ax + boxRights[type];
        int aTop = ay + boxTops[type];
        int aBottom = ay + boxBottoms[type];

        int bx = posX[b] >> 8;
        int by = posY[b] >> 8;
        type = unitTypes[b];
        int bLeft = bx + boxLefts[type];
        int bRight = bx + boxRights[type];
        int bTop = by + boxTops[type];
        int bBottom = by + boxBottoms[type];

        int distX = ax - bx;
        int distY = ay - by;
        // The axis with the larger centre distance decides the push. The extra 2 pixels leave a
        // gap so the units do not touch again on the next frame.
        if (distX * distX > distY * distY) {
            if (ax < bx) posX[a] = bLeft - (aRight - ax) - 2 << 8;
            else posX[a] = bRight + (ax - aLeft) + 2 << 8;
        } else {
            if (ay < by) posY[a] = bTop - (aBottom - ay) - 2 << 8;
            else posY[a] = bBottom + (ay - aTop) + 2 << 8;
        }
    }

    // Follows the ids linked through the low 16 bits of the flags until -1
    private static int[] buildChain(int id) {
        int chainLength = 0;
        for (int i = id; ; ) {
            int found;
            if ((found = findUnit(i)) == -1) return null;
            chainLength++;
            // The cast to short sign-extends, so a stored 0xFFFF reads as the -1 terminator.
            i = (short)(flags[found] & 0xFFFF);
            if (i == -1) break;
        }
        int[] chain = new int[chainLength];
        for (int k = 0, i = id; ; ) {
            int found = findUnit(i);
            i = (short)(flags[found] & 0xFFFF);
            chain[k++] = found;
            if (i == -1) break;
        }
        return chain;
    }

    private static void unitBounds(int unitSlot, int[] rect) {
        rect[0] = GameCanvas.fromFixed(posX[unitSlot]);
        rect[1] = GameCanvas.fromFixed(posY[unitSlot]);
        // The width is in the low 16 bits of the flags. The height is the high bits, shifted
        // arithmetically, so it keeps its sign.
        rect[2] = rect[0] + (flags[unitSlot] & 0xFFFF);
        rect[3] = rect[1] + (flags[unitSlot] >> 16);
    }

    private static void setUnitClip(int unitSlot, int[] clipBox) {
        unitClips[unitSlot] = clipBox;
    }

    private static void initEntity(int unitSlot, int type, int unitId, int x, int y) {
        unitTypes[unitSlot] = (short)type;
        unitIds[unitSlot] = (short)unitId;
        unitSprites[unitSlot] = new Sprite();
        posX[unitSlot] = x;
        posY[unitSlot] = y;
    }

    /**
     * messageLineCount ends as the number of wrapped lines. textOffsets holds pairs, and a zero end offset
     * stops the count.
     */
    private static void setMessage(String msg) {
        currentText = msg;
        messageLineCount = 0;
        if (currentText != null) {
            defaultSheet.prepareText(currentText);
            textOffsets = defaultSheet.wrapText(currentText, GameCanvas.getScreenWidth() - 8);
            for (int i = 0; i < textOffsets.length / 2 - 1; i++) {
                int lineEnd = textOffsets[i * 2 + 1];
                if (lineEnd == 0) break;
                if (lineEnd > msg.length()) return;
                messageLineCount++;
            }
        } else {
            textOffsets = null;
        }
    }

    // Type 8 entries expand into several loading steps
    private static void queueResources(byte[] types, String[] names, int[] entryNumbers, int modeWhenDone) {
        modeAfterLoading = modeWhenDone;
        loadCount = (byte)types.length;
        loadStepTotal = 0;
        loadIndex = -1;
        loadProgress = -1;
        groupStartStep = -1;
        cacheCount = 0;
        for (int i = 0; i < loadCount; i++) {
            if (types[i] == 8) loadStepTotal += entryNumbers[i] - 1;
            else loadStepTotal++;
        }
        if (loadCount != 0) {
            resourceTypes = types;
            resourceNames = names;
            resourceEntries = entryNumbers;
            currentMode = 0;
        } else {
            requestMode(modeAfterLoading);
        }
        currentResource = null;
    }

    private static void flushResources() {
        if (currentResource != null) GameCanvas.closePack();
        currentResource = null;
        requestMode(modeAfterLoading);
    }

    private static String[] readClues(int slot) {
        GameCanvas.seek(slot);
        int stringCount;
        // The header gives a count and then cumulative end offsets. For example, offsets 3 and 7
        // produce strings of 3 and 4 characters.
        int[] endOffsets = new int[stringCount = GameCanvas.readPackInt()];
        String[] ret = new String[stringCount];
        for (int i = 0; i < endOffsets.length; i++) endOffsets[i] = GameCanvas.readPackInt();
        int startOffset = 0;
        int storedCount = 0;
        for (int i = 0; i < endOffsets.length; i++) {
            String str = "";
            for (int j = startOffset, endOffset = endOffsets[i]; j < endOffset; j++) {
                // Each byte is masked to 0 to 255, so it maps to one char code without sign
                // extension.
                str += (char)(GameCanvas.readPackByte() & 0xFF);
            }
            ret[storedCount++] = str;
            startOffset = endOffsets[i];
        }
        return ret;
    }

    private static void loadGroupStep() throws Exception {
        int groupStep;
        // The step index is measured from the step at which this group began. The first step loads
        // the type table from object 0, and record k is read as slot k+1.
        if ((groupStep = loadProgress - groupStartStep) == 0) groupTypes = GameCanvas.readEntry(0);
        loadEntry(groupStep + 1, groupTypes[groupStep]);
        // Clearing groupStartStep lets continueLoading move on to the next entry.
        if (groupStep == groupTypes.length - 1) groupStartStep = -1;
    }

    private static void loadEntry(int slot, int type) throws Exception {
        Object loadedEntry = null;
        switch (type) {
            case 0: {
                loadedEntry = MathUtil.loadSheet(currentResource, slot, true);
                break;
            }
            case 4: {
                loadedEntry = MathUtil.loadSheet(currentResource, slot, true);
                break;
            }
            case 3: {
                byte[] buf;
                loadedEntry = Image.createImage((buf = GameCanvas.readEntry(slot)), 0, buf.length);
                break;
            }
            case 5: {
                loadedEntry = (GameCanvas.readEntry(slot));
                break;
            }
            case 7: {
                loadedEntry = (GameCanvas.readEntry(slot));
                break;
            }
            case 6: {
                loadedEntry = GameCanvas.readIntEntry(slot);
                break;
            }
            case 1: {
                loadedEntry = readClues(slot);
                break;
            }
            case 8: {
                loadGroupStep();
                break;
            }
        }
        // The cache has 64 fixed entries, and types 2 and 8 add nothing to it.
        if (loadedEntry != null) {
            cache[cacheCount] = loadedEntry;
            cacheNames[cacheCount] = currentResource;
            cacheKeys[cacheCount] = slot;
            cacheCount++;
        }
    }

    /**
     * Each call performs one loading step. Once every entry is done, it returns false only on the
     * call that sees keyPressed, which flushes the resources and changes the stage.
     */
    private static boolean continueLoading() {
        try {
            if (loadIndex >= 0 && loadIndex < loadCount) {
                // This compares by reference, so the resource is reopened only when the name
                // object itself changes.
                if (resourceNames[loadIndex] != currentResource) {
                    if (currentResource != null) GameCanvas.closePack();
                    GameCanvas.openPack(resourceNames[loadIndex]);
                    currentResource = resourceNames[loadIndex];
                    if (resourceTypes[loadIndex] == 8) groupStartStep = loadProgress;
                }
                loadEntry(resourceEntries[loadIndex], resourceTypes[loadIndex]);
            }
            if (loadIndex <= loadCount) {
                if (groupStartStep == -1) loadIndex++;
                if (loadProgress <= loadStepTotal) loadProgress++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loadIndex >= loadCount + 1 && groupStartStep == -1) {
            if (keyPressed) {
                flushResources(); keyPressed = false;
                return false;
            }
            return true;
        }
        return true;
    }

    private static void clearResourceCache() {
        cacheCount = 0;
        for (int i = 0; i < 64; i++) {
            cache[i] = null;
            cacheNames[i] = null;
            cacheKeys[i] = 0;
        }
        resourceTypes = null;
        resourceNames = null;
        resourceEntries = null;
        groupTypes = null;
        System.gc();
    }

    private static Object loadResource(String name, int slot) {
        // The scan stops at the first empty name, because entries are filled in order from index
        // 0.
        for (int i = 0; i < cacheNames.length; i++) {
            if (cacheNames[i] == null) break;
            if (cacheNames[i].compareTo(name) == 0 && cacheKeys[i] == slot) return cache[i];
        }
        return null;
    }

    private static void drawLoadingScreen() {
        drawLoadingMessage(loadProgress, loadStepTotal, messageLineCount, currentText, textOffsets);
    }

    public static int currentType() {
        if (resourceTypes != null && loadIndex > -1 && loadIndex < resourceTypes.length) return resourceTypes[loadIndex];
        return -1;
    }

    /**
     * These are octal literals, but every value is below 8, so they equal their decimal values.
     */
    private static void handleMode9Event(int raceEvent) {
        switch (raceEvent) {
            case 01: {
                // When loading completes on a key press, the level is set up and the loading
                // tables are released.
                if (!continueLoading()) {
                    initRace();
                    setRaceMode(0);
                    clearResourceCache();
                }
                break;
            }
            case 07: {
                queueRaceResources(); break;
            }
            case 00: {
                queueRaceResources(); break;
            }
            case 02: {
                playRoundMusic();
                break;
            }
            case 05: {
                drawRace();
                break;
            }
            case 03: {
                updateRace();
                break;
            }
            case 06: {
                releaseRaceResources();
                break;
            }
        }
    }

    private static void setRaceMode(int mode) {
        raceState = mode;
        // Only modes 1 and 3 start the 1000 timer and play a tone, 7 for mode 1 and 6 for mode 3.
        if (mode == 1 || mode == 3) {
            stateTimer = 1000;
            disableTimer();
            playTone(0, mode == 1 ? 7 : 6, 1);
        }
    }

    private static void drawRace() {
        // Mode -1 suppresses all HUD drawing.
        if (raceState == -1) return;
        Sprite.drawLayer(GameCanvas.graphics, 0);
        Sprite.drawLayer(GameCanvas.graphics, 1);
        drawBackdrop();
        feedbackTimer -= GameCanvas.tickStep;

        int originX = Sprite.getCameraX(0);
        int originY = Sprite.getCameraY(0);
        // Unit 1 is drawn before unit 0, so unit 0 appears on top.
        drawUnit(1, originX, originY);
        drawUnit(0, originX, originY);
        drawLaneGauge();
    }

    private static void drawBackdrop() {
        // The frame is drawn four times, centred horizontally at y = 76, 229, 382 and 535.
        int y = 76;
        for (int m = 0; m < 4; m++) {
            raceHudSheet.drawFrame(GameCanvas.graphics, 13, GameCanvas.getScreenWidth() >> 1, y, 0);
            y += 153;
        }
    }

    static Sprite focusSprite;
    static int[][] layoutTable;
    static boolean resourcesReady;
    static short[] textIndices;
    static int currentScore;
    static int menuTop;
    static int menuLeft;
    static int menuStep;
    static Sprite resultSprite;
    private static final int[] laneSpeeds = {2, 2, 2, 2};
    private static final int[] cardSlots = {9, 9, 9, 9};
    private static Sprite pointerSprite;
    private static int loadCounter = 0;
    private static int loadTotal;
    // Swing speed per step, in 1/256 units
    private static final int[] swingSpeeds = {64, 128, 192, 256, 384};
    private static final int[][] runnerActions = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {6, 6}};
    private static SpriteSheet backTileSheet;
    private static SpriteSheet frontTileSheet;
    private static SpriteSheet runnerSheet;
    private static SpriteSheet raceHudSheet;
    private static int swingSpeedLevel;
    private static int raceState;
    private static int levelColumns;
    private static int levelRows;
    private static int gaugeBase;
    private static int swingClock;
    private static int feedbackTimer;
    private static byte[][] layerMaps;
    private static byte[][] layerAttributes;
    private static int pieceCount = 0;
    private static Sprite[] slotSprites = new Sprite[3];
    private static Sprite[] itemSprites = new Sprite[3];
    private static Sprite[] gaugeSprites = new Sprite[2];
    private static int spawnTimer;
    private static int spawnIndex = 0;
    private static int spawnX;
    private static int spawnY;
    private static int spawnLimit;
    private static final int detectRange = GameCanvas.toFixed(20);
    public static boolean autoPlay;
    private static int roundScore;
    private static int roundBest;
    private static int roundTarget;
    private static Sprite playerSprite;
    private static Sprite catchBanner;
    private static SpriteSheet catchSheet;
    private static SpriteSheet bannerSheet;
    private static SpriteSheet extrasSheet;
    private static SpriteSheet meterSheet;
    private static int targetCount;
    private static int caughtCount;
    private static long roundTime;
    private static int missCount;
    private static int roundPhase;
    private static int lastCaught;
    private static int[] fallSpeeds;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static int bonusTimer;
    private static int catcherPosition;
    private static int[] itemX;
    private static int[] itemY;
    private static short[] itemTypes;
    private static int activeItems;
    private static boolean roundOver;
    private static int playerStartY;
    private static int gaugeHeight;
    static boolean cellChosen;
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
    private static final int[][] laneIcons = {{4, 5, 6}, {1, 2, 3}, {7, 8, 9}};
    private static boolean gridWraps;
    private static int gridColumns;
    private static Sprite[][] cells;
    private static int selectedColumn;
    private static int selectedRow;
    private static Sprite gridCursor;
    private static Hashtable cellInfo = new Hashtable();
    private static int gridLeft;
    private static int gridTop;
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
    static byte difficulty2;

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
            targetSprite.draw();
        }
        // Frame 3 marks a highlighted button and frame 1 a plain one, picked from the
        // laneHighlights bit mask.
        int upFrame = (laneHighlights & 1) != 0 ? 3 : 1;
        int centerFrame = (laneHighlights & 2) != 0 ? 3 : 1;
        int downFrame = (laneHighlights & 4) != 0 ? 3 : 1;
        raceHudSheet.drawFrame(GameCanvas.graphics, 23, 210, 200, 0);
        needleSprite.x = 210;
        needleSprite.y = topY + needleOffset - 16;
        needleSprite.draw();
        // A lane named in highlightedLane blinks by switching frames on odd and even frame counts,
        // overriding its mask frame; -1 disables the blink.
        int blinkFrame = (GameCanvas.tickCount & 1) != 0 ? 3 : 1;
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
        raceHudSheet.drawFrame(GameCanvas.graphics, frame, x, y, 0);
        // Icon frames start at 12 in the flag sheet, drawn over the button background frame.
        raceHudSheet.drawFrame(GameCanvas.graphics, 12 + icon, x, y, 0);
    }

    private static void updateRace() {
        // -1 marks a finished or not yet started race; nothing is updated or scrolled then.
        if (raceState == -1) {
            return;
        }
        switch (raceState) {
            case 0:
                setRaceMode(4);
                break;
            case 1:
            case 3:
                {
                    stateTimer -= GameCanvas.tickStep;
                    // State 1 is a win and state 3 a timeout loss; both wait for stateTimer to run
                    // out and for canAdvance to allow it before ending only once.
                    boolean won = raceState == 1;
                    if (stateTimer < 0 && canAdvance(won)) {
                        closeMinigame(won);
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
                if (posY[0] >> 8 <= posY[1] >> 8 && getUnitAction(0) != 4) {
                    setUnitAction(0, 4);
                    setUnitAction(1, 6);
                }
                if (getUnitAction(0) == 4) {
                    animateUnits();
                    if (isEntityAnimDone(0)) {
                        setRaceMode(1);
                    }
                } else {
                    int direction = advanceSwing();
                    // The needle moves in the sign of the swing direction, so it goes both up and
                    // down the gauge.
                    swingOffset *= direction;
                    handleLaneInput();
                    if (boostTimer > 0) {
                        applyPlayerMotion();
                        boostTimer -= GameCanvas.tickStep;
                    }
                    if (clockMillis() <= 0L) {
                        setRaceMode(3);
                    }
                    if (flashTimer > 0) {
                        flashTimer++;
                        if (flashTimer > 10) {
                            flashTimer = 0;
                        }
                    }
                }
                targetSprite.update(GameCanvas.tickStep);
                needleSprite.update(GameCanvas.tickStep);
                break;
            case 4:
                stateTimer -= GameCanvas.tickStep;
                // The timer is reset every countdown frame, so the race clock only starts running
                // once state 2 begins. The level time comes from five ints per difficulty.
                startTimer(levelConfig[levelIndex * 5] + 50000, true);
                if (readyGoSprite.isFinished() && stateTimer < 0) {
                    setRaceMode(2);
                }
                break;
            case 5:
                animateUnits();
                break;
            default:
                break;
        }
        // The camera keeps the player 120 pixels from the left and 160 from the top of the 240x320
        // viewport, with the bob included so the view moves with the stride.
        int cameraX = playerX - 120;
        int cameraY = playerY + playerBob - 160;
        // Actor 0 keeps tracking playerY in fixed point even while its animation is driving it.
        posY[0] = playerY << 8;
        Sprite.setCamera(0, cameraX, cameraY);
        Sprite.setCamera(1, cameraX, cameraY);
    }

    // Moves the needle back and forth over the gauge; returns the direction of travel
    private static int advanceSwing() {
        // swingClock is advanced and then reset to zero every call, so the swing step does not
        // depend on frame time; swingPhase always grows by exactly swingSpeeds[swingSpeedLevel] per update.
        swingClock += GameCanvas.tickStep;
        swingPhase += swingSpeeds[swingSpeedLevel];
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
        if (keyPressed) {
            keyPressed = false;
            for (int lane = 0; lane < laneHitboxes.length; lane++) {
                if (isPointerOver(laneHitboxes[lane])) {
                    touchedLane = lane;
                    break;
                }
            }
        }
        // Keys: UP, FIRE and DOWN (or 2, 5 and 8) press the up, centre and down buttons.
        switch (GameCanvas.getPressedKey()) {
            case 1: case 8: touchedLane = 0; break;
            case 5: case 11: touchedLane = 1; break;
            case 2: case 14: touchedLane = 2; break;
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
                // boost and raises swingSpeedLevel, capped at the last index of swingSpeeds. A good hit
                // still boosts but lowers the speed; a miss gives no boost and also lowers it,
                // floored at 0.
                if (needleCenter < 200 + perfectWindow) {
                    upHit = true;
                    boostTimer = 150;
                    targetSprite.setAnimation(0, 1);
                    needleSprite.setAnimation(2, 1);
                    swingSpeedLevel++;
                    if (swingSpeedLevel >= swingSpeeds.length) {
                        swingSpeedLevel = swingSpeeds.length - 1;
                    }
                    lastLane = 0;
                    return;
                }
                if (needleCenter < 200 + goodWindow) {
                    boostTimer = 150;
                    targetSprite.setAnimation(0, 1);
                    needleSprite.setAnimation(3, 1);
                    swingSpeedLevel--;
                    if (swingSpeedLevel < 0) {
                        swingSpeedLevel = 0;
                    }
                    lastLane = 0;
                    return;
                }
                needleSprite.setAnimation(4, 1);
                swingSpeedLevel--;
                if (swingSpeedLevel < 0) {
                    swingSpeedLevel = 0;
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
                    swingSpeedLevel++;
                    if (swingSpeedLevel >= swingSpeeds.length) {
                        swingSpeedLevel = swingSpeeds.length - 1;
                    }
                    lastLane = 2;
                    return;
                }
                if (needleCenter > 200 + gaugeHeight - goodWindow) {
                    boostTimer = 150;
                    targetSprite.setAnimation(0, 1);
                    needleSprite.setAnimation(3, 1);
                    swingSpeedLevel--;
                    if (swingSpeedLevel < 0) {
                        swingSpeedLevel = 0;
                    }
                    lastLane = 2;
                    return;
                }
                needleSprite.setAnimation(4, 1);
                swingSpeedLevel--;
                if (swingSpeedLevel < 0) {
                    swingSpeedLevel = 0;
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
                swingSpeedLevel++;
                if (swingSpeedLevel >= swingSpeeds.length) {
                    swingSpeedLevel = swingSpeeds.length - 1;
                }
                lastLane = 1;
                return;
            }
            if (needleCenter > 200 + (gaugeHeight >> 1) - goodWindow && needleCenter < 200 + (gaugeHeight >> 1) + goodWindow) {
                boostTimer = 150;
                targetSprite.setAnimation(0, 1);
                needleSprite.setAnimation(3, 1);
                swingSpeedLevel--;
                if (swingSpeedLevel < 0) {
                    swingSpeedLevel = 0;
                }
                lastLane = 1;
                return;
            }
            needleSprite.setAnimation(4, 1);
            swingSpeedLevel--;
            if (swingSpeedLevel < 0) {
                swingSpeedLevel = 0;
            }
        }
    }

    private static void applyPlayerMotion() {
        Sprite player = unitSprites[0];
        SpriteSheet sheet = player.sheet;
        int previousFrame = player.frame;
        // Frame displacement is the vertical travel the current walk frame has shown so far.
        // playerY only takes on a step when the animation wraps, and in between the partial step
        // is shown through playerBob.
        int previousDisplacement = sheet.getOffsetY(sheet.animStarts[player.animation] + previousFrame);
        animateUnits();
        int frame = player.frame;
        int displacement = sheet.getOffsetY(sheet.animStarts[player.animation] + frame);
        // The animation wrapped around: commit the full step of the last cycle
        if (frame < previousFrame) {
            playerY += previousDisplacement;
        }
        playerBob = displacement;
    }

    private static void releaseRaceResources() {
        Sprite.releaseLayer(0);
        Sprite.releaseLayer(1);
        if (backTileSheet != null) {
            backTileSheet.release();
        }
        backTileSheet = null;
        if (frontTileSheet != null) {
            frontTileSheet.release();
        }
        frontTileSheet = null;
        if (runnerSheet != null) {
            runnerSheet.release();
        }
        runnerSheet = null;
        if (raceHudSheet != null) {
            raceHudSheet.release();
        }
        raceHudSheet = null;
        // Layers 0 and 1 are the only ones filled in initRace; indices 2 and 3 of the four-slot
        // arrays stay unused here.
        layerMaps[0] = layerMaps[1] = null;
        layerAttributes[0] = layerAttributes[1] = null;
        levelConfig = null;
        centerPressed = false;
        upPressed = false;
        downPressed = false;
        clearUnits();
        releaseTypeTables();
        System.gc();
    }

    private static void queueRaceResources() {
        // The three arrays run in parallel, one entry per resource: type, file and index inside
        // the file. They must stay the same length.
        byte[] types = {8, 0, 4, 5, 5, 5, 4, 5, 5, 5};
        String[] files = {"/19", "/11", "/25", "/25", "/25", "/25", "/25", "/25", "/25", "/25"};
        int[] indices = {4, 2, 0, 1, 2, 3, 4, 5, 6, 7};
        setMessage(GameCanvas.getText(161));
        queueResources(types, files, indices, 2);
        startTimer(0, false);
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
        // The race starts at the fastest swing, the last index of swingSpeeds.
        swingSpeedLevel = swingSpeeds.length - 1;
        gaugeBase = GameCanvas.getScreenHeight() * 1 / 4;
        swingRange = 75;
        backTileSheet = (SpriteSheet) loadResource("/25", 0);
        frontTileSheet = (SpriteSheet) loadResource("/25", 4);
        raceHudSheet = (SpriteSheet) loadResource("/11", 2);
        runnerSheet = (SpriteSheet) loadResource("/19", 1);
        byte[] lanePalette = (byte[]) loadResource("/19", 3);
        runnerSheet.setPalette(0, lanePalette);
        if (isEpisodeStageOne()) {
            runnerSheet.paletteIndex = 0;
        }
        int[] gaugeRect = new int[4];
        raceHudSheet.getFrameRect(23, 0, gaugeRect, 0);
        gaugeHeight = raceHudSheet.getFrameHeight(23);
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
        Sprite.initView(240, 320, 24, 24);
        Sprite.loadLayer(0, levelHeader, layerMaps[0], layerAttributes[0], backTileSheet, true, 16, 0, 0);
        Sprite.loadLayer(1, levelHeader, layerMaps[1], layerAttributes[1], frontTileSheet, false, 16, 0, 0);
        // levelConfig holds five ints per difficulty: index 0 is the time limit and index 1 the
        // ground row. Rows are 24 pixels tall, so row 10 gives y = 240.
        groundY = levelConfig[levelIndex * 5 + 1] * 24;
        // The player starts 15 percent of the level height below the ground row. For example, 100
        // rows gives 100 * 24 * 15 / 100 = 360, plus groundY.
        playerStartY = levelRows * 24 * 15 / 100 + groundY;
        allocateTypeTables();
        allocUnits(2);
        playerX = levelColumns * 24 / 2;
        playerY = playerStartY;
        playerBob = 0;
        // Actor positions are passed in 24.8 fixed point.
        initEntity(0, 15, 99, playerX << 8, playerY << 8);
        int secondActorY = playerStartY - groundY;
        initEntity(1, 15, 101, playerX << 8, secondActorY << 8);
        setTypeAnimBases(15, runnerAnimRows);
        setTypeActions(15, runnerActions);
        setUnitSprite(15, runnerSheet, 0);
        setUnitAction(0, 2);
        setUnitAction(1, 5);
        if (isEpisodeStageOne()) {
            setUnitPalette(0, 0);
            setUnitPalette(1, 0);
        }
        needleSprite = new Sprite();
        needleSprite.setSheet(raceHudSheet);
        needleSprite.setAnimation(1, 1);
        Sprite target = new Sprite();
        target.setSheet(raceHudSheet);
        target.setAnimation(5, 1);
        target.x = 210;
        target.y = 200;
        targetSprite = target;
        if (isEpisodeStageOne()) {
            setUnitPalette(0, 0);
            setUnitPalette(1, 0);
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
        gridCursor.x = cells[selectedColumn][selectedRow].x;
        gridCursor.y = cells[selectedColumn][selectedRow].y;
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
        gridCursor = new Sprite();
        selectedColumn = gridColumns / 2;
        selectedRow = gridRows / 2;
        createCellOrder();
    }

    private static void createCellOrder() {
        cellOrder = MathUtil.createSequence(getCellCount());
    }

    private static void shuffleCellOrder() {
        MathUtil.shuffle(cellOrder, 0, cellOrder.length);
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
        gridCursor.setSheet(sheet);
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
        return gridCursor;
    }

    private static void updateGridInput() {
        if (cells != null && gridActive) {
            int key = GameCanvas.getPressedKey();
            cellChosen = false;
            if (keyPressed) {
                keyPressed = false;
                for (int i = 0; i < gridHitboxes.length; i++) {
                    if (isPointerOver(gridHitboxes[i])) {
                        int hitboxX = gridHitboxes[i][0];
                        int hitboxY = gridHitboxes[i][1];
                        // Column and row come from the hitbox origin, not the touch point: columns
                        // are 45 pixels wide starting at 13, and rows are matched to fixed top
                        // edges. A hitbox with another y leaves the row unchanged.
                        selectedColumn = (hitboxX - 13) / 45;
                        if (hitboxY == 13) {
                            selectedRow = 0;
                        } else if (hitboxY == 71) {
                            selectedRow = 1;
                        } else if (hitboxY == 131) {
                            selectedRow = 2;
                        } else if (hitboxY == 190) {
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
            gridCursor.update(GameCanvas.tickStep);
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
        gridCursor = null;
        cellOrder = null;
    }

    private static void handleMode0Event(int catchEvent) {
        switch (catchEvent) {
            case 0:
                break;
            case 1:
                if (!continueLoading()) {
                    loadCatchAssets();
                    clearResourceCache();
                    return;
                }
                return;
            case 2:
                startTimer(30000, false);
                playTone(0, 4, 0);
                return;
            case 3:
                updateCatchGame();
                return;
            case 4:
                handleCatchInput();
                return;
            case 5:
                drawCatchGame();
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
                catchBanner = null;
                GameCanvas.releaseResources();
                return;
            case 7:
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
        catchBanner.setSheet(bannerSheet);
        catchBanner.setAnimation(0, -1);
        extrasSheet = (SpriteSheet) loadResource("/12", 2);
        catchSheet = (SpriteSheet) loadResource("/6", 1);
        int[] settings = (int[]) loadResource("/6", 2);
        targetCount = settings[4 * levelIndex];
        for (int i = 1; i < 4; i++) {
            fallSpeeds[i - 1] = settings[4 * levelIndex + i];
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
            itemSprites[i].setSheet(catchSheet);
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
        setMessage(gameMode == 0 ? GameCanvas.getText(145) : GameCanvas.getText(146));
        queueResources(types, files, indices, 2);
        if (slotSprites == null) {
            slotSprites = new Sprite[3];
        }
        if (itemSprites == null) {
            itemSprites = new Sprite[3];
        }
        catchBanner = new Sprite();
        for (int i = 0; i < 3; i++) {
            slotSprites[i] = new Sprite();
            itemSprites[i] = new Sprite();
        }
        playerSprite = new Sprite();
        for (int i = 0; i < 2; i++) {
            gaugeSprites[i] = new Sprite();
        }
        startTimer(0, false);
        // roundPhase is set twice; the later assignment to 0 is the value that stays.
        roundPhase = levelIndex;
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


    /**
     * Minigame 0, catch, every frame (event 3): items drop from the three chutes (x 85, 120, 155)
     * at the level's speeds ("/6" 2, px/s, one per chute), one new item every 900 ms into a free
     * chute. An item reaching the catcher's line (y 262) is caught when the catcher is within
     * detectRange of it, else missed. targetCount catches win; the clock running out loses.
     */
    private static void updateCatchGame() {
        catchBanner.update(GameCanvas.tickStep);
        playerSprite.update(GameCanvas.tickStep);
        for (int i = 0; i < 3; i++) {
            slotSprites[i].update(GameCanvas.tickStep);
            itemSprites[i].update(GameCanvas.tickStep);
        }
        if (roundOver) {
            // The result shows for a second before the round closes.
            roundTime += GameCanvas.tickStep;
            if (roundTime > 1000 && canAdvance(caughtCount >= targetCount)) {
                closeMinigame(caughtCount >= targetCount);
            }
            return;
        }
        // Nothing falls before the clock starts, at the end of the start animation.
        if (!isTimedMode()) {
            return;
        }
        spawnTimer -= GameCanvas.tickStep;
        int chute = GameCanvas.random(0, 3);
        if (spawnTimer <= 0 && itemTypes[chute] == 0) {
            itemTypes[chute] = 1;
            itemX[chute] = 85 + 35 * chute;
            itemY[chute] = GameCanvas.toFixed(70);
            slotSprites[chute].setAnimation(13, 1);
            itemSprites[chute].setAnimation(14, -1);
            activeItems++;
            spawnTimer = 900;
        }
        for (int i = 0; i < 3; i++) {
            if (itemTypes[i] == 0) {
                continue;
            }
            itemY[i] += (fallSpeeds[i] << 8) * GameCanvas.tickStep / 1000;
            if (itemY[i] >= GameCanvas.toFixed(262)) {
                itemTypes[i] = 0;
                activeItems--;
                if (GameCanvas.toFixed(Math.abs(itemX[i] - catcherPosition)) < detectRange) {
                    caughtCount++;
                    comboCount++;
                    lastCaught = i;
                    playTone(1, 9, 1);
                } else {
                    missCount++;
                    comboCount = 0;
                    playTone(1, 12, 1);
                }
            }
        }
        if (caughtCount >= targetCount || clockMillis() <= 0) {
            roundOver = true;
            roundTime = 0;
            disableTimer();
            playTone(0, caughtCount >= targetCount ? 7 : 6, 1);
        }
    }

    /**
     * Catch play input (event 4): left/right or '4'/'6' step the catcher one chute; a tap above
     * the soft keys moves it under the chute tapped (a tap sets keyPressed and its place pointerX,
     * pointerY; a key press sets keyPressed alone).
     */
    private static void handleCatchInput() {
        int key = GameCanvas.getPressedKey();
        int chute = (catcherPosition - 85) / 35;
        if (key == 3 || key == 10) {
            chute--;
        }
        if (key == 4 || key == 12) {
            chute++;
        }
        if (keyPressed && pointerX >= 0 && pointerY < 300) {
            chute = (pointerX - 67) / 35;
        }
        keyPressed = false;
        catcherPosition = 85 + 35 * Math.max(0, Math.min(2, chute));
    }

    // Catch draw (event 5): banner, chutes, falling items, catcher and catches / target.
    private static void drawCatchGame() {
        GameCanvas.setColor(0x80c8ff);
        GameCanvas.fillRect(0, 0, 240, 320);
        catchBanner.x = 120;
        catchBanner.y = 30;
        catchBanner.draw();
        for (int i = 0; i < 3; i++) {
            slotSprites[i].x = 85 + 35 * i;
            slotSprites[i].y = 60;
            slotSprites[i].draw();
            if (itemTypes[i] != 0) {
                itemSprites[i].x = itemX[i];
                itemSprites[i].y = GameCanvas.fromFixed(itemY[i]);
                itemSprites[i].draw();
            }
        }
        playerSprite.x = catcherPosition;
        playerSprite.y = 270;
        playerSprite.draw();
        drawText(0, caughtCount + "/" + targetCount, 120, 284, 17);
    }

    // Catch retry (event 7): the sheets go; queueCatchResources then resets the round and queues them again.
    private static void resetCatchRound() {
        catchSheet = null;
        bannerSheet = null;
        extrasSheet = null;
        meterSheet = null;
        spawnTimer = 0;
    }

    static Sprite sprite;
    static int[] balanceLevels;
    static int balanceAngle;
    static int balanceSpeed;
    static int balanceCounter;
    static int balanceSubState;
    static int balanceState;
    static int startX;
    static int startY;
    static int walkerBaseY;
    static int walkY;
    static int inputLock;
    static int markerCount;
    static int levelIndex2;
    static int levelCount;
    static int balanceTime;
    static int scoreValue;
    static int attemptCount;
    static int bonusValue;
    static int penaltyValue;
    static int lastResult;
    static SpriteSheet balanceSheet;
    static SpriteSheet propSheet;
    static SpriteSheet markerSheet;
    static SpriteSheet walkerSheet;
    static SpriteSheet poleSheet;
    static boolean layoutFlag;
    private static final int[] defaultSpeeds2 = {10, 10, 10, 10};
    private static final int[] defaultDelays = {12, 12, 12, 12};
    private static Sprite markSprite;
    private static int introTimer;
    // 4-bit ball flag of each cup inside ballMask
    private static final int[] ballMasks = {3840, 240, 15};
    private static final int[] ballShifts = {8, 4, 0};
    private static int shellState = 0;
    private static Sprite[] cupSprites = new Sprite[3];
    private static Sprite[] cupBackSprites = new Sprite[3];
    private static Sprite[] hostSprites = new Sprite[2];
    // the shell game's own cursor over the cups (resultOverlaySprite is the result overlay's)
    private static Sprite shellCursor;
    private static final int[][] mapRows = sizeTables;
    private static final int[] repeatCounts = {3, 3, 3, 3};
    private static int delayCount;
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
                shellCursor.setPosition(Layout.cupSpacing + selectedCup * Layout.cupSpacing + 5, Layout.cupY - 45);
                shellCursor.draw();
                return;
            case 4:
                drawText(0, GameCanvas.getText(answerCorrect ? 74 : 73), 120, 160, 17);
                break;
            default:
                break;
        }
    }

    private static void drawShellBackground() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        backgroundSheet.drawFrame(GameCanvas.graphics, 0, 120, 127, 0);
        tableSprite.setPosition(120, 127);
        tableSprite.draw();
        int hostY = isCompactLayout() ? 58 : 25;
        hostSprites[0].setPosition(43, hostY);
        hostSprites[0].draw();
        drawFallingSprite();
        foregroundSheet.drawFrame(GameCanvas.graphics, 0, 120, 320, 0);
    }

    private static void drawFallingSprite() {
        if (shownRound == round && hostSprites[0].isFinished()) {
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
        int firstMove = cupMoveData[first];
        cupMoveData[first] = cupMoveData[second];
        cupMoveData[second] = firstMove;
        playTone(1, 17, 1);
    }

    /**
     * Clearing the low 16 bits removes any previous ball before one random cup of the three gets
     * flag 1, so exactly one cup holds it.
     */
    private static void hideBallRandomly() {
        GameCanvas.setSeed(GameCanvas.newSeed());
        int cup = GameCanvas.random(0, 3);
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
            disableTimer();
            if (shellState != 6 && shellState != 7) {
                disableTimer();
                playTone(0, newState == 6 ? 7 : 6, 1);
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
                shuffleStartTime = clockMillis();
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
                        GameCanvas.setSeed(GameCanvas.newSeed());
                        first = GameCanvas.random(0, 3);
                        GameCanvas.setSeed(GameCanvas.newSeed());
                        second = GameCanvas.random(0, 3);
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
                        if (shuffleStartTime - clockMillis() > 5000L) {
                            setShellState(3);
                            firstMovingCup = -1;
                        } else if (GameCanvas.random(0, 100) > swapChance) {
                            setShellState(8);
                            startShake();
                        } else {
                            setShellState(1);
                        }
                        // Running out of time before three rounds are won ends the game as a loss.
                        if (clockMillis() == 0L && round < 3) {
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
                        playTone(1, 16, 1);
                    } else {
                        cupSprites[selectedCup].setAnimation(14, 1);
                        playTone(1, 14, 1);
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
                    if (cupSprites[selectedCup].isFinished()) {
                        cupSprites[selectedCup].setAnimation(19, 1);
                    }
                } else if (cupSprites[selectedCup].animation == 19) {
                    if (cupSprites[selectedCup].isFinished()) {
                        setShellState(5);
                        round++;
                        clearBall();
                    }
                } else if (cupSprites[selectedCup].animation == 13 && cupSprites[selectedCup].isFinished()) {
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
                // A wrong pick's lift (13) is started once, not restarted every frame, so it can end.
                for (int pass = 0; pass < 3; pass++) {
                    if (selectedCup != findBallCup()) {
                        if (cupSprites[selectedCup].animation != 13)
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
                if (readyGoSprite.isFinished() && hostSprites[0].isFinished()
                        && (round == 0 || hostSprites[1].animation != 25 || hostSprites[1].y >= Layout.dropLimit)) {
                    // If a ball is already placed, the reveal animation is finished and shuffling
                    // may start; otherwise a ball is hidden and shown first.
                    if (findBallCup() != -1) {
                        boolean ready = true;
                        for (int check = 0; check < 3; check++) {
                            if (!cupSprites[check].isFinished()) {
                                ready = false;
                                break;
                            }
                        }
                        if (ready) {
                            if (round == 0 || hostSprites[1].y >= Layout.dropLimit) {
                                setShellState(1);
                                shuffleStartTime = clockMillis();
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
                    endTimer -= GameCanvas.tickStep;
                    if (hostSprites[1].animation == 16) {
                        boolean won;
                        if (hostSprites[1].isFinished() && hostSprites[1].y >= 160 && endTimer < 0
                                && canAdvance(won = shellState == 6)) {
                            closeMinigame(won);
                            return;
                        }
                        break;
                    }
                    boolean won;
                    if (endTimer < 0 && canAdvance(won = shellState == 6)) {
                        closeMinigame(won);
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
        if (shellState != 6 && shellState != 7 && clockMillis() <= 0L) {
            setShellState(7);
        }
        for (int cup = 0; cup < 3; cup++) {
            cupSprites[cup].update(GameCanvas.tickStep);
            cupBackSprites[cup].update(GameCanvas.tickStep);
        }
        // From round 1 the host shows animation 21 plus the round; a new round restarts the
        // falling sprite from the top.
        for (int index = 0; index < 2; index++) {
            hostSprites[index].update(GameCanvas.tickStep);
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
        shellCursor.update(GameCanvas.tickStep);
        tableSprite.update(GameCanvas.tickStep);
    }

    /**
     * Packs first << 28, first home x << 16, second << 12 and second home x; the x values must fit
     * in 12 bits, up to 4095.
     */
    private static void startShake() {
        int first;
        int second;
        do {
            GameCanvas.setSeed(GameCanvas.newSeed());
            first = GameCanvas.random(0, 3);
            GameCanvas.setSeed(GameCanvas.newSeed());
            second = GameCanvas.random(0, 3);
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
        int key = GameCanvas.getPressedKey();
        if (shellState == 3) {
            if (keyPressed) {
                for (int cup = 0; cup < cupRects.length; cup++) {
                    if (isPointerOver(cupRects[cup])) {
                        selectedCup = cup;
                        selectionMade = true;
                        break;
                    }
                }
                keyPressed = false;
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
     * Minigame 7, the balance walk. 0, and 7 after a reset, end in the prepare,
     * queueBalanceResources.
     */
    private static void handleMode7Event(int balanceEvent) {
        switch (balanceEvent) {
            case 0:
                break;
            case 1:
                if (!continueLoading()) {
                    loadBalanceAssets();
                    Actor.setBaseSheet(0, balanceSheet);
                    Actor.setTables(mapRows);
                    Actor.setAnimation(4, 0, 1);
                    for (int entity = 0; entity < Actor.actorCount; entity++) {
                        switch (Actor.getType(entity)) {
                            case 2:
                                if (Actor.getSubtype(entity) == 0) {
                                    Actor.setActorSheet(entity, propSheet);
                                    break;
                                }
                                Actor.setActorSheet(entity, propSheet);
                                break;
                            case 3:
                                if (Actor.getSubtype(entity) == 0) {
                                    Actor.setActorSheet(entity, propSheet);
                                    break;
                                }
                                if (Actor.getSubtype(entity) == 2) {
                                    Actor.setActorSheet(entity, propSheet);
                                    break;
                                }
                                if (Actor.getSubtype(entity) == 3) {
                                    Actor.setActorSheet(entity, balanceSheet);
                                    break;
                                }
                                Actor.setActorSheet(entity, markerSheet);
                                markerCount++;
                                break;
                            default:
                                break;
                        }
                    }
                    // The start point is read before settle() moves the walker, then put back, so
                    // walkerBaseY holds the settled height while the walker starts from its spawn point.
                    startX = Actor.getX(0);
                    startY = Actor.getY(0);
                    setFollowTarget(0, 1);
                    updateFollowView();
                    Actor.settle();
                    walkerBaseY = Actor.getY(0);
                    Actor.setPosition(startX, startY, 0);
                    // walkY is kept in fixed point and turned back into pixels each frame.
                    walkY = GameCanvas.toFixed(walkerBaseY);
                    setBalanceState(0);
                    clearResourceCache();
                    return;
                }
                return;
            case 2:
                playRoundMusic();
                startTimer(balanceTime, true);
                return;
            case 3:
                updateBalanceGame();
                return;
            case 4:
                handleBalanceInput();
                return;
            case 5:
                drawBalanceGame();
                return;
            case 6:
                releaseBalanceGame();
                return;
            case 7:
                releaseBalanceGame();
                balanceAngle = 0;
                balanceSpeed = 0;
                balanceSubState = 0;
                break;
            default:
                return;
        }
        queueBalanceResources();
    }

    private static void handleBalanceInput() {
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
                            int key = GameCanvas.getHeldKey();
                            int touched = -1;
                            if (keyPressed) {
                                for (int index = 0; index < balanceArrowRects.length; index++) {
                                    if (isPointerOver(balanceArrowRects[index])) {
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
                            walkY += getWalkSpeed();
                            Actor.setPosition(Actor.getX(0), GameCanvas.fromFixed(walkY), 0);
                            return;
                        }
                    case 9:
                        // Sub-state 9 moves the walker at a fixed 512 a frame, twice the best
                        // walking speed.
                        walkY += 512;
                        Actor.setPosition(Actor.getX(0), GameCanvas.fromFixed(walkY), 0);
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

    private static void setBalanceState(int newBalanceState) {
        balanceState = newBalanceState;
        switch (balanceState) {
            case 1:
            case 3:
                disableTimer();
                // Win (1) and loss (3) stop the timer and wait 1000 ms before moving on.
                resultTimer = 1000;
                playTone(0, newBalanceState == 1 ? 7 : 6, 1);
                break;
            default:
                break;
        }
    }

    private static void drawBalanceGame() {
        if (balanceState == -1)
            return;
        drawBalanceBackdrop(0);
        Actor.render();
        if (balanceState != 1) {
            drawWalker();
        }
        drawArrows();
        drawProgress();
    }

    private static void drawArrows() {
        int centerX = Actor.getScreenX(0);
        int y = Actor.getScreenY(0);
        if (leftPressed) {
            balanceSheet.drawFrame(GameCanvas.graphics, 50, centerX - 50, y, 0);
        } else {
            balanceSheet.drawFrame(GameCanvas.graphics, 52, centerX - 50, y, 0);
        }
        if (rightPressed) {
            balanceSheet.drawFrame(GameCanvas.graphics, 49, centerX + 50, y, 0);
        } else {
            balanceSheet.drawFrame(GameCanvas.graphics, 51, centerX + 50, y, 0);
        }
        for (int index = 0; index < balanceArrowRects.length; index++) {
            // The touch areas follow the arrows' y, centered on the height of frame 50.
            balanceArrowRects[index][1] = y - (balanceSheet.getFrameHeight(50) >> 1);
        }
    }

    private static void drawProgress() {
        balanceSheet.drawFrame(GameCanvas.graphics, 12, GameCanvas.getScreenWidth() - 20, GameCanvas.getScreenHeight() >> 1, 0);
        // Height is shown as a share of 934; for example y 467 gives 50 and puts the marker at
        // 140*50/100+68 = 138.
        int percent = Actor.getY(0) * 100 / 934;
        balanceSheet.drawFrame(GameCanvas.graphics, 13, GameCanvas.getScreenWidth() - 20, 140 * percent / 100 + 68, 0);
    }

    private static void drawWalker() {
        walkerSheet.drawFrame(GameCanvas.graphics, 28, Actor.getScreenX(0), Actor.getScreenY(0) - 50, 0);
        int angle;
        // Adding 90 degrees to the tilt means an angle of 0 gives offsetX 0 and offsetY 60, so the
        // pole is drawn straight above the walker.
        int offsetX = (int) (Math.cos(Math.toRadians((angle = balanceAngle >> 8) + 90)) * 60.0);
        int offsetY = (int) (Math.sin(Math.toRadians(angle + 90)) * 60.0);
        poleSheet.drawFrame(GameCanvas.graphics, 29, Actor.getScreenX(0) - offsetX, Actor.getScreenY(0) - offsetY - 0, 0);
    }


    /**
     * Minigame 14, the shell game: "/18" holds the cups, host and cursor (0), the room (1) and
     * the table front (2). Harder levels shuffle faster, shake less often and allow less time.
     */
    private static void handleMode14Event(int event) {
        switch (event) {
            case 0:
            case 7:
                setMessage(GameCanvas.getText(155));
                queueResources(new byte[] {0, 0, 0}, new String[] {"/18", "/18", "/18"}, new int[] {0, 1, 2}, 2);
                startTimer(0, false);
                return;
            case 1:
                if (!continueLoading()) {
                    SpriteSheet sheet = (SpriteSheet) loadResource("/18", 0);
                    backgroundSheet = (SpriteSheet) loadResource("/18", 1);
                    foregroundSheet = (SpriteSheet) loadResource("/18", 2);
                    for (int cup = 0; cup < 3; cup++) {
                        cupSprites[cup] = newShellSprite(sheet, 3);
                        cupBackSprites[cup] = newShellSprite(sheet, 4);
                    }
                    hostSprites[0] = newShellSprite(sheet, 21);
                    hostSprites[1] = newShellSprite(sheet, 25);
                    hostSprites[1].setPosition(88, 15); // where each later round restarts its drop
                    shellCursor = newShellSprite(sheet, 2);
                    tableSprite = newShellSprite(sheet, 1);
                    cupMoveData = new int[3];
                    cupPathData = new int[3];
                    cupStartX = new short[3];
                    roundSpeedDivisors = new int[] {12 - levelIndex * 2, 10 - levelIndex * 2, 8 - levelIndex * 2, 8};
                    swapChance = 60 - levelIndex * 15;
                    shellTimeLimit = 60000 - levelIndex * 10000;
                    round = shownRound = 0;
                    firstMovingCup = -1;
                    selectedCup = 1;
                    selectionMade = false;
                    ballMask = 0;
                    shellState = 0;
                    clearResourceCache();
                }
                return;
            case 3:
                updateShellGame();
                return;
            case 4:
                handleShellInput();
                return;
            case 5:
                drawShellGame();
                return;
            case 6:
                cupSprites = new Sprite[3];
                cupBackSprites = new Sprite[3];
                hostSprites = new Sprite[2];
                backgroundSheet = foregroundSheet = null;
                return;
            default:
                return;
        }
    }

    private static Sprite newShellSprite(SpriteSheet sheet, int animation) {
        Sprite shellSprite = new Sprite();
        shellSprite.setSheet(sheet);
        shellSprite.setAnimation(animation, 1);
        return shellSprite;
    }

    private static boolean isCompactLayout() {
        return false;
    }


    // Event 0/7 of minigame 7: the instructions (157 in stage 0, else 158) and the pack "/15" to load.
    private static void queueBalanceResources() {
        balanceState = -1;
        setMessage(gameMode == 0 ? GameCanvas.getText(157) : GameCanvas.getText(158));
        queueResources(new byte[] {8}, new String[] {"/15"}, new int[] {11}, 2);
        startTimer(0, false);
    }

    /**
     * Event 1 of minigame 7: the sheets, the tile layer and the entity map of "/15", and the
     * level's four values: time in ms, instability, gust period in frames, gust strength.
     */
    private static void loadBalanceAssets() {
        balanceSheet = (SpriteSheet) loadResource("/15", 1);
        propSheet = (SpriteSheet) loadResource("/15", 2);
        markerSheet = (SpriteSheet) loadResource("/15", 3);
        // the walker (frame 28) and the pole (frame 29) are one sheet
        walkerSheet = poleSheet = (SpriteSheet) loadResource("/15", 4);
        setViewSize(240, 320);
        Sprite.loadLayer(0, (byte[]) loadResource("/15", 6), (byte[]) loadResource("/15", 7),
                (byte[]) loadResource("/15", 8), (SpriteSheet) loadResource("/15", 5), true, 16, 0, 0);
        Actor.load((byte[]) loadResource("/15", 9), 3);
        balanceLevels = (int[]) loadResource("/15", 10);
        balanceTime = balanceLevels[levelIndex * 4];
        balanceCounter = balanceLevels[levelIndex * 4 + 2];
        balanceAngle = balanceSpeed = balanceSubState = 0;
        markerCount = 0;
    }

    /**
     * Per-frame update of minigame 7 (event 3). Play starts once the ready banner has played.
     * Then the pole tips further the way it leans (level value 1, in 1/4096 of the tilt per frame)
     * and a gust (value 3) kicks it every 1 to 2 gust periods (value 2). Past 25 degrees the
     * walker falls: a loss. At the end of the beam (y 934, the top of the gauge) he walks off
     * (sub-state 9) and wins; the clock running out is a loss.
     */
    private static void updateBalanceGame() {
        int levelRow = levelIndex * 4;
        switch (balanceState) {
            case 0:
                if (readyGoSprite.isFinished()) {
                    setBalanceState(2);
                }
                break;
            case 2:
                if (balanceSubState == 9) {
                    if (--balanceCounter <= 0) {
                        setBalanceState(1);
                    }
                    break;
                }
                balanceSpeed += balanceAngle * balanceLevels[levelRow + 1] >> 12;
                if (--balanceCounter <= 0) {
                    balanceCounter = balanceLevels[levelRow + 2] + MathUtil.nextInt(balanceLevels[levelRow + 2]);
                    balanceSpeed += MathUtil.nextInt(2) == 0 ? -balanceLevels[levelRow + 3] : balanceLevels[levelRow + 3];
                    playTone(1, 18, 1);
                }
                balanceAngle += balanceSpeed;
                // sub-state 1 is the wobble past 10 degrees, where the walk slows down
                balanceSubState = balanceAngle > 2560 || balanceAngle < -2560 ? 1 : 0;
                if (balanceAngle > 6400 || balanceAngle < -6400 || clockMillis() <= 0) {
                    setBalanceState(3);
                } else if (Actor.getY(0) >= 934) {
                    balanceSubState = 9;
                    balanceCounter = 20;
                }
                break;
            case 1:
            case 3:
                resultTimer -= GameCanvas.tickStep;
                boolean won = balanceState == 1;
                if (resultTimer < 0 && canAdvance(won)) {
                    closeMinigame(won);
                }
                return;
            default:
                return;
        }
        Actor.updateAll();
        updateFollowView();
    }

    // Event 6 (and the first half of 7) of minigame 7: frees the sheets, the tile layer and the world.
    private static void releaseBalanceGame() {
        if (balanceSheet != null) {
            balanceSheet.release();
            propSheet.release();
            markerSheet.release();
            walkerSheet.release();
            Actor.clear();
        }
        balanceSheet = propSheet = markerSheet = walkerSheet = poleSheet = null;
        Sprite.releaseLayer(0);
        balanceLevels = null;
        balanceState = -1;
        GameCanvas.releaseResources();
    }

    static SpriteSheet bonusSprite;



    
    private static final int[] cellDelays2 = new int[]{10, 10, 10, 10};
    


    private static int typingTimer;

    public static int[][] cardRects;            
    

    

    static int animState2;                
    static SpriteSheet backLayer2;
                          
    static int animTimer3;                            
    static int streakCount;    
    
       

    private static int cursorBlink2;
    private static int cursorDelay;   
    private static int cursorDelay2;
    private static int jumpPeak;
    private static int timelineIndex;
    private static int timerD;
    private static int timerE;


    private static void updateCylinderGame() {

        // cooldownFire acts as the minigame mode here: 0 waits for confirm, 4 plays the intro, 2
        // runs play, 1 is win and 3 is timeout. Modes 1 and 3 count angleIndex down before
        // closing.
        switch (cooldownFire) {
            case 1: {
                if (Actor.getAnimation(0) != 5) {
                    Actor.setAnimation(5, 0, 1);
                } else {
                    Actor.updateAll();
                }

                angleIndex -= GameCanvas.tickStep;

                // A win closes only after the countdown has passed and the celebration animation
                // has finished.
                if (angleIndex < 0 && Actor.isFinished(0)) {
                    if (canAdvance(true)) {
                        closeMinigame(true);
                        return;
                    }
                }
                break;
            }


            case 0: {
                if (readyGoSprite.isFinished()) {
                    setCylinderMode(4);

                    animState = 4;
                    animOffset = Actor.getY(0);
                    aiDecr = Actor.getX(0);
                    Actor.setAnimation(4, 0, 1);
                }
                break;
            }

                
            case 2: {
                // When the clock runs out, play switches to timeout mode, but the rest of this
                // tick still runs.
                if (clockMillis() <= 0) {
                    setCylinderMode(3);
                }

                advanceTimeline();
                syncCamera();

                if (animState != 0) {
                    Actor.updateAll();
                }
                Actor.step();

                switch (animState) {
                    case  6: {
                        if (Actor.isFinished( 0 )) {
                            setCylinderMode( 1 );
                        }
                        break;
                    }

                    case  4:
                    {
                        if (Actor.isFinished(0)) {
                            setCylinderMode(2);
                            animState = 1;
                            animStep2 = Actor.getY(0);
                            Actor.setAnimation(1, 0, -1);
                        }
                        break;
                    }

                    case  1:
                    case  2:
                    {
                       
                        // hintUsed or a zero playerIndex lets input through; otherwise playerIndex
                        // counts down to 0 first and does not go below it.
                        if (hintUsed  ||  playerIndex == 0) {
                            int contactIndex = -1;                                               

                            if (Actor.checkCollision(0)) {
                                int          contactType = Actor.getContactType();
                                contactIndex = Actor.getContactIndex();

                                switch (contactType) {
                                    case 2: {
                                        if (animState == 1) {
                                            pushTilt(Actor.getType(contactIndex));
                                        }
                                        break;
                                    }
                                }
                            }                            
                            
                            // Hints switch off as soon as the actor enters the active state 1.
                            
                            new StringBuffer().append("_index ").append(contactIndex);
                            // Upgrade checks run only when the contact index has changed since the
                            // last tick, so staying on one cell cannot trigger the same upgrade
                            // twice.
                            if (spawnCount != contactIndex) 
                            {
                                new StringBuffer().append(" Pass Cylinder Getup ").append(spawnCount);
                                if (spawnCount > 0) 
                                {                            
                                    int climbKind = checkLowerGroupStep(contactIndex);
                                    if (climbKind != 0) {
                                        if (climbKind == 1) {
                                            animState = 7;
                                            Actor.setAnimation(7, 0, 1);                                            
                                        } else if (climbKind == 2) {
                                            animState = 8;
                                            Actor.setAnimation(8, 0, 1);                                            
                                        }

                                        // state and phase are cleared so that the upgrade
                                        // animation starts from rest, and spawnCount takes the new
                                        // index so the same pair is not checked again.
                                        state = 0;
                                        phase = 0;
                                        spawnCount = contactIndex;
                                        return;
                                    }

                                    climbKind = checkHigherGroupStep(contactIndex);
                                    if (climbKind != 0) {
                                        if (climbKind == 3) {
                                            animState = 9;
                                            Actor.setAnimation(9, 0, 1);                                            
                                        } else if (climbKind == 2) {
                                            animState = 9;  
                                            Actor.setAnimation(9, 0, 1);                                            
                                        }

                                        state = 0;
                                        phase = 0;
                                        spawnCount = contactIndex;
                                        return;
                                    }
                                }
                            }                 
                            
                            if (contactIndex != -1) spawnCount = contactIndex;

                            int tiltDegrees;
                            // state holds a fixed-point value with 8 fractional bits, so tiltDegrees
                            // is its whole part; for example state 0x0A80 gives tiltDegrees 10.
                            tiltDegrees = state >> 8;

                            // Any tilt outside -2..2 adds a drift of frames>>4 to phase in the
                            // direction of its sign, so the tilt keeps growing once it leaves the
                            // dead zone.
                            if (tiltDegrees < -2 || tiltDegrees > 2) {
                                pushTilt(3);
                            }
                            
                            // The bands are nested: -10..10 is the idle band, 11..25 either way
                            // adjusts the contacted cell, and anything past 25 either way starts
                            // the fall sequence below.
                            if (tiltDegrees >= -25 && tiltDegrees <= 25) {
                                if (tiltDegrees >= -10 && tiltDegrees <= 10) {
                                    if (animState == 0)
                                    {
                                        Actor.setAnimation(0, 0, -1);
                                    } else if (animState != 7 && animState != 8) {
                                        Actor.setAnimation(1, 0, -1);
                                    }
                                } else {    
                                    pushTilt(3);

                                    if (tiltDegrees > 0)
                                        Actor.setFacing(3, 0);
                                    else
                                        Actor.setFacing(1, 0);

                                    if (animState != 2) {
                                        Actor.setAnimation(2, 0, -1);
                                    }

                                    turnContactedCylinder(tiltDegrees, contactIndex);          
                                }
                            } else 
                            {
                                // Past the outer band the actor goes into state 3, and playerIndex
                                // becomes a 20-tick countdown that case 3 runs down before it
                                // resets state and phase.
                                animState  = 3;
                                playerIndex = 20;
                                animStep2  = Actor.getY( 0 );
                                if (tiltDegrees > 0)
                                    Actor.setFacing(3, 0);
                                else
                                    Actor.setFacing(1, 0);
                                Actor.setAnimation( 3, 0,  1);
                                playTone(1, 12, 1);
                                vibrate(200);
                            }                            
                            Actor.setFacing(2, 0);       

                            spinCylinders();                            
                            // phase is added to state every tick, so phase acts as a velocity on
                            // the fixed-point state and pushTilt acts as its acceleration.
                            state += phase;
                       
                            
                        } else {
                            playerIndex--;
                            
                            if (playerIndex < 0) {
                                playerIndex = 0;
                            }
                        }
                        break;
                    }
                    case 0:
                    {                            
                        animState = 4;
                        Actor.setAnimation(4, 0, 1);
                        Actor.updateAll();
                        break;
                    }                         
                    case 3: {
                        if (playerIndex != 0) {
                            if (moveTowardTarget()) {
                                
                            } else {
                                playerIndex--;
                                
                                if (playerIndex < 0) {
                                    playerIndex = 0;
                                }
                            }
                        } else {
                            animState    = 0;
                            Actor.setAnimation(0, 0, -1);
                            Actor.setPosition(aiDecr, animOffset, 0);

                            syncCamera();
                            cameraY = Sprite.getCameraY(0);

                            state = 0;
                            phase = 0;                
                            playerIndex = 20;                

                        }
                        break;
                    }    
                    case 7:
                    case 8: {
                        switch (Actor.getAnimation(0)) {
                            case 7:
                            case 8:
                            case 9: 
                            {
                                // Finished this?
                                if (!Actor.isFinished(0)) {
                                    break;
                                }
                                Actor.setAnimation(1, 0, 1);
                                animState = 1;
                                break;
                            }
                        }

                        break;
                    }
                    case 9: 
                    {
                        switch (Actor.getAnimation(0)) {
                            case 9:
                            {
                                // Finished this?
                                if (!Actor.isFinished(0)) {
                                    break;
                                }
                                Actor.setAnimation(1, 0, 1);
                                animState = 1;
                                break;
                            }
                        }

                        break;
                    }         
                }                                

                break;
            }                 
            
            default: {
                break;
            }


            case 3: {             

                angleIndex -= GameCanvas.tickStep;

                if (angleIndex < 0 && canAdvance(false)) {
                    closeMinigame(false);
                    return;
                }
                break;
            }


            case 4: {

                Actor.updateAll();

                switch (Actor.getAnimation( 0 ))
                {
                    case  4:
                    {
                        if (Actor.isFinished( 0 )) {
                            setCylinderMode( 2 );
                    
                            animState = 1;
                            animStep2 = Actor.getY( 0 );
                            Actor.setAnimation( 1, 0, -1 );
                        }
                        
                        break;
                    }
                }
                break;
            }
        }
    }
 
    /**
     * This compares the frame group of the cell just touched with the group of the previous cell
     * (spawnCount). It returns the touched group (1 or 2) when moving from group 3 onto 1 or 2, or
     * from group 2 onto 1, and 0 when there is no match or either index is -1.
     */
    private static int checkLowerGroupStep(int contactIndex) {
        int upgrade = 0;
        if (contactIndex == -1 ) return upgrade;
        if (spawnCount == -1) return upgrade;
        {
            int newGroup = Actor.getFrame( contactIndex );
            int oldGroup = Actor.getFrame( spawnCount );     
            
            // Map frame ranges to groups 1..3
            if (newGroup >=17 && newGroup <= 31) newGroup = 1;
            else if (newGroup >=32 && newGroup <= 47) newGroup = 2;
            else if (newGroup >= 3 && newGroup <= 16) newGroup = 3;
            
            if (oldGroup >=17 && oldGroup <= 31) oldGroup = 1;
            else if (oldGroup >=32 && oldGroup <= 47) oldGroup = 2;     
            else if (oldGroup >= 3 && oldGroup <= 16) oldGroup = 3;
            
            if (oldGroup == 3 && (newGroup == 2 || newGroup == 1)) {
                upgrade = newGroup;
            } else if (oldGroup == 2 && newGroup == 1) {
                upgrade = newGroup;
            }
            if (upgrade != 0) playTone(1, 9, 1);
        }
        return upgrade;
    }

    /**
     * This is the reverse direction of checkLowerGroupStep. It returns 3 when moving from group 1 or 2
     * onto group 3, and 2 when moving from group 1 onto group 2.
     */
    private static int checkHigherGroupStep(int contactIndex) {
        int upgrade = 0;
        if (contactIndex == -1) return upgrade;
        if (spawnCount == -1) return upgrade;
        
        {
            int newGroup = Actor.getFrame( contactIndex );
            int oldGroup = Actor.getFrame( spawnCount );     
            
            // Map frame ranges to groups 1..3
            if (newGroup >=17 && newGroup <= 31) newGroup = 1;
            else if (newGroup >=32 && newGroup <= 47) newGroup = 2;
            else if (newGroup >= 3 && newGroup <= 16) newGroup = 3;            
            
            if (oldGroup >=17 && oldGroup <= 31) oldGroup = 1;
            else if (oldGroup >=32 && oldGroup <= 47) oldGroup = 2;
            else if (oldGroup >= 3 && oldGroup <= 16) oldGroup = 3;            
            
            if ((oldGroup == 1 || oldGroup == 2) && newGroup == 3) {
                upgrade = newGroup;
            } else if (newGroup == 2 && oldGroup == 1) {
                upgrade = newGroup;
            }
            if (upgrade != 0) playTone(1, 9, 1);
        }
        return upgrade;
    }
    
    /**
     * This cycles the frame of every type-3 actor inside its own group, stepping once every 10
     * calls when animFrame3 % 10 == 1; for example frame 31 moving forward wraps to 17.
     */
    private static void spinCylinders() {
        animFrame3++;
        // This wraps the counter long before int overflow so the modulo stays non-negative.
        if (animFrame3>0xFFFFFFF) animFrame3 = 0;
        for (int i=0; i < Actor.actorCount; i++) {
            switch (Actor.getType(i)) {
                case 3:
                {
                    int cylinderFrame = Actor.getFrame(i);
                    int dir = Actor.getParam(1, i);
                    
                    // A frame outside every group keeps min 0 and max 1, so it wraps between those
                    // two values.
                    int max = 1;
                    int min = 0;
                    
                    if (cylinderFrame >=17 && cylinderFrame <= 31) {min = 17; max = 31;}
                    else if (cylinderFrame >=32 && cylinderFrame <= 47) {min = 32; max = 47;}
                    else if (cylinderFrame >= 3 && cylinderFrame <= 16) {min = 3; max = 16; }
                    
                    // Param 1 selects the direction: 0 steps forward, and any other value steps
                    // backward.
                    if (dir == 0) {
                        if (animFrame3%10==1) {
                            cylinderFrame++;
                            if (cylinderFrame>max) cylinderFrame = min;
                            playTone(1, 19, 1);
                        }
                    } else {
                        if (animFrame3%10==1) {
                            cylinderFrame--;
                            if (cylinderFrame<min) cylinderFrame = max;
                            playTone(1, 19, 1);
                        }
                    }
                    Actor.setFrame(i, cylinderFrame);
                }
            }
        }
    }
    
    /**
     * This steps the contacted cell's frame inside its group, in the direction of the sign of
     * tiltDegrees, once every 10 calls. cursor counts up even when no cell is contacted, so the
     * 10-call rhythm keeps going.
     */
    private static void turnContactedCylinder(int tiltDegrees, int contactIndex) {

        cursor++;
        
        if (contactIndex == -1) return;
        int cylinderFrame = Actor.getFrame(contactIndex);
            
        int max = 1;
        int min = 0;

        if (cylinderFrame >=17 && cylinderFrame <= 31) {min = 17; max = 31;}
        else if (cylinderFrame >=32 && cylinderFrame <= 47) {min = 32; max = 47;}
        else if (cylinderFrame >= 3 && cylinderFrame <= 16) {min = 3; max = 16; }    
        
        if (tiltDegrees > 0) {
            if (cursor%10==1) {
                cylinderFrame++;
                if (cylinderFrame>max) cylinderFrame = min;
                playTone(1, 19, 1);
            }
        } else {
            if (cursor%10==1) {
                cylinderFrame--;
                if (cylinderFrame<min) cylinderFrame = max;
                playTone(1, 19, 1);
            } 
        }
        Actor.setFrame(contactIndex, cylinderFrame);
    }
        
    /**
     * This nudges the actor 5 units toward the rest point (aiDecr, animStep2) on each axis that
     * has not yet reached it, and returns false once neither axis moves.
     */
    private static boolean moveTowardTarget() {

        boolean moved = false;

        int nudgedY = 0;
        int nudgedX = 0;
        int direction = 1;
        // The horizontal direction follows the sign of the whole part of state, which is the same
        // sign that sent the actor out of the band.
        if (state >> 8 < 0) direction = -1;

        if (Actor.getY(0) <= animStep2 + 1) {
            {int walkerY = Actor.getY(0);
            nudgedY = walkerY + 5;}
        }

        if  (direction > 0)  
          {if (Actor.getX(0) <= aiDecr + 1)  
            {  int walkerX = Actor.getX(0);
               nudgedX = walkerX + 5;
            }
          }

        else if (Actor.getX(0) >= aiDecr - 1)  
              { 
                int walkerX = Actor.getX(0);
                nudgedX = walkerX - 5; 
              }

        // A zero is the marker for "no move" on an axis, so a genuine target coordinate of 0 would
        // be read as no move.
        if(nudgedX != 0||nudgedY != 0){
        Actor.setPosition(nudgedX, nudgedY, 0 );
        moved = true;}
        
        return moved;
    }

    /**
     * Only the event at timelineIndex is examined, and the timeline moves forward one event each
     * time the actor passes that event's Y offset.
     */
    private static void advanceTimeline() {
        switch (Actor.getEventType(timelineIndex)) {

            case 5: {

                {int event = Actor.eventPositions[timelineIndex];
                    
                    // Upper 16 bits hold the trigger offset
                    int offset = (event & 0xFFFF0000)>>16;
                    if (Actor.getY( 0 ) > offset) {
                        animOffset = offset;

                        timelineIndex++;
                    }


                }
                break;
            }


            // The event ID is resolved to an actor and set to frame 48, and state 6 makes the main
            // loop call setCylinderMode(1) once the animation ends.
            case 15:
            {
                {int event = Actor.eventPositions[timelineIndex];
                    
                    int offset = (event & 0xFFFF0000)>>16;
                    
                    if (Actor.getY( 0 ) > offset) {
                        animState = 6;
                        Actor.setAnimation(6,0,1);
                        
                        short targetId;
                        // The event's ID is looked up in the actor list, and the return value is
                        // used directly as an index into setFrame.
                        int targetActor = Actor.findActor(targetId = Actor.eventValues[timelineIndex]);
                        new StringBuffer().append("LayerID").append(targetId);
                        Actor.setFrame(targetActor, 48);
                        return;
                    }
                }
                
                
                break;
            }
            
        }



    }    

    /**
     * This adds acceleration to phase in the direction of state's sign. While the previous contact
     * is a type-3 cell, the step is the even part of frames; for example, frames 33 gives 32.
     * Otherwise pushKind picks 4, 1 or frames>>4.
     */
    private static void pushTilt(int pushKind) {
        int sign = 1;
        if ( state >> 8 < 0 ) sign = -1;
        
        // A spawnCount of -1 means there was no previous contact, which skips the type lookup.
        if (spawnCount != -1 && Actor.getType(spawnCount) == 3) {
            phase+=sign*((frames>>1)*2);
        } else {
            switch (pushKind) {
                case 1: {
                    phase+=sign*4;
                    break;
                }
                case 2: {
                    phase+=sign*1;
                    break;
                }
                case 3: {                
                    phase+=sign*(frames>>4);
                    break;
                }
            }
        }
    }        

    private static void releaseCylinderGame() {
        Actor.clear();
        Sprite.releaseLayer(0);
        Resources.release();
        
        backLayer        = null;
        backSprite       = null;                
        answerSheet          = null;        
        frameSprite2       = null;                 
        bannerSprite           = null;        
        bonusSprite     = null;

        GameCanvas.releaseResources();
    }

    /**
     * Index i of stageTypes, stageFiles and stageSizes describes one resource, and the 2 passed on
     * is the game state entered once they are loaded.
     */
    private static void queueCylinderResources() {      
        byte[] stageTypes = new byte[] {8, 0};
        String[] stageFiles = new String[] {"/9", "/11"};
        int[] stageSizes   = new int[] {14, 2};                                

        setMessage(GameCanvas.getText(150));
        queueResources(stageTypes, stageFiles, stageSizes, 2);
        startTimer(0, false);
    }    
    
    /**
     * All state is reset before loading because these fields are static and keep their values from
     * the previous session.
     */
    private static void loadCylinderAssets() {
        
        if (backgroundImage != null) backgroundImage = null;        
        
        brakeSpeed         = -1;
        animState          = -1;
        cooldownFire       = -1;
        cooldownThrust     =  -1;
        aiDecr               = 0;
        animOffset         = 0;
        animStep2         = 0;
        cameraY            = 0;
        playerIndex         = 0;
        angleIndex         = 0;
        spawnCount              = -1;
        enemyCount        = 0;
        columnCount        = 0;
        frames             = 0;
        // The layout constants below assume this 240x320 size.
        Sprite.initView(240, 320, 24, 24);
        
        backLayer         = (SpriteSheet) loadResource( "/9", 1 );
        byte[] paletteBytes = (byte[]) loadResource( "/9", 12);
        backLayer.setPalette(0, paletteBytes);
        
        backSprite        = (SpriteSheet) loadResource( "/9", 7 );

        answerSheet           = (SpriteSheet) loadResource( "/9", 6 );
        paletteBytes = (byte[])  loadResource( "/9", 13 );                
        answerSheet.setPalette( 0, paletteBytes );
        
        bannerSprite          = (SpriteSheet) loadResource( "/11", 2 );                        
        bonusSprite = bannerSprite;
        board = new Sprite();
        board.setSheet(backLayer);
                
        frameSprite2        = (SpriteSheet) loadResource( "/9", 2 );
        
        Sprite.loadLayer(0, 
                        (byte[]) loadResource( "/9", 3 ),
                        (byte[]) loadResource( "/9", 4 ),                        
                        (byte[]) loadResource( "/9", 5 ),   
                        frameSprite2,             
                          true,               
                          16, 0, 0 
                      );
                      
        // levelIndex chooses which map loadCylinderLevel loads; it must be 0..2.
        cooldownThrust      = levelIndex;                

        state         = 0;
        phase        = 0;
        cursor            = 0;
        animFrame3          = 0;
        timelineIndex = 0;

        loadCylinderLevel();
        if (isEpisodeStageOne()) {
            backLayer.paletteIndex = 0;
            answerSheet.paletteIndex = 0;
        }
    }
    
    /**
     * Resource 11 holds a pair for each level: baseStep at 2*level and frames at 2*level+1.
     */
    private static void loadCylinderLevel() {         
        byte[] actorMap = null;
        
        int[] levelPairs=(int[])loadResource("/9", 11);
        // A level outside 0..2 leaves actorMap null, and that null is passed to loadMap.
        switch (cooldownThrust) {
            case 0 : {
                actorMap = (byte[]) loadResource("/9", 8 );
                frames      = levelPairs[cooldownThrust*2+1];
                baseStep   = levelPairs[cooldownThrust*2];
                break;
            }
            
            case 1 : {
                actorMap = (byte[]) loadResource("/9", 9 );
                frames       = levelPairs[cooldownThrust*2+1];
                baseStep   = levelPairs[cooldownThrust*2];
                break;
            }
            
            case 2 : {            
                actorMap = (byte[]) loadResource( "/9", 10 ); 
                frames       = levelPairs[cooldownThrust*2+1];
                baseStep   = levelPairs[cooldownThrust*2];
                break;
            }
        }                

        Actor.load(actorMap, 3 );
        Resources.load(actorMap);        
    }    
    
    /**
     * Cases 0 to 6 return at once; only case 7 goes on to refresh the screen.
     */
    private static void handleMode3Event(int logsEvent) {
        switch (logsEvent) {
            case 0: { break; }
            
            case 1: { 
                if (!continueLoading()) {
                    loadCylinderAssets();                
                    Actor.setBaseSheet(0, backLayer );  
                    Actor.setTables(new int[][] {bonusFrames, fadeZeros, fadeSteps, fadeGaps});  
                    Actor.setAnimation(0, 0, -1);
                    
                    // Kind-2 actors take the back layer when their subtype is 4, and the back
                    // sprite otherwise.
                    for (int i = 0; i<Actor.actorCount; i++) {
                        if (Actor.getKind(i) == 2) {
                            if (Actor.getSubtype( i ) == 4) {
                                Actor.setActorSheet(i, backLayer );
                            } else {
                                Actor.setActorSheet(i, backSprite );
                            }
                        } 
                    }

                    syncCamera();
                    setCylinderMode(0);
                    clearResourceCache();
                    return;
                }
                return;
            }
            
            case 2: {
                startTimer(baseStep, true);
                
                playRoundMusic();
                return;
            }
            case 3: {
                updateCylinderGame();
                return;
            }
            case 4: {                
                handleCylinderInput();
                return;
            }
            case 5: {
                drawCylinderGame();
                return;
            }
            case 6: {
                releaseCylinderGame();
                return;
            }
            case 7: {
                releaseCylinderGame();
                break;
            }
            default: {
                return;
            }
        }
        queueCylinderResources();
    }        

    /**
     * Phases 1 and 3 push angleIndex to 1000 and clear the timeline, and the effect played (7 for
     * phase 1, 6 for phase 3) tells them apart.
     */
    private static void setCylinderMode(int newPhase) {

        cooldownFire = newPhase;

        if (newPhase == 1 || newPhase == 3) {                
            angleIndex = 1000;
            disableTimer();
            playTone(0, (cooldownFire == 1 ? 7 : 6), 1);
        }        
    }


    /**
     * The HUD appears only in states 1..3, and the buttons and cells appear only while the main
     * actor runs animation 1..3.
     */
    private static void drawCylinderGame() {
        drawTileLayer();
        Actor.render();

        switch (cooldownFire) {
            case 1:            
            case 2:
            case 3:
            {
                drawCylinderHud();            

                switch (Actor.getAnimation( 0 )) {
                    case 1:
                    case 2:
                    case 3: {
                        drawButtons();
                        drawCells();
                        break;
                    }
                }   


                break;
            }    

        }
    }

    private static void drawTileLayer() {
        Sprite.drawLayer(GameCanvas.graphics, 0);    
    }

    /**
     * This clears the 174x92 panel before the board is drawn, then restores the full-screen clip.
     */
    private static void drawButtons() {
      {
      GameCanvas.setClip( 1, 198, 174, 92 );

                GameCanvas.setColor(0);
                GameCanvas.fillRect( 1, 198, 174, 92 );
                if (movingBack) {
                    if (board.animation != 0) board.setAnimation(0, -1);                  
                } else {
                    if (board.animation != 2) board.setAnimation(2, -1);
                }
                {
                  int xPos = 50;
                  int yPos = Layout.buttonY;
                        
                    board.setPosition(xPos, yPos);
                }                                                
        board.draw();
        GameCanvas.setClip( 0, 0, 240, 320 );
      }

    }    

    /**
     * In cardStates, the low byte holds the cell value, bits 8..11 are 15 when the cell is open
     * and bits 12..15 are 15 when it is marked. Each of these picks the frame and position drawn.
     */
    private static void drawCells() {
                GameCanvas.setColor( 0 );
                GameCanvas.drawRect(0, 197, 175, 93);
                GameCanvas.setClip( 1, 198, 174, 92 );                
                for (int i=0;i<columnCount;i++) {
                    {
                        int boxFrame = 1; 
                        
                        if ((cardStates[i]&0xF00)>>8 == 15) boxFrame = 0;
                        else if ((cardStates[i]&0xF000)>>12 == 15) boxFrame = 2;
                    
                        int rowOffset = 0;
                        
                        // Low byte holds the cell value
                        if ((cardStates[i]&0xFF) > 0 && (cardStates[i]&0xFF) < 4) rowOffset = -1;
                        else if ((cardStates[i]&0xFF) > 6 && (cardStates[i]&0xFF) <= 9) rowOffset =  1;
                    
                        backLayer.drawFrame(
                         GameCanvas.graphics , boxFrame, 
                         60+(i-1)*35+animState, 
                         245+rowOffset*22, 
                         0 
                        ); 
                                                
             // When cardRects exists, each cell's 23x23 hit box is refreshed while paused, centred
             // on the drawn position.
             if (paused && cardRects!=null) {
                 cardRects[i][0] = (60+(i-1)*35+animState)-12;
                 cardRects[i][1] = (245+rowOffset*22)-12;
                 cardRects[i][2] = 23;
                 cardRects[i][3] = 23;
                }
                        
                        int frame = 4;
                        
                        // The value frames start at 4, so value v uses frame 4+v.
                        frame += (cardStates[i]&0xFF);
                        
                    backLayer.drawFrame( GameCanvas.graphics , frame, 60+(i-1)*35+animState, 245+rowOffset*22, 0); 
                    }
                }
    
        GameCanvas.setClip( 0, 0, 240, 320 );
        board.sheet.drawFrame( GameCanvas.graphics , 16, 17, 210, 0);

    }        
    
    /**
     * Coop mode slides the board until animState reaches its bound. Outside coop mode, aiDecr
     * counts down, and a timeout or attackReady flips one cell.
     */
    private static void updateMovement() {     
        switch (Actor.getAnimation(0)) {
            case 1: {
                if (coopMode) {
                    // The slide ends when the offset equals cooldownFire steps of enemyCount.
                    if (animState*-1 == cooldownFire*enemyCount) {
                        coopMode = false;
                        aiDecr = frames;
                        return;
                    } else {
                        if (movingBack) {
                            if (cooldownFire != 0) animState-=angleIndex;
                        } else {
                            if (animState == 0) {
                                coopMode = false;
                                aiDecr = frames;
                                return;
                            } else {
                                if (cooldownFire < columnCount) animState+=angleIndex;
                            }
                        }
                    }

                    if (animOffset > 0) { 
                        board.update(GameCanvas.tickStep);
                        animOffset -= GameCanvas.tickStep;
                        break;
                    } else {
                        break;
                    }
                } else {
                    aiDecr-=GameCanvas.tickStep;
                    
                    if (aiDecr <= 0 || attackReady) {
                        attackReady = false;
                        coopMode = true;
                        
                        // A closed cell is marked (15 in bits 12..15), the neighbour to its right
                        // has its flags cleared, and the index steps back one but stays at 0 or
                        // above. An open cell makes the index move forward instead.
                        if (!isCellOpen(cooldownFire)) {
                            movingBack = false;                            
                            
                            cardStates[cooldownFire] &= ~0xFF00;
                            cardStates[cooldownFire] |= 0xF000;

                            // The neighbour is cleared only when it exists and the current index
                            // is not 0.
                            if (cooldownFire != 0 && cooldownFire+1 < cardStates.length) cardStates[cooldownFire+1] &= ~0xFF00;
                            cooldownFire--;
                            if (cooldownFire < 0) cooldownFire = 0;

                            if (cooldownThrust != cameraY) animOffset = 100;                            
                            
                            if (aiDecr <= 0) {
                                if (cooldownThrust < cameraY) {
                                    cooldownThrust += enemyCount;
                                }
                            }
                        } else {
                            movingBack = true;
                            // cooldownFire stops at the last cell, which the next flip reads.
                            if (cooldownFire + 1 < cardStates.length) {
                                cooldownFire++;
                            }
                        }
                    } else {
                        if (cooldownFire < cardStates.length) {
                            if ((cardStates[cooldownFire]&0xFF00)>>8 != 0) cardStates[cooldownFire] &=~0xFF00;
                            if (cooldownFire+1 < cardStates.length && (cardStates[cooldownFire+1]&0xFF00)>>8 != 0) cardStates[cooldownFire+1] &=~0xFF00;
                        }
                    }
                }
                break;
            }
        }        
    }

    private static boolean isCellOpen(int cell) {        
        if ((cardStates[cell]&0xF00)>>8 == 15) return true;
        return false;
    }
    
    /**
     * Each cell gets a fresh value from 1 to 9, and any flags it had are dropped.
     */
    private static void randomizeCells() {       
        for (int i=0;i<columnCount;i++) {
            cardStates[i] = MathUtil.randomSequence(1, 9, 1)[0];
        }
    }
    
    private static void drawCylinderHud() {
      switch (Actor.getAnimation( 0 )) {
        case 0: {
            GameCanvas.setColor(0);
            GameCanvas.fillRect( 0, 200, 240, 320);
            break;
        }
        default: {
                break;
        }
      }
        answerSheet.drawFrame( GameCanvas.graphics , 15, 429 - Sprite.getCameraX(0), 133, 0);
        answerSheet.drawFrame( GameCanvas.graphics , 19, 412 - Sprite.getCameraX(0), 92, 0);
        answerSheet.drawFrame( GameCanvas.graphics , 17, 333 - Sprite.getCameraX(0), 110, 0);
        answerSheet.drawFrame( GameCanvas.graphics , 18, 5 - Sprite.getCameraX(0), 112, 0);
        // Clip the progress bar to the current level share
        GameCanvas.setClip( 446 - Sprite.getCameraX(0), 122, 10, cooldownThrust * 100 / Math.max(cameraY, 1) );
        backLayer.drawFrame( GameCanvas.graphics , 20, 446 - Sprite.getCameraX(0) + 2, 202, 0);
        GameCanvas.setClip( 0, 0, 240, 320 );
        // The marker rides on the end of the bar by using the same height ratio.
        backLayer.drawFrame( GameCanvas.graphics , 19, 446 - Sprite.getCameraX(0) + 2, 125 + cooldownThrust * 100 / Math.max(cameraY, 1), 0);
    }        


    // Keeps the camera of layer 0 centred on actor 0 (minigames 2 and 3).
    private static void syncCamera() {
        Sprite.setCamera(0, Actor.getX(0) - 120, Actor.getY(0) - 160);
    }

    /**
     * Minigame 3 play input (event 4): left (3, '4') and right (4, '6') held lean the walker 32 a
     * frame, more than a cylinder pushes at every level while the walker is near upright; a tap
     * on the left or right half leans it 64. While walking it goes on down the course, 2 px a
     * frame.
     */
    private static void handleCylinderInput() {
        if (cooldownFire != 2) {
            return;
        }
        if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)) {
            phase -= 32;
        }
        if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) {
            phase += 32;
        }
        if (keyPressed && pointerX >= 0 && pointerY < 300) {
            phase += pointerX < 120 ? -64 : 64;
        }
        keyPressed = false;
        if (animState == 1) {
            Actor.setPosition(Actor.getX(0), Actor.getY(0) + GameCanvas.scaleSpeed(512), 0);
        }
    }

    static byte[] rawData;
    static int keyHeld;
    static int keyReleased;
    static byte bonusCount3;
    static byte maxBonus;
    public static int selectedOption = -1;
    public static int pendingAction = -1;
    static int pendingCount = 0;
    private static final int[] flashDelays = {13, 13, 13, 13};
    private static final int[] blinkDelays = {15, 15, 15, 15};
    private static int scoreTotal;
    private static final int[] cellDelays = {10, 10, 10, 10};
    private static final int[] animFrames2 = {3, 3, 3, 3};
    static byte[] fontData;
    static int[] colors;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int listOffset;
    private static int listSize;
    private static int frameIndex;
    private static int resultCode;
    private static int selectionCount;
    private static int pauseFrames;
    private static int redrawFlags;
    private static int animTick;
    private static int timelinePos;

    private static final int SEED_MIN = 0;
    private static final int SEED_OPEN = 9;
    private static final int BLANK = 5;
    private static final int SEED_COUNT = 3;

    /**
     * Per-frame update for this minigame, dispatched on state: 0 is the intro walk, 2 is play, and
     * 1 and 3 are the end screens. Some action cases return early so that the rest of the frame
     * does not act on an action that was just replaced.
     */
    private static void updateMeterShot() {
        switch (state) {
            case 0:
                // The walk-in continues until the actor reaches x 181. Play starts only after that
                // and only once the confirm button is active.
                if (Actor.getX(0) < 181) {
                    Actor.applyVelocity(1, 3, 0);
                    Actor.updateAll();
                } else if (readyGoSprite.isFinished()) {
                    changePhase(2);
                    Actor.setAnimation(8, 0, 1);
                    // Raises the actor by 25 pixels for the play pose. Action 10 later moves it
                    // back down by the same 25.
                    Actor.setPosition(Actor.getX(0), Actor.getY(0) - 25, 0);
                    initTargets();
                }

                // This is reset every frame while in state 0, so the countdown in states 1 and 3
                // always starts from 1000 ms.
                resultCountdown = 1000;
                Actor.step();

                break;

            case 1:
            case 3:
                resultCountdown -= GameCanvas.tickStep;
                if (resultCountdown < 0) {
                    // State 1 is the win result and state 3 is the loss result. The tone and
                    // closeMinigame both receive this flag.
                    boolean result = (state == 1);
                    playTone(0, result ? 7 : 6, 1);

                    if (canAdvance(result)) {
                        changePhase(-1);
                        closeMinigame(result);
                    }
                }
                break;

            case 2:
                followAthlete();
                if (Actor.getAnimation(0) != 7) {
                    Actor.updateAll();
                } else if (blinkPhase) {
                    Actor.updateAll();

                    if (Actor.getFrame(0) == 6) {
                        coopMode = false;
                    }
                }

                Actor.step();

                // Once the clock runs out, play ends in the loss state, no matter what the actor
                // is doing.
                if (clockMillis() <= 0) {
                    changePhase(3);
                }

                if (coopMode) {
                    shakeCamera();
                }
                switch (Actor.getAnimation(0)) {

                    case 0:
                    case 9: {
                        // Only the third run (animFrame3 == 3) moves the actor. Earlier values
                        // leave actions 0 and 9 standing still.
                        if (animFrame3 == 3) {
                            // end of the run: switch to the aiming pose
                            if (Actor.getX(0) >= 381) {
                                changePhase(2);
                                Actor.setAnimation(7, 0, 1);
                                Actor.setFrame(0, 0);
                                gameOver = false;
                                return;
                            }
                            Actor.applyVelocity(1, 3, 0);
                            // After 120 pixels of travel the round is finished early, but only
                            // while tries remain.
                            if (Actor.getTravel(0) >= 120 && remainingTries() != 0) {
                                endMeterRound(0);
                            }
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        int decayRoll = MathUtil.nextInt(1000);
                        // Each higher angleIndex lowers the threshold by 10, so the meter decays
                        // more often. Example: angleIndex 20 gives 500, so any roll above 500 out
                        // of 1000 costs 1 + 20/10 = 3 points.
                        int decayThreshold = 700 - angleIndex * 10;
                        if (decayRoll > decayThreshold) {
                            decreaseMeter(1 + (angleIndex / 10));
                            // The string is built and then thrown away, so it has no effect on
                            // game state. The same applies to the other discarded StringBuffers in
                            // this class.
                            new StringBuffer().append(" Prob ").append(decayRoll).append(" ").append(angleIndex % 10);
                        }

                        // a full meter completes the current part
                        if (getMeter() == 100) {
                            // Actions 4..6 are the completion poses for parts 0..2. The matching
                            // meter actions are 1..3.
                            Actor.setAnimation(4 + animFrame3, 0, -1);
                            vibrate(200);
                            resultCountdown = 10;
                            animFrame++;
                            animFrame3++;
                            // After three completed parts the sequence ends with action 10 and
                            // skips the rest of this frame.
                            if (animFrame >= 3) {
                                animFrame = 0;
                                Actor.setAnimation(10, 0, 1);
                                return;
                            }
                            // Starts the slide-out offset at the meter's position. Actions 4..6
                            // count it down by one per frame.
                            animOffset = Layout.meterX;
                        }
                        if (decayRoll > decayThreshold) {
                            // The previously completed part keeps decaying with the same roll. It
                            // bottoms out at 1, and that triggers the restart below.
                            reduceLastMeter(1 + (angleIndex / 10));
                        }

                        // the previous part dropped to its minimum: start over
                        if (animFrame > 0 && cardStates[animFrame - 1] == 1) {
                            animFrame3 = 0;
                            animFrame = 0;
                        }
                        if (Actor.getFrame(0) == 1) {
                            playTone(1, 10, 1);
                            return;
                        }
                        break;
                    }
                    case 4:
                    case 5:
                    case 6: {
                        animOffset--;
                        // After the meter has slid 30 pixels left, the next meter action starts
                        // from an empty meter.
                        if (animOffset < Layout.meterX - 30) {
                            Actor.setAnimation(1 + animFrame3, 0, -1);
                            resetMeter();
                        }

                        if (animFrame == 3) {
                            animFrame3++;
                            animFrame = 0;
                            if (animFrame3 < 3) {
                                Actor.setAnimation(1 + animFrame3, 0, -1);
                                resetMeter();
                                return;
                            }
                            Actor.setAnimation(10, 0, 1);
                            return;
                        }

                        break;
                    }

                    case 7: {
                        // the meter sweeps up and down until the shot is taken
                        if (!gameOver) {
                            // attackReady chooses the direction of the sweep. The meter moves by
                            // playerIndex per frame, reverses at 100 going up, and reverses at 1
                            // or below going down.
                            if (attackReady) {
                                increaseMeter(playerIndex);
                                if (getMeter() == 100) {
                                    attackReady = false;
                                }
                            } else {
                                decreaseMeter(playerIndex);
                                if (getMeter() <= 1) {
                                    attackReady = true;
                                }
                            }
                        }
                        // playerIndex reaching 0 marks the sweep speed as spent. The stored meter
                        // is then scored and the speed is reset to baseX2.
                        if (playerIndex <= 0) {
                            if (Actor.isFinished(0)) {
                                // The penalty is taken from the previous stored value before
                                // bonusCount3 is overwritten with the current meter.
                                animState -= penaltyFor(bonusCount3);

                                // A meter value of 0..100 always fits in a byte, so the mask loses
                                // nothing here.
                                bonusCount3 = (byte) (getMeter() & 0xff);

                                playerIndex = baseX2;
                                movingBack = true;
                                gameWon = false;
                            }
                            blinkPhase = true;
                            gameOver = true;
                        } else {
                            if (gameWon) {
                                playerIndex--;
                            }
                        }
                        // animState works as a score or health pool. Once it is used up, the actor
                        // plays action 11, which leads to the win state 1.
                        if (animState <= 0) {
                            Actor.setAnimation(11, 0, 1);
                            resultCountdown = 2000;
                        }
                        // animStep2 counts down by 10 per frame. While it stays positive, coopMode
                        // keeps the camera shaking.
                        if (animStep2 >= 0) {
                            animStep2 -= 10;
                        } else {
                            coopMode = false;
                        }
                        if (Actor.isFinished(0)) {

                            Actor.setAnimation(0x07, 0, 1);
                            Actor.setFrame(0, 0);
                            gameOver = false;

                            if (animStep2 > 0) {
                                coopMode = true;
                            }
                            // Arms a new 40-unit shake only after a shot has been taken, that is,
                            // once blinkPhase was set this cycle.
                            if (animStep2 <= 0 && blinkPhase) {
                                animStep2 = 40;
                            }

                            blinkPhase = false;
                        }
                        new StringBuffer().append("time ").append(animStep2);
                        break;
                    }
                    case 8: {
                        if (Actor.isFinished(0)) {
                            Actor.setAnimation(1, 0, -1);
                        }
                        break;
                    }

                    case 10: {
                        if (Actor.isFinished(0)) {
                            Actor.setAnimation(12, 0, 1);
                            // Undoes the 25-pixel lift applied when play started.
                            Actor.setPosition(Actor.getX(0), Actor.getY(0) + 25, 0);
                        }
                        break;
                    }
                    case 11: {
                        if (Actor.isFinished(0)) {
                            changePhase(1);
                        }
                        break;
                    }
                    case 12: {
                        if (Actor.isFinished(0)) {
                            Actor.setAnimation(9, 0, -1);
                        } else {
                            Actor.applyVelocity(1, 10, 0);
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Penalty for a stored meter value storedValue (0..100), keyed on the gap 100 - storedValue. A
     * zero value means nothing was stored and costs nothing. Gaps that fall exactly on a band edge
     * (17, 28, 37, 55, 67) match no branch and leave the penalty at 0. Example: storedValue = 75
     * gives a gap of 25, which is in the 18..27 band, so the result is 5.
     */
    private static int penaltyFor(int storedValue) {
        int penalty = 0;
        if (storedValue == 0x0000) {
            return 0;
        }
        // the penalty depends on how far the meter stopped below 100
        if ((100 - storedValue) < 0x0011) {
            penalty = 0x0000;
        } else if ((100 - storedValue) < 0x001c && (100 - storedValue) > 0x0011) {
            penalty = 0x0005;
            playTone(1, 12, 1);
        } else if ((100 - storedValue) < 0x0025 && (100 - storedValue) > 0x001c) {
            penalty = 0x001e;
            playTone(1, 11, 1);
        } else if ((100 - storedValue) < 0x0037 && (100 - storedValue) > 0x0025) {
            penalty = 0x000f;
            playTone(1, 12, 1);
        } else if ((100 - storedValue) < 0x0043 && (100 - storedValue) > 0x0037) {
            penalty = 0x000a;
            playTone(1, 12, 1);
        } else if ((100 - storedValue) < 0x0049 && (100 - storedValue) > 0x0043) {
            penalty = 0x0005;
            playTone(1, 12, 1);
        } else if ((100 - storedValue) < 0x0049) {
            penalty = 0x0000;
        }
        return penalty;
    }

    private static void shakeCamera() {
        // Random offsets of -2..2 on each axis. The camera is centred by taking half of the
        // 240x320 view away from the actor position.
        cooldownThrust = ((MathUtil.nextInt(5)) - 2);
        aiDecr = ((MathUtil.nextInt(5)) - 2);

        int athleteX = Actor.getX(0);
        int athleteY = Actor.getY(0);
        Sprite.setCamera(0, athleteX - 120 + cooldownThrust, athleteY - 160 + aiDecr);
    }

    /**
     * Clears minigame state and releases the sheets it owns. Each sheet reference is nulled even
     * when it was already null, so a second call is harmless.
     */
    private static void releaseMeterShot() {
        Actor.clear();
        Sprite.releaseLayer(0);
        Resources.clear();
        resultCountdown = 0;
        bonusCount3 = 0;
        animFrame = 0;
        animFrame3 = 0;
        cursor = 0;
        animState = 0;
        attackReady = false;
        coopMode = false;
        offsetX = -1;
        if (backLayer != null) {
            backLayer.release();
        }
        backLayer = null;
        if (frameSprite2 != null) {
            frameSprite2.release();
        }
        frameSprite2 = null;
        if (backSprite != null) {
            backSprite.release();
        }
        backSprite = null;
        if (bannerSprite != null) {
            bannerSprite.release();
        }
        bannerSprite = null;
        if (answerSheet != null) {
            answerSheet.release();
        }
        answerSheet = null;
        GameCanvas.releaseResources();
    }

    /**
     * Fills cachedShorts with SEED_COUNT values in 0..SEED_OPEN, never BLANK. The loop overwrites
     * the distinct values it first stores, so duplicates between slots are possible.
     */
    private static void initTargets() {
        int[] seedValues = MathUtil.randomSequence(SEED_MIN, SEED_OPEN, SEED_COUNT);

        for (int i = 0; i < SEED_COUNT; i++) {
            cachedShorts[i] = (short) seedValues[i];

            do {
                cachedShorts[i] = (short) MathUtil.nextInt(SEED_OPEN);
            } while (cachedShorts[i] == BLANK);

        }
    }

    private static void drawPanels() {
        backLayer.drawFrame(GameCanvas.graphics, 44, 207 - Sprite.getCameraX(0), 267, 0);
        backLayer.drawFrame(GameCanvas.graphics, 77, 207 - Sprite.getCameraX(0), 224, 0);
    }

    /**
     * Adds to the current part's meter, capped at 100. The value is mirrored into
     * cardStates[animFrame], so animFrame must stay below 3.
     */
    private static void increaseMeter(int meterStep) {
        cursor = (cursor + meterStep);
        if (cursor > 100) {
            cursor = 100;
        }
        cardStates[animFrame] = cursor;

    }

    /**
     * Takes away from the meter with a floor of 1, not 0. The restart check depends on 1 meaning
     * drained, and a stored 0 means "no value" in penaltyFor.
     */
    private static void decreaseMeter(int meterStep) {
        cursor = (cursor - meterStep);
        if (cursor <= 0) {
            cursor = 1;
        }
        cardStates[animFrame] = cursor;
    }

    /**
     * Decays only the previously completed part. It has no effect while the first part is still
     * active.
     */
    private static void reduceLastMeter(int meterStep) {
        if (animFrame > 0) {
            cardStates[animFrame - 1] = cardStates[animFrame - 1] - meterStep;
            if (cardStates[animFrame - 1] <= 0) {
                cardStates[animFrame - 1] = 1;
            }
        }
    }

    private static void resetMeter() {
        cursor = 0;
    }

    private static int getMeter() {
        return cursor;
    }

    private static int getStoredMeter(int partIndex) {
        return cardStates[partIndex];
    }

    private static void clearFlags() {
        movingBack = false;
        gameWon = false;
    }

    private static void drawMeters(int meterView) {
        switch (meterView) {
            case 0:
                // The clip shows the fill from the bottom, with a height proportional to the
                // meter. Example: a meter of 50 gives 99*50/100 - 2 = 47 pixels.
                GameCanvas.setClip(Layout.meterX + 1, Layout.meterY + 99 - (99 * getMeter() / 100 - 2), 18, 99 * getMeter() / 100 - 2);

                answerSheet.drawFrame(GameCanvas.graphics, 27, Layout.meterX + 3, Layout.meterY + 3, 0);

                // Resets the clip to the full 240x320 view so that later frames are not cut off.
                GameCanvas.setClip(0, 0, 240, 320);

                answerSheet.drawFrame(GameCanvas.graphics, 25, Layout.meterX, Layout.meterY, 0);
                if (meterView == 0) {
                    drawFireButton();
                }

                break;
            case 1:
                answerSheet.drawFrame(GameCanvas.graphics, 26, Layout.meterX + 3, Layout.sliderY + 3, 0);

                answerSheet.drawFrame(GameCanvas.graphics, 25, Layout.meterX, Layout.sliderY, 0);

                // The slider marker runs over a 91-pixel track. Example: a meter of 100 puts it 89
                // + 8 pixels below sliderY.
                answerSheet.drawFrame(GameCanvas.graphics, 24, Layout.meterX, Layout.sliderY + (91 * getMeter() / 100 - 2) + 8, 0);

                answerSheet.drawFrame(GameCanvas.graphics, 17, Layout.meterX - 13, Layout.sliderY + (91 * getMeter() / 100 - 2) - 0 + 8, 0);

                drawFireButton();
                break;

            case 2:
                int storedX = Layout.meterX;
                // one filled meter per completed part, stacked to the left
                for (int storedPart = 0; storedPart < animFrame; storedPart++) {
                    storedX = storedX - 30;
                    GameCanvas.setClip(storedX + 1, Layout.meterY + 99 - (99 * getStoredMeter(storedPart) / 100 - 2), 18, 99 * getStoredMeter(storedPart) / 100 - 2);

                    answerSheet.drawFrame(GameCanvas.graphics, 31, storedX + 3, Layout.meterY + 3, 0);

                    GameCanvas.setClip(0, 0, 240, 320);

                    answerSheet.drawFrame(GameCanvas.graphics, 25, storedX, Layout.meterY, 0);
                }
                break;
        }
    }

    private static void drawMeterPair(int slideX, int meterTop) {

        answerSheet.drawFrame(GameCanvas.graphics, 25, Layout.meterX, meterTop, 0);

        answerSheet.drawFrame(GameCanvas.graphics, 31, slideX + 3, meterTop + 3, 0);

        answerSheet.drawFrame(GameCanvas.graphics, 25, slideX, meterTop, 0);

        // This drawing helper also forces the first part's stored value to 100 once two or more
        // parts are complete.
        if (animFrame >= 2) {
            cardStates[0] = 100;
            answerSheet.drawFrame(GameCanvas.graphics, 31, (slideX - 30) + 3, meterTop + 3, 0);

            answerSheet.drawFrame(GameCanvas.graphics, 25, slideX - 30, meterTop, 0);
        }
    }

    private static void drawFireButton() {

        // Frame 4 is drawn right after a shot and frame 1 otherwise. Drawing consumes the gameOver
        // flag, so frame 4 shows for only one paint.
        int bannerFrame = gameOver ? 4 : 1;
        gameOver = false;

        GameCanvas.setClip(0, 0, 240, 320);

        answerSheet.drawFrame(GameCanvas.graphics, bannerFrame, (Layout.meterX - 3) + 10, Layout.meterY - 15, 0);

        answerSheet.drawFrame(GameCanvas.graphics, 14, (Layout.meterX - 3) + 10, Layout.meterY - 15, 0);
    }

    private static void prepareMeterShot() {
        byte[] entryTypes = new byte[]
                {
                    8, 8, 0, 4, 0
                };

        String[] packNames = new String[]
                {
                    "/14", "/11", "/9", "/8", "/8"
                };

        int[] entryCounts = new int[]
                {
                    8, 4, 7, 5, 9
                };

        setMessage(gameMode == 0 ? GameCanvas.getText(153) : GameCanvas.getText(154));
        queueResources(entryTypes, packNames, entryCounts, 2);

        if (backgroundImage != null) {
            backgroundImage = null;
        }
        startTimer(0, false);

    }

    private static void loadMeterShot() {
        // Assets come from packs "/14", "/9", "/11" and "/8". releaseMeterShot releases the sheets
        // loaded here.
        Sprite.initView(240, 320, 24, 24);
        backLayer = (SpriteSheet) loadResource("/14", 1);
        bannerSprite = (SpriteSheet) loadResource("/9", 7);
        byte[] paletteRgb = (byte[]) loadResource("/14", 7);
        backLayer.setPalette(0, paletteRgb);
        // On low-end devices the back layer's palette index is zeroed.
        if (isEpisodeStageOne()) {
            backLayer.paletteIndex = 0;
        }

        backSprite = (SpriteSheet) loadResource("/8", 9);
        answerSheet = (SpriteSheet) loadResource("/11", 2);

        board = new Sprite();
        board.setSheet(backLayer);

        frameSprite2 = (SpriteSheet) loadResource("/8", 5);
        Sprite.loadLayer(0, (byte[]) loadResource("/14", 2), (byte[]) loadResource("/14", 3), (byte[]) loadResource("/14", 4), frameSprite2, true, 16, 0, 0);

        // The state starts at -1, which matches no case in updateMeterShot, until a caller sets the
        // phase.
        state = -1;
        offsetX = levelIndex;
        cursor = 0;
        animFrame3 = 0;
        animState = 100;
        cardStates =
                new int[3];
        cooldownThrust = 0;
        aiDecr = 0;
        animStep2 = 0;
        cameraY = 0;
        playerIndex = 0;
        angleIndex = 0;
        baseX2 = 0;
        cachedShorts =
                new short[3];
        animFrame = 0;
        bonusCount3 = 0;
        attackReady = false;
        coopMode = false;
        movingBack = false;
        gameOver = false;
        gameWon = false;
        blinkPhase = false;

        loadLevelData();
    }

    /**
     * Reads three ints per difficulty2 level: the score pool, the angle or decay level, and the
     * base sweep speed. offsetX must be a valid level index for levelValues.
     */
    private static void loadLevelData() {
        // three values per difficulty2 level
        int[] levelValues = (int[]) loadResource("/14", 6);
        byte[] courseData = (byte[]) loadResource("/14", 5);

        // Example: level 2 reads entries 6, 7 and 8.
        animState = levelValues[3 * offsetX];
        baseX2 = levelValues[3 * offsetX + 2];
        angleIndex = levelValues[3 * offsetX + 1];

        playerIndex = baseX2;
        cameraY = angleIndex;

        new StringBuffer().append("m_difficult_level  ").append(offsetX);
        new StringBuffer().append("m_currentSpeedAimBar ").append(playerIndex).append(" m_currentSpeedForceBar ").append(cameraY);

        Actor.load(courseData, 0x0003);

        Resources.load(courseData);

        Actor.setBaseSheet(0, backLayer);

        playTone(0, 2, 0);
    }

    /**
     * Draws the soft-key labels for the left, right and centre positions. A value of -1 hides an
     * entry and -2 on a side key draws an icon instead of text.
     */
    static void drawSoftKeys() {

        SpriteSheet hud = getHudSprite();

        if (leftSoftKey > -1) {
            softKeyInset = 27;
            if (hud != null) {
                hud.drawFrame(GameCanvas.graphics, 8, 0, GameCanvas.getScreenHeight(), 0);
            }
            // The text sits 2 pixels above the bottom edge, with anchor 0x0001 | 0x0020 (HCENTER |
            // BOTTOM) as in MIDP Graphics.
            drawText(0, GameCanvas.getText(leftSoftKey), 0 + softKeyInset, GameCanvas.getScreenHeight() - 2, 0x0001 | 0x0020);
        }
        if (rightSoftKey > -1) {
            softKeyInset = 27;

            if (hud != null) {
                hud.drawFrame(GameCanvas.graphics, 7, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 0);
            }

            drawText(0, GameCanvas.getText(rightSoftKey), GameCanvas.getScreenWidth() - softKeyInset, GameCanvas.getScreenHeight() - 2, 0x0001 | 0x0020);
        }
        if (centerSoftKey > -1) {
            if (hud != null) {
                hud.drawFrame(GameCanvas.graphics, 9, (GameCanvas.getScreenWidth() >> 1) - 0, GameCanvas.getScreenHeight(), 0x0001 | 0x0020);
            }

            drawText(0, GameCanvas.getText(centerSoftKey), (GameCanvas.getScreenWidth() >> 1) - 0, GameCanvas.getScreenHeight() - 2, 0x0001 | 0x0020);
        }
        if (leftSoftKey == -2) {
            defaultSheet.setPalette(0);
            defaultSheet.drawFrame(GameCanvas.graphics, 1, 0x000a, GameCanvas.getScreenHeight() - 8, 0);
        }
        if (rightSoftKey == -2) {
            defaultSheet.setPalette(0);
            defaultSheet.drawFrame(GameCanvas.graphics, 1, GameCanvas.getScreenWidth() - 0x000a, GameCanvas.getScreenHeight() - 8, 0);
        }
    }

    static void setSoftKeys(int leftTextId, int rightTextId) {
        setSoftKeysWithCenter(leftTextId, -1, rightTextId);
    }

    private static void setSoftKeysWithCenter(int leftTextId, int centerTextId, int rightTextId) {
        // the two soft key labels swap sides depending on the device
        if (true) {
            leftSoftKey = leftTextId;
            rightSoftKey = rightTextId;

        } else {
            leftSoftKey = rightTextId;
            rightSoftKey = leftTextId;
        }

        centerSoftKey = centerTextId;
    }

    private static void loadResources() throws Exception {
        colors =
                new int[2];
        colors[0] = 0x00ff0000;
        colors[1] = 0x0000ff00;
        defaultSheet = new SpriteSheet();
        bgSprite2 = new SpriteSheet();
        GameCanvas.openPack("/2");
        fontData = (byte[]) GameCanvas.readEntry(0);
        defaultSheet.load(GameCanvas.readEntry(1), 0);

        bgSprite2.load(GameCanvas.readEntry(2), 0);
        GameCanvas.closePack();

        defaultSheet.setFontData(fontData);
        bgSprite2.setFontData(fontData);
        titleFont = bgSprite2;
    }

    /**
     * If useSystemFont is set, text is drawn with the system font, using colors[styleIndex], so
     * styleIndex must be 0 or 1. Otherwise the bitmap font palette is used.
     */
    static void drawText(int styleIndex, String s, int x, int y, int anchor) {
        if (useSystemFont) {
            GameCanvas.setColor(colors[styleIndex]);
            GameCanvas.drawString(s, x, y, anchor);
        } else {
            defaultSheet.setPalette(styleIndex);
            defaultSheet.drawString(GameCanvas.graphics, s, x, y, anchor);
        }
    }

    private static void handleMode13Event(int eventCode) {
        switch (eventCode) {
            case 0:
                prepareSticks();
                break;
            case 1:
                if (!continueLoading()) {
                    loadSticks();
                    changePhase(0);
                    clearResourceCache();
                }
                break;
            case 2:
                startTimer(cameraY, true);
                playTone(0, 0x0004, 0);
                break;
            case 3:
                updateSticks();
                break;
            case 4:
                handleSticksInput();
                break;
            case 5:
                drawSticksScreen();
                break;
            case 6:
                resetSticks();
                break;
            case 7:
                resetSticks();
                prepareSticks();
                break;
        }
    }

    private static void handleSticksInput() {
        int keyCode = 0;

        keyCode = GameCanvas.getPressedKey();

        switch (state) {
            case 2:
                switch (offsetX) {
                    case 0:
                    if (keyPressed) {
                        keyPressed = false;
                        // The first pressed key group chooses the cell directly and acts as a
                        // select key (11).
                        for (int i = 0; i < stickRects.length; i += 1) {
                            if (isPointerOver(stickRects[i])) {
                                animFrame = (byte) i;
                                keyCode = 11;
                                break;
                            }
                        }
                        if (isPointerOver(MenuNavigator.actionRects[1])) {
                            keyCode = 19;
                        }
                    }
                    if (attackReady) {

                        // toggle the card under the cursor
                        if (((keyCode == 11) || (keyCode == 5))) {
                            new StringBuffer().append(" Data SelectedPLayer ").append(((aiDecr & (~(1 << animFrame))) >> animFrame));
                            if ((((aiDecr & (1 << animFrame)) >> animFrame) == 1)) {
                                if (bonusCount3 > 0) {
                                    bonusCount3--;
                                    aiDecr &= ~(1 << animFrame);
                                }

                            } else if ((((aiDecr & (1 << animFrame)) >> animFrame) == 0) && bonusCount3 < 3
                                    && maxBonus - bonusCount3 > 1) {
                                new StringBuffer().append("~(1<<m_selector) ").append(~(1 << animFrame));
                                new StringBuffer().append(" Data there ").append(((cooldownThrust & (1 << animFrame)) >> animFrame));
                                if (((cooldownThrust & (1 << animFrame)) >> animFrame) == 1) {
                                    aiDecr |= (1 << animFrame);
                                    bonusCount3++;
                                    animFrame = (byte) findFreeBit();

                                }
                            }

                        }
                        if (((keyCode == 10) || (keyCode == 3))) {
                            animFrame = (byte) (animFrame - 1);
                            // The cursor wraps around the 20 grid cells in both directions.
                            if (animFrame < 0) {
                                animFrame = 19;
                            }
                        }
                        if (((keyCode == 12) || (keyCode == 4))) {
                            animFrame = (byte) (animFrame + 1);
                            if (animFrame >= 20) {
                                animFrame = 0;
                            }
                        }

                        // Confirming needs at least one selected cell. It moves to offsetX 2,
                        // where the selected cells animate away.
                        if ((keyCode == 19) && (bonusCount3 != 0)) {
                            commitSticks();
                            offsetX = 2;
                        }
                    }
                    break;
                }
                break;
        }
    }

    private static void changePhase(int newState) {
        state = newState;
        // Both end states restart the 1000 ms result countdown and play the same tones as
        // updateMeterShot.
        if (newState == 1 || newState == 3) {
            cooldownFire = 1000;
            disableTimer();
            playTone(0, state == 1 ? 7 : 6, 1);
        }
    }

    private static void drawSticksScreen() {

        setSoftKeys(-2, -1);
        drawFrame();
        drawStickRow();
        drawCursor();
        switch (state) {
            case 0:
                break;
            case 1:
            case 3:
                break;
            case 2:
                switch (offsetX) {
                    case 0: {
                        if (cooldownFire != 0) {
                            // Rounds the remaining milliseconds up to whole seconds. Example: 1001
                            // ms shows 2 and 1000 ms shows 1.
                            int secondsLeft = (cooldownFire + 999) / 1000;
                            drawText(0, GameCanvas.getText(203) + ": " + secondsLeft, Layout.timerX, Layout.timerY, 0x0011);
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (currentMode > 1) {
                    drawTurnCaption(attackReady);
                }
                break;
        }
    }

    private static void drawStickRow() {
        // selected cards are lifted up or down depending on the side
        int offsetY = attackReady ? 10 : -10;

        for (int stickIndex = 0; stickIndex < 20; stickIndex += 1) {
            switch (offsetX) {
                case 0:
                    if ((aiDecr & (1 << stickIndex)) == (1 << stickIndex)) {

                        board.setAnimation(0, -1);
                        board.setPosition(16 + (stickIndex * 11), Layout.boardY + offsetY);
                        board.draw();
                    }
                    break;
                case 2:
                    if ((aiDecr & (1 << stickIndex)) == (1 << stickIndex)) {

                        board.sheet.drawFrame(GameCanvas.graphics, 0, 16 + (stickIndex * 11), Layout.boardY + (animOffset) + offsetY, 0);

                        // animOffset grows by 5 for every selected cell drawn, so each later cell
                        // in the frame is drawn lower.
                        animOffset += 5;

                    }
                    break;
            }

            switch (cursor) {
                case 1: {

                    if ((aiDecr & (1 << stickIndex)) == (1 << stickIndex)) {

                        board.setAnimation(0, -1);
                        board.setPosition(16 + (stickIndex * 11), Layout.boardY + offsetY);

                        board.draw();

                    }
                    break;
                }
                case 2: {

                    if ((aiDecr & (1 << stickIndex)) == (1 << stickIndex)) {
                        board.sheet.drawFrame(GameCanvas.graphics, 0, 16 + (stickIndex * 11), Layout.boardY + (animOffset) + offsetY, 0);

                        animOffset += 5;

                    }
                    break;
                }
            }

            // Cells that are present but not selected are drawn at the base row. Selected ones are
            // drawn at the offset row unless they are animating away.
            if ((aiDecr & (1 << stickIndex)) == (1 << stickIndex)) {
                if (cursor != 2 && offsetX != 2) {
                    if ((cooldownThrust & (1 << stickIndex)) == (1 << stickIndex)) {
                        board.sheet.drawFrame(GameCanvas.graphics, 0, 16 + (stickIndex * 11), Layout.boardY + offsetY, 0);

                    }
                }
            } else {
                if ((cooldownThrust & (1 << stickIndex)) == (1 << stickIndex)) {
                    board.sheet.drawFrame(GameCanvas.graphics, 0, 16 + (stickIndex * 11), Layout.boardY, 0);

                }
            }
        }
    }

    private static void drawCursor() {
        cpuSprite.sheet.drawFrame(GameCanvas.graphics, attackReady ? 6 : 5, 16 + (animFrame * 11), Layout.boardY, 0);
    }

    private static void drawFrame() {
        backSprite.drawFrame(GameCanvas.graphics, 0, Layout.frameX, Layout.frameY, 0);

        keyButtonC.setPosition(Layout.frameX, Layout.frameY);
        keyButtonC.draw();
        answerSheet.drawFrame(GameCanvas.graphics, 0, Layout.frameX, Layout.frameY, 0);

        board.sheet.drawFrame(GameCanvas.graphics, 7, Layout.frameX, Layout.frameY, 0);
    }


    /**
     * Minigame 6, the meter shot: the athlete fills three power meters, runs up and then stops a
     * sweeping aim bar; the damage of each shot wears down the level's pool (updateMeterShot).
     */
    private static void handleMode6Event(int event) {
        switch (event) {
            case 0:
                prepareMeterShot();
                break;
            case 1:
                if (!continueLoading()) {
                    loadMeterShot();
                    changePhase(0);
                    clearResourceCache();
                }
                break;
            case 2:
                startTimer(60000, true);
                playTone(0, 4, 0);
                break;
            case 3:
                updateMeterShot();
                break;
            case 4:
                handleMeterInput();
                break;
            case 5:
                drawMeterShot();
                break;
            case 6:
                releaseMeterShot();
                break;
            case 7:
                releaseMeterShot();
                prepareMeterShot();
                break;
        }
    }

    /**
     * Play input of minigame 6. FIRE (5, '5') or a tap on the play area pumps the current meter by
     * 10 during the three meter parts (actions 1..3), and in the aim pose (action 7) it stops the
     * sweeping bar: gameWon makes updateMeterShot run the bar speed down to 0.
     */
    private static void handleMeterInput() {
        int key = GameCanvas.getPressedKey();
        boolean press = key == 5 || key == 11;
        // the soft-key bar (y >= 300) is left to the pause menu
        if (keyPressed && isPointerInRect(0, 0, 240, 300)) {
            keyPressed = false;
            press = true;
        }
        if (state != 2 || !press) {
            return;
        }
        int action = Actor.getAnimation(0);
        if (action >= 1 && action <= 3) {
            increaseMeter(10);
        } else if (action == 7 && !gameOver) {
            gameWon = true;
        }
    }

    // Each play frame the camera of layer 0 follows the athlete (shakeCamera jitters it after).
    private static void followAthlete() {
        Sprite.setCamera(0, Actor.getX(0) - 120, Actor.getY(0) - 160);
    }

    // The run-up has no retry rule left in any piece: no tries remain, so endMeterRound is not reached.
    private static int remainingTries() {
        return 0;
    }

    // Ends the round: 0 is a loss, anything else a win.
    private static void endMeterRound(int result) {
        changePhase(result == 0 ? 3 : 1);
    }

    /**
     * Draws minigame 6: the course, the athlete, then the meters of the current action: the
     * filling meter and the stored ones (actions 1..3), the filled meter sliding away (4..6) or the
     * aim slider (7).
     */
    private static void drawMeterShot() {
        if (state == -1) {
            return;
        }
        Sprite.drawLayer(GameCanvas.graphics, 0);
        drawPanels();
        Actor.render();
        int action = Actor.getAnimation(0);
        if (action >= 1 && action <= 3) {
            drawMeters(2);
            drawMeters(0);
        } else if (action >= 4 && action <= 6) {
            drawMeterPair(animOffset, Layout.meterY);
        } else if (action == 7) {
            drawMeters(1);
        }
    }

    static byte[] dataBuffer;
    static int pendingPhase;
    int extra;
    private static SpriteSheet animSheet;
    private static byte sceneState = 0;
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
    private static final int frameDelays[] = {
        6, 6, 6, 6
    };
    private static int typingMode = 0;
    private static Sprite riddleFlash;
    private static SpriteSheet riddleSheet;
    private static SpriteSheet hintSprite2;
    private static int revealCount;
    private static String shownWord;
    private static short lineBreaks[];
    private static int menuPhase;
    private static int helpCategory;
    private static String helpTexts[];
    private static SpriteSheet helpPanelSheet;
    private static Sprite helpPanel;
    static Sprite introSprite;
    static Graphics riddleBackdropGraphics;
    private static int rectX;
    private static int rectY;
    private static int lastDirX;
    private static int lastDirY;
    private static int cursorIndex;
    private static int rectWidth;
    private static int rectHeight;
    private static int dialogStep;
    static byte scoreBonus;

    private static void updateSticks()
    {
        keyButtonC.update(GameCanvas.tickStep);
        switch (state) {
            default:
                break;
            case 0:  // '\0'
                if(readyGoSprite.isFinished()) {
                    changePhase(2);
                    offsetX = 0;
                    cursor = 0;
                    cooldownFire = playerIndex;
                }
                break;
            case 2: // '\002'
                board.update(GameCanvas.tickStep);
                cpuSprite.update(GameCanvas.tickStep);
                if(clockMillis() <= 0L) {
                    changePhase(3);
                }
                new StringBuffer().append("Sticks num ").append(maxBonus);
                // With one stick left the round ends at once. attackReady false selects state 3
                // instead of 1. cooldownFire is set to 1000 so the result shows for a second
                // before canAdvance is polled.
                if(maxBonus == 1) {
                    changePhase(!attackReady ? 3 : 1);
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
                        updateCpuTurn();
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
                    boolean playerWon;
                    if(state == 1)
                        playerWon = true;
                    else playerWon = false;
                    if(playerWon && isEpisodeMode()) {
                        int bonusSeconds = new int[] {
                            5, 10, 15
                        }[levelIndex];
                        new StringBuffer().append("extra time added: ").append(bonusSeconds);
                        extraTime += bonusSeconds;
                    }
                    changePhase(-1);
                    closeMinigame(playerWon);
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

    private static void drawTurnCaption(boolean playerTurn)
    {
        if(shownTurn != playerTurn)
        {
            shownTurn = playerTurn;
            animStep2 = 0;
        }
        int captionY = Layout.messageStartY - animStep2;
        // The message rises 2 pixels per call until it reaches messageEndY. Changing the mode
        // restarts the scroll from the bottom.
        if(captionY > Layout.messageEndY)
        {
            animStep2 += 2;
            drawText(0, GameCanvas.getText(playerTurn ? 71 : 72), 120, captionY, 3);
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
        angleIndex = 500 + MathUtil.nextInt(2000) * (4 - levelIndex) / 4;
    }

    private static void updateCpuTurn()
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
            int smartThreshold = 0;
            switch(level) {
            case 0: // '\0'
                // cardStates holds two ints per level, a delay value and then the stick-count
                // threshold. level must be 0..2, or smartThreshold stays 0 and the random branch is
                // always taken.
                cameraY = cardStates[level * 2];
                smartThreshold = cardStates[level * 2 + 1];
                break;
            case 1: // '\001'
                cameraY = cardStates[level * 2];
                smartThreshold = cardStates[level * 2 + 1];
                break;
            case 2: // '\002'
                cameraY = cardStates[level * 2];
                smartThreshold = cardStates[level * 2 + 1];
                break;
            }
            // At or below the level's threshold from cardStates, the CPU picks so that the count
            // left after its move is one more than a multiple of 4. For example, 19 leaves take 2
            // to reach 17, 16 leaves take 3 to reach 13, and 18 leaves take 1 to reach 17. Counts
            // of the form 4k+1 give no such move, so a random 1 to 3 is used.
            if(maxBonus <= smartThreshold) {
                if(maxBonus == 19 || maxBonus == 15 || maxBonus == 11 || maxBonus == 7 || maxBonus == 3)
                    baseX2 = 2;
                else if(maxBonus == 18 || maxBonus == 14 || maxBonus == 10 || maxBonus == 6 || maxBonus == 2)
                    baseX2 = 1;
                else if(maxBonus == 16 || maxBonus == 12 || maxBonus == 8 || maxBonus == 4)
                    baseX2 = 3;
                else
                if(maxBonus == 17 || maxBonus == 13 || maxBonus == 9 || maxBonus == 5)
                    baseX2 = MathUtil.nextInt(3) + 1;
            } else
            {
                // Above the threshold the CPU takes 1 to 3 sticks at random.
                baseX2 = MathUtil.nextInt(3) + 1;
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
            angleIndex = 100 + MathUtil.nextInt(300);
            break;

        case 2: // '\002'
            // Once the animated sticks pass x 320 they are off screen, and only then is the pick
            // committed.
            if(Layout.stickBaseX + animOffset > 320) {
                commitSticks();
                cursor = 3;
                angleIndex = 100 + MathUtil.nextInt(300);
            } else
            {
                // drawStickRow moves the picked sticks down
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

    private static void prepareSticks()
    {
        byte[] entryTypes= new byte[] {
            8, 8
        };
        String[] packNames = new String[] {
            "/20", "/12"
        };
        int[] entryCounts = new int[] {
            3, 3
        };
        setMessage(GameCanvas.getText(160));
        queueResources(entryTypes, packNames, entryCounts, 2);
        startTimer(0, false);
    }


    private static void loadSticks()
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

    private static void allocateTypeTables()
    {
        // 48 slots, indexed by unit type. The setters below write into these arrays without
        // checking them, so this must be called first.
        frameTable = new int[48][];
        typeActions = new int[48][][];
        boxLefts = new byte[48];
        boxTops = new byte[48];
        boxRights = new byte[48];
        boxBottoms = new byte[48];
        typeSheets = new SpriteSheet[48];
    }

    private static void releaseTypeTables()
    {
        frameTable = (int[][])null;
        typeActions = (int[][][])null;
        boxLefts = null;
        boxTops = null;
        boxRights = null;
        boxBottoms = null;
        typeSheets = null;
    }

    private static void setTypeAnimBases(int unitType, int animBases[])
    {
        frameTable[unitType] = animBases;
    }

    private static void setTypeActions(int unitType, int actionTable[][])
    {
        typeActions[unitType] = actionTable;
    }

    private static void setTypeBox(int unitType, int leftEdge, int topEdge, int rightEdge, int bottomEdge)
    {
        boxLefts[unitType] = (byte)leftEdge;
        boxTops[unitType] = (byte)topEdge;
        boxRights[unitType] = (byte)rightEdge;
        boxBottoms[unitType] = (byte)bottomEdge;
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

    private static void setTypingMode(int newMode)
    {
        typingMode = newMode;
        switch(typingMode)
        {
            case 3: // '\003'
                typingTimer = 500;
                break;

            case 2: // '\002'
            case 4: // '\004'
                typingTimer = 1000;
                playTone(0, typingMode == 2 ? 7 : 6, 1);
                break;

            default:
                break;
        }
    }

    private static void updateTyping() {
        switch (typingMode) {
            case 0: // '\0'
                if(readyGoSprite.isFinished()) {
                    setTypingMode(1);
                    setSoftKeys(-2, 5);
                } else {
                    setSoftKeys(-2, -1);
                }
                break;

            case 1: // '\001'
                // revealCount rises once per frame, but shifting it right by one shows one more
                // character every two frames. A word of length 5 is fully shown when revealCount
                // reaches 10.
                if(revealCount >> 1 < currentWord.length()) {
                    revealCount++;
                    shownWord = currentWord.substring(0, revealCount >> 1);
                    setSoftKeys(-2, 5);
                }
                if(shownWord.compareTo(currentWord) != 0) {
                    disableTimer();
                    boolean skipPressed = false;
                    if(GameScreen.keyPressed) {
                        GameScreen.keyPressed = false;
                        for(int index = 0; index < MenuNavigator.actionRects.length; index++) {
                            if(isPointerOver(MenuNavigator.actionRects[index]) && index == 1) {
                                skipPressed = true;
                                break;
                            }
                        }
                    }
                    // Skipping shows the whole text at once
                    int keyCode = GameCanvas.getPressedKey();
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
                setSoftKeys(-2, 1);
                enableTimer();
                // Comparison ignores case. A wrong answer loads the expected answer into TextInput
                // and goes to mode 3, which returns to mode 1 after 500 ms.
                if(TextInput.isSubmitted())
                    if(TextInput.getText().toUpperCase().compareTo(wordList[wordIndex + 1].toUpperCase()) == 0)
                    {
                        setTypingMode(2);
                        riddleFlash.setAnimation(0, 1);
                    } else
                    {
                        TextInput.setAnswer(wordList[wordIndex + 1]);
                        setTypingMode(3);
                    }
                boolean scrollDown = false;
                boolean scrollUp = false;
                if(GameScreen.keyPressed) {
                    System.out.println("here...");
                    GameScreen.keyPressed = false;
                    for(int index = 0; index < riddleScrollRects.length; index++) {
                        if(isPointerOver(riddleScrollRects[index])) {
                            if(index == 0)
                                scrollUp = true;
                            else if(index == 1)
                                scrollDown = true;
                        }
                    }
                }
                int keyCode = GameCanvas.getPressedKey();
                // flashTimer is the first visible line. It can go down to 0 and up to bonusTimer -
                // 4, which keeps four lines in view. Key code 2 scrolls down and key code 1
                // scrolls up.
                if((!scrollDown && keyCode != 2) || flashTimer >= bonusTimer - 4) {
                    if((scrollUp || keyCode == 1) && flashTimer > 0) // scroll view up
                        flashTimer--;
                } else {
                    flashTimer++; // scroll view down
                }
                if(clockMillis() <= 0L) {
                    setTypingMode(4);
                    TextInput.stop();
                }
                break;

            case 2: // '\002'
            case 4: // '\004'
                typingTimer -= GameCanvas.tickStep;
                if(typingTimer < 0 && canAdvance(typingMode == 2)) {
                    closeMinigame(typingMode == 2);
                    return;
                }
                break;

            case 3: // '\003'
                typingTimer -= GameCanvas.tickStep;
                if(typingTimer < 0)
                    setTypingMode(1);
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
            short lineEnd = breaks[lineIndex * 2 + 1];
            if(lineEnd == 0 || lineEnd >= text.length()) {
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
        // frame afterwards. Setting riddleBackdrop to null forces them to be redrawn.
        if(riddleBackdrop == null) {
            riddleBackdrop = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            riddleBackdropGraphics = riddleBackdrop.getGraphics();
            fillGradient(riddleBackdropGraphics, 0, 22, 240, 205, 3061759, 16118759);
            hintSprite2.drawFrame(riddleBackdropGraphics, 0, 114, 140, 0);
            riddleSheet.drawFrame(riddleBackdropGraphics, 4, 78, 125, 0);
        }
        GameCanvas.graphics.drawImage(riddleBackdrop, 0, 0, 0);
        if(flashTimer > 0)
            riddleSheet.drawFrame(GameCanvas.graphics, 3, 120, 125 + riddleTextRect[1], 0);//up
        if(flashTimer < bonusTimer - 4)// Some lines are hidden
            riddleSheet.drawFrame(GameCanvas.graphics, 2, 120, 125 + riddleTextRect[1] + riddleTextRect[3], 0);//down
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 240, 22);
        drawHeaderText(GameCanvas.getText(126));
        riddleFlash.update(GameCanvas.tickStep);
        riddleFlash.draw();
        riddleSheet.drawFrame(GameCanvas.graphics, 5, 120, 227, 0);
        if(isTimedMode())
            TextInput.draw();
        if(typingMode != 0) {
            int lineStep = defaultSheet.fontHeight + defaultSheet.lineSpacing;
            int y = 70;
            MathUtil.saveClip();
            GameCanvas.setClip(78 + riddleTextRect[0], 125 + riddleTextRect[1], riddleTextRect[2], riddleTextRect[3]);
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
                    drawText(4, shownWord.substring(start, end).trim(), 78 + riddleTextRect[0], y, 20);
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
            drawText(0, GameCanvas.getText(33), Layout.centerX, Layout.centerY + 10, 17);
    }

    private static void handleMode1Event(int eventCode)
    {
        switch(eventCode) {
            default:
                return;
            case 0: // '\0'
            case 7: // '\007'
                setTypingMode(0);
                final byte entryTypes[] = {
                    8
                };
                final String packNames[] = {
                    "/7"
                };
                final int entryCounts[] = {
                    4
                };
                setMessage(GameCanvas.getText(147));
                queueResources(entryTypes, packNames, entryCounts, 2);
                startTimer(0, false);
                riddleBackdrop = null;
                return;

            case 1: // '\001'
                if(!continueLoading()) {
                    riddleFlash = new Sprite();
                    wordList = (String[])loadResource("/7", 1);
                    riddleSheet = (SpriteSheet)loadResource("/7", 2);
                    hintSprite2 = (SpriteSheet)loadResource("/7", 3);
                    riddleTextRect = new int[4];
                    riddleFlash.setSheet(riddleSheet);
                    riddleFlash.setPosition(74, 213);
                    riddleFlash.setAnimation(1, 1);
                    riddleSheet.getFrameRect(4, 0, riddleTextRect, 0);
                    // Width and height come back as signed bytes. Masking with 0xff turns them
                    // into 0 to 255, so a 200-pixel panel is not read as -56.
                    riddleTextRect[2] = (byte)riddleTextRect[2] & 0xff;
                    riddleTextRect[3] = (byte)riddleTextRect[3] & 0xff;
                    TextInput.keySheet = riddleSheet;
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
                wordIndex = MathUtil.nextInt(wordList.length / 2) * 2;
                TextInput.setAnswer(wordList[wordIndex + 1]);
                currentWord = wordList[wordIndex];
                // A semicolon in the resource marks a forced line break.
                currentWord = currentWord.replace(';', '\n');
                defaultSheet.prepareText(currentWord);

                /* Line breaks for the text as it fits the panel width */
                lineBreaks = defaultSheet.wrapText(currentWord, riddleTextRect[2]);

                // One more than the counted lines, so the scroll limit bonusTimer - 4 matches four
                // lines on screen.
                bonusTimer = countLines(currentWord, lineBreaks) + 1;
                startTimer(150000, false);
                revealCount = 0;
                shownWord = "";
                setSoftKeys(-2, 5);
                playTone(0, 4, 0);
                typingMode = 0;
                typingTimer = 0;
                break;

            case 6: // '\006'
                setTypingMode(0);
                if(riddleSheet != null)
                    riddleSheet.release();
                riddleSheet = null;
                if(hintSprite2 != null)
                    hintSprite2.release();
                riddleBackdrop = null;
                hintSprite2 = null;
                wordList = null;
                currentWord = null;
                lineBreaks = null;
                riddleTextRect = null;
                TextInput.keySheet = null;
                System.gc();
                break;
        }
    }

    static int getMode()
    {
        return typingMode;
    }

    private static void updateHelpViewer()
    {
        switch(menuPhase)
        {
            default:
                break;

            case 0: // '\0'
                helpCategory = MenuNavigator.currentLabelId() - 214;
                // The label table is read once and kept across visits. The sheet is loaded again
                // after being released when the menu closes.
                if(helpTexts == null) {
                    GameCanvas.openPack(GameScreen.resourcePath);
                    helpTexts = readStringTable(3);
                    GameCanvas.closePack();
                }
                helpTopic = 1;
                if(helpPanelSheet == null)
                    helpPanelSheet = MathUtil.loadSheet("/7", 2, true);
                helpPanel = new Sprite();
                helpPanel.setSheet(helpPanelSheet);
                ((Sprite)helpPanel).x = Layout.menuCursorX;
                helpPanel.y = Layout.menuCursorY;
                helpPanel.setAnimation(2, 1);
                setSoftKeys(-1, 2);
                menuPhase = 1;
                choiceChanged = false;
                break;

            case 1: // '\001'
                boolean confirmPressed = false;
                int keyCode = GameCanvas.getPressedKey();
                if(GameScreen.keyPressed) {
                    for(int i = 0; i < MenuNavigator.actionRects.length; i++)
                        if(isPointerOver(MenuNavigator.actionRects[i]) && i == 1) {
                            confirmPressed = true;
                            GameScreen.keyPressed = false;
                            break;
                        }
                }
                // Key code 19 or the second soft key confirms the choice and starts the closing
                // animation.
                if(confirmPressed || keyCode == 19) {
                    menuPhase = 2;
                }
                drawHelpBackdrop();
                drawMenuHeader();
                updateHelpTopic();
                drawSoftKeys();
                GameScreen.redrawNeeded = true;
                break;

            case 2: // '\002'
                drawHelpBackdrop();
                drawMenuHeader();
                if(((Sprite)helpPanel).animation != 4)
                    helpPanel.setAnimation(4, 1);
                helpPanel.update(GameCanvas.tickStep);
                helpPanel.draw();
                // Releases the sheet and resets the counters before leaving, so the next visit
                // starts again from phase 0.
                if(helpPanel.isFinished()) {
                    helpTopicCount = 1;
                    helpTopic = 1;
                    menuPhase = 0;
                    if(helpPanelSheet != null)
                        helpPanelSheet.release();
                    helpPanelSheet = null;
                    clearTextCache();
                    MenuNavigator.back();
                }
                break;
        }
    }


    private static void updateHelpTopic()
    {
        helpPanel.update(GameCanvas.tickStep);
        helpPanel.draw();
        int firstLabel = -1;
        switch(helpCategory)
        {
            default:
                helpTopicCount = 1;
                break;

            case 0: // '\0'
                helpTopicCount = 1;
                break;

            case 1: // '\001'
                helpTopicCount = 1;
                break;

            case 2: // '\002'
                helpTopicCount = 3;
                break;

            case 3: // '\003'
                helpTopicCount = 1;
                break;

            case 4: // '\004'
                helpTopicCount = 16;
                break;
        }
        // Index of the category's first label
        switch(helpCategory)
        {
            case 4: // '\004'
                // The missing breaks are intentional, and the increments add up to the starting
                // label index. Category 0 gives 0, 1 gives 1, 2 gives 2, 3 gives 5 and 4 gives 6.
                // Together with helpTopic from 1 up to helpTopicCount, each category has its own run of
                // labels.
                firstLabel++;
            case 3: // '\003'
                firstLabel += 3;
            case 2: // '\002'
                firstLabel++;
            case 1: // '\001'
                firstLabel++;
            case 0: // '\0'
                firstLabel++;
                break;
            default:
                break;
        }
        // Labels and choices are shown only after the opening animation 3 has finished. Animation
        // 2 leads into 3 below.
        if(((Sprite)helpPanel).animation == 3 && helpPanel.isFinished())
        {
            if(helpCategory != 4)
                setTextBoxUncentred(helpTexts[firstLabel + helpTopic - 1], defaultSheet, 4, 50, 147, 133, 145, 20, true);
            else
                setTextBoxUncentred(GameCanvas.getText(rulesTextOf(125 + helpTopic - 1)), defaultSheet, 4, 50, 147, 133, 145, 20, true);

            if(choiceChanged) {
                clearListCursor();
                choiceChanged = false;
            }
            int topicStep = updateTextBox();
            int helpPages = getTextPageCount();
            int helpPage = getTextPage();
            // helpTopic is kept in 1..helpTopicCount. Only moving left sets choiceChanged, so the sprites are
            // cleared on the next pass.
            if(topicStep == 1) {
                if(helpTopic < helpTopicCount)
                    helpTopic++;
            }
            else if(topicStep == -1 && helpTopic > 1) {
                helpTopic--;
                choiceChanged = true;
            }
            if(helpPage > 0 || helpTopic > 1)
                drawUpArrow(116, 130);
            if(helpPage < helpPages - 1 || helpTopic < helpTopicCount)
                drawDownArrow(116, 304);
        }
        if(helpPanel.isFinished() && ((Sprite)helpPanel).animation == 2)
            helpPanel.setAnimation(3, 1);
    }

    // A help page is drawn anew each frame on what the menu screens draw behind their rows: the
    // title's backdrop, or the paused minigame under the pause menu's help.
    private static void drawHelpBackdrop()
    {
        if(currentMode == 5 || currentMode == -1 || currentMode == 0)
            renderTitle();
        else {
            render();
            drawScanlines();
        }
    }

    private static void drawMenuHeader()
    {
        GameCanvas.setColor(0x0);
        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), 50);
        loadHudSprites();
        getHudSprite().drawFrame(GameCanvas.graphics, 40, GameCanvas.getScreenWidth() >> 1, 0, 0);
        getHudSprite().drawFrame(GameCanvas.graphics, 40, GameCanvas.getScreenWidth() >> 1, 50, 2);
        switch(helpCategory)
        {
        case 4: // '\004'
            drawText(3, GameCanvas.getText(214 + helpCategory), GameCanvas.getScreenWidth() >> 1, 12, 17);
            drawText(3, GameCanvas.getText(125 + helpTopic - 1), GameCanvas.getScreenWidth() >> 1, 28, 17);
            break;

        default:
            drawText(3, GameCanvas.getText(214 + helpCategory), GameCanvas.getScreenWidth() >> 1, 20, 17);
            break;
        }
    }

    private static String[] readStringTable(int resourceId)
    {
        String stringTable[] = null;
        GameCanvas.seek(resourceId);
        // Layout: a count, then each string's cumulative end offset, then the bytes. Each string
        // runs from the previous end to its own. Each byte is read as an ISO-8859-1 character.
        // Ends that are not increasing give empty strings.
        int total = GameCanvas.readPackInt();
        int endOffsets[] = new int[total];
        stringTable = new String[total];
        for(int i = 0; i < total; i++)
        {
            endOffsets[i] = GameCanvas.readPackInt();
        }

        int lastLen = 0;
        int strIndex = 0;
        for(int i = 0; i < total; i++)
        {
            String s = "";
            int end = endOffsets[i];
            for(int j = lastLen; j < end; j++)
            {
                char c = (char)(GameCanvas.readPackByte() & 0xff);
                s = new StringBuffer().append(s).append(c).toString();
            }

            stringTable[strIndex++] = s;
            lastLen = end;
        }

        return stringTable;
    }

    private static void requestPhase(int newPhase)
    {
        pendingPhase = newPhase;
    }


    // The turn whose caption drawTurnCaption is scrolling (true = the player's).
    static boolean shownTurn;

    static int[][] pathTables;
    static int[][] cellRects;
    static byte[] tileHeights;
    static boolean playerAtPile;
    static int[] waypoints;
    static int[] returnPoints;
    static int mapRowCount;
    static int viewTop;
    static int viewBottom;
    static int droppedTotal;

    // Ground height at pixel (x, y); anything outside the map counts as a wall.
    private static int groundHeightAt(int x, int y) {
        if (x >= 0 && x < mapWidth * 8 && y >= 0 && y < mapRowCount * 8) {
            int col = x / 8;
            int row = y / 8;
            int cell = row * mapWidth + col;
            int localX = x - col * 8;
            int localY = y - row * 8;
            byte flip = tileFlags[cell];
            if ((flip & 1) == 1) {
                localX = 7 - localX;
            }
            if ((flip & 2) == 2) {
                localY = 7 - localY;
            }
            int half = localX > localY ? 1 : 0;
            byte type = tileMap[cell];
            return tileHeights[type * 2 + half] / 3;
        }
        return 127;
    }

    //Helpers
    private static int getLoadCount(int index) {
        // Bits 8-15 of flags hold the step count; setLoadCount keeps it in 0..28, so it always
        // fits the byte.
        return (flags[index] & 0xff00) >> 8;
    }

    /**
     * Clamps to 0..28 before packing, so subtracting 8 from a count of 3 stores 0 rather than
     * borrowing into the facing bits above.
     */
    private static void setLoadCount(int index, int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 28) {
            value = 28;
        }

        flags[index] &= ~0xff00;
        flags[index] |= value << 8;
    }

    private static int getCollectedGold() {
        return collected;
    }

    private static int getDroppedGold() {
        return droppedTotal;
    }

    /**
     * Bits 24-30 hold the frame (0..127); bit 31 is left alone because it marks a unit that
     * moveUnit skips.
     */
    private static int getPathSide(int index) {
        return (flags[index] & 0x7f000000) >> 24;
    }

    /**
     * The mask 0x80ffffff clears only bits 24-30, so the bit 31 skip mark survives every frame
     * update.
     */
    private static void setPathSide(int index, int value) {
        flags[index] &= 0x80ffffff;
        flags[index] |= (value & 0x7f) << 24;
    }

    private static int getPathNode(int index) {
        return (flags[index] & 0xff0000) >> 16;
    }

    /**
     * Facing lives in bits 16-23; moveUnit reads it back as a signed byte, so storing -1 (0xff)
     * means "no path node chosen yet".
     */
    private static void setPathNode(int index, int value) {
        flags[index] &= ~0xff0000;
        flags[index] |= (value & 0xff) << 16;
    }

    /**
     * Packs x into bits 0-11 and y into bits 12-23 of waypoints, leaving the flag byte in bits
     * 24-31 untouched; values wrap at 4096.
     */
    private static void setWaypoint(int index, int x, int y) {
        waypoints[index] &= ~0xffffff;
        waypoints[index] |= x & 0xfff;
        waypoints[index] |= (y & 0xfff) << 12;
    }

    private static int getWaypointX(int index) {
        return waypoints[index] & 0xfff;
    }

    private static int getWaypointY(int index) {
        return (waypoints[index] >> 12) & 0xfff;
    }

    /**
     * Replaces the top byte; the packed position in bits 0-23 stays.
     */
    private static void setBlockedCell(int index, int value) {
        waypoints[index] &= 0xffffff;
        waypoints[index] |= (value << 24);
    }

    /**
     * The mask includes the sign bit and the shift is arithmetic, so flag values of 128 or more
     * come back negative.
     */
    private static int getBlockedCell(int index) {
        return (waypoints[index] & 0xff000000) >> 24;
    }

    /**
     * The saved x (offset A) takes the low 16 bits and the saved y (offset B) the high 16; each is
     * truncated to 0..65535.
     */
    private static void setReturnPoint(int index, int savedX, int savedY) {
        returnPoints[index] = savedX & 0xffff;
        returnPoints[index] |= (savedY & 0xffff) << 16;
    }

    private static int getReturnX(int index) {
        return returnPoints[index] & 0xffff;
    }

    private static int getReturnY(int index) {
        return (returnPoints[index] >> 16) & 0xffff;
    }

    /**
     * depositCount is incremented before this call, so the first hazard hit (counter 1) moves
     * viewBottom to state 3; counts above 2 leave it unchanged.
     */
    private static void showDepositCount() {
        switch (depositCount) {
            case 0:
                setUnitAction(viewBottom, 2);
                break;
            case 1:
                setUnitAction(viewBottom, 3);
                break;
            case 2:
                setUnitAction(viewBottom, 4);
                break;
        }
    }

    /**
     * Applies one tick of physics and state rules to a unit. States 2 and 7 are falls, 3 is inert,
     * and 9 drains the step count; all other states walk, collide, pick up and drop.
     */
    private static void updateUnitPhysics(int index) {
        int unitX = GameCanvas.fromFixed(posX[index]);
        int unitY = GameCanvas.fromFixed(posY[index]);
        int state = getUnitAction(index);
        switch (state) {
            case 2:
                // Falling: altitude drops 4 per tick until it reaches the ground height, then the
                // unit stops and finishes the fall once isEntityAnimDone reports it.
                altitude[index] -= 4;
                int fallFloor = groundHeightAt(unitX, unitY);
                if (fallFloor >= altitude[index]) {
                    altitude[index] = (byte)fallFloor;
                    velY[index] = 0;
                    velX[index] = 0;
                    if (isEntityAnimDone(index)) {
                        setUnitAction(index, 3);
                    }
                }
                return;
            case 3:
                return;
            case 7:
                altitude[index] -= 4;
                int carryFloor = groundHeightAt(unitX, unitY);
                if (carryFloor >= altitude[index]) {
                    altitude[index] = (byte)carryFloor;
                    velY[index] = 0;
                    velX[index] =0;
                    if (isEntityAnimDone(index)) {
                        setUnitAction(index, 8);
                    }
                }
                return;
            case 9:
                // Each tick of state 9 moves one step from the unit into collected. When none are
                // left, bit 5 is cleared; a non-player within the last 25 s also gets the bit 31
                // skip mark.
                setLoadCount(index, getLoadCount(index) - 1);
                collected++;
                if (getLoadCount(index) <= 0) {
                    flags[index] &= -33; /// ~0x20 -> disable bit 5
                    setUnitAction(index, 0);
                    if (index != playerIndex && clockMillis() < 25000L) {
                        flags[index] |= Integer.MIN_VALUE;
                        setUnitLayer(index, 2);
                    }
                }
                return;
            default:
                // Moving diagonally scales both axes to 90% so the speed is close to a
                // straight-line move. Example: 100,100 becomes 90,90.
                if (velX[index] != 0 && velY[index] != 0) {
                    velX[index] = velX[index] * 9 / 10;
                    velY[index] = velY[index] * 9 / 10;
                }
                // The unit may step up at most 4 above its current altitude. Each axis is tested
                // one tile (8 px) ahead in the direction of motion.
                int climbLimit = altitude[index] + 4;
                if (velX[index] < 0 && groundHeightAt(unitX - 8, unitY) > climbLimit) {
                    velX[index] = 0;
                }

                if (velX[index] > 0 && groundHeightAt(unitX + 8, unitY) > climbLimit) {
                    velX[index] = 0;
                }

                if (velY[index] < 0 && groundHeightAt(unitX, unitY - 8) > climbLimit) {
                    velY[index] = 0;
                }

                if (velY[index] > 0 && groundHeightAt(unitX, unitY + 8) > climbLimit) {
                    velY[index] = 0;
                }

                // This checks the corner tile too, so the unit cannot slip diagonally between two
                // walls that are each passable on their own.
                if (velX[index] != 0 && velY[index] != 0) {
                    int dx = velX[index] > 0 ? 1 : -1;
                    int dy = velY[index] > 0 ? 1 : -1;
                    if (groundHeightAt(unitX + dx * 8, unitY + dy * 8) > climbLimit) {
                        velX[index] = 0;
                        velY[index] = 0;
                    }
                }

                stopAgainstUnit(index, spawnCount);
                stopAgainstUnit(index, viewTop);
                stopAgainstUnit(index, viewBottom);
                boolean obstacle = false;
                int wasCarrying = 0;
                // The contact check is skipped for units with bits 6-7 set or in state 12 or 13.
                // It also only runs while hitCooldown is 0, so only the first contact counts until
                // hitCooldown is reset.
                if ((flags[index] & 0xC0) == 0 && getUnitAction(index) != 12 && getUnitAction(index) != 13) {
                    if (hitCooldown == 0) {
                        for (int hit = 0; hit < boardSizes.length; hit++) {
                            if (collides(index, boardSizes[hit])) {
                                bounceOff(index, boardSizes[hit]);
                                if (getUnitAction(index) != 2 && getUnitAction(index) != 7) {
                                    // A unit carrying steps (bit 5) loses 8 of them and adds 8 to
                                    // droppedTotal; a unit without bit 5 goes to state 12 instead.
                                    wasCarrying = (flags[index] & 32) != 0 ? 1 : 0;
                                    if (wasCarrying != 0) {
                                        setUnitAction(index, 13);
                                        playTone(1, 8, 1);
                                        droppedTotal += 8;
                                        setLoadCount(index, getLoadCount(index) - 8);
                                        if (getLoadCount(index) <= 0) {
                                            flags[index] &= ~32; // disable bit 5
                                            if (index == playerIndex) {
                                                board.setAnimation(6, -1);
                                            }
                                        }
                                        addDropEffect(posX[index] >> 8, posY[index] >> 8);
                                    } else {
                                        setUnitAction(index, 12);
                                        playTone(1, 12, 1);
                                    }
                                }
                                obstacle = true;
                                if (index == playerIndex) {
                                    ++hitCooldown;
                                }
                                break;
                            }
                        }
                    }
                }
                int pixelX = GameCanvas.fromFixed(posX[index]);
                int pixelY = GameCanvas.fromFixed(posY[index]);
                // Inside this pixel column band, a low lift (altitude under 75) blocks crossing
                // row 190 in either direction. The player being above row 240 in the band sets
                // hitCooldown to 29.
                if (pixelX > 171 && pixelX < 251) {
                    if (altitude[anchorIndex] < 75) {
                        if (pixelY > 190 && pixelY < 200 && velY[index] < 0) {
                            obstacle = true;
                        } else if (pixelY < 190 && pixelY > 180 && velY[index] > 0) {
                            obstacle = true;
                        }
                    }
                    if (pixelY < 240 && index == playerIndex) {
                        hitCooldown = 29;
                    }
                }
                // Position changes only if no obstacle was found this tick; velocities are still
                // damped below.
                if (!obstacle) {
                    posX[index] += velX[index];
                    posY[index] += velY[index];
                }
                int px = posX[index] >> 8;
                int py = (posY[index] >> 8) - altitude[index];
                if (index == playerIndex) {
                    playerAtPile = false;
                }
                // Inside pileRect, a unit gains one step per tick and is marked as carrying (bit
                // 5). At the cap of 28 it switches to state 5. The pickup sound and state play
                // only when the player enters without carrying.
                if (MathUtil.isInArea(px, py, pileRect)) {
                    if (index == playerIndex) {
                        playerAtPile = true;
                    }
                    if ((flags[index] & 0x20) == 0 && index == playerIndex) {
                        if (getLoadCount(index) != 0) {
                            setUnitAction(index, 15);
                        } else {
                            setUnitAction(index, 14);
                        }
                        playTone(1, 8, 1);
                    }
                    flags[index] |= 32; // enable bit 5
                    setLoadCount(index, getLoadCount(index) + 1);
                    if (getLoadCount(index) >= 28) {
                        setUnitAction(index, 5);
                        if (index == playerIndex) {
                            playerAtPile = false;
                        }
                    }

                    if (index == playerIndex) {
                        board.setAnimation(5, -1);
                    }
                } else if (MathUtil.isInArea(px, py, depositRect) && (flags[index] & 0x20) != 0) {
                    setUnitAction(index, 9);
                    if (index == playerIndex) {
                        board.setAnimation(6, -1);
                        playTone(1, 8, 1);
                    }
                    ++depositCount;
                    showDepositCount();
                }
                if (state == 0 || state == 5) {
                    velX[index] = GameCanvas.limit(velX[index], Layout.friction);
                    velY[index] = GameCanvas.limit(velY[index], Layout.friction);
                }
                // Speeds under 10 (in 1/256 px) are cut to zero so units settle instead of
                // drifting forever.
                if (velX[index] < 10 && velX[index] > -10) {
                    velX[index] = 0;
                }
                if (velY[index] < 10 && velY[index] > -10) {
                    velY[index] = 0;
                }
                int groundHeight = groundHeightAt(GameCanvas.fromFixed(posX[index]), GameCanvas.fromFixed(posY[index]));
                // If the ground is more than 4 below the unit, it falls: a carrier goes to state 7
                // and loses 8 steps, others go to state 2. Altitude is not lowered here; the fall
                // states take it down by 4 per tick.
                if (groundHeight < altitude[index] - 4) {
                    int fallsCarrying = (flags[index] & 0x20) != 0 ? 1 : 0;
                    if (fallsCarrying != 0) {
                        setUnitAction(index, 7);
                        playTone(1, 8, 1);
                        droppedTotal += 8;
                        setLoadCount(index, getLoadCount(index) - 8);
                        if (getLoadCount(index) <= 0) {
                            flags[index] &= ~0x20; // disable bit 5
                            if (index == playerIndex) {
                                board.setAnimation(6, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    setUnitAction(index, 2);
                    playTone(1, 12, 1);
                    return;
                }
                altitude[index] = (byte)groundHeight;
        }
    }

    /**
     * Steers a unit along pathTables toward the waypoint stored in waypoints[slot], then runs
     * updateUnitPhysics. Units in state 255 or with bit 31 set are skipped completely, including physics.
     */
    private static void moveUnit(int index, int slot) {
        int i;
        if (getUnitAction(index) == 255) {
            return;
        }
        if ((flags[index] & Integer.MIN_VALUE) != 0) {
            return;
        }
        int pathNode = (byte) getPathNode(index);
        // With no facing yet, the unit picks the nearest node over the first two path tables. The
        // squared distance uses whole pixels (>> 8) held in longs so it cannot overflow.
        if (pathNode == -1) {
            int bestSide = -1;
            long bestScore = Long.MAX_VALUE;
            for (i = 0; i < 2; ++i) {
                for (int pathPos = 0; pathPos < pathTables[i].length; ++pathPos) {
                    long dist;
                    int node = pathTables[i][pathPos];
                    long dx = posX[node] - posX[index];
                    long dy = posY[node] - posY[index];
                    dx >>= 8;
                    dy >>= 8;
                    if ((dist = dx * dx + dy * dy) >= bestScore) continue;
                    bestScore = dist;
                    pathNode = (byte) pathPos;
                    bestSide = i;
                }
            }
            setPathSide(index, bestSide);
            setPathNode(index, pathNode);
            int node = pathTables[bestSide][pathNode];
            setWaypoint(slot, posX[node] >> 8, posY[node] >> 8);
        } else if (getUnitAction(index) == 9) {
        } else {
            int side = getPathSide(index);
            int hasLoad = (flags[index] & 0x20) != 0 ? 1 : 0;
            int forceReturn = (flags[index] & 0x40) != 0 ? 1 : 0;
            int state = getUnitAction(index);
            int targetX = GameCanvas.toFixed(getWaypointX(slot));
            int targetY = GameCanvas.toFixed(getWaypointY(slot));
            int dx = targetX - posX[index];
            int dy = targetY - posY[index];
            int distance = GameCanvas.abs(dx) + GameCanvas.abs(dy);
            // When the unit is within detectRange of the waypoint, it moves on to the next node.
            // Non-carriers (bit 5 clear) advance up the path, and carriers walk back down it.
            if (distance < detectRange) {
                // Bit 6 marks a return to a saved spot: the unit snaps there and waits until the
                // cell it was blocked by (the flag byte of the slot) is free again.
                if (forceReturn != 0) {
                    posX[index] = GameCanvas.toFixed(getWaypointX(slot));
                    posY[index] = GameCanvas.toFixed(getWaypointY(slot));
                    velX[index] = 0;
                    velY[index] = 0;
                    int idleState = hasLoad != 0 ? 5 : 0;
                    state = idleState;
                    int blockedCell = getBlockedCell(slot);
                    if (cellHolders[blockedCell] == -1) {
                        flags[index] &= -193; // ~0xC0 -> disable bits 6&7
                        setWaypoint(slot, getReturnX(slot), getReturnY(slot));
                        if (hasLoad == 0) {
                            --pathNode;
                        } else {
                            ++pathNode;
                        }
                        setPathNode(index, pathNode);
                    }
                } else {
                    // At the last node, a non-carrier waits a random 10 to 14 ticks, counted in
                    // the step field. Bit 4 marks the waiting.
                    if (pathNode == pathTables[side].length - 1 && getLoadCount(index) < MathUtil.random(10, 14)) {
                        flags[index] |= 0x10;
                        setLoadCount(index, getLoadCount(index) + 1);
                    } else {
                        if (hasLoad == 0) {
                            if (pathNode < pathTables[side].length - 1) {
                                ++pathNode;
                                flags[index] &= -17; // ~0x10 -> disable bit 4
                            }
                        } else if (pathNode > 0) {
                            --pathNode;
                            flags[index] &= -17; // ~0x10 -> disable bit 4
                        } else {
                            flags[index] |= 0x10;
                            setUnitAction(index, 9);
                            side = MathUtil.nextInt(pathTables.length);
                        }
                    }
                    setPathSide(index, side);
                    setPathNode(index, pathNode);
                    int node = pathTables[side][pathNode];
                    setWaypoint(slot, GameCanvas.fromFixed(posX[node]), GameCanvas.fromFixed(posY[node]));
                }
            } else {
                // The direction vector is scaled by the square root of the Manhattan distance,
                // then capped by the carry or walk speed.
                int scale = GameCanvas.sqrtInt(GameCanvas.abs(dx) + GameCanvas.abs(dy));
                int steerX = GameCanvas.fixedDiv(dx, scale);
                int steerY = GameCanvas.fixedDiv(dy, scale);
                if (state == 6) {
                    steerX = GameCanvas.limit(steerX, Layout.carrySpeed);
                    steerY = GameCanvas.limit(steerY, Layout.carrySpeed);
                } else {
                    steerX = GameCanvas.limit(steerX, Layout.walkSpeed);
                    steerY = GameCanvas.limit(steerY, Layout.walkSpeed);
                }
                if (forceReturn != 0) {
                    int otherNode = hasLoad != 0 ? pathNode - 1 : pathNode + 1;
                    // Bit 7 makes a single sidestep of up to 5120 units, perpendicular to the path
                    // segment, and is then cleared.
                    if ((flags[index] & 0x80) != 0 && pathNode >= 0 && pathNode < pathTables[side].length && otherNode >= 0 && otherNode < pathTables[side].length) {
                        int nodeX = posX[pathTables[side][pathNode]] >> 8;
                        int nodeY = posY[pathTables[side][pathNode]] >> 8;
                        int otherX = posX[pathTables[side][otherNode]] >> 8;
                        int otherY = posY[pathTables[side][otherNode]] >> 8;
                        otherY -= nodeY;
                        otherX = -(otherX - nodeX);
                        dy = GameCanvas.abs(otherY) + GameCanvas.abs(otherX);
                        int sqrRoot = GameCanvas.sqrtInt(dy);
                        if (sqrRoot > 0) {
                            otherY = GameCanvas.fixedDiv(otherY, sqrRoot);
                            otherX = GameCanvas.fixedDiv(otherX, sqrRoot);
                            otherY = GameCanvas.limit(otherY, 5120);
                            otherX = GameCanvas.limit(otherX, 5120);
                            setWaypoint(slot, GameCanvas.fromFixed(posX[index] + otherY), GameCanvas.fromFixed(posY[index] + otherX));
                        }
                        flags[index] &= -129; // ~0x80 -> disable bit 7
                    }
                    velX[index] = steerX;
                    velY[index] = steerY;
                } else {
                    velX[index] = steerX;
                    velY[index] = steerY;
                }
            }
            int facing = getUnitLayer(index);
            int moveX = velX[index];
            int moveY = velY[index];
            // The larger velocity axis sets the facing: 0 up, 1 right, 2 down, 3 left. Any
            // movement makes the state walking (1), or 6 when carrying.
            if (moveY * moveY > moveX * moveX) {
                if (moveY < 0) {
                    state = 1;
                    facing = 0;
                } else if (moveY > 0) {
                    state = 1;
                    facing = 2;
                }
            } else if (moveX < 0) {
                state = 1;
                facing = 3;
            } else if (moveX > 0) {
                state = 1;
                facing = 1;
            }
            if (state == 0 || state == 5) {
                state = hasLoad != 0 ? 5 : 0;
            } else if (state == 1 && hasLoad != 0) {
                state = 6;
            }
            // States are only re-set when they change, so running animations do not restart each
            // tick.
            if (getUnitAction(index) != state || getUnitLayer(index) != facing) {
                setUnitAction(index, state);
                setUnitLayer(index, facing);
            }
            // cellHolders lets one unit hold each cellRects cell. If a unit enters a cell held by a
            // unit with the opposite carry status, it sets bits 6 and 7 and records the cell and
            // its own position so it can step aside and come back. A cell the unit has left is
            // released.
            if ((flags[index] & 0xC0) == 0) {
                int standX = posX[index] >> 8;
                int standY = posY[index] >> 8;
                flags[index] &= -193; // ~0xC0 -> disable bits 6&7
                for (i = 0; i < cellHolders.length; ++i) {
                    if (MathUtil.isInArea(standX, standY, cellRects[i])) {
                        if (cellHolders[i] != -1 && cellHolders[i] != index) {
                            int holderCarrying = (flags[cellHolders[i]] & 0x20) != 0 ? 1 : 0;
                            if ((hasLoad ^ holderCarrying) != 0) {
                                flags[index] |= 0xC0;
                                setBlockedCell(slot, i);
                                setReturnPoint(slot, standX, standY);
                            }
                            continue;
                        }
                        cellHolders[i] = index;
                        continue;
                    }
                    if (cellHolders[i] != -1 && cellHolders[i] == index) {
                        cellHolders[i] = -1;
                    }
                }
            }
        }
        updateUnitPhysics(index);
    }

    static Sprite effectSprite;
    static byte[] roomTileMap;
    static byte[] roomTileAttributes;
    static int maxTicks;
    static int effectCount;
    static int guardIndex;
    static int drawRowCount;
    static int auxLimit;




    private static final int[] hitFrames = { 6, 6, 6, 6 };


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





    /**
     * Управление игроком: ввод, скорость, направление, занятые зоны и столкновения.
     */
    private static void updatePlayer() {
        // Player input is read only in these idle or moving states. In any other state the player
        // only keeps moving under updateUnitPhysics with its current velocity.
        int state = getUnitAction(playerIndex);
        // Bit 0x20 of the unit flags marks the player as carrying a load. It selects the carrying
        // states, the lower speed cap and the drop-on-hit branch.
        boolean carrying = (flags[playerIndex] & 0x20) != 0;
        if (state == 0 || state == 10 || state == 5 || state == 6 || state == 14 || state == 15) {
            // The target state starts at 0 or 5 and is replaced by 1 if any direction is held.
            // Special mode uses 14 or 15, depending on whether the player still has a load count.
            int newState = carrying ? 5 : 0;
            if (playerAtPile) {
                if (getLoadCount(playerIndex) != 0) {
                    newState = 15;
                } else {
                    newState = 14;
                }
            }
            int direction = getUnitLayer(playerIndex);
            int keys = 0;
            // A touch selects exactly one direction and clears the other three. When nothing is
            // touched, all four are released so a lifted finger stops the movement.
            if (keyPressed) {
                for (int i = 0; i < touchPadRects.length; i++) {
                    if (isPointerOver(touchPadRects[i])) {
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
            if (upHeld || GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(8)) {
                keys = 1;
            }
            if (downHeld || GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(14)) {
                keys |= 2;
            }
            if (leftHeld || GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)) {
                keys |= 4;
            }
            if (rightHeld || GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) {
                keys |= 8;
            }
            int maxSpeed = Layout.walkSpeed;
            if (carrying) {
                maxSpeed = Layout.carrySpeed;
            }
            // The axes are applied in the order left, right, up, down, and each one overwrites
            // direction. When a vertical and a horizontal key are held together, the facing ends
            // up vertical.
            if ((keys & 4) != 0) {
                newState = 1;
                // Each frame adds one acceleration step and then clamps to plus or minus maxSpeed.
                // No deceleration happens here.
                velX[playerIndex] -= Layout.walkAcceleration;
                if (velX[playerIndex] < -maxSpeed) {
                    velX[playerIndex] = -maxSpeed;
                }
                direction = 3;
            }
            if ((keys & 8) != 0) {
                newState = 1;
                velX[playerIndex] += Layout.walkAcceleration;
                if (velX[playerIndex] > maxSpeed) {
                    velX[playerIndex] = maxSpeed;
                }
                direction = 1;
            }
            if ((keys & 1) != 0) {
                newState = 1;
                velY[playerIndex] -= Layout.walkAcceleration;
                if (velY[playerIndex] < -maxSpeed) {
                    velY[playerIndex] = -maxSpeed;
                }
                direction = 0;
            }
            if ((keys & 2) != 0) {
                newState = 1;
                velY[playerIndex] += Layout.walkAcceleration;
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
            if (getUnitAction(playerIndex) != newState || getUnitLayer(playerIndex) != direction) {
                setUnitAction(playerIndex, newState);
                setUnitLayer(playerIndex, direction);
            }
            // Positions are fixed point with 8 fractional bits. For example, 0x1280 >> 8 gives
            // pixel 18.
            int px = posX[playerIndex] >> 8;
            int py = posY[playerIndex] >> 8;
            // The player is marked as occupying the first zone whose rectangle contains it, and
            // the loop stops there. A zone the player had held is cleared only when it is checked
            // before a containing zone is found.
            for (int i = 0; i < cellHolders.length; i++) {
                if (MathUtil.isInArea(px, py, cellRects[i])) {
                    cellHolders[i] = playerIndex;
                    break;
                }
                if (cellHolders[i] != -1 && cellHolders[i] == playerIndex) {
                    cellHolders[i] = -1;
                }
            }
            // hitCooldown works as a hit cooldown. updateTreasureRoom counts it up after a hit and resets
            // it after 30, so at most one collision is handled in about 31 frames.
            if (hitCooldown == 0) {
                for (int i = 0; i < cardStates.length; i++) {
                    int other = cardStates[i];
                    if (getUnitAction(other) != 255 && collides(playerIndex, other) && other != playerIndex) {
                        bounceOff(playerIndex, other);
                        // Knockback is applied only if bounceOff left the player outside
                        // states 2 and 7.
                        if (getUnitAction(playerIndex) != 2 && getUnitAction(playerIndex) != 7) {
                            if (carrying) {
                                setUnitAction(playerIndex, 13);
                                playTone(1, 8, 1);
                                // Each hit takes 8 from the player's load and adds 8 to
                                // droppedTotal. When the load reaches 0 or below, the carrying bit
                                // is cleared and the board animation returns to 6.
                                droppedTotal += 8;
                                setLoadCount(playerIndex, getLoadCount(playerIndex) - 8);
                                if (getLoadCount(playerIndex) <= 0) {
                                    flags[playerIndex] &= ~0x20;
                                    board.setAnimation(6, -1);
                                }
                                addDropEffect(posX[playerIndex] >> 8, posY[playerIndex] >> 8);
                            } else {
                                setUnitAction(playerIndex, 12);
                                playTone(1, 10, 1);
                            }
                            // A carrying unit that is hit loses 8 as well. When its load reaches
                            // zero, its target is cleared and its carrying bit is dropped.
                            if ((flags[other] & 0x20) != 0) {
                                droppedTotal += 8;
                                setLoadCount(other, getLoadCount(other) - 8);
                                if (getLoadCount(other) <= 0) {
                                    setPathNode(other, -1);
                                    flags[other] &= ~0x20;
                                }
                            }
                            hitCooldown++;
                        }
                        // Only the first colliding unit is handled in a frame.
                        break;
                    }
                }
            }
        }
        updateUnitPhysics(playerIndex);
    }

    /**
     * Загружает ресурсы уровня и расставляет юниты.
     *
     * @throws Exception при ошибке загрузки ресурсов
     */
    private static void loadTreasureRoom() throws Exception {
        // Game state is reset before any resource loads. attackReady stays false so updateTreasureRoom
        // does nothing while loading.
        attackReady = false;
        phase = 1;
        pendingPhase = -1;
        streakCount = 0;
        collected = 0;
        droppedTotal = 0;
        attackReady = false;
        playerAtPile = false;
        hitCooldown = 0;
        depositCount = 0;

        Sprite.initView(240, 320, 24, 24);

        backLayer = (SpriteSheet) loadResource("/22", 9);

        byte[] layerHeader = (byte[]) loadResource("/5", 4);
        layerColumns = GameCanvas.readShort(layerHeader, 0);

        bonusSprite = (SpriteSheet) loadResource("/4", 3);

        tileMap = (byte[]) loadResource("/5", 2);

        // ── Загрузка карты ─────────────────────────────────────────────
        byte[] runnerButtonRects = (byte[]) loadResource("/5", 1);
        mapWidth = GameCanvas.readShort(runnerButtonRects, 0);
        mapRowCount = GameCanvas.readShort(runnerButtonRects, 2);

        // по 4 слота на каждую пиксельную строку карты
        cellSlots = new int[mapRowCount * 24 * 4];
        drawRowCount = cellSlots.length / 4;

        tileFlags = (byte[]) loadResource("/5", 3);

        roomTileMap = (byte[]) loadResource("/5", 5);
        roomTileAttributes = (byte[]) loadResource("/5", 6);
        Sprite.loadLayer(0, layerHeader, roomTileMap, roomTileAttributes, backLayer, true, 16, 0, 0);

        backSprite = (SpriteSheet) loadResource("/5", 9);
        for (int i = 0; i < 9; i++) {
            byte[] unitPalette = (byte[]) loadResource("/5", 13 + i);
            backSprite.setPalette(i, unitPalette);
        }

        answerSheet = (SpriteSheet) loadResource("/5", 10);
        for (int paletteNo = 0; paletteNo < 5; paletteNo++) {
            byte[] answerPalette = (byte[]) loadResource("/5", 22 + paletteNo);
            answerSheet.setPalette(paletteNo, answerPalette);
        }

        frameSprite2 = (SpriteSheet) loadResource("/5", 8);

        bannerSprite = (SpriteSheet) loadResource("/5", 11);

        tileHeights = (byte[]) loadResource("/5", 12);

        byte[] unitRecords = (byte[]) loadResource("/5", 7);

        allocateTypeTables();
        loadUnitData(unitRecords);

        // This is a fixed pool of 50 effect sprites. addDropEffect ignores requests once it is full.
        sprites = new Sprite[50];

        for (int i = 0; i < 50; i++) {
            sprites[i] = new Sprite();
            sprites[i].setSheet(backSprite);
        }

        effectCount = 0;

        setUnitSprite(14, backSprite, 0);
        setUnitSprite(11, answerSheet, 0);
        setUnitSprite(15, backSprite, 0);
        setUnitSprite(25, frameSprite2, 0);
        setUnitSprite(44, frameSprite2, 1);
        setUnitSprite(26, frameSprite2, 2);
        setUnitSprite(28, frameSprite2, 3);
        setUnitSprite(31, frameSprite2, 14);
        setUnitSprite(35, frameSprite2, 7);
        setUnitSprite(36, frameSprite2, 8);
        setUnitSprite(37, frameSprite2, 13);
        setUnitSprite(37, frameSprite2, 13);
        setUnitSprite(45, frameSprite2, 19);
        setUnitSprite(38, frameSprite2, 15);

        setTypeAnimBases(38, tileIndexList);
        setTypeActions(38, identityPairs8);

        setTypeAnimBases(14, tileFramesA);
        setTypeAnimBases(11, tileFramesB);
        setTypeAnimBases(15, tileFramesA);

        setTypeActions(14, tileLinks);
        setTypeActions(11, tileLinks);
        setTypeActions(15, tileLinks);

        setTypeAnimBases(35, tileIndexList);
        setTypeAnimBases(36, tileIndexList);
        setTypeAnimBases(37, tileIndexList);
        setTypeAnimBases(25, tileIndexList);
        setTypeAnimBases(44, tileIndexList);

        setTypeActions(35, identityPairs8);
        setTypeActions(36, identityPairs8);
        setTypeActions(37, identityPairs8);
        setTypeActions(25, identityPairs8);
        setTypeActions(44, identityPairs8);

        playerIndex = findUnit(18);
        guardIndex = findUnit(6);
        spawnCount = findUnit(20);
        viewTop = findUnit(14);
        anchorIndex = findUnit(17);
        viewBottom = findUnit(33);

        int gateA = findUnit(15);
        setUnitAction(gateA, 0);
        int gateB = findUnit(35);
        setUnitAction(gateB, 1);
        int gateC = findUnit(38);
        setUnitAction(gateC, 7);

        int[] type15Units = findUnits(15);
        int[] type14Units = findUnits(14);
        int[] type11Units = findUnits(11);

        // The order type15Units, type14Units, type11Units matters because cardStates[i] is
        // paired with teamLooks[i] by index.
        cardStates = new int[type15Units.length + type14Units.length + type11Units.length];
        GameCanvas.copyBytes(type15Units, 0, cardStates, 0, type15Units.length);
        GameCanvas.copyBytes(type14Units, 0, cardStates, type15Units.length, type14Units.length);
        GameCanvas.copyBytes(type11Units, 0, cardStates, type15Units.length + type14Units.length, type11Units.length);

        for (int i = 0; i < cardStates.length; i++) {
            int mover = cardStates[i];
            byte flagByte = teamLooks[i];

            boolean altRoute = isAltRoute(flagByte);
            int route = routeIndex(flagByte);

            setUnitType(mover, altRoute ? 11 : 14);
            setUnitPalette(mover, route);
            setUnitAction(mover, 0);
            setUnitLayer(mover, 2);
            // юниты сверх лимита выключены
            if (i >= teamSize)
                setUnitAction(mover, -1);
        }

        setUnitAction(playerIndex, 0);
        setUnitLayer(playerIndex, 2);

        setUnitAction(viewBottom, 2);
        setUnitAction(guardIndex, 5);
        setUnitAction(spawnCount, 6);

        boardSizes = findUnits(28);

        // Index 0 is skipped. Bits 16 to 23 of every other unit's flags are set to all ones.
        for (int i = 1; i < cardStates.length; i++) {
            int mover = cardStates[i];
            flags[mover] &= ~0xFF0000;
            flags[mover] |= 0xFF0000;
        }

        for (int i = 0; i < cardStates.length; i++) {
            int mover = cardStates[i];
            int bx = GameCanvas.fromFixed(posX[mover]);
            int by = GameCanvas.fromFixed(posY[mover]);
            // The stored altitude is the tile cost under the unit at its load position.
            altitude[mover] = (byte) groundHeightAt(bx, by);
        }

        int[] rect = { 0, 0, 0, 0 };

        backSprite.getFrameRect(112, 0, rect, 0);
        setTypeBox(15, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
        setTypeBox(14, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
        setTypeBox(11, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);

        frameSprite2.getFrameRect(10, 0, rect, 0);
        setTypeBox(28, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);

        frameSprite2.getFrameRect(4, 0, rect, 0);
        setTypeBox(26, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);

        frameSprite2.getFrameRect(0, 0, rect, 0);
        setTypeBox(25, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);

        frameSprite2.getFrameRect(45, 0, rect, 0);
        setTypeBox(37, rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);

        frameSprite2.getFrameRect(0, 1, rect, 0);

        waypoints = new int[5];
        returnPoints = new int[5];

        // The rectangle is frame 0 of animation 1, given as corners and offset to the spawnCount
        // unit's world pixel position.
        pileRect = new int[] { rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3] };
        pileRect[0] += GameCanvas.fromFixed(posX[spawnCount]);
        pileRect[1] += GameCanvas.fromFixed(posY[spawnCount]);
        pileRect[2] += GameCanvas.fromFixed(posX[spawnCount]);
        pileRect[3] += GameCanvas.fromFixed(posY[spawnCount]);

        cellRects = new int[2][];
        cellHolders = new int[2];

        int zoneA = findUnit(500);
        cellRects[0] = new int[4];
        unitBounds(zoneA, cellRects[0]);
        cellHolders[0] = -1; // зона не занята

        int zoneB = findUnit(501);
        cellRects[1] = new int[4];
        unitBounds(zoneB, cellRects[1]);
        cellHolders[1] = -1;

        baseStep = findUnit(34);
        int[] anchorRect = new int[4];
        unitBounds(baseStep, anchorRect);
        // из координат углов в ширину и высоту
        anchorRect[2] -= anchorRect[0];
        anchorRect[3] -= anchorRect[1];
        setUnitClip(anchorIndex, anchorRect);

        int hazardIndex = findUnit(600);
        depositRect = new int[4];
        depositRect[0] = GameCanvas.fromFixed(posX[hazardIndex]);
        depositRect[1] = GameCanvas.fromFixed(posY[hazardIndex]);
        // The width comes from the low 16 bits of the hazard unit's flags and the height from the
        // high bits, both added to the top-left corner.
        depositRect[2] += depositRect[0] + (flags[hazardIndex] & 0xFFFF);
        depositRect[3] += depositRect[1] + (flags[hazardIndex] >> 16);

        // In phase 2 the anchor's altitude serves as a countdown. It starts at 115 and drops by 1
        // per update.
        altitude[anchorIndex] = (byte) 115;

        // level and speed are the camera offsets from the player: 120 horizontally, and 160
        // vertically until easeCamera eases it.
        level = Layout.centerX;
        speed = Layout.centerY;
        cpuSprite = new Sprite();
        cpuSprite.setSheet(bannerSprite);
        cpuSprite.setAnimation(0, -1);

        pathTables = new int[2][];
        pathTables[0] = buildChain(300);
        pathTables[1] = buildChain(400);

        clearResourceCache();

        // The round clock is 280 seconds, given in milliseconds.
        startTimer(280 * 1000, true);

        phase = 1;
        pendingPhase = -1;
        streakCount = 0;
        collected = 0;
        droppedTotal = 0;

        board = new Sprite();
        board.setSheet(frameSprite2);
        board.setAnimation(6, -1);

        depositCount = 0;
        showDepositCount();
        resetCameraEase();
        // This is set last, so updates begin only after every table above exists.
        attackReady = true;
    }

    /**
     * Освобождает ресурсы уровня.
     */
    private static void unloadTreasureRoom() {
        // This is cleared first so updateTreasureRoom returns early while the references below become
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

        if (answerSheet != null) {
            answerSheet.release();
        }
        answerSheet = null;

        if (bonusSprite != null) {
            bonusSprite.release();
        }
        bonusSprite = null;

        tileMap = null;
        tileFlags = null;

        tileMap = null;
        tileFlags = null;

        cellSlots = null;

        pileRect = null;
        depositRect = null;

        cpuSprite = null;
        board = null;
        effectCount = 0;
        sprites = null;

        clearUnits();
        releaseTypeTables();

        Sprite.releaseLayer(0);

        roomTileMap = null;
        roomTileAttributes = null;

        GameCanvas.releaseResources();
    }

    private static void resetCameraEase() {
        speed = Layout.centerY;
        if (getUnitLayer(playerIndex) == 0) {
            maxTicks = 1;
        } else if (getUnitLayer(playerIndex) == 2) {
            maxTicks = 0;
        }
        // -1 never equals maxTicks, so the next easeCamera starts a fresh ease.
        scrollX = -1;
    }

    // плавный сдвиг камеры по вертикали в зависимости от направления игрока
    private static void easeCamera() {
        if (getUnitLayer(playerIndex) == 0) {
            maxTicks = 1;
        } else if (getUnitLayer(playerIndex) == 2) {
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

    private static void updateTreasureRoom() {
        if (!attackReady) {
            return;
        }
        easeCamera();

        if (hitCooldown > 0) {
            hitCooldown++;
            if (hitCooldown > 30) {
                hitCooldown = 0;
            }
        }

        // A phase requested through pendingPhase takes effect at the start of the next update and
        // resets streakCount. Otherwise streakCount adds up the frame time spent in the phase.
        if (pendingPhase != -1) {
            phase = pendingPhase;
            pendingPhase = -1;
            streakCount = 0;
        } else {
            streakCount += GameCanvas.tickStep;
        }

        if (phase != 0)
            board.update(GameCanvas.tickStep);

        // The board animation keeps advancing during the start animation, but no unit moves.
        if (!readyGoSprite.isFinished()) {
            return;
        }

        switch (phase) {
            case 1:
            case 2:
                for (int j = 0; j < cardStates.length; j++) {
                    int mover = cardStates[j];
                    int oldX = posX[mover];
                    int oldY = posY[mover];
                    int oldAlt = groundHeightAt(GameCanvas.fromFixed(posX[mover]), GameCanvas.fromFixed(posY[mover]));

                    if (mover != playerIndex)
                        moveUnit(mover, j);
                    else
                        updatePlayer();

                    int newAlt = groundHeightAt(GameCanvas.fromFixed(posX[mover]), GameCanvas.fromFixed(posY[mover]));

                    // слишком крутой подъём — откатываем перемещение
                    if (newAlt > oldAlt + 4) {
                        if (posX[mover] != oldX) {
                            posX[mover] = oldX;
                            velX[mover] = 0;
                        }
                        if (posY[mover] != oldY) {
                            posY[mover] = oldY;
                            velY[mover] = 0;
                        }
                        altitude[mover] = (byte) oldAlt;
                    } else {
                        altitude[mover] = (byte) newAlt;
                    }

                    int moverLoad = getLoadCount(mover);
                    byte routeFlags = teamLooks[j];
                    // The load is mapped to a route frame level from 0 to 2, and any nonzero load
                    // gives at least 1. For example, a load of 28 gives 3, capped to 2; a load of
                    // 5 gives 0, raised to 1.
                    int routeLevel = Math.min(moverLoad * 3 / 28, 2);
                    if (moverLoad > 0 && routeLevel == 0)
                        routeLevel++;
                    int routeMode = routeValue(routeFlags, routeLevel);
                    setUnitPalette(mover, routeMode);
                }
                animateUnits();

                if (phase == 1) {
                    // Phase 1 ends when the clock runs out.
                    if (clockMillis() <= 0L) {
                        requestPhase(2);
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
                            {requestPhase(3); playTone(0, 6, 1); return;}
                        else
                            {requestPhase(4); playTone(0, 7, 1); return;}
                    }
                }
                break;

            case 3:
            case 4:
                // The result phase waits at least 1000 ms of frame time before canAdvance is
                // checked.
                if (streakCount >= 1000) {
                    boolean escaped = (phase == 4);
                    if (canAdvance(escaped)) {
                        requestPhase(0);
                        closeMinigame(escaped);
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

    private static void drawDropEffects() {
        int camX = Sprite.getCameraX(0), camY = Sprite.getCameraY(0);
        for (int z = 0; z < effectCount; z++)
        {
            int screenX = sprites[z].x - camX;
            int screenY = sprites[z].y - camY;
            int frameIndex = sprites[z].frame;
            int animIndex = sprites[z].animation;
            short animStart = sprites[z].sheet.animStarts[animIndex];
            int frameOffset = sprites[z].sheet.frameOffsets[animStart] & 255;

            // The stored frame is 1-based within the animation, so 1 is subtracted from the
            // animation's first frame offset plus the frame.
            sprites[z].sheet.drawFrame(GameCanvas.graphics, frameOffset + frameIndex - 1, screenX, screenY, 0);
        }
    }

    private static void addDropEffect(int x, int y) {
        if (effectCount < 50) {
            sprites[effectCount].x = x;
            sprites[effectCount].y = y;
            // A random frame from 161 to 164 is picked for each new effect sprite.
            int effectFrame = MathUtil.randomSequence(161, 164, 1)[0];
            sprites[effectCount].setAnimation(56, 1);
            sprites[effectCount].setFrame(effectFrame);
            effectCount++;
        }
    }

    /**
     * Отрисовывает кадр: поле, юниты, полоски груза, табличку и HUD.
     */
    private static void drawTreasureRoom() {
        // This sets the header text for this minigame.
        drawHeaderText("COLLECT BOYARDS");

        int playerPixelX = GameCanvas.fromFixed(posX[playerIndex]);
        int playerPixelY = GameCanvas.fromFixed(posY[playerIndex]);
        // The camera keeps the player at screen offset (level, speed).
        Sprite.setCamera(0, playerPixelX - level, playerPixelY - speed);

        if (unitSprites != null) {
            int cameraLeft = Sprite.getCameraX(0);
            int cameraTop = Sprite.getCameraY(0);

            // раскладываем юниты по строкам для отрисовки сверху вниз
            clearCellSlots();
            for (int i = 0; i < unitCount; i++) {
                int pixelRow = posY[i] >> 8;
                // Units are bucketed by pixel row so they draw from top to bottom. Rows outside
                // the map are skipped, and a fifth unit on the same row gets no slot and is not
                // drawn.
                if (pixelRow < 0 || pixelRow >= drawRowCount) {
                    continue;
                }
                int slot = -1;
                for (int k = 0; k < 4; k++) {
                    if (cellSlots[pixelRow * 4 + k] == -1) {
                        slot = k;
                        break;
                    }
                }
                if ((slot) >= 0) {
                    cellSlots[pixelRow * 4 + slot] = i;
                }
            }

            Sprite.drawLayer(GameCanvas.graphics, 0);
            drawDropEffects();

            for (int pixelRow = 0; pixelRow < drawRowCount; pixelRow++) {
                int rowUnit = cellSlots[pixelRow * 4];
                if (rowUnit == -1) {
                    continue;
                }

                int rowSlot = 0;
                // A row's slots are filled from the front, so the first -1 ends the row. Four
                // units at most are drawn per row.
                do {
                    // Type 38 units are forced into state 7 before they are drawn.
                    if (unitTypes[rowUnit] == 38) {
                        if (getUnitAction(rowUnit) != 7) {
                            setUnitAction(rowUnit, 7);
                        }
                    }
                    drawUnit(rowUnit, cameraLeft, cameraTop);
                    rowSlot++;
                    if (rowSlot >= 4) {
                        break;
                    }
                } while ((rowUnit = cellSlots[pixelRow * 4 + rowSlot]) != -1);
            }

            // полоски груза над юнитами
            for (int i = 0; i < cardStates.length; i++) {
                int mover = cardStates[i];
                int moverLoad = getLoadCount(mover);
                if (moverLoad > 0) {
                    // The bar frame is proportional to the load over 28, with at least 1. For
                    // example, a load of 14 with 10 frames gives frame 5.
                    int barFrame = Math.max(moverLoad * cpuSprite.sheet.getFrameCount() / 28, 1);
                    cpuSprite.setFrame(barFrame);
                    cpuSprite.x = unitSprites[mover].x;
                    cpuSprite.y = unitSprites[mover].y - 75;
                    cpuSprite.draw();
                }
            }

            // The sign is centred on the board width, 24 pixels per map column, in screen space,
            // and kept between x 20 and x 220.
            board.x = layerColumns * 24 / 2 - cameraLeft;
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
                if (cameraTop > 75) board.draw();
            } else {
                board.y = 270;
                if (cameraTop < 920) board.draw();
            }
        }

        // The collected counter is hidden in episodes (play mode 1).
        if (playMode != 1) {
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

    private static final int[] deathFrames = {10, 10, 10, 10};
    private static final int[] colWidths = {7, 7, 7, 7};
    static SpriteSheet titleFont;
    private static SpriteSheet borderSprite;
    private static int[] teamPalettes;
    private static SpriteSheet teamSheet;
    private static SpriteSheet altTeamSheet;
    private static SpriteSheet hostIconSheet;
    static final int panelX = panelCenterX;
    static final int panelY = panelTop;
    static final int panelHeight = panelBottom - panelTop;
    private static int remainingAmount;
    private static int shownAmount;

    private static void handleMode17Event(int action) {
        switch (action) {
            case 0:
            case 7:
                {
                    byte[] types = {8, 0, 8};
                    String[] paths = {"/5", "/22", "/4"};
                    int[] counts = {27, 9, 7};
                    setMessage(GameCanvas.getText(144));
                    queueResources(types, paths, counts, 2);
                    startTimer(0, false);
                    return;
                }
            case 1:
                unloadTreasureRoom();
                if (!continueLoading()) {
                    try {
                        loadTreasureRoom();
                        return;
                    } catch (Exception e) {
                        new StringBuffer().append("Error in init() : ").append(e);
                        return;
                    }
                }
                break;
            case 2:
                playRoundMusic();
                return;
            case 3:
                updateTreasureRoom();
                return;
            case 5:
                drawTreasureRoom();
                break;
            case 6:
                unloadTreasureRoom();
                return;
            default:
                break;
        }
    }

    // Shows a message with a blinking hint; true once the player reacts
    private static boolean showBlinkingMessage(String message) {
        fillScreen(0);
        drawText(0, message, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 17);
        if (GameCanvas.tickCount % 10 > 5) {
            drawText(0, GameCanvas.getText(27), GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() - 10, 33);
        }
        if (keyPressed && isPointerInRect(1, 1, 240, 320)) {
            System.out.println("GAME OVER..");
            return true;
        }
        if (GameCanvas.getPressedKey() != -1) {
            return true;
        }
        return false;
    }

    private static boolean showGameOver() {
        return showBlinkingMessage("GAME OVER");
    }

    private static void resetScene() {
        pendingSteps = 0;
        elapsedTicks = 0L;
        pendingText = null;
        if (hostSprite != null) {
            hostSprite.setAnimation(-1, -1);
        }
    }

    private static void placeEnemy(int index, int x, int y, boolean flipped) {
        if (index < teamSprites.length) {
            Sprite enemySprite = teamSprites[index];
            enemySprite.x = x;
            enemySprite.y = y;
            enemySprite.flags = flipped ? 1 : 0;
            if (enemySprite.sheet == teamSheet) {}
            enemySprite.setAnimation(5, -1);
            enemySprite.update(MathUtil.nextInt(10000));
        }
    }

    // Restarts the step timer when the step changed, otherwise lets it run on
    private static void updateTimer(int sceneStep) {
        if (sceneStep != pendingSteps) {
            GameCanvas.refresh();
            elapsedTicks = 0L;
            clearTextCache();
            return;
        }
        elapsedTicks += (long) GameCanvas.tickStep;
    }

    private static boolean playIntroA() {
        return runIntro(true);
    }

    private static boolean playIntroB() {
        return runIntro(false);
    }

    private static boolean runIntro(boolean firstText) {
        int step = pendingSteps;
        int index = 0;
        if (step == 0) {
            pendingSteps++;
        }
        if (step == 1) {
            loadSceneSheets();
        }
        if (step == 2) {
            SpriteSheet sheet = MathUtil.loadSheet("/13", 4, false);
            loadSceneLayer(sheet, "/23", 7, 5, 6, 24);
            Sprite.setCamera(0, 0, 0);
        }
        if (step < 3) {
            drawLoadingPanel(pendingSteps, 4, null, false);
            return false;
        }
        if (step == 3) {
            placeSprites();
        }
        Sprite.drawLayer(GameCanvas.graphics, 0);
        drawSelection(true);
        if (step == 4) {
            advanceSprites();
        }
        String text;
        if (firstText) {
            text = GameCanvas.getText(163);
        } else {
            text = GameCanvas.getText(164);
        }
        int next = runPromptStep(step, 5, text);
        if (step == next++) {
            walkTeamOffRight();
        }
        if (step == next) {
            releaseSceneResources();
            return true;
        }
        updateTimer(step);
        return false;
    }

    private static boolean playIntroC() {
        int step = pendingSteps;
        int index = 0;
        if (step == 0) {
            pendingSteps++;
        }
        if (step == 1) {
            loadSceneSheets();
        }
        if (step == 2) {
            SpriteSheet sheet = MathUtil.loadSheet("/8", 5, false);
            loadSceneLayer(sheet, "/23", 10, 8, 9, 24);
            Sprite.setCamera(0, 0, 0);
        }
        if (step < 3) {
            drawLoadingPanel(pendingSteps, 4, null, false);
            return false;
        }
        if (step == 3) {
            placeSprites();
        }
        Sprite.drawLayer(GameCanvas.graphics, 0);
        drawSelection(false);
        if (step == 4) {
            advanceSprites();
        }
        int next = runPromptStep(step, 5, GameCanvas.getText(165));
        if (step == next++) {
            walkTeamOffRight();
        }
        if (step == next) {
            releaseSceneResources();
            return true;
        }
        updateTimer(step);
        return false;
    }

    private static boolean runRoundSequence() {
        int step = pendingSteps;
        int index = 0;
        if (step == 0) {
            placeSprites();
        }
        drawFinish();
        drawSelection(false);
        if (step == 1) {
            advanceSprites();
        }
        int next = runOpeningSteps(step, 2);
        if (step == next++) {
            if (hostSprite.isFinished()) {
                drawScanlines();
            }
            hostSprite.draw();
            hostSprite.update(GameCanvas.tickStep);
            if (hostSprite.isFinished()) {
                if (pendingText == null) {
                    pendingText = GameCanvas.getText(166);
                    pendingText = MathUtil.replaceToken(pendingText, "X", new StringBuffer().append("").append(secondStageWins).toString());
                }
                if (drawTextPanel(pendingText, true, true)) {
                    pendingSteps++;
                }
            }
        }
        if (step == next++) {
            drawScanlines();
            hostSprite.draw();
            hostSprite.update(GameCanvas.tickStep);
            clueBought = false;
            if (secondStageWins < 5) {
                drawTextPanel(GameCanvas.getText(167), false, false);
                int iconY = GameCanvas.getScreenHeight() * 7 / 100;
                int firstX = GameCanvas.getScreenWidth() * 25 / 100;
                int iconWidth = hostIconSheet.getFrameWidth(20);
                hostIconSheet.drawFrame(GameCanvas.graphics, 20, firstX, iconY, 0);
                drawText(0, GameCanvas.getText(171), firstX + iconWidth, iconY, 6);
                int secondX = GameCanvas.getScreenWidth() * 60 / 100;
                hostIconSheet.drawFrame(GameCanvas.graphics, 21, secondX, iconY, 0);
                drawText(0, GameCanvas.getText(170), secondX + iconWidth, iconY, 6);
                int choice = GameCanvas.getPressedKey();
                if (keyPressed) {
                    for (int i = 0; i < arrowRects.length; i++) {
                        if (isPointerOver(arrowRects[i])) {
                            if (i == 0) {
                                choice = 10;
                            } else if (i == 1) {
                                choice = 12;
                            }
                        }
                    }
                }
                if (choice != -1) {
                    if (choice != 10 && choice != 3) {
                        if (choice == 12 || choice == 4) {
                            clueBought = true;
                            secondStageWins++;
                            teamSize--;
                            enemyCount++;
                            pendingSteps++;
                        }
                    } else {
                        pendingSteps++;
                    }
                }
            } else {
                pendingSteps++;
            }
        }
        if (step == next++) {
            hostSprite.draw();
            if (walkGoneMembersOff()) {
                pendingSteps++;
            }
        }
        if (step == next++) {
            hostSprite.draw();
            if (clueBought) {
                int rowHeight = GameCanvas.getScreenHeight() * 7 / 100;
                int rowY = (int) Math.min(-rowHeight + elapsedTicks * rowHeight / 400L, rowHeight);
                if (elapsedTicks > 3600) {
                    rowY = (int) (rowY - (elapsedTicks - 3600) * rowHeight / 400L);
                    if (rowY < -rowHeight) {
                        pendingSteps++;
                    }
                }
                int spacing = GameCanvas.getScreenWidth() * 80 / 100 / 5;
                int iconX = (GameCanvas.getScreenWidth() - 4 * spacing) / 2;
                for (int i = 0; i < 5; i++) {
                    int frame = 41;
                    // the newly bought clue blinks before it stays marked
                    if (i == secondStageWins - 1 && elapsedTicks > 900 && (elapsedTicks % 400L < 200L || elapsedTicks > 2700) || i < secondStageWins - 1) {
                        frame = 42;
                    }
                    getHudSprite().drawFrame(GameCanvas.graphics, frame, iconX, rowY, 0);
                    iconX += spacing;
                }
            } else {
                pendingSteps++;
            }
        }
        if (step == next++) {
            hostSprite.draw();
            if (clueBought && secondStageWins < 5) {
                pendingSteps -= 3;
            } else {
                pendingSteps++;
            }
        }
        if (step == next++) {
            drawScanlines();
            hostSprite.draw();
            hostSprite.update(GameCanvas.tickStep);
            if (drawTextPanel(GameCanvas.getText(168), true, true)) {
                pendingSteps++;
            }
            advanceFinish();
        }
        if (step == next++) {
            hostSprite.draw();
            if (advanceFinish()) {
                pendingSteps++;
            }
        }
        if (step == next++) {
            drawFinish();
            hostSprite.draw();
            drawContinuePrompt(GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() * 52 / 100);
        }
        if (step == next) {
            return true;
        }
        updateTimer(step);
        return false;
    }

    // Moves the view a sixth of the way to the target, at most 40 pixels per axis
    private static boolean panCameraToward(int targetX, int targetY) {
        int currentX = Sprite.getCameraX(0);
        int currentY = Sprite.getCameraY(0);
        int dx = (targetX - currentX) / 6;
        int dy = (targetY - currentY) / 6;
        if (dx > 40) {
            dx = 40;
        }
        if (dx < -40) {
            dx = -40;
        }
        if (dy > 40) {
            dy = 40;
        }
        if (dy < -40) {
            dy = -40;
        }
        Sprite.setCamera(0, currentX + dx, currentY + dy);
        if (dx == 0 && dy == 0) {
            return true;
        }
        return false;
    }

    private static boolean playCodeWordResult(boolean wordSolved) {
        int sceneStep = pendingSteps;
        Sprite outcomeSprite = leftButton;
        Sprite firstStopLeft = menuItemB;
        Sprite firstStopRight = centerButton;
        if (sceneStep == 0) {
            firstStopLeft.setAnimation(9, 1);
            firstStopRight.setAnimation(7, 1);
            outcomeSprite.setAnimation(wordSolved ? 17 : 18, 1);
            firstStopLeft.x = 310;
            firstStopLeft.y = 1050;
            firstStopRight.x = 335;
            firstStopRight.y = 1050;
            outcomeSprite.x = 220;
            outcomeSprite.y = 1200;
            pendingSteps++;
        }
        if (sceneStep == 1) {
            int index = 0;
            if (hostSprite.animation != 1) {
                hostSprite.setAnimation(1, 1);
            }
            hostSprite.draw();
            hostSprite.update(GameCanvas.tickStep);
            if (hostSprite.isFinished() && elapsedTicks > 2000L) {
                pendingSteps++;
            }
        }
        if (sceneStep == 2 && panCameraToward(firstStopLeft.x - GameCanvas.getScreenWidth() / 2, firstStopLeft.y - GameCanvas.getScreenHeight() / 2 - 40)) {
            firstStopLeft.update(GameCanvas.tickStep);
            firstStopRight.update(GameCanvas.tickStep);
            if (firstStopLeft.isFinished() && firstStopRight.isFinished()) {
                pendingSteps++;
            }
        }
        if (sceneStep == 3 && panCameraToward(outcomeSprite.x - GameCanvas.getScreenWidth() / 2, outcomeSprite.y - GameCanvas.getScreenHeight() / 2)) {
            pendingSteps++;
        }
        if (sceneStep == 4 && (!isAudioEnabled() || elapsedTicks > 4000L)) {
            pendingSteps++;
        }
        if (sceneStep == 5) {
            outcomeSprite.update(GameCanvas.tickStep);
            if (elapsedTicks > 500L) {
                if (wordSolved) {
                    playTone(1, 8, 1);
                }
                pendingSteps++;
            }
        }
        if (sceneStep == 6 && elapsedTicks > 500L) {
            playTone(0, wordSolved ? 7 : 6, 1);
            pendingSteps++;
        }
        if (sceneStep == 7) {
            outcomeSprite.update(GameCanvas.tickStep);
            if (outcomeSprite.isFinished()) {
                pendingSteps++;
            }
        }
        drawCodeWord();
        drawView(firstStopLeft);
        drawView(firstStopRight);
        drawView(outcomeSprite);
        hostSprite.draw();
        if (wordSolved) {
            if (sceneStep == 8 && elapsedTicks > 2500L) {
                return true;
            }
        } else {
            if (sceneStep == 8) {
                if (hostSprite.animation != 2) hostSprite.setAnimation(2, 1);
                hostSprite.draw();
                hostSprite.update(GameCanvas.tickStep);
                if (hostSprite.isFinished()) {
                    pendingSteps++;
                }
            }
            if (sceneStep == 9 && drawTextPanel(GameCanvas.getText(169), true, true)) {
                pendingSteps++;
            }
            if (sceneStep == 10) {
                return true;
            }
        }
        updateTimer(sceneStep);
        return false;
    }

    private static boolean advanceFinish() {
        finishSprite.update(GameCanvas.tickStep);
        return finishSprite.isFinished();
    }

    private static void drawFinish() {
        drawView(finishSprite);
    }

    // Draws a sprite at its position relative to the current view offset
    private static void drawView(Sprite sprite) {
        int absX = sprite.x;
        int absY = sprite.y;
        sprite.x -= Sprite.getCameraX(0);
        sprite.y -= Sprite.getCameraY(0);
        sprite.draw();
        sprite.x = absX;
        sprite.y = absY;
    }

    private static String formatAmountMessage(String message, int amount) {
        String grouped = markThousands(new StringBuffer().append("").append(amount).toString());
        return MathUtil.replaceToken(message, "RRR", MathUtil.replaceToken(GameCanvas.getText(179), "X", grouped));
    }

    private static boolean runResultSequence() {
        int step = pendingSteps;
        int index = 0;
        if (step == 0) {
            pendingSteps++;
            remainingAmount = bonusScore;
            shownAmount = previousRecord;
            pricePrompt = formatAmountMessage(GameCanvas.getText(172), previousRecord * 1000);
            winPrompt = formatAmountMessage(GameCanvas.getText(173), bonusScore * 1000);
            losePrompt = formatAmountMessage(GameCanvas.getText(175), previousRecord * 1000);
        }
        if (step == 1) {
            loadSceneSheets();
        }
        if (step == 2) {
            loadAmountSprite();
        }
        if (step == 3) {
            SpriteSheet sceneTiles = MathUtil.loadSheet("/22", 9, false);
            loadSceneLayer(sceneTiles, "/23", 13, 11, 12, 24);
            Sprite.setCamera(0, 0, 0);
        }
        if (step < 4) {
            drawLoadingPanel(pendingSteps, 5, null, false);
            return false;
        }
        if (step == 4) {
            placeSprites();
        }
        if (step < sceneEndStep) {
            Sprite.drawLayer(GameCanvas.graphics, 0);
            drawSelection(false);
            int centerX = GameCanvas.getScreenWidth() / 2;
            int centerY = GameCanvas.getScreenHeight() / 2;
            int offset = 0;
            int frame = remainingAmount * 10 / 300;
            frame += 19;
            int pileFrame = Math.max(Math.min(frame, 29), 19);
            frameLayer.drawFrame(GameCanvas.graphics, pileFrame, centerX, centerY, 0);
            String grouped = markThousands(new StringBuffer().append("").append(shownAmount * 1000).toString());
            String amountText = shownAmount != -1 ? MathUtil.replaceToken(GameCanvas.getText(179), "X", new StringBuffer().append("").append(grouped).toString()) : "";
            int[] point = frameLayer.getFrameMarkers(17);
            point[0] += GameCanvas.getScreenWidth() / 2;
            point[1] += GameCanvas.getScreenHeight() / 2;
            drawText(3, amountText, point[0], point[1], 3);
            scoreSprite.x = point[0];
            scoreSprite.y = point[1];
            scoreSprite.draw();
            scoreSprite.update(GameCanvas.tickStep);
        }
        if (step == 5) {
            advanceSprites();
        }
        int next = runOpeningSteps(step, 6);
        if (step == next++) {
            hostSprite.draw();
            if (drawTextPanel(pricePrompt, true, true)) {
                pendingSteps++;
            }
        }
        if (step >= next && step < sceneEndStep) {
            hostSprite.draw();
            int paid;
            if (step == next) {
                int time = (int) elapsedTicks;
                int countTime = time - 1000;
                if (countTime < 0) {
                    paid = -1;
                } else if ((paid = 80 * countTime / 1000) > bonusScore) {
                    if (paid > bonusScore + 160) {
                        pendingSteps++;
                    }
                    paid = bonusScore;
                    if (recordBeaten && countTime % 300 < 150) {}
                }
            } else {
                paid = bonusScore;
            }
            shownAmount = paid;
            remainingAmount = bonusScore - paid;
        }
        next++;
        if (step == next++) {
            if (recordBeaten) {
                if (drawTextPanel(winPrompt, true, true)) {
                    pendingSteps++;
                }
            } else if (drawTextPanel(losePrompt, true, true)) {
                pendingSteps++;
            }
        }
        if (step == next++) {
            if (recordBeaten) {
                if (elapsedTicks <= 4000L || !scoreSprite.isFinished()) {
                    scoreSprite.setAnimation(0, 1);
                } else {
                    scoreSprite.setAnimation(-1, -1);
                    pendingSteps++;
                }
            } else {
                pendingSteps++;
            }
        }
        if (step == next++ && (!recordBeaten || elapsedTicks > 1000L)) {
            pendingSteps++;
        }
        if (step == next++ && (unlockedEpisode == -1 || drawTextPanel(GameCanvas.getText(174), true, true))) {
            pendingSteps++;
        }
        int last;
        sceneEndStep = last = runClosingSteps(step, next);
        if (step == last++) {
            releaseSceneResources();
            pendingSteps++;
        }
        if (episodeIndex == 5 && recordBeaten) {
            if (step == last++) {
                // builds the closing picture once into an offscreen image
                endingPicture = Image.createImage(240, 320);
                Graphics pictureGraphics = endingPicture.getGraphics();
                paintTitle(pictureGraphics);
                SpriteSheet duelOverlaySheet = MathUtil.loadSheet("/12", 2, false);
                int layoutX = 0;
                int layoutY = 0;
                int layoutW = 0;
                int layoutH = 0;
                duelOverlaySheet.drawFrame(pictureGraphics, 0, 56, 200, 0);
                duelOverlaySheet.drawFrame(pictureGraphics, 0, 155, 220, 1);
                duelOverlaySheet.drawFrame(pictureGraphics, 0, 235, 210, 0);
                SpriteSheet scrollSheet = MathUtil.loadSheet("/7", 2, false);
                scrollSheet.drawFrame(pictureGraphics, 1, 20, 215, 0);
                SpriteSheet resultOverlay = MathUtil.loadSheet("/23", 2, false);
                resultOverlay.drawFrame(pictureGraphics, 0, 215, 227, 0);
                SpriteSheet hostSheet = MathUtil.loadSheet("/23", 0, false);
                hostSheet.drawFrame(pictureGraphics, 4, 50, 92, 0);
                getHudSprite().drawFrame(pictureGraphics, 58, 120, 160, 0);
                pendingSteps++;
            }
            if (step >= last && endingPicture != null) {
                GameCanvas.graphics.drawImage(endingPicture, 0, 0, 0);
                String title = GameCanvas.getText(177);
                drawScrollingText(titleFont, title, 120, 9, 3, (int) elapsedTicks);
                String message = GameCanvas.getText(178);
                setTextBoxUncentred(message, defaultSheet, 0, 120, 244, 228, 60, 17, false);
                updateTextBox();
            }
            if (step == last++ && elapsedTicks > 3000L) {
                drawBlinkingPrompt(50, 70);
                int key = GameCanvas.getPressedKey();
                if (key == 5 || key == 11 || key == 18 || key == 19 || keyPressed) {
                    endingPicture = null;
                    pendingSteps++;
                }
            }
            if (step == last) {
                return true;
            }
        } else if (step == last) {
            return true;
        }
        updateTimer(step);
        return false;
    }

    private static int runPromptStep(int step, int start, String text) {
        int next = runOpeningSteps(step, start);
        if (step == next++) {
            if (hostSprite.isFinished()) {
                drawScanlines();
            }
            hostSprite.draw();
            hostSprite.update(GameCanvas.tickStep);
            if (hostSprite.isFinished() && drawTextPanel(text, true, true)) {
                pendingSteps++;
            }
        }
        return runClosingSteps(step, next);
    }

    // Plays the closing sequences 3 and 4 of the center sprite, one step each
    private static int runClosingSteps(int step, int start) {
        if (step == start++) {
            hostSprite.setAnimation(3, 1);
            hostSprite.draw();
            pendingSteps++;
        }
        if (step == start++) {
            if (hostSprite.isFinished()) {
                hostSprite.setAnimation(4, 1);
                pendingSteps++;
            }
            hostSprite.draw();
            hostSprite.update(GameCanvas.tickStep);
        }
        if (step == start++) {
            if (hostSprite.isFinished()) {
                pendingSteps++;
            }
            hostSprite.draw();
            hostSprite.update(GameCanvas.tickStep);
        }
        return start;
    }

    // Plays the opening sequences 1 and 2 of the center sprite, one step each
    private static int runOpeningSteps(int step, int start) {
        if (step == start++) {
            hostSprite.setAnimation(1, 1);
            hostSprite.draw();
            pendingSteps++;
        }
        if (step == start++) {
            hostSprite.draw();
            hostSprite.update(GameCanvas.tickStep);
            if (hostSprite.isFinished()) {
                hostSprite.setAnimation(2, 1);
                pendingSteps++;
            }
        }
        if (step == start++) {
            hostSprite.draw();
            hostSprite.update(GameCanvas.tickStep);
            if (hostSprite.isFinished()) {
                pendingSteps++;
            }
        }
        return start;
    }

    public static boolean drawTextPanel(String text, boolean wait, boolean needFlashBar) {
        if (needFlashBar) {
            drawBlinkingPrompt(28, 90);
        }
        // panel height rounded down to whole text lines
        int boxHeight = panelHeight - panelHeight % (defaultSheet.fontHeight + defaultSheet.lineSpacing);
        int innerHeight = boxHeight - defaultSheet.fontHeight;
        drawSpeechBubble(panelX - (panelWidth >> 1), panelY, panelWidth, innerHeight);
        setTextBox(text, defaultSheet, 4, panelX, panelY, panelWidth, boxHeight, 17, wait, true);
        boolean done = updateTextBox() != 0;
        int pageCount = getTextPageCount();
        int page;
        if ((page = getTextPage()) > 0) {
            drawUpArrow(panelX, panelY - 5);
        }
        if (page < pageCount - 1) {
            drawDownArrow(panelX, panelY + innerHeight + 5);
        }
        return done;
    }

    private static void releaseSceneResources() {
        teamSprites = null;
        teamPalettes = null;
        shipSprite = null;
        bottomSprite = null;
        teamSheet = null;
        altTeamSheet = null;
        hostIconSheet = null;
        keySprite = null;
        frameLayer = null;
        hudFont = null;
        hostSprite = null;
        pendingText = null;
        scoreSprite = null;
        Sprite.releaseLayer(0);
        pricePrompt = null;
        winPrompt = null;
        losePrompt = null;
        enemyCount = 0;
    }

    // Moves the last enemyCount enemies off the left edge; true once all are gone
    private static boolean walkGoneMembersOff() {
        int gone = 0;
        for (int i = 0; i < enemyCount; i++) {
            Sprite enemySprite = teamSprites[teamSprites.length - 1 - i];
            if (enemySprite.x > -20) {
                enemySprite.x -= 3;
                if (enemySprite.sheet == teamSheet) {}
                enemySprite.setAnimation(29, -1);
                enemySprite.flags |= 1;
            } else {
                gone++;
            }
        }
        if (gone >= enemyCount) {
            return true;
        }
        if (elapsedTicks == 0L) {
            randomizeDelays();
        }
        return false;
    }

    private static void walkTeamOffRight() {
        int enemyMinX = Integer.MAX_VALUE;
        for (int i = 0; i < teamSprites.length - enemyCount; i++) {
            teamSprites[i].x += 3;
            if (teamSprites[i].sheet == teamSheet) {}
            teamSprites[i].setAnimation(29, -1);
            if (teamSprites[i].x < enemyMinX) {
                enemyMinX = teamSprites[i].x;
            }
        }
        shipSprite.x += 3;
        shipSprite.setAnimation(5, -1);
        shipSprite.flags |= 1;
        bottomSprite.x += 3;
        bottomSprite.setAnimation(2, -1);
        bottomSprite.flags |= 1;
        if (enemyMinX > GameCanvas.getScreenWidth() + 20) {
            pendingSteps++;
        }
        if (elapsedTicks == 0L) {
            randomizeDelays();
        }
    }


    // A blinking "press a key" at (x, y); a key or a tap moves the sequence on
    private static void drawContinuePrompt(int x, int y) {
        if (elapsedTicks == 0L) {
            // a press from the steps before does not count
            GameCanvas.keyPressed = false;
        }
        if ((GameCanvas.tickCount & 4) != 0) {
            drawText(0, GameCanvas.getText(27), x, y, 17);
        }
        if (GameCanvas.keyPressed) {
            GameCanvas.keyPressed = false;
            pendingSteps++;
        }
    }

    static Sprite activeSprite;
    static byte[] keyLevelTable;
    static byte[] auxData;
    static boolean readyFlag;
    static int[] valueTable;
    static Sprite[] spritePool;
    static int keyFrameWidth;
    static int keySpacing;
    static int minigameState;
    static int fadeLevel;
    static int delayCounter;
    static int waitTimer;
    static byte selectedLevel;
    static byte[][] board2;
    static boolean turnFlag;
    static boolean endRequested = false;
    static Image levelImage;

    private static SpriteSheet bgLayer2;

    private static final int[] offsetsA = {0, 0, 0, 0};
    private static final int[] fadeLimits = {9, 9, 9, 9};
    private static final int[] fadeSpeeds = {8, 8, 8, 8};
    private static final int[] deathFrames2 = {11, 11, 11, 11};
    private static final int[] bonusFrames = {1, 1, 1, 1};
    private static final int[] fadeZeros = {0, 0, 0, 0};
    private static final int[] fadeSteps = {3, 3, 3, 3};
    private static final int[] burstFrames = {4, 4, 4, 4};
    private static final int[] burstStep = {14, 14, 14, 14};
    private static final int[] carFrameDelays2 = {11, 11, 11, 11};
    private static Sprite menuCursor2;

    static byte minigameId;



    private static long timeLeft;









    /**
     * baseY, walkInStopX and baseX are blank finals, each assigned exactly once when the class is
     * initialised.
     */
    private static final int baseY = 200;
    private static final int walkInStopX = 120;
    private static final int baseX = 180;


    private static void moveSprites(int targetX, int limitY) {
        boolean moved = false;
        // Only the first length - enemyCount sprites move toward the target; the rest stay where
        // they are.
        for (int idx = 0; idx < teamSprites.length - enemyCount; idx++) {
            Sprite sprite = teamSprites[idx];

            if (sprite.x < targetX) {
                sprite.x += 3;
                if (sprite.x > targetX) {
                    sprite.x = targetX;
                }
                if (sprite.sheet == teamSheet) {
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
                if (sprite.sheet == teamSheet) {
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
        if ((getFirstSprite()).x < walkInStopX) {
            for (int i = 0; i < teamSprites.length; i++) {
                teamSprites[i].x += 3;
                teamSprites[i].setAnimation(29, -1);
            }
        } else {
            for (int i = 0; i < teamSprites.length; i++) {
                teamSprites[i].setAnimation(5, -1);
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

        if (!isEpisodeMode()) {
            firstFrame = 13;
        } else {
            // During the player's turn the frame pair depends on gameMode, two frames per
            // level; otherwise the fixed pair 13 and 14 is used.
            firstFrame = 7 + gameMode * 2;
        }

        // The second frame of the pair is drawn after the sprites so it overlays them.
        secondFrame = firstFrame + 1;

        frameLayer.drawFrame(graphics, firstFrame, centerX, centerY, 0);

        drawSprites(true);
        shipSprite.update(tickStep);
        shipSprite.draw();
        if (withSecond) {
            bottomSprite.draw();
            bottomSprite.update(tickStep);
        }

        frameLayer.drawFrame(graphics, secondFrame, centerX, centerY, 0);
    }

    // Draws the sprites ordered by their y position, back to front.
    private static void drawSprites(boolean all) {
        int[] indices = new int[teamSprites.length];

        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }

        // This pass orders indices by ascending y so sprites lower on screen draw later and appear
        // in front. It runs in quadratic time, which is fine for the few sprites used.
        for (int i = 1; i < indices.length; i++) {
            for (int j = 0; j < i; j++) {
                if ((teamSprites[indices[j]]).y > (teamSprites[indices[i]]).y) {
                    int tmp = indices[j];

                    indices[j] = indices[i];
                    indices[i] = tmp;
                }
            }
        }

        for (int i = 0; i < indices.length; i++) {
            int spriteIndex;
            // Without the all flag only indices below teamSize draw; since the array length
            // is teamSize, that already covers every sprite.
            if ((spriteIndex = indices[i]) < teamSize || all) {
                Sprite sprite = teamSprites[spriteIndex];

                // While the pause menu is open sprite animations are not advanced, so they freeze
                // in place.
                if (!coopMode) {
                    sprite.update(tickStep);
                }

                SpriteSheet sheet;

                (sheet = sprite.sheet).paletteIndex = teamPalettes[spriteIndex];

                int frame;
                if ((frame = sprite.frameIndex) != -1) {
                    int viewX = graphics.getTranslateX(), viewY = graphics.getTranslateY();
                    sheet.drawFrame(graphics, frame, sprite.x +
                        viewX, sprite.y + viewY, sprite.flags);
                }
            }
        }
    }

    private static void loadSceneSheets() {
        int i;
        openPack("/" + 5);
        teamSheet = MathUtil.loadSheet("/" + 5, 9, false);
        for (i = 0; i < 9; i++) {
            byte[] data = (byte[]) readEntry(13 + i);

            teamSheet.setPalette(i, data);
        }

        closePack();

        openPack("/" + 5);
        altTeamSheet = MathUtil.loadOpenSheet(10, false);
        for (i = 0; i < 5; i++) {
            byte[] data = (byte[]) readEntry(22 + i);

            altTeamSheet.setPalette(i, data);
        }

        closePack();

        frameLayer = MathUtil.loadSheet("/" + 23, 14, false);

        teamSprites = new Sprite[teamSize];
        teamPalettes = new int[teamSprites.length];

        // Each flag byte picks the sheet and the draw-order value for its sprite, so teamLooks
        // needs at least teamSize entries.
        for (i = 0; i < teamSprites.length; i++) {
            teamSprites[i] = new Sprite();
            byte poolEntry;
            boolean usesAltSheet = isAltRoute(poolEntry = teamLooks[i]);
            int route = routeIndex(poolEntry);
            teamSprites[i].setSheet(usesAltSheet ? altTeamSheet : teamSheet);

            teamPalettes[i] = route;
        }

        shipSprite = new Sprite();
        bottomSprite = new Sprite();
        hostSprite = new Sprite();

        hostIconSheet = MathUtil.loadSheet("/" + 23, 0, false);
        keySprite = MathUtil.loadSheet("/" + 23, 3, false);
        shipSprite.setSheet(keySprite);

        bottomSprite.setSheet(keySprite);

        hostSprite.setSheet(hostIconSheet);

        enemyCount = 0;

        // Each loading step bumps pendingSteps so the loader moves to its next step.
        pendingSteps++;
    }

    private static void loadAmountSprite() {
        hudFont = MathUtil.loadSheet("/" + 23, 15, false);

        scoreSprite = new Sprite();
        scoreSprite.setSheet(hudFont);
        scoreSprite.setAnimation(-1, -1);

        pendingSteps++;
    }

    private static void loadSceneLayer(SpriteSheet sceneTileSheet, String packName, int mapEntry, int attributesEntry, int headerEntry, int tileSize) {
        byte[] sceneMapData;

        byte[] attributeData;

        byte[] headerData;

        openPack(packName);

        sceneMapData = (byte[]) readEntry(mapEntry);

        attributeData = (byte[]) readEntry(attributesEntry);

        headerData = (byte[]) readEntry(headerEntry);

        closePack();

        Sprite.initView(getScreenWidth(), getScreenHeight(), tileSize, tileSize);

        Sprite.loadLayer(0, headerData, sceneMapData, attributeData, sceneTileSheet, true, 16, 0, 1);

        pendingSteps++;
    }

    private static void placeSprites() {

        int i;

        for (i = 0; i < teamSprites.length; i++) {

            teamSprites[i].x = -80 + MathUtil.nextInt(5);
            teamSprites[i].y = baseY + MathUtil.nextInt(2);
            teamSprites[i].setAnimation(5, -1);
        }

        // Fixed offsets spread up to five sprites into a formation; any extra sprites keep only
        // the random spread.
        if (teamSprites.length > 0) {
            teamSprites[0].x += 0;
            teamSprites[0].y += 40;
        }

        if (teamSprites.length > 1) {
            teamSprites[1].x += 40;
            teamSprites[1].y += 20;
        }

        if (teamSprites.length > 2) {
            teamSprites[2].x += 20;
            teamSprites[2].y -= 20;
        }

        if (teamSprites.length > 3) {
            teamSprites[3].x -= 20;
            teamSprites[3].y -= 20;
        }

        if (teamSprites.length > 4) {
            teamSprites[4].x -= 40;
            teamSprites[4].y += 20;
        }

        shipSprite.x = baseX;
        shipSprite.y = baseY - 20;
        shipSprite.setAnimation(3, -1);

        bottomSprite.x = shipSprite.x + 20;
        bottomSprite.y = baseY + 20;
        bottomSprite.setAnimation(0, -1);

        hostSprite.x = getScreenWidth() / 2;

        hostSprite.y = getScreenHeight() / 2;

        hostSprite.setAnimation(-1, -1);

        pendingSteps++;

        // Starting animations at random times keeps the sprites from animating in step.
        randomizeDelays();
    }

    private static void randomizeDelays() {
        for (int i = 0; i < teamSprites.length; i++) {
            teamSprites[i].update(MathUtil.nextInt(10000));
        }
    }

    private static SpriteSheet getMainLayer() {
        return keySprite;
    }

    private static Sprite getFirstSprite() {
        return teamSprites[0];
    }

    // Inserts a '<' marker before the last three characters.
    private static String markThousands(String text) {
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

    private static int rulesTextOf(int code) {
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

    private static int minigameIdOf(int mapId) {
        int tile = 0;

        // Codes 125..134 map to ids 0..9 and 135..140 to ids 12..17; ids 10 and 11 have no
        // code. Unknown codes give id 0, the same id as code 125.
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

    private static int titleTextId(int tile) {
        int sprite = 0;

        // Inverse of minigameIdOf; ids 10, 11 and unknown values give 0, which is not a valid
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
        nextMode = -1;
        active = false;
        hudShown = true;
        pauseAllowed = true;
        // altRoundMusic flips on every selection, so the intro music alternates between two tracks.
        altRoundMusic = !altRoundMusic;
    }

    private static void requestMode(int stage) {
        nextMode = stage;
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
                    titleLogoSheet = null;
                    loadResultOverlay();
                    readyGoSheet = MathUtil.loadSheet("/11", 1, true);
                    readyGoSprite = new Sprite();
                    readyGoSprite.setSheet(readyGoSheet);
                    readyGoSprite.setAnimation(0, 1);
                    readyGoSprite.x = getScreenWidth() / 2;
                    readyGoSprite.y = getScreenHeight() / 2;
                    readyGoSprite.setFrame(0);
                    stopAudio();
                    dispatchEvent(0);
                    break;
                }
            case 0:
                if (levelImage != null) {
                    levelImage = null;
                }
                stopAudio();
                active = false;
                dispatchEvent(1);
                break;
            case 1:
                // The round stays in mode 1 until the confirm animation ends, then switches to
                // play mode and starts the clock.
                if (readyGoSprite.isFinished()) {
                    SpriteSheet.clearCache();
                    requestMode(3);
                    enableTimer();
                    break;
                }
                readyGoSprite.update(tickStep);
                break;
            case 2:
                {
                    hideResultOverlay();
                    setSoftKeys(-2, -1);
                    dispatchEvent(2);
                    readyGoSprite.setAnimation(0, 1);
                    readyGoSprite.setFrame(0);
                    requestMode(1);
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
            if (mode != -1 && GameCanvas.gameState != 29) {
                dispatchEvent(3);
            }
            if (timedMode) {
                stateTicks += tickStep;
                // The clock only counts down once the confirm animation has finished and never
                // goes below zero by more than one frame.
                if (timeLeft > 0L && readyGoSprite.isFinished()) {
                    timeLeft -= (long) tickStep;
                }
            }
        }
        // Mode changes requested during this update take effect here, so handlers always see a
        // stable mode within one frame.
        if (nextMode != -1) {
            currentMode = nextMode;
            stateTicks = 0;
            nextMode = -1;
        }
        // Opens the pause menu on request.
        if (pauseAllowed && currentMode >= 1) {
            boolean pauseKeyPressed = GameCanvas.isKeyPressed(18);
            // A menu request only opens the pause menu when it is not already open.
            int menuPressed = GameCanvas.menuRequested && !coopMode ? 1 : 0;
            if (pauseKeyPressed || menuPressed != 0) {
                coopMode = pauseMenuOpen = true;
                GameCanvas.gameState = 29;
                MenuNavigator.selectionStack = new int[10];
                MenuNavigator.nodeStack = new int[10];
                MenuNavigator.depth = 0;
                MenuNavigator.nodeStack[MenuNavigator.depth] = 13;
                endRequested = true;
                if (isChannelZeroPlaying()) {
                    stopAudio();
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

    private static void setHudShown(boolean enabled) {
        hudShown = enabled;
    }

    private static void setPauseAllowed(boolean accept) {
        pauseAllowed = accept;
    }

    private static void drawMinigame() {
        if (currentMode == 0) {
            drawLoadingScreen();
            return;
        }
        if (active) {
            dispatchEvent(5);
            if (hudShown) {
                if (minigameId != 14 && minigameId != 15) {
                    // Rounds the remaining milliseconds up, so 1 ms left still shows 1 second and
                    // only exactly 0 shows 0.
                    drawTimerRing((int) ((timeLeft + 999L) / 1000L));
                    drawCountdown();
                }
                drawHudCursor();
                if (isEpisodeMode() && (gameMode == 0 || gameMode == 1)) {
                    drawStatusPanel();
                }
                drawSoftKeys();
                switch (currentMode) {
                    case 1:
                        readyGoSprite.draw();
                        break;
                    default:
                        break;
                }
            }
            drawResultOverlay();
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
        stopAudio();
        dispatchEvent(6);
        GameCanvas.stopAllSounds();
        MenuNavigator.initialize();
        coopMode = pauseMenuOpen = endRequested = false;
        GameCanvas.gameState = 26;
        playTone(0, 0, 1);
        // Mode 5 marks the minigame finished for isFinished right away, instead of waiting for the
        // next update like closeMinigame does.
        currentMode = 5;
    }

    private static void closeMinigame(boolean success) {
        new StringBuffer().append("Minigame.Close(").append(success).append(")");
        setSoftKeys(-1, -1);
        active = false;
        stopAudio();
        dispatchEvent(6);
        GameCanvas.stopAllSounds();
        releaseResultOverlay();
        readyGoSheet = null;
        // won is set before the stage change, so it is ready when isFinished first reports true.
        won = success;
        requestMode(5);
    }

    private static void playRoundMusic() {
        playTone(0, altRoundMusic ? 3 : 2, 0);
    }

    private static void requestDuelStep(int requestedStep) {
        // Results 8 and 7 each play their own sound; other values only store the pendingState.
        if (requestedStep == 8) {
            playTone(0, 6, 1);
        }
        if (requestedStep == 7) {
            playTone(0, 7, 1);
        }
        pendingState = requestedStep;
    }

    private static void clearKeyRows() {
        // The key rows are assumed to hold at least 12 entries each, as initKeyLevel allocates.
        for (int i = 0; i < 12; i++) {
            board2[0][i] = -1;
            board2[1][i] = -1;
            board2[2][i] = -1;
        }
    }

    // The current input key blinks in the player's row while waiting for input.
    private static void drawKeyRow(int row) {
        int x = 21;
        int y = 229 + Layout.rowOffsets[row];
        for (int i = 0; i < 12; i++) {
            byte key;
            if ((key = board2[row][i]) != -1) {
                // The key at the input position is skipped on every other four-tick span, which
                // makes it blink; all other keys always draw.
                if (row != 2 || minigameState != 4 || animFrame3 != i || (GameCanvas.tickCount >> 2 & 1) == 0) {
                    backLayer.drawFrame(graphics, 0 + key, x, y, 0);
                }
                // Keys overlap by one pixel, and x only advances for filled slots, so empty slots
                // leave no gap.
                x += keyFrameWidth - 1;
            }
        }
        // The blinking selected key is drawn at the first free slot of the player's row, which x
        // already points to after the loop above.
        if (row == 2 && minigameState == 4 && animFrame3 < 12 && (GameCanvas.tickCount >> 2 & 1) != 0 && board2[2][animFrame3] == -1 && !coopMode) {
            backLayer.drawFrame(graphics, 0 + cursor, x, y, 0);
        }
    }

    private static void drawKeyCursor() {
        for (int i = 0; i < 3; i++) {
            // Three keys are centred on x = 120, one slot of keySpacing + 2 apart; with a 20-pixel
            // frame they sit at 98, 120 and 142.
            int x = 120 + (i - 1) * (keySpacing + 2);
            backLayer.drawFrame(graphics, 0 + i, x, 170, 0);
        }
        // cursor 0..2 maps to the same three positions as the keys drawn above.
        int cursorX = 120 + (cursor - 1) * (keySpacing + 2);
        backLayer.drawFrame(graphics, 4, cursorX, 170, 0);
    }

    private static void drawMarker() {
        backLayer.drawFrame(graphics, 6, animOffset, 229, 0);
    }

    // Each level has four bytes: sequence length, its variance, AI probability and AI decrement.
    private static void initKeyLevel() {
        // levelIndex selects a four-byte record, so keyLevelTable must hold at least levelIndex * 4
        // + 4 bytes or this throws.
        int sequenceLength = keyLevelTable[levelIndex * 4] & 0xff;
        int sequenceVariance = keyLevelTable[levelIndex * 4 + 1] & 0xff;
        cooldownThrust = keyLevelTable[levelIndex * 4 + 2] & 0xff;
        aiDecr = keyLevelTable[levelIndex * 4 + 3] & 0xff;
        new StringBuffer().append("level:").append(levelIndex);
        new StringBuffer().append("\tkseq:").append(sequenceLength);
        new StringBuffer().append("\tkvar:").append(sequenceVariance);
        new StringBuffer().append("\ttaiProb:").append(cooldownThrust);
        new StringBuffer().append("\taiDecr:").append(aiDecr);
        keyFrameWidth = backLayer.getFrameWidth(0);
        keySpacing = backLayer.getFrameWidth(0);
        board2 = new byte[3][];
        int remaining = sequenceLength;
        if (sequenceVariance > 0) {
            // The variance step picks a value in [-variance, variance - 2] around the base length
            // and always even in offset; with length 6 and variance 3 the run is 3, 5 or 7 keys
            // long. The random value is masked to 0..255 before the modulo, so a variance above
            // 256 never reaches its full range.
            remaining += (MathUtil.random(0, Integer.MAX_VALUE) & 0xff) % sequenceVariance * 2 - sequenceVariance;
        }
        int key = (MathUtil.random(0, Integer.MAX_VALUE) & 0xff) % 3;
        // Only row 1 is filled with the generated sequence; rows 0 and 2 start empty (-1) and are
        // filled as the round plays.
        for (int row = 0; row < 3; row++) {
            board2[row] = new byte[12];
            for (int col = 0; col < 12; col++) {
                if (row == 1) {
                    if (remaining <= 0) {
                        remaining = sequenceLength;
                        if (sequenceVariance > 0) {
                            remaining += (MathUtil.random(0, Integer.MAX_VALUE) & 0xff) % sequenceVariance * 2 - sequenceVariance;
                        }
                        // Picks a key different from the previous one.
                        int next;
                        // Loops until a different key comes up; with three keys each draw has a
                        // two-in-three chance to end the loop, so it always finishes in practice.
                        while ((next = (MathUtil.random(0, Integer.MAX_VALUE) & 0xff) % 3) == key) {}
                        key = next;
                    }
                    remaining--;
                    board2[row][col] = (byte) key;
                } else {
                    board2[row][col] = -1;
                }
            }
        }
        cursor = 0;
        animState = 0;
        cooldownFire = 0;
        scrollCounter = 0;
        isPlayerTurn = false;
        minigameState = 0;
        pendingState = 0;
        viewBottom = 0;
        baseStep = 0;
        animFrame3 = 0;
        playerIndex = 120;
        cameraY = 120;
        animOffset = 120;
        angleIndex = 0;
        spawnCount = 0;
    }

    static Sprite auxSprite;
    static boolean messagePending;
    static boolean hasSecondPlayer;
    long timestamp;
    private static final int[] baseValues = {1, 1, 1, 1};
    private static int volume;
    private static int timelineValue;

    /**
     * Runs one frame of the ball minigame. minigameState picks the step, and a step asks for the
     * next one through pendingState. viewBottom counts the milliseconds spent in the current step.
     */
    private static void updateKeyDuel() {
   int command = GameCanvas.getPressedKey();
   switch (minigameState) {
      
            case 1:
               setSoftKeysWithCenter(-2, -1, -1);

               // Slides animOffset from 120 to 360 over the first 2000 ms of this step.
               animOffset = MathUtil.interpolate(viewBottom, 1*2000, 120, 360, 3);

              
               // Once the slide is done, a 10000 ms timer starts for the next step.
               if (viewBottom > 1*2000) {
                  startTimer(10*1000, true);
                  requestMode(3);
                  requestDuelStep(2);
               }
               break;
            case 2: {
               setSoftKeysWithCenter(-2, -1, 11);
               
               boolean answered = false;
               if (keyPressed) {
                  for (int rectIndex = 0; rectIndex < MenuNavigator.actionRects.length; ++rectIndex) {
                     // Only the second action rect, index 1, counts as an answer, and it is
                     // handled the same way as command 19.
                     if (isPointerOver(MenuNavigator.actionRects[rectIndex]) && rectIndex == 1) {
                        answered = true;
                        keyPressed = false;
                        break;
                     }
                  }
               }

               if (answered) command = 19;

               if (clockMillis() <= 0L || command == 19) {
                  startTimer(0, false);
                  requestDuelStep(3);
               }
               break;
            }
                  
      case 3: {
         // This slides back from 360 to 120 over 2000 ms, the reverse of step 1.
         animOffset = MathUtil.interpolate(viewBottom, 1*2000, 360, 120, 3);
        
         if (viewBottom > 1*2000) {
           
            animState = 0;
            animFrame3 = 0;
            // The player gets 20000 ms to place the 12 answers. baseStep is the random delay, 0 to
            // 1000 ms, before the opponent's first answer.
            startTimer(10*2000, true);
            
            baseStep = MathUtil.random(0, 1*1000);
            requestDuelStep(4);
         }
         break;
      }
      case 4: {
      	
        if (keyPressed) {
            keyPressed = false;
       		// keyPressed is cleared before testing, so one touch is handled only once. A later
       		// match on backspaceRect overrides a hint touch and turns it into an undo.
       		for (int i = 0; i < hintPositions.length; i++) {
                if (isPointerOver(hintPositions[i]))
                {
                	cursor = i;
                	command = 5;
                	break;
                }
            }
           
        	 if (isPointerOver(backspaceRect)) command = 6;
        }

               
         // Once all 12 player slots are filled, setSoftKeysWithCenter gets 11 instead of -1 as its last
         // argument.
         if (animFrame3 == 12) setSoftKeysWithCenter(-2, 12, 11);
         else setSoftKeysWithCenter(-2, 12, -1);
         
      switch (command) {
            case 3:
            case 10:
               // Cursor wraps within 0..2: stepping left from 0 gives 2, and stepping right from 2
               // gives 0.
               cursor = (cursor - 1);
               if (cursor < 0) cursor += 3;
               break;

            case 4:
            case 12:
               cursor = (cursor + 1);
               if (cursor > 2) cursor -= 3;
               break;

            case 5:
            case 11:
               if (animFrame3 < 12) {
                  // board2 holds 12 slots per row. Row 0 is the opponent's answers, row 1 the
                  // right answers and row 2 the player's answers. An empty slot holds -1.
                  board2[2][animFrame3++] = (byte) cursor;
                  playTone(1, 16, 1);
                  
                  // The step ends only when both the player and the opponent have all 12 answers.
                  if (animFrame3 >= 12 && animState >= 12) {
                     startTimer(0, false);
                     requestDuelStep(5);
                  }
               }
               break;

            case 6:
               // Undo clears the last filled player slot and does nothing when the row is empty.
               if (animFrame3 > 0) {
                  board2[2][--animFrame3] = -1;
                  playTone(1, 16, 1);
               }
               break;
            default:
               break;
         }

         cooldownFire += GameCanvas.tickStep;
         
         // After the player fills all 12 slots and confirms, isPlayerTurn stays set, so the
         // opponent answers once every frame until its row is full too.
         if (animFrame3 == 12 && command == 19) isPlayerTurn = true;

         // The opponent answers once cooldownFire passes the random delay in baseStep. Taking off
         // 1000 rather than zeroing keeps the surplus. For example, 1030 ms of waiting leaves 30
         // for the next ball.
         if ((cooldownFire > baseStep || isPlayerTurn) && animState < 12) {
            cooldownFire -= 1000;

            // the opponent picks the right answer with a chance of cooldownThrust percent
            int aiRoll = (MathUtil.random(0, 2147483647) & 2147483647) % 100;
            byte aiAnswer;
            if (aiRoll < cooldownThrust) {
               aiAnswer = board2[1][animState];
            } else {
               // A wrong answer is drawn from the other two of the three values. The loop relies
               // on row 1 holding a value in 0..2.
               do {
                  aiAnswer = (byte) ((MathUtil.random(0, 2147483647) & 2147483647) % 3);
               } while (aiAnswer == board2[1][animState]);
            }

            board2[0][animState++] = aiAnswer;
            // This makes each later ball less likely to be right. With a chance of 80 and aiDecr
            // 5, the 12th ball is picked at 25.
            cooldownThrust -= aiDecr;
            baseStep = MathUtil.random(0, 1*1000);
            
            if (animFrame3 >= 12 && animState >= 12) {
               startTimer(0, false);
               requestDuelStep(5);
            }
         }

         
         if (clockMillis() <= 0L) {
        	
        	 // minigameState is 4 inside this branch, so only the else part can run here. When
        	 // time runs out it freezes the offset and moves on to scoring.
        	 if (minigameState == 2) {
               startTimer(0, false);
               requestDuelStep(3);
            }
        	 
        	 else if (minigameState == 4) {
                cameraY = playerIndex = animOffset;
                startTimer(0, false);
                requestDuelStep(5);}
        }
         
         break;
      }
      case 5:
         setSoftKeysWithCenter(-2, -1, -1);

         // One ball is revealed each second. The comparison for ball n happens when scrollCounter
         // reaches n + 2, so index scrollCounter - 2 is the ball just passed.
         if (viewBottom > scrollCounter*1000 ) {
            scrollCounter++;
            
            if (scrollCounter >= 2) {
               final int rightAnswer = board2[1][scrollCounter - 2];
               if (board2[0][scrollCounter - 2] != rightAnswer) {
                  // spawnCount counts the opponent's mistakes, and angleIndex counts the player's.
                  ++spawnCount;
               }
               if (board2[2][scrollCounter - 2] != rightAnswer) {
                  ++angleIndex;
               }
            }

            // The first ball where the mistake counts differ decides the game. More opponent
            // mistakes lead to step 7 and more player mistakes to step 8.
            if (spawnCount != angleIndex) {
               if (spawnCount > angleIndex) 
            	   requestDuelStep(7);
               else 
            	   requestDuelStep(8);
            } else {
               // After all 12 balls with equal counts, a clean round for both goes to step 7 and
               // any tie with mistakes goes to step 8.
               if (scrollCounter > 12) {
                  if (angleIndex == 0) 
                	  requestDuelStep(7);
                  else 
                	  requestDuelStep(8);
               } else {           			   
            	      playerIndex = cameraY;
                      // The next camera target moves down by keyFrameWidth - 1 pixels per ball, starting
                      // at 128.
                      cameraY = 120 + scrollCounter*(keyFrameWidth - 1) + 8;
                      playTone(1, 19, 1);
                  }
               
            }
         }

         if (cameraY != animOffset) {
        	// The camera eases between the previous and the next target within the first 500 ms of
        	// each one-second reveal.
        	animOffset = MathUtil.interpolate(viewBottom - (scrollCounter - 1)*1000, 500, playerIndex, cameraY, 3);
         }
         break;
      case 7:
      case 8: {
    	 
    	  // Step 7 is the outcome that adds bonus time, and step 8 is the other.
    	  boolean playerWon = minigameState == 7;
    	  
         if (viewBottom > 1000) {

                if (canAdvance(playerWon)) {
              	 
           	   if (playerWon && isEpisodeMode()) {
                          // Each unplayed ball adds seconds by level. For example, 4 balls left at
                          // levelIndex 1 adds 4 × 2 = 8. extraTime is a byte, so the total wraps
                          // above 127.
                          int ballsLeft = Math.max(0, 13 - scrollCounter);                       
                          int[] ballSeconds = {1, 2, 5};                         
                          int extraSeconds = ballsLeft * ballSeconds[levelIndex];
                          new StringBuffer().append("balls left: ").append(ballsLeft);
                          new StringBuffer().append("time per ball: ").append(ballSeconds[levelIndex]);
                          new StringBuffer().append("extra time added: ").append(extraSeconds);
                       
                       extraTime += extraSeconds;
                      }
               	 
            	clearKeyRows();
      	        requestDuelStep(0);
                closeMinigame(playerWon);
            }            
         }
         break;
      }
	default:
		break;
   }

   // A requested step takes effect at the end of the frame with its clock reset to 0. The return
   // skips adding tickStep, so the new step starts from exactly 0.
   if (pendingState != -1) {
      minigameState = pendingState;
      viewBottom = 0;
      pendingState = -1;
      switch (minigameState) {
               
         case 1:
         case 3: 
        	 playTone(1, 19, 1);
        	 break;
         default:
        	 break;
      }

      
      return;
   }

   viewBottom = (viewBottom + GameCanvas.tickStep);
}

    private static void drawKeyDuel() 
     {
    	if (isActive()) {
             // The static backdrop is drawn once into an offscreen image and reused every frame.
             // Setting keyDuelBackdrop to null forces a redraw.
             if (keyDuelBackdrop == null) {
                 keyDuelBackdrop = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                 keyDuelBackdropGraphics = keyDuelBackdrop.getGraphics();
                 backSprite.drawFrame(keyDuelBackdropGraphics, 0, 120, 127, 0);
                 backSprite.drawFrame(keyDuelBackdropGraphics, 1, 120, 127, 0);
                 answerSheet.drawFrame(keyDuelBackdropGraphics, 0, GameCanvas.getScreenWidth() >> 1, 127, 0);
                 backLayer.drawFrame(keyDuelBackdropGraphics, 5, (GameCanvas.getScreenWidth() - backLayer.getFrameWidth(5)) >> 1, 158, 0);
             }

             GameCanvas.graphics.drawImage(keyDuelBackdrop, 0, 0, 0);

             drawKeyRow(0);
             drawKeyRow(1);
             drawKeyRow(2);
             
                 if (minigameState == 4) drawKeyCursor();
                 
                 drawMarker();

    		    if (minigameState == 2)
    		    	drawText(0, labels[minigameState], 120, 284, 17);
    		    	    		    
                  leftSticks.update(GameCanvas.tickStep);
             }
       
         drawSoftKeys();                     
            
        }
     

   private static void handleMode12Event(int duelEvent) {
      
       // Handles one flow command: 0 sets up the loading message, 1 loads assets, 2 starts the
       // level, 4 updates, 5 draws, 6 frees everything and 7 leaves the minigame.
       switch (duelEvent) {
           case 0:
	 	 {
	 		 final byte duelPackTypes[] = {8,8};
			   final String duelPacks[] = {"/3","/12",};
			   final int duelPackSizes[] = {4,3};
	
	       setMessage(GameCanvas.getText(142));
	       queueResources(duelPackTypes, duelPacks, duelPackSizes, 2);
				startTimer(0*2000, false);
				isPlayerTurn = false;
	           break;
	 		 }

   	case 1:
       	// Assets are loaded only when continueLoading() reports them absent, so the command can repeat.
       	if (!continueLoading()) loadKeyDuel();
    	   break;
       case 2:
          initKeyLevel();
          startTimer(0, false);
          requestDuelStep(1);
          playTone(0, 4, 0);
           break;

       case 4:
       updateKeyDuel();
           break;   

       case 5:
       drawKeyDuel();
           break;   
       
       case 6:
       releaseKeyDuel();
           break;   

       case 7:
           clearKeyRows();
  	       requestDuelStep(0);
           requestMode(2);
           
           keyDuelBackdrop = null;
       break;
       default:
       break;
   }
}
   
   /**
    * Releases every sheet and zeroes the minigame state. pendingState ends as 0 here, not -1, so
    * state 0 would be requested on the next update until loadKeyDuel runs.
    */
   private static void releaseKeyDuel() 
     {
         leftSticks = null;
         
         if (backLayer != null) backLayer.release();
         backLayer = null;

         if (backSprite != null) backSprite.release();
         backSprite = null;

         if (answerSheet != null) answerSheet.release();
         
         keyDuelBackdropGraphics = null;
         keyDuelBackdrop = null;
         
         answerSheet = null;
         keyLevelTable = null;

         keyFrameWidth = 0;
         keySpacing = 0;
         
         cursor = 0;

         animFrame3 = 0;
         animState = 0;

         cooldownFire = 0;
         cooldownThrust = 0;
         aiDecr = 0;
         animOffset = 0;
         scrollCounter = 0;
         cameraY = 0;
         playerIndex = 0;
         isPlayerTurn = false;
         minigameState = 0;
       
         pendingState = 0;
         viewBottom = 0;
         baseStep = 0;
     }  
	 
private static void loadKeyDuel()
     {   

		leftSticks = new Sprite();
		
         backLayer = (SpriteSheet) loadResource("/3", 1);

         backSprite = (SpriteSheet) loadResource("/12", 1);

         answerSheet = (SpriteSheet) loadResource("/12", 2);
         
         keyLevelTable = (byte[]) loadResource("/3", 3);

         leftSticks.setSheet(backSprite);
         leftSticks.setAnimation(0, -1);
         
         // pendingState -1 means no step change is requested.
         clearResourceCache();
         minigameState = 0;
         pendingState = -1;
         viewBottom = 0;
       
         cursor = 0;

         animState = 0;
         cooldownFire = 0;
         
         isPlayerTurn = false;
         
         baseStep = 0;
         
         // labels are filled from consecutive text ids starting at 196.
         for (int i = 0; i < labels.length; i++) labels[i] = GameCanvas.getText(196 + i);
     }
    
    private static void resetSave() throws Exception 
    {	
    	languageIndex  = 0;
      
        setAudio(false);
        Sprite.setSoundVolume(100);
        
      resetProgress();
        
    	resetLocks();
      
      resetRecordTimes();
              
    	writeSave();

    }
    
    /**
     * Writes the save record. The field order is the file format and must match readSave exactly.
     * Byte 87 is the marker checked first, and the record fits in 300 bytes.
     */
    private static void writeSave() throws Exception
      {    	   	
    	    byte saveMarker = 87;
        	saveBuffer = new byte[300];
        	saveOffset = 0;

          writeByte(((byte)saveMarker));

          writeByte(((byte)languageIndex));
        
           writeBool(isAudioEnabled());
        
           writeBool(vibrationEnabled);
           writeByte(((byte)Sprite.volumeLevel));

           writeLong(randomSeed);
           
           writeBool(episodeContinuable);
           
          writeByte(((byte)episodeIndex));
          writeByte(((byte)turnsPlayed));    	 
    	  writeByte(((byte)livesLeft));
    	  writeByte(((byte)firstStageWins));
         
    	  writeByte(((byte)lastFirstStageWins));
          writeByte(((byte)lastSecondStageWins));
          writeBytes(savedChoices);
          
          writeByte(((byte)secondStageWins));
          writeByte(((byte)extraTime));
          
          writeByte(((byte)gameMode));
          writeBytes(savedPlayed);

          writeByte(((byte)savedPlayedCount));
          
          writeInt(episodeRecord);
          writeInt(lockedEpisodes);
          
          writeIntArray(lockedMinigames);
          
          writeShortGrid(recordTable);

          writeBytes(teamLooks);
          
          writeByte(((byte)teamSize));
         writeBool(firstUnlockDone);
          
           // Only the bytes actually written are stored, not the whole 300-byte buffer.
           byte[] data = new byte[saveOffset];
           GameCanvas.copyBytes(saveBuffer, 0, data, 0, saveOffset);


           GameCanvas.writeRecord("FortBoyard0", data);
       }

    /**
     * Loads the save. A missing record, a wrong marker, a read past the end or leftover bytes all
     * make it write the defaults. Each array is filled in place, so its length must equal the
     * saved one.
     */
    private static void readSave() throws Exception
      {
          saveBuffer = null;
          saveBuffer = GameCanvas.readRecord( "FortBoyard0" );
          
          if (saveBuffer == null )
          {
              // nothing stored yet: write the defaults
              resetSave();
          }
          else
          {
        	  
              boolean corrupted = false;
        	  saveOffset = 0;
        	  try 
        	  {

              // A wrong marker does not stop the reads. The record is rejected only in finally.
              if( readByte() != 87 )
              {
            	  corrupted = true;
              }


              languageIndex  = readByte();
              setAudio(readBool());
              vibrationEnabled = readBool();
              Sprite.volumeLevel  = readByte();
            
            randomSeed = readLong();
              episodeContinuable = readBool();
              
             episodeIndex=readByte();
             turnsPlayed=readByte();
             livesLeft=readByte();
             firstStageWins=readByte();
             
             
             lastFirstStageWins = readByte();
             lastSecondStageWins = readByte();
             readBytes(savedChoices);
             
              secondStageWins=readByte();
              extraTime = readByte();
              
              gameMode=readByte();
              readBytes(savedPlayed);
              
              savedPlayedCount=readByte();

              episodeRecord = readInt();
              lockedEpisodes = readInt();
              
              readIntArray(lockedMinigames);
              
              readShortGrid(recordTable);

              
              readBytes(teamLooks);
              
              teamSize=readByte();
             firstUnlockDone = readBool();
             
        	  }
              catch( ArrayIndexOutOfBoundsException overrun ) 
              {
                  overrun.printStackTrace();
                  corrupted = true;
              }
              finally
              {
               // A length mismatch catches a record from a different layout even when every read
               // stayed in bounds.
               if( corrupted || saveOffset != saveBuffer.length )
               {
                   resetSave();
               }
              }

          }
       }
    
    
    
    private static void writeBool(boolean value) {
        saveBuffer[saveOffset++] = (byte) (value ? 1 : 0);
    }

    private static void writeByte(byte value) {
        saveBuffer[saveOffset++] = value;
    }

    /**
     * Big-endian: the high byte comes first. readShort, readInt and readLong undo this.
     */
    private static void writeShort(short value) {
        saveBuffer[saveOffset++] = (byte)((value >> 8) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 0) & 0xFF);
    }

    
    private static void writeInt(int value) {
        saveBuffer[saveOffset++] = (byte)((value >> 24) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 16) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 8) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 0) & 0xFF);
    }

    private static void writeLong(long value) {
        saveBuffer[saveOffset++] = (byte)((value >> 56) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 48) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 40) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 32) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 24) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 16) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 8) & 0xFF);
        saveBuffer[saveOffset++] = (byte)((value >> 0) & 0xFF);
    }
    
    private static void writeBytes(byte[] values) 
    {
        for (int i = 0; i < values.length; i++)
       	{
            saveBuffer[saveOffset++] = values[i];
       	}
    }

    private static void writeShortGrid(short[][] grid) 
    {
        for (int i = 0; i < grid.length; i++)
        	 for (int j = 0; j < grid[i].length; j++)writeShort(((short)grid[i][j]));
       	
    }
      
    private static void writeIntArray(int[] values) 
    {
    	for (int i = 0; i < values.length; i++) writeInt(((int)values[i]));
    }

    // ---- Deserialization methods (read values) ----

    private static boolean readBool() {
        return saveBuffer[saveOffset++] != 0;
    }

    private static byte readByte() {
        return saveBuffer[saveOffset++];
    }

    private static short readShort() {
        short value = 0;
        // The compound |= narrows back to short, so 0xFF 0xFE reads as -2.
        value |= (saveBuffer[saveOffset++] & 0xFF) << 8;
        value |= (saveBuffer[saveOffset++] & 0xFF) << 0;
        return value;
    }

    private static int readInt() {
        int value = 0;
        value |= (saveBuffer[saveOffset++] & 0xFF) << 24;
        value |= (saveBuffer[saveOffset++] & 0xFF) << 16;
        value |= (saveBuffer[saveOffset++] & 0xFF) << 8;
        value |= (saveBuffer[saveOffset++] & 0xFF) << 0;
        return value;
    }

    private static long readLong() {
        long value = 0L;
        value |= (long)(saveBuffer[saveOffset++] & 0xFF) << 56;
        value |= (long)(saveBuffer[saveOffset++] & 0xFF) << 48;
        value |= (long)(saveBuffer[saveOffset++] & 0xFF) << 40;
        value |= (long)(saveBuffer[saveOffset++] & 0xFF) << 32;
        value |= (long)(saveBuffer[saveOffset++] & 0xFF) << 24;
        value |= (long)(saveBuffer[saveOffset++] & 0xFF) << 16;
        value |= (long)(saveBuffer[saveOffset++] & 0xFF) << 8;
        value |= (long)(saveBuffer[saveOffset++] & 0xFF) << 0;
        return value;
    }
    
    private static void readBytes(byte[] values)
    {
        for (int i = 0; i < values.length; i++)
       	{
           values[i] = saveBuffer[saveOffset++];
       	}
    }

    private static void readIntArray(int[] values)
    {
        for (int i = 0; i < values.length; i++)
       	{
            values[i] = readInt();
       	}
    }
    
    private static void readShortGrid(short[][] grid) 
    {
        for (int i = 0; i < grid.length; i++)
        	 for (int j = 0; j < grid[i].length; j++) grid[i][j] = readShort();
       	
    }
    
    
    
    private static void vibrate(int durationMs) 
    {
    	if (vibrationEnabled) 
    	{
    		GameCanvas.vibrateDevice(durationMs);
    		new StringBuffer().append("Vibration: msec ").append(durationMs);
        }
    	
    }
    
    private static void setVibration(boolean vibrationOn) 
    {
    	vibrationEnabled = vibrationOn;
    	new StringBuffer().append("Vibration ").append(vibrationEnabled);
    	
    	if (vibrationOn)vibrate(200);

    }
    
    private static void setAudio(boolean audioOn) 
    {
    	audioEnabled = audioOn;
    	if (!audioOn) Sprite.stopAll();
    }
    

    private static void setVolume(int volumePercent) 
    {
    	volume = volumePercent;
    }    
    
    
    /**
     * Up to 20 sounds load from one resource. A failing index is skipped and the others still
     * load.
     */
    private static void loadSounds() 
    {
        if (!soundsLoaded) 
        {
            soundsLoaded = true;//only one time load
            
            for (int i = 0; i < 20; i++)
            {
            	try 
            	{
                    Sprite.loadSound("/21", 0 + i);
                }
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    
    
    
    /**
     * Plays a sound when audio is on. Channel 1 uses the tuned flag.
     */
    static void playTone(int soundChannel, int soundId, int loopCount) 
    {
    	
    	  if (audioEnabled) 
    	  {
    		int tunedFlag;
            
            	tunedFlag = 0;  
            	if ( soundChannel == 1 ) tunedFlag = 1; 
            	
              try 
              {
            	  Sprite.prepareSound(soundChannel, soundId, tunedFlag);
                  Sprite.playSound(soundChannel, soundId, loopCount, volume, tunedFlag);

              }
              catch( Exception exception ) 
              {
                new StringBuffer().append("").append(exception);
              }
          }
    	  
    	  // remember what plays on channel 0 so that it can be replayed
    	  if (soundChannel == 0) 
    	  {
    		  channelZeroSound = soundId;
              channelZeroLoops = loopCount;
          }
          
    }
    
    /**
     * Always plays on channel 0 and does not record the tone, so replayTone is unaffected.
     */
    private static void playToneOnChannelZero(int soundChannel, int soundId, int loopCount) 
    {
      if (audioEnabled) 
      {
    	 int tunedFlag;
    		
      	tunedFlag = 0;
      	if ( soundChannel == 1 ) tunedFlag = 1;
      	
        try 
        {
            Sprite.prepareSound(0, soundId, tunedFlag);
            Sprite.playSound(0, soundId, loopCount, volume, tunedFlag);
        }
        catch( Exception exception ) 
        {
            new StringBuffer().append("").append(exception);
        }
    }
    
  }
        
  private static void stopAudio() 
  {
      Sprite.stopAll();
  }
  
  
    static void replayTone() {
        // channelZeroSound -1 means nothing is remembered to replay.
        if (audioEnabled && channelZeroSound != -1) {        
        	
        playTone(0, channelZeroSound, channelZeroLoops);
        
           }
    }
    
    
    
    private static boolean isChannelZeroPlaying() 
    {
    	  if (audioEnabled) 
    	  {
    		  try 
    		   	{
    			   return Sprite.isPlaying(0); 
    		   	}
    		  catch (Exception e) 
    		   	{
    			   return false;
    		   	}
    	  }
    	  return false;
     }
    
    private static boolean isAudioEnabled() {
        return audioEnabled;
    }

    
    private static int getChannelZeroSound() {
        return channelZeroSound;
    }    
    
    /**
     * Shows a popup bar for 3500 ms, but only while audio is on and the remembered channel 0 tone
     * is 0.
     */
    static void updateSoundNotice() {
        if (fadeTimer == 0) {
            if (defaultSheet == null || getChannelZeroSound() != 0 || !GameScreen.isAudioEnabled()) {
            	return;
            } else fadeTimer++;
        } else if (fadeTimer < 3500) {
            int maxBarHeight = (defaultSheet.fontHeight + defaultSheet.lineSpacing) * (barWidths != null ? barWidths[0] : 0);
            
            // grows during the first half, shrinks during the second
            int rampTime = fadeTimer > 3500>>1 ? 3500 - fadeTimer : fadeTimer;
            
            int grownHeight = rampTime >> 3;// /8			
            int barHeight = Math.max(Math.min(grownHeight, maxBarHeight), 0);
            
            // The bar grows upward from y 294. A black frame 2 pixels wider on each side goes
            // under the white fill.
            int barTop = 294 - barHeight;
            
            GameCanvas.setColor(0);
            GameCanvas.fillRect(9, barTop - 3, 222, barHeight + 6);
            GameCanvas.setColor(0xffffff);
            GameCanvas.fillRect(11, barTop - 1, 218, barHeight + 2);
            
            final String noticeText = GameCanvas.getText(42);
            
            barWidths = drawWrappedText(noticeText, defaultSheet, 1, barWidths, 0, -1, 120, barTop + (barHeight>>1), 216, barHeight, 3);

            fadeTimer += GameCanvas.tickStep;
        }
    }
    
    
    private static void setCatapultPhase(int newPhase) {
        lapCounter = newPhase;

        
        // Only types 1 and 3 reset the timeline and play a channel 0 tone, 7 or 6.
        if (lapCounter == 1 || lapCounter == 3) {
            disableTimer();
            
            cursor = 1000;        
        	
            playTone(0, lapCounter == 1 ? 7 : 6, 1);

        }
        
    }

    private static void prepareCatapult() {
        lapCounter = -1;

        final byte catapultPackTypes[] = {8,4,0};
        final String catapultPacks[] = {"/17","/13","/11"};
        final int catapultPackSizes[] = {7,4,2};

        setMessage(GameCanvas.getText(104+52));
        queueResources(catapultPackTypes, catapultPacks, catapultPackSizes, 2);
        startTimer(0*2000, false);
        
        level = 0;
        speed = 0;

        timeLeft2 = 0;
        availableMask = 0;
        maxTicks = 0;
        
    }

	static byte[] resourceBuffer;
	static int carrierUnit;
	static int riderUnit;
	static int ropeUnit;
	static int lowerRopeUnit;
	static int finishUnit;
	static int windLeftUnit;
	static int windRightUnit;
	static int spareIndex;
	static byte[][] roadTileMasks;
	private static int tickLimit;
	private static final int[] largeSizes = {11, 11, 11, 11};
	private static final int[] smallSizes = {7, 7, 7, 7};
	public static int[] keyStates_ingame;

	private static void drawSpeechBubble(int x, int y, final int w, final int h) {
		x -= 5;
		y -= 10;
		final int boxW = w + 11;
		final int boxH = h + 21;

		GameCanvas.setColor(0x000000);
		GameCanvas.fillRoundRect(x - 2, y - 2, boxW + 4, boxH + 4, 15, 15);
		GameCanvas.setColor(0xffffff);
		GameCanvas.fillRoundRect(x, y, boxW, boxH, 15, 15);
		GameCanvas.setColor(0);

		// speech-bubble tail: dark outline first, white fill on top
		GameCanvas.fillTriangle(x + boxW * 3 / 4 - 4, y + boxH, x + boxW * 3 / 4 + 15 + 2, y + boxH + 2, x + boxW * 3 / 4 + 15 + 2, y + boxH + 10 + 4);
		GameCanvas.setColor(0xffffff);
		GameCanvas.fillTriangle(x + boxW * 3 / 4, y + boxH, x + boxW * 3 / 4 + 15, y + boxH, x + boxW * 3 / 4 + 15, y + boxH + 10);
	}

	private static void fillGradient(final Graphics g, final int x, final int y, final int sizeW, final int sizeH, final int colorFrom, final int colorTo) {

		// A zero or negative height would divide by zero in the step calculation below, so it
		// returns before any maths.
		if (sizeW <= 0 || sizeH <= 0)
			return;
		// every channel is kept shifted into the upper 16 bits to step it in fixed point
		final int rFrom = (colorFrom & 0xFF0000), gFrom = (colorFrom & 0xFF00) << 8, bFrom = (colorFrom & 0xFF) << 16;

		final int rTo = (colorTo & 0xFF0000);
		final int gTo = (colorTo & 0xFF00) << 8;
		final int bTo = (colorTo & 0xFF) << 16;
		final int rGradient = rTo - rFrom;
		final int gGradient = gTo - gFrom;
		final int bGradient = bTo - bFrom;

		// Each step covers two rows, so it is doubled. For a 0x000000 to 0xFF0000 fade over 100
		// rows, the red delta 0xFF0000 / 100 = 0x28C6, doubled is 0x518C per band, and only the
		// top 16 bits reach the colour.
		final int rStep = rGradient / sizeH << 1;
		final int gStep = gGradient / sizeH << 1;
		final int bStep = bGradient / sizeH << 1;
		int r = rFrom;
		int gr = gFrom;
		int b = bFrom;
		for (int i = 0; i < sizeH; i += 2) {

			// Shifting each channel right by 16 leaves its 8-bit value. Red goes back to bits 16
			// to 23, green to 8 to 15 and blue to 0 to 7.
			g.setColor(r >> 16 << 16 | gr >> 16 << 8 | b >> 16);

			g.fillRect(x, y + i, sizeW, 2);
			r += rStep;
			gr += gStep;
			b += bStep;
		}
	}

	private static void drawLineShiftedRight(final int x, final int y, final int endX, final int endY, final int thickness) {
		for (int j = 0; j < thickness; j++) {
			GameCanvas.drawLine(x + j, y, endX + j, endY);
		}
	}

	private static void drawLineShiftedDown(int x, final int y, int endX, int endY, final int thickness) {
		for (int i = 0; i < thickness; i++) {
			GameCanvas.drawLine(x, y, endX, endY);
			GameCanvas.drawLine(x, y + i, endX, endY + i);

		}
	}

	private static void drawBlinkingPrompt(final int xPercent, final int yPercent) {
		// This blinks with a 500 ms period, visible for 300 ms of each cycle.
		if (GameCanvas.getTime() % 500 < 300) {
			int promptX = 100;
			if(xPercent==50) {
				promptX = xPercent * 240 / 100;
			}
			final int promptY = 320 * yPercent / 100;

			drawText(0, GameCanvas.getText(28), promptX, promptY, 33);
		}

	}

	static void drawUpArrow(int x, final int y) {

		defaultSheet.drawFrame(GameCanvas.graphics, 2, x, y, 0);

	}

	static void drawDownArrow(int x, final int y) {

		defaultSheet.drawFrame(GameCanvas.graphics, 4, x, y, 0);

	}

	private static void drawPromotionPrompt() {
		drawWrappedText(GameCanvas.getText(39), defaultSheet, 0, null, 0, -1, 120, 160, 216, 320, 3);
	}

	private static void drawScrollingText(final SpriteSheet scrollFont, final String scrollText, int x, final int y, int textAnchor, final int scrollTime) {

		scrollFont.measureText(scrollText);
		final int textWidth = SpriteSheet.textWidth;
		// text wider than the screen scrolls from right to left
		if (textWidth > 240) {
			// The scroll takes 4000 time units per 240 pixels. The loop below wraps x back so the
			// text re-enters from the right.
			x = 240 - scrollTime * 240 / 4000 + 120;
			textAnchor = 6;
			while (x + textWidth < 0) {
				x += textWidth + 240;
			}
		}
		scrollFont.drawString(GameCanvas.graphics, scrollText, x, y, textAnchor);
	}

	static private void handleMode4Event(final int bridgeEvent) {
		
		switch (bridgeEvent) {
		case 0:
		case 7:
			prepareBridge();
			return;

		case 1:
			if(!continueLoading()) {
				try {
					loadBridge();
					setBridgePhase(0);
					clearResourceCache();
					return;
				} catch (final Exception e) {
					// A load failure is swallowed. The phase stays where it was, and the retry
					// happens on a later call while continueLoading() is false.
					new StringBuffer().append("").append(e);
					return;
				}
			}
			break;
		case 2:
			playRoundMusic();
			return;
		case 3:
			updateBridge();
			return;
		case 4:
			handleBridgeInput();
			return;
		case 5:
			drawBridge();
			break;
		case 6:
			releaseBridge();
			return;
		default:
			break;
		}
	}


	private static void handleBridgeInput() {
		switch (level) {
		default:
			return;

		case 2:
			switch (getUnitAction(carrierUnit)) {
			default:
				return;
			case 0:
			case 2:
			case 4:
			case 5:
				int key = GameCanvas.getPressedKey();
				
				int steerStep=boardSizes[levelIndex*5+1];
				
				// While the car is tilted past ±3840, each steer press counters twice as hard.
				if(offsetX<-3840||offsetX>3840) {
				
					steerStep = boardSizes[levelIndex * 5 + 1] * 2;
				}
				
				int  touchedBox =  -1;
				if (keyPressed) {
					for (int i = 0; i < steerBoxes.length; i++) {
						if (isPointerOver(steerBoxes[i])) {
							touchedBox = i;
							break;
						}
					}
					// A touch on traffic box 0 acts as left key 10, and box 1 as right key 12.
					// This lets the key test below handle both inputs.
					if (touchedBox == 0)
						key = 10;
					else
						if (touchedBox == 1)
							key = 12;
				}
				if (touchedBox == -1) {
					steerLeftHeld = false;
					steerRightHeld = false;
				}

				if (key == 10 || key == 3 ) {
					steerLeftHeld = true;					
					cursor -= steerStep;
				} else if ((key == 12 || key == 4))
				{
					steerRightHeld = true;					
					cursor += steerStep;
				}
				return;
			}
		}

	}


	private static void setBridgePhase(final int phase) {
		

		level = phase;
		if (phase == 1 || phase == 3) {
			spawnDelay = 1000;
			disableTimer();
			playTone(0, phase == 1 ? 7 : 6, 1);
		}
		if (phase == 5) {
			cursor = 0;
			offsetX = 0;
			cooldownFire = posY[carrierUnit];
			// The car is put back at the start of the current banner third, so a fall costs only
			// that section. The previous y is saved in cooldownFire for the intro animation.
			posY[carrierUnit] = (spawnCount - anchorIndex / 3 * bridgeSection - 1) << 8;
			posY[riderUnit] = posY[ropeUnit] = posY[carrierUnit];
			// The 72960 offset is 285 pixels in 8.8 fixed point. The same offset is used in
			// updateBridge, so both must change together.
			posY[lowerRopeUnit] = posY[riderUnit] - 72960;

			setUnitAction(ropeUnit, 11);
			speed = 0;
			placeWindGusts();
		}

	}


	private static void drawBridge() {
		if (level == -1) return;
		
		Sprite.drawLayer(GameCanvas.graphics, 0);
		Sprite.drawLayer(GameCanvas.graphics, 1);
		for (int i = 0; i < carrierUnit; i++)
			drawUnit(i, viewX, viewY);

		final int carAnim = getUnitAction(carrierUnit);
		final boolean riding = carAnim == 2 || carAnim == 4 || carAnim == 5;
		int shakeDx = 0, shakeDy = 0;

		if (riding) {
			final int climbed = spawnCount - (posY[carrierUnit] >> 8);
			// shakeScale goes from 0 at the start line up to 256 halfway along the track, then folds back
			// to 0 at the end. For example, at climbed = 3/4 of anchorIndex, shakeScale = 384, which folds to
			// 128.
			int shakeScale = climbed * 256 / (anchorIndex) * 2; // 0->256->0
			if (shakeScale > 256)
				shakeScale = 512 - shakeScale;
			shakeDx = Layout.shakeX[animFrame] * shakeScale >> 8;
			shakeDy = Layout.shakeY[animFrame] * shakeScale >> 8;

			// The shake offset is applied only to the car sprites and rope lines drawn below. It
			// must be undone after them, before the compass and HUD are drawn.
			GameCanvas.translate(shakeDx, shakeDy);
		}

		drawUnit(lowerRopeUnit, viewX, viewY);
		drawUnit(ropeUnit, viewX, viewY);
		
		drawUnit(finishUnit, viewX, viewY);
		for (int i = 0, y = spawnCount;
				i < 2;
				 i++) {
			y -= anchorIndex / 3;
			frameSprite2.drawFrame(GameCanvas.graphics, 46, 120, y - viewY, 0);
		}
		
		
		
		int carAnimation = unitSprites[carrierUnit].animation;
		int frame = unitSprites[carrierUnit].frame;
		
		int carSheetFrame = frameSprite2.getFrameIndex(carAnimation, frame);
		int ropeEnds = cellSlots[carSheetFrame];
		if (ropeEnds != 0) {
			final int carX=posX[carrierUnit]>>8;
			final int carY=posY[carrierUnit]>>8;
			int relX = carX - viewX;
			int relY = carY - viewY;
			final int carFrameId = frameSprite2.animStarts[carAnimation] + frame;
			relX += frameSprite2.getOffsetX(carFrameId);
			relY += frameSprite2.getOffsetY(carFrameId);           
        
			// ropeEnds packs four signed byte offsets: x1, y1, x2, y2
			int x1 = relX + (byte) (ropeEnds & 0xff);
			int y1 = relY + (byte) ((ropeEnds & 0xff00) >> 8);
			int x2 = relX + (byte) ((ropeEnds & 0xff0000) >> 16);
			int y2 = relY + (byte) ((ropeEnds & 0xff000000) >> 24);
			int ropeTopY = y1 - y1 + relY - 40;
            GameCanvas.graphics.setColor(0x000000);
          GameCanvas.graphics.drawLine(240, ropeTopY, x1, y1);
          GameCanvas.graphics.drawLine(0, ropeTopY, x2, y2);
		}

		drawUnit(carrierUnit, viewX, viewY);

		drawUnit(riderUnit, viewX, viewY);

		if (riding) {
			// This undoes the translate above. The two calls must stay paired, or every later
			// frame is drawn shifted.
			GameCanvas.translate(-shakeDx, -shakeDy);
		}
		final int gaugeY = (posY[carrierUnit] >> 8) - viewY - 40;
		drawTiltGauge(animOffset, gaugeY);

		drawWindStrips();

		if (readyGoSprite.isFinished() && spawnDelay<0) drawSteerHints();

		frameSprite2.drawFrame(GameCanvas.graphics, 71, 212, 174, 0);
		// This maps progress along the track onto the indicator bar. At the start, y = spawnCount
		// and the marker is at 242. At the finish line, spawnCount - anchorIndex, it is at 242 -
		// 136 = 106.
		final int markerY = 242 - ((spawnCount-GameCanvas.fromFixed(posY[carrierUnit])) *136 / anchorIndex) ;
		frameSprite2.drawFrame(GameCanvas.graphics, 72, 212, markerY, 0);
	}

	private static void drawSteerHints() {
		final int riderX = unitSprites[riderUnit].x;
		final int hintY = unitSprites[riderUnit].y - 90;

		if (steerLeftHeld)
			frameSprite2.drawFrame(GameCanvas.graphics, 113, riderX - 50, hintY,
													0);
		else

			frameSprite2.drawFrame(GameCanvas.graphics, 115, riderX - 50, hintY,
													0);

		if (steerRightHeld)
			frameSprite2.drawFrame(GameCanvas.graphics, 112, riderX + 50, hintY,
												0);
		else
			frameSprite2.drawFrame(GameCanvas.graphics, 114, riderX + 50, hintY,
												0);
		for (int i = 0; i < steerBoxes.length; i++) {
			steerBoxes[i][1] = hintY - (frameSprite2.getFrameHeight(113) >> 1);
		}
	}

	private static void drawTiltGauge(final int x, final int y) {
		final int gaugeFrame = 28;
		backLayer.drawFrame(GameCanvas.graphics, gaugeFrame, x, y - 50, 0);

		int tiltAngle = offsetX >> 8;
		if (tiltAngle < -22) tiltAngle = -22;
		else
			if (tiltAngle > 22) tiltAngle = 22;
		final int r = 60;

		final int arrowDx = GameCanvas.cosFixed(tiltAngle + 65) * r >> 8;
		final int arrowDy = GameCanvas.sinFixed(tiltAngle + 65) * r >> 8;
		backLayer.drawFrame(GameCanvas.graphics, 29, x - arrowDx, y - arrowDy - 0, 0);
	}

	private static void drawWindStrips() {
		drawUnit(windLeftUnit, 0, 0);
		drawUnit(windRightUnit, 0, 0);

		final int leftX = posX[windLeftUnit] >> 8;
		final int rightX = posX[windRightUnit] >> 8;
		final int y = posY[windLeftUnit] >> 8;

		frameSprite2.drawFrame(GameCanvas.graphics, 101, leftX, y, 0);
		frameSprite2.drawFrame(GameCanvas.graphics, 100, rightX, y, 0);
		// near the bottom edge the strip is drawn a second time one screen higher
		if (y >= 280) {

			final int y2 = y - 320;

			frameSprite2.drawFrame(GameCanvas.graphics, 101, leftX, y2, 0);
			frameSprite2.drawFrame(GameCanvas.graphics, 100, rightX, y2, 0);

			drawUnit(windLeftUnit, 0, 320);
			drawUnit(windRightUnit, 0, 320);
		}
	}

	private static void updateBridge() {
		

		if (level == -1)	return;
		int dx = posX[carrierUnit] >> 8;
		int dy = posY[carrierUnit] >> 8;
		dx -= animOffset;
		dy -= animStep2;

		if (level == 5) {
			// intro animation

			final int y = posY[carrierUnit];
			// While the car is below the saved y, the camera stays on the map's bottom row. After
			// that it interpolates over 50 frames. Reaching 50 starts the answer wait.
			if (y < cooldownFire) {
				dy = 24 * aiDecr;
				dy <<= 8;
			} else dy = MathUtil.interpolate(speed, 50, cooldownFire, y, 3) >> 8;
			dy -= animStep2;
			speed += 1;
			if (speed >= 50) {
				setBridgePhase(2);
				setUnitAction(carrierUnit, 2);
				setUnitAction(riderUnit, 3);
			}
		}

		Sprite.setCamera(0, dx, dy);
		Sprite.setCamera(1, dx, dy);

		viewX = Sprite.getCameraX(0);
		viewY = Sprite.getCameraY(0);

		posX[ropeUnit] = 24 * cooldownThrust / 2 << 8;
		posY[ropeUnit] = ((viewY) + animStep2) << 8;

		// This snaps the follower to a 24-pixel grid (6144 = 24 << 8), using entity 2's y.
		posY[ropeUnit] -= (posY[ropeUnit] % 6144);
		posY[lowerRopeUnit] = posY[ropeUnit] - 72960;

		// boost icon
		final int boostThreshold = (512 + baseStep) / 2;
		final int intensity = viewBottom * 3 / boostThreshold;

		int windFrame = bonusCount3 == -1 ? 14 : 20;
		windFrame += (intensity > 2) ? 2 : intensity;

		if (windFrame != boostTimer) {
			setUnitAction(windLeftUnit, windFrame);
			setUnitAction(windRightUnit, windFrame);
			boostTimer = windFrame;
		}

		// This wraps the scrolling strip into the 320-pixel screen. drawWindStrips repeats it one
		// screen higher when it nears the bottom.
		final int stripY = 320 - (GameCanvas.positiveMod(viewY, 512) + 430) % 320 << 8;

		posY[windLeftUnit] = stripY;
		posY[windRightUnit] = stripY;

		switch (level) {
		default:
			return;
			
		case 0 /*INTRO */:
			startTimer(boardSizes[levelIndex * 5 + 2], false);
			setBridgePhase(4);
			return;
		case 1 /* SUCCESS */:
		case 3 /* TIME OUT */:
			spawnDelay-=GameCanvas.tickStep;
			final boolean success = level == 1;
			if (spawnDelay < 0 && canAdvance(success)) {
				level=-1;
				closeMinigame( success);
				return;
			}
			break;
		case 2 /*ANSWER_WAIT */: {
			int swayStep = boardSizes[levelIndex * 5];
			// When the sway is near zero, a random kick starts it in one direction, or keeps it at
			// zero. This happens in about 30% of frames.
			if ( cursor > (-2) && cursor < 2 && MathUtil.nextInt(100) < (30)) {
				cursor = (MathUtil.nextInt(3) - 1) * swayStep;
			}
			// Once non-zero, the sway keeps growing in its own sign every frame until player input
			// counters it.
			if (cursor > 0)
				cursor += swayStep;
			else
				if (cursor < 0)
					cursor -= swayStep;

			int wind=(viewBottom > brakeSpeed ? brakeSpeed : viewBottom) * bonusCount3;
			offsetX += wind;
			offsetX += cursor;
			int nextCarAnim = getUnitAction(carrierUnit);
			int nextRiderAnim = getUnitAction(riderUnit);
			
			switch (nextCarAnim) {
			case 2:
			case 4:
			case 5:
				// Past ±5120 (20 units in 8.8 fixed point) the car falls off. Past ±3840 it only
				// tilts. This order matters because the fall test must come first.
				if (offsetX < -5120 || offsetX > 5120) {
					nextCarAnim = offsetX < 0 ? 6 : 7;
					nextRiderAnim = -1;
					playTone(1, 17, 1);
					setUnitAction(ropeUnit, 12);
				} else {
					if (offsetX < -3840 || offsetX > 3840) {
						nextCarAnim = offsetX < 0 ? 4 : 5;
						nextRiderAnim = -1;
					} else {

						nextCarAnim = 2;

						nextRiderAnim = 3;

					}
				}
				if (offsetX < -2560 || offsetX > 2560) {
					// Past ±2560 the view offset grows linearly, from 50 at 2560 to 110 at 5120.
					viewTop = 50 + (Math.abs(offsetX) - 2560) * 60 / 2560;
				}
				if (collected == 0) {
					playTone(1, 9, 1);
					collected = MathUtil.random(100, 500);
				} else {
					collected--;
				}
				break;

			case 6:
			case 7:
				if(unitSprites[carrierUnit].isFinished()) {
					nextCarAnim=8;nextRiderAnim = -1;
					setBridgePhase(5);
				}
				break;

			case 9:
				if (isEntityAnimDone(carrierUnit)) {
					nextCarAnim = 10;
					nextRiderAnim = -1;

					setBridgePhase(1);
				}
				break;
			}
			
			if (nextCarAnim != getUnitAction(carrierUnit)) {
				setUnitAction(carrierUnit, nextCarAnim);
				setUnitAction(riderUnit, nextRiderAnim);
			}
			
			animateUnits();
			
			if (nextCarAnim == 2) {
				// The tilt variant is offsetX scaled down by 400 and clamped to -2..2, then
				// shifted to 0..4. Dividing by a negative number mirrors it, so leaning right
				// selects a lower variant.
				int leanFrame = offsetX / -400;

				if (leanFrame < -2)
					leanFrame = -2;
				else
					if (leanFrame > 2)
						leanFrame = 2;
				leanFrame += 2;
				unitSprites[riderUnit].setFrame(leanFrame);

				int frame = unitSprites[carrierUnit].frame;
				// Speed falls off linearly with imbalance: full 256 at offsetX 0, and 0 at
				// |offsetX| = 5632. Beyond 5120 the car has already fallen.
				final int accel = MathUtil.interpolate(5632 - Math.abs(offsetX), 5632, 0, 256, 0);
				final int climbSpeed = Layout.speedTable[frame] * accel >> 8;
				velY[riderUnit] = velY[carrierUnit] = climbSpeed;
				posX[riderUnit] += velX[riderUnit];
				posY[riderUnit] += velY[riderUnit];
				posX[carrierUnit] = posX[riderUnit];
				posY[carrierUnit] = posY[riderUnit];
				// Reaching y 150 on screen means the car has arrived at the top of the track. The
				// car, the player layer and finishUnit are hidden, and the finish animation plays.
				if (posY[riderUnit] <= 150 * 256) {
					setUnitAction(riderUnit, 9);
					setUnitAction(carrierUnit, -1);
					setUnitAction(finishUnit, -1);
				}
			}
			
			if (clockMillis() <= 0L) {// time out
				
				setBridgePhase(3);
				
			}
			
			if (getUnitAction(riderUnit) == 9) {
				if (isEntityAnimDone(riderUnit)) {
					setBridgePhase(1);
				}
			}
			
			animFrame++;
			if (animFrame >= Layout.shakeX.length)
				animFrame = 0;

			if (offsetX >= -2560 && offsetX <= 2560)
				viewTop = viewTop >> 1;

			for (int i = 0; i < boardSizes[levelIndex * 5 + 3]; i++) {
				// A card fires once, when the car passes its y. Clearing it to 0 stops it firing
				// again, since a y above 0 never drops below 0.
				if ((posY[carrierUnit] >> 8) < cardStates[i]) {
					baseStep = boardSizes[levelIndex * 5 + 4];
					brakeSpeed = baseStep >> 1;
					bonusCount3 = (byte) ((MathUtil.random(0, 1) == 1) ? 1 : -1);
					cardStates[i] = 0;

					playTone(1, 18, 1);
					break;
				}
			}

			// animate viewBottom
			if (viewBottom < baseStep) {
				viewBottom += 8;
				if (viewBottom >= baseStep)
					baseStep = 0;
			} else
				if (viewBottom > baseStep) {
					viewBottom -= 8;
					if (viewBottom <= baseStep)
						viewBottom = baseStep;
				}

			final int previousSection = bridgeSection;
			for (int i = 0; i < 3; i++) {
				// The track is split into thirds below spawnCount. bridgeSection ends up as the
				// highest third the car has passed.
				if ((posY[carrierUnit] >> 8) < spawnCount - anchorIndex / 3 * i) {
					bridgeSection = i;
				}
			}
			if (bridgeSection != previousSection) {
				streakCount = 1;
			}
			if (streakCount > 0) {
				streakCount++;
				// The banner is shown for three seconds' worth of frames after a section change.
				if (streakCount > 3000 / GameCanvas.FRAME_MS) {
					streakCount = 0;
					return;
				}
			}
			break;
		}
		case 4 /*WAIT */:
			spawnDelay-=GameCanvas.tickStep;
			if (readyGoSprite.isFinished() && spawnDelay < 0) {
				setBridgePhase(2);
				startTimer(boardSizes[levelIndex * 5 + 2], true);
				return;
			}
			break;
			
		case 5:
			animateUnits();
			break;
		}
	}

	private static void releaseBridge() {
	

		Sprite.releaseLayer(0);
		Sprite.releaseLayer(1);
		if (backSprite != null) backSprite.release();
		backSprite = null;
		if (answerSheet != null) answerSheet.release();
		answerSheet = null;

		if (frameSprite2 != null) frameSprite2.release();
		frameSprite2 = null;

		if (board2 != null) {
			// Only the first two slots are ever filled, so only those are cleared.
			board2[1] = board2[0] = null;
		}
		if (roadTileMasks != null) {
			roadTileMasks[1] = roadTileMasks[0] = null;
		}
		boardSizes = null;
		backLayer = null;
		clearUnits();
		releaseTypeTables();
		System.gc();
	}
	private static void prepareBridge() {
		 
		final byte[] entryTypes = {8, 4, 5, 5, 5, 4, 5, 5, 5, 0};
		final String[] paths = {"/10", "/25", "/25", "/25", "/25", "/25", "/25", "/25", "/25", "/11"};
		final int[] entrySlots = {6, 0, 1, 2, 3, 4, 5, 6, 7, 2};
		setMessage(GameCanvas.getText(151));

		// These three arrays are parallel, one entry per resource.
		queueResources(entryTypes, paths, entrySlots, 2);

		bridgeSection=0;
		streakCount = 0;
		offsetX = cursor = 0;
		viewTop = 0;
		offsetX=cursor=0;
		level = -1;
		speed=100;
		cooldownFire = 0;

		board2 = new byte[4][];
		roadTileMasks = new byte[4][];
		
		animFrame = 0;
		startTimer(0, false);
	}

	private static void loadBridge() throws Exception {
			
		if (backgroundImage != null)
			backgroundImage = null;
		backLayer = (SpriteSheet) loadResource("/11", 2);

		{
			backSprite = (SpriteSheet) loadResource("/25", 0);
			answerSheet = (SpriteSheet) loadResource("/25", 4);

			frameSprite2 = (SpriteSheet) loadResource("/10", 2);
			byte[] sheetPalette = (byte[]) loadResource("/10", 5);
			frameSprite2.setPalette(0, sheetPalette);
			bannerSprite = (SpriteSheet) loadResource("/10", 4);

			// Slot 0 belongs to layer 1 and slot 1 to layer 0. createLayer below uses the same
			// pairing.
			board2[0] = (byte[]) loadResource("/25", 2);
			roadTileMasks[0] = (byte[]) loadResource("/25", 3);
			board2[1] = (byte[]) loadResource("/25", 6);
			roadTileMasks[1] = (byte[]) loadResource("/25", 7);
			
			final byte[] trackMap = (byte[]) loadResource("/25", 1);

			cooldownThrust = GameCanvas.readShort(trackMap, 0);
			aiDecr = GameCanvas.readShort(trackMap, 2);

			Sprite.initView(240, 320, 24, 24);
			Sprite.loadLayer(1, trackMap, board2[0], roadTileMasks[0], backSprite, false, 16, 0, 0);
			Sprite.loadLayer(0, trackMap, board2[1], roadTileMasks[1], answerSheet, true, 16, 0, 0);

			animOffset = 120;
			animStep2 = 200;

			boardSizes = (int[]) loadResource("/10", 1);
			final byte[] unitData = (byte[]) loadResource("/10", 3);
			allocateTypeTables();
			// The seven entities take consecutive indices from carrierUnit. Code elsewhere depends
			// on this order.
			carrierUnit = allocateEntities(unitData, 7);
			riderUnit = 1 + carrierUnit;
			ropeUnit = 1 + riderUnit;
			lowerRopeUnit = 1 + ropeUnit;
			finishUnit = 1 + lowerRopeUnit;
			windLeftUnit = 1 + finishUnit;
			windRightUnit = 1 + windLeftUnit;

			// The track is measured in 24-pixel tiles. The finish line is 150 pixels from the top,
			// so anchorIndex is the playable length.
			spawnCount = aiDecr * 24;
			anchorIndex = spawnCount - 150;
			initEntity(carrierUnit, 15, 99, 24 * cooldownThrust / 2 << 8, spawnCount << 8);
			initEntity(riderUnit, 15, 100, 24 * cooldownThrust / 2 << 8, spawnCount << 8);
			initEntity(ropeUnit, 15, 101, 24 * cooldownThrust / 2 << 8, spawnCount << 8);
			initEntity(lowerRopeUnit, 15, 102, 24 * cooldownThrust / 2 << 8, spawnCount << 8);
			initEntity(finishUnit, 15, 103, 24 * cooldownThrust / 2 << 8, 38400);
			initEntity(windLeftUnit, 15, 104, 6656, 110080);
			initEntity(windRightUnit, 15, 105, 54784, 110080);
			setTypeAnimBases(15, signLayout);
			setTypeActions(15, gridTable2);
			
			setUnitSprite( 15, frameSprite2, 0);
		}
		
		setUnitAction(carrierUnit, 2);
		setUnitAction(riderUnit, 3);
		setUnitAction(ropeUnit, 11);
		setUnitAction(lowerRopeUnit, 11);
		
		setUnitAction(finishUnit, 13);
		setUnitAction(windLeftUnit, 14);
		setUnitAction(windRightUnit, 20);
	
		setUnitSprite(42, bannerSprite, -2);
	
		velY[carrierUnit] = velY[riderUnit] = 0;

		if (isEpisodeStageOne()) {
			setUnitPalette(carrierUnit, 0);
			setUnitPalette(riderUnit, 0);
			setUnitPalette(ropeUnit, 0);
			setUnitPalette(lowerRopeUnit, 0);
			setUnitPalette(finishUnit, 0);
			setUnitPalette(windLeftUnit, 0);
			setUnitPalette(windRightUnit, 0);
		}

		placeWindGusts();
		
		bridgeSection = 0;
		streakCount = 0;
		collected = MathUtil.random(100, 500);
		cellSlots = new int[frameSprite2.getFrameCount()];
		for (int i = 0; i < cellSlots.length; i++) {
		    int[] frameMarkers = frameSprite2.getFrameMarkers(i);
		    if (frameMarkers != null && frameMarkers.length == 4) {
		        // Lấy từng giá trị byte không dấu
		        int b0 = frameMarkers[0] & 0xFF;
		        int b1 = frameMarkers[1] & 0xFF;
		        int b2 = frameMarkers[2] & 0xFF;
		        int b3 = frameMarkers[3] & 0xFF;
		        // Four marker values are packed into one int, one per byte, low byte first. The
		        // reader in drawBridge sign-extends them back. A slot stays 0 when the frame has
		        // no four markers, and 0 means "draw no lines".
		        cellSlots[i] = (b0) | (b1 << 8) | (b2 << 16) | (b3 << 24);
		    }
		}

	}

    static Sprite screenSprite;
    static int scrollOffset;
    private static int pendingScore;
    private static int lastScore;
    private static int errorCode = 0;
    private static int choiceIndex;
    private static final int[] stunFrames = {10, 10, 10, 10};
    private static final int[] recoverFrames = {9, 9, 9, 9};
    private static final int[] hitDamage = {1, 1, 1, 1};
    private static final int[] blinkFrames = {6, 6, 6, 6};
    static byte roundType;
    static boolean isSpecialRound;
    private static int bootStepCount = 4;

    /**
     * Fills the first boardSizes[levelIndex * 5 + 3] entries of cardStates with distinct values of
     * the form spawnCount - k * 150, where k comes from MathUtil.random(0, anchorIndex / 150). For
     * example, with spawnCount = 600 and k = 2 the value is 300. The count must be at most 5, the
     * array length. It must also be at most the number of distinct values random can return, or
     * the retry loop never ends.
     */
    private static void placeWindGusts() {
        cardStates = new int[5];
        int slotsFilled = 0;
        while (slotsFilled < boardSizes[levelIndex * 5 + 3]) {
            while (true) {
                // Draws a candidate for this slot. On a clash the inner loop draws again into the
                // same slot, so slotsFilled only moves forward on a unique value.
                cardStates[slotsFilled] = spawnCount - MathUtil.random(0, (anchorIndex / 150)) * 150;

                // Stays 1 unless the candidate equals a value already placed at a lower index.
                int isNew = 1;
                for (int j = 0; j < slotsFilled; j++) {
                    if (cardStates[slotsFilled] == cardStates[j]) {
                        isNew = 0;
                        break;
                    }
                }
                if (isNew != 0) {
                    slotsFilled++;
                    break;
                }
            }
        }
        // Counters are zeroed only after every slot is filled, so they never see a half-built
        // cardStates.
        brakeSpeed = 0;
        baseStep = 0;
        viewBottom = 0;
    }

    /**
     * Key bindings are installed as soon as the screen is constructed, before the first update
     * call.
     */
    public GameScreen(Object host, Object surface) {
        super(host, surface);
        bindNumberKeys();
    }

    /**
     * Binds key codes 50, 52, 53, 54 and 56 to slots 8, 10, 11, 12 and 14. Those slots are the
     * same indices that keyMap gives their own codes in state 4.
     */
    private static void bindNumberKeys() {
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
                    if (isAudioEnabled()) {
                        Sprite.setSoundVolume(Sprite.volumeLevel);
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
                        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                        drawText(0, GameCanvas.getText(26), GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 3);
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
                    if (loadingSheet == null) {
                        loadingSheet = MathUtil.loadSheet("/22", 0, true);
                        loadingSprite = new Sprite();
                        loadingSprite.setSheet(loadingSheet);
                        loadingSprite.setAnimation(0, 1);
                        loadingSprite.duration = 120;
                        loadingSprite.y = 160;
                        deadlineMillis = 0L;

                    } else {

                        loadingSprite.update(GameCanvas.tickStep);
                    }

                    GameCanvas.setColor(0xffffff);
                    GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                    loadingSprite.draw();

                    GameCanvas.setColor(0xffc106);
                    // The progress bar width is (getWidth() - 40) * bootStep / bootStepCount. For
                    // example, with width 240, bootStep 2 and bootStepCount 4 it is 100 pixels.
                    // bootStepCount must be non-zero, or this throws ArithmeticException.
                    GameCanvas.fillRect(20, GameCanvas.getScreenHeight() - 20, ((GameCanvas.getScreenWidth() - 40) * bootStep / bootStepCount), 4);

                    // Loading steps advance one per frame, and only after the animation has
                    // finished. Each step does part of the startup work so that no single frame
                    // does all of it.
                    if (loadingSprite.isFinished()) {
                        switch (bootStep) {

                            case 0:
                                bootStep++;
                                break;

                            case 1:
                                // Step 1 opens the base resource pack and reads the version
                                // property before the sprite and text encoding are set up.
                                GameCanvas.openPack("/0");
                                GameScreen.setAudio(true);
                                appVersion = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                                GameCanvas.loadLanguages("/1", 0, 1);
                                GameCanvas.setEncoding("ISO-8859-1");
                                bootStep++;
                                break;

                            case 2:
                                // languagePackIds has one element, so languagePackIds[languageIndex] in the
                                // lines that build resourcePath needs languageIndex to be 0.
                                languagePackIds = new byte[1];
                                int i = 0;

                                languagePackIds[0] = 0x2;
                                loadResources();
                                // A failed save read is caught here, so loading continues with
                                // whatever state readSave left.
                                try {
                                    readSave();
                                } catch (Exception ex) {
                                    final String msg = ("Could not load RMS: " + ex.getMessage());
                                }

                                bootStep++;
                                break;

                            case 3:
                                // bonusReady is forced to true on the next line whatever
                                // isAudioEnabled returns. The call only matters for any effect it
                                // has.
                                if (!bonusReady) {
                                    bonusReady = isAudioEnabled();
                                }
                                bonusReady = true;
                                TouchHandler.init(GameCanvas.midlet, GameCanvas.screenCanvas, 240, 320);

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
                                bootStep++;
                                break;
                            default:
                                break;
                        }
                        // Time only accumulates on frames after the animation is done. Leaving
                        // state 4 needs more than 3000 ms of that time and all bootStepCount steps
                        // finished.
                        deadlineMillis += GameCanvas.tickStep;
                        if (deadlineMillis > 3000L && bootStep >= bootStepCount) {
                            bootStep = 0;
                            // The loading sheet and sprite are dropped here, so a later entry into
                            // state 4 rebuilds them.
                            loadingSheet = null;
                            loadingSprite = null;
                            gameState = 0x5;
                            // From here, deadlineMillis changes meaning: it becomes an absolute
                            // time of getTime() + 3000, used by states 5, 6 and 7 to time each
                            // screen.
                            deadlineMillis = GameCanvas.getTime() + 3000L;
                            resourcePath = (new StringBuffer()).append("/").append(GameCanvas.getLanguageName(languagePackIds[languageIndex])).toString();

                            SpriteSheet.clearCache();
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
                    if (splashImage == null) {
                        GameCanvas.openPack("/24");
                        byte[] imageData;
                        splashImage = Image.createImage(imageData = GameCanvas.readEntry(1), 0, imageData.length);
                        GameCanvas.closePack();
                    }
                    // redrawNeeded is not cleared here, so the image is redrawn every frame until
                    // the state changes.
                    if (redrawNeeded || GameCanvas.forceRedraw) {
                        fillScreen(0);
                        // The image is drawn centred at 120,160, which assumes a 240x320 canvas.
                        GameCanvas.graphics.drawImage(splashImage, 120, 160, 3);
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
                        drawWrappedText(GameCanvas.getText(41), defaultSheet, 0, null, 0, -1, 120, 160, 216, 320, 3);
                        redrawNeeded = false;
                    }
                    if (GameCanvas.getTime() > deadlineMillis) {
                        // The resource path is rebuilt before returning to state 3, and the cached
                        // image is released.
                        resourcePath = (new StringBuffer()).append("/").append(GameCanvas.getLanguageName(languagePackIds[languageIndex])).toString();

                        gameState = 0x3;
                        extraState = 0;
                        splashImage = null;
                        redrawNeeded = true;
                    }
                    break frame;

                case 8:
                    // redrawNeeded is not cleared in this state, so the title is drawn on every
                    // frame.
                    if (redrawNeeded || GameCanvas.forceRedraw) {
                        renderTitle();
                        GameCanvas.setColor(0);
                        GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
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
                            (new StringBuffer()).append("MenuNavigator.currentMenuDepth ").append(MenuNavigator.depth);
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
                        drawBlinkingPrompt(50, 90);

                        redrawNeeded = false;
                    }
                    // Forcing redrawNeeded true makes this screen repaint on every frame.
                    redrawNeeded = true;

                    // Key 5 or an end request leaves for state 26, which rebuilds the menu.
                    // So do any other key and a tap, as on every "continue" screen.
                    if (GameScreen.keyPressed) {
                        GameScreen.keyPressed = false;
                        gameState = 0x1a;
                    }
                    if (endRequested || GameCanvas.getPressedKey() == 5) {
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

                    // promoAccepted is set by key 18 in state 88. It is consumed once here, and a
                    // tap then goes to state 18.
                    if (promoAccepted) {
                        promoAccepted = false;
                        if (TouchHandler.hasOffer()) {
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
                            int portalLanguage = 0;
                            // Languages 0 to 6 pass through unchanged. Any other value becomes
                            // 0.
                            switch (languageIndex) {

                                case 0:
                                    portalLanguage = 0;
                                    break;

                                case 1:
                                    portalLanguage = 1;
                                    break;

                                case 2:
                                    portalLanguage = 2;
                                    break;

                                case 3:
                                    portalLanguage = 3;
                                    break;

                                case 4:
                                    portalLanguage = 4;
                                    break;

                                case 5:
                                    portalLanguage = 5;
                                    break;

                                case 6:
                                    portalLanguage = 6;
                                    break;

                                default:
                                    break;
                            }
                            TouchHandler.start(GameCanvas.getText(26), portalLanguage);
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
                    if (!isEpisodeContinuable()) {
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
                            loadEpisode();
                            setSoftKeys(-1, -1);
                            break;

                        default:
                            break;
                    }
                    break frame;

                case 15:
                    break;

                // Same language mapping as state 10, but this starts directly rather than
                // through the menu.
                case 18:
                    int portalLanguage = 0;

                    switch (languageIndex) {

                        case 0:
                            portalLanguage = 0;
                            break;

                        case 1:
                            portalLanguage = 1;
                            break;

                        case 2:
                            portalLanguage = 2;
                            break;

                        case 3:
                            portalLanguage = 3;
                            break;

                        case 4:
                            portalLanguage = 4;
                            break;

                        case 5:
                            portalLanguage = 5;
                            break;

                        case 6:
                            portalLanguage = 6;
                            break;

                        default:
                            break;
                    }

                    TouchHandler.startDirect(GameCanvas.getText(26), portalLanguage);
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
                            render();
                            drawScanlines();
                        }
                    }

                    MenuNavigator.update();
                    break frame;

                case 22:
                    if (redrawNeeded) {
                        renderTitle();
                    }

                    updateCredits();
                    break frame;

                case 23:
                    if (redrawNeeded) {
                        if (currentMode == 5 || currentMode == -1 || currentMode == 0) {

                            renderTitle();
                        } else {
                            render();
                            drawScanlines();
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
                    updateHelpViewer();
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
                    SpriteSheet.clearCache();
                    MenuNavigator.initialize();
                    if (pauseMenuOpen) {
                        MenuNavigator.nodeStack[MenuNavigator.depth] = 13;
                        gameState = 0x1d;
                    } else {
                        gameState = 10;
                    }
                    redrawNeeded = true;
                    break frame;

                case 29:
                    if (redrawNeeded) {
                        render();
                        drawScanlines();
                    }

                    MenuNavigator.update();
                    break frame;

                case 30:
                    if (redrawNeeded) {
                        render();
                        drawScanlines();
                    }

                    MenuNavigator.update();
                    break frame;

                case 31:
                    if (redrawNeeded) {
                        render();
                        drawScanlines();
                    }
                    // Result 27 backs out two levels. Result 28 ends the round.
                    switch (MenuNavigator.update()) {
                        case 27:
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            break;

                        case 28:
                            abortMinigame();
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
                            render();
                            drawScanlines();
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
                            if (!pauseMenuOpen && !GameScreen.isChannelZeroPlaying()) {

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
                            if (Sprite.volumeLevel != 0x21 || !GameScreen.isAudioEnabled()) {
                                Sprite.setSoundVolume(0x21);
                                GameScreen.setAudio(false);
                                GameScreen.setAudio(true);
                            }
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            writeSave();
                            break frame;

                        case 35:
                            if (Sprite.volumeLevel != 66 || !GameScreen.isAudioEnabled()) {
                                Sprite.setSoundVolume(66);
                                GameScreen.setAudio(false);
                                GameScreen.setAudio(true);
                            }
                            MenuNavigator.depth -= 2;
                            gameState = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][2];
                            writeSave();
                            break frame;

                        case 36:
                            if (Sprite.volumeLevel != 100 || !GameScreen.isAudioEnabled()) {
                                Sprite.setSoundVolume(100);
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
                            render();
                            drawScanlines();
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
                    // handleKey returning true ends this screen. The menu is reset and state 26 is
                    // entered.
                    if (TouchHandler.handleKey(key)) {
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
                        render();
                        if (isAudioEnabled()) {
                            updateSoundNotice();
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
                    int labelId = MenuNavigator.currentLabelId();
                    selectedItem = minigameIdOf(labelId);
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
                            render();
                            drawScanlines();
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
                            readyGoSprite.setAnimation(0, 1);
                            dispatchEvent(7);
                            gameState = 0x2b;
                            SpriteSheet.clearCache();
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
                    startRound(0, selectedItem);
                    setSoftKeys(-1, -1);
                    gameState = 0x2b;
                    SpriteSheet.clearCache();
                    backgroundImage = null;
                    break frame;

                case 77:
                    startRound(1, selectedItem);
                    setSoftKeys(-1, -1);
                    gameState = 0x2b;
                    SpriteSheet.clearCache();
                    backgroundImage = null;
                    break frame;

                case 78:
                    startRound(2, selectedItem);
                    setSoftKeys(-1, -1);
                    gameState = 0x2b;
                    SpriteSheet.clearCache();
                    backgroundImage = null;
                    break frame;

                case 79:
                    if (runTurnBoard()) {
                        GameCanvas.stopAllSounds();
                        advanceRound();
                    }
                    break frame;

                case 80:
                    if (showGameOver()) {
                        commitChoice();
                        SpriteSheet.clearCache();
                    }
                    break frame;

                case 81:
                    if (playIntroA()) {
                        commitChoice();
                    }
                    break frame;

                case 82:
                    if (playIntroB()) {
                        commitChoice();
                    }
                    break frame;

                case 83:
                    if (playIntroC()) {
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
                    if (runResultSequence()) {
                        GameCanvas.stopAllSounds();
                        if (!isSpecialRound) {

                            if (hasBonus && TouchHandler.hasOffer()) {
                                gameState = 0x58;

                            } else {
                                gameState = 0x1a;

                            }
                        } else if (roundType == 5) {
                            if (TouchHandler.hasOffer()) {
                                gameState = 0x58;
                            } else {
                                gameState = 0x1a;
                            }
                        } else {
                            if (hasBonus && TouchHandler.hasOffer()) {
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
                    pauseMenuOpen = endRequested = false;
                    setSoftKeys(-2, -1);
                    replayTone();
                    break frame;

                case 88:
                    if (redrawNeeded) {
                        drawPromotionPrompt();
                        redrawNeeded = false;
                    }
                    // Key 18 leaves with promoAccepted set, and state 10 acts on it. Key 19 leaves
                    // with it cleared.
                    if (GameCanvas.isKeyDown(18)) {
                        gameState = 0x1a;
                        promoAccepted = true;
                        break frame;
                    } else if (GameCanvas.isKeyDown(19)) {
                        gameState = 0x1a;
                        promoAccepted = false;
                    }
                    if (endRequested) {
                        endRequested = false;
                    }
                    break frame;

                case 89:
                    MathUtil.clear(GameCanvas.graphics, 0);
                    drawText(0, GameCanvas.getText(25), GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 3);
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
                        initEpisode((MenuNavigator.currentLabelId()) - 62);
                        setSoftKeys(-1, -1);
                        break;

                    default:
                        break;
                }
            }
            // After a forced redraw outside a bonus round, the tone is replayed.
            if (GameCanvas.forceRedraw && !pauseMenuOpen) {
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
        resetProgress();
        resetLocks();
        resetRecordTimes();

        writeSave();
    }


    // State 43: one frame of the running minigame, then the result once it has closed. Where the
    // pause menu may open, a tap on the left soft key's label opens it first (handleMenuKey), and
    // its request has the minigame's own check finish the opening.
    private static void stepGame() throws Exception {
        if (pauseAllowed && currentMode >= 1) {
            handleMenuKey();
        }
        updateMinigame();
        if (isFinished()) {
            finishRound();
        }
    }

	static Sprite sharedActor;
	static boolean winching;
	static short[] shortValues;
	static int[] timing;
	static int aimLimit;
	static int hitRadius;
	static int hitRadiusSq;
	static int pocketX2;
	static int pocketY2;
	static int pocketX3;
	static int pocketY3;
	static int leftAnchorX;
	static int leftAnchorY;
	static int rightAnchorX;
	static int rightAnchorY;
	static int moveTimer;
	static int moveVelocity;
	static int alertCooldown;
	static byte[][] byteGrid;
	static boolean bonusActive;
	private static final int[] rotationStepMid2 =
	{ 5, 5, 5, 5 };
	private static final int[] shortSteps =
	{ 2, 2, 2, 2 };
	private static final int[] pulseStep2 =
	{ 9, 9, 9, 9 };
	private static final int thrustStep = 4; // px the winch pulls the player down per frame
	private static byte[][] hudPalettes;
	static SpriteSheet loadingBarSheet;
	private static SpriteSheet routeLayer;

	private static void loadCatapult()
	{
		answerSheet = (SpriteSheet) loadResource("/11", 2);
		backLayer = (SpriteSheet) loadResource("/17", 1);
		byte[] tilePalette = (byte[]) loadResource("/17", 6);
		backLayer.setPalette(0, tilePalette);
		backSprite = (SpriteSheet) loadResource("/13", 4);
		tileMap = (byte[]) loadResource("/17", 3);
		tileFlags = (byte[]) loadResource("/17", 4);
		byte[] catapultMap = (byte[]) loadResource("/17", 2);
		boardSizes = (int[]) loadResource("/17", 5);
		Sprite.initView(240, 320, 24, 24);
		Sprite.loadLayer(0, catapultMap, tileMap, tileFlags, backSprite, true, 16, 0, 0);
		int[] frameRect = new int[4];
		backLayer.getFrameRect(11, 0, frameRect, 0);
		// The hit radius is derived from half the width and half the height of frame 11. It is
		// squared once here so the hit test in updateStrike can compare squared distances without
		// a square root.
		hitRadius = GameCanvas.radiusOf(frameRect[2] >> 1, frameRect[3] >> 1);
		hitRadiusSq = hitRadius * hitRadius;

		int[] anchorMarkers = backLayer.getFrameMarkers(0);
		leftAnchorX = anchorMarkers[0];
		leftAnchorY = anchorMarkers[1];
		rightAnchorX = anchorMarkers[2];
		rightAnchorY = anchorMarkers[3];
		int[] frame2Markers = backLayer.getFrameMarkers(2);
		pocketX2 = frame2Markers[0];
		pocketY2 = frame2Markers[1];
		int[] frame3Markers = backLayer.getFrameMarkers(3);
		pocketX3 = frame3Markers[0];
		pocketY3 = frame3Markers[1];
		// The map header stores its size in tiles as shorts at offsets 0 and 2, and each tile is
		// 24 pixels. For example, 20 tiles gives a width of 480.
		mapWidth = GameCanvas.readShort(catapultMap, 0) * 24;
		mapHeight = GameCanvas.readShort(catapultMap, 2) * 24;
		allocateTypeTables();
		setTypeAnimBases(15, ringTable);
		setTypeActions(15, gridTable);
		state = 0;
		timing = new int[6];
		// Each level record is 10 entries in boardSizes. Entry 0 is the intro id, entries 1 to 3
		// are movement bounds, and entries 4 to 9 are per-target timings. The number of targets is
		// the count of leading non-zero timings, so state can range from 0 to 6.
		for (int i = 0; i < 6; i++)
		{
			timing[i] = boardSizes[levelIndex * 10 + 4 + i];
			if (timing[i] == 0)
				break;
			state++;
		}
		offsetX = 0;
		allocUnits(1 + state * 2);
		scrollX = columnCount = GameCanvas.toFixed(429);
		scrollCounter = frames = GameCanvas.toFixed(395);
		// Sprite slot 99 belongs to the player. Each target then takes two consecutive slots from
		// 100 on, one for the target and one for its shot.
		int spriteId = 99;
		initEntity(0, 15, 99, scrollX, scrollCounter);
		spriteId++;
		if (GameCanvas.random == null)
			GameCanvas.random = new Random();

		for (int i = 0; i < state; i++)
		{
			int x = GameCanvas.toFixed(GameCanvas.random(304, 554));
			int y = GameCanvas.toFixed(100);
			initEntity(targetIds[i], 15, spriteId++, x, y);
			initEntity(shotIds[i], 15, spriteId++, 0, 0);
		}

		setUnitSprite(15, backLayer, 0);
		setUnitAction(0, 0);
		for (int i = 0; i < state; i++)
		{
			setUnitAction(targetIds[i], 4);
			setUnitAction(shotIds[i], 7);
			separateTarget(i);
		}
		aimLimit = GameCanvas.angleToDegrees(GameCanvas.arcTan(375, 240));
		winching = false;
		maxTime = 0;
		spawnDelay = 0;
		spawnCount = GameCanvas.toFixed(1);
		anchorIndex = 0;
		startTimer(boardSizes[levelIndex * 10], true);
		if (isEpisodeStageOne())
		{
			setPaletteForSheet(backLayer, 0);
		}
	}

	private static void releaseCatapult()
	{
		Sprite.releaseLayer(0);
		if (backSprite != null)
			backSprite.release();
		backSprite = null;
		if (backLayer != null)
			backLayer.release();
		backLayer = null;
		timing = null;
		clearUnits();
		releaseTypeTables();
		// All level sheets and map references are cleared before the collection is requested, so
		// their memory can be reclaimed before the next level loads.
		System.gc();
	}

	private static void updateCatapult()
	{
		switch (lapCounter)
		{
		case 0:
			startTimer(boardSizes[levelIndex * 10], true);
			if (readyGoSprite.isFinished())
			{
				setCatapultPhase(2);
				playRoundMusic();
				return;
			}
			break;
		case 1:
		case 3:
			updateCatapultPlay();
			cursor -= GameCanvas.tickStep;
			boolean succeeded;
			if (cursor < 0 && canAdvance(succeeded = lapCounter == 1))
			{
				closeMinigame(succeeded);
				lapCounter = -1;
			}
			return;
		case 2:
			updateCatapultPlay();
			return;
		}
	}

	private static void updateCatapultPlay()
	{
		level -= GameCanvas.tickStep;
		speed -= GameCanvas.tickStep;
		availableMask -= GameCanvas.tickStep;
		timeLeft2 -= GameCanvas.tickStep;
		maxTicks -= GameCanvas.tickStep;
		int aimAngle;
		if (lapCounter == 2)
		{
			hitZoneIndex = -1;
			if (keyPressed)
			{
				for (int i = 0; i < touchZones.length; i++)
				{
					if (isPointerOver(touchZones[i]))
					{
						hitZoneIndex = i;
						break;
					}
				}
			}
			if (!keyPressed || hitZoneIndex == -1)
			{
				hitZoneIndex = -1;
				inputUp = false;
				inputDown = false;
				inputFire = false;
				inputStrike = false;
			}
			switch (hitZoneIndex)
			{
			case 0:
				inputUp = true;
				break;
			case 1:
				inputDown = true;
				break;
			case 2:
				inputFire = true;
				break;
			}
			if (inputUp || GameCanvas.isKeyDown(3))
			{
				spawnDelay++;
				// The aim angle is clamped to plus or minus aimLimit degrees. aimLimit is the
				// arctangent of 375 over 240 taken at level start, so the aim can never turn past
				// that line.
				if (spawnDelay > aimLimit)
				{
					spawnDelay = aimLimit;
				}
				aimAngle = GameCanvas.degreesToAngle(spawnDelay);
				spawnCount = GameCanvas.cosFixed(aimAngle);
				anchorIndex = GameCanvas.sinFixed(aimAngle);
				level = 120;
			}
			if (inputDown || GameCanvas.isKeyDown(4))
			{
				spawnDelay--;
				if (spawnDelay < -aimLimit)
				{
					spawnDelay = -aimLimit;
				}
				aimAngle = GameCanvas.degreesToAngle(spawnDelay);
				spawnCount = GameCanvas.cosFixed(aimAngle);
				anchorIndex = GameCanvas.sinFixed(aimAngle);
				speed = 120;
			}
			boolean wasWinching = winching;
			// Thrust is only allowed while the swing has no downward speed (maxTime <= 0) and the
			// depth is past rest. Releasing it starts a 2000 ms countdown in maxTicks.
			winching = maxTime <= 0 && scrollCounter > GameCanvas.toFixed(375) ? inputFire | GameCanvas.isKeyDown(2) : false;
			if (winching != wasWinching && !winching)
			{
				maxTicks = 2000;
			}
			if (GameCanvas.fromFixed(frames) < 300 && alertCooldown == 0)
			{
				playTone(1, 18, 1);
				alertCooldown = 3000;
			}
			if (alertCooldown > 0)
			{
				alertCooldown -= GameCanvas.tickStep;
			} else
			{
				alertCooldown = 0;
			}
			if (!inputFire && movingBack)
			{
				playTone(1, 17, 1);
			}
			// Only the fire zone or key 2 re-arms this, so the release tone plays once, on the
			// frame fire is let go after being held.
			movingBack = inputFire;
		}
		if (winching)
		{
			if (inputFire || GameCanvas.isKeyDown(2))
			{
				scrollCounter += GameCanvas.toFixed(thrustStep);
				// The thrust limit widens as the aim tilts: the vertical reach beyond 96000 is
				// divided by the cosine of the angle in degrees, so a steeper angle allows a
				// larger scrollCounter. At 0 degrees extraDepth equals Layout.maxDepth - 96000, and the cap
				// is maxDepth itself.
				int extraDepth = (int) ((Layout.maxDepth - 96000) / Math.cos(spawnDelay * Math.PI / 180.0));
				if (scrollCounter > 96000 + extraDepth)
				{
					scrollCounter = 96000 + extraDepth;
				}
				availableMask = 120;
			}
			maxTicks = 0;
		} else
		{
			// Damped spring toward the rest depth 375. The pull grows with the distance from rest,
			// a constant gravity term is added each frame, then maxTime is scaled by damping,
			// so the swing dies out unless thrust is applied.
			int springForce = GameCanvas.mulFixed(scrollCounter - GameCanvas.toFixed(375), springStiffness);
			int acc = GameCanvas.mulFixed(springForce, inverseMass);
			maxTime += GameCanvas.mulFixed(acc, GameCanvas.tickStep);
			maxTime += GameCanvas.mulFixed(gravity, GameCanvas.tickStep);
			scrollCounter += GameCanvas.mulFixed(maxTime, GameCanvas.tickStep);
			maxTime = GameCanvas.mulFixed(maxTime, damping);
		}
		// Positions are kept in fixed point relative to the pivot (429, 375). spawnCount and
		// anchorIndex hold the cosine and sine of the aim angle, so this is a 2D rotation about
		// that pivot. With the angle at 0 the result equals the unrotated position.
		int relX = scrollX - GameCanvas.toFixed(429);
		int relY = scrollCounter - GameCanvas.toFixed(375);
		// rotate the offset from the pivot by the current angle
		columnCount = GameCanvas.sum(GameCanvas.mulFixed(relX, spawnCount), GameCanvas.mulFixed(relY, -anchorIndex));
		frames = GameCanvas.sum(GameCanvas.mulFixed(relX, anchorIndex), GameCanvas.mulFixed(relY, spawnCount));
		columnCount += GameCanvas.toFixed(429);
		frames += GameCanvas.toFixed(375);
		posX[0] = columnCount;
		posY[0] = frames;
		updateStrike();
		for (int i = 0; i < state; i++)
		{
			moveCatapultTarget(i);
		}
		animateUnits();
		if (lapCounter == 2 && clockMillis() <= 0)
		{
			setCatapultPhase(3);
		}
	}

	private static void updateStrike()
	{
		int newPlayerAnim = -1;
		int playerAnim = getUnitAction(0);
		for (int i = 0; i < state; i++)
		{
			int targetAnim = getUnitAction(targetIds[i]);
			boolean hittable = (targetAnim == 4 || targetAnim == 5);
			// A target can only be hit while the player is in mode 3 and attackReady is set. The
			// flag is cleared on the first hit and set again only when the player leaves mode 3,
			// so one attack scores at most once.
			if (playerAnim == 3 && hittable && attackReady)
			{
				Sprite playerLayer = unitSprites[0];
				int spriteFrame = playerLayer.frame;
				int spriteAnim = playerLayer.animation;
				int sheetFrame = backLayer.getFrameIndex(spriteAnim, spriteFrame);
				int tipX = -1;
				int tipY = -1;
				if (sheetFrame == 2)
				{
					tipX = pocketX2;
					tipY = pocketY2;
				} else if (sheetFrame == 3)
				{
					tipX = pocketX3;
					tipY = pocketY3;
				}
				if (tipX != -1)
				{
					int px = GameCanvas.fromFixed(posX[0]) + tipX;
					int py = GameCanvas.fromFixed(posY[0]) + tipY;
					px -= GameCanvas.fromFixed(posX[targetIds[i]]);
					py -= GameCanvas.fromFixed(posY[targetIds[i]]);
					int dist2 = px * px + py * py;
					if (dist2 < hitRadiusSq)
					{
						attackReady = false;
						int hitAnim;
						// On level index 2 a target in mode 4 needs two hits: the first moves it
						// to mode 5 and the second marks it done. Once every target is done
						// (offsetX reaches state), the stage advances.
						if (levelIndex == 2 && targetAnim == 4)
						{
							hitAnim = 5;
							setUnitAction(shotIds[i], 8);
						} else
						{
							hitAnim = 6;
							playTone(1, 11, 1);
							offsetX++;
							if (offsetX == state)
							{
								setCatapultPhase(1);
							}
						}
						setUnitAction(targetIds[i], hitAnim);
					}
				}
			}
		}
		if (keyPressed)
		{
			for (int i = 0; i < touchZones.length; i++)
			{
				if (isPointerOver(touchZones[i]) && i == 3)
				{
					inputStrike = true;
					break;
				}
			}
		}
		if (inputStrike || GameCanvas.isKeyDown(1))
		{
			timeLeft2 = 120;
			newPlayerAnim = 3;
			if (MathUtil.random(0, 100) < 50)
				playTone(1, 9, 1);
		} else if (playerAnim != 3)
		{
			attackReady = true;
			if (!winching)
			{
				// deadZone keeps small swing speeds from flickering the pose between frames 1 and
				// 2.
				if (maxTime > deadZone)
					newPlayerAnim = 2;
				else if (maxTime < -deadZone)
					newPlayerAnim = 1;
				else
					newPlayerAnim = 0;
			} else
				newPlayerAnim = 0;
		}
		if (newPlayerAnim != -1 && newPlayerAnim != playerAnim)
		{
			setUnitAction(0, newPlayerAnim);
		}
	}

	private static void moveCatapultTarget(int targetSlot)
	{
		int targetAnim = getUnitAction(targetIds[targetSlot]);
		if (targetAnim == 6)
			return;
		int newX = posX[targetIds[targetSlot]];
		velX[targetIds[targetSlot]] = moveVelocity;
		// Each target moves by a velocity scaled by 100 over its own timing entry, so a larger
		// timing value gives a slower target. timing[targetSlot] is never zero here, because loadCatapult
		// stops counting targets at the first zero entry.
		newX += velX[targetIds[targetSlot]] * 100 / timing[targetSlot];

		int maxX = GameCanvas.toFixed(554);
		if (newX > maxX)
		{
			newX = maxX;
		} else
		{
			int minX = GameCanvas.toFixed(304);
			if (newX < minX)
			{
				newX = minX;
			}
		}

		// moveTimer and moveVelocity are shared by every target, so the first target whose call
		// finds the timer at zero picks the next velocity for all of them. The sign is chosen to
		// push back toward the centre column 429.
		if (moveTimer == 0)
		{
			moveVelocity = MathUtil.random(0, 256 * boardSizes[levelIndex * 10 + 1]);
			if (newX > GameCanvas.toFixed(429))
				moveVelocity = -moveVelocity;
			moveTimer = MathUtil.random(boardSizes[levelIndex * 10 + 2], boardSizes[levelIndex * 10 + 3]);
		} else
		{
			moveTimer--;
		}

		posX[targetIds[targetSlot]] = newX;
		separateTarget(targetSlot);
	}

	/**
	 * Pushes this target to exactly one minimum gap (twice hitRadius) away from any live neighbour
	 * that is closer than that, on the side it already sits. Neighbours are handled one at a time,
	 * so a push can move it into another neighbour that was already checked.
	 */
	private static void separateTarget(int targetSlot)
	{
		int minGap = GameCanvas.toFixed(hitRadius * 2);
		for (int i = 0; i < state; i++)
		{
			if (targetSlot == i)
				continue;
			if (getUnitAction(targetIds[i]) == 6)
				continue;
			int ownX = posX[targetIds[targetSlot]];
			int otherX = posX[targetIds[i]];
			int dist = ownX - otherX;
			if (GameCanvas.abs(dist) < minGap)
				posX[targetIds[targetSlot]] = ownX < otherX ? (otherX - minGap) : (otherX + minGap);
		}
	}

	private static void drawCatapult()
	{
		int camX = GameCanvas.fromFixed(columnCount);
		int camY = GameCanvas.fromFixed(frames);
		Sprite.setCamera(0, camX - 120, camY - 160);
		int dx = -Sprite.getCameraX(0);
		int dy = -Sprite.getCameraY(0);
		Sprite.drawLayer(GameCanvas.graphics, 0);
		// The line end sits mapHeight pixels from the pivot along the rotated axis. The extra << 8
		// matches the fixed-point scale used by mulFixed and toFixed.
		int aimEndX = GameCanvas.mulFixed(mapHeight << 8, -anchorIndex);
		int aimEndY = GameCanvas.mulFixed(mapHeight << 8, spawnCount);
		aimEndX += GameCanvas.toFixed(429);
		aimEndY += GameCanvas.toFixed(375);
		GameCanvas.setColor(0);
		drawLineShiftedRight(189 + dx, 375 + dy, camX + leftAnchorX + dx, camY + leftAnchorY + dy, 2);
		drawLineShiftedRight(669 + dx, 375 + dy, camX + rightAnchorX + dx, camY + rightAnchorY + dy, 2);
		GameCanvas.setColor(0x775D2F);
		drawLineShiftedDown(camX + dx, camY + dy, (aimEndX >> 8) + dx, (aimEndY >> 8) + dy, 2);
		drawUnit(0, -dx, -dy);
		for (int i = 0; i < state; i++)
		{
			drawUnit(targetIds[i], -dx, -dy);
		}
		for (int x = -265; x < mapWidth + 265; x += 256)
		{
			backLayer.drawFrame(GameCanvas.graphics, 34, x + dx, 50 + dy, 0);
		}
		for (int i = 0; i < state; i++)
		{
			if (getUnitAction(targetIds[i]) != 255)
			{
				int shotUnit = shotIds[i];
				posX[shotUnit] = posX[targetIds[i]];
				posY[shotUnit] = GameCanvas.toFixed(50);
				renderUnit(shotUnit, -dx, 0, 5);
			}
		}
		if (readyGoSprite.isFinished())
		{
			drawCatapultControls();
		}
	}

	private static void drawCatapultControls()
	{
		if (lapCounter != 2)
			return;
		int cx = unitSprites[0].x;
		int cy = unitSprites[0].y;
		int size = (backLayer.getFrameWidth(0) + backLayer.getFrameHeight(0)) / 2;
		answerSheet.drawFrame(GameCanvas.graphics, level > 0 ? 4 : 1, cx - size, cy, 0);
		answerSheet.drawFrame(GameCanvas.graphics, 16, cx - size, cy, 0);
		answerSheet.drawFrame(GameCanvas.graphics, speed > 0 ? 4 : 1, cx + size, cy, 0);
		answerSheet.drawFrame(GameCanvas.graphics, 18, cx + size, cy, 0);
		answerSheet.drawFrame(GameCanvas.graphics, availableMask > 0 ? 4 : 1, cx, cy + size, 0);
		answerSheet.drawFrame(GameCanvas.graphics, 20, cx, cy + size, 0);
		answerSheet.drawFrame(GameCanvas.graphics, timeLeft2 > 0 ? 4 : 1, cx, cy - size, 0);
		answerSheet.drawFrame(GameCanvas.graphics, 17, cx, cy - size, 0);
		int[][] touchRects =
		{
		{ cx - size - 12, cy - 12, 23, 23 },
		{ cx + size - 12, cy - 12, 23, 23 },
		{ cx - 12, cy + size - 12, 23, 23 },
		{ cx - 12, cy - size - 12, 23, 23 } };
		// The touch rectangles follow the player on screen, so they are rebuilt every paint. Their
		// order of up, down, fire and menu must match the hitZoneIndex cases and the i == 3 test.
		for (int i = 0; i < touchZones.length; i++)
			for (int j = 0; j < touchZones[i].length; j++)
				touchZones[i][j] = touchRects[i][j];
	}

	private static void handleMode8Event(int catapultEvent)
	{
		switch (catapultEvent)
		{
		case 0:
			prepareCatapult();
			break;
		case 1:
			if (!continueLoading())
			{
				loadCatapult();
				setCatapultPhase(0);
				clearResourceCache();
			}
			break;
		case 2:
			break;
		case 3:
			updateCatapult();
			break;
		case 4:
			break;
		case 5:
			drawCatapult();
			break;
		case 6:
			releaseCatapult();
			break;
		case 7:
			prepareCatapult();
			break;
		}
	}

	private static boolean isAltRoute(int routeFlags)
	{
		int mask = 16;
		return (routeFlags & mask) != 0;
	}

	private static int routeIndex(int routeFlags)
	{
		int mask = 15;
		// The route number is stored 1-based in the low nibble, so a nibble of 0 gives -1.
		return (routeFlags & mask) - 1;
	}

	private static int routeValue(int routeFlags, int pos)
	{
		byte[][] frameSets;
		if ((routeFlags & 16) != 0)
			frameSets = bonusFrameSets;
		else
			frameSets = tileFrameSets;
		// Bit 4 selects the table, and the low 4 bits select the row and are used directly.
		// Columns are read in reverse order (2 - pos), and each cell keeps its low nibble minus 1,
		// so a cell of 0 yields -1.
		return (frameSets[(routeFlags & 15)][2 - pos] & 15) - 1;
	}

	private static void fillScreen(int color)
	{
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	private static void renderTitle()
	{
		paintTitle(GameCanvas.graphics);
	}

	private static void paintTitle(Graphics g)
	{
		if (backgroundImage == null && (GameCanvas.gameState == 8 || GameCanvas.gameState == 10))
		{
			GameCanvas.openPack("/24");
			byte[] titleImageData;
			backgroundImage = Image.createImage(titleImageData = GameCanvas.readEntry(0), 0, titleImageData.length);
			GameCanvas.closePack();
		}
		if (titleLogoSheet == null)
		{
			GameCanvas.openPack("/22");
			titleLogoSheet = MathUtil.loadOpenSheet(1, true);
			GameCanvas.closePack();
		}
		if (GameCanvas.gameState == 10 || GameCanvas.gameState == 9)
		{
			g.drawImage(backgroundImage, 0, 0, 0);
		} else
		{
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		}
		int titleLogoY = 108;
		if (GameCanvas.gameState == 9)
			titleLogoY = 160;
		titleLogoSheet.drawFrame(g, 0, 120, titleLogoY, 0);
		if (GameCanvas.gameState == 9)
		{
			drawText(0, GameCanvas.getText(40), 120, 310, 3);
		}
	}

	private static void setHudPalette(int index)
	{
		hudLayer.paletteIndex = index;
	}

	private static void loadHudSprites()
	{
		if (hudLayer != null)
			return;
		GameCanvas.openPack("/22");
		hudLayer = MathUtil.loadOpenSheet(3, true);
		hudPalettes = new byte[4][];
		hudPalettes[0] = (byte[]) GameCanvas.readEntry(4);
		hudPalettes[1] = (byte[]) GameCanvas.readEntry(5);
		hudPalettes[2] = (byte[]) GameCanvas.readEntry(6);
		hudPalettes[3] = (byte[]) GameCanvas.readEntry(7);
		hudLayer.setPalette(0, hudPalettes[0]);
		hudLayer.setPalette(1, hudPalettes[1]);
		hudLayer.setPalette(2, hudPalettes[2]);
		hudLayer.setPalette(3, hudPalettes[3]);
		GameCanvas.closePack();
	}

	static SpriteSheet getHudSprite()
	{
		loadHudSprites();
		return hudLayer;
	}

	private static void drawCountdown()
	{
		Graphics g = GameCanvas.graphics;
		loadHudSprites();
		hudLayer.setPalette(2);
		hudLayer.drawFrame(g, 0, 114, 0, 0);
		// Rounds up to whole seconds, so 1 to 1000 ms both show as 1. The number is drawn only
		// from 20 seconds down.
		int secondsLeft = ((int) clockMillis() + 999) / 1000;
		if (secondsLeft <= 20)
		{
			String txt = "" + secondsLeft;
			drawText(2, txt, 208, 33, 3);
		}
	}

	private static void drawHeaderText(String text)
	{
		drawText(0, text, GameCanvas.getScreenWidth() / 2, 10, 3);
	}

	private static void drawHudCursor()
	{
		Graphics g = GameCanvas.graphics;
		loadHudSprites();
		hudLayer.setPalette(2);
		hudLayer.drawFrame(g, 1, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight(), 0);
	}

	private static int pickHudPalette()
	{
		switch (getMinigameId())
		{
		case 5:
		case 6:
		case 7:
			return 1;
		case 2:
		case 14:
		case 15:
			return 0;
		case 3:
		case 8:
			return 2;
		case 4:
		case 9:
			return 3;
		case 16:
			byte firstPoolEntry;
			boolean hard = (isEpisodeMode() && !isAltRoute(firstPoolEntry = teamLooks[0]) && routeIndex(firstPoolEntry) != 0);
			return hard ? 1 : 0;
		default:
			return 0;
		}
	}

	private static void drawStatusPanel()
	{
		loadHudSprites();
		int hudPalette = pickHudPalette();
		setHudPalette(hudPalette);
		Graphics g = GameCanvas.graphics;
		hudLayer.drawFrame(g, 10, 0, 0, 0);
		int[] countMarkers = hudLayer.getFrameMarkers(10);

		drawText(0, "" + firstStageWins, countMarkers[0], countMarkers[1], 3);
		drawText(0, "" + secondStageWins, countMarkers[2], countMarkers[3], 3);
		// The HUD frames for lives start at 12, one frame per life. This assumes livesLeft is at
		// least 1.
		hudLayer.drawFrame(g, 12 + livesLeft - 1, 0, 0, 0);
	}

	private static void drawLivesCount(int livesX, int livesY)
	{
		loadHudSprites();
		int hudPalette = pickHudPalette();
		setHudPalette(hudPalette);
		Graphics g = GameCanvas.graphics;
		int iconW = hudLayer.getFrameWidth(11);
		hudLayer.drawFrame(g, 11, livesX, livesY, 0);
		drawText(0, "x" + livesLeft, livesX + iconW * 3 / 4, livesY, 6);

	}

	private static void drawScanlines()
	{
		for (int y = 0; y < GameCanvas.getScreenHeight(); y++)
		{
			if (y % 2 == 0)
			{
				GameCanvas.setColor(0x00);
				GameCanvas.drawLine(0, y, GameCanvas.getScreenWidth(), y);
			}
		}
	}

	private static void drawTimerRing(int secondsLeft)
	{
		if (secondsLeft > 10)
		{
			if (getMinigameId() >= 0 && getMinigameId() < 9)
				GameCanvas.setColor(0x80FF);
			else if (getMinigameId() >= 12 && getMinigameId() < 15)
				GameCanvas.setColor(0x33CC00);
			else
				GameCanvas.setColor(0xFFFF);
		} else if (secondsLeft <= 20)
			GameCanvas.setColor(0xFF0000);
		int fullSeconds = (int) ((getStartTime() + 999L) / 1000L);
		if (fullSeconds > 0)
			GameCanvas.fillArc(178, 5, 60, 60, 92, secondsLeft * 360 / fullSeconds);
	}

	private static void drawLoadingMessage(int stepsDone, int stepTotal, int wrappedLines, String text, short[] lineOffsets)
	{
		drawLoadingPanel(stepsDone, stepTotal, text, true);
	}

	private static void drawLoadingPanel(int stepsDone, int stepTotal, String text, boolean withTitle)
	{
		GameCanvas.setColor(0);
		GameCanvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		if (loadingBackdrop == null)
			loadingBackdrop = MathUtil.loadSheet("/23", 0, false);
		loadingBackdrop.drawFrame(GameCanvas.graphics, 4, (GameCanvas.getScreenWidth() >> 1) + 0, (GameCanvas.getScreenHeight() >> 1) - 10, 0);
		loadingBackdrop.drawFrame(GameCanvas.graphics, 2, GameCanvas.getScreenWidth() >> 1, 0, 0);
		int midX = GameCanvas.getScreenWidth() / 2;
		if (loadingBarSheet == null)
			loadingBarSheet = MathUtil.loadSheet("/23", 1, false);
		if (stepsDone < 2)
		{
			// A new bar is created only at the start of a run, when stepsDone is below 2. Later calls
			// reuse it, so calling this first with a larger stepsDone would use a bar that was never
			// created.
			progressBar = new Sprite();
			progressBar.setSheet(loadingBarSheet);
			progressBar.setAnimation(0, -1);
			progressBar.setPosition(0, 280);
		}
		loadingBackdrop.drawFrame(GameCanvas.graphics, 2, GameCanvas.getScreenWidth() >> 1, 0, 0);
		int w = loadingBarSheet.getFrameWidth(0);
		if (stepTotal > 1 && stepsDone < stepTotal)
		{
			// The bar width is the progress as a whole percentage of the frame width w. For
			// example, stepsDone 3 of stepTotal 8 with w of 120 gives 37 * 120 / 100 = 44.
			int dw = stepsDone * 100 / stepTotal * w / 100;
			if (dw > 0 && dw < w)
				progressBar.setClipWidth(dw);
			progressBar.draw();
		} else if (stepsDone >= stepTotal)
		{
			progressBar.setClipWidth(w - 1);
			progressBar.draw();
		}
		if (stepsDone <= stepTotal)
			drawText(0, GameCanvas.getText(26), 120, 288, 3);
		if (stepsDone >= stepTotal && GameCanvas.tickCount % 10 < 6)
		{
			drawText(0, GameCanvas.getText(87), midX - 25, 240, 3);
		}
		if (withTitle)
		{
			drawText(0, MathUtil.formatText(GameCanvas.getText(titleTextId(getMinigameId())), 0, 2), GameCanvas.getScreenWidth() >> 1, 20, 3);
		}
		text = MathUtil.formatText(text, 0, 2);

		drawWrappedText(text, defaultSheet, 0, null, 0, -1, midX, 51, 240, 320, 0x11);
	}
}
