package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image played by an Animation, standing on its foot point drawX, drawY. Each nextFrame is one
 * tick, and a frame lasts frameDelay + 1 ticks. Action 0 starts over after its last frame; every
 * other action stays on its last frame.
 */
public class Sprite {
   static int frameDelay = 1;
   // 1 for the fighters of a battle
   int kind;
   int drawX;
   int drawY;
   // mirrored, facing the other way
   boolean flipped;
   Image image;
   Animation animation;
   int action;
   // ticks since the action was set
   int tick;

   void load(String imageName, String dataName, String pack) {
      this.image = Util.loadImage(imageName, 1, pack);
      this.animation = new Animation(dataName, pack);
      // Every load starts on action 0 at tick 0.
      this.setAction(0);
   }

   void setAction(int action) {
      this.action = action;
      this.tick = 0;
   }

   void nextFrame() {
      ++this.tick;
   }

   // The index of the current frame in the action's list.
   int frameIndex() {
      // Example: frameDelay 1 makes each frame last two ticks, so tick 5 is index 2.
      int index = this.tick / (frameDelay + 1);
      int count = this.animation.actions[this.action].frameCount;
      // Action 0 loops: with 3 frames, index 4 shows frame 1. Other actions hold on their last
      // frame.
      return this.action == 0 ? index % count : Math.min(index, count - 1);
   }

   Animation.Frame currentFrame() {
      // frameIds maps the index within the action to an index in animation.frames.
      return this.animation.frames[this.animation.actions[this.action].frameIds[this.frameIndex()]];
   }

   void draw(Graphics g) {
      this.drawAt(g, this.drawX, this.drawY, this.flipped);
   }

   // Draws the current frame standing on x, y.
   void drawAt(Graphics g, int x, int y, boolean flipped) {
      Animation.Frame frame = this.currentFrame();
      Animation.Frame bounds = this.animation.getFrameBounds(frame, flipped);
      // The transform mirrors the pixels, and bounds.x is already mirrored about the foot point.
      g.drawRegion(this.image, frame.x, frame.y, frame.width, frame.height, flipped ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x + bounds.x, y + bounds.y, Graphics.TOP | Graphics.LEFT);
   }

   boolean isFinished() {
      // Holds on every tick from the last frame on. For action 0, it holds only while the loop is
      // on its last frame.
      return this.frameIndex() == this.animation.actions[this.action].frameCount - 1;
   }

   // True on the one tick a hit frame is entered.
   boolean isHitFrame() {
      int index = this.frameIndex();
      // Only the first tick of a frame counts, so a hit fires once. For action 0 that happens only
      // in the first pass, since the index wraps but tick does not.
      if (this.tick != index * (frameDelay + 1)) {
         return false;
      }

      int[] hitFrames = this.getHitFrames();

      for(int i = 0; i < hitFrames.length; ++i) {
         if (hitFrames[i] == index) {
            return true;
         }
      }

      return false;
   }

   int getHitCount() {
      return this.getHitFrames().length;
   }

   int[] getHitFrames() {
      return this.animation.actions[this.action].hitFrames;
   }

   // The current frame's bounds from the foot point.
   Animation.Frame getFrameRect() {
      return this.animation.getFrameBounds(this.currentFrame(), this.flipped);
   }

   /**
    * After release, the sprite must be loaded again before it draws.
    */
   void release() {
      this.image = null;
      this.animation = null;
   }
}
