import javax.microedition.lcdui.Graphics;

/**
 * The text box of the text states: the state's text wrapped into a packed rect, scrolled a line
 * per up/down press and turned a page at a time by its command. Only one box is active at a time,
 * so the scroll position is static.
 */
public class FontHandle {

   // first line shown, and the highest first line (from it the rest of the text fits)
   private static int top;
   private static int maxTop;
   // the command that turns a page; it is offered while more text follows
   private final int pageCommand;
   private long rect;
   private int firstFont;
   private int defaultFont;
   private String text;
   private int count;
   private short[] textLineLengths;
   private int[] textLineHeights;

   public FontHandle(int pageCommand) {
      this.pageCommand = pageCommand;
   }

   // rect as packRect packs it; the fonts as drawLines takes them. The last value (11 from
   // initHandles) is no text anchor: with HCENTER its RIGHT bit ends each line at the box centre,
   // and a {r} part is drawn at the line top (drawFormattedText), not at a VCENTER line. The lines
   // start at the top left; the texts centre with {c} (buildAboutText, buildHelpText).
   public void init(long rect, int firstFont, int defaultFont, int flags) {
      this.rect = rect;
      this.firstFont = firstFont;
      this.defaultFont = defaultFont;
   }

   // Breaks the text into lines as layoutLines does, but with no limit on the line count.
   public void setText(String s) {
      text = s;
      // One entry per character plus one; the count < length bound in the loop keeps the index
      // inside even if a line measures zero.
      textLineLengths = new short[s.length() + 1];
      textLineHeights = new int[s.length() + 1];
      int width = AppTHQsnoc.unpackWidth(rect);
      int font = -1;
      count = 0;
      for (int pos = 0; pos < s.length() && count < s.length(); count++) {
         font = AppTHQsnoc.selectFont(font, s, pos, firstFont, defaultFont);
         // The font chosen for the previous line is carried into selectFont.
         pos += textLineLengths[count] = (short) AppTHQsnoc.measureLineLength(font, width, s, pos);
         textLineHeights[count] = AppTHQsnoc.fontHeight(font);
      }
      int h = 0;
      for (maxTop = count; maxTop > 0 && h + textLineHeights[maxTop - 1] <= AppTHQsnoc.unpackHeight(rect); ) {
         h += textLineHeights[--maxTop];
      }
      // Each new text starts at its first line.
      top = 0;
   }

   // the number of lines from top that fit in the box
   private int shown() {
      int n = 0;
      // Line heights of 10 and a box of 25 show 2 lines.
      for (int h = 0; top + n < count && (h += textLineHeights[top + n]) <= AppTHQsnoc.unpackHeight(rect); n++) {
      }
      return n;
   }

   public void paint(Graphics g) {
      AppTHQsnoc.pushFrameRect(rect);
      int start = 0;
      // Sums to the character offset of the first shown line.
      for (int i = 0; i < top; i++) {
         start += textLineLengths[i];
      }
      AppTHQsnoc.drawLines(g, 0, 0, text, start, textLineLengths, -1, top, shown(), firstFont, defaultFont, 0, AppTHQsnoc.hasUnderscore(text));
      AppTHQsnoc.popFrame();
   }

   public void draw(Graphics g) {
      paint(g);
   }

   // one line per up/down press, through the list stepper
   public void update() {
      int line = AppTHQsnoc.stepCursor(top, maxTop + 1, false);
      // Repaints only when the line actually changed.
      if (line != top) {
         top = line;
         AppTHQsnoc.markDirty(true);
      }
   }

   // -128 is the empty command
   public int getCommand() {
      return top < maxTop ? pageCommand : -128;
   }

   public int getTriggerCommand() {
      return getCommand();
   }

   // turns a page: the first line not yet shown goes to the top
   public void turnPage() {
      // The cap keeps the last page full rather than scrolling past the end of the text.
      top = Math.min(top + shown(), maxTop);
      AppTHQsnoc.markDirty(true);
   }

   public static void resetScroll() {
      top = maxTop = 0;
   }

   public static boolean canScrollUp() {
      return top > 0;
   }

   public static boolean canScrollDown() {
      return top < maxTop;
   }
}
