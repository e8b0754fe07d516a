// Stand-in for the Nokia UI API, which no registry serves: only what the game calls. The
// manipulation is a counter-clockwise rotation in degrees, plus FLIP_HORIZONTAL (0x2000) and
// FLIP_VERTICAL (0x4000), applied first; it is drawn through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
   private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90};
   private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
   private final Graphics g;

   DirectGraphics(Graphics g) {
      this.g = g;
   }

   public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
      // Angles that are not multiples of 90 round down here, where the Nokia API throws
      // IllegalArgumentException.
      int quarter = (manipulation & 0x1ff) / 90 & 3;
      boolean flipH = (manipulation & 0x2000) != 0;
      if ((manipulation & 0x4000) != 0) {
         // a vertical flip is a horizontal flip turned by 180 degrees
         flipH = !flipH;
         quarter = quarter + 2 & 3;
      }
      int transform = flipH ? MIRRORED[quarter] : PLAIN[quarter];
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }
}
