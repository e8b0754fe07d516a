import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game class: board, aiming, shooting and scoring.
 */
public class AppTHQsnoc extends MIDlet implements Runnable {
    public static int viewWidth;
    public static int viewHeight;
    public static int viewOffset;
    private static final int[] smallBuffer = new int[16];
    private static final int[] lookupTable = new int[191];
    private static String nameText;
    public static DataInputStream dataInput;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    private static long savedTime;
    private static int[] workArray;
    /** Time at which the currently held aim key was pressed. */
    public static int keyPressStart;
    public static int resultCounter;
    public static int spareCount;
    public static int boardColumns;
    public static int boardRows;
    public static int boardTopY;
    public static int boardBottomY;
    public static final int shotSpeed;
    public static final byte[] dropLimits;
    public static final byte[] secondaryLimits;
    public static final byte[] parShotTable;
    /** Level values of mode 6: color counts, secondary limits, drop limits and par shots. */
    public static final byte[] campaignTable;
    public static final byte[] blockerChanceAlt;
    public static final byte[] blockerChance;
    public static final int[] dropIntervalStep;
    public static final int[] dropIntervalMin;
    public static int ceilingStartY;
    public static Session session;
    public static int frameCount;
    public static boolean gameOver;
    public static boolean bonusAwarded;
    public static int lowestY;
    public static byte[][] board;
    public static long randomSeed;
    public static Random random;
    public static int randomDraws;
    public static int lastAimPressStart;
    public static int aimAngle;
    public static int aimLength;
    public static int baseAimSpeed;
    public static int aimSpeed;
    public static int aimStep;
    public static boolean traceDirty;
    public static byte flyingPiece;
    public static byte loadedPiece;
    public static byte nextPiece;
    public static int shotsFired;
    public static int fireTime;
    public static byte shotType;
    public static int shotAngle;
    public static int shotTravel;
    public static boolean shotInFlight;
    public static int[] stageTimes;
    public static int[] stages;
    public static int shotX;
    public static int shotY;
    public static int hitColumn;
    public static int hitRow;
    public static int traceEndY;
    public static boolean shotFinished;
    public static int[] trailPoints;
    public static int trailCount;
    public static int trailSteps;
    public static int dropCounterTime;
    public static int dropCounter;
    public static int dropShake;
    public static int dropIncrement;
    public static int ceilingY;
    public static int pieceCount;
    public static int poppedCount;
    public static int droppedCount;
    public static int ceilingTargetY;
    public static char[] scoreText;
    public static int score;
    public static int gameMode;
    public static boolean rowParity;
    public static int lastDropTime;
    public static int dropInterval;
    public static int autoAimDirection;
    public static int levelIndex;
    public static boolean[][] markedCells;
    public static int shotPhase;
    public static int queuePhase;
    public static int queueFrame;
    public static int queueFrameTime;
    public static int shotBounces;
    public static int lastConvertTime;
    public static boolean matchedOnHit;
    public static int av_fireTargets;
    public static int lastSparkleTime;
    public static byte difficulty;
    public static int[] valueTable;
    public static byte forcedPiece;
    public static boolean clearBoardMode;
    public static byte settingByte;
    public static long[][] recordTable;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int queueX;
    public static int queueY;
    public static int scoreX;
    public static int scoreY;
    public static int levelX;
    public static int levelY;
    public static int counterX;
    public static int counterY;
    public static int meterX;
    public static int meterY;
    public static int animationLevel;
    public static int speedSetting;
    public static int soundSetting;
    public static boolean goalReached;
    public static int winTime;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean paused;
    public static boolean canContinue;
    public static final int[] paletteColors;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int launcherX;
    public static int launcherY;
    public static int aimOriginX;
    public static int aimOriginY;
    public static String statusText;

    public static void redrawAll() {
        markDirty(-1);
        drawScreen(offscreenGraphics, false);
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
                int time = now();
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
        if ((time = now()) - queueFrameTime > interval) {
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
            int level = min(levelIndex, difficulty == 0 ? 8 : difficulty == 1 ? 9 : 10);
            return campaignTable[22 + level];
        }
        // Other modes use three entries per mode, one for each difficulty from 0 to 2.
        return dropLimits[gameMode * 3 + difficulty];
    }

    public static final int secondaryLimit() {
        if (gameMode == 6) {
            int level = min(levelIndex, difficulty == 0 ? 8 : difficulty == 1 ? 9 : 10);
            return campaignTable[11 + level];
        }
        return secondaryLimits[gameMode * 3 + difficulty];
    }

    public static final int colorCount() {
        if (gameMode == 6) {
            int level = min(levelIndex, 10);
            return campaignTable[level];
        }
        return 7;
    }

    public static final int parShots() {
        if (gameMode == 6) {
            int level = min(levelIndex, 10);
            return campaignTable[33 + level];
        }
        return parShotTable[gameMode * 3 + difficulty];
    }

    public static final void resetDropCounter() {
        dropCounter = 0;
        dropShake = 0;
        dropCounterTime = frameTime();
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
        dropCounterTime = frameTime();
        if (amount > 0) {
            lastDropTime = now();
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
            Effects.refresh();
            markDirty(4);
        }
    }

