import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all game state lives in static fields, so there is one shared copy no matter how many
 * GameScreen objects exist. Only dataBuffer, timestamp and tickCount belong to each instance.
 */
public final class GameScreen extends GameCanvas
{
    static String[] textTable;
    static String[] captionTable;

    static Sprite titleSprite;
    static Sprite arrowSprite;
    static Sprite cursorSprite;
    static Sprite iconSprite;
    static Sprite panelSprite;
    static Sprite fontSprite;
    static Sprite digitSprite;
    static Sprite bgSprite;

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
    static boolean gameOver;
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
    static int[] areaRect;
    static int[] hazardMask;
    static int[] levelData4;
    static int[] packedCoords;
    static int[] packedOffsets;

    static String answer;
    static String guessedWord;

    static char currentChar;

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
    static int bannerIndex;
    static int drawWordLetters;
    static int collected;
    static int bonusScore;
    static int alertLevel;
    static int frameCounter2;
    static int cellSize;
    static int boardWidth;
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

    static SpriteSheet menuSheet;
    static SpriteSheet titleSheet;
    static SpriteSheet fontSheet;
    static SpriteSheet iconSheet;
    static SpriteSheet hudSheet;
    static SpriteSheet panelSheet;
    static SpriteSheet effectSheet;

    static byte screenMode;
    static byte prevScreenMode;
    static byte subMode;

    static byte[][] levelRows;
    static byte[][] tileRows;

    /**
     * Both key fields start at -1, not 0, so the start state can be told apart from a stored value
     * of 0.
     */
    public static int lastKey = -1;
    public static int lastKey2 = -1;

    public static boolean collecting = false;
    public static boolean pointerHandled = false;

    /**
     * Starts at -1, like the key fields, so it is distinct from any zero or positive value stored
     * here later.
     */
    public static int inputLocked = -1;

    static int difficulty = 0;

    static String resourcePath = null;
    static String appVersion;

    static boolean endRequested;
    static boolean bonusReady;

    byte[] dataBuffer;
    long timestamp;

    static SpriteSheet loadingSheet;
    static Sprite loadingSprite;
    static int[] pendingIds = null;
    static boolean loadingDone = false;

    static Image screenImage;
    private static Image backgroundImage;

    int tickCount;

