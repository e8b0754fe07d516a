import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps all loading, sprite and font state in statics. midlet must be set before any resource is
 * read, since resources are located through its class.
 */
public class AppTHQsnoc extends MIDlet implements Runnable {

    public static int frameRate = 60;
    public static AppTHQsnoc midlet;
    public static Graphics defaultGraphics;
    public static int tickCount;
    public static int bufferB;
    public static int bufferC;
    private static final int[] commandStack = new int[16];
    private static int[] channelState = {0, 3, 0};
    private static int[] channelSavedState = {0, 3, 0};
    private static final int[] stringOffsets = new int[191];
    private static String statusText;
    public static int[] stats;
    public static final byte[] readBuffer;
    public static DataInputStream dataStream;
    public static int currentKey;
    public static int cursor;
    public static int levelIndex;
    public static int bufferD;
    private static boolean cellsSettled;
    private static boolean countsSettled;
    private static boolean tilesSettled;
    private static boolean extrasSettled;
    private static long lastTickTime;
    private static boolean initialized;
    private static boolean forceRedraw;
    private static byte[][] soundChunks;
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
    private static byte[][] fontInfo;
    private static Font[] fonts;
    public static String currentLabel;
    public static int counter;
    private static long heldKeys;
    public static int[][] frameData;
    public static int[] columnCounts;
    private static final FontHandle[] actorSlots;
    private static char alignMode;
    public static int[] crcTable;
    private static Image[] icons;
    public static int activeSlot;
    public static volatile int tickCounter;
    private static int[] pathZ;
    private static boolean scanPending;
    public static final byte[] paletteData;
    public static final byte[] dataTable;
    public static int baseLine;
    public static byte fillByte;
    public static int lineScore;
    public static int batchSize;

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
        while (start < length - 1) {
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
        return refreshView(key, -1, -1, true, false);
    }

    public static final int getCurrentKey() {
        return currentKey;
    }

