package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Drives the real Game as GameMIDlet starts it: frames, keys and the picture they paint. */
class Play {
   static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;
   // three wolves at level 1 (70 HP, defence 5) with the roll 20; two with the roll 0
   static final String WOLVES = "battle fightbg01 1 2 3";
   static final String BOSS = "boss fightbg01 1 2 0,1,2 0 3 1 6 150 - -";
   static boolean deviceReady;
   final Game game;
   final BattleScene battle;
   final Image screen;
   final Graphics g;

   Play() {
      setUpDevice();
      // A fresh Random drops any fixed roll an earlier test installed.
      Util.rand = new Random();
      // The image cache is static. The win test expects it empty after a battle, so it starts
      // empty here.
      Util.imageCache.clear();
      // one game to a test: what an earlier one left in the statics goes
      Game.screenMode = 0;
      BattleScene.state = 0;
      this.game = new Game();
      this.battle = this.game.battle;
      // Paint goes into this 240x320 image, so tests can read back pixels.
      this.screen = Image.createImage(240, 320);
      this.g = this.screen.getGraphics();
   }

   static synchronized void setUpDevice() {
      // The emulated device is installed once per JVM through the static DeviceFactory. The method
      // is synchronized so that holds across threads.
      if (deviceReady) {
         return;
      }
      final InputMethod input = new J2SEInputMethod();
      final FontManager fonts = new J2SEFontManager();
      // J2SEDeviceDisplay needs the context, so the context reads the display from this array,
      // which is filled after the context is built.
      final DeviceDisplay[] display = new DeviceDisplay[1];
      EmulatorContext context = new EmulatorContext() {
         public DisplayComponent getDisplayComponent() { return null; }
         public InputMethod getDeviceInputMethod() { return input; }
         public DeviceDisplay getDeviceDisplay() { return display[0]; }
         public FontManager getDeviceFontManager() { return fonts; }
         // Game resources such as /start.s are loaded from the test classpath.
         public InputStream getResourceAsStream(String name) { return Play.class.getResourceAsStream(name); }
         public boolean platformRequest(String url) { return false; }
      };
      display[0] = new J2SEDeviceDisplay(context);
      J2SEDevice device = new J2SEDevice();
      device.init(context);
      DeviceFactory.setDevice(device);
      deviceReady = true;
   }

   /** A game whose script is the one line given, stepped until that battle is loaded. */
   static Play battle(String command, int roll) {
      Play p = new Play();
      p.fixRandom(roll);
      // The command becomes the whole script, so the first step starts this battle directly.
      p.game.script.removeAllElements();
      p.game.script.addElement(command);
      p.step();
      p.until(() -> BattleScene.state == 1, 20);
      return p;
   }

   /** The first battle of /start.s, after its first dialog, loaded. */
   static Play firstBattle(int roll) {
      Play p = new Play();
      p.fixRandom(roll);
      p.step();
      p.press(FIRE);
      p.step();
      p.until(() -> BattleScene.state == 1, 20);
      return p;
   }

   /** Every Util.random(min, max) answers min + roll, or max - 1 where that is less. */
   void fixRandom(final int roll) {
      Util.rand = new Random() {
         public int nextInt(int n) {
            // The result is clamped below n, as nextInt requires. With roll 90, nextInt(100) gives
            // 90 and nextInt(10) gives 9.
            return Math.min(roll, n - 1);
         }
      };
   }

   /** From the gauge phase: the ally's turn comes next. */
   void turnOf(int ally) {
      this.clearGauges();
      // 300 is where a turn starts. All other gauges are cleared, so nobody else gets there first.
      this.battle.allies[ally].gauge = 300;
      this.until(() -> BattleScene.state == 2, 3);
   }

   /** From the gauge phase: the enemy's turn runs. */
   void enemyTurnOf(int enemy) {
      this.clearGauges();
      this.battle.enemies[enemy].gauge = 300;
      this.until(() -> BattleScene.state == 12, 3);
      // State 12 only picks the enemy. One more frame runs its action.
      this.step();
   }

   void clearGauges() {
      for(int i = 0; i < this.battle.allies.length; ++i) {
         this.battle.allies[i].gauge = 0;
      }
      for(int i = 0; i < this.battle.enemies.length; ++i) {
         this.battle.enemies[i].gauge = 0;
      }
   }

   /** On the command menu: 0 attack, 1 skill, 2 item, 3 flee. */
   void command(int index) {
      for(int i = 0; i < index; ++i) {
         this.press(DOWN);
      }
      this.press(FIRE);
   }

   /** On the ally's turn, picks entry index of its skill menu. */
   void skill(int ally, int index) {
      this.turnOf(ally);
      this.command(1);
      for(int i = 0; i < index; ++i) {
         this.press(DOWN);
      }
      this.press(FIRE);
   }

   /** One frame of the game loop, painted as the loop's repaint would. */
   void step() {
      this.game.frame();
      this.game.paint(this.g);
   }

   void press(int keyCode) {
      this.game.keyPressed(keyCode);
      this.step();
   }

   /** Steps until the condition holds; fails after limit frames. */
   void until(BooleanSupplier condition, int limit) {
      for(int i = 0; !condition.getAsBoolean(); ++i) {
         // The condition is checked before every step. So at most limit frames run, and none run
         // if it already holds.
         if (i == limit) {
            throw new AssertionError("still waiting after " + limit + " frames, battle state " + BattleScene.state);
         }
         this.step();
      }
   }
}
