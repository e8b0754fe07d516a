import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements Runnable {
    public static AppTHQsnoc midlet;
    public static Graphics defaultGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenMode;
    public static final int[] textOffsets = new int[91];
    public static int gameMode;
    public static int inputState;
    private static byte[] dataBuffer;
    private static byte[] extraBuffer;
    public static int keyCode;
    public static int selectionIndex;
    public static int title;
    public static int pendingState;
    public static int overlayState;
    public static int playState;
    public static int frameTick;
    private static int redrawCount;
    private static FontHandle activeHandle;
    public static int columns;
    public static int rows;
    public static int boardHeight;
    public static int panelTop;
    public static final byte[] lookupBytes;
    public static final byte[] tableBytes;
    public static int frame;
    public static boolean gameOver;
    public static byte[][] board;
    public static byte currentTile;
    public static byte cursorY;
    public static int lastMoveX_fallback;
    public static int cursorY_fallback;
    public static int pendingY;
    public static int[] itemHeights;
    public static int pathLength;
    public static int baseTime;
    public static int lineScore;
    public static int displayedScore;
    public static int boardTop;
    public static char[] charBuffer;
    public static int playMode;
    public static boolean[][] cellVisible;
    public static byte difficulty2;
    private static int auxTimer;
    private static int auxDelay;
    private static int auxStep;
    public static int[] valueTable;
    public static boolean optionFlag;
    public static boolean secondaryFlag;
    public static final int[] tileOffsets;
    public static int listSize;
    public static Graphics bufferGraphics;
    private static int pendingOps;
    public static int[] starPositions;
    public static boolean bannerShown;
    private static int difficulty;
    public static int marginTop;
    public static int baseOffset;
    public static int marginBottom;
    public static int listPadding;
    private static int scrollStart;
    private static int lastSelection;
    private static int prevSelection;
    private static int lastSelectionTime;
    public static int listX;
    public static int listWidth;
    public static int listY;
    public static int listHeight;
    public static int upArrowY;
    public static int downArrowY;
    public static int itemsY;
    public static int itemsHeight;
    public static int visibleCount;
    public static boolean scrollable;
    public static int bitmapOffsetX;
    public static int bitmapOffsetY;
    public static int badgeY;

    public static final void drawCenteredLabel(int time, int effectId, int textId, int y) {
        String text = Util.formatNumbers(textId,
                Util.getEffectValue(effectId), -1, -1, -1, -1,
                -1, -1, -1, -1, -1);
        // ScreenInfo.height * 14 >> 5 is 7/16 of the height, so 320 gives 140. The font switches
        // between 0 and 2 every 4 ticks.
        drawLabel(time, effectId,
                ScreenInfo.width >> 1, y + (ScreenInfo.height * 14 >> 5),
                text, (frameTick >> 2 & 1) == 0 ? 0 : 2);
    }

    public static final void drawLabel(int time, int effectId, int x, int y, String text, int font) {
        int elapsed = time - Util.getStartTime(effectId);
        int duration = Util.getDuration(effectId);
        int amplitude = Util.getAmplitude(effectId);
        // the label bobs along a wave while the effect runs
        drawText(font, text, x, y
                - 16
                - (sine(270 + 180 * elapsed / duration, amplitude) + amplitude
                >> 1), 3);
    }

    public static final void drawDigit(int x, int y, int value) {
        // value is a character code, so '0' to '9' (48 to 57) become tile kinds 0 to 9.
        drawMapTile(defaultGraphics, x, y,
                (byte) (value - 48), false);
    }

    public static final void drawArcGauge(int x, int y,
                                          int effectId, int time, int color, int amplitude) {
        int startTime = Util.getStartTime(effectId);
        int duration = Util.getDuration(effectId);
        int elapsed = time - startTime;
        // The angle runs from 30 to 180 over the duration, and a third of the result sets the ring
        // count.
        int total = sine(30 + 150 * elapsed / duration, amplitude);
        int s = total / 3;
        int startAngle = elapsed % 360;
        if (randomBelow(3) == 0) {
            color = Util.scaleColor(color, 5, 3);
        }
        // concentric rings, fading towards the outside, with a random jitter
        for (int i = s; i >= 0; i--) {
            int ringColor = Util.scaleColor(color, s - i, s);
            // A ring whose colour works out to 0 is skipped.
            if (ringColor != 0) {
                defaultGraphics.setColor(ringColor);
                int filledDelta = total - (s - i);
                int dx = filledDelta
                        - randomBelow(1 + (total >> 1));
                int dy2 = filledDelta
                        - randomBelow(1 + (total >> 1));
                defaultGraphics.fillArc(x - (dx >> 1), y
                        - (dy2 >> 1), dx, dy2,
                        startAngle, 360);
            }
        }
    }

    public static final void drawScreen(Graphics g, boolean full) {
        // Bit 8 redraws the bottom panel. The panel is also redrawn whenever the requested banner
        // state differs from bannerShown, so switching full forces exactly one redraw.
        if ((pendingOps & 8) != 0 || full != bannerShown) {
            saveClip(g);
            setClipRect(g, 0,
                    panelTop, ScreenInfo.width,
                    ScreenInfo.height
                    - panelTop);
            g.setColor(0x000033);
            int offset = 0;
            drawRect(g, 0,
                    panelTop,
                    352, 37);
            g.setColor(0x333388);
            drawRect(g, 0,
                    panelTop + 37,
                    352,
                    ScreenInfo.height - 37);
            drawFooter(g);
            drawPowerBars(g, getAnimTick(),
                    0, getElapsedTime());
            drawSprite(g, 28,
                    52, badgeY);
            if (full) {
                drawHeaderBanner(g);
                bannerShown = true;
            } else {
                bannerShown = false;
            }
            restoreClip(g);
        }
        // The backdrop goes first so that the board tiles paint over it.
        if ((pendingOps & 4) != 0) {
            drawBackdrop(g);
            drawBoard(g);
        }
        if ((pendingOps & 2) != 0) {
            // This is the same as max(boardHeight, boardTop - 16).
            int dy = max(boardHeight + 16,
                    boardTop)
                    - 16;
            drawHills(g, dy);
            drawGauges(dy);
            drawProgressBar(g);
            drawHud(g);
        }
        // The dirty flags are cleared only after all three layers have been handled.
        clearDirty();
    }

    public static final void drawBackdrop(Graphics g) {
        int dy = max(boardHeight + 16,
                boardTop)
                - 16;
        drawGround(g, dy);
        drawStars(g, dy);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // This limits the footer to the strip from boardHeight to panelTop. The caller's clip is
        // put back afterwards by value.
        intersectClip(g, 0, boardHeight,
                ScreenInfo.width, panelTop
                - boardHeight);
        drawFooter(g);
        setClipRect(g, clipX, clipY, clipW, clipH);
    }

    public static final void drawFooter(Graphics g) {
        drawSprite(g, 35,
                ScreenInfo.width >> 2, panelTop - 25);
    }

    private static void drawStars(Graphics g, int i) {
        // positions are chosen once and kept for later frames
        if (starPositions == null) {
            // Each star takes two ints, x then y. Positions are made once for listSize stars, so
            // listSize must not grow afterwards or the loop below reads past the array.
            starPositions = new int[listSize << 1];
            for (int j = listSize - 1; j >= 0; j--) {
                int x = randomBelow(ScreenInfo.width);
                int y = boardHeight
                        + randomBelow(panelTop
                        - boardHeight) - 2;
                starPositions[j << 1] = x;
                starPositions[(j << 1) + 1] = y;
            }
        }

        for (int j = listSize - 1; j >= 0; j--) {
            int x = starPositions[j << 1];
            int y = starPositions[(j << 1) + 1];
            // Only stars below the given line are drawn, and the parity of y picks one of two
            // frames.
            if (y > i) {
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

        int tileOffset = tileOffsets[spriteIndex];
        // -128 in tileOffsets marks a frame that has no tile slot.
        if (tileOffset == -128) {
            return;
        }

        drawMapTile(g, x + 16 + tileOffset, y + 16, data, false);
    }

    public static final void drawPowerBars(Graphics g, int frame,
                                           int x, int y) {
        boolean displayUniquePower = (getGameState() == 100
                && playMode == 2);
        drawPowerBar(g, frame, x, y, true,
                displayUniquePower);
        drawSpeedBar(g, frame, x, y, true,
                displayUniquePower);
    }

    public static final void drawPowerBar(Graphics g, int frame,
                                          int x, int y, boolean showAlways, boolean large) {
        drawMeter(g, 15,
                (showAlways ? (large ? frame << 1 : frame << 2 >> 3) : 0) - 40,
                90,
                x + panelTop, 0, 0, y,
                6);
    }

    public static final void drawSpeedBar(Graphics g, int frame,
                                          int x, int y, boolean showAlways, boolean large) {
        drawMeter(g, 18,
                (showAlways ? (large ? frame << 1 : frame) : 0) - 40,
                120,
                x + panelTop + 10, 1, 9,
                y, 5);
    }

    private static void drawGauges(int boardY) {
        int b1 = getAnimTick();
        // playMode 2 makes both bars move faster: b1 of 40 gives 40 and 80 instead of 2 and 25.
        int bar1Width = (playMode == 2)
                ? b1
                : b1 / 20;
        int bar2Width = (playMode == 2)
                ? b1 << 1
                : (b1 * 5) >> 3;
        drawMeter(bufferGraphics, 15,
                bar1Width - 40, 90, boardY, -1, 0,
                getElapsedTime(), 7);
        drawMeter(bufferGraphics, 18,
                bar2Width - 40, 120, boardY, -1, 9,
                getElapsedTime(), 5);
    }

    public static final void drawMeter(Graphics g, int spriteId,
                                       int xOffsets, int yIncrement, int y, int direction,
                                       int layer, int virtualStringWidth, int sin) {
        int startX;
        if (spriteId >= 18 && spriteId <= 20) {
            startX = 80;
        } else {
            startX = 195;
        }
        int maxX = ScreenInfo.width + 120;
        int x = startX;
        // sin is the number of sprites drawn. j % 3 cycles through three consecutive sprite ids
        // starting at spriteId.
        for (int j = sin - 1; j >= 0; j--) {
            int wave = sine(virtualStringWidth / 10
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
            x = x + yIncrement;
        }
    }

    public static int getAnimTick() {
        // This doubles frame: frame 7 gives 14.
        return frame << 5 >> 4;
    }

    private static void drawPath(Graphics g) {
        // interpolates between consecutive points, four steps per segment
        int n2 = frame & 3;
        for (int i = pathLength - 1; i > 0; i--) {
            int x2 = itemHeights[(i << 1)];
            int y2 = itemHeights[(i << 1) + 1];
            int x1 = itemHeights[(i - 1) << 1];
            int y1 = itemHeights[((i - 1) << 1) + 1];
            drawPathPoint(g, x1 + (n2 * (x2 - x1) >> 2), y1
                    + (n2 * (y2 - y1) >> 2));
        }
    }

    private static void drawPathPoint(Graphics g, int x, int y) {
        // Path coordinates are fixed point and are converted only here.
        drawSprite(g, 13, fromFixed(x),
                fromFixed(y));
    }

    private static void drawTile(Graphics g, byte kind) {
        drawMapTile(g, bitmapOffsetX, bitmapOffsetY,
                kind, false);
    }

    private static void drawSelector(Graphics g) {
        drawMapTile(g, fromFixed(lastMoveX_fallback),
                (cursorY == 10)
                ? fromFixed(cursorY_fallback)
                : max(fromFixed(pendingY),
                fromFixed(cursorY_fallback)),
                currentTile, false);
    }

    private static void drawBoard(Graphics g) {
        for (int i = rows - 1; i >= 0; i--) {
            for (int j = columns - 1; j >= 0; j--) {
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
        if (playMode == 5 && cellVisible[row][col]) {
            drawSpriteFrame(g, 41, x, y, 4);
            return;
        }
        drawMapTile(g, x, y, kind, burst);
    }

    public static final void drawMapTile(Graphics g,
                                         int x, int y, byte kind, boolean burst) {
        if (isBasicKind(kind)) {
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
                    !burst && (getGameState() != 100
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
            drawGlyphs(1, g, Util.getLabelChars(kind - 13),
                    0, 1, x, y, 3);
        }
    }

    private static void drawHud(Graphics g) {
        int i = boardHeight << 2 >> 3;
        // (boardHeight - i) >> 1 is the top of the bar, so y is its vertical middle: boardHeight
        // 40 gives 20.
        int y = (boardHeight - i >> 1) + (i >> 1);
        drawRect(g, 7, y, 1, 1);
        drawSprite(g, 14, 7, y - 6);
    }

    public static final void drawProgressBar(Graphics g) {
        // i is half of boardHeight, rounded down, and the bar is centred in the board strip:
        // boardHeight 40 gives h 20 at y 10.
        int i = boardHeight << 2 >> 3;
        int y = boardHeight - i >> 1;
        g.translate(28, y);
        int w = ScreenInfo.width - 37;
        int h = i;
        int total = getTargetScore();
        // the bar slides from the displayed score to the current one within 500 time units
        int percentage = clamp(currentTime() - baseTime, 0, 500);
        // Once the slide has finished, its start catches up with the score, so the next change
        // slides from the current width.
        if (percentage == 500) {
            displayedScore = lineScore;
        }

        // The value from getTargetScore must not be zero. With w 139, total 100, displayedScore 30
        // and lineScore 50, the start and end are 41 and 69 px; at 250 time units the bar is 41 +
        // 250 * 28 / 500 = 55 px.
        int endValue = lineScore * w / total;
        int startValue = displayedScore * w / total;
        // The min keeps the bar inside w when lineScore is above the target.
        int prc = min(w, startValue + percentage * (endValue - startValue) / 500);
        g.setColor(0xbe161d);
        if (prc == 0) {
            drawRect(g, 1, 0, w - prc - 1, h);
        } else {
            drawRect(g, prc, 0, w - prc, h);
        }

        if (prc > 1) {
            g.setColor(0xfff200);
            drawRect(g, 1, 0, prc == w ? w - 2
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
            drawRect(g, 0, 1, 1, 1);
            g.setColor(0xef6418);
            drawRect(g, 0, 2, 1, h - 3);
        }

        if (prc < w) {
            g.setColor(0xbe161d);
            drawVerticalLine(g, w, 1, max(1, h - 2));
        } else {
            g.setColor(0xffb32e);
            drawRect(g, w - 1, 1, 1, 1);
            g.setColor(0xef6418);
            drawRect(g, w - 1, 2, 1, h - 3);
        }

        // This undoes the translate above. A return added between the two calls would leave the
        // origin shifted.
        g.translate(-28, -y);
    }

    private static void drawHeaderBanner(Graphics g) {
        if (getGameState() != 102
                && getGameState() != 101) {
            drawGlyphs(3, g, charBuffer, 0, 5,
                    6, 384, 20);
        }
    }

    public static final void drawUpArrow() {
        int lastKey = getLastKey();
        int elapsed = currentTime() - getKeyDownTime();
        // the arrow is nudged for a moment after its key was pressed
        boolean pressed = lastKey == -1 && elapsed < 200;
        // The nudge shrinks from 2 px to 0 over 200 time units because the shift happens before
        // the division: elapsed 0 gives 2, elapsed 100 gives 1 and elapsed 150 gives 0.
        int value = pressed ? screenHeight - ((200 - min(
                elapsed, 200)) << 1) / 200 : screenHeight;
        int status = pressed ? 1 : 0;
        drawSpriteFrame(defaultGraphics, 8, screenWidth
                >> 1, value, status);
    }

    public static final void drawDownArrow() {
        int lastKey = getLastKey();
        int elapsed = currentTime() - getKeyDownTime();
        boolean pressed = lastKey == -2 && elapsed < 200;
        int value = pressed ? ((200 - min(
                elapsed, 200)) << 1) / 200 : 0;
        int status = pressed ? 1 : 0;
        drawSpriteFrame(defaultGraphics, 9, screenWidth
                >> 1, value, status);
    }

    public final void drawBox(Graphics g, int x,
                              int y, int width, int height, int value) {
        drawSegmentedBar(g, x, y, width, height, value,
                false);
    }

    public final void drawShadedBox(Graphics g, int x,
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
        int cc = 12320665;
        if (!active) {
            cc = Util.scaleColor(cc, 85, 100);
        }

        int cd = Util.scaleColor(cc, 45, 100);
        // Segments are drawn right to left from cx. Segment i is i pixels tall and bottom-aligned
        // at y + height, so the heights grow towards the right.
        for (int i = segments; i > 0; i--) {
            g.setColor(i <= lit ? cc : cd);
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
        drawRect(defaultGraphics, 2, 2,
                screenWidth - 4,
                screenHeight - 4);
        defaultGraphics.setColor(0x55aadd);
        drawRect(defaultGraphics, 2, 2,
                screenWidth - 4, 6);
        drawRect(defaultGraphics, 2, screenHeight
                - 6
                - 2,
                screenWidth - 4, 6);
        drawRect(defaultGraphics, 2, 2, 6,
                screenHeight - 6
                - 2);
        drawRect(defaultGraphics, screenWidth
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
        int oX = 1073741823 - frameTick;
        int oY = 1073741823 + frameTick;
        // This rounds up to the next multiple of 12, and adds a full 12 when the width is already
        // aligned: clipW 100 and clipW 96 both give 108. Squares repeat every 12 px with 6 px
        // gaps, so the wrap point lines up with the pattern.
        int sout = clipW + 12 - clipW % 12;
        // For sout 108 this gives 10 squares, which covers 120 px, more than the wrapped span.
        int count = (sout / 6 >> 1) + 1;
        for (int i = count - 1; i >= 0; i--) {
            int tickOffset = 2 + (i * 6 << 1);
            drawRect(defaultGraphics,
                    (tickOffset + oX) % sout - 6,
                    2, 6, 6);
            drawRect(defaultGraphics,
                    (tickOffset + oY) % sout - 6, screenHeight
                    - 6 - 2, 6, 6);
        }

        sout = clipH + 12 - clipH % 12;
        count = (sout / 6 >> 1) + 1;
        for (int i = count - 1; i >= 0; i--) {
            int tickOffset = 2 + (i * 6 << 1);
            drawRect(defaultGraphics, 2,
                    (tickOffset + oY) % sout - 6, 6, 6);
            drawRect(defaultGraphics, screenWidth
                    - 6 - 2, (tickOffset + oX) % sout - 6, 6, 6);
        }

        // The corners are drawn after the clip is restored, so they are not limited to the inset
        // area.
        restoreClip(defaultGraphics);
        defaultGraphics.setColor(0x001155);
        drawRect(defaultGraphics, 1, 2, 1, 1);
        drawRect(defaultGraphics, 2, 1, 1, 1);
        drawRect(defaultGraphics, screenWidth - 2, 2, 1, 1);
        drawRect(defaultGraphics, screenWidth - 3, 1, 1, 1);
        drawRect(defaultGraphics, 1, screenHeight - 3, 1, 1);
        drawRect(defaultGraphics, 2, screenHeight - 2, 1, 1);
        drawRect(defaultGraphics, screenWidth - 2, screenHeight - 3, 1, 1);
        drawRect(defaultGraphics, screenWidth - 3, screenHeight - 2, 1, 1);
        drawHorizontalLine(defaultGraphics, 3, 0, screenWidth - 4);
        drawHorizontalLine(defaultGraphics, 3, screenHeight - 1, screenWidth - 4);
        drawVerticalLine(defaultGraphics, 0, 3, screenHeight - 4);
        drawVerticalLine(defaultGraphics, screenWidth - 1, 3, screenHeight - 4);
        defaultGraphics.setColor(0x99ddee);
        drawRect(defaultGraphics, 2, 2, 1, 1);
        drawRect(defaultGraphics, screenWidth - 3, 2, 1, 1);
        drawRect(defaultGraphics, 2, screenHeight - 3, 1, 1);
        drawRect(defaultGraphics, screenWidth - 3, screenHeight - 3, 1, 1);
        drawHorizontalLine(defaultGraphics, 3, 1, screenWidth - 4);
        drawHorizontalLine(defaultGraphics, 3, screenHeight - 2, screenWidth - 4);
        drawVerticalLine(defaultGraphics, 1, 3, screenHeight - 4);
        drawVerticalLine(defaultGraphics, screenWidth - 2, 3, screenHeight - 4);
    }

    public static void updateDifficulty() {
        difficulty = getSelectedIndex();
    }

    public static final void drawOverlay(boolean render,
                                         int width, int height) {
        FontHandle lh = getActiveHandle();
        // Nothing is drawn without an active handle.
        if (lh == null) {
            return;
        }

        // the packed values describe the areas of the box and of its scroll arrows
        setPackedViewport(render
                ? 14074058089693448L
                : 14073963600412980L,
                width, height);
        lh.paint(defaultGraphics);
        resetViewport();
        if (FontHandle.canScrollDown()) {
            setPackedViewport(render
                    ? 47852223510216714L
                    : 47852317999497226L,
                    width, height);
            drawDownArrow();
            resetViewport();
        }

        if (FontHandle.canScrollUp()) {
            setPackedViewport(render
                    ? 47851003739504650L
                    : 47850917840158730L,
                    width, height);
            drawUpArrow();
            resetViewport();
        }
    }

    public static int getLevelCount() {
        return 5;
    }

    public static String getLabel(int i) {
        return getText(113 + i);
    }

    public static String getTitle() {
        return getText(93 + title);
    }

    public final String getTitleName() {
        return getTitle();
    }

    public final String getSubtitle() {
        return getTitle();
    }

    public static String getHelpText2() {
        return getText(10);
    }

    public static String getVersionString() {
        String version = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
        // The fallback text is used when the application has no MIDlet-Version property.
        if (version == null) {
            version = "Not available";
        }
        return Util.formatStrings(109, version, null, null,
                null, null, null, null, null, null, null);
    }

    public static String getDifficultyName() {
        switch (difficulty) {
            case 0:
                return getText(98);
            case 1:
                return getText(99);
            case 2:
                return getText(100);
            // A difficulty outside 0 to 2 gives an empty name.
            default:
                return "";
        }
    }

    public static int getMenuCount() {
        return 3;
    }

    public static String getOptionLabel(int i) {
        return getText(118 + i);
    }

    public static int getSlotCount() {
        return 7;
    }

    public static String getHintText(int i) {
        return getText(121 + i);
    }

    public static String getMessageText(int i) {
        return getText(128 + i);
    }

    public static int getCodeValue(int index) {
        int code = getCharCode(index);
        if (code == 42) {
            return 0x20004000 | getAppFlags();
        }
        if (code == 40) {
            // Here + binds tighter than |, so the low bits hold difficulty2 + 1.
            return 0x20003000 | difficulty2 + 1;
        }
        if (code == 41) {
            return 0x10000000 | (Util.isOptionEnabled() ? 1 : 0);
        }

        return 0;
    }

    public static final void layoutList(int x, int top,
                                        int width, int height, int align) {
        int rowHeight = 22;
        // For a height of 150 with margins of 10 each, (150 - 20) / 22 gives 5 rows.
        visibleCount = (height - marginTop - marginBottom)
                / rowHeight;
        int ls = getItemCount();
        itemsHeight = min(
                visibleCount, ls) * rowHeight;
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
        scrollable = ls > visibleCount;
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

    public static final void updateList(boolean redraw) {
        int selection = getSelectedIndex();
        // The previous selection and the time of the change are updated only when the selection
        // moves.
        if (selection != lastSelection) {
            prevSelection = lastSelection;
            lastSelection = selection;
            lastSelectionTime = currentTime();
        }

        int boxWidth = visibleCount;
        int ls = getItemCount();
        // These steps keep the selection inside the visible window, then pull the window back if
        // the list has shrunk below its end.
        if (selection < scrollStart) {
            scrollStart = selection;
        }

        if (selection >= scrollStart + boxWidth) {
            scrollStart = selection - boxWidth
                    + 1;
        }

        if (scrollStart + boxWidth > ls) {
            scrollStart = max(0, ls - boxWidth);
        }

        int displayCount = min(boxWidth,
                ls);
        // Each arrow shows only when items are hidden on its side.
        boolean slideDown = scrollStart < ls - boxWidth;
        boolean slideUp = scrollStart > 0;
        if (redraw) {
            setViewport(listX, listY, listWidth, listHeight);
            drawDialogFrame();
            resetViewport();
        }

        for (int index = 0; index < displayCount; index++) {
            drawRow(index + scrollStart, index, 0);
        }

        if (slideUp) {
            setViewport(168, upArrowY, 16, 14);
            drawUpArrow();
            resetViewport();
        }

        if (slideDown) {
            setViewport(168, downArrowY, 16, 14);
            drawDownArrow();
            resetViewport();
        }
    }

}