    public static final void requestRedraw() {
        forceRedraw = true;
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
    private static final boolean refreshView(int key, int level, int menu, boolean waitFlag, boolean gcFlag) {
        // While anything is playing, one pending item is reported and the view never finishes.
        if (AppTHQsnoc.isAnyPlaying()) {
            stats[0] = 1;
            stats[1] = 0;
            return false;
        } else {
        boolean done = false;
        long now = Clock.now();

        if (!initialized) {
            lastTickTime = now;
            int pending;
            // Extras are counted once per cycle; initialized is cleared when a cycle finishes, so
            // the next call recounts.
            extrasSettled = (pending = pendingFlagCount(key)) == 0;
            if (!extrasSettled) {
                stats[0] = pending;
                stats[1] = 0;
            }
            initialized = true;
        }

        if (forceRedraw || key != currentKey || level != levelIndex || menu != bufferD) {
            forceRedraw = false;
            currentKey = key;
            levelIndex = level;
            bufferD = menu;
            // While extras are pending, stats[0] keeps their count and the sums below add to it.
            if (extrasSettled) {
                stats[0] = 0;
                stats[1] = 0;
            }

            int missing;
            countsSettled = (missing = countMissingImages()) == 0;
            int released;
            tilesSettled = (released = releaseUnused()) == 0;
            int pendingStrings;
            cellsSettled = (pendingStrings = countPendingStrings()) == 0;

            // stats[0] is the total to load and stats[1] rises by one per decoded image, so the
            // pair reads as progress.
            stats[0] += missing + released + pendingStrings;

            if (gcFlag) {
                System.gc();
            }
        } else if (cellsSettled && countsSettled && tilesSettled && extrasSettled) {
            // lastTickTime is set only at cycle start, so even a finished load waits a second from
            // the first call. A change of key, level or menu restarts settling but not this timer.
            if ((now - lastTickTime) >= 1000L) {
                initialized = false;
                done = true;
            }
        } else {
            int frameDelay = frameRate;

            // frameRate serves as a millisecond budget. With waitFlag, steps run until 60 ms pass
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
        if (!countsSettled) {
            countsSettled = loadImagesStep();
        } else if (!tilesSettled) {
            openAudioStream();
            tilesSettled = advanceCache();
        } else if (!cellsSettled) {
            openStringStream();
            cellsSettled = readNextString();
        } else if (!extrasSettled) {
            extrasSettled = midlet.loadExtrasStep();
        } else {
            stepped = false;
        }
        return stepped;
    }

    public static final void drawSprite(Graphics graphics, int spriteIndex, int x, int y) {
        drawSpriteFrame(graphics, spriteIndex, x, y, 0);
    }

    public static final void drawSpriteFrame(Graphics graphics, int spriteIndex, int x, int y, int frame) {
        drawRecord(graphics, spriteIndex, soundChunks[spriteIndex], x, y, frame);
    }

    public static final boolean hasSprite(int spriteIndex) {
        if (soundChunks[spriteIndex] != null) {
            return true;
        }
        return false;
    }

    /**
     * Head bytes 6 and 7 hold the cell width and height, read unsigned (0–255).
     */
    public static final int getSpriteWidth(int spriteIndex) {
        return soundChunks[spriteIndex][6] & 0xFF;
    }

    public static final int getSpriteHeight(int spriteIndex) {
        return soundChunks[spriteIndex][7] & 0xFF;
    }

    /**
     * Maps a record's frame number to its shared image index. The result is null until that image
     * is loaded, or after it was dropped.
     */
    public static final Image getImage(int spriteIndex, int frame) {
        int frameIndex = getFrameIndex(spriteIndex, frame);
        return images[frameIndex];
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
            bitmapData = new byte[imageCount];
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
                soundChunks[i] = record;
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
            imageData = new byte[tableCount = stream.readUnsignedShort()][];

            for (int i = 0; i < tableCount; ++i) {
                int length;
                // Each palette entry is 3 bytes, so the u16 count is multiplied by 3.
                byte[] table = new byte[length = stream.readUnsignedShort() * 3];
                readFully(stream, table, 0, length);
                imageData[i] = table;
            }

            stream.close();
        } catch (Exception ignored) {}
    }

    public static final int countMissingImages() {
        int missing = 0;

        int index;
        for (index = 0; index < imageCount; ++index) {
            bitmapData[index] = 0;
        }

        // Only records 0–68 are scanned. An image is kept if any visible record uses it; images no
        // longer used are dropped.
        for (index = 0; index < 69; ++index) {
            if (isVisible(index)) {
                int frameTotal = getFrameCount(index);

                for (int f = 0; f < frameTotal; ++f) {
                    int frameIndex = getFrameIndex(index, f);
                    bitmapData[frameIndex] = 1;
                }
            }
        }

        for (index = 0; index < imageCount; ++index) {
            if (bitmapData[index] == 0) {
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
                    int headerLen = readImageHeader();
                    dataStream.skipBytes(headerLen);
                }
                needSkip = true;
            }

            // True when an earlier image of the same run is already decoded from the current
            // mapData. decodeImage then reuses mapData, because the stream has already passed this
            // block.
            boolean reusable = canReuseImage(kind, cursor);

            if (bitmapData[cursor] == 1 && images[cursor] == null) {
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

    private static boolean isVisible(int spriteIndex) {
        // Visible if the frame value shares a bit with currentKey, or the index lies in
        // levelIndex..bufferD. With both at -1, as isReady passes, only the key test applies.
        if (hasSprite(spriteIndex) && ((getFrameValue(6, spriteIndex, 0) & currentKey) != 0 || levelIndex <= spriteIndex && spriteIndex <= bufferD)) {
            return true;
        }
        return false;
    }

    private static boolean canReuseImage(int imageIdx, int frameIdx) {
        if (pixelsValid && frameIdx > 0 && imageIdx == getImageKind(frameIdx - 1)) {
            if (images[frameIdx - 1] != null) {
                return true;
            }
            return canReuseImage(imageIdx, frameIdx - 1);
        }
        return false;
    }

    private static int getImageKind(int frameIdx) {
        byte[] header = imageHeaders[frameIdx];
        return (header[3] & 0xFF) << 8 | header[4] & 0xFF;
    }

    private static int getFrameCount(int spriteIndex) {
        byte[] rec = soundChunks[spriteIndex];
        int offset = 10 + ((rec[9] & 0xFF) << 2);
        return (rec[offset] & 0xFF) << 8 | rec[offset + 1] & 0xFF;
    }

    private static int getFrameIndex(int spriteIndex, int frame) {
        byte[] rec = soundChunks[spriteIndex];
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

        int spriteId = (header[0] & 0xFF) << 8 | header[1] & 0xFF;
        int mode = header[2] & 0xFF, alpha;

        if (!skipHeader) {
            frameWidth = dataStream.readUnsignedShort();
            frameHeight = dataStream.readUnsignedShort();
            mapData = new byte[frameWidth * frameHeight];
            pixelsValid = true;

            readFully(dataStream, mapData, 0, frameWidth * frameHeight);
        }

        byte[] palette = imageData[spriteId];

        Image image = null;
        // Images whose record has a nonzero head byte 8 (copied into header[5]) produce no image.
        // null is returned but still counts in stats[1] and as a loaded step.
        if ((alpha = header[5] & 0xFF) <= 0) {
            int length = encodePng(readBuffer, mapData, frameWidth, frameHeight, palette, mode);
            image = createImageFromBytes(readBuffer, length);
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
            drawSpecialSprite(kind, graphics, drawX, drawY, cw, ch, frame);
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
                seq = rec[0 + slot];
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
            // drawImageRegion takes a top-left corner, so the anchor is applied by hand here,
            // while the other branch passes align straight to drawImage.
            if (needsTransform != 0) {
                if ((align & 8) > 0) {
                    drawX -= cw;
                } else if ((align & 1) > 0) {
                    drawX -= (cw >> 1);
                }

                if ((align & 32) > 0) {
                    drawY -= ch;
                } else if ((align & 2) > 0) {
                    drawY -= (ch >> 1);
                }

                drawImageRegion(graphics, drawX, drawY, cw, ch, image, seq, extra);
            } else {
                Image image1 = getImage(spriteIndex, seq);
                int rotation;
                // Bits 0–1 of the part's extra byte pick a quarter turn, and bits 2–3 move up to
                // bits 13–14. Angles top out at 270, below 8192, so the OR never mixes them.
                // Example: extra 5 gives 90 | 8192 = 8282. Zero means a plain drawImage.
                if ((rotation = ((extra & 3) * 90) | ((extra & 12) << 11)) == 0) {
                    graphics.drawImage(image1, drawX, drawY, align);
                } else {
                    drawTransformed(graphics, image1, drawX, drawY, align, rotation);
                }
            }
        }
    }

    public static final Font getDefaultFont() {
        return Font.getFont(0, 0, 0);
    }

    public static final int drawText(int fontIndex, String s, int x, int y, int flags) {
        int width = drawTextLine(fontIndex, defaultGraphics, s, x, y, flags);
        return width;
    }

    public static final int drawGlyphs(int fontIndex, Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
        int width = 0;
        byte type;
        // Only type 1 fonts draw; other types draw nothing and report 0, as do the measuring
        // helpers below.
        if ((type = fontInfo[fontIndex][0]) == 1) {
            width = drawGlyphRun(fontIndex, graphics, text, start, count, x, y, flags);
        }

        return width;
    }

    public static final int drawTextLine(int fontIndex, Graphics graphics, String s, int x, int y, int flags) {
        return drawGlyphs(fontIndex, graphics, s, 0, s.length(), x, y, flags);
    }

    public static final int glyphAdvance(int fontIndex, char c) {
        int width = 0;
        byte type;
        if ((type = fontInfo[fontIndex][0]) == 1) {
            width = glyphAdvanceFor(fontInfo[fontIndex], c);
        }

        return width;
    }

    public static final int glyphSpacing(int fontIndex, char c) {
        int width = 0;
        byte type;
        if ((type = fontInfo[fontIndex][0]) == 1) {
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
            width = measureText(fontIndex, text, 0, ((char[]) (char[]) text).length);
        }

        return width;
    }

    public static final int measureText(int fontIndex, Object text, int start, int count) {
        int width = 0;
        byte type;
        if ((type = fontInfo[fontIndex][0]) == 1) {
            width = measureGlyphRun(fontIndex, text, start, count);
        }

        return width;
    }

    public static final int fontAscent(int fontIndex) {
        int width = 0;
        byte type;
        if ((type = fontInfo[fontIndex][0]) == 1) {
            width = ascentOf(fontIndex);
        }

        return width;
    }

    public static final int fontHeight(int fontIndex) {
        int width = 0;
        byte type;
        if ((type = fontInfo[fontIndex][0]) == 1) {
            width = heightOf(fontIndex);
        }

        return width;
    }

    public static final boolean hasUnmappedChars(String s, int fontIndex) {
        int length = s.length();

        for (int i = 0; i < length; i++) {
            char ch;
            // Brace, bar and underscore are skipped; only -2 counts as unmapped, so spaces pass.
            if ((ch = s.charAt(i)) != '{' && ch != '}' && ch != '|' && ch != '_') {
                int glyph;
                if ((glyph = findChar(fontIndex, ch)) == -2) return true;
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
        int lineHeight = heightOf(fontIndex);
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
            char ch = (isString) ? ((String) text).charAt(k) : ((char[]) ((char[]) text))[k];
            int glyph = findChar(fontIndex, ch);
            spacing = glyphSpacingFor(info, ch);

            if (glyph == -2) {
                graphics.setColor(0xFF0000);
                drawRect(graphics, curX, lineY, cursorW, lineHeight);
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
            byte spacing;
            // Characters outside the table use info[2] as their gap, or the full cell width when
            // info[2] is negative.
            if ((spacing = info[2]) < 0) {
                return getSpriteWidth(info[7]);
            } else {
                return info[2];
            }
        }
    }

}