    /**
     * Moves the ceiling halfway towards its target each frame.
     */
    public static final void scrollCeiling() {
        if (ceilingY != ceilingTargetY && !shotInFlight) {
            int distance;
            if ((distance = ceilingTargetY - ceilingY) <= 3) {
                ceilingY = ceilingTargetY;
            } else {
                // The sum is taken before the shift, so this is the midpoint. Worked example: from
                // 100 towards 132 it goes 116, 124, 128, 130, then snaps to 132 once the gap is 3
                // or less. A target above the ceiling gives a negative distance and also snaps.
                ceilingY = ceilingTargetY + ceilingY >> 1;
            }
            markDirty(4);
            markDirty(2);
            traceDirty = true;
        }
    }

    public static final void resetTrail() {
        trailCount = 0;
        trailSteps = 0;
    }

    public static final void setScore(int value) {
        int clamped;
        // Only the upper end is clamped.
        score = clamped = min(99999, value);
        formatNumber(scoreText, clamped);
        markDirty(8);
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
        markDirty(-1);
        resetKeyState();
        clearKeyBuffer();
        session.begin();
        resetCounters();
        winTime = -1;
    }

    public static final void endGame(boolean withDelay) {
        markDirty(-1);
        session.end();
        if (withDelay) {
            delay(1000);
        }
    }

    public static final void suspendGame() {
        session.suspend();
    }

