import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tower campaign as the flow drives it: days, evenings, the season end. */
public class TowerTest {

   @BeforeClass
   public static void host() throws Exception {
      Host.start();
   }

   // MAIN's disableFreePlay, then NEWT: the size list index (chooseBoardSize) and startRoomGame.
   private static void newTower(int sizeIndex) {
      AppTHQsnoc.disableFreePlay();
      AppTHQsnoc.chosenSizeIndex = (byte) sizeIndex;
      AppTHQsnoc.startRoomGame();
   }

   // A resident as undoMove commits a move-in: type, colour, the two moods it dislikes (5 = none).
   private static void moveIn(int room, int floor, int colour, int dislike, int power) {
      AppTHQsnoc.setCellBits(room, floor, 1, colour, dislike, 5, power, 0, 0, 0, 0, 0);
   }

   @Test
   public void residentNextToADislikedOneGetsUnrestAndLeaves() throws Exception {
      newTower(0);
      AppTHQsnoc.setActionRest();
      AppTHQsnoc.setScore(0);
      moveIn(0, 0, 0, 2, 0);
      moveIn(1, 0, 2, 3, 0);
      moveIn(2, 2, 1, 2, 0);
      // Only the resident at (0, 0) has a neighbour whose colour it dislikes: (1, 0) has colour 2.
      AppTHQsnoc.updateEveningUnrest();
      assertEquals(20, AppTHQsnoc.cellPower(0, 0));
      assertEquals(0, AppTHQsnoc.cellPower(1, 0));
      assertEquals(0, AppTHQsnoc.cellPower(2, 2));
      // each evening that it stays adds 20 to its chance of leaving, so five rolls are enough
      for (int i = 0; i < 5 && !AppTHQsnoc.hasLeavingResidents(); i++)
         AppTHQsnoc.updateEveningUnrest();
      assertTrue(AppTHQsnoc.hasLeavingResidents());
      // 20 after the first evening plus 4 × 20 gives 100.
      assertEquals(100, AppTHQsnoc.cellPower(0, 0));
      // Waits up to 100 × 50 ms = 5 s until 1000 ms have passed since Effects.lastActiveTime.
      for (int i = 0; i < 100 && AppTHQsnoc.getClockValue() - Effects.lastActiveTime < 1000; i++)
         Thread.sleep(50);
      // the map's sparkle of the colour-1 resident (drawLevelGrid) must not hold the leave up
      Effects.spawn(79, 0, 0, 1, 0, AppTHQsnoc.getClockValue(), 500);
      AppTHQsnoc.midlet.checkLeave();
      // The resident that left becomes type 15, and its neighbour stays.
      assertEquals(15, AppTHQsnoc.cellType(0, 0));
      assertEquals(1, AppTHQsnoc.cellType(1, 0));
   }

   @Test
   public void dayTargetFollowsModeCalmResidentsAndDifficulty() {
      newTower(0);
      moveIn(0, 0, 0, 5, 0);
      moveIn(2, 0, 1, 5, 0);
      moveIn(1, 2, 2, 5, 20);
      AppTHQsnoc.setDayNumber(4);
      // On day 4, the factor 2 matches the two residents moved in with power 0.
      assertEquals(1200 + 2 * 40, target(1, 1));
      assertEquals(1150, target(1, 0));
      assertEquals(1400, target(1, 2));
      assertEquals(800 + 2 * 20, target(4, 1));
      AppTHQsnoc.setDayNumber(0);
      assertEquals(300, target(4, 2));
   }

   // ROULETTE3 applyChosenMode, then ROUND_SETUP initLevel and, for a tower day, resetFlags (which
   // sets the target).
   private static int target(int mode, int difficulty) {
      AppTHQsnoc.chosenMode = mode;
      AppTHQsnoc.applyChosenMode();
      AppTHQsnoc.difficulty = (byte) difficulty;
      AppTHQsnoc.initLevel();
      AppTHQsnoc.resetFlags();
      // Restored to 1 so later targets and tests run on difficulty 1.
      AppTHQsnoc.difficulty = 1;
      return AppTHQsnoc.targetScore;
   }

   @Test
   public void finishingACampaignUnlocksTheNextSize() throws Exception {
      AppTHQsnoc.resetTowerBests();
      newTower(0);
      assertFalse(AppTHQsnoc.hasBiggerTowersUnlocked());
      // One day before the end, so a single advanceDay ends the season.
      AppTHQsnoc.setDayNumber(AppTHQsnoc.seasonLength - 1);
      AppTHQsnoc.advanceDay();
      assertTrue(AppTHQsnoc.isSeasonFinished());
      AppTHQsnoc.updateUnlockedSizes();
      assertTrue(AppTHQsnoc.hasBiggerTowersUnlocked());
      assertEquals(2, sizeListLength());
      newTower(1);
      assertFalse(AppTHQsnoc.isLowRank());
      newTower(2);
      assertTrue(AppTHQsnoc.isLowRank());
      newTower(1);
      AppTHQsnoc.updateUnlockedSizes();
      assertEquals(3, sizeListLength());
      newTower(0);
      AppTHQsnoc.updateUnlockedSizes();
      assertEquals(3, AppTHQsnoc.maxUnlockedRank);
   }

   // The length of the SIZES list (state 5) that the player picks the tower size from.
   private static int sizeListLength() throws Exception {
      Field state = AppTHQsnoc.class.getDeclaredField("state");
      state.setAccessible(true);
      // getListItemCount reads the private state, so it is set to 5 only briefly and restored
      // under the lock, where the running game cannot see it.
      synchronized (AppTHQsnoc.lock) {
         int old = state.getInt(null);
         state.setInt(null, 5);
         try {
            return AppTHQsnoc.getListItemCount();
         } finally {
            state.setInt(null, old);
         }
      }
   }

   @Test
   public void eveningAfterAWonRoundPaysRentWithItsBonus() {
      newTower(0);
      moveIn(0, 0, 0, 5, 0);
      AppTHQsnoc.setActionRest();
      AppTHQsnoc.isGameOver = true;
      AppTHQsnoc.updateRoundWon();
      AppTHQsnoc.updateValues();
      // Up to three collections until gold is paid; 20 is the rent and 4 the bonus.
      for (int i = 0; i < 3 && AppTHQsnoc.gold == 0; i++)
         AppTHQsnoc.midlet.collectRent();
      assertEquals(20 + 4, AppTHQsnoc.gold);
   }

   @Test
   public void towerCanBeContinuedUntilItsSeasonEnds() {
      AppTHQsnoc.disableFreePlay();
      AppTHQsnoc.midlet.runRecordTask(64);
      // After the board is written under 128 the mode has a saved game, and 16 removes it again.
      AppTHQsnoc.midlet.runRecordTask(128);
      assertTrue(AppTHQsnoc.hasSavedGameForMode());
      AppTHQsnoc.midlet.runRecordTask(64);
      AppTHQsnoc.midlet.runRecordTask(16);
      assertFalse(AppTHQsnoc.hasSavedGameForMode());
   }
}
