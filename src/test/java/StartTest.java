import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest {

   // the state a state was entered from, as goToState records it for Back
   private static int cameFrom(int state) throws Exception {
      // Indexed by state: the state that state was entered from.
      Field f = AppTHQsnoc.class.getDeclaredField("commandTable");
      f.setAccessible(true);
      return ((int[]) f.get(null))[state];
   }

   // startApp in the host: the canvas is current, the game enters state 1, whose timeout asks
   // for the language (the host's record store starts empty), which goes on to the splash
   @Test
   public void startAppEntersTheFirstStateThenTheLanguageChoice() throws Exception {
      FlowTest.toMenu();
      assertSame(AppTHQsnoc.screen, AppTHQsnoc.display.getCurrent());
      // The chain is 1 to 2 (the language choice) to 7.
      assertEquals(1, cameFrom(2));
      assertEquals(2, cameFrom(7));
      assertEquals(3, AppTHQsnoc.getStateId());
   }

   // the tower's arrival point (the cursor below the bottom floor) frames the entrance at the
   // bottom of the screen before any round has been played
   @Test
   public void towerArrivalPointIsOnScreenBeforeAnyRound() throws Exception {
      FlowTest.toMenu();
      synchronized (AppTHQsnoc.lock) {
         // -1, -1 is the arrival point below the bottom floor.
         AppTHQsnoc.cursorCellX = AppTHQsnoc.cursorCellY = -1;
         AppTHQsnoc.centerOn(0, 0);
      }
      assertTrue(AppTHQsnoc.bestCol1 > 208 && AppTHQsnoc.bestCol1 < 416);
   }

   // a hide pauses (the paused bar), keys other than the left soft key are swallowed, and the
   // left soft key resumes
   @Test
   public void hidePausesAndTheLeftSoftKeyResumes() throws Exception {
      FlowTest.toMenu();
      AppTHQsnoc.screen.hideNotify();
      assertTrue(AppTHQsnoc.isPausedState());
      // While paused, -7 is swallowed and the state stays 3; only -6 resumes.
      FlowTest.key(-7);
      assertEquals(3, AppTHQsnoc.getStateId());
      FlowTest.key(-6);
      assertFalse(AppTHQsnoc.isPausedState());
      // Once resumed, the same key now leaves the menu for state 6.
      FlowTest.key(-7);
      assertEquals(6, AppTHQsnoc.getStateId());
      FlowTest.walk(3, 3);
   }
}
