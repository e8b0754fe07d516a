import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The bubble round. Rounds are set up by startLevel as action 69 does and started
 * by startGame as the GAME state's entry does; a shot is what fire runs, traceShot(true), followed
 * by the round's frames, update().
 */
public class BubbleTest {

   /**
    * Runs before each test, so every test starts at the main menu.
    */
   @Before
   public void toMainMenu() throws Exception {
      Host.start();
      // language, then "sound off"; the main menu has everything loaded and runs no round
      for (int i = 0; i < 1500 && AppTHQsnoc.getStateId() != 3; i++) {
         if (AppTHQsnoc.getStateId() == 2 || AppTHQsnoc.getStateId() == 13)
            AppTHQsnoc.setPendingKey(AppTHQsnoc.getStateId() == 2 ? 53 : 5);
         Thread.sleep(20);
      }
      assertEquals(3, AppTHQsnoc.getStateId());
   }

   // A free-play round of the mode at difficulty 0, emptied as *4444# does, with one stone left
   // far left so that the board is not cleared.
   private static void round(int mode) {
      AppTHQsnoc.gameMode = mode;
      AppTHQsnoc.difficulty = 0;
      // Left true here; the tower test turns it off after the set-up.
      AppTHQsnoc.firstTurn = true;
      AppTHQsnoc.startLevel();
      AppTHQsnoc.createBackBuffer();
      AppTHQsnoc.startGame();
      AppTHQsnoc.buildBoard(0);
      set(0, 0, 12);
   }

   private static void set(int row, int col, int kind) {
      AppTHQsnoc.board[row][col] = (byte) kind;
      // Each call counts one more piece, so it must only fill an empty cell, or pieceCount drifts
      // from the board.
      AppTHQsnoc.pieceCount++;
   }

   private static int cell(int row, int col) {
      return AppTHQsnoc.board[row][col];
   }

   // Loads the kind, fires it straight up (column 10) and runs frames until it is resolved.
   private static void shoot(int kind) throws InterruptedException {
      AppTHQsnoc.loadedPiece = (byte) kind;
      AppTHQsnoc.aimAngle = 270;
      AppTHQsnoc.traceShot(true);
      assertTrue(AppTHQsnoc.shotInFlight);
      frames(() -> AppTHQsnoc.shotFinished);
   }

   private static void frames(java.util.function.BooleanSupplier done) throws InterruptedException {
      // At most 400 frames 5 ms apart, about 2 s plus the update time.
      for (int i = 0; !done.getAsBoolean(); i++, Thread.sleep(5)) {
         assertTrue("timed out", i < 400);
         AppTHQsnoc.update();
      }
   }

   // Codes and states of the flow in src/build/db.txt.
   private static void key(int code, int state) throws InterruptedException {
      AppTHQsnoc.setPendingKey(code);
      // Waits up to 10 s for the state.
      assertTrue("state " + state, Host.waitForState(state, 10000));
   }

   // Keys as the canvas passes them on.
   private static void type(String keys) {
      for (char k : keys.toCharArray()) {
         // A char passes as its code ('*' 42, '#' 35, digits 48 to 57), with a release after each
         // press.
         AppTHQsnoc.onKeyPressed(k);
         AppTHQsnoc.onKeyReleased(k);
      }
   }

   @Test
   public void forceWinCodesAreTypedOnAndOffOnlyWithCheatsEnabled() {
      // Enable-Cheats: TRUE
      AppTHQsnoc.cheatsEnabled = true;
      type("*3323#");
      assertTrue(AppTHQsnoc.forceWin);
      type("*3322#");
      assertFalse(AppTHQsnoc.forceWin);
      AppTHQsnoc.cheatsEnabled = false;
      // With cheats off the same code is ignored.
      type("*3323#");
      assertFalse(AppTHQsnoc.forceWin);
   }

