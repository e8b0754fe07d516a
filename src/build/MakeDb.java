import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the page tables /db from src/build/db.txt (its header describes the lines) into the
 * directory given as the only argument. Run from the project root:
 * java src/build/MakeDb.java target/classes
 * The layout is what loadTables reads: 3 skipped bytes, a signed byte with the table
 * count, then per table a signed byte column count, one width byte per column, a big-endian u16
 * row count and the values row by row, big-endian over each column's width.
 */
public class MakeDb {
   static final Map<String, Integer> names = new HashMap<>();
   static final Map<String, Integer> seqIndex = new HashMap<>();
   static final List<String[]> seqLines = new ArrayList<>();
   /**
    * States are numbered 0..117. Sequence targets start at 118 so the two never collide.
    */
   static final int[][] states = new int[118][3];
   static final int[] slots = new int[64];
   static final List<int[]> moves = new ArrayList<>();
   static final int[][] groups = new int[3][];
   static String currentLine;

   public static void main(String[] args) throws Exception {
      List<String> lines = Files.readAllLines(Paths.get("src/build/db.txt"), StandardCharsets.UTF_8);
      // names first, so a target may name a state or sequence defined further down
      for (String l : lines) {
         String[] w = words(l);
         // "A name n" and "C name n" are keyed "A"+name and "C"+name. "S n name" is keyed by the
         // bare name, so a state can be a target.
         if (w.length > 2 && (w[0].equals("A") || w[0].equals("C") || w[0].equals("S"))) {
            names.put(w[0].equals("S") ? w[2] : w[0] + w[1], Integer.parseInt(w[w[0].equals("S") ? 1 : 2]));
         } else if (w.length > 1 && w[0].equals("Q")) {
            // Sequence numbers follow file order. The same order adds their starts to table 2.
            seqIndex.put(w[1], 118 + seqIndex.size());
         }
      }
      for (int i = 0; i < 118; i++) {
         // The default thread slot is 255 (none). A "t=" field replaces the whole byte.
         states[i][1] = 255 << 8;
      }
      int state = -1;
      for (String l : lines) {
         currentLine = l;
         String[] w = words(l);
         if (w.length == 0) {
            continue;
         }
         switch (w[0]) {
            case "S" -> state = defineState(w);
            // A ">" line belongs to the last "S" line above it. The key goes in bits 16 and up.
            case ">" -> moves.add(new int[] {state | Integer.parseInt(w[1]) << 16, entry(w, 2)});
            case "Q" -> seqLines.add(w);
            case "K" -> {
               for (int i = 2; i < w.length; i++) {
                  slots[Integer.parseInt(w[i])] = Integer.parseInt(w[1]);
               }
            }
            case "G" -> {
               // Group ids are 5..7, one table each. All three must be defined before the tables
               // are written.
               groups[Integer.parseInt(w[1]) - 5] = new int[Integer.parseInt(w[2])];
               java.util.Arrays.fill(groups[Integer.parseInt(w[1]) - 5], Integer.parseInt(w[3]));
            }
            case "A", "C" -> { }
            default -> fail("unknown line");
         }
      }
      // table 2 holds where each sequence starts in table 3; its steps are the ';'-separated parts
      List<Integer> starts = new ArrayList<>();
      List<Integer> steps = new ArrayList<>();
      for (String[] w : seqLines) {
         currentLine = String.join(" ", w);
         starts.add(steps.size());
         List<String> step = new ArrayList<>();
         // Going one past the end flushes the last step, which needs no trailing ';'.
         for (int i = 2; i <= w.length; i++) {
            if (i == w.length || w[i].equals(";")) {
               int e = entry(step.toArray(new String[0]), 0);
               // the walk is unbounded, so the last step must have no condition
               if (i == w.length && (e & 0xff) != 0) {
                  fail("bad sequence step");
               }
               steps.add(e);
               step.clear();
            } else {
               step.add(w[i]);
            }
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // There are 8 tables: states, slots, starts, steps, moves and the three groups.
      out.write(new byte[] {0, 0, 0, 8});
      table(out, new int[] {4, 4, 4}, flat(states));
      table(out, new int[] {1}, slots);
      table(out, new int[] {2}, starts.stream().mapToInt(Integer::intValue).toArray());
      table(out, new int[] {4}, steps.stream().mapToInt(Integer::intValue).toArray());
      table(out, new int[] {4, 4}, flat(moves.toArray(new int[0][])));
      for (int[] g : groups) {
         table(out, new int[] {1}, g);
      }
      try (FileOutputStream f = new FileOutputStream(args[0] + "/db")) {
         out.writeTo(f);
      }
   }

   // table 0: c0 packs the actions run on update, exit, entry and after the first paint;
   // c1 the repaint flag, the thread slot (255 none) and the
   // timeout; c2 the menu type, text-box slot and text
   static int defineState(String[] w) {
      int s = Integer.parseInt(w[1]);
      int[] row = states[s];
      for (int i = 3; i < w.length; i++) {
         String k = w[i];
         String v = k.substring(k.indexOf('=') + 1);
         switch (k.charAt(0)) {
            case 'r' -> row[1] |= 1;
            case 't' -> row[1] = row[1] & ~0xff00 | Integer.parseInt(v) << 8;
            case 'o' -> row[1] |= Integer.parseInt(v) << 16;
            case 'u' -> row[0] |= action(v);
            case 'x' -> row[0] |= action(v) << 8;
            case 'e' -> row[0] |= action(v) << 16;
            case 'f' -> row[0] |= action(v) << 24;
            case 'l' -> row[2] |= 2;
            // The text-box slot goes in bits 8..15 and the optional text after '/' in bits 16 and
            // up.
            case 'b' -> row[2] |= 1 | Integer.parseInt(v.split("/")[0]) << 8
                  | (v.contains("/") ? Integer.parseInt(v.split("/")[1]) : 0) << 16;
            default -> fail("unknown state field " + k);
         }
      }
      return s;
   }

   // a table-4 or table-3 entry: condition | action << 8 | target << 16
   static int entry(String[] w, int from) {
      int cond = 0;
      int act = 0;
      int target = 0;
      for (int i = from; i < w.length; i++) {
         if (w[i].startsWith("c=")) {
            String c = w[i].substring(2);
            // A leading '!' sets bit 7 to negate, so condition numbers must stay below 128.
            cond = c.startsWith("!") ? number("C" + c.substring(1)) | 0x80 : number("C" + c);
         } else if (w[i].startsWith("a=")) {
            act = action(w[i].substring(2));
         } else {
            target = target(w[i]);
         }
      }
      // The action must fit in 8 bits. The target fills bits 16..31 as a signed 16-bit value, so
      // back (-4) gives 0xFFFC0000.
      return cond | act << 8 | target << 16;
   }

   static int action(String a) {
      return number("A" + a);
   }

   // handleCode: -1 exit, -2 the highlighted menu item, -3 handled, -4 back, 118 and up a sequence
   static int target(String t) {
      switch (t) {
         case "exit": return -1;
         case "item": return -2;
         case "stay": return -3;
         case "back": return -4;
         default:
            if (t.startsWith("@")) {
               Integer q = seqIndex.get(t.substring(1));
               if (q == null) {
                  fail("no sequence " + t);
               }
               return q;
            }
            return t.matches("-?\\d+") ? Integer.parseInt(t) : number(t);
      }
   }

   static int number(String key) {
      Integer n = names.get(key);
      if (n == null) {
         fail("unknown name " + key);
      }
      return n;
   }

   static int[] flat(int[][] rows) {
      // All rows must have the length of the first, and there must be at least one row.
      int[] v = new int[rows.length * rows[0].length];
      for (int r = 0; r < rows.length; r++) {
         System.arraycopy(rows[r], 0, v, r * rows[r].length, rows[r].length);
      }
      return v;
   }

   static void table(ByteArrayOutputStream out, int[] widths, int[] values) {
      out.write(widths.length);
      for (int wd : widths) {
         out.write(wd);
      }
      // The row count must fit in the u16.
      int rows = values.length / widths.length;
      out.write(rows >> 8);
      out.write(rows);
      for (int i = 0; i < values.length; i++) {
         int wd = widths[i % widths.length];
         for (int b = wd - 1; b >= 0; b--) {
            // write(int) keeps the low 8 bits, so this emits big-endian. A width-1 column keeps
            // only the low byte.
            out.write(values[i] >> (b << 3));
         }
      }
   }

   static String[] words(String l) {
      int hash = l.indexOf('#');
      String s = (hash < 0 ? l : l.substring(0, hash)).trim();
      // '#' starts a comment anywhere in a line.
      return s.isEmpty() ? new String[0] : s.split("\\s+");
   }

   static void fail(String why) {
      throw new IllegalStateException(why + ": " + currentLine);
   }
}
