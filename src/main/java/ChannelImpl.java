import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the cached data of its entry (AppTHQsnoc.cachedObjects) through a new MMAPI Player per
 * start. The Player is closed on stop and on pause, and a resume builds a new one at the saved time.
 */
public class ChannelImpl extends Channel implements PlayerListener {
   private volatile Player player;
   private VolumeControl volumeControl;
   private boolean busy;
   private boolean paused;
   private boolean stopping;
   // set by the Player's thread, handled in advance on the game thread
   private volatile boolean ended;
   /**
    * Set by the Player's thread on ERROR or CLOSED. getTime then reports -1.
    */
   private volatile boolean broken;
   // media time saved by pause
   private long pausedTime;
   // fade value 0..100 and the fade from -> to over fadeLen ms
   private int level;
   private int from;
   private int to;
   private int fadeLen;
   private long fadeStart;

   public boolean isBusy() {
      return busy;
   }

   public boolean isPlaying() {
      return busy && !paused;
   }

   public long getTime() {
      try {
         // While paused there is no Player, so the time saved by pause is returned.
         return broken ? -1L : player == null ? pausedTime : player.getMediaTime();
      } catch (Throwable t) {
         return -1L;
      }
   }

   public void advance() {
      if (ended) {
         ended = false;
         // A looping entry that ended is flagged for a restart instead of being stopped.
         if (!entry.looping || stopping) {
            stop();
            return;
         }
         entry.restartPending = true;
      }
      if (fadeLen > 0) {
         long t = System.currentTimeMillis() - fadeStart;
         if (t >= fadeLen) {
            fadeLen = 0;
            if (stopping) {
               stop();
               return;
            }
            level = to;
         } else {
            // This fades linearly. For example, going from 0 to 100 over 500 ms gives 50 after 250
            // ms.
            level = from + (int) ((to - from) * t / fadeLen);
         }
         apply();
      } else if (AppTHQsnoc.isKindDirty(entry.kind)) {
         // the level of the kind changed in this update
         apply();
      }
   }

   public void release(int fade) {
      fadeOut(fade);
   }

   public void releaseEntry() {
      stop();
   }

   public void setEntry(SoundEntry e) {
      entry = e;
   }

   public boolean tryPlay(int fade, int volume) {
      // Not cached yet, or no Player could be made from it: the command stays queued.
      if (entry.state != 1 || AppTHQsnoc.cachedObjects[entry.id] == null) {
         return false;
      }
      // Closing first clears player, so events from the old Player are ignored.
      stop();
      playVolume = volume;
      // Fade 0 starts at full volume with no fade running.
      fade(fade == 0 ? volume : 0, volume, fade);
      if (!open(0L)) {
         return false;
      }
      busy = true;
      return true;
   }

   public void fadeTo(int fade, int volume) {
      stopping = false;
      playVolume = volume;
      fade(level, volume, fade);
   }

   public void fadeOut(int fade) {
      if (fade == 0) {
         stop();
      } else {
         stopping = true;
         fade(level, 0, fade);
      }
   }

   public int activePriority() {
      // A voice that is fading out counts as idle, so a new sound can take it.
      return busy && !stopping ? entry.priority : 0;
   }

   // app = true when the application is paused, false when the kind is switched off
   public void pause(boolean app) {
      if (busy && !paused) {
         // The time must be read before close, which drops the Player.
         pausedTime = getTime();
         close();
         paused = true;
      }
   }

   public void resume() {
      // resumeAudio also comes here for a kind that is switched off
      if (paused && AppTHQsnoc.getChannelState(entry.kind) != 0) {
         paused = false;
         if (!open(pausedTime)) {
            stop();
         }
      }
   }

   public void playerUpdate(Player p, String event, Object data) {
      // events of a Player closed by this voice are stale
      if (p != player) {
         return;
      }
      if (END_OF_MEDIA.equals(event)) {
         ended = true;
      } else if (ERROR.equals(event) || CLOSED.equals(event)) {
         broken = true;
      }
   }

   // builds and starts a Player for the entry at media time t; false marks the entry unplayable
   private boolean open(long t) {
      ended = false;
      broken = false;
      try {
         byte[] data = (byte[]) AppTHQsnoc.cachedObjects[entry.id];
         // WAV files start with "RIFF". Anything else is played as MIDI.
         boolean wav = data[0] == 'R';
         Player p = Manager.createPlayer(new ByteArrayInputStream(data), wav ? "audio/x-wav" : "audio/midi");
         // MicroEmulator leaves a MIDI Player CLOSED when it has no sequencer; it would never end.
         // Its WAV Player always reports CLOSED.
         if (p == null || (!wav && p.getState() == Player.CLOSED)) {
            entry.state = 2;
            return false;
         }
         p.addPlayerListener(this);
         p.realize();
         p.prefetch();
         if (entry.looping) {
            p.setLoopCount(-1);
         }
         // A start at 0 plays from the beginning without seeking.
         if (t > 0L) {
            p.setMediaTime(t);
         }
         player = p;
         volumeControl = (VolumeControl) p.getControl("VolumeControl");
         apply();
         p.start();
         return true;
      } catch (Throwable e) {
         close();
         entry.state = 2;
         return false;
      }
   }

   private void fade(int fromLevel, int toLevel, int ms) {
      level = fromLevel;
      from = fromLevel;
      to = toLevel;
      fadeLen = ms;
      fadeStart = System.currentTimeMillis();
      apply();
   }

   // the kind's level 0..3 scales the fade value
   private void apply() {
      if (volumeControl != null) {
         // For example, fade value 80 with kind level 2 gives 80 · 2 / 3 = 53. Level 0 silences
         // the voice.
         volumeControl.setLevel(level * AppTHQsnoc.getChannelState(entry.kind) / 3);
      }
   }

   private void stop() {
      close();
      busy = false;
      paused = false;
      stopping = false;
      // Stopping also cancels a pending loop restart.
      entry.restartPending = false;
   }

   private void close() {
      // player is cleared before p.close(), so playerUpdate drops the events this close causes.
      Player p = player;
      player = null;
      volumeControl = null;
      if (p != null) {
         try {
            p.close();
         } catch (Throwable e) {
         }
      }
   }
}
