import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static: sound channels driven by command words, incremental loading of sound data
 * and strings, a text-fit self-check and small math helpers.
 */
public class AppTHQsnoc
    extends MIDlet implements Runnable {
  public static int fpsTarget = 60;

  public static AppTHQsnoc midlet;

  public static final Object lock = new Object();

  public static int width;

  public static int height;

  public static int frameCount;

  private static int[] globalVars = new int[72];

  private static final int[] commandStack = new int[16];

  private static int commandStackSize;

  public static final Object[] frameCache = new Object[6];

  public static final SoundEntry[] soundEntries = new SoundEntry[6];

  public static final Channel[] channels = new Channel[1];

  private static boolean[] channelEnabled = {false, true, false};

  private static boolean audioLoaded;

  private static boolean isPaused;

  private static int[] channelState = {0, 3, 0};

  private static int[] channelSavedState = {0, 3, 0};

  private static boolean[] channelDirty = new boolean[3];

  private static int[] channelOwner = {-1, -1, -1};

  private static int pendingResultA = 1;

  private static int pendingResultB = 2;

  private static int pendingResultC = 3;

  public static final String[] strings = new String[191];

  private static final int[] stringOffsets = new int[191];

  private static String statusText;

  public static final int[] sineTable = new int[91];

  public static int[] stats;

  public static final byte[] readBuffer;

  public static DataInputStream dataStream;

  public static int currentKey;

  public static int cursor;

  public static int streamPos;

  public static int levelIndex;

  public static int levelCount;

  private static boolean countsSettled;

  private static long lastTickTime;

  private static byte[][] layerData;

  private static byte[][] layerMasks;

  private static byte[] waterData;

  private static byte[] bitmapData;

  public static int tickAccum;

  public static int[] columnCounts;

  public static int depth;

  public static int menuIndex;

  public static int selectedItem;

  private static Thread[] threads;

  private static Image[] icons;

  public static int activeSlot;

  private static final Clock internalRng;

  public static boolean loaded;

  public static boolean dirty;

  public static final byte[] inputBuffer;

  public static final byte[] outputBuffer;

  public static byte flags;

  private static int cycleStep;

  public static int blockSize;

  private static final boolean sndc(int uid) {
    // Command word: bits 28-31 command, 22-27 entry slot, 15-21 parameter, 0-14 frame
    int slot = (uid & 0xfc00000) >> 22;
    int channelIndex = (uid & 0x3f8000) >> 15;
    int frame = (uid & 0x7fff) >> 0;
    // The shift is signed, so commands 8-15 decode as negative; only 0-7 decode exactly.
    int command = (uid & 0xf0000000) >> 28;
    // Commands 1-3 start a sound of kind 0-2, matching startSound(1 + kind, ...).
    int slot_b = command - 1;
    SoundEntry ld = soundEntries[slot];
    if (ld == null)
      return true;
    if (command == 1) {
      if (isPaused)
        return true;
    } else {
      // The current owner of kind 1 or 2 is already playing, so it is repositioned rather than
      // restarted. While paused it returns false.
      if ((slot == channelOwner[1]) || (slot == channelOwner[2])) {
        if (isPaused)
          return false;
        Channel ch = findChannelFor(slot);
        if (ch != null) {
          ch.seek(frame, channelIndex);
          return true;
        }
        return false;
      } else {
        for (int ch_index = 0; ch_index < 1; ch_index++) {
          if ((channels[ch_index] != null)
              && (channels[ch_index].isBusy())
              && (channels[ch_index].entry.id == slot)) {
            Channel ch = findChannelFor(slot);
            ch.seek(frame, channelIndex);
            channelOwner[slot_b] = slot;
            return true;
          }
        }
      }
    }
    // When paused or the kind is off, a one-shot returns true but a looping entry returns false.
    if ((isPaused) || (!isChannelActive(slot_b))) {
      if (!soundEntries[slot].looping)
        return true;
      else {
        return false;
      }
    }
    // A sound owning kind 1 or 2 keeps its channel while its remaining count exceeds the new
    // entry's priority. The new sound is then dropped with true.
    if ((slot_b != 0) && (channelOwner[slot_b] != -1)) {
      int remaining = findChannelFor(channelOwner[slot_b]).remaining();
      if (remaining > soundEntries[slot].priority) {
        return true;
      }
    }
    Channel reusable = null;
    for (int ch_index = 0; ch_index < 1; ch_index++) {
      if ((channels[ch_index] == null) || (channels[ch_index].isBusy()))
        continue;
      Channel channel = channels[ch_index];
      // An idle channel already holding this entry replays it without setEntry; any other idle
      // channel is only remembered.
      if (channel.entry == soundEntries[slot]) {
        if (channel.tryPlay(frame, channelIndex)) {
          if (slot_b != 0)
            channelOwner[slot_b] = slot;
          return true;
        }
        return false;
      }
      reusable = channel;
    }
    // With no idle channel, findFreeChannel may evict a busy one.
    if (reusable == null)
      reusable = findFreeChannel(slot);
    if (reusable != null) {
      reusable.setEntry(soundEntries[slot]);
      if (reusable.tryPlay(frame, channelIndex)) {
        if (slot_b != 0)
          channelOwner[slot_b] = slot;
        return true;
      }
    }
    return false;
  }

  private static final void stopSoundsFor(int uid) {
    int slot = (uid & 0xfc00000) >> 22;
    int frame = (uid & 0x7fff) >> 0;
    int command = (uid & 0xf0000000) >> 28;
    // Commands 4-6 stop kinds 0-2, and the frame field is where stopped channels are skipped to.
    int slot_b = command - 4;
    for (int c = 0; c < 1; c++) {
      if ((channels[c] != null) && (channels[c].isBusy())) {
        // slot 63 matches every entry of the kind
        if ((channels[c].entry.kind == slot_b)
            && ((slot == 63) || (channels[c].entry.id == slot)))
          channels[c].skipTo(frame);
      }
    }

    if (slot_b != 0)
      channelOwner[slot_b] = -1;
  }

  private static boolean isCompatible(int Cmd, int entryId) {
    if (soundEntries[entryId] == null)
      return false;

    if (((Cmd == 1) && (isBasicKind(entryId))) || ((Cmd == 2) && (isSpecialKind(entryId)))
        || ((Cmd == 0) && (canMatchType(entryId))))
      return true;
    else
      return false;
  }

  private static final Channel findFreeChannel(int entryId) {
    SoundEntry ld = soundEntries[entryId];

    int priority = ld.priority;
    int kind = ld.kind;

    int freeIdx = -1;
    int bestStartTime = Integer.MAX_VALUE;

    for (int c = 0; c < 1; c++) {
      if (channels[c] == null)
        continue;
      int remaining = channels[c].remaining();
      int existingKind = channels[c].entry.kind;

      // A kind-0 occupant yields when its remaining count is at most the new priority. Any other
      // occupant yields at or below it, or strictly below when the newcomer is kind 0. Among the
      // candidates the smallest remaining count wins.
      if (((existingKind == 0) && (remaining <= priority) && (remaining <= bestStartTime))
          || ((existingKind != 0) && (kind == 0) && (remaining < priority)
          && (remaining < bestStartTime))
          || ((existingKind != 0) && (kind != 0) && (remaining <= priority)
          && (remaining < bestStartTime))) {
        freeIdx = c;
        bestStartTime = remaining;
      }
    }
    if (freeIdx != -1) {
      boolean looping = channels[freeIdx].entry.looping;
      int savedLdId = channels[freeIdx].entry.id;
      int savedLdKind = channels[freeIdx].entry.kind;
      // The position is read before the stop, which moves the channel.
      int savedTime = channels[freeIdx].pos;

      stopSoundsFor(encodeCommand(4 + savedLdKind, savedLdId, 0, 0));

      // A displaced looping sound of another kind is restarted at its saved position. This is
      // skipped if the command stack already holds command 7, or a stop or start for that entry.
      if ((looping) && (savedLdKind != kind)) {
        // restart the displaced sound later unless a queued command already handles it
        boolean linkedFree = true;
        for (int i = 0; i < commandStackSize; i++) {
          int linkCmd = (commandStack[i] & 0xf0000000) >> 28;
          int linkSlot = (commandStack[i] & 0xfc00000) >> 22;
          if ((linkCmd == 7)
              || ((linkCmd == 4 + savedLdKind) && ((linkSlot == -1)
              || (linkSlot == savedLdId))) || ((linkCmd == 1 + savedLdKind)
              && (linkSlot == savedLdId))) {
            linkedFree = false;
            break;
          }
        }
        if (linkedFree) {
          startSound(1 + savedLdKind, savedLdId, savedTime, 0);
        }
      }
      return channels[freeIdx];
    }

    return null;
  }

  private static final void setChannelState(int newState, int kind) {
    if (channelState[kind] == newState)
      return;
    int oldState = channelState[kind];
    // Moving between zero and non-zero enables or disables the kind. A change between two non-zero
    // states only marks it dirty.
    if ((newState == 0) && (oldState != 0))
      setChannelEnabled(false, kind);
    else if ((newState != 0) && (oldState == 0))
      setChannelEnabled(true, kind);
    else
      channelDirty[kind] = true;
    channelState[kind] = newState;
  }

  /**
   * This reports the dirty flag. State changes and re-enabling a kind with a loaded entry set it;
   * disabling clears it.
   */
  public static boolean isChannelBusy(int kind) {
    return channelDirty[kind];
  }

  public static final void loadSoundTable() {
    if (audioLoaded)
      return;
    DataInputStream resource = null;
    try {
      resource = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));
      resource.skipBytes(3);
      int size = resource.readUnsignedByte();
      int offset = 4;
      for (int i = 0; i < size; i++) {
        offset++;
        if (!resource.readBoolean())
          continue;
        boolean looping = resource.readBoolean();
        int priority = resource.readUnsignedByte();
        int kind = resource.readUnsignedByte();
        int channelIndex = resource.readUnsignedByte();
        boolean cache = resource.readBoolean();
        int storedParent = resource.readByte();
        offset += 6;
        // -1 marks an entry that carries its own data
        int parent = storedParent;
        if (storedParent == -1)
          parent = i;
        // entryOffset is the byte position of this entry's length int. Example: with entry 0
        // holding 10 data bytes, its flag is at 4, its fields end at 11 so entryOffset is 11, and
        // entry 1's flag is at 25.
        int entryOffset = offset;
        // A child reuses its parent's data, so the parent must already be loaded. Otherwise
        // soundEntries[parent] is null and the exception ends loading.
        if (parent != i)
          entryOffset = soundEntries[parent].offset;
        soundEntries[i] = newEntry(i, priority, kind, channelIndex, looping, cache, parent, entryOffset);
        if (storedParent == -1) {
          int sz = resource.readInt();
          resource.skipBytes(sz);
          offset += 4 + sz;
        }
      }
      resource.close();
      for (int c = 0; c < 1; c++)
        channels[c] = createChannel();
    } catch (Exception e) {
    }
    // This is set even after a read error, so a failed load is never retried and the remaining
    // entries, and possibly the channels, stay null.
    audioLoaded = true;
  }

  public static void initSounds() {
    loadSoundTable();
  }

  public static final int releaseUnused() {
    int active = 0;
    // Entries unused by currentKey lose cached data and are detached from channels; the count of
    // entries still in use is returned.
    for (int i = 0; i < 6; i++) {
      boolean isActive = isSoundActive(i);
      if (isActive)
        active++;
      if (!isActive) {
        frameCache[i] = null;
        for (int c = 0; c < 1; c++) {
          if ((channels[c] != null) && (channels[c].entry != null)
              && (channels[c].entry.id == i)) {
            channels[c].releaseEntry();
            channels[c].entry = null;
          }
        }
      }
    }
    return active;
  }

  public static final void openAudioStream() {
    if (dataStream == null) {
      dataStream = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));
      streamPos = 0;
      cursor = 0;
    }
  }

  private static final byte[] readSoundData(SoundEntry le) {
    try {
      // The stream only moves forward, so le.offset must not be below streamPos. Children never
      // come through here because advanceCache hands them their parent's data object.
      dataStream.skipBytes(le.offset - streamPos);
      int length;
      byte[] data = new byte[length = dataStream.readInt()];
      readFully(dataStream, data, 0, length);
      // streamPos must end just past this entry's data, because the next read skips forward
      // relative to it. Entries must therefore be read in rising offset order on one stream.
      streamPos = le.offset + 4 + length;
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  public static final Object getSoundData(int i) {
    return readSoundData(soundEntries[i]);
  }

  private static final boolean hasDependents(int i) {
    for (int j = i + 1; j < 6; j++)
      if (isDependentOf(i, j))
        return true;
    return false;
  }

  private static final boolean isDependentOf(int i, int j) {
    if ((frameCache[j] != null) || (soundEntries[j] == null) || (soundEntries[j].parent != i))
      return false;
    return true;
  }

  private static void cacheObject(int i, Object obj) {
    frameCache[i] = obj;
  }

  /**
   * Handles at most one entry per call and needs openAudioStream first. Returns true once all six
   * are done, closing the stream.
   */
  public static final boolean advanceCache() {
    if (cursor < 6) {
      boolean needed = (frameCache[cursor] == null) && (isSoundActive(cursor));
      boolean hasDeps = hasDependents(cursor);
      if ((needed) || (hasDeps)) {
        // A child receives the same object as its parent, so its data is never read separately.
        // Only children with a higher id are filled here.
        Object data = needed ? getSoundData(cursor) : frameCache[cursor];
        if (needed)
          cacheObject(cursor, data);
        if (hasDeps) {
          for (int i = cursor + 1; i < 6; i++)
            if (isDependentOf(cursor, i))
              cacheObject(i, data);
        }
      }
      cursor++;
    }
    if (cursor == 6) {
      closeAudioStream();
      stats[1]++;
      return true;
    }
    return false;
  }

  public static final void pauseAudio() {
    isPaused = true;
    for (int c = 0; c < 1; c++)
      if (channels[0] != null)
        channels[0].pause(true);
  }

  public static final void resumeAudio() {
    isPaused = false;
    for (int c = 0; c < 1; c++)
      if (channels[0] != null)
        channels[0].resume();
  }

  public static final void showEffect(int kind) {
    if ((kind != 1) && (kind != 2))
      return;
    int lastSlot = channelOwner[kind];
    if (lastSlot == -1)
      return;
    SoundEntry lastEntry = soundEntries[lastSlot];
    if (lastEntry == null)
      return;
    Channel lastChannel = findChannelFor(lastSlot);
    if (lastChannel == null)
      return;
    int lastFrame = lastChannel.pos;

    // Stops all sounds of this kind, then restarts a looping one at the frame read before the
    // stop.
    startSound(4 + kind, 63, 0, 0);
    if (lastEntry.looping)
      startSound(1 + kind, lastSlot, lastFrame, 0);
  }

  private static boolean isSoundActive(int id) {
    // getFrameValue(7, id, 0) is a key bit mask. A currentKey of -1 matches every non-zero mask.
    if ((soundEntries[id] == null) || ((getFrameValue(7, id, 0) & currentKey) == 0))
      return false;
    return true;
  }

  public static void closeAudioStream() {
    if (dataStream != null) {
      try {
        dataStream.close();
      } catch (Exception e) {
      }
      dataStream = null;
    }
  }

  private static final Channel findChannelFor(int entryId) {
    for (int i = 0; i < 1; i++) {
      Channel c = channels[0];
      if ((c != null) && (c.entry != null) && (c.entry.id == entryId) && (c.isBusy()))
        return c;
    }
    return null;
  }

  private static final void setChannelEnabled(boolean enabled, int kind) {
    if (enabled == isChannelEnabled(kind))
      return;
    channelEnabled[kind] = enabled;
    if (enabled) {
      // Re-enabling restores the state saved on disable, or 3 if that was 0.
      if (channelSavedState[kind] != 0)
        channelState[kind] = channelSavedState[kind];
      else
        channelState[kind] = 3;
      if (kind == 0)
        return;
      for (int c = 0; c < 1; c++) {
        if (channels[0] == null)
          continue;
        if ((channels[0].entry != null) && (channels[0].entry.kind == kind)) {
          channels[0].resume();
          channelDirty[kind] = true;
        }
      }
    } else {
      channelSavedState[kind] = channelState[kind];
      channelState[kind] = 0;
      // Disabling kind 0 stops every kind-0 sound through slot 63; other kinds are paused instead.
      if (kind == 0) {
        startSound(4, 63, 0, 0);
      } else {
        for (int c = 0; c < 1; c++) {
          if (channels[0] == null)
            continue;
          if ((channels[0].entry != null) && (channels[0].entry.kind == kind)) {
            channels[0].pause(false);
            channelDirty[kind] = false;
          }
        }
      }
    }
  }

  private static final boolean isChannelActive(int kind) {
    if ((!channelEnabled[kind]) || (channelState[kind] == 0))
      return false;
    return true;
  }

  public static final int getChannelState(int kind) {
    return channelState[kind];
  }

  public static boolean isAnyPlaying() {
    for (int c = 0; c < 1; c++)
      if ((channels[0] != null) && (channels[0].isBusy()))
        return true;
    return false;
  }

  public static Channel createChannel() {
    return new ChannelImpl();
  }

  public static SoundEntry newEntry(int id, int priority, int kind, int channelIndex,
                                    boolean looping, boolean cache, int parent, int offset) {
    return new SoundEntry(id, priority, kind, channelIndex, looping, cache, parent, offset);
  }

  /**
   * A negative index gives null; indexes of 191 and up throw.
   */
  public static final String getString(int i) {
    if (i < 0)
      return null;
    return strings[i];
  }

  public static final String getExtraString(int i) {
    // Extra strings start at index 22.
    return strings[22 + i];
  }

  public static final void loadStringOffsets() {
    try {
      DataInputStream t = new DataInputStream(midlet.getClass()
                                                  .getResourceAsStream("/" + getLangCode()));
      t.readUnsignedByte();
      t.readUnsignedByte();
      t.readUnsignedByte();
      int size = t.readUnsignedShort();
      // stringOffsets[index] holds the position of each record's size field, which is at least 7,
      // so 0 always means absent. Example: the first record's index sits at 5 and its size field
      // at 7.
      int offset = 5;
      for (int i = 0; i < size; i++) {
        int index = t.readUnsignedShort();
        offset += 2;
        stringOffsets[index] = offset;
        int szz = t.readUnsignedShort();
        t.skipBytes(szz);
        offset += 2 + szz;
      }
      t.close();
    } catch (Exception err) {
    }
  }

  public static final int countPendingStrings() {
    int needed = 0;
    for (int i = 0; i < 191; i++) {
      // Strings unused by currentKey are dropped; the result counts used strings still unloaded.
      if ((getFrameValue(5, i, 0) & currentKey) != 0) {
        if ((strings[i] == null) && (stringOffsets[i] != 0))
          needed++;
      } else {
        strings[i] = null;
      }
    }
    return needed;
  }

  public static final void openStringStream() {
    if (dataStream == null) {
      dataStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + getLangCode()));
      streamPos = 0;
      cursor = -1;
      advanceStringCursor();
    }
  }

  public static final boolean readNextString() {
    boolean loaded = false;
    // Loads at most one string per call, skipping over strings already present.
    while ((cursor < 191) && (!loaded)) {
      try {
        dataStream.skipBytes(stringOffsets[cursor] - streamPos);
        int size = dataStream.readUnsignedShort();
        if (strings[cursor] == null) {
          strings[cursor] = dataStream.readUTF();
          stats[1]++;
          loaded = true;
        } else {
          dataStream.skipBytes(size);
        }
        // size must cover the whole readUTF record, its own 2-byte length included, or streamPos
        // drifts from the real position.
        streamPos = stringOffsets[cursor] + 2 + size;

        advanceStringCursor();
      } catch (Exception e) {
      }
    }
    if (cursor == 191) {
      try {
        dataStream.close();
      } catch (Exception e) {
      }
      dataStream = null;
      return true;
    }
    return false;
  }

  public static final void runSelfCheck() {
    // Calls alternate: one builds the report, the next clears it.
    if (statusText != null) {
      statusText = null;
      requestRepaint(true);
      return;
    }
    // load every string so that all of them can be checked
    int prevKey = currentKey;
    currentKey = -1;
    countPendingStrings();
    openStringStream();
    while (!readNextString()) {
    }

    StringBuffer myStatusText = new StringBuffer();
    try {
      DataInputStream t = new DataInputStream(midlet.getClass().getResourceAsStream("/$check"));
      // Each record holds rule index, max width, max height, font, wrap flag and height flag. An
      // index of -1 ends the list.
      short ruleIndex = t.readShort();
      while (ruleIndex != -1) {
        int maxWidth = t.readUnsignedShort();
        int maxHeight = t.readUnsignedShort();
        int font = t.readUnsignedByte();
        boolean wrap = t.readBoolean();
        boolean useHeight = t.readBoolean();
        String myString;
        int resultValue;
        if (((myString = getString(ruleIndex)) != null)
            && ((resultValue = evaluateRule(myString, maxWidth, maxHeight, font, wrap, useHeight)) != 0)) {
          if (myStatusText.length() != 0)
            myStatusText.append(", ");
          myStatusText.append(ruleIndex);
          myStatusText.append(':');
          myStatusText.append(resultValue);
        }
        ruleIndex = t.readShort();
      }
      t.close();
      System.gc();
      try {
        Thread.sleep(50L);
      } catch (Exception err) {
      }
    } catch (Exception err) {
    }

    // With the old key back, countPendingStrings drops the strings loaded only for the check.
    currentKey = prevKey;
    countPendingStrings();
    openStringStream();
    while (!readNextString()) {
    }

    // An empty report means every rule passed and drawReport shows green; otherwise it shows red
    // with index:result pairs.
    statusText = myStatusText.toString();
  }

  public static final void drawReport(Graphics g, int game_width, int height) {
    if (statusText != null) {
      if (statusText.length() > 0) {
        g.setColor(0xFF0000);
        drawRect(g, 0, 0, game_width, height >> 1);
        g.setColor(0xFFFFFF);
        g.drawString(statusText, 0, 0, 0);
      } else {
        g.setColor(0x00FF00);
        drawRect(g, 0, 0, game_width, height >> 1);
      }
    }
  }

  private static void advanceStringCursor() {
    cursor++;
    while ((cursor < 191) && (((getFrameValue(5, cursor, 0) & currentKey) == 0)
        || (stringOffsets[cursor] == 0)))
      cursor++;
  }

  /**
   * Returns 0 when the text fits, 2 for unmapped characters in a type-1 font, 1 when too large,
   * and 3 when a line breaks inside a word. The character check runs first.
   */
  private static final int evaluateRule(String key, int maxWidth, int maxHeight, int font,
                                        boolean useWidthOffFirstLine, boolean useHeight) {
    if ((getFontType(font) == 1) && (hasUnmappedChars(key, font)))
      return pendingResultB;
    int h = fontHeight(font);
    if (useWidthOffFirstLine) {
      if (matchesWords(key, maxWidth, font)) {
        if (layoutLines(maxWidth, maxHeight, key, font, font) > maxHeight)
          return pendingResultA;
      } else
        return pendingResultC;
    } else if (useHeight) {
      if (matchesWords(key, maxWidth, font)) {
        if (h > maxHeight)
          return pendingResultA;
      } else
        return pendingResultC;
    } else {
      int checkHeight = (getFontType(font) == 1) ? getLeftOffset(font) : h;
      if ((textWidth(font, key) > maxWidth) || (checkHeight > maxHeight))
        return pendingResultA;
      else
        return 0;
    }
    return 0;
  }

  // Every line break must fall after a space, '-', '_' or '|'
  private static final boolean matchesWords(String key, int maxWidth, int font) {
    int idx = 0;
    int len = key.length();
    int width;
    // A measured line length of 0 ends the scan and counts as a match.
    while ((idx < len) && ((width = measureLineLength(font, maxWidth, key, idx)) != 0)
        && ((idx += width) < len)) {
      char chr;
      if (((chr = key.charAt(idx - 1)) != ' ') && (chr != '-') && (chr != '_') && (chr != '|'))
        return false;
    }
    return true;
  }

  public static final String unescapeUnicode(String input) {
    StringBuffer output = new StringBuffer();
    if (input != null) {
      // -2 marks that no escape was found, so the input is copied whole. Example: "a", an escape
      // of 0041, then "b" gives "aAb".
      int index = -2;
      int i = input.indexOf("\\u");
      int size = input.length();
      for (; i < size; i = input.indexOf("\\u", i + 1)) {
        if (i < 0)
          break;
        if (i > 0)
          output.append(input.substring(index >= 0 ? index + 6 : 0, i));
        // Each escape needs four hex digits; fewer at the end throws. Values above 7FFF also throw
        // because they are parsed as a short.
        String part1 = input.substring(i + 2, i + 6);
        output.append(parseHexChar(part1));
        index = i;
      }
      if (index >= 0)
        output.append(input.substring(index + 6));
      else if (index == -2)
        output.append(input);
    }
    return output.toString();
  }

  public static final String parseHexChar(String text) {
    return String.valueOf((char) Short.parseShort(text.trim(), 16));
  }

  public static final int signum(int value) {
    if (value == 0)
      return 0;
    else if (value < 0)
      return -1;
    return 1;
  }

  public static final int max(int a, int b) {
    if (a <= b)
      return b;
    return a;
  }

  public static final int min(int a, int b) {
    if (a >= b)
      return b;
    return a;
  }

  public static final int clamp(int value, int min, int max) {
    if (value < min)
      return min;
    else if (value > max)
      return max;
    return value;
  }

  // Sine of an angle in degrees from the quarter-wave table, scaled by r (16.16 fixed point)
  public static final int scaledSin(int angle, int r) {
    long offset = 0L;
    // Negative angles wrap: -30 becomes 330 and reads -sineTable[30].
    if ((angle %= 360) < 0)
      angle += 360;
    switch (angle / 90) {
      case 0:
        offset = sineTable[angle];
        break;
      case 1:
        offset = sineTable[180 - angle];
        break;
      case 2:
        offset = -sineTable[angle - 180];
        break;
      case 3:
        offset = -sineTable[360 - angle];
        break;
      default:
        break;
    }
    // The long product avoids overflow before the shift. Example: an entry of 32768 (0.5) with r =
    // 100 gives 50.
    return (int) (offset * r >> 16);
  }

  public static final int randomBelow(int v) {
    int nextRandom = Clock.nextValue();
    // v must be positive. When nextValue returns Integer.MIN_VALUE the negation overflows and the
    // result is zero or negative.
    return (nextRandom < 0 ? -nextRandom : nextRandom) % v;
  }

  // Fills the whole array with zero-padded digits and returns the count of significant ones
  public static final int writeDecimal(char[] chars, int n) {
    int digits = 0;
    // Example: a 5-char array with n = 42 becomes "00042" and returns 2, while n = 0 returns 1.
    // Digits beyond the array are dropped, and a negative n writes characters below '0'.
    for (int i = chars.length - 1; i >= 0; i--) {
      if (n > 0)
        digits++;
      chars[i] = (char) ('0' + n % 10);
      n /= 10;
    }
    return max(1, digits);
  }
}
