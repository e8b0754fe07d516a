import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Makes the game's data files in the directory given as the only argument: the string tables
 * /en /de /es /fr /it (from src/build/strings.tsv), /fnt, /outfits, /images, /$check and the
 * splash pictures and /audio. Run from the project root: java src/build/MakeAssets.java target/classes
 */
public class MakeAssets {
   /**
    * The order matches the columns of strings.tsv: language l is read from field l + 1 and written
    * to the file LANGS[l].
    */
   static final String[] LANGS = {"en", "de", "es", "fr", "it"};

   // Sprite records 0..67 (read back by drawRecord): id, cell width, cell
   // height, anchor (MIDP Graphics bits), dx, dy, frame count, colour(s) of the flat block. One
   // colour: all frames show one block. Several: one block per frame with a 1 px clear border
   // (the pieces, so that each kind shows its own colour). 40: colours 0..6, then their burst
   // or powered frames 7..13; 41: stone, paint, drill, bomb (countdown
   // bombs add their digit), hidden, then the second frames of stone, paint, drill
   // and bomb. Records 1-4 are the font glyphs, 10/11 the procedural bars; 5 and 6
   // are drawn by nothing and stay empty.
   static final String SPRITES = """
      0 200 56 3 0 0 1 3366CC       logo
      7 8 12 3 0 0 2 FFCC00         list arrows
      8 16 10 33 0 0 2 FFFFFF       up arrow at the frame bottom
      9 16 10 17 0 0 2 FFFFFF       down arrow at the frame top
      12 12 8 3 0 0 1 FFFFFF        mark in the 14x10 frame
      13 4 4 3 0 0 1 FFFFFF         aim trail dots
      14 12 12 17 0 0 1 FF6600      ceiling marker
      15 64 20 20 0 0 1 1A2A66      drifting strips and badges
      16 64 20 20 0 0 1 22337A
      17 64 20 20 0 0 1 1A2A66
      18 96 28 20 0 0 1 22337A
      19 96 28 20 0 0 1 1A2A66
      20 96 28 20 0 0 1 22337A
      21 48 40 20 0 0 1 886644      next-piece holder 21+n
      22 48 40 20 0 0 1 886644
      23 48 40 20 0 0 1 886644
      24 48 40 20 0 0 1 886644
      25 48 40 20 0 0 1 886644
      26 48 40 20 0 0 1 886644
      27 48 40 20 0 0 1 886644
      28 24 24 3 0 0 1 CC3333       panel badge
      29 8 8 3 0 0 12 FFFFAA        blast waves, frames 0..11
      30 6 6 3 0 0 16 FFFFFF        spinners, frames (dir<<2)+seg
      31 40 6 20 0 0 1 8888AA       launcher (centre at +20,+20)
      32 36 36 20 0 0 2 FFFFFF      launcher flash
      33 6 6 3 0 0 1 FFFF00         aim ring dots
      34 3 3 3 0 0 1 FFFFFF         ring particles
      35 176 25 20 0 0 1 223355     footer
      36 2 2 3 0 0 2 AAAAFF         stars
      37 40 40 20 0 0 1 444466      launcher body
      38 40 8 20 0 32 2 666688      launcher base
      39 12 12 3 0 0 3 999999       smoke, frames 0..2
      40 32 32 3 0 0 14 FF3030,FF9A1A,F4E21C,3CC83C,2ED0E0,3C5AFF,B040F0,FF9898,FFCC8C,FAF08E,9EE49E,96E8F0,9EADFF,D8A0F8
      41 32 32 3 0 0 9 8C8C8C,FF8CD2,B07838,505050,6070A0,C8C8C8,FFC8EB,D8A060,909090
      42 8 8 3 0 0 4 FFFFFF         cursor corners
      43 8 8 3 0 0 4 FFCC00
      44 12 12 33 0 0 1 99EE00      tooltip pointers
      45 12 12 33 0 0 1 99EE00
      46 16 16 3 0 0 1 FFCC00       visitor cursor
      47 352 136 20 0 0 1 553322    tower base
      48 352 8 20 0 128 1 336633    ground line
      49 16 40 20 0 96 1 336633     bush right of the tower
      50 2 32 20 0 0 1 336633       ground strips
      51 2 32 20 0 0 1 336633
      52 352 72 20 0 0 1 664433     floor
      53 352 72 20 0 0 1 6E4A36     top floor
      54 352 60 20 0 0 1 884422     roof
      55 40 4 20 0 0 1 886655       room lintel
      56 8 8 20 0 0 2 AA8866        room corners
      57 24 24 33 0 0 1 FFCC00      map marker
      58 12 8 33 0 0 1 FF4444       room flag
      59 96 32 20 0 0 3 1A2A66      background strips, frames 0..2
      60 4 4 3 0 0 35 FFFF66        sparks, frames up to 6*5+4
      61 16 16 3 0 0 1 664400       rank backdrop
      62 8 8 3 0 0 8 FFD700         rank marks 62+bit, frame (delta<<2)/cap
      63 8 8 3 0 0 8 C0C0C0
      64 8 8 3 0 0 8 CD7F32
      65 8 8 3 0 0 8 66CCFF
      66 10 10 20 2 2 8 FF66CC      room overlays, frames 0..7
      67 10 10 20 28 2 8 66FFCC
      """;