   @Test
   public void shotCompletingAGroupPopsItAndDropsOrphansWithTheirPoints() throws Exception {
      round(0);
      set(0, 10, 1);
      set(1, 9, 1);
      // hanging from the group only
      set(2, 8, 2);
      set(3, 7, 3);
      shoot(1);
      // it sticks under (1, 9) at (2, 10), making three
      assertEquals(3, AppTHQsnoc.poppedCount);
      // The two hanging pieces at (2, 8) and (3, 7).
      assertEquals(2, AppTHQsnoc.droppedCount);
      for (int[] c : new int[][]{{0, 10}, {1, 9}, {2, 10}, {2, 8}, {3, 7}})
         assertEquals(-1, cell(c[0], c[1]));
      // Only the stone at (0, 0) is left.
      assertEquals(1, AppTHQsnoc.pieceCount);
      // 10 for a pop of three, 10 * 2 * 2 for two falls
      assertEquals(50, AppTHQsnoc.score);
      // the falls took the shot's step off the ceiling counter
      assertEquals(0, AppTHQsnoc.dropCounter);
      assertFalse(AppTHQsnoc.gameOver);
   }

   @Test
   public void ceilingComesDownAfterTheModesLimitOfShotsThatDropNothing() throws Exception {
      round(0);
      int top = AppTHQsnoc.ceilingY;
      shoot(5);
      assertEquals(5, cell(0, 10));
      // A shot that drops nothing counts one.
      assertEquals(1, AppTHQsnoc.dropCounter);
      assertEquals(top, AppTHQsnoc.ceilingTargetY);
      // the limit of mode 0 is 10 shots
      assertEquals(10, AppTHQsnoc.dropShotLimit());
      // Set to the limit, so the next shot that drops nothing brings the ceiling down.
      AppTHQsnoc.dropCounter = 10;
      shoot(6);
      assertEquals(0, AppTHQsnoc.dropCounter);
      // The ceiling slides one row, 32 pixels, over the following frames.
      frames(() -> AppTHQsnoc.ceilingY == top + 32);
      // Blocked by the 5 at (0, 10), the second shot sticks beside it.
      assertEquals(6, cell(1, 9));

      // mode 1 pushes a new row in from the top instead
      round(1);
      AppTHQsnoc.dropCounter = AppTHQsnoc.dropShotLimit();
      shoot(5);
      // Everything already on the board, the new shot included, has moved down one row.
      assertEquals(5, cell(1, 10));
      assertEquals(12, cell(1, 0));
      // The new top row holds ordinary kinds, 0 to 6.
      assertTrue(AppTHQsnoc.board[0][1] >= 0 && AppTHQsnoc.board[0][1] < 7);
      assertFalse(AppTHQsnoc.rowParity);
      // In mode 1 the ceiling itself stays where it started.
      frames(() -> AppTHQsnoc.ceilingY == top);

      // a series round sets up too (the tower's target table has no mode 6) and takes its limit
      // from its level table: 8 at the first level
      AppTHQsnoc.bubbleLevel = 0;
      round(6);
      assertEquals(8, AppTHQsnoc.dropShotLimit());
   }

   @Test
   public void reachingTheTargetDissolvesTheBoardAndWinsATowerRound() throws Exception {
      round(0);
      // a tower round: its target comes from resetFlags, which the flow runs after the set-up
      AppTHQsnoc.firstTurn = false;
      AppTHQsnoc.resetFlags();
      AppTHQsnoc.setScore(AppTHQsnoc.targetScore - 10);
      set(0, 10, 1);
      set(1, 9, 1);
      // three make the last 10 points
      shoot(1);
      assertEquals(AppTHQsnoc.targetScore, AppTHQsnoc.score);
      frames(() -> AppTHQsnoc.gameOver);
      assertTrue(AppTHQsnoc.isGameOver);
      // The win dissolves every piece, the stone at (0, 0) too.
      assertEquals(0, AppTHQsnoc.pieceCount);
      assertEquals(-1, cell(0, 0));
   }

