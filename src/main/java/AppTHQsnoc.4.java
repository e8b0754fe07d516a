import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Key and input state, language selection and storage, resource and image loading,
// text measurement and drawing helpers.
public class AppTHQsnoc extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static GameView screen;
    public static AppTHQsnoc midlet;
    public static final Object lock = new Object();
    public static Graphics defaultGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    private static int[] stateValues = new int[72];
    private static final int[] keySlots = new int[16];
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int[] selectionSlots = {-1, -1, -1};
    public static final String[] strings = new String[191];
    private static final int[] stringOffsets = new int[191];
    public static final byte[] readBuffer;
    public static int gameState;
    private static boolean assetsLoaded;
    private static boolean textLoaded;
    private static boolean pauseRequested;
    private static Image[] images;
    private static byte[] imageData;
    private static byte[] imageIndex;
    private static byte[][] fontInfo;
    private static Font[] fonts;
    public static String currentLabel;
    public static int counter;
    private static int pendingCode;
    private static long heldKeys;
    private static long pendingReleases;
    private static long firedKeys;
    private static long firedNegKeys;
    private static long lastTickTime2;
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
    private static short[] charMap;
    private static char lastChar;
    public static int frameNumber;
    public static int elapsedTime;
    private static Thread[] threads;
    public static int lastSignal;
    private static boolean running;
    private static long[] timers;
    private static int[] eventIds;
    private static int[] eventTimes;
    private static int[] eventParams;
    private static int[] eventFlags;
    public static int eventCount;
    public static final int maxEvents;
    public static final byte[] xOffsets;
    public static final byte[] yOffsets;
    public static final byte[] stepTable;
    public static final int[] colors;
    public static final int[] shades;
    public static final int[] scores;
    public static int score;
    public static int level;
    public static boolean soundOn;
    public static int cameraX;
    public static int cameraY;
    public static int lives;
    public static byte difficulty;
    public static int[] highScores;
    public static int[] levelScores;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static boolean newRecord;
    private static int selectedItem;
    public static int[] menuItems;
    public static int[] menuStates;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static final byte[] levelData;
    public static final byte[] levelOrder;
    public static byte currentLevel;
    public static byte[][] levelMaps;
    public static String statusText;
    public static long startTime;
    public static boolean demoMode;
    public static int bestScore;
    private static boolean timersDirty;
    private static boolean stateDirty;

    // ============ Fonts ============
    private static final int measureText2(int i, Object text, int offset, int len) {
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

    public static final int getLeftOffset(int i) {
        byte fi[] = fontInfo[i];

        return getImageHeight(fi[7]) - fi[6];
    }

    private static final int getAdvanceRight(int i) {
        byte fi[] = fontInfo[i];

        return getImageHeight(fi[7]) + fi[3] + fi[4];
    }

    private static final int getRightEdge(int i) {
        byte fi[] = fontInfo[i];

        return getImageHeight(fi[7]) + fi[3] + fontInfo[i][5];
    }

    /**
     * Each call moves counter to the next font and builds currentLabel from every character in
     * '!'..339 that findChar finds. Fonts not of type 1, or missing either image, are skipped by
     * recursion at most four levels deep. Past font 3, counter returns to -1 and the label clears.
     */
    public static final void buildHintText() {
        counter++;
        if (counter >= 4) {
            /* All fonts tried */
            counter = -1;
            currentLabel = null;
            updateList(true);
            return;
        }
        byte type = fontInfo[counter][0];
        if (type != 1) {
            /* Only fonts of type 1 are listed */
            buildHintText();
            return;
        }
        if (getImage(fontInfo[counter][7], 0) == null || getImage(fontInfo[counter][9], 0) == null) {
            buildHintText();
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (char c = '!'; c <= 339; c++) {
            int i = findChar(counter, c);
            if (i == -1 || i == -2) {
                /* Character not found */
                continue;
            }
            sb.append(c);
        }
        currentLabel = sb.toString();
    }

    public static final void drawHint(Graphics g, int w, int h) {
        if (currentLabel != null) {
            g.setColor(0x666666);

            drawRect(g, 0, 0, w, h);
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

    public static final int getKeyDirection(int i, int j) {
        int ms = currentTime();
        int kt = getKeyDownTime();
        int ut = getKeyUpTime();

        // Returns the negated down time only when i equals it and the key was released since, or
        // pressed less than j ms ago. Example: down at 1000, no release, now 1050, j 100, i 1000
        // gives -1000.
        if (i == kt && (kt < ut || (ms - kt) < j)) {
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
        firedKeys &= ~lastTickTime2;
        lastTickTime2 = 0L;
        firedNegKeys &= ~pendingNegFires;
        pendingNegFires = 0L;
    }

    public static final void onKeyPressed(int keyCode) {
        synchronized (lock) {
            // The mark is taken before the zero check, so even a zero code stamps the current
            // signal; onKeyReleased compares against it to decide whether a release must wait.
            keyEventMark = lastSignal;
            if (keyCode == 0) {
                return;
            }

            lastKey = keyCode;
            keyDownTime = currentTime();

            // Fired bits are recorded before handleSystemKey, so soft keys also show as fired.
            // Codes outside -63..63 get no bit.
            if (keyCode >= 0 && keyCode <= 63) {
                firedKeys |= 1L << keyCode;
                // A new press cancels a parked release of the same key, so press, release, press
                // within one signal leaves it fired.
                lastTickTime2 &= ~(1L << keyCode);
            } else if (keyCode < 0 && keyCode >= -63) {
                firedNegKeys |= 1L << -keyCode;
                pendingNegFires &= ~(1L << -keyCode);
            }

            // A consumed system key sets no held action bit and skips the rest of the chain.
            if (handleSystemKey(keyCode)) {
                return;
            }

            int i = keyToAction(keyCode);

            if (i != 0) {
                heldKeys |= 1L << i;
                pendingReleases &= ~(1L << i);
            }

            // Handlers run in this order, and the first that reports the key consumed ends the
            // chain; only an unclaimed key reaches forwardKey.
            handleKeyCode(keyCode);

            if (updateOverlay()) {
                return;
            }

            if (advanceMenu()) {
                return;
            }

            if (i != 0 && handleAction(i)) {
                return;
            }

            forwardKey(56);
        }
    }

    public static final void onKeyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) {
                return;
            }

            keyUpTime = currentTime();

            // A release in the same signal as its press is not applied at once. If a signal has
            // passed since the press, the fired bit clears now. Otherwise it is parked in the
            // pending masks, so a quick tap still reads as fired for one drawFrame, where
            // clearPendingKeys drops it.
            if (lastSignal > keyEventMark) {
                if (keyCode >= 0 && keyCode <= 63) {
                    firedKeys &= ~(1L << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    firedNegKeys &= ~(1L << -keyCode);
                }
            } else {
                if (keyCode >= 0 && keyCode <= 63) {
                    lastTickTime2 |= 1L << keyCode;
                } else if (keyCode < 0 && keyCode >= -63) {
                    pendingNegFires |= 1L << -keyCode;
                }
            }

            int i = keyToAction(keyCode);

            // Releases follow the same deferral rule as the fired bits above, on the action bit
            // instead of the key code.
            if (keyToAction(keyCode) != 0) {
                if (lastSignal > keyEventMark) {
                    heldKeys &= ~(1L << i);
                } else {
                    pendingReleases |= 1L << i;
                }
            }
        }
    }

    /**
     * count is the item count. index moves by dirty, then wraps when overflow is set or clamps
     * otherwise. With 5 items, -1 from 0 gives 4 or 0. Input is cleared after a move, so one press
     * moves one step.
     */
    public static final int moveCursor(int index, int count, boolean overflow, int dirty) {
        if (dirty != 0) {
            index += dirty;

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
        return moveCursor(index, count, overflow, maskToStep(getDpadMask()));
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
            // handleKey sees every entered code, including those handled specially below.
            handleKey(pendingCode);

            if (pendingCode == '\u0787' && getLangCode() != null) {
                runSelfCheck();
            }

            if (pendingCode == 0x368) {
                buildHintText();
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

    public static final void loadState(String name) {
        // Reads record 1 into readBuffer for checksum. A missing store, an empty one or any
        // exception ends in log(name). openRecordStore with false throws for a missing store, so
        // that case arrives through the catch.
        try {
            RecordStore recordstore;
            if ((recordstore = RecordStore.openRecordStore(name, false)) == null) {
                log(name);
                return;
            }

            if (recordstore.getNumRecords() == 0) {
                log(name);
                return;
            }

            recordstore.getRecord(1, readBuffer, 0);
            checksum(name, readBuffer, 0);

            recordstore.closeRecordStore();
        } catch (Exception _ex) {
            log(name);
        }
    }

    /**
     * mixHash fills readBuffer and returns the length to store. The first save adds record 1;
     * later ones overwrite it. Failures are dropped silently.
     */
    public static final void saveState(String name) {
        try {
            int i = mixHash(name, readBuffer, 0);
            RecordStore recordstore;

            recordstore = RecordStore.openRecordStore(name, true);

            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(readBuffer, 0, i);
            } else {
                recordstore.setRecord(1, readBuffer, 0, i);
            }

            recordstore.closeRecordStore();
        } catch (Exception _ex) {
            /* Ignore */
        }
    }

    /**
     * Big-endian; the first byte needs no mask because its sign lands in the top bits. 80 00 00 01
     * reads as -2147483647.
     */
    public static final int readInt(byte ai[], int i) {
        return ai[i] << 24
                | (ai[i + 1] & 0xff) << 16
                | (ai[i + 2] & 0xff) << 8
                | ai[i + 3] & 0xff;
    }

    /**
     * Writes j big-endian, e.g. 0x01020304 as 01 02 03 04, and returns the offset just past it.
     */
    public static final int writeInt(byte ai[], int i, int j) {
        int k = i++;
        ai[k] = (byte) (j >> 24);

        k = i++;
        ai[k] = (byte) (j >> 16);

        k = i++;
        ai[k] = (byte) (j >> 8);

        k = i++;
        ai[k] = (byte) j;

        return i;
    }

    // ============ Resources ============
    public static final int getFrameValue(int frameSet, int row, int offset) {
        return frameData[frameSet][columnCounts[frameSet] * row + offset];
    }

    public static final int getFrameCount2(int i) {
        return frameData[i].length / columnCounts[i];
    }

    /**
     * Parses /db into frameData. After a 3-byte header come the set count, then per set the column
     * count, one byte width per column, the row count, and the values row by row. columnCounts
     * keeps the stride used by getFrameValue and getFrameCount2.
     */
    public static final void loadFrames() {
        readResource("/db");
        int pos = 3;

        int totalSets = readBuffer[pos++];
        frameData = new int[totalSets][];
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

            frameData[i] = setData;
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
    public static final void drawImageRegion(Graphics g, Image image, int x, int y, int w, int h) {
        DirectUtils.getDirectGraphics(g).drawImage(image, x, y, w, h);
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
                distance(cx + w, clipX + clipW) - clipLeft,
                distance(cy + h, clipY + clipH) - clipTop);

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
        int m3g_flag = (ops & 3) * 90 | (ops & 12) * (0x800);
        if (m3g_flag == 0) {
            g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRegion(g, image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT, m3g_flag);
        }

        /* Restore what we broke */
        setClipRect(g, clipX, clipY, clipW, clipH);
    }

    public static void loadResources() {
        while (!quit(3)) {
            long time = Clock.now();

            updateFrame();

            long currentTime = Clock.now();

            int updateTime = (int) (currentTime - time);

            screen.refresh();

            // One frame lasts frameRate ms: with 60 and a 45 ms update the thread sleeps 15 ms.
            // The 10 ms floor still yields when an update overruns.
            int syncDelay = max(10, frameRate - updateTime);

            try {
                Thread.sleep(syncDelay);
            } catch (Exception _ex) {
                /* Ignore */
            }
        }
    }

    public static void pauseGame() {
        clearStateBit(3);
    }

    public static void resumeGame() {
        setStateBit(3);
    }

    public static void destroyGame() {
        setStateBit(3);
    }

    public static void drawFrame(Graphics g, int lastTime, int maxPageHeight) {
        // Timers, state and parked key releases advance only when not paused; rendering and the
        // overlay still run.
        if (!isPaused()) {
            tickTimers();
            writeState();
            clearPendingKeys();
        }

        setClipRect(g, 0, 0, lastTime, maxPageHeight);

        render(g);
        updateOverlay();
    }

    public static boolean handleSystemKey(int keyCode) {
        // While paused every key is consumed; only -6 resumes.
        if (isPaused()) {
            if (keyCode == -6) {
                resumeFromPause();
            }

            return true;
        }

        // Each soft key falls back to a second slot when the first takes nothing.
        if (keyCode == -6) {
            if (pressSoftKey(0)) {
                return true;
            }

            return pressSoftKey(5);
        }

        if (keyCode == -7) {
            if (pressSoftKey(1)) {
                return true;
            }

            return pressSoftKey(3);
        }

        if (keyCode == 0) {
            return pressSoftKey(3);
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
        drawRect(xg, xofs, yofs, wdt, hgt);

        /* Text */
        int itemSpace = 0;
        Font font = getDefaultFont();
        int fontHeight = font.getHeight();
        itemSpace = fontHeight + 2;
        int middleHeight = hgt - itemSpace;
        // The guard avoids dividing by zero when no languages are listed.
        int itemHeight = distance(itemSpace, middleHeight / (langCount == 0 ? 1 : langCount));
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

        xg.drawString(selectText, 0 + 2, (hgt - 2), Graphics.BOTTOM | Graphics.LEFT);
        xg.drawString(exitText, (wdt - 2), (hgt - 2), Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void confirmLanguage() {
        setLanguageAndSave(langIndex);
    }

    public static void setLanguageAndSave(int langIndex) {
        // Offsets are reloaded and cached strings dropped only when a language was already set;
        // the first choice leaves them untouched.
        boolean unset = langCode == null;

        setLanguageIndex(langIndex);
        saveState("snocla");

        if (!unset) {
            loadStringOffsets();

            /* Clear fetched strings */
            for (int i = 0; i < 191; i++) {
                strings[i] = null;
            }

            System.gc();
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
        int langIndex = indexOfLang("en,de,es,fr,it", langCode);

        return nthField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", langIndex, ',');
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
        int dir = maskToStep(getDpadMask());

        if (dir != 0) {
            setLanguageIndex(langIndex + dir);

            clearFired();
            clearHeld();

            updateList(true);
        }
    }

    private static void loadLanguageList() {
        // Without the Multi-Language-Options property all five languages are offered; otherwise
        // unsupported codes are dropped and the order kept.
        String list = ((MIDlet) midlet).getAppProperty("Multi-Language-Options");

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
        // -1 marks no choice, so only an index in range after loadState counts as saved.
        langIndex = -1;

        if (langCount == 1) {
            setLanguageIndex(0);
            return false;
        }

        loadState("snocla");

        if (langIndex >= 0 && langIndex < langCount) {
            setLanguageIndex(langIndex);

            return false;
        }

        selectSavedLanguage();

        if (langIndex == -1) {
            setLanguageIndex(0);
        }

        return true;
    }

    private static void selectSavedLanguage() {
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

        // This is a substring test on the list; selectSavedLanguage then compares whole fields.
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
        buffer[offset++] = ((byte) (langIndex));
        return offset;
    }

    public static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }
}
