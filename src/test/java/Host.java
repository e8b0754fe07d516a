import org.microemu.app.Headless;

/** Starts the game once per test run in MicroEmulator's headless host, as a player's start does. */
public class Host {

   private static boolean started;

   public static synchronized void start() throws InterruptedException {
      if (!started) {
         // started is set before the thread starts, so a second caller never launches a second
         // emulator and only waits for the display.
         started = true;
         System.setProperty("user.home", "target/home");
         new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "app.jad", "AppTHQsnoc"})).start();
      }
      // Waits at most 200 × 50 ms = 10 s and returns without error if the display never appears.
      for (int i = 0; i < 200 && AppTHQsnoc.display == null; i++)
         Thread.sleep(50);
   }

   // Waits until the game is on the given state, at most the given time.
   public static boolean waitForState(int state, int millis) throws InterruptedException {
      // Polls every 20 ms, so 3000 ms gives at most 150 checks; the final check decides the result
      // even if the loop ran out.
      for (int i = 0; i < millis / 20 && AppTHQsnoc.getStateId() != state; i++)
         Thread.sleep(20);
      return AppTHQsnoc.getStateId() == state;
   }
}