   @Test
   public void bombClearsItsNeighboursAndSetsOffCountdownBombs() throws Exception {
      round(0);
      set(0, 8, 1);
      set(0, 10, 2);
      set(0, 12, 3);
      set(1, 9, 4);
      set(1, 11, 5);
      // hangs from (1, 9) only
      set(2, 8, 0);
      // a countdown bomb beside the landing cell, and its own neighbour
      set(2, 12, 17);
      set(2, 14, 6);
      shoot(9);
      for (int[] c : new int[][]{{1, 9}, {1, 11}, {2, 12}, {2, 14}, {2, 8}, {2, 10}})
         assertEquals(-1, cell(c[0], c[1]));
      // Row 0 is beyond the bomb's reach and stays.
      assertEquals(1, cell(0, 8));
      assertEquals(2, cell(0, 10));
      assertEquals(3, cell(0, 12));
      // Row 0's three plus the stone at (0, 0).
      assertEquals(4, AppTHQsnoc.pieceCount);
      assertEquals(1, AppTHQsnoc.droppedCount);
   }

   // mode 5: a landing shot uncovers every hidden group of its kind that touches it, each whole
   @Test
   public void hiddenModeShotUncoversEachTouchingGroupOfItsKind() throws Exception {
      round(5);
      // stones that stop the shot at (2, 10), between two hidden pairs of its kind
      set(0, 10, 12);
      set(1, 9, 12);
      for (int[] c : new int[][]{{2, 8}, {3, 7}, {2, 12}, {3, 13}}) {
         set(c[0], c[1], 1);
         AppTHQsnoc.markedCells[c[0]][c[1]] = true;
      }
      // Cleared so that the wait below ends when stages[0] turns positive again.
      AppTHQsnoc.stages[0] = 0;
      AppTHQsnoc.loadedPiece = 1;
      AppTHQsnoc.aimAngle = 270;
      AppTHQsnoc.traceShot(true);
      frames(() -> AppTHQsnoc.stages[0] > 0);
      assertEquals(2, AppTHQsnoc.hitRow);
      assertEquals(10, AppTHQsnoc.hitColumn);
      assertFalse(AppTHQsnoc.markedCells[3][7]);
      assertFalse(AppTHQsnoc.markedCells[3][13]);
   }

   @Test
   public void clearedBoardAndLossEndTheRoundWithTheResultScreens() throws Exception {
      // main menu: Free play, Classic (the list's first mode), its intro; the game runs the round
      key(39, 88);
      // as a series played before leaves it
      AppTHQsnoc.bubbleLevel = 2;
      // Starting free play resets the series level.
      key(7, 99);
      assertEquals(0, AppTHQsnoc.bubbleLevel);
      AppTHQsnoc.setPendingKey(0);
      // State 29 may come in between, and it takes one more key 0.
      if (Host.waitForState(29, 3000))
         AppTHQsnoc.setPendingKey(0);
      assertTrue(Host.waitForState(100, 5000));
      assertEquals(0, AppTHQsnoc.gameMode);
      // *4444# clears the board
      // no best yet
      AppTHQsnoc.bestScores[0] = 0;
      AppTHQsnoc.cheatsEnabled = true;
      type("*4444#");
      AppTHQsnoc.cheatsEnabled = false;
      assertTrue(Host.waitForState(60, 10000));
      // the clear bonus, 300, and 30 for each of the 60 shots of par
      assertEquals(300 + 60 * 30, AppTHQsnoc.score);
      // a new best: its screen stores it
      key(0, 101);
      // 300 + 60 * 30 = 2100.
      assertEquals(2100, AppTHQsnoc.bestScores[0]);
      key(0, 104);

      // play again; a bubble past the line: the rows turn to stone, then the result screens
      key(33, 99);
      key(0, 35);
      assertTrue(Host.waitForState(100, 5000));
      assertFalse(AppTHQsnoc.gameOver);
      set(9, 1, 3);
      assertTrue(Host.waitForState(60, 10000));
      assertTrue(AppTHQsnoc.gameOver);
      // The piece past the line turned to stone, kind 12.
      assertEquals(12, cell(9, 1));
      assertEquals(0, AppTHQsnoc.score);
      key(0, 102);
      key(0, 104);
      key(37, 88);
      key(9, 3);
   }
}
