package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list of names that shows some rows at a time; up and down move the selection.
 */
public class ListMenu {
   int x;
   int y;
   int width;
   int height;
   int selectedIndex;
   // up on the first entry goes to the last one and down on the last to the first
   boolean wrapAround = true;
   // drawWithCounts puts a count at the right end of each row
   boolean showCounts;
   // a bar behind the selected row; the selected name is yellow either way
   boolean highlightSelection = true;
   String[] items;
   int rows;
   // the first row shown
   int top;
   boolean centered;

   // Shows the names, rows at a time, in a list width pixels wide, starting again on the first.
   void setItems(String[] items, int rows, int width, boolean centered) {
      this.items = items;
      this.rows = rows;
      this.width = width;
      this.centered = centered;
      // The height fits whole rows, and drawWithCounts clips to it.
      this.height = rows * this.rowHeight();
      this.selectedIndex = 0;
      this.top = 0;
   }

   int rowHeight() {
      return Game.font.getHeight() + 4;
   }

   void update() {
      if (Input.isUpPressed()) {
         --this.selectedIndex;
      }

      if (Input.isDownPressed()) {
         ++this.selectedIndex;
      }

      if (this.selectedIndex < 0) {
         // Example: with five items, up on 0 gives 4 when wrapAround is set and 0 when it is not.
         this.selectedIndex = this.wrapAround ? this.items.length - 1 : 0;
      }

      if (this.selectedIndex > this.items.length - 1) {
         this.selectedIndex = this.wrapAround ? 0 : this.items.length - 1;
      }

      // the shown rows follow the selection
      if (this.selectedIndex < this.top) {
         this.top = this.selectedIndex;
      }

      // Example: with 4 rows, selection 6 puts top at 3, so rows 3 to 6 show.
      if (this.selectedIndex > this.top + this.rows - 1) {
         this.top = this.selectedIndex - this.rows + 1;
      }
   }

   void draw(Graphics g) {
      this.drawWithCounts(g, 0, null);
   }

   // Draws the shown rows; with showCounts, counts[i] stands margin pixels from the right end.
   void drawWithCounts(Graphics g, int margin, String[] counts) {
      // The clip is left on the list box after the call.
      g.setClip(this.x, this.y, this.width, this.height);

      for(int i = this.top; i < this.items.length && i < this.top + this.rows; ++i) {
         int rowY = this.y + (i - this.top) * this.rowHeight();
         if (i == this.selectedIndex && this.highlightSelection) {
            g.setColor(5915970);
            g.fillRect(this.x, rowY, this.width, this.rowHeight());
         }

         g.setColor(i == this.selectedIndex ? 16776960 : 16777215);
         // A name wider than the list starts left of x when centered, and the clip cuts it.
         int textX = this.centered ? this.x + (this.width - Game.font.stringWidth(this.items[i])) / 2 : this.x + 5;
         g.drawString(this.items[i], textX, rowY + 2, 0);
         if (this.showCounts && counts != null) {
            // counts needs an entry for every item index that is drawn.
            g.drawString(counts[i], this.x + this.width - margin, rowY + 2, Graphics.TOP | Graphics.RIGHT);
         }
      }
   }
}
