import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// This file is part 12 of 15 of the AppTHQsnoc class. This part holds the save and load
// of game state and level scores, the command handler, the item, slider and spinner
// drawing, the sprite and orbit painting, and the layout and back buffer setup.
// Members used here but not declared here are declared in the other parts.
public class AppTHQsnoc extends MIDlet implements Runnable {
	public static int frameRate = 60;
	public static Display display;
	public static Graphics defaultGraphics;
	public static int tickCount;
	public static int bufferB;
	public static int bufferC;
	private static boolean[] channelDirty = new boolean[3];
	public static final int[] charTable = new int[91];
	public static DataInputStream dataStream;
	public static int cursor;
	public static int levelIndex;
	public static int bufferD;
	private static byte[] bitmapData;
	private static byte[] mapData;
	public static int menuIndex;
	public static int activeSlot;
	private static int blinkPhase;
	private static int blinkTimer;
	private static int shakeX;
	private static int shakeY;
	private static int cachedState;
	private static int pulseTimer;
	private static int hintCount2;
	private static int hintTimer;
	public static int attemptCount;
	public static int columns;
	public static int rows;
	public static int boardHeight;
	public static int boardBottom;
	public static int bCount;
	public static final int TILE_TYPES;
	public static final byte[] glyphData;
	public static int baseY;
	public static int frame;
	public static byte[][] board;
	public static int bestScore;
	public static int dropRow;
	public static byte currentTile;
	public static byte fillByte;
	public static byte modeIndex;
	public static boolean animating;
	public static int cursorRow;
	public static int lineScore;
	public static int displayedScore;
	public static int animTicks2;
	public static boolean[][] cellVisible;
	public static int barValue;
	private static int clipX2;
	public static int[] levelScores;
	public static byte difficulty3;
	public static boolean soundOn;
	public static boolean forceWin;
	public static final byte[] glyphAdvance;
	public static byte boardCols;
	public static byte byteSlotC;
	public static byte cursorCol;
	public static long[][] boardCosts;
	public static byte[][] cellFlags;
	public static int levelNumber;
	public static int currentLevel;
	public static int gold;
	public static int actionCount;
	public static boolean boardChanged;
	public static int menuSlotJ;
	public static int menuSlotK;
	public static int checksum;
	public static int cameraY;
	public static int cooldown;
	public static boolean isGameOver;
	public static boolean hasSelection;
	public static boolean isDragging;
	public static boolean isLocked;
	public static boolean hintShown;
	public static int chosenLevel;
	public static final int[] spriteTable;
	public static Image backBuffer;
	public static Graphics backBuffer2;
	private static int dirtyFlags;
	public static int marginTop;
	public static int baseOffset;
	public static int comboCount2;
	public static int btnX;
	public static int btnY;
	public static int btnX2;
	public static int btnY2;
	public static int batchSize;
	public static int hintBottom;
	public static int footerY;
	public static int boardLeft;
	public static int baseX;
	public static int baseY2;
	public static int highlightCol;
	public static boolean hasBonus;

	public static final void handleCommand(int command) {
		switch (command) {
		case 3322:
			forceWin = false;
			break;
		case 4385:
			soundOn = true;
			break;
		case 4386:
			soundOn = false;
			break;
		case 8483:
			return;
		case 13091:
			forceWin = true;
			break;
		case 21841:
			difficulty3 = 3;
			return;
		case 21842:
			setLevelNumber(currentLevel - 1);
			return;
		case 30498:
			for (int x = 2; x >= 0; x--) {
				for (int y = boardCols - 1; y >= 0; y--) {
					byte cell;
					// Scans from the highest x and y downward, updates only the first cell whose
					// type is not 15, then leaves the method.
					if ((cell = cellType(x, y)) != 15) {
						setCellBits(x, y, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, 2L, -1L);
						return;
					}
				}
			}
			break;
		case 39304:
			showScorePopup(cooldown - 50);
			break;
		default:
			break;
		}
		// The low byte holds a two-digit level number, one decimal digit per nibble.
		if (command >= 361728 && command <= 361881) {
			int index;
			byte level;
			// Example: command 361763 is 0x58523, whose low byte 0x23 gives 2 × 10 + 3 − 1 = 22.
			// The level is zero-based and is applied only when it is below currentLevel.
			if ((level = (byte) (((index = command & 0xff) >> 4) * 10 + (index & 0xf) - 1)) < currentLevel) {
				setLevelNumber(level);
			}
			return;
		}
	}

