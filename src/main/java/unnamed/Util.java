package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Random numbers, resource loading and the drawing helpers.
 */
public class Util {
   static Random rand = new Random();
   // images loaded with mode 1, by path
   static Hashtable imageCache = new Hashtable();

   // Returns r with min <= r < max.
   static int random(int min, int max) {
      // max must be above min, or nextInt throws IllegalArgumentException. Example: random(2, 5)
      // gives 2, 3 or 4.
      return min + rand.nextInt(max - min);
   }

   // The resource path of a file of a pack: /<pack>/<name>, or /<name> when pack is null.
   static String resourceName(String name, String pack) {
      // Example: name x with pack p gives /p/x, and with a null pack gives /x.
      return (pack == null ? "/" : "/" + pack + "/") + name;
   }

   // Loads <name>.png of the pack. Mode 1 keeps the image in imageCache and hands back the kept
   // one; any other mode loads it anew.
   static Image loadImage(String name, int mode, String pack) {
      String path = resourceName(name, pack) + ".png";
      // Only mode 1 reads or fills the cache, so callers asking for the same path in mode 1 share
      // one Image.
      Image image = mode == 1 ? (Image)imageCache.get(path) : null;
      if (image == null) {
         try {
            image = Image.createImage(Game.class.getResourceAsStream(path));
         } catch (IOException e) {
            throw new RuntimeException(path + " could not be loaded");
         }

         if (mode == 1) {
            imageCache.put(path, image);
         }
      }

      return image;
   }

   static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
      g.drawImage(image, x, y, anchor);
   }

   // Draws a region of the image with its top left corner at x, y. An empty region draws nothing.
   static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      if (width > 0 && height > 0) {
         g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   // Draws the value with a digit strip: ten digits side by side, each digitWidth wide, gap apart.
   static void drawNumber(Graphics g, Image digits, int digitWidth, int gap, int value, int x, int y) {
      drawDigits(g, digits, digitWidth, gap, String.valueOf(value), x, y);
   }

   // Draws value/max. The strip holds a slash after its ten digits.
   static void drawFraction(Graphics g, Image digits, int digitWidth, int value, int max, int x, int y) {
      // Example: 35/120 draws six glyphs, digitWidth apart with no gap. The slash is glyph 10.
      drawDigits(g, digits, digitWidth, 0, value + "/" + max, x, y);
   }

   private static void drawDigits(Graphics g, Image digits, int digitWidth, int gap, String text, int x, int y) {
      for(int i = 0; i < text.length(); ++i) {
         // The value must not be negative: '-' would give glyph -3 and a negative source x.
         int glyph = text.charAt(i) == '/' ? 10 : text.charAt(i) - '0';
         // Example: with digitWidth 8 and gap 1, the third character lands at x + 18 and reads
         // from 8 * glyph in the strip.
         drawRegion(g, digits, glyph * digitWidth, 0, digitWidth, digits.getHeight(), 0, x + i * (digitWidth + gap), y);
      }
   }

   // Fills the box and puts the four corners of the panel image (each cornerWidth by
   // cornerHeight, side by side in two rows) on its corners.
   static void drawPanel(Graphics g, Image panel, int cornerWidth, int cornerHeight, int fill, int x, int y, int width, int height) {
      g.setColor(fill);
      // The fill goes first so the corners are drawn over it.
      g.fillRect(x, y, width, height);
      // The top corners come from row 0 of the panel image and the bottom ones from row
      // cornerHeight. With Game's 5 by 5 corners, the image needs to be at least 10 by 10.
      drawRegion(g, panel, 0, 0, cornerWidth, cornerHeight, 0, x, y);
      drawRegion(g, panel, cornerWidth, 0, cornerWidth, cornerHeight, 0, x + width - cornerWidth, y);
      drawRegion(g, panel, 0, cornerHeight, cornerWidth, cornerHeight, 0, x, y + height - cornerHeight);
      drawRegion(g, panel, cornerWidth, cornerHeight, cornerWidth, cornerHeight, 0, x + width - cornerWidth, y + height - cornerHeight);
   }

   // Fills the box with colours running from one colour to the other, top to bottom, or left to
   // right when horizontal.
   static void drawGradientBox(Graphics g, int x, int y, int width, int height, int from, int to, boolean horizontal) {
      // A width or height of 0 draws nothing.
      int steps = horizontal ? width : height;

      for(int i = 0; i < steps; ++i) {
         // Example: red going from 0 to 200 over 100 steps is 0 at i 0 and 198 at i 99, so the
         // last step never quite reaches to.
         int red = (from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * i / steps;
         int green = (from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * i / steps;
         int blue = (from & 255) + ((to & 255) - (from & 255)) * i / steps;
         g.setColor(red, green, blue);
         if (horizontal) {
            g.fillRect(x + i, y, 1, height);
         } else {
            g.fillRect(x, y + i, width, 1);
         }
      }
   }

   // Draws the text with its top left corner at x, y, outlined border pixels wide.
   static void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, int border) {
      // Anchor 0 counts as TOP | LEFT.
      g.setColor(outlineColor);
      // The outline is the text drawn four times, shifted left, right, up and down. The text
      // itself goes last, on top.
      g.drawString(text, x - border, y, 0);
      g.drawString(text, x + border, y, 0);
      g.drawString(text, x, y - border, 0);
      g.drawString(text, x, y + border, 0);
      g.setColor(color);
      g.drawString(text, x, y, 0);
   }
}
