import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements Runnable
{
	public static AppTHQsnoc midlet;
	public static Graphics defaultGraphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int bufferC;
	private static final int[] commandStack = new int[16];
	private static boolean soundMuted;
	public static final int[] charTable = new int[91];
	public static int[] stats;
	public static final byte[] readBuffer;
	public static DataInputStream dataStream;
	public static int cursor;
	public static int selectedIndex;
	private static boolean pixelsValid;
	public static int counter;
	public static int lastLevel2;
	public static int menuIndex;
	private static Thread[] workerThreads;
	private static int runState;
	public static int activeSlot;
	public static int boardHeight;
	public static int screenBottom;
	public static final int[] valueStep;
	public static int baseY;
	public static int frame;
	public static int pageIndex;
	public static int pageSize;
	public static byte inputMode;
	public static int lastActionTime;
	public static int pendingY;
	public static boolean linkEnabled;
	public static int remainingTiles;
	public static int score;
	public static int phase;
	public static int levelDepth;
	public static int phaseIndex;
	private static int clipX2;
	private static int clipHeight2;
	public static int[] stats2;
	public static int[] bestTimes;
	public static byte difficulty3;
	public static byte preferredKind;
	public static boolean soundOn2;
	public static boolean forceWin;
	public static boolean firstTurn;
	public static byte boardCols;
	public static byte queueKind;
	public static int levelNumber;
	public static int currentLevel;
	public static int bestRow1;
	public static int bestCol1;
	public static int cooldown;
	public static int nextLevel;
	public static boolean hasMoved;
	public static boolean hasBlocked;
	public static int chosenLevel;
	public static final int[] arcColors;
	private static int difficulty;
	private static int scrollStart;
	private static int lastSelection;
	private static int prevSelection;
	private static int lastSelectionTime;
	public static int originX;
	public static int hitCount;
	public static int lastMoveX;
	public static int minY;
	public static String currentText;
	public static String statusLabel;
	public static boolean hasMultiplePieces;
	private static boolean linkOpened;
	private static int lastCode;

	private static final void drawEntry(int index, int row, int offset)
	{
		Graphics g = defaultGraphics;
		int shift = 0;
		boolean selected = index == getPrimaryValue();
		if (selected)
		{
			shift = randomInt((180 * distance(250, currentTime() - lastSelectionTime)) / 250, fontHeight(2) / 5);
		}
		if (prevSelection > lastSelection)
			shift = -shift;
		// Each row is 22 pixels tall.
		setCellFlags(originX, (lastMoveX + shift + offset) + (row * 22), hitCount, 22);

		String label = getStateString(index);
		int style = boolToInt(selected);
		if (label.equals(getString(70)))
			label = currentText;
		int width = textWidth(style, label);
		int textX = (hitCount - width) >> 1;
		int decor = getWidthAt(index);
		// The top four bits of the width value pick a decoration. 0x2 adds a sprite after the text
		// and widens the entry by 53 pixels. 0x1 appends one of two words chosen by bit 0.
		switch (decor & 0xf0000000)
		{
			case 0x20000000:
				int l = selected ? 11 : 10;
				textX -= 26;
				drawText(style, label, textX, screenHeight >> 1, 6);
				drawSpriteFrame(g, l, textX + width + 13, (screenHeight >> 1) - 1, decor);
				width += 53;
				break;
			case 0x10000000:
				int plainWidth = textWidth(style, label);
				GameUtil.textBuffer.setLength(0);
				GameUtil.textBuffer.append(label);
				GameUtil.textBuffer.append(" ");
				GameUtil.textBuffer.append(getString((decor & 1) > 0 ? 76 : 77));
				String full = GameUtil.textBuffer.toString();
				int fullWidth = textWidth(style, full);
				int k8 = fullWidth - plainWidth;
				// The longer string is recentred by half its extra width. If it is 30 pixels
				// wider, the text moves 15 pixels left.
				textX -= k8 >> 1;
				drawText(style, full, textX, screenHeight >> 1, 6);
				width += k8;
				break;
			default:
				drawText(style, label, textX, screenHeight >> 1, 6);
				break;
		}
		if (selected)
		{
			// Taken together with the next line, j6 equals bit 2 of activeSlot, so the arrow frame
			// flips every 4 steps of activeSlot.
			int j6 = ((activeSlot >> 2) & 1) != 0 ? 0 : 1;
			j6 = j6 != 0 ? 0 : 1;
			// Arrows sit 10 pixels outside each end of the text, using the width that includes any
			// decoration.
			drawSpriteFrame(g, 7, textX - 10, screenHeight >> 1, j6);
			drawSpriteFrame(g, 7, ((textX + width) + 10) - 1, screenHeight >> 1, j6);
		}
		clearBoard();
	}

	public static final void clearScreen()
	{
		fillBackground(defaultGraphics);
	}

	public static final void fillTop(Graphics g, int i)
	{
		g.setColor(51);
		drawRect(g, 0, 0, 352, i);
	}

	public static final void fillBottom(Graphics g, int i)
	{
		g.setColor(51);
		drawRect(g, 0, i, 352, screenBottom - i);
	}

	/**
	 * Fills the full 352 by 416 area with RGB 0x000033, the colour also used by fillTop and
	 * fillBottom.
	 */
	public static final void fillBackground(Graphics g)
	{
		g.setColor(51);
		drawRect(g, 0, 0, 352, 416);
	}

	public static final void drawMessage(String s, boolean nightBg)
	{
		Graphics g = defaultGraphics;
		if (s == null)
		{
			if (isDemoMode())
			{
				drawSprite(g, 0, 177, 84);
				return;
			}
			drawSprite(g, 0, 177, 74);
			return;
		}
		int messageTextSize = getConstantTwo();
		drawBadges(nightBg, g);
		drawText(messageTextSize, s, 176, 107, 3);
	}

	private static void drawBadges(boolean nightBg, Graphics g)
	{
		// Each badge sways only on the night background, each on its own period (500, 1000 and
		// 800) so they do not move together. The middle one swings the opposite way.
		int c00_c44_coef6 = nightBg ? randomInt((180 * distance(500, getElapsedTicks())) / 500, screenWidth / 20) : 0;
		int c00_c44_coef8 = nightBg ? -randomInt((180 * distance(1000, getElapsedTicks())) / 1000, screenWidth / 20) : 0;
		int c00_c44_coef7 = nightBg ? randomInt((180 * distance(800, getElapsedTicks())) / 800, screenWidth / 20) : 0;
		int time = currentTime();
		// The added offsets of 50000 and 90000 put the vertical bobbing of the three badges out of
		// step.
		int a2 = randomInt(time >> 2, 2);
		int a4 = randomInt((time + 50000) >> 2, 2);
		int a6 = randomInt((time + 90000) >> 2, 1);
		drawSpriteFrame(g, 15, ((screenWidth >> 1) - 45 - 25) + c00_c44_coef6, a2 + 59, 0);
		drawSpriteFrame(g, 16, ((screenWidth >> 1) - 45 + 25) + c00_c44_coef7, a4 + 59, 0);
		drawSpriteFrame(g, 20, ((screenWidth >> 1) - 45 - 10) + c00_c44_coef8, a6 + 59 + 19, 0);
	}

	public static final void drawTitle(int p)
	{
		recordTime(93451427435642890L);
		drawSpriteFrame(defaultGraphics, 12, screenWidth >> 1, screenHeight >> 1, p);
		clearBoard();
	}

	public static final void refreshScreen()
	{
		drawStatusPanel();
	}

	public static final void drawStatusPanel()
	{
		recordTime(3379357599399958L);
		String str1 = getTopLine();
		String str2 = getBottomLine();
		drawTextAt(0, str1, 6);
		drawTextAt(0, str2, 10);
		clearBoard();
	}

	public static final void drawBarChart(String str)
	{
		if (str != null)
		{
			recordTime(704397705246L);
			drawTextAt(0, str, 3);
			clearBoard();
		}
		saveClip(defaultGraphics);
		setCellCost(17452341924200480L, ((GameRenderUtils.SCREEN_WIDTH - 228) >> 1) - 62, 0);
		restoreClip(defaultGraphics);
		int t = stats[1];
		int maxV = stats[0];
		// left margin that centres the row of 32-pixel cells
		int m = (screenWidth & 0x1f) >> 1;
		if (maxV != 0)
		{
			int temp = screenWidth >> 5;
			int count = (t * temp) / maxV;
			for (int i = temp - 1; i >= 0; i--)
			{
				byte kind = i > count ? (byte) 0 : (byte) 1;
				// If the tile draw throws, a full disc in the shaded piece colour is drawn
				// instead. The sweep is 360 degrees, so the moving start angle does not change its
				// shape.
				if (!tryDrawCell(m, i, kind))
				{
					int pieceColor = arcColors[kind];
					if (kind == 0)
						pieceColor = GameUtil.shadeColor(pieceColor, 4, 10);
					else
						pieceColor = GameUtil.shadeColor(pieceColor, 5, 10);
					defaultGraphics.setColor(pieceColor);
					defaultGraphics.fillArc(m + (i << 5), 0, 28, 28, currentTime() % 360, 360);
				}
			}

		}
		saveClip(defaultGraphics);
		clearBoard();
		restoreClip(defaultGraphics);
	}

	private static boolean tryDrawCell(int xpos, int i, byte kind)
	{
		try
		{
			drawMapTile(defaultGraphics, xpos + 16 + (i << 5), screenHeight >> 1, kind, false);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	public static final void showMainPanel()
	{
		if (isPlaying())
		{
			paintScreen(false);
			layoutList(20, 0, 312, 386, 2);
			refreshScreen();
		}
		updateList(true);
	}

	public static final void showStatusMessage(String s)
	{
		if (isPlaying())
		{
			setLevel(51);
			int myp = activeSlot;
			int time = currentTime();
			drawScoreBox(time);
			drawCounterBox(time, myp);
			refreshScreen();
		}
		showTextStyled(s, -1, getElapsedTicks(), 2);
		// The flag stays set for the first 1000 ticks, which is longer than the longest box
		// animation of 700.
		setFlag(getElapsedTicks() < 1000);
	}

	public static final void showPrompt(String s, boolean night, byte state)
	{
		if (isPlaying())
		{
			paintScreen(night);
			refreshScreen();
		}
		showTextStyled(s, -1, getElapsedTicks(), state);
		setFlag(getElapsedTicks() < 1000);
	}

	public static final void showTimedMessage(String s, int timer, boolean easing)
	{
		showLayoutMessage(s, timer, easing);
		layoutList(20, 132, 312, 254, 2);
		updateList(false);
	}

	public static final void showLayoutMessage(String s, int timer, boolean easing)
	{
		fillBackground(defaultGraphics);
		int time = currentTime();
		drawSummary(time, timer);
		drawMessage(s, easing);
		refreshScreen();
	}

	public static final void drawSummary(int ytton, int sures)
	{
		drawScoreBox(ytton);
		drawGameScreen(sures);
		drawCounterBox(ytton, activeSlot);
	}

	public static final void drawCounterBox(int sure, int yet)
	{
		drawMeter(defaultGraphics, 18, yet - 40, 120, 375, 1, 9, sure, 5);
	}

	public static final void drawScoreBox(int time)
	{
		int yposkar = (GameRenderUtils.SCREEN_HEIGHT - 386) >> 1;
		defaultGraphics.setColor(3355528);
		drawRect(defaultGraphics, 0, 386, 352, GameRenderUtils.SCREEN_HEIGHT - yposkar);
		// Equals activeSlot / 2 for non-negative values. An activeSlot of 10 gives 5.
		int y = (activeSlot << 2) >> 3;
		drawMeter(defaultGraphics, 15, y - 40, 90, 357, 0, 0, time, 6);
	}

	public static final void showResult(int time)
	{
		fillBackground(defaultGraphics);
		drawSummary(currentTime(), time);
		refreshScreen();
	}

	public static void drawIndicator(Graphics g, int x, int y, int diam, int degr, boolean isArmed)
	{
		if (isArmed) drawRing(g, x, y, diam, degr);
		int dif = getSessionSeed() - lastActionTime;
		// lastActionTime of -1 means no action has happened. For the first 150 ticks after an
		// action the sprite drops 2 pixels, and between 500 and 1500 ticks the second sprite shows
		// frame 1.
		int shiftX = (lastActionTime != -1 && dif < 150) ? 2 : 0;
		drawSprite(g, 37, x, y + shiftX);
		drawSpriteFrame(g, 38, x, y + shiftX, (lastActionTime != -1 && dif > 500 && dif < 1500) ? 1 : 0);
		drawSprite(g, 31, x, y);
		x += 20;
		y += 20;
		if (phaseIndex == 2 && lastActionTime != -1 && inputMode == -1)
		{
			int c00_c44_coef = getSessionSeed();
			// Flash sequence: frame 1 under 100 ticks, frame 0 under 500, frame 1 under 600, then
			// nothing.
			if (c00_c44_coef - lastActionTime < 100)
				drawSpriteFrame(g, 32, x - 18, y - 18, 1);
			else if (c00_c44_coef - lastActionTime < 500)
				drawSpriteFrame(g, 32, x - 18, y - 18, 0);
			else if (c00_c44_coef - lastActionTime < 600)
				drawSpriteFrame(g, 32, x - 18, y - 18, 1);
		}
		drawOrbitRing(g, degr, x, y, 180);
		drawOrbitRing(g, degr, x, y,  90);
		drawOrbitRing(g, degr, x, y, -90);
	}

	private static void drawOrbitRing(Graphics g, int degr, int x, int y, int deg)
	{
		// Adding 360 keeps the angle non-negative for the -90 offset when degr is at least -270.
		// With degr 30 and deg -90 the result is 300.
		int degC00_C44_coef4 = (360 + degr + deg) % 360;
		drawSprite(g, 33, GameUtil.polarX(x, degC00_C44_coef4, 30), GameUtil.polarY(y, degC00_C44_coef4, 30));
	}

	public static final void drawRing(Graphics gfx, int x, int y, int d, int deg)
	{
		int p1 = GameUtil.polarX(x, deg, d);
		int p2 = GameUtil.polarY(y, deg, d);
		int disX = x - p1;
		int disY = y - p2;
		int xc = 0;
		for (int k = 0; k < 5; k++)
		{
			int radius = 290 + ((55 * k) >> 2);
			int curX = p1 + disX + randomInt(radius, disX);
			// Consecutive particles never share an x position.
			if (curX == xc) curX++;
			drawSpriteFrame(gfx, 34, curX, p2 + disY + randomInt(radius, disY), 0);
			xc = curX;
		}
	}

	public static final void drawGameScreen(int sures)
	{
		Graphics g = defaultGraphics;
		// Each call with exactly 2000 advances the scroll by 6 pixels. Any other value leaves it
		// where it is.
		if (sures == 2000) minY += 6;
		int q1 = currentTime();
		// Two extra 32-pixel tiles per axis keep the wrapped strip covering the screen while it
		// scrolls.
		int tileSpanX = (screenWidth >> 5) + 2;
		int tileSpanY = (screenHeight >> 5) + 2;
		paintAll(g);

		// From 2000 on, the clip drops its top 32 pixels. The bottom 22 pixels are always
		// excluded.
		int startOffsetLeft = sures >= 2000 ? 32 : 0;
		int extScreenWidth = screenWidth;
		int extScreenHeight = screenHeight - startOffsetLeft - 22;
		setClipRect(g, 0, startOffsetLeft, extScreenWidth, extScreenHeight);
		drawScrollLayer(g, minY,                       sures, tileSpanY, (q1 / 500) % tileSpanY, tileSpanY << 5, false);
		restoreClip2(g);
		drawScrollLayer(g, minY, sures, tileSpanX, (q1 / 500) % tileSpanX, tileSpanX << 5, true);
	}

	private static void drawScrollLayer(Graphics g, int scrollOffset, int phaseTicks, int count, int center, int size, boolean rotate)
	{
		int drawIndex = 0;
		// The shift scales with the 2000 - phaseTicks ticks still to run. It is clamped to 0..469
		// horizontally and 0..554 vertically. At phaseTicks 1000 the horizontal shift is 234, and
		// at 2000 or more it is 0.
		int remaining = 2000 - phaseTicks;
		int leftShift = 0;
		if (rotate)
		{
			leftShift = clamp(remaining * 469 / 2000, 0, 469);
		} else
		{
			leftShift = clamp(remaining * 554 / 2000, 0, 554);
		}
		for (int i = count - 1; i >= 0; i--, drawIndex++)
		{
			// Only the tile at position center is offset by 7 frames. The mod 14 keeps every frame
			// index in 0..13.
			int frame = drawIndex == center ? i + 7 : i;
			frame %= 14;
			int x = scrollOffset + (i << 5);
			// Positions wrap at size = count * 32, so tiles leaving one edge re-enter at the
			// other.
			x %= size;
			int drawX = -16 + x;
			int reverseX = -16 + size - x;
			if (rotate)
			{
				drawSpriteFrame(g, 40, drawX - leftShift - 16, 16, frame);
			} else
			{
				drawSpriteFrame(g, 40, 16, reverseX + leftShift - 16, frame);
				drawSpriteFrame(g, 40, screenWidth - 16, drawX - leftShift - 16, frame);
			}
		}
	}

	public static final void showEndScreen()
	{
		showResult(2000);
		drawOverlay(false, 0, 0);
	}

	public static final void showIntro()
	{
		showStringScreen(getString(1));
	}

	public static final void showHelp()
	{
		showStringScreen(getString(2));
	}

	public static final void showStringScreen(String str)
	{
		fillBackground(defaultGraphics);
		drawBarChart(str);
	}

	public static final void loadLinkSettings()
	{
		String linkEnabledStr = ((MIDlet) midlet).getAppProperty("GameLinkEnabled");
		// Only the exact, case-sensitive value TRUE turns the link on.
		if (linkEnabledStr != null && "TRUE".equals(linkEnabledStr))
		{
			hasMultiplePieces = true;
			String countryCode = getLangCode();
			// The URL is null when no entry exists for this language code. The link name keeps its
			// previous value when its own entry is absent.
			statusLabel = ((MIDlet) midlet).getAppProperty("GameUrl-" + countryCode);
			String localLabel = ((MIDlet) midlet).getAppProperty("GameLinkName-" + countryCode);
			if (localLabel != null)
			{
				currentText = unescapeUnicode(localLabel);
			}
		} else
		{
			hasMultiplePieces = false;
		}
	}

	public static final int zeroValue()
	{
		return 0;
	}

	public static void showEndScreenAlt()
	{
		showEndScreen();
	}

	public static boolean hasLink()
	{
		return hasMultiplePieces;
	}

	public final void openLink()
	{
		try
		{
			// Under MIDP, true means the MIDlet has to exit before the request is served.
			// getLinkText chooses its message from this flag.
			linkOpened = ((MIDlet) this).platformRequest(statusLabel);
		} catch (Exception e)
		{
			// a failed request leaves linkOpened unchanged
		}
	}

	public static void resetSpeed()
	{
		setSpeed(0);
	}

	public static void initCounters()
	{
		stats[0] = 128;
		// stats[0] fixes the bar scale at 128, so stats[1] is the elapsed share of the span on
		// that scale.
		stats[1] = (distance(getElapsedTicks(), getSpan()) * 128) / getSpan();
		showStringScreen(getString(1));
	}

	public static String getLinkText()
	{
		StringBuffer sbLinkText = new StringBuffer();
		if (linkOpened)
		{
			sbLinkText.append(getString(186));
		} else
		{
			sbLinkText.append(getString(185));
		}
		replaceMarkers(sbLinkText, 0, statusLabel);
		return sbLinkText.toString();
	}

	public static void refreshAll()
	{
		clearScreen();
		drawStatusPanel();
	}

	public static void openIntro()
	{
		showIntro();
	}

	public static void showNullScreen()
	{
		showStringScreen((String) null);
	}

	public static void openIntroAgain()
	{
		showIntro();
	}

	public static void showLabel()
	{
		showStatusMessage(getString(101));
	}

	public static void showSplash()
	{
		showIntro();
	}

	public static void showGameOver()
	{
		showIntro();
	}

	public static void showPause()
	{
		showIntro();
	}

	public static void showOptions()
	{
		showIntro();
	}

	public static void showCredits()
	{
		showIntro();
	}

	public static void showRules()
	{
		showIntro();
	}

	public static void showHints()
	{
		showIntro();
	}

	public static void showAbout()
	{
		showIntro();
	}

	public static void showResultBanner()
	{
		showTimedMessage(null, getElapsedTicks(), true);
	}

	public static void showWinScreen()
	{
		showTimedMessage(null, 2000, true);
		if (isDemoMode())
			drawTextPanel();
	}

	public static void showEmptyMessage()
	{
		showTimedMessage(null, 2000, true);
	}

	public static void showTimedNotice()
	{
		showTimedMessage(getString(61), 2000, true);
	}

	public static void showStatusNotice()
	{
		showStatusMessage(getString(10));
	}

	public static void showIntroB()
	{
		showStringScreen(getString(1));
	}

	public static void showStatusHint()
	{
		showStatusMessage(getString(6));
	}

	public static void showEndScreenB()
	{
		showEndScreen();
	}

	public static void showSummaryScreen()
	{
		fillBackground(defaultGraphics);
		drawSummary(currentTime(), 2000);
	}

	public static void showEndScreenC()
	{
		showEndScreen();
	}

	public static void showTimedHint()
	{
		showTimedMessage(getString(65), 2000, true);
	}

	public static void showSummaryScreenB()
	{
		fillBackground(defaultGraphics);
		drawSummary(currentTime(), 2000);
	}

	public static void showEndScreenD()
	{
		showEndScreen();
	}

	public static void showStatusAlert()
	{
		showStatusMessage(getString(11));
	}

	public static void showEmptyMessageB()
	{
		showTimedMessage(null, 2000, true);
	}

	public static void showPhaseTitle()
	{
		showPrompt(getString(102 + phase), false, (byte) 2);
	}

	public static String getPhaseTitle()
	{
		return getString(102 + phase);
	}

	public static void showPhaseStats()
	{
		// Phase 6 uses the numeric summary. Other phases pick their format by firstTurn and read
		// the label at 121 + phase.
		String text = phase == 6
				? GameUtil.formatWithNumbers(112, levelDepth + 1, score, stats2[phase], -1, -1, -1, -1, -1, -1, -1)
				: !firstTurn
						? GameUtil.formatWithStrings(111, getString(121 + phase), GameUtil.formatNumber(cooldown), null, null, null, null, null, null, null, null)
						: GameUtil.formatWithStrings(110, getString(121 + phase), GameUtil.formatNumber(stats2[phase]), null, null, null, null, null, null, null, null);
		showPrompt(text, false, (byte) 2);
	}

	// Message box that grows (modes 1 and 2) or slides in (mode 3) before its text is drawn
	public static final void showTextStyled(String s, int boxTop, int ticks, int mode)
	{
		// Durations are 700 ticks for mode 1, 300 for mode 3 and 500 otherwise. Modes 0 and 3
		// start at full size. Modes 1 and 2 grow from at least 10 pixels to full size over that
		// duration.
		int state = mode;
		int maxWidth = 252;
		int lines = layoutLines(maxWidth, 264, s, 2, 0);
		// A text height of 264 or more is capped, the box is fixed at 334 and the text goes
		// through drawOverlay instead of being wrapped directly.
		boolean bKontrol = lines >= 264;
		if (bKontrol) lines = 264;
		int boxHeight = bKontrol ? 334 : max(fontHeight(0) << 2, lines + 70);
		// With boxTop -1 the box sits 7/16 of the way down the free space. With SCREEN_HEIGHT 416
		// and boxHeight 200 that gives (216 * 7) >> 4 = 94.
		int yBas = boxTop != -1 ? boxTop : ((GameRenderUtils.SCREEN_HEIGHT - boxHeight) * 7) >> 4;
		int time = 500;
		if (state == 1) time = 700;
		else if (state == 3) time = 300;
		int _boyut = 0;
		if (state == 0 || state == 3) _boyut = boxHeight;
		else _boyut = max(10, (distance(time, ticks) * boxHeight) / time);
		int _w = 0;
		if (state == 0 || state == 3) _w = 300;
		else _w = max(10, (distance(time, ticks) * 300) / time);
		int xpos = 0;
		// Mode 3 slides in from the right. xpos starts at the full screen width and reaches 0 when
		// ticks reach the duration.
		if (state == 3) xpos = ((time - distance(time, ticks)) * GameRenderUtils.SCREEN_WIDTH) / time;
		int nx = 0;
		if (state == 1) nx = randomInt(270 + ((270 * distance(time, ticks)) / time), GameRenderUtils.SCREEN_HEIGHT / 5);
		// The 300-pixel box plus 26 pixels on each side spans the 352-pixel screen, and a narrower
		// box stays centred.
		int a2 = xpos + 26 + ((300 - _w) >> 1);
		int b2 = nx + yBas + ((boxHeight - _boyut) >> 1);
		setCellFlags(a2, b2, _w, _boyut);
		drawFrameBorder();
		clearBoard();
		// Text appears only in mode 0 or once the animation has finished, never on a box that is
		// still growing.
		if (state == 0 || ticks >= time)
		{
			if (bKontrol) drawOverlay(true, xpos, ((boxHeight - lines) >> 1) - (72 - b2));
			else
			{
				setCellFlags(xpos + 50, yBas + ((boxHeight - lines) >> 1), 252, 264);
				drawWrappedText(defaultGraphics, 0, 0, screenWidth, screenHeight, s, 2, 0, 17);
				clearBoard();
			}
		}
	}

	public static void showPhasePrompt2()
	{
		paintScreen(true);
		drawTitle(0);
	}

	public static void showPhaseLabel()
	{
		int key = remainingTiles == 0 ? (firstTurn ? 78 : 82) : (firstTurn ? 79 : 80);
		showPrompt(getString(key), true, (byte) 1);
	}

	public static void showLevelInfo()
	{
		GameUtil.textBuffer.setLength(0);
		GameUtil.textBuffer.append(getString(74));
		GameUtil.textBuffer.append(" ");
		GameUtil.textBuffer.append(score);
		GameUtil.textBuffer.append("|");
		GameUtil.textBuffer.append(getString(175));
		showPrompt(GameUtil.textBuffer.toString(), true, (byte) 1);
	}

	public static void showLevelShort()
	{
		GameUtil.textBuffer.setLength(0);
		GameUtil.textBuffer.append(getString(74));
		GameUtil.textBuffer.append(" ");
		GameUtil.textBuffer.append(score);
		showPrompt(GameUtil.textBuffer.toString(), true, (byte) 1);
	}

	public static void showEndScreenE()
	{
		showEndScreen();
	}

	public static void showBanner()
	{
		showTimedMessage(getString(4), 2000, true);
	}

	public static void showHelpAgain()
	{
		showHelp();
	}

	public static void showIntroAgain()
	{
		showIntro();
	}

	public static void showMainPanelAgain()
	{
		showMainPanel();
	}

	public static void showMainPanelB()
	{
		showMainPanel();
	}

	public static void startWithIntro()
	{
		paintScreen(true);
		startSession3();
		drawTitle(0);
	}

	public static void showMainPanelC()
	{
		showMainPanel();
	}

	public static void showPanelQuiet()
	{
		paintScreen(false);
		refreshScreen();
	}

	public static void showFrameScreen()
	{
		paintScreen(false);
		recordTime(7318521212830030L);
		drawFrameBorder();
		clearBoard();
		drawOverlay(true, 0, 0);
		refreshScreen();
	}

	public static void showFirstPrompt()
	{
		int key = !firstTurn ? 8 : 7;
		showPrompt(getString(key), false, (byte) 2);
	}

	public static void showSecondPrompt()
	{
		showPrompt(getString(13), false, (byte) 2);
	}

	public static void showMainPanelD()
	{
		showMainPanel();
	}

	public static void showThirdPrompt()
	{
		showPrompt(getString(6), false, (byte) 2);
	}

	public static void showFourthPrompt()
	{
		showPrompt(getString(12), false, (byte) 2);
	}

	public static void showIntroC()
	{
		showStringScreen(getString(1));
	}

	public static void showIntroD()
	{
		showStringScreen(getString(1));
	}

	public static void showTimedPrompt()
	{
		showTimedMessage(getString(67), 2000, false);
	}

	public static void showAlertFourteen()
	{
		showAlert(getString(14), (byte) 2);
	}

	public static int getDifficultyRank()
	{
		return difficulty3;
	}

	public final String getTitleText()
	{
		return getTitle();
	}

	public static void showCommandFifteen()
	{
		showStatusMessage(getString(15));
	}

	public static void showNullTimedC()
	{
		showTimedMessage(null, 2000, true);
	}

	public static void showSeventeen()
	{
		showStatusMessage(getString(17));
	}

	public static void showIntroE()
	{
		showIntro();
	}

	public static void showIntroF()
	{
		showIntro();
	}

	public static void showIntroG()
	{
		showIntro();
	}

	public final void showStatus()
	{
		showAlert(getStatusText(), (byte) 2);
	}

	public static void showScoreAlert()
	{
		showAlert(GameUtil.formatWithNumbers(171, currentLevel - levelNumber, -1, -1, -1, -1, -1, -1, -1, -1, -1), (byte) 1);
	}

	public static void showWorldAndPair()
	{
		drawWorldMap();
		refreshScreen();
		// The second line appears only after 200 ticks. It steps through six labels, one per two
		// steps of activeSlot.
		String secondPrompt = getElapsedTicks() > 200 ? getString(121 + ((activeSlot >> 1) % 6)) : null;
		showPair(getString(18), secondPrompt, 0);
		setFlag(true);
	}

	public static void showWorldAndPairB()
	{
		drawWorldMap();
		refreshScreen();
		String secondPrompt = null;
		// The label is shown for three activeSlot steps and hidden for the next three.
		secondPrompt = ((activeSlot / 3) & 1) == 0 ? getString(121 + chosenLevel) : null;
		showPair(getString(18), secondPrompt, 2);
		setFlag(true);
	}

	public static void showWorldAndPairC()
	{
		drawWorldMap();
		refreshScreen();
		String secondPrompt = getString(121 + chosenLevel);
		showPair(getString(18), secondPrompt, 2);
		setFlag(true);
	}

	public static void showWorldAndDrawn()
	{
		drawWorldMap();
		drawSprites(currentTime());
		refreshScreen();
		setFlag(false);
	}

	public static void showNextLevelAlert()
	{
		showAlert(getString(nextLevel), (byte) 3);
	}

	/**
	 * The first matching rule wins, so the order is the priority order. 176 comes first while it
	 * is locked, and hasMoved and hasBlocked override everything after them.
	 */
	public static final int pickAction(int score)
	{
		countStats();
		int sum = bestRow1 + bestCol1;
		if (!isLevelUnlocked(176))
			return 176;
		if (hasMoved)
			return 183;
		if (hasBlocked)
			return 184;
		if (!isLevelUnlocked(177) && sum > 1)
			return 177;
		if (!isLevelUnlocked(178) && bestCol1 > 0)
			return 178;
		if (!isLevelUnlocked(181) && boardCols * 3 - sum <= 3)
			return 181;
		if (!isLevelUnlocked(179) && score >= 2)
			return 179;
		if (!isLevelUnlocked(180) && score >= 2)
			return 180;
		if (!isLevelUnlocked(182) && score >= 5)
			return 182;
		if (!isLevelUnlocked(182) && score >= 5)
			return 182;
		return -1;
	}

	public static void showAlertEighty4()
	{
		showAlert(getString(84), (byte) 3);
	}

	public final void showProgressRow()
	{
		drawWorldMap();
		updateCamera(false);
		refreshScreen();
		int time = currentTime();
		drawSprites(time);
		drawProgressRow(time);
		setFlag(false);
	}
}
