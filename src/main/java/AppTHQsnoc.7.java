import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements Runnable {
    public static GameCanvas canvas;
    public static AppTHQsnoc instance;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int lastKey;
    private static final int[] keyBuffer = new int[16];
    private static final int[] stateTable = new int[191];
    public static int tick;
    private static boolean paused;
    private static byte[] resourceData;
    private static boolean hidden;
    private static byte[][] resourceChunks;
    private static long startTime;
    private static long lastFrameTime;
    private static long pauseTime;
    public static int frameDelay;
    public static int frameCount;
    public static int elapsedTime;
    private static int frameRate;
    public static int fps;
    private static long[] stateCommandMasks;
    private static int[] stateSelection;
    private static final Clock clock;
    private static int state;
    private static int[] softKeys;
    private static int[] menuItems;
    private static int menuItemCount;
    private static int stateStartTime;
    private static int stateTimeout;
    private static int currentTime;
    private static boolean repaintPending;
    private static boolean inputPending;
    private static boolean inputThisFrame;
    private static FontHandle stateMenu;
    private static int listSize;
    private static int listIndex;
    private static boolean introSoundPlayed;
    private static boolean introMusicStarted;
    private static boolean stateDrawn;
    private static boolean commandsLocked;
    private static int currentMenuCommand;
    private static int[] commandTable;
    public static int selectedIndex;
    public static boolean endingStarted;
    public static int sessionCount;
    public static boolean demoMode;
    public static int demoTimer;
    public static int optionKeyLatch;
    public static final byte[] saveBuffer;
    public static boolean suspended;
    public static boolean debugMode;
    public static int fontHeight;
    public static byte selectedCharacter;
    public static int bonusCount;
    public static int bonusTimer;
    public static boolean gameOver;
    public static int[] scoreTable;
    public static int[] levelScores;
    public static int lives;
    public static int levelIndex;
    public static int worldIndex;
    public static int currentLevel;
    public static int score;
    public static int bonusScore;
    public static int timeBonus;
    public static int maxLevel;
    public static char[] nameChars;
    public static int currentScore;
    public static int highScore;
    public static int combo;
    public static int currentSlot;
    public static int multiplier;
    public static int bonusLevel;
    public static int collected;
    public static int deathCount;
    public static boolean secretUnlocked;
    public static boolean[][] unlockedLevels;
    public static int enemyCount;
    public static int gamePhase;
    public static int nextPhase;
    public static int phaseTimer;
    public static int spawnTimer;
    public static int stageCount;
    public static int pickups;
    public static int timer;
    public static byte difficulty;
    public static byte completedSlots;
    public static int[] bestScores;
    public static int[] slotValues;
    public static boolean storyFlag;
    public static boolean challengeFlag;
    public static int menuOffset;
    public static final byte[] settingsBuffer;
    public static boolean challengeMode;
    public static byte localeCode;
    public static byte region;
    public static int posX;
    public static int posY;
    public static int velocityX;
    public static int velocityY;
    public static int targetX;
    public static int targetY;
    public static int credits;
    public static int creditTimer;
    public static boolean soundMuted;
    public static boolean trialExpired;
    public static boolean vibrationEnabled;
    public static byte controlScheme;
    public static final int[] colorPalette;
    public static Graphics bufferGraphics;
    public static int[] menuPositions;
    public static int bufferSize;
    public static String version;
    private static boolean started;
    private static boolean running;

    /**
     * On the early return, repaintPending and inputPending stay set, so pending input carries over
     * to the next frame that is actually painted. Input is exposed through inputThisFrame only
     * while one paint runs and is cleared afterwards. stateDrawn tells updateState that the state
     * has been shown once.
     */
    public static final void paintState(Graphics graphics) {
        currentTime = now();
        if (!shouldPaint()) {
            return;
        }
        repaintPending = false;
        inputThisFrame = inputPending;
        inputPending = false;
        paintBackground(graphics);
        switch (state) {
            case 2:
                paintState2();
                break;
            case 3:
                paintState3();
                break;
            case 4:
                paintState4();
                break;
            case 5:
                paintState5();
                break;
            case 6:
                paintState6();
                break;
            case 7:
                paintState7();
                break;
            case 8:
                paintState8();
                break;
            case 9:
                paintState9();
                break;
            case 10:
                paintState10();
                break;
            case 11:
                paintState11();
                break;
            case 12:
                paintState12();
                break;
            case 13:
                paintState13();
                break;
            case 14:
                paintState14();
                break;
            case 15:
                paintState15();
                break;
            case 16:
                instance.paintState16();
                break;
            case 17:
                paintState17();
                break;
            case 18:
                paintState18();
                break;
            case 19:
                paintState19();
                break;
            case 20:
                paintState20();
                break;
            case 21:
                instance.paintState21();
                break;
            case 22:
                instance.paintState22();
                break;
            case 23:
                paintState23();
                break;
            case 24:
                paintState24();
                break;
            case 25:
                paintState25();
                break;
            case 26:
                paintState26();
                break;
            case 27:
                paintState27();
                break;
            case 28:
                paintState28();
                break;
            case 29:
                paintState29();
                break;
            case 30:
                paintState30();
                break;
            case 31:
                instance.paintState31();
                break;
            case 32:
                paintState32();
                break;
            case 33:
                paintState33();
                break;
            case 34:
                paintState34();
                break;
            case 35:
                paintState35();
                break;
            case 36:
                paintState36();
                break;
            case 37:
                paintState37();
                break;
            case 38:
                paintState38();
                break;
            case 39:
                paintState39();
                break;
            case 40:
                paintState40();
                break;
            case 41:
                paintState41();
                break;
            case 42:
                instance.paintState42();
                break;
            case 43:
                instance.paintState43();
                break;
            case 44:
                paintState44();
                break;
            case 45:
                paintState45();
                break;
            case 46:
                paintState46();
                break;
            case 47:
                paintState47();
                break;
            case 48:
                paintState48();
                break;
            case 49:
                paintState49();
                break;
            case 50:
                instance.paintState50();
                break;
            case 51:
                paintState51();
                break;
            case 52:
                paintState52();
                break;
            case 53:
                paintState53();
                break;
            case 54:
                paintState54();
                break;
            case 55:
                paintState55();
                break;
            case 56:
                paintState56();
                break;
            case 57:
                paintState57();
                break;
            case 58:
                instance.paintState58();
                break;
            case 59:
                paintState59();
                break;
            case 60:
                paintState60();
                break;
            case 61:
                paintState61();
                break;
            case 62:
                paintState62();
                break;
            case 63:
                paintState63();
                break;
            case 64:
                instance.paintState64();
                break;
            case 65:
                paintState65();
                break;
            case 66:
                paintState66();
                break;
            case 67:
                paintState67();
                break;
            case 68:
                paintState68();
                break;
            case 69:
                paintState69();
                break;
            case 70:
                paintState70();
                break;
            case 71:
                paintState71();
                break;
            case 72:
                paintState72();
                break;
            case 73:
                paintState73();
                break;
            case 74:
                paintState74();
                break;
            case 75:
                paintState75();
                break;
            case 76:
                paintState76();
                break;
            case 77:
                paintState77();
                break;
            case 78:
                paintState78();
                break;
            case 79:
                paintState79();
                break;
            case 80:
                paintState80();
                break;
            case 81:
                paintState81();
                break;
            case 82:
                paintState82();
                break;
            case 83:
                paintState83();
                break;
            case 84:
                paintState84();
                break;
            case 85:
                paintState85();
                break;
            case 86:
                paintState86();
                break;
            case 87:
                paintState87();
                break;
            case 88:
                paintState88();
                break;
            case 89:
                paintState89();
                break;
            case 90:
                paintState90();
                break;
            case 91:
                paintState91();
                break;
            case 92:
                paintState92();
                break;
            case 93:
                paintState93();
                break;
            case 94:
                paintState94();
                break;
            case 95:
                paintState95();
                break;
            case 96:
                paintState96();
                break;
            case 97:
                paintState97();
                break;
            case 98:
                paintState98();
                break;
            case 99:
                paintState99();
                break;
            case 100:
                paintState100();
                break;
            case 101:
                paintState101();
                break;
            case 102:
                paintState102();
                break;
            case 103:
                paintState103();
                break;
            case 104:
                paintState104();
                break;
            case 105:
                paintState105();
                break;
            case 106:
                paintState106();
                break;
            case 107:
                paintState107();
                break;
            case 108:
                paintState108();
                break;
            case 109:
                paintState109();
                break;
            case 110:
                paintState110();
                break;
            case 111:
                paintState111();
                break;
            case 112:
                instance.paintState112();
                break;
            case 113:
                instance.paintState113();
                break;
            case 114:
                instance.paintState114();
                break;
            case 115:
                instance.paintState115();
                break;
            case 116:
                paintState116();
                break;
            case 117:
                paintState117();
                break;
            default:
                break;
        }
        paintOverlay();
        inputThisFrame = false;
        stateDrawn = true;
    }

    public static final void resetClock() {
        clock.reset();
    }

    /**
     * currentTime is refreshed by paintState, so the timeout check sees the time of the last paint
     * attempt. Column 0 of a state's row in table 0 packs four sound ids: bits 0-7 play on every
     * update, 8-15 on exit, 16-23 on entry, and 24-31 once after the first completed paint.
     */
    public static final void updateState() {
        if (currentTime >= stateTimeout) {
            executeCommand(55);
        }
        int entry;
        playStateSound((entry = readTable(0, state, 0)) & 0xff);
        if (stateDrawn) {
            // The intro sound and music wait for stateDrawn so they start with the first visible
            // frame. enterState clears both flags, so each plays at most once per entry.
            if (!introSoundPlayed) {
                introSoundPlayed = true;
                playStateSound(entry >>> 24);
            }
            if (!introMusicStarted) {
                introMusicStarted = true;
                // Bits 8-15 of column 1 give the music id; the top 16 bits of the same column are
                // the timeout read by startStateTimer.
                playStateMusic(readTable(0, state, 1) >> 8 & 0xff);
            }
        }
        if (stateMenu != null) {
            stateMenu.update();
            updateMenuCommand();
        }
    }

    /**
     * Acts only when the menu's command has changed. The commands in soft key slots 0 and 5 are
     * cleared first so that either the menu's command or the state's own commands, via
     * refreshCommands, can take them.
     */
    private static void updateMenuCommand() {
        if (stateMenu != null) {
            int command = stateMenu.getCommand();
            if (currentMenuCommand != command) {
                removeCommand(softKeys[0]);
                removeCommand(softKeys[5]);
                // -128 marks an empty command slot
                if (command != -128) {
                    currentMenuCommand = command;
                    addCommand(command);
                } else {
                    currentMenuCommand = -128;
                    refreshCommands();
                }
                requestRepaint(true);
            }
        }
    }

    /**
     * While commandsLocked is set, nothing is rebuilt. Otherwise the commands are cleared and
     * re-added only when commandsChanged reports a difference, which avoids a repaint on every
     * call.
     */
    public static final void refreshCommands() {
        if (!commandsLocked) {
            if (!commandsChanged()) {
                return;
            }
            clearCommands();
            addStateCommands();
            requestRepaint(true);
        }
    }

    /**
     * The flags are cleared before the entry sound so the new state's intro sound and music wait
     * for its first paint. Menu type 1 builds a state menu. Type 2 uses the list and clamps a
     * stored index past the end to the last entry.
     */
    private static final void enterState() {
        introSoundPlayed = false;
        stateDrawn = false;
        introMusicStarted = false;
        playStateSound(readTable(0, state, 0) >> 16 & 0xff);
        int menuType;
        if ((menuType = readTable(0, state, 2) & 0xff) == 1) {
            stateMenu = createStateMenu();
        } else if (menuType == 2) {
            listSize = getListSize();
            listIndex = getListIndex();
            if (listIndex >= listSize) {
                listIndex = listSize - 1;
                setListIndex(listIndex);
            }
        }
        addStateCommands();
        startStateTimer();
    }

    /**
     * If the state is left before its intro sound played, that sound plays now so it is not
     * skipped. The exit sound from bits 8-15 follows.
     */
    private static final void exitState() {
        int entry = readTable(0, state, 0);
        if (!introSoundPlayed) {
            playStateSound(entry >>> 24);
            introSoundPlayed = true;
        }
        playStateSound(entry >> 8 & 0xff);
        if (stateMenu != null) {
            FontHandle.dispose();
        }
        stateMenu = null;
        listSize = 0;
        listIndex = 0;
        clearCommands();
        releaseStateResources();
    }

    /**
     * Table 4 rows are keyed by state in the low 16 bits and option in the high bits, so states
     * must stay below 65536. Example: state 3 with option 55 gives 3 | 55 << 16 = 3604483. Returns
     * -1 when no row matches.
     */
    private static final int findStateOption(int option) {
        int key = state | option << 16;
        int count = getTableSize(4);
        for (int row = 0; row < count; row++) {
            if (readTable(4, row, 0) == key) {
                return row;
            }
        }
        return -1;
    }

    /**
     * A missing row reads as option value 0.
     */
    private static final int getStateOption(int option) {
        int row;
        if ((row = findStateOption(option)) == -1) {
            return 0;
        }
        return readTable(4, row, 1);
    }

    /**
     * Bit n of a state's mask enables command n for that state, so 12 (binary 1100) offers
     * commands 2 and 3, and 640 offers commands 7 and 9. Bit 63 must stay clear. The readers shift
     * with the signed >>=, and a negative mask never reaches zero. States 1 to 117 are filled, so
     * the array needs at least 118 entries. The method ends by entering state 1.
     */
    public static void initCommandMasks() {
        clearCommands();
        stateCommandMasks[1] = 0L;
        stateCommandMasks[2] = 27021597764222976L;
        stateCommandMasks[3] = 1434312928658560L;
        stateCommandMasks[4] = 6292096L;
        stateCommandMasks[5] = 640L;
        stateCommandMasks[6] = 12L;
        stateCommandMasks[7] = 0L;
        stateCommandMasks[8] = 0L;
        stateCommandMasks[9] = 12L;
        stateCommandMasks[10] = 12L;
        stateCommandMasks[11] = 0L;
        stateCommandMasks[12] = 640L;
        stateCommandMasks[13] = 48L;
        stateCommandMasks[14] = 640L;
        stateCommandMasks[15] = 0L;
        stateCommandMasks[16] = 512L;
        stateCommandMasks[17] = 12L;
        stateCommandMasks[18] = 0L;
        stateCommandMasks[19] = 0L;
        stateCommandMasks[20] = 0L;
        stateCommandMasks[21] = 1L;
        stateCommandMasks[22] = 0L;
        stateCommandMasks[23] = 1L;
        stateCommandMasks[24] = 1L;
        stateCommandMasks[25] = 0L;
        stateCommandMasks[26] = 0L;
        stateCommandMasks[27] = 1L;
        stateCommandMasks[28] = 0L;
        stateCommandMasks[29] = 1L;
        stateCommandMasks[30] = 0L;
        stateCommandMasks[31] = 384L;
        stateCommandMasks[32] = 13365938225792L;
        stateCommandMasks[33] = 12L;
        stateCommandMasks[34] = 12L;
        stateCommandMasks[35] = 0L;
        stateCommandMasks[36] = 0L;
        stateCommandMasks[37] = 117441152L;
        stateCommandMasks[38] = 402653824L;
        stateCommandMasks[39] = 536871552L;
        stateCommandMasks[40] = 3L;
        stateCommandMasks[41] = 0L;
        stateCommandMasks[42] = 1L;
        stateCommandMasks[43] = 384L;
        stateCommandMasks[44] = 0L;
        stateCommandMasks[45] = 13365938225792L;
        stateCommandMasks[46] = 640L;
        stateCommandMasks[47] = 0L;
        stateCommandMasks[48] = 512L;
        stateCommandMasks[49] = 12L;
        stateCommandMasks[50] = 1L;
        stateCommandMasks[51] = 1L;
        stateCommandMasks[52] = 0L;
        stateCommandMasks[53] = 16384L;
        stateCommandMasks[54] = 16384L;
        stateCommandMasks[55] = 16384L;
        stateCommandMasks[56] = 0L;
        stateCommandMasks[57] = 1L;
        stateCommandMasks[58] = 1L;
        stateCommandMasks[59] = 1L;
        stateCommandMasks[60] = 1L;
        stateCommandMasks[61] = 0L;
        stateCommandMasks[62] = 13692355740288L;
        stateCommandMasks[63] = 12L;
        stateCommandMasks[64] = 12L;
        stateCommandMasks[65] = 12L;
        stateCommandMasks[66] = 0L;
        stateCommandMasks[67] = 640L;
        stateCommandMasks[68] = 0L;
        stateCommandMasks[69] = 512L;
        stateCommandMasks[70] = 640L;
        stateCommandMasks[71] = 0L;
        stateCommandMasks[72] = 512L;
        stateCommandMasks[73] = 253987186016896L;
        stateCommandMasks[74] = 12L;
        stateCommandMasks[75] = 0L;
        stateCommandMasks[76] = 0L;
        stateCommandMasks[77] = 0L;
        stateCommandMasks[78] = 512L;
        stateCommandMasks[79] = 0L;
        stateCommandMasks[80] = 12L;
        stateCommandMasks[81] = 0L;
        stateCommandMasks[82] = 0L;
        stateCommandMasks[83] = 0L;
        stateCommandMasks[84] = 0L;
        stateCommandMasks[85] = 512L;
        stateCommandMasks[86] = 12L;
        stateCommandMasks[87] = 0L;
        stateCommandMasks[88] = 640L;
        stateCommandMasks[89] = 512L;
        stateCommandMasks[90] = 640L;
        stateCommandMasks[91] = 0L;
        stateCommandMasks[92] = 0L;
        stateCommandMasks[93] = 0L;
        stateCommandMasks[94] = 1L;
        stateCommandMasks[95] = 0L;
        stateCommandMasks[96] = 0L;
        stateCommandMasks[97] = 0L;
        stateCommandMasks[98] = 0L;
        stateCommandMasks[99] = 1L;
        stateCommandMasks[100] = 8192L;
        stateCommandMasks[101] = 1L;
        stateCommandMasks[102] = 1L;
        stateCommandMasks[103] = 0L;
        stateCommandMasks[104] = 146028888192L;
        stateCommandMasks[105] = 12L;
        stateCommandMasks[106] = 12L;
        stateCommandMasks[107] = 7516192896L;
        stateCommandMasks[108] = 0L;
        stateCommandMasks[109] = 0L;
        stateCommandMasks[110] = 0L;
        stateCommandMasks[111] = 0L;
        stateCommandMasks[112] = 33792L;
        stateCommandMasks[113] = 66560L;
        stateCommandMasks[114] = 1L;
        stateCommandMasks[115] = 1024L;
        stateCommandMasks[116] = 0L;
        stateCommandMasks[117] = 1L;
        setState(1, false);
    }

    /**
     * Clamps the stored selection for this state to the last menu item. currentMenuCommand is
     * reset to -128 so updateMenuCommand re-adds the menu's command against the freshly built soft
     * keys, unless the menu's command is itself -128.
     */
    private static final void addStateCommands() {
        int command = 0;
        // each set bit of the state's mask is a command that may be shown
        for (long mask = stateCommandMasks[state]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && isOptionEnabled(getStateOption(command) & 0xff)) {
                addCommand(command);
            }
            command++;
        }
        int selection;
        if ((selection = stateSelection[state]) > 0 && selection > menuItemCount - 1) {
            stateSelection[state] = menuItemCount - 1;
        }
        currentMenuCommand = -128;
        updateMenuCommand();
    }

    /**
     * Column 0 of the command's row in table 1 is its slot. There is no duplicate check. Adding a
     * menu command twice lists it twice, and a soft key command replaces whatever held that slot.
     */
    public static final void addCommand(int command) {
        int slot;
        // slot 2 is the menu list, other slots are soft keys
        if ((slot = readTable(1, command, 0)) == 2) {
            menuItems[menuItemCount++] = command;
            return;
        }
        softKeys[slot] = command;
    }

    /**
     * -128 is the empty marker and is ignored. Only the first matching menu entry is removed. The
     * shift copies the whole array tail, leaving a stale copy past menuItemCount.
     */
    public static final void removeCommand(int command) {
        if (command == -128) {
            return;
        }
        int slot;
        if ((slot = readTable(1, command, 0)) == 2) {
            for (int index = 0; index < menuItemCount; index++) {
                if (menuItems[index] == command) {
                    System.arraycopy(menuItems, index + 1, menuItems, index, menuItems.length - (index + 1));
                    menuItemCount--;
                    return;
                }
            }
            return;
        }
        softKeys[slot] = -128;
    }

    /**
     * Walks the same mask and options as addStateCommands. It stops at the first command whose
     * enabled option disagrees with matchesCommand.
     */
    private static final boolean commandsChanged() {
        int command = 0;
        for (long mask = stateCommandMasks[state]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L) {
                if (isOptionEnabled(getStateOption(command) & 0xff)) {
                    if (!matchesCommand(command)) {
                        return true;
                    }
                } else if (matchesCommand(command)) {
                    return true;
                }
            }
            command++;
        }
        return false;
    }

    private static final boolean matchesCommand(int command) {
        int slot;
        if ((slot = readTable(1, command, 0)) == 2) {
            int found = 0;
            for (int index = 0; index < menuItemCount; index++) {
                if (menuItems[index] == command) {
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                return true;
            }
            return false;
        }
        if (softKeys[slot] == command) {
            return true;
        }
        return false;
    }

    /**
     * The top 16 bits of column 1 are the timeout, in the units of now(), relative to the state
     * start. A value of 0 means no timeout and is stored as Integer.MAX_VALUE. Example: a start of
     * 5000 and a timeout of 3000 give 8000, after which updateState runs command 55. The timeout
     * is only written while option 55 is enabled for this state.
     */
    private static final void startStateTimer() {
        clock.reset();
        stateStartTime = now();
        if (isOptionEnabled(getStateOption(55) & 0xff)) {
            int timeout;
            if ((timeout = readTable(0, state, 1) >>> 16) > 0) {
                stateTimeout = stateStartTime + timeout;
                return;
            }
            stateTimeout = Integer.MAX_VALUE;
        }
    }

    private static final void clearCommands() {
        menuItemCount = 0;
        for (int slot = 0; slot < softKeys.length; slot++) {
            softKeys[slot] = -128;
        }
    }

    /**
     * Only the listed states wrap the selection. For all other states the selection stays put, and
     * false is returned even when there is vertical input.
     */
    public static final boolean handleSelectionKeys() {
        if (getVerticalInput() == 0) {
            return false;
        }
        int current;
        int selection = current = getSelectedIndex();
        switch (state) {
            case 3:
            case 4:
            case 32:
            case 37:
            case 38:
            case 39:
            case 45:
            case 62:
            case 73:
            case 104:
            case 107:
                selection = wrapSelection(getSelectedIndex(), getVerticalInput(), true);
                break;
            default:
                break;
        }
        if (selection != current) {
            setSelectedIndex(selection);
            return true;
        }
        return false;
    }

    public static final void drawItem(int type, Graphics graphics, int x, int y, int width, int height, int value) {
        switch (type) {
            case 1:
                instance.drawSprite(graphics, x, y, width, height, value);
                return;
            case 2:
                instance.drawText(graphics, x, y, width, height, value);
                return;
            default:
                return;
        }
    }

    /**
     * Checks up, down, left, then right and returns only the first hit, as 1, 4, 8 or 2, or 0 when
     * none is pressed.
     */
    public static int getDirectionPressed(boolean flag) {
        if (isUpPressed(flag)) {
            return 1;
        }
        if (isDownPressed(flag)) {
            return 4;
        }
        if (isLeftPressed(flag)) {
            return 8;
        }
        if (isRightPressed(flag)) {
            return 2;
        }
        return 0;
    }

    /**
     * Game action 6 is Canvas.DOWN and key code 56 is KEY_NUM8, so keypad 8 also counts as down.
     */
    public static boolean isDownPressed(boolean flag) {
        if (!isGameActionPressed(6) && !isKeyPressed(56)) {
            return false;
        }
        return true;
    }

    /**
     * Game action 1 is Canvas.UP; key code 50 is KEY_NUM2.
     */
    public static boolean isUpPressed(boolean flag) {
        if (!isGameActionPressed(1) && !isKeyPressed(50)) {
            return false;
        }
        return true;
    }

    /**
     * Game action 2 is Canvas.LEFT; key code 52 is KEY_NUM4.
     */
    public static boolean isLeftPressed(boolean flag) {
        if (!isGameActionPressed(2) && !isKeyPressed(52)) {
            return false;
        }
        return true;
    }

    /**
     * Game action 5 is Canvas.RIGHT; key code 54 is KEY_NUM6.
     */
    public static boolean isRightPressed(boolean flag) {
        if (!isGameActionPressed(5) && !isKeyPressed(54)) {
            return false;
        }
        return true;
    }

    /**
     * Game action 8 is Canvas.FIRE; key code 53 is KEY_NUM5.
     */
    public static boolean isFirePressed() {
        if (!isGameActionPressed(8) && !isKeyPressed(53)) {
            return false;
        }
        return true;
    }

    public static void incrementSessionCount() {
        sessionCount++;
    }

    public static final void playTitleTrack() {
        playTrack(0, 100, 1000);
    }

    /**
     * Outside challenge mode, credits are refreshed first, and any positive credit count plays
     * track 3 instead of the level track.
     */
    public static final void playNextTrack() {
        if (!challengeMode) {
            updateCredits();
            if (credits > 0) {
                playTrack(3, 100, 0);
                return;
            }
        }
        playLevelTrack();
    }

    public static final void playGameTrack() {
        playLevelTrack();
    }

    /**
     * Plays only while endingStarted is false: track 5 for a win, 4 otherwise.
     */
    public static final void playEndingTrack(boolean won) {
        if (!endingStarted) {
            playTrack(won ? 5 : 4, 100, 0);
            endingStarted = true;
        }
    }

    /**
     * Even session counts play track 1, odd ones track 2.
     */
    private static final void playLevelTrack() {
        // alternates between two tracks each session
        playTrack(1 + (sessionCount & 1), 100, 0);
    }

    /**
     * Reads the application property Demo-Mode. Only the exact value TRUE, after trimming, enables
     * demo mode; a missing property disables it.
     */
    public static final void readDemoMode() {
        String appProperty;
        demoMode = (appProperty = ((MIDlet) instance).getAppProperty("Demo-Mode")) != null && "TRUE".equals(appProperty.trim());
        demoTimer = 0;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    public static boolean isSupported() {
        return true;
    }

    public static void enableVibration() {
        setVibrationEnabled(true);
    }

    public static void disableVibration() {
        setVibrationEnabled(false);
    }

    /**
     * The effect plays only when music has just been switched on.
     */
    public static void toggleMusicAndPlay() {
        setMusicOn(!isMusicOn());
        if (isMusicOn()) {
            playEffect(2);
        }
        requestRepaint(false);
    }

    public static void toggleMusic() {
        setMusicOn(!isMusicOn());
        requestRepaint(false);
    }

    /**
     * optionKeyLatch makes a held direction change an option only once. It reopens only when no
     * horizontal direction is held. Adding 5 or 3 before the modulo keeps a -1 step non-negative:
     * language 0 stepped left becomes (5 + 0 - 1) % 5 = 4. Option 41 toggles sound whichever way
     * is pressed.
     */
    public final void handleOptionKeys() {
        int direction;
        if ((direction = getHorizontalDirection(getKeyState())) != 0 && optionKeyLatch == 0) {
            int option;
            if ((option = getMenuOption(getSelectedIndex())) == 42) {
                setLanguage((5 + getLanguage() + direction) % 5);
                saveOptions();
                requestRepaint(false);
            } else if (option == 41) {
                toggleSound();
                saveOptions();
                requestRepaint(false);
            } else if (option == 40) {
                difficulty = (byte) ((3 + difficulty + direction) % 3);
                saveOptions();
                requestRepaint(false);
            } else if (option == 42) {
                toggleMusic();
            }
            optionKeyLatch = 1;
        }
        if (direction == 0) {
            optionKeyLatch = 0;
        }
    }

    /**
     * Writes three bytes in the order language, sound flag, difficulty. readOptions must keep the
     * same order. Both methods return the offset after the last byte.
     */
    public static final int writeOptions(byte[] data, int offset) {
        data[offset++] = (byte) getLanguage();
        data[offset++] = (byte) (Sound.isEnabled() ? 1 : 0);
        data[offset++] = difficulty;
        return offset;
    }

    /**
     * Any sound byte other than 1 reads as disabled. data needs three bytes from offset.
     */
    public static final int readOptions(byte[] data, int offset) {
        setLanguage((int) data[offset++]);
        Sound.setEnabled(data[offset++] == 1);
        difficulty = data[offset++];
        return offset;
    }

    /**
     * The language is left unchanged.
     */
    public static final void resetOptions() {
        Sound.setEnabled(true);
        difficulty = 1;
    }

    public static boolean hasSeveralLevels() {
        if (getUnlockedLevelCount() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Passes 16384 as the flags value, while clearSaveFlag passes 0.
     */
    public static void setSaveFlag() {
        setSaveFlags(getSaveState(), 16384);
    }

    public static void clearSaveFlag() {
        setSaveFlags(getSaveState(), 0);
    }

    public static int getAvailableLevelCount() {
        return getUnlockedLevelCount();
    }

    public static String getString(int index) {
        return getStrings()[index];
    }

    public static void requestExit() {
        shutdown();
    }

    public final void resetListIndex() {
        setListIndex(getDefaultListIndex());
    }

    public static void enableChallengeMode() {
        challengeMode = true;
    }

    public static void resetSlot() {
        currentSlot = 0;
    }

    /**
     * True only when isUnlocked is false and demo mode is off.
     */
    public final boolean canShowUpsell() {
        if (!isUnlocked() && !isDemoMode()) {
            return true;
        }
        return false;
    }

    /**
     * completedSlots is a byte, so only slots 0 to 7 have a bit; higher bits are lost by the cast.
     */
    public static void markSlotCompleted() {
        completedSlots |= 1 << currentSlot;
    }

    public static boolean isSlotIncomplete() {
        if ((completedSlots & 1 << currentSlot) == 0) {
            return true;
        }
        return false;
    }

    public static void toggleSound() {
        Sound.setEnabled(!Sound.enabled);
    }

    /**
     * Cycles 0, 1, 2, then back to 0.
     */
    public static void cycleDifficulty() {
        difficulty = (byte) ((difficulty + 1) % 3);
    }

    /**
     * Challenge mode reads challengeFlag; otherwise storyFlag is used.
     */
    public static boolean isModeFlagSet() {
        if (challengeMode && challengeFlag || !challengeMode && storyFlag) {
            return true;
        }
        return false;
    }

    public static void setVolumeMedium() {
        Sound.volume = 2;
    }

    public static void setVolumeLow() {
        Sound.volume = 1;
    }

    public static void setVolumeOff() {
        Sound.volume = 0;
    }

    public static void setVolumeHigh() {
        Sound.volume = 3;
    }

    public static void incrementDeaths() {
        deathCount++;
    }

    public static void unlockSecret() {
        secretUnlocked = true;
    }

    public static boolean isSecretUnlocked() {
        return secretUnlocked;
    }

    /**
     * Sound stops before the options are saved and applied.
     */
    public static void stopSoundAndSave() {
        Sound.stop();
        saveOptions();
        updateOptions();
    }

    public static boolean canContinue() {
        return isContinueAvailable();
    }

    public static boolean isNotSuspended() {
        if (!suspended) {
            return true;
        }
        return false;
    }

    /**
     * Every condition must hold: not suspended, challenge mode or an unexpired trial, a chosen
     * character (not -1), no game over, game phase 2, and the current level equal to maxLevel.
     */
    public static final boolean isContinueAvailable() {
        if (!suspended && (challengeMode || !trialExpired) && selectedCharacter != -1 && !gameOver && gamePhase == 2 && currentLevel == maxLevel) {
            return true;
        }
        return false;
    }

    /**
     * The score must be strictly greater than the stored best for the current slot. Always false
     * in demo mode.
     */
    public static boolean isNewBestScore() {
        if (!demoMode && currentScore > bestScores[currentSlot]) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites without comparing; isNewBestScore is where the comparison happens.
     */
    public static void storeBestScore() {
        if (!demoMode) {
            bestScores[currentSlot] = currentScore;
        }
    }

    public static void stopSound() {
        Sound.stop();
    }
}
