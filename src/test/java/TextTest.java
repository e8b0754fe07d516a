import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The text box and the data files: strings of every language, fonts, sprites. */
public class TextTest {

   // ids no code reads (empty in strings.tsv): unused commands 6, 11, 12, 17, 49, 51 and gaps
   static final String UNREAD = " 0 3 5 16 28 33 34 39 71 73 145 ";

   static Object get(Object o, String name) throws Exception {
      return CoreTest.get(FontHandle.class, o, name);
   }

   @Test
   public void recordsTextTurnsPagesWithOkAndScrollsToItsEnd() throws Exception {
      CoreTest.toMain();
      synchronized (AppTHQsnoc.lock) {
         AppTHQsnoc.activate(20);
      }
      assertTrue(Host.waitForState(112, 3000));
      Thread.sleep(300);
      FontHandle box = AppTHQsnoc.getStateTextBox();
      // 13 lines in a box of 136 px: the OK command turns a page, the down arrow shows
      assertTrue(FontHandle.canScrollDown());
      assertFalse(FontHandle.canScrollUp());
      assertEquals(0, box.getCommand());
      int shown = (Integer) CoreTest.call(FontHandle.class, box, "shown");
      CoreTest.key(-6);
      int top = (Integer) get(null, "top");
      // the first line not shown before comes to the top, or the last page is reached
      assertTrue(top > 0 && top <= shown);
      // Each press turns at least one line, so 13 presses are enough for 13 lines.
      for (int i = 0; i < 13 && FontHandle.canScrollDown(); i++)
         CoreTest.key(-6);
      assertFalse(FontHandle.canScrollDown());
      assertTrue(FontHandle.canScrollUp());
      // On the last page the OK command changes from 0 to -128.
      assertEquals(-128, box.getCommand());
      top = (Integer) get(null, "top");
      // the last page ends with the last line and is full
      assertEquals(get(box, "count"), top + (Integer) CoreTest.call(FontHandle.class, box, "shown"));
      // up and down move a line; down stops at the end
      CoreTest.key(-1);
      assertEquals(top - 1, get(null, "top"));
      assertTrue(FontHandle.canScrollDown());
      // From top - 1, the first down returns to top and the second is stopped at the end.
      CoreTest.key(-2);
      CoreTest.key(-2);
      assertEquals(top, get(null, "top"));
      CoreTest.key(-7);
      assertTrue(Host.waitForState(3, 3000));
      // a line that ends at two blanks (here after a tab stop): the next one starts with the
      // whole word after them
      synchronized (AppTHQsnoc.lock) {
         // For no width from 1 to 99 may a break split "bbbb" and leave "bbb" for the next line.
         for (int w = 1; w < 100; w++) {
            int n = AppTHQsnoc.measureLineLength(0, w, "aa{t}  bbbb", 0);
            assertNotEquals(w + ": " + n, "bbb", "aa{t}  bbbb".substring(n));
         }
      }
   }

   @Test
   public void glyphChartShowsEachFontThenCloses() throws Exception {
      CoreTest.toMain();
      for (int n = 0; n < 5; n++) {
         // The *368# code, typed five times: the first four times show fonts 0 to 3, and the fifth
         // closes the chart (counter -1, no label).
         for (int k : new int[] {'*', '3', '6', '8', '#'})
            CoreTest.key(k);
         assertEquals(n < 4 ? n : -1, CoreTest.get(AppTHQsnoc.class, null, "counter"));
         assertEquals(n < 4, CoreTest.get(AppTHQsnoc.class, null, "currentLabel") != null);
      }
   }

   @Test
   public void everyLanguageHasItsStringsAndTheirGlyphs() throws Exception {
      CoreTest.toMain();
      int old = AppTHQsnoc.getLangIndex();
      try {
         for (int lang = 0; lang < 5; lang++) {
            CoreTest.load(lang);
            synchronized (AppTHQsnoc.lock) {
               AppTHQsnoc.loadFonts();
               for (int f = 0; f < 4; f++)
                  assertEquals("font " + f, 1, AppTHQsnoc.getFontType(f));
               // Ids are matched with blanks around them, so 3 does not match 33, 34 or 39.
               for (int i = 0; i < 191; i++)
                  if (!UNREAD.contains(" " + i + " "))
                     assertTrue(lang + " string " + i, AppTHQsnoc.getString(i).length() > 0);
               // *787#: every rule of /$check (glyphs in the font, text within its box) holds
               AppTHQsnoc.runSelfCheck();
               // The message names the language: for lang 2, characters 6–8 of the list give "es".
               // An empty statusText means no rule failed.
               assertEquals("en,de,es,fr,it".substring(lang * 3, lang * 3 + 2), "",
                     CoreTest.get(AppTHQsnoc.class, null, "statusText"));
               AppTHQsnoc.runSelfCheck();
            }
         }
      } finally {
         CoreTest.load(old);
      }
   }

   @Test
   public void spriteRecordsTheCodeDrawsAreLoaded() throws Exception {
      CoreTest.toMain();
      synchronized (AppTHQsnoc.lock) {
         for (int i = 0; i < 68; i++) {
            assertTrue("sprite " + i, AppTHQsnoc.hasSprite(i));
            int frames = (Integer) CoreTest.call(AppTHQsnoc.class, null, "getFrameCount", i);
            for (int f = 0; f < frames; f++)
               assertNotNull("sprite " + i + " frame " + f, AppTHQsnoc.getImage(i, f));
         }
         // a meter further on in its scroll draws its sprites elsewhere
         int[][] px = new int[2][352 * 120];
         for (int k = 0; k < 2; k++) {
            Image m = Image.createImage(352, 120);
            AppTHQsnoc.drawDriftingStripRow(m.getGraphics(), 15, k * 40 - 40, 90, 60, 0, 0, 0, 6);
            m.getRGB(px[k], 0, 352, 0, 0, 352, 120);
         }
         assertFalse(java.util.Arrays.equals(px[0], px[1]));
      }
   }

   @Test
   public void languageSwitchedInTheOptionsReloadsTheStrings() throws Exception {
      CoreTest.toMain();
      int old = AppTHQsnoc.getLangIndex();
      try {
         synchronized (AppTHQsnoc.lock) {
            AppTHQsnoc.activate(23);
         }
         assertTrue(Host.waitForState(73, 5000));
         // At most six downs to reach item 42.
         for (int i = 0; i < 6 && AppTHQsnoc.getMenuItemCode(AppTHQsnoc.getListSelection()) != 42; i++)
            CoreTest.key(-2);
         // right steps the language; the page keeps its labels until it is left
         CoreTest.key(-4);
         // Wraps around, so language 4 steps to 0.
         int lang = (old + 1) % 5;
         assertEquals(lang, AppTHQsnoc.getLangIndex());
         assertNotNull(AppTHQsnoc.getString(4));
         CoreTest.key(-7);
         assertTrue(Host.waitForState(3, 5000));
         assertEquals(CoreTest.table(lang)[4], AppTHQsnoc.getString(4));
         // the saved options, loaded at the next start after the strings, leave them loaded
         synchronized (AppTHQsnoc.lock) {
            AppTHQsnoc.loadRecordStore("snocgd");
            assertEquals(lang, AppTHQsnoc.getLangIndex());
            assertEquals(CoreTest.table(lang)[4], AppTHQsnoc.getString(4));
         }
      } finally {
         // Restores the language and saves it, so snocgd does not keep the switched one.
         CoreTest.load(old);
         synchronized (AppTHQsnoc.lock) {
            AppTHQsnoc.saveOptions();
         }
      }
   }
}
