import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The flow of src/build/db.txt as the game reads it from /db: commands in, states out. */
public class FlowTest {

   static void cmd(int code) {
      synchronized (AppTHQsnoc.lock) {
         // Under the lock, since activate changes the state the frame loop reads.
         AppTHQsnoc.activate(code);
      }
   }

   static void key(int code) throws InterruptedException {
      AppTHQsnoc.onKeyPressed(code);
      // 150 ms held and 150 ms after, so the frame loop sees both the press and the release.
      Thread.sleep(150);
      AppTHQsnoc.onKeyReleased(code);
      Thread.sleep(150);
   }

   static void expect(int state) throws InterruptedException {
      // Waits up to 20 s.
      assertTrue("state " + state + " expected, on " + AppTHQsnoc.getStateId(), Host.waitForState(state, 20000));
   }

   // pairs of a command and the state it leads to
   static void walk(int... steps) throws InterruptedException {
      for (int i = 0; i < steps.length; i += 2) {
         cmd(steps[i]);
         expect(steps[i + 1]);
      }
   }

   // From the start to the main menu: the language choice of a first start (53 select), the
   // splash and the load (58, 59), the sound question (4 sound on), the title.
   static void toMenu() throws Exception {
      Host.start();
      for (int s, i = 0; (s = AppTHQsnoc.getStateId()) != 3 && i < 1500; i++) {
         if (s == 2)
            walk(53, 7);
         else if (s == 13)
            walk(4, 8);
         Thread.sleep(20);
      }
   }

   // a state as goToState enters it, for a page that only a long walk reaches
   static void enter(int state) throws Exception {
      synchronized (AppTHQsnoc.lock) {
         CoreTest.call(AppTHQsnoc.class, null, "goToState", state, false);
      }
   }

   @Before
   public void atMenu() throws Exception {
      toMenu();
      // toMenu can give up without failing; if it does, this is what fails the test.
      expect(3);
   }

   @Test
   public void mainMenuEntriesOpenTheirScreensAndBackReturns() throws Exception {
      // tower, records (10 exit), options (a load first; back saves and reloads the strings),
      // free play (its modes after a load), help, about (OK), controls, the exit question (3 no)
      // the menu's commands, once built, are found unchanged (no rebuild and repaint each frame)
      assertFalse((Boolean) CoreTest.call(AppTHQsnoc.class, null, "commandsChanged"));
      walk(18, 4, 9, 3, 20, 112, 10, 3, 23, 15);
      expect(73);
      walk(9, 18);
      expect(3);
      walk(39, 25);
      expect(88);
      walk(9, 110);
      expect(3);
      walk(43, 14, 9, 3, 44, 21, 0, 3, 50, 89, 9, 3, 10, 6, 3, 3);
      // the link entry leads nowhere without GameLinkEnabled
      cmd(48);
      assertEquals(3, AppTHQsnoc.getStateId());
   }

   @Test
   public void questionRunsItsActionOnYesOnly() throws Exception {
      AppTHQsnoc.bestGold[0] = 777;
      // Records, clear (15), then No (3): the best stays.
      walk(20, 112, 15, 9, 3, 112);
      assertEquals(777, AppTHQsnoc.bestGold[0]);
      // Yes (2) runs the clear through state 19 back to records, and the best goes back to 100.
      walk(15, 9, 2, 19);
      expect(112);
      assertEquals(100, AppTHQsnoc.bestGold[0]);
      walk(10, 3);
   }

   @Test
   public void listSelectionPicksThePageShown() throws Exception {
      walk(43, 14);
      // Each -2 steps the list down one entry, so this picks the third.
      key(-2);
      key(-2);
      walk(7, 48);
      assertEquals(AppTHQsnoc.getString(95), AppTHQsnoc.midlet.getStateBoxText());
      walk(9, 14, 9, 3);
   }

   // Exit, Yes: a game that is not bought shows the upsell page (condition 33) before it quits
   @Test
   public void exitShowsTheUpsellPageWhenNotBought() throws Exception {
      walk(10, 6, 2, 115);
      // Back to the main menu, so the test ends there.
      enter(3);
   }

   // the list after a tower round offers its five labels; the pick chooses the message of state 51
   @Test
   public void moodListPickChoosesTheMessage() throws Exception {
      enter(90);
      assertEquals(5, AppTHQsnoc.getListItemCount());
      assertEquals(AppTHQsnoc.getString(144), AppTHQsnoc.getListItemLabel(4));
      key(-2);
      walk(7, 51);
      assertEquals(1, AppTHQsnoc.moodListSelection);
      enter(90);
      // -1 steps up, to the first entry.
      key(-1);
      walk(7, 51);
      assertEquals(0, AppTHQsnoc.moodListSelection);
      enter(3);
   }

   // the option items 40, 41, 42 step with right; a new language's strings are there at once
   @Test
   public void optionItemsStepDifficultySoundAndLanguage() throws Exception {
      walk(23, 15);
      expect(73);
      int difficulty = AppTHQsnoc.difficulty;
      boolean sound = AppTHQsnoc.isChannelOn();
      int lang = AppTHQsnoc.getLangIndex();
      for (int item = 0; item < 3; item++) {
         synchronized (AppTHQsnoc.lock) {
            AppTHQsnoc.setListSelection(item);
         }
         // -4 steps the selected item forward.
         key(-4);
      }
      // Difficulty wraps after 2.
      assertEquals((difficulty + 1) % 3, AppTHQsnoc.difficulty);
      assertEquals(!sound, AppTHQsnoc.isChannelOn());
      assertEquals(lang + 1, AppTHQsnoc.getLangIndex());
      // Language 1 is German, shown at once in the Back label.
      assertEquals("Zurück", AppTHQsnoc.getCommandLabel(9));
      // -3 steps the language back to English.
      key(-3);
      assertEquals("Back", AppTHQsnoc.getCommandLabel(9));
      walk(9, 18);
      expect(3);
   }

   @Test
   public void backReturnsWhereTheScreenWasOpened() throws Exception {
      walk(44, 21, 0, 3, 23, 15);
      expect(73);
      // About opened from options returns to options (73).
      walk(46, 21, 0, 73, 9, 18);
      expect(3);
   }

   @Test
   public void timeoutsCarryAQuickGameIntoARoundThatPausesResumesEndsAndLeaves() throws Exception {
      // quick game: two timeouts and a load to the round's intro, then the countdown's timeout
      cmd(19);
      expect(99);
      cmd(0);
      // State 29 may come in between; it takes one more timeout.
      if (AppTHQsnoc.getStateId() == 29)
         cmd(0);
      expect(100);
      // the in-game menu: 62 once the board settles; 37 resume, 38 quit asks (3 no)
      cmd(13);
      expect(62);
      walk(37, 100, 13, 62, 38, 80, 3, 62, 37, 100);
      // round over: the result, the score, the menu after it, the modes, back to the main menu
      walk(60, 60, 0, 102, 0, 104, 37, 88, 9, 110);
      expect(3);
   }
}
