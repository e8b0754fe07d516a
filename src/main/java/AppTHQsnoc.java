import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Most state is static and shared by the whole program. The register stack, command stack and
 * channel arrays below are handled by the static helpers of this class.
 */
public class AppTHQsnoc extends MIDlet implements Runnable {
   public static boolean cheatsEnabled;
   public static int frameRate = 60;
   public static GameScreen screen;
   public static Display display;
   public static AppTHQsnoc midlet;
   public static final Object lock = new Object();
   public static Graphics defaultGraphics;
   public static int screenWidth;
   public static int screenHeight;
   public static int baseY;
   public static int originY;
   // stack of clip/translate frames, six ints per frame
   private static int[] registers = new int[72];
   private static int stackTop;
   private static final int[] commandStack = new int[16];
   private static int commandStackDepth;
   public static final Object[] cachedObjects = new Object[6];
   public static final SoundEntry[] entries = new SoundEntry[6];
   public static final Channel[] activeChannels = new Channel[1];
   private static boolean[] channelEnabled = new boolean[]{false, true, false};
   private static boolean soundMuted;
   private static boolean dirty;
   private static int[] channelState = new int[]{0, 3, 0};
   private static int[] channelSavedState = new int[]{0, 3, 0};
   private static boolean[] channelDirty = new boolean[3];
   /**
    * -1 means no owner.
    */
   private static int[] channelOwner = new int[]{-1, -1, -1};
   private static int resultOk = 1;
   private static int resultAlt = 2;
   private static int resultFail = 3;
   public static final String[] strings = new String[191];
   private static final int[] stringOffsets = new int[191];
   private static String statusText;
   public static final int[] charTable = new int[91];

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
         charTable[degree + 1] = (int) (sin >> 8);
      }
   }

   public static int[] counters = new int[2];
   public static final byte[] readBuffer = new byte[49008];
   public static DataInputStream dataStream;
   public static int currentKey;
   public static int cursor;
   public static int streamPos;
   public static int levelIndex;
   public static int bufferD;
   private static boolean cellsSettled;
   private static boolean countsSettled;
   private static boolean tilesSettled;
   private static boolean extrasSettled;
   private static long lastTickTime;
   private static boolean initialized = false;
   private static boolean forceRedraw;
   private static byte[][] soundChunks = new byte[69][];
   private static byte[][] imageHeaders;
   private static byte[][] imageData;
   private static Image[] images;
   private static byte[] bitmapData;
   private static int imageCount;
   private static boolean needSkip;
   private static int frameWidth;
   private static int frameHeight;
   private static byte[] mapData;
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
   private static long ticksLeft;
   private static long pendingNegFires;
   private static int lastKey;
   private static int keyDownTime;
   private static int keyUpTime;
   private static int keyEventMark;
   public static int[][] frameData;
   public static int[] columnCounts;
   private static int langCount;
   private static String langCode;
   private static int langIndex;
   private static String langList;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static final FontHandle[] actorSlots = new FontHandle[3];
   private static short[] lineLengths = new short[20];
   private static char alignMode;
   private static int barHeight;
   public static int[] crcTable;
   private static int adlerSeed;
   private static int adlerLow;
   private static int adlerHigh;
   public static int turnIndex;
   public static int itemCount;
   public static int depth;
   public static int menuIndex;
   public static int height;
   private static Thread[] threads = new Thread[4];
   private static Image[] icons;
   private static int pulse;
   private static int chapter;
   public static int activeSlot;
   public static volatile int tickCounter = 0;
   private static boolean refreshPending;
   private static long[] timestamps = new long[118];
   private static int[] pathX = new int[118];
   private static final Clock randomSource = new Clock((Clock)null);
   private static int hintCount = 0;
   private static int blinkPhase = -1;
   private static int[] yOffsets = new int[6];
   private static int[] pathZ = new int[16];
   private static int blinkTimer;
   private static int shakeX;
   private static int shakeY = Integer.MAX_VALUE;
   private static int cachedState;
   private static boolean stateS;
   private static boolean stateT;
   private static boolean stateU;
   private static FontHandle currentHandle;
   private static int pulseTimer;
   private static int pauseTimer;
   private static boolean stateV;
   private static boolean stateW;
   private static boolean stateX;
   private static boolean stateY = false;
   private static int hintTimer = -128;
   private static int[] aOffsets = new int[118];
   public static int counter2;
   public static boolean loaded;
   public static int slotCounter;
   public static boolean dirtyC;
   public static int loseCount;
   public static int winCount;
   public static int attemptCount;
   public static int columns;
   public static int rows;
   public static int boardHeight;
   public static int boardBottom;
   public static int bonus;
   public static final int TILE_TYPES = scaleValue(40);
   public static final byte[] NEIGHBOR_OFFSETS = new byte[]{0, -2, -1, -1, -1, 1, 0, 2, 1, 1, 1, -1};
   public static final byte[] tileLayout = new byte[]{10, 8, 7, 13, 12, 11, 16, 14, 11, 11, 9, 8, 10, 8, 7, 14, 12, 10};
   public static final byte[] paletteData = new byte[]{5, 5, 6, 4, 5, 5, 4, 5, 5, 5, 5, 6, 5, 5, 5, 4, 5, 5};
   public static final byte[] dataTable = new byte[]{60, 60, 60, 50, 60, 60, 70, 70, 70, 60, 60, 65, 40, 40, 40, 70, 70, 70};
   public static final byte[] keyMap = new byte[]{5, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 8, 8, 8, 8, 7, 8, 7, 6, 5, 6,
         5, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90};
   public static final byte[] colorTable = new byte[]{25, 30, 35};
   public static final byte[] labelData = new byte[]{6, 8, 10};
   public static final int[] widthTable = new int[]{6600, 5300, 4800};
   public static final int[] lookupTable = new int[]{500, 450, 400};
   public static final int[] valueStep = new int[]{800, 800, 800};
   public static final int[] labelOffsets = new int[]{650, 1200, 500, 700, 800, 600};
   public static final int[] keyGroups = new int[]{20, 40, 20, 20, 20, 20};
   public static int cursorX;
   public static Clock renderer = new Clock(createClock());
   public static int frame;
   public static boolean gameOver;
   public static boolean bonusAwarded;
   public static int pageIndex;
   public static byte[][] board;
   public static long checksum2;
   public static Random random = new Random();
   public static int pageSize;
   public static int lastHeight;
   public static int bestScore;
   public static int dropRow;
   public static int baseLine;
   public static int lastSignal;
   public static int offsetDelta;
   public static boolean hintActive = true;
   public static byte currentTile;
   public static byte fillByte;
   public static byte modeIndex;
   public static int comboTotal;
   public static int lastActionTime;
   public static byte byteSlotA;
   public static int ownedTiles;
   public static int animTicks;
   public static boolean animating;
   public static int[] bestTimes = new int[2];
   public static int[] eventCounts = new int[2];
   public static int bestScore2;
   public static int cursorY;
   public static int cursorRow;
   public static int comboCount;
   public static int pendingY;
   public static boolean stepDone;
   public static int[] itemHeights = new int[160];
   public static int pathLength;
   public static int sampleCount;
   public static int baseTime;
   public static int lineScore;
   public static int displayedScore;
   public static int boardMin;
   public static int boardTop;
   public static int remainingTiles;
   public static int chainCount;
   public static int animTicks2;
   public static int lastLevel;
   public static char[] charBuffer = new char[5];
   public static int menuTop;
   public static int menuItemHeight = 16;
   public static int menuLineHeight = 17;
   public static int menuScroll;
   public static boolean flipFlag;
   public static int menuFirst;
   public static int menuLast;
   public static int menuCount;
   public static int menuCursor;
   public static boolean quit;
   public static boolean[][] cellVisible;
   public static int panelX;
   public static int panelY;
   public static int panelWidth;
   public static int panelHeight;
   public static int panelScroll;
   public static int panelLines;
   public static boolean rowJustDropped;
   public static int dropTimer;
   public static int dropDelay;
   public static byte difficulty2;
   public static byte nextTileType;
   private static int fadeStart;
   private static int fadeEnd;
   private static int fadeStep;
   private static int fadeLevel;
   public static int[] difficultyTable;
   public static int[] bestTimesB;
   public static byte difficulty3;
   public static boolean isLoaded;
   public static boolean flashing;
   public static boolean isDirty;
   public static byte preferredKind = -1;
   public static boolean soundOn2 = false;
   public static boolean forceWin = false;
   public static int tileCounter;
   public static final byte[] glyphAdvance = new byte[3];
   public static final byte[] glyphOffset = new byte[]{34, 27, 23, 13, 3};
   public static final byte[] headerBytes = new byte[]{35, 28, 23, 12, 2};
   public static boolean firstTurn;
   public static byte boardCols;
   public static byte byteSlotC;
   public static byte cursorCol;
   public static byte queueKind;
   public static byte savedY;
   public static long[][] boardCosts = new long[3][5];
   public static byte[][] cellFlags = new byte[3][5];
   public static int timerStart;
   public static int timerValue;
   public static int timerLimit;
   public static String levelLabel;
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
   public static long lastTimestamp;
   public static long savedCostB;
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
   public static boolean hasSelection;
   public static boolean isDragging;
   public static boolean isLocked;
   public static boolean soundOn3;
   public static int moveTimer;
   public static boolean hasMoved;
   public static boolean hasBlocked;
   public static boolean canUndo;
   public static boolean hintShown;
   public static byte lastDirection;
   public static int directionTimer;
   public static boolean fastMode;
   public static final int[] colorPalette = new int[]{-128, -128, 174, 130, 0, -48, -56};
   public static final int[] spriteTable = new int[]{16711680, 16737792, 6736896, 6737151, 26367, 13382604, 11184810, 10027161, 16711935, 13382451,
         6750207, 14500932, 13421721, 14500932, 14500932, 14500932, 14500932, 14500932, 14500932, 14500932,
         14500932};
   public static int effectDuration = 20;
   public static Image backBuffer;
   public static Graphics backBuffer2;
   private static int starPhase;
   public static int[] starPositions;
   public static boolean starsVisible;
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
   public static String statusLabel;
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
   public static boolean isTitleScreen = true;
   private static boolean needsLayout;

   public final void initApp() {
      loadData();
      loadCheatFlag();
      initAudio();
      initGame();
      initInput();
   }

   public static void log(String arg) {
      // Unknown keys do nothing here. checksum and mixHash return 0 for them. The last two keys
      // are handled the same way.
      if (arg.equals("snocla")) {
         resetSettings();
      } else if (arg.equals("snocgd")) {
         resetProgress();
         TextUtil.clear();
      } else if (arg.equals("snoca")) {
         resetScores();
      } else if (arg.equals("snocb")) {
         TextUtil.reset();
      } else if (arg.equals("snocc")) {
         TextUtil.reset();
      }
   }

   public static int checksum(String arg, byte[] data, int offset) {
      if (arg.equals("snocla")) {
         return checksumSettings(data, offset);
      } else if (arg.equals("snocgd")) {
         return TextUtil.checksumText(data, checksumProgress(data, offset));
      } else if (arg.equals("snoca")) {
         return checksumScores(data, offset);
      } else {
         return !arg.equals("snocb") && !arg.equals("snocc") ? 0 : TextUtil.checksumRecord(data, offset);
      }
   }

   public static int mixHash(String arg, byte[] data, int offset) {
      if (arg.equals("snocla")) {
         return mixSettings(data, offset);
      } else if (arg.equals("snocgd")) {
         return TextUtil.mixText(data, mixProgress(data, offset));
      } else if (arg.equals("snoca")) {
         return mixScores(data, offset);
      } else if (arg.equals("snocb")) {
         return TextUtil.mixRecord(data, offset);
      } else {
         return arg.equals("snocc") ? TextUtil.mixRecord(data, offset) : 0;
      }
   }

   public static void resetGame() {
      int state = getGameState();
      enterState(state, 1);
   }

   public static void initLevel() {
      startLevel();
   }

   public static final void loadCheatFlag() {
      // midlet must already be set by bindApp, or this call fails. The flag is on only for the
      // exact text TRUE after trimming. A missing property leaves it off.
      String application = midlet.getAppProperty("Enable-Cheats");
      cheatsEnabled = application != null && "TRUE".equals(application.trim());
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
         int width = registers[stackTop - 2];
         int frameHeight = registers[stackTop - 1];
         int x = registers[stackTop - 6];
         int y = registers[stackTop - 5];
         return packRect(x, y, width, frameHeight);
      }
   }

   public static final void recordTime(long rect) {
      setCellCost(rect, 0, 0);
   }

   public static final void setCellCost(long rect, int dx, int dy) {
      // The fields are read in the reverse of packRect's layout.
      int rectHeight = (int)rect & '\uffff';
      int rectWidth = (int)(rect >> 16) & '\uffff';
      // The rect is absolute. Subtracting the accumulated frame offsets makes it relative to the
      // current frame before it is pushed.
      int y = ((int)(rect >> 32) & '\uffff') - originY;
      int x = ((int)(rect >> 48) & '\uffff') - baseY;
      // The translation includes dx/dy, but the recorded offsets do not. The contents move while
      // offsets stay tied to the rect.
      placeTile(x + dx, y + dy, rectWidth, rectHeight, x, y);
   }

   public static final void setCellFlags(int x, int y, int width, int rectHeight) {
      placeTile(x, y, width, rectHeight, x, y);
   }

   // pops the last frame pushed by placeTile and restores the previous clip
   public static final void clearBoard() {
      // Skips the popped frame's width and height. The pop order is the reverse of placeTile's
      // push order.
      stackTop -= 2;
      int offsetY = registers[--stackTop];
      int offsetX = registers[--stackTop];
      int translateY = registers[--stackTop];
      int translateX = registers[--stackTop];
      // These are the parent frame's size, or 352x416 when only the base pair is left. Each pop
      // must match an earlier placeTile, otherwise stackTop goes below the base pair.
      screenHeight = registers[stackTop - 1];
      screenWidth = registers[stackTop - 2];
      defaultGraphics.translate(-translateX, -translateY);
      // setClip replaces the clip with the parent's whole area. This undoes the narrowing done by
      // clipRect in placeTile.
      setClip(defaultGraphics, 0, 0, screenWidth, screenHeight);
      baseY -= offsetX;
      originY -= offsetY;
   }

   public static final void setLevel(int color) {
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
         // The bits follow the MIDP Graphics anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, 64
         // BASELINE. Positions are inside the current frame.
         if ((anchor & 8) != 0) {
            x = 0 + screenWidth;
         } else if ((anchor & 1) != 0) {
            x = 0 + (screenWidth >> 1);
         }

         if ((anchor & 32) != 0) {
            y = 0 + screenHeight;
         } else if ((anchor & 2) != 0) {
            y = 0 + (screenHeight >> 1);
         } else if ((anchor & 64) != 0) {
            // With a BASELINE anchor, y is set to the font baseline, so the top of the text lines
            // up with the frame top.
            y = 0 + getFontBaseline(font);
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

   public static final int unpackY(long rect) {
      // Returns bits 16-31, which packRect fills with width.
      return (int)(rect >> 16) & '\uffff';
   }

   public static final int countBits(long rect) {
      // Returns bits 0-15, which packRect fills with the height.
      return (int)rect & '\uffff';
   }

   public static void drawScene(Graphics graphics) {
      defaultGraphics = graphics;
      // Each paint starts from the base pair, so frames left unpopped by an earlier paint are
      // dropped.
      resetStack();
      if (shouldClearScreen()) {
         defaultGraphics.setColor(0);
         fillRect(defaultGraphics, 0, 0, 352, 416);
      }
   }

   public static void releaseGraphics() {
      defaultGraphics = null;
   }

   // pushes a translate/clip frame: x, y, offsetX, offsetY, width, height
   private static final void placeTile(int x, int y, int width, int rectHeight, int offsetX, int offsetY) {
      // The stack holds the base pair plus at most eleven six-int frames (2 + 66 = 68 of 72 ints).
      // A twelfth nested push would run past the array.
      registers[stackTop++] = x;
      registers[stackTop++] = y;
      registers[stackTop++] = offsetX;
      registers[stackTop++] = offsetY;
      registers[stackTop++] = width;
      // The frame size becomes the current drawing size for the fill and text helpers.
      screenWidth = width;
      registers[stackTop++] = rectHeight;
      screenHeight = rectHeight;
      defaultGraphics.translate(x, y);
      // clipRect intersects with the current clip, so a nested frame never draws outside its
      // parent.
      clipRect(defaultGraphics, 0, 0, width, rectHeight);
      // The offsets add up along the nesting. setCellCost subtracts them to turn absolute rects
      // into frame-relative ones.
      baseY += offsetX;
      originY += offsetY;
   }

   private static final void resetStack() {
      stackTop = 0;
      baseY = 0;
      originY = 0;
      // The base pair is the full screen size. It is what clearBoard restores when the outermost
      // frame is popped.
      registers[stackTop++] = 352;
      screenWidth = 352;
      registers[stackTop++] = 416;
      screenHeight = 416;
   }

   public static final void flushAll() {
      queueStop();
   }

   public static final void setMode(int state) {
      removeFlag(state);
   }

   public static final void queueSound(int pattern, int repeating, int volume) {
      if (canPlay(1, pattern)) {
         // The pattern goes into the six-bit channel field, so it must be 0..62. A value of 63 is
         // read by dispatch as every channel.
         queueCommand(2, pattern, repeating, volume);
      }
   }

   public static final void setSpeed(int volume) {
      // Channel 63 means this cancels every earlier queued play and earlier speed command.
      queueCommand(5, 63, 0, volume);
   }

   public static final void queueStop() {
      // A stop cancels every command queued before it in the same update.
      queueCommand(7, 63, 0, 0);
   }

   public static final int getVolume() {
      return channelState[1];
   }

   public static final void removeFlag(int channelIndex) {
      releaseSound(channelIndex, 1);
   }

   public static final boolean isSingle(int channelIndex) {
      // The index must be 0..5 and that entry must be non-null. State 0 is idle, 1 plays once and
      // 2 loops.
      return entries[channelIndex].state == 1;
   }

   public static final boolean isLooping(int channelIndex) {
      return entries[channelIndex].state == 2;
   }

   public static final boolean isIdle(int channelIndex) {
      return entries[channelIndex].state == 0;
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
      if (commandStackDepth < 16) {
         commandStack[commandStackDepth++] = command;
      }
   }

   private static final void queueCommand(int type, int flags, int loop, int pattern) {
      int command = encodeCommand(type, flags, loop, pattern);
      pushCommand(command);
   }

   // type in bits 28-31, channel in bits 22-27, loop from bit 15, value in the low bits
   private static final int encodeCommand(int type, int flags, int loop, int pattern) {
      // The type must stay below 8. The decoders shift the masked value arithmetically, so bit 31
      // would make it negative. The value must fit 15 bits and the loop must fit 7 bits, or they
      // overlap the next field.
      return type << 28 | flags << 22 | loop << 15 | pattern;
   }

   private static final void cancelCommands(int idx, int filterType, int filterFlags) {
      for (int i = 0; i < idx; i++) {
         // Only commands older than idx are checked. A filter of -1 matches any type or channel,
         // and a match is zeroed, which means empty.
         if ((filterType == -1 || (commandStack[i] & 0xf0000000) >> 28 == filterType) && (filterFlags == -1 || ((commandStack[i] & 0xfc00000) >> 22) == filterFlags)) {
            commandStack[i] = 0;
         }
      }
   }

   // later commands cancel the earlier ones they override
   private static final void dispatchCommands() {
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
               if (tryStartSound(commandStack[i])) {
                  commandStack[i] = 0;
               }
               break;
            case 5:
               stopSoundsFor(commandStack[i]);
               commandStack[i] = 0;
               break;
            case 7:
               resetChannel();
               commandStack[i] = 0;
               break;
         }
      }
   }

   public static final void updateChannels() {
      if (commandStackDepth != 0) {
         dispatchCommands();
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
      // Runs once, because activeChannels has a single slot.
      for (int i = 0; i < 1; i++) {
         Channel channel = activeChannels[0];
         // A pending restart is replayed as a stop followed by a start. The type is offset by the
         // source's group, and the channel's frameRate is passed in the loop field.
         if (channel != null && channel.source != null && channel.isPlaying() && channel.source.restartPending) {
            int lVolume = channel.source.group;
            int rVolume = channel.source.soundId;
            int position = channel.frameRate;
            stopSoundsFor(encodeCommand(4 + lVolume, rVolume, 0, 0));
            tryStartSound(encodeCommand(1 + lVolume, rVolume, position, 0));
         }
         // A busy channel that reports time -1 stops all sound, and the rest of the update is
         // skipped.
         if (channel != null && channel.isBusy() && channel.getTime() == -1L) {
            stopAll();
            break;
         }
         if (channel != null && channel.isBusy()) {
            channel.advance();
         }
      }
      // The per-channel dirty flags last for one update only.
      for (int i = 0; i < 3; i++) {
         channelDirty[i] = false;
      }
   }

   private static final boolean isChannelEnabled(int channelIndex) {
      return channelEnabled[channelIndex];
   }

   private static final void resetChannel() {
      for (int i = 0; i < 1; i++) {
         if (activeChannels[0] != null && activeChannels[0].isBusy()) {
            activeChannels[0].release(0);
         }
      }
      // -1 marks channel 1 as having no owner.
      channelOwner[1] = -1;
   }

}
