import java.io.DataInputStream;
import java.util.Random;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and shared by the whole program. The register stack, command stack and
 * channel arrays below are handled by the static helpers of this class.
 */
public class AppTHQsnoc extends MIDlet implements Runnable {

   public static boolean cheatsEnabled;
   public static int frameMillis = 60;
   public static GameScreen screen;
   public static Display display;
   public static AppTHQsnoc midlet;
   public static final Object lock = new Object();
   public static Graphics defaultGraphics;
   public static int screenWidth;
   public static int screenHeight;
   public static int frameOffsetX;
   public static int frameOffsetY;
   // stack of clip/translate frames, six ints per frame
   private static int[] frameStack = new int[72];
   private static int stackTop;
   private static final int[] commandStack = new int[16];
   private static int commandStackDepth;
   public static final Object[] cachedObjects = new Object[6];
   public static final SoundEntry[] soundEntries = new SoundEntry[6];
   public static final Channel[] channels = new Channel[1];
   private static boolean[] channelEnabled = new boolean[]{false, true, false};
   private static boolean audioLoaded;
   private static boolean isPaused;
   private static int[] channelState = new int[]{0, 3, 0};
   private static int[] channelSavedState = new int[]{0, 3, 0};
   private static boolean[] channelDirty = new boolean[3];
   /**
    * -1 means no owner.
    */
   private static int[] channelOwner = new int[]{-1, -1, -1};
   private static int resultTooLarge = 1;
   private static int resultUnmappedChars = 2;
   private static int resultBadBreak = 3;
   public static final String[] strings = new String[191];
   private static final int[] stringOffsets = new int[191];
   private static String statusText;
   public static final int[] sineTable = new int[91];

   // sine per degree from 0 to 90 in 16.16 fixed point, built by repeated small rotations
   static {
      // The work is done in long because a product like 292802 * 16777216 is about 4.9e12, which
      // would overflow an int.
      long sin = 0L;
      long cos = 16777216L;
      long cosStep = 2555L;
      long sinStep = 292802L;
      for (int degree = 0; degree < 90; degree++) {
         // The sin update must use the cosine from before this step. Otherwise the rotation is
         // skewed and the error builds up over the 90 steps.
         long previousCos = cos;
         cos -= (cosStep * cos >> 24) + (sinStep * sin >> 24);
         sin += (sinStep * previousCos >> 24) - (cosStep * sin >> 24);
         // Shifting right by 8 turns 24 fraction bits into 16. Index 0 keeps sin 0 = 0, so the
         // table holds 91 entries, and entry 90 is close to 65536.
         sineTable[degree + 1] = (int) (sin >> 8);
      }
   }

   public static int[] stats = new int[2];
   public static final byte[] readBuffer = new byte[49008];
   public static DataInputStream dataStream;
   public static int currentKey;
   public static int cursor;
   public static int streamPos;
   public static int forcedSpriteFirst;
   public static int forcedSpriteLast;
   private static boolean stringsLoaded;
   private static boolean imagesLoaded;
   private static boolean soundsCached;
   private static boolean extrasSettled;
   private static long loadStartTime;
   private static boolean initialized = false;
   private static boolean reloadRequested;
   private static byte[][] spriteRecords = new byte[69][];
   private static byte[][] imageHeaders;
   private static byte[][] imagePalettes;
   private static Image[] images;
   private static byte[] imageNeeded;
   private static int imageCount;
   private static boolean needSkip;
   private static int frameWidth;
   private static int frameHeight;
   private static byte[] pixelBlock;
   private static boolean pixelsValid;
   private static byte[][] glyphMetrics;
   private static byte[][] fontInfo = new byte[4][];
   private static Font[] fonts = new Font[4];
   public static String currentLabel;
   public static int counter = -1;
   private static int pendingCode = -1;
   private static long heldKeys;
   private static long pendingReleases;
   private static long firedKeys;
   private static long firedNegKeys;
   private static long pendingKeyReleases;
   private static long pendingNegKeyReleases;
   private static int lastKey;
   private static int keyDownTime;
   private static int keyUpTime;
   private static int keyEventMark;
   public static int[][] tableData;
   public static int[] columnCounts;
   private static int langCount;
   private static String langCode;
   private static int langIndex;
   private static String langList;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static final FontHandle[] textBoxSlots = new FontHandle[3];
   private static short[] lineLengths = new short[20];
   private static char alignMode;
   private static int barHeight;
   public static int[] crcTable;
   private static int adlerSeed;
   private static int adlerLow;
   private static int adlerHigh;
   public static int volumeListSelection;
   public static int helpTopicSelection;
   public static int modeListSelection;
   public static int menuIndex;
   public static int sizeListSelection;
   private static Thread[] threads = new Thread[4];
   private static Image[] splashImages;
   private static int splashIndex;
   private static int splashShownAt;
   public static int tickCount;
   public static volatile int lifecycleState = 0;
   private static boolean paused;
   private static long[] stateCommandMasks = new long[118];
   private static int[] stateSelection = new int[118];
   private static final Clock clock = new Clock(null);
   private static int state = 0;
   private static int pendingKey = -1;
   private static int[] softKeys = new int[6];
   private static int[] menuItems = new int[16];
   private static int menuItemCount;
   private static int stateStartTime;
   private static int stateTimeout = Integer.MAX_VALUE;
   private static int currentTime;
   private static boolean repaintPending;
   private static boolean fullRedrawPending;
   private static boolean fullRedrawThisFrame;
   private static FontHandle stateTextBox;
   private static int menuListSize;
   private static int listIndex;
   private static boolean introSoundPlayed;
   private static boolean introMusicStarted;
   private static boolean stateDrawn;
   private static boolean commandsLocked = false;
   private static int currentMenuCommand = -128;
   private static int[] commandTable = new int[118];
   public static int counter2;
   public static boolean loaded;
   // the entries of list 90, which getMoodLabel labels with strings 140 to 144
   public static int slotCounter = 5;
   public static boolean demoMode;
   public static int loseCount;
   public static int winCount;
   public static int columnWidth;
   public static int boardColumns;
   public static int boardRows;
   public static int boardTopY;
   public static int boardBottomY;
   public static int boardMarginX;
   public static final int shotSpeed = toFixed(40);
   public static final byte[] NEIGHBOR_OFFSETS = new byte[]{0, -2, -1, -1, -1, 1, 0, 2, 1, 1, 1, -1};
   public static final byte[] dropLimits = new byte[]{10, 8, 7, 13, 12, 11, 16, 14, 11, 11, 9, 8, 10, 8, 7, 14, 12, 10};
   public static final byte[] boardFillLevels = new byte[]{5, 5, 6, 4, 5, 5, 4, 5, 5, 5, 5, 6, 5, 5, 5, 4, 5, 5};
   public static final byte[] parShotTable = new byte[]{60, 60, 60, 50, 60, 60, 70, 70, 70, 60, 60, 65, 40, 40, 40, 70, 70, 70};
   public static final byte[] campaignTable = new byte[]{5, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 8, 8, 8, 8, 7, 8, 7, 6, 5, 6,
         5, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90};
   public static final byte[] mode4BlockerChance = new byte[]{25, 30, 35};
   public static final byte[] blockerChance = new byte[]{6, 8, 10};
   public static final int[] startDropInterval = new int[]{6600, 5300, 4800};
   public static final int[] dropIntervalStep = new int[]{500, 450, 400};
   public static final int[] dropIntervalMin = new int[]{800, 800, 800};
   public static final int[] baseTargetScore = new int[]{650, 1200, 500, 700, 800, 600};
   public static final int[] targetScorePerRow = new int[]{20, 40, 20, 20, 20, 20};
   public static int ceilingStartY;
   public static Clock session = new Clock(getClock());
   public static int frame;
   public static boolean gameOver;
   public static boolean bonusAwarded;
   public static int lowestY;
   public static byte[][] board;
   public static long randomSeed;
   public static Random random = new Random();
   public static int randomDraws;
   public static int lastAimPressStart;
   public static int aimAngle;
   public static int aimLength;
   public static int baseAimSpeed;
   public static int aimSpeed;
   public static int aimStep;
   public static boolean traceDirty = true;
   public static byte flyingPiece;
   public static byte loadedPiece;
   public static byte nextPiece;
   public static int shotsFired;
   public static int fireTime;
   public static byte shotType;
   public static int shotAngle;
   public static int shotTravel;
   public static boolean shotInFlight;
   public static int[] stageTimes = new int[2];
   public static int[] stages = new int[2];
   public static int shotX;
   public static int shotY;
   public static int hitColumn;
   public static int hitRow;
   public static int traceEndY;
   public static boolean shotFinished;
   public static int[] trailPoints = new int[160];
   public static int trailCount;
   public static int trailSteps;
   public static int dropCounterTime;
   public static int dropCounter;
   public static int shownDropCount;
   public static int dropIncrement;
   public static int ceilingY;
   public static int pieceCount;
   public static int poppedCount;
   public static int droppedCount;
   public static int ceilingTargetY;
   public static char[] scoreText = new char[5];
   public static int score;
   public static int maxDeltaX = 16;
   public static int maxDeltaY = 17;
   public static int gameMode;
   public static boolean rowParity;
   public static int menuFirst;
   public static int dropInterval;
   public static int menuCount;
   public static int bubbleLevel;
   public static boolean quit;
   public static boolean[][] markedCells;
   public static int shotPhase;
   public static int queuePhase;
   public static int queueFrame;
   public static int queueFrameTime;
   public static int shotBounces;
   public static int panelLines;
   public static boolean rowJustDropped;
   public static int dropTimer;
   public static int dropDelay;
   public static byte difficulty;
   public static byte nextTileType;
   private static int fadeStart;
   private static int fadeEnd;
   private static int fadeStep;
   private static int fadeLevel;
   public static int[] bestScores;
   public static int[] bestGold;
   public static byte maxUnlockedRank;
   public static boolean isLoaded;
   public static boolean hasSavedGameB;
   public static boolean hasSavedGameC;
   public static byte forcedPiece = -1;
   public static boolean aggressiveAi = false;
   public static boolean forceWin = false;
   public static int gameState;
   public static final byte[] glyphAdvance = new byte[3];
   public static final byte[] glyphOffset = new byte[]{34, 27, 23, 13, 3};
   public static final byte[] headerBytes = new byte[]{35, 28, 23, 12, 2};
   public static boolean firstTurn;
   public static byte floorCount;
   public static byte cursorCellX;
   public static byte cursorCellY;
   public static byte savedX;
   public static byte savedY;
   public static long[][] packedCells = new long[3][5];
   public static byte[][] cellFlags = new byte[3][5];
   public static int dayNumber;
   public static int seasonLength;
   public static int gold;
   public static String goldLabel;
   public static int statMoves;
   public static int statTime;
   public static int statBonus;
   public static int statChains;
   public static int statCombos;
   public static int statDrops;
   public static int statClears;
   public static int statRows;
   public static int statLevel;
   public static int statPoints;
   public static int statBest;
   public static int statRank;
   public static int statTotal;
   public static long undoCursorCell;
   public static long undoSavedCell;
   public static int savedCost;
   public static boolean boardChanged;
   public static int selectX;
   public static int selectY;
   public static int selectTargetX;
   public static int selectTargetY;
   public static int dragX;
   public static int dragY;
   public static int dragStartX;
   public static int dragStartY;
   public static boolean isGameOver;
   public static int gameOverTimer;
   public static boolean shown100ToGo;
   public static boolean shown250ToGo;
   public static boolean shown500ToGo;
   public static boolean overflowReset;
   public static int moveTimer;
   public static boolean hasMoved;
   public static boolean hasBlocked;
   public static boolean roundWon;
   public static boolean hintShown;
   public static byte chosenSizeIndex;
   public static int directionTimer;
   public static boolean fastMode;
   public static final int[] tileOffsetsX = new int[]{-128, -128, 174, 130, 0, -48, -56};
   public static final int[] pieceColors = new int[]{16711680, 16737792, 6736896, 6737151, 26367, 13382604, 11184810, 10027161, 16711935, 13382451,
         6750207, 14500932, 13421721, 14500932, 14500932, 14500932, 14500932, 14500932, 14500932, 14500932,
         14500932};
   public static int starCount = 20;
   public static Image backBuffer;
   public static Graphics backBufferGraphics;
   private static int dirtyFlags;
   public static int[] starPositions;
   public static boolean panelScoreShown;
   private static int starTimer;
   public static int scrollX;
   public static int scrollSpeed = 3;
   public static int scrollY;
   public static int scrollStep = 16;
   private static int popupX;
   private static int popupY;
   private static int popupWidth;
   private static int popupHeight;
   public static int textX;
   public static int textY;
   public static int textWidth;
   public static int textHeight;
   public static int textLines;
   public static int textScroll;
   public static int textPage;
   public static int textPages;
   public static int textTimer;
   public static boolean musicOn;
   public static int sliderX;
   public static int sliderY;
   public static int sliderWidth;
   public static int sliderHeight;
   public static int sliderValue;
   public static int sliderMin;
   public static int sliderMax;
   /**
    * 2147483 is Integer.MAX_VALUE / 1000, so this value times 1000 still fits in an int.
    */
   public static int timeLimit = 2147483;
   public static int bannerWidth = 0x40; public static int bannerY = 0xd2;
   public static String gameLinkUrl;
   public static String linkUrl;
   public static boolean soundOn;
   private static boolean linkOpened;
   public static int bannerX;
   public static int bannerTimer;
   public static int bannerState;
   public static boolean needsRedraw;
   public static int loadStep;
   public static int loadTotal;
   public static int loadProgress;
   public static int loadPhase;
   public static int loadTimer;
   public static int loadX;
   public static int loadY;
   private static int loadMarker;
   public static int loadCount;
   public static boolean groupLoadDone = true;
   private static boolean liveUrlNeedsExit;

  public static int frameCount;

  public static int levelCount;

  private static byte[][] layerData;

  private static byte[][] layerMasks;

  private static byte[] waterData;

  public static int tickAccum;

  public static int selectedItem;

  public static byte flags;

  private static int cycleStep;

  public static int blockSize;
    public static int bufferC;
    public static int baseLine;
    public static byte fillByte;
    public static int lineScore;
    public static int pieceHolderY;
    private static boolean assetsLoaded;
    private static boolean textLoaded;
    private static boolean pauseRequested;
    private static byte[] imageIndex;
    private static short[] charMap;
    private static char lastChar;
    public static int frameNumber;
    public static int elapsedTime;
    private static long[] timers;
    private static int[] eventIds;
    private static int[] eventTimes;
    private static int[] eventParams;
    private static int[] eventFlags;
    public static int eventCount;
    public static int level;
    public static int cameraX;
    public static int dayAction;
    public static int lives;
    public static int[] highScores;
    public static int[] levelScores;
    public static boolean levelComplete;
    public static boolean newRecord;
    public static int[] menuStates;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static byte[][] levelMaps;
    public static long startTime;
    public static int bestScore;
    private static boolean timersDirty;
    private static boolean stateDirty;
    public static int screenDepth;
    public static int selectedIndex;
    private static boolean handlesReady;
    private static int maxLineWidth;
    public static boolean stateFlag;
    public static byte[][] dataBlocks;
    public static long timestamp;
    public static byte stateByte;
    public static boolean modeFlag;
    public static boolean activeFlag;
    public static byte firstByte;
    public static byte secondByte;
    public static long lastTime;
    public static boolean holdFlag;
    public static int bufferSize;
    public static String gameLinkName;
    private static int pendingSound;

    public static int scoreCounter;

    public static boolean featureEnabled;

    public static int visibleCount;

    public static int screenBottom;

    public static int dropRow;
    public static byte currentTile;
    public static byte modeIndex;
    public static int nextLevelFlag;
    public static byte selectedKind;

    public static int forceWinFlag;
    public static int stepDoneFlag;
    public static int queueSize;
    public static boolean quitFlag;
    public static int[] itemHeights;

    public static int phase;
    public static int levelDepth;
    public static int gapTicks;

    public static int phaseIndex;
    public static int barValue;
    public static int phaseStart;
    public static int effectIndex;

    public static int lastDropTime;
    public static int lastAction;
    public static boolean loadedFlag;
    public static int lastSpawnTime;
    public static int selectedVisitor;
    public static int rentCollectedToday;
    public static int startScore;

    public static boolean turnStarted;
    public static int moveCount;
    public static int timeRemaining;
    public static int levelTimer;
    public static int selectionIndex;
    public static boolean undoAvailable;

    public static byte lastMoveKind;
    public static int scoreX;
    public static int scoreY;
    public static int levelX;
    public static int levelY;
    public static int timeX;
    public static int timeY;
    public static int menuX;
    public static int menuY;
    public static int menuSpacing;
    public static int titleY;
    public static int footerY;
    public static boolean layoutReady;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelPadding;
    public static int panelOffset;
    public static boolean panelVisible;
    public static int iconX;
    public static int iconY;
    public static int iconSize;
    public static int iconGap;
    public static int iconCount;
    public static boolean iconsVisible;
    public static int lineHeight;
    public static int scrollOffset;
    public static int scrollMax;
    public static boolean scrollEnabled;
    public static int tick;
    private static byte[] resourceData;
    private static boolean hidden;
    private static byte[][] resourceChunks;
    private static long lastFrameTime;
    private static long pauseTime;
    public static int frameDelay;
    public static int fps;
    public static boolean endingStarted;
    public static int sessionCount;
    public static int demoTimer;
    public static int optionKeyLatch;
    public static boolean debugMode;
    public static int fontHeight;
    public static int bonusCount;
    public static int bonusTimer;
    public static int[] scoreTable;
    public static int worldIndex;
    public static int bonusScore;
    public static int timeBonus;
    public static char[] nameChars;
    public static int highScore;
    public static int combo;
    public static int multiplier;
    public static int bonusLevel;
    public static int collected;
    public static boolean secretUnlocked;
    public static boolean[][] unlockedLevels;
    public static int enemyCount;
    public static int nextPhase;
    public static int phaseTimer;
    public static int spawnTimer;
    public static int stageCount;
    public static int pickups;
    public static int timer;
    public static byte shownModeInfo;
    public static int[] slotValues;
    public static int menuOffset;
    public static byte localeCode;
    public static byte region;
    public static int posX;
    public static int posY;
    public static int velocityX;
    public static int velocityY;
    public static int targetX;
    public static int targetY;
    public static int bestCol1;
    public static int creditTimer;
    public static boolean soundMuted;
    public static boolean vibrationEnabled;
    public static byte controlScheme;
    public static int[] menuPositions;
    public static String version;
    private static boolean started;
    private static boolean running;
    public static int viewOffset;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    private static long savedTime;
    private static int[] workArray;
    /** Time at which the currently held aim key was pressed. */
    public static int keyPressStart;
    public static int resultCounter;
    public static int autoAimDirection;
    public static int lastConvertTime;
    public static boolean matchedOnHit;
    public static int fireSpreadCount;
    public static int lastSparkleTime;
    public static byte settingByte;
    public static long[][] recordTable;
    public static int queueX;
    public static int queueY;
    public static int counterX;
    public static int counterY;
    public static int meterX;
    public static int meterY;
    public static int animationLevel;
    public static int speedSetting;
    public static int soundSetting;
    public static int winTime;
    public static boolean soundEnabled;
    public static boolean canContinue;
    public static int launcherX;
    public static int launcherY;
    public static int aimOriginX;
    public static int aimOriginY;
    public static int modeValue;
    public static int stateValue;
    public static int cursorIndex;
    public static int itemIndex;
    public static int lastResult;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static int placedCellLinkA;
    public static int placedCellLinkB;
    public static int leavingResidentCount;
    public static int targetScore;
    public static int firstSeenTime;
    public static int currentTip;
    public static int chosenMode;
    public static int marginTop;
    public static int baseOffset;
    public static int marginBottom;
    public static int bestScore3;
    public static int listX;
    public static int listWidth;
    public static int contentX;
    public static int contentWidth;
    public static int leftArrowX;
    public static int rightArrowX;
    public static int lastMoveX;
    public static int itemWidth;
    public static int totalTiles;
    public static int btnX;
    public static int btnY;
    public static int btnX2;
    public static int btnY2;
	public static int spare;
	public static int lastLevel2;
	public static int activeSlot;
	public static int boardHeight;
	public static int boardBottom;
	public static int boardMin;
	public static int bestRow1;
	public static int altX;
	public static int altY;
	public static int placedCellY;
	public static int placedCellX;
	public static int viewScrollY;
	public static int lastScroll;
	public static int lastScrollTime;
	public static int shownTips;
	public static int nextPieceY;
	public static int borderScrollOffset;
	public static int boardTop2;
	public static int boardLeft;
	public static int baseX;
	public static int bottomBarY;
	public static int middleColumnX;
	public static int lastUnrestEffectTime;
	public static int unrestEffectTurn;
	public static int shiftX;
	public static int shiftY;
	public static int cursorTargetX;
	public static int cursorTargetY;
	public static int lastMoveTime;
	public static int requestedRecordTasks;
    private static int hintCount;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int stepCount;
    public static int[] valueBuffer;
    public static boolean updatePending;
    public static int altLevel;
    public static int placedCellType;
    public static int placedCellColor;
    public static int panelOffsetX;
    public static boolean optionEnabled;
	private static int blinkPhase;
	private static int shakeX;
	private static int shakeY;
	private static int pulseTimer;
	private static int hintCount2;
	private static int hintTimer;
	public static boolean hasBonus;
    public static int screenMode;
    public static int inputState;
    private static byte[] dataBuffer;
    private static byte[] extraBuffer;
    public static int keyCode;
    public static int title;
    public static int pendingState;
    public static int overlayState;
    public static int playState;
    private static int redrawCount;
    private static int auxTimer;
    private static int auxDelay;
    private static int auxStep;
    public static int[] valueTable;
    public static boolean optionFlag;
    public static boolean secondaryFlag;
    public static int listPadding;
    private static int scrollStart;
    private static int lastSelection;
    private static int prevSelection;
    private static int lastSelectionTime;
    public static int listY;
    public static int listHeight;
    public static int upArrowY;
    public static int downArrowY;
    public static int itemsY;
    public static int itemsHeight;
    public static boolean scrollable;
	private static Thread[] workerThreads;
	private static int runState;
	public static byte inputMode;
	public static boolean linkEnabled;
	public static byte preferredKind;
	public static boolean gameLinkEnabled;
	private static int pendingRecordTasks;
    private static boolean redrawPending;
    public static int voiceCount;
    public static int[] audioFrames;
    public static int optionIndex;
    public static int sampleCount;
    private static int playCount;
    private static int[] layoutValues;
    private static int bufferIndex;
    public static int rankValue;
    public static int displayMode;
    public static int originValue;
    public static int pauseState;
    public static int rankThreshold;
    public static int pendingCount;
    public static int animFrame;
    private static int frameStyle;
    public static boolean timerActive;
    public static byte[][] recordData;
    public static int moodListSelection;
    private static int viewState;
    public static int shakeAmount;

   public final void initApp() {
      readDemoMode();
      loadCheatFlag();
      initSounds();
      initGame();
      loadLinkSettings();
   }

   public static void resetRecord(String arg) {
      // Unknown keys do nothing here. readRecord and writeRecord return 0 for them. The last two keys
      // are handled the same way.
      if (arg.equals("snocla")) {
         resetLanguageIndex();
      } else if (arg.equals("snocgd")) {
         resetProgress();
         resetOptions();
      } else if (arg.equals("snoca")) {
         resetTowerBests();
      } else if (arg.equals("snocb")) {
         startThreeFloorTower();
      } else if (arg.equals("snocc")) {
         startThreeFloorTower();
      }
   }

   public static int readRecord(String arg, byte[] data, int offset) {
      if (arg.equals("snocla")) {
         return readLanguageIndex(data, offset);
      } else if (arg.equals("snocgd")) {
         return readOptions(data, readProgress(data, offset));
      } else if (arg.equals("snoca")) {
         return readTowerBests(data, offset);
      } else {
         return !arg.equals("snocb") && !arg.equals("snocc") ? 0 : readTowerGame(data, offset);
      }
   }

   public static int writeRecord(String arg, byte[] data, int offset) {
      if (arg.equals("snocla")) {
         return writeLanguageIndex(data, offset);
      } else if (arg.equals("snocgd")) {
         return writeOptions(data, writeProgress(data, offset));
      } else if (arg.equals("snoca")) {
         return writeTowerBests(data, offset);
      } else if (arg.equals("snocb")) {
         return writeTowerGame(data, offset);
      } else {
         return arg.equals("snocc") ? writeTowerGame(data, offset) : 0;
      }
   }

   public static void resetGame() {
      loadGroupAndQueue(getCurrentKey(), 1);
   }

   public static void initLevel() {
      startLevel();
   }

   public static final void loadCheatFlag() {
      // midlet must already be set by bindApp, or this call fails. The flag is on only for the
      // exact text TRUE after trimming. A missing property leaves it off.
      String property = midlet.getAppProperty("Enable-Cheats");
      cheatsEnabled = property != null && "TRUE".equals(property.trim());
   }

   public static final void bindApp(AppTHQsnoc app) {
      midlet = app;
      display = Display.getDisplay(midlet);
      screen = new GameScreen();
   }

   /**
    * The rect holds the translation and size of the innermost frame. It is packed in the layout of
    * packRect.
    */
   public static final long getRect() {
      // Only the base pair from resetStack is present, so the full 352x416 screen is returned.
      if (stackTop < 6) {
         return packRect(0, 0, 352, 416);
      } else {
         int width = frameStack[stackTop - 2];
         int frameHeight = frameStack[stackTop - 1];
         int x = frameStack[stackTop - 6];
         int y = frameStack[stackTop - 5];
         return packRect(x, y, width, frameHeight);
      }
   }

   public static final void pushFrameRect(long rect) {
      pushFrameRectShifted(rect, 0, 0);
   }

   public static final void pushFrameRectShifted(long rect, int dx, int dy) {
      // The fields are read in the reverse of packRect's layout.
      int rectHeight = (int)rect & 0xFFFF;
      int rectWidth = (int)(rect >> 16) & 0xFFFF;
      // The rect is absolute. Subtracting the accumulated frame offsets makes it relative to the
      // current frame before it is pushed.
      int y = ((int)(rect >> 32) & 0xFFFF) - frameOffsetY;
      int x = ((int)(rect >> 48) & 0xFFFF) - frameOffsetX;
      // The translation includes dx/dy, but the recorded offsets do not. The contents move while
      // offsets stay tied to the rect.
      pushFrameWithOffset(x + dx, y + dy, rectWidth, rectHeight, x, y);
   }

   public static final void pushFrame(int x, int y, int width, int rectHeight) {
      pushFrameWithOffset(x, y, width, rectHeight, x, y);
   }

   // pops the last frame pushed by pushFrameWithOffset and restores the previous clip
   public static final void popFrame() {
      // Skips the popped frame's width and height. The pop order is the reverse of pushFrameWithOffset's
      // push order.
      stackTop -= 2;
      int offsetY = frameStack[--stackTop];
      int offsetX = frameStack[--stackTop];
      int translateY = frameStack[--stackTop];
      int translateX = frameStack[--stackTop];
      // These are the parent frame's size, or 352x416 when only the base pair is left. Each pop
      // must match an earlier pushFrameWithOffset, otherwise stackTop goes below the base pair.
      screenHeight = frameStack[stackTop - 1];
      screenWidth = frameStack[stackTop - 2];
      defaultGraphics.translate(-translateX, -translateY);
      // setClip replaces the clip with the parent's whole area. This undoes the narrowing done by
      // clipRect in pushFrameWithOffset.
      setClipRect(defaultGraphics, 0, 0, screenWidth, screenHeight);
      frameOffsetX -= offsetX;
      frameOffsetY -= offsetY;
   }

   public static final void fillFrame(int color) {
      defaultGraphics.setColor(color);
      // Fills only the current frame, because the clip and size come from the innermost pushed
      // frame.
      fillRect(defaultGraphics, 0, 0, screenWidth, screenHeight);
   }

   public static final int drawTextAligned(int font, String text, int anchor) {
      // A null text draws nothing and returns 0.
      if (text == null) {
         return 0;
      } else {
         int x = 0;
         int y = 0;
         // The bits are the MIDP Graphics anchors. Positions are inside the current frame.
         if ((anchor & Graphics.RIGHT) != 0) {
            x = screenWidth;
         } else if ((anchor & Graphics.HCENTER) != 0) {
            x = screenWidth >> 1;
         }

         if ((anchor & Graphics.BOTTOM) != 0) {
            y = screenHeight;
         } else if ((anchor & Graphics.VCENTER) != 0) {
            y = screenHeight >> 1;
         } else if ((anchor & Graphics.BASELINE) != 0) {
            // With a BASELINE anchor, y is set to the font baseline, so the top of the text lines
            // up with the frame top.
            y = fontAscent(font);
         }

         return drawText(font, text, x, y, anchor);
      }
   }

   // x and y in the upper 32 bits, width and height in the lower 32
   public static final long packRect(int x, int y, int width, int rectHeight) {
      // Each field takes 16 bits. Values outside 0..65535, or width or height of 32768 and above,
      // spill into the neighbouring fields when widened. Example: packRect(0, 0, 352, 416) =
      // 0x016001A0.
      return (long)x << 48 | (long)y << 32 | width << 16 | rectHeight;
   }

   public static final int unpackWidth(long rect) {
      // Returns bits 16-31, which packRect fills with width.
      return (int)(rect >> 16) & 0xFFFF;
   }

   public static final int unpackHeight(long rect) {
      // Returns bits 0-15, which packRect fills with the height.
      return (int)rect & 0xFFFF;
   }

   public static void beginPaint(Graphics graphics) {
      defaultGraphics = graphics;
      // Each paint starts from the base pair, so frames left unpopped by an earlier paint are
      // dropped.
      resetStack();
      if (isFullRedraw()) {
         defaultGraphics.setColor(0);
         fillRect(defaultGraphics, 0, 0, 352, 416);
      }
   }

   public static void releaseGraphics() {
      defaultGraphics = null;
   }

   // pushes a translate/clip frame: x, y, offsetX, offsetY, width, height
   private static final void pushFrameWithOffset(int x, int y, int width, int rectHeight, int offsetX, int offsetY) {
      // The stack holds the base pair plus at most eleven six-int frames (2 + 66 = 68 of 72 ints).
      // A twelfth nested push would run past the array.
      frameStack[stackTop++] = x;
      frameStack[stackTop++] = y;
      frameStack[stackTop++] = offsetX;
      frameStack[stackTop++] = offsetY;
      frameStack[stackTop++] = width;
      // The frame size becomes the current drawing size for the fill and text helpers.
      screenWidth = width;
      frameStack[stackTop++] = rectHeight;
      screenHeight = rectHeight;
      defaultGraphics.translate(x, y);
      // clipRect intersects with the current clip, so a nested frame never draws outside its
      // parent.
      intersectClip(defaultGraphics, 0, 0, width, rectHeight);
      // The offsets add up along the nesting. pushFrameRectShifted subtracts them to turn absolute rects
      // into frame-relative ones.
      frameOffsetX += offsetX;
      frameOffsetY += offsetY;
   }

   private static final void resetStack() {
      stackTop = 0;
      frameOffsetX = 0;
      frameOffsetY = 0;
      // The base pair is the full screen size. It is what popFrame restores when the outermost
      // frame is popped.
      frameStack[stackTop++] = 352;
      screenWidth = 352;
      frameStack[stackTop++] = 416;
      screenHeight = 416;
   }

   public static final void stopAllSounds() {
      queueStop();
   }

   public static final void selectMusicLevel(int state) {
      setMusicLevel(state);
   }

   public static final void queueSound(int entryId, int volume, int fade) {
      if (hasEntryState(1, entryId)) {
         // The pattern goes into the six-bit channel field, so it must be 0..62. A value of 63 is
         // read by dispatch as every channel.
         queueCommand(2, entryId, volume, fade);
      }
   }

   public static final void stopMusic(int fade) {
      // Channel 63 means this cancels every earlier queued play and earlier speed command.
      queueCommand(5, 63, 0, fade);
   }

   public static final void queueStop() {
      // A stop cancels every command queued before it in the same update.
      queueCommand(7, 63, 0, 0);
   }

   public static final int getVolume() {
      return channelState[1];
   }

   public static final void setMusicLevel(int level) {
      setChannelState(level, 1);
   }

   public static final boolean isPlayable(int entryId) {
      // The index must be 0..5 and that entry must be non-null. State 0 is idle, 1 plays once and
      // 2 loops.
      return soundEntries[entryId].state == 1;
   }

   public static final boolean isUnplayable(int entryId) {
      return soundEntries[entryId].state == 2;
   }

   public static final boolean isIdle(int entryId) {
      return soundEntries[entryId].state == 0;
   }

   public static final void setEnabled(boolean enable) {
      setChannelEnabled(enable, 1);
   }

   public static final void setAudio(boolean flag) {
      setChannelEnabled(flag, 1);
   }

   public static final boolean isChannelOn() {
      return isChannelEnabled(1);
   }

   private static final void pushCommand(int command) {
      // When 16 commands are pending, further commands are dropped without notice.
      if (commandStackDepth < commandStack.length) {
         commandStack[commandStackDepth++] = command;
      }
   }

   private static final void queueCommand(int type, int slot, int volume, int fade) {
      pushCommand(encodeCommand(type, slot, volume, fade));
   }

   // type in bits 28-31, channel in bits 22-27, loop from bit 15, value in the low bits
   private static final int encodeCommand(int type, int slot, int volume, int fade) {
      // The type must stay below 8. The decoders shift the masked value arithmetically, so bit 31
      // would make it negative. The value must fit 15 bits and the loop must fit 7 bits, or they
      // overlap the next field.
      return type << 28 | slot << 22 | volume << 15 | fade;
   }

   private static final void cancelCommands(int idx, int filterType, int filterSlot) {
      for (int i = 0; i < idx; i++) {
         // Only commands older than idx are checked. A filter of -1 matches any type or channel,
         // and a match is zeroed, which means empty.
         if ((filterType == -1 || (commandStack[i] & 0xf0000000) >> 28 == filterType) && (filterSlot == -1 || ((commandStack[i] & 0xfc00000) >> 22) == filterSlot)) {
            commandStack[i] = 0;
         }
      }
   }

   // later commands cancel the earlier ones they override
   private static final void cancelOverriddenCommands() {
      // Walks from newest to oldest, so the latest command wins over the ones it overrides.
      for (int i = commandStackDepth - 1; i >= 0; i--) {
         int ch = (commandStack[i] & 0xfc00000) >> 22;
         // Channel 63 becomes the -1 wildcard, so a broadcast command cancels across all channels.
         if (ch == 63) {
            ch = -1;
         }
         switch ((commandStack[i] & 0xf0000000) >> 28) {
            case 2:
               cancelCommands(i, 2, ch);
               break;
            case 5:
               cancelCommands(i, 2, -1);
               cancelCommands(i, 5, ch);
               break;
            case 7:
               cancelCommands(i, -1, -1);
               break;
         }
      }
   }

   private static final void runCommands() {
      int count = commandStackDepth;
      for (int i = 0; i < count; i++) {
         switch ((commandStack[i] & 0xf0000000) >> 28) {
            case 2:
               // A play that cannot start yet stays queued and is retried on the next update.
               // Speed and stop commands are always consumed.
               if (runPlayCommand(commandStack[i])) {
                  commandStack[i] = 0;
               }
               break;
            case 5:
               runStopCommand(commandStack[i]);
               commandStack[i] = 0;
               break;
            case 7:
               stopAllChannels();
               commandStack[i] = 0;
               break;
         }
      }
   }

   public static final void updateChannels() {
      if (commandStackDepth != 0) {
         cancelOverriddenCommands();
         runCommands();
         int count = commandStackDepth;
         commandStackDepth = 0;
         // drop finished commands and keep the rest in order
         for (int i = 0; i < count; i++) {
            if (commandStack[i] == 0) {
               for (int j = i + 1; j < count; j++) {
                  commandStack[j - 1] = commandStack[j];
               }
               commandStack[count - 1] = 0;
               count--;
               i--;
            } else {
               commandStackDepth++;
            }
         }
      }
      // Runs once, because channels has a single slot.
      for (int i = 0; i < 1; i++) {
         Channel channel = channels[0];
         // A pending restart is replayed as a stop followed by a start. The type is offset by the
         // source's group, and the channel's playVolume is passed in the volume field.
         if (channel != null && channel.entry != null && channel.isPlaying() && channel.entry.restartPending) {
            int kind = channel.entry.kind;
            int entryId = channel.entry.id;
            int volume = channel.playVolume;
            runStopCommand(encodeCommand(4 + kind, entryId, 0, 0));
            runPlayCommand(encodeCommand(1 + kind, entryId, volume, 0));
         }
         // A busy channel that reports time -1 stops all sound, and the rest of the update is
         // skipped.
         if (channel != null && channel.isBusy() && channel.getTime() == -1L) {
            stopSound();
            break;
         }
         if (channel != null && channel.isBusy()) {
            channel.advance();
         }
      }
      // The per-channel dirty flags last for one update only.
      for (int i = 0; i < channelDirty.length; i++) {
         channelDirty[i] = false;
      }
   }

   private static final boolean isChannelEnabled(int channelIndex) {
      return channelEnabled[channelIndex];
   }

   private static final void stopAllChannels() {
      for (int i = 0; i < 1; i++) {
         if (channels[0] != null && channels[0].isBusy()) {
            channels[0].release(0);
         }
      }
      // -1 marks channel 1 as having no owner.
      channelOwner[1] = -1;
   }

   // "snocgd" first part: the saved-game flags of records a, b, c and the best score per mode.
   // Reader for readRecord; mirrors writeProgress; resetProgress must clear the
   // flags and set bestScores = new int[7].
   public static int readProgress(byte[] data, int offset) {
      isLoaded = data[offset++] == 1;
      hasSavedGameB = data[offset++] == 1;
      hasSavedGameC = data[offset++] == 1;
      bestScores = new int[7];
      for (int i = 0; i < 7; i++) {
         bestScores[i] = readInt(data, offset);
         offset += 4;
      }
      return offset;
   }

   // Writer for writeRecord; same order as readProgress.
   public static int writeProgress(byte[] data, int offset) {
      data[offset++] = (byte) (isLoaded ? 1 : 0);
      data[offset++] = (byte) (hasSavedGameB ? 1 : 0);
      data[offset++] = (byte) (hasSavedGameC ? 1 : 0);
      for (int i = 0; i < 7; i++) {
         offset = writeInt(data, offset, bestScores[i]);
      }
      return offset;
   }

   // Sets up a bubble round for gameMode, difficulty and bubbleLevel (initLevel = action 69,
   // runRecordTask after reloadGroupAndStartLevel).
   public static void startLevel() {
      // The board is filled from the seeded random, so it is seeded first; restoreRandom(0)
      // rebuilds the same round later.
      randomSeed = Clock.now();
      restoreRandom(0);
      initScreenLayout();
      resetAim();
      clearPieces(true);
      resetDropCounter();
      setScore(0);
      gameOver = isGameOver = bonusAwarded = shotInFlight = endingStarted = false;
      shotFinished = traceDirty = true;
      // -1 = no shot being resolved by update
      stageTimes[0] = -1;
      shotsFired = queuePhase = 0;
      // with 0 the mode-2 aim never moves
      autoAimDirection = 1;
      dropInterval = startDropInterval[difficulty];
      lastDropTime = getSessionTime();
   }

/*
 * All state is static: sound channels driven by command words, incremental loading of sound data
 * and strings, a text-fit self-check and small math helpers.
 */

  private static final boolean runPlayCommand(int word) {
    // Command word: bits 28-31 command, 22-27 entry slot, 15-21 parameter, 0-14 frame
    int slot = (word & 0xfc00000) >> 22;
    int volume = (word & 0x3f8000) >> 15;
    int fade = word & 0x7fff;
    // The shift is signed, so commands 8-15 decode as negative; only 0-7 decode exactly.
    int command = (word & 0xf0000000) >> 28;
    // Commands 1-3 start a sound of kind 0-2, matching encodeCommand(1 + kind, ...).
    int kind = command - 1;
    SoundEntry entry = soundEntries[slot];
    if (entry == null)
      return true;
    // An owner whose sound has ended or was released owns its kind no more.
    if ((kind != 0) && (findChannelFor(channelOwner[kind]) == null))
      channelOwner[kind] = -1;
    if (command == 1) {
      if (isPaused)
        return true;
    } else {
      // The current owner of kind 1 or 2 is already playing, so it is repositioned rather than
      // restarted. While paused it returns false.
      if ((slot == channelOwner[1]) || (slot == channelOwner[2])) {
        if (isPaused)
          return false;
        Channel ch = findChannelFor(slot);
        if (ch != null) {
          ch.fadeTo(fade, volume);
          return true;
        }
        return false;
      } else {
        for (int ch_index = 0; ch_index < 1; ch_index++) {
          if ((channels[ch_index] != null)
              && (channels[ch_index].isBusy())
              && (channels[ch_index].entry.id == slot)) {
            Channel ch = findChannelFor(slot);
            ch.fadeTo(fade, volume);
            channelOwner[kind] = slot;
            return true;
          }
        }
      }
    }
    // When paused or the kind is off, a one-shot returns true but a looping entry returns false.
    if ((isPaused) || (!isChannelActive(kind))) {
      if (!soundEntries[slot].looping)
        return true;
      else {
        return false;
      }
    }
    // A sound owning kind 1 or 2 keeps its channel while its remaining count exceeds the new
    // entry's priority. The new sound is then dropped with true.
    if ((kind != 0) && (channelOwner[kind] != -1)) {
      int remaining = findChannelFor(channelOwner[kind]).activePriority();
      if (remaining > soundEntries[slot].priority) {
        return true;
      }
    }
    Channel reusable = null;
    for (int ch_index = 0; ch_index < 1; ch_index++) {
      if ((channels[ch_index] == null) || (channels[ch_index].isBusy()))
        continue;
      Channel channel = channels[ch_index];
      // An idle channel already holding this entry replays it without setEntry; any other idle
      // channel is only remembered.
      if (channel.entry == soundEntries[slot]) {
        if (channel.tryPlay(fade, volume)) {
          if (kind != 0)
            channelOwner[kind] = slot;
          return true;
        }
        return false;
      }
      reusable = channel;
    }
    // With no idle channel, findFreeChannel may evict a busy one.
    if (reusable == null)
      reusable = findFreeChannel(slot);
    if (reusable != null) {
      reusable.setEntry(soundEntries[slot]);
      if (reusable.tryPlay(fade, volume)) {
        if (kind != 0)
          channelOwner[kind] = slot;
        return true;
      }
    }
    return false;
  }

  private static final void runStopCommand(int word) {
    int slot = (word & 0xfc00000) >> 22;
    int fade = word & 0x7fff;
    int command = (word & 0xf0000000) >> 28;
    // Commands 4-6 stop kinds 0-2, and the frame field is where stopped channels are skipped to.
    int kind = command - 4;
    for (int c = 0; c < 1; c++) {
      if ((channels[c] != null) && (channels[c].isBusy())) {
        // slot 63 matches every entry of the kind
        if ((channels[c].entry.kind == kind)
            && ((slot == 63) || (channels[c].entry.id == slot)))
          channels[c].fadeOut(fade);
      }
    }

    if (kind != 0)
      channelOwner[kind] = -1;
  }

  private static boolean hasEntryState(int expectedState, int entryId) {
    if (soundEntries[entryId] == null)
      return false;

    if (((expectedState == 1) && (isPlayable(entryId))) || ((expectedState == 2) && (isUnplayable(entryId)))
        || ((expectedState == 0) && (isIdle(entryId))))
      return true;
    else
      return false;
  }

  private static final Channel findFreeChannel(int entryId) {
    SoundEntry entry = soundEntries[entryId];

    int priority = entry.priority;
    int kind = entry.kind;

    int freeIdx = -1;
    int bestRemaining = Integer.MAX_VALUE;

    for (int c = 0; c < 1; c++) {
      if (channels[c] == null)
        continue;
      int remaining = channels[c].activePriority();
      int existingKind = channels[c].entry.kind;

      // A kind-0 occupant yields when its remaining count is at most the new priority. Any other
      // occupant yields at or below it, or strictly below when the newcomer is kind 0. Among the
      // candidates the smallest remaining count wins.
      if (((existingKind == 0) && (remaining <= priority) && (remaining <= bestRemaining))
          || ((existingKind != 0) && (kind == 0) && (remaining < priority)
          && (remaining < bestRemaining))
          || ((existingKind != 0) && (kind != 0) && (remaining <= priority)
          && (remaining < bestRemaining))) {
        freeIdx = c;
        bestRemaining = remaining;
      }
    }
    if (freeIdx != -1) {
      boolean looping = channels[freeIdx].entry.looping;
      int savedEntryId = channels[freeIdx].entry.id;
      int savedKind = channels[freeIdx].entry.kind;
      // The position is read before the stop, which moves the channel.
      int savedVolume = channels[freeIdx].playVolume;

      runStopCommand(encodeCommand(4 + savedKind, savedEntryId, 0, 0));

      // A displaced looping sound of another kind is restarted at its saved position. This is
      // skipped if the command stack already holds command 7, or a stop or start for that entry.
      if ((looping) && (savedKind != kind)) {
        // restart the displaced sound later unless a queued command already handles it
        boolean linkedFree = true;
        for (int i = 0; i < commandStackDepth; i++) {
          int linkCmd = (commandStack[i] & 0xf0000000) >> 28;
          int linkSlot = (commandStack[i] & 0xfc00000) >> 22;
          if ((linkCmd == 7)
              || ((linkCmd == 4 + savedKind) && ((linkSlot == 63)
              || (linkSlot == savedEntryId))) || ((linkCmd == 1 + savedKind)
              && (linkSlot == savedEntryId))) {
            linkedFree = false;
            break;
          }
        }
        if (linkedFree) {
          queueCommand(1 + savedKind, savedEntryId, savedVolume, 0);
        }
      }
      return channels[freeIdx];
    }

    return null;
  }

  private static final void setChannelState(int newState, int kind) {
    if (channelState[kind] == newState)
      return;
    int oldState = channelState[kind];
    // Moving between zero and non-zero enables or disables the kind. A change between two non-zero
    // states only marks it dirty.
    if ((newState == 0) && (oldState != 0))
      setChannelEnabled(false, kind);
    else if ((newState != 0) && (oldState == 0))
      setChannelEnabled(true, kind);
    else
      channelDirty[kind] = true;
    channelState[kind] = newState;
  }

  /**
   * This reports the dirty flag. State changes and re-enabling a kind with a loaded entry set it;
   * disabling clears it.
   */
  public static boolean isKindDirty(int kind) {
    return channelDirty[kind];
  }

  public static final void loadSoundTable() {
    if (audioLoaded)
      return;
    DataInputStream resource = null;
    try {
      resource = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));
      resource.skipBytes(3);
      int size = resource.readUnsignedByte();
      int offset = 4;
      for (int i = 0; i < size; i++) {
        offset++;
        if (!resource.readBoolean())
          continue;
        boolean looping = resource.readBoolean();
        int priority = resource.readUnsignedByte();
        int kind = resource.readUnsignedByte();
        int channelIndex = resource.readUnsignedByte();
        boolean cache = resource.readBoolean();
        int storedParent = resource.readByte();
        offset += 6;
        // -1 marks an entry that carries its own data
        int parent = storedParent;
        if (storedParent == -1)
          parent = i;
        // entryOffset is the byte position of this entry's length int. Example: with entry 0
        // holding 10 data bytes, its flag is at 4, its fields end at 11 so entryOffset is 11, and
        // entry 1's flag is at 25.
        int entryOffset = offset;
        // A child reuses its parent's data, so the parent must already be loaded. Otherwise
        // soundEntries[parent] is null and the exception ends loading.
        if (parent != i)
          entryOffset = soundEntries[parent].offset;
        soundEntries[i] = newEntry(i, priority, kind, channelIndex, looping, cache, parent, entryOffset);
        if (storedParent == -1) {
          int sz = resource.readInt();
          resource.skipBytes(sz);
          offset += 4 + sz;
        }
      }
      resource.close();
      for (int c = 0; c < 1; c++)
        channels[c] = createChannel();
    } catch (Exception e) {
    }
    // This is set even after a read error, so a failed load is never retried and the remaining
    // entries, and possibly the channels, stay null.
    audioLoaded = true;
  }

  public static void initSounds() {
    loadSoundTable();
  }

  public static final int releaseUnused() {
    int active = 0;
    // Entries unused by currentKey lose cached data and are detached from channels; the count of
    // entries still in use is returned.
    for (int i = 0; i < soundEntries.length; i++) {
      boolean isActive = isSoundInLoadSet(i);
      if (isActive)
        active++;
      if (!isActive) {
        cachedObjects[i] = null;
        for (int c = 0; c < 1; c++) {
          if ((channels[c] != null) && (channels[c].entry != null)
              && (channels[c].entry.id == i)) {
            channels[c].releaseEntry();
            channels[c].entry = null;
          }
        }
      }
    }
    return active;
  }

  public static final void openAudioStream() {
    if (dataStream == null) {
      dataStream = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));
      streamPos = 0;
      cursor = 0;
    }
  }

  private static final byte[] readSoundData(SoundEntry entry) {
    try {
      // The stream only moves forward, so entry.offset must not be below streamPos. Children never
      // come through here because advanceCache hands them their parent's data object.
      dataStream.skipBytes(entry.offset - streamPos);
      int length;
      byte[] data = new byte[length = dataStream.readInt()];
      readFully(dataStream, data, 0, length);
      // streamPos must end just past this entry's data, because the next read skips forward
      // relative to it. Entries must therefore be read in rising offset order on one stream.
      streamPos = entry.offset + 4 + length;
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  public static final Object getSoundData(int i) {
    return readSoundData(soundEntries[i]);
  }

  private static final boolean hasDependents(int i) {
    for (int j = i + 1; j < soundEntries.length; j++)
      if (isDependentOf(i, j))
        return true;
    return false;
  }

  private static final boolean isDependentOf(int i, int j) {
    if ((cachedObjects[j] != null) || (soundEntries[j] == null) || (soundEntries[j].parent != i))
      return false;
    return true;
  }

  private static void cacheObject(int i, Object obj) {
    cachedObjects[i] = obj;
  }

  /**
   * Handles at most one entry per call and needs openAudioStream first. Returns true once all six
   * are done, closing the stream.
   */
  public static final boolean advanceCache() {
    if (cursor < soundEntries.length) {
      boolean needed = (cachedObjects[cursor] == null) && (isSoundInLoadSet(cursor));
      boolean hasDeps = hasDependents(cursor);
      if ((needed) || (hasDeps)) {
        // A child receives the same object as its parent, so its data is never read separately.
        // Only children with a higher id are filled here.
        Object data = needed ? getSoundData(cursor) : cachedObjects[cursor];
        if (needed)
          cacheObject(cursor, data);
        if (hasDeps) {
          for (int i = cursor + 1; i < soundEntries.length; i++)
            if (isDependentOf(cursor, i))
              cacheObject(i, data);
        }
      }
      cursor++;
    }
    if (cursor == soundEntries.length) {
      closeAudioStream();
      stats[1]++;
      return true;
    }
    return false;
  }

  public static final void pauseAudio() {
    isPaused = true;
    for (int c = 0; c < 1; c++)
      if (channels[0] != null)
        channels[0].pause(true);
  }

  public static final void resumeAudio() {
    isPaused = false;
    for (int c = 0; c < 1; c++)
      if (channels[0] != null)
        channels[0].resume();
  }

  public static final void restartOwnedSound(int kind) {
    if ((kind != 1) && (kind != 2))
      return;
    int lastSlot = channelOwner[kind];
    if (lastSlot == -1)
      return;
    SoundEntry lastEntry = soundEntries[lastSlot];
    if (lastEntry == null)
      return;
    Channel lastChannel = findChannelFor(lastSlot);
    if (lastChannel == null)
      return;
    int lastVolume = lastChannel.playVolume;

    // Stops all sounds of this kind, then restarts a looping one at the frame read before the
    // stop.
    queueCommand(4 + kind, 63, 0, 0);
    if (lastEntry.looping)
      queueCommand(1 + kind, lastSlot, lastVolume, 0);
  }

  private static boolean isSoundInLoadSet(int id) {
    // getTableValue(7, id, 0) is a key bit mask. A currentKey of -1 matches every non-zero mask.
    if ((soundEntries[id] == null) || ((getTableValue(7, id, 0) & currentKey) == 0))
      return false;
    return true;
  }

  public static void closeAudioStream() {
    if (dataStream != null) {
      try {
        dataStream.close();
      } catch (Exception e) {
      }
      dataStream = null;
    }
  }

  private static final Channel findChannelFor(int entryId) {
    for (int i = 0; i < 1; i++) {
      Channel c = channels[0];
      if ((c != null) && (c.entry != null) && (c.entry.id == entryId) && (c.isBusy()))
        return c;
    }
    return null;
  }

  private static final void setChannelEnabled(boolean enabled, int kind) {
    if (enabled == isChannelEnabled(kind))
      return;
    channelEnabled[kind] = enabled;
    if (enabled) {
      // Re-enabling restores the state saved on disable, or 3 if that was 0.
      if (channelSavedState[kind] != 0)
        channelState[kind] = channelSavedState[kind];
      else
        channelState[kind] = 3;
      if (kind == 0)
        return;
      for (int c = 0; c < 1; c++) {
        if (channels[0] == null)
          continue;
        if ((channels[0].entry != null) && (channels[0].entry.kind == kind)) {
          channels[0].resume();
          channelDirty[kind] = true;
        }
      }
    } else {
      channelSavedState[kind] = channelState[kind];
      channelState[kind] = 0;
      // Disabling kind 0 stops every kind-0 sound through slot 63; other kinds are paused instead.
      if (kind == 0) {
        queueCommand(4, 63, 0, 0);
      } else {
        for (int c = 0; c < 1; c++) {
          if (channels[0] == null)
            continue;
          if ((channels[0].entry != null) && (channels[0].entry.kind == kind)) {
            channels[0].pause(false);
            channelDirty[kind] = false;
          }
        }
      }
    }
  }

  private static final boolean isChannelActive(int kind) {
    if ((!channelEnabled[kind]) || (channelState[kind] == 0))
      return false;
    return true;
  }

  public static final int getChannelState(int kind) {
    return channelState[kind];
  }

  public static boolean isAnyPlaying() {
    for (int c = 0; c < 1; c++)
      if ((channels[0] != null) && (channels[0].isBusy()))
        return true;
    return false;
  }

  public static Channel createChannel() {
    return new ChannelImpl();
  }

  public static SoundEntry newEntry(int id, int priority, int kind, int channelIndex,
                                    boolean looping, boolean cache, int parent, int offset) {
    return new SoundEntry(id, priority, kind, channelIndex, looping, cache, parent, offset);
  }

  /**
   * A negative index gives null; indexes of 191 and up throw.
   */
  public static final String getString(int i) {
    if (i < 0)
      return null;
    return strings[i];
  }

  public static final String getCommandLabel(int i) {
    // Extra strings start at index 22.
    return strings[22 + i];
  }

  public static final void loadStringOffsets() {
    try {
      DataInputStream t = new DataInputStream(midlet.getClass()
                                                  .getResourceAsStream("/" + getLangCode()));
      t.readUnsignedByte();
      t.readUnsignedByte();
      t.readUnsignedByte();
      int size = t.readUnsignedShort();
      // stringOffsets[index] holds the position of each record's size field, which is at least 7,
      // so 0 always means absent. Example: the first record's index sits at 5 and its size field
      // at 7.
      int offset = 5;
      for (int i = 0; i < size; i++) {
        int index = t.readUnsignedShort();
        offset += 2;
        stringOffsets[index] = offset;
        int length = t.readUnsignedShort();
        t.skipBytes(length);
        offset += 2 + length;
      }
      t.close();
    } catch (Exception err) {
    }
  }

  public static final int countPendingStrings() {
    int needed = 0;
    for (int i = 0; i < strings.length; i++) {
      // Strings unused by currentKey are dropped; the result counts used strings still unloaded.
      if ((getTableValue(5, i, 0) & currentKey) != 0) {
        if ((strings[i] == null) && (stringOffsets[i] != 0))
          needed++;
      } else {
        strings[i] = null;
      }
    }
    return needed;
  }

  public static final void openStringStream() {
    if (dataStream == null) {
      dataStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + getLangCode()));
      streamPos = 0;
      cursor = -1;
      advanceStringCursor();
    }
  }

  public static final boolean readNextString() {
    boolean loaded = false;
    // Loads at most one string per call, skipping over strings already present.
    while ((cursor < strings.length) && (!loaded)) {
      try {
        dataStream.skipBytes(stringOffsets[cursor] - streamPos);
        int size = dataStream.readUnsignedShort();
        if (strings[cursor] == null) {
          strings[cursor] = dataStream.readUTF();
          stats[1]++;
          loaded = true;
        } else {
          dataStream.skipBytes(size);
        }
        // size must cover the whole readUTF record, its own 2-byte length included, or streamPos
        // drifts from the real position.
        streamPos = stringOffsets[cursor] + 2 + size;

        advanceStringCursor();
      } catch (Exception e) {
      }
    }
    if (cursor == strings.length) {
      try {
        dataStream.close();
      } catch (Exception e) {
      }
      dataStream = null;
      return true;
    }
    return false;
  }

  public static final void runSelfCheck() {
    // Calls alternate: one builds the report, the next clears it.
    if (statusText != null) {
      statusText = null;
      markDirty(true);
      return;
    }
    // load every string so that all of them can be checked
    int prevKey = currentKey;
    currentKey = -1;
    countPendingStrings();
    openStringStream();
    while (!readNextString()) {
    }

    StringBuffer myStatusText = new StringBuffer();
    try {
      DataInputStream t = new DataInputStream(midlet.getClass().getResourceAsStream("/$check"));
      // Each record holds rule index, max width, max height, font, wrap flag and height flag. An
      // index of -1 ends the list.
      short ruleIndex = t.readShort();
      while (ruleIndex != -1) {
        int maxWidth = t.readUnsignedShort();
        int maxHeight = t.readUnsignedShort();
        int font = t.readUnsignedByte();
        boolean wrap = t.readBoolean();
        boolean useHeight = t.readBoolean();
        String myString;
        int resultValue;
        if (((myString = getString(ruleIndex)) != null)
            && ((resultValue = evaluateRule(myString, maxWidth, maxHeight, font, wrap, useHeight)) != 0)) {
          if (myStatusText.length() != 0)
            myStatusText.append(", ");
          myStatusText.append(ruleIndex);
          myStatusText.append(':');
          myStatusText.append(resultValue);
        }
        ruleIndex = t.readShort();
      }
      t.close();
      System.gc();
      try {
        Thread.sleep(50L);
      } catch (Exception err) {
      }
    } catch (Exception err) {
    }

    // With the old key back, countPendingStrings drops the strings loaded only for the check.
    currentKey = prevKey;
    countPendingStrings();
    openStringStream();
    while (!readNextString()) {
    }

    // An empty report means every rule passed and drawReport shows green; otherwise it shows red
    // with index:result pairs.
    statusText = myStatusText.toString();
  }

  public static final void drawReport(Graphics g, int width, int height) {
    if (statusText != null) {
      if (statusText.length() > 0) {
        g.setColor(0xFF0000);
        fillRect(g, 0, 0, width, height >> 1);
        g.setColor(0xFFFFFF);
        g.drawString(statusText, 0, 0, 0);
      } else {
        g.setColor(0x00FF00);
        fillRect(g, 0, 0, width, height >> 1);
      }
    }
  }

  private static void advanceStringCursor() {
    cursor++;
    while ((cursor < strings.length) && (((getTableValue(5, cursor, 0) & currentKey) == 0)
        || (stringOffsets[cursor] == 0)))
      cursor++;
  }

  /**
   * Returns 0 when the text fits, 2 for unmapped characters in a type-1 font, 1 when too large,
   * and 3 when a line breaks inside a word. The character check runs first.
   */
  private static final int evaluateRule(String text, int maxWidth, int maxHeight, int font,
                                        boolean wrap, boolean useHeight) {
    if ((getFontType(font) == 1) && (hasUnmappedChars(text, font)))
      return resultUnmappedChars;
    int h = fontHeight(font);
    if (wrap) {
      if (breaksOnlyAtWordEnds(text, maxWidth, font)) {
        if (layoutLines(maxWidth, maxHeight, text, font, font) > maxHeight)
          return resultTooLarge;
      } else
        return resultBadBreak;
    } else if (useHeight) {
      if (breaksOnlyAtWordEnds(text, maxWidth, font)) {
        if (h > maxHeight)
          return resultTooLarge;
      } else
        return resultBadBreak;
    } else {
      int checkHeight = (getFontType(font) == 1) ? glyphHeightLessShadow(font) : h;
      if ((textWidth(font, text) > maxWidth) || (checkHeight > maxHeight))
        return resultTooLarge;
      else
        return 0;
    }
    return 0;
  }

  // Every line break must fall after a space, '-', '_' or '|'
  private static final boolean breaksOnlyAtWordEnds(String text, int maxWidth, int font) {
    int idx = 0;
    int len = text.length();
    int lineLength;
    // A measured line length of 0 ends the scan and counts as a match.
    while ((idx < len) && ((lineLength = measureLineLength(font, maxWidth, text, idx)) != 0)
        && ((idx += lineLength) < len)) {
      char chr;
      if (((chr = text.charAt(idx - 1)) != ' ') && (chr != '-') && (chr != '_') && (chr != '|'))
        return false;
    }
    return true;
  }

  public static final String unescapeUnicode(String input) {
    StringBuffer output = new StringBuffer();
    if (input != null) {
      // -2 marks that no escape was found, so the input is copied whole. Example: "a", an escape
      // of 0041, then "b" gives "aAb".
      int index = -2;
      int i = input.indexOf("\\u");
      int size = input.length();
      for (; i < size; i = input.indexOf("\\u", i + 1)) {
        if (i < 0)
          break;
        if (i > 0)
          output.append(input.substring(index >= 0 ? index + 6 : 0, i));
        // Each escape needs four hex digits; fewer at the end throws. Values above 7FFF also throw
        // because they are parsed as a short.
        output.append(parseHexChar(input.substring(i + 2, i + 6)));
        index = i;
      }
      if (index >= 0)
        output.append(input.substring(index + 6));
      else if (index == -2)
        output.append(input);
    }
    return output.toString();
  }

  public static final String parseHexChar(String text) {
    return String.valueOf((char) Short.parseShort(text.trim(), 16));
  }

  public static final int signum(int value) {
    if (value == 0)
      return 0;
    else if (value < 0)
      return -1;
    return 1;
  }

  public static final int max(int a, int b) {
    if (a <= b)
      return b;
    return a;
  }

  public static final int min(int a, int b) {
    if (a >= b)
      return b;
    return a;
  }

  public static final int clamp(int value, int min, int max) {
    if (value < min)
      return min;
    else if (value > max)
      return max;
    return value;
  }

  // Sine of an angle in degrees from the quarter-wave table, scaled by r (16.16 fixed point)
  public static final int scaledSin(int angle, int r) {
    long offset = 0L;
    // Negative angles wrap: -30 becomes 330 and reads -sineTable[30].
    if ((angle %= 360) < 0)
      angle += 360;
    switch (angle / 90) {
      case 0:
        offset = sineTable[angle];
        break;
      case 1:
        offset = sineTable[180 - angle];
        break;
      case 2:
        offset = -sineTable[angle - 180];
        break;
      case 3:
        offset = -sineTable[360 - angle];
        break;
      default:
        break;
    }
    // The long product avoids overflow before the shift. Example: an entry of 32768 (0.5) with r =
    // 100 gives 50.
    return (int) (offset * r >> 16);
  }

  public static final int randomBelow(int v) {
    int nextRandom = Clock.randomInt();
    // v must be positive. When randomInt returns Integer.MIN_VALUE the negation overflows and the
    // result is zero or negative.
    return (nextRandom < 0 ? -nextRandom : nextRandom) % v;
  }

  // Fills the whole array with zero-padded digits and returns the count of significant ones
  public static final int writeDecimal(char[] chars, int n) {
    int digits = 0;
    // Example: a 5-char array with n = 42 becomes "00042" and returns 2, while n = 0 returns 1.
    // Digits beyond the array are dropped, and a negative n writes characters below '0'.
    for (int i = chars.length - 1; i >= 0; i--) {
      if (n > 0)
        digits++;
      chars[i] = (char) ('0' + n % 10);
      n /= 10;
    }
    return max(1, digits);
  }

/*
 * Keeps all loading, sprite and font state in statics. midlet must be set before any resource is
 * read, since resources are located through its class.
 */

    // Replaces every "{<marker>M" placeholder in the buffer with the given text.
    public static final void replaceMarkers(StringBuffer buffer, int marker, String text) {
        for (int index = 0; index < buffer.length(); index++) {
            if (buffer.charAt(index) == '{') {
                int number = 0;
                int pos = index + 1;
                // At most three digits are read after the brace.
                while (pos < index + 4 && pos < buffer.length()) {
                    int digit;
                    if ((digit = buffer.charAt(pos) - '0') >= 0 && digit < 10) {
                        number = number * 10 + digit;
                        pos++;
                    } else {
                        if (digit == 'M' && number == marker) {
                            pos++;
                            buffer.delete(index, pos);
                            buffer.insert(index, text);
                            // Leaves index on the last inserted character, so inserted text is
                            // never rescanned. With empty text the character now at index is
                            // checked again.
                            index += text.length() - 1;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns field n, counting from 0, or null when there are fewer fields. Example: ("a,b,c", 1,
     * ',') gives "b".
     */
    public static final String nthField(String s, int n, char sep) {
        String field = null;
        int length = s.length();
        int start = 0;
        while (start < length) {
            int end;
            if ((end = s.indexOf(sep, start)) == -1) end = length;
            if (n == 0) {
                field = s.substring(start, end);
                break;
            }
            n--;
            start = end + 1;
        }
        return field;
    }

    public static final int bitCount(int value) {
        int count = 0;
        // The loop ends when the bit shifts past bit 31, so it always runs 32 times and counts the
        // sign bit; -1 gives 32.
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((value & bit) != 0) count++;
        }
        return count;
    }

    /**
     * Bits: 1 up (dy < 0), 2 right, 4 down, 8 left; zero on an axis sets neither bit. Example: dx
     * -3, dy 2 gives 12.
     */
    public static final int directionFlags(int dx, int dy) {
        int flags = 0;
        if (dx < 0) flags = 8;
        else if (dx > 0) flags = 2;
        if (dy < 0) flags |= 1;
        else if (dy > 0) flags |= 4;
        return flags;
    }

    public static final int axisFlags(int dx, int dy) {
        int dirFlags = directionFlags(dx, dy);
        int ax = dx, ay = dy;
        // Mask 10 keeps the horizontal bits and 5 the vertical ones; ties go horizontal. Example:
        // (3, -3) gives 2.
        if ((dx < 0 ? -ax : ax) >= (dy < 0 ? -ay : ay)) return dirFlags & 10;
        return dirFlags & 5;
    }

    public static final int horizontalStep(int flags) {
        // Opposing bits set together cancel to 0.
        return ((flags & 2) != 0 ? 1 : 0) + ((flags & 8) != 0 ? -1 : 0);
    }

    public static final int verticalStep(int flags) {
        return ((flags & 4) != 0 ? 1 : 0) + ((flags & 1) != 0 ? -1 : 0);
    }

    /**
     * Level and menu of -1 let only the key select records; it waits up to the frame budget and
     * skips gc.
     */
    public static final boolean isReady(int key) {
        return stepViewLoading(key, -1, -1, true, false);
    }

    public static final int getCurrentKey() {
        return currentKey;
    }

    public static final void requestReload() {
        reloadRequested = true;
    }

    /**
     * Does a single read into readBuffer, so the file must fit it. Returns 0 if the resource can't
     * be read and -1 for an empty one.
     */
    public static final int readResource(String name) {
        int length = 0;
        try {
                DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
                length = stream.read(readBuffer);
                stream.close();
        } catch (Exception ignored) {}
        return length;
    }

    public static final int readFully(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
        stream.readFully(buffer, offset, length);
        return length;
    }

    // Returns true once everything for the view is loaded and at least a second has passed.
    private static final boolean stepViewLoading(int key, int level, int menu, boolean waitFlag, boolean gcFlag) {
        // While anything is playing, one pending item is reported and the view never finishes.
        if (AppTHQsnoc.isAnyPlaying()) {
            stats[0] = 1;
            stats[1] = 0;
            return false;
        } else {
        boolean done = false;
        long now = Clock.now();

        if (!initialized) {
            loadStartTime = now;
            int pending;
            // Extras are counted once per cycle; initialized is cleared when a cycle finishes, so
            // the next call recounts.
            extrasSettled = (pending = queueRecordTasks(key)) == 0;
            if (!extrasSettled) {
                stats[0] = pending;
                stats[1] = 0;
            }
            initialized = true;
        }

        if (reloadRequested || key != currentKey || level != forcedSpriteFirst || menu != forcedSpriteLast) {
            reloadRequested = false;
            currentKey = key;
            forcedSpriteFirst = level;
            forcedSpriteLast = menu;
            // While extras are pending, stats[0] keeps their count and the sums below add to it.
            if (extrasSettled) {
                stats[0] = 0;
                stats[1] = 0;
            }

            int missing;
            imagesLoaded = (missing = countMissingImages()) == 0;
            int released;
            soundsCached = (released = releaseUnused()) == 0;
            int pendingStrings;
            stringsLoaded = (pendingStrings = countPendingStrings()) == 0;

            // stats[0] is the total to load and stats[1] rises by one per decoded image, so the
            // pair reads as progress.
            stats[0] += missing + released + pendingStrings;

            if (gcFlag) {
                System.gc();
            }
        } else if (stringsLoaded && imagesLoaded && soundsCached && extrasSettled) {
            // loadStartTime is set only at cycle start, so even a finished load waits a second from
            // the first call. A change of key, level or menu restarts settling but not this timer.
            if ((now - loadStartTime) >= 1000L) {
                initialized = false;
                done = true;
            }
        } else {
            int frameDelay = frameMillis;

            // frameMillis serves as a millisecond budget. With waitFlag, steps run until 60 ms pass
            // or nothing is left; without it exactly one step runs, since advanceLoad is evaluated
            // first.
            while (advanceLoad() && waitFlag && (Clock.now() - now) < frameDelay) {
            }
        }

        return done;
        }
    }

    // Runs one pending load step; returns false once nothing is left to load.
    private static boolean advanceLoad() {
        boolean stepped = true;
        // Stages run in fixed order (images, cache, strings, extras), and a stage starts only
        // after all earlier ones settle.
        if (!imagesLoaded) {
            imagesLoaded = loadImagesStep();
        } else if (!soundsCached) {
            openAudioStream();
            soundsCached = advanceCache();
        } else if (!stringsLoaded) {
            openStringStream();
            stringsLoaded = readNextString();
        } else if (!extrasSettled) {
            extrasSettled = midlet.runNextRecordTask();
        } else {
            stepped = false;
        }
        return stepped;
    }

    public static final void drawSprite(Graphics graphics, int spriteIndex, int x, int y) {
        drawSpriteFrame(graphics, spriteIndex, x, y, 0);
    }

    public static final void drawSpriteFrame(Graphics graphics, int spriteIndex, int x, int y, int frame) {
        drawRecord(graphics, spriteIndex, spriteRecords[spriteIndex], x, y, frame);
    }

    public static final boolean hasSprite(int spriteIndex) {
        if (spriteRecords[spriteIndex] != null) {
            return true;
        }
        return false;
    }

    /**
     * Head bytes 6 and 7 hold the cell width and height, read unsigned (0–255).
     */
    public static final int getSpriteWidth(int spriteIndex) {
        return spriteRecords[spriteIndex][6] & 0xFF;
    }

    public static final int getSpriteHeight(int spriteIndex) {
        return spriteRecords[spriteIndex][7] & 0xFF;
    }

    /**
     * Maps a record's frame number to its shared image index. The result is null until that image
     * is loaded, or after it was dropped.
     */
    public static final Image getImage(int spriteIndex, int frame) {
        return images[getFrameIndex(spriteIndex, frame)];
    }

    public static final void loadOutfits() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("/outfits"));
            // Layout: 3 skipped bytes, u16 image count, 3 bytes per image, u16 record count, the
            // records, then a u16 palette count and the palettes. Any exception stops loading,
            // leaving the rest unset.
            stream.skipBytes(3);
            imageCount = stream.readUnsignedShort();
            imageHeaders = new byte[imageCount][];
            imageNeeded = new byte[imageCount];
            images = new Image[imageCount];

            for (int i = 0; i < imageCount; ++i) {
                byte[] header = new byte[6];
                // The 3 bytes land in header[2..4]: mode, then a u16 kind. Bytes 0–1 and 5 are
                // filled from the records below.
                readFully(stream, header, 2, 3);
                imageHeaders[i] = header;
            }

            int recordCount = stream.readUnsignedShort();

            for (int i = 0; i < recordCount; ++i) {
                byte[] head = new byte[9];
                readFully(stream, head, 0, 9);
                int partCount;
                // readByte is signed, so a part count above 127 gives a negative array size and
                // ends loading.
                byte[] parts = new byte[(partCount = stream.readByte()) << 2];
                readFully(stream, parts, 0, partCount << 2);
                int frameCount;
                byte[] frames = new byte[(frameCount = stream.readUnsignedShort()) << 1];
                readFully(stream, frames, 0, frameCount << 1);
                // Rebuilt record: 9 head bytes, the part count at 9, 4 bytes per part, a u16 frame
                // count, then a u16 image index per frame. Example: 2 parts and 3 frames give 10 +
                // 8 + 2 + 6 = 26 bytes.
                byte[] record = new byte[10 + (partCount << 2) + 2 + (frameCount << 1)];
                spriteRecords[i] = record;
                System.arraycopy(head, 0, record, 0, 9);
                record[9] = (byte) partCount;
                System.arraycopy(parts, 0, record, 10, partCount << 2);
                record[10 + (partCount << 2)] = (byte) (frameCount >> 8);
                record[10 + (partCount << 2) + 1] = (byte) frameCount;
                System.arraycopy(frames, 0, record, 10 + (partCount << 2) + 2, frameCount << 1);

                int frameTotal = getFrameCount(i);

                for (int f = 0; f < frameTotal; ++f) {
                    int frameIndex = getFrameIndex(i, f);
                    // Each image takes its palette index (head 0–1) and head byte 8 from the
                    // record that uses it; when records share an image, the last one wins.
                    imageHeaders[frameIndex][0] = head[0];
                    imageHeaders[frameIndex][1] = head[1];
                    imageHeaders[frameIndex][5] = head[8];
                }
            }

            int tableCount;
            imagePalettes = new byte[tableCount = stream.readUnsignedShort()][];

            for (int i = 0; i < tableCount; ++i) {
                int length;
                // Each palette entry is 3 bytes, so the u16 count is multiplied by 3.
                byte[] table = new byte[length = stream.readUnsignedShort() * 3];
                readFully(stream, table, 0, length);
                imagePalettes[i] = table;
            }

            stream.close();
        } catch (Exception ignored) {}
    }

    public static final int countMissingImages() {
        int missing = 0;

        int index;
        for (index = 0; index < imageCount; ++index) {
            imageNeeded[index] = 0;
        }

        // Only records 0–68 are scanned. An image is kept if any visible record uses it; images no
        // longer used are dropped.
        for (index = 0; index < 69; ++index) {
            if (isSpriteInLoadSet(index)) {
                int frameTotal = getFrameCount(index);

                for (int f = 0; f < frameTotal; ++f) {
                    imageNeeded[getFrameIndex(index, f)] = 1;
                }
            }
        }

        for (index = 0; index < imageCount; ++index) {
            if (imageNeeded[index] == 0) {
                images[index] = null;
            } else if (images[index] == null) {
                missing++;
            }
        }

        cursor = 0;
        needSkip = true;

        return missing;
    }

    public static final boolean loadImagesStep() {
        boolean loaded = false;

        // Unneeded or already loaded images don't end the step; one call decodes at most one
        // image.
        while (cursor < imageCount && !loaded) {
            loaded = loadNextImage();
        }

        if (cursor == imageCount) {
            try {
                dataStream.close();
            } catch (Exception ignored) {}

            // Nulling the stream makes the next pass reopen /images from its start, matching the
            // cursor reset in countMissingImages.
            dataStream = null;

            return true;
        } else {
            return false;
        }
    }

    private static boolean loadNextImage() {
        boolean loaded = false;

        try {
            if (dataStream == null) {
                dataStream = new DataInputStream(midlet.getClass().getResourceAsStream("/images"));
                dataStream.skipBytes(5);
            }

            // Images come in runs sharing one kind, and each run has one pixel block (u16 width,
            // u16 height, width*height bytes). When the kind changes and the previous block was
            // never decoded, its header is read and its pixels skipped, so the stream lands on the
            // new block. The first run needs no skip.
            int kind = getImageKind(cursor);
            if (cursor != 0 && kind != getImageKind(cursor - 1)) {
                pixelsValid = false;
                if (needSkip) {
                    dataStream.skipBytes(readImageHeader());
                }
                needSkip = true;
            }

            // True when an earlier image of the same run is already decoded from the current
            // pixelBlock. decodeImage then reuses pixelBlock, because the stream has already passed this
            // block.
            boolean reusable = canReuseImage(kind, cursor);

            if (imageNeeded[cursor] == 1 && images[cursor] == null) {
                // Marks this run's block as consumed, so the next kind change does not skip past
                // the following block.
                needSkip = false;
                images[cursor] = loadCurrentImage(reusable);
                loaded = true;
            }
        } catch (Exception ignored) {}

        // The cursor advances even when decoding threw, so a failed image stays null for this
        // pass.
        cursor++;

        return loaded;
    }

    private static boolean isSpriteInLoadSet(int spriteIndex) {
        // Visible if the frame value shares a bit with currentKey, or the index lies in
        // forcedSpriteFirst..forcedSpriteLast. With both at -1, as isReady passes, only the key test applies.
        if (hasSprite(spriteIndex) && ((getTableValue(6, spriteIndex, 0) & currentKey) != 0 || forcedSpriteFirst <= spriteIndex && spriteIndex <= forcedSpriteLast)) {
            return true;
        }
        return false;
    }

    private static boolean canReuseImage(int kind, int frameIdx) {
        if (pixelsValid && frameIdx > 0 && kind == getImageKind(frameIdx - 1)) {
            if (images[frameIdx - 1] != null) {
                return true;
            }
            return canReuseImage(kind, frameIdx - 1);
        }
        return false;
    }

    private static int getImageKind(int frameIdx) {
        byte[] header = imageHeaders[frameIdx];
        return (header[3] & 0xFF) << 8 | header[4] & 0xFF;
    }

    private static int getFrameCount(int spriteIndex) {
        byte[] rec = spriteRecords[spriteIndex];
        int offset = 10 + ((rec[9] & 0xFF) << 2);
        return (rec[offset] & 0xFF) << 8 | rec[offset + 1] & 0xFF;
    }

    private static int getFrameIndex(int spriteIndex, int frame) {
        byte[] rec = spriteRecords[spriteIndex];
        int offset = 10 + ((rec[9] & 0xFF) << 2) + 2 + (frame << 1);
        return (rec[offset] & 0xFF) << 8 | rec[offset + 1] & 0xFF;
    }

    private static int readImageHeader() throws Exception {
        frameWidth = dataStream.readUnsignedShort();
        frameHeight = dataStream.readUnsignedShort();
        return frameWidth * frameHeight;
    }

    private static Image loadCurrentImage(boolean reusable) throws Exception {
        Image image = decodeImage(reusable);
        stats[1]++;
        return image;
    }

    private static final Image decodeImage(boolean skipHeader) throws Exception {
        byte[] header = imageHeaders[cursor];

        int paletteIndex = (header[0] & 0xFF) << 8 | header[1] & 0xFF;
        int mode = header[2] & 0xFF;

        if (!skipHeader) {
            frameWidth = dataStream.readUnsignedShort();
            frameHeight = dataStream.readUnsignedShort();
            pixelBlock = new byte[frameWidth * frameHeight];
            pixelsValid = true;

            readFully(dataStream, pixelBlock, 0, frameWidth * frameHeight);
        }

        byte[] palette = imagePalettes[paletteIndex];

        Image image = null;
        // Images whose record has a nonzero head byte 8 (copied into header[5]) produce no image.
        // null is returned but still counts in stats[1] and as a loaded step.
        if ((header[5] & 0xFF) <= 0) {
            image = createImageFromBytes(readBuffer, encodePng(readBuffer, pixelBlock, frameWidth, frameHeight, palette, mode));
        }

        return image;
    }

    private static final void drawRecord(Graphics graphics, int spriteIndex, byte[] rec, int x, int y, int frame) {
        int drawX = x + rec[4];
        int drawY = y + rec[5];
        int cw = rec[6] & 0xFF;
        int ch = rec[7] & 0xFF;
        byte align = rec[2];
        int partCount = rec[9] & 0xFF;
        int kind;

        if ((kind = rec[8] & 0xFF) > 0) {
            drawItem(kind, graphics, drawX, drawY, cw, ch, frame);
        } else {
            int period;
            byte timing;

            // The high bit of the timing byte scales the period by ten: 0x85 gives 50 frames per
            // part, 0x05 gives 5. A zero period with parts present throws ArithmeticException at
            // the division below.
            if (((timing = rec[3]) & 128) != 0) {
                period = ((timing & 127) * 10);
            } else {
                period = (timing & 127);
            }

            int seq = frame;
            byte extra = 0;

            if (partCount > 0) {
                // Each part is 4 bytes after the 10-byte head: frame, extra, signed dx, signed dy.
                // Example: period 5, three parts, frame 17 gives 17/5 = 3, then 3 % 3 = 0, so slot
                // 10.
                int slot = (10 + ((((frame / period) % partCount) << 2)));
                extra = rec[1 + slot];
                drawX += rec[2 + slot];
                drawY += rec[3 + slot];
                seq = rec[slot];
            }

            int needsTransform = 1;

            Image image = null;
            int offsetX = 0, offsetY = 0;

            // True only when the record holds at most one frame index: 10 bytes, 4 per part, 2 for
            // the count and 2 for one index fit under the +3 bound, while two indexes need +4.
            // Frame 0 is then drawn as a region unless the cell has a zero side or the image fits
            // it upright or turned a quarter.
            if (rec.length <= 10 + ((partCount) << 2) + 2 + 3) {
                image = getImage(spriteIndex, 0);
                int width = image.getWidth();
                int height = image.getHeight();
                if (cw == 0 || ch == 0 || width <= cw && height <= ch || height <= cw && width <= ch) {
                    needsTransform = 0;
                }
            } else {
                needsTransform = 0;
            }

            // Anchor bits are the MIDP Graphics values (8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER).
            // drawImageTransformed takes a top-left corner, so the anchor is applied by hand here,
            // while the other branch passes align straight to drawImage.
            if (needsTransform != 0) {
                if ((align & Graphics.RIGHT) > 0) {
                    drawX -= cw;
                } else if ((align & Graphics.HCENTER) > 0) {
                    drawX -= (cw >> 1);
                }

                if ((align & Graphics.BOTTOM) > 0) {
                    drawY -= ch;
                } else if ((align & Graphics.VCENTER) > 0) {
                    drawY -= (ch >> 1);
                }

                drawTile(graphics, drawX, drawY, cw, ch, image, seq, extra);
            } else {
                Image frameImage = getImage(spriteIndex, seq);
                int rotation;
                // Bits 0–1 of the part's extra byte pick a quarter turn, and bits 2–3 move up to
                // bits 13–14. Angles top out at 270, below 8192, so the OR never mixes them.
                // Example: extra 5 gives 90 | 8192 = 8282. Zero means a plain drawImage.
                if ((rotation = ((extra & 3) * 90) | ((extra & 12) << 11)) == 0) {
                    graphics.drawImage(frameImage, drawX, drawY, align);
                } else {
                    drawImageTransformed(graphics, frameImage, drawX, drawY, align, rotation);
                }
            }
        }
    }

    public static final Font getDefaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static final int drawText(int fontIndex, String s, int x, int y, int flags) {
        return drawTextLine(fontIndex, defaultGraphics, s, x, y, flags);
    }

    public static final int drawGlyphs(int fontIndex, Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
        int width = 0;
        // Only type 1 fonts draw; other types draw nothing and report 0, as do the measuring
        // helpers below.
        if (fontInfo[fontIndex][0] == 1) {
            width = drawGlyphRun(fontIndex, graphics, text, start, count, x, y, flags);
        }

        return width;
    }

    public static final int drawTextLine(int fontIndex, Graphics graphics, String s, int x, int y, int flags) {
        return drawGlyphs(fontIndex, graphics, s, 0, s.length(), x, y, flags);
    }

    public static final int glyphAdvance(int fontIndex, char c) {
        int width = 0;
        if (fontInfo[fontIndex][0] == 1) {
            width = glyphAdvanceFor(fontInfo[fontIndex], c);
        }

        return width;
    }

    public static final int glyphSpacing(int fontIndex, char c) {
        int width = 0;
        if (fontInfo[fontIndex][0] == 1) {
            width = glyphSpacingFor(fontInfo[fontIndex], c);
        }

        return width;
    }

    public static final int textWidth(int fontIndex, Object text) {
        int width;
        if (text instanceof String) {
            width = measureText(fontIndex, text, 0, ((String) text).length());
        } else {
            // Anything that isn't a String must be a char[], or the cast throws.
            width = measureText(fontIndex, text, 0, ((char[]) text).length);
        }

        return width;
    }

    public static final int measureText(int fontIndex, Object text, int start, int count) {
        int width = 0;
        if (fontInfo[fontIndex][0] == 1) {
            width = measureGlyphRun(fontIndex, text, start, count);
        }

        return width;
    }

    public static final int fontAscent(int fontIndex) {
        int ascent = 0;
        if (fontInfo[fontIndex][0] == 1) {
            ascent = computeFontAscent(fontIndex);
        }

        return ascent;
    }

    public static final int fontHeight(int fontIndex) {
        int height = 0;
        if (fontInfo[fontIndex][0] == 1) {
            height = computeLineHeight(fontIndex);
        }

        return height;
    }

    public static final boolean hasUnmappedChars(String s, int fontIndex) {
        int length = s.length();

        for (int i = 0; i < length; i++) {
            char ch;
            // Brace, bar and underscore are skipped; only -2 counts as unmapped, so spaces pass.
            if ((ch = s.charAt(i)) != '{' && ch != '}' && ch != '|' && ch != '_') {
                if (findChar(fontIndex, ch) == -2) return true;
            }
        }

        return false;
    }

    public static final int getFontType(int fontIndex) {
        return fontInfo[fontIndex][0];
    }

    public static final void loadFonts() {
        readResource("/fnt");
        // /fnt: 3 skipped bytes, a signed count byte, that many u16-length glyph tables, then a
        // font count byte and u16-length font records.
        int pos = 3;

        glyphMetrics = new byte[readBuffer[pos++]][];

        for (int i = 0; i < glyphMetrics.length; i++) {
            int len = (readBuffer[pos++] & 0xFF) << 8 | (readBuffer[pos++] & 0xFF);
            glyphMetrics[i] = new byte[len];
            System.arraycopy(readBuffer, pos, glyphMetrics[i], 0, len);
            pos += len;
        }

        byte fontCount = readBuffer[pos++];

        for (int i = 0; i < fontCount; i++) {
            int len = (readBuffer[pos++] & 0xFF) << 8 | (readBuffer[pos++] & 0xFF);
            fontInfo[i] = new byte[len];
            System.arraycopy(readBuffer, pos, fontInfo[i], 0, len);
            pos += len;
        }

        // The first four font records must exist. Type 0 maps to a device font, and the style byte
        // masks match Font constants: 96 face (MONOSPACE 32, PROPORTIONAL 64), 7 style, 24 size
        // (SMALL 8, LARGE 16).
        for (int i = 0; i < 4; i++) {
            if (fontInfo[i][0] == 0) {
                byte style = fontInfo[i][1];
                fonts[i] = Font.getFont(style & 96, style & 7, style & 24);
            }
        }
    }

    private static final int drawGlyphRun(int fontIndex, Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
        if (count == 0) return 0;
        byte[] info = fontInfo[fontIndex];
        boolean isString = text instanceof String;
        int lineY = y + info[3];
        byte glyphSet = info[7];
        byte shadowSet = info[9];
        int hasShadow = (info[8] != 0) ? 1 : 0;
        int lineHeight = computeLineHeight(fontIndex);
        int cursorW = getSpriteWidth(glyphSet);
        byte shadowOffset = info[6];

        // Flags are Graphics anchor values; 64 (BASELINE) lifts the line by its height less
        // info[4].
        if ((flags & 8) > 0) {
            x -= measureGlyphRun(fontIndex, text, start, count);
        } else if ((flags & 1) > 0) {
            x -= (measureGlyphRun(fontIndex, text, start, count) >> 1);
        }

        if ((flags & 32) > 0) {
            lineY -= lineHeight;
        } else if ((flags & 2) > 0) {
            lineY -= (lineHeight >> 1);
        } else if ((flags & 64) > 0) {
            lineY -= (lineHeight - info[4]);
        }

        int startX = x;
        int spacing = 0;

        for (int k = start; k < (start + count); ++k) {
            int curX = x + spacing;
            char ch = (isString) ? ((String) text).charAt(k) : ((char[]) text)[k];
            int glyph = findChar(fontIndex, ch);
            spacing = glyphSpacingFor(info, ch);

            if (glyph == -2) {
                graphics.setColor(0xFF0000);
                fillRect(graphics, curX, lineY, cursorW, lineHeight);
            } else if (glyph != -1) {
                drawSpriteFrame(graphics, glyphSet, curX, lineY, glyph);

                int shadow;
                // Shadows come from sprite info[9], shifted down by info[6], and are drawn after
                // the glyph, only when info[8] is nonzero.
                if (hasShadow != 0 && (shadow = glyphShadowIndex(fontIndex, ch)) != -1) {
                    drawSpriteFrame(graphics, shadowSet, curX, lineY + shadowOffset, shadow);
                }
            }

            x = curX + glyphAdvanceFor(info, ch);

            // A trailing unmapped character adds its own gap, since no later character would apply
            // it.
            if (glyph == -1 && k == (start + count - 1)) {
                x += spacing;
            }
        }

        return (count == 0) ? 0 : (x - startX);
    }

    private static final int findChar(int fontIndex, char ch) {
        // Codes 33–339 (307 characters) index the table, and its second 307 bytes hold shadow
        // frames. -1 means no glyph, as for a space; -2 means the font lacks the character, which
        // is drawn as a red box.
        if (ch >= 33 && ch <= 339) {
            byte set = fontInfo[fontIndex][11];
            return glyphMetrics[set][ch - 33];
        } else {
            return -1;
        }
    }

    private static final int glyphShadowIndex(int fontIndex, char ch) {
        if (ch >= 33 && ch <= 339) {
            byte set = fontInfo[fontIndex][11];
            return glyphMetrics[set][307 + ch - 33];
        } else {
            return -1;
        }
    }

    /**
     * A mapped character moves x by this advance, and the next one starts after its spacing. The
     * two sum to info[12 + c], or to info[1] for fixed widths. Example: info[1] 2, cell 8, width 5
     * give advance 11 and spacing -6, so 5 net.
     */
    private static final int glyphAdvanceFor(byte[] info, char ch) {
        if (ch >= 33 && ch <= 339) {
            if (info[10] != 0) {
                return info[12 + (ch - 33)] - info[1] + getSpriteWidth(info[7]);
            } else {
                return getSpriteWidth(info[7]);
            }
        } else {
            return 0;
        }
    }

    private static final int glyphSpacingFor(byte[] info, char ch) {
        if (ch >= 33 && ch <= 339) {
            return info[1] - getSpriteWidth(info[7]);
        } else {
            // Characters outside the table use info[2] as their gap, or the full cell width when
            // info[2] is negative.
            if (info[2] < 0) {
                return getSpriteWidth(info[7]);
            } else {
                return info[2];
            }
        }
    }

    // ============ Fonts ============
    private static final int measureGlyphRun(int i, Object text, int offset, int len) {
        // Sums glyph advances over len characters from offset, for a String or a char[]. Spacing
        // is added for every glyph except the one at the last index. An empty range returns 0.
        byte fi[] = fontInfo[i];
        if (len == 0) {
            return 0;
        }

        int width = 0;
        String string = null;
        char[] char_array = null;

        if (text instanceof String) {
            string = (String) text;
        } else {
            char_array = (char[]) text;
        }

        for (int ch_index = len - 1; ch_index >= 0; ch_index--) {
            char c = 0;
            if (string != null) {
                c = string.charAt(offset + ch_index);
            } else {
                c = char_array[offset + ch_index];
            }

            if (c == '|') {
                /* Ignore */
            } else if (c == '}') {
                // The scan runs backwards, so '}' hides itself and the two characters before it;
                // the loop's own decrement takes the third step.
                ch_index -= 2;
            } else {
                width += glyphAdvanceFor(fi, c);
                if (ch_index < len - 1) {
                    width += glyphSpacingFor(fi, c);
                }
            }
        }

        return width;
    }

    public static final int glyphHeightLessShadow(int i) {
        byte fi[] = fontInfo[i];

        return getSpriteHeight(fi[7]) - fi[6];
    }

    private static final int computeFontAscent(int i) {
        byte fi[] = fontInfo[i];

        return getSpriteHeight(fi[7]) + fi[3] + fi[4];
    }

    private static final int computeLineHeight(int i) {
        byte fi[] = fontInfo[i];

        return getSpriteHeight(fi[7]) + fi[3] + fontInfo[i][5];
    }

    /**
     * Each call moves counter to the next font and builds currentLabel from every character in
     * '!'..339 that findChar finds. Fonts not of type 1, or missing either image, are skipped by
     * recursion at most four levels deep. Past font 3, counter returns to -1 and the label clears.
     */
    public static final void showNextFontCharset() {
        counter++;
        if (counter >= 4) {
            /* All fonts tried */
            counter = -1;
            currentLabel = null;
            markDirty(true);
            return;
        }
        byte type = fontInfo[counter][0];
        if (type != 1) {
            /* Only fonts of type 1 are listed */
            showNextFontCharset();
            return;
        }
        if (getImage(fontInfo[counter][7], 0) == null || getImage(fontInfo[counter][9], 0) == null) {
            showNextFontCharset();
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (char c = '!'; c <= 339; c++) {
            int glyph = findChar(counter, c);
            if (glyph == -1 || glyph == -2) {
                /* Character not found */
                continue;
            }
            sb.append(c);
        }
        currentLabel = sb.toString();
    }

    public static final void drawFontCharset(Graphics g, int w, int h) {
        if (currentLabel != null) {
            g.setColor(0x666666);

            fillRect(g, 0, 0, w, h);
            drawWrappedText(g, 0, 0, w, h, currentLabel, counter, counter, 6);
        }
    }

    // ============ Input ============

    public static final int getDpadMask() {
        // Only one direction is reported; with several held, action 1 wins, then 6, 2 and 5.
        if (isHeld(1))
            return 0x0001;

        if (isHeld(6))
            return 0x0004;

        if (isHeld(2))
            return 0x0008;

        if (isHeld(5))
            return 0x0002;

        return 0;
    }

    public static final boolean isFiredKey(int key) {
        // Negative key codes use their own mask, indexed by the negated code.
        return key >= 0 ? (firedKeys & (1L << key)) > 0L : (firedNegKeys & (1L << -key)) > 0L;
    }

    public static final boolean isHeld(int i) {
        return (heldKeys & (1L << i)) > 0L;
    }

    public static final void clearHeld() {
        heldKeys = 0L;
    }

    public static final void clearFired() {
        firedNegKeys = firedKeys = 0L;
    }

    public static final int getLastKey() {
        return lastKey;
    }

    public static final int getKeyDownTime() {
        return keyDownTime;
    }

    public static final int getKeyUpTime() {
        return keyUpTime;
    }

    public static final void resetKeyTimes() {
        keyDownTime = keyUpTime = 0;
    }

    public static final int getKeyDownTimeSigned(int expectedDownTime, int maxAge) {
        int ms = getClockValue();
        int kt = getKeyDownTime();
        int ut = getKeyUpTime();

        // Returns the negated down time only when expectedDownTime equals it and the key was
        // released since, or pressed less than maxAge ms ago. Example: down at 1000, no release,
        // now 1050, maxAge 100, expectedDownTime 1000 gives -1000.
        if (expectedDownTime == kt && (kt < ut || (ms - kt) < maxAge)) {
            return -kt;
        }

        return kt;
    }

    /**
     * Applies the releases parked by onKeyReleased. drawFrame calls this only when not paused, so
     * a tap stays visible through at least one updated frame.
     */
    public static final void clearPendingKeys() {
        heldKeys &= ~pendingReleases;
        pendingReleases = 0L;
        firedKeys &= ~pendingKeyReleases;
        pendingKeyReleases = 0L;
        firedNegKeys &= ~pendingNegKeyReleases;
        pendingNegKeyReleases = 0L;
    }

    public static final void onKeyPressed(int keyCode) {
        synchronized (lock) {
            // The mark is taken before the zero check, so even a zero code stamps the current
            // signal; onKeyReleased compares against it to decide whether a release must wait.
            keyEventMark = tickCount;
            if (keyCode == 0) {
                return;
            }

            lastKey = keyCode;
            keyDownTime = getClockValue();

            // Fired bits are recorded before handleSystemKey, so soft keys also show as fired.
            // Codes outside -63..63 get no bit.
            if (keyCode >= 0 && keyCode <= 63) {
                firedKeys |= 1L << keyCode;
                // A new press cancels a parked release of the same key, so press, release, press
                // within one signal leaves it fired.
                pendingKeyReleases &= ~(1L << keyCode);
            } else if (keyCode < 0 && keyCode >= -63) {
                firedNegKeys |= 1L << -keyCode;
                pendingNegKeyReleases &= ~(1L << -keyCode);
            }

            // A consumed system key sets no held action bit and skips the rest of the chain.
            if (handleSystemKey(keyCode)) {
                return;
            }

            int action = keyToAction(keyCode);

            if (action != 0) {
                heldKeys |= 1L << action;
                pendingReleases &= ~(1L << action);
            }

            // Handlers run in this order, and the first that reports the key consumed ends the
            // chain; only an unclaimed key reaches activate.
            handleKeyCode(keyCode);

            if (triggerPending()) {
                return;
            }

            if (handleSelectionKeys()) {
                return;
            }

            if (action != 0 && handleAction(action)) {
                return;
            }

            activate(56);
        }
    }

    public static final void onKeyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) {
                return;
            }

            keyUpTime = getClockValue();

            // A release in the same signal as its press is not applied at once. If a signal has
            // passed since the press, the fired bit clears now. Otherwise it is parked in the
            // pending masks, so a quick tap still reads as fired for one drawFrame, where
            // clearPendingKeys drops it.
            if (tickCount > keyEventMark) {
                if (keyCode >= 0 && keyCode <= 63) {
                    firedKeys &= ~(1L << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    firedNegKeys &= ~(1L << -keyCode);
                }
            } else {
                if (keyCode >= 0 && keyCode <= 63) {
                    pendingKeyReleases |= 1L << keyCode;
                } else if (keyCode < 0 && keyCode >= -63) {
                    pendingNegKeyReleases |= 1L << -keyCode;
                }
            }

            int action = keyToAction(keyCode);

            // Releases follow the same deferral rule as the fired bits above, on the action bit
            // instead of the key code.
            if (keyToAction(keyCode) != 0) {
                if (tickCount > keyEventMark) {
                    heldKeys &= ~(1L << action);
                } else {
                    pendingReleases |= 1L << action;
                }
            }
        }
    }

    /**
     * count is the item count. index moves by step, then wraps when overflow is set or clamps
     * otherwise. With 5 items, -1 from 0 gives 4 or 0. Input is cleared after a move, so one press
     * moves one step.
     */
    public static final int moveCursor(int index, int count, boolean overflow, int step) {
        if (step != 0) {
            index += step;

            count -= 1;

            if (index < 0) {
                index = overflow ? count : 0;
            }

            if (index > count) {
                index = overflow ? 0 : count;
            }

            clearHeld();
            clearFired();
        }

        return index;
    }

    public static final int stepCursor(int index, int count, boolean overflow) {
        return moveCursor(index, count, overflow, verticalStep(getDpadMask()));
    }

    public static final int keyToAction(int keyCode) {
        if (keyCode == 0) {
            return 8;
        }

        // Soft keys map to no action; handleSystemKey deals with them.
        if (keyCode == -6) {
            return 0;
        }

        if (keyCode == -7) {
            return 0;
        }

        if (keyCode == '7') {
            return 9;
        }

        if (keyCode == '9') {
            return 10;
        }

        if (keyCode == '1') {
            return 11;
        }

        if (keyCode == '3') {
            return 12;
        }

        if (keyCode == -5) {
            return 8;
        }

        if (keyCode == -1) {
            return 1;
        }

        if (keyCode == -2) {
            return 6;
        }

        if (keyCode == -3) {
            return 2;
        }

        if (keyCode == -4) {
            return 5;
        }

        return 0;
    }

    /* '*' starts a code, digits are collected as hex nibbles, '#' applies it */
    private static final void handleKeyCode(int keyCode) {
        if (keyCode == '*') {
            pendingCode = 0;
            return;
        }

        if (keyCode == '#') {
            // handleEnteredCode sees every entered code, including those handled specially below.
            handleEnteredCode(pendingCode);

            if (pendingCode == '\u0787' && getLangCode() != null) {
                runSelfCheck();
            }

            if (pendingCode == 0x368) {
                showNextFontCharset();
            }

            pendingCode = -1;
            return;
        }

        if (keyCode < '0' || keyCode > '9') {
            return;
        }

        // Each digit fills one hex nibble, so *, 3, 6, 8 leaves 0x368 and *, 7, 8, 7 leaves 0x787.
        // Only the last eight digits fit. After '#' the code is -1, and digits typed without a new
        // '*' keep it negative until eight of them have shifted the ones out.
        pendingCode <<= 4;
        pendingCode |= keyCode - '0';
    }

    // ============ State ============

    public static final void loadRecordStore(String name) {
        // Reads record 1 into readBuffer for readRecord. A missing store, an empty one or any
        // exception ends in resetRecord(name). openRecordStore with false throws for a missing store, so
        // that case arrives through the catch. An opened store is closed in every case.
        RecordStore recordstore = null;
        try {
            if ((recordstore = RecordStore.openRecordStore(name, false)) == null) {
                resetRecord(name);
                return;
            }

            if (recordstore.getNumRecords() == 0) {
                recordstore.closeRecordStore();
                resetRecord(name);
                return;
            }

            recordstore.getRecord(1, readBuffer, 0);
            readRecord(name, readBuffer, 0);

            recordstore.closeRecordStore();
        } catch (Exception _ex) {
            closeStore(recordstore);
            resetRecord(name);
        }
    }

    private static void closeStore(RecordStore recordstore) {
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * writeRecord fills readBuffer and returns the length to store. The first save adds record 1;
     * later ones overwrite it. Failures are dropped silently, and the store is closed.
     */
    public static final void saveRecordStore(String name) {
        RecordStore recordstore = null;
        try {
            int length = writeRecord(name, readBuffer, 0);

            recordstore = RecordStore.openRecordStore(name, true);

            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(readBuffer, 0, length);
            } else {
                recordstore.setRecord(1, readBuffer, 0, length);
            }

            recordstore.closeRecordStore();
        } catch (Exception _ex) {
            closeStore(recordstore);
        }
    }

    /**
     * Big-endian; the first byte needs no mask because its sign lands in the top bits. 80 00 00 01
     * reads as -2147483647.
     */
    public static final int readInt(byte data[], int offset) {
        return data[offset] << 24
                | (data[offset + 1] & 0xff) << 16
                | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    /**
     * Writes value big-endian, e.g. 0x01020304 as 01 02 03 04, and returns the offset just past it.
     */
    public static final int writeInt(byte data[], int offset, int value) {
        data[offset++] = (byte) (value >> 24);

        data[offset++] = (byte) (value >> 16);

        data[offset++] = (byte) (value >> 8);

        data[offset++] = (byte) value;

        return offset;
    }

    // ============ Resources ============
    public static final int getTableValue(int frameSet, int row, int offset) {
        return tableData[frameSet][columnCounts[frameSet] * row + offset];
    }

    public static final int getTableRowCount(int i) {
        return tableData[i].length / columnCounts[i];
    }

    /**
     * Parses /db into tableData. After a 3-byte header come the set count, then per set the column
     * count, one byte width per column, the row count, and the values row by row. columnCounts
     * keeps the stride used by getTableValue and getTableRowCount.
     */
    public static final void loadTables() {
        readResource("/db");
        int pos = 3;

        int totalSets = readBuffer[pos++];
        tableData = new int[totalSets][];
        columnCounts = new int[totalSets];

        for (int i = 0; i < totalSets; i++) {
            int columns = readBuffer[pos++];
            byte byteWidths[] = new byte[columns];

            for (int j = 0; j < columns; j++) {
                byteWidths[j] = readBuffer[pos++];
            }

            // The row count is 16-bit big-endian unsigned; the set and column counts are single
            // signed bytes.
            int rows = (readBuffer[pos++] & 0xff) << 8 | readBuffer[pos++] & 0xff;
            int setData[] = new int[rows * columns];
            int idx = 0;

            for (int j = 0; j < rows; j++) {
                for (int k = 0; k < columns; k++) {
                    int value = 0;

                    // Values are big-endian over byteWidths[k] bytes, and only the first byte
                    // keeps its sign. Example: FF 10 reads as -240, 00 10 as 16; a width of 0
                    // gives 0.
                    for (int byteStart = 0; byteStart < byteWidths[k]; byteStart++) {
                        value <<= 8;
                        int b = readBuffer[pos++];
                        if (byteStart > 0) {
                            b &= 0xff;
                        }
                        value |= b;
                    }

                    setData[idx++] = value;
                }
            }

            tableData[i] = setData;
            columnCounts[i] = columns;
        }
    }

    public static final Image loadImage(String imagePath) {
        try {
            return Image.createImage(imagePath);
        } catch (Exception _ex) {
            return null;
        }
    }

    public static final Image createImageFromBytes(byte imagedata[], int length) {
        return Image.createImage(imagedata, 0, length);
    }

    /**
     * The last two arguments reach DirectGraphics.drawImage as anchor and manipulation, which is
     * how drawTile passes them.
     */
    public static final void drawImageTransformed(Graphics g, Image image, int x, int y, int anchor, int manipulation) {
        DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, manipulation);
    }

    public static final void drawTile(Graphics g, int cx, int cy, int w, int h, Image image, int frame, int ops) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        // w must not exceed the image width; a zero tilesPerRow makes the modulo below throw
        // ArithmeticException. Frames run row-major: on a 64-pixel-wide sheet with 16x16 tiles,
        // frame 5 starts at (16, 16).
        int tilesPerRow = imgWidth / w;

        int srcX = (frame % tilesPerRow) * w;
        int srcY = (frame / tilesPerRow) * h;

        int clipLeft = max(cx, clipX);
        // The clip is narrowed to the tile's cell on screen, so drawing the whole sheet shows only
        // one tile; the caller's clip is restored at the end.
        int clipTop = max(cy, clipY);
        setClipRect(g, clipLeft, clipTop,
                min(cx + w, clipX + clipW) - clipLeft,
                min(cy + h, clipY + clipH) - clipTop);

        boolean swapped = false;
        int tmp;

        // Bits 0-1 rotate in 90 degree steps. The tile origin is remapped into the rotated image,
        // and for 90 and 270 width and height trade places.
        switch (ops & 3) {
            case 1:
                tmp = srcX;
                srcX = srcY;
                srcY = imgWidth - tmp - w;
                swapped = true;
                break;
            case 2:
                srcX = imgWidth - srcX - w;
                srcY = imgHeight - srcY - h;
                break;
            case 3:
                tmp = srcX;
                srcX = imgHeight - srcY - h;
                srcY = tmp;
                swapped = true;
                break;
        }

        int offsetX;
        int offsetY;

        // Bits 2-3 flip; the offset is measured from the opposite edge of the possibly rotated
        // image. Each branch ends with the image position that puts the tile at (cx, cy).
        switch (ops & 12) {
            case 4:
                offsetX = swapped
                        ? imgHeight - (srcX + h)
                        : imgWidth - (srcX + w);
                offsetY = 0;
                offsetX = cx - offsetX;
                offsetY = cy - srcY;
                break;
            case 8:
                offsetX = 0;
                offsetY = swapped
                        ? imgWidth - (srcY + w)
                        : imgHeight - (srcY + h);
                offsetX = cx - srcX;
                offsetY = cy - offsetY;
                break;
            case 12:
                offsetX = swapped
                        ? imgHeight - (srcX + h)
                        : imgWidth - (srcX + w);
                offsetY = swapped
                        ? imgWidth - (srcY + w)
                        : imgHeight - (srcY + h);
                offsetX = cx - offsetX;
                offsetY = cy - offsetY;
                break;
            default:
                offsetX = srcX;
                offsetY = srcY;
                offsetX = cx - offsetX;
                offsetY = cy - offsetY;
                break;
        }

        // Rotation bits give 0, 90, 180 or 270; flip bit 4 becomes 0x2000 and bit 8 becomes
        // 0x4000, the DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL values. With neither set,
        // plain Graphics.drawImage is used.
        int manipulation = (ops & 3) * 90 | (ops & 12) * (0x800);
        if (manipulation == 0) {
            g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageTransformed(g, image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT, manipulation);
        }

        /* Restore what we broke */
        setClipRect(g, clipX, clipY, clipW, clipH);
    }

    public static void runGameLoop() {
        while (!isThreadSlotStale(3)) {
            long time = Clock.now();

            incrementTick();

            int updateTime = (int) (Clock.now() - time);

            screen.repaintNow();

            // One frame lasts frameMillis ms: with 60 and a 45 ms update the thread sleeps 15 ms.
            // The 10 ms floor still yields when an update overruns.
            int syncDelay = max(10, frameMillis - updateTime);

            try {
                Thread.sleep(syncDelay);
            } catch (Exception _ex) {
                /* Ignore */
            }
        }
    }

    public static void startGameLoop() {
        startThread(3);
    }

    public static void stopGameLoop() {
        clearThread(3);
    }

    public static void endGameLoop() {
        clearThread(3);
    }

    public static void drawFrame(Graphics g, int width, int height) {
        // Timers, state and parked key releases advance only when not paused; rendering and the
        // overlay still run.
        if (!isPausedState()) {
            updateChannels();
            updateState();
            clearPendingKeys();
        }

        setClipRect(g, 0, 0, width, height);

        paintState(g);
        triggerPending();
    }

    public static boolean handleSystemKey(int keyCode) {
        // While paused every key is consumed; only -6 resumes.
        if (isPausedState()) {
            if (keyCode == -6) {
                notifyStart();
            }

            return true;
        }

        // Each soft key falls back to a second slot when the first takes nothing.
        if (keyCode == -6) {
            if (tryFireSoftKey(0)) {
                return true;
            }

            return tryFireSoftKey(5);
        }

        if (keyCode == -7) {
            if (tryFireSoftKey(1)) {
                return true;
            }

            return tryFireSoftKey(3);
        }

        if (keyCode == 0) {
            return tryFireSoftKey(3);
        }

        return false;
    }

    /* ============ Language ============ */
    public static String getLangCode() {
        return langCode;
    }

    public static int getLangIndex() {
        return langIndex;
    }

    public static int getLangCount() {
        return langCount;
    }

    public static void drawLanguageMenu() {
        Graphics xg = defaultGraphics;
        int wdt = 352;
        int hgt = 416;
        int xofs = 0;
        int yofs = 0;

        /* Clip to the screen */
        setClipRect(xg, xofs, yofs, wdt, hgt);

        /* Background */
        xg.setColor(0xFFFFFF);
        fillRect(xg, xofs, yofs, wdt, hgt);

        /* Text */
        int itemSpace = 0;
        Font font = getDefaultFont();
        int fontHeight = font.getHeight();
        itemSpace = fontHeight + 2;
        int middleHeight = hgt - itemSpace;
        // The guard avoids dividing by zero when no languages are listed.
        int itemHeight = min(itemSpace, middleHeight / (langCount == 0 ? 1 : langCount));
        xg.setFont(font);
        int rx = wdt >> 1;
        int py = (middleHeight >> 1) - (langCount * itemHeight >> 1);
        int ioff = xofs + 1;

        for (int i = 0; i < langCount; i++) {
            String text = getLanguageName(i);

            if (langIndex == i) {
                // The selected name gets a one-pixel outline from four shifted copies drawn before
                // the colored text.
                xg.setColor(0x444444);
                xg.drawString(text, rx, py + ioff + 1, Graphics.TOP | Graphics.HCENTER);
                xg.drawString(text, rx, py + ioff - 1, Graphics.TOP | Graphics.HCENTER);
                xg.drawString(text, rx + 1, py + ioff, Graphics.TOP | Graphics.HCENTER);
                xg.drawString(text, rx - 1, py + ioff, Graphics.TOP | Graphics.HCENTER);
                xg.setColor(0x990099);
                xg.drawString(text, rx, py + ioff, Graphics.TOP | Graphics.HCENTER);
            } else {
                xg.setColor(0x444444);
                xg.drawString(text, rx, py + ioff, Graphics.TOP | Graphics.HCENTER);
            }

            py += itemHeight;
        }

        /* Soft key labels */
        xg.setColor(0x444444);
        String selectText = getSelectText();
        String exitText = getExitText();

        xg.drawString(selectText, 2, hgt - 2, Graphics.BOTTOM | Graphics.LEFT);
        xg.drawString(exitText, wdt - 2, hgt - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void confirmLanguage() {
        setLanguageAndSave(langIndex);
    }

    public static void setLanguageAndSave(int langIndex) {
        // Offsets are reloaded and cached strings dropped only when a language was already set;
        // the first choice leaves them untouched.
        boolean unset = langCode == null;

        setLanguageIndex(langIndex);
        saveRecordStore("snocla");

        if (!unset) {
            loadStringOffsets();

            /* Clear fetched strings */
            for (int i = 0; i < strings.length; i++) {
                strings[i] = null;
            }

            System.gc();
            // The menu that changed the language is drawn again at once, so its strings load now.
            countPendingStrings();
            openStringStream();
            while (!readNextString()) {
            }
        }
    }

    public static String getResumeText() {
        // The fields must stay in the order of "en,de,es,fr,it", since the language's position
        // there picks the field.
        return nthField("Resume,Weiter,Seguir,Retour,Riprendi", indexOfLang("en,de,es,fr,it", langCode), ',');
    }

    public static String getPausedText() {
        return nthField("Paused,Pausiert,En pausa,Pause,In pausa", indexOfLang("en,de,es,fr,it", langCode), ',');
    }

    public static String getExitText() {
        return nthField("Exit,Been.,Salir,Quit.,Esci", indexOfLang("en,de,es,fr,it", langCode), ',');
    }

    public static String getSelectText() {
        return nthField("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfLang("en,de,es,fr,it", langCode), ',');
    }

    /**
     * Positions in the possibly filtered langList are mapped through the full code list, so each
     * name matches its code.
     */
    private static String getLanguageName(int index) {
        String langCode = nthField(langList, index, ',');

        return nthField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLang("en,de,es,fr,it", langCode), ',');
    }

    public static String[] getLanguageNames() {
        String[] strings = new String[langCount];

        for (int i = 0; i < langCount; i++) {
            strings[i] = getLanguageName(i);
        }

        return strings;
    }

    public final void cycleLanguage() {
        // Input is cleared after a step so one press moves one entry.
        int dir = verticalStep(getDpadMask());

        if (dir != 0) {
            setLanguageIndex(langIndex + dir);

            clearFired();
            clearHeld();

            markDirty(true);
        }
    }

    private static void loadLanguageList() {
        // Without the Multi-Language-Options property all five languages are offered; otherwise
        // unsupported codes are dropped and the order kept.
        String list = midlet.getAppProperty("Multi-Language-Options");

        if (list == null) {
            langList = "en,de,es,fr,it";
            return;
        }

        list = list.trim();
        int numTestLangs = countItems(list);

        /* Create filtered list of values */
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < numTestLangs; i++) {
            String lang = nthField(list, i, ',');
            if (indexOfLang("en,de,es,fr,it", lang) == -1) {
                /* Language code is not supported */
                continue;
            }

            /* Add to list */
            if (sb.length() != 0) {
                sb.append(",");
            }

            sb.append(lang);
        }

        langList = sb.toString();
    }

    private static int indexOfLang(String list, String key) {
        int count = countItems(list);

        for (int i = 0; i < count; i++) {
            String langCode = nthField(list, i, ',');
            if (langCode.equals(key)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Counts commas plus one: "en,de,fr" gives 3. A comma at index 0 is not counted.
     */
    private static int countItems(String list) {
        int numfields = 0;
        int ended = -1;

        do {
            if ((ended = list.indexOf(",", ended + 1)) != 0) {
                numfields++;
            }
        } while (ended != -1);

        return numfields;
    }

    /**
     * Returns true when the player should still choose because no saved index in range was found.
     * A single language is chosen silently; otherwise the locale's language or the first entry is
     * preselected.
     */
    public static boolean initLanguage() {
        loadLanguageList();

        langCount = countItems(langList);
        // -1 marks no choice, so only an index in range after loadRecordStore counts as saved.
        langIndex = -1;

        if (langCount == 1) {
            setLanguageIndex(0);
            return false;
        }

        loadRecordStore("snocla");

        if (langIndex >= 0 && langIndex < langCount) {
            setLanguageIndex(langIndex);

            return false;
        }

        selectLocaleLanguage();

        if (langIndex == -1) {
            setLanguageIndex(0);
        }

        return true;
    }

    private static void selectLocaleLanguage() {
        String localeLang = detectLocale();

        if (localeLang != null) {
            for (int i = 0; i < langCount; i++) {
                String langCode = nthField(langList, i, ',');
                if (langCode.equals(localeLang)) {
                    setLanguageIndex(i);
                    return;
                }
            }
        }

        langIndex = -1;
    }

    private static String detectLocale() {
        String localeLang = null;

        try {
            localeLang = System.getProperty("microedition.locale");
        } catch (Exception _ex) {
            /* Ignore */
        }

        if (localeLang == null || localeLang.equals("")) {
            return null;
        }

        int pos;

        // "de-DE" or "de_DE" becomes "de".
        if ((pos = localeLang.indexOf('-')) == -1) {
            pos = localeLang.indexOf('_');
        }

        if (pos != -1) {
            localeLang = localeLang.substring(0, pos);
        }

        // This is a substring test on the list; selectLocaleLanguage then compares whole fields.
        if (!localeLang.equals("") && "en,de,es,fr,it".indexOf(localeLang) != -1) {
            /* Valid locale detected */
            if (localeLang.equals("ml")) {
                localeLang = "en";
            }

            return localeLang;
        }

        return null;
    }

    /**
     * Wraps by one step: with 5 languages, -1 becomes 4 and 5 becomes 0; any larger index also
     * becomes 0 and any negative one 4.
     */
    public static void setLanguageIndex(int langIndex) {
        int numTestLangs = langCount;
        if (langIndex < 0) {
            langIndex = numTestLangs - 1;
        }

        if (langIndex >= numTestLangs) {
            langIndex = 0;
        }

        AppTHQsnoc.langIndex = langIndex;
        AppTHQsnoc.langCode = nthField(langList, AppTHQsnoc.langIndex, ',');
    }

    public static void resetLanguageIndex() {
        langIndex = -1;
    }

    /**
     * The index is stored as one signed byte; both methods return the offset after it.
     */
    public static int readLanguageIndex(byte[] buffer, int offset) {
        langIndex = buffer[offset++];
        return offset;
    }

    public static int writeLanguageIndex(byte[] buffer, int offset) {
        buffer[offset++] = (byte) langIndex;
        return offset;
    }

    public static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void intersectClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public static final void drawLineSegment(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawHorizontalLine(Graphics graphics, int x1, int y, int x2) {
        graphics.drawLine(x1, y, x2, y);
    }

    public static final void drawVerticalLine(Graphics graphics, int x, int y1, int y2) {
        graphics.drawLine(x, y1, x, y2);
    }

    public static final FontHandle getStateTextBox() {
        int value;
        // low byte flags a handle, second byte holds its slot
        if (((value = getTableValue(0, getStateId(), 2)) & 255) != 1) {
            return null;
        }
        return textBoxSlots[value >> 8 & 255];
    }

    public static final FontHandle loadStateTextBox() {
        FontHandle handle = getStateTextBox();
        int textIndex = getTableValue(0, getStateId(), 2) >> 16 & 255;
        handle.setText(textIndex == 0 ? midlet.getStateBoxText() : getString(92 + textIndex));
        return handle;
    }

    public static final void initTextBoxSlot(FontHandle handle, int slot, long rect, int firstFont, int defaultFont, int flags) {
        handle.init(rect, firstFont, defaultFont, flags);
        textBoxSlots[slot] = handle;
    }

    public static final void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text, int firstFont, int defaultFont, int anchor) {
        boolean underscore = hasUnderscore(text);
        int totalHeight = layoutLines(width, height, text, firstFont, defaultFont);
        int textOffset = 0;
        int fontId = -1;
        for (int line = 0; line < lineLengths.length; line++) {
            short length;
            if ((length = lineLengths[line]) < 0) {
                return;
            }
            fontId = selectFont(fontId, text, textOffset, firstFont, defaultFont);
            int lineHeight = fontHeight(fontId);
            if (line == 0) {
                if ((anchor & 2) != 0) {
                    y = y + (height >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
                } else if ((anchor & 32) != 0) {
                    y = (y + height) - totalHeight + lineHeight;
                }
            }
            drawFormattedText(graphics, fontId, text, textOffset, length, -1, x, y, anchor, underscore, width);
            y += lineHeight;
            textOffset += length;
        }
    }

    public static final int layoutLines(int width, int maxHeight, String text, int firstFont, int defaultFont) {
        int totalHeight = 0;
        int pos = 0;
        int line = 0;
        int fontId = -1;
        int length = text.length();
        while (line < lineLengths.length && pos < length && totalHeight < maxHeight) {
            fontId = selectFont(fontId, text, pos, firstFont, defaultFont);
            int lineHeight = fontHeight(fontId);
            lineLengths[line] = (short) measureLineLength(fontId, width, text, pos);
            totalHeight += lineHeight;
            pos += lineLengths[line];
            line++;
        }
        if (line >= lineLengths.length) {
            return maxHeight + 1;
        }
        for (int i = line; i < lineLengths.length; i++) {
            lineLengths[i] = -1;
        }
        return totalHeight;
    }

    // Returns the widest line in the high 16 bits and the total height in the low 16 bits.
    public static final int measureLines(int width, int maxHeight, String text, int firstFont, int defaultFont) {
        maxLineWidth = 0;
        int totalHeight = layoutLines(width, maxHeight, text, firstFont, defaultFont);
        return (maxLineWidth << 16) | totalHeight;
    }

    public static final int measureLineLength(int fontId, int maxWidth, String text, int start) {
        int length;
        if ((length = text.length()) < 1 || start >= length) {
            return 0;
        }
        int breakPos = -1;
        boolean lineEnded = false;
        int x = start;
        int spacing = 0;
        scanAlignMarker(text, x - 2);
        // an indented line starts one tab stop in
        int lx = 'i' == alignMode ? 35 : 0;
        while (!lineEnded && lx < maxWidth && x < length) {
            lx += spacing;
            char ch = text.charAt(x);
            spacing = glyphSpacing(fontId, ch);
            if (ch == '{') {
                x++;
                while (ch != '}' && x < length) {
                    ch = text.charAt(x);
                    if (ch == 't') {
                        lx = (lx / 35 + 1) * 35;
                    }
                    x++;
                }
                if (x < length) {
                    lx += spacing;
                    ch = text.charAt(x);
                    spacing = glyphSpacing(fontId, ch);
                    lx += glyphAdvance(fontId, ch);
                }
            } else {
                lx += glyphAdvance(fontId, ch);
            }
            if (ch != ' ' && ch != '\t') {
                if (ch == '-' && lx < maxWidth) {
                    breakPos = x;
                    if (lx > maxLineWidth) {
                        maxLineWidth = lx;
                    }
                    x++;
                    continue;
                }
                if (ch == '_' && lx < maxWidth) {
                    // soft hyphen: may break here but takes no width otherwise
                    breakPos = x;
                    if (lx > maxLineWidth) {
                        maxLineWidth = lx;
                    }
                    x++;
                    lx -= glyphAdvance(fontId, ch) + spacing;
                    continue;
                }
                if (ch == '|') {
                    lineEnded = true;
                    x++;
                    continue;
                }
                if (0 < lx && lx < maxWidth) {
                    x++;
                }
                continue;
            }
            if (x < length - 1) {
                char nextChar;
                if ((nextChar = text.charAt(x + 1)) >= '0' && nextChar <= '9') {
                    if (x > 0) {
                        char prevChar;
                        if ((prevChar = text.charAt(x - 1)) < '0' || prevChar > '9') {
                            breakPos = x;
                            if (lx > maxLineWidth) {
                                maxLineWidth = lx;
                            }
                        }
                    }
                } else if (nextChar != ':' && nextChar != '?' && nextChar != '!') {
                    breakPos = x;
                    if (lx > maxLineWidth) {
                        maxLineWidth = lx;
                    }
                }
            } else {
                breakPos = x;
                if (lx > maxLineWidth) {
                    maxLineWidth = lx;
                }
            }
            x++;
        }
        if (!lineEnded && x < length) {
            char ch2;
            if ((ch2 = text.charAt(x)) == ' ' || ch2 == '\t') {
                while (x < length && ((ch2 = text.charAt(x)) == ' ' || ch2 == '\t')) {
                    x++;
                }
            } else if (breakPos > -1) {
                x = breakPos + 1;
            }
        }
        if (lx < maxWidth && lx > maxLineWidth) {
            maxLineWidth = lx;
        }
        return x - start;
    }

    public static final void drawLines(Graphics graphics, int x, int y, String text, int start, short[] lengths, int maxChars, int firstLine, int lineCount, int firstFont, int defaultFont, int anchor, boolean withUnderscore) {
        int textPos = start;
        int lastFontId = -1;
        for (int i = 0; i < lineCount; i++) {
            short length = lengths[firstLine + i];
            scanAlignMarker(text, textPos + length - 2);
            lastFontId = selectFont(lastFontId, text, textPos, firstFont, defaultFont);
            drawFormattedText(graphics, lastFontId, text, textPos, length, maxChars, x, y, anchor, withUnderscore, unpackWidth(getRect()));
            y = y + fontHeight(lastFontId);
            textPos += length;
        }
    }

    // A line that starts with "{h}" uses the heading font; other lines keep the current font.
    public static final int selectFont(int currentFont, String text, int pos, int headingFont, int defaultFont) {
        int length = text.length();
        if (currentFont < 0) {
            if (length - pos > 2) {
                char c2 = text.charAt(pos + 1);
                char c3 = text.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char c1 = text.charAt(i);
                    if (c1 == '{' && c2 == 'h' && c3 == '}' && (i == 0 || text.charAt(i - 1) == '|')) {
                        return headingFont;
                    }
                    if (c1 == '|') {
                        return defaultFont;
                    }
                    c3 = c2;
                    c2 = c1;
                }
            }
            return defaultFont;
        }
        if (pos <= 0 || text.charAt(pos - 1) == '|') {
            if (length - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
                return headingFont;
            }
            return defaultFont;
        }
        return currentFont;
    }

    public static final int indexOfPlaceholder(String text, char code, int fromIndex, int toIndex) {
        for (int idx = text.indexOf('{', fromIndex); idx >= fromIndex && idx < toIndex - 2; idx = text.indexOf('{', idx + 3)) {
            if (text.charAt(idx + 1) == code && text.charAt(idx + 2) == '}') {
                return idx;
            }
        }
        return -1;
    }

    public static final boolean hasUnderscore(String text) {
        if (text.indexOf('_') >= 0) {
            return true;
        }
        return false;
    }

    private static final void drawFormattedText(Graphics g, int font, String s, int start, int len, int maxChars, int x, int y, int anchor, boolean underscore, int boxWidth) {
        int origLen = len;
        if (maxChars >= 0) {
            len = maxChars;
        }
        char ch;
        while (len > 0 && ((ch = s.charAt(start + len - 1)) == ' ' || ch == '\t' || ch == '|')) {
            len--;
        }
        if (underscore) {
            // soft hyphens vanish, except at the end of the line where they show as '-'
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < len; i++) {
                char ch2;
                if ((ch2 = s.charAt(start + i)) == '_') {
                    if (i == len - 1) {
                        sb.append('-');
                    }
                } else {
                    sb.append(ch2);
                }
            }
            s = sb.toString();
            start = 0;
            len = s.length();
        }
        int end = start + len;
        int idx;
        if ((idx = indexOfPlaceholder(s, 'r', start, end)) >= start) {
            end = idx + 3;
        }
        if (alignMode != '\u0000') {
            if (alignMode == 'c') {
                anchor |= 1;
                anchor &= -13;
            } else {
                anchor |= 4;
                anchor &= -10;
                if (alignMode == 'i') {
                    int iconPos = s.indexOf("{i}", start);
                    boolean inlineImage = start < iconPos && iconPos < start + len ? s.charAt(iconPos - 1) != '}' : false;
                    if (!inlineImage) {
                        x += 35;
                    }
                }
            }
        }
        if ((anchor & 1) != 0) {
            if (maxChars < 0) {
                x += boxWidth >> 1;
            } else {
                x = (boxWidth - measureText(font, s, start, origLen) >> 1) + 2;
                anchor &= -2;
            }
        } else if ((anchor & 8) != 0) {
            x += boxWidth;
        }
        int pos = start;
        for (idx = s.indexOf('{', pos); idx >= 0 && idx < end; idx = s.indexOf('{', pos)) {
            x += drawGlyphs(font, g, s, pos, idx - pos, x, y, anchor);
            if ((pos = s.indexOf('}', pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (s.charAt(pos - 1) == 't') {
                x = (x / 35 + 1) * 35;
            }
            pos++;
        }
        drawGlyphs(font, g, s, pos, end - pos, x, y, anchor);
        // text after a "{r}" marker is drawn right-aligned
        if (end < start + len) {
            drawFormattedText(g, font, s, end, len + start - end, maxChars, 0, y, 24, underscore, boxWidth);
        }
    }

    // Finds the alignment marker ({l}, {c} or {i}) that applies at the given position.
    private static final void scanAlignMarker(String text, int aPos) {
        int j = aPos;
        while (j >= 0) {
            char c0;
            if ((c0 = text.charAt(j)) == '|') {
                alignMode = '\u0000';
                return;
            }
            if (c0 != '}' || j <= 1 || text.charAt(j - 2) != '{') {
                j--;
            } else {
                char c1;
                if ((c1 = text.charAt(j - 1)) == 'l' || c1 == 'c' || c1 == 'i') {
                    alignMode = c1;
                    return;
                }
                j--;
            }
        }
        alignMode = '\u0000';
    }

    public static FontHandle newHandle() {
        return new FontHandle(0);
    }

    // Writes an 8-bit paletted PNG with a stored (uncompressed) zlib stream into output.
    public static final int encodePng(byte[] output, byte[] pixels, int width, int height, byte[] palette, int transform) {
        boolean swapDims = (transform & 3) == 1 || (transform & 3) == 3;
        int rawW = swapDims ? height : width;
        int rawH = swapDims ? width : height;

        // signature
        int pos = writeInt(output, 0, -1991225785);
        pos = writeInt(output, pos, 218765834);

        // IHDR
        pos = writeInt(output, pos, 13);
        int chunkStart = pos;
        pos = writeInt(output, pos, 1229472850);
        pos = writeInt(output, pos, rawW);
        pos = writeInt(output, pos, rawH);
        pos = writeInt(output, pos, 134414336);
        output[pos++] = 0;
        pos = writeInt(output, pos, (int) crc32(output, chunkStart, pos - chunkStart));

        // PLTE
        pos = writeInt(output, pos, palette.length);
        chunkStart = pos;
        pos = writeInt(output, pos, 1347179589);
        for (int idx = 0; idx < palette.length; idx++) {
            output[pos++] = palette[idx];
        }
        pos = writeInt(output, pos, (int) crc32(output, chunkStart, pos - chunkStart));

        // tRNS: palette entry 0 is transparent
        pos = writeInt(output, pos, 1);
        chunkStart = pos;
        pos = writeInt(output, pos, 1951551059);
        output[pos++] = 0;
        pos = writeInt(output, pos, (int) crc32(output, chunkStart, pos - chunkStart));

        byte[] transformed = transformImage(pixels, width, height, rawW, rawH, transform);

        // IDAT
        int v = rawW * rawH + rawH;
        pos = writeInt(output, pos, 11 + v);
        chunkStart = pos;
        pos = writeInt(output, pos, 1229209940);
        output[pos++] = 120;
        output[pos++] = -38;
        output[pos++] = 1;
        output[pos++] = (byte) v;
        output[pos++] = (byte) (v >>> 8);
        output[pos++] = (byte) (v ^ 0xFF);
        output[pos++] = (byte) (v >>> 8 ^ 0xFF);

        int adlerStart = pos;
        for (int row = 0; row < rawH; row++) {
            output[pos++] = 0;
            System.arraycopy(transformed, row * rawW, output, pos, rawW);
            pos += rawW;
        }

        pos = writeInt(output, pos, (int) adler32Of(output, adlerStart, pos - adlerStart));
        pos = writeInt(output, pos, (int) crc32(output, chunkStart, pos - chunkStart));

        // IEND
        pos = writeInt(output, pos, 0);
        chunkStart = pos;
        pos = writeInt(output, pos, 1229278788);
        return writeInt(output, pos, (int) crc32(output, chunkStart, pos - chunkStart));
    }

    private static byte[] transformImage(byte[] src, int srcW, int srcH, int dstW, int dstH, int transform) {
        if (transform == 0) {
            return src;
        }

        byte[] result = new byte[srcW * srcH];

        int rotation = transform & 3;

        switch (rotation) {
            case 1: // 90 rotation
                for (int y = 0; y < srcH; y++) {
                    for (int x = 0; x < srcW; x++) {
                        int newX = y;
                        int newY = dstH - x - 1;

                        result[newY * dstW + newX] = src[y * srcW + x];
                    }
                }
                break;

            case 2: // 180 rotation
                for (int y = 0; y < srcH; y++) {
                    for (int x = 0; x < srcW; x++) {
                        int newX = srcW - x - 1;
                        int newY = srcH - y - 1;

                        result[newY * srcW + newX] = src[y * srcW + x];
                    }
                }
                break;

            case 3: // 270 rotation
                for (int y = 0; y < srcH; y++) {
                    for (int x = 0; x < srcW; x++) {
                        int newX = dstW - y - 1;
                        int newY = x;

                        result[newY * dstW + newX] = src[y * srcW + x];
                    }
                }
                break;

            default: // No rotation
                System.arraycopy(src, 0, result, 0, srcW * srcH);
                break;
        }

        if ((transform & 8) != 0) {
            // Vertical flip
            int halfH = dstH >> 1;
            for (int x = 0; x < dstW; x++) {
                for (int yy = 0; yy < halfH; yy++) {
                    int T = yy * dstW + x;
                    int B = (dstH - yy - 1) * dstW + x;
                    byte temp = result[T];
                    result[T] = result[B];
                    result[B] = temp;
                }
            }
        }

        if ((transform & 4) != 0) {
            // Horizontal flip
            int halfW = dstW >> 1;
            for (int yy = 0; yy < dstH; yy++) {
                for (int xx = 0; xx < halfW; xx++) {
                    int L = yy * dstW + xx;
                    int R = yy * dstW + (dstW - xx - 1);
                    byte temp = result[L];
                    result[L] = result[R];
                    result[R] = temp;
                }
            }
        }

        return result;
    }

    // crc32(byte[] data, int offset, int length) — CRC-32 checksum as used by PNG chunks
    public static long crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int c = i;
                for (int k = 7; k >= 0; --k) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[i] = c;
            }
        }
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xFFFFFFFFL;
    }

    // adler32(boolean reset, byte[] data, int offset, int length) — Adler-32 readRecord (zlib)
    public static long adler32(boolean resetAdler, byte[] data, int offset, int length) {
        if (resetAdler) {
            adlerSeed = 1;
            adlerLow = adlerSeed & 65535;
            adlerHigh = adlerSeed >>> 16;
        }
        while (length > 0) {
            int block = length < 5552 ? length : 5552;
            length -= block;
            while (--block >= 0) {
                adlerLow += data[offset++] & 255;
                adlerHigh += adlerLow;
            }
            adlerLow %= 65521;
            adlerHigh %= 65521;
        }
        return 4294967295L & (adlerHigh << 16 | adlerLow);
    }

    // Adler-32 of a byte range, starting from a fresh state
    public static long adler32Of(byte[] data, int offset, int length) {
        return adler32(true, data, offset, length);
    }

    public static void initHandles() {
        initTextBoxSlot(newHandle(), 0, 14073963600412980L, 0, 2, 11);
        initTextBoxSlot(newHandle(), 1, 14074058089693448L, 0, 2, 11);
        initTextBoxSlot(newHandle(), 2, 5630530346811528L, 0, 2, 11);
    }

    public final String getStateBoxText() {
        switch (getStateId()) {
            case 9:
                return getResetQuestionText();
            case 16:
                return getPlayerLineText();
            case 21:
                return buildAboutText();
            case 29:
                return getModeInfoText();
            case 40:
                return getHint();
            case 48:
                return getTopicPageText();
            case 58:
                return getHelpTopicText();
            case 69:
                return getActionHelpText();
            case 72:
                return getVersionString();
            case 74:
                return getSubtitle();
            case 78:
                return getDifficultyName();
            case 85:
                return getLinkText();
            case 89:
                return getControlsText();
            case 94:
                return getLiveUrlLine();
            case 112:
                return getRecordsText();
            case 113:
                return getStatusText();
            case 114:
                return getLiveUrlPrompt();
            case 115:
                return buildHelpText();
            case 117:
                return getRoundTopicText();
            default:
                return null;
        }
    }

    public static final int getListSelection() {
        switch (getStateId()) {
            case 5:
                return sizeListSelection;
            case 12:
                return volumeListSelection;
            case 14:
                return helpTopicSelection;
            case 46:
                return helpTopicSelection;
            case 67:
                return helpTopicSelection;
            case 70:
                return helpTopicSelection;
            case 88:
                return modeListSelection;
            case 90:
                return moodListSelection;
            default:
                return getStoredSelection();
        }
    }

    public static final void setListSelection(int value) {
        int previousValue = getListSelection();
        switch (getStateId()) {
            case 5:
                sizeListSelection = value;
                break;
            case 12:
                volumeListSelection = value;
                break;
            case 14:
                helpTopicSelection = value;
                break;
            case 46:
                helpTopicSelection = value;
                break;
            case 67:
                helpTopicSelection = value;
                break;
            case 70:
                helpTopicSelection = value;
                break;
            case 88:
                modeListSelection = value;
                break;
            case 90:
                moodListSelection = value;
                break;
            default:
                setStoredSelection(value);
                break;
        }
        if (value != previousValue) {
            startStateTimer();
        }
    }

    public static final int getListItemCount() {
        switch (getStateId()) {
            case 5:
                return getUnlockedSizeCount();
            case 12:
                return getVolumeLevelCount();
            case 14:
                return getHelpTopicCount();
            case 46:
                return getHelpTopicCount();
            case 67:
                return getHelpTopicCount();
            case 70:
                return getHelpTopicCount();
            case 88:
                return getGameModeCount();
            case 90:
                return slotCounter;
            default:
                return getMenuItemCount();
        }
    }

    public static final int getListItemDecor(int position) {
        return getMenuItemDecor(position);
    }

    public static final String getListItemLabel(int position) {
        return switch (getStateId()) {
            case 5 -> getTowerSizeLabel(position);
            case 12 -> getVolumeLevelLabel(position);
            case 14 -> getHelpTopicTitle(position);
            case 46 -> getHelpTopicTitle(position);
            case 67 -> getHelpTopicTitle(position);
            case 70 -> getHelpTopicTitle(position);
            case 88 -> getGameModeName(position);
            case 90 -> getMoodLabel(position);
            default -> getLabelAt(position);
        };
    }

    public final void runThreadTask(int command) {
        switch (command) {
            case 1:
                this.initApp();
                return;
            case 3:
                runGameLoop();
                return;
            default:
                return;
        }
    }

/*
 * Page navigation, key dispatch and the game loop all share the static state below, guarded by
 * lock. The threads array has its own lock.
 */

    public final void run() {
        int i;
        // Each started thread runs this same method because the midlet is the Runnable. A thread
        // that is not found in the slot table exits without doing anything.
        synchronized (threads) {
            if ((i = findThreadSlot()) == -1)
                return;
        }
        try {
            runThreadTask(i);
        } catch (Exception e1) {
        }
        synchronized (threads) {
            // The slot is cleared only if it still holds this thread, so a replacement thread
            // started into the same slot during the task keeps its entry.
            if (!isThreadSlotStale(i))
                clearThread(i);
        }
    }

    // True when the slot no longer belongs to the calling thread.
    public static final boolean isThreadSlotStale(int i) {
        boolean stale;
        synchronized (threads) {
            stale = threads[i] != Thread.currentThread();
        }
        return stale;
    }

    public static final void clearThread(int i) {
        synchronized (threads) {
            threads[i] = null;
        }
    }

    public static final void startThread(int i) {
        startThreadAt(i, 1);
    }

    public static final void startThreadAt(int i, int priority) {
        Thread thread;
        (thread = new Thread(midlet)).setPriority(priority);
        // The slot is filled before start(), so run() in the new thread always finds itself in the
        // table.
        synchronized (threads) {
            threads[i] = thread;
        }
        thread.start();
    }

    /**
     * Only the first four slots are searched. The caller holds the threads lock.
     */
    private static final int findThreadSlot() {
        Thread thread = Thread.currentThread();
        for (int i = 0; i < 4; i++)
            if (threads[i] == thread)
                return i;
        return -1;
    }

    public void destroyApp(boolean unconditional) {
        shutdown();
    }

    public void startApp() {
        startup();
    }

    public static void drawSplashState() {
        drawSplash();
    }

    public final void initGame() {
        try {
            // A fixed half-second wait runs before the resources load.
            Thread.sleep(500L);
        } catch (Exception e1) {
        }
        loadFonts();
        loadOutfits();
        initHandles();
        initSounds();
        loadStringOffsets();
        // Keep the splash up until about nine seconds have passed.
        for (int remainingMs = 9000 - getStateTimerElapsed(); remainingMs >= 100; remainingMs = 9000 - getStateTimerElapsed()) {
            // The whole remaining time is slept at once. The loop re-measures because an
            // interrupted sleep ends early, and it stops once fewer than 100 ms remain.
            try {
                Thread.sleep(remainingMs);
            } catch (Exception e1) {
            }
        }
        synchronized (lock) {
            // The tower map reads the layout (its arrival point) before any round has set it.
            initScreenLayout();
            // Code 58 is fed through activate like a key, under the same lock the game loop and
            // painting take.
            activate(58);
        }
    }

    public static void clearSplash() {
        splashImages = null;
    }

    public static final void loadSplash() {
        splashImages = new Image[3];
        splashImages[0] = loadImage("/splash.png");
        for (int i = 1; i < 3; i++)
            splashImages[i] = loadImage(new StringBuffer().append("/splash.png").append(i + 1).toString());
        initCommandMasks();
    }

    private static final void drawSplash() {
        int elapsed = getStateTimerElapsed();
        int splashIndex = AppTHQsnoc.splashIndex;
        // The splash moves to the next image after more than 3000 ms on the current one. The index
        // never goes past 2, the last of the three images.
        if (elapsed - splashShownAt > 3000 && splashIndex < 2)
            splashIndex++;
        // It redraws only while a draw is pending or running, or when the image index has just
        // changed.
        if (isFullRedraw() || splashIndex != AppTHQsnoc.splashIndex) {
            clearScreen();
            // 176,208 is the center of the 352x416 screen.
            defaultGraphics.drawImage(splashImages[splashIndex], 176, 208, Graphics.HCENTER | Graphics.VCENTER);
            if (AppTHQsnoc.splashIndex != splashIndex) {
                AppTHQsnoc.splashIndex = splashIndex;
                splashShownAt = elapsed;
                // The image just left behind is dropped so that only the current one stays loaded.
                if (AppTHQsnoc.splashIndex > 0)
                    splashImages[AppTHQsnoc.splashIndex - 1] = null;
            }
        }
    }

    private static final void clearScreen() {
        setClipRect(defaultGraphics, 0, 0, 352, 416);
        // 16777215 is 0xFFFFFF, white.
        defaultGraphics.setColor(16777215);
        fillRect(defaultGraphics, 0, 0, 352, 416);
    }

    public void pauseApp() {
        synchronized (lock) {
            stopRunning();
        }
    }

    public static final void incrementTick() {
        synchronized (lock) {
            tickCount++;
            updateNow();
        }
    }

    public static final void waitForLock() {
        // This empty block just waits until whichever thread holds the lock releases it.
        synchronized (lock) {
        }
    }

    public static final void suspendGame() {
        synchronized (lock) {
            stopRunning();
        }
    }

    public static final void notifyStart() {
        startRunning();
    }

    public static final void renderFrame(Graphics graphics, int x, int y) {
        // All drawing happens under the game lock, so state changed by the other lock holders is
        // never half-updated in a frame.
        synchronized (lock) {
            drawFrame(graphics, x, y);
            if (isPausedState())
                drawPauseBar(graphics);

            drawFontCharset(graphics, x, y);
            drawReport(graphics, x, y);
        }
    }

    private static final void drawPauseBar(Graphics graphics) {
        int barSize = max(44, 138);
        graphics.setColor(0);
        fillRect(graphics, 0, 416 - barSize, 352, barSize);
        // 13421772 is 0xCCCCCC, a light grey.
        graphics.setColor(13421772);
        drawLineSegment(graphics, 1, 416 - barSize + 2, 350, 416 - barSize + 2);
        graphics.setFont(getDefaultFont());
        // Centered under the divider line.
        graphics.drawString(getPausedText(), 176, 416 - barSize + 6, Graphics.TOP | Graphics.HCENTER);
        // In the lower-left corner.
        graphics.drawString(getResumeText(), 2, 414, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static final boolean isPausedState() {
        // lifecycleState is 0 before startup, 1 after startRunning and 2 after stopRunning. This
        // returns true only in state 2, and that is when renderFrame draws the bar with the paused
        // text.
        if (lifecycleState == 2)
            return true;
        else
            return false;
    }

    public static final void startRunning() {
        clearFired();
        clearHeld();
        // The input is cleared on every call, but the switch from state 2 to 1 and the clock,
        // audio and repaint work happen only once per transition.
        if (lifecycleState == 2) {
            lifecycleState = 1;
            startClock();
            startGameLoop();
            resumeAudio();
            markDirty(true);
            screen.requestRepaint();
        }
    }

    public static final void stopRunning() {
        // While paused is set, the state cannot move from 1 to 2.
        if (paused)
            return;
        // The step from 1 to 2 happens once. Further calls in state 2 change nothing.
        if (lifecycleState == 1) {
            lifecycleState = 2;
            clearFired();
            clearHeld();
            pauseAudio();
            markDirty(true);
            resetClock();
            stopGameLoop();
            screen.requestRepaint();
        }
    }

    public final void shutdown() {
        synchronized (lock) {
            stopClock();
            endGameLoop();
            // Resources are not released when the current page index is 76.
            if (getStateId() == 76)
                return;
            stopAllSounds();
            return;
        }
    }

    public final void startup() {
        synchronized (lock) {
            // Only the first startApp initializes. A later startApp after pauseApp finds
            // lifecycleState non-zero and skips this block.
            if (lifecycleState == 0) {
                lifecycleState = 2;
                bindApp(this);
                loadTables();
                // startup sets state 2 just before this call, so startRunning moves it to 1 and
                // starts the clock.
                startRunning();
                display.setCurrent(screen);
                loadSplash();
            }
        }
    }

    public static final int getClockValue() {
        return clock.time;
    }

    public static final int getStateTimerElapsed() {
        // Elapsed time is capped at the clock span. For example, with stateStartTime 1000, stateTimeout
        // 4000 and time 9000, this gives 3000.
        return min(getClockValue() - stateStartTime, stateTimeout - stateStartTime);
    }

    public static final int getSpan() {
        return stateTimeout - stateStartTime;
    }

    public static final int getStateId() {
        return state;
    }

    public static final Clock getClock() {
        return clock;
    }

    public static final String getLeftSoftKeyLabel() {
        int i;
        // -128 marks an empty entry. Slot 0 falls back to slot 5, and null is returned when both
        // are empty.
        if ((i = softKeys[0]) == -128)
            i = softKeys[5];
        if (i == -128)
            return null;
        else
            return getCommandLabel(i);
    }

    public static final String getRightSoftKeyLabel() {
        int i;
        // Slot 1 falls back to slot 3, with the same -128 rule.
        if ((i = softKeys[1]) == -128)
            i = softKeys[3];
        if (i == -128)
            return null;
        else
            return getCommandLabel(i);
    }

    public static final boolean fireSoftKey(int i) {
        int command;
        if ((command = softKeys[i]) == -128)
            return false;
        activate(command);
        return true;
    }

    public static final int getMenuItemCount() {
        return menuItemCount;
    }

    public static final int getStoredSelection() {
        return stateSelection[state];
    }

    public static final void setStoredSelection(int i) {
        stateSelection[state] = i;
        markDirty(false);
    }

    public static final String getLabelAt(int i) {
        return getCommandLabel(menuItems[i]);
    }

    public static final int getMenuItemCode(int i) {
        // Indices at or beyond menuItemCount read as the -128 empty marker.
        if (menuItemCount <= i)
            return -128;
        else
            return menuItems[i];
    }

    public static final void markDirty(boolean full) {
        repaintPending = true;
        // The full flag is sticky. A later call with false does not clear a pending full update.
        fullRedrawPending = fullRedrawPending || full;
    }

    private static final boolean hasChanged() {
        // A non-zero low byte of the page's frame entry forces a change every time, like
        // repaintPending or the running state.
        int i = (getTableValue(0, state, 1) & 0xff) != 0 ? 1 : 0;
        if (!repaintPending && i == 0 && !isPausedState())
            return false;
        else
            return true;
    }

    public static final boolean isFullRedraw() {
        if (!fullRedrawThisFrame && !isPausedState())
            return false;
        else
            return true;
    }

    public static final void startClock() {
        clock.start();
    }

    public static final void resetClock() {
        clock.reset();
    }

    public static final void stopClock() {
        clock.stop();
    }

    // Switches to another page; going back clears the back links, going forward records one.
    private static final void goToState(int slot, boolean back) {
        int previous = AppTHQsnoc.state;
        if (!back) {
            if (commandTable[slot] != 0) {
                int next;
                // Walks the back links from the previous page, clearing each one, until it reaches
                // the target page or a 0 link. For example, with pages 1 to 2 to 3 (commandTable[2] =
                // 1 and commandTable[3] = 2), going from 3 to 2 clears commandTable[3] and keeps
                // commandTable[2] = 1.
                for (int link = previous; link != slot && link != 0; link = next) {
                    next = commandTable[link];
                    commandTable[link] = 0;
                }
            } else {
                commandTable[slot] = previous;
            }
        } else {
            commandTable[previous] = 0;
        }
        // commandsLocked is true only while the slots are cleared and the new page is built.
        commandsLocked = true;
        exitState();
        AppTHQsnoc.state = slot;
        enterState();
        commandsLocked = false;
        // A full update is requested only when the page actually changed.
        markDirty(previous != slot);
    }

    private static final boolean tryFireSoftKey(int i) {
        if (softKeys[i] != -128) {
            fireSoftKey(i);
            clearHeld();
            return true;
        } else {
            return false;
        }
    }

    public static final boolean handleAction(int i) {
        // Key codes 8 and -8 first try the commands in slots 5 and 4. Only an empty slot falls
        // through to the general lookup.
        if (i == 8 && tryFireSoftKey(5))
            return true;
        if (i == -8 && tryFireSoftKey(4))
            return true;
        // The key code is negated before lookup, so raw keys and command codes share one table.
        if (activate(-i))
            return true;
        else
            return false;
    }

    public static final void setPendingKey(int key) {
        pendingKey = key;
    }

    public static final boolean triggerPending() {
        // -1 means no key is pending. activate resets it first, so a pending key fires at most
        // once.
        if (pendingKey != -1)
            return activate(pendingKey);
        else
            return false;
    }

    public static final boolean activate(int code) {
        pendingKey = -1;
        // The pause cursor steps on every activation, whatever the code, while a countdown is
        // active.
        if (menuListSize > 0) {
            int oldStep = listIndex;
            listIndex = stepCursor(listIndex, menuListSize, true);
            if (listIndex != oldStep) {
                markDirty(false);
                setListSelection(listIndex);
            }
        }
        // A key matching the current font handle is consumed here before the page table is
        // consulted.
        if (stateTextBox != null && stateTextBox.getTriggerCommand() == code) {
            stateTextBox.turnPage();
            updateMenuCommand();
            return true;
        }
        int page = AppTHQsnoc.state;
        int entry;
        // Entry layout: condition in bits 0-7, action in bits 8-15, target code above.
        if (!checkCondition((entry = getStateOption(code)) & 0xff))
            return false;
        // The entry is decoded here, e.g. 0x00051203 gives condition 3, action 18 and target code
        // 5. The signed shift below keeps negative target codes such as -1 or -4 negative.
        dispatchAction(entry >> 8 & 0xff);
        // The target code is handled only when the action left the page unchanged. If the action
        // switched pages, the key counts as not handled and false is returned.
        if (page == AppTHQsnoc.state)
            return handleCode(entry >> 16);
        else
            return false;
    }

    private static final void dispatchAction(int action) {
        // Codes 9, 67 and any unlisted code do nothing.
        switch (action) {
            case 1:
                midlet.confirmLanguage();
                return;
            case 2:
                midlet.cycleLanguage();
                return;
            case 3:
                resetGameMode();
                return;
            case 4:
                updateEveningUnrest();
                return;
            case 5:
                enableFast();
                return;
            case 6:
                updateRoundWon();
                return;
            case 7:
                updateValues();
                return;
            case 8:
                playAiTurn();
                return;
            case 9:
                return;
            case 10:
                startAnimating();
                return;
            case 11:
                midlet.updateTurn();
                return;
            case 12:
                clearRentPaidMarks();
                return;
            case 13:
                beginTurn();
                return;
            case 14:
                fadeOutMusic();
                return;
            case 15:
                restoreCursor();
                return;
            case 16:
                clearKeyPresses();
                return;
            case 17:
                disableFast();
                return;
            case 18:
                saveCursor();
                return;
            case 19:
                updateUnlockedSizes();
                return;
            case 20:
                startSession();
                return;
            case 21:
                setActionPlace();
                return;
            case 22:
                setActionRest();
                return;
            case 23:
                setActionMove();
                return;
            case 24:
                setActionSwap();
                return;
            case 25:
                setActionRemove();
                return;
            case 26:
                setActionFlag();
                return;
            case 27:
                chooseBoardSize();
                return;
            case 28:
                applyChosenMode();
                return;
            case 29:
                reloadCurrentGroup();
                return;
            case 30:
                enableFreePlay();
                return;
            case 31:
                disableFreePlay();
                return;
            case 32:
                resetBoardSize();
                return;
            case 33:
                pickRandomMode();
                return;
            case 34:
                scrollToTop();
                return;
            case 35:
                cutMusic();
                return;
            case 36:
                midlet.handleOptionKeys();
                return;
            case 37:
                midlet.handleCursorKeysAtEdge();
                return;
            case 38:
                midlet.handleKeyAction();
                return;
            case 39:
                loadTowerAndA();
                return;
            case 40:
                midlet.finishFrame();
                return;
            case 41:
                loadOverlayReloadBAndA();
                return;
            case 42:
                midlet.handleIdleTick();
                return;
            case 43:
                loadTowerAndClearB();
                return;
            case 44:
                setupClassic();
                return;
            case 45:
                loadBoardAndClearAB();
                return;
            case 46:
                loadBoardAndClearA();
                return;
            case 47:
                loadTowerAndAClearB();
                return;
            case 48:
                loadBoardAndSaveA();
                return;
            case 49:
                loadBoardClearAAndSaveGd();
                return;
            case 50:
                loadTowerAndSaveA();
                return;
            case 51:
                scrollDown();
                return;
            case 52:
                scrollUp();
                return;
            case 53:
                checkTimeout();
                return;
            case 54:
                midlet.checkLeave();
                return;
            case 55:
                loadTowerGroup();
                return;
            case 56:
                saveBestGold();
                return;
            case 57:
                advanceDay();
                return;
            case 58:
                resetGame();
                return;
            case 59:
                midlet.endPlayWithDelay();
                return;
            case 60:
                toggleSound();
                return;
            case 61:
                playTitleTrack();
                return;
            case 62:
                clearSplash();
                return;
            case 63:
                endPlay();
                return;
            case 64:
                turnSoundOn();
                return;
            case 65:
                turnSoundOff();
                return;
            case 66:
                playNextTrack();
                return;
            case 67:
                return;
            case 68:
                midlet.collectRent();
                return;
            case 69:
                initLevel();
                return;
            case 70:
                startRoomGame();
                return;
            case 71:
                resetFlags();
                return;
            case 72:
                updateDifficulty();
                return;
            case 73:
                storeBestScore();
                return;
            case 74:
                markModeInfoSeen();
                return;
            case 75:
                loadBoardGroup();
                return;
            case 76:
                midlet.stopGame();
                return;
            case 77:
                pauseSession();
                return;
            case 78:
                stopSound();
                return;
            case 79:
                loadBaseAndGd();
                return;
            case 80:
                loadOverlayAndSaveGd();
                return;
            case 81:
                loadBoardGroup();
                return;
            case 82:
                loadBoardAndSaveGame();
                return;
            case 83:
                requestReload();
                return;
            case 84:
                loadExitAndSaveGd();
                return;
            case 85:
                loadBoardAndClearGame();
                return;
            case 86:
                loadBoardAndClearC();
                return;
            case 87:
                selectModeFromList();
                return;
            case 88:
                midlet.beginPlaying();
                return;
            case 89:
                midlet.stopGame();
                return;
            case 90:
                nextSeriesLevel();
                return;
            case 91:
                toggleMusic();
                return;
            case 92:
                toggleMusicAndPlay();
                return;
            case 93:
                applyVolumeChoice();
                return;
            case 94:
                setVolumeLow();
                return;
            case 95:
                clearCursorRoomMark();
                return;
            case 96:
                markAllTipsShown();
                return;
            case 97:
                loadBoardAndSaveGame();
                return;
            case 98:
                storeBestScore();
                return;
            case 99:
                endPlay();
                return;
            case 100:
                midlet.openLink();
                return;
            case 101:
                endPlayWithDelay();
                return;
            case 102:
                midlet.openLiveUrl();
                return;
            case 103:
                finishFrame();
                break;
            default:
                return;
        }
    }

    // 255 marks an empty thread slot.
    private static final void startStateThread(int i) {
        if (i == 255)
            return;
        startThread(i);
    }

    private static final void activateCurrent() {
        // The current page's stateSelection value selects which menuItems code is activated.
        activate(menuItems[stateSelection[state]]);
    }

    // Codes: 0 none, -3 handled, -2 current item, -1 exit, -4 back, 118 and up a sequence, else a page.
    private static final boolean handleCode(int i) {
        if (i == 0)
            return false;
        if (i == -3)
            return true;
        if (i == -2)
            activateCurrent();
        else if (i == -1)
            exitGame();
        else if (i == -4)
            goToState(commandTable[state], true);
        else if (i >= 118)
            runSequence(i);
        else
            goToState(i, false);
        return true;
    }

    private static final void exitGame() {
        // The page index is reset to 0 before cleanup. destroyApp runs before notifyDestroyed so
        // the shutdown work finishes first.
        state = 0;
        requestExit();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // Runs the first entry of the sequence whose condition holds.
    private static final void runSequence(int code) {
        // Codes from 118 upward index the sequence table, so code 120 reads sequence 2 from frame
        // table 2.
        int index = getTableValue(2, code - 118, 0);
        // This loop has no bound, so every sequence in frame table 3 must end with an entry whose
        // condition holds. Condition 0 always holds.
        while (true) {
            int entry;
            if (checkCondition((entry = getTableValue(3, index, 0)) & 0xff)) {
                dispatchAction(entry >> 8 & 0xff);
                handleCode(entry >> 16);
                return;
            }
            index++;
        }
    }

    // Values above 127 negate the condition.
    private static final boolean checkCondition(int condition) {
        // Condition 0 and any value without a case stay true, so only 128 or an unmatched value
        // above 127 always fails.
        boolean result = true;
        switch (condition & 0x7f) {
            case 1:
                result = initLanguage();
                break;
            case 2:
                result = isFast();
                break;
            case 3:
                result = hasEmptyCell();
                break;
            case 4:
                result = isCursorUnset();
                break;
            case 5:
                result = isFreePlay();
                break;
            case 6:
                result = isNewBest();
                break;
            case 7:
                result = isLoaded();
                break;
            case 8:
                result = hasLeavingResidents();
                break;
            case 9:
                result = hasRoundWinBonus();
                break;
            case 10:
                result = isAnimatingNow();
                break;
            case 11:
                result = hasMultiplePieces();
                break;
            case 12:
                result = isLowRank();
                break;
            case 13:
                result = midlet.canSelect();
                break;
            case 14:
                result = isCursorCellUnmarked();
                break;
            case 15:
                result = hasBiggerTowersUnlocked();
                break;
            case 16:
                result = isTowerAllCalm();
                break;
            case 17:
                result = pickNextTip();
                break;
            case 18:
                result = midlet.canUndo();
                break;
            case 19:
                result = isMoveAllowed();
                break;
            case 20:
                result = isSeasonFinished();
                break;
            case 21:
                result = isBoardUnchanged();
                break;
            case 22:
                result = isFirstMove();
                break;
            case 23:
                result = isModeInfoUnseen();
                break;
            case 24:
                result = isDemoMode();
                break;
            case 25:
                result = isSupported();
                break;
            case 26:
                result = hasSavedGameForMode();
                break;
            case 27:
                result = isSeriesMode();
                break;
            case 28:
                result = isNewBestScore();
                break;
            case 29:
                result = isSecretUnlocked();
                break;
            case 30:
                result = isGameOver();
                break;
            case 31:
                result = isRoundNotOver();
                break;
            case 32:
                result = isModeInfoUnseen();
                break;
            case 33:
                result = midlet.canShowUpsell();
                break;
            case 34:
                result = hasPlacedTiles();
                break;
            case 35:
                result = isLoadComplete();
                break;
            case 36:
                result = hasLink();
                break;
        }
        // The high bit inverts the check. For example, 0x83 is true only when hasEmptyCell()
        // returns false.
        if (condition > 127) {
            if (!result) {
                return true;
            } else {
                return false;
            }
        } else {
            return result;
        }
    }

   // action 93: the volume list of page 12 (Low, Medium, High) gives levels 1 to 3
   public static void applyVolumeChoice() {
      selectMusicLevel(1 + getListSelection());
   }

   // action 95: unmarks the room under the cursor; marking sets owner 1
   public static void clearCursorRoomMark() {
      setCellOwnerAndCount(cursorCellX, cursorCellY, 0, -1);
   }

   // action 96, "Hide tips": every tip 176..184 counts as shown (pickTip)
   public static void markAllTipsShown() {
      for (int id = 176; id <= 184; id++)
         markTipShown(id);
   }

    /**
     * On the early return, repaintPending and fullRedrawPending stay set, so pending input carries over
     * to the next frame that is actually painted. Input is exposed through fullRedrawThisFrame only
     * while one paint runs and is cleared afterwards. stateDrawn tells updateState that the state
     * has been shown once.
     */
    public static final void paintState(Graphics graphics) {
        currentTime = getClockValue();
        if (!hasChanged()) {
            return;
        }
        repaintPending = false;
        fullRedrawThisFrame = fullRedrawPending;
        fullRedrawPending = false;
        beginPaint(graphics);
        switch (state) {
            case 2:
                drawLanguageMenu();
                break;
            case 3:
                showMainMenuScreen();
                break;
            case 4:
                showTowerMenu();
                break;
            case 5:
                showTowerSizesList();
                break;
            case 6:
                showQuitQuestion();
                break;
            case 7:
                drawSplashState();
                break;
            case 8:
                showIntroTitle();
                break;
            case 9:
                showResetQuestion();
                break;
            case 10:
                showEvictQuestion();
                break;
            case 11:
                showInitLoading();
                break;
            case 12:
                showVolumeList();
                break;
            case 13:
                showSoundQuestion();
                break;
            case 14:
                showHelpList();
                break;
            case 15:
                showOptionsLoading();
                break;
            case 16:
                midlet.showContinueInfo();
                break;
            case 17:
                showEndDayQuestion();
                break;
            case 18:
                showLanguageLoading();
                break;
            case 19:
                showResetLoading();
                break;
            case 20:
                showQuickStartLoading();
                break;
            case 21:
                midlet.showAboutScreen();
                break;
            case 22:
                midlet.showActionDoneMessage();
                break;
            case 23:
                showSavedMessage();
                break;
            case 24:
                showTowerFullMessage();
                break;
            case 25:
                showFreeStart();
                break;
            case 26:
                showFreePlayLoading();
                break;
            case 27:
                showFinalNotice();
                break;
            case 28:
                showRoundLoading();
                break;
            case 29:
                showModeInfo();
                break;
            case 30:
                refreshAll();
                break;
            case 31:
                midlet.drawBoardScreen();
                break;
            case 32:
                showTowerActionMenu();
                break;
            case 33:
                showLeaveTowerQuestion();
                break;
            case 34:
                showMarkQuestion();
                break;
            case 35:
                showCountdown();
                break;
            case 36:
                showNewTowerStart();
                break;
            case 37:
                showResidentMenu();
                break;
            case 38:
                showRoomMenu();
                break;
            case 39:
                showOriginMenu();
                break;
            case 40:
                showTipMessage();
                break;
            case 41:
                showNewTowerLoading();
                break;
            case 42:
                midlet.showTowerInfoPage();
                break;
            case 43:
                midlet.showBrowseMap();
                break;
            case 44:
                showContinueTowerLoading();
                break;
            case 45:
                showTowerGameMenu();
                break;
            case 46:
                showRoundHelpList();
                break;
            case 47:
                showTowerRoundLoading();
                break;
            case 48:
                showHelpTopicPage();
                break;
            case 49:
                showUnmarkQuestion();
                break;
            case 50:
                midlet.showTowerMapInfo();
                break;
            case 51:
                showMoodResult();
                break;
            case 52:
                showTipCheck();
                break;
            case 53:
                showRouletteSpin();
                break;
            case 54:
                showRouletteBlink();
                break;
            case 55:
                showRouletteChoice();
                break;
            case 56:
                showNotPossibleMessage();
                break;
            case 57:
                showDaysLeftMessage();
                break;
            case 58:
                midlet.showTowerHelpTopic();
                break;
            case 59:
                showRankNotice();
                break;
            case 60:
                showRoundResult();
                break;
            case 61:
                showNewRecordScreen();
                break;
            case 62:
                showPauseMenu();
                break;
            case 63:
                showGiveUpQuestion();
                break;
            case 64:
                midlet.showActionQuestion();
                break;
            case 65:
                showReplayQuestion();
                break;
            case 66:
                showWorldMap();
                break;
            case 67:
                showTowerHelpList();
                break;
            case 68:
                showSaveDayLoading();
                break;
            case 69:
                showActionHelp();
                break;
            case 70:
                showTutorHelpList();
                break;
            case 71:
                showUnmarkAnimation();
                break;
            case 72:
                showVersionPage();
                break;
            case 73:
                showOptionsList();
                break;
            case 74:
                showMapTextBox();
                break;
            case 75:
                showTurnAnimation();
                break;
            case 76:
                showQuitScreen();
                break;
            case 77:
                showAiTurnWait();
                break;
            case 78:
                showDifficultyNamePage();
                break;
            case 79:
                showEveningRoll();
                break;
            case 80:
                showQuitRoundQuestion();
                break;
            case 81:
                showLeaveAnimation();
                break;
            case 82:
                showRentScreen();
                break;
            case 83:
                showNextDay();
                break;
            case 84:
                showNightMap();
                break;
            case 85:
                showLinkPage();
                break;
            case 86:
                showNextBoardQuestion();
                break;
            case 87:
                showSeasonEndMap();
                break;
            case 88:
                showModesList();
                break;
            case 89:
                showControlsPage();
                break;
            case 90:
                showMoodsList();
                break;
            case 91:
                showWellDoneMessage();
                break;
            case 92:
                showEndBookkeeping();
                break;
            case 93:
                showEndLoading();
                break;
            case 94:
                showLiveUrlPage();
                break;
            case 95:
                showClearTowerWait();
                break;
            case 96:
                showCelebrateScreen();
                break;
            case 97:
                showQuitTowerLoading();
                break;
            case 98:
                showBackToTowerLoading();
                break;
            case 99:
                showRoundIntro();
                break;
            case 100:
                showRoundScene();
                break;
            case 101:
                showNewBestScore();
                break;
            case 102:
                showRoundScore();
                break;
            case 103:
                showResultBookkeeping();
                break;
            case 104:
                showPostRoundMenu();
                break;
            case 105:
                showRestartRoundQuestion();
                break;
            case 106:
                showNewTowerQuestion();
                break;
            case 107:
                showDifficultyList();
                break;
            case 108:
                showPausingRound();
                break;
            case 109:
                showPostRoundLoading();
                break;
            case 110:
                showMenuLoading();
                break;
            case 111:
                showLiveWait();
                break;
            case 112:
                midlet.showRecordsScreen();
                break;
            case 113:
                midlet.showDaySummary();
                break;
            case 114:
                midlet.showLiveLinkScreen();
                break;
            case 115:
                midlet.renderSplashC();
                break;
            case 116:
                showReplayLoading();
                break;
            case 117:
                showRoundHelpTopic();
                break;
            default:
                break;
        }
        releaseGraphics();
        fullRedrawThisFrame = false;
        stateDrawn = true;
    }

    /**
     * currentTime is refreshed by paintState, so the timeout check sees the time of the last paint
     * attempt. Column 0 of a state's row in table 0 packs four sound ids: bits 0-7 play on every
     * update, 8-15 on exit, 16-23 on entry, and 24-31 once after the first completed paint.
     */
    public static final void updateState() {
        if (currentTime >= stateTimeout) {
            activate(55);
        }
        int entry;
        dispatchAction((entry = getTableValue(0, state, 0)) & 0xff);
        if (stateDrawn) {
            // The intro sound and music wait for stateDrawn so they start with the first visible
            // frame. enterState clears both flags, so each plays at most once per entry.
            if (!introSoundPlayed) {
                introSoundPlayed = true;
                dispatchAction(entry >>> 24);
            }
            if (!introMusicStarted) {
                introMusicStarted = true;
                // Bits 8-15 of column 1 give the music id; the top 16 bits of the same column are
                // the timeout read by startStateTimer.
                startStateThread(getTableValue(0, state, 1) >> 8 & 0xff);
            }
        }
        if (stateTextBox != null) {
            stateTextBox.update();
            updateMenuCommand();
        }
    }

    /**
     * Acts only when the menu's command has changed. The commands in soft key slots 0 and 5 are
     * cleared first so that either the menu's command or the state's own commands, via
     * refreshCommands, can take them.
     */
    private static void updateMenuCommand() {
        if (stateTextBox != null) {
            int command = stateTextBox.getCommand();
            if (currentMenuCommand != command) {
                removeCommand(softKeys[0]);
                removeCommand(softKeys[5]);
                // -128 marks an empty command slot
                if (command != -128) {
                    currentMenuCommand = command;
                    addCommand(command);
                } else {
                    currentMenuCommand = -128;
                    refreshCommands();
                }
                markDirty(true);
            }
        }
    }

    /**
     * While commandsLocked is set, nothing is rebuilt. Otherwise the commands are cleared and
     * re-added only when commandsChanged reports a difference, which avoids a repaint on every
     * call.
     */
    public static final void refreshCommands() {
        if (!commandsLocked) {
            if (!commandsChanged()) {
                return;
            }
            clearCommands();
            addStateCommands();
            markDirty(true);
        }
    }

    /**
     * The flags are cleared before the entry sound so the new state's intro sound and music wait
     * for its first paint. Menu type 1 builds a state menu. Type 2 uses the list and clamps a
     * stored index past the end to the last entry.
     */
    private static final void enterState() {
        introSoundPlayed = false;
        stateDrawn = false;
        introMusicStarted = false;
        dispatchAction(getTableValue(0, state, 0) >> 16 & 0xff);
        int menuType;
        if ((menuType = getTableValue(0, state, 2) & 0xff) == 1) {
            stateTextBox = loadStateTextBox();
        } else if (menuType == 2) {
            menuListSize = getListItemCount();
            listIndex = getListSelection();
            if (listIndex >= menuListSize) {
                listIndex = menuListSize - 1;
                setListSelection(listIndex);
            }
        }
        addStateCommands();
        startStateTimer();
    }

    /**
     * If the state is left before its intro sound played, that sound plays now so it is not
     * skipped. The exit sound from bits 8-15 follows.
     */
    private static final void exitState() {
        int entry = getTableValue(0, state, 0);
        if (!introSoundPlayed) {
            dispatchAction(entry >>> 24);
            introSoundPlayed = true;
        }
        dispatchAction(entry >> 8 & 0xff);
        if (stateTextBox != null) {
            FontHandle.resetScroll();
        }
        stateTextBox = null;
        menuListSize = 0;
        listIndex = 0;
        clearCommands();
    }

    /**
     * Table 4 rows are keyed by state in the low 16 bits and option in the high bits, so states
     * must stay below 65536. Example: state 3 with option 55 gives 3 | 55 << 16 = 3604483. Returns
     * -1 when no row matches.
     */
    private static final int findStateOption(int option) {
        int key = state | option << 16;
        int count = getTableRowCount(4);
        for (int row = 0; row < count; row++) {
            if (getTableValue(4, row, 0) == key) {
                return row;
            }
        }
        return -1;
    }

    /**
     * A missing row reads as option value 0.
     */
    private static final int getStateOption(int option) {
        int row;
        if ((row = findStateOption(option)) == -1) {
            return 0;
        }
        return getTableValue(4, row, 1);
    }

    /**
     * Bit n of a state's mask enables command n for that state, so 12 (binary 1100) offers
     * commands 2 and 3, and 640 offers commands 7 and 9. Bit 63 must stay clear. The readers shift
     * with the signed >>=, and a negative mask never reaches zero. States 1 to 117 are filled, so
     * the array needs at least 118 entries. The method ends by entering state 1.
     */
    public static void initCommandMasks() {
        clearCommands();
        stateCommandMasks[1] = 0L;
        stateCommandMasks[2] = 27021597764222976L;
        stateCommandMasks[3] = 1434312928658560L;
        stateCommandMasks[4] = 6292096L;
        stateCommandMasks[5] = 640L;
        stateCommandMasks[6] = 12L;
        stateCommandMasks[7] = 0L;
        stateCommandMasks[8] = 0L;
        stateCommandMasks[9] = 12L;
        stateCommandMasks[10] = 12L;
        stateCommandMasks[11] = 0L;
        stateCommandMasks[12] = 640L;
        stateCommandMasks[13] = 48L;
        stateCommandMasks[14] = 640L;
        stateCommandMasks[15] = 0L;
        stateCommandMasks[16] = 512L;
        stateCommandMasks[17] = 12L;
        stateCommandMasks[18] = 0L;
        stateCommandMasks[19] = 0L;
        stateCommandMasks[20] = 0L;
        stateCommandMasks[21] = 1L;
        stateCommandMasks[22] = 0L;
        stateCommandMasks[23] = 1L;
        stateCommandMasks[24] = 1L;
        stateCommandMasks[25] = 0L;
        stateCommandMasks[26] = 0L;
        stateCommandMasks[27] = 1L;
        stateCommandMasks[28] = 0L;
        stateCommandMasks[29] = 1L;
        stateCommandMasks[30] = 0L;
        stateCommandMasks[31] = 384L;
        stateCommandMasks[32] = 13365938225792L;
        stateCommandMasks[33] = 12L;
        stateCommandMasks[34] = 12L;
        stateCommandMasks[35] = 0L;
        stateCommandMasks[36] = 0L;
        stateCommandMasks[37] = 117441152L;
        stateCommandMasks[38] = 402653824L;
        stateCommandMasks[39] = 536871552L;
        stateCommandMasks[40] = 3L;
        stateCommandMasks[41] = 0L;
        stateCommandMasks[42] = 1L;
        stateCommandMasks[43] = 384L;
        stateCommandMasks[44] = 0L;
        stateCommandMasks[45] = 13365938225792L;
        stateCommandMasks[46] = 640L;
        stateCommandMasks[47] = 0L;
        stateCommandMasks[48] = 512L;
        stateCommandMasks[49] = 12L;
        stateCommandMasks[50] = 1L;
        stateCommandMasks[51] = 1L;
        stateCommandMasks[52] = 0L;
        stateCommandMasks[53] = 16384L;
        stateCommandMasks[54] = 16384L;
        stateCommandMasks[55] = 16384L;
        stateCommandMasks[56] = 0L;
        stateCommandMasks[57] = 1L;
        stateCommandMasks[58] = 1L;
        stateCommandMasks[59] = 1L;
        stateCommandMasks[60] = 1L;
        stateCommandMasks[61] = 0L;
        stateCommandMasks[62] = 13692355740288L;
        stateCommandMasks[63] = 12L;
        stateCommandMasks[64] = 12L;
        stateCommandMasks[65] = 12L;
        stateCommandMasks[66] = 0L;
        stateCommandMasks[67] = 640L;
        stateCommandMasks[68] = 0L;
        stateCommandMasks[69] = 512L;
        stateCommandMasks[70] = 640L;
        stateCommandMasks[71] = 0L;
        stateCommandMasks[72] = 512L;
        stateCommandMasks[73] = 253987186016896L;
        stateCommandMasks[74] = 12L;
        stateCommandMasks[75] = 0L;
        stateCommandMasks[76] = 0L;
        stateCommandMasks[77] = 0L;
        stateCommandMasks[78] = 512L;
        stateCommandMasks[79] = 0L;
        stateCommandMasks[80] = 12L;
        stateCommandMasks[81] = 0L;
        stateCommandMasks[82] = 0L;
        stateCommandMasks[83] = 0L;
        stateCommandMasks[84] = 0L;
        stateCommandMasks[85] = 512L;
        stateCommandMasks[86] = 12L;
        stateCommandMasks[87] = 0L;
        stateCommandMasks[88] = 640L;
        stateCommandMasks[89] = 512L;
        stateCommandMasks[90] = 640L;
        stateCommandMasks[91] = 0L;
        stateCommandMasks[92] = 0L;
        stateCommandMasks[93] = 0L;
        stateCommandMasks[94] = 1L;
        stateCommandMasks[95] = 0L;
        stateCommandMasks[96] = 0L;
        stateCommandMasks[97] = 0L;
        stateCommandMasks[98] = 0L;
        stateCommandMasks[99] = 1L;
        stateCommandMasks[100] = 8192L;
        stateCommandMasks[101] = 1L;
        stateCommandMasks[102] = 1L;
        stateCommandMasks[103] = 0L;
        stateCommandMasks[104] = 146028888192L;
        stateCommandMasks[105] = 12L;
        stateCommandMasks[106] = 12L;
        stateCommandMasks[107] = 7516192896L;
        stateCommandMasks[108] = 0L;
        stateCommandMasks[109] = 0L;
        stateCommandMasks[110] = 0L;
        stateCommandMasks[111] = 0L;
        stateCommandMasks[112] = 33792L;
        stateCommandMasks[113] = 66560L;
        stateCommandMasks[114] = 1L;
        stateCommandMasks[115] = 1024L;
        stateCommandMasks[116] = 0L;
        stateCommandMasks[117] = 1L;
        goToState(1, false);
    }

    /**
     * Clamps the stored selection for this state to the last menu item. currentMenuCommand is
     * reset to -128 so updateMenuCommand re-adds the menu's command against the freshly built soft
     * keys, unless the menu's command is itself -128.
     */
    private static final void addStateCommands() {
        int command = 0;
        // each set bit of the state's mask is a command that may be shown
        for (long mask = stateCommandMasks[state]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && checkCondition(getStateOption(command) & 0xff)) {
                addCommand(command);
            }
            command++;
        }
        int selection;
        if ((selection = stateSelection[state]) > 0 && selection > menuItemCount - 1) {
            stateSelection[state] = menuItemCount - 1;
        }
        currentMenuCommand = -128;
        updateMenuCommand();
    }

    /**
     * Column 0 of the command's row in table 1 is its slot. There is no duplicate check. Adding a
     * menu command twice lists it twice, and a soft key command replaces whatever held that slot.
     */
    public static final void addCommand(int command) {
        int slot;
        // slot 2 is the menu list, other slots are soft keys
        if ((slot = getTableValue(1, command, 0)) == 2) {
            menuItems[menuItemCount++] = command;
            return;
        }
        softKeys[slot] = command;
    }

    /**
     * -128 is the empty marker and is ignored. Only the first matching menu entry is removed. The
     * shift copies the whole array tail, leaving a stale copy past menuItemCount.
     */
    public static final void removeCommand(int command) {
        if (command == -128) {
            return;
        }
        int slot;
        if ((slot = getTableValue(1, command, 0)) == 2) {
            for (int index = 0; index < menuItemCount; index++) {
                if (menuItems[index] == command) {
                    System.arraycopy(menuItems, index + 1, menuItems, index, menuItems.length - (index + 1));
                    menuItemCount--;
                    return;
                }
            }
            return;
        }
        softKeys[slot] = -128;
    }

    /**
     * Walks the same mask and options as addStateCommands. It stops at the first command whose
     * enabled option disagrees with matchesCommand.
     */
    private static final boolean commandsChanged() {
        int command = 0;
        for (long mask = stateCommandMasks[state]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L) {
                if (checkCondition(getStateOption(command) & 0xff)) {
                    if (!matchesCommand(command)) {
                        return true;
                    }
                } else if (matchesCommand(command)) {
                    return true;
                }
            }
            command++;
        }
        return false;
    }

    private static final boolean matchesCommand(int command) {
        int slot;
        if ((slot = getTableValue(1, command, 0)) == 2) {
            int found = 0;
            for (int index = 0; index < menuItemCount; index++) {
                if (menuItems[index] == command) {
                    found = 1;
                    break;
                }
            }
            if (found != 0) {
                return true;
            }
            return false;
        }
        if (softKeys[slot] == command) {
            return true;
        }
        return false;
    }

    /**
     * The top 16 bits of column 1 are the timeout, in the units of now(), relative to the state
     * start. A value of 0 means no timeout and is stored as Integer.MAX_VALUE. Example: a start of
     * 5000 and a timeout of 3000 give 8000, after which updateState runs command 55. The timeout
     * is only written while option 55 is enabled for this state.
     */
    private static final void startStateTimer() {
        clock.reset();
        stateStartTime = getClockValue();
        if (checkCondition(getStateOption(55) & 0xff)) {
            int timeout;
            if ((timeout = getTableValue(0, state, 1) >>> 16) > 0) {
                stateTimeout = stateStartTime + timeout;
                return;
            }
            stateTimeout = Integer.MAX_VALUE;
        }
    }

    private static final void clearCommands() {
        menuItemCount = 0;
        for (int slot = 0; slot < softKeys.length; slot++) {
            softKeys[slot] = -128;
        }
    }

    /**
     * Only the listed states wrap the selection. For all other states the selection stays put, and
     * false is returned even when there is vertical input.
     */
    public static final boolean handleSelectionKeys() {
        if (getListItemCount() == 0) {
            return false;
        }
        int current;
        int selection = current = getListSelection();
        switch (state) {
            case 3:
            case 4:
            case 32:
            case 37:
            case 38:
            case 39:
            case 45:
            case 62:
            case 73:
            case 104:
            case 107:
                selection = stepCursor(getListSelection(), getListItemCount(), true);
                break;
            default:
                break;
        }
        if (selection != current) {
            setListSelection(selection);
            return true;
        }
        return false;
    }

    public static final void drawItem(int type, Graphics graphics, int x, int y, int width, int height, int value) {
        switch (type) {
            case 1:
                midlet.drawDimSegmentedBar(graphics, x, y, width, height, value);
                return;
            case 2:
                midlet.drawLitSegmentedBar(graphics, x, y, width, height, value);
                return;
            default:
                return;
        }
    }

    /**
     * Checks up, down, left, then right and returns only the first hit, as 1, 4, 8 or 2, or 0 when
     * none is pressed.
     */
    public static int getDirectionPressed(boolean flag) {
        if (isUpPressed(flag)) {
            return 1;
        }
        if (isDownPressed(flag)) {
            return 4;
        }
        if (isLeftPressed(flag)) {
            return 8;
        }
        if (isRightPressed(flag)) {
            return 2;
        }
        return 0;
    }

    /**
     * Game action 6 is Canvas.DOWN and key code 56 is KEY_NUM8, so keypad 8 also counts as down.
     */
    public static boolean isDownPressed(boolean flag) {
        if (!isHeld(6) && !isFiredKey(56)) {
            return false;
        }
        return true;
    }

    /**
     * Game action 1 is Canvas.UP; key code 50 is KEY_NUM2.
     */
    public static boolean isUpPressed(boolean flag) {
        if (!isHeld(1) && !isFiredKey(50)) {
            return false;
        }
        return true;
    }

    /**
     * Game action 2 is Canvas.LEFT; key code 52 is KEY_NUM4.
     */
    public static boolean isLeftPressed(boolean flag) {
        if (!isHeld(2) && !isFiredKey(52)) {
            return false;
        }
        return true;
    }

    /**
     * Game action 5 is Canvas.RIGHT; key code 54 is KEY_NUM6.
     */
    public static boolean isRightPressed(boolean flag) {
        if (!isHeld(5) && !isFiredKey(54)) {
            return false;
        }
        return true;
    }

    /**
     * Game action 8 is Canvas.FIRE; key code 53 is KEY_NUM5.
     */
    public static boolean isFirePressed() {
        if (!isHeld(8) && !isFiredKey(53)) {
            return false;
        }
        return true;
    }

    public static void incrementSessionCount() {
        sessionCount++;
    }

    public static final void playTitleTrack() {
        queueSound(0, 100, 1000);
    }

    /**
     * Outside challenge mode, credits are refreshed first, and any positive credit count plays
     * track 3 instead of the level track.
     */
    public static final void playNextTrack() {
        if (!firstTurn) {
            countStats();
            if (bestCol1 > 0) {
                queueSound(3, 100, 0);
                return;
            }
        }
        playLevelTrack();
    }

    public static final void playGameTrack() {
        playLevelTrack();
    }

    /**
     * Plays only while endingStarted is false: track 5 for a win, 4 otherwise.
     */
    public static final void playEndingTrack(boolean won) {
        if (!endingStarted) {
            queueSound(won ? 5 : 4, 100, 0);
            endingStarted = true;
        }
    }

    /**
     * Even session counts play track 1, odd ones track 2.
     */
    private static final void playLevelTrack() {
        // alternates between two tracks each session
        queueSound(1 + (sessionCount & 1), 100, 0);
    }

    /**
     * Reads the application property Demo-Mode. Only the exact value TRUE, after trimming, enables
     * demo mode; a missing property disables it.
     */
    public static final void readDemoMode() {
        String appProperty;
        demoMode = (appProperty = ((MIDlet) midlet).getAppProperty("Demo-Mode")) != null && "TRUE".equals(appProperty.trim());
        demoTimer = 0;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    public static boolean isSupported() {
        return true;
    }

    public static void turnSoundOn() {
        setEnabled(true);
    }

    public static void turnSoundOff() {
        setEnabled(false);
    }

    /**
     * The effect plays only when music has just been switched on.
     */
    public static void toggleMusicAndPlay() {
        setAudio(!isChannelOn());
        if (isChannelOn()) {
            restartOwnedSound(2);
        }
        markDirty(false);
    }

    public static void toggleMusic() {
        setAudio(!isChannelOn());
        markDirty(false);
    }

    /**
     * optionKeyLatch makes a held direction change an option only once. It reopens only when no
     * horizontal direction is held. Adding 5 or 3 before the modulo keeps a -1 step non-negative:
     * language 0 stepped left becomes (5 + 0 - 1) % 5 = 4. Option 41 toggles sound whichever way
     * is pressed.
     */
    public final void handleOptionKeys() {
        int direction;
        if ((direction = horizontalStep(getDpadMask())) != 0 && optionKeyLatch == 0) {
            int option;
            if ((option = getMenuItemCode(getListSelection())) == 42) {
                setLanguageAndSave((5 + getLangIndex() + direction) % 5);
                saveOptions();
                markDirty(false);
            } else if (option == 41) {
                toggleSound();
                saveOptions();
                markDirty(false);
            } else if (option == 40) {
                difficulty = (byte) ((3 + difficulty + direction) % 3);
                saveOptions();
                markDirty(false);
            } else if (option == 42) {
                toggleMusic();
            }
            optionKeyLatch = 1;
        }
        if (direction == 0) {
            optionKeyLatch = 0;
        }
    }

    /**
     * Writes three bytes in the order language, sound flag, difficulty. readOptions must keep the
     * same order. Both methods return the offset after the last byte.
     */
    public static final int writeOptions(byte[] data, int offset) {
        data[offset++] = (byte) getLangIndex();
        data[offset++] = (byte) (isChannelOn() ? 1 : 0);
        data[offset++] = difficulty;
        return offset;
    }

    /**
     * Any sound byte other than 1 reads as disabled. data needs three bytes from offset.
     */
    public static final int readOptions(byte[] data, int offset) {
        setLanguageIndex(data[offset++]);
        setEnabled(data[offset++] == 1);
        difficulty = data[offset++];
        return offset;
    }

    /**
     * The language is left unchanged.
     */
    public static final void resetOptions() {
        setEnabled(true);
        difficulty = 1;
    }

    public static boolean hasSeveralLevels() {
        if (getMaxUnlockedRank() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Passes 16384 as the flags value, while reloadCurrentGroup passes 0.
     */
    public static void reloadGroupAndStartLevel() {
        loadGroupAndQueue(getCurrentKey(), 16384);
    }

    public static void reloadCurrentGroup() {
        loadGroupAndQueue(getCurrentKey(), 0);
    }

    public static int getUnlockedSizeCount() {
        return getMaxUnlockedRank();
    }

    public static void requestExit() {
        midlet.shutdown();
    }

    public final void resetListIndex() {
        setListSelection(zeroValue());
    }

    public static void enableFreePlay() {
        firstTurn = true;
    }

    public static void resetGameMode() {
        gameMode = 0;
    }

    /**
     * True only when isUnlocked is false and demo mode is off.
     */
    public final boolean canShowUpsell() {
        if (!isUnlocked() && !isDemoMode()) {
            return true;
        }
        return false;
    }

    // No record or property holds a purchase; the answer is the store's, "not bought".
    public static boolean isUnlocked() {
        return false;
    }

    /**
     * shownModeInfo is a byte, so only slots 0 to 7 have a bit; higher bits are lost by the cast.
     */
    public static void markModeInfoSeen() {
        shownModeInfo |= 1 << gameMode;
    }

    public static boolean isModeInfoUnseen() {
        if ((shownModeInfo & 1 << gameMode) == 0) {
            return true;
        }
        return false;
    }

    public static void toggleSound() {
        setEnabled(!isChannelOn());
    }

    /**
     * Cycles 0, 1, 2, then back to 0.
     */
    public static void cycleDifficulty() {
        difficulty = (byte) ((difficulty + 1) % 3);
    }

    /**
     * Free play reads hasSavedGameC; otherwise hasSavedGameB is used.
     */
    public static boolean hasSavedGameForMode() {
        if (firstTurn && hasSavedGameC || !firstTurn && hasSavedGameB) {
            return true;
        }
        return false;
    }

    public static void setVolumeMedium() {
        selectMusicLevel(2);
    }

    public static void setVolumeLow() {
        selectMusicLevel(1);
    }

    public static void setVolumeOff() {
        selectMusicLevel(0);
    }

    public static void setVolumeHigh() {
        selectMusicLevel(3);
    }

    public static void nextSeriesLevel() {
        bubbleLevel++;
    }

    public static void unlockSecret() {
        secretUnlocked = true;
    }

    public static boolean isSecretUnlocked() {
        return secretUnlocked;
    }

    /**
     * Sound stops before the options are saved and applied.
     */
    public static void stopSoundAndSave() {
        stopAllSounds();
        saveOptions();
        playTitleTrack();
    }

    public static boolean canContinue() {
        return isContinueAvailable();
    }

    public static boolean isRoundNotOver() {
        if (!gameOver) {
            return true;
        }
        return false;
    }

    /**
     * Every condition must hold: not suspended, challenge mode or an unexpired trial, a chosen
     * character (not -1), no game over, game phase 2, and ceilingY equal to ceilingTargetY.
     */
    public static final boolean isContinueAvailable() {
        if (!gameOver && (firstTurn || !isGameOver) && loadedPiece != -1 && !shotInFlight && queuePhase == 2 && ceilingY == ceilingTargetY) {
            return true;
        }
        return false;
    }

    /**
     * The score must be strictly greater than the stored best for the current slot. Always false
     * in demo mode.
     */
    public static boolean isNewBestScore() {
        if (!demoMode && score > bestScores[gameMode]) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites without comparing; isNewBestScore is where the comparison happens.
     */
    public static void storeBestScore() {
        if (!demoMode) {
            bestScores[gameMode] = score;
        }
    }

    public static void stopSound() {
        stopAllSounds();
    }

   // condition 35: true once the last loadGroupAndQueue load finished, false while one runs
   public static boolean isLoadComplete() {
      return groupLoadDone;
   }

   // the options triple (writeOptions) is part of record gd
   public static void saveOptions() {
      saveRecordStore("snocgd");
   }

   // called by incrementTick once per loop tick: advances the root clock
   public static final void updateNow() {
      clock.tick();
   }

/*
 * Main game class: board, aiming, shooting and scoring.
 */

    public static void redrawAll() {
        addDirty(-1);
        drawScreen(backBufferGraphics, false);
    }

    /**
     * Animates the piece queue and moves the next piece into the launcher.
     */
    public static final void updatePieceQueue() {
        if (queuePhase == 0) {
            if (advanceQueueFrame(100, 2)) {
                nextPiece = randomPiece(true);
                return;
            }
        } else {
            if (queuePhase == 1) {
                advanceQueueFrame(100, 4);
                return;
            }
            if (queuePhase == 2) {
                int time = getSessionTime();
                if (loadedPiece == -1 && time - fireTime > 500) {
                    nextQueuePhase();
                }
                return;
            }
            if (advanceQueueFrame(100, 0)) {
                loadedPiece = nextPiece;
                nextPiece = -1;
            }
        }
    }

    /**
     * Advances at most one of the 7 frames per call, however long the gap.
     */
    public static final boolean advanceQueueFrame(int interval, int targetFrame) {
        int time;
        if ((time = getSessionTime()) - queueFrameTime > interval) {
            queueFrame = (queueFrame + 1) % 7;
            queueFrameTime = time;
            if (queueFrame == targetFrame) {
                nextQueuePhase();
                return true;
            }
        }
        return false;
    }

    public static final void nextQueuePhase() {
        // The + binds before &, so phase 3 wraps to 0.
        queuePhase = queuePhase + 1 & 3;
    }

    public static final boolean isBasicPiece(byte piece) {
        if (piece >= 0 && piece <= 6) {
            return true;
        }
        return false;
    }

    public static final boolean isSpecialPiece(byte piece) {
        if (piece >= 7 && piece <= 11) {
            return true;
        }
        return false;
    }

    /**
     * Number of shots before the ceiling drops.
     */
    public static final int dropShotLimit() {
        if (gameMode == 6) {
            // campaignTable holds four blocks of 11 levels: colors at 0, secondary limits at 11,
            // drop limits at 22 and par shots at 33. Here the level is capped at 8, 9 or 10 by
            // difficulty (0, 1 or 2).
            int level = min(bubbleLevel, difficulty == 0 ? 8 : difficulty == 1 ? 9 : 10);
            return campaignTable[22 + level];
        }
        // Other modes use three entries per mode, one for each difficulty from 0 to 2.
        return dropLimits[gameMode * 3 + difficulty];
    }

    public static final int boardFillLevel() {
        if (gameMode == 6) {
            int level = min(bubbleLevel, difficulty == 0 ? 8 : difficulty == 1 ? 9 : 10);
            return campaignTable[11 + level];
        }
        return boardFillLevels[gameMode * 3 + difficulty];
    }

    public static final int colorCount() {
        if (gameMode == 6) {
            int level = min(bubbleLevel, 10);
            return campaignTable[level];
        }
        return 7;
    }

    public static final int parShots() {
        if (gameMode == 6) {
            int level = min(bubbleLevel, 10);
            return campaignTable[33 + level];
        }
        return parShotTable[gameMode * 3 + difficulty];
    }

    public static final void resetDropCounter() {
        dropCounter = 0;
        shownDropCount = 0;
        dropCounterTime = getClockValue();
    }

    /**
     * Adds to the drop counter; when it passes the limit the ceiling drops
     * (or, in mode 1, a new row is pushed in from the top).
     */
    public static final void addDropCount(int amount) {
        if (gameOver) {
            return;
        }
        dropCounter = max(0, dropCounter + amount);
        dropCounterTime = getClockValue();
        if (amount > 0) {
            lastDropTime = getSessionTime();
        }
        // The recursive call with -dropCounter resets the counter to 0 and cannot trigger again,
        // because the amount is negative.
        if (amount > 0 && dropCounter > dropShotLimit()) {
            if (gameMode == 1) {
                // Mode 1 shifts every row down by one and loses the bottom row. Row 0 is refilled
                // on the alternate column parity, and ceilingY is raised 32 so scrollCeiling
                // slides it back to the unchanged target.
                for (int row = boardRows - 1; row > 0; row--) {
                    System.arraycopy(board[row - 1], 0, board[row], 0, boardColumns);
                }
                rowParity = !rowParity;
                fillRow(1, 0, rowParity);
                dropInterval = max(dropIntervalMin[difficulty], dropInterval - dropIntervalStep[difficulty]);
                Effects.onRowsShifted();
                ceilingY -= 32;
            } else {
                ceilingTargetY = ceilingY + 32;
            }
            addDropCount(-dropCounter);
            Effects.dropSparkles();
            addDirty(4);
        }
    }

    /**
     * Moves the ceiling halfway towards its target each frame.
     */
    public static final void scrollCeiling() {
        if (ceilingY != ceilingTargetY && !shotInFlight) {
            if (ceilingTargetY - ceilingY <= 3) {
                ceilingY = ceilingTargetY;
            } else {
                // The sum is taken before the shift, so this is the midpoint. Worked example: from
                // 100 towards 132 it goes 116, 124, 128, 130, then snaps to 132 once the gap is 3
                // or less. A target above the ceiling gives a negative distance and also snaps.
                ceilingY = ceilingTargetY + ceilingY >> 1;
            }
            addDirty(4);
            addDirty(2);
            traceDirty = true;
        }
    }

    public static final void resetTrail() {
        trailCount = 0;
        trailSteps = 0;
    }

    public static final void setScore(int value) {
        // Only the upper end is clamped.
        score = min(99999, value);
        writeDecimal(scoreText, score);
        addDirty(8);
    }

    /**
     * Moves the shot to the given point and records every 30th point of the aiming trail.
     */
    public static final void addTrailPoint(int x, int y, boolean force) {
        if (!shotInFlight && (force || trailSteps % 30 == 0) && trailCount < 80) {
            trailPoints[trailCount << 1] = x;
            trailPoints[(trailCount << 1) + 1] = y;
            trailCount++;
        }
        trailSteps++;
        shotX = x;
        shotY = y;
    }

    public static final void startGame() {
        addDirty(-1);
        clearHeld();
        clearFired();
        session.start();
        startStateTimer();
        winTime = -1;
    }

    public static final void endGame(boolean withDelay) {
        addDirty(-1);
        session.stop();
        if (withDelay) {
            stopMusic(1000);
        }
    }

    public static final void suspendSession() {
        session.stop();
    }

    /**
     * Runs one frame of the game.
     */
    public static final void update() {
        session.tick();
        frame++;
        int time = getSessionTime();
        lowestY = getBottomY();
        int activeEffects = Effects.update(getSessionTime(), -1, -1);
        if (!gameOver) {
            updateAim();
        }
        updatePieceQueue();
        if (getStateId() == 108) {
            if (isContinueAvailable() && !gameOver) {
                setPendingKey(62);
            } else if (gameOver) {
                setPendingKey(63);
            }
        }
        if (!gameOver && (firstTurn || !isGameOver)) {
            updateAimLength();
            if (!shotInFlight && traceDirty) {
                traceShot(false);
                traceDirty = false;
            }
        }
        // While a shot is being resolved, nothing below runs in this frame.
        if (stageTimes[0] != -1) {
            resolveShot();
            return;
        }
        // After the goal, one row is removed every 200 ms. The game is over 800 ms after the win
        // once no row is left to change.
        if (!firstTurn && !gameOver && (isGameOver || checkScoreTarget(score))) {
            isGameOver = true;
            if (winTime == -1) {
                winTime = time;
            }
            playEndingTrack(true);
            Effects.dropSparkles();
            if (pieceCount > 0 && time - lastConvertTime < 200) {
                return;
            }
            if (pieceCount > 0 && convertNextRow((byte) -1)) {
                addDirty(4);
                return;
            }
            if (time - winTime < 800) {
                return;
            }
            gameOver = true;
            return;
        }
        if (!gameOver && pieceCount > 0 && lowestY <= boardBottomY) {
            if (getStateId() != 108) {
                handleInput();
            }
            advanceShot();
            scrollCeiling();
            // Worked example for the interval: animationLevel 0 gives 1000 ms, and 3 or more is
            // held at 400 ms.
            if (gameMode != 5 && time - lastSparkleTime > max(400, (5 - animationLevel) * 1000 / 5)) {
                int column = randomBelow(boardColumns);
                int row = randomBelow(boardRows);
                byte piece;
                if ((piece = board[row][column]) != -1) {
                    Effects.spawn(25, column, row, piece, 0, time, 1500);
                }
                lastSparkleTime = time;
            }
            if (gameMode == 1 && stageTimes[0] == -1 && time - lastDropTime > dropInterval && ceilingY == ceilingTargetY && time - fireTime > 500) {
                addDropCount(1);
            }
            return;
        }
        if (!gameOver) {
            resetSlots();
        }
        gameOver = true;
        if (firstTurn && pieceCount <= 0 && !bonusAwarded) {
            bonusAwarded = true;
            int clearBonus = gameMode == 6 ? 100 * (bubbleLevel + 1) : 300;
            // Worked example: par 20 with 15 shots fired gives 5*30 = 150 bonus points. Being over
            // par gives 0, not a penalty.
            int shotBonus = max(0, parShots() - shotsFired) * 30;
            setScore(score + clearBonus + shotBonus);
            Effects.spawn(74, 0, 0, Screen.height / 3, shotsFired, time, 2000);
            Effects.spawn(75, 0, 0, Screen.height >> 2, shotBonus, time + 1000, 2000);
            Effects.spawn(76, 0, 0, Screen.height / 5, clearBonus, time + 2000, 2000);
            return;
        }
        // On a loss, rows turn into type 12 one every 200 ms. The result screen follows once
        // effects are done or 500 ms after the last spawn.
        if (!shotFinished) {
            finishShot();
        }
        Effects.dropSparkles();
        if (pieceCount > 0 && time - lastConvertTime < 200) {
            return;
        }
        if (pieceCount > 0 && convertNextRow((byte) 12)) {
            playEndingTrack(false);
            addDirty(4);
            return;
        }
        if (activeEffects == 0 && (pieceCount == 0 || time - Effects.lastActiveTime > 500)) {
            playEndingTrack(true);
            canContinue = false;
            if (isNewBestScore()) {
                resultCounter++;
                if (resultCounter == 2) {
                    setPendingKey(61);
                    return;
                }
            }
            setPendingKey(60);
        }
    }

    /**
     * Turns the launcher: sweeps automatically in mode 2, otherwise follows the keys
     * and speeds up while a key is held.
     */
    private static void updateAim() {
        int speed = 0;
        int time = getSessionTime();
        int direction;
        if (gameMode == 2) {
            if (AppTHQsnoc.autoAimDirection > 0) {
                if (aimAngle == 348) {
                    AppTHQsnoc.autoAimDirection = -1;
                }
            } else if (aimAngle == 192) {
                AppTHQsnoc.autoAimDirection = 1;
            }
            direction = AppTHQsnoc.autoAimDirection;
            speed = 3;
        } else {
            direction = horizontalStep(getDirectionPressed(false));
            if (direction != 0) {
                int lastEvent;
                int pressStart;
                if ((lastEvent = lastKeyEventTime()) > keyPressStart) {
                    keyPressStart = pressStart = getKeyDownTime();
                } else {
                    pressStart = keyPressStart;
                }
                int heldTime;
                if ((heldTime = getClockValue() - pressStart) > 150 && lastEvent <= pressStart) {
                    speed = 9 + scaledSin(180 + 90 * min(heldTime, 400) / 400 + 90, 9);
                } else {
                    // a short press turns by one step only once
                    if (lastAimPressStart == pressStart) {
                        return;
                    }
                    speed = 1;
                }
                lastAimPressStart = pressStart;
            }
        }
        if (speed != 0) {
            int previous = aimAngle;
            int clamped;
            if ((clamped = clamp(aimAngle + direction * speed, 192, 348)) != previous) {
                aimAngle = clamped;
                traceDirty = true;
                aimStep = direction * speed;
                if (gameMode == 2) {
                    aimSpeed = baseAimSpeed + scaledSin(time >> 1, baseAimSpeed >> 3);
                    return;
                }
                int step;
                // Faster turning shortens nothing here; it adds up to a quarter of the base speed.
                // Worked example: a step of 1 gives 72+6 = 78, and 3 or more gives 72+18 = 90.
                aimSpeed = baseAimSpeed + baseAimSpeed * min((step = aimStep) < 0 ? -step : step, 3) / 12;
                return;
            }
        }
        aimSpeed = baseAimSpeed;
    }

    public static final void handleInput() {
        if (isFirePressed()) {
            tryFire();
            clearHeld();
            clearFired();
        }
    }

    private static void tryFire() {
        // A shot can be fired only when a piece is loaded and the ceiling has stopped moving.
        if (loadedPiece != -1 && !shotInFlight && ceilingY == ceilingTargetY) {
            traceShot(true);
            return;
        }
    }

    /**
     * Traces the aiming line; when firing also launches the loaded piece.
     */
    public static final void traceShot(boolean fire) {
        if (shotInFlight) {
            return;
        }
        startTrace();
        if (fire) {
            shotTravel = shotSpeed * 40;
            advanceShot();
            traceEndY = shotY;
            startTrace();
            launchPiece();
            return;
        }
        shotTravel = shotSpeed * 40;
    }

    private static void startTrace() {
        resetTrail();
        int angle = aimAngle;
        // The trail starts at most 72 units out from the aim origin.
        int length = min(72, aimLength);
        int x = Effects.offsetX(aimOriginX, angle, length);
        int y = Effects.offsetY(aimOriginY, angle, length);
        addTrailPoint(toFixed(x), toFixed(y), false);
        shotAngle = angle;
    }

    private static void launchPiece() {
        if (loadedPiece != -1 && !shotInFlight && stageTimes[0] == -1) {
            shotFinished = false;
            matchedOnHit = false;
            fireSpreadCount = 0;
            dropIncrement = 0;
            resetCombo();
            shotTravel = shotSpeed;
            fireTime = getSessionTime();
            shotInFlight = true;
            traceDirty = true;
            stageTimes[0] = -1;
            shotPhase = 3;
            aimLength = 0;
            aimSpeed = baseAimSpeed;
            flyingPiece = loadedPiece;
            loadedPiece = -1;
            shotType = flyingPiece;
            shotsFired++;
            shotBounces = 0;
            Effects.spawn(69, launcherX, launcherY, 0, 0, getSessionTime(), 1000);
            return;
        }
    }

    public static final void resetCombo() {
        droppedCount = 0;
        poppedCount = 0;
    }

    /**
     * Reseeds the random generator and replays the given number of draws.
     */
    public static final void restoreRandom(int draws) {
        randomDraws = 0;
        random.setSeed(randomSeed);
        for (int count = draws; count > 0; count--) {
            nextRandom(1);
        }
    }

    public static final int nextRandom(int bound) {
        int value;
        // The bound must be positive.
        int result = ((value = random.nextInt()) < 0 ? -value : value) % bound;
        randomDraws++;
        return result;
    }

    public static final void resetAim() {
        baseAimSpeed = 72;
        aimAngle = 270;
        aimLength = 72;
        aimSpeed = 72;
    }

    public static final void clearPieces(boolean all) {
        if (all) {
            nextPiece = -1;
            flyingPiece = -1;
            loadedPiece = -1;
            return;
        }
        flyingPiece = -1;
        addDirty(8);
    }

    /**
     * Picks the next piece: sometimes a special one, otherwise a color still on the board.
     */
    public static final byte randomPiece(boolean allowSpecial) {
        if (pieceCount == 0) {
            return -1;
        }
        int piece = 0;
        int chosen;
        if (allowSpecial && (byte) nextRandom(100) <= 8) {
            for (piece = (byte) (7 + nextRandom(5)); !isSpecialAllowed(gameMode, piece); piece = 7 + (piece - 7 + 1) % 5) {}
            chosen = 1;
        } else {
            chosen = 0;
        }
        while (true) {
            if (chosen != 0) {
                if (!isSpecialPiece((byte) piece) && !canMatchType((byte) piece)) {
                    chosen = 0;
                    continue;
                }
                if (gameMode == 4 && allowSpecial && nextRandom(100) <= 40) {
                    piece = 11;
                }
                if (allowSpecial && forcedPiece != -1) {
                    piece = forcedPiece;
                }
                if (piece == 11) {
                    piece = 15 + nextRandom(5);
                }
                return (byte) piece;
            }
            piece = nextRandom(7);
            chosen = 1;
        }
    }

    /**
     * Mode 5 allows only 9 and 10. Modes 4 and 6 allow all. Every other mode allows everything
     * except 11.
     */
    public static final boolean isSpecialAllowed(int mode, int piece) {
        if (mode == 5) {
            if (piece != 11 && piece != 8 && piece != 7) {
                return true;
            }
            return false;
        }
        if (mode == 4 || mode == 6) {
            return true;
        }
        if (piece != 11) {
            return true;
        }
        return false;
    }

    /**
     * Fills the board from the top; fillLevel is in ninths of the board height.
     */
    public static final void buildBoard(int fillLevel) {
        int filledRows = ((boardBottomY - boardTopY) >> 5) * fillLevel / 9;
        pieceCount = 0;
        for (int row = boardRows - 1; row >= 0; row--) {
            fillRow(filledRows, row, true);
        }
        rowParity = true;
        ceilingY = ceilingStartY + 16;
        ceilingTargetY = ceilingY;
    }

    /**
     * Fills one row with random pieces on the cells matching the row parity, clears the rest.
     */
    private static final void fillRow(int filledRows, int row, boolean evenRow) {
        int colors = colorCount();
        for (int column = boardColumns - 1; column >= 0; column--) {
            boolean[] flags;
            int index;
            boolean marked;
            if (row < filledRows && (!evenRow || (row & 1) == (column & 1)) && (evenRow || (row & 1) != (column & 1))) {
                setTile(row, column,
                        (gameMode != 5 && row != 0 ? nextRandom(100) <= (gameMode == 4 ? mode4BlockerChance[difficulty] : blockerChance[difficulty]) ? 1 : 0 : 0) != 0
                        ? (byte) 12 : (byte) nextRandom(colors));
                flags = markedCells[row];
                index = column;
                if (gameMode == 5) {
                    marked = true;
                } else {
                    marked = false;
                }
            } else {
                board[row][column] = -1;
                flags = markedCells[row];
                index = column;
                marked = false;
            }
            flags[index] = marked;
        }
    }

    public static final void setStage(int slot, int stage) {
        stages[slot] = stage;
        stageTimes[slot] = getSessionTime();
        // Changing the main stage restarts sub-stage slot 1.
        if (slot == 0) {
            stages[1] = 0;
        }
    }

    public static final void nextStage(int slot) {
        stages[slot]++;
        stageTimes[slot] = getSessionTime();
        if (slot == 0) {
            stages[1] = 0;
        }
    }

    public static final void nextStageAfter(int slot, int delay) {
        int time;
        if ((time = getSessionTime()) - stageTimes[slot] > delay) {
            stages[slot]++;
            stageTimes[slot] = time;
        }
    }

    /**
     * Moves the shot along its angle until it reaches the ceiling or hits a piece.
     */
    public static final void advanceShot() {
        // Moves in steps of 4096 fixed-point units. A shot that would pass the ceiling is set
        // exactly onto it.
        if (shotAngle != -1 && shotTravel != -1) {
            for (int remaining = shotTravel; remaining > 0; remaining -= 4096) {
                int x = Effects.offsetX(shotX, shotAngle, 4096);
                int y;
                if ((y = Effects.offsetY(shotY, shotAngle, 4096)) < toFixed(ceilingY)) {
                    shotY = toFixed(ceilingY);
                    snapShotToCell();
                    return;
                }
                if (tryMoveShot(x, y) == 2) {
                    snapShotToCell();
                    return;
                }
            }
            return;
        }
    }

    /**
     * Steps through the stages after a shot has landed, depending on the piece type.
     */
    private static void resolveShot() {
        if (stages[0] == 0) {
            if (gameMode == 5 && flyingPiece != -1) {
                matchedOnHit = revealMatchingNeighbors(hitRow, hitColumn, flyingPiece);
                revealNeighbors(hitRow, hitColumn);
            }
            nextStage(0);
        }
        if (stages[0] == 1) {
            if (shotType == 10) {
                nextStage(0);
            } else {
                nextStageAfter(0, matchedOnHit ? 400 : 50);
            }
        }
        if (stages[0] == 2) {
            if (shotType == 8) {
                if (stages[1] == 0) {
                    flyingPiece = randomPiece(false);
                    fireSpreadCount = spreadFrom(hitRow, hitColumn);
                    nextStage(1);
                } else if (stages[1] == 1) {
                    nextStageAfter(1, shotType == 8 ? 300 + fireSpreadCount * 300 / 3 : 200);
                } else if (stages[1] == 2) {
                    nextStageAfter(0, 400);
                }
            } else {
                if (shotType == 9) {
                    flyingPiece = -1;
                    explodeAt(hitRow, hitColumn);
                }
                nextStage(0);
            }
        }
        if (stages[0] == 3) {
            finishShot();
        }
    }

    public static void explodeAt(int row, int column) {
        removeTile(row, column, false, true);
        explodeNeighbors(row, column);
        dropDetachedNeighbors(row, column);
        Effects.spawn(23, column, row, 9, randomBelow(32), getSessionTime(), 1500);
        traceDirty = true;
    }

    private static void finishShot() {
        // Guard so that the shot results apply once, even though update and resolveShot can both
        // call this.
        if (shotFinished) {
            return;
        }
        // Types 9 and 10 are never placed on the board.
        if (flyingPiece != -1 && flyingPiece != 9 && flyingPiece != 10) {
            placePiece(fromFixed(shotX), fromFixed(shotY));
        }
        if (gameMode == 4 || gameMode == 6) {
            explodeBombs(hitRow, hitColumn);
        }
        showComboLabel();
        awardPoints(fromFixed(shotX), max(64, fromFixed(shotY)));
        clearPieces(false);
        // launchPiece reset dropIncrement to 0, so each shot adds at least 1 to the drop counter.
        dropIncrement++;
        addDropCount(dropIncrement);
        shotInFlight = false;
        stageTimes[0] = -1;
        shotFinished = true;
    }

    /**
     * Shows a label for a large pop or a large drop, whichever is bigger.
     */
    public static final void showComboLabel() {
        int popLabel = min(3, poppedCount - 4);
        int dropLabel = droppedCount < 2 ? -1 : min(3, droppedCount - 2 >> 1);
        if (popLabel >= 0 && popLabel > dropLabel && shotType != 9) {
            Effects.spawn(72, popLabel, 0, 96, -1, getSessionTime() + 900, 1700);
        } else if (dropLabel >= 0) {
            Effects.spawn(71, dropLabel, 0, 96, -1, getSessionTime() + 900, 1700);
        }
        if (poppedCount == 0 && shotType == 10) {
            Effects.spawn(27, hitColumn, hitRow, 0, 0, getSessionTime(), 600);
        }
    }

    /**
     * Type 10 scores 10 per pop. Otherwise 3 or more pops score 10 + 10*T(n-3) - n + 3, where T is
     * a triangular number: 3 gives 10, 4 gives 19, 5 gives 38. Drops add 10*d², so 3 drops give
     * 90. Type 9 counts 2 extra pops, which is added after showComboLabel has read the count.
     */
    public static void awardPoints(int x, int y) {
        int popPoints = 0;
        if (poppedCount > 0) {
            if (shotType == 9) {
                poppedCount += 2;
            }
            if (shotType == 10) {
                popPoints = poppedCount * 10;
            } else if (poppedCount >= 3) {
                int extra = 0;
                for (int count = poppedCount - 3; count > 0; count--) {
                    extra += count;
                }
                popPoints = 10 + extra * 10 - poppedCount + 3;
            }
        }
        int points;
        if ((points = popPoints + droppedCount * droppedCount * 10) > 0) {
            setScore(score + points);
            Effects.spawn(70, x, y, 96, points, getSessionTime() + 500, 1000);
        }
    }

    /**
     * Changes every piece in the lowest changeable row into the given type.
     *
     * @return whether a row was changed
     */
    private static final boolean convertNextRow(byte type) {
        if (type != -1) {
            AppTHQsnoc.flyingPiece = type;
        }
        if (type != -1) {
            nextPiece = type;
        }
        if (type != -1) {
            loadedPiece = type;
        }
        for (int row = boardRows - 1; row >= 0; row--) {
            int changed = 0;
            for (int column = 0; column < boardColumns; column++) {
                if (board[row][column] != -1 && board[row][column] != type) {
                    board[row][column] = type;
                    if (type == -1) {
                        pieceCount--;
                    }
                    markedCells[row][column] = false;
                    changed = 1;
                    Effects.spawn(23, column, row, type, randomBelow(32), getSessionTime(), row == 0 ? 1500 : 400);
                }
            }
            if (changed != 0) {
                lastConvertTime = getSessionTime();
                return true;
            }
        }
        return false;
    }

    private static void placePiece(int x, int y) {
        int row = toRow(y);
        int column = toColumn(x);
        setTile(row, column, flyingPiece);
        if (gameMode == 5) {
            markedCells[row][column] = false;
        }
        drawMapCell(backBufferGraphics, row, column, flyingPiece, false);
        int clusterSize = floodCount(row, column, flyingPiece);
        unmarkAll();
        if (clusterSize >= 3) {
            clearGroup(row, column, flyingPiece);
        } else if (gameMode == 3) {
            // In mode 3, a cluster too small to pop pushes one row per six counted pieces. It
            // stops early if recolorRandomTile returns false.
            for (int rowsToAdd = countTiles((byte) -2) / 6; rowsToAdd > 0 && recolorRandomTile(); rowsToAdd--) {}
            addDirty(4);
        }
        // An angle of -1 makes advanceShot do nothing until the next trace.
        shotAngle = -1;
    }

    private static final boolean recolorRandomTile() {
        int original;
        int kind = original = nextRandom(7);
        int tries = 6;
        // Checks the original kind, then original+6 down to original+0 modulo 7. Every kind is
        // tried before giving up, and the original is checked twice. A kind needs at least two
        // tiles to be chosen.
        while (tries >= 0) {
            int count;
            if ((count = countTiles((byte) kind)) <= 1) {
                kind = (original + tries) % 7;
                tries--;
                continue;
            }
            // skip counts down over the matching tiles in scan order, rows top to bottom and
            // columns right to left. The tile where it reaches zero is replaced.
            int skip = nextRandom(count);
            for (int row = 0; row < boardRows; row++) {
                for (int col = boardColumns - 1; col >= 0; col--) {
                    if (board[row][col] == kind) {
                        if (skip == 0) {
                            board[row][col] = (byte) nextRandom(7);
                            Effects.spawn(21, col, row, 0, 0, getSessionTime(), 600);
                            return true;
                        }
                        skip--;
                    }
                }
            }
            break;
        }
        // False when no kind has two or more tiles on the board.
        return false;
    }

    /**
     * kind -2 counts every basic kind. Any other value counts exact matches, so cells carrying a
     * +50 mark are not counted.
     */
    private static int countTiles(byte kind) {
        int count = 0;

        for (int col = boardColumns - 1; col >= 0; col--) {
            for (int row = boardRows - 1; row >= 0; row--) {
                byte cell = board[row][col];

                if (kind == -2 && isBasicPiece(cell) || cell == kind) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Increments pieceCount unconditionally. Call it only on an empty cell so that the count
     * still equals the number of occupied cells.
     */
    private static void setTile(int row, int col, byte tile) {
        board[row][col] = tile;
        pieceCount++;
    }

    public static final int tryMoveShot(int fx, int fy) {
        int x = fromFixed(fx);
        int y = fromFixed(fy);
        int col = toColumn(x);
        int row = toRow(y);

        // Searches two columns and one row either side of the tapped cell. A hit needs |dx| <=
        // maxDeltaX and |dy| < maxDeltaY from the cell's pixel position.
        for (int c = col - 2; c <= col + 2; c++) {
            for (int r = row - 1; r <= row + 1; r++) {
                if (c >= 0 && c < boardColumns && r >= 0 && r < boardRows &&
                        board[r][c] != -1) {
                    int dx = toPixelX(c) - x;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    if (dx <= maxDeltaX) {
                        int dy = toPixelY(r) - y;
                        if (dy < 0) {
                            dy = -dy;
                        }
                        if (dy < maxDeltaY) {
                            // While animating with flyingPiece 10, each tap removes one tile and
                            // uses up one shotPhase. It returns 2 only when the last one is spent,
                            // otherwise 0.
                            if (shotInFlight && flyingPiece == 10 && shotPhase > 0) {
                                shotPhase--;
                                removeTile(r, c, false, false);
                                dropDetachedNeighbors(r, c);
                                if (shotPhase == 0) {
                                    return 2;
                                }
                                return 0;
                            }
                            return 2;
                        }
                    }
                }
            }
        }
        // A tap on no tile first tries the screen edges. The point is recorded only if that does
        // not scroll.
        if (bounceOffWall(fx)) {
            return 1;
        }

        addTrailPoint(
                fx,
                fy,
                false);
        return 0;
    }

    public static final boolean bounceOffWall(int fx) {
        // Each edge zone is 16 + boardMarginX pixels wide. The left one works only below 270 and the
        // right one only above.
        boolean left = (fx < toFixed(16 + boardMarginX) && shotAngle < 270);
        boolean right = (!left && fx > toFixed(Screen.width - 16 - boardMarginX) && shotAngle > 270);

        if (!left && !right) {
            return false;
        }

        // Mirrors shotAngle about 270, so the next scroll must come from the other edge. For
        // example, 250 becomes 290 and 290 becomes 250. At exactly 270 neither edge fires.
        shotAngle += (270 - shotAngle) * 2;
        if (left) {
            addTrailPoint(
                    toFixed(16),
                    shotY,
                    false);
        } else {
            addTrailPoint(
                    toFixed(
                            Screen.width - 16),
                    shotY,
                    false);
        }
        return true;
    }

    public static final void snapShotToCell() {
        int rx = fromFixed(shotX);
        int ry = fromFixed(shotY);

        int col = toColumn(rx);
        int row = toRow(ry);

        long bestDist = Long.MAX_VALUE;
        int bestTileX = -1, bestTileY = -1;
        int bestCol = -1, bestRow = -1;

        for (int c = col - 2; c <= col + 2; c++) {
            for (int r = row - 1; r <= row + 1; r++) {
                if (c >= 0 && c < boardColumns && r >= 0 && r < boardRows) {

                    // Only cells of the current row parity are usable
                    if ((rowParity && (r & 1) != (c & 1)) ||
                            (!rowParity && (r & 1) == (c & 1))) {
                        continue;
                    }

                    if (board[r][c] == -1) {

                        int tx = toPixelX(c);
                        int ty = toPixelY(r);

                        int dx = rx - tx;
                        int dy = ry - ty;
                        long d = (dx * dx + dy * dy);

                        if (d < bestDist) {

                            // A free cell qualifies only on the top row or when it touches at
                            // least one occupied cell.
                            if (r == 0 ||
                                    isValidSpot(r, c)) {

                                bestDist = d;
                                bestTileX = tx;
                                bestTileY = ty;
                                bestCol = c;
                                bestRow = r;
                            }
                        }
                    }
                }
            }
        }
        if (bestDist < Long.MAX_VALUE) {

            shotTravel = 0;
            addTrailPoint(
                    toFixed(bestTileX),
                    toFixed(bestTileY), true);

            if (shotInFlight) {
                setStage(0, 0);

                hitColumn = bestCol;
                hitRow = bestRow;

                if (flyingPiece == 7) {
                    int bestValue = -1;
                    byte bestChoice = -1;

                    byte tile = (byte) nextRandom(7);

                    // Try every kind in the free cell and keep the one with the largest group
                    for (int i = 6; i >= 0; i--) {
                        // Starts at a random kind and steps through all seven. With a strict
                        // greater-than, the first kind tried wins ties. unmarkAll must follow each
                        // count, or the +50 marks would hide cells from the next count.
                        board[bestRow][bestCol] = tile;
                        int value = floodCount(bestRow, bestCol, tile);
                        unmarkAll();

                        if (value > bestValue) {
                            bestValue = value;
                            bestChoice = tile;
                        }

                        tile = (byte) ((tile + 1) % 7);
                    }

                    board[bestRow][bestCol] = -1;

                    flyingPiece = bestChoice;

                    // canMatchType accepts a kind already on the board, or any kind once no basic
                    // tile is left. The reroll stops only when it accepts.
                    if (!canMatchType(flyingPiece))
                        while (!canMatchType(flyingPiece)) {
                            flyingPiece = (byte) nextRandom(7);
                        }
                    return;
                }
            }
        } else if (shotInFlight) {
            // While animating, finding no usable empty cell near the cursor ends the game.
            gameOver = true;
        }
    }

    public static final boolean isValidSpot(int row, int col) {
        if (countMatches(row, col, -1) > 0) {
            return true;
        }
        return false;
    }

    public static final int countMatches(int row, int col, int kind) {
        int count = 0;

        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];
            if (matchesTile(r, c, kind)) {
                count++;
            }
        }
        return count;
    }

    /**
     * kind -1 matches any occupied cell, -2 any basic kind, and other values an exact kind. A
     * marked cell no longer equals its kind.
     */
    public static final boolean matchesTile(int row, int col, int kind) {
        if (!inBounds(row, col))
            return false;
        byte cell;
        if ((cell = board[row][col]) != -1 && (
                (kind == -2 && isBasicPiece(cell)) || kind == -1 || kind == cell)) {

            return true;
        }

        return false;
    }

    public static final void updateAimLength() {
        if (!shotInFlight) {
            int gap = boardBottomY - fromFixed(shotY);
            int fromCenter = fromFixed(shotX) - (Screen.width >> 1);
            boolean nearBottom = gap < 32 &&
                    (fromCenter < 0 ? -fromCenter : fromCenter) < 96;

            int oldLevel = baseAimSpeed;
            // The target is 72. It is 54 when the cursor is within 32 pixels above boardBottomY and
            // within 96 pixels of the screen centre, and 36 when within 16 pixels. aimSpeed
            // changes only when the target does.
            baseAimSpeed = nearBottom ? (gap < 16 ? 36 : 54) : 72;

            if (oldLevel != baseAimSpeed) {
                aimSpeed = baseAimSpeed;
            }
        }
        if (aimLength != aimSpeed) {
            // Moves halfway toward the target, rounding toward it. From 72 toward 36 it gives 54,
            // 45, 40, 38, 37, 36; from 36 back up 54, 63, 68, 70, 71, 72.
            aimLength = aimLength + aimSpeed + (aimLength < aimSpeed ? 1 : 0) >> 1;
        }
    }

    /**
     * Inverse of toPixelX. Division truncates toward zero, so an x up to columnWidth - 1 pixels
     * left of the first column still gives column 0. Callers check bounds.
     */
    public static final int toColumn(int x) {
        return (x - boardMarginX - 16) / columnWidth;
    }

    public static final int toPixelX(int col) {
        return boardMarginX + col * columnWidth + 16;
    }

    public static final int toRow(int y) {
        // Rows are 32 pixels high. Parsed as (y - ceilingY) >> 5, which rounds down. Example:
        // ceilingY 40 and y 105 give 65 >> 5 = 2.
        return y - ceilingY >> 5;
    }

    public static final int toPixelY(int row) {
        return ceilingY + (row << 5);
    }

    /**
     * Counts the cells connected to the start that match kind, the start included, and marks each
     * with +50. The caller must call unmarkAll afterwards. Example: a 3 placed next to a connected
     * pair of 3s counts 3.
     */
    public static final int floodCount(int row, int col, int kind) {
        if (!matchesTile(row, col, kind)) {
            return 0;
        }
        markVisited(row, col);

        int count = 1;

        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];

            // isUnvisitedTile skips marked cells. Without it, a count with kind -1 would revisit cells
            // endlessly, because a marked cell still matches -1.
            if (isUnvisitedTile(r, c)) {
                count += floodCount(r, c, kind);
            }
        }

        return count;
    }

    /**
     * Recursion ends because removeTile empties each cell before its neighbours are visited. Each
     * level calls dropDetachedNeighbors only after its neighbours are cleared.
     */
    public static final void clearGroup(int row, int col, int kind) {
        if (!matchesTile(row, col, kind)) {
            return;
        }

        removeTile(row, col, false, false);
        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];
            clearGroup(r, c, kind);
        }

        dropDetachedNeighbors(row, col);
    }

    public static final boolean revealMatchingNeighbors(int row, int col, int kind) {
        boolean wasCleared = false;

        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];
            wasCleared |= revealMatchingGroup(r, c, kind);
        }

        return wasCleared;
    }

    /**
     * Reveals matching, covered cells connected to the start. Setting markedCells to false first is
     * what ends the recursion. Returns true only when the start cell itself was revealed.
     */
    public static final boolean revealMatchingGroup(int row, int col, int kind) {
        if (inBounds(row, col) &&
                markedCells[row][col] &&
                matchesTile(row, col, kind)) {

            markedCells[row][col] = false;
            addDirty(4);

            for (int i = 5; i >= 0; i--) {
                int r = row + NEIGHBOR_OFFSETS[i << 1];
                int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];
                revealMatchingGroup(r, c, kind);
            }
            return true;
        }
        return false;
    }

    public static final boolean inBounds(int row, int col) {
        if (col < 0 || col >= boardColumns || row < 0 || row >= boardRows) {
            return false;
        }
        return true;
    }

    public static final boolean isUnvisitedTile(int row, int col) {
        if (inBounds(row, col) && board[row][col] != -1 && board[row][col] < 50) {
            return true;
        }
        return false;
    }

    // Adding 50 marks a cell as visited during a flood fill
    public static final void markVisited(int row, int col) {
        // Tile values must stay below 50 so that unmarkAll and isUnvisitedTile can tell marks apart,
        // and below 78 so that the sum still fits in a byte. An empty cell stays -1.
        if (board[row][col] != -1) board[row][col] = (byte) (board[row][col] + 50);
    }

    public static final void unmarkAll() {
        for (int col = boardColumns - 1; col >= 0; col--) {
            for (int row = boardRows - 1; row >= 0; row--) {
                if (board[row][col] >= 50) board[row][col] = (byte) (board[row][col] - 50);
            }
        }
    }

    /**
     * Occupied neighbours no longer linked to row 0 are removed with withColor set, together with
     * everything attached to them.
     */
    public static final void dropDetachedNeighbors(int row, int col) {
        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];

            if (matchesTile(r, c, -1) &&
                    !isAttachedToCeiling(r, c)) {
                removeTile(r, c, true, false);
                removeAttached(r, c, true);
            }
        }
    }

    /**
     * Removes every occupied cell connected to the start, whatever its kind. Emptied cells end the
     * recursion.
     */
    public static final void removeAttached(int row, int col, boolean withColor) {
        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];

            if (matchesTile(r, c, -1)) {
                removeTile(r, c, withColor, false);
                removeAttached(r, c, withColor);
            }
        }
    }

    /**
     * Neighbours with values 13 to 20 also call explodeAt and add one to poppedCount before
     * removal, on top of the count that removeTile adds.
     */
    public static final void explodeNeighbors(int row, int col) {
        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];

            if (matchesTile(r, c, -1)) {
                byte cell;
                if ((cell = board[r][c]) >= 13 && cell <= 20) {
                    poppedCount++;
                    explodeAt(r, c);
                }

                removeTile(r, c, false, true);
                dropDetachedNeighbors(r, c);
            }
        }
    }

    private static void removeTile(int row, int col, boolean withColor, boolean specialExplosion) {
        byte cell;
        // The old value is read before the cell is emptied, since the effect ids below are built
        // from it.
        if ((cell = board[row][col]) == -1) {
            return;
        }

        if (withColor) {
            droppedCount++;
        } else {
            poppedCount++;
        }

        board[row][col] = -1;

        // pieceCount drops only for an occupied cell, matching the early return above.
        pieceCount--;

        repaintAt(
                backBufferGraphics,
                toPixelX(col),
                toPixelY(row));

        if (withColor)
            dropIncrement--;
        int x = toPixelX(col);
        int y = toPixelY(row);

        int sessionSeed = getSessionTime();

        if (withColor) {

            Effects.spawn(
                    73,
                    x, y, col, row,
                    sessionSeed,
                    1500);

            Effects.spawn(
                    48 +
                            cell,
                    x, y, col, row,
                    sessionSeed,
                    1200);
        } else if (specialExplosion) {

            Effects.spawn(
                    24,
                    col,
                    row, cell,
                    randomBelow(32),
                    getSessionTime(),
                    1700);

        } else if (shotType == 10) {

            Effects.spawn(
                    27 +
                            cell, col, row, 0, 0,
                    sessionSeed,
                    min(1500,
                            800 +
                                    shotBounces * 100));
        } else {

            Effects.spawn(
                    0 +
                            cell,
                    col, row, 0, 0,
                    sessionSeed,
                    min(1200,
                            600 +
                                    shotBounces * 100));
        }

        // effectIndex grows with every removal and feeds the last spawn argument of later removals
        // in the two final branches.
        shotBounces++;
    }

    /**
     * findCeilingPath leaves +50 marks, so they are cleared here before the board is changed again.
     */
    public static final boolean isAttachedToCeiling(int row, int col) {
        boolean stillConnected = findCeilingPath(row, col);

        unmarkAll();

        return stillConnected;
    }

    // True if the cell is connected to the top row through occupied cells
    private static final boolean findCeilingPath(int row, int col) {
        if (row == 0) {
            return true;
        }

        // The marks stop the search from looping. An early true return leaves them behind, so the
        // caller must run unmarkAll.
        markVisited(row, col);

        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];

            if (isUnvisitedTile(r, c) &&
                    findCeilingPath(r, c)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The scan stops at the first exact match.
     */
    public static final boolean canMatchType(byte kind) {
        byte cell;
        boolean hasAnyTile = false;

        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                if ((cell = board[row][col]) == kind)
                    return true;
                if (isBasicPiece(cell))
                    hasAnyTile = true;
            }
        }
        if (!hasAnyTile) {
            return true;
        }
        return false;
    }

    /**
     * Returns the pixel y 16 below the top of the lowest occupied row, or 0 for an empty board.
     * Example: ceilingY 40 and lowest row 3 give 40 + 96 + 16 = 152.
     */
    public static final int getBottomY() {
        for (int row = boardRows - 1; row >= 0; row--) {
            for (int col = boardColumns - 1; col >= 0; col--) {
                if (board[row][col] != -1) {
                    return toPixelY(row) + 16;
                }
            }
        }
        return 0;
    }

    /**
     * Reveals all in-bounds neighbours, whatever they hold. The centre cell keeps its flag.
     */
    public static final void revealNeighbors(int row, int col) {
        int r;
        for (int i = 5; i >= 0; i--) {
            int c, i2 = i << 1;
            if (inBounds(r = row + NEIGHBOR_OFFSETS[i2], c = col + NEIGHBOR_OFFSETS[i2 | 0x1])) {

                markedCells[r][c] = false;

                addDirty(4);
            }
        }
    }

    /**
     * Turns every basic neighbour into a randomPiece(false) tile. The last spawn argument is 300 + (n
     * - converted) * 100. With n = 3, the neighbours get 600, 500 and 400 and the centre gets 700.
     * Returns n as counted before conversion.
     */
    public static final int spreadFrom(int row, int col) {
        int r, c;
        int propagatedNeighbors = countMatches(row, col, -2);

        int sessionSeed = getSessionTime();

        byte converted = 0;

        for (int i = 5; i >= 0; i--) {
            int i2 = i << 1;
            if (inBounds(r = row + NEIGHBOR_OFFSETS[i2], c = col + NEIGHBOR_OFFSETS[i2 | 0x1]) &&
                    isBasicPiece(board[r][c])) {

                board[r][c] = randomPiece(false);

                Effects.spawn(
                        21,
                        c, r,
                        0, 0,
                        sessionSeed,
                        300 + (
                                propagatedNeighbors - converted) *
                                300 / 3);

                addDirty(4);

                converted++;
            }
        }

        Effects.spawn(
                21,
                col, row,
                0, 0,
                sessionSeed,
                300 + (
                        propagatedNeighbors + 1) *
                        300 / 3);

        return propagatedNeighbors;
    }

    /**
     * Values 13 to 20 are counted over the whole board, the excluded cell included. Outside that
     * cell, 14 spawns effect 26, and 15 to 20 step down by one, so 17 becomes 16. 13 is left
     * alone.
     */
    public static final void explodeBombs(int excludeRow, int excludeCol) {
        int bombCount = 0;

        for (int row = boardRows - 1; row >= 0; row--) {
            byte cell;
            for (int col = boardColumns - 1; col >= 0; col--) {

                if ((cell = board[row][col]) >= 13 && cell <= 20) {
                    bombCount++;
                }

                if (row != excludeRow || col != excludeCol) {

                    if (cell == 14) {

                        Effects.spawn(
                                26,
                                col, row, col, row,
                                getSessionTime(),
                                600);
                    } else if (cell >= 15 && cell <= 20) {

                        board[row][col] = (byte) (cell - 1);

                        addDirty(4);

                        Effects.spawn(22, col, row, cell, 0,
                                getSessionTime(),
                                300);
                    }
                }
            }
        }
        // When every remaining tile is in 13 to 20, explodeAt runs on each. This relies on
        // pieceCount equalling the number of occupied cells.
        if (!gameOver && bombCount == pieceCount) {
            for (int row = boardRows - 1; row >= 0; row--) {
                for (int col = boardColumns - 1; col >= 0; col--) {
                    byte cell;
                    if ((cell = board[row][col]) >= 13 && cell <= 20) {
                        explodeAt(row, col);
                    }
                }
            }
        }
    }

    // Coordinates are kept in 20.12 fixed point
    public static final int toFixed(int value) {
        return value << 12;
    }

    /**
     * The arithmetic shift rounds toward negative infinity. fromFixed(-1) is -1, and
     * fromFixed(toFixed(100) + 4095) is 100.
     */
    public static final int fromFixed(int value) {
        return value >> 12;
    }

    /**
     * Only slots 0 to 39 with type 77, 71 or 72 have their time set to -1L.
     */
    public static final void resetSlots() {
        for (int i = 39; i >= 0; i--) {
            int id;
            if ((id = Effects.getType(i)) == 77 || id == 71 || id == 72) {
                Effects.slots[i] = -1L;
            }
        }
    }

    /**
     * Saves the current clip so that restoreNestedClip can put it back. restoreNestedClip reuses whatever
     * was saved last.
     */
    public static final void saveNestedClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    public static final void restoreNestedClip(Graphics g) {
        setClipRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static void handleEnteredCode(int keyCode) {
        if (cheatsEnabled) {

            handleCommand(keyCode);

            // handleCommand sees every key. The codes below act only while getStateId()
            // returns 100.
            if (getStateId() != 100) {
                return;
            }

            switch (keyCode) {

                case 8739:
                    forcedPiece = -1;
                    break;

                case 17476:
                    buildBoard(0);
                    break;

                case 34945:
                    for (int col = boardColumns - 1; col >= 0; col--) {
                        for (int row = boardRows - 1; row >= 0; row--) {
                            markedCells[row][col] = !markedCells[row][col];
                        }
                    }

                    addDirty(4);
                    break;

                case 21845:
                    setScore(score + 25000);
                    break;

                case 21862:
                    setScore(score + 400);
                    break;

                case 21879:
                    setScore(score + 50);
                    break;

                case 4369:
                    setPendingKey(60);
                    break;
            }

            // The low byte holds two decimal digits
            if (keyCode >= 209664 && keyCode <= 209681) {
                byte value;
                int digits = keyCode & 0xFF;
                // Example: 209681 has low byte 0x11, giving 1 * 10 + 1 = 11. Values above 11 are
                // ignored.
                if ((value = (byte) (((digits & 0xF0) >> 4) * 10 + (digits & 0xF))) <= 11) {
                    forcedPiece = value;
                }
            }
        }
    }

    public static final int getSessionTime() {
        return session.time;
    }

    public static void selectModeFromList() {
        gameMode = getListSelection();
        // a mode picked from the menu starts at its first level (the series, mode 6)
        bubbleLevel = 0;
    }

    public static void startSession() {
        Effects.init();

        gameState = 1;
    }

    public final void beginPlaying() {
        if (gameState < 1) {
            startSession();
        }

        startGame();

        gameState = 2;
    }

    public static void finishFrame() {
        update();
    }

    public static void endPlayWithDelay() {
        endGame(true);

        gameState = 3;
    }

    public static void endPlay() {
        endGame(false);

        gameState = 3;
    }

    public static void pauseSession() {
        suspendSession();

        gameState = 1;
    }

    public final void stopGame() {
        if (gameState >= 2) {
            pauseSession();
        }

        Effects.init();
        gameState = 0;
    }

    public static boolean isSeriesMode() {
        return (gameMode == 6);
    }

    public static boolean hasPlacedTiles() {
        return (pieceCount > 0);
    }

    public static final void setFloorCount(int level) {
        floorCount = (byte) clamp(level, 3, 5);
    }

    public static void loadBoardClearAAndSaveGd() {
        loadGroupAndQueue(3, 36);
    }

    public static void loadTowerAndClearB() {
        loadGroupAndQueue(9, 16);
    }

    public static void loadOverlayReloadBAndA() {
        loadGroupAndQueue(5, 11264);
    }

    public static void loadTowerAndAClearB() {
        loadGroupAndQueue(9, 1040);
    }

    public static void loadTowerAndSaveA() {
        loadGroupAndQueue(9, 64);
    }

    public static void loadBoardAndSaveA() {
        loadGroupAndQueue(3, 64);
    }

    public static void loadBoardAndClearA() {
        loadGroupAndQueue(3, 4);
    }

    public static void setupClassic() {
        loadGroupAndQueue(3, 4);
    }

    public static void loadBoardAndClearAB() {
        loadGroupAndQueue(3, 20);
    }

    public static void loadTowerGroup() {
        loadGroupAndQueue(9, 0);
    }

    public static void loadTowerAndA() {
        loadGroupAndQueue(9, 1024);
    }

    public static void updateRoundWon() {
        roundWon = (
                pieceCount == 0 ||
                        isGameOver);
    }

	public static  void playAiTurn() {
		hasMoved = false;
		hasBlocked = false;
		AppTHQsnoc.countStats();
		int pairSum = bestRow1 + bestCol1;
		int firstRow = bestRow1;
		int firstAlt;
		if ((firstAlt = altX) > 1) {
			for (int x = 2; x >= 0; x--) {
				for (int y = floorCount - 1; y >= 0; y--) {
					if (cellType(x, y) != 15) {
						// Once hasBlocked is true the || short-circuits, so no later pair is tried
						// or has its link raised this turn.
						hasBlocked = (hasBlocked || canCapture(x, y, x, y - 1));
						hasBlocked = (hasBlocked || canCapture(x, y, x - 1, y));
					}
				}
			}
		}
		// pairSum == firstRow holds only when bestCol1 is 0. The odds are 100% with aggressiveAi,
		// otherwise 25% when the saved altX was 0 and 10% in all other cases.
		if ((!hasBlocked && pairSum > 1 && pairSum == firstRow && AppTHQsnoc.randomBelow(100) < (aggressiveAi ? 100
				: firstAlt == 0 ? 25 : 10))) {
			findBestMove();
			// findBestMove overwrites bestRow1/bestCol1/altX/altY, which is why pairSum and
			// firstAlt were taken before it.
			int fromX = bestRow1;
			int fromY = bestCol1;
			int toX = altX;
			int toY = altY;
			if (((fromX != -1 && fromY != -1) && (toX != -1 && toY != -1))) {

				// Each end gets the direction toward the other, with the same argument order
				// isLinked uses, so the pair then reads as linked from either side.
				int fromMask = (cellMask(fromX, fromY)
						| axisFlags(toX - fromX, fromY - toY));
				int toMask = (cellMask(toX, toY)
						| axisFlags(fromX - toX, toY - fromY));
				setCellBits(fromX, fromY, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, fromMask, 2L);
				setCellBits(toX, toY, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, toMask, 2L);


				hasMoved = true;
			}
		}

		recomputeUnrest(false);
	}

	public static final boolean canCapture(int x, int y, int x2, int y2) {
		if (inTowerBounds(x, y) && inTowerBounds(x2, y2) && cellType(x, y) != 15 && cellType(x2, y2) != 15) {
			if (hasAnyLink(x, y) && hasAnyLink(x2, y2)) {
				if (isLinked(x, y, x2, y2)) {
					int link;
					if ((link = getCellLink(x, y)) >= 10) {
						return false;
					}
					int nextLink = link + 2;
					setCellBits(x, y, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, min(nextLink, 15));
					setCellBits(x2, y2, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, min(nextLink, 15));
					if (forceWin) {
						link = 10;
					}
					// The chance uses the link value read before the +2 above. A link of 4 gives
					// 40%, and forceWin makes it 100%. A link of 10 or more never gets here.
					if (AppTHQsnoc.randomBelow(100) < link * 10) {
						int color = getCellColor(x, y);
						int linkA = cellLinkA(x, y);
						int linkB = cellLinkB(x, y);
						int secondColor = getCellColor(x2, y2);
						int secondLinkA = cellLinkA(x2, y2);
						int secondLinkB = cellLinkB(x2, y2);
						int pick;
						// The second cell's flank is computed before the return so that the ||
						// below cannot skip it. The random pick decides which of the source's two
						// links is tried first.
						boolean flankedSecond = tryFlank((pick = AppTHQsnoc.randomBelow(2)) == 0 ? linkA : linkB,
								pick == 0 ? linkB : linkA, secondColor, secondLinkA, secondLinkB, x2, y2);
						int secondPick;
						return tryFlank((secondPick = AppTHQsnoc.randomBelow(2)) == 0 ? secondLinkA : secondLinkB,
								secondPick == 0 ? secondLinkB : secondLinkA, color, linkA, linkB, x, y)
								|| flankedSecond;
					}
				}
				return false;
			}
			return false;
		}
		return false;
	}

	private static final boolean tryFlank(int first, int second, int color, int linkA, int linkB, int x, int y) {
		if (fitsFlank(first, color, linkA, linkB)) {
			setCellBits(x, y, -1L, -1L, -1L, first, -1L, -1L, -1L, -1L, -1L, -1L);
			return true;
		}
		if (fitsFlank(second, color, linkA, linkB)) {
			setCellBits(x, y, -1L, -1L, -1L, second, -1L, -1L, -1L, -1L, -1L, -1L);
			return true;
		}

		return false;
	}

	private static final boolean fitsFlank(int value, int color, int linkA, int linkB) {
		// A cell accepts a flank only while its linkB still holds 5, the value resetCell writes.
		// tryFlank stores the chosen value in linkB and 5 itself is refused, so each cell can take
		// at most one flank.
		if (linkB == 5 && value != 5 && value != linkA && value != linkB && value != color) {
			return true;
		}
		return false;
	}

	public static final void findBestMove() {
		bestRow1 = -1; bestCol1 = -1;
		altX = -1; altY = -1;
		int bestScore = -1;
		for (int x = 2; x >= 0; x--) {
			for (int y = floorCount - 1; y >= 0; y--) {
				if (cellType(x, y) != 15) {

					// Checks the upward neighbour, then the left one. The strict > in scoreMove
					// keeps the first pair found in this descending scan when totals tie.
					bestScore = scoreMove(x, y, x - 1, y,
							scoreMove(x, y, x, y - 1, bestScore));
				}
			}
		}
	}

	public static final int scoreMove(int x, int y, int x2, int y2, int best) {
		if ((!inTowerBounds(x2, y2)
				|| cellType(x2, y2) == 15)) {
			return best;
		} else if ((isLinked(x, y, x2, y2))) {
			return best;
		} else {
			int minWeight = (aggressiveAi ? 1
					: 3);
			int weight;
			if ((weight = getCellWeight(x, y)) < minWeight) {
				return best;
			} else {
				int otherWeight;
				int total = ((otherWeight = getCellWeight(x2, y2)) + weight);
				// The source only needs weight >= minWeight, while the neighbour needs strictly
				// more than minWeight. With minWeight 3, weights 3 and 4 qualify but 4 and 3 do
				// not.
				if (((otherWeight > minWeight)
						&& (total > best))) {
					bestRow1 = x;
					bestCol1 = y;
					altX = x2;
					altY = y2;
					return total;
				} else {
					return best;
				}
			}
		}
	}

	public static final boolean hasAnyLink(int x, int y) {
		if (cellMask(x, y) != 0) {

			return true;
		} else {
			return false;
		}
	}

	public static final boolean isLinked(int x, int y, int x2, int y2) {
		// The y difference is reversed relative to x (y - y2), matching how the masks are written
		// in playAiTurn.
		if ((cellMask(x, y) & axisFlags(x2 - x,
				y - y2)) != 0) {

			return true;
		} else {
			return false;
		}
	}

	public static boolean pickNextTip() {
		if ((currentTip = pickTip(dayNumber)) != -1) {
			markTipShown(currentTip);
			return true;
		} else {
			return false;
		}
	}

	public static final boolean checkScoreTarget(int score) {
		if (score >= targetScore) {
			AppTHQsnoc.resetSlots();
			Effects.spawn(78, 0, 0, Screen.height / 5, 0, getSessionTime(), 3000);
			// All three warning flags are set so that no warning fires after the target is
			// reached.
			shown100ToGo = shown250ToGo = shown500ToGo = true;
			return true;
		} else {
			int remaining = targetScore
					- score;
			// Each warning fires once per target. It is skipped when the target itself is at or
			// below the threshold, so a target of 200 gives only the 100 warning.
			if (((targetScore > 100 && !shown100ToGo)
					&& (remaining <= 100))) {
				AppTHQsnoc.showPointsToGo(100, 2300);
				shown100ToGo = true;
			}

			if (((targetScore > 250 && !shown250ToGo)
					&& (remaining <= 250))) {
				AppTHQsnoc.showPointsToGo(250, 2100);
				shown250ToGo = true;
			}

			if (((targetScore > 500 && !shown500ToGo)
					&& (remaining <= 500))) {
				AppTHQsnoc.showPointsToGo(500, 1900);
				shown500ToGo = true;
			}

			return false;
		}
	}

	public static final void recalcTargetScore() {
		AppTHQsnoc.countStats();
		targetScore = baseTargetScore[gameMode]
				+ (bestRow1 * targetScorePerRow[gameMode]);
		if (difficulty == 0) {
			// Difficulty 0 lowers the target to 90% and difficulty 2 raises it to 110%. Integer
			// division truncates.
			targetScore = ((targetScore * 9)
					/ 10);
		} else if (difficulty == 2) {
			targetScore = ((targetScore * 11)
					/ 10);
		}

		if (isFirstMove())
			targetScore = 300;
		// Scales the target by board area against a 210-cell reference and then rounds down to a
		// multiple of 10. For example, a fixed 300 on a 140-cell board gives 200. The fixed target
		// skips the difficulty adjustment but is still scaled.
		targetScore = ((boardColumns * boardRows)
				* targetScore / 210);
		targetScore = (targetScore / 10) * 10;
		isGameOver = false;
	}

	public static  void applyChosenMode() {
		gameMode = chosenMode;
	}

	public static  void setActionPlace() {
		dayAction = 0;
	}

	public static  void setActionRest() {
		dayAction = 1;
	}

	public static  void setActionMove() {
		dayAction = 2;
	}

	public static  void setActionSwap() {
		dayAction = 3;
	}

	public static  void setActionRemove() {
		dayAction = 4;
	}

	public static  void setActionFlag() {
		dayAction = 5;
	}

	public static  void scrollToTop() {
		viewScrollY = -getTowerHeight();
	}

	public static  void pickRandomMode() {
		chosenMode = randomBelow(6);
	}

	public static  void scrollUp() {
		animateScroll(-getTowerHeight(), 0);
	}

	public static  void scrollDown() {
		animateScroll(lastScroll, -getTowerHeight());
	}

	private static  void animateScroll(int from, int to) {
		int elapsed = getStateTimerElapsed();
		// Eases over the first 1500 ticks, holds until 2000, then snaps to the end value and sets
		// timer 59.
		viewScrollY = Effects.interpolate(from, to, AppTHQsnoc.min(elapsed, 1500), 1500);
		Effects.update(getClockValue(), -1, -1);
		if (elapsed > 1500) {
			if (elapsed > 2000) {
				viewScrollY = to;
				setPendingKey(59);
			}

			return;
		}
	}

	public static  void clearKeyPresses() {
		clearHeld();
		clearFired();
	}

	public static  void cutMusic() {
		stopMusicNow();
	}

	public static  void fadeOutMusic() {
		stopMusic(1000);
	}

	public static final void markTipShown(int level) {
		shownTips |= (1 << tipBit(level));
	}

	public static final boolean isTipShown(int level) {
		if ((shownTips & (1 << tipBit(level))) != 0) {

			return true;
		} else {
			return false;
		}
	}

	public static final int tipBit(int level) {
		// Java uses only the low 5 bits of an int shift count, so levels outside 176..207 alias
		// onto other bits of shownTips.
		return level - 176;
	}

	public static final void setDayNumber(int value) {
		dayNumber = AppTHQsnoc.min(seasonLength, value);
		new StringBuffer().append(value + 1).append("").toString();
	}

	public static final void startNewGame(byte columns) {
		dayAction = chosenMode = targetScore = 0;
		hintShown = isGameOver = false;
		boardChanged = true;
		AppTHQsnoc.setFloorCount(columns);
		for (int x = 2; x >= 0; x--) {
			// The clear loop always covers 5 rows, independent of floorCount.
			for (int y = 4; y >= 0; y--) {
				resetCell((byte) x, (byte) y);
				setCellOwnerAndCount(x, y, 0, 0);
			}

		}

		seasonLength = 5 * floorCount;
		setDayNumber(0);
		setGold(0);
		rentCollectedToday = 0;
		for (int i = 2; i >= 0; i--) {
			glyphAdvance[i] = 0;
		}

		shownTips = 0;
	}

	public static  boolean isLoaded() {
		return isLoaded;
	}

	public static  void startAnimating() {
		hintShown = true;
	}

	public static  String getActionHelpText() {
		return getString(134 + dayAction);
	}

	public static  String getResetQuestionText() {
		return AppTHQsnoc.getString(15);
	}

	public static  String getPlayerLineText() {
		return AppTHQsnoc.getDaySummaryText();
	}

	public static  String getRecordsText() {
		return Effects.formatNumbers(
				165, bestGold[0], bestGold[1], bestGold[2], bestScores[0], bestScores[1],
				bestScores[2], bestScores[3], bestScores[4], bestScores[5], bestScores[6]);
	}

	public static  void saveBestGold() {
		if (!demoMode) {
			// bestGold is indexed by floorCount - 3, so a board with 3 columns uses slot 0. The
			// same index is used in isNewBest.
			bestGold[floorCount - 3] = gold;
		}

	}

	public static  boolean isMoveAllowed() {
		if (dayAction == 2) {
			// In play mode a move needs an empty cell under the cursor. In hint mode it needs an
			// occupied cell other than the one saved at the start of the turn.
			if (cellType(cursorCellX, cursorCellY)
					== 15)
				return true;
			else
				return false;
		} else if (dayAction == 3) {
			if (!isAtSavedPosition() && cellType(cursorCellX, cursorCellY) != 15)
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	public static final boolean isAtSavedPosition() {
		return (cursorCellX == savedX && cursorCellY == savedY);

	}

	public static  boolean hasEmptyCell() {
		return countPieces() < floorCount * 3;
	}

	public static  boolean hasMultiplePieces() {
		return countPieces() > 1;
	}

	public static  boolean isCursorCellUnmarked() {
		return cellOwner(cursorCellX,
				cursorCellY) == 0;
	}

	public static final int countPieces() {
		int count = 0;
		for (int x = 2; x >= 0; x--) {
			for (int y = floorCount - 1; y >= 0; y--) {
				if (cellType(x, y) != 15) {
					count++;
				}
			}

		}

		return count;
	}

	public static  boolean hasBiggerTowersUnlocked() {
		return maxUnlockedRank > 1;
	}

	public static final void setGold(int amount) {
		// Replaces gold instead of adding to it. The shared buffer is reset first so the label
		// holds only "$" plus the amount.
		gold = amount;
		Effects.buffer.setLength(0);
		Effects.buffer.append("$");
		Effects.buffer.append(amount);
		goldLabel = Effects.buffer.toString();
	}

	public static final void setCellOwnerAndCount(int x, int y, int owner, int count) {
		if (owner == -1) {
			owner = cellOwner(x, y);
		}

		if (count == -1) {
			count = getCellCount(x, y);
		}

		// Owner goes in the low nibble and count in the high nibble. -1 keeps the current value. A
		// count above 15 is cut off by the byte cast.
		cellFlags[x][y] = (byte) (owner
				| (count << 4));
	}

	public static final byte cellOwner(int x, int y) {
		return (byte) (cellFlags[x][y]
				& 15);
	}

	public static final byte getCellCount(int x, int y) {
		return (byte) ((cellFlags[x][y]
				& 240) >> 4);
	}

	public static final void resetCell(byte x, byte y) {
		// Type 15 is the value every board scan skips, so a reset cell counts as having no piece.
		setCellBits(x, y, 15L, 5L, 5L, 5L, 0L, 0L, 0L, 0L, 0L, 0L);
	}

	// Packs all fields of a cell into one long; a value of -1 keeps the field's current value.
	public static final void setCellBits(int x, int y, long type, long color, long linkA, long linkB,
			long power, long weight, long value, long rank, long mask, long link) {
		if (type == -1) {
			type = cellType(x, y);
		}

		if (color == -1) {
			color = getCellColor(x, y);
		}

		if (linkA == -1) {
			linkA = cellLinkA(x, y);
		}

		if (linkB == -1) {
			linkB = cellLinkB(x, y);
		}

		if (power == -1) {
			power = cellPower(x, y);
		}

		if (weight == -1) {
			weight = getCellWeight(x, y);
		}

		if (value == -1) {
			value = cellValue(x, y);
		}

		if (rank == -1) {
			rank = cellRank(x, y);
		}

		if (mask == -1) {
			mask = cellMask(x, y);
		}

		if (link == -1) {
			link = getCellLink(x, y);
		}

		packedCells[x][y] = (type
				| (color << 4)) | (linkA << 8) | (linkB << 12) | (power << 16)
				| (weight << 24) | (value << 32) | (rank << 48) | (mask << 52) | (link << 56);
	}

	public static final byte cellType(int x, int y) {
		return (byte) (packedCells[x][y] & 15L);
	}

	public static final int getCellColor(int x, int y) {
		return (int) ((packedCells[x][y] & 240L)
				>> 4);
	}

	public static final int cellLinkA(int x, int y) {
		return (int) ((packedCells[x][y] & 3840L)
				>> 8);
	}

	public static final int cellLinkB(int x, int y) {
		return (int) (packedCells[x][y] & 61440L) >> 12;
	}

	public static final int cellPower(int x, int y) {
		return (int) ((packedCells[x][y] & 16711680L)
				>> 16);
	}

	public static final int getCellWeight(int x, int y) {
		return (int) ((packedCells[x][y] & 4278190080L)
				>> 24);
	}

	public static final int cellValue(int x, int y) {
		return (int) ((packedCells[x][y] & 281470681743360L)
				>> 32);
	}

	public static final int cellRank(int x, int y) {
		return (int) ((packedCells[x][y] & 4222124650659840L)
				>> 48);
	}

	public static final int cellMask(int x, int y) {
		return (int) ((packedCells[x][y] & 67553994410557440L)
				>> 52);
	}

	public static final int getCellLink(int x, int y) {
		return (int) ((packedCells[x][y] & 1080863910568919040L)
				>> 56);
	}

	public static  void chooseBoardSize() {
		chosenSizeIndex = (byte) getListSelection();
		selectCell(-1, -1, true);
	}

	public static  void resetBoardSize() {
		chosenSizeIndex = 0;
		selectCell(-1, -1, true);
	}

	public static  void startRoomGame() {
		AppTHQsnoc.setFloorCount(chosenSizeIndex + 3);
		AppTHQsnoc.startNewGame(floorCount);
		needsRedraw = false;
		viewScrollY = 0;
		lastUnrestEffectTime = lastMoveTime = getClockValue();
		updateView(false);
	}

	public static  void advanceDay() {
		AppTHQsnoc.setDayNumber(dayNumber + 1);
		if (pickTip(dayNumber) == 177) {
			selectCell(placedCellX, placedCellY, true);
			return;
		}

		selectCell(-1, -1, true);
	}

	public final void handleCursorKeysAtEdge() {
		int now;
		Effects.update(now = getClockValue(), -1,
				-1);
		moveBoardCursor(true);
		moveTowardTarget(now, getKeyDownTime());
	}

	private void moveBoardCursor(boolean fromEdge) {
		int flags;
		if ((flags = getDirectionPressed(false)) != 0) {
			int dx = AppTHQsnoc.horizontalStep(flags);
			int dy = -AppTHQsnoc
					.verticalStep(flags);
			// From the unselected state (-1,-1) a step with dy 1 enters the board at (2,0). A step
			// with dy -1 from column 0 leaves it again.
			if ((fromEdge && isCursorUnset() && dy == 1)) {
				selectCell(2, 0, false);
			} else if ((fromEdge && cursorCellY == 0 && dy == -1)) {
				selectCell(-1, -1, false);
			} else {
				int newX = cursorCellX + dx;
				int newY = cursorCellY + dy;
				if ((newX >= 0 && newX < 3
						&& newY >= 0)
						&& newY < floorCount) {
					selectCell(newX, newY, false);
					startStateTimer();
				} else {
					// Moves off the board nudge the view instead. (d << 5) >> 2 is d * 8, so one
					// step shifts 8 px.
					shiftX += (dx << 5) >> 2;
					shiftY -= (dy << 5) >> 2;
				}
			}

			markDirty(true);
			clearHeld();
			clearFired();
		}

		if (!isFiredKey(53)) {
			return;
		}

		setPendingKey(57);
	}

	public final boolean updateScroll() {
		int target = computeScrollTarget();
		if (viewScrollY == target)
			return false;
		int diff;
		// Snaps when within 2 px so easing does not keep returning true for sub-pixel distances.
		if ((((diff = target
				- viewScrollY) < 0 ? -diff
						: diff) <= 2)) {
			viewScrollY = target;
		} else {
			viewScrollY = Effects
					.interpolate(viewScrollY, target, getClockValue() - lastScrollTime, 1000);
		}

		return true;
	}

	public final void moveTowardTarget(int now, int duration) {
		int target;
		if (viewScrollY != (target = computeScrollTarget())) {
			viewScrollY = Effects.interpolate(viewScrollY, target,
					now, duration);
			markDirty(true);
		}
	}

	public final int computeScrollTarget() {
		int gridSize = getTowerHeight();
		int target = viewScrollY;
		// Scrolling applies only when the grid is taller than the screen. Otherwise the current
		// offset is returned unchanged.
		if (gridSize > Screen.height) {
			if (isCursorUnset())
				target = 0;
			else if (cursorCellY == floorCount - 1)
				target = Screen.height
						- gridSize - 5;
			else {
				int top;
				if ((top = rowY(cursorCellY)) < boardTop2)
					target = rowScrollTargetTop(cursorCellY);
				else {
					if ((Screen.height
							- top - 36) < boardTop2)
						target = rowScrollTargetBottom(cursorCellY);
				}
			}
		}

		// The time is recorded only when the target changes, so updateScroll eases from the moment
		// the target moved.
		if (target != lastScroll) {
			lastScroll = target;
			lastScrollTime = getClockValue();
		}

		return target;
	}

	public static  boolean isCursorUnset() {
		return (cursorCellX == -1 && cursorCellY == -1);

	}

	public static  void disableFreePlay() {
		firstTurn = false;
	}

	public static  boolean isFreePlay() {
		return firstTurn;
	}

	public static  boolean isNewBest() {
		return (!demoMode && gold > bestGold[floorCount - 3]);

	}

	public static  boolean hasRoundWinBonus() {
		return (roundWon && !hintShown);

	}

	public static  boolean isAnimatingNow() {
		return hintShown;
	}

	public static  void beginTurn() {
		boardChanged = false;
		// Records the cursor at the start of the turn, which isAtSavedPosition compares against.
		savedX = cursorCellX;
		savedY = cursorCellY;
		rentCollectedToday = 0;
		// Glyph advances are rerolled to 0..6 only while in menu mode.
		if (dayAction == 0) {
			for (int i = 2; i >= 0; i--) {
				glyphAdvance[i] = (byte) AppTHQsnoc
						.randomBelow(7);
			}

		}

		AppTHQsnoc.updateView(false);
		overflowReset = false;
	}

	public final void handleKeyAction() {
		int now;
		Effects.update(now = getClockValue(), -1,
				-1);
		if (dayAction == 0) {
			int flags;
			if ((flags = getDirectionPressed(false)) != 0) {
				int step;
				if ((step = AppTHQsnoc
						.horizontalStep(flags)) != 0) {
					// Adding 3 keeps the result non-negative because Java's % keeps the sign.
					// Index 0 with step -1 gives 2.
					selectedVisitor = (3 + selectedVisitor + step) % 3;
					clearHeld();
					clearFired();
					markDirty(false);
				}
			}

			return;
		} else if (dayAction == 2 || dayAction == 3) {
			moveBoardCursor(false);
			moveTowardTarget(now, getKeyDownTime());
			return;
		}

	}

	public final void handleIdleTick() {
		int now = getClockValue();
		// While the view is still scrolling, no other idle work runs this tick.
		if (updateScroll())
			return;
		int stepResult;
		if ((((stepResult = Effects
				.update(now, 80, 100)) == 0) && !boardChanged)) {
			undoMove();
			AppTHQsnoc.updateView(false);
		}

		if ((stepResult <= 0
				&& ((now - Effects.lastActiveTime) >= 1000))) {
			if ((getStateTimerElapsed()) > 1500)
				setPendingKey(59);
			return;
		}

	}

	public static  void restoreCursor() {
		selectCell(savedX, savedY, true);
	}

	public static  void saveCursor() {
		savedX = cursorCellX;
		savedY = cursorCellY;
	}
    
    /**
     * dayAction selects the move: 0 places a new piece, 2 moves one into an empty cell, 3 swaps two
     * pieces, 4 removes one, 5 flags the cell.
     */
    public final void updateTurn()
    {
        
        int delay;
        switch(dayAction)
        {
            
            case 0: // '\0'
                
                prepareMove(true);
                if(isFirstMove())
                {
                    placedCellColor = randomBelow(4);
                    placedCellLinkA = pickWeighted(false, placedCellColor);
                    placedCellLinkB = 5;
                    selectedVisitor = 0;
                }
                selectCell(-1, -1, true);
                return;

            case 2: // '\002'
                if(cellType(cursorCellX, cursorCellY) == 15)
                {
                    unlinkCell(savedX, savedY);
                    byte savedType = cellType(savedX, savedY);
                    // Costs are saved before resetCell clears the cells, so undoMove can write
                    // them back.
                    undoCursorCell = packedCells[cursorCellX][cursorCellY];
                    undoSavedCell = packedCells[savedX][savedY];
                    resetCell(savedX, savedY);
                    setCellOwnerAndCount(cursorCellX, cursorCellY, -1, 1);
                    addEffectAt(savedType, savedX, savedY, cursorCellX, cursorCellY);
                    return;
                }break;

            case 3: // '\003'
                if(cellType(cursorCellX, cursorCellY) != 15)
                {
                    unlinkCell(savedX, savedY);
                    unlinkCell(cursorCellX, cursorCellY);
                    byte savedType = cellType(savedX, savedY);
                    byte cursorType = cellType(cursorCellX, cursorCellY);
                    undoCursorCell = packedCells[cursorCellX][cursorCellY];
                    undoSavedCell = packedCells[savedX][savedY];
                    resetCell(cursorCellX, cursorCellY);
                    resetCell(savedX, savedY);
                    addEffectAt(savedType, savedX, savedY, cursorCellX, cursorCellY);
                    addEffectAt(cursorType, cursorCellX, cursorCellY, savedX, savedY);
                    
                    
                    return;
                }
                break;

            case 4: 
                unlinkCell(cursorCellX, cursorCellY);
                byte removedType = cellType(cursorCellX, cursorCellY);
                resetCell(cursorCellX, cursorCellY);
                needsRedraw = true;

                int x = colToPixelX(cursorCellX);
                int y = rowToPixelY(cursorCellY);

                // The effect lasts 7000 ms, or 5000 when x equals middleColumnX. checkLeave uses
                // the same timing.
                delay = 7000;
                
                if(x == middleColumnX)
                    delay -= 2000;
                Effects.spawn(87 + removedType, x, y, 0, 0, getClockValue(), delay);
                return;

            case 5: 
                setCellOwnerAndCount(cursorCellX, cursorCellY, 1, -1);
                break;
            case 1: 
            default:
                break;
        
        }
        return;
        
    }
    
    /**
     * Duration starts at 3000 ms and drops by 999 for each of three cases: toX is 1, fromX is 1, or
     * fromY equals toY. All three leave 3 ms.
     */
    private static void addEffectAt(byte type, byte fromX, byte fromY, byte toX, byte toY)
    {
        int duration=3000;
        if(toX == 1)
            duration -= 999;
        if(fromX == 1)
            duration -= 999;
        if(fromY == toY)
            duration -= 999;
        Effects.spawn(94 + type, fromX, fromY, toX, toY, getClockValue(), duration);
    }
    
    public static final int rowToPixelY(int row)
    {
        return rowY(row) + 18;
    }

     public static final int colToPixelX(int col)
     {
         return columnX(col) + 20;
     }
    
    public static final void undoMove()
    {
        if(dayAction == 0)
        {
            setCellBits(placedCellX, placedCellY, placedCellType, placedCellColor, placedCellLinkA, placedCellLinkB, 0, 0, 0, 0, 0, 0);
        } else
        if(dayAction == 2)
        {
            packedCells[cursorCellX][cursorCellY] = undoCursorCell;
            packedCells[savedX][savedY] = undoSavedCell;
            packedCells[cursorCellX][cursorCellY] = undoSavedCell;
            resetCell(savedX, savedY);
        } else
        if(dayAction == 3)
        {
            packedCells[cursorCellX][cursorCellY] = undoCursorCell;
            packedCells[savedX][savedY] = undoSavedCell;
            long cursorCost = packedCells[cursorCellX][cursorCellY];
            packedCells[cursorCellX][cursorCellY] = packedCells[savedX][savedY];
            packedCells[savedX][savedY] = cursorCost;
        }
        boardChanged = true;
    }

    /**
     * Each neighbour loses the bit pointing back at (x, y): right loses 4, left 1, upper 2, lower
     * 8. The cell itself loses all four.
     */
    private static final void unlinkCell(int x, int y)
    {
        clearLinkBits(x, y + 1, 4);
        clearLinkBits(x, y - 1, 1);
        clearLinkBits(x - 1, y, 2);
        clearLinkBits(x + 1, y, 8);
        clearLinkBits(x, y, 15);
    }

    /**
     * Off-board cells are ignored. The given bits are cleared from rank and mask; when either
     * reaches 0, its dependent field is set to 0 as well.
     */
    private static final void clearLinkBits(int x, int y, int bits)
    {
        if(!inTowerBounds(x, y))
            return;
        int mask = cellMask(x, y) & ~bits;
        int rank = cellRank(x, y) & ~bits;
        setCellBits(x, y, -1, -1, -1, -1, rank == 0 ? 0 : -1, -1, -1, rank, mask, mask == 0 ? 0 : -1);
    }

    private static final void prepareMove(boolean showPlacement)
    {
        int linkB = 5;
        // With linkB = 5 the first pick never excludes anything. The second excludes the first, so
        // color and linkA differ unless the fallback 4 is hit.
        int color = pickWeighted(true, linkB);
        int linkA = pickWeighted(true, color);
       
        chooseMove(color, linkA);
        int x = bestRow1;
        int y = bestCol1;
        
        if(altX != -1)
            color = altX;
        if(altY != -1)
            linkA = altY;
        if(altLevel != -1)
            linkB = altLevel;
        if(showPlacement)
        {

            int delay = 5000;
            
            if (x==1)
                delay -= 1000;
           
            Effects.spawn(80 + glyphAdvance[selectedVisitor], x, y, 0, 0, getClockValue(), delay);
            setCellOwnerAndCount(x, y, -1, 1);
            needsRedraw = true;
        }
        // undoMove writes these saved values back for mode 0.
        placedCellType = glyphAdvance[selectedVisitor];
        placedCellX = x;
        placedCellY = y;
        placedCellColor = color;
        placedCellLinkA = linkA;
        placedCellLinkB = linkB;
    }

    /**
     * Picks an empty cell for a new piece. The start column is 0, or the middle when selectedVisitor
     * is 2, plus a random shift when floorCount > 3. Five columns facing 2 give a start of 2..4.
     */
    public static final void chooseMove(int color, int linkA)
    {
        bestRow1 = -1;
        bestCol1 = -1;
        altX = -1;
        altY = -1;
        altLevel = -1;
        int start = selectedVisitor != 2 ? 0 : (floorCount - 1) >> 1;
        if(floorCount > 3)
            start += randomBelow(1 + floorCount - 3);
        int startCol = clamp(start, 0, floorCount - 1);
        int shiftChance = max(headerBytes[color], glyphOffset[linkA]);
        // A draw below shiftChance moves the choice one column right.
        int col = randomBelow(100) >= shiftChance ? startCol : startCol + 1;
        col = clamp(col, 0, floorCount - 1);
        int row;
        if((row = findPieceSlot(col)) != -1)
        {
            bestRow1 = row;
            bestCol1 = col;
            return;
        }
        // Falls back to the unshifted column before any full scan.
        if(col > startCol && (row = findPieceSlot(startCol)) != -1)
        {
            bestRow1 = row;
            bestCol1 = startCol;
            return;
        }
        int scanCol;
        // The scan runs right to left when selectedVisitor is 2, else left to right. If every column
        // is full, bestRow1 and bestCol1 stay -1.
        if(selectedVisitor == 2)
        {
            for(scanCol = floorCount - 1; scanCol >= 0; scanCol--)
                if((row = findPieceSlot(scanCol)) != -1)
                {
                    setTarget(color, linkA, row, scanCol);
                    return;
                }
            return;
        }
        
        for(scanCol = 0; scanCol < floorCount; scanCol++)
            if((row = findPieceSlot(scanCol)) != -1)
            {
                setTarget(color, linkA, row, scanCol);
                return;
            }

    }

    /**
     * The alternatives are the inputs minus one. They are kept only when both are non-negative and
     * differ.
     */
    private static void setTarget(int color, int linkA, int row, int col)
    {
        bestRow1 = row;
        bestCol1 = col;
        color--;
        linkA--;
        if(color >= 0 && linkA >= 0 && color != linkA)
        {
            altX = color;
            altY = linkA;
        }
    }

    /**
     * Tests each of the three rows once in a randomly rotated order. Returns the first empty row
     * (type 15), or -1 when the column is full.
     */
    public static final int findPieceSlot(int col)
    {
        int rotation = randomBelow(3);
        int j = 2;
        do
        {
            if(j < 0)
                break;
            int row;
            if(cellType((row = (rotation + j) % 3), col)== 15)
                return row;
            j--;
        } while(true);
        return -1;
    }

    /**
     * Walks cumulative weights of five entries and returns the first index whose sum exceeds a
     * draw below 100. Hitting index skip returns the next index instead, with 4 wrapping to 0. With
     * weights 10,20,30,20,20 and a draw of 35, the sums are 10, 30, 60, giving 2.
     */
    public static final int pickWeighted(boolean flag, int skip)
    {
        int draw = randomBelow(100);
        int sum = 0;
        for(int index = 0; index < 5; index++)
        {
            byte weight = 0;
            if(flag)
                weight = headerBytes[index];
            else
                weight = glyphOffset[index]; 
            
            sum += weight;
            if(draw < sum)
            {
            
                if(index == skip)
                    return (index + 1) % 5;
                else
                    return index;
            }
        }

        // Reached only when the weights sum to no more than the draw. This path ignores skip.
        return 4;
    }

    public static boolean hasLeavingResidents()
    {
        if(leavingResidentCount > 0)
            return true;
        else
            return false;
    }
    
    public static void updateEveningUnrest()
    {
        recomputeUnrest(true);
        incrementCellWeights();
       
    }
    
    /**
     * Recomputes rank and power for every occupied cell, bottom row first, right to left. With
     * allowLeaving set, a cell with nonzero power may roll to 100, which marks it for checkLeave and
     * counts it in leavingResidentCount.
     */
    private static void recomputeUnrest(boolean allowLeaving)
    {
        leavingResidentCount = 0;
        int x = 2;
        do
        {

            if(x < 0)
                break;
            for(int y = floorCount - 1; y >= 0; y--)
            {
                
                if(cellType(x, y) == 15)
                    continue;
                // Only cells whose owner is not 1 take rank from neighbours. Owner-1 cells always
                // end with power 0.
                int marked = cellOwner(x, y) == 1 ? 1 : 0;
                int power = cellPower(x, y);
                boolean settled = true;
                int matches = 0;
                if(marked == 0)
                {
                    int linkA = cellLinkA(x, y);
                    int linkB = cellLinkB(x, y);
                    // A link of 4 means no link. Such a cell also needs an occupied neighbour
                    // before it counts as settled.
                    if(linkA == 4 || linkB == 4)
                        settled = hasAdjacentCell(x, y);
                    if(linkA != 4)
                        matches += countNeighbors(x, y, linkA, true);
                    if(linkB != 4)
                        matches += countNeighbors(x, y, linkB, true);
                    // settled stays true only when no neighbour matches a link. The rank is then
                    // cleared; otherwise spreadFlags rebuilds it.
                    if(settled &= matches == 0)
                    {
                        setCellBits(x, y, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1);
                    } else
                    {
                        spreadFlags(x, y, linkA, linkB);
                    }
                }
                if(settled)
                {
                    power = 0;
                } 
                else
                if(power == 0)
                {
                    power = 20;
                } 
                else
                if(allowLeaving)
                {
                    // The chance in percent is power plus 15 per matching neighbour.
                    int chance = power + matches * 15;
                    if(dayAction == 1)
                    {
                        int kept = chance >> 2;
                        // In mode 1 a quarter of the chance is kept and the rest shrinks by
                        // distance(score, 2000)/2000. For chance = 60 and distance 1000: 15 + (45 -
                        // 22) = 38.
                        chance = kept + ((chance - kept) - ((chance - kept) * min(score, 2000)) / 2000);
                    }
                    if(randomBelow(100) < chance)
                    {
                        setCellBits(x, y, -1, -1, -1, -1, 100, -1, -1, -1, -1, -1);
                        leavingResidentCount++;
                        // continue skips the write below, so the 100 stays.
                        continue;
                    }
                    // A failed roll adds 20 to the chance for the next pass.
                    power += 20;
                }
                setCellBits(x, y, -1, -1, -1, -1, power, -1, -1, -1, -1, -1);
            }

            x--;
        } while(true);
    }

    private static void refreshValues()
    {
        int x = 2;
        do
        {
            if(x < 0)
                break;
            for(int y = floorCount - 1; y >= 0; y--)
            {
                if(cellType(x, y) == 15)
                    continue; 
                setCellBits(x, y, -1, -1, -1, -1, -1, -1, 
                        calcPrice(y, cellOwner(x, y) == 1), -1, -1, -1);
            }

            x--;
        } while(true);
        return;
    }
 
    private static void incrementCellWeights()
    {
      
        int x = 2;
        do
        {
            if(x < 0)
                break;
            for(int y = floorCount - 1; y >= 0; y--)
            {
                if(cellType(x, y) == 15)
                    continue;
                setCellBits(x, y, -1, -1, -1, -1, -1, getCellWeight(x, y) + 1, -1, -1, -1, -1);
            }

            x--;
        } while(true);
        return;
    }

    /**
     * Direction bits: 1 is floor y+1, 2 is room x+1, 4 is floor y-1, 8 is room x-1.
     */
    private static final void spreadFlags(int x, int y, int linkA, int linkB)
    {
        int directions = 0;
        if(linkA != 4)
            directions |= collectFlags(x, y, linkA, 0);
        if(linkB != 4)
            directions |= collectFlags(x, y, linkB, directions);
        setCellBits(x, y, -1, -1, -1, -1, -1, -1, -1, directions, cellMask(x, y) & ~directions, -1);
        // These writes need no bounds check, because a bit is only set when neighborMatch found
        // that neighbour on the board.
        if((directions & 1) != 0)
            setCellBits(x, y + 1, -1, -1, -1, -1, -1, -1, -1, -1, cellMask(x, y + 1) & ~4, -1);
        if((directions & 2) != 0)
            setCellBits(x + 1, y, -1, -1, -1, -1, -1, -1, -1, -1, cellMask(x + 1, y) & ~8, -1);
        if((directions & 4) != 0)
            setCellBits(x, y - 1, -1, -1, -1, -1, -1, -1, -1, -1, cellMask(x, y - 1) & ~1, -1);
        if((directions & 8) != 0)
            setCellBits(x - 1, y, -1, -1, -1, -1, -1, -1, -1, -1, cellMask(x - 1, y) & ~2, -1);
    }

    private static int collectFlags(int x, int y, int link, int directions)
    {
        if(neighborMatch(x + 1, y, link, true) > 0)
            directions |= 2;
        if(neighborMatch(x - 1, y, link, true) > 0)
            directions |= 8;
        if(neighborMatch(x, y + 1, link, true) > 0)
            directions |= 1;
        if(neighborMatch(x, y - 1, link, true) > 0)
            directions |= 4;
        return directions;
    }

    /**
     * Removes at most one power-100 cell per call, with a leave effect. It returns while the game
     * is over, while effects 87..93 play, or within 1000 ms of the last effect. Once none are
     * left, it recomputes and sets timer 59.
     */
    public final void checkLeave()
    {
        int now = getClockValue();
        if(isGameOver())
            return;
        if(Effects.update(now, 87, 93) > 0) // leave effects
            return;
       
        if(now - Effects.lastActiveTime < 1000)
            return;
        
        for(int x = 2; x >= 0; x--)
            for(int y = floorCount - 1; y >= 0; y--)
            {
                byte type;
                if((type = cellType(x, y)) == 15)
                    continue;
               
                if(cellPower(x, y) == 100)
                {

                    int px = colToPixelX(x);
                    int py = rowToPixelY(y);
                    int duration=7000;
                    
                    if(px == middleColumnX)
                        duration -= 2000;

                    Effects.spawn(87 + type, px, py, 0, 0, now,duration);
                    
                    System.out.println("add leave effect");
                   
                    
                    unlinkCell(x, y);
                    resetCell((byte)x, (byte)y);
                    selectCell((byte)x, (byte)y, false);
                    needsRedraw = true;
                    return;
                }
            }

        // With allowLeaving false, nonzero powers are written back unchanged, so no new cell rolls to 100.
        recomputeUnrest(false);
        markAll(false);
        setPendingKey(59);
       
    }

    public static void updateValues()
    {
        refreshValues();
    }

    public static void disableFast()
    {
        fastMode = false;
    }

    public static void enableFast()
    {
        fastMode = true;
        startStateTimer();
    }

    public static boolean isFast()
    {
        return fastMode;
    }

    public static void checkTimeout()
    {
        // Limit is 800 ticks in fast mode, 2500 otherwise.
        if(getStateTimerElapsed() > (fastMode ? 800 : 2500))
            setPendingKey(59);
    }

    public final void tickTimeout()
    {
        checkTimeout();
    }

    public final void collectRent()
    {
        int now = getClockValue();
       
        if(isGameOver())
            return;
        
        if(Effects.update(now, 70, 70) > 0)
            return;
        int paidCount = 0;
       
        
        int paidFloor = -1;
        for(int y = 0; y < floorCount; y++)
        {
            // Once a column has paid, the loop returns on reaching the next column, so each call
            // pays at most one column.
            if(paidFloor != -1 && y != paidFloor)
                return;
            for(int x = 0; x < 3; x++)
            {
                if(cellType(x, y) == 15)
                    continue;
                int value;
                // Only values 1..0x7ffe are payable. A paid cell holds value+0x7fff, which this
                // test skips until clearRentPaidMarks subtracts it.
                if((value = cellValue(x, y)) <= 0 || value >= 0x7fff)
                    continue;
                paidFloor = y;
                // If the cursor is elsewhere, it moves to the paying column first. The payout
                // happens on a later call.
                if(cursorCellY != y)
                {
                    selectCell((byte)x, (byte)y, false);
                    return;
                }
                int rent = value;
                if(dayAction == 1 && hasRoundWinBonus())
                    rent += (rent << 1) / 10;
                
                int px = colToPixelX(x);
                int py = rowToPixelY(y);
                
                Effects.spawn(70, px, py, 32, rent, now + paidCount, fastMode ? 400: 1200);
                // values offset by 0x7fff are already paid out; clearRentPaidMarks removes the offset
                setCellBits(x, y, -1, -1, -1, -1, -1, -1, value += 0x7fff, -1, -1, -1);
                setGold(gold + rent);
                rentCollectedToday += rent;
                paidCount++;
            }

        }

        if(paidCount > 0)
            return;
        // If nothing was paid, this waits 1000 ms after the last added effect, or not at all in
        // fast mode, before setting timer 59.
        if(now - Effects.lastActiveTime < (fastMode ? 0 : 1000))
        {
            return;
        } else
        {
            needsRedraw = false;
            setPendingKey(59);
            return;
        }
    }

    /**
     * Returns false once clearRentPaidMarks has run. countStats overwrites bestRow1 with the count of
     * occupied cells at power 0.
     */
    public static boolean isTowerAllCalm()
    {
        if(overflowReset)
            return false;
        int occupiedCount = countPieces();
       
        countStats();
        if(occupiedCount > 0 && occupiedCount == bestRow1)
            return true;
        else
            return false;
    }

    /**
     * Strips the paid-out offset so cells can pay again.
     */
    public static void clearRentPaidMarks()
    {
        for(int y = 0; y < floorCount; y++)
        {
            for(int x = 0; x < 3; x++)
            {
                if(cellType(x, y) == 15)
                    continue;
                int value;
                if((value = cellValue(x, y)) > 0x7fff)
                    setCellBits(x, y, -1, -1, -1, -1, -1, -1, value -= 0x7fff, -1, -1, -1);
            }

        }

        overflowReset = true;
    }

    /**
     * Price is 10 + 10*(floor+1), plus a quarter of that for owner 1. Floor 2 gives 40, or 50 for
     * owner 1.
     */
    private static int calcPrice(int floor, boolean marked)
    {
        int floorPrice = 10 * (floor + 1);
        return 10 + floorPrice + (marked ? (10 + floorPrice) >> 2 : 0);
    }

    /**
     * Counts occupied cells with power 0, power above 0, a nonzero mask, and either mask or power
     * set.
     */
    public static final void countStats()
    {
        int calmCount=0,poweredCount=0,maskedCount=0,activeCount=0;
        
        for(int x = 2; x >= 0; x--)
        {
            for(int y = floorCount - 1; y >= 0; y--)
            {
                if(cellType(x, y) == 15)
                    continue;
                boolean powered = cellPower(x, y) > 0;
                if(powered)
                    poweredCount++;
                else
                    calmCount++;
                boolean masked = cellMask(x, y) != 0;
                if(masked)
                    maskedCount++;
                if(masked || powered)
                    activeCount++;
            }

        }
        bestRow1 = calmCount;
        bestCol1 = poweredCount;
        altX = maskedCount;
        altY = activeCount;
        cameraX = poweredCount;
    }

    public static final int countNeighbors(int x, int y, int target, boolean matchColor)
    {
        return neighborMatch(x + 1, y, target, matchColor) + neighborMatch(x - 1, y, target, matchColor) + neighborMatch(x, y + 1, target, matchColor) + neighborMatch(x, y - 1, target, matchColor);
    }

    public static final boolean hasAdjacentCell(int x, int y)
    {
        if(isFilled(x + 1, y) || isFilled(x - 1, y) || isFilled(x, y + 1) || isFilled(x, y - 1))
            return true;
        else
            return false;
    }

    /**
     * Off-board cells count as empty.
     */
    public static final boolean isFilled(int x, int y)
    {
       
        if(x < 0 || x >= 3)
            return false;
        
        if(y < 0 || y >= floorCount)
            return false;
        if(cellType(x, y) != 15)
            return true;
        else
            return false;
    }

    public static final int neighborMatch(int x, int y, int target, boolean matchColor)
    {
        if(!inTowerBounds(x, y))
            return 0;
        
        if(cellType(x, y) == 15)
            return 0;
        // matchColor true compares the colour; matchColor false compares either link.
        if((matchColor && getCellColor(x, y) == target) || (!matchColor && (cellLinkA(x, y) == target || cellLinkB(x, y) == target)))
            return 1;
        else
            return 0;
    }

    public static final boolean inTowerBounds(int x, int y)
    {
        if(x < 0 || x >= 3 || y < 0 || y >= floorCount)
            return false;
        else
            return true;
    }

    
    public final boolean canSelect()
    {
        if(!isCursorUnset() && cellType(cursorCellX, cursorCellY) != 15)
            return true;
        else
            return false;
    }
    
    public static boolean isSeasonFinished()
    {
        if(dayNumber == seasonLength)
            return true;
        else
            return false;
    }
    
    public static boolean isBoardUnchanged()
    {
        if(!boardChanged)
            return true;
        else
            return false;
    }


    public static boolean isFirstMove()
    {
        if(!firstTurn && dayNumber == 0)
            return true;
        else
            return false;
    }



    /**
     * True for modes 2 and 3, and for mode 0 except on the first move.
     */
    public final boolean canUndo()
    {
        if((dayAction != 0 || isFirstMove()) && dayAction != 2 && dayAction != 3)
            return false;
        else
            return true;
    }

    /**
     * floorCount - 1 clamped to 1..3: two columns give 1, four or more give 3.
     */
    public static final int sizesUnlockedByFloors(int floorCount)
    {
        return (clamp(floorCount - 3 + 2, 1, 3));
    }

    /**
     * Only ever raises maxUnlockedRank.
     */
    public static void updateUnlockedSizes()
    {
        int sizes = sizesUnlockedByFloors(floorCount);
        if(sizes >  maxUnlockedRank)
            maxUnlockedRank = (byte)clamp(sizes, 1, 3);
    }
    
    /**
     * With clearAll false, occupied cells get 1 and empty ones 0. With clearAll true, every cell gets 0.
     */
    public static final void markAll(boolean clearAll)
    {
        
        for(int y = floorCount - 1; y >= 0; y--)
           for(int x = 2; x >= 0; x--)
                setCellOwnerAndCount(x, y, -1, !clearAll && cellType(x, y) != 15 ? 1 : 0);

    }

    /**
     * Eases shiftX/shiftY toward the centerOn target. The duration is 100 ms in fast mode, else
     * 300 after selectCell or 200 from the key press.
     */
    public static final void updateView(boolean afterSelect)
    {
        centerOn(cursorCellX, cursorCellY);
        int centerX = bestRow1;
        int centerY = bestCol1;
        if(cursorTargetX != centerX || cursorTargetY != centerY)
        {
            cursorTargetX = centerX;
            cursorTargetY = centerY;
        }
        
        if(cursorTargetX != shiftX || cursorTargetY != shiftY)
        {
            int duration = fastMode ? 100 : afterSelect ? 300 : 200;
            // Elapsed time is clamped to the duration so the easing stops at the target.
            int elapsed = clamp(getClockValue() - (afterSelect ? lastMoveTime : getKeyDownTime()), 0, duration);
            
            shiftX = Effects.interpolate(shiftX, cursorTargetX, elapsed, duration);
            shiftY = Effects.interpolate(shiftY, cursorTargetY, elapsed, duration);
        }
    }

    public static final void selectCell(int i, int j, boolean flag)
    {
        cursorCellX = (byte)i;
        cursorCellY = (byte)j;
        lastMoveTime = getClockValue();
        // flag snaps the view to the target with no easing.
        if(flag)
        {
            centerOn(i, j);
            shiftX = bestRow1;
            shiftY = bestCol1;
            cursorTargetX = bestRow1;
            cursorTargetY = bestCol1;
        }
    }

    /**
     * The result goes into bestRow1/bestCol1. The +20 and +18 offsets match colToPixelX and
     * rowToPixelY.
     */
    public static final void centerOn(int i, int j)
    {
        int k;
        int l;
        if(isCursorUnset())
        {
            k = baseX + 25;
            l = bottomBarY - 38;
        } else
        {
            k = columnX(i) + 20 - panelOffsetX;
            l = rowY(j) + 18 + viewScrollY;
        }
        bestRow1 = k;
        bestCol1 = l;
    }

	public static final void handleCommand(int command) {
		switch (command) {
		// *3322#: the digits are typed as hex nibbles, so 0x3322, the partner of 13091 = *3323#
		case 13090:
			forceWin = false;
			break;
		case 4385:
			aggressiveAi = true;
			break;
		case 4386:
			aggressiveAi = false;
			break;
		case 8483:
			return;
		case 13091:
			forceWin = true;
			break;
		case 21841:
			maxUnlockedRank = 3;
			return;
		case 21842:
			setDayNumber(seasonLength - 1);
			return;
		case 30498:
			for (int x = 2; x >= 0; x--) {
				for (int y = floorCount - 1; y >= 0; y--) {
					// Scans from the highest x and y downward, updates only the first cell whose
					// type is not 15, then leaves the method.
					if (cellType(x, y) != 15) {
						setCellBits(x, y, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, 2L, -1L);
						return;
					}
				}
			}
			break;
		case 39304:
			setScore(targetScore - 50);
			break;
		default:
			break;
		}
		// The low byte holds a two-digit level number, one decimal digit per nibble.
		if (command >= 361728 && command <= 361881) {
			int index;
			byte level;
			// Example: command 361763 is 0x58523, whose low byte 0x23 gives 2 × 10 + 3 − 1 = 22.
			// The level is zero-based and is applied only when it is below seasonLength.
			if ((level = (byte) (((index = command & 0xff) >> 4) * 10 + (index & 0xf) - 1)) < seasonLength) {
				setDayNumber(level);
			}
			return;
		}
	}

	public static final int writeTowerGame(byte[] buffer, int offset) {
		// dayAction and chosenMode take one byte each, so only values in -128..127 survive a save
		// and load unchanged.
		buffer[offset++] = (byte) dayAction;
		buffer[offset++] = (byte) chosenMode;
		int pos = writeInt(buffer, offset, targetScore);
		buffer[pos++] = (byte) (hintShown ? 1 : 0);
		buffer[pos++] = (byte) (isGameOver ? 1 : 0);
		buffer[pos++] = (byte) (boardChanged ? 1 : 0);
		buffer[pos++] = floorCount;
		buffer[pos++] = cursorCellX;
		buffer[pos++] = cursorCellY;
		for (int row = 4; row >= 0; row--) {
			for (int col = 2; col >= 0; col--) {
				long packed = packedCells[col][row];
				// Each 64-bit cost is written as its high int, then its low int, then the cell's
				// flag byte, nine bytes per cell; readTowerGame must read them in exactly this order.
				pos = writeInt(buffer, writeInt(buffer, pos, (int) ((packed & ~0xffffffffL) >> 32)),
						(int) (packed & 0xffffffffL));
				buffer[pos++] = cellFlags[col][row];
			}
		}
		buffer[pos++] = (byte) seasonLength;
		buffer[pos++] = (byte) dayNumber;
		int afterGold = writeInt(buffer, writeInt(buffer, pos, gold), rentCollectedToday);
		for (int k = 2; k >= 0; k--) {
			buffer[afterGold++] = glyphAdvance[k];
		}
		return writeInt(buffer, afterGold, shownTips);
	}

	/**
	 * Reads the layout writeTowerGame writes, field for field, and returns the offset just past it. The
	 * record is 164 bytes: 2 + 4 + 6 + 15 cells × 9 + 2 + 8 + 3 + 4.
	 */
	public static final int readTowerGame(byte[] buffer, int offset) {
		dayAction = buffer[offset++];
		chosenMode = buffer[offset++];
		targetScore = readInt(buffer, offset);
		offset += 4;
		hintShown = buffer[offset++] == 1;
		isGameOver = buffer[offset++] == 1;
		boardChanged = buffer[offset++] == 1;
		setFloorCount(buffer[offset++]);
		// Java evaluates arguments left to right, so the first byte goes to the first parameter,
		// matching the cursorCellX then cursorCellY order that writeTowerGame writes.
		selectCell(buffer[offset++], buffer[offset++], true);
		for (int row = 4; row >= 0; row--) {
			for (int col = 2; col >= 0; col--) {
				long high = readInt(buffer, offset);
				offset += 4;
				long low = readInt(buffer, offset);
				offset += 4;
				// The low word must be masked because readInt returns a signed int; a low half of
				// 0xFFFFFFFF would otherwise sign-extend and set all 32 high bits. Precedence
				// makes this (high << 32) | (low & 0xffffffffL).
				packedCells[col][row] = high << 32 | low & 0xffffffffL;
				cellFlags[col][row] = buffer[offset++];
			}
		}
		seasonLength = buffer[offset++];
		setDayNumber(buffer[offset++]);
		setGold(readInt(buffer, offset));
		offset += 4;
		rentCollectedToday = readInt(buffer, offset);
		offset += 4;
		for (int k = 2; k >= 0; k--) {
			glyphAdvance[k] = buffer[offset++];
		}
		shownTips = readInt(buffer, offset);
		offset += 4;
		return offset;
	}

	public static final void resetTowerBests() {
		bestGold = new int[3];
		for (int i = 2; i >= 0; i--) {
			bestGold[i] = 100;
		}
		maxUnlockedRank = 1;
	}

	public static final int writeTowerBests(byte[] buffer, int offset) {
		for (int index = 2; index >= 0; index--) {
			offset = writeInt(buffer, offset, bestGold[index]);
		}
		buffer[offset++] = maxUnlockedRank;
		return offset;
	}

	/**
	 * Reads the 13 bytes writeTowerBests writes: three ints in the same descending index order,
	 * then the difficulty byte.
	 */
	public static final int readTowerBests(byte[] buffer, int offset) {
		bestGold = new int[3];
		for (int index = 2; index >= 0; index--) {
			bestGold[index] = readInt(buffer, offset);
			offset += 4;
		}
		// A stored difficulty outside 1..3 is clamped back into range.
		maxUnlockedRank = (byte) clamp(buffer[offset++], 1, 3);
		return offset;
	}

	public static final void startThreeFloorTower() {
		startNewGame((byte) 3);
	}

	public static final void layoutPanels() {
		// Centers the 352-pixel panel. When Screen.width is 352 this offset is 0 and middleColumnX
		// is 156.
		panelOffsetX = Screen.width - 352 >> 1;
		viewScrollY = 0;
		baseX = boardLeft;
		bottomBarY = Screen.height - 50;
		middleColumnX = panelOffsetX + 56 + 80 + 20;
	}

	public static final int getGapSize() {
		return 1;
	}

	public static final void drawTowerEffect(int index, int type, int amount, int base, int x, int y) {
		if (type == 77) {
			int grade = Effects.getData(index);
			drawCenteredLabel(amount, index, 81, grade == 500 ? 32 : grade == 250 ? 64 : 96);
			return;
		}
		if (type == 78) {
			drawCenteredLabel(amount, index, 83, 0);
			return;
		}
		if (type == 79) {
			int delta = amount - base;
			int cap = Effects.getDuration(index);
			int count = Effects.getValue(index);
			// Draws only while more than 10 units of the duration remain, with frames count × 5
			// through count × 5 + 4.
			if (cap - delta > 10) {
				drawSpriteFrame(defaultGraphics, 60, x + panelOffsetX, y - viewScrollY, count * 5 + delta * 5 / cap);
			}
			return;
		}
		if (type < 87) {
			int delta = amount - base;
			int px = x;
			int py = y;
			// Once delta passes 11/16 of the duration (1100 of 1600, for example), this runs on
			// every later frame, not just once.
			if (delta > Effects.getDuration(index) * 11 >> 4) {
				hasBonus = false;
				selectCell((byte) px, (byte) py, false);
			}
			int right = Screen.width + 32;
			int top = bottomBarY - 24 - viewScrollY;
			int colX = colToPixelX(px);
			int rowY = rowToPixelY(py);
			int gap = getGapSize();
			drawTileOnPath((byte) (type - 80), delta, 3000, 1000, px == 1 ? 1 : 1000, false, right, top, colX, rowY,
					baseX + panelOffsetX + gap, bottomBarY - 76 - viewScrollY, Screen.width - baseX - panelOffsetX - gap, 76,
					colX - 19, rowY - 17, 38, 34);
			return;
		}
		if (type < 94) {
			int delta;
			if ((delta = amount - base) > 1000) {
				selectCell(-1, -1, false);
			}
			int px = x;
			int py = y;
			int right = Screen.width + 32;
			int top = bottomBarY - 24 - viewScrollY;
			int gap = getGapSize();
			drawTileOnPath((byte) (type - 87), delta, px == middleColumnX ? 1 : 2000, 2000, 3000, true, px, py, right,
					top, baseX + panelOffsetX + gap, bottomBarY - 76 - viewScrollY, Screen.width - baseX - panelOffsetX - gap, 76,
					px - 19, py - 17, 38, 34);
			return;
		}
		if (type < 101) {
			int delta = amount - base;
			int px = x;
			int py = y;
			int count = Effects.getValue(index);
			int grade = Effects.getData(index);
			int colX = colToPixelX(px);
			int rowY = rowToPixelY(py);
			int colX2 = colToPixelX(count);
			int rowY2 = rowToPixelY(grade);
			drawTileOnPath((byte) (type - 94), delta, px == 1 ? 1 : 1000, py == grade ? 1 : 1000, count == 1 ? 1 : 1000,
					cellPower(px, py) > 0, colX, rowY, colX2, rowY2, colX - 19, rowY - 17, 38, 36, colX2 - 19,
					rowY2 - 17, 38, 34);
			return;
		}
		if (type == 101) {
			int px = x + panelOffsetX;
			int py = y - viewScrollY;
			int cap = Effects.getDuration(index);
			int delta = amount - base;
			int count = Effects.getValue(index);
			int grade = Effects.getData(index);
			int rank = cellRank(count, grade);
			// step runs 0..3 over the duration. Each set bit 0..3 of rank draws sprite 62 + bit.
			int step = (delta << 2) / cap;
			if (cellPower(count, grade) > 0) {
				drawSprite(defaultGraphics, 61, px, py);
			}
			for (int bit = 3; bit >= 0; bit--) {
				if ((rank & 1 << bit) != 0) {
					drawSpriteFrame(defaultGraphics, 62 + bit, px, py, step);
				}
			}
		}
	}

	private static void drawTileOnPath(byte kind, int value, int limitA, int limitB, int weight, boolean flag, int areaX,
			int areaY, int endX, int endY, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The point moves along three legs in turn. First it covers limitA units from areaX to
		// middleColumnX at height areaY. Then it covers limitB units from areaY to endY at column
		// middleColumnX. Last it covers weight units from middleColumnX to endX at height endY.
		// Example: with limitA 3000 and limitB 1000, a value of 3500 is halfway along the second
		// leg. None of the three may be 0, and a limit of 1 makes that leg finish almost at once.
		if (value < limitA) {
			drawTileOnPathLeg(kind, flag, false, value, limitA, areaX, middleColumnX - areaX, areaY, x1, y1, w1, h1, x2,
					y2, w2, h2);
			return;
		}
		if (value < limitA + limitB) {
			drawTileOnPathLeg(kind, flag, true, value - limitA, limitB, areaY, endY - areaY, middleColumnX, x1, y1, w1,
					h1, x2, y2, w2, h2);
			return;
		}
		drawTileOnPathLeg(kind, flag, false, value - limitA - limitB, weight, middleColumnX, endX - middleColumnX, endY,
				x1, y1, w1, h1, x2, y2, w2, h2);
	}

	private static void drawTileOnPathLeg(byte kind, boolean flag, boolean horizontal, int value, int total,
			int fixedStart, int span, int fixed, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// total must be nonzero. value / total is the fraction of span covered from fixedStart.
		int pos = fixedStart + value * span / total;
		int posX = horizontal ? fixed : pos;
		int posY = horizontal ? pos : fixed;
		if (!horizontal && posX != fixedStart) {
			posY += scaledSin(getClockValue() % 180, 8);
		}
		saveNestedClip(defaultGraphics);
		// The first clip rectangle is used while the point is within 16 pixels of it; otherwise
		// the second is used.
		if (Effects.inRect(posX, posY, x1 - 16, y1 - 16, w1 + 32, h1 + 32)) {
			setClipRect(defaultGraphics, x1, y1, w1, h1);
		} else {
			setClipRect(defaultGraphics, x2, y2, w2, h2);
		}
		drawMapTile(defaultGraphics, posX, posY, kind, flag);
		restoreNestedClip(defaultGraphics);
	}

	public static final void showPointsToGo(int x, int y) {
		Effects.spawn(77, 0, 0, Screen.height / 3, x, getSessionTime() + y, 1600);
	}

	public static final void resetFlags() {
		recalcTargetScore();
		shown100ToGo = false;
		shown250ToGo = false;
		shown500ToGo = false;
	}

	public static final void clearDirty() {
		dirtyFlags = 0;
	}

	public static final void addDirty(int flags) {
		dirtyFlags |= flags;
	}

	public static final void createBackBuffer() {
		backBuffer = Image.createImage(352, 416);
		backBufferGraphics = backBuffer.getGraphics();
		// Setting every dirty bit forces the first paintScreen to redraw the whole new buffer.
		addDirty(-1);
	}

	public static final void releaseBackBuffer() {
		backBuffer = null;
		backBufferGraphics = null;
		System.gc();
	}

	public static void initScreenLayout() {
		Screen.x = 0;
		Screen.y = 0;
		Screen.width = 352;
		Screen.height = 416;
		launcherX = (Screen.width >> 1) - 20;
		launcherY = 344;
		aimOriginX = launcherX + 20;
		aimOriginY = launcherY + 20;
		pieceHolderY = 324;
		nextPieceY = 348;
		footerY = 356;
		boardBottomY = 306;
		boardTopY = max(6, max(18, 18));
		int rem;
		// The subtraction binds before the mask, so (306 − 18) & 31 is 0 here, frameOffsetX becomes 18
		// and boardBottomY stays 306. Any remainder is split between top and bottom so the board
		// height stays a whole number of 32-pixel rows.
		int half = (rem = boardBottomY - boardTopY & 0x1f) >> 1;
		int other = rem - half;
		ceilingStartY = boardTopY + half;
		boardBottomY -= other;
		boardMarginX = (Screen.width & 0x1f) >> 1;
		columnWidth = 16;
		// With a width of 352, boardMarginX is 0, so this is 352 / 16 − 1 = 21 columns.
		boardColumns = (Screen.width - (boardMarginX << 1)) / columnWidth - 1;
		// (288 >> 5) + 1 = 10 rows.
		boardRows = (boardBottomY - boardTopY >> 5) + 1;
		board = new byte[boardRows][boardColumns];
		markedCells = new boolean[boardRows][boardColumns];
		buildBoard(boardFillLevel());
		// Drops the old back buffer so the next paintScreen rebuilds it and redraws it fully.
		releaseBackBuffer();
		layoutPanels();
		marginTop = 13;
		marginBottom = 14 + baseOffset;
	}

	public static final void drawGoMessage() {
		pushFrameRect(23069088L);
		drawText(2, getString(75), screenWidth >> 1, screenHeight >> 1, 3);
		popFrame();
	}

	public static final void paintScreen(boolean redraw) {
		Graphics graphics = defaultGraphics;
		// The back buffer is redrawn only when it is new or something is marked dirty. Everything
		// drawn after the blit is painted straight to the screen on every frame.
		if (backBuffer == null) {
			createBackBuffer();
			drawScreen(backBufferGraphics, redraw);
		} else if (dirtyFlags != 0) {
			drawScreen(backBufferGraphics, redraw);
		}
		graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		int sessionSeed = getSessionTime();
		if (flyingPiece == -1 && Effects.noEffectPlaying()) {
			drawPath(graphics);
		}
		if (shotInFlight) {
			drawFlyingPiece(graphics);
		}
		drawEffects(sessionSeed);
		drawLauncher(graphics, launcherX, launcherY, aimLength, aimAngle, true);
		if (loadedPiece != -1) {
			drawLoadedPiece(graphics, loadedPiece);
		}
		drawSpriteWithTile(graphics, 230, pieceHolderY, queueFrame, nextPiece, 222, nextPieceY);
		if (shownDropCount != dropCounter) {
			// This draws into the back buffer after it has already been copied to the screen, so
			// the result only shows on a later frame.
			drawProgressBar(backBufferGraphics);
		}
	}

	public static final void drawEffects(int now) {
		for (int slot = 39; slot >= 0; slot--) {
			int startTick;
			// There are 40 effect slots. -1L marks an empty slot, and effects whose start time is
			// still ahead are skipped.
			if (Effects.slots[slot] != -1L && (startTick = Effects.getStartTime(slot)) <= now) {
				int px = Effects.getX(slot);
				int py = Effects.getY(slot);
				int kind;
				if ((kind = Effects.getType(slot)) < 21) {
					// Kinds below 21 index pieceColors directly.
					drawArcBurst(toPixelX(px), toPixelY(py), slot, now, pieceColors[kind], 48);
				} else if (kind == 21) {
					int sx = toPixelX(px);
					int sy = toPixelY(py);
					int elapsed = now - startTick;
					if (sy < boardBottomY) {
						repaintAt(defaultGraphics, sx, sy);
					}
					int lift = elapsed < 100 ? scaledSin(180 * elapsed / 100, 5) : 0;
					drawMapTile(defaultGraphics, sx, sy - lift, (byte) 8, false);
				} else if (kind == 22) {
					int sx = toPixelX(px);
					int sy = toPixelY(py);
					repaintAt(defaultGraphics, sx, sy);
					drawMapTile(defaultGraphics, sx + scaledSin(now + sx + sy + 90, 2), sy,
							(byte) Effects.getValue(slot), false);
				} else if (kind != 23 && kind != 24) {
					if (kind == 25) {
						int sx = toPixelX(px);
						int sy = toPixelY(py);
						repaintAt(defaultGraphics, sx, sy);
						drawMapTile(defaultGraphics, sx, sy, (byte) Effects.getValue(slot), true);
					} else if (kind == 26) {
						int sx = toPixelX(px);
						int sy = toPixelY(py);
						drawMapTile(defaultGraphics, sx - 1 + randomBelow(3), sy - 1 + randomBelow(3), (byte) 13, true);
					} else if (kind < 48) {
						int sx = toPixelX(px);
						int sy = toPixelY(py);
						int elapsed = now - startTick;
						int maxRing;
						for (int ring = maxRing = scaledSin(180 * elapsed / Effects.getDuration(slot), 18); ring >= 0; ring--) {
							defaultGraphics.setColor(30583 + ring * 8738);
							drawOrbit(sx, sy, elapsed, maxRing, 6, ring);
						}
						drawArcBurst(sx, sy, slot, now, 11206655, 26);
					} else if (kind < 69) {
						int elapsed = now - startTick;
						int count = Effects.getValue(slot);
						int grade;
						int digitX;
						int digitY;
						// Data 4095 marks the second phase. For the first 300 ticks the digit
						// rises and drifts. Its position is then stored, clamped to at least 0, so
						// later frames fly it outward from there. The duration must exceed 300, or
						// the distance below divides by zero or goes negative.
						if ((grade = Effects.getData(slot)) == 4095) {
							int angle = 90 + scaledSin(180 * (count - (hitColumn - (boardColumns >> 1))) / boardColumns + 90, 10);
							int distance = (elapsed - 300 << 5) * 7 / (Effects.getDuration(slot) - 300);
							digitX = Effects.offsetX(px, angle, distance);
							digitY = Effects.offsetY(py, angle, distance);
						} else {
							int drift = (count - hitColumn << 5 << 2) / boardColumns;
							digitY = py - scaledSin(180 * elapsed / 300, 16);
							digitX = px + elapsed * drift / 300;
							if (elapsed >= 300) {
								Effects.set(slot, -1L, max(0, digitX), max(0, digitY), -1L, 4095L);
							}
						}
						drawDroppedTile(digitX, digitY, kind);
					} else if (kind == 69) {
						int span = Effects.getDuration(slot);
						int elapsed;
						// Frames show only in the second half of the duration and cycle 0, 1, 2.
						// span must be at least 2.
						if ((elapsed = now - startTick) > span >> 1) {
							drawSpriteFrame(defaultGraphics, 39, px, py, (elapsed - (span >> 1)) * 3 / (span >> 1) % 3);
						}
					} else if (kind == 70) {
						drawLabel(now, slot, px, py, Effects.formatNumber(Effects.getData(slot)), 3);
					} else if (kind == 71) {
						drawLabel(now, slot, Screen.width >> 1, Screen.height >> 1,
								getString(89 + Effects.getX(slot)), (tickCount >> 2 & 1) == 0 ? 0 : 2);
					} else if (kind == 72) {
						drawLabel(now, slot, Screen.width >> 1, Screen.height >> 1,
								getString(85 + Effects.getX(slot)), (tickCount >> 2 & 1) == 0 ? 0 : 2);
					} else if (kind == 73) {
						int elapsed = now - startTick;
						int count = Effects.getValue(slot);
						int grade = Effects.getData(slot);
						if (elapsed > 300) {
							int angle = 90
									+ scaledSin(180 * (count - (hitColumn - (boardColumns >> 1))) / boardColumns + 90, 25);
							int distance = (elapsed << 5 << 2) / Effects.getDuration(slot);
							px = Effects.offsetX(px, angle, distance);
							py = Effects.offsetY(py, angle, distance);
						}
						int radius = 10 + (elapsed << 5 << 1) / 1500;
						int spinnerCount;
						// At least three spinners are drawn. lenB − thresh is 700 for every one of
						// them, whatever the lag, because both shrink by the same amount.
						for (int k = (spinnerCount = max(3, droppedCount)) - 1; k >= 0; k--) {
							int spinAngle = (grade * boardColumns + count + startTick + k * 5) % 360;
							int lag = k * 100 / spinnerCount;
							drawSpinner(px, py - 16, elapsed + lag, 1500 - lag, 800 - lag, radius, spinnerCount, k,
									spinAngle);
						}
					} else if (kind == 74) {
						drawCenteredLabel(now, slot, 172, 0);
					} else if (kind == 75) {
						drawCenteredLabel(now, slot, 173, 0);
					} else if (kind == 76) {
						drawCenteredLabel(now, slot, 174, 0);
					} else {
						drawTowerEffect(slot, kind, now, startTick, px, py);
					}
				} else {
					int sx = toPixelX(px);
					int sy = toPixelY(py);
					// Kind 24 runs 200 behind kind 23. Each wave w is drawn while left − w × 100
					// lies in 0..799, stepping frames 0..11. The & 0x1f keeps each offset within
					// the 32-pixel cell after the shift by 16.
					int left = now - startTick + 300;
					if (kind == 24) {
						left -= 200;
					}
					if (left < Effects.getDuration(slot) / 3) {
						drawMapTile(defaultGraphics, sx, sy, (byte) Effects.getValue(slot), false);
					}
					int grade = Effects.getData(slot);
					sx -= 16;
					sy -= 16;
					for (int wave = 3; wave >= 1; wave--) {
						int age;
						if ((age = left - wave * 100) >= 0 && age < 800) {
							int frameIndex = age * 12 / 800;
							drawSpriteFrame(defaultGraphics, 29, sx + (sx + grade + wave * 11 & 0x1f),
									sy + (sy + grade + wave * 11 & 0x1f), frameIndex);
						}
					}
				}
			}
		}
	}

	private static void drawOrbit(int centerX, int centerY, int phase, int maxRadius, int count, int index) {
		// Each inner ring is one unit smaller, but the radius never drops below 0.
		int radius = max(0, maxRadius - index);
		for (int k = count; k > 0; k--) {
			// Points sit 360 / count degrees apart (60 for a count of 6), and the ring turns one
			// degree per 3 units of phase.
			int angle = (phase / 3 + k * 360 / count) % 360;
			int px = Effects.offsetX(centerX, angle, radius);
			int py = Effects.offsetY(centerY, angle, radius);
			fillRect(defaultGraphics, px, py, 1, 1);
		}
	}

	private static void drawSpinner(int cx, int cy, int lenA, int lenB, int thresh, int jitter, int count, int step,
			int angle) {
		// count must be nonzero; the spinners sit 360 / count degrees apart.
		int x = cx + scaledSin(angle + step * (360 / count) + 90, jitter);
		int y = cy + scaledSin(angle + step * (360 / count), jitter);
		if (lenA < thresh) {
			int dir = frame + step & 3;
			int seg = lenA * 3 / thresh;
			drawSpriteFrame(defaultGraphics, 30, x, y, (dir << 2) + seg);
			return;
		}
		// span must be positive. The width falls from 8 (24 / 3) toward 0 as lenA nears lenB,
		// before randomBelow(2) is added.
		int span = lenB - thresh;
		int rem;
		int width = (rem = span - (lenA - thresh)) * 24 / 3 / span + randomBelow(2);
		defaultGraphics.setColor(randomBelow(4) == 0 ? 16777215 : Effects.fadeColor(16777215, rem, span));
		if (width > 0) {
			drawHorizontalLine(defaultGraphics, x - (width >> 1), y, x + (width >> 1));
			drawVerticalLine(defaultGraphics, x, y - (width >> 1), y + (width >> 1));
		}
	}

   // updateAim: time of the last key press or release (root clock)
   public static final int lastKeyEventTime() {
      return max(getKeyDownTime(), getKeyUpTime());
   }

   // condition 30, checkLeave, collectRent: the round is over and not yet
   // stopped (gameState 3; isGamePaused reads 1), not the goal flag, which a won round leaves set
   public static final boolean isGameOver() {
      return gameState == 3;
   }

    public static final void drawCenteredLabel(int time, int effectId, int textId, int y) {
        String text = Effects.formatNumbers(textId,
                Effects.getData(effectId), -1, -1, -1, -1,
                -1, -1, -1, -1, -1);
        // ScreenInfo.height * 14 >> 5 is 7/16 of the height, so 320 gives 140. The font switches
        // between 0 and 2 every 4 ticks.
        drawLabel(time, effectId,
                Screen.width >> 1, y + (Screen.height * 14 >> 5),
                text, (tickCount >> 2 & 1) == 0 ? 0 : 2);
    }

    public static final void drawLabel(int time, int effectId, int x, int y, String text, int font) {
        int elapsed = time - Effects.getStartTime(effectId);
        int duration = Effects.getDuration(effectId);
        int amplitude = Effects.getValue(effectId);
        // the label bobs along a wave while the effect runs
        drawText(font, text, x, y
                - 16
                - (scaledSin(270 + 180 * elapsed / duration, amplitude) + amplitude
                >> 1), 3);
    }

    public static final void drawDroppedTile(int x, int y, int value) {
        // value is a character code, so '0' to '9' (48 to 57) become tile kinds 0 to 9.
        drawMapTile(defaultGraphics, x, y,
                (byte) (value - 48), false);
    }

    public static final void drawArcBurst(int x, int y,
                                          int effectId, int time, int color, int amplitude) {
        int startTime = Effects.getStartTime(effectId);
        int duration = Effects.getDuration(effectId);
        int elapsed = time - startTime;
        // The angle runs from 30 to 180 over the duration, and a third of the result sets the ring
        // count.
        int total = scaledSin(30 + 150 * elapsed / duration, amplitude);
        int s = total / 3;
        int startAngle = elapsed % 360;
        if (randomBelow(3) == 0) {
            color = Effects.fadeColor(color, 5, 3);
        }
        // concentric rings, fading towards the outside, with a random jitter
        for (int i = s; i >= 0; i--) {
            int ringColor = Effects.fadeColor(color, s - i, s);
            // A ring whose colour works out to 0 is skipped.
            if (ringColor != 0) {
                defaultGraphics.setColor(ringColor);
                int filledDelta = total - (s - i);
                int arcW = filledDelta
                        - randomBelow(1 + (total >> 1));
                int arcH = filledDelta
                        - randomBelow(1 + (total >> 1));
                defaultGraphics.fillArc(x - (arcW >> 1), y
                        - (arcH >> 1), arcW, arcH,
                        startAngle, 360);
            }
        }
    }

    public static final void drawScreen(Graphics g, boolean full) {
        // Bit 8 redraws the bottom panel. The panel is also redrawn whenever the requested banner
        // state differs from panelScoreShown, so switching full forces exactly one redraw.
        if ((dirtyFlags & 8) != 0 || full != panelScoreShown) {
            saveClip(g);
            setClipRect(g, 0,
                    boardBottomY, Screen.width,
                    Screen.height
                    - boardBottomY);
            g.setColor(0x000033);
            fillRect(g, 0,
                    boardBottomY,
                    352, 37);
            g.setColor(0x333388);
            fillRect(g, 0,
                    boardBottomY + 37,
                    352,
                    Screen.height - 37);
            drawFooter(g);
            drawPanelDriftingStrips(g, getAnimTick(),
                    0, getSessionTime());
            drawSprite(g, 28,
                    52, footerY);
            if (full) {
                drawPanelScore(g);
                panelScoreShown = true;
            } else {
                panelScoreShown = false;
            }
            restoreClip(g);
        }
        // The backdrop goes first so that the board tiles paint over it.
        if ((dirtyFlags & 4) != 0) {
            drawBackdrop(g);
            drawBoard(g);
        }
        if ((dirtyFlags & 2) != 0) {
            // This is the same as max(boardTopY, ceilingY - 16).
            int dy = max(boardTopY + 16,
                    ceilingY)
                    - 16;
            fillTop(g, dy);
            drawTopDriftingStrips(dy);
            drawProgressBar(g);
            drawCeilingMarker(g);
        }
        // The dirty flags are cleared only after all three layers have been handled.
        clearDirty();
    }

    public static final void drawBackdrop(Graphics g) {
        int dy = max(boardTopY + 16,
                ceilingY)
                - 16;
        fillBottom(g, dy);
        drawStars(g, dy);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // This limits the footer to the strip from boardTopY to boardBottomY. The caller's clip is
        // put back afterwards by value.
        intersectClip(g, 0, boardTopY,
                Screen.width, boardBottomY
                - boardTopY);
        drawFooter(g);
        setClipRect(g, clipX, clipY, clipW, clipH);
    }

    public static final void drawFooter(Graphics g) {
        drawSprite(g, 35,
                Screen.width >> 2, boardBottomY - 25);
    }

    private static void drawStars(Graphics g, int borderScrollOffset) {
        // positions are chosen once and kept for later frames
        if (starPositions == null) {
            // Each star takes two ints, x then y. Positions are made once for starCount stars, so
            // starCount must not grow afterwards or the loop below reads past the array.
            starPositions = new int[starCount << 1];
            for (int j = starCount - 1; j >= 0; j--) {
                int x = randomBelow(Screen.width);
                int y = boardTopY
                        + randomBelow(boardBottomY
                        - boardTopY) - 2;
                starPositions[j << 1] = x;
                starPositions[(j << 1) + 1] = y;
            }
        }

        for (int j = starCount - 1; j >= 0; j--) {
            int x = starPositions[j << 1];
            int y = starPositions[(j << 1) + 1];
            // Only stars below the given line are drawn, and the parity of y picks one of two
            // frames.
            if (y > borderScrollOffset) {
                drawSpriteFrame(g, 36, x, y, (y & 1) == 0 ? 0 : 1);
            }
        }
    }

    /**
     * Draws a sprite frame and, if a tile is given and the frame has an
     * offset for it, the tile on top of it.
     */
    public static final void drawSpriteWithTile(Graphics g,
                                                int iX, int iY, int spriteIndex, byte data,
                                                int x, int y) {
        drawSpriteFrame(g, 21 + spriteIndex, iX, iY + 70, 0);
        // A data value of -1 means no tile.
        if (data == -1) {
            return;
        }

        int tileOffset = tileOffsetsX[spriteIndex];
        // -128 in tileOffsetsX marks a frame that has no tile slot.
        if (tileOffset == -128) {
            return;
        }

        drawMapTile(g, x + 16 + tileOffset, y + 16, data, false);
    }

    public static final void drawPanelDriftingStrips(Graphics g, int frame,
                                           int x, int y) {
        boolean displayUniquePower = (getStateId() == 100
                && gameMode == 2);
        drawSmallDriftingStrips(g, frame, x, y, true,
                displayUniquePower);
        drawLargeDriftingStrips(g, frame, x, y, true,
                displayUniquePower);
    }

    public static final void drawSmallDriftingStrips(Graphics g, int frame,
                                          int x, int y, boolean showAlways, boolean large) {
        drawDriftingStripRow(g, 15,
                (showAlways ? (large ? frame << 1 : frame << 2 >> 3) : 0) - 40,
                90,
                x + boardBottomY, 0, 0, y,
                6);
    }

    public static final void drawLargeDriftingStrips(Graphics g, int frame,
                                          int x, int y, boolean showAlways, boolean large) {
        drawDriftingStripRow(g, 18,
                (showAlways ? (large ? frame << 1 : frame) : 0) - 40,
                120,
                x + boardBottomY + 10, 1, 9,
                y, 5);
    }

    private static void drawTopDriftingStrips(int boardY) {
        int animTick = getAnimTick();
        // gameMode 2 makes both bars move faster: animTick of 40 gives 40 and 80 instead of 2 and 25.
        int bar1Width = (gameMode == 2)
                ? animTick
                : animTick / 20;
        int bar2Width = (gameMode == 2)
                ? animTick << 1
                : (animTick * 5) >> 3;
        drawDriftingStripRow(backBufferGraphics, 15,
                bar1Width - 40, 90, boardY, -1, 0,
                getSessionTime(), 7);
        drawDriftingStripRow(backBufferGraphics, 18,
                bar2Width - 40, 120, boardY, -1, 9,
                getSessionTime(), 5);
    }

    public static final void drawDriftingStripRow(Graphics g, int spriteId,
                                       int xOffset, int xStep, int y, int direction,
                                       int layer, int phase, int sin) {
        int startX;
        if (spriteId >= 18 && spriteId <= 20) {
            startX = 80;
        } else {
            startX = 195;
        }
        int maxX = Screen.width + 120;
        int x = startX + xOffset;
        // sin is the number of sprites drawn. j % 3 cycles through three consecutive sprite ids
        // starting at spriteId.
        for (int j = sin - 1; j >= 0; j--) {
            int wave = scaledSin(phase / 10
                    + j * 30, 0);
            int dy;
            if (direction > 0) {
                dy = wave;
            } else if (direction < 0) {
                // A negative direction keeps every sprite above y: the wave is made non-positive
                // and each sprite is lifted by its own height.
                dy = -(wave < 0 ? -wave : wave);
            } else {
                dy = 0;
            }

            int newSpriteId = spriteId + j % 3;
            // Because x starts positive and only grows, x % maxX - 120 falls in -120 to width - 1.
            // Sprites that pass the right edge come back in from the left.
            drawSprite(g, newSpriteId, x % maxX - 120,
                    y + dy - ((direction < 0) ? getSpriteHeight(newSpriteId) : 0));
            x = x + xStep;
        }
    }

    public static int getAnimTick() {
        // This doubles frame: frame 7 gives 14.
        return frame << 5 >> 4;
    }

    private static void drawPath(Graphics g) {
        // interpolates between consecutive points, four steps per segment
        int step = frame & 3;
        for (int i = trailCount - 1; i > 0; i--) {
            int x2 = trailPoints[(i << 1)];
            int y2 = trailPoints[(i << 1) + 1];
            int x1 = trailPoints[(i - 1) << 1];
            int y1 = trailPoints[((i - 1) << 1) + 1];
            drawPathPoint(g, x1 + (step * (x2 - x1) >> 2), y1
                    + (step * (y2 - y1) >> 2));
        }
    }

    private static void drawPathPoint(Graphics g, int x, int y) {
        // Path coordinates are fixed point and are converted only here.
        drawSprite(g, 13, fromFixed(x),
                fromFixed(y));
    }

    private static void drawLoadedPiece(Graphics g, byte kind) {
        drawMapTile(g, aimOriginX, aimOriginY,
                kind, false);
    }

    private static void drawFlyingPiece(Graphics g) {
        drawMapTile(g, fromFixed(shotX),
                (shotType == 10)
                ? fromFixed(shotY)
                : max(fromFixed(traceEndY),
                fromFixed(shotY)),
                flyingPiece, false);
    }

    private static void drawBoard(Graphics g) {
        for (int i = boardRows - 1; i >= 0; i--) {
            for (int j = boardColumns - 1; j >= 0; j--) {
                byte kind = board[i][j];
                if (kind != -1) {
                    drawMapCell(g, i, j, kind, gameOver);
                }
            }
        }
    }

    public static final void repaintAt(Graphics g,
                                       int x, int y) {
        saveClip(g);
        // This redraws the backdrop in a 32 by 32 square centred on x, y.
        setClipRect(g, x - 16,
                y - 16, 32, 32);
        drawBackdrop(g);
        restoreClip(g);
    }

    public static final void drawMapCell(Graphics g,
                                         int row, int col, byte kind, boolean burst) {
        int x = toPixelX(col);
        int y = toPixelY(row);
        // In play mode 5 a flagged cell shows frame 4 of sprite 41 instead of its kind.
        if (gameMode == 5 && markedCells[row][col]) {
            drawSpriteFrame(g, 41, x, y, 4);
            return;
        }
        drawMapTile(g, x, y, kind, burst);
    }

    public static final void drawMapTile(Graphics g,
                                         int x, int y, byte kind, boolean burst) {
        if (isBasicPiece(kind)) {
            drawSpriteFrame(g, 40, x, y,
                    (burst ? 7 : 0) + kind);
        } else if (kind == 12) {
            drawSpriteFrame(g, 41, x, y,
                    burst ? 5 : 0);
        } else if (kind == 7) {
            // animation cycles through 7 frames
            drawSpriteFrame(g, 40, x, y, (frame >> 1) % 7);
        } else if (kind == 8) {
            // In game state 100, kind 8 blinks every 5 frames, and it always shows frame 6 when
            // burst.
            drawSpriteFrame(g, 41, x, y,
                    !burst && (getStateId() != 100
                    || (frame / 5 & 1) == 0) ? 1 : 6);
        } else if (kind == 10) {
            drawSpriteFrame(g, 41, x, y,
                    frame % 3 != 0 ? 7 : 2);
        } else if (kind == 9) {
            drawSpriteFrame(g, 41, x, y,
                    ((frame >> 2) & 1) != 0 ? 8 : 3);
        } else if (kind >= 13 && kind <= 20) {
            drawSpriteFrame(g, 41, x, y,
                    ((frame >> 2) & 1) != 0 ? 8 : 3);
            // Kinds 13 to 20 add label 0 to 7 over the tile. Kinds not listed here draw nothing.
            drawGlyphs(1, g, Effects.getLabelChars(kind - 13),
                    0, 1, x, y, 3);
        }
    }

    private static void drawCeilingMarker(Graphics g) {
        int i = boardTopY << 2 >> 3;
        // (boardTopY - i) >> 1 is the top of the bar, so y is its vertical middle: boardTopY
        // 40 gives 20.
        int y = (boardTopY - i >> 1) + (i >> 1);
        fillRect(g, 7, y, 1, 1);
        drawSprite(g, 14, 7, y - 6);
    }

    public static final void drawProgressBar(Graphics g) {
        // i is half of boardTopY, rounded down, and the bar is centred in the board strip:
        // boardTopY 40 gives h 20 at y 10.
        int i = boardTopY << 2 >> 3;
        int y = boardTopY - i >> 1;
        g.translate(28, y);
        int w = Screen.width - 37;
        int h = i;
        int total = dropShotLimit();
        // the bar slides from the displayed score to the current one within 500 time units
        int elapsed = clamp(getClockValue() - dropCounterTime, 0, 500);
        // Once the slide has finished, its start catches up with the score, so the next change
        // slides from the current width.
        if (elapsed == 500) {
            shownDropCount = dropCounter;
        }

        // The value from dropShotLimit must not be zero. With w 139, total 100, shownDropCount 30
        // and dropCounter 50, the start and end are 41 and 69 px; at 250 time units the bar is 41 +
        // 250 * 28 / 500 = 55 px.
        int endValue = dropCounter * w / total;
        int startValue = shownDropCount * w / total;
        // The min keeps the bar inside w when dropCounter is above the target.
        int prc = min(w, startValue + elapsed * (endValue - startValue) / 500);
        g.setColor(0xbe161d);
        if (prc == 0) {
            fillRect(g, 1, 0, w - prc - 1, h);
        } else {
            fillRect(g, prc, 0, w - prc, h);
        }

        if (prc > 1) {
            g.setColor(0xfff200);
            fillRect(g, 1, 0, prc == w ? w - 2
                    : prc - 1, h - 2);
            g.setColor(0xffb32e);
            drawHorizontalLine(g, 1, h - 2, prc == w ? w - 2
                    : prc - 1);
            g.setColor(0xef6418);
            drawHorizontalLine(g, 1, h - 1, prc == w ? w - 2
                    : prc - 1);
        }

        if (prc == 0) {
            g.setColor(0xbe161d);
            drawVerticalLine(g, 0, 1, max(1, h - 2));
        } else {
            g.setColor(0xffb32e);
            fillRect(g, 0, 1, 1, 1);
            g.setColor(0xef6418);
            fillRect(g, 0, 2, 1, h - 3);
        }

        if (prc < w) {
            g.setColor(0xbe161d);
            drawVerticalLine(g, w, 1, max(1, h - 2));
        } else {
            g.setColor(0xffb32e);
            fillRect(g, w - 1, 1, 1, 1);
            g.setColor(0xef6418);
            fillRect(g, w - 1, 2, 1, h - 3);
        }

        // This undoes the translate above. A return added between the two calls would leave the
        // origin shifted.
        g.translate(-28, -y);
    }

    private static void drawPanelScore(Graphics g) {
        if (getStateId() != 102
                && getStateId() != 101) {
            drawGlyphs(3, g, scoreText, 0, 5,
                    6, 384, 20);
        }
    }

    public static final void drawUpArrow() {
        int lastKey = getLastKey();
        int elapsed = getClockValue() - getKeyDownTime();
        // the arrow is nudged for a moment after its key was pressed
        boolean pressed = lastKey == -1 && elapsed < 200;
        // The nudge shrinks from 2 px to 0 over 200 time units because the shift happens before
        // the division: elapsed 0 gives 2, elapsed 100 gives 1 and elapsed 150 gives 0.
        int arrowY = pressed ? screenHeight - ((200 - min(
                elapsed, 200)) << 1) / 200 : screenHeight;
        int spriteFrame = pressed ? 1 : 0;
        drawSpriteFrame(defaultGraphics, 8, screenWidth
                >> 1, arrowY, spriteFrame);
    }

    public static final void drawDownArrow() {
        int lastKey = getLastKey();
        int elapsed = getClockValue() - getKeyDownTime();
        boolean pressed = lastKey == -2 && elapsed < 200;
        int arrowY = pressed ? ((200 - min(
                elapsed, 200)) << 1) / 200 : 0;
        int spriteFrame = pressed ? 1 : 0;
        drawSpriteFrame(defaultGraphics, 9, screenWidth
                >> 1, arrowY, spriteFrame);
    }

    public final void drawDimSegmentedBar(Graphics g, int x,
                              int y, int width, int height, int value) {
        drawSegmentedBar(g, x, y, width, height, value,
                false);
    }

    public final void drawLitSegmentedBar(Graphics g, int x,
                                    int y, int width, int height, int value) {
        drawSegmentedBar(g, x, y, width, height, value,
                true);
    }

    // value holds the lit segment count in its low 12 bits and the segment count above them
    private static void drawSegmentedBar(Graphics g,
                                         int x, int y, int width, int height, int value, boolean active) {
        int lit = value & 0xfff;
        int segments = (value & 0xfff000) >> 12;
        // segments comes from bits 12 to 23 of value and must not be zero, or the division throws.
        // For value 0x5003 and width 50 there are 5 segments of 10 px each, and the 3 leftmost are
        // lit.
        int segmentWidth = width / segments;
        int cx = x + (segments - 1) * segmentWidth;
        int litColor = 12320665;
        if (!active) {
            litColor = Effects.fadeColor(litColor, 85, 100);
        }

        int unlitColor = Effects.fadeColor(litColor, 45, 100);
        // Segments are drawn right to left from cx. Segment i is i pixels tall and bottom-aligned
        // at y + height, so the heights grow towards the right.
        for (int i = segments; i > 0; i--) {
            g.setColor(i <= lit ? litColor : unlitColor);
            g.fillRect(cx, y + height - i,
                    segmentWidth
                    - 1, i);
            cx -= segmentWidth;
        }
    }

    public static final void drawDialogFrame() {
        int clipW = defaultGraphics.getClipWidth();
        int clipH = defaultGraphics.getClipHeight();
        // Nothing at all is drawn when the clip is empty.
        if (clipW <= 0 || clipH <= 0) {
            return;
        }

        defaultGraphics.setColor(0x001155);
        fillRect(defaultGraphics, 2, 2,
                screenWidth - 4,
                screenHeight - 4);
        defaultGraphics.setColor(0x55aadd);
        fillRect(defaultGraphics, 2, 2,
                screenWidth - 4, 6);
        fillRect(defaultGraphics, 2, screenHeight
                - 6
                - 2,
                screenWidth - 4, 6);
        fillRect(defaultGraphics, 2, 2, 6,
                screenHeight - 6
                - 2);
        fillRect(defaultGraphics, screenWidth
                - 6
                - 2, 2,
                6,
                screenHeight - 6
                - 2);

        saveClip(defaultGraphics);
        setClipRect(defaultGraphics,
                defaultGraphics.getClipX() + 2,
                defaultGraphics.getClipY() + 2,
                defaultGraphics.getClipWidth()
                - 4,
                defaultGraphics.getClipHeight()
                - 4);
        defaultGraphics.setColor(0x005588);
        // running squares along the border, moving in opposite directions
        int oX = 1073741823 - tickCount;
        int oY = 1073741823 + tickCount;
        // This rounds up to the next multiple of 12, and adds a full 12 when the width is already
        // aligned: clipW 100 and clipW 96 both give 108. Squares repeat every 12 px with 6 px
        // gaps, so the wrap point lines up with the pattern.
        int sout = clipW + 12 - clipW % 12;
        // For sout 108 this gives 10 squares, which covers 120 px, more than the wrapped span.
        int count = (sout / 6 >> 1) + 1;
        for (int i = count - 1; i >= 0; i--) {
            int tickOffset = 2 + (i * 6 << 1);
            fillRect(defaultGraphics,
                    (tickOffset + oX) % sout - 6,
                    2, 6, 6);
            fillRect(defaultGraphics,
                    (tickOffset + oY) % sout - 6, screenHeight
                    - 6 - 2, 6, 6);
        }

        sout = clipH + 12 - clipH % 12;
        count = (sout / 6 >> 1) + 1;
        for (int i = count - 1; i >= 0; i--) {
            int tickOffset = 2 + (i * 6 << 1);
            fillRect(defaultGraphics, 2,
                    (tickOffset + oY) % sout - 6, 6, 6);
            fillRect(defaultGraphics, screenWidth
                    - 6 - 2, (tickOffset + oX) % sout - 6, 6, 6);
        }

        // The corners are drawn after the clip is restored, so they are not limited to the inset
        // area.
        restoreClip(defaultGraphics);
        defaultGraphics.setColor(0x001155);
        fillRect(defaultGraphics, 1, 2, 1, 1);
        fillRect(defaultGraphics, 2, 1, 1, 1);
        fillRect(defaultGraphics, screenWidth - 2, 2, 1, 1);
        fillRect(defaultGraphics, screenWidth - 3, 1, 1, 1);
        fillRect(defaultGraphics, 1, screenHeight - 3, 1, 1);
        fillRect(defaultGraphics, 2, screenHeight - 2, 1, 1);
        fillRect(defaultGraphics, screenWidth - 2, screenHeight - 3, 1, 1);
        fillRect(defaultGraphics, screenWidth - 3, screenHeight - 2, 1, 1);
        drawHorizontalLine(defaultGraphics, 3, 0, screenWidth - 4);
        drawHorizontalLine(defaultGraphics, 3, screenHeight - 1, screenWidth - 4);
        drawVerticalLine(defaultGraphics, 0, 3, screenHeight - 4);
        drawVerticalLine(defaultGraphics, screenWidth - 1, 3, screenHeight - 4);
        defaultGraphics.setColor(0x99ddee);
        fillRect(defaultGraphics, 2, 2, 1, 1);
        fillRect(defaultGraphics, screenWidth - 3, 2, 1, 1);
        fillRect(defaultGraphics, 2, screenHeight - 3, 1, 1);
        fillRect(defaultGraphics, screenWidth - 3, screenHeight - 3, 1, 1);
        drawHorizontalLine(defaultGraphics, 3, 1, screenWidth - 4);
        drawHorizontalLine(defaultGraphics, 3, screenHeight - 2, screenWidth - 4);
        drawVerticalLine(defaultGraphics, 1, 3, screenHeight - 4);
        drawVerticalLine(defaultGraphics, screenWidth - 2, 3, screenHeight - 4);
    }

    public static void updateDifficulty() {
        difficulty = (byte) getListSelection();
    }

    public static final void drawOverlay(boolean render,
                                         int width, int height) {
        FontHandle handle = getStateTextBox();
        // Nothing is drawn without an active handle.
        if (handle == null) {
            return;
        }

        // the packed values describe the areas of the box and of its scroll arrows
        pushFrameRectShifted(render
                ? 14074058089693448L
                : 14073963600412980L,
                width, height);
        handle.paint(defaultGraphics);
        popFrame();
        if (FontHandle.canScrollDown()) {
            pushFrameRectShifted(render
                    ? 47852223510216714L
                    : 47852317999497226L,
                    width, height);
            drawDownArrow();
            popFrame();
        }

        if (FontHandle.canScrollUp()) {
            pushFrameRectShifted(render
                    ? 47851003739504650L
                    : 47850917840158730L,
                    width, height);
            drawUpArrow();
            popFrame();
        }
    }

    public static int getHelpTopicCount() {
        return 5;
    }

    public static String getHelpTopicTitle(int i) {
        return getString(113 + i);
    }

    public static String getHelpTopicText() {
        return getString(93 + helpTopicSelection);
    }

    public final String getTopicPageText() {
        return getHelpTopicText();
    }

    public final String getSubtitle() {
        return getHelpTopicText();
    }

    public static String getControlsText() {
        return getString(10);
    }

    public static String getVersionString() {
        String version = midlet.getAppProperty("MIDlet-Version");
        // The fallback text is used when the application has no MIDlet-Version property.
        if (version == null) {
            version = "Not available";
        }
        return Effects.formatStrings(109, version, null, null,
                null, null, null, null, null, null, null);
    }

    public static String getDifficultyName() {
        switch (difficulty) {
            case 0:
                return getString(98);
            case 1:
                return getString(99);
            case 2:
                return getString(100);
            // A difficulty outside 0 to 2 gives an empty name.
            default:
                return "";
        }
    }

    public static int getVolumeLevelCount() {
        return 3;
    }

    public static String getVolumeLevelLabel(int i) {
        return getString(118 + i);
    }

    public static int getGameModeCount() {
        return 7;
    }

    public static String getGameModeName(int i) {
        return getString(121 + i);
    }

    public static String getTowerSizeLabel(int i) {
        return getString(128 + i);
    }

    public static int getMenuItemDecor(int index) {
        int code = getMenuItemCode(index);
        if (code == 42) {
            return 0x20004000 | getLangIndex();
        }
        if (code == 40) {
            // Here + binds tighter than |, so the low bits hold difficulty2 + 1.
            return 0x20003000 | difficulty + 1;
        }
        if (code == 41) {
            return 0x10000000 | (isChannelOn() ? 1 : 0);
        }

        return 0;
    }

    public static final void layoutList(int x, int top,
                                        int width, int height, int align) {
        int rowHeight = 22;
        // For a height of 150 with margins of 10 each, (150 - 20) / 22 gives 5 rows.
        visibleCount = (height - marginTop - marginBottom)
                / rowHeight;
        int entryCount = getListItemCount();
        itemsHeight = min(
                visibleCount, entryCount) * rowHeight;
        // 16 and 32 are the values of Graphics.TOP and Graphics.BOTTOM; any other value centres
        // the items.
        if (align == 16) {
            itemsY = top + marginTop;
        } else if (align == 32) {
            itemsY = top + height
                    - marginBottom - itemsHeight
                    + (listPadding >> 1);
        } else {
            itemsY = top + (height
                    - itemsHeight
                    >> 1);
        }

        upArrowY = itemsY
                - marginTop;
        downArrowY = itemsY
                + itemsHeight
                + baseOffset;
        // The arrow margins count towards the box only when the list scrolls.
        scrollable = entryCount > visibleCount;
        listX = x;
        listWidth = width;
        listY = (scrollable
                ? upArrowY : itemsY)
                - listPadding;
        listHeight = (scrollable
                ? marginTop
                + marginBottom : 0)
                + itemsHeight
                + (listPadding << 1);
    }

    public static final void drawStateList(boolean redraw) {
        int selection = getListSelection();
        // The previous selection and the time of the change are updated only when the selection
        // moves.
        if (selection != lastSelection) {
            prevSelection = lastSelection;
            lastSelection = selection;
            lastSelectionTime = getClockValue();
        }

        int windowSize = visibleCount;
        int entryCount = getListItemCount();
        // These steps keep the selection inside the visible window, then pull the window back if
        // the list has shrunk below its end.
        if (selection < scrollStart) {
            scrollStart = selection;
        }

        if (selection >= scrollStart + windowSize) {
            scrollStart = selection - windowSize
                    + 1;
        }

        if (scrollStart + windowSize > entryCount) {
            scrollStart = max(0, entryCount - windowSize);
        }

        int displayCount = min(windowSize,
                entryCount);
        // Each arrow shows only when items are hidden on its side.
        boolean slideDown = scrollStart < entryCount - windowSize;
        boolean slideUp = scrollStart > 0;
        if (redraw) {
            pushFrame(listX, listY, listWidth, listHeight);
            drawDialogFrame();
            popFrame();
        }

        for (int index = 0; index < displayCount; index++) {
            drawEntry(index + scrollStart, index, 0);
        }

        if (slideUp) {
            pushFrame(168, upArrowY, 16, 14);
            drawUpArrow();
            popFrame();
        }

        if (slideDown) {
            pushFrame(168, downArrowY, 16, 14);
            drawDownArrow();
            popFrame();
        }
    }

	private static final void drawEntry(int index, int row, int offset)
	{
		Graphics g = defaultGraphics;
		int shift = 0;
		boolean selected = index == getListSelection();
		if (selected)
		{
			shift = scaledSin((180 * min(250, getClockValue() - lastSelectionTime)) / 250, fontHeight(2) / 5);
		}
		if (prevSelection > lastSelection)
			shift = -shift;
		// Each row is 22 pixels tall.
		pushFrame(listX, (listY + shift + offset) + (row * 22), listWidth, 22);

		String label = getListItemLabel(index);
		int style = selectedFontIndex(selected);
		if (label.equals(getString(70)))
			label = gameLinkName;
		int width = textWidth(style, label);
		int textX = (listWidth - width) >> 1;
		int decor = getListItemDecor(index);
		// The top four bits of the width value pick a decoration. 0x2 adds a sprite after the text
		// and widens the entry by 53 pixels. 0x1 appends one of two words chosen by bit 0.
		switch (decor & 0xf0000000)
		{
			case 0x20000000:
				textX -= 26;
				drawText(style, label, textX, screenHeight >> 1, 6);
				drawSpriteFrame(g, selected ? 11 : 10, textX + width + 13, (screenHeight >> 1) - 1, decor);
				width += 53;
				break;
			case 0x10000000:
				int plainWidth = textWidth(style, label);
				Effects.buffer.setLength(0);
				Effects.buffer.append(label);
				Effects.buffer.append(" ");
				Effects.buffer.append(getString((decor & 1) > 0 ? 76 : 77));
				String full = Effects.buffer.toString();
				int fullWidth = textWidth(style, full);
				int extraWidth = fullWidth - plainWidth;
				// The longer string is recentred by half its extra width. If it is 30 pixels
				// wider, the text moves 15 pixels left.
				textX -= extraWidth >> 1;
				drawText(style, full, textX, screenHeight >> 1, 6);
				width += extraWidth;
				break;
			default:
				drawText(style, label, textX, screenHeight >> 1, 6);
				break;
		}
		if (selected)
		{
			// Taken together with the next line, arrowFrame equals bit 2 of activeSlot, so the arrow frame
			// flips every 4 steps of activeSlot.
			int arrowFrame = ((tickCount >> 2) & 1) != 0 ? 0 : 1;
			arrowFrame = arrowFrame != 0 ? 0 : 1;
			// Arrows sit 10 pixels outside each end of the text, using the width that includes any
			// decoration.
			drawSpriteFrame(g, 7, textX - 10, screenHeight >> 1, arrowFrame);
			drawSpriteFrame(g, 7, ((textX + width) + 10) - 1, screenHeight >> 1, arrowFrame);
		}
		popFrame();
	}

	public static final void fillScreenBackground()
	{
		fillBackground(defaultGraphics);
	}

	public static final void fillTop(Graphics g, int i)
	{
		g.setColor(51);
		fillRect(g, 0, 0, 352, i);
	}

	public static final void fillBottom(Graphics g, int i)
	{
		g.setColor(51);
		fillRect(g, 0, i, 352, boardBottomY - i);
	}

	/**
	 * Fills the full 352 by 416 area with RGB 0x000033, the colour also used by fillTop and
	 * fillBottom.
	 */
	public static final void fillBackground(Graphics g)
	{
		g.setColor(51);
		fillRect(g, 0, 0, 352, 416);
	}

	public static final void drawMessage(String s, boolean nightBg)
	{
		Graphics g = defaultGraphics;
		if (s == null)
		{
			if (isDemoMode())
			{
				drawSprite(g, 0, 177, 84);
				return;
			}
			drawSprite(g, 0, 177, 74);
			return;
		}
		int messageTextSize = titleFontIndex();
		drawBadges(nightBg, g);
		drawText(messageTextSize, s, 176, 107, 3);
	}

	private static void drawBadges(boolean nightBg, Graphics g)
	{
		// Each badge sways only on the night background, each on its own period (500, 1000 and
		// 800) so they do not move together. The middle one swings the opposite way.
		int leftSway = nightBg ? scaledSin((180 * min(500, getStateTimerElapsed())) / 500, screenWidth / 20) : 0;
		int middleSway = nightBg ? -scaledSin((180 * min(1000, getStateTimerElapsed())) / 1000, screenWidth / 20) : 0;
		int rightSway = nightBg ? scaledSin((180 * min(800, getStateTimerElapsed())) / 800, screenWidth / 20) : 0;
		int time = getClockValue();
		// The added offsets of 50000 and 90000 put the vertical bobbing of the three badges out of
		// step.
		int leftBob = scaledSin(time >> 2, 2);
		int rightBob = scaledSin((time + 50000) >> 2, 2);
		int middleBob = scaledSin((time + 90000) >> 2, 1);
		drawSpriteFrame(g, 15, ((screenWidth >> 1) - 45 - 25) + leftSway, leftBob + 59, 0);
		drawSpriteFrame(g, 16, ((screenWidth >> 1) - 45 + 25) + rightSway, rightBob + 59, 0);
		drawSpriteFrame(g, 20, ((screenWidth >> 1) - 45 - 10) + middleSway, middleBob + 59 + 19, 0);
	}

	public static final void drawTitle(int p)
	{
		pushFrameRect(93451427435642890L);
		drawSpriteFrame(defaultGraphics, 12, screenWidth >> 1, screenHeight >> 1, p);
		popFrame();
	}

	public static final void drawSoftKeyBar()
	{
		drawSoftKeyLabels();
	}

	public static final void drawSoftKeyLabels()
	{
		pushFrameRect(3379357599399958L);
		String leftLabel = getLeftSoftKeyLabel();
		String rightLabel = getRightSoftKeyLabel();
		drawTextAligned(0, leftLabel, 6);
		drawTextAligned(0, rightLabel, 10);
		popFrame();
	}

	public static final void drawLoadingProgress(String str)
	{
		if (str != null)
		{
			pushFrameRect(704397705246L);
			drawTextAligned(0, str, 3);
			popFrame();
		}
		saveClip(defaultGraphics);
		pushFrameRectShifted(17452341924200480L, ((Screen.width - 228) >> 1) - 62, 0);
		restoreClip(defaultGraphics);
		int t = stats[1];
		int maxV = stats[0];
		// left margin that centres the row of 32-pixel cells
		int margin = (screenWidth & 0x1f) >> 1;
		if (maxV != 0)
		{
			int cellCount = screenWidth >> 5;
			int count = (t * cellCount) / maxV;
			for (int i = cellCount - 1; i >= 0; i--)
			{
				byte kind = i >= count ? (byte) 0 : (byte) 1;
				// If the tile draw throws, a full disc in the shaded piece colour is drawn
				// instead. The sweep is 360 degrees, so the moving start angle does not change its
				// shape.
				if (!tryDrawCell(margin, i, kind))
				{
					int pieceColor = pieceColors[kind];
					if (kind == 0)
						pieceColor = Effects.fadeColor(pieceColor, 4, 10);
					else
						pieceColor = Effects.fadeColor(pieceColor, 5, 10);
					defaultGraphics.setColor(pieceColor);
					defaultGraphics.fillArc(margin + (i << 5), 0, 28, 28, getClockValue() % 360, 360);
				}
			}

		}
		saveClip(defaultGraphics);
		popFrame();
		restoreClip(defaultGraphics);
	}

	private static boolean tryDrawCell(int xpos, int i, byte kind)
	{
		try
		{
			drawMapTile(defaultGraphics, xpos + 16 + (i << 5), screenHeight >> 1, kind, false);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	public static final void showMainPanel()
	{
		if (isFullRedraw())
		{
			paintScreen(false);
			layoutList(20, 0, 312, 386, 2);
			drawSoftKeyBar();
		}
		drawStateList(true);
	}

	public static final void showStatusMessage(String s)
	{
		if (isFullRedraw())
		{
			fillFrame(51);
			int ticks = tickCount;
			int time = getClockValue();
			drawMenuPanelSmallStrips(time);
			drawMenuPanelLargeStrips(time, ticks);
			drawSoftKeyBar();
		}
		showTextStyled(s, -1, getStateTimerElapsed(), 2);
		// The flag stays set for the first 1000 ticks, which is longer than the longest box
		// animation of 700.
		markDirty(getStateTimerElapsed() < 1000);
	}

	public static final void showPrompt(String s, boolean night, byte state)
	{
		if (isFullRedraw())
		{
			paintScreen(night);
			drawSoftKeyBar();
		}
		showTextStyled(s, -1, getStateTimerElapsed(), state);
		markDirty(getStateTimerElapsed() < 1000);
	}

	public static final void showTitledList(String s, int timer, boolean easing)
	{
		showLayoutMessage(s, timer, easing);
		layoutList(20, 132, 312, 254, 2);
		drawStateList(false);
	}

	public static final void showLayoutMessage(String s, int timer, boolean easing)
	{
		fillBackground(defaultGraphics);
		drawMenuBackdrop(getClockValue(), timer);
		drawMessage(s, easing);
		drawSoftKeyBar();
	}

	public static final void drawMenuBackdrop(int time, int phaseTicks)
	{
		drawMenuPanelSmallStrips(time);
		drawScrollingBorder(phaseTicks);
		drawMenuPanelLargeStrips(time, tickCount);
	}

	public static final void drawMenuPanelLargeStrips(int time, int ticks)
	{
		drawDriftingStripRow(defaultGraphics, 18, ticks - 40, 120, 375, 1, 9, time, 5);
	}

	public static final void drawMenuPanelSmallStrips(int time)
	{
		int halfSpare = (Screen.height - 386) >> 1;
		defaultGraphics.setColor(3355528);
		fillRect(defaultGraphics, 0, 386, 352, Screen.height - halfSpare);
		// Equals activeSlot / 2 for non-negative values. An activeSlot of 10 gives 5.
		int y = (tickCount << 2) >> 3;
		drawDriftingStripRow(defaultGraphics, 15, y - 40, 90, 357, 0, 0, time, 6);
	}

	public static final void showMenuBackdrop(int time)
	{
		fillBackground(defaultGraphics);
		drawMenuBackdrop(getClockValue(), time);
		drawSoftKeyBar();
	}

	public static void drawLauncher(Graphics g, int x, int y, int diam, int degr, boolean isArmed)
	{
		if (isArmed) drawRing(g, x, y, diam, degr);
		int dif = getSessionTime() - fireTime;
		// fireTime of -1 means no action has happened. For the first 150 ticks after an
		// action the sprite drops 2 pixels, and between 500 and 1500 ticks the second sprite shows
		// frame 1.
		int drop = (fireTime != -1 && dif < 150) ? 2 : 0;
		drawSprite(g, 37, x, y + drop);
		drawSpriteFrame(g, 38, x, y + drop, (fireTime != -1 && dif > 500 && dif < 1500) ? 1 : 0);
		drawSprite(g, 31, x, y);
		x += 20;
		y += 20;
		if (queuePhase == 2 && fireTime != -1 && inputMode == -1)
		{
			int now = getSessionTime();
			// Flash sequence: frame 1 under 100 ticks, frame 0 under 500, frame 1 under 600, then
			// nothing.
			if (now - fireTime < 100)
				drawSpriteFrame(g, 32, x - 18, y - 18, 1);
			else if (now - fireTime < 500)
				drawSpriteFrame(g, 32, x - 18, y - 18, 0);
			else if (now - fireTime < 600)
				drawSpriteFrame(g, 32, x - 18, y - 18, 1);
		}
		drawOrbitRing(g, degr, x, y, 180);
		drawOrbitRing(g, degr, x, y,  90);
		drawOrbitRing(g, degr, x, y, -90);
	}

	private static void drawOrbitRing(Graphics g, int degr, int x, int y, int deg)
	{
		// Adding 360 keeps the angle non-negative for the -90 offset when degr is at least -270.
		// With degr 30 and deg -90 the result is 300.
		int angle = (360 + degr + deg) % 360;
		drawSprite(g, 33, Effects.offsetX(x, angle, 30), Effects.offsetY(y, angle, 30));
	}

	public static final void drawRing(Graphics gfx, int x, int y, int d, int deg)
	{
		int endX = Effects.offsetX(x, deg, d);
		int endY = Effects.offsetY(y, deg, d);
		int disX = x - endX;
		int disY = y - endY;
		int prevX = 0;
		for (int k = 0; k < 5; k++)
		{
			int radius = 290 + ((55 * k) >> 2);
			int curX = endX + disX + scaledSin(radius, disX);
			// Consecutive particles never share an x position.
			if (curX == prevX) curX++;
			drawSpriteFrame(gfx, 34, curX, endY + disY + scaledSin(radius, disY), 0);
			prevX = curX;
		}
	}

	public static final void drawScrollingBorder(int phaseTicks)
	{
		Graphics g = defaultGraphics;
		// Each call with exactly 2000 advances the scroll by 6 pixels. Any other value leaves it
		// where it is.
		if (phaseTicks == 2000) borderScrollOffset += 6;
		int now = getClockValue();
		// Two extra 32-pixel tiles per axis keep the wrapped strip covering the screen while it
		// scrolls.
		int tileSpanX = (screenWidth >> 5) + 2;
		int tileSpanY = (screenHeight >> 5) + 2;
		saveNestedClip(g);

		// From 2000 on, the clip drops its top 32 pixels. The bottom 22 pixels are always
		// excluded.
		int clipTop = phaseTicks >= 2000 ? 32 : 0;
		int clipH = screenHeight - clipTop - 22;
		setClipRect(g, 0, clipTop, screenWidth, clipH);
		drawScrollLayer(g, borderScrollOffset,                       phaseTicks, tileSpanY, (now / 500) % tileSpanY, tileSpanY << 5, false);
		restoreNestedClip(g);
		drawScrollLayer(g, borderScrollOffset, phaseTicks, tileSpanX, (now / 500) % tileSpanX, tileSpanX << 5, true);
	}

	private static void drawScrollLayer(Graphics g, int scrollOffset, int phaseTicks, int count, int center, int size, boolean rotate)
	{
		int drawIndex = 0;
		// The shift scales with the 2000 - phaseTicks ticks still to run. It is clamped to 0..469
		// horizontally and 0..554 vertically. At phaseTicks 1000 the horizontal shift is 234, and
		// at 2000 or more it is 0.
		int remaining = 2000 - phaseTicks;
		int leftShift = 0;
		if (rotate)
		{
			leftShift = clamp(remaining * 469 / 2000, 0, 469);
		} else
		{
			leftShift = clamp(remaining * 554 / 2000, 0, 554);
		}
		for (int i = count - 1; i >= 0; i--, drawIndex++)
		{
			// Only the tile at position center is offset by 7 frames. The mod 14 keeps every frame
			// index in 0..13.
			int frame = drawIndex == center ? i + 7 : i;
			frame %= 14;
			int x = scrollOffset + (i << 5);
			// Positions wrap at size = count * 32, so tiles leaving one edge re-enter at the
			// other.
			x %= size;
			int drawX = -16 + x;
			int reverseX = -16 + size - x;
			if (rotate)
			{
				drawSpriteFrame(g, 40, drawX - leftShift - 16, 16, frame);
			} else
			{
				drawSpriteFrame(g, 40, 16, reverseX + leftShift - 16, frame);
				drawSpriteFrame(g, 40, screenWidth - 16, drawX - leftShift - 16, frame);
			}
		}
	}

	public static final void showTextPage()
	{
		showMenuBackdrop(2000);
		drawOverlay(false, 0, 0);
	}

	public static final void showLoadingText()
	{
		showLoadingScreen(getString(1));
	}

	public static final void showPleaseWait()
	{
		showLoadingScreen(getString(2));
	}

	public static final void showLoadingScreen(String str)
	{
		fillBackground(defaultGraphics);
		drawLoadingProgress(str);
	}

	public static final void loadLinkSettings()
	{
		String linkEnabledStr = midlet.getAppProperty("GameLinkEnabled");
		// Only the exact, case-sensitive value TRUE turns the link on.
		if (linkEnabledStr != null && "TRUE".equals(linkEnabledStr))
		{
			gameLinkEnabled = true;
			String countryCode = getLangCode();
			// The URL is null when no entry exists for this language code. The link name keeps its
			// previous value when its own entry is absent.
			gameLinkUrl = midlet.getAppProperty("GameUrl-" + countryCode);
			String localLabel = midlet.getAppProperty("GameLinkName-" + countryCode);
			if (localLabel != null)
			{
				gameLinkName = unescapeUnicode(localLabel);
			}
		} else
		{
			gameLinkEnabled = false;
		}
	}

	public static final int zeroValue()
	{
		return 0;
	}

	public static void showHelpTopicPage()
	{
		showTextPage();
	}

	public static boolean hasLink()
	{
		return gameLinkEnabled;
	}

	public final void openLink()
	{
		try
		{
			// Under MIDP, true means the MIDlet has to exit before the request is served.
			// getLinkText chooses its message from this flag.
			linkOpened = platformRequest(gameLinkUrl);
		} catch (Exception e)
		{
			// a failed request leaves linkOpened unchanged
		}
	}

	public static void stopMusicNow()
	{
		stopMusic(0);
	}

	public static void showLiveWait()
	{
		stats[0] = 128;
		// stats[0] fixes the bar scale at 128, so stats[1] is the elapsed share of the span on
		// that scale.
		stats[1] = (min(getStateTimerElapsed(), getSpan()) * 128) / getSpan();
		showLoadingScreen(getString(1));
	}

	public static String getLinkText()
	{
		StringBuffer sbLinkText = new StringBuffer();
		if (linkOpened)
		{
			sbLinkText.append(getString(186));
		} else
		{
			sbLinkText.append(getString(185));
		}
		replaceMarkers(sbLinkText, 0, gameLinkUrl);
		return sbLinkText.toString();
	}

	public static void refreshAll()
	{
		fillScreenBackground();
		drawSoftKeyLabels();
	}

	public static void showInitLoading()
	{
		showLoadingText();
	}

	public static void showQuitScreen()
	{
		showLoadingScreen(null);
	}

	public static void showBackToTowerLoading()
	{
		showLoadingText();
	}

	public static void showSoundQuestion()
	{
		showStatusMessage(getString(101));
	}

	public static void showTowerRoundLoading()
	{
		showLoadingText();
	}

	public static void showSaveDayLoading()
	{
		showLoadingText();
	}

	public static void showResetLoading()
	{
		showLoadingText();
	}

	public static void showOptionsLoading()
	{
		showLoadingText();
	}

	public static void showLanguageLoading()
	{
		showLoadingText();
	}

	public static void showFreePlayLoading()
	{
		showLoadingText();
	}

	public static void showQuickStartLoading()
	{
		showLoadingText();
	}

	public static void showRoundLoading()
	{
		showLoadingText();
	}

	public static void showIntroTitle()
	{
		showTitledList(null, getStateTimerElapsed(), true);
	}

	public static void showMainMenuScreen()
	{
		showTitledList(null, 2000, true);
		if (isDemoMode())
			drawTextPanel();
	}

	public static void showOptionsList()
	{
		showTitledList(null, 2000, true);
	}

	public static void showModesList()
	{
		showTitledList(getString(61), 2000, true);
	}

	public static void showControlsPage()
	{
		showStatusMessage(getString(10));
	}

	public static void showNewTowerLoading()
	{
		showLoadingScreen(getString(1));
	}

	public static void showQuitQuestion()
	{
		showStatusMessage(getString(6));
	}

	public static void showVersionPage()
	{
		showTextPage();
	}

	public static void showNewRecordScreen()
	{
		fillBackground(defaultGraphics);
		drawMenuBackdrop(getClockValue(), 2000);
	}

	public static void showDifficultyNamePage()
	{
		showTextPage();
	}

	public static void showHelpList()
	{
		showTitledList(getString(65), 2000, true);
	}

	public static void showCelebrateScreen()
	{
		fillBackground(defaultGraphics);
		drawMenuBackdrop(getClockValue(), 2000);
	}

	public static void showLinkPage()
	{
		showTextPage();
	}

	public static void showEvictQuestion()
	{
		showStatusMessage(getString(11));
	}

	public static void showDifficultyList()
	{
		showTitledList(null, 2000, true);
	}

	public static void showModeInfo()
	{
		showPrompt(getString(102 + gameMode), false, (byte) 2);
	}

	public static String getModeInfoText()
	{
		return getString(102 + gameMode);
	}

	public static void showRoundIntro()
	{
		// Phase 6 uses the numeric summary. Other phases pick their format by firstTurn and read
		// the label at 121 + phase.
		String text = gameMode == 6
				? Effects.formatNumbers(112, bubbleLevel + 1, score, bestScores[gameMode], -1, -1, -1, -1, -1, -1, -1)
				: !firstTurn
						? Effects.formatStrings(111, getString(121 + gameMode), Effects.formatNumber(targetScore), null, null, null, null, null, null, null, null)
						: Effects.formatStrings(110, getString(121 + gameMode), Effects.formatNumber(bestScores[gameMode]), null, null, null, null, null, null, null, null);
		showPrompt(text, false, (byte) 2);
	}

	// Message box that grows (modes 1 and 2) or slides in (mode 3) before its text is drawn
	public static final void showTextStyled(String s, int boxTop, int ticks, int mode)
	{
		// Durations are 700 ticks for mode 1, 300 for mode 3 and 500 otherwise. Modes 0 and 3
		// start at full size. Modes 1 and 2 grow from at least 10 pixels to full size over that
		// duration.
		int state = mode;
		int maxWidth = 252;
		int lines = layoutLines(maxWidth, 264, s, 2, 0);
		// A text height of 264 or more is capped, the box is fixed at 334 and the text goes
		// through drawOverlay instead of being wrapped directly.
		boolean tooTall = lines >= 264;
		if (tooTall) lines = 264;
		int boxHeight = tooTall ? 334 : max(fontHeight(0) << 2, lines + 70);
		// With boxTop -1 the box sits 7/16 of the way down the free space. With SCREEN_HEIGHT 416
		// and boxHeight 200 that gives (216 * 7) >> 4 = 94.
		int boxBaseY = boxTop != -1 ? boxTop : ((Screen.height - boxHeight) * 7) >> 4;
		int time = 500;
		if (state == 1) time = 700;
		else if (state == 3) time = 300;
		int curHeight = 0;
		if (state == 0 || state == 3) curHeight = boxHeight;
		else curHeight = max(10, (min(time, ticks) * boxHeight) / time);
		int curWidth = 0;
		if (state == 0 || state == 3) curWidth = 300;
		else curWidth = max(10, (min(time, ticks) * 300) / time);
		int xpos = 0;
		// Mode 3 slides in from the right. xpos starts at the full screen width and reaches 0 when
		// ticks reach the duration.
		if (state == 3) xpos = ((time - min(time, ticks)) * Screen.width) / time;
		int bounceY = 0;
		if (state == 1) bounceY = scaledSin(270 + ((270 * min(time, ticks)) / time), Screen.height / 5);
		// The 300-pixel box plus 26 pixels on each side spans the 352-pixel screen, and a narrower
		// box stays centred.
		int frameX = xpos + 26 + ((300 - curWidth) >> 1);
		int frameY = bounceY + boxBaseY + ((boxHeight - curHeight) >> 1);
		pushFrame(frameX, frameY, curWidth, curHeight);
		drawDialogFrame();
		popFrame();
		// Text appears only in mode 0 or once the animation has finished, never on a box that is
		// still growing.
		if (state == 0 || ticks >= time)
		{
			if (tooTall) drawOverlay(true, xpos, ((boxHeight - lines) >> 1) - (72 - frameY));
			else
			{
				pushFrame(xpos + 50, boxBaseY + ((boxHeight - lines) >> 1), 252, 264);
				drawWrappedText(defaultGraphics, 0, 0, screenWidth, screenHeight, s, 2, 0, 17);
				popFrame();
			}
		}
	}

	public static void showPausingRound()
	{
		paintScreen(true);
		drawTitle(0);
	}

	public static void showRoundResult()
	{
		int key = pieceCount == 0 ? (firstTurn ? 78 : 82) : (firstTurn ? 79 : 80);
		showPrompt(getString(key), true, (byte) 1);
	}

	public static void showNewBestScore()
	{
		Effects.buffer.setLength(0);
		Effects.buffer.append(getString(74));
		Effects.buffer.append(" ");
		Effects.buffer.append(score);
		Effects.buffer.append("|");
		Effects.buffer.append(getString(175));
		showPrompt(Effects.buffer.toString(), true, (byte) 1);
	}

	public static void showRoundScore()
	{
		Effects.buffer.setLength(0);
		Effects.buffer.append(getString(74));
		Effects.buffer.append(" ");
		Effects.buffer.append(score);
		showPrompt(Effects.buffer.toString(), true, (byte) 1);
	}

	public static void showLiveUrlPage()
	{
		showTextPage();
	}

	public static void showTowerMenu()
	{
		showTitledList(getString(4), 2000, true);
	}

	public static void showClearTowerWait()
	{
		showPleaseWait();
	}

	public static void showEndLoading()
	{
		showLoadingText();
	}

	public static void showPauseMenu()
	{
		showMainPanel();
	}

	public static void showPostRoundMenu()
	{
		showMainPanel();
	}

	public static void showCountdown()
	{
		paintScreen(true);
		drawGoMessage();
		drawTitle(0);
	}

	public static void showRoundHelpList()
	{
		showMainPanel();
	}

	public static void showRoundScene()
	{
		paintScreen(false);
		drawSoftKeyBar();
	}

	public static void showRoundHelpTopic()
	{
		paintScreen(false);
		pushFrameRect(7318521212830030L);
		drawDialogFrame();
		popFrame();
		drawOverlay(true, 0, 0);
		drawSoftKeyBar();
	}

	public static void showGiveUpQuestion()
	{
		int key = !firstTurn ? 8 : 7;
		showPrompt(getString(key), false, (byte) 2);
	}

	public static void showNextBoardQuestion()
	{
		showPrompt(getString(13), false, (byte) 2);
	}

	public static void showMoodsList()
	{
		showMainPanel();
	}

	public static void showQuitRoundQuestion()
	{
		showPrompt(getString(6), false, (byte) 2);
	}

	public static void showRestartRoundQuestion()
	{
		showPrompt(getString(12), false, (byte) 2);
	}

	public static void showContinueTowerLoading()
	{
		showLoadingScreen(getString(1));
	}

	public static void showMenuLoading()
	{
		showLoadingScreen(getString(1));
	}

	public static void showVolumeList()
	{
		showTitledList(getString(67), 2000, false);
	}

	public static void showSavedMessage()
	{
		showMessage(getString(14), (byte) 2);
	}

	public static int getMaxUnlockedRank()
	{
		return maxUnlockedRank;
	}

	public final String getRoundTopicText()
	{
		return getHelpTopicText();
	}

	public static void showResetQuestion()
	{
		showStatusMessage(getString(15));
	}

	public static void showTowerSizesList()
	{
		showTitledList(null, 2000, true);
	}

	public static void showEndDayQuestion()
	{
		showStatusMessage(getString(17));
	}

	public static void showPostRoundLoading()
	{
		showLoadingText();
	}

	public static void showReplayLoading()
	{
		showLoadingText();
	}

	public static void showQuitTowerLoading()
	{
		showLoadingText();
	}

	public final void showContinueInfo()
	{
		showMessage(getStatusText(), (byte) 2);
	}

	public static void showDaysLeftMessage()
	{
		showMessage(Effects.formatNumbers(171, seasonLength - dayNumber, -1, -1, -1, -1, -1, -1, -1, -1, -1), (byte) 1);
	}

	public static void showRouletteSpin()
	{
		drawWorldMap();
		drawSoftKeyBar();
		// The second line appears only after 200 ticks. It steps through six labels, one per two
		// steps of activeSlot.
		String secondPrompt = getStateTimerElapsed() > 200 ? getString(121 + ((tickCount >> 1) % 6)) : null;
		showScreenText(getString(18), secondPrompt, 0);
		markDirty(true);
	}

	public static void showRouletteBlink()
	{
		drawWorldMap();
		drawSoftKeyBar();
		String secondPrompt = null;
		// The label is shown for three activeSlot steps and hidden for the next three.
		secondPrompt = ((tickCount / 3) & 1) == 0 ? getString(121 + chosenMode) : null;
		showScreenText(getString(18), secondPrompt, 2);
		markDirty(true);
	}

	public static void showRouletteChoice()
	{
		drawWorldMap();
		drawSoftKeyBar();
		String secondPrompt = getString(121 + chosenMode);
		showScreenText(getString(18), secondPrompt, 2);
		markDirty(true);
	}

	public static void showNightMap()
	{
		drawWorldMap();
		drawEffects(getClockValue());
		drawSoftKeyBar();
		markDirty(false);
	}

	public static void showTipMessage()
	{
		showMessage(getString(currentTip), (byte) 3);
	}

	/**
	 * The first matching rule wins, so the order is the priority order. 176 comes first while it
	 * is locked, and hasMoved and hasBlocked override everything after them.
	 */
	public static final int pickTip(int score)
	{
		countStats();
		int sum = bestRow1 + bestCol1;
		if (!isTipShown(176))
			return 176;
		if (hasMoved)
			return 183;
		if (hasBlocked)
			return 184;
		if (!isTipShown(177) && sum > 1)
			return 177;
		if (!isTipShown(178) && bestCol1 > 0)
			return 178;
		if (!isTipShown(181) && floorCount * 3 - sum <= 3)
			return 181;
		if (!isTipShown(179) && score >= 2)
			return 179;
		if (!isTipShown(180) && score >= 2)
			return 180;
		if (!isTipShown(182) && score >= 5)
			return 182;
		if (!isTipShown(182) && score >= 5)
			return 182;
		return -1;
	}

	public static void showWellDoneMessage()
	{
		showMessage(getString(84), (byte) 3);
	}

	public final void showTowerMapInfo()
	{
		drawWorldMap();
		updateView(false);
		drawSoftKeyBar();
		int time = getClockValue();
		drawEffects(time);
		showCellInfo(time);
		markDirty(false);
	}

    private void showCellInfo(int time) {
        // The tooltip waits until more than 1000 elapsed ticks and more than 500 since the key
        // went down.
        if (getStateTimerElapsed() > 1000 && time - getKeyDownTime() > 500) {
            if (isCursorUnset()) {
                drawTooltip(shiftX + panelOffsetX, shiftY - viewScrollY, getString(19));
                return;
            }
            byte type = cellType(cursorCellX, cursorCellY);
            // Type 15 is treated as an empty cell here and in drawLevelGrid, so it gets no
            // tooltip.
            if (type != 15) {
                int firstRank = cellLinkA(cursorCellX, cursorCellY);
                int secondRank = cellLinkB(cursorCellX, cursorCellY);
                // A second rank of 5 means there is no second link. The single-label message 163
                // is used and the second label stays null.
                int messageKey = (secondRank != 5) ? 164 : 163;
                String firstLabel = getMoodLabel(firstRank);
                String secondLabel = (secondRank == 5) ? null : getMoodLabel(secondRank);
                String message = Effects.formatStrings(messageKey, firstLabel, secondLabel, null, null, null, null, null, null, null, null);
                drawTooltip(shiftX + panelOffsetX, shiftY - viewScrollY, message);
            }
        }
    }

    public static final void drawTooltip(int x, int y, String text) {
        // This is half the cell height plus 9: 47 at the origin, 27 elsewhere.
        int cellHalf = ((isCursorUnset() ? 76 : 36) >> 1) + 9;
        // The text may use up to three quarters of the screen, for example 180 of 240.
        int maxTextW = (Screen.width * 3) >> 2;
        int maxTextH = (Screen.height * 3) >> 2;
        int size = measureLines(maxTextW, maxTextH, text, 2, 2);
        // measureLines packs the text width into the upper 16 bits and the height into the lower
        // 16.
        int textW = (size & 0xFFFF0000) >> 16;
        int textH = size & 0x0000FFFF;

        // Place the box above the point when it sits in the lower half.
        boolean below = y > Screen.height - y;

        int pad = textWidth(2, "X");
        int padV = fontHeight(2) >> 1;

        int boxW = textW + (pad << 1);
        int boxH = textH + (padV << 1);
        int boxX = x - (boxW >> 1);
        // This keeps a 3 px margin from the screen edge. With width 240, boxW 100 and x 220, boxX
        // moves from 170 to 137.
        if (boxX + boxW > Screen.width) {
            boxX = Screen.width - boxW - 3;
        } else if (boxX < 0) {
            boxX = 3;
        }
        // The 12 px gap between the box and the cell leaves room for the pointer sprite drawn
        // last. When the point is in the lower half the box ends above the cell, otherwise it
        // starts below it.
        int boxY = below ? y - cellHalf - boxH - 12 + 2 : y + cellHalf + 12 + 2;

        pushFrame(boxX, boxY, boxW, boxH);

        defaultGraphics.setColor(0x1155);
        fillRect(defaultGraphics, 2, 2, screenWidth - 4, screenHeight - 4);
        defaultGraphics.setColor(0x99EE00);
        drawHorizontalLine(defaultGraphics, 2, 1, (screenWidth - 3));
        drawHorizontalLine(defaultGraphics, 2, (screenHeight - 2), (screenWidth - 3));
        drawVerticalLine(defaultGraphics, 1, 2, screenHeight - 3);
        drawVerticalLine(defaultGraphics, (screenWidth - 2), 2, screenHeight - 3);

        defaultGraphics.setColor(0x338811);
        // The edge lines run from 2 to size - 3, which leaves the corner pixels at offset 1 empty.
        // The four dots below fill them.
        drawHorizontalLine(defaultGraphics, 2, 0, (screenWidth - 3));
        drawHorizontalLine(defaultGraphics, 2, (screenHeight - 1), (screenWidth - 3));
        drawVerticalLine(defaultGraphics, 0, 2, screenHeight - 3);
        drawVerticalLine(defaultGraphics, (screenWidth - 1), 2, screenHeight - 3);
        fillRect(defaultGraphics, 1, 1, 1, 1);
        fillRect(defaultGraphics, (screenWidth - 2), 1, 1, 1);
        fillRect(defaultGraphics, 1, (screenHeight - 2), 1, 1);
        fillRect(defaultGraphics, (screenWidth - 2), (screenHeight - 2), 1, 1);

        popFrame();

        // This shifts the wider text area left by half the difference so it shares the box's
        // centre. With maxTextW 180 and boxW 120 the shift is 30.
        drawWrappedText(defaultGraphics, boxX - ((maxTextW - boxW) >> 1), boxY + ((padV * 3) >> 2), maxTextW, maxTextH, text,
                2, 2, 0x11);

        // Sprite 44 hangs below a box placed above the point; sprite 45 sits on top of a box
        // placed below it.
        drawSprite(defaultGraphics, below ? 44 : 45, x, below ? boxY + boxH + 12 - 2 : boxY + 2);
    }

    public static String getHint() {
        return getString(lastSelection);
    }

    public static String getStatusText() {
        // bestGold is indexed from board size 3, so floorCount must be at least 3.
        return Effects.formatNumbers(166, dayNumber, bestGold[floorCount - 3], -1, -1, -1, -1, -1, -1, -1, -1);
    }

    public static final String getMoodLabel(int i) {
        return getString(i == 4 ? 144 : 140 + i);
    }

    public static void showTowerGameMenu() {
        drawListOverMap();
    }

    public static final void drawListOverMap() {
        if (isFullRedraw()) {
            drawWorldMap();
            drawSoftKeyBar();
            layoutList(20, 0, 312, 415, 2);
        }
        drawStateList(true);
    }

    public static void showMarkQuestion() {
        showMessage(getString(6), (byte) 2);
    }

    public static void showNewTowerQuestion() {
        showPrompt(getString(9), false, (byte) 2);
    }

    public final void showBrowseMap() {
        showTowerMapInfo();
        drawCursors(false);
    }

    public static void showRoomMenu() {
        drawListOverMap();
    }

    public static void showWorldMap() {
        drawWorldMap();
    }

    public final void showTowerHelpTopic() {
        showMapTextBox();
    }

    public static void showResidentMenu() {
        drawListOverMap();
    }

    public static void showOriginMenu() {
        drawListOverMap();
    }

    public static void showTutorHelpList() {
        drawListOverMap();
    }

    public static void showActionHelp() {
        showMessage(getString(134 + dayAction), (byte) 2);
    }

    public static void showLeaveTowerQuestion() {
        showMessage(getString(20), (byte) 2);
    }

    public static void showReplayQuestion() {
        showPrompt(getString(21), false, (byte) 2);
    }

    public final void showTowerInfoPage() {
        showTextPage();
    }

    public static void showNewTowerStart() {
        drawSoftKeyBar();
    }

    public static void showTipCheck() {
        drawSoftKeyBar();
    }

    public static void showEveningRoll() {
        drawSoftKeyBar();
    }

    public static void showNextDay() {
        drawSoftKeyBar();
    }

    public final void drawBoardScreen() {
        int time = getClockValue();
        if (isFullRedraw()) {
            drawWorldMap();
            drawEffects(time);
            drawSoftKeyBar();
        }
        if (dayAction == 0) {
            drawVisitorPanel();
            markDirty(false);
            return;
        }
        drawCursors(true);
        showCellInfo(time);
        markDirty(true);
    }

    private static void drawVisitorPanel() {
        // The panel height is 93 above the text, the wrapped text height, and 56 below it.
        pushFrame(54, 126, 250, 93 + layoutLines(208, 122, getString(131), 0, 2) + 56);
        drawDialogFrame();
        for (int i = 2; i >= 0; i--) {
            // The three mode tiles sit at quarter widths: 60, 120 and 180 on a 240 px screen.
            int x = ((i + 1) * screenWidth) >> 2;
            drawMapTile(defaultGraphics, x, 61, glyphAdvance[i], false);
            if (i == selectedVisitor) {
                drawSprite(defaultGraphics, 46, x, 29);
                drawWrappedText(defaultGraphics, 16, 93, 208, screenHeight >> 1, getString(131 + i), 0, 2, 0x11);
            }
        }

        popFrame();
    }

    public static void showUnmarkAnimation() {
        drawWorldMap();
        drawPulsingSelection();
        drawEffects(getClockValue());
        markDirty(false);
    }

    public static void showTowerActionMenu() {
        drawListOverMap();
    }

    public static void showUnmarkQuestion() {
        showMessage(getString(6), (byte) 3);
    }

    public static void showTowerHelpList() {
        drawListOverMap();
    }

    public static void showSeasonEndMap() {
        drawWorldMap();
    }

    public static void showMapTextBox() {
        drawWorldMap();
        pushFrameRect(7318521212830030L);
        drawDialogFrame();
        popFrame();

        drawOverlay(true, 0, 0);
        drawSoftKeyBar();
    }

    public final void showActionQuestion() {
        showMessage(isGamePaused() ? getString(152) : getString(146 + dayAction), (byte) 2);
    }

    public final void showActionDoneMessage() {
        showMessage(isGamePaused() ? getString(159) : getString(153 + dayAction), (byte) 3);
    }

    public static void showMoodResult() {
        showMessage(getString(moodListSelection == 1 ? 160 : 161), (byte) 3);
    }

    public static void showRentScreen() {
        drawWorldMap();
        drawPulsingSelection();
        drawEffects(getClockValue());
        markDirty(false);
    }

    public static void showNotPossibleMessage() {
        showMessage(getString(162), (byte) 3);
    }

    public static void showTurnAnimation() {
        drawWorldMap();
        drawEffects(getClockValue());
        markDirty(false);
        drawSoftKeyBar();
    }

    public static void showLeaveAnimation() {
        drawWorldMap();
        drawEffects(getClockValue());
        drawSoftKeyBar();
        markDirty(false);
    }

    public static void showAiTurnWait() {
        showMessage(getString(2), (byte) 2);
    }

    public static void showFreeStart() {
        drawSoftKeyBar();
    }

    public static void showResultBookkeeping() {
        drawSoftKeyBar();
    }

    public static void showEndBookkeeping() {
        drawSoftKeyBar();
    }

    public static void showTowerFullMessage() {
        showMessage(getString(167), (byte) 2);
    }

    public final void showDaySummary() {
        countStats();
        showMessage(getDaySummaryText(), (byte) 2);
    }

    public static String getDaySummaryText() {
        return Effects.formatStrings(168, goldLabel, Effects.formatNumber(bestRow1),
                Effects.formatNumber(bestCol1), null, null, null, null, null, null, null);
    }

    public static boolean isLowRank() {
        if (getRank(floorCount) > maxUnlockedRank) {
            return true;
        }
        return false;
    }

    public static void showRankNotice() {
        // maxUnlockedRank is shown with the same offset of 3 that floorCount - 3 uses.
        showMessage(Effects.formatNumbers(169, 3 + maxUnlockedRank, -1, -1, -1, -1, -1, -1, -1, -1, -1), (byte) 2);
    }

    public static void showFinalNotice() {
        showMessage(getString(170), (byte) 2);
    }

    public static final void drawWorldMap() {
        fillFrame(10083839);

        // Scrolling background layer, three by three tiles.
        for (int i = 2; i >= 0; i--) {
            for (int j = 2; j >= 0; j--) {
                // The x value wraps over width + 240 and is then shifted by -120, so tiles enter
                // and leave 120 px off screen. At tickCount 0 with i = j = 0 the tile sits at
                // -120, and it moves one pixel every two ticks.
                drawSpriteFrame(defaultGraphics, 59, (((j * 120) << 2) / 3 + ((i * 120) >> 1) + (tickCount >> 1))
                        % (Screen.width + 240) - 120,
                        (Screen.height * 5) / 12 + ((j * 74) >> 2) - (((i * 74) << 2) / 3) - viewScrollY,
                        j);
            }
        }

        int mapX = getScrollX();
        int mapY = getScrollY();

        int x = mapX;
        int y = mapY;
        // Edge sprites repeat every 2 px from the map out to each screen edge; the map is 352
        // wide.
        while (x >= 0) {
            drawSprite(defaultGraphics, 50, x, y);
            x -= 2;
        }

        x = mapX + 352;
        while (x <= Screen.width) {
            drawSprite(defaultGraphics, 51, x, y);
            x += 2;
        }

        // The map is stacked upward in fixed steps: 136 for the base, 72 per row, 72 for the top
        // row and 60 for the cap. getTowerHeight must use the same steps.
        y -= 136;
        drawSprite(defaultGraphics, 47, mapX, y);
        drawSprite(defaultGraphics, 48, mapX, y);
        drawSprite(defaultGraphics, 49, mapX + 352, y);

        // One segment per extra board row.
        for (int i = floorCount - 1; i > 0; i--) {
            y -= 72;
            drawSprite(defaultGraphics, 52, mapX, y);
        }

        y -= 72;
        drawSprite(defaultGraphics, 53, mapX, y);
        y -= 60;
        drawSprite(defaultGraphics, 54, mapX, y);

        if (needsRedraw) {
            drawSprite(defaultGraphics, 57, mapX + boardLeft, mapY - 76);
        }

        drawLevelGrid();
        pushFrameRect(8612216858L);
        drawTextLine(0, defaultGraphics, goldLabel, screenWidth, screenHeight >> 1, 0xA);
        popFrame();
    }

    private static final void drawCursors(boolean withHint) {
        if (withHint) {
            drawCursorHint();
        }
        drawSelection(cursorCellX, cursorCellY, 0);
    }

    private static final void drawPulsingSelection() {
        drawSelection(cursorCellX, cursorCellY, 1);
    }

    private static final void drawCursorHint() {
        drawSelection(savedX, savedY, 2);
    }

    // Draws the four corners of a selection frame around a cell or the cursor.
    private static final void drawSelection(byte c, byte r, int mode) {
        // Modes 1 to 3 use corner sprite 43 and mode 0 uses 42. Mode 2 frames cell (c, r) at the
        // point that centerOn leaves in bestRow1 and bestCol1.
        updateView(mode == 1);

        int elapsed = getStateTimerElapsed();
        int cornerSprite = mode != 1 && mode != 2 && mode != 3 ? 42 : 43;
        int destX;
        int destY;
        if (mode == 2) {
            centerOn(c, r);
            destX = bestRow1;
            destY = bestCol1;
        } else {
            destX = shiftX;
            destY = shiftY;
        }
        int growth = 0;
        if (mode == 1) {
            growth = scaledSin((getClockValue() >> 2) % 180, 24);
        } else if (mode == 0) {
            // Shift binds looser than minus, so this is (500 - d) * 128 / 3 / 500. With d = 0 it
            // gives 64000 / 3 / 500 = 42, and with d = 500 it gives 0.
            growth = (500 - min(500, elapsed) << 5 << 2) / 3 / 500;
        }

        int dw = 48 + growth;
        int dh = getSelectionFrameHeight(growth);

        int left = destX - (dw >> 1);
        int top = destY - (dh >> 1);
        int x = left + panelOffsetX;
        int y = top - viewScrollY;

        // Frames 0 to 3 are the top-left, top-right, bottom-left and bottom-right corners.
        drawSpriteFrame(defaultGraphics, cornerSprite, x, y, 0);
        drawSpriteFrame(defaultGraphics, cornerSprite, x + dw, y, 1);
        drawSpriteFrame(defaultGraphics, cornerSprite, x, y + dh, 2);
        drawSpriteFrame(defaultGraphics, cornerSprite, x + dw, y + dh, 3);
    }

    public static final int getSelectionFrameHeight(int i) {
        return (isCursorUnset() ? 77 : 43) + i + 9;
    }

    private static void drawLevelGrid() {
        countStats();
        // capacity divides at two places below, so bestCol1 must not be zero once any cell is
        // powered.
        int capacity = bestCol1;
        int poweredIndex = 0;
        for (int i = floorCount - 1; i >= 0; i--) {
            for (int j = 2; j >= 0; j--) {
                int x = columnX(j);
                int y = rowY(i);
                byte type = cellType(j, i);
                boolean cf = getCellCount(j, i) == 1;
                boolean owned = cellOwner(j, i) == 1;
                if (type != 15) {
                    saveNestedClip(defaultGraphics);
                    // Clipping to the 40x36 cell keeps the bobbing or shaking sprite inside it
                    // until restoreNestedClip.
                    setClipRect(defaultGraphics, x, y, 40, 36);
                    int color = getCellColor(j, i);
                    // Colour 3 flickers on roughly one frame in five.
                    defaultGraphics.setColor(color == 3 && randomBelow(5) == 0 ? 0xEEBBEE : 0x330033);
                    fillRect(defaultGraphics, x, y, 40, 36);
                    boolean power = cellPower(j, i) > 0;
                    int centerX = x + 20;
                    int centerY = y + 18;
                    int spriteX = centerX;
                    int spriteY = centerY;
                    if (color == 0) {
                        // The phase offset (i * 3 + j) * 700 keeps neighbouring cells from bobbing
                        // in step.
                        spriteY = spriteY + 3 + scaledSin((getClockValue() + (i * 3 + j) * 700) * 9 >> 4, 9);
                    } else if (color == 2) {
                        spriteX += scaledSin((getClockValue() << 1) + (i * 3 + j) * 1000, 1);
                    }
                    // Powered cells use the frame set 7 higher.
                    drawSpriteFrame(defaultGraphics, 40, spriteX, spriteY, type + (power ? 7 : 0));

                    restoreNestedClip(defaultGraphics);
                    if (owned) {
                        drawSprite(defaultGraphics, 58, x + 20, y + 36);
                    }
                    if (power) {
                        int now = getClockValue();
                        // Only one powered cell per interval spawns an effect, in turn.
                        boolean isTurn = (unrestEffectTurn < 0 ? -unrestEffectTurn : unrestEffectTurn) % capacity == poweredIndex;
                        // The spawn interval shrinks as capacity grows: capacity 4 gives 1200 / 4
                        // = 300 between effects. centerY > 0 skips cells above the top edge.
                        if (now - lastUnrestEffectTime > (1200 / capacity) && isTurn && centerY > 0) {
                            Effects.spawn(101, centerX - panelOffsetX,
                                    centerY + viewScrollY, j, i, now, 360);
                            lastUnrestEffectTime = now;
                            unrestEffectTurn++;
                        }
                        poweredIndex++;
                    }
                    // Colour 1 emits sparks on ticks that are multiples of 10 or 13.
                    if (color == 1 && (tickCount % 10 == 0 || tickCount % 13 == 0)) {
                        Effects.spawn(79, x + randomBelow(40) - panelOffsetX,
                                y + randomBelow(8) + viewScrollY, type, 0, getClockValue(), 500);
                    }
                    int mask = cellMask(j, i);
                    // Mask bits 1 and 2 each add an eight-frame overlay.
                    if ((mask & 1) != 0) {
                        drawSpriteFrame(defaultGraphics, 66, x, y, tickCount & 7);
                    }
                    if ((mask & 2) != 0) {
                        drawSpriteFrame(defaultGraphics, 67, x, y, tickCount & 7);
                    }
                } else if (cf) {
                    defaultGraphics.setColor(0x330033);
                    fillRect(defaultGraphics, x, y, 40, 36);
                }

                drawCellFrame(x, y);
                if (!cf) {
                    drawSprite(defaultGraphics, 55, x, y);
                }

                if (type == 15 && owned) {
                    drawSprite(defaultGraphics, 58, x + 20 - 1, y + 36 - 5);
                }
            }
        }
    }

    private static void drawCellFrame(int x, int y) {
        drawSpriteFrame(defaultGraphics, 56, x, y, 0);
        drawSpriteFrame(defaultGraphics, 56, x + 40 - 8, y, 1);
    }

    public static int getTowerHeight() {
        // This must match the steps drawWorldMap climbs. For floorCount 3: 136 + 144 + 72 + 60 =
        // 412.
        return 136 + (floorCount - 1) * 72 + 72 + 60;
    }

    public static int rowScrollTargetTop(int row) {
        // shakeAmount moves y and x in opposite directions.
        return 256 + row * -72 - 36 - shakeAmount;
    }

    public static int rowScrollTargetBottom(int row) {
        return -160 + row * -72 + shakeAmount;
    }

    public static int columnX(int col) {
        // Columns start 56 in and are 80 apart, and each cell is 40 wide.
        return getScrollX() + 56 + col * 80;
    }

    public static int rowY(int row) {
        // Rows climb 72 px each, the same step as the map segments.
        return getScrollY() - 160 + row * -72 - 36;
    }

    private static int getScrollX() {
        return panelOffsetX;
    }

    private static int getScrollY() {
        return 416 - viewScrollY;
    }

    public static final void showScreenText(String titleText, String contentText,
            int dir) {
        showBanner(titleText);
        if (contentText != null) {
            pushFrameRect(15763509244854302L);
            drawWrappedText(defaultGraphics, 0, 0, screenWidth, screenHeight,
                    contentText, dir, dir, 0x03);
            popFrame();
        }
    }

    public static final void showBanner(String titleText) {
        pushFrameRect(12385440158711958L);
        drawDialogFrame();
        popFrame();

        pushFrameRect(19140942675574840L);
        drawWrappedText(defaultGraphics, 0, 0, screenWidth, screenHeight, titleText,
                2, 0, 0x03);
        popFrame();
    }

    public static final void showMessage(String s, byte type) {
        if (isFullRedraw()) {
            drawWorldMap();
            drawSoftKeyBar();
        }
        showTextStyled(s, -1, getStateTimerElapsed(), type);
        // full gets true only while fewer than 1000 ticks have elapsed.
        markDirty(getStateTimerElapsed() < 1000);
    }

    // Runs the action bound to one pending flag.
    public final void runRecordTask(int flag) {
        // Each change to records a, b or c also rewrites "snocgd". Flag 1 clears everything and
        // rewrites all four records. Flags 512 to 4096 only load.
        switch (flag) {
            case 1:
                resetProgress();
                resetOptions();
                resetTowerBests();
                startThreeFloorTower();
                saveRecordStore("snocgd");
                saveRecordStore("snoca");
                saveRecordStore("snocb");
                saveRecordStore("snocc");
                return;
            case 4:
                isLoaded = false;
                resetTowerBests();
                saveRecordStore("snoca");
                saveRecordStore("snocgd");
                return;
            case 8:
                hasSavedGameC = false;
                startThreeFloorTower();
                saveRecordStore("snocc");
                saveRecordStore("snocgd");
                return;
            case 16:
                hasSavedGameB = false;
                startThreeFloorTower();
                saveRecordStore("snocb");
                saveRecordStore("snocgd");
                return;
            case 32:
                saveRecordStore("snocgd");
                return;
            case 64:
                isLoaded = true;
                saveRecordStore("snoca");
                saveRecordStore("snocgd");
                return;
            case 128:
                hasSavedGameB = true;
                saveRecordStore("snocb");
                saveRecordStore("snocgd");
                return;
            case 256:
                hasSavedGameC = true;
                saveRecordStore("snocc");
                saveRecordStore("snocgd");
                return;
            case 512:
                loadRecordStore("snocgd");
                return;
            case 1024:
                loadRecordStore("snoca");
                return;
            case 2048:
                loadRecordStore("snocb");
                return;
            case 4096:
                loadRecordStore("snocc");
                return;
            case 8192:
                resetFlags();
                return;
            case 16384:
                startLevel();
                break;
            case 16777216:
                return;
            case 33554432:
                return;
            default:
                break;
        }
    }

    // Clears a pending flag and counts it when it was set.
    public static boolean takeRecordTask(int flag) {
        boolean res = (pendingRecordTasks & flag) != 0;
        if (res) {
            pendingRecordTasks &= ~flag;

            // stats[1] counts every flag taken.
            stats[1]++;
        }
        return res;
    }

    // Handles the lowest pending flag; true once none is left.
    public final boolean runNextRecordTask() {
        // This scans from bit 0 upward and handles at most one flag per call. It returns false
        // while others remain, so the caller has to keep calling until it returns true.
        for (int i = 0; i < 32; i++) {
            int flag = 1 << i;
            if (takeRecordTask(flag)) {
                runRecordTask(flag);
                break;
            }
        }
        if (pendingRecordTasks == 0)
            return true;
        else
            return false;
    }

    public static int queueRecordTasks(int flags) {
        int count = 0;
        int queued = requestedRecordTasks;
        // Only the low 24 bits of requestedRecordTasks are queued. The count adds the bits of each source
        // as read, including bits already pending.
        queued &= 0x00FFFFFF;
        if (queued != 0) {
            pendingRecordTasks |= queued;
            count += bitCount(queued);
        }
        queued = zeroValue();
        if (queued != 0) {
            pendingRecordTasks |= queued;
            count += bitCount(queued);
        }
        return count;
    }

    public static void loadOverlayClearGame() {
        // 0x2000 is 8192, which adds resetFlags after clearing record c or b.
        loadGroupAndQueue(5, (firstTurn ? 8 : 16) | 0x2000);
    }

    public static void loadOverlayReloadGame() {
        loadGroupAndQueue(5, (firstTurn ? 4096 : 2048) | 0x2000);
    }

    public static void loadOverlayResetFlags() {
        loadGroupAndQueue(5, 8192);
    }

    public static void loadBaseAndGd() {
        loadGroupAndQueue(1, 512);
    }

    public static void loadOverlayAndSaveGd() {
        loadGroupAndQueue(5, 32);
    }

    public static void loadBoardGroup() {
        loadGroupAndQueue(3, 0);
    }

    public static void loadBoardAndClearC() {
        loadGroupAndQueue(3, 8);
    }

    public static void loadBoardAndClearGame() {
        loadGroupAndQueue(3, firstTurn ? 8 : 16);
    }

    public static void loadBoardAndSaveGame() {
        // 192 is 64 | 128, so both records a and b are set and saved.
        loadGroupAndQueue(3, firstTurn ? 256 : 192);
    }

    public static void loadExitAndSaveGd() {
        loadGroupAndQueue(16, 32800);
    }

    /**
     * When leaving the title state, the back buffer is released only if mode has bit 4 clear. If
     * isReady accepts the mode, the queued flags are dropped again.
     */
    public static final void loadGroupAndQueue(int mode, int flags) {
        boolean releaseBuffer = (mode & 4) == 0;
        if (groupLoadDone) {
            if (releaseBuffer) {
                releaseBackBuffer();
            }
            stopMusic(1000);
        }
        groupLoadDone = false;

        requestedRecordTasks = flags;

        if (isReady(mode)) {
            requestedRecordTasks = 0;
            groupLoadDone = true;
            System.gc();
            clearFired();
            clearHeld();
            setPendingKey(60 - 1);
        }
    }

    /**
     * This returns 2 for true and 0 for false, not 1.
     */
    public static final int selectedFontIndex(boolean bool) {
        if (bool) {
            return 2;
        }
        return 0;
    }

    public static final int titleFontIndex() {
        return 2;
    }

    public final void openLiveUrl() {
        try {
            String liveUrl = getAppProperty("VF-Live-URL");
            if (liveUrl != null) {
                // A true result from MIDP platformRequest means the MIDlet must exit before the
                // request can be served. It is kept here to pick the message in getLiveUrlLine.
                // Any exception leaves liveUrlNeedsExit unchanged.
                liveUrlNeedsExit = platformRequest(liveUrl);
            }
        } catch (Exception e) {
        }
    }

    public final void showAboutScreen() {
        drawLogoTextBox();
    }

    public final void showLiveLinkScreen() {
        showAboutScreen();
    }

    public final String getLiveUrlLine() {
        String liveUrl = getAppProperty("VF-Live-URL");
        if (liveUrl == null) {
            liveUrl = "N/A";
        }
        String text;
        // Message 186 is shown when the request needs an exit first; otherwise 185 is shown.
        if (liveUrlNeedsExit) {
            text = Effects.formatStrings(186, liveUrl, null, null, null, null, null, null, null, null, null);
        } else {
            text = Effects.formatStrings(185, liveUrl, null, null, null, null, null, null, null, null, null);
        }
        return text;
    }

    public final String getLiveUrlPrompt() {
        return getLiveUrlLine();
    }

    public static String buildHelpText() {
        Effects.setText("");
        Effects.buffer.append("{c}");
        Effects.buffer.append(getString(187));
        Effects.buffer.append("|{c}");
        Effects.buffer.append(getString(188));
        return Effects.buffer.toString();
    }

    public static String buildAboutText() {
        Effects.setText("{c}");
        Effects.buffer.append(getString(190));
        Effects.buffer.append("|{c}");
        Effects.buffer.append(getString(189));
        return Effects.buffer.toString();
    }

    public final void showRecordsScreen() {
        drawLogoTextBox();
    }

    public final void renderSplashC() {
        drawLogoTextBox();
    }

    private static void drawLogoTextBox() {
        fillFrame(51);
        // The splash box is five sixths of the width and centred, so 200 wide at x 20 on a 240 px
        // screen.
        int w = (Screen.width * 5) / 6;
        int x = (Screen.width >> 1) - (w >> 1);
        pushFrame(x, 156, w, 81);
        // The four frames are 33 px apart, starting 53 left of centre.
        drawSpriteFrame(defaultGraphics, 40, (screenWidth >> 1) - 53, screenHeight >> 1, 1);
        drawSpriteFrame(defaultGraphics, 40, (screenWidth >> 1) - 53 + 32 + 1, screenHeight >> 1, 5);
        drawSpriteFrame(defaultGraphics, 40, (screenWidth >> 1) - 53 + 64 + 2, screenHeight >> 1, 4);
        drawSpriteFrame(defaultGraphics, 40, (screenWidth >> 1) - 53 + 96 + 3, screenHeight >> 1, 2);
        popFrame();
        drawMessage(null, false);
        getStateTextBox().draw(defaultGraphics);
        drawSoftKeyLabels();
        markDirty(true);
    }

    public static final void drawTextPanel() {
        String s = getString(187);
        // The panel is 64 px narrower than the screen, centred, with a 1 px darker inset.
        int stripWidth = Screen.width - 64;

        defaultGraphics.setColor(0x000099);
        int x = (screenWidth >> 1) - (stripWidth >> 1);
        fillRect(defaultGraphics, x, 0, stripWidth, 32);
        defaultGraphics.setColor(0x000066);
        fillRect(defaultGraphics, x + 1, 1, stripWidth - 2, 30);
        pushFrame(x, 1, stripWidth, 32);
        drawTextAligned(0, s, 17);
        popFrame();
    }

   // Called from resetRecord("snocgd") and runRecordTask (flag 1): clears the gd part read by readProgress
   public static void resetProgress() {
      isLoaded = hasSavedGameB = hasSavedGameC = false;
      bestScores = new int[7];
   }

   // Used by isLowRank: the unlock rank a tower of b floors needs, so 3 floors need rank 1
   public static int getRank(byte b) {
      return b - 2;
   }

   // Used by showActionQuestion and showActionDoneMessage: true while the bubble round is suspended
   public static boolean isGamePaused() {
      return gameState == 1;
   }
}
