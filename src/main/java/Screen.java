/**
 * The full canvas size, for code that centres on the screen (not the frame size screenWidth and
 * screenHeight of AppTHQsnoc).
 */
public class Screen {

   public static int x;
   public static int y;
   /**
    * The centre of this default canvas is (176, 208).
    */
   public static int width = 352;
   public static int height = 416;
}
