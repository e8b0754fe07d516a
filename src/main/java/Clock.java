import java.util.Random;

/**
 * A millisecond clock. The root clock (no parent) follows the wall clock, a child follows its
 * parent's time. time moves only in tick() and only while started.
 */
public class Clock {

   // not the seeded game random, so cosmetic draws leave its sequence alone
   private static final Random random = new Random();
   private final Clock parent;
   public int time;
   // source reading at the last tick, start or reset
   private int base;
   private boolean running;

   public Clock(Clock parent) {
      this.parent = parent;
   }

   public static long now() {
      return System.currentTimeMillis();
   }

   public static int randomInt() {
      return random.nextInt();
   }

   private int source() {
      // The cast keeps only the low 32 bits of the millisecond count; the int subtraction in tick
      // still gives the right step across a wrap.
      return parent == null ? (int) now() : parent.time;
   }

   public void start() {
      running = true;
      // Base is read again on start, so time that passed while stopped is never added.
      base = source();
   }

   public void stop() {
      running = false;
   }

   // Drops the time not yet counted; the clock keeps running.
   public void reset() {
      base = source();
   }

   public void tick() {
      if (running) {
         int s = source();
         time += s - base;
         base = s;
      }
   }
}
