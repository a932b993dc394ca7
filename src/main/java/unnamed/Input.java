package unnamed;

/**
 * The keys pressed since the last frame. Game.keyPressed sets them and the frame clears them.
 */
public class Input {
   static boolean up;
   static boolean down;
   static boolean fire;
   // the right soft key
   static boolean back;

   static boolean isUpPressed() {
      return up;
   }

   static boolean isDownPressed() {
      return down;
   }

   static boolean isFirePressed() {
      return fire;
   }

   static boolean isBackPressed() {
      return back;
   }

   /**
    * Runs at the end of every frame, so a press lasts one frame.
    */
   static void clear() {
      up = false;
      down = false;
      fire = false;
      back = false;
   }
}
