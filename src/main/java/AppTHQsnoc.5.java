import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static Display display;
    public static AppTHQsnoc midlet;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenDepth;
    public static final int[] charWidths = new int[91];
    public static int selectedIndex;
    private static boolean handlesReady;

    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;
    private static final FontHandle[] actorSlots;
    private static short[] lineLengths;
    private static char alignMode;
    private static int maxLineWidth;
    public static int[] crcTable;
    private static int adlerSeed;
    private static int adlerLow;
    private static int adlerHigh;
    public static int turnIndex;
    public static int itemCount;
    public static int depth;
    public static int lastStatus;
    public static int getZ;
    private static FontHandle menuScreen;
    public static int baseValue;
    public static int limitValue;
    public static int modeValue;
    public static final int[] valueTable;
    public static GameData gameData;
    public static boolean stateFlag;
    public static byte[][] dataBlocks;
    public static long timestamp;
    public static byte stateByte;
    public static int[] counters;
    public static int counter;
    public static boolean modeFlag;
    public static final byte[] byteTable;
    public static boolean activeFlag;
    public static byte firstByte;
    public static byte secondByte;
    public static long lastTime;
    public static boolean holdFlag;
    public static Graphics bufferGraphics;
    public static int bufferSize;
    public static String currentText;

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

    public static final FontHandle findFreeHandle() {
        int value;
        // low byte flags a handle, second byte holds its slot
        if (((value = getFrameValue(0, getCurrentIndex(), 2)) & 255) != 1) {
            return null;
        }
        return actorSlots[value >> 8 & 255];
    }

    public static final FontHandle loadHandle() {
        FontHandle actorSlot = findFreeHandle();
        int actorName = getFrameValue(0, getCurrentIndex(), 2) >> 16 & 255;
        actorSlot.setText(actorName == 0 ? midlet.getTypedString() : getString(92 + actorName));
        return actorSlot;
    }

    public static final void storeHandle(FontHandle handle, int slot, long actorState, int actorWidth, int actorHeight, int actorOffsetY) {
        handle.init(actorState, actorWidth, actorHeight, actorOffsetY);
        actorSlots[slot] = handle;
    }

    public static final void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text, int firstFont, int defaultFont, int anchor) {
        boolean underscore = hasUnderscore(text);
        int totalHeight = layoutLines(width, height, text, firstFont, defaultFont);
        int textOffset = 0;
        int fontId = -1;
        for (int line = 0; line < 20; line++) {
            short length;
            if ((length = lineLengths[line]) < 0) {
                return;
            }
            fontId = selectFont(fontId, text, textOffset, firstFont, defaultFont);
            int lineHeight = fontHeight(fontId) + 0;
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
        while (line < 20 && pos < length && totalHeight < maxHeight) {
            fontId = selectFont(fontId, text, pos, firstFont, defaultFont);
            int lineHeight = fontHeight(fontId) + 0;
            lineLengths[line] = (short) measureLineLength(fontId, width, text, pos);
            totalHeight += lineHeight;
            pos += lineLengths[line];
            line++;
        }
        if (line >= 20) {
            return maxHeight + 1;
        }
        for (int i = line; i < 20; i++) {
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
                while ((ch2 == ' ' || ch2 == '\t') && x < length) {
                    ch2 = text.charAt(x);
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
            drawFormattedText(graphics, lastFontId, text, textPos, length, maxChars, x, y, anchor, withUnderscore, toFrameCount(getFrameTime()));
            y = y + fontHeight(lastFontId) + 0;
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
        for (int idx = text.indexOf(123, fromIndex); idx >= fromIndex && idx < toIndex - 2; idx = text.indexOf(123, idx + 3)) {
            if (text.charAt(idx + 1) == code && text.charAt(idx + 2) == '}') {
                return idx;
            }
        }
        return -1;
    }

    public static final boolean hasUnderscore(String text) {
        if (text.indexOf(95) >= 0) {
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
        for (idx = s.indexOf(123, pos); idx >= 0 && idx < end; idx = s.indexOf(123, pos)) {
            x += drawGlyphs(font, g, s, pos, idx - pos, x, y, anchor);
            if ((pos = s.indexOf(125, pos)) < 0 || pos >= end) {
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

    // writes 4 big-endian bytes
    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value >>> 24);
        buf[pos++] = (byte) (value >>> 16);
        buf[pos++] = (byte) (value >>> 8);
        buf[pos++] = (byte) value;
        return pos;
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

    // adler32(boolean reset, byte[] data, int offset, int length) — Adler-32 checksum (zlib)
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
        int sum = adlerHigh << 16 | adlerLow;
        return 4294967295L & sum;
    }

    // Adler-32 of a byte range, starting from a fresh state
    public static long adler32Of(byte[] data, int offset, int length) {
        return adler32(true, data, offset, length);
    }

    public static void initHandles() {
        storeHandle(newHandle(), 0, 14073963600412980L, 0, 2, 11);
        storeHandle(newHandle(), 1, 14074058089693448L, 0, 2, 11);
        storeHandle(newHandle(), 2, 5630530346811528L, 0, 2, 11);
    }

    public final String getTypedString() {
        switch (getCurrentIndex()) {
            case 9:
                return getHelpText();
            case 16:
                return getStatusText2();
            case 21:
                return getAboutLines();
            case 29:
                return getTipText();
            case 40:
                return getHint();
            case 48:
                return getTitleName();
            case 58:
                return getTitle();
            case 69:
                return getModeLabel();
            case 72:
                return getVersion();
            case 74:
                return getSubtitle();
            case 78:
                return getDifficultyName();
            case 85:
                return getFooterText();
            case 89:
                return getHelpText2();
            case 94:
                return getLiveUrlLine();
            case 112:
                return getSummaryText();
            case 113:
                return getStatusText();
            case 114:
                return getLiveUrl();
            case 115:
                return getIntroText();
            case 117:
                return getExtraText();
            default:
                return null;
        }
    }

    public static final int getPrimaryValue() {
        switch (getCurrentIndex()) {
            case 5:
                return getZ;
            case 12:
                return turnIndex;
            case 14:
                return itemCount;
            case 46:
                return itemCount;
            case 67:
                return itemCount;
            case 70:
                return itemCount;
            case 88:
                return depth;
            case 90:
                return lastStatus;
            default:
                return getCurrentValue();
        }
    }

    public static final void setPrimaryValue(int value) {
        int previousValue = getPrimaryValue();
        switch (getCurrentIndex()) {
            case 5:
                getZ = value;
                break;
            case 12:
                turnIndex = value;
                break;
            case 14:
                itemCount = value;
                break;
            case 46:
                itemCount = value;
                break;
            case 67:
                itemCount = value;
                break;
            case 70:
                itemCount = value;
                break;
            case 88:
                depth = value;
                break;
            case 90:
                lastStatus = value;
                break;
            default:
                setDefaultValue(value);
                break;
        }
        if (value != previousValue) {
            resetCounters();
        }
    }

    public static final int getStateValue() {
        switch (getCurrentIndex()) {
            case 5:
                return getRowCount();
            case 12:
                return getMenuCount();
            case 14:
                return getLevelCount();
            case 46:
                return getLevelCount();
            case 67:
                return getLevelCount();
            case 70:
                return getLevelCount();
            case 88:
                return getSlotCount();
            case 90:
                return getSlotCounter();
            default:
                return getDepth();
        }
    }

    public static final int getWidthAt(int position) {
        return getCodeValue(position);
    }

    public static final String getStateString(int position) {
        return switch (getCurrentIndex()) {
            case 5 -> getMessageText(position);
            case 12 -> getOptionLabel(position);
            case 14 -> getLabel(position);
            case 46 -> getLabel(position);
            case 67 -> getLabel(position);
            case 70 -> getLabel(position);
            case 88 -> getHintText(position);
            case 90 -> getName(position);
            default -> getLabelAt(position);
        };
    }

    public final void handleCommand(int command) {
        switch (command) {
            case 1:
                this.executeCommand();
                return;
            case 3:
                applyBonus();
                return;
            default:
                return;
        }
    }

}
