package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one Game, shows it and starts its loop.
 */
public class GameMIDlet extends MIDlet {
   Game game;

   protected void startApp() {
      // startApp can run again after a pause; this check keeps it to one Game and one loop thread.
      if (this.game == null) {
         this.game = new Game();
         Display.getDisplay(this).setCurrent(this.game);
         new Thread(this.game).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
