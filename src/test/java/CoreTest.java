import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/** Strings through their loader, the effect slots, the text formats and the clocks. */
public class CoreTest {

   /**
    * Languages by index: load(1) gives "de".
    */
   static final String LANGS = "en,de,es,fr,it";

   // A key as the canvas hands it over; the pause lets the frame loop run its update.
   static void key(int code) throws InterruptedException {
      AppTHQsnoc.onKeyPressed(code);
      Thread.sleep(60);
      AppTHQsnoc.onKeyReleased(code);
      Thread.sleep(200);
   }

   // Starts the game and takes it to the main menu: the first language and sound on.
   static void toMain() throws InterruptedException {
      Host.start();
      // Gives up after 40 s; the assertion below then reports the state reached.
      for (long end = System.currentTimeMillis() + 40000; AppTHQsnoc.getStateId() != 3
            && System.currentTimeMillis() < end; Thread.sleep(50)) {
         int state = AppTHQsnoc.getStateId();
         if (state == 2 || state == 13)
            key(-6);
      }
      assertEquals(3, AppTHQsnoc.getStateId());
   }

   // The language as the game sets it, then its strings through the streaming loader.
   static void load(int lang) {
      // Under the lock, so the frame loop never sees a half-loaded table.
      synchronized (AppTHQsnoc.lock) {
         AppTHQsnoc.setLanguageAndSave(lang);
         AppTHQsnoc.countPendingStrings();
         AppTHQsnoc.openStringStream();
         // readNextString returns true once the last string is read.
         while (!AppTHQsnoc.readNextString()) {
         }
      }
   }

   // Column lang of src/build/strings.tsv, the source of the string files.
   static String[] table(int lang) throws Exception {
      String[] t = new String[191];
      for (String line : Files.readAllLines(Paths.get("src/build/strings.tsv"), StandardCharsets.UTF_8))
         if (!line.startsWith("#")) {
            // The -1 limit keeps trailing empty fields, so an empty last column reads as ""
            // instead of shortening the row.
            String[] f = line.split("\t", -1);
            // Column 0 is the id; a row shorter than the language's column gives "".
            t[Integer.parseInt(f[0])] = lang + 1 < f.length ? f[lang + 1] : "";
         }
      return t;
   }

   static Object get(Class<?> c, Object o, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   static Object call(Class<?> c, Object o, String name, Object... args) throws Exception {
      // Takes the first declared method with that name and argument count; overloads with the same
      // count are not told apart.
      for (Method m : c.getDeclaredMethods())
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(o, args);
         }
      throw new NoSuchMethodException(name);
   }

   @Test
   public void stringsOfALanguageLoadAsTheTableHasThem() throws Exception {
      toMain();
      int old = AppTHQsnoc.getLangIndex();
      // The finally restores the language, since setLanguageAndSave stores the choice.
      try {
         load(1);
         String[] de = table(1);
         synchronized (AppTHQsnoc.lock) {
            assertEquals("de", AppTHQsnoc.getLangCode());
            for (int i = 0; i < 191; i++)
               assertEquals("string " + i, de[i], AppTHQsnoc.getString(i));
            // a negative id is no string (the self-check skips such rules)
            assertNull(AppTHQsnoc.getString(-1));
         }
      } finally {
         load(old);
      }
   }

