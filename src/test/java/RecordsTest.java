import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record stores through the game's own dispatch (saveRecordStore/loadRecordStore and the record flags of
 * runRecordTask), and the checks that gate best scores and cheat codes. Everything runs under the
 * game lock so that the running game does not touch the same state meanwhile.
 */
public class RecordsTest {

   /**
    * Every store the game keeps; the tests delete and reload all of them to reach a first start.
    */
   private static final String[] STORES = {"snocla", "snocgd", "snoca", "snocb", "snocc"};

   @BeforeClass
   public static void start() throws Exception {
      Host.start();
      // initLanguage (the boot sequence) has read the language list once the state passes 1
      for (int i = 0; i < 250 && AppTHQsnoc.getStateId() < 2; i++)
         Thread.sleep(20);
   }

   @AfterClass
   public static void dropStores() throws Exception {
      // Deleting and then loading every store leaves the game on the defaults that
      // missingStoresGiveTheDefaults checks, so later test classes start as a first start.
      synchronized (AppTHQsnoc.lock) {
         deleteStores();
         for (String name : STORES)
            AppTHQsnoc.loadRecordStore(name);
         AppTHQsnoc.setLanguageIndex(0);
      }
   }

   private static void deleteStores() {
      for (String name : STORES) {
         // A store that does not exist makes deleteRecordStore throw, which is the expected case
         // here and is ignored.
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception absent) {
         }
      }
   }

   @Test
   public void eachRecordRoundTripsThroughItsStore() throws Exception {
      synchronized (AppTHQsnoc.lock) {
         AppTHQsnoc app = AppTHQsnoc.midlet;
         AppTHQsnoc.setLanguageIndex(3);
         AppTHQsnoc.saveRecordStore("snocla");
         // Setting 0 before the load shows that the 3 read back comes from the store, not from
         // memory.
         AppTHQsnoc.setLanguageIndex(0);
         AppTHQsnoc.loadRecordStore("snocla");
         assertEquals(3, AppTHQsnoc.getLangIndex());

         // gd: the options, the best score of a mode and the saved-game flags (64, 128, 256),
         // from the state of a first start
         AppTHQsnoc.resetRecord("snocgd");
         AppTHQsnoc.resetRecord("snoca");
         AppTHQsnoc.cycleDifficulty();
         byte difficulty = AppTHQsnoc.difficulty;
         // The value expected back after the reload is the opposite of the current one, because of
         // the toggle below.
         boolean sound = !AppTHQsnoc.isChannelOn();
         AppTHQsnoc.toggleSound();
         AppTHQsnoc.setLanguageIndex(4);
         AppTHQsnoc.demoMode = false;
         AppTHQsnoc.gameMode = 2;
         AppTHQsnoc.setScore(4321);
         AppTHQsnoc.storeBestScore();
         // a: the best gold of a 4-floor tower and the unlock rank it earns
         AppTHQsnoc.setFloorCount(4);
         AppTHQsnoc.gold = 900;
         AppTHQsnoc.saveBestGold();
         AppTHQsnoc.updateUnlockedSizes();
         byte rank = AppTHQsnoc.maxUnlockedRank;
         assertTrue(rank > 1);
         app.runRecordTask(64);
         // b and c: a suspended board each
         for (int flag = 128; flag <= 256; flag <<= 1) {
            AppTHQsnoc.startNewGame((byte) 5);
            AppTHQsnoc.dayAction = 2;
            AppTHQsnoc.seasonLength = 9;
            AppTHQsnoc.setDayNumber(flag == 128 ? 6 : 7);
            AppTHQsnoc.setGold(flag + 5);
            AppTHQsnoc.packedCells[1][3] = 0x12345678ffffffffL;
            AppTHQsnoc.cellFlags[2][4] = 7;
            AppTHQsnoc.markTipShown(179);
            app.runRecordTask(flag);
         }

         // A marker in strings[0] shows afterwards whether reading the options reloaded the
         // strings.
         String first = AppTHQsnoc.strings[0];
         AppTHQsnoc.strings[0] = "loaded";
         // The stores were written above, so clearing memory here makes the checks below depend on
         // what the read flags load.
         AppTHQsnoc.resetRecord("snocgd");
         AppTHQsnoc.resetRecord("snoca");
         AppTHQsnoc.setLanguageIndex(0);
         app.runRecordTask(512);
         app.runRecordTask(1024);
         assertTrue(AppTHQsnoc.isLoaded && AppTHQsnoc.hasSavedGameB && AppTHQsnoc.hasSavedGameC);
         assertEquals(difficulty, AppTHQsnoc.difficulty);
         assertEquals(sound, AppTHQsnoc.isChannelOn());
         assertEquals(4, AppTHQsnoc.getLangIndex());
         // reading the options neither drops the loaded strings nor rewrites snocla
         assertEquals("loaded", AppTHQsnoc.strings[0]);
         AppTHQsnoc.strings[0] = first;
         AppTHQsnoc.loadRecordStore("snocla");
         assertEquals(3, AppTHQsnoc.getLangIndex());
         assertEquals(4321, AppTHQsnoc.bestScores[2]);
         assertEquals(900, AppTHQsnoc.bestGold[1]);
         assertEquals(rank, AppTHQsnoc.maxUnlockedRank);

         // 2048 reads the board saved under 128, and 4096 the one under 256: gold = flag / 16 + 5,
         // for example 2048 / 16 + 5 = 133 = 128 + 5.
         for (int flag = 2048; flag <= 4096; flag <<= 1) {
            // The three-floor tower is replaced, so floorCount 5 can only come from the store.
            AppTHQsnoc.startThreeFloorTower();
            app.runRecordTask(flag);
            assertEquals(5, AppTHQsnoc.floorCount);
            assertEquals(2, AppTHQsnoc.dayAction);
            assertEquals(flag == 2048 ? 6 : 7, AppTHQsnoc.dayNumber);
            assertEquals(flag / 16 + 5, AppTHQsnoc.gold);
            assertEquals(0x12345678ffffffffL, AppTHQsnoc.packedCells[1][3]);
            assertEquals(7, AppTHQsnoc.cellFlags[2][4]);
            assertTrue(AppTHQsnoc.isTipShown(179));
         }
      }
   }

   @Test
   public void missingStoresGiveTheDefaults() {
      synchronized (AppTHQsnoc.lock) {
         deleteStores();
         // These values differ from every default, so each assertion below proves a reset rather
         // than a leftover.
         AppTHQsnoc.setLanguageIndex(2);
         AppTHQsnoc.isLoaded = true;
         AppTHQsnoc.difficulty = 2;
         AppTHQsnoc.setEnabled(false);
         AppTHQsnoc.maxUnlockedRank = 3;
         AppTHQsnoc.setGold(50);
         for (String name : STORES)
            AppTHQsnoc.loadRecordStore(name);
         // With no snocla the index is -1, not the 2 set above.
         assertEquals(-1, AppTHQsnoc.getLangIndex());
         assertFalse(AppTHQsnoc.isLoaded || AppTHQsnoc.hasSavedGameB || AppTHQsnoc.hasSavedGameC);
         assertArrayEquals(new int[7], AppTHQsnoc.bestScores);
         assertEquals(1, AppTHQsnoc.difficulty);
         assertTrue(AppTHQsnoc.isChannelOn());
         assertTrue(Arrays.equals(new int[] {100, 100, 100}, AppTHQsnoc.bestGold));
         assertEquals(1, AppTHQsnoc.maxUnlockedRank);
         assertEquals(0, AppTHQsnoc.gold);
         assertEquals(3, AppTHQsnoc.floorCount);
         AppTHQsnoc.setLanguageIndex(0);
      }
   }

   // *5551# opens every tower size, but only once Enable-Cheats has set the flag.
   @Test
   public void cheatCodesActOnlyWithEnableCheats() throws Exception {
      synchronized (AppTHQsnoc.lock) {
         try {
            // The test expects the host's properties to leave the flag off.
            AppTHQsnoc.loadCheatFlag();
            assertFalse(AppTHQsnoc.cheatsEnabled);
            AppTHQsnoc.maxUnlockedRank = 1;
            type("*5551#");
            assertEquals(1, AppTHQsnoc.maxUnlockedRank);
            // what loadCheatFlag sets for "Enable-Cheats: TRUE"
            AppTHQsnoc.cheatsEnabled = true;
            type("*5551#");
            assertEquals(3, AppTHQsnoc.maxUnlockedRank);
         } finally {
            // Restored whether or not the asserts pass, so other tests see cheats off and rank 1.
            AppTHQsnoc.cheatsEnabled = false;
            AppTHQsnoc.maxUnlockedRank = 1;
         }
      }
   }

   // Demo mode neither compares nor stores a best result, and it alone hides the upsell.
   @Test
   public void demoModeStoresNoBestAndOnlyItHidesTheUpsell() {
      synchronized (AppTHQsnoc.lock) {
         try {
            AppTHQsnoc.readDemoMode();
            assertTrue(AppTHQsnoc.midlet.canShowUpsell());
            AppTHQsnoc.demoMode = true;
            assertFalse(AppTHQsnoc.midlet.canShowUpsell());
            // With fresh bests, 700 and 800 would beat them, so only demo mode keeps them from
            // being stored.
            AppTHQsnoc.bestScores = new int[7];
            AppTHQsnoc.gameMode = 1;
            AppTHQsnoc.setScore(700);
            AppTHQsnoc.resetTowerBests();
            AppTHQsnoc.setFloorCount(3);
            AppTHQsnoc.gold = 800;
            assertFalse(AppTHQsnoc.isNewBestScore() || AppTHQsnoc.isNewBest());
            AppTHQsnoc.storeBestScore();
            AppTHQsnoc.saveBestGold();
            assertEquals(0, AppTHQsnoc.bestScores[1]);
            assertEquals(100, AppTHQsnoc.bestGold[0]);
         } finally {
            AppTHQsnoc.demoMode = false;
         }
      }
   }

   // The digits and keys as onKeyPressed hands them to the code entry.
   private static void type(String keys) throws Exception {
      // handleKeyCode is private; each character is passed as its char code.
      Method entry = AppTHQsnoc.class.getDeclaredMethod("handleKeyCode", int.class);
      entry.setAccessible(true);
      for (char c : keys.toCharArray())
         entry.invoke(null, (int) c);
   }
}
