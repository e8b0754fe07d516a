import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

   @Test
   public void startAppReachesFirstStateWithCanvasCurrent() throws Exception {
      Host.start();
      assertTrue(Host.waitForState(2, 5000) || AppTHQsnoc.getCurrentIndex() > 0);
      assertSame(AppTHQsnoc.screen, AppTHQsnoc.display.getCurrent());
   }
}
