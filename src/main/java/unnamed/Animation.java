package unnamed;

import java.util.Vector;

/**
 * The frames and actions of one animation data file.
 */
public class Animation {
   // One rectangle of the sprite's image.
   static class Frame {
      // the rectangle in the image
      int x;
      int y;
      int width;
      int height;
      // where its top left corner lies from the foot point
      int offsetX;
      int offsetY;
   }

   /**
    * One action: the ids of the frames it plays, in order. frameCount is always the length of
    * frameIds.
    */
   static class Action {
      short[] frameIds;
      int frameCount;
      // indexes in frameIds on which a hit lands
      int[] hitFrames;
   }

   Frame[] frames;
   Action[] actions;

   /**
    * Reads /<pack>/<dataName>.ani, one record a line, fields split on spaces:
    *   frame imageX imageY width height offsetX offsetY
    *   action frameId,frameId,... hitFrame,...
    * Frames and actions are numbered in the order they stand. hitFrame is an index in the
    * action's own list of frames, - for none.
    */
   Animation(String dataName, String pack) {
      Vector lines = Game.readLines(Util.resourceName(dataName, pack) + ".ani");
      Vector frames = new Vector();
      Vector actions = new Vector();

      for(int i = 0; i < lines.size(); ++i) {
         String[] f = Game.split((String)lines.elementAt(i), ' ');
         // Any record whose first field is not frame is read as an action, whatever that field
         // says.
         if (f[0].equals("frame")) {
            Frame frame = new Frame();
            frame.x = Integer.parseInt(f[1]);
            frame.y = Integer.parseInt(f[2]);
            frame.width = Integer.parseInt(f[3]);
            frame.height = Integer.parseInt(f[4]);
            frame.offsetX = Integer.parseInt(f[5]);
            frame.offsetY = Integer.parseInt(f[6]);
            frames.addElement(frame);
         } else {
            Action action = new Action();
            int[] ids = Game.numbers(f[1]);
            action.frameCount = ids.length;
            action.frameIds = new short[ids.length];

            for(int j = 0; j < ids.length; ++j) {
               // Ids are narrowed to short, so a frame id above 32767 would wrap to a negative
               // index.
               action.frameIds[j] = (short)ids[j];
            }

            action.hitFrames = Game.numbers(f[2]);
            actions.addElement(action);
         }
      }

      // The vectors are copied out only after every line is read, so the array indexes keep the
      // file order.
      this.frames = new Frame[frames.size()];
      frames.copyInto(this.frames);
      this.actions = new Action[actions.size()];
      actions.copyInto(this.actions);
   }

   // The frame's bounds, with x and y from the foot point. A flipped frame is mirrored about it.
   Frame getFrameBounds(Frame frame, boolean flipped) {
      Frame bounds = new Frame();
      // Example: offsetX -10 and width 30 span -10..20 unflipped; flipped, x is 10 - 30 = -20, so
      // the span is -20..10.
      bounds.x = flipped ? -frame.offsetX - frame.width : frame.offsetX;
      bounds.y = frame.offsetY;
      bounds.width = frame.width;
      bounds.height = frame.height;
      return bounds;
   }
}
