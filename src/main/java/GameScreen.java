import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas. Paint and keys are handed to AppTHQsnoc, which takes the game lock
 * itself.
 */
public class GameScreen extends Canvas {

   public GameScreen() {
      setFullScreenMode(true);
   }

   protected void paint(Graphics g) {
      AppTHQsnoc.renderFrame(g, Screen.width, Screen.height);
   }

   protected void keyPressed(int keyCode) {
      AppTHQsnoc.onKeyPressed(keyCode);
   }

   protected void keyReleased(int keyCode) {
      AppTHQsnoc.onKeyReleased(keyCode);
   }

   protected void hideNotify() {
      // Leaving the screen pauses the game; showNotify does not undo it.
      AppTHQsnoc.suspendGame();
   }

   // The game stays paused until the player picks Resume.
   protected void showNotify() {
      repaint();
   }

   // Called with the lock held, so it must not wait for the paint.
   public void requestRepaint() {
      repaint();
   }

   // One paint per loop tick; never call it with the lock held.
   public void repaintNow() {
      repaint();
      // serviceRepaints waits for paint, and the paint takes the lock, so calling this with the
      // lock held would block forever.
      serviceRepaints();
   }
}
