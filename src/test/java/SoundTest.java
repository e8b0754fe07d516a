import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class SoundTest {

   // The game's loader reads /audio: six music entries, the title, level and credits
   // tracks looping, lose and win once, each with its own data, a MIDI file the loader's reader
   // finds at the entry's offset.
   @Test
   public void audioTableIsReadByTheLoader() throws Exception {
      startedWithVoice();
      synchronized (AppTHQsnoc.lock) {
         // Closing first makes the open read /audio again even if the game already opened it.
         AppTHQsnoc.closeAudioStream();
         AppTHQsnoc.openAudioStream();
         for (int i = 0; i < 6; i++) {
            SoundEntry e = AppTHQsnoc.soundEntries[i];
            assertEquals(i, e.id);
            assertEquals(1, e.kind);
            // Entries 0 to 3 loop; 4 and 5 play once.
            assertEquals(i < 4, e.looping);
            assertEquals(i, e.parent);
            byte[] midi = (byte[]) AppTHQsnoc.getSoundData(i);
            assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(midi)).getTickLength() > 0);
         }
         AppTHQsnoc.closeAudioStream();
      }
   }

   // Commands wait for the frame's updateChannels: a newer start of a track replaces the older
   // one, a stop cancels every older command but not a newer start, and a start whose data is
   // not cached stays queued.
   @Test
   public void queueRules() throws Exception {
      startedWithVoice();
      synchronized (AppTHQsnoc.lock) {
         // The cache is emptied below so that starts stay queued; the copy restores it afterwards.
         Object[] cached = AppTHQsnoc.cachedObjects.clone();
         try {
            // Clears pending commands so the queue holds only what this test adds.
            AppTHQsnoc.updateChannels();
            Arrays.fill(AppTHQsnoc.cachedObjects, null);
            for (int i = 0; i < 3; i++)
               AppTHQsnoc.soundEntries[i].state = 1;
            AppTHQsnoc.playTitleTrack();
            AppTHQsnoc.queueSound(1, 100, 0);
            AppTHQsnoc.queueSound(1, 50, 0);
            AppTHQsnoc.updateChannels();
            // No data is cached, so both starts survive two updates; the second start of track 1
            // replaced the first, leaving volume 50.
            AppTHQsnoc.updateChannels();
            assertArrayEquals(new int[] {start(0, 100, 1000), start(1, 50, 0)}, queue());
            // The stop cancels the queued starts of 0 and 1 but not the start of 2 queued after
            // it.
            AppTHQsnoc.fadeOutMusic();
            AppTHQsnoc.queueSound(2, 100, 0);
            AppTHQsnoc.updateChannels();
            assertArrayEquals(new int[] {start(2, 100, 0)}, queue());
            AppTHQsnoc.stopAllSounds();
            AppTHQsnoc.updateChannels();
            assertEquals(0, queue().length);
         } finally {
            System.arraycopy(cached, 0, AppTHQsnoc.cachedObjects, 0, 6);
         }
      }
   }

   // a track that ended by itself leaves its kind free: the next track starts on the voice
   @Test
   public void trackThatEndedGivesWayToTheNext() throws Exception {
      startedWithVoice();
      synchronized (AppTHQsnoc.lock) {
         Channel real = AppTHQsnoc.channels[0];
         boolean on = AppTHQsnoc.isChannelOn();
         Voice voice = new Voice();
         try {
            AppTHQsnoc.setEnabled(true);
            AppTHQsnoc.stopAllSounds();
            AppTHQsnoc.updateChannels();
            // The fake voice lets the test end a track by clearing on.
            AppTHQsnoc.channels[0] = voice;
            AppTHQsnoc.soundEntries[0].state = AppTHQsnoc.soundEntries[5].state = 1;
            // the win jingle plays once and ends
            AppTHQsnoc.queueSound(5, 100, 0);
            AppTHQsnoc.updateChannels();
            assertEquals(5, voice.entry.id);
            // Ends the jingle as if it had finished by itself.
            voice.on = false;
            AppTHQsnoc.playTitleTrack();
            AppTHQsnoc.updateChannels();
            assertTrue(voice.on);
            assertEquals(0, voice.entry.id);
         } finally {
            AppTHQsnoc.stopAllSounds();
            AppTHQsnoc.updateChannels();
            AppTHQsnoc.channels[0] = real;
            AppTHQsnoc.setEnabled(on);
         }
      }
   }

   // a voice that starts at once and sounds until the test ends it
   static class Voice extends Channel {
      boolean on;
      public boolean isBusy() { return on; }
      public boolean isPlaying() { return on; }
      public long getTime() { return 0; }
      public void advance() { }
      public void release(int fade) { on = false; }
      public void releaseEntry() { on = false; }
      public void setEntry(SoundEntry e) { entry = e; }
      public boolean tryPlay(int fade, int volume) { return on = true; }
      public void fadeTo(int fade, int volume) { }
      public void fadeOut(int fade) { on = false; }
      public int activePriority() { return on ? entry.priority : 0; }
      public void pause(boolean app) { }
      public void resume() { }
   }

   static int start(int id, int volume, int fade) {
      // The command is in bits 28 and up (2 = start), the id in bits 22–27, the volume in bits
      // 15–21, and the fade in the low 15 bits. For example, start(1, 50, 0) = 536870912 + 4194304
      // + 1638400 = 542703616.
      return 2 << 28 | id << 22 | volume << 15 | fade;
   }

   static int[] queue() throws Exception {
      // Only the first commandStackDepth entries are live commands.
      return Arrays.copyOf((int[]) field("commandStack"), (Integer) field("commandStackDepth"));
   }

   static Object field(String name) throws Exception {
      Field f = AppTHQsnoc.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   // The game loads the table after the language menu (initApp); the voice is made once it is read.
   static void startedWithVoice() throws Exception {
      Host.start();
      synchronized (AppTHQsnoc.lock) {
         AppTHQsnoc.initSounds();
      }
      // Checks that initSounds built a real channel, not a fake left by another test.
      assertTrue(AppTHQsnoc.channels[0] instanceof ChannelImpl);
   }
}
