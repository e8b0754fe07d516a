/**
 * Static helper: the 40 timed effect slots and text formatting with the shared buffer. Every time
 * arrives as a parameter.
 */
public class Effects {

   // start time per slot, -1L = empty
   public static final long[] slots = new long[40];
   /**
    * These are parallel arrays indexed by slot; a field means something only while slots holds a
    * start time.
    */
   private static final int[] types = new int[40];
   private static final int[] xs = new int[40];
   private static final int[] ys = new int[40];
   private static final int[] values = new int[40];
   private static final int[] datas = new int[40];
   private static final int[] durations = new int[40];
   // the last time update found an effect of its range playing (the map's own sparkles must not
   // hold up the tower's "1000 ms after the last effect" waits)
   public static int lastActiveTime;
   public static final StringBuffer buffer = new StringBuffer();
   private static final char[] label = new char[1];

   static {
      init();
   }

   // Frees every slot.
   public static void init() {
      for (int i = 39; i >= 0; i--)
         slots[i] = -1L;
   }

   // Takes a free slot, or else the one that ends first.
   public static void spawn(int type, int x, int y, int value, int data, int start, int duration) {
      int s = 39;
      // Prefers the highest free slot, since the loop ends as soon as s is free. With all slots
      // taken, the earliest end (start + duration) wins, and a tie keeps the higher index.
      for (int i = 38; i >= 0 && slots[s] != -1L; i--)
         if (slots[i] == -1L || slots[i] + durations[i] < slots[s] + durations[s])
            s = i;
      slots[s] = start;
      types[s] = type;
      xs[s] = x;
      ys[s] = y;
      values[s] = value;
      datas[s] = data;
      durations[s] = duration;
   }

   // Frees the slots run out at now, then counts those with lo <= type <= hi (-1 = no bound).
   public static int update(int now, int lo, int hi) {
      int count = 0;
      for (int i = 39; i >= 0; i--) {
         // An effect plays for elapsed times 0 to duration - 1: start 1000 with duration 1200 is
         // freed at 2200.
         if (slots[i] != -1L && now - slots[i] >= durations[i])
            slots[i] = -1L;
         if (slots[i] != -1L && types[i] >= lo && (hi == -1 || types[i] <= hi))
            count++;
      }
      // Only a query whose range finds a playing effect moves lastActiveTime.
      if (count > 0)
         lastActiveTime = now;
      return count;
   }

   // True while no effect is playing; the bubble HUD shows the aim trace only then.
   public static boolean noEffectPlaying() {
      for (int i = 39; i >= 0; i--)
         if (slots[i] != -1L)
            return false;
      return true;
   }

   public static int getType(int s) {
      return types[s];
   }

   public static int getX(int s) {
      return xs[s];
   }

   public static int getY(int s) {
      return ys[s];
   }

   public static int getValue(int s) {
      return values[s];
   }

   public static int getData(int s) {
      return datas[s];
   }

   public static int getStartTime(int s) {
      return (int) slots[s];
   }

   public static int getDuration(int s) {
      return durations[s];
   }

   // -1L leaves a field unchanged.
   public static void set(int s, long type, long x, long y, long value, long data) {
      if (type != -1L)
         types[s] = (int) type;
      if (x != -1L)
         xs[s] = (int) x;
      if (y != -1L)
         ys[s] = (int) y;
      if (value != -1L)
         values[s] = (int) value;
      if (data != -1L)
         datas[s] = (int) data;
   }

   // Mode 1 moved the board down a row: effects placed on cells (types below 48) follow it.
   public static void onRowsShifted() {
      for (int i = 39; i >= 0; i--)
         if (slots[i] != -1L && types[i] < 48)
            ys[i]++;
   }

   // Drops the sparkles (type 25): they redraw the piece they started on, which has changed.
   public static void dropSparkles() {
      for (int i = 39; i >= 0; i--)
         if (types[i] == 25)
            slots[i] = -1L;
   }

   // from at t = 0 to to at t = span, t clamped to that range
   public static int interpolate(int from, int to, int t, int span) {
      if (t >= span)
         return to;
      if (t <= 0)
         return from;
      // Integer division truncates: interpolate(0, 100, 1, 3) gives 33.
      return from + (to - from) * t / span;
   }

   // Each RGB channel times num / den, capped at 255; den 0 gives 0.
   public static int fadeColor(int color, int num, int den) {
      if (den == 0)
         return 0;
      int result = 0;
      for (int shift = 16; shift >= 0; shift -= 8)
         result |= Math.min(255, (color >> shift & 255) * num / den) << shift;
      return result;
   }

   // Polar offsets in degrees; 270 points up.
   public static int offsetX(int x, int angle, int distance) {
      return x + AppTHQsnoc.scaledSin(angle + 90, distance);
   }

   public static int offsetY(int y, int angle, int distance) {
      return y + AppTHQsnoc.scaledSin(angle, distance);
   }

   public static boolean inRect(int px, int py, int x, int y, int w, int h) {
      // Half-open: points on the right and bottom edges are outside.
      return px >= x && py >= y && px < x + w && py < y + h;
   }

   public static void setText(String text) {
      // The buffer is shared; each call discards what the previous one left.
      buffer.setLength(0);
      buffer.append(text);
   }

   // String id with each {k} replaced by argument k; null = no argument.
   public static String formatStrings(int id, String a0, String a1, String a2, String a3,
         String a4, String a5, String a6, String a7, String a8, String a9) {
      return fill(id, new String[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9});
   }

   // The same with numbers; -1 = no argument.
   public static String formatNumbers(int id, int a0, int a1, int a2, int a3, int a4, int a5,
         int a6, int a7, int a8, int a9) {
      int[] numbers = {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9};
      String[] args = new String[10];
      for (int k = 9; k >= 0; k--)
         if (numbers[k] != -1)
            args[k] = formatNumber(numbers[k]);
      return fill(id, args);
   }

   private static String fill(int id, String[] args) {
      setText(AppTHQsnoc.getString(id));
      // Markers are filled in order 0 to 9, so an argument holding a later marker such as {3} is
      // filled by that later pass.
      for (int k = 0; k < 10; k++)
         if (args[k] != null)
            AppTHQsnoc.replaceMarkers(buffer, k, args[k]);
      // toString makes a new String, so the returned text survives the next format.
      return buffer.toString();
   }

   public static String formatNumber(int n) {
      return String.valueOf(n);
   }

   // Label 0..7 drawn on the counter tiles 13..20.
   public static char[] getLabelChars(int n) {
      // Only 0..9 give a digit. The same array comes back each time, so a later call changes what
      // an earlier caller holds.
      label[0] = (char) ('0' + n);
      return label;
   }
}