	public static final int saveState(byte[] buffer, int offset) {
		// cameraY and chosenLevel take one byte each, so only values in -128..127 survive a save
		// and load unchanged.
		buffer[offset++] = (byte) cameraY;
		buffer[offset++] = (byte) chosenLevel;
		int pos = writeInt(buffer, offset, cooldown);
		buffer[pos++] = (byte) (hintShown ? 1 : 0);
		buffer[pos++] = (byte) (isGameOver ? 1 : 0);
		buffer[pos++] = (byte) (boardChanged ? 1 : 0);
		buffer[pos++] = boardCols;
		buffer[pos++] = byteSlotC;
		buffer[pos++] = cursorCol;
		for (int row = 4; row >= 0; row--) {
			for (int col = 2; col >= 0; col--) {
				long packed = boardCosts[col][row];
				// Each 64-bit cost is written as its high int, then its low int, then the cell's
				// flag byte, nine bytes per cell; loadState must read them in exactly this order.
				pos = writeInt(buffer, writeInt(buffer, pos, (int) ((packed & ~0xffffffffL) >> 32)),
						(int) (packed & 0xffffffffL));
				buffer[pos++] = cellFlags[col][row];
			}
		}
		buffer[pos++] = (byte) currentLevel;
		buffer[pos++] = (byte) levelNumber;
		int afterGold = writeInt(buffer, writeInt(buffer, pos, gold), actionCount);
		for (int k = 2; k >= 0; k--) {
			buffer[afterGold++] = glyphAdvance[k];
		}
		int end;
		return end = writeInt(buffer, afterGold, checksum);
	}