    /**
     * Runs one frame of the game.
     */
    public static final void update() {
        session.tick();
        frameCount++;
        int time = now();
        lowestY = lowestPieceY();
        int activeEffects = Effects.update(now(), -1, -1);
        if (!gameOver) {
            updateAim();
        }
        updatePieceQueue();
        if (currentScreen() == 108) {
            if (isInterrupted() && !gameOver) {
                changeScreen(62);
            } else if (gameOver) {
                changeScreen(63);
            }
        }
        if (!gameOver && (clearBoardMode || !goalReached)) {
            updateBoard();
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
        if (!clearBoardMode && !gameOver && (goalReached || reachesGoal(score))) {
            goalReached = true;
            if (winTime == -1) {
                winTime = time;
            }
            setEndState(true);
            Effects.refresh();
            if (pieceCount > 0 && time - lastConvertTime < 200) {
                return;
            }
            if (pieceCount > 0 && convertNextRow((byte) -1)) {
                markDirty(4);
                return;
            }
            if (time - winTime < 800) {
                return;
            }
            gameOver = true;
            return;
        }
        if (!gameOver && pieceCount > 0 && lowestY <= boardBottomY) {
            if (currentScreen() != 108) {
                handleInput();
            }
            advanceShot();
            scrollCeiling();
            // Worked example for the interval: animationLevel 0 gives 1000 ms, and 3 or more is
            // held at 400 ms.
            if (gameMode != 5 && time - lastSparkleTime > max(400, (5 - animationLevel) * 1000 / 5)) {
                int column = randomInt(boardColumns);
                int row = randomInt(boardRows);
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
            onGameEnd();
        }
        gameOver = true;
        if (clearBoardMode && pieceCount <= 0 && !bonusAwarded) {
            bonusAwarded = true;
            int clearBonus = gameMode == 6 ? 100 * (levelIndex + 1) : 300;
            // Worked example: par 20 with 15 shots fired gives 5*30 = 150 bonus points. Being over
            // par gives 0, not a penalty.
            int shotBonus = max(0, parShots() - shotsFired) * 30;
            setScore(score + clearBonus + shotBonus);
            Effects.spawn(74, 0, 0, ScreenInfo.height / 3, shotsFired, time, 2000);
            Effects.spawn(75, 0, 0, ScreenInfo.height >> 2, shotBonus, time + 1000, 2000);
            Effects.spawn(76, 0, 0, ScreenInfo.height / 5, clearBonus, time + 2000, 2000);
            return;
        }
        // On a loss, rows turn into type 12 one every 200 ms. The result screen follows once
        // effects are done or 500 ms after the last spawn.
        if (!shotFinished) {
            finishShot();
        }
        Effects.refresh();
        if (pieceCount > 0 && time - lastConvertTime < 200) {
            return;
        }
        if (pieceCount > 0 && convertNextRow((byte) 12)) {
            setEndState(false);
            markDirty(4);
            return;
        }
        if (activeEffects == 0 && (pieceCount == 0 || time - Effects.lastSpawnTime > 500)) {
            setEndState(true);
            canContinue = false;
            if (isNewHighScore()) {
                resultCounter++;
                if (resultCounter == 2) {
                    changeScreen(61);
                    return;
                }
            }
            changeScreen(60);
        }
    }

    /**
     * Turns the launcher: sweeps automatically in mode 2, otherwise follows the keys
     * and speeds up while a key is held.
     */
    private static void updateAim() {
        int speed = 0;
        int offset = 0;
        int time = now();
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
            int keys;
            direction = aimDirection(keys = pressedKeys(false));
            int pending = 0;
            if (direction != 0) {
                int lastEvent;
                int pressStart;
                if ((lastEvent = lastKeyEventTime()) > keyPressStart) {
                    keyPressStart = pressStart = keyPressTime();
                } else {
                    pressStart = keyPressStart;
                }
                int heldTime;
                if ((heldTime = frameTime() - pressStart) > 150 && lastEvent <= pressStart) {
                    speed = 9 + sinScale(180 + 90 * min(heldTime, 400) / 400 + 90, 9);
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
                    aimSpeed = baseAimSpeed + sinScale(time >> 1, baseAimSpeed >> 3);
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
            resetKeyState();
            clearKeyBuffer();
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
            av_fireTargets = 0;
            dropIncrement = 0;
            resetCombo();
            shotTravel = shotSpeed;
            fireTime = now();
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
            Effects.spawn(69, launcherX, launcherY, 0, 0, now(), 1000);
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
        markDirty(8);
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
            int offset;
            for (piece = (byte) (7 + nextRandom(5)); !isSpecialAllowed(gameMode, piece); piece = 7 + ((offset = piece - 7) + 1) % 5) {}
            chosen = 1;
        } else {
            chosen = 0;
        }
        while (true) {
            if (chosen != 0) {
                if (!isSpecialPiece((byte) piece) && !isColorInPlay((byte) piece)) {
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
        int height;
        int rows;
        int filledRows = (rows = (height = boardBottomY - boardTopY) >> 5) * fillLevel / 9;
        filledRows += 0;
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
                int blocker;
                setCell(row, column,
                        (blocker = gameMode != 5 && row != 0 ? nextRandom(100) <= (gameMode == 4 ? blockerChanceAlt[difficulty] : blockerChance[difficulty]) ? 1 : 0 : 0) != 0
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
        stageTimes[slot] = now();
        // Changing the main stage restarts sub-stage slot 1.
        if (slot == 0) {
            stages[1] = 0;
        }
    }

    public static final void nextStage(int slot) {
        stages[slot]++;
        stageTimes[slot] = now();
        if (slot == 0) {
            stages[1] = 0;
        }
    }

    public static final void nextStageAfter(int slot, int delay) {
        int time;
        if ((time = now()) - stageTimes[slot] > delay) {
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
                    stopShot();
                    return;
                }
                int hit;
                if ((hit = checkCollision(x, y)) == 2) {
                    stopShot();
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
                matchedOnHit = isMatchAt(hitRow, hitColumn, flyingPiece);
                highlightCell(hitRow, hitColumn);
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
                    av_fireTargets = countFireTargets(hitRow, hitColumn);
                    nextStage(1);
                } else if (stages[1] == 1) {
                    nextStageAfter(1, shotType == 8 ? 300 + av_fireTargets * 300 / 3 : 200);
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
        clearCell(row, column, false, true);
        releaseNeighbors(row, column);
        updateAround(row, column);
        Effects.spawn(23, column, row, 9, randomInt(32), now(), 1500);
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
            applyModeRules(hitRow, hitColumn);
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
            Effects.spawn(72, popLabel, 0, 96, -1, now() + 900, 1700);
        } else if (dropLabel >= 0) {
            Effects.spawn(71, dropLabel, 0, 96, -1, now() + 900, 1700);
        }
        if (poppedCount == 0 && shotType == 10) {
            Effects.spawn(27, hitColumn, hitRow, 0, 0, now(), 600);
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
                popPoints = 0 + poppedCount * 10;
            } else if (poppedCount >= 3) {
                int extra = 0;
                for (int count = poppedCount - 3; count > 0; count--) {
                    extra += count;
                }
                popPoints = 0 + (10 + extra * 10 - poppedCount + 3);
            }
        }
        int points;
        if ((points = popPoints + droppedCount * droppedCount * 10) > 0) {
            setScore(score + points);
            Effects.spawn(70, x, y, 96, points, now() + 500, 1000);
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
                    Effects.spawn(23, column, row, type, randomInt(32), now(), row == 0 ? 1500 : 400);
                }
            }
            if (changed != 0) {
                lastConvertTime = now();
                return true;
            }
        }
        return false;
    }

    private static void placePiece(int x, int y) {
        int row = rowAt(y);
        int column = columnAt(x);
        setCell(row, column, flyingPiece);
        if (gameMode == 5) {
            markedCells[row][column] = false;
        }
        drawCell(offscreenGraphics, row, column, flyingPiece, false);
        int clusterSize = countCluster(row, column, flyingPiece);
        clearClusterMarks();
        if (clusterSize >= 3) {
            popCluster(row, column, flyingPiece);
        } else if (gameMode == 3) {
            int pieces;
            // In mode 3, a cluster too small to pop pushes one row per six counted pieces. It
            // stops early if pushRow returns false.
            for (int rowsToAdd = (pieces = countPieces((byte) -2)) / 6; rowsToAdd > 0 && pushRow(); rowsToAdd--) {}
            markDirty(4);
        }
        // An angle of -1 makes advanceShot do nothing until the next trace.
        shotAngle = -1;
    }
}