   // Fonts 0..3: logical font style, size, colour. 0 body and soft keys, 1 selected
   // list row and bomb digits, 2 headings and boxes, 3 score.
   static final int[][] FONTS = {{Font.PLAIN, 12, 0xFFFFFF}, {Font.BOLD, 12, 0xFFE040},
         {Font.BOLD, 14, 0xFFF0A0}, {Font.BOLD, 20, 0xFFFFFF}};

   // /$check rules: first id, last id, max width, max height, font, wrap. Boxes from
   // the painters: soft keys in 328x22, list rows of 22, popups on the 352
   // wide screen, text boxes 252x264, visitor text 208x122,
   // tooltips 264 wide.
   static final int[][] CHECK = {{1, 2, 352, 30, 0, 0}, {4, 17, 252, 264, 0, 1},
         {18, 18, 330, 30, 2, 0}, {19, 21, 252, 264, 0, 1}, {22, 73, 160, 22, 1, 0},
         {74, 75, 330, 30, 2, 0}, {76, 77, 100, 22, 1, 0}, {78, 80, 252, 264, 0, 1},
         {81, 81, 330, 40, 2, 0}, {82, 82, 252, 264, 0, 1}, {83, 83, 330, 40, 2, 0},
         {84, 84, 252, 264, 0, 1}, {85, 92, 330, 40, 2, 0},
         {93, 97, 252, 264, 0, 1}, {98, 100, 250, 22, 1, 0}, {101, 112, 252, 264, 0, 1},
         {113, 130, 250, 22, 1, 0}, {131, 133, 208, 122, 2, 1}, {134, 139, 252, 264, 0, 1},
         {140, 144, 250, 22, 1, 0}, {146, 162, 252, 264, 0, 1}, {163, 164, 264, 120, 2, 1},
         {165, 171, 252, 264, 0, 1}, {172, 174, 330, 40, 2, 0}, {175, 190, 252, 264, 0, 1}};

   // /audio tracks by id: looping, then the notes of a plain tune of our own, each
   // NAME+octave/eighths (R = rest). 0 title, 1 and 2 the level tracks of even and odd sessions,
   // 3 with credits, 4 lose, 5 win (played once).
   static final String[][] TRACKS = {
         {"1", "C5/2 E5/2 G5/2 C6/4 G5/2 E5/2 D5/2 F5/2 A5/2 D6/4 B5/2 G5/2"},
         {"1", "A4/2 C5/2 E5/2 A5/2 G5/2 E5/2 C5/2 E5/2 F4/2 A4/2 C5/2 F5/2 E5/4 R/4"},
         {"1", "D5/2 F5/2 A5/2 F5/2 C5/2 E5/2 G5/2 E5/2 B4/2 D5/2 G5/4 A5/4 R/2"},
         {"1", "C5/4 G4/4 A4/4 E4/4 F4/4 C4/4 F4/4 G4/4"},
         {"0", "G4/2 F#4/2 F4/2 E4/6"},
         {"0", "C5/1 E5/1 G5/1 C6/5"}};