    /**
     * Two entries. Code that indexes this table must stay in the range 0..1.
     */
    private static final int[] layerCounts = {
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

    private static final int[] laneFrames = {
            0, 7, 1, 0
    };

    /**
     * Six rows, one for each index 0..5. Each row is a pair, and the second value equals the first
     * except in rows 1 and 2, which map to 3 and 4.
     */
    private static final int[][] laneSpriteMap = {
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

    private static final int[][] diagonalPairs = {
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
    private static final int[][] gridLayout = {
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
    private static final int[] speedTable = {
            40, 60, 80, 100, 120
    };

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

    private static SpriteSheet cachedSprite;

    private static int[] levelWidths;

    /**
     * Computed once, when the class is initialised, from the two Track constants. For example,
     * START 10 and END 110 would give a span of 100.
     */
    private static final int trackSpan = Track.END - Track.START;

    private static SpriteSheet idleSprite = null;
    private static SpriteSheet frontSprite = null;
    private static SpriteSheet backSprite = null;
    private static SpriteSheet topSprite = null;
    private static SpriteSheet sideSprite = null;

    private static Sprite markerSprite;
    private static Sprite[] gateSprites;
    private static Sprite sliderOne;
    private static Sprite sliderTwo;
    private static Sprite sliderThree;
    private static Sprite hintSprite;
    private static int stateCode = -1;
    private static int subState = -1;
    private static int pendingState = 0;
    private static int pendulumX;
    private static int accuracyBucket = 0;
    private static int timeLeft;

    private static int hitCounter = 0;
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
    private static byte keyState;
    private static byte phase;
    private static byte difficulty5;

    /**
     * Five levels. The steps between them are 64 up to 256, then 128 for the last one.
     */
    private static final int[] speedLevels = {
            64, 128, 192, 256, 384
    };

    /**
     * Seven entries with values from 0 to 4. Values repeat, so several positions share a lane.
     */
    private static final int[] laneOrder = {
            0, 0, 1, 1, 4, 3, 2
    };

    /**
     * Seven pairs, each holding its own index twice. The row count matches the seven entries of
     * laneOrder.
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
    private static final int scaledSpacing = GameCanvas.scale(20);

    /**
     * This final field and the other static finals declared without a value must each be given
     * exactly one value in a static initializer, or the class will not compile.
     */
    public static final int[][] tileGrid;
    public static int[][] pairTable;
    public static int[][] laneTable;
    public static int[][] laneHitBoxes;
    public static int[] pressTimes;
    public static int[][] rowPattern;
    public static int[][] hintTable;
    public static boolean paused;
    public static int[][] touchZones;
    public static int[][] laneHitboxes;
    public static final int[][] hintPositions;

    public static final int[][] assetsLoaded;
    public static final int[][] gridHitboxes;
    public static final int[][] directionTable;
    public static final int[][] cellLayouts;
    public static final int[][] bonusTable;
    public static final int[] animTable;
    public static final int[] ringOffsets;
    public static final int[][] menuFrames;
    public static final int[][] boardLayout;
    public static int[][] bonusTables;
    public static int[][] mapData;
    static byte mixMode;

    /**
     * A static final declared without a value. Like the other blank finals, it gets its only value
     * during class initialisation.
     */
    private static final int[] ringTable;

    private static final int[][] gridTable;

    /**
     * boxLeft, boxTop, boxWidth, boxHeight and boxPadding are blank finals. Each is fixed once
     * during class initialisation and cannot be changed afterwards.
     */
    private static final int boxLeft;

    private static final int boxTop;

    private static final int boxWidth;

    private static final int boxHeight;

    private static final int boxPadding;

    private static final int[] targetIds;

    private static final int[] shotIds;

    private static final int rowHeight;

    private static int lapCounter;

    private static SpriteSheet hudLayer;

    static SpriteSheet cardLayer;

    private static SpriteSheet bottomLayer;

    private static byte[][] nameRows;

    private static final int[] axOffsets;

    private static final int[][] gridTable2;

    static boolean isPaused;
    static boolean isFinished;

    static final byte[][] cellCodes;

    static final byte[][] tableAlt;

    static SpriteSheet progressLayer;

    static Sprite progressBar;

    static int hitZoneIndex;

    static boolean inputUp;

    static boolean inputDown;

    static boolean inputFire;

    static boolean inputMenu;

    private static short[] barWidths;

    private static int fadeTimer;

    private static int pauseTicks;

    private static int finishFlag;

    private static int savedTone;
    private static boolean audioEnabled;
    private static boolean vibrationEnabled;

    private static boolean resourcesLoaded;

    private static int unusedC;

    private static byte[] saveBuffer;

    static Image frameImage;

    static Graphics frameGraphics;

    private static final String[] labels;

    static int currentMode;

    private static int nextState;

    private static long cycleStart;

    private static int stateTicks;

    private static boolean active;

    private static boolean timedMode;

    private static boolean won;

    private static int startTime;

    static SpriteSheet menuLayer;

    static Sprite inputHandler;

    private static boolean toggleFlag;

    private static boolean inputEnabled;

    private static boolean acceptInput;

    private static Sprite[] enemySprites;

    private static int[] sideSteps;

    private static Sprite shipSprite;

    private static Sprite bottomSprite;

    private static Sprite centerSprite;

    private static int pendingSteps;

    private static long elapsedTicks;

    private static SpriteSheet hudLayer2;

    private static SpriteSheet bannerLayer;

    private static SpriteSheet statusLayer;

    private static SpriteSheet keySprite;

    /**
     * The four panel bounds are blank finals. They are set once during class initialisation and
     * read-only after that.
     */
    static final int panelWidth;

    static final int panelX;

    static final int panelY;

    static final int panelHeight;

    private static SpriteSheet frameLayer;

    private static SpriteSheet hudFont;

    private static Image offscreenImage2;

    private static int sceneEndStep;

    private static int enemyCount;

    private static boolean wasHit;

    private static Sprite scoreSprite;

    private static String pendingText;

    private static int columnOffset;

    private static int currentAmount;

    static final int[][] tileOffsets;

    private static String pricePrompt;

    private static String winPrompt;

    private static String losePrompt;

    /**
     * baseY, screenHeight and baseX are blank finals, each assigned exactly once when the class is
     * initialised.
     */
    private static final int baseY;

    private static final int screenHeight;

    private static final int baseX;

    static boolean leftHeld;

    static boolean rightHeld;

    static boolean upHeld;

    static boolean downHeld;

    private static int timerA;

    private static int timerB;

    private static boolean choiceChanged;

    private static int modeTimer;

    static Image bufferImage;

    static Graphics bufferGraphics;

    private static int[] layoutInts;

    private static int scrollPos;

    private static int lineCount;

    static int[][] frameTable;

    static final short[] shortTable;

    static byte[] frameHeights;

    static byte[] frameWidths;

    static byte[] frameXs;

    static byte[] frameYs;

    static SpriteSheet[] spriteTable;

    private static int bottomMessageId;

    private static int centerMessageId;

    private static int comboCount2;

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

    private static int bannerX;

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

    private static int animFrame2;

    private static Sprite exitSprite;

    private static Sprite backButton;

    private static SpriteSheet carLayerA;

    private static SpriteSheet backdropSprite;

    private static SpriteSheet carLayerC;

    private static SpriteSheet frameSprite;

    private static int baseSpeed;

    private static int raceTick;

    private static long elapsedTime;

    private static int introFrames;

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

    private static final int[][] laneBounds;

    private static boolean wrapAround;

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

    private static int lastStage2;

    static byte[] scoreBytes;

    private static String lastName;

    private static short[] offsetTable;

    private static int tileSeed;

    static final int[] scaleTable;

    static int speedBase;

    private static final int[] spawnTable;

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

    static Sprite[] carLayers;

    static int[] tailValues;

    static int[] flags;

    static int[][] wordTable;

    static int unitCount;

    static byte episodeCount;

    static byte livesLeft;

    static byte lowerRecord;

    static byte[] savedChoices;

    static byte upperRecord;

    static byte extraTime;

    static byte gameMode;

    static byte[] savedOrders;

    static byte undoLength;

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

    static boolean isBonusRound;

    static int newEpisodeIndex;

    static boolean newUnlockFlag;

    static byte[] endingBytes;

    static byte moveCount;

    private static byte lastMove;

    private static int flagA;

    private static int flagB;

    private static int timeoutA;

    private static int timeoutB;

    private static int frameTickB;

    private static boolean stepPending;

    private static int stepB;

    private static int hitsA;

    static Image offscreenImage;

    static Graphics offscreenGraphics;

    private static int frameTickC;

    private static int cachedScore;

    private static int frameTickE;

    private static int[] hitOrder;

    private static int[] hitCounts;

    private static boolean flagE;

    private static boolean flagF;

    private static boolean flagG;

    private static boolean flagH;

    static boolean hudDirty;

    private static boolean flagI;

    static boolean flashOn;

    static boolean flashOff;

    private static byte phaseA;

    private static byte phaseB;

    private static int cycle;

    private static int frameTickG;

    private static int fadeDelay;

    private static int cycleEnd;

    private static int frameTickJ;

    private static int frameTickK;

    private static int frameTickL;

    private static int stepDelay;

    private static SpriteSheet dialog;

    private static boolean flagJ;

    private static boolean flagK;

    private static int blinkDelay;

    private static int blinkLength;

    private static SpriteSheet menuMap;

    private static Sprite frontSprite2;

    private static boolean facingRight;

    private static short[] frameOrder;

    private static int cooldownTicks;

    private static boolean confirmed;

    static boolean lockedFlag;

    static boolean pendingFlag;

    static Sprite leftButton;

    static Sprite menuItemB;

    static Sprite centerButton;

    static Sprite finishSprite;

    static int selectedItem;

    public static boolean visibleFlag;

    private static boolean tutorialPending;

    private static boolean bonusPending;

    private static int fxDelay;

    private static int delayTicks;
}