   @Test
   public void effectsRunOutAndAreCountedByKind() throws Exception {
      Host.start();
      synchronized (AppTHQsnoc.lock) {
         try {
            Effects.init();
            // a resident leaving (checkLeave) and two rents, the second starting later (collectRent)
            Effects.spawn(87, 1, 2, 0, 0, 1000, 7000);
            Effects.spawn(70, 1, 2, 32, 50, 1000, 1200);
            Effects.spawn(70, 1, 3, 32, 60, 1400, 1200);
            assertEquals(1, Effects.update(1500, 87, 93));
            assertEquals(2, Effects.update(1500, 70, 70));
            assertEquals(1500, Effects.lastActiveTime);
            assertEquals(3, Effects.update(1500, -1, -1));
            // At 2200 the first rent has run exactly its 1200 ms and is freed.
            assertEquals(1, Effects.update(2200, 70, 70));
            assertEquals(0, Effects.update(2600, 70, 70));
            assertFalse(Effects.noEffectPlaying());
            assertEquals(0, Effects.update(8000, -1, -1));
            assertTrue(Effects.noEffectPlaying());
            // all 40 slots taken: a new effect replaces the one that ends first
            for (int i = 0; i < 40; i++)
               Effects.spawn(1, i, 0, 0, 0, 0, 1000 + i);
            // Slot 0 ends first, at 1000, and is the one replaced.
            Effects.spawn(2, 0, 0, 0, 0, 0, 5000);
            assertEquals(1, Effects.update(0, 2, 2));
            assertEquals(39, Effects.update(1000, 1, 1));
            // Slots 1 to 39 end at 1001 to 1039; at 1001 the first of them is freed.
            assertEquals(38, Effects.update(1001, 1, 1));
         } finally {
            // Leaves the static slots empty for later tests.
            Effects.init();
         }
      }
   }

   @Test
   public void formatsFillTheirMarkers() throws Exception {
      toMain();
      int old = AppTHQsnoc.getLangIndex();
      try {
         load(0);
         synchronized (AppTHQsnoc.lock) {
            // -1 and null leave a marker as it is
            assertEquals("Level 3|Score: 450|Best: {2}",
                  Effects.formatNumbers(112, 3, 450, -1, -1, -1, -1, -1, -1, -1, -1));
            assertEquals("Moods: Happy, {1}",
                  Effects.formatStrings(164, "Happy", null, null, null, null, null, null, null, null, null));
            assertTrue(Effects.formatNumbers(165, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9).endsWith("Hidden{r}8|Series{r}9"));
            // the version page: MIDlet-Version of app.jad
            assertEquals("Version 1.0.0", AppTHQsnoc.getVersionString());
         }
      } finally {
         load(old);
      }
      // up to three digits; inserted text is not scanned again; an open marker stays
      StringBuffer b = new StringBuffer("{0}a{0}{12}{1");
      AppTHQsnoc.replaceMarkers(b, 0, "x{0}");
      // Removes {12} entirely; the open {1 is left as it is.
      AppTHQsnoc.replaceMarkers(b, 12, "");
      assertEquals("x{0}ax{0}{1", b.toString());
      // the fields of a list, the last one a single letter
      assertEquals("c", AppTHQsnoc.nthField("a,b,c", 2, ','));
      assertNull(AppTHQsnoc.nthField("a,b,c", 3, ','));
   }

   @Test
   public void gameClockMovesOnlyWhileStarted() throws Exception {
      // the root clock follows the wall clock, session follows it (AppTHQsnoc.session)
      Clock root = new Clock(null);
      Clock session = new Clock(root);
      // Not started yet, so a tick adds nothing.
      root.tick();
      assertEquals(0, root.time);
      root.start();
      Thread.sleep(20);
      root.tick();
      session.tick();
      assertTrue(root.time >= 20);
      // Root moved, but session was not started.
      assertEquals(0, session.time);
      // startGame, then a tick per update
      session.start();
      int from = root.time;
      Thread.sleep(20);
      root.tick();
      session.tick();
      assertEquals(root.time - from, session.time);
      // endGame: the time while stopped is never counted
      session.stop();
      int kept = session.time;
      Thread.sleep(20);
      root.tick();
      session.tick();
      assertEquals(kept, session.time);
      session.start();
      from = root.time;
      Thread.sleep(20);
      root.tick();
      session.tick();
      assertEquals(kept + root.time - from, session.time);
      // startStateTimer's reset drops the time not yet counted
      from = root.time;
      Thread.sleep(20);
      root.reset();
      root.tick();
      // The 20 ms slept before the reset is dropped.
      assertTrue(root.time - from < 20);
   }
}
