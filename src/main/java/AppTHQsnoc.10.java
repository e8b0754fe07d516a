import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	public static int spare;
	private static int stackTop;
	private static int queueSize;
	private static boolean isPaused;
	private static int[] channelState = {
		0, 3, 0
	};
	private static int resultOk = 1;
	private static int resultAlt = 2;
	private static int resultFail = 3;
	private static final int[] cellStates = new int[191];
	private static String statusText;
	public static final int[] charWidths = new int[91];
	public static int levelIndex;
	private static byte[] bitmapData;
	private static int imageCount;
	private static int frameWidth;
	private static int frameHeight;
	private static byte[][] fontInfo;
	private static int pendingCode;
	private static int lastKey;
	private static int keyDownTime;
	private static int keyUpTime;
	private static int keyEventMark;
	private static int langIndex;
	public static int lastLevel2;
	public static int depth;
	public static int menuIndex;
	public static int height;
	private static int chapter;
	public static int activeSlot;
	private static int[] pathX;
	private static int[] pathZ;
	public static boolean dirty;
	public static int columns;
	public static int rows;
	public static int boardHeight;
	public static int boardBottom;
	public static final byte[] glyphData;
	public static final byte[] colorTable2;
	public static final int[] baseScore;
	public static final int[] keyGroups;
	public static int lastHeight;
	public static int bestScore;
	public static int dropRow;
	public static int cursorRow;
	public static int boardMin;
	public static int lastLevel;
	public static char[] charBuffer;
	public static int phase;
	public static byte difficulty2;
	public static int[] difficultyTable;
	public static int[] bestTimes;
	public static byte difficulty3;
	public static boolean isLoaded;
	public static boolean soundOn2;
	public static boolean forceWin;
	public static final byte[] glyphAdvance;
	public static boolean firstTurn;
	public static byte boardCols;
	public static byte byteSlotC;
	public static byte cursorCol;
	public static byte queueKind;
	public static byte savedY;
	public static long[][] boardCosts;
	public static byte[][] cellFlags;
	public static int levelNumber;
	public static int currentLevel;
	public static int gold;
	public static String levelLabel;
	public static int facingIndex;
	public static int actionCount;
	public static int bestRow1;
	public static int bestCol1;
	public static int altX;
	public static int altY;
	public static int lastX;
	public static int lastY;
	public static boolean boardChanged;
	public static int menuSlotK;
	public static int lastScroll;
	public static int lastScrollTime;
	public static int checksum;
	public static int cameraY;
	public static int cooldown;
	public static boolean isGameOver;
	public static int firstSeenTime;
	public static boolean hasSelection;
	public static boolean isDragging;
	public static boolean isLocked;
	public static boolean soundOn3;
	public static int nextLevel;
	public static boolean hasMoved;
	public static boolean hasBlocked;
	public static boolean canUndo;
	public static boolean hintShown;
	public static byte lastDirection;
	public static int chosenLevel;
	public static boolean fastMode;
	public static final int[] colorPalette;
	public static boolean musicOn;
	public static int batchSize;
	public static int hintBottom;
	public static int footerY;
	public static int minY;
	public static boolean soundOn;
	public static int boardTop2;
	public static int boardLeft;
	public static int baseX;
	public static int baseY2;
	public static int highlightCol;
	public static boolean needsRedraw;
	public static int sessionStart;
	public static int timeLeft;
	public static int shiftX;
	public static int shiftY;
	public static int cursorBlink;
	public static int lastCamY;
	public static int lastMoveTime;
	public static int lastRepaint;
	public static boolean isTitleScreen;

	public static  void playAiTurn() {
		hasMoved = false;
		hasBlocked = false;
		AppTHQsnoc.countStats();
		int pairSum = bestRow1 + bestCol1;
		int firstRow = bestRow1;
		int firstAlt;
		if ((firstAlt = altX) > 1) {
			for (int x = 2; x >= 0; x--) {
				for (int y = boardCols - 1; y >= 0; y--) {
					byte type;
					if ((type = cellType(x, y)) != 15) {
						// Once hasBlocked is true the || short-circuits, so no later pair is tried
						// or has its link raised this turn.
						hasBlocked = (hasBlocked || canCapture(x, y, x, y - 1));
						hasBlocked = (hasBlocked || canCapture(x, y, x - 1, y));
					}
				}
			}
		}
		// pairSum == firstRow holds only when bestCol1 is 0. The odds are 100% with soundOn2,
		// otherwise 25% when the saved altX was 0 and 10% in all other cases.
		if ((!hasBlocked && pairSum > 1 && pairSum == firstRow && AppTHQsnoc.randomBelow(100) < (soundOn2 ? 100
				: firstAlt == 0 ? 25 : 10))) {
			findBestMove();
			// findBestMove overwrites bestRow1/bestCol1/altX/altY, which is why pairSum and
			// firstAlt were taken before it.
			int fromX = bestRow1;
			int fromY = bestCol1;
			int toX = altX;
			int toY = altY;
			if (((fromX != -1 && fromY != -1) && (toX != -1 && toY != -1))) {

				// Each end gets the direction toward the other, with the same argument order
				// isLinked uses, so the pair then reads as linked from either side.
				int fromMask = (cellMask(fromX, fromY)
						| axisFlags(toX - fromX, fromY - toY));
				int toMask = (cellMask(toX, toY)
						| axisFlags(fromX - toX, toY - fromY));
				setCellBits(fromX, fromY, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, fromMask, 2L);
				setCellBits(toX, toY, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, toMask, 2L);


				hasMoved = true;
			}
		}

		updateAll(false);
	}

	public static final boolean canCapture(int x, int y, int x2, int y2) {
		if (inBounds2(x, y) && inBounds2(x2, y2) && cellType(x, y) != 15 && cellType(x2, y2) != 15) {
			if (hasFlag(x, y) && hasFlag(x2, y2)) {
				if (isLinked(x, y, x2, y2)) {
					int link;
					if ((link = getCellLink(x, y)) >= 10) {
						return false;
					}
					int nextLink = link + 2;
					setCellBits(x, y, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, distance(nextLink, 15));
					setCellBits(x2, y2, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, distance(nextLink, 15));
					if (forceWin) {
						link = 10;
					}
					// The chance uses the link value read before the +2 above. A link of 4 gives
					// 40%, and forceWin makes it 100%. A link of 10 or more never gets here.
					if (AppTHQsnoc.randomBelow(100) < link * 10) {
						int color = getCellColor(x, y);
						int linkA = cellLinkA(x, y);
						int linkB = cellLinkB(x, y);
						int color2 = getCellColor(x2, y2);
						int linkA2 = cellLinkA(x2, y2);
						int linkB2 = cellLinkB(x2, y2);
						int pick;
						// The second cell's flank is computed before the return so that the ||
						// below cannot skip it. The random pick decides which of the source's two
						// links is tried first.
						boolean flankedSecond = tryFlank((pick = AppTHQsnoc.randomBelow(2)) == 0 ? linkA : linkB,
								pick == 0 ? linkB : linkA, color2, linkA2, linkB2, x2, y2);
						int pick2;
						return tryFlank((pick2 = AppTHQsnoc.randomBelow(2)) == 0 ? linkA2 : linkB2,
								pick2 == 0 ? linkB2 : linkA2, color, linkA, linkB, x, y)
								|| flankedSecond;
					}
				}
				return false;
			}
			return false;
		}
		return false;
	}

	private static final boolean tryFlank(int first, int second, int color, int linkA, int linkB, int x, int y) {
		if (fitsFlank(first, color, linkA, linkB)) {
			setCellBits(x, y, -1L, -1L, -1L, first, -1L, -1L, -1L, -1L, -1L, -1L);
			return true;
		}
		if (fitsFlank(second, color, linkA, linkB)) {
			setCellBits(x, y, -1L, -1L, -1L, second, -1L, -1L, -1L, -1L, -1L, -1L);
			return true;
		}

		return false;
	}

	private static final boolean fitsFlank(int value, int color, int linkA, int linkB) {
		// A cell accepts a flank only while its linkB still holds 5, the value resetCell writes.
		// tryFlank stores the chosen value in linkB and 5 itself is refused, so each cell can take
		// at most one flank.
		if (linkB == 5 && value != 5 && value != linkA && value != linkB && value != color) {
			return true;
		}
		return false;
	}

	public static final void findBestMove() {
		bestRow1 = -1; bestCol1 = -1;
		altX = -1; altY = -1;
		int bestScore = -1;
		for (int x = 2; x >= 0; x--) {
			for (int y = boardCols - 1; y >= 0; y--) {
				byte type;
				if ((type = cellType(x, y)) != 15) {

					// Checks the upward neighbour, then the left one. The strict > in scoreMove
					// keeps the first pair found in this descending scan when totals tie.
					bestScore = scoreMove(x, y, x - 1, y,
							scoreMove(x, y, x, y - 1, bestScore));
				}
			}
		}
	}

	public static final int scoreMove(int x, int y, int x2, int y2, int best) {
		if ((!inBounds2(x2, y2)
				|| cellType(x2, y2) == 15)) {
			return best;
		} else if ((isLinked(x, y, x2, y2))) {
			return best;
		} else {
			int minWeight = (soundOn2 ? 1
					: 3);
			int weight;
			if ((weight = getCellWeight(x, y)) < minWeight) {
				return best;
			} else {
				int otherWeight;
				int total = ((otherWeight = getCellWeight(x2, y2)) + weight);
				// The source only needs weight >= minWeight, while the neighbour needs strictly
				// more than minWeight. With minWeight 3, weights 3 and 4 qualify but 4 and 3 do
				// not.
				if (((otherWeight > minWeight)
						&& (total > best))) {
					bestRow1 = x;
					bestCol1 = y;
					altX = x2;
					altY = y2;
					return total;
				} else {
					return best;
				}
			}
		}
	}

	public static final boolean hasFlag(int x, int y) {
		if (cellMask(x, y) != 0) {

			return true;
		} else {
			return false;
		}
	}

	public static final boolean isLinked(int x, int y, int x2, int y2) {
		// The y difference is reversed relative to x (y - y2), matching how the masks are written
		// in playAiTurn.
		if ((cellMask(x, y) & axisFlags(x2 - x,
				y - y2)) != 0) {

			return true;
		} else {
			return false;
		}
	}

	public static boolean unlockNextLevel() {
		if ((nextLevel = findUnlockedLevel(levelNumber)) != -1) {
			markLevelUnlocked(nextLevel);
			return true;
		} else {
			return false;
		}
	}

	public static final boolean tickCountdown(int score) {
		if (score >= cooldown) {
			AppTHQsnoc.resetSlots();
			TextUtil.showNotice(78, 0, 0, ScreenMetrics.height / 5, 0, getSessionSeed(), 3000);
			// All three warning flags are set so that no warning fires after the target is
			// reached.
			hasSelection = isDragging = isLocked = true;
			return true;
		} else {
			int remaining = cooldown
					- score;
			// Each warning fires once per target. It is skipped when the target itself is at or
			// below the threshold, so a target of 200 gives only the 100 warning.
			if (((cooldown > 100 && !hasSelection)
					&& (remaining <= 100))) {
				AppTHQsnoc.postEvent(100, 2300);
				hasSelection = true;
			}

			if (((cooldown > 250 && !isDragging)
					&& (remaining <= 250))) {
				AppTHQsnoc.postEvent(250, 2100);
				isDragging = true;
			}

			if (((cooldown > 500 && !isLocked)
					&& (remaining <= 500))) {
				AppTHQsnoc.postEvent(500, 1900);
				isLocked = true;
			}

			return false;
		}
	}

	public static final void recalcTargetScore() {
		AppTHQsnoc.countStats();
		int row = bestRow1;
		cooldown = baseScore[phase]
				+ (row * keyGroups[phase]);
		if (difficulty2 == 0) {
			// Difficulty 0 lowers the target to 90% and difficulty 2 raises it to 110%. Integer
			// division truncates.
			cooldown = ((cooldown * 9)
					/ 10);
		} else if (difficulty2 == 2) {
			cooldown = ((cooldown * 11)
					/ 10);
		}

		if (useFixedTarget())
			cooldown = 300;
		// Scales the target by board area against a 210-cell reference and then rounds down to a
		// multiple of 10. For example, a fixed 300 on a 140-cell board gives 200. The fixed target
		// skips the difficulty adjustment but is still scaled.
		cooldown = ((columns * rows)
				* cooldown / 210);
		cooldown = (cooldown / 10) * 10;
		isGameOver = false;
	}

	public static  void selectLevel() {
		phase = chosenLevel;
	}

	public static  void setModeMenu() {
		cameraY = 0;
	}

	public static  void setModeStart() {
		cameraY = 1;
	}

	public static  void setModePlay() {
		cameraY = 2;
	}

	public static  void setModeHint() {
		cameraY = 3;
	}

	public static  void setModeWin() {
		cameraY = 4;
	}

	public static  void setModeLose() {
		cameraY = 5;
	}

	public static  void scrollToTop() {
		menuSlotK = -getGridWidth();
	}

	public static  void randomizeLevel() {
		chosenLevel = randomBelow(6);
	}

	public static  void scrollUp() {
		animateScroll(-getGridWidth(), 0);
	}

	public static  void scrollDown() {
		animateScroll(lastScroll, -getGridWidth());
	}

	private static  void animateScroll(int from, int to) {
		int elapsed = getElapsedTicks();
		// Eases over the first 1500 ticks, holds until 2000, then snaps to the end value and sets
		// timer 59.
		menuSlotK = TextUtil.easeTo(from, to, AppTHQsnoc.distance(elapsed, 1500), 1500);
		TextUtil.stepTo(currentTime(), -1, -1);
		if (elapsed > 1500) {
			if (elapsed > 2000) {
				menuSlotK = to;
				setTimer(59);
			}

			return;
		}
	}

	public static  void refreshView() {
		clearHeld();
		clearFired();
	}

	public static  void advanceTick() {
		resetSpeed();
	}

	public static  void waitBriefly() {
		setSpeed(1000);
	}

	public static final void markLevelUnlocked(int level) {
		int bit = levelToBit(level);
		checksum |= (1 << bit);
	}

	public static final boolean isLevelUnlocked(int level) {
		int bit = levelToBit(level);
		if ((checksum & (1 << bit)) != 0) {

			return true;
		} else {
			return false;
		}
	}

	public static final int levelToBit(int level) {
		// Java uses only the low 5 bits of an int shift count, so levels outside 176..207 alias
		// onto other bits of checksum.
		return level - 176;
	}

	public static final void setLevelNumber(int value) {
		levelNumber = AppTHQsnoc.distance(currentLevel, value);
		new StringBuffer().append(value + 1).append("").toString();
	}

	public static final void startNewGame(byte difficulty) {
		cameraY = chosenLevel = cooldown = 0;
		hintShown = isGameOver = false;
		boardChanged = true;
		AppTHQsnoc.setDifficulty(difficulty);
		for (int x = 2; x >= 0; x--) {
			// The clear loop always covers 5 rows, independent of boardCols.
			for (int y = 4; y >= 0; y--) {
				resetCell((byte) x, (byte) y);
				setCellFlags2(x, y, 0, 0);
			}

		}

		currentLevel = 5 * boardCols;
		setLevelNumber(0);
		addGold(0);
		actionCount = 0;
		for (int i = 2; i >= 0; i--) {
			glyphAdvance[i] = 0;
		}

		checksum = 0;
	}

	public static  boolean isLoaded() {
		return isLoaded;
	}

	public static  void startAnimating() {
		hintShown = true;
	}

	public static  String getModeLabel() {
		return getString(134 + cameraY);
	}

	public static  String getHelpText() {
		return AppTHQsnoc.getString(15);
	}

	public static  String getStatusText() {
		return AppTHQsnoc.getPlayerLine();
	}

	public static  String getSummaryText() {
		return TextUtil.format(
				165, bestTimes[0], bestTimes[1], bestTimes[2], difficultyTable[0], difficultyTable[1],
				difficultyTable[2], difficultyTable[3], difficultyTable[4], difficultyTable[5], difficultyTable[6]);
	}

	public static  void saveBestTime() {
		if (!dirty) {
			// bestTimes is indexed by boardCols - 3, so a board with 3 columns uses slot 0. The
			// same index is used in isNewBest.
			bestTimes[boardCols - 3] = gold;
		}

	}

	public static  boolean isMoveAllowed() {
		if (cameraY == 2) {
			// In play mode a move needs an empty cell under the cursor. In hint mode it needs an
			// occupied cell other than the one saved at the start of the turn.
			if (cellType(byteSlotC, cursorCol)
					== 15)
				return true;
			else
				return false;
		} else if (cameraY == 3) {
			if (!isAtSavedPosition() && cellType(byteSlotC, cursorCol) != 15)
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	public static final boolean isAtSavedPosition() {
		return (byteSlotC == queueKind && cursorCol == savedY);

	}

	public static  boolean isNearlyComplete() {
		return countPieces() < boardCols * 3;
	}

	public static  boolean hasMultiplePieces() {
		return countPieces() > 1;
	}

	public static  boolean isCellEmpty() {
		return cellOwner(byteSlotC,
				cursorCol) == 0;
	}

	public static final int countPieces() {
		int count = 0;
		for (int x = 2; x >= 0; x--) {
			for (int y = boardCols - 1; y >= 0; y--) {
				byte type;
				if ((type = cellType(x, y)) != 15) {
					count++;
				}
			}

		}

		return count;
	}

	public static  boolean hasMultiplePlayers() {
		return difficulty3 > 1;
	}

	public static final void addGold(int amount) {
		// Replaces gold instead of adding to it. The shared buffer is reset first so the label
		// holds only "$" plus the amount.
		gold = amount;
		TextUtil.stringBuffer.setLength(0);
		TextUtil.stringBuffer.append("$");
		TextUtil.stringBuffer.append(amount);
		levelLabel = TextUtil.stringBuffer.toString();
	}

	public static final void setCellFlags2(int x, int y, int owner, int count) {
		if (owner == -1) {
			owner = cellOwner(x, y);
		}

		if (count == -1) {
			count = getCellCount(x, y);
		}

		// Owner goes in the low nibble and count in the high nibble. -1 keeps the current value. A
		// count above 15 is cut off by the byte cast.
		cellFlags[x][y] = (byte) (owner
				| (count << 4));
	}

	public static final byte cellOwner(int x, int y) {
		return (byte) (cellFlags[x][y]
				& 15);
	}

	public static final byte getCellCount(int x, int y) {
		return (byte) ((cellFlags[x][y]
				& 240) >> 4);
	}

	public static final void resetCell(byte x, byte y) {
		// Type 15 is the value every board scan skips, so a reset cell counts as having no piece.
		setCellBits(x, y, 15L, 5L, 5L, 5L, 0L, 0L, 0L, 0L, 0L, 0L);
	}

	// Packs all fields of a cell into one long; a value of -1 keeps the field's current value.
	public static final void setCellBits(int x, int y, long type, long color, long linkA, long linkB,
			long power, long weight, long value, long rank, long mask, long link) {
		if (type == -1) {
			type = cellType(x, y);
		}

		if (color == -1) {
			color = getCellColor(x, y);
		}

		if (linkA == -1) {
			linkA = cellLinkA(x, y);
		}

		if (linkB == -1) {
			linkB = cellLinkB(x, y);
		}

		if (power == -1) {
			power = cellPower(x, y);
		}

		if (weight == -1) {
			weight = getCellWeight(x, y);
		}

		if (value == -1) {
			value = cellValue(x, y);
		}

		if (rank == -1) {
			rank = cellRank(x, y);
		}

		if (mask == -1) {
			mask = cellMask(x, y);
		}

		if (link == -1) {
			link = getCellLink(x, y);
		}

		boardCosts[x][y] = (type
				| (color << 4)) | (linkA << 8) | (linkB << 12) | (power << 16)
				| (weight << 24) | (value << 32) | (rank << 48) | (mask << 52) | (link << 56);
	}

	public static final byte cellType(int x, int y) {
		return (byte) (boardCosts[x][y] & 15L);
	}

	public static final int getCellColor(int x, int y) {
		return (int) ((boardCosts[x][y] & 240L)
				>> 4);
	}

	public static final int cellLinkA(int x, int y) {
		return (int) ((boardCosts[x][y] & 3840L)
				>> 8);
	}

	public static final int cellLinkB(int x, int y) {
		return (int) (boardCosts[x][y] & 61440L) >> 12;
	}

	public static final int cellPower(int x, int y) {
		return (int) ((boardCosts[x][y] & 16711680L)
				>> 16);
	}

	public static final int getCellWeight(int x, int y) {
		return (int) ((boardCosts[x][y] & 4278190080L)
				>> 24);
	}

	public static final int cellValue(int x, int y) {
		return (int) ((boardCosts[x][y] & 281470681743360L)
				>> 32);
	}

	public static final int cellRank(int x, int y) {
		return (int) ((boardCosts[x][y] & 4222124650659840L)
				>> 48);
	}

	public static final int cellMask(int x, int y) {
		return (int) ((boardCosts[x][y] & 67553994410557440L)
				>> 52);
	}

	public static final int getCellLink(int x, int y) {
		return (int) ((boardCosts[x][y] & 1080863910568919040L)
				>> 56);
	}

	public static  void randomizeDirection() {
		lastDirection = (byte) currentDirection();
		selectCell(-1, -1, true);
	}

	public static  void resetDirection() {
		lastDirection = (byte) 0;
		selectCell(-1, -1, true);
	}

	public static  void startSession2() {
		AppTHQsnoc.setDifficulty(lastDirection + 3);
		AppTHQsnoc.startNewGame(boardCols);
		needsRedraw = false;
		menuSlotK = 0;
		sessionStart = lastMoveTime = currentTime();
		updateCamera(false);
	}

	public static  void advanceLevel() {
		AppTHQsnoc.setLevelNumber(levelNumber + 1);
		if (findUnlockedLevel(levelNumber) == 177) {
			selectCell(lastY, lastX, true);
			return;
		}

		selectCell(-1, -1, true);
	}

	public final void handlePointerRelease() {
		int now;
		TextUtil.stepTo(now = currentTime(), -1,
				-1);
		movePlayer(true);
		moveTowardTarget(now, getKeyDownTime());
	}

	private void movePlayer(boolean fromEdge) {
		int flags;
		if ((flags = getStatusFlags(false)) != 0) {
			int dx = AppTHQsnoc.horizontalStep(flags);
			int dy = -AppTHQsnoc
					.verticalStep(flags);
			// From the unselected state (-1,-1) a step with dy 1 enters the board at (2,0). A step
			// with dy -1 from column 0 leaves it again.
			if ((fromEdge && isAtOrigin() && dy == 1)) {
				selectCell(2, 0, false);
			} else if ((fromEdge && cursorCol == 0 && dy == -1)) {
				selectCell(-1, -1, false);
			} else {
				int newX = byteSlotC + dx;
				int newY = cursorCol + dy;
				if ((newX >= 0 && newX < 3
						&& newY >= 0)
						&& newY < boardCols) {
					selectCell(newX, newY, false);
					resetCounters();
				} else {
					// Moves off the board nudge the view instead. (d << 5) >> 2 is d * 8, so one
					// step shifts 8 px.
					shiftX += (dx << 5) >> 2;
					shiftY -= (dy << 5) >> 2;
				}
			}

			refreshScreen(true);
			clearHeld();
			clearFired();
		}

		if (!isFiredKey(53)) {
			return;
		}

		setTimer(57);
	}

	public final boolean updateScroll() {
		int target = computeScrollTarget();
		if (menuSlotK == target)
			return false;
		int diff;
		// Snaps when within 2 px so easing does not keep returning true for sub-pixel distances.
		if ((((diff = target
				- menuSlotK) < 0 ? -diff
						: diff) <= 2)) {
			menuSlotK = target;
		} else {
			menuSlotK = TextUtil
					.easeTo(menuSlotK, target, currentTime() - lastScrollTime, 1000);
		}

		return true;
	}

	public final void moveTowardTarget(int now, int duration) {
		int target;
		if (menuSlotK != (target = computeScrollTarget())) {
			menuSlotK = TextUtil.interpolate(menuSlotK, target,
					now, duration);
			refreshScreen(true);
		}
	}

	public final int computeScrollTarget() {
		int gridSize = getGridWidth();
		int target = menuSlotK;
		// Scrolling applies only when the grid is taller than the screen. Otherwise the current
		// offset is returned unchanged.
		if (gridSize > ScreenMetrics.height) {
			if (isAtOrigin())
				target = 0;
			else if (cursorCol == boardCols - 1)
				target = ScreenMetrics.height
						- gridSize - 5;
			else {
				int top;
				if ((top = rowY(cursorCol)) < boardTop2)
					target = getRowY(cursorCol);
				else {
					int below;
					if ((below = ScreenMetrics.height
							- top - 36) < boardTop2)
						target = getRowX(cursorCol);
				}
			}
		}

		// The time is recorded only when the target changes, so updateScroll eases from the moment
		// the target moved.
		if (target != lastScroll) {
			lastScroll = target;
			lastScrollTime = currentTime();
		}

		return target;
	}

	public static  boolean isAtOrigin() {
		return (byteSlotC == -1 && cursorCol == -1);

	}

	public static  void clearRedraw() {
		firstTurn = false;
	}

	public static  boolean isRedrawPending() {
		return firstTurn;
	}

	public static  boolean isNewBest() {
		return (!dirty && gold > bestTimes[boardCols - 3]);

	}

	public static  boolean isReadyToAdvance() {
		return (canUndo && !hintShown);

	}

	public static  boolean isAnimatingNow() {
		return hintShown;
	}

	public static  void beginTurn() {
		boardChanged = false;
		// Records the cursor at the start of the turn, which isAtSavedPosition compares against.
		queueKind = byteSlotC;
		savedY = cursorCol;
		actionCount = 0;
		// Glyph advances are rerolled to 0..6 only while in menu mode.
		if (cameraY == 0) {
			for (int i = 2; i >= 0; i--) {
				glyphAdvance[i] = (byte) AppTHQsnoc
						.randomBelow(7);
			}

		}

		AppTHQsnoc.updateCamera(false);
		soundOn3 = false;
	}

	public final void handleKeyAction() {
		int now;
		TextUtil.stepTo(now = currentTime(), -1,
				-1);
		if (cameraY == 0) {
			int flags;
			if ((flags = getStatusFlags(false)) != 0) {
				int step;
				if ((step = AppTHQsnoc
						.horizontalStep(flags)) != 0) {
					// Adding 3 keeps the result non-negative because Java's % keeps the sign.
					// Index 0 with step -1 gives 2.
					facingIndex = (3 + facingIndex + step) % 3;
					clearHeld();
					clearFired();
					refreshScreen(false);
				}
			}

			return;
		} else if (cameraY == 2 || cameraY == 3) {
			movePlayer(false);
			moveTowardTarget(now, getKeyDownTime());
			return;
		}

	}

	public final void handleIdleTick() {
		int now = currentTime();
		boolean scrolling;
		// While the view is still scrolling, no other idle work runs this tick.
		if ((scrolling = updateScroll()))
			return;
		int stepResult;
		if ((((stepResult = TextUtil
				.stepTo(now, 80, 100)) == 0) && !boardChanged)) {
			undoMove();
			AppTHQsnoc.updateCamera(false);
		}

		if ((stepResult <= 0
				&& ((now - TextUtil.lastTick) >= 1000))) {
			if ((getElapsedTicks()) > 1500)
				setTimer(59);
			return;
		}

	}

	public static  void restoreCursor() {
		selectCell(queueKind, savedY, true);
	}

	public static  void saveCursor() {
		queueKind = byteSlotC;
		savedY = cursorCol;
	}
}
