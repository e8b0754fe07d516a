import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Page navigation, key dispatch and the game loop all share the static state below, guarded by
 * lock. The threads array has its own lock.
 */
public class AppTHQsnoc extends MIDlet implements Runnable {
    public static GameScreen screen;
    public static Display display;
    public static AppTHQsnoc midlet;
    public static final Object lock = new Object();
    public static Graphics defaultGraphics;
    public static int tickCount;

    public static int bufferB;

    public static int bufferC;
    private static int pendingSound;
    private static int commandStackDepth;
    private static int[] channelState = {0, 3, 0};
    private static int[] channelSavedState = {0, 3, 0};
    private static int resultOk = 1;
    private static int resultAlt = 2;
    private static int resultFail = 3;
    private static final int[] stringOffsets = new int[191];
    public static int cursor;
    public static int levelIndex;
    private static boolean cellsSettled;
    private static boolean countsSettled;
    private static boolean extrasSettled;
    private static boolean initialized;
    private static boolean forceRedraw;
    private static int imageCount;
    private static boolean needSkip;
    private static int frameHeight;
    private static byte[] mapData;
    private static boolean pixelsValid;
    public static int counter;
    private static int pendingCode;
    private static int keyUpTime;
    private static int keyEventMark;
    public static int[][] frameData;
    private static int clipX;
    private static int clipWidth;
    private static int clipHeight;
    private static short[] lineLengths;
    private static int barHeight;
    private static int adlerSeed;
    public static int depth;
    public static int height;
    private static Thread[] threads;
    private static Image[] icons;
    private static int pulse;
    private static int chapter;
    public static int frameCount;
    public static volatile int tickCounter;
    private static boolean paused;
    private static int[] pathX;
    private static final Clock randomSource;
    private static int hintCount;
    private static int blinkPhase;
    private static int[] yOffsets;
    private static int[] pathZ;
    private static int blinkTimer;
    private static int clockStart;
    private static int clockEnd;
    private static boolean changedAll;
    private static boolean updatePending;
    private static boolean drawPending;
    private static FontHandle currentHandle;
    private static int pauseCountdown;
    private static int pauseStep;
    private static boolean holdActive;
    private static boolean skipActive;
    private static boolean lockActive;
    private static boolean scanPending;
    private static int[] slotLinks;

    public static int scoreCounter;

    public static boolean featureEnabled;

    public static int visibleCount;

    public static int screenBottom;
    public static final int TILE_TYPES;
    public static final byte[] keyMap;
    public static final byte[] colorTable;
    public static final int[] valueStep;
    public static int baseY;
    public static int frame;
    public static Random random;

    public static int bestScore;

    public static int dropRow;

    public static int offsetDelta;
    public static byte currentTile;
    public static byte modeIndex;
    public static int nextLevelFlag;
    public static byte selectedKind;

    public static int forceWinFlag;
    public static int[] eventTimes;
    public static int stepDoneFlag;
    public static int queueSize;
    public static int maxDeltaX;

    public static int maxDeltaY;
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
    public static int gameState;
    public static int levelNumber;

    public static int currentLevel;
    public static int gold;
    public static int facingIndex;
    public static int actionCount;
    public static int[] stats;

    public static int[] bestTimes;
    public static boolean flashing;
    public static boolean isDirty;
    public static boolean soundOn;
    public static byte lastDirection;
    public static boolean forceWin;
    public static boolean firstTurn;
    public static int startScore;

    public static final byte[] headerBytes;
    public static final byte[] trailerBytes;

    public static boolean turnStarted;
    public static byte cursorCol;
    public static byte queueKind;
    public static byte savedY;
    public static int endScore;
    public static int bonusScore;
    public static int totalScore;
    public static String levelLabel;
    public static int boardRows;
    public static int boardColumns;
    public static int moveCount;
    public static int timeLimit;
    public static int timeRemaining;
    public static int levelTimer;

