import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements Runnable {
    public static boolean inputEnabled;
    public static int modeValue;
    public static int stateValue;
    public static DataInputStream dataStream;
    public static int tickCount;
    public static int cursorIndex;
    public static int itemIndex;
    public static int lastResult;
    public static int depth;
    public static int attemptCount;
    public static int columns;
    public static int rows;
    public static int timeValue;
    public static int boardBottom;
    public static int bCount;
    public static final int LIMIT;
    // Row/column offset pairs of the six neighbouring cells.
    public static final byte[] NEIGHBOR_OFFSETS;
    public static final byte[] glyphData;
    public static Clock renderer;
    public static boolean gameOver;
    /**
     * -1 marks an empty cell. Otherwise the cell holds a tile value, with 50 added while a search
     * has marked it.
     */
    public static byte[][] board;
    public static int dropRow;
    public static int baseLine;
    public static int lastSignal;
    public static boolean hintActive;
    public static byte currentTile;
    public static byte byteSlotA;
    public static int ownedTiles;
    public static int animTicks;
    public static boolean animating;
    public static int bestScore2;
    /**
     * cursorY and bestScore2 hold the cursor position in 20.12 fixed point.
     */
    public static int cursorY;
    public static int cursorRow;
    public static int comboCount;
    public static int boardMin;
    public static int boardTop;
    /**
     * The number of occupied cells, kept in step by setTile and removeTile.
     */
    public static int remainingTiles;
    public static int chainCount;
    public static int animTicks2;
    public static int score;
    public static int maxDeltaX;
    public static int maxDeltaY;
    public static int phase;
    public static boolean flipFlag;
    public static boolean[][] cellVisible;
    public static int gapTicks;
    public static int effectIndex;
    public static byte nextTileType;
    private static int clipX2;
    private static int clipY2;
    private static int clipWidth2;
    private static int clipHeight2;
    public static byte playing;
    /**
     * 0 after stopGame, 1 after startSession or pauseSession, 2 after resumeGame2, 3 after
     * endRound. stopGame pauses only from 2 or above.
     */
    public static int gameState;
    public static boolean firstTurn;
    public static byte boardCols;
    public static int menuSelection;
    public static int animTick;
    public static int animSpeed;
    public static int cameraX;
    public static int cameraY;
    public static int cooldown;
    public static boolean isGameOver;
    public static int firstSeenTime;
    public static boolean soundOn3;
    public static int nextLevel;
    public static boolean hasMoved;
    public static boolean hasBlocked;
    public static boolean canUndo;
    public static int chosenLevel;
    public static final int[] levelFlags;
    public static int listSize;
    public static Image backBuffer;
    public static Graphics backBuffer2;
    public static int marginTop;
    public static int baseOffset;
    public static int comboCount2;
    public static int bestScore3;
    public static int originX;
    public static int hitCount;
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

    private static final boolean tryPlaceTile() {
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
            for (int row = 0; row < rows; row++) {
                for (int col = columns - 1; col >= 0; col--) {
                    if (board[row][col] == kind) {
                        if (skip == 0) {
                            board[row][col] = (byte) nextRandom(7);
                            TextUtil.spawn(21, col, row, 0, 0, getSessionSeed(), 600);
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

        for (int col = columns - 1; col >= 0; col--) {
            for (int row = rows - 1; row >= 0; row--) {
                byte cell = board[row][col];

                if (kind == -2 && isBasicKind(cell) || cell == kind) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Increments remainingTiles unconditionally. Call it only on an empty cell so that the count
     * still equals the number of occupied cells.
     */
    private static void setTile(int row, int col, byte tile) {
        board[row][col] = tile;
        remainingTiles++;
    }

    public static final int handleTap(int fx, int fy) {
        int x = fromFixed(fx);
        int y = fromFixed(fy);
        int col = toColumn(x);
        int row = toRow(y);

        // Searches two columns and one row either side of the tapped cell. A hit needs |dx| <=
        // maxDeltaX and |dy| < maxDeltaY from the cell's pixel position.
        for (int c = col - 2; c <= col + 2; c++) {
            for (int r = row - 1; r <= row + 1; r++) {
                if (c >= 0 && c < columns && r >= 0 && r < rows &&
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
                            // While animating with currentTile 10, each tap removes one tile and
                            // uses up one gapTicks. It returns 2 only when the last one is spent,
                            // otherwise 0.
                            if (animating && currentTile == 10 && gapTicks > 0) {
                                gapTicks--;
                                removeTile(r, c, false, false);
                                flagNeighbors(r, c);
                                if (gapTicks == 0) {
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
        if (autoScroll(fx)) {
            return 1;
        }

        recordPoint(
                fx,
                fy,
                false);
        return 0;
    }

    public static final boolean autoScroll(int fx) {
        // Each edge zone is 16 + bCount pixels wide. The left one works only below 270 and the
        // right one only above.
        boolean left = (fx < toFixed(16 + bCount) && ownedTiles < 270);
        boolean right = (!left && fx > toFixed(ScreenMetrics.width - 16 - bCount) && ownedTiles > 270);

        if (!left && !right) {
            return false;
        }

        // Mirrors ownedTiles about 270, so the next scroll must come from the other edge. For
        // example, 250 becomes 290 and 290 becomes 250. At exactly 270 neither edge fires.
        ownedTiles += (270 - ownedTiles) * 2;
        if (left) {
            recordPoint(
                    toFixed(16),
                    cursorY,
                    false);
        } else {
            recordPoint(
                    toFixed(
                            ScreenMetrics.width - 16),
                    cursorY,
                    false);
        }
        return true;
    }

    public static final void snapCursorToCell() {
        int fx = bestScore2;

        int fy = cursorY;
        int rx = fromFixed(fx);
        int ry = fromFixed(fy);

        int col = toColumn(rx);
        int row = toRow(ry);

        long bestDist = Long.MAX_VALUE;
        int bestTileX = -1, bestTileY = -1;
        int bestCol = -1, bestRow = -1;

        for (int c = col - 2; c <= col + 2; c++) {
            for (int r = row - 1; r <= row + 1; r++) {
                if (c >= 0 && c < columns && r >= 0 && r < rows) {

                    // Only cells of the current row parity are usable
                    if ((flipFlag && (r & 1) != (c & 1)) ||
                            (!flipFlag && (r & 1) == (c & 1))) {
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

            animTicks = 0;
            recordPoint(
                    toFixed(bestTileX),
                    toFixed(bestTileY), true);

            if (animating) {
                setEventTime(0, 0);

                cursorRow = bestCol;
                comboCount = bestRow;

                if (currentTile == 7) {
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

                    currentTile = bestChoice;

                    // canMatchType accepts a kind already on the board, or any kind once no basic
                    // tile is left. The reroll stops only when it accepts.
                    if (!canMatchType(currentTile))
                        while (!canMatchType(currentTile)) {
                            currentTile = (byte) nextRandom(7);
                        }
                    return;
                }
            }
        } else if (animating) {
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
                (kind == -2 && isBasicKind(cell)) || kind == -1 || kind == cell)) {

            return true;
        }

        return false;
    }

    public static final void updateZoom() {
        if (!animating) {
            int gap = boardBottom - fromFixed(cursorY);
            int fromCenter = fromFixed(bestScore2) - (ScreenMetrics.width >> 1);
            boolean nearBottom = gap < 32 &&
                    (fromCenter < 0 ? -fromCenter : fromCenter) < 96;

            int oldLevel = baseLine;
            // The target is 72. It is 54 when the cursor is within 32 pixels above boardBottom and
            // within 96 pixels of the screen centre, and 36 when within 16 pixels. lastSignal
            // changes only when the target does.
            baseLine = nearBottom ? (gap < 16 ? 36 : 54) : 72;

            if (oldLevel != baseLine) {
                lastSignal = baseLine;
            }
        }
        if (dropRow != lastSignal) {
            // Parsed as (dropRow + lastSignal) >> 1, which moves halfway toward the target and
            // rounds down. From 72 toward 36 it gives 54, 45, 40, 38, 37, 36.
            dropRow = dropRow + lastSignal >> 1;
        }
    }

    /**
     * Inverse of toPixelX. Division truncates toward zero, so an x up to attemptCount - 1 pixels
     * left of the first column still gives column 0. Callers check bounds.
     */
    public static final int toColumn(int x) {
        return (x - bCount - 16) / attemptCount;
    }

    public static final int toPixelX(int col) {
        return bCount + col * attemptCount + 16;
    }

    public static final int toRow(int y) {
        // Rows are 32 pixels high. Parsed as (y - boardTop) >> 5, which rounds down. Example:
        // boardTop 40 and y 105 give 65 >> 5 = 2.
        return y - boardTop >> 5;
    }

    public static final int toPixelY(int row) {
        return boardTop + (row << 5);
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

            // isFreeTile skips marked cells. Without it, a count with kind -1 would revisit cells
            // endlessly, because a marked cell still matches -1.
            if (isFreeTile(r, c)) {
                count += floodCount(r, c, kind);
            }
        }

        return count;
    }

    /**
     * Recursion ends because removeTile empties each cell before its neighbours are visited. Each
     * level calls flagNeighbors only after its neighbours are cleared.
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

        flagNeighbors(row, col);
    }

    public static final boolean clearAnyNeighbor(int row, int col, int kind) {
        boolean wasCleared = false;

        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];
            wasCleared = (wasCleared || clearIfMatch(r, c, kind));
        }

        return wasCleared;
    }

    /**
     * Hides matching, visible cells connected to the start. Setting cellVisible to false first is
     * what ends the recursion. Returns true only when the start cell itself was hidden.
     */
    public static final boolean clearIfMatch(int row, int col, int kind) {
        if (inBounds(row, col) &&
                cellVisible[row][col] &&
                matchesTile(row, col, kind)) {

            cellVisible[row][col] = false;
            addDirty(4);

            for (int i = 5; i >= 0; i--) {
                int r = row + NEIGHBOR_OFFSETS[i << 1];
                int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];
                clearIfMatch(r, c, kind);
            }
            return true;
        }
        return false;
    }

    public static final boolean inBounds(int row, int col) {
        if (col < 0 || col >= columns || row < 0 || row >= rows) {
            return false;
        }
        return true;
    }

    public static final boolean isFreeTile(int row, int col) {
        if (inBounds(row, col) && board[row][col] != -1 && board[row][col] < 50) {
            return true;
        }
        return false;
    }

    // Adding 50 marks a cell as visited during a flood fill
    public static final void markVisited(int row, int col) {
        // Tile values must stay below 50 so that unmarkAll and isFreeTile can tell marks apart,
        // and below 78 so that the sum still fits in a byte. An empty cell stays -1.
        if (board[row][col] != -1) board[row][col] = (byte) (board[row][col] + 50);
    }

    public static final void unmarkAll() {
        for (int col = columns - 1; col >= 0; col--) {
            for (int row = rows - 1; row >= 0; row--) {
                if (board[row][col] >= 50) board[row][col] = (byte) (board[row][col] - 50);
            }
        }
    }

    /**
     * Occupied neighbours no longer linked to row 0 are removed with withColor set, together with
     * everything attached to them.
     */
    public static final void flagNeighbors(int row, int col) {
        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];

            if (matchesTile(r, c, -1) &&
                    !isSafeToClear(r, c)) {
                removeTile(r, c, true, false);
                propagate(r, c, true);
            }
        }
    }

    /**
     * Removes every occupied cell connected to the start, whatever its kind. Emptied cells end the
     * recursion.
     */
    public static final void propagate(int row, int col, boolean withColor) {
        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];

            if (matchesTile(r, c, -1)) {
                removeTile(r, c, withColor, false);
                propagate(r, c, withColor);
            }
        }
    }

    /**
     * Neighbours with values 13 to 20 also call applyMove and add one to chainCount before
     * removal, on top of the count that removeTile adds.
     */
    public static final void explodeNeighbors(int row, int col) {
        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];

            if (matchesTile(r, c, -1)) {
                byte by;
                if ((by = board[r][c]) >= 13 && by <= 20) {
                    chainCount++;
                    applyMove(r, c);
                }

                removeTile(r, c, false, true);
                flagNeighbors(r, c);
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
            animTicks2++;
        } else {
            chainCount++;
        }

        board[row][col] = -1;

        // remainingTiles drops only for an occupied cell, matching the early return above.
        remainingTiles--;

        drawHighlight(
                backBuffer2,
                toPixelX(col),
                toPixelY(row));

        if (withColor)
            boardMin--;
        int x = toPixelX(col);
        int y = toPixelY(row);

        int sessionSeed = getSessionSeed();

        if (withColor) {

            TextUtil.spawn(
                    73,
                    x, y, col, row,
                    sessionSeed,
                    1500);

            TextUtil.spawn(
                    48 +
                            cell,
                    x, y, col, row,
                    sessionSeed,
                    1200);
        } else if (specialExplosion) {

            TextUtil.spawn(
                    24,
                    col,
                    row, cell,
                    randomBelow(32),
                    getSessionSeed(),
                    1700);

        } else if (byteSlotA == 10) {

            TextUtil.spawn(
                    27 +
                            cell, col, row, 0, 0,
                    sessionSeed,
                    distance(1500,
                            800 +
                                    effectIndex * 100));
        } else {

            TextUtil.spawn(
                    0 +
                            cell,
                    col, row, 0, 0,
                    sessionSeed,
                    distance(1200,
                            600 +
                                    effectIndex * 100));
        }

        // effectIndex grows with every removal and feeds the last spawn argument of later removals
        // in the two final branches.
        effectIndex++;
    }

    /**
     * canMove leaves +50 marks, so they are cleared here before the board is changed again.
     */
    public static final boolean isSafeToClear(int row, int col) {
        boolean stillConnected = canMove(row, col);

        unmarkAll();

        return stillConnected;
    }

    // True if the cell is connected to the top row through occupied cells
    private static final boolean canMove(int row, int col) {
        if (row == 0) {
            return true;
        }

        // The marks stop the search from looping. An early true return leaves them behind, so the
        // caller must run unmarkAll.
        markVisited(row, col);

        for (int i = 5; i >= 0; i--) {
            int r = row + NEIGHBOR_OFFSETS[i << 1];
            int c = col + NEIGHBOR_OFFSETS[(i << 1) + 1];

            if (isFreeTile(r, c) &&
                    canMove(r, c)) {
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

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if ((cell = board[row][col]) == kind)
                    return true;
                if (isBasicKind(cell))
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
     * Example: boardTop 40 and lowest row 3 give 40 + 96 + 16 = 152.
     */
    public static final int getBottomY() {
        for (int row = rows - 1; row >= 0; row--) {
            for (int col = columns - 1; col >= 0; col--) {
                if (board[row][col] != -1) {
                    return toPixelY(row) + 16;
                }
            }
        }
        return 0;
    }

    /**
     * Hides all in-bounds neighbours, whatever they hold. The centre cell keeps its flag.
     */
    public static final void clearMarks(int row, int col) {
        int r;
        for (int i = 5; i >= 0; i--) {
            int c, i2 = i << 1;
            if (inBounds(r = row + NEIGHBOR_OFFSETS[i2], c = col + NEIGHBOR_OFFSETS[i2 | 0x1])) {

                cellVisible[r][c] = false;

                addDirty(4);
            }
        }
    }

    /**
     * Turns every basic neighbour into a pickKind(false) tile. The last spawn argument is 300 + (n
     * - converted) * 100. With n = 3, the neighbours get 600, 500 and 400 and the centre gets 700.
     * Returns n as counted before conversion.
     */
    public static final int spreadFrom(int row, int col) {
        int r, c;
        int propagatedNeighbors = countMatches(row, col, -2);

        int sessionSeed = getSessionSeed();

        byte converted = 0;

        for (int i = 5; i >= 0; i--) {
            byte cell;
            int i2 = i << 1;
            if (inBounds(r = row + NEIGHBOR_OFFSETS[i2], c = col + NEIGHBOR_OFFSETS[i2 | 0x1]) &&
                    isBasicKind(cell = board[r][c])) {

                byte newTile = pickKind(false);

                board[r][c] = newTile;

                TextUtil.spawn(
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

        TextUtil.spawn(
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

        for (int row = rows - 1; row >= 0; row--) {
            byte cell;
            for (int col = columns - 1; col >= 0; col--) {

                if ((cell = board[row][col]) >= 13 && cell <= 20) {
                    bombCount++;
                }

                if (row != excludeRow || col != excludeCol) {

                    if (cell == 14) {

                        TextUtil.spawn(
                                26,
                                col, row, col, row,
                                getSessionSeed(),
                                600);
                    } else if (cell >= 15 && cell <= 20) {

                        board[row][col] = (byte) (cell - 1);

                        addDirty(4);

                        TextUtil.spawn(22, col, row, cell, 0,
                                getSessionSeed(),
                                300);
                    }
                }
            }
        }
        // When every remaining tile is in 13 to 20, applyMove runs on each. This relies on
        // remainingTiles equalling the number of occupied cells.
        if (!gameOver && bombCount == remainingTiles) {
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = columns - 1; col >= 0; col--) {
                    byte cell;
                    if ((cell = board[row][col]) >= 13 && cell <= 20) {
                        applyMove(row, col);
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
            if ((id = TextUtil.typeAt(i)) == 77 || id == 71 || id == 72) {
                TextUtil.slotTimes[i] = -1L;
            }
        }
    }

    /**
     * Saves the current clip so that restoreClip2 can put it back. restoreClip2 reuses whatever
     * was saved last.
     */
    public static final void paintAll(Graphics g) {
        clipX2 = g.getClipX();
        clipY2 = g.getClipY();
        clipWidth2 = g.getClipWidth();
        clipHeight2 = g.getClipHeight();
    }

    public static final void restoreClip2(Graphics g) {
        setClipRect(g, clipX2, clipY2, clipWidth2, clipHeight2);
    }

    public static void handleKey(int keyCode) {
        if (inputEnabled) {

            handleCommand(keyCode);

            int state;
            // handleCommand sees every key. The codes below act only while getCurrentIndex()
            // returns 100.
            if ((state = getCurrentIndex()) != 100) {
                return;
            }

            switch (keyCode) {

                case 8739:
                    playing = -1;
                    break;

                case 17476:
                    fillBoard(0);
                    break;

                case 34945:
                    for (int col = columns - 1; col >= 0; col--) {
                        for (int row = rows - 1; row >= 0; row--) {
                            cellVisible[row][col] = !cellVisible[row][col];
                        }
                    }

                    addDirty(4);
                    break;

                case 21845:
                    showScorePopup(score + 25000);
                    break;

                case 21862:
                    showScorePopup(score + 400);
                    break;

                case 21879:
                    showScorePopup(score + 50);
                    break;

                case 4369:
                    setTimer(60);
                    break;
            }

            // The low byte holds two decimal digits
            if (keyCode >= 209664 && keyCode <= 209681) {
                byte value;
                int digits = keyCode & 0xFF;
                // Example: 209681 has low byte 0x11, giving 1 * 10 + 1 = 11. Values above 11 are
                // ignored.
                if ((value = (byte) (((digits & 0xF0) >> 4) * 10 + (digits & 0xF))) <= 11) {
                    playing = value;
                }
            }
        }
    }

    public static boolean isSupported() {
        return true;
    }

    public static final int getSessionSeed() {
        return renderer.time;
    }

    public static void initPhase() {
        phase = getPrimaryValue();
    }

    public static void startSession() {
        TextUtil.init();

        gameState = 1;
    }

    public final void resumeGame2() {
        if (gameState < 1) {
            startSession();
        }

        resetGameState();

        gameState = 2;
    }

    public static void finishFrame() {
        updateFrame();
    }

    public static void beginRecording() {
        endRound(true);

        gameState = 3;
    }

    public static void beginReplay() {
        endRound(false);

        gameState = 3;
    }

    public static void pauseSession() {
        pauseRenderer();

        gameState = 1;
    }

    public final void stopGame() {
        if (gameState >= 2) {
            pauseSession();
        }

        TextUtil.release();
        gameState = 0;
    }

    public static boolean isWon() {
        return (phase == 6);
    }

    public static boolean hasPlacedTiles() {
        return (remainingTiles > 0);
    }

    public static final void setDifficulty(int level) {
        boardCols = (byte) clamp(level, 3, 5);
    }

    public static void resetToEasy() {
        setMode(3, 36);
    }

    public static void resetToNormal() {
        setMode(9, 16);
    }

    public static void resetToHard() {
        setMode(5, 11264);
    }

    public static void resetToExpert() {
        setMode(9, 1040);
    }

    public static void setupTimer() {
        setMode(9, 64);
    }

    public static void setupDuel() {
        setMode(3, 64);
    }

    public static void setupQuick() {
        setMode(3, 4);
    }

    public static void setupClassic() {
        setMode(3, 4);
    }

    public static void setupZen() {
        setMode(3, 20);
    }

    public static void setupBlitz() {
        setMode(9, 0);
    }

    public static void setupRace() {
        setMode(9, 1024);
    }

    public static void updateUndoState() {
        canUndo = (
                remainingTiles == 0 ||
                        isGameOver);
    }
}