   /**
    * An image's position in this list is its image number. Frame lists in records refer to it, so
    * images are only ever appended.
    */
   static final List<byte[]> images = new ArrayList<>();  // pixel blocks, w and h first
   static final List<byte[]> records = new ArrayList<>();
   static final List<int[]> palettes = new ArrayList<>();

   public static void main(String[] args) throws Exception {
      System.setProperty("java.awt.headless", "true");
      String dir = args[0] + "/";
      new File(dir).mkdirs();
      // Every id 0..190 needs a line in strings.tsv. An id with no line stays null and fails when
      // its characters are scanned.
      String[][] text = new String[5][191];
      for (String line : Files.readAllLines(Paths.get("src/build/strings.tsv"), StandardCharsets.UTF_8)) {
         if (line.startsWith("#"))
            continue;
         // The limit -1 keeps trailing empty fields, so an empty last language stays "". A line
         // with fewer columns gives "" for the missing languages.
         String[] f = line.split("\t", -1);
         for (int l = 0; l < 5; l++)
            text[l][Integer.parseInt(f[0])] = l + 1 < f.length ? f[l + 1] : "";
      }
      // Glyphs: every printable ASCII character plus whatever else the strings use; the markup
      // characters { } | _ draw nothing.
      TreeSet<Character> chars = new TreeSet<>();
      // All of 33..126 are always in the set, so the ASCII glyphs exist whatever the strings
      // contain.
      for (char c = 33; c < 127; c++)
         chars.add(c);
      for (int l = 0; l < 5; l++) {
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         DataOutputStream o = new DataOutputStream(b);
         // loadStringOffsets and readNextString: 3 skipped bytes, u16 count,
         // then sorted records of u16 index, u16 size = 2 + L, and a writeUTF record.
         o.write(new byte[3]);
         o.writeShort(191);
         for (int i = 0; i < 191; i++) {
            for (char c : text[l][i].toCharArray()) {
               // The glyph table covers only 33..339, 307 slots. Space (32) is allowed but has no
               // glyph; it is drawn from the font's space width.
               if (c > 339 || c < 32)
                  throw new Exception("string " + i + ": no glyph slot for " + (int) c);
               if (c > 32)
                  chars.add(c);
            }
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            new DataOutputStream(s).writeUTF(text[l][i]);
            o.writeShort(i);
            // writeUTF uses modified UTF-8, so L counts encoded bytes, not chars. For example, "é"
            // gives L = 2 and size 4.
            o.writeShort(s.size());
            s.writeTo(o);
         }
         write(dir + LANGS[l], b.toByteArray());
      }
      // This runs after every language has been scanned and before the sprite loop calls glyphs().
      // Frame numbers are taken from this final set, so the markup characters take no frame.
      chars.removeAll(List.of('{', '}', '|', '_'));
      // Frame numbers are written as signed bytes next to the markers -1 and -2. With at most 128
      // glyphs the highest frame is 127 and stays distinct from them.
      if (chars.size() > 128)
         throw new Exception("more than 128 glyphs");

      // Rows must be in ascending id order. A row is used only when its id matches, and ids
      // without a row get an empty record. Each id adds exactly one record, so record index = id.
      String[] rows = SPRITES.strip().split("\n");
      int row = 0;
      for (int id = 0; id < 68; id++) {
         // Only fields 0..7 are read. The words after the colours are a description.
         String[] f = rows[row].trim().split("\\s+");
         if (id >= 1 && id <= 4)
            glyphs(FONTS[id - 1], chars);
         else if (id == 10 || id == 11)
            // Special kinds 1 and 2 draw the segmented bar in a 40x12 cell centred on y:
            // drawEntry draws it at the row middle and widens the row by 13 + 40.
            record(0, 20, 0, -6, 40, 12, id - 9, new int[0]);
         else if (Integer.parseInt(f[0]) != id)
            record(0, 0, 0, 0, 0, 0, 0, new int[0]);
         else {
            row++;
            int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]), n = Integer.parseInt(f[6]);
            String[] cols = f[7].split(",");
            // Palette index 0 is left for unpainted pixels (the border). Frame k paints index k +
            // 1.
            int[] pal = new int[cols.length + 1];
            int[] frames = new int[n];
            for (int k = 0; k < cols.length; k++)
               pal[k + 1] = Integer.parseInt(cols[k], 16);
            for (int k = 0; k < n; k++) {
               if (k < cols.length) {
                  byte[] px = new byte[w * h];
                  int m = cols.length > 1 ? 1 : 0;
                  for (int y = m; y < h - m; y++)
                     for (int x = m; x < w - m; x++)
                        px[y * w + x] = (byte) (k + 1);
                  image(w, h, px);
               }
               // Frames beyond the colour count reuse frame 0's image. Record 29 has 12 frames but
               // one image, while record 40 has 14 images.
               frames[k] = k < cols.length ? images.size() - 1 : frames[0];
            }
            palettes.add(pal);
            // A cell of width 0 (the 352 wide map parts: head bytes are u8) makes drawRecord
            // draw the whole image instead of a tile of it.
            record(palettes.size() - 1, Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                  Integer.parseInt(f[5]), w > 255 ? 0 : w, h, 0, frames);
         }
      }

      // /outfits: 3 skipped bytes; u16 image count and per image mode 0 plus a u16
      // run kind (its own, so each image has its own block in /images); u16 record
      // count and the records; u16 palette count and per palette u16 E plus E RGB triples.
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(b);
      o.write(new byte[3]);
      // Run kind i equals the image index, so image i reads the i-th block of /images.
      o.writeShort(images.size());
      for (int i = 0; i < images.size(); i++) {
         o.writeByte(0);
         o.writeShort(i);
      }
      o.writeShort(records.size());
      for (byte[] r : records)
         o.write(r);
      o.writeShort(palettes.size());
      for (int[] p : palettes) {
         // E includes the unused entry 0, so record 40 stores 15 triples.
         o.writeShort(p.length);
         for (int c : p)
            o.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
      }
      write(dir + "outfits", b.toByteArray());
      // /images: 5 skipped bytes, then per image u16 w, u16 h and w*h palette indexes.
      b.reset();
      // The same DataOutputStream is reused. After b.reset() its writes still go to b, from an
      // empty start.
      o.write(new byte[5]);
      for (byte[] px : images)
         o.write(px);
      write(dir + "images", b.toByteArray());

      // /fnt: 3 skipped bytes, one glyph table of 307 frame numbers for chars 33..339
      // (-1 draws nothing, -2 is missing), then 4 font records of 12 + 307 bytes.
      b.reset();
      o.write(new byte[3]);
      o.writeByte(1);
      // 307 = 339 - 33 + 1.
      o.writeShort(307);
      for (char c = 33; c <= 339; c++)
         o.writeByte("{}|_".indexOf(c) >= 0 ? -1 : chars.contains(c) ? chars.headSet(c).size() : -2);
      o.writeByte(4);
      for (int f = 0; f < 4; f++) {
         // 319 = the 12 head bytes plus one width byte for each of the 307 characters.
         o.writeShort(319);
         o.write(fontRecords.get(f));
      }
      write(dir + "fnt", b.toByteArray());

      // /$check: s16 id, u16 max width, u16 max height, u8 font, u8 wrap, u8 use
      // height; ended by -1. Only ids with text get a rule. Without the file the *787# check
      // has no rule to test and always shows green.
      b.reset();
      for (int[] r : CHECK)
         for (int i = r[0]; i <= r[1]; i++)
            if (text[0][i].length() > 0) {
               o.writeShort(i);
               o.writeShort(r[2]);
               o.writeShort(r[3]);
               o.write(new byte[] {(byte) r[4], (byte) r[5], 0});
            }
      o.writeShort(-1);
      write(dir + "$check", b.toByteArray());

      // loadSplash opens /splash.png, /splash.png2 and /splash.png3; drawSplash
      // centres them on the screen.
      int[] splash = {0x000033, 0x001155, 0x002277};
      for (int i = 0; i < 3; i++) {
         BufferedImage im = new BufferedImage(352, 416, BufferedImage.TYPE_INT_RGB);
         Graphics2D g = im.createGraphics();
         g.setColor(new Color(splash[i]));
         g.fillRect(0, 0, 352, 416);
         // The files are splash.png, splash.png2 and splash.png3.
         ImageIO.write(im, "png", new File(dir + "splash.png" + (i == 0 ? "" : "" + (i + 1))));
      }

      // /audio: 3 skipped bytes, u8 entry count (at most 6), then per entry u8 present,
      // u8 looping, u8 priority, u8 kind (1 music), u8 channel index and u8 cache (both unread),
      // s8 parent (-1: own data), s32 length and a whole media file. One priority for all, so the
      // newest start takes the one voice.
      b.reset();
      o.write(new byte[3]);
      o.writeByte(TRACKS.length);
      for (String[] t : TRACKS) {
         byte[] midi = midi(t[1]);
         // present, looping, priority 10, kind 1, channel 0, cache 0, parent -1.
         o.write(new byte[] {1, (byte) Integer.parseInt(t[0]), 10, 1, 0, 0, -1});
         o.writeInt(midi.length);
         o.write(midi);
      }
      write(dir + "audio", b.toByteArray());
   }

   // A standard MIDI file, format 0, 4 ticks per eighth, 120 beats per minute, piano, one note
   // at a time.
   static byte[] midi(String notes) throws Exception {
      ByteArrayOutputStream t = new ByteArrayOutputStream();
      // Delta 0, then tempo 0x07A120 = 500000 µs per quarter (120 bpm), then delta 0 and program
      // change 0, piano.
      t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0});
      int rest = 0;
      for (String n : notes.split(" ")) {
         String[] f = n.split("/");
         // With 8 ticks per quarter an eighth is 4 ticks, so "/2" is 8 ticks.
         int len = 4 * Integer.parseInt(f[1]);
         // each delta time is written as one byte
         if (len + rest > 127)
            throw new Exception("note too long: " + n);
         if (f[0].equals("R")) {
            // A rest writes nothing. Its length is added to the delta of the next note-on.
            rest += len;
            continue;
         }
         // The positions in the string are semitones: C 0, D 2, E 4, F 5, G 7, A 9, B 11. Only a
         // '#' right after the letter adds one.
         int k = "C D EF G A B".indexOf(f[0].charAt(0)) + (f[0].charAt(1) == '#' ? 1 : 0);
         // Octave from the last character. For example, A4 → 12·5 + 9 = 69, C5 → 72 and F#4 → 66.
         int key = 12 * (f[0].charAt(f[0].length() - 1) - '0' + 1) + k;
         // Note-on with velocity 96, then note-off after len ticks with velocity 64. Notes never
         // overlap.
         t.write(new byte[] {(byte) rest, (byte) 0x90, (byte) key, 96, (byte) len, (byte) 0x80, (byte) key, 64});
         rest = 0;
      }
      // A trailing rest becomes the delta of end-of-track, so the loop keeps the pause.
      t.write(new byte[] {(byte) rest, (byte) 0xFF, 0x2F, 0});
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(b);
      o.writeBytes("MThd");
      // Header length 6, format 0, one track, division 8 ticks per quarter note.
      o.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 8});
      o.writeBytes("MTrk");
      o.writeInt(t.size());
      t.writeTo(o);
      return b.toByteArray();
   }

   static final List<byte[]> fontRecords = new ArrayList<>();

   // Draws one glyph image per character with a 1 px black shadow, as record 1 + font. The font
   // record: type 1, pitch = cell width so that the gap is 0, space width, y offset
   // 0, metrics 0 so that the height is the cell height, glyph sprite, no shadow
   // set, proportional widths from byte 12 on, glyph table 0.
   static void glyphs(int[] spec, TreeSet<Character> chars) throws Exception {
      Font font = new Font(Font.SANS_SERIF, spec[0], spec[1]);
      // A glyph must fit the 64x64 scratch image, including its extra shadow column and row.
      BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = im.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(font);
      FontMetrics fm = g.getFontMetrics();
      // One extra row here and one extra column per glyph hold the shadow, which is shifted one
      // pixel right and down.
      int h = fm.getAscent() + fm.getDescent() + 1, cw = 0;
      int[] frames = new int[chars.size()];
      int n = 0;
      for (char c : chars) {
         int w = fm.charWidth(c) + 1;
         cw = Math.max(cw, w);
         g.setColor(Color.BLACK);
         g.fillRect(0, 0, 64, 64);
         g.setColor(Color.WHITE);
         g.drawString(String.valueOf(c), 0, fm.getAscent());
         byte[] px = new byte[w * h];
         for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
               px[y * w + x] = (byte) (isLit(im, x, y) ? 1 : isLit(im, x - 1, y - 1) ? 2 : 0);
         image(w, h, px);
         frames[n++] = images.size() - 1;
      }
      // Index 1 is the font colour and index 2 the black shadow.
      palettes.add(new int[] {0, spec[2], 0});
      // Anchor 20 is TOP|LEFT, and the cell is the widest glyph.
      record(palettes.size() - 1, 20, 0, 0, cw, h, 0, frames);
      byte[] info = new byte[319];
      info[0] = 1;
      info[1] = (byte) cw;
      info[2] = (byte) fm.charWidth(' ');
      // Records 0..id-1 already exist, so this glyph record's index is 1 + the font index.
      info[7] = (byte) (records.size() - 1);
      info[9] = info[7];
      info[10] = 1;
      for (char c = 33; c <= 339; c++)
         info[12 + c - 33] = (byte) ("{}|_".indexOf(c) >= 0 ? 0 : chars.contains(c) ? fm.charWidth(c) : cw);
      fontRecords.add(info);
   }

   static boolean isLit(BufferedImage im, int x, int y) {
      // Only the blue channel is tested. This is enough for white on black. Coordinates left of or
      // above the image count as unlit.
      return x >= 0 && y >= 0 && (im.getRGB(x, y) & 0xFF) > 127;
   }

   // A pixel block of /images; encodePng needs (w+1)*h <= 65535 and the PNG within the
   // 49008-byte readBuffer.
   static void image(int w, int h, byte[] px) throws Exception {
      // The limit is below what encodePng allows. For example, the 352x136 tower base gives 353 ·
      // 136 = 48008 and passes.
      if ((w + 1) * h > 48800)
         throw new Exception("image too big: " + w + "x" + h);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(b);
      o.writeShort(w);
      o.writeShort(h);
      o.write(px);
      images.add(b.toByteArray());
   }

   // Record as read by loadOutfits: 9 head bytes (u16 palette, anchor, timing, dx, dy, cell w,
   // cell h, special kind), no parts, u16 frame count and the image of each frame.
   static void record(int pal, int anchor, int dx, int dy, int w, int h, int kind, int[] frames) throws Exception {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(b);
      o.writeShort(pal);
      // The bytes are anchor, timing 1, dx, dy, cell w, cell h, special kind, and 0 parts. The
      // casts keep the low byte, so dy = -6 is stored as 0xFA.
      o.write(new byte[] {(byte) anchor, 1, (byte) dx, (byte) dy, (byte) w, (byte) h, (byte) kind, 0});
      o.writeShort(frames.length);
      for (int f : frames)
         o.writeShort(f);
      records.add(b.toByteArray());
   }

   static void write(String name, byte[] data) throws Exception {
      try (FileOutputStream f = new FileOutputStream(name)) {
         f.write(data);
      }
   }
}