    public static boolean boardChanged;
    public static boolean gameOver;
    public static boolean hasSelection;
    public static int selectionIndex;

    public static boolean hasMoved;
    public static boolean hasBlocked;
    public static boolean undoAvailable;

    public static byte lastMoveKind;

    public static boolean hintShown;
    public static final int[] colorPalette;
    private static int dirtyFlags;
    public static int[] starPositions;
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
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int lineHeight;
    public static int scrollOffset;
    public static int scrollMax;
    public static int scrollStep;
    public static boolean scrollEnabled;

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
            if (!quit(i))
                clearThread(i);
        }
    }

    // True when the slot no longer belongs to the calling thread.
    public static final boolean quit(int i) {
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

    public static void startSplash() {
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
        for (int i = 9000 - getElapsedTicks(); i >= 100; i = 9000 - getElapsedTicks()) {
            // The whole remaining time is slept at once. The loop re-measures because an
            // interrupted sleep ends early, and it stops once fewer than 100 ms remain.
            try {
                Thread.sleep(i);
            } catch (Exception e1) {
            }
        }
        synchronized (lock) {
            // Code 58 is fed through activate like a key, under the same lock the game loop and
            // painting take.
            activate(58);
        }
    }

    public static void clearSplash() {
        icons = null;
    }

    public static final void loadSplash() {
        icons = new Image[3];
        icons[0] = loadImage("/splash.png");
        for (int i = 1; i < 3; i++)
            icons[i] = loadImage(new StringBuffer().append("/splash.png").append(i + 1).toString());
        initFrameData();
    }

    private static final void drawSplash() {
        int elapsed = getElapsedTicks();
        int pulse = AppTHQsnoc.pulse;
        // The splash moves to the next image after more than 3000 ms on the current one. The index
        // never goes past 2, the last of the three images.
        if (elapsed - chapter > 3000 && pulse < 2)
            pulse++;
        // It redraws only while a draw is pending or running, or when the image index has just
        // changed.
        if (isPlaying() || pulse != AppTHQsnoc.pulse) {
            clearScreen();
            // 176,208 is the center of the 352x416 screen. Anchor 3 is HCENTER|VCENTER.
            defaultGraphics.drawImage(icons[pulse], 176, 208, 3);
            if (AppTHQsnoc.pulse != pulse) {
                AppTHQsnoc.pulse = pulse;
                chapter = elapsed;
                // The image just left behind is dropped so that only the current one stays loaded.
                if (AppTHQsnoc.pulse > 0)
                    icons[AppTHQsnoc.pulse - 1] = null;
            }
        }
    }

    private static final void clearScreen() {
        setClipRect(defaultGraphics, 0, 0, 352, 416);
        // 16777215 is 0xFFFFFF, white.
        defaultGraphics.setColor(16777215);
        drawRect(defaultGraphics, 0, 0, 352, 416);
    }

    public void pauseApp() {
        synchronized (lock) {
            stopRunning();
        }
    }

    public static final void incrementTick() {
        synchronized (lock) {
            frameCount++;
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
            drawSprite(graphics, x, y);
            if (isRunning())
                drawStatusBar(graphics);

            drawHint(graphics, x, y);
            drawReport(graphics, x, y);
        }
    }

    private static final void drawStatusBar(Graphics graphics) {
        int barSize = max(44, 138);
        graphics.setColor(0);
        drawRect(graphics, 0, 416 - barSize, 352, barSize);
        // 13421772 is 0xCCCCCC, a light grey.
        graphics.setColor(13421772);
        drawLineSegment(graphics, 1, 416 - barSize + 2, 350, 416 - barSize + 2);
        graphics.setFont(getDefaultFont());
        // Anchor 17 is TOP|HCENTER, centered under the divider line.
        graphics.drawString(getPausedText(), 176, 416 - barSize + 6, 17);
        // Anchor 36 is BOTTOM|LEFT, in the lower-left corner.
        graphics.drawString(getResumeText(), 2, 414, 36);
    }

    public static final boolean isRunning() {
        // tickCounter is 0 before startup, 1 after startRunning and 2 after stopRunning. This
        // returns true only in state 2, and that is when renderFrame draws the bar with the paused
        // text.
        if (tickCounter == 2)
            return true;
        else
            return false;
    }

    public static final void startRunning() {
        clearFired();
        clearHeld();
        // The input is cleared on every call, but the switch from state 2 to 1 and the clock,
        // audio and repaint work happen only once per transition.
        if (tickCounter == 2) {
            tickCounter = 1;
            startClock();
            pauseGame();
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
        if (tickCounter == 1) {
            tickCounter = 2;
            clearFired();
            clearHeld();
            pauseAudio();
            markDirty(true);
            resetClock();
            resumeGame();
            screen.requestRepaint();
        }
    }

    public final void shutdown() {
        synchronized (lock) {
            stopClock();
            destroyGame();
            // Resources are not released when the current page index is 76.
            if (getCurrentIndex() == 76)
                return;
            releaseAll();
            return;
        }
    }

    public final void startup() {
        synchronized (lock) {
            // Only the first startApp initializes. A later startApp after pauseApp finds
            // tickCounter non-zero and skips this block.
            if (tickCounter == 0) {
                tickCounter = 2;
                bindApp(this);
                loadFrames();
                // startup sets state 2 just before this call, so startRunning moves it to 1 and
                // starts the clock.
                startRunning();
                display.setCurrent(screen);
                loadSplash();
            }
        }
    }

    public static final int getClockValue() {
        return randomSource.time;
    }

    public static final int getElapsedTicks() {
        // Elapsed time is capped at the clock span. For example, with clockStart 1000, clockEnd
        // 4000 and time 9000, this gives 3000.
        return min(getClockValue() - clockStart, clockEnd - clockStart);
    }

    public static final int getSpan() {
        return clockEnd - clockStart;
    }

    public static final int getCurrentIndex() {
        return hintCount;
    }

    public static final Clock getClock() {
        return randomSource;
    }

    public static final String getPrimaryText() {
        int i;
        // -128 marks an empty entry. Slot 0 falls back to slot 5, and null is returned when both
        // are empty.
        if ((i = yOffsets[0]) == -128)
            i = yOffsets[5];
        if (i == -128)
            return null;
        else
            return getExtraString(i);
    }

    public static final String getSecondaryText() {
        int i;
        // Slot 1 falls back to slot 3, with the same -128 rule.
        if ((i = yOffsets[1]) == -128)
            i = yOffsets[3];
        if (i == -128)
            return null;
        else
            return getExtraString(i);
    }

    public static final boolean tryCommand(int i) {
        int command;
        if ((command = yOffsets[i]) == -128)
            return false;
        activate(command);
        return true;
    }

    public static final int getDepth() {
        return blinkTimer;
    }

    public static final int getCurrentValue() {
        return pathX[hintCount];
    }

    public static final void setValue(int i) {
        pathX[hintCount] = i;
        markDirty(false);
    }

    public static final String getLabelAt(int i) {
        return getExtraString(pathZ[i]);
    }

    public static final int getZ(int i) {
        // Indices at or beyond blinkTimer read as the -128 empty marker.
        if (blinkTimer <= i)
            return -128;
        else
            return pathZ[i];
    }

    public static final void markDirty(boolean full) {
        changedAll = true;
        // The full flag is sticky. A later call with false does not clear a pending full update.
        updatePending = updatePending || full;
    }

    private static final boolean hasChanged() {
        // A non-zero low byte of the page's frame entry forces a change every time, like
        // changedAll or the running state.
        int i = (getFrameValue(0, hintCount, 1) & 0xff) != 0 ? 1 : 0;
        if (!changedAll && i == 0 && !isRunning())
            return false;
        else
            return true;
    }

    public static final boolean isPlaying() {
        if (!drawPending && !isRunning())
            return false;
        else
            return true;
    }

    public static final void startClock() {
        randomSource.start();
    }

    public static final void resetClock() {
        randomSource.reset();
    }

    public static final void stopClock() {
        randomSource.stop();
    }

    // Switches to another page; going back clears the back links, going forward records one.
    private static final void selectSlot(int slot, boolean back) {
        int previous = AppTHQsnoc.hintCount;
        if (!back) {
            if (slotLinks[slot] != 0) {
                int next;
                // Walks the back links from the previous page, clearing each one, until it reaches
                // the target page or a 0 link. For example, with pages 1 to 2 to 3 (slotLinks[2] =
                // 1 and slotLinks[3] = 2), going from 3 to 2 clears slotLinks[3] and keeps
                // slotLinks[2] = 1.
                for (int link = previous; link != slot && link != 0; link = next) {
                    next = slotLinks[link];
                    slotLinks[link] = 0;
                }
            } else {
                slotLinks[slot] = previous;
            }
        } else {
            slotLinks[previous] = 0;
        }
        // scanPending is true only while the slots are cleared and the new page is built.
        scanPending = true;
        clearSlots();
        AppTHQsnoc.hintCount = slot;
        initPage();
        scanPending = false;
        // A full update is requested only when the page actually changed.
        markDirty(previous != slot);
    }

    private static final boolean trySlot(int i) {
        if (yOffsets[i] != -128) {
            tryCommand(i);
            clearHeld();
            return true;
        } else {
            return false;
        }
    }

    public static final boolean handleKey(int i) {
        // Key codes 8 and -8 first try the commands in slots 5 and 4. Only an empty slot falls
        // through to the general lookup.
        if (i == 8 && trySlot(5))
            return true;
        if (i == -8 && trySlot(4))
            return true;
        // The key code is negated before lookup, so raw keys and command codes share one table.
        if (activate(-i))
            return true;
        else
            return false;
    }

    public static final void setPendingKey(int key) {
        blinkPhase = key;
    }

    public static final boolean triggerPending() {
        // -1 means no key is pending. activate resets it first, so a pending key fires at most
        // once.
        if (blinkPhase != -1)
            return activate(blinkPhase);
        else
            return false;
    }

    public static final boolean activate(int i) {
        blinkPhase = -1;
        // The pause cursor steps on every activation, whatever the code, while a countdown is
        // active.
        if (pauseCountdown > 0) {
            int oldStep = pauseStep;
            pauseStep = stepCursor(pauseStep, pauseCountdown, true);
            if (pauseStep != oldStep) {
                markDirty(false);
                setPrimaryValue(pauseStep);
            }
        }
        // A key matching the current font handle is consumed here before the page table is
        // consulted.
        if (currentHandle != null && currentHandle.getKeyCode() == i) {
            currentHandle.trigger();
            syncSelection();
            return true;
        }
        int page = AppTHQsnoc.hintCount;
        int entry;
        // Entry layout: condition in bits 0-7, action in bits 8-15, target code above.
        if (!checkCondition((entry = keyToSlot(i)) & 0xff))
            return false;
        // The entry is decoded here, e.g. 0x00051203 gives condition 3, action 18 and target code
        // 5. The signed shift below keeps negative target codes such as -1 or -4 negative.
        dispatchAction(entry >> 8 & 0xff);
        // The target code is handled only when the action left the page unchanged. If the action
        // switched pages, the key counts as not handled and false is returned.
        if (page == AppTHQsnoc.hintCount)
            return handleCode(entry >> 16);
        else
            return false;
    }

    private static final void dispatchAction(int i) {
        // Codes 9, 67 and any unlisted code do nothing.
        switch (i) {
            case 1:
                midlet.confirmLanguage();
                return;
            case 2:
                midlet.cycleLanguage();
                return;
            case 3:
                resetAll();
                return;
            case 4:
                newGame();
                return;
            case 5:
                enableFast();
                return;
            case 6:
                updateUndoState();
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
                resetOverflow();
                return;
            case 13:
                beginTurn();
                return;
            case 14:
                waitBriefly();
                return;
            case 15:
                restoreCursor();
                return;
            case 16:
                refreshView();
                return;
            case 17:
                disableFast();
                return;
            case 18:
                saveCursor();
                return;
            case 19:
                updateMaxLevel();
                return;
            case 20:
                startSession();
                return;
            case 21:
                setModeMenu();
                return;
            case 22:
                setModeStart();
                return;
            case 23:
                setModePlay();
                return;
            case 24:
                setModeHint();
                return;
            case 25:
                setModeWin();
                return;
            case 26:
                setModeLose();
                return;
            case 27:
                randomizeDirection();
                return;
            case 28:
                selectLevel();
                return;
            case 29:
                clearTimer();
                return;
            case 30:
                markTurnStarted();
                return;
            case 31:
                clearRedraw();
                return;
            case 32:
                resetDirection();
                return;
            case 33:
                randomizeLevel();
                return;
            case 34:
                scrollToTop();
                return;
            case 35:
                advanceTick();
                return;
            case 36:
                midlet.openOptions();
                return;
            case 37:
                midlet.closeOptions();
                return;
            case 38:
                midlet.applyOptions();
                return;
            case 39:
                setupRace();
                return;
            case 40:
                midlet.showScores();
                return;
            case 41:
                resetToHard();
                return;
            case 42:
                midlet.hideScores();
                return;
            case 43:
                resetToNormal();
                return;
            case 44:
                setupClassic();
                return;
            case 45:
                setupZen();
                return;
            case 46:
                setupQuick();
                return;
            case 47:
                resetToExpert();
                return;
            case 48:
                setupDuel();
                return;
            case 49:
                resetToEasy();
                return;
            case 50:
                setupTimer();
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
                midlet.resetScores();
                return;
            case 55:
                setupBlitz();
                return;
            case 56:
                saveBestTime();
                return;
            case 57:
                advanceLevel();
                return;
            case 58:
                resetGame();
                return;
            case 59:
                midlet.showAbout();
                return;
            case 60:
                toggleSound();
                return;
            case 61:
                cycleMode();
                return;
            case 62:
                clearSplash();
                return;
            case 63:
                showHelp();
                return;
            case 64:
                showHelpOn();
                return;
            case 65:
                showHelpOff();
                return;
            case 66:
                nextHelpPage();
                return;
            case 67:
                return;
            case 68:
                midlet.resumeFromMenu();
                return;
            case 69:
                initLevel();
                return;
            case 70:
                previousHelpPage();
                return;
            case 71:
                closeHelp();
                return;
            case 72:
                captureDifficulty();
                return;
            case 73:
                drawHalfOpaque();
                return;
            case 74:
                drawOpaque();
                return;
            case 75:
                resetState();
                return;
            case 76:
                midlet.confirmExit();
                return;
            case 77:
                incrementCounter();
                return;
            case 78:
                showCredits();
                return;
            case 79:
                nextCreditsPage();
                return;
            case 80:
                closeCredits();
                return;
            case 81:
                showTutorial();
                return;
            case 82:
                nextTutorialStep();
                return;
            case 83:
                skipTutorial();
                return;
            case 84:
                previousTutorialStep();
                return;
            case 85:
                closeTutorial();
                return;
            case 86:
                openMainMenu();
                return;
            case 87:
                initPhase();
                return;
            case 88:
                midlet.saveProgress();
                return;
            case 89:
                midlet.loadProgress();
                return;
            case 90:
                startPhase();
                return;
            case 91:
                toggleMusic();
                return;
            case 92:
                toggleVibration();
                return;
            case 93:
                increaseVolume();
                return;
            case 94:
                decreaseVolume();
                return;
            case 95:
                showLevelSelect();
                return;
            case 96:
                nextLevelPage();
                return;
            case 97:
                previousLevelPage();
                return;
            case 98:
                showResults();
                return;
            case 99:
                closeResults();
                return;
            case 100:
                midlet.retryLevel();
                return;
            case 101:
                endPhase();
                return;
            case 102:
                midlet.continueGame();
                return;
            case 103:
                showStatistics();
                break;
            default:
                return;
        }
    }

    // 255 marks an empty thread slot.
    private static final void dispatchIfValid(int i) {
        if (i == 255)
            return;
        startThread(i);
    }

    private static final void activateCurrent() {
        // The current page's pathX value selects which pathZ code is activated.
        int i = pathX[hintCount];
        activate(pathZ[i]);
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
            selectSlot(slotLinks[hintCount], true);
        else if (i >= 118)
            runSequence(i);
        else
            selectSlot(i, false);
        return true;
    }

    private static final void exitGame() {
        // The page index is reset to 0 before cleanup. destroyApp runs before notifyDestroyed so
        // the shutdown work finishes first.
        hintCount = 0;
        cleanupPages();
        midlet.destroyApp(true);
        ((MIDlet) midlet).notifyDestroyed();
    }

    // Runs the first entry of the sequence whose condition holds.
    private static final void runSequence(int i) {
        // Codes from 118 upward index the sequence table, so code 120 reads sequence 2 from frame
        // table 2.
        int index = getFrameValue(2, i - 118, 0);
        // This loop has no bound, so every sequence in frame table 3 must end with an entry whose
        // condition holds. Condition 0 always holds.
        while (true) {
            int entry;
            if (checkCondition((entry = getFrameValue(3, index, 0)) & 0xff)) {
                dispatchAction(entry >> 8 & 0xff);
                handleCode(entry >>> 16);
                return;
            }
            index++;
        }
    }

    // Values above 127 negate the condition.
    private static final boolean checkCondition(int i) {
        // Condition 0 and any value without a case stay true, so only 128 or an unmatched value
        // above 127 always fails.
        boolean result = true;
        switch (i & 0x7f) {
            case 1:
                result = initLanguage();
                break;
            case 2:
                result = isFast();
                break;
            case 3:
                result = isNearlyComplete();
                break;
            case 4:
                result = isAtOrigin();
                break;
            case 5:
                result = isRedrawPending();
                break;
            case 6:
                result = isNewBest();
                break;
            case 7:
                result = isLoaded();
                break;
            case 8:
                result = hasHints();
                break;
            case 9:
                result = isReadyToAdvance();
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
                result = isCellEmpty();
                break;
            case 15:
                result = hasMultiplePlayers();
                break;
            case 16:
                result = isSelectedActive();
                break;
            case 17:
                result = unlockNextLevel();
                break;
            case 18:
                result = midlet.canUndo();
                break;
            case 19:
                result = isMoveAllowed();
                break;
            case 20:
                result = isAtTarget();
                break;
            case 21:
                result = isBoardUnchanged();
                break;
            case 22:
                result = isFirstMove();
                break;
            case 23:
                result = isStandardMode();
                break;
            case 24:
                result = isDemoMode();
                break;
            case 25:
                result = isSupported();
                break;
            case 26:
                result = hasLastDirection();
                break;
            case 27:
                result = isWon();
                break;
            case 28:
                result = isOverLimit();
                break;
            case 29:
                result = hasStars();
                break;
            case 30:
                result = isGameOver();
                break;
            case 31:
                result = isNotDisabled();
                break;
            case 32:
                result = isTimerBitClear();
                break;
            case 33:
                result = midlet.isFlashing();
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
        // The high bit inverts the check. For example, 0x83 is true only when isNearlyComplete()
        // returns false.
        if (i > 127) {
            if (!result) {
                return true;
            } else {
                return false;
            }
        } else {
            return result;
        }
    }
}