	/**
	 * Reads the layout saveState writes, field for field, and returns the offset just past it. The
	 * record is 164 bytes: 2 + 4 + 6 + 15 cells × 9 + 2 + 8 + 3 + 4.
	 */
	public static final int loadState(byte[] buffer, int offset) {
		cameraY = buffer[offset++];
		chosenLevel = buffer[offset++];
		cooldown = readInt(buffer, offset);
		offset += 4;
		hintShown = buffer[offset++] == 1;
		isGameOver = buffer[offset++] == 1;
		boardChanged = buffer[offset++] == 1;
		setDifficulty(buffer[offset++]);
		// Java evaluates arguments left to right, so the first byte goes to the first parameter,
		// matching the byteSlotC then cursorCol order that saveState writes.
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
				boardCosts[col][row] = high << 32 | low & 0xffffffffL;
				cellFlags[col][row] = buffer[offset++];
			}
		}
		currentLevel = buffer[offset++];
		setLevelNumber(buffer[offset++]);
		addGold(readInt(buffer, offset));
		offset += 4;
		actionCount = readInt(buffer, offset);
		offset += 4;
		for (int k = 2; k >= 0; k--) {
			glyphAdvance[k] = buffer[offset++];
		}
		checksum = readInt(buffer, offset);
		offset += 4;
		return offset;
	}

	public static final void initLevelScores() {
		levelScores = new int[3];
		for (int i = 2; i >= 0; i--) {
			levelScores[i] = 100;
		}
		difficulty3 = 1;
	}

	public static final int saveLevelScores(byte[] buffer, int offset) {
		for (int index = 2; index >= 0; index--) {
			offset = writeInt(buffer, offset, levelScores[index]);
		}
		buffer[offset++] = difficulty3;
		return offset;
	}

	/**
	 * Reads the 13 bytes saveLevelScores writes: three ints in the same descending index order,
	 * then the difficulty byte.
	 */
	public static final int loadLevelScores(byte[] buffer, int offset) {
		levelScores = new int[3];
		for (int index = 2; index >= 0; index--) {
			levelScores[index] = readInt(buffer, offset);
			offset += 4;
		}
		// A stored difficulty outside 1..3 is clamped back into range.
		difficulty3 = (byte) clamp(buffer[offset++], 1, 3);
		return offset;
	}

	public static final void showMainMenu() {
		startNewGame((byte) 3);
	}

	public static final void layoutPanels() {
		// Centers the 352-pixel panel. When Screen.width is 352 this offset is 0 and highlightCol
		// is 156.
		menuSlotJ = Screen.width - 352 >> 1;
		menuSlotK = 0;
		baseX = boardLeft;
		baseY2 = Screen.height - 50;
		highlightCol = menuSlotJ + 56 + 80 + 20;
	}

	public static final int getGapSize() {
		return 1;
	}

	public static final void drawItem(int index, int type, int amount, int base, int x, int y) {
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
				int pad = 0;
				drawSpriteFrame(defaultGraphics, 60, x + menuSlotJ, y - menuSlotK, count * 5 + delta * 5 / cap);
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
			int top = baseY2 - 24 - menuSlotK;
			int colX = colToPixelX(px);
			int rowY = rowToPixelY(py);
			int pad1 = 0;
			int pad2 = 0;
			int gap = getGapSize();
			drawSlider((byte) (type - 80), delta, 3000, 1000, px == 1 ? 1 : 1000, false, right, top, colX, rowY,
					baseX + menuSlotJ + gap, baseY2 - 76 - menuSlotK, Screen.width - baseX - menuSlotJ - gap, 76,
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
			int top = baseY2 - 24 - menuSlotK;
			int pad1 = 0;
			int pad2 = 0;
			int pad3 = 0;
			int gap = getGapSize();
			drawSlider((byte) (type - 87), delta, px == highlightCol ? 1 : 2000, 2000, 3000, true, px, py, right,
					top, baseX + menuSlotJ + gap, baseY2 - 76 - menuSlotK, Screen.width - baseX - menuSlotJ - gap, 76,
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
			int pad = 0;
			drawSlider((byte) (type - 94), delta, px == 1 ? 1 : 1000, py == grade ? 1 : 1000, count == 1 ? 1 : 1000,
					cellPower(px, py) > 0, colX, rowY, colX2, rowY2, colX - 19, rowY - 17, 38, 36, colX2 - 19,
					rowY2 - 17, 38, 34);
			return;
		}
		if (type == 101) {
			int px = x + menuSlotJ;
			int py = y - menuSlotK;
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

	private static void drawSlider(byte kind, int value, int limitA, int limitB, int weight, boolean flag, int areaX,
			int areaY, int endX, int endY, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The point moves along three legs in turn. First it covers limitA units from areaX to
		// highlightCol at height areaY. Then it covers limitB units from areaY to endY at column
		// highlightCol. Last it covers weight units from highlightCol to endX at height endY.
		// Example: with limitA 3000 and limitB 1000, a value of 3500 is halfway along the second
		// leg. None of the three may be 0, and a limit of 1 makes that leg finish almost at once.
		if (value < limitA) {
			drawSliderSegment(kind, flag, false, value, limitA, areaX, highlightCol - areaX, areaY, x1, y1, w1, h1, x2,
					y2, w2, h2);
			return;
		}
		if (value < limitA + limitB) {
			drawSliderSegment(kind, flag, true, value - limitA, limitB, areaY, endY - areaY, highlightCol, x1, y1, w1,
					h1, x2, y2, w2, h2);
			return;
		}
		drawSliderSegment(kind, flag, false, value - limitA - limitB, weight, highlightCol, endX - highlightCol, endY,
				x1, y1, w1, h1, x2, y2, w2, h2);
	}

	private static void drawSliderSegment(byte kind, boolean flag, boolean horizontal, int value, int total,
			int fixedStart, int span, int fixed, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// total must be nonzero. value / total is the fraction of span covered from fixedStart.
		int pos = fixedStart + value * span / total;
		int posX = horizontal ? fixed : pos;
		int posY = horizontal ? pos : fixed;
		if (!horizontal && posX != fixedStart) {
			posY += randomInt(currentTime() % 180, 8);
		}
		paintAll(defaultGraphics);
		// The first clip rectangle is used while the point is within 16 pixels of it; otherwise
		// the second is used.
		if (Effects.inRect(posX, posY, x1 - 16, y1 - 16, w1 + 32, h1 + 32)) {
			setClipRect(defaultGraphics, x1, y1, w1, h1);
		} else {
			setClipRect(defaultGraphics, x2, y2, w2, h2);
		}
		drawMapTile(defaultGraphics, posX, posY, kind, flag);
		restoreClip2(defaultGraphics);
	}

	public static final void postEvent(int x, int y) {
		Effects.add(77, 0, 0, Screen.height / 3, x, getSessionSeed() + y, 1600);
	}

	public static final void resetFlags() {
		recalcTargetScore();
		hasSelection = false;
		isDragging = false;
		isLocked = false;
	}

	public static final void clearDirty() {
		dirtyFlags = 0;
	}

	public static final void addDirty(int flags) {
		dirtyFlags |= flags;
	}

	public static final void createBackBuffer() {
		backBuffer = Image.createImage(352, 416);
		backBuffer2 = backBuffer.getGraphics();
		// Setting every dirty bit forces the first paintScreen to redraw the whole new buffer.
		addDirty(-1);
	}

	public static final void releaseBackBuffer() {
		backBuffer = null;
		backBuffer2 = null;
		System.gc();
	}

	public static void initLayout2() {
		Screen.x = 0;
		Screen.y = 0;
		Screen.width = 352;
		Screen.height = 416;
		btnX = (Screen.width >> 1) - 20;
		btnY = 344;
		btnX2 = btnX + 20;
		btnY2 = btnY + 20;
		batchSize = 324;
		hintBottom = 348;
		footerY = 356;
		boardBottom = 306;
		boardHeight = max(6, max(18, 18));
		int rem;
		// The subtraction binds before the mask, so (306 − 18) & 31 is 0 here, baseY becomes 18
		// and boardBottom stays 306. Any remainder is split between top and bottom so the board
		// height stays a whole number of 32-pixel rows.
		int half = (rem = boardBottom - boardHeight & 0x1f) >> 1;
		int other = rem - half;
		baseY = boardHeight + half;
		boardBottom -= other;
		bCount = (Screen.width & 0x1f) >> 1;
		attemptCount = 16;
		// With a width of 352, bCount is 0, so this is 352 / 16 − 1 = 21 columns.
		columns = (Screen.width - (bCount << 1)) / attemptCount - 1;
		// (288 >> 5) + 1 = 10 rows.
		rows = (boardBottom - boardHeight >> 5) + 1;
		board = new byte[rows][columns];
		cellVisible = new boolean[rows][columns];
		fillBoard(getKindB());
		// Drops the old back buffer so the next paintScreen rebuilds it and redraws it fully.
		releaseBackBuffer();
		layoutPanels();
		marginTop = 13;
		comboCount2 = 14 + baseOffset;
	}

	public static final void startSession3() {
		recordTime(23069088L);
		scoreMove(2, getString(75), tickCount >> 1, bufferB >> 1, 3);
		clearBoard();
	}

	public static final void paintScreen(boolean redraw) {
		Graphics graphics = defaultGraphics;
		// The back buffer is redrawn only when it is new or something is marked dirty. Everything
		// drawn after the blit is painted straight to the screen on every frame.
		if (backBuffer == null) {
			createBackBuffer();
			drawScreen(backBuffer2, redraw);
		} else if (dirtyFlags != 0) {
			drawScreen(backBuffer2, redraw);
		}
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(backBuffer, 0, 0, 20);
		int sessionSeed = getSessionSeed();
		if (currentTile == -1 && Effects.isReady()) {
			drawPath(graphics);
		}
		if (animating) {
			drawSelector(graphics);
		}
		drawSprites(sessionSeed);
		drawBar(graphics, btnX, btnY, dropRow, bestScore, true);
		if (fillByte != -1) {
			drawTile(graphics, fillByte);
		}
		drawStatusBar(graphics, 230, batchSize, barValue, modeIndex, 222, hintBottom);
		if (displayedScore != lineScore) {
			// This draws into the back buffer after it has already been copied to the screen, so
			// the result only shows on a later frame.
			drawProgressBar(backBuffer2);
		}
	}

	public static final void drawSprites(int now) {
		for (int slot = 39; slot >= 0; slot--) {
			int startTick;
			// There are 40 effect slots. -1L marks an empty slot, and effects whose start time is
			// still ahead are skipped.
			if (Effects.slots[slot] != -1L && (startTick = Effects.getStartTime(slot)) <= now) {
				int px = Effects.getX(slot);
				int py = Effects.getY(slot);
				int kind;
				if ((kind = Effects.getType(slot)) < 21) {
					// Kinds below 21 index spriteTable directly.
					drawArcGauge(toPixelX(px), toPixelY(py), slot, now, spriteTable[kind - 0], 48);
				} else if (kind == 21) {
					int sx = toPixelX(px);
					int sy = toPixelY(py);
					int elapsed = now - startTick;
					if (sy < boardBottom) {
						drawHighlight(defaultGraphics, sx, sy);
					}
					int pad = 0;
					int lift = elapsed < 100 ? randomInt(180 * elapsed / 100, 5) : 0;
					drawMapTile(defaultGraphics, sx, sy - lift, (byte) 8, false);
				} else if (kind == 22) {
					int sx = toPixelX(px);
					int sy = toPixelY(py);
					drawHighlight(defaultGraphics, sx, sy);
					drawMapTile(defaultGraphics, sx + randomInt(now + sx + sy + 90, 2), sy,
							(byte) Effects.getValue(slot), false);
				} else if (kind != 23 && kind != 24) {
					if (kind == 25) {
						int sx = toPixelX(px);
						int sy = toPixelY(py);
						drawHighlight(defaultGraphics, sx, sy);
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
						for (int ring = maxRing = randomInt(180 * elapsed / Effects.getDuration(slot), 18); ring >= 0; ring--) {
							defaultGraphics.setColor(30583 + ring * 8738);
							drawOrbit(sx, sy, elapsed, maxRing, 6, ring);
						}
						drawArcGauge(sx, sy, slot, now, 11206655, 26);
					} else if (kind < 69) {
						int pad = 0;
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
							int angle = 90 + randomInt(180 * (count - (cursorRow - (columns >> 1))) / columns + 90, 10);
							int distance = (elapsed - 300 << 5) * 7 / (Effects.getDuration(slot) - 300);
							digitX = Effects.offsetX(px, angle, distance);
							digitY = Effects.offsetY(py, angle, distance);
						} else {
							int drift = (count - cursorRow << 5 << 2) / columns;
							digitY = py - randomInt(180 * elapsed / 300, 16);
							digitX = px + elapsed * drift / 300;
							if (elapsed >= 300) {
								Effects.set(slot, -1L, max(0, digitX), max(0, digitY), -1L, 4095L);
							}
						}
						drawDigit(digitX, digitY, kind);
					} else if (kind == 69) {
						int span = Effects.getDuration(slot);
						int elapsed;
						// Frames show only in the second half of the duration and cycle 0, 1, 2.
						// span must be at least 2.
						if ((elapsed = now - startTick) > span >> 1) {
							drawSpriteFrame(defaultGraphics, 39, px, py, (elapsed - (span >> 1)) * 3 / (span >> 1) % 3);
						}
					} else if (kind == 70) {
						drawPopupText(now, slot, px, py, Effects.format(Effects.getData(slot)), 3);
					} else if (kind == 71) {
						drawPopupText(now, slot, Screen.width >> 1, Screen.height >> 1,
								getString(89 + Effects.getX(slot)), (activeSlot >> 2 & 1) == 0 ? 0 : 2);
					} else if (kind == 72) {
						drawPopupText(now, slot, Screen.width >> 1, Screen.height >> 1,
								getString(85 + Effects.getX(slot)), (activeSlot >> 2 & 1) == 0 ? 0 : 2);
					} else if (kind == 73) {
						int pad1 = 0;
						int pad2 = 0;
						int pad3 = 0;
						int elapsed = now - startTick;
						int count = Effects.getValue(slot);
						int grade = Effects.getData(slot);
						if (elapsed > 300) {
							int angle = 90
									+ randomInt(180 * (count - (cursorRow - (columns >> 1))) / columns + 90, 25);
							int distance = (elapsed << 5 << 2) / Effects.getDuration(slot);
							px = Effects.offsetX(px, angle, distance);
							py = Effects.offsetY(py, angle, distance);
						}
						int radius = 10 + (elapsed << 5 << 1) / 1500;
						int spinnerCount;
						// At least three spinners are drawn. lenB − thresh is 700 for every one of
						// them, whatever the lag, because both shrink by the same amount.
						for (int k = (spinnerCount = max(3, animTicks2)) - 1; k >= 0; k--) {
							int spinAngle = (grade * columns + count + startTick + k * 5) % 360;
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
						drawItem(slot, kind, now, startTick, px, py);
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
					int pad1 = 0;
					int pad2 = 0;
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
			drawRect(defaultGraphics, px, py, 1, 1);
		}
	}

	private static void drawSpinner(int cx, int cy, int lenA, int lenB, int thresh, int jitter, int count, int step,
			int angle) {
		// count must be nonzero; the spinners sit 360 / count degrees apart.
		int x = cx + randomInt(angle + step * (360 / count) + 90, jitter);
		int y = cy + randomInt(angle + step * (360 / count), jitter);
		if (lenA < thresh) {
			int pad1 = 0;
			int pad2 = 0;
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
}
