/**
 * A voice that plays one SoundEntry at a time. The volume and fade times come from the sound
 * command words: volume 0..100, fade in ms.
 */
public abstract class Channel {
   // the entry on this voice, kept while idle so it can be replayed
   public SoundEntry entry;
   // the volume of the last play or fadeTo, used to restart the sound at the same volume
   public int playVolume;

   // from a successful tryPlay until the sound has really stopped, paused or fading out included
   public abstract boolean isBusy();

   // busy and not paused
   public abstract boolean isPlaying();

   // media time, or -1 when the Player failed while playing
   public abstract long getTime();

   // one step per update: fades, the end of a one-shot, level changes of the kind
   public abstract void advance();

   /**
    * Gives the voice up, fading out over fade ms.
    */
   public abstract void release(int fade);

   // the entry's data is being dropped
   public abstract void releaseEntry();

   /**
    * This only sets the entry. A sound that is already playing is not touched.
    */
   public abstract void setEntry(SoundEntry e);

   // starts the entry from the beginning; false when it cannot start yet
   public abstract boolean tryPlay(int fade, int volume);

   // the entry is already sounding: fade to the new volume without a restart
   public abstract void fadeTo(int fade, int volume);

   // fades out and stops; 0 stops at once
   public abstract void fadeOut(int fade);

   // priority of the sound on the voice, 0 when idle or fading out
   public abstract int activePriority();

   /**
    * The media time is kept so that resume continues from the same place.
    */
   public abstract void pause(boolean app);

   /**
    * Has no effect unless the voice is paused.
    */
   public abstract void resume();
}
