import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements Runnable {
    public static Graphics g;
    public static int screenWidth;
    public static int screenHeight;
    private static final int[] commandStack = new int[16];
    private static boolean isPaused;
    private static int[] channelOwner = {-1, -1, -1};
    private static final int[] stringOffsets = new int[191];
    public static final int[] charTable = new int[91];
    public static int[] stats;
    public static int activeSlot;
    public static int cursor;
    public static int menuIndex;
    private static byte[][] imageData;
    private static boolean redrawPending;
    public static int voiceCount;
    public static int[] audioFrames;
    public static int optionIndex;
    public static int sampleCount;
    private static int playCount;
    public static int tickCount;
    private static int[] layoutValues;
    private static int nextLevel;
    private static Handle handle;
    private static int bufferIndex;
    public static int rankValue;
    public static final byte[] cellData;
    public static final byte[] rowData;
    public static final int[] levelTable;
    public static int displayMode;
    public static int originValue;
    public static int pauseState;
    public static int rankThreshold;
    public static int pendingCount;
    public static int animFrame;
    private static int frameStyle;
    public static int[] bestTimes;
    public static byte difficulty3;
    public static boolean hasDataA;
    public static boolean hasDataB;
    public static boolean hasDataC;
    public static byte playState;
    public static boolean timerActive;
    public static final byte[] modeTiles;
    public static boolean isTitleScreen2;
    public static byte boardCols;
    public static byte cursorCol;
    public static byte cursorRow;
    public static byte queueKind;
    public static byte savedY;
    public static byte[][] recordData;
    public static int levelNumber;
    public static String levelLabel;
    public static int modeCursor;
    public static int bestRow1;
    public static int bestCol1;
    public static int lastStatus;
    public static int menuSlotJ;
    public static int menuSlotK;
    public static int menuChoice;
    public static int lastSelection;
    public static int bonusCount;
    public static final int[] timerTable;
    private static int scrollOffset;
    private static int viewState;
    public static int shakeAmount;
    public static int boardLeft;
    public static boolean needsRedraw;
    public static int sessionStart;
    public static int timeLeft;
    public static int shiftX;
    public static int shiftY;
    private static int lastCode;
    public static int lastRepaint;
    public static boolean isTitleScreen;
    private static boolean needsLayout;

    private void showCellInfo(int time) {
        // The tooltip waits until more than 1000 elapsed ticks and more than 500 since the key
        // went down.
        if (getElapsedTicks() > 1000 && time - getKeyDownTime() > 500) {
            if (isAtOrigin()) {
                drawTooltip(shiftX + menuSlotJ, shiftY - menuSlotK, getString(19));
                return;
            }
            byte type = cellType(cursorCol, cursorRow);
            // Type 15 is treated as an empty cell here and in drawLevelGrid, so it gets no
            // tooltip.
            if (type != 15) {
                int firstRank = cellLinkA(cursorCol, cursorRow);
                int secondRank = cellLinkB(cursorCol, cursorRow);
                // A second rank of 5 means there is no second link. The single-label message 163
                // is used and the second label stays null.
                int messageKey = (secondRank != 5) ? 164 : 163;
                String firstLabel = getLabel(firstRank);
                String secondLabel = (secondRank == 5) ? null : getLabel(secondRank);
                String pWrong = TextUtil.format(messageKey, firstLabel, secondLabel, null, null, null, null, null, null, null, null);
                drawTooltip(shiftX + menuSlotJ, shiftY - menuSlotK, pWrong);
            }
        }
    }

    public static final void drawTooltip(int x, int y, String text) {
        // This is half the cell height plus 9: 47 at the origin, 27 elsewhere.
        int cellHalf = ((isAtOrigin() ? 76 : 36) >> 1) + 9;
        // The text may use up to three quarters of the screen, for example 180 of 240.
        int maxTextW = (ScreenMetrics.width * 3) >> 2;
        int maxTextH = (ScreenMetrics.height * 3) >> 2;
        int size = measureLines(maxTextW, maxTextH, text, 2, 2);
        // measureLines packs the text width into the upper 16 bits and the height into the lower
        // 16.
        int textW = (size & 0xFFFF0000) >> 16;
        int textH = size & 0x0000FFFF;

        // Place the box above the point when it sits in the lower half.
        boolean below = y > ScreenMetrics.height - y;

        int pad = textWidth(2, "X");
        int padV = fontHeight(2) >> 1;

        int boxW = textW + (pad << 1);
        int boxH = textH + (padV << 1);
        int boxX = x - (boxW >> 1);
        // This keeps a 3 px margin from the screen edge. With width 240, boxW 100 and x 220, boxX
        // moves from 170 to 137.
        if (boxX + boxW > ScreenMetrics.width) {
            boxX = ScreenMetrics.width - boxW - 3;
        } else if (boxX < 0) {
            boxX = 3;
        }
        // The 12 px gap between the box and the cell leaves room for the pointer sprite drawn
        // last. When the point is in the lower half the box ends above the cell, otherwise it
        // starts below it.
        int boxY = below ? y - cellHalf - boxH - 12 + 2 : y + cellHalf + 12 + 2;

        setViewport(boxX, boxY, boxW, boxH);

        g.setColor(0x1155);
        drawRect(g, 2, 2, screenWidth - 4, screenHeight - 4);
        g.setColor(0x99EE00);
        drawHorizontalLine(g, 2, 1, (screenWidth - 3));
        drawHorizontalLine(g, 2, (screenHeight - 2), (screenWidth - 3));
        drawVerticalLine(g, 1, 2, screenHeight - 3);
        drawVerticalLine(g, (screenWidth - 2), 2, screenHeight - 3);

        g.setColor(0x338811);
        // The edge lines run from 2 to size - 3, which leaves the corner pixels at offset 1 empty.
        // The four dots below fill them.
        drawHorizontalLine(g, 2, 0, (screenWidth - 3));
        drawHorizontalLine(g, 2, (screenHeight - 1), (screenWidth - 3));
        drawVerticalLine(g, 0, 2, screenHeight - 3);
        drawVerticalLine(g, (screenWidth - 1), 2, screenHeight - 3);
        drawRect(g, 1, 1, 1, 1);
        drawRect(g, (screenWidth - 2), 1, 1, 1);
        drawRect(g, 1, (screenHeight - 2), 1, 1);
        drawRect(g, (screenWidth - 2), (screenHeight - 2), 1, 1);

        clearBoard();

        // This shifts the wider text area left by half the difference so it shares the box's
        // centre. With maxTextW 180 and boxW 120 the shift is 30.
        drawWrappedText(g, boxX - ((maxTextW - boxW) >> 1), boxY + ((padV * 3) >> 2), maxTextW, maxTextH, text,
                2, 2, 0x11);

        // Sprite 44 hangs below a box placed above the point; sprite 45 sits on top of a box
        // placed below it.
        drawSprite(g, below ? 44 : 45, x, below ? boxY + boxH + 12 - 2 : boxY + 2);
    }

    public static String getHint() {
        return getString(lastSelection);
    }

    public static String getStatusText() {
        // bestTimes is indexed from board size 3, so boardCols must be at least 3.
        return TextUtil.formatValues(166, levelNumber, bestTimes[boardCols - 3], -1, -1, -1, -1, -1, -1, -1, -1);
    }

    public static final String getLabel(int i) {
        return getString(i == 4 ? 144 : 140 + i);
    }

    public static void showTitle() {
        drawMainMenu();
    }

    public static final void drawMainMenu() {
        if (isPlaying()) {
            drawWorldMap();
            resetScroll();
            drawMenuPanel(20, 0, 312, 415, 2);
        }
        drawMenuItems(true);
    }

    public static void showRankUpNotice() {
        showMessage(getString(6), (byte) 2);
    }

    public static void showConfirmMessage() {
        showDialog(getString(9), false, (byte) 2);
    }

    public final void selectSubMenu() {
        openSubMenu();
    }

    public static void redrawMenu() {
        drawMainMenu();
    }

    public static void showWorldMap() {
        drawWorldMap();
    }

    public final void openExitPrompt() {
        showExitPrompt();
    }

    public static void refreshMenu() {
        drawMainMenu();
    }

    public static void repaintMenu() {
        drawMainMenu();
    }

    public static void renderMenu() {
        drawMainMenu();
    }

    public static void showModeMessage() {
        showMessage(getString(134 + menuChoice), (byte) 2);
    }

    public static void showNotice() {
        showMessage(getString(20), (byte) 2);
    }

    public static void showConfirmNotice() {
        showDialog(getString(21), false, (byte) 2);
    }

    public final void selectDetails() {
        openDetails();
    }

    public static void refreshView() {
        refreshScreen();
    }

    public static void refreshPanel() {
        refreshScreen();
    }

    public static void refreshDisplay() {
        refreshScreen();
    }

    public static void refreshLayout() {
        refreshScreen();
    }

    public final void drawBoardScreen() {
        int time = getClockValue();
        if (isPlaying()) {
            drawWorldMap();
            drawEffects(time);
            resetScroll();
        }
        if (menuChoice == 0) {
            drawTitle();
            finishScreen(false);
            return;
        }
        drawCursors(true);
        showCellInfo(time);
        finishScreen(true);
    }

    private static void drawTitle() {
        // The panel height is 93 above the text, the wrapped text height, and 56 below it.
        setViewport(54, 126, 250, 93 + wrappedHeight(208, 122, getString(131), 0, 2) + 56);
        drawFrameBorder();
        for (int i = 2; i >= 0; i--) {
            // The three mode tiles sit at quarter widths: 60, 120 and 180 on a 240 px screen.
            int x = ((i + 1) * screenWidth) >> 2;
            drawMapTile(g, x, 61, modeTiles[i], false);
            if (i == modeCursor) {
                drawSprite(g, 46, x, 29);
                String textTitle = getString(131 + i);
                drawWrappedText(g, 16, 93, 208, screenHeight >> 1, textTitle, 0, 2, 0x11);
            }
        }

        clearBoard();
    }

    public static void showStatus() {
        drawWorldMap();
        drawSelectMenu();
        drawEffects(getClockValue());
        finishScreen(false);
    }

    public static void showRank() {
        drawMainMenu();
    }

    public static void showRankUp() {
        showMessage(getString(6), (byte) 3);
    }

    public static void showRankDown() {
        drawMainMenu();
    }

    public static void showScores() {
        drawWorldMap();
    }

    public static void showExitPrompt() {
        drawWorldMap();
        recordTime(7318521212830030L);
        drawFrameBorder();
        clearBoard();

        drawOverlay(true, 0, 0);
        resetScroll();
    }

    public final void showItemMenu() {
        showMessage(isGamePaused() ? getString(152) : getString(146 + menuChoice), (byte) 2);
    }

    public final void showItemMenu2() {
        showMessage(isGamePaused() ? getString(159) : getString(153 + menuChoice), (byte) 3);
    }

    public static void showLevelPrompt() {
        showMessage(getString(lastStatus == 1 ? 160 : 161), (byte) 3);
    }

    public static void showLevelMenu() {
        drawWorldMap();
        drawSelectMenu();
        drawEffects(getClockValue());
        finishScreen(false);
    }

    public static void showHelpPrompt() {
        showMessage(getString(162), (byte) 3);
    }

    public static void showRetry() {
        drawWorldMap();
        drawEffects(getClockValue());
        finishScreen(false);
        resetScroll();
    }

    public static void showRetry2() {
        drawWorldMap();
        drawEffects(getClockValue());
        resetScroll();
        finishScreen(false);
    }

    public static void showHelpLine() {
        showMessage(getString(2), (byte) 2);
    }

    public static void redrawView() {
        refreshScreen();
    }

    public static void redrawPanel() {
        refreshScreen();
    }

    public static void redrawDisplay() {
        refreshScreen();
    }

    public static void showInfo4() {
        showMessage(getString(167), (byte) 2);
    }

    public final void showPlayerLine() {
        updateFrame();
        showMessage(getPlayerLine(), (byte) 2);
    }

    public static String getPlayerLine() {
        return TextUtil.format(168, levelLabel, TextUtil.formatNumber(bestRow1),
                TextUtil.formatNumber(bestCol1), null, null, null, null, null, null, null);
    }

    public static boolean isLowRank() {
        if (getRank(boardCols) > difficulty3) {
            return true;
        }
        return false;
    }

    public static void showRankNotice() {
        // difficulty3 is shown with the same offset of 3 that boardCols - 3 uses.
        showMessage(TextUtil.formatValues(169, 3 + difficulty3, -1, -1, -1, -1, -1, -1, -1, -1, -1), (byte) 2);
    }

    public static void showFinalNotice() {
        showMessage(getString(170), (byte) 2);
    }

    public static final void drawWorldMap() {
        setLevel(10083839);

        // Scrolling background layer, three by three tiles.
        for (int i = 2; i >= 0; i--) {
            for (int j = 2; j >= 0; j--) {
                // The x value wraps over width + 240 and is then shifted by -120, so tiles enter
                // and leave 120 px off screen. At tickCount 0 with i = j = 0 the tile sits at
                // -120, and it moves one pixel every two ticks.
                drawSpriteFrame(g, 59, (((j * 120) << 2) / 3 + ((i * 120) >> 1) + (tickCount >> 1))
                        % (ScreenMetrics.width + 240) - 120,
                        (ScreenMetrics.height * 5) / 12 + ((j * 74) >> 2) - (((i * 74) << 2) / 3) - menuSlotK,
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
            drawSprite(g, 50, x, y);
            x -= 2;
        }

        x = mapX + 352;
        while (x <= ScreenMetrics.width) {
            drawSprite(g, 51, x, y);
            x += 2;
        }

        // The map is stacked upward in fixed steps: 136 for the base, 72 per row, 72 for the top
        // row and 60 for the cap. getGridWidth must use the same steps.
        y -= 136;
        drawSprite(g, 47, mapX, y);
        drawSprite(g, 48, mapX, y);
        drawSprite(g, 49, mapX + 352, y);

        // One segment per extra board row.
        for (int i = boardCols - 1; i > 0; i--) {
            y -= 72;
            drawSprite(g, 52, mapX, y);
        }

        y -= 72;
        drawSprite(g, 53, mapX, y);
        y -= 60;
        drawSprite(g, 54, mapX, y);

        if (needsRedraw) {
            drawSprite(g, 57, mapX + boardLeft, mapY - 76);
        }

        drawLevelGrid();
        recordTime(8612216858L);
        drawTextLine(0, g, levelLabel, screenWidth, screenHeight >> 1, 0xA);
        clearBoard();
    }

    private static final void drawCursors(boolean withHint) {
        if (withHint) {
            drawCursorHint();
        }
        drawSelection(cursorCol, cursorRow, 0);
    }

    private static final void drawSelectMenu() {
        drawSelection(cursorCol, cursorRow, 1);
    }

    private static final void drawCursorHint() {
        drawSelection(queueKind, savedY, 2);
    }

    // Draws the four corners of a selection frame around a cell or the cursor.
    private static final void drawSelection(byte c, byte r, int mode) {
        // Modes 1 to 3 use corner sprite 43 and mode 0 uses 42. Mode 2 frames cell (c, r) at the
        // point that centerOn leaves in bestRow1 and bestCol1.
        updateView(mode == 1);

        int elapsed = getElapsedTicks();
        int key = mode != 1 && mode != 2 && mode != 3 ? 42 : 43;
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
        int sb = 0;
        if (mode == 1) {
            sb = randomInt((getClockValue() >> 2) % 180, 24);
        } else if (mode == 0) {
            // Shift binds looser than minus, so this is (500 - d) * 128 / 3 / 500. With d = 0 it
            // gives 64000 / 3 / 500 = 42, and with d = 500 it gives 0.
            sb = (500 - distance(500, elapsed) << 5 << 2) / 3 / 500;
        }

        int dw = 48 + sb;
        int dh = getPanelHeight(sb);

        int left = destX - (dw >> 1);
        int top = destY - (dh >> 1);
        int x = left + menuSlotJ;
        int y = top - menuSlotK;

        // Frames 0 to 3 are the top-left, top-right, bottom-left and bottom-right corners.
        drawSpriteFrame(g, key, x, y, 0);
        drawSpriteFrame(g, key, x + dw, y, 1);
        drawSpriteFrame(g, key, x, y + dh, 2);
        drawSpriteFrame(g, key, x + dw, y + dh, 3);
    }

    public static final int getPanelHeight(int i) {
        return (isAtOrigin() ? 77 : 43) + i + 9;
    }

    private static void drawLevelGrid() {
        updateFrame();
        // capacity divides at two places below, so bestCol1 must not be zero once any cell is
        // powered.
        int capacity = bestCol1;
        int bpow = 0;
        for (int i = boardCols - 1; i >= 0; i--) {
            for (int j = 2; j >= 0; j--) {
                int x = columnX(j);
                int y = rowY(i);
                byte dir = cellType(j, i);
                boolean cf = getCellCount(j, i) == 1;
                boolean t = cellOwner(j, i) == 1;
                if (dir != 15) {
                    paintAll(g);
                    // Clipping to the 40x36 cell keeps the bobbing or shaking sprite inside it
                    // until restoreClip2.
                    setClipRect(g, x, y, 40, 36);
                    int color = getCellColor(j, i);
                    // Colour 3 flickers on roughly one frame in five.
                    g.setColor(color == 3 && randomBelow(5) == 0 ? 0xEEBBEE : 0x330033);
                    drawRect(g, x, y, 40, 36);
                    boolean power = cellPower(j, i) > 0;
                    int centerX = x + 20;
                    int centerY = y + 18;
                    int spriteX = centerX;
                    int spriteY = centerY;
                    if (color == 0) {
                        // The phase offset (i * 3 + j) * 700 keeps neighbouring cells from bobbing
                        // in step.
                        spriteY = spriteY + 3 + randomInt((getClockValue() + (i * 3 + j) * 700) * 9 >> 4, 9);
                    } else if (color == 2) {
                        spriteX += randomInt((getClockValue() << 1) + (i * 3 + j) * 1000, 1);
                    }
                    // Powered cells use the frame set 7 higher.
                    drawSpriteFrame(g, 40, spriteX, spriteY, dir + (power ? 7 : 0));

                    restoreClip2(g);
                    if (t) {
                        drawSprite(g, 58, x + 20, y + 36);
                    }
                    if (power) {
                        int elapsed = getClockValue();
                        // Only one powered cell per interval spawns an effect, in turn.
                        boolean flipflop = (timeLeft < 0 ? -timeLeft : timeLeft) % capacity == bpow;
                        // The spawn interval shrinks as capacity grows: capacity 4 gives 1200 / 4
                        // = 300 between effects. centerY > 0 skips cells above the top edge.
                        if (elapsed - sessionStart > (1200 / capacity) && flipflop && centerY > 0) {
                            TextUtil.addEffect(101, centerX - menuSlotJ,
                                    centerY + menuSlotK, j, i, elapsed, 360);
                            sessionStart = elapsed;
                            timeLeft++;
                        }
                        bpow++;
                    }
                    // Colour 1 emits sparks on ticks that are multiples of 10 or 13.
                    if (color == 1 && (tickCount % 10 == 0 || tickCount % 13 == 0)) {
                        TextUtil.addEffect(79, x + randomBelow(40) - menuSlotJ,
                                y + randomBelow(8) + menuSlotK, dir, 0, getClockValue(), 500);
                    }
                    int mask = cellMask(j, i);
                    // Mask bits 1 and 2 each add an eight-frame overlay.
                    if ((mask & 1) != 0) {
                        drawSpriteFrame(g, 66, x, y, tickCount & 7);
                    }
                    if ((mask & 2) != 0) {
                        drawSpriteFrame(g, 67, x, y, tickCount & 7);
                    }
                } else if (cf) {
                    g.setColor(0x330033);
                    drawRect(g, x, y, 40, 36);
                }

                drawCellFrame(x, y);
                if (!cf) {
                    drawSprite(g, 55, x, y);
                }

                if (dir == 15 && t) {
                    drawSprite(g, 58, x + 20 - 1, y + 36 - 5);
                }
            }
        }
    }

    private static void drawCellFrame(int x, int y) {
        int w = 40;
        drawSpriteFrame(g, 56, x, y, 0);
        drawSpriteFrame(g, 56, x + w - 8, y, 1);
    }

    public static int getGridWidth() {
        // This must match the steps drawWorldMap climbs. For boardCols 3: 136 + 144 + 72 + 60 =
        // 412.
        return 136 + (boardCols - 1) * 72 + 72 + 60;
    }

    public static int getRowY(int row) {
        // shakeAmount moves y and x in opposite directions.
        return 256 + row * -72 - 36 - shakeAmount;
    }

    public static int getRowX(int row) {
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
        return menuSlotJ;
    }

    private static int getScrollY() {
        return 416 - menuSlotK;
    }

    public static final void showScreenText(String titleText, String contentText,
            int dir) {
        showBanner(titleText);
        if (contentText != null) {
            recordTime(15763509244854302L);
            drawWrappedText(g, 0, 0, screenWidth, screenHeight,
                    contentText, dir, dir, 0x03);
            clearBoard();
        }
    }

    public static final void showBanner(String titleText) {
        recordTime(12385440158711958L);
        drawFrameBorder();
        clearBoard();

        recordTime(19140942675574840L);
        drawWrappedText(g, 0, 0, screenWidth, screenHeight, titleText,
                2, 0, 0x03);
        clearBoard();
    }

    public static final void showMessage(String s, byte type) {
        if (isPlaying()) {
            drawWorldMap();
            resetScroll();
        }
        int t1 = -1;
        int t2 = getElapsedTicks();
        showTimedMessage(s, t1, t2, type);
        // finishScreen gets true only while fewer than 1000 ticks have elapsed.
        boolean showingDialog = getElapsedTicks() < 1000;
        finishScreen(showingDialog);
    }

    // Runs the action bound to one pending flag.
    public final void handleKeys(int flag) {
        // Each change to records a, b or c also rewrites "snocgd". Flag 1 clears everything and
        // rewrites all four records. Flags 512 to 4096 only load.
        switch (flag) {
            case 1:
                resetData();
                TextUtil.reset();
                resetProgress();
                TextUtil.clear();
                saveRecord("snocgd");
                saveRecord("snoca");
                saveRecord("snocb");
                saveRecord("snocc");
                return;
            case 4:
                hasDataA = false;
                resetProgress();
                saveRecord("snoca");
                saveRecord("snocgd");
                return;
            case 8:
                hasDataC = false;
                TextUtil.clear();
                saveRecord("snocc");
                saveRecord("snocgd");
                return;
            case 16:
                hasDataB = false;
                TextUtil.clear();
                saveRecord("snocb");
                saveRecord("snocgd");
                return;
            case 32:
                saveRecord("snocgd");
                return;
            case 64:
                hasDataA = true;
                saveRecord("snoca");
                saveRecord("snocgd");
                return;
            case 128:
                hasDataB = true;
                saveRecord("snocb");
                saveRecord("snocgd");
                return;
            case 256:
                hasDataC = true;
                saveRecord("snocc");
                saveRecord("snocgd");
                return;
            case 512:
                loadRecord("snocgd");
                return;
            case 1024:
                loadRecord("snoca");
                return;
            case 2048:
                loadRecord("snocb");
                return;
            case 4096:
                loadRecord("snocc");
                return;
            case 8192:
                refreshOptions();
                return;
            case 16384:
                loadLevel(optionIndex);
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
    public static boolean takeFlag2(int flag) {
        boolean res = (lastCode & flag) != 0;
        if (res) {
            lastCode &= ~flag;

            // stats[1] counts every flag taken.
            stats[3 - 2]++;
        }
        return res;
    }

    // Handles the lowest pending flag; true once none is left.
    public final boolean fireHeld2() {
        // This scans from bit 0 upward and handles at most one flag per call. It returns false
        // while others remain, so the caller has to keep calling until it returns true.
        for (int i = 0; i < 32; i++) {
            int flag = 1 << i;
            if (takeFlag2(flag)) {
                handleKeys(flag);
                break;
            }
        }
        if (lastCode == 0)
            return true;
        else
            return false;
    }

    public static int pendingFlagCount2(int flags) {
        int count = 0;
        int keyCode = lastRepaint;
        // Only the low 24 bits of lastRepaint are queued. The count adds the bits of each source
        // as read, including bits already pending.
        keyCode &= 0x00FFFFFF;
        if (keyCode != 0) {
            lastCode |= keyCode;
            count += bitCount(keyCode);
        }
        keyCode = readInputFlags();
        if (keyCode != 0) {
            lastCode |= keyCode;
            count += bitCount(keyCode);
        }
        return count;
    }

    public static void setModeOptions() {
        // 0x2000 is 8192, which adds refreshOptions after clearing record c or b.
        setMode(5, (isTitleScreen2 ? 8 : 16) | 0x2000);
    }

    public static void setModeScores() {
        setMode(5, (isTitleScreen2 ? 4096 : 2048) | 0x2000);
    }

    public static void setModeCredits() {
        setMode(5, 8192);
    }

    public static void setModeSplash() {
        setMode(1, 512);
    }

    public static void setModeIntro() {
        setMode(5, 32);
    }

    public static void setModeNone() {
        setMode(3, 0);
    }

    public static void setModeLoad() {
        setMode(3, 8);
    }

    public static void setModeSave() {
        setMode(3, isTitleScreen2 ? 8 : 16);
    }

    public static void setModeReplay() {
        // 192 is 64 | 128, so both records a and b are set and saved.
        setMode(3, isTitleScreen2 ? 256 : 192);
    }

    public static void setModeTitle() {
        setMode(16, 32800);
    }

    /**
     * When leaving the title state, the back buffer is released only if mode has bit 4 clear. If
     * isReady accepts the mode, the queued flags are dropped again.
     */
    public static final void setMode(int mode, int flags) {
        boolean newType = (mode & 4) == 0;
        if (isTitleScreen) {
            if (newType) {
                releaseBackBuffer();
            }
            setSpeed(1000);
        }
        isTitleScreen = false;

        lastRepaint = flags;

        if (isReady(mode)) {
            lastRepaint = 0;
            isTitleScreen = true;
            System.gc();
            clearFired();
            clearHeld();
            setTimer(60 - 1);
        }
    }

    /**
     * This returns 2 for true and 0 for false, not 1.
     */
    public static final int boolToInt(boolean bool) {
        if (bool) {
            return 2;
        }
        return 0;
    }

    public static final int getConstantTwo() {
        return 2;
    }

    public final void loadLiveUrl() {
        try {
            String liveUrl = getAppProperty("VF-Live-URL");
            if (liveUrl != null) {
                // A true result from MIDP platformRequest means the MIDlet must exit before the
                // request can be served. It is kept here to pick the message in getLiveUrlLine.
                // Any exception leaves needsLayout unchanged.
                needsLayout = platformRequest(liveUrl);
            }
        } catch (Exception e) {
        }
    }

    public final void showSplash() {
        drawSplash();
    }

    public final void openSplash() {
        showSplash();
    }

    public final String getLiveUrlLine() {
        String liveUrl = getAppProperty("VF-Live-URL");
        if (liveUrl == null) {
            liveUrl = "N/A";
        }
        String text;
        // Message 186 is shown when the request needs an exit first; otherwise 185 is shown.
        if (needsLayout) {
            text = TextUtil.format(186, liveUrl, null, null, null, null, null, null, null, null, null);
        } else {
            text = TextUtil.format(185, liveUrl, null, null, null, null, null, null, null, null, null);
        }
        return text;
    }

    public final String getLiveUrl() {
        return getLiveUrlLine();
    }

    public static String buildHelpText() {
        String text;
        TextUtil.setText("");
        TextUtil.buffer.append("{c}");
        TextUtil.buffer.append(getString(187));
        TextUtil.buffer.append("|{c}");
        TextUtil.buffer.append(getString(188));
        text = TextUtil.buffer.toString();
        return text;
    }

    public static String buildAboutText() {
        String text;
        TextUtil.setText("{c}");
        TextUtil.buffer.append(getString(190));
        TextUtil.buffer.append("|{c}");
        TextUtil.buffer.append(getString(189));
        text = TextUtil.buffer.toString();
        return text;
    }

    public final void renderSplashB() {
        drawSplash();
    }

    public final void renderSplashC() {
        drawSplash();
    }

    private static void drawSplash() {
        setLevel(51);
        // The splash box is five sixths of the width and centred, so 200 wide at x 20 on a 240 px
        // screen.
        int w = (ScreenMetrics.width * 5) / 6;
        int x = (ScreenMetrics.width >> 1) - (w >> 1);
        setViewport(x, 156, w, 81);
        // The four frames are 33 px apart, starting 53 left of centre.
        drawSpriteFrame(g, 40, (screenWidth >> 1) - 53, screenHeight >> 1, 1);
        drawSpriteFrame(g, 40, (screenWidth >> 1) - 53 + 32 + 1, screenHeight >> 1, 5);
        drawSpriteFrame(g, 40, (screenWidth >> 1) - 53 + 64 + 2, screenHeight >> 1, 4);
        drawSpriteFrame(g, 40, (screenWidth >> 1) - 53 + 96 + 3, screenHeight >> 1, 2);
        clearBoard();
        showPanel((String) null, false);
        currentHandle().draw(g);
        restoreView();
        finishScreen(true);
    }

    public static final void drawTextPanel() {
        String s = getString(187);
        // The panel is 64 px narrower than the screen, centred, with a 1 px darker inset.
        int w1 = ScreenMetrics.width - 64;

        g.setColor(0x000099);
        int x = (screenWidth >> 1) - (w1 >> 1);
        drawRect(g, x, 0, w1, 32);
        g.setColor(0x000066);
        drawRect(g, x + 1, 1, w1 - 2, 30);
        setViewport(x, 1, w1, 32);
        drawCenteredText(0, s, 17);
        clearBoard();
    }
}
