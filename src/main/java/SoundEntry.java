/**
 * One entry of the /audio table, made by AppTHQsnoc.newEntry while the table is loaded.
 */
public class SoundEntry {
   public int id;
   public int priority;
   // 0 effects, 1 music, 2 a second owned stream
   public int kind;
   public boolean looping;
   // id of the entry whose data this one shares, or its own id
   public int parent;
   // file position of the data length in /audio
   public int offset;
   // 1 = playable; ChannelImpl sets 2 when no Player can be made from the data
   public int state = 1;
   // a looping sound ended without its Player looping it; updateChannels restarts it
   public boolean restartPending;

   // channelIndex and cache are in the table but nothing reads them
   public SoundEntry(int id, int priority, int kind, int channelIndex, boolean looping, boolean cache, int parent, int offset) {
      // The values are stored as the table gives them, with no range check.
      this.id = id;
      this.priority = priority;
      this.kind = kind;
      this.looping = looping;
      this.parent = parent;
      this.offset = offset;
   }
}
