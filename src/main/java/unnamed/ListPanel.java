package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a width. With scrolling enabled it shows a fixed height and scrolls
 * the text up by itself, starting over after the end.
 */
public class ListPanel {
   // the menu entry whose text is shown, kept by the caller
   int shownIndex = -1;
   int outlineColor;
   int textColor;
   int borderColor;
   Vector lines = new Vector();
   int width;
   int shownHeight;
   boolean scrolling;
   int scrollY;

   void setColors(int outlineColor, int textColor, int borderColor) {
      this.outlineColor = outlineColor;
      this.textColor = textColor;
      this.borderColor = borderColor;
   }

   // Wraps the text to lines no wider than width and shows all of it, with no scroll.
   void setText(String text, int width) {
      this.width = width;
      this.lines.removeAllElements();
      int start = 0;

      for(int i = 1; i <= text.length(); ++i) {
         // The length i + 1 - start measures through the character at i, so a line breaks before
         // the character that would overflow. Empty text gives no lines and a height of 0.
         if (i == text.length() || Game.font.substringWidth(text, start, i + 1 - start) > width) {
            this.lines.addElement(text.substring(start, i));
            start = i;
         }
      }

      this.scrolling = false;
      this.scrollY = 0;
      this.shownHeight = this.getTextHeight();
   }

   int getTextHeight() {
      return this.lines.size() * Game.font.getHeight();
   }

   // Shows height pixels of the text and scrolls it.
   void enableScroll(int outlineColor, int textColor, int borderColor, int height) {
      this.setColors(outlineColor, textColor, borderColor);
      this.shownHeight = height;
      this.scrolling = true;
   }

   void draw(Graphics g, int x, int y) {
      // Each draw moves the text up one pixel. Example: with text 40 high and 20 shown, scrollY
      // runs 1 to 40, then jumps to -20 so the text rises in from below.
      if (this.scrolling && ++this.scrollY > this.getTextHeight()) {
         this.scrollY = -this.shownHeight;
      }

      g.setColor(this.borderColor);
      g.drawRect(x - 2, y - 2, this.width + 4, this.shownHeight + 4);
      g.setClip(x, y, this.width + 1, this.shownHeight);

      for(int i = 0; i < this.lines.size(); ++i) {
         Util.drawText(g, (String)this.lines.elementAt(i), x, y - this.scrollY + i * Game.font.getHeight(), this.textColor, this.outlineColor, 1);
      }

      // The clip is put back to the whole screen for the caller.
      g.setClip(0, 0, 240, 320);
   }
}
