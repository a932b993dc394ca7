/*
 * Runs a turn-based battle as a byte-coded state machine: update advances fighter gauges and the
 * running action, handleInput drives the command, skill, item and target menus, and render draws
 * what the current state needs. start sets state 0, so update then calls loadPhase once per frame
 * to build images, menus and Fighter objects in stages. endBattle writes HP and MP back to the
 * party and grants experience, money and drops. It then leads to state 18, where unloadPhase tears
 * everything down step by step and hands control back to a script. The state fields and
 * activeIndex and targetIndex are shared by every method, and transitions go through setState,
 * which records previousState and prepares each new state's data.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {
   /**
    * Owning game object, used for scripts, messages, party member records, experience, item and
    * equipment grants, and the game mode.
    */
   Game game;
   /**
    * Draw list holding every ally and enemy Fighter. render casts each element to Fighter, so only
    * Fighters may be added; it is filled in loadPhase stages 4 and 5 and emptied in unloadPhase
    * stage 3.
    */
   Vector sprites;
   /**
    * Current battle state, static and so shared by every instance; values 0 to 18 select the
    * branch in update, render and handleInput. Change it through setState so previousState and the
    * per-state setup stay consistent.
    */
   static byte state;
   /**
    * State before the last change. setState only overwrites it when the state actually differs,
    * and the target menus read it to know whether they came from the command, skill or item menu
    * and where Back returns.
    */
   static byte previousState;
   /**
    * The images below are loaded in loadPhase stage 2 and dropped in unloadPhase stage 1; render
    * reads them only outside states 0 and 18.
    */
   Image backgroundImage;
   Image headsImage;
   Image menuTopImage;
   Image menuBottomImage;
   Image numberImage;
   Image nameImage;
   /**
    * Pointer beside the command menu. Its y is commandPos[1] + 45 + commandIndex * 22, so command
    * 2 sits at 60 + 45 + 44 = 149.
    */
   Sprite cursorSprite;
   // the turn gauge a fighter must pass to act
   final int maxTicks = 300;
   /**
    * Party fighters in party order. Index i also picks the quarter-width column of the bottom
    * panel where that member's portrait, bars and numbers are drawn.
    */
   Fighter[] allies;
   /**
    * Per-ally effect sprite, null when the member record has no effect name. A non-null entry
    * makes the ally attack from its place with a magic hit instead of walking to the target.
    */
   Sprite[] allyEffects;
   int allyCount = 0;
   /**
    * Enemy fighters in slot order; activeIndex and targetIndex point into this array during enemy
    * turns and enemy targeting.
    */
   Fighter[] enemies;
   /**
    * Per-enemy effect sprite, null when the monster has none; a non-null entry makes the enemy
    * attack in place (state 14) instead of walking up (state 13).
    */
   Sprite[] enemyEffects;
   /**
    * For encounter battles this must already hold the enemy count when loadPhase reaches stage 5.
    * For random battles stage 5 overwrites it with 1 + Util.random(1, 3).
    */
   int enemyCount = 0;
   /**
    * Set by start. When true, enemy 0 comes from enemyTypeIndex, fleeing is refused, enemy 0
    * follows aiPattern, the experience reward is expGained, and enemies whose id matches
    * enemyTypeIndex get a weighted equipment pick.
    */
   boolean encounter = false;
   /**
    * Lower and upper bounds passed to Util.random for the level of every enemy built from
    * enemyIds.
    */
   public static int[] levelRange = new int[2];
   /**
    * Monster ids for enemies built from this table. With fixedEnemies, enemy i takes enemyIds[i];
    * otherwise each enemy takes a random entry.
    */
   public static int[] enemyIds;
   public static String backgroundName = "fightbg01";
   // screen slots used by the enemies
   static int[][] enemyPositions = new int[][]{{68, 203}, {41, 219}, {45, 170}};
   // screen slots used by the party
   static int[][] allyPositions = new int[][]{{185, 205}, {205, 223}, {206, 171}};
   /**
    * Monster id of enemy 0 in an encounter battle; dropLoot also compares enemy ids to it to pick
    * the weighted equipment drop.
    */
   int enemyTypeIndex = 0;
   /**
    * Fixed experience granted to each ally after winning an encounter battle; random battles use
    * the enemies' expValue sum instead.
    */
   int expGained = 0;
   /**
    * Selects the choice table in enemyTurn for enemy 0 of an encounter battle. Values 0 to 8 have
    * tables; any other value only makes normal attacks.
    */
   int aiPattern = 0;
   /**
    * Counts enemy 0's turns in an encounter battle. loadPhase sets it to -1, so the first turn is
    * 0 and patterns 1 and 3 start on their turnCounter % 3 == 0 branch.
    */
   int turnCounter = 0;
   /**
    * Static; endBattle resets it to false, so a fixed enemy lineup applies to one battle only.
    */
   static boolean fixedEnemies = false;
   boolean canFlee = true;
   /**
    * Set by a successful flee and cleared again in loadPhase stage 2 and unloadPhase stage 5. It
    * makes a loss return to the saved script instead of the defeat script.
    */
   boolean escaped = false;
   /**
    * Flee threshold in percent: a roll above it fails, so with 70 a roll of 71 or more keeps the
    * battle going.
    */
   int fleeChance = 70;
   /**
    * Step counter for the staged load and unload. It is reset to 0 by start and by setState(18),
    * and each loadPhase or unloadPhase call does one step and increments it.
    */
   int stage;
   /**
    * Scroll offset of the loading-screen stripes, advanced only while render shows the loading
    * screen.
    */
   int animTick = 0;
   public Image chooseImage;
   /**
    * Index of the fighter that is acting: into allies in states 2 to 11, into enemies in states 12
    * to 16.
    */
   int activeIndex = 0;
   /**
    * Index of the chosen target. Which array it points into depends on who acts and on the skill
    * type; an enemy self-heal or self-buff sets it to the enemy's own index.
    */
   int targetIndex = 0;
   /**
    * Frames used for the approach and retreat walks. Each frame moves moveDx / animFrames, and the
    * last frame snaps to the exact spot to absorb the integer rounding.
    */
   int animFrames = 7;
   int frameCounter = 0;
   /**
    * Offset between a mover's home and its striking position. setState computes it on entering a
    * walk state, and update divides it into per-frame steps.
    */
   int moveDx;
   int moveDy;
   /**
    * Short hit sprites spawned by the damage methods; render draws and advances each one and
    * removes it once finished.
    */
   Vector projectiles = new Vector();
   /**
    * Floating numbers as int arrays of {image index, value, x, y, age}; render moves, ages and
    * expires them.
    */
   Vector damageNumbers = new Vector();
   /**
    * Digit images indexed by the number kind in damageNumbers. 0 is used for damage and losses, 1
    * for heals, 2 for MP gains and 3 for critical hits.
    */
   Image[] numberImages;
   ListMenu itemMenu;
   ListPanel itemPanel;
   /**
    * Holds each inventory entry's count as text, parallel to the item menu rows and passed to
    * drawWithCounts.
    */
   String[] itemNames;
   /**
    * Item id taken from the chosen inventory entry, not the menu row; applyItem and the revive
    * checks index Game.items with it.
    */
   int selectedItem = 0;
   /**
    * Skill table entry whose animation plays for every item use in state 9.
    */
   int itemEffectId = 34;
   /**
    * Sprites of the running skill or item animation: one for single-target effects, one per
    * fighter on a side for area effects. They are released before being rebuilt in setState(9) and
    * prepareEffect.
    */
   Sprite[] effectSprites;
   /**
    * Update count at which the skill effect ends, already multiplied by Sprite.frameDelay + 1 in
    * prepareEffect.
    */
   int effectEndFrame;
   /**
    * Updates elapsed in the current skill effect; it starts at 0 in prepareEffect and is compared
    * with effectFrameTimes and effectEndFrame.
    */
   int effectFrame = 0;
   int skillId = 0;
   /**
    * Number of hit frames in the effect; each hit deals calcSkillValue divided by this count, so
    * the total is spread across the hits.
    */
   int effectHitCount;
   /**
    * Update counts at which each hit of the effect lands, derived from the sprite's hit frames.
    */
   int[] effectFrameTimes;
   /**
    * Nonzero when the chosen skill or item affects a whole side; it is copied from the skill or
    * item table and steers targeting, markers and effect sprites.
    */
   int targetAll = 0;
   /**
    * Script name and position saved in loadPhase stage 1 and resumed by unloadPhase after a win or
    * an escape.
    */
   public String nextScene;
   public int nextSceneParam = 0;
   /**
    * Optional scripts run once when the gauge first runs and once all enemies are down; each is
    * set to null after running so it cannot repeat.
    */
   public String startMessage;
   public String endMessage;
   boolean startMessageShown;
   boolean endMessageShown;
   int moneyGained = 0;
   boolean won = false;
   boolean paused = false;
   ListMenu skillMenu;
   ListPanel skillPanel;
   /**
    * Top-left corner of the command menu image; the cursor and the menu are both placed relative
    * to it.
    */
   int[] commandPos = new int[]{80, 60};
   /**
    * Selected command: 0 attack, 1 skill, 2 item, 3 flee. It wraps from 3 to 0 and from 0 to 3.
    */
   int commandIndex = 0;

   public BattleScene(Game game) {
      this.game = game;
   }

   /**
    * Arms the battle for loading on the next update. Encounter battles need enemyCount,
    * enemyTypeIndex and the static enemy fields set before loadPhase reaches stage 5, which reads
    * them.
    */
   void start(boolean encounter) {
      this.encounter = encounter;
      state = 0;
      this.stage = 0;
   }

   /**
    * Advances the battle by one frame. Outside the load and unload states it first checks for
    * victory and defeat, then runs the current state's step; a check that calls endBattle changes
    * the state before the switch reads it.
    */
   void update() {
      if (state != 0 && state != 17 && state != 18) {
         // victory waits until every living ally is back to its idle action
         boolean allEnemiesDead = true;

         for(int i = 0; i < this.enemies.length; ++i) {
            if (!this.enemies[i].dead) {
               allEnemiesDead = false;
            }
         }

         for(int i = 0; i < this.allies.length; ++i) {
            if (!this.allies[i].dead && this.allies[i].action != 0) {
               allEnemiesDead = false;
            }
         }

         if (allEnemiesDead) {
            // With an end script, the script runs first and the battle ends on a later frame once
            // Game.dialogState reports 2. Without one, the battle ends on the frame victory is
            // detected.
            if (this.endMessage != null && !this.endMessageShown) {
               this.game.runScript(this.endMessage);
               this.endMessageShown = true;
               this.endMessage = null;
            } else if (this.endMessage == null && !this.endMessageShown) {
               this.endBattle(true);
            } else if (this.endMessage == null && this.endMessageShown && Game.dialogState == 2) {
               this.endBattle(true);
            }
         }

         // Every ally dead is a defeat.
         boolean allAlliesDead = true;

         for(int i = 0; i < this.allies.length; ++i) {
            if (!this.allies[i].dead) {
               allAlliesDead = false;
            }
         }

         if (allAlliesDead) {
            this.endBattle(false);
         }
      }

      switch (state) {
         case 0:
            this.loadPhase();
            break;
         case 1:
            // The start script runs on the first gauge frame and is nulled, so later gauge frames
            // skip it.
            if (this.startMessage != null && !this.startMessageShown) {
               this.game.runScript(this.startMessage);
               this.startMessageShown = true;
               this.startMessage = null;
            }

            // This is the turn gauge. Each fighter gains its speed every update, and the first one
            // past maxTicks acts. Allies are checked before enemies, and the return lets only
            // one fighter act per update. The gauge resets to 0 and buff turns tick down at the
            // start of that turn.
            for(int i = 0; i < this.allies.length; ++i) {
               // Allies in action 6 are skipped entirely, so their gauge freezes. In the enemy
               // loop below, speed is added first and action 6 only blocks the act check.
               if (this.allies[i].action != 6) {
                  // With speed 40 a gauge is at 320 after the eighth update, passes 300 and acts;
                  // a speed of 0 never acts.
                  this.allies[i].gauge += this.allies[i].speed;
                  if (this.allies[i].gauge > this.maxTicks) {
                     this.tickStatusEffects(this.allies[i]);
                     this.allies[i].gauge = 0;
                     this.activeIndex = i;
                     this.setState((byte)2);
                     return;
                  }
               }
            }

            for(int i = 0; i < this.enemies.length; ++i) {
               this.enemies[i].gauge += this.enemies[i].speed;
               if (this.enemies[i].gauge > this.maxTicks && this.enemies[i].action != 6) {
                  this.tickStatusEffects(this.enemies[i]);
                  this.enemies[i].gauge = 0;
                  this.activeIndex = i;
                  this.setState((byte)12);
                  return;
               }
            }
            break;
         case 3:
            // Approach walk. With moveDx 100 and 7 frames the fighter moves 14 per frame and is 98
            // away after seven frames; the final frame snaps to x - 100.
            ++this.frameCounter;
            this.allies[this.activeIndex].drawX -= this.moveDx / this.animFrames;
            this.allies[this.activeIndex].drawY -= this.moveDy / this.animFrames;
            if (this.frameCounter == this.animFrames) {
               this.allies[this.activeIndex].drawX = this.allies[this.activeIndex].x - this.moveDx;
               this.allies[this.activeIndex].drawY = this.allies[this.activeIndex].y - this.moveDy;
               this.setState((byte)4);
            }
            break;
         case 4:
            int damage;
            // Allies with an effect sprite deal magic attack against magic defense at the effect's
            // hit frames and use its hit count. The others deal attack against defense at their
            // own hit frames. Each hit frame applies one share.
            if (this.allyEffects[this.activeIndex] != null) {
               if (this.allyEffects[this.activeIndex].isHitFrame()) {
                  damage = this.calcDamage(this.allies[this.activeIndex].magicAttack, this.enemies[this.targetIndex].magicDefense);
                  this.applyDamageToEnemy(this.targetIndex, damage, this.allyEffects[this.activeIndex].getHitCount(), this.allies[this.activeIndex].critRate);
               }
            } else if (this.allies[this.activeIndex].isHitFrame()) {
               damage = this.calcDamage(this.allies[this.activeIndex].attack, this.enemies[this.targetIndex].defense);
               this.applyDamageToEnemy(this.targetIndex, damage, this.allies[this.activeIndex].getHitCount(), this.allies[this.activeIndex].critRate);
            }

            // Melee allies walk back once the attack animation ends. Allies with an effect go idle
            // and stay in this state until the effect sprite finishes, then return to the gauge.
            if (this.allies[this.activeIndex].isFinished()) {
               if (this.allyEffects[this.activeIndex] == null) {
                  this.setState((byte)5);
               } else {
                  this.allies[this.activeIndex].setAction(0);
               }
            }

            if (this.allyEffects[this.activeIndex] != null && this.allyEffects[this.activeIndex].isFinished()) {
               this.setState((byte)1);
            }
            break;
         case 5:
            ++this.frameCounter;
            // Retreat mirrors the approach, adding the step each frame and snapping to the home
            // position before handing back to the gauge.
            this.allies[this.activeIndex].drawX += this.moveDx / this.animFrames;
            this.allies[this.activeIndex].drawY += this.moveDy / this.animFrames;
            if (this.frameCounter == this.animFrames) {
               this.allies[this.activeIndex].drawX = this.allies[this.activeIndex].x;
               this.allies[this.activeIndex].drawY = this.allies[this.activeIndex].y;
               this.setState((byte)1);
            }
            break;
         case 7:
         case 16:
            // Skill effects from either side run through updateEffect, which applies hits at their
            // times and itself returns to state 1.
            this.updateEffect();
            break;
         case 9:
            // The item takes effect only when the first effect sprite finishes, so its numbers
            // appear after the animation.
            if (this.effectSprites[0].isFinished()) {
               this.applyItem(this.selectedItem);
               this.setState((byte)1);
            }
            break;
         case 12:
            this.enemyTurn();
            break;
         case 13:
            ++this.frameCounter;
            this.enemies[this.activeIndex].drawX -= this.moveDx / this.animFrames;
            this.enemies[this.activeIndex].drawY -= this.moveDy / this.animFrames;
            if (this.frameCounter == this.animFrames) {
               this.enemies[this.activeIndex].drawX = this.enemies[this.activeIndex].x - this.moveDx;
               this.enemies[this.activeIndex].drawY = this.enemies[this.activeIndex].y - this.moveDy;
               this.setState((byte)14);
            }
            break;
         case 14:
            // Enemy hits use attack against defense whether or not an effect sprite exists. The
            // effect's hit count replaces the enemy's own when there is one.
            if (this.enemyEffects[this.activeIndex] != null) {
               if (this.enemyEffects[this.activeIndex].isHitFrame()) {
                  damage = this.calcDamage(this.enemies[this.activeIndex].attack, this.allies[this.targetIndex].defense);
                  this.applyDamageToAlly(this.targetIndex, damage, this.enemyEffects[this.activeIndex].getHitCount(), this.enemies[this.activeIndex].critRate);
               }
            } else if (this.enemies[this.activeIndex].isHitFrame()) {
               damage = this.calcDamage(this.enemies[this.activeIndex].attack, this.allies[this.targetIndex].defense);
               this.applyDamageToAlly(this.targetIndex, damage, this.enemies[this.activeIndex].getHitCount(), this.enemies[this.activeIndex].critRate);
            }

            // As on the ally side, a melee enemy walks back after its animation, while an enemy
            // with an effect idles until the effect finishes.
            if (this.enemies[this.activeIndex].isFinished()) {
               if (this.enemyEffects[this.activeIndex] == null) {
                  this.setState((byte)15);
               } else {
                  this.enemies[this.activeIndex].setAction(0);
               }
            }

            if (this.enemyEffects[this.activeIndex] != null && this.enemyEffects[this.activeIndex].isFinished()) {
               this.setState((byte)1);
            }
            break;
         case 15:
            ++this.frameCounter;
            this.enemies[this.activeIndex].drawX += this.moveDx / this.animFrames;
            this.enemies[this.activeIndex].drawY += this.moveDy / this.animFrames;
            if (this.frameCounter == this.animFrames) {
               this.enemies[this.activeIndex].drawX = this.enemies[this.activeIndex].x;
               this.enemies[this.activeIndex].drawY = this.enemies[this.activeIndex].y;
               this.setState((byte)1);
            }
            break;
         case 17:
            // After a win, waits until the queued experience and money messages have all been
            // handled before starting the teardown.
            if (this.game.messageQueue.size() == 0) {
               this.setState((byte)18);
            }
            break;
         case 18:
            // Called every frame in state 18; each call does one teardown step.
            this.unloadPhase();
      }

   }

   /**
    * Draws the battle while it runs, or a scrolling loading screen in states 0 and 18. The battle
    * view is layered: background, then fighters in depth order with HP bars and buff markers, then
    * the party panel, the header and the state's overlay, then projectiles and floating numbers.
    */
   void render(Graphics g) {
      if (state != 0 && state != 18) {
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         // During skill effects (states 7 and 16) the field is drawn on plain black without the
         // background.
         if (state != 16 && state != 7) {
            Util.drawImage(g, this.backgroundImage, 0, 0, 0);
         }

         // Sorts indices by drawY so fighters lower on screen are drawn later and overlap those
         // above. drawY values 205, 171, 223 give the draw order 171, 205, 223.
         int[] spriteSortOrder = new int[this.sprites.size()];

         int i;
         for(i = 0; i < spriteSortOrder.length; ++i) {
            spriteSortOrder[i] = i;
         }

         int temp;
         for(i = 0; i < spriteSortOrder.length - 1; ++i) {
            for(int j = i + 1; j < spriteSortOrder.length; ++j) {
               if (((Sprite)this.sprites.elementAt(spriteSortOrder[i])).drawY > ((Sprite)this.sprites.elementAt(spriteSortOrder[j])).drawY) {
                  temp = spriteSortOrder[i];
                  spriteSortOrder[i] = spriteSortOrder[j];
                  spriteSortOrder[j] = temp;
               }
            }
         }

         for(i = 0; i < spriteSortOrder.length; ++i) {
            // Dead fighters disappear unless their id is 2 or less. Each drawn sprite is also
            // advanced a frame here, so rendering drives fighter animation.
            if (!((Fighter)this.sprites.elementAt(spriteSortOrder[i])).dead || ((Fighter)this.sprites.elementAt(spriteSortOrder[i])).id <= 2) {
               ((Sprite)this.sprites.elementAt(spriteSortOrder[i])).draw(g);
               ((Sprite)this.sprites.elementAt(spriteSortOrder[i])).nextFrame();
               // HP bar and buff squares are shown only for living kind-1 fighters not in action
               // 3. The bar sits 5 pixels above the height of the first frame of the current
               // action.
               if (((Sprite)this.sprites.elementAt(spriteSortOrder[i])).kind == 1 && !((Fighter)this.sprites.elementAt(spriteSortOrder[i])).dead && ((Fighter)this.sprites.elementAt(spriteSortOrder[i])).action != 3) {
                  int barX = ((Fighter)this.sprites.elementAt(spriteSortOrder[i])).drawX - 15;
                  short frameIndex = ((Fighter)this.sprites.elementAt(spriteSortOrder[i])).animation.actions[((Fighter)this.sprites.elementAt(spriteSortOrder[i])).action].frameIds[0];
                  int barY = ((Fighter)this.sprites.elementAt(spriteSortOrder[i])).drawY - ((Fighter)this.sprites.elementAt(spriteSortOrder[i])).animation.getFrameBounds(((Fighter)this.sprites.elementAt(spriteSortOrder[i])).animation.frames[frameIndex], ((Fighter)this.sprites.elementAt(spriteSortOrder[i])).flipped).height - 5;
                  int maxWidth = 30;
                  int maxHeight = 4;
                  // Fill width is the HP percentage scaled to the 29 inner pixels: hp 45 of 90
                  // gives 50 * 29 / 100 = 14 pixels.
                  int hpFill = ((Fighter)this.sprites.elementAt(spriteSortOrder[i])).hp * 100 / ((Fighter)this.sprites.elementAt(spriteSortOrder[i])).maxHp * (maxWidth - 1) / 100;
                  g.setClip(0, 0, 500, 500);
                  g.setColor(16755200);
                  g.drawRect(barX, barY - maxHeight, maxWidth, maxHeight);
                  g.setColor(16711680);
                  g.fillRect(barX + 1, barY - maxHeight + 1, hpFill, maxHeight - 1);
                  // Up to four 6-pixel squares sit above the bar in fixed slots 7 pixels apart,
                  // one per active buff: critical rate, defense, magic defense and magic attack.
                  if (((Fighter)this.sprites.elementAt(spriteSortOrder[i])).critBuffTurns > 0) {
                     g.setColor(16711680);
                     g.fillRect(barX + 1, barY - maxHeight - 7, 6, 6);
                  }

                  if (((Fighter)this.sprites.elementAt(spriteSortOrder[i])).defenseBuffTurns > 0) {
                     g.setColor(16776960);
                     g.fillRect(barX + 1 + 7, barY - maxHeight - 7, 6, 6);
                  }

                  if (((Fighter)this.sprites.elementAt(spriteSortOrder[i])).magicDefenseBuffTurns > 0) {
                     g.setColor(255);
                     g.fillRect(barX + 1 + 14, barY - maxHeight - 7, 6, 6);
                  }

                  if (((Fighter)this.sprites.elementAt(spriteSortOrder[i])).magicAttackBuffTurns > 0) {
                     g.setColor(16711935);
                     g.fillRect(barX + 1 + 21, barY - maxHeight - 7, 6, 6);
                  }
               }
            }
         }

         // In screen mode 6 only the field and fighters are drawn; the panel, header, overlays,
         // projectiles and numbers are skipped.
         if (Game.screenMode == 6) {
            return;
         }

         // Party panel. The heads image holds four equal columns: column id supplies the portrait
         // and column i places it, so ally i's bars and numbers are offset by i quarter widths.
         int headY = 220;

         for(i = 0; i < this.allies.length; ++i) {
            Util.drawRegion(g, this.headsImage, this.allies[i].id * this.headsImage.getWidth() / 4, 0, this.headsImage.getWidth() / 4, this.headsImage.getHeight(), 0, this.headsImage.getWidth() * i / 4, headY);
            // Negative HP is clamped here, in render, before it sizes the HP bar.
            if (this.allies[i].hp < 0) {
               this.allies[i].hp = 0;
            }

            // The top half of menuBottomImage is the HP bar and the bottom half the MP bar, each
            // cropped to the current ratio. Hp 30 of 120 on a 60-pixel image shows 15 pixels.
            Util.drawRegion(g, this.menuBottomImage, 0, 0, this.menuBottomImage.getWidth() * this.allies[i].hp / this.allies[i].maxHp, this.menuBottomImage.getHeight() / 2, 0, this.headsImage.getWidth() * i / 4 + 33, headY + 84);
            Util.drawRegion(g, this.menuBottomImage, 0, this.menuBottomImage.getHeight() / 2, this.menuBottomImage.getWidth() * this.allies[i].mp / this.allies[i].maxMp, this.menuBottomImage.getHeight() / 2, 0, this.headsImage.getWidth() * i / 4 + 31, headY + 93);
            Util.drawFraction(g, this.numberImage, 6, this.allies[i].hp, this.allies[i].maxHp, this.headsImage.getWidth() * i / 4 + 50, headY + 73);
            Util.drawFraction(g, this.numberImage, 6, this.allies[i].mp, this.allies[i].maxMp, this.headsImage.getWidth() * i / 4 + 50, headY + 85);
            // The name tag appears only for the acting ally while a player-side state between 2
            // and 11 runs.
            if (this.activeIndex == i && state < 12 && state > 1) {
               Util.drawRegion(g, this.nameImage, this.allies[i].id * this.nameImage.getWidth() / 4, 0, this.nameImage.getWidth() / 4, this.nameImage.getHeight(), 0, this.headsImage.getWidth() * i / 4, headY + 17);
            }
         }

         Util.drawPanel(g, Game.panelImage, 5, 5, 1711129, 0, 0, 240, 28);
         g.setClip(0, 0, 240, 320);
         String text;
         int color = 16777215;
         // Each state draws a centered header at x = (240 - text width) / 2, so a 100-pixel string
         // starts at 70.
         switch (state) {
            case 1:
               text = "战斗进行中";
               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               break;
            case 2:
               text = "选择行动内容";
               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               // The choose marker hovers above the actor's current frame and bobs 3 pixels up on
               // odd ticks.
               Util.drawImage(g, this.chooseImage, this.allies[this.activeIndex].drawX - this.chooseImage.getWidth() / 2, this.allies[this.activeIndex].drawY - this.allies[this.activeIndex].getFrameRect().height - this.chooseImage.getHeight() - this.allies[this.activeIndex].tick % 2 * 3, 0);
               Util.drawImage(g, this.menuTopImage, this.commandPos[0], this.commandPos[1], 0);
               this.cursorSprite.drawAt(g, this.commandPos[0] + 35, this.commandPos[1] + 45 + this.commandIndex * 22, false);
               this.cursorSprite.nextFrame();
               break;
            case 3:
            case 5:
               text = this.allies[this.activeIndex].name;
               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               break;
            case 4:
               text = this.allies[this.activeIndex].name;
               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               // The attacker is drawn again on top of the sorted field. Its effect sprite is
               // drawn only once the attacker is back in action 0, which update sets when the
               // attack animation ends.
               this.allies[this.activeIndex].draw(g);
               if (this.allyEffects[this.activeIndex] != null && this.allies[this.activeIndex].action == 0) {
                  this.allyEffects[this.activeIndex].draw(g);
                  this.allyEffects[this.activeIndex].nextFrame();
               }
               break;
            case 6:
               text = "技能";
               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               Util.drawPanel(g, Game.panelImage, 5, 5, 1711128, this.skillMenu.x - 5, this.skillMenu.y - 5, this.skillMenu.width + 10, this.skillMenu.height + 10);
               this.skillMenu.draw(g);
               g.setClip(0, 0, 240, 320);
               Util.drawGradientBox(g, this.skillMenu.x - 5, this.skillMenu.y + this.skillMenu.height + 5, this.skillMenu.width + 10, 80, 5915970, 3611672, false);
               // The description panel is rebuilt only when the highlighted row changes, tracked
               // through shownIndex. Text 70 pixels or taller gets a scrolling view.
               if (this.skillPanel.shownIndex != this.skillMenu.selectedIndex) {
                  this.skillPanel.shownIndex = this.skillMenu.selectedIndex;
                  this.skillPanel.setColors(0, 16777215, 201759);
                  int characterId = this.allies[this.activeIndex].id;
                  int memberIndex = this.game.findMemberIndex(characterId);
                  this.skillPanel.setText(Game.getSkillDescription(this.allies[this.activeIndex].level, this.game.members[memberIndex].skills[this.skillMenu.selectedIndex]), this.skillMenu.width - 10);
                  if (this.skillPanel.getTextHeight() >= 70) {
                     this.skillPanel.enableScroll(0, 16777215, 201759, 70);
                  }
               }

               this.skillPanel.draw(g, this.skillMenu.x + 5, this.skillMenu.y + this.skillMenu.height + 5 + 5);
               break;
            case 7:
            case 16:
               text = Game.skills[this.skillId].name;
               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               this.renderEffects(g);
               break;
            case 8:
               text = "物品";
               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               Util.drawPanel(g, Game.panelImage, 5, 5, 1711128, this.itemMenu.x - 5, this.itemMenu.y - 5, this.itemMenu.width + 10, this.itemMenu.height + 10);
               this.itemMenu.drawWithCounts(g, 10, this.itemNames);
               g.setClip(0, 0, 240, 320);
               Util.drawGradientBox(g, this.itemMenu.x - 5, this.itemMenu.y + this.itemMenu.height + 5, this.itemMenu.width + 10, 80, 5915970, 3611672, false);
               // Same rebuild-on-change rule as the skill panel, reading the description of the
               // highlighted inventory entry's item.
               if (this.itemPanel.shownIndex != this.itemMenu.selectedIndex) {
                  this.itemPanel.shownIndex = this.itemMenu.selectedIndex;
                  this.itemPanel.setColors(0, 16777215, 201759);
                  this.itemPanel.setText(Game.items[((ItemEntry)Game.inventory.entries.elementAt(this.itemMenu.selectedIndex)).id].description, this.itemMenu.width - 10);
                  if (this.itemPanel.getTextHeight() >= 70) {
                     this.itemPanel.enableScroll(0, 16777215, 201759, 70);
                  }
               }

               this.itemPanel.draw(g, this.itemMenu.x + 5, this.itemMenu.y + this.itemMenu.height + 5);
               break;
            case 9:
               // For area items, sprites over dead allies are still advanced but not drawn, so
               // every sprite stays on the same frame.
               for(i = 0; i < this.effectSprites.length; ++i) {
                  if (this.targetAll != 0 && this.allies[i].dead) {
                     this.effectSprites[i].nextFrame();
                  } else {
                     this.effectSprites[i].nextFrame();
                     this.effectSprites[i].draw(g);
                  }
               }
               break;
            case 10:
               if (this.enemies[this.targetIndex].level > 0) {
                  text = "等级：" + this.enemies[this.targetIndex].level + "   " + this.enemies[this.targetIndex].name;
               } else {
                  text = "等级：骷髅   " + this.enemies[this.targetIndex].name;
               }

               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               // Single-target selection marks only the highlighted enemy; area selection marks
               // every living enemy.
               if (this.targetAll == 0) {
                  Util.drawImage(g, this.chooseImage, this.enemies[this.targetIndex].drawX - this.chooseImage.getWidth() / 2, this.enemies[this.targetIndex].drawY - this.enemies[this.targetIndex].getFrameRect().height - this.chooseImage.getHeight() - this.enemies[this.targetIndex].tick % 2 * 3, 0);
               } else {
                  for(i = 0; i < this.enemies.length; ++i) {
                     if (!this.enemies[i].dead) {
                        Util.drawImage(g, this.chooseImage, this.enemies[i].drawX - this.chooseImage.getWidth() / 2, this.enemies[i].drawY - this.enemies[i].getFrameRect().height - this.chooseImage.getHeight() - this.enemies[i].tick % 2 * 3, 0);
                     }
                  }
               }
               break;
            case 11:
               text = this.allies[this.targetIndex].name;
               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               // Same marking rule on the ally side for support skills and items.
               if (this.targetAll == 0) {
                  Util.drawImage(g, this.chooseImage, this.allies[this.targetIndex].drawX - this.chooseImage.getWidth() / 2, this.allies[this.targetIndex].drawY - this.allies[this.targetIndex].getFrameRect().height - this.chooseImage.getHeight() - this.allies[this.targetIndex].tick % 2 * 3, 0);
               } else {
                  for(i = 0; i < this.allies.length; ++i) {
                     if (!this.allies[i].dead) {
                        Util.drawImage(g, this.chooseImage, this.allies[i].drawX - this.chooseImage.getWidth() / 2, this.allies[i].drawY - this.allies[i].getFrameRect().height - this.chooseImage.getHeight() - this.allies[i].tick % 2 * 3, 0);
                     }
                  }
               }
               break;
            case 13:
            case 15:
               text = this.enemies[this.activeIndex].name;
               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               break;
            case 14:
               text = this.enemies[this.activeIndex].name;
               g.setColor(color);
               g.drawString(text, (240 - Game.font.stringWidth(text)) / 2, 5, 0);
               this.enemies[this.activeIndex].draw(g);
               if (this.enemyEffects[this.activeIndex] != null && this.enemies[this.activeIndex].action == 0) {
                  this.enemyEffects[this.activeIndex].draw(g);
                  this.enemyEffects[this.activeIndex].nextFrame();
               }
         }

         // Finished projectiles are removed after their last draw; the index steps back so the
         // element shifted into this slot is not skipped.
         for(i = 0; i < this.projectiles.size(); ++i) {
            ((Sprite)this.projectiles.elementAt(i)).draw(g);
            ((Sprite)this.projectiles.elementAt(i)).nextFrame();
            if (((Sprite)this.projectiles.elementAt(i)).isFinished()) {
               this.projectiles.removeElementAt(i--);
            }
         }

         // each entry: {image index, value, x, y, age}
         for(i = 0; i < this.damageNumbers.size(); ++i) {
            int kind = ((int[])this.damageNumbers.elementAt(i))[0];
            int value = ((int[])this.damageNumbers.elementAt(i))[1];
            // Each frame a number drifts 2 right and 3 up and ages by one. After 11 frames its age
            // exceeds 10 and it is removed, though the values read this frame are still drawn once
            // more.
            int numberX = ((int[])this.damageNumbers.elementAt(i))[2] += 2;
            int numberY = ((int[])this.damageNumbers.elementAt(i))[3] -= 3;
            ((int[])this.damageNumbers.elementAt(i))[4]++;
            if (((int[])this.damageNumbers.elementAt(i))[4] > 10) {
               this.damageNumbers.removeElementAt(i--);
            }

            // Critical numbers (kind 3) pass 11 to drawNumber where every other kind passes 9.
            if (kind == 3) {
               Util.drawNumber(g, this.numberImages[kind], 11, 1, value, numberX, numberY);
            } else {
               Util.drawNumber(g, this.numberImages[kind], 9, 1, value, numberX, numberY);
            }
         }
      } else {
         // Loading screen. animTick advances 3 per frame and wraps once it passes 60, so the
         // 60-pixel pair of stripes scrolls down and repeats every 21 frames.
         this.animTick += 3;
         if (this.animTick > 60) {
            this.animTick = 0;
         }

         g.setColor(0);
         g.fillRect(0, 0, 240, 320);

         // Seven stripe pairs starting 60 pixels above the top cover the 320-pixel screen at any
         // offset from 0 to 60.
         for(int i = 0; i < 7; ++i) {
            g.setColor(0, 26, 42);
            g.fillRect(0, i * 60 - 60 + this.animTick, 240, 30);
            g.setColor(14, 49, 68);
            g.fillRect(0, i * 60 - 30 + this.animTick, 240, 30);
         }

         g.setColor(255, 164, 15);
         String s = "载入中...";
         Util.drawText(g, s, 240 - Game.font.stringWidth(s), 320 - Game.font.getHeight() - 10, 16753679, 0, 2);
      }

   }

   /**
    * Reads keys for the player-facing states: command menu 2, skill menu 6, item menu 8, enemy
    * target 10 and ally target 11. Every other state ignores input.
    */
   void handleInput() {
      switch (state) {
         case 2:
            if (Input.isUpPressed()) {
               --this.commandIndex;
               if (this.commandIndex < 0) {
                  this.commandIndex = 3;
               }
            }

            if (Input.isDownPressed()) {
               ++this.commandIndex;
               if (this.commandIndex > 3) {
                  this.commandIndex = 0;
               }
            }

            if (Input.isFirePressed()) {
               int roll;
               switch (this.commandIndex) {
                  case 0:
                     this.targetAll = 0;
                     this.setState((byte)10);
                     break;
                  case 1:
                     this.setState((byte)6);
                     break;
                  case 2:
                     this.setState((byte)8);
                     break;
                  case 3:
                     // The roll is taken before the checks. With canFlee false a message appears
                     // and the menu stays open without spending the turn. A failed roll spends the
                     // turn by returning to the gauge.
                     roll = Util.random(0, 100);
                     if (!this.canFlee) {
                        this.game.showMessage("头目战无法逃跑", 0, true);
                        return;
                     }

                     if (roll > this.fleeChance) {
                        this.game.showMessage("逃跑失败", 0, true);
                        this.setState((byte)1);
                     } else {
                        // A successful flee ends the battle as a loss with escaped set, which
                        // unloadPhase turns into a return to the saved script instead of the
                        // defeat script.
                        this.escaped = true;
                        this.endBattle(false);
                     }
                     break;
                  default:
               }
            }
            break;
         case 6:
            // Fire checks MP against Game.calcMpCost at the caster's level but does not spend it;
            // the cost is taken when the target is confirmed. Skill types 0 and 1 go to enemy
            // targeting, others to ally targeting.
            this.skillMenu.update();
            if (Input.isFirePressed()) {
               int characterId = this.allies[this.activeIndex].id;
               int memberIndex = this.game.findMemberIndex(characterId);
               int skill = this.game.members[memberIndex].skills[this.skillMenu.selectedIndex];
               if (this.allies[this.activeIndex].mp < Game.calcMpCost(this.allies[this.activeIndex].level, Game.skills[skill].mpCost)) {
                  this.game.showMessage("法力值不够", 0, true);
               } else {
                  this.skillId = skill;
                  this.targetAll = Game.skills[skill].targetAll;
                  if (Game.skills[skill].type < 2) {
                     this.setState((byte)10);
                  } else {
                     this.setState((byte)11);
                  }
               }
               // Leaving after Fire means a Back press in the same frame is ignored.
               break;
            }

            if (Input.isBackPressed()) {
               this.setState((byte)2);
            }
            break;
         case 8:
            this.itemMenu.update();
            if (Input.isFirePressed()) {
               // Area items set targetAll to 1, so the ally target marker covers every living
               // ally.
               this.selectedItem = ((ItemEntry)Game.inventory.entries.elementAt(this.itemMenu.selectedIndex)).id;
               if (Game.items[this.selectedItem].targetAll == 0) {
                  this.targetAll = 0;
               } else {
                  this.targetAll = 1;
               }

               this.setState((byte)11);
            } else if (Input.isBackPressed()) {
               this.setState((byte)2);
            }
            break;
         case 10:
            // Up and Down cycle through enemies, wrapping at both ends and skipping dead ones; the
            // loops need at least one living enemy to stop.
            if (Input.isUpPressed()) {
               do {
                  --this.targetIndex;
                  if (this.targetIndex < 0) {
                     this.targetIndex = this.enemies.length - 1;
                  }
               } while(this.enemies[this.targetIndex].dead);
            } else if (Input.isDownPressed()) {
               do {
                  ++this.targetIndex;
                  if (this.targetIndex > this.enemies.length - 1) {
                     this.targetIndex = 0;
                  }
               } while(this.enemies[this.targetIndex].dead);
            } else if (Input.isFirePressed()) {
               // Coming from the command menu starts a plain attack; allies with an effect sprite
               // skip the walk and go straight to state 4. Coming from the skill menu spends the
               // MP and starts the effect.
               if (previousState == 2) {
                  if (this.allyEffects[this.activeIndex] != null) {
                     this.setState((byte)4);
                  } else {
                     this.setState((byte)3);
                  }
               } else if (previousState == 6) {
                  this.allies[this.activeIndex].mp -= Game.calcMpCost(this.allies[this.activeIndex].level, Game.skills[this.skillId].mpCost);
                  this.setState((byte)7);
               }
            } else if (Input.isBackPressed()) {
               // Back returns to whichever menu led to targeting.
               this.setState(previousState);
            }
            break;
         case 11:
            if (Input.isUpPressed()) {
               // Dead allies are skipped while cycling unless the pending action can revive: skill
               // type 4 from the skill menu or item type 1 from the item menu.
               do {
                  --this.targetIndex;
                  if (this.targetIndex < 0) {
                     this.targetIndex = this.allies.length - 1;
                  }
               } while(this.allies[this.targetIndex].dead && (previousState != 6 || Game.skills[this.skillId].type != 4) && (previousState != 8 || Game.items[this.selectedItem].type != 1));
            } else if (Input.isDownPressed()) {
               do {
                  ++this.targetIndex;
                  if (this.targetIndex > this.allies.length - 1) {
                     this.targetIndex = 0;
                  }
               } while(this.allies[this.targetIndex].dead && (previousState != 6 || Game.skills[this.skillId].type != 4) && (previousState != 8 || Game.items[this.selectedItem].type != 1));
            } else if (Input.isFirePressed()) {
               // Reviving a living ally is refused with a message and targeting stays open.
               // Otherwise the skill's MP is spent and its effect starts, or the item animation
               // begins in state 9.
               if (previousState == 6) {
                  if (!this.allies[this.targetIndex].dead && Game.skills[this.skillId].type == 4) {
                     this.game.showMessage("这个同学还活着", 0, true);
                     return;
                  }

                  this.allies[this.activeIndex].mp -= Game.calcMpCost(this.allies[this.activeIndex].level, Game.skills[this.skillId].mpCost);
                  this.setState((byte)7);
               } else if (previousState == 8) {
                  if (!this.allies[this.targetIndex].dead && Game.items[this.selectedItem].type == 1) {
                     this.game.showMessage("这个同学还活着", 0, true);
                     return;
                  }

                  this.setState((byte)9);
               }
            } else if (Input.isBackPressed()) {
               this.setState(previousState);
            }
      }

   }

   /**
    * Switches state and does each state's entry work: resetting actions, computing walk offsets,
    * building menus, loading effect sprites and picking default targets. It calls itself for empty
    * skill or item lists, sending the player back to the command menu.
    */
   void setState(byte s) {
      if (state != s) {
         previousState = state;
      }

      state = s;
      switch (state) {
         case 1:
            // Returning to the gauge after an attack or a retreat puts that fighter back to action
            // 0.
            if (previousState == 4 || previousState == 5) {
               this.allies[this.activeIndex].setAction(0);
            }

            if (previousState == 14 || previousState == 15) {
               this.enemies[this.activeIndex].setAction(0);
            }
            break;
         case 2:
            // Returning from the skill or item menu keeps the cursor on that command; any other
            // entry starts on attack.
            if (previousState != 6 && previousState != 8) {
               this.commandIndex = 0;
            }
            break;
         case 3:
            this.frameCounter = 0;
            this.allies[this.activeIndex].setAction(1);
            // Offset from the ally's x less half its frame width to the enemy's x plus half its
            // width. Ally x 185 width 40 and enemy x 68 width 50 give 165 - 93 = 72, so the ally
            // stops at x 113.
            this.moveDx = this.allies[this.activeIndex].x - this.allies[this.activeIndex].getFrameRect().width / 2 - (this.enemies[this.targetIndex].x + this.enemies[this.targetIndex].getFrameRect().width / 2);
            this.moveDy = this.allies[this.activeIndex].y - this.enemies[this.targetIndex].y;
            break;
         case 4:
            this.allies[this.activeIndex].setAction(3);
            if (this.allyEffects[this.activeIndex] != null) {
               this.allyEffects[this.activeIndex].setAction(0);
               this.allyEffects[this.activeIndex].drawX = this.enemies[this.targetIndex].x;
               this.allyEffects[this.activeIndex].drawY = this.enemies[this.targetIndex].y;
            }
            break;
         case 5:
            this.frameCounter = 0;
            // Retreat recomputes the same offset, so case 5 undoes what case 3 applied.
            this.allies[this.activeIndex].setAction(2);
            this.moveDx = this.allies[this.activeIndex].x - this.allies[this.activeIndex].getFrameRect().width / 2 - (this.enemies[this.targetIndex].x + this.enemies[this.targetIndex].getFrameRect().width / 2);
            this.moveDy = this.allies[this.activeIndex].y - this.enemies[this.targetIndex].y;
            break;
         case 6: {
            int characterId = this.allies[this.activeIndex].id;
            int memberIndex = this.game.findMemberIndex(characterId);
            // An empty skill list shows a message and returns to the command menu. The recursive
            // call leaves previousState at 6, so the cursor stays on Skill, and the early return
            // skips building the menu.
            if (this.game.members[memberIndex].skillCount == 0) {
               this.game.showMessage("没有技能", 0, true);
               this.setState((byte)2);
               return;
            }

            String[] skillNames = new String[this.game.members[memberIndex].skillCount];

            for(int i = 0; i < skillNames.length; ++i) {
               skillNames[i] = Game.skills[this.game.members[memberIndex].skills[i]].name;
            }

            this.skillMenu.setItems(skillNames, 3, 120, false);
            this.skillPanel.setColors(0, 16777215, 201759);
            // The panel starts on the first skill's description; recording shownIndex stops render
            // from rebuilding it until the highlight moves.
            this.skillPanel.setText(Game.getSkillDescription(this.game.members[memberIndex].level, this.game.members[memberIndex].skills[0]), this.skillMenu.width - 10);
            if (this.skillPanel.getTextHeight() >= 70) {
               this.skillPanel.enableScroll(0, 16777215, 201759, 70);
            }

            this.skillPanel.shownIndex = this.skillMenu.selectedIndex;
            break;
         }
         case 7:
            // Only damaging skills (types 0 and 1) play the caster's action 4; support skills only
            // run the effect.
            if (Game.skills[this.skillId].type < 2) {
               this.allies[this.activeIndex].setAction(4);
            }

            this.prepareEffect();
            break;
         case 8: {
            // An empty inventory shows a message and returns to the command menu with the cursor
            // kept on Item, by the same route as an empty skill list.
            if (Game.inventory.entries.size() == 0) {
               this.game.showMessage("没有道具", 0, true);
               this.setState((byte)2);
               return;
            }

            String[] names = new String[Game.inventory.entries.size()];

            this.itemNames = new String[Game.inventory.entries.size()];

            for(int i = 0; i < names.length; ++i) {
               names[i] = Game.items[((ItemEntry)Game.inventory.entries.elementAt(i)).id].name;
               // Counts become strings so drawWithCounts can print them beside the names.
               this.itemNames[i] = ((ItemEntry)Game.inventory.entries.elementAt(i)).count + "";
            }

            this.itemMenu.setItems(names, 3, 120, false);
            this.itemPanel.setColors(0, 16777215, 201759);
            this.itemPanel.setText(Game.items[((ItemEntry)Game.inventory.entries.elementAt(this.itemMenu.selectedIndex)).id].description, this.itemMenu.width - 10);
            if (this.itemPanel.getTextHeight() >= 70) {
               this.itemPanel.enableScroll(0, 16777215, 201759, 70);
            }

            this.itemPanel.shownIndex = this.itemMenu.selectedIndex;
            break;
         }
         case 9:
            // Any previous effect sprites are released before the item animation loads.
            if (this.effectSprites != null) {
               for(int i = 0; i < this.effectSprites.length; ++i) {
                  this.effectSprites[i].release();
               }

               this.effectSprites = null;
            }

            // A single-target item gets one sprite on its target. An area item gets one on every
            // ally, dead or not, and render hides the dead ones.
            if (this.targetAll == 0) {
               this.effectSprites = new Sprite[1];
               this.effectSprites[0] = new Sprite();
               this.effectSprites[0].load(Game.skills[this.itemEffectId].imageName, Game.skills[this.itemEffectId].dataName, Game.skills[this.itemEffectId].resourcePack);
               this.effectSprites[0].drawX = this.allies[this.targetIndex].x;
               this.effectSprites[0].drawY = this.allies[this.targetIndex].y;
            } else {
               this.effectSprites = new Sprite[this.allies.length];

               for(int i = 0; i < this.effectSprites.length; ++i) {
                  this.effectSprites[i] = new Sprite();
                  this.effectSprites[i].load(Game.skills[this.itemEffectId].imageName, Game.skills[this.itemEffectId].dataName, Game.skills[this.itemEffectId].resourcePack);
                  this.effectSprites[i].drawX = this.allies[i].x;
                  this.effectSprites[i].drawY = this.allies[i].y;
               }
            }
            break;
         case 10:
            // Defaults to the first living enemy not in action 6; if none qualifies, the earlier
            // targetIndex is kept.
            for(int i = 0; i < this.enemies.length; ++i) {
               if (!this.enemies[i].dead && this.enemies[i].action != 6) {
                  this.targetIndex = i;
                  break;
               }
            }
            break;
         case 11:
            // Ally targeting starts on the acting ally.
            this.targetIndex = this.activeIndex;
            break;
         case 13:
            this.frameCounter = 0;
            this.enemies[this.activeIndex].setAction(1);
            // The enemy's approach offset is negated so that the shared step code (drawX -= step)
            // moves it right toward the party. With the same numbers as the ally case, 72 becomes
            // -72 and the enemy ends at x 140.
            this.moveDx = this.allies[this.targetIndex].x - this.allies[this.targetIndex].getFrameRect().width / 2 - (this.enemies[this.activeIndex].x + this.enemies[this.activeIndex].getFrameRect().width / 2);
            this.moveDy = this.enemies[this.activeIndex].y - this.allies[this.targetIndex].y;
            this.moveDx = -this.moveDx;
            break;
         case 14:
            this.enemies[this.activeIndex].setAction(3);
            if (this.enemyEffects[this.activeIndex] != null) {
               this.enemyEffects[this.activeIndex].setAction(0);
               this.enemyEffects[this.activeIndex].drawX = this.allies[this.targetIndex].x;
               this.enemyEffects[this.activeIndex].drawY = this.allies[this.targetIndex].y;
            }
            break;
         case 15:
            this.frameCounter = 0;
            this.enemies[this.activeIndex].setAction(2);
            // Retreat offset uses the enemy's x plus half its width against the ally's x plus half
            // its width. The per-frame steps are added, and the final frame snaps home whatever
            // the rounding.
            this.moveDx = this.enemies[this.activeIndex].x + this.enemies[this.activeIndex].getFrameRect().width / 2 - (this.allies[this.targetIndex].x + this.allies[this.targetIndex].getFrameRect().width / 2);
            this.moveDy = this.enemies[this.activeIndex].y - this.allies[this.targetIndex].y;
            break;
         case 16:
            // Enemy skills always play the caster's action 4 before loading the effect.
            this.enemies[this.activeIndex].setAction(4);
            this.prepareEffect();
            break;
         case 18:
            // Resetting stage makes unloadPhase start from its first step.
            this.stage = 0;
      }

   }

   /**
    * Builds the battle one stage per call while update stays in state 0, so render shows the
    * loading screen between steps. Stage 0 does nothing. Stages 1 to 5 set the game mode and save
    * the script, load UI resources, load marker and number images, build allies and build enemies.
    * Stage 6 enters the gauge state.
    */
   void loadPhase() {
      this.paused = false;
      if (this.stage == 1) {
         this.game.setMode(2);
         // Saving the running script and its position lets unloadPhase resume right after the
         // point that started the battle.
         this.nextScene = Game.currentScript;
         this.nextSceneParam = this.game.scriptPosition;
      } else if (this.stage == 2) {
         this.escaped = false;
         this.startMessageShown = false;
         this.endMessageShown = false;
         this.turnCounter = -1;
         this.backgroundImage = Util.loadImage(backgroundName, 1, null);
         this.menuTopImage = Util.loadImage("fight_menu1", 1, null);
         this.menuBottomImage = Util.loadImage("fight_menu3", 1, null);
         this.numberImage = Util.loadImage("number00", 1, null);
         this.headsImage = Util.loadImage("fight_head", 1, null);
         this.nameImage = Util.loadImage("fight_name", 1, null);
         this.cursorSprite = new Sprite();
         this.cursorSprite.load("11", "11", null);
         this.commandIndex = 0;
         this.skillMenu = new ListMenu();
         this.skillMenu.x = 60;
         this.skillMenu.y = 45;
         this.skillMenu.wrapAround = false;
         this.skillPanel = new ListPanel();
         this.itemMenu = new ListMenu();
         this.itemMenu.x = 60;
         this.itemMenu.y = 45;
         this.itemMenu.showCounts = true;
         this.itemMenu.wrapAround = false;
         this.itemMenu.highlightSelection = false;
         this.itemPanel = new ListPanel();
      } else if (this.stage == 3) {
         this.chooseImage = Util.loadImage("choose", 1, null);
         this.numberImages = new Image[4];
         this.numberImages[0] = Util.loadImage("number02", 1, null);
         this.numberImages[1] = Util.loadImage("number04", 1, null);
         this.numberImages[2] = Util.loadImage("number03", 1, null);
         this.numberImages[3] = Util.loadImage("number05", 1, null);
      } else if (this.stage == 4) {
         this.sprites = new Vector();
         // Allies are built from the party list and copy each member's current stats. HP and MP
         // changes stay local to the fighters until endBattle writes them back.
         int size = Game.party.size();
         this.allies = new Fighter[size];
         this.allyCount = size;
         this.allyEffects = new Sprite[size];

         for(int i = 0; i < size; ++i) {
            int characterId = ((ItemEntry)Game.party.elementAt(i)).id;
            int memberIndex = this.game.findMemberIndex(characterId);
            this.allies[i] = new Fighter();
            this.allies[i].kind = 1;
            this.allies[i].id = characterId;
            this.allies[i].load(this.game.members[memberIndex].imageName, this.game.members[memberIndex].dataName, this.game.members[memberIndex].resourcePack);
            // Members with an effect name get an effect sprite. It makes them attack with magic
            // from their place, and it is attached to the fighter so unloadPhase can release it.
            if (this.game.members[memberIndex].effectName != null) {
               this.allyEffects[i] = new Sprite();
               this.allyEffects[i].load(this.game.members[memberIndex].effectName, this.game.members[memberIndex].effectName, null);
               this.allies[i].effect = this.allyEffects[i];
            }

            this.allies[i].flipped = true;
            // A two-member party uses slots 1 and 2 and leaves slot 0 empty; otherwise member i
            // takes slot i. The slot tables have three rows, so at most three fighters fit per
            // side.
            if (size == 2) {
               if (i == 0) {
                  this.allies[i].drawX = this.allies[i].x = allyPositions[1][0];
                  this.allies[i].drawY = this.allies[i].y = allyPositions[1][1];
               } else {
                  this.allies[i].drawX = this.allies[i].x = allyPositions[2][0];
                  this.allies[i].drawY = this.allies[i].y = allyPositions[2][1];
               }
            } else {
               this.allies[i].drawX = this.allies[i].x = allyPositions[i][0];
               this.allies[i].drawY = this.allies[i].y = allyPositions[i][1];
            }

            this.allies[i].level = this.game.members[memberIndex].level;
            this.allies[i].id = this.game.members[memberIndex].id;
            this.allies[i].name = this.game.members[memberIndex].name;
            this.allies[i].hp = this.game.members[memberIndex].hp;
            this.allies[i].maxHp = this.game.members[memberIndex].maxHp;
            this.allies[i].mp = this.game.members[memberIndex].mp;
            this.allies[i].maxMp = this.game.members[memberIndex].maxMp;
            this.allies[i].attack = this.game.members[memberIndex].attack;
            this.allies[i].defense = this.game.members[memberIndex].defense;
            this.allies[i].magicAttack = this.game.members[memberIndex].magicAttack;
            this.allies[i].magicDefense = this.game.members[memberIndex].magicDefense;
            this.allies[i].critRate = this.game.members[memberIndex].critRate;
            this.allies[i].speed = this.game.members[memberIndex].speed;
            this.sprites.addElement(this.allies[i]);
         }
      } else if (this.stage == 5) {
         if (this.encounter) {
            // Encounter battles refuse fleeing and size both enemy arrays from the preset
            // enemyCount.
            this.canFlee = false;
            this.enemies = new Fighter[this.enemyCount];
            this.enemyEffects = new Sprite[this.enemyCount];

            for(int i = 0; i < this.enemies.length; ++i) {
               if (i == 0) {
                  int monsterId = this.enemyTypeIndex;
                  this.enemies[i] = new Fighter();
                  this.enemies[i].kind = 1;
                  this.enemies[i].load(Game.monsters[monsterId].imageName, Game.monsters[monsterId].dataName, Game.monsters[monsterId].resourcePack);
                  if (Game.monsters[monsterId].effectName != null) {
                     this.enemyEffects[i] = new Sprite();
                     this.enemyEffects[i].load(Game.monsters[monsterId].effectName, Game.monsters[monsterId].effectName, null);
                     this.enemies[i].effect = this.enemyEffects[i];
                  }

                  this.enemies[i].flipped = false;
                  if (this.enemies.length == 2) {
                     if (i == 0) {
                        this.enemies[i].drawX = this.enemies[i].x = enemyPositions[1][0];
                        this.enemies[i].drawY = this.enemies[i].y = enemyPositions[1][1];
                     } else {
                        this.enemies[i].drawX = this.enemies[i].x = enemyPositions[2][0];
                        this.enemies[i].drawY = this.enemies[i].y = enemyPositions[2][1];
                     }
                  } else {
                     this.enemies[i].drawX = this.enemies[i].x = enemyPositions[i][0];
                     this.enemies[i].drawY = this.enemies[i].y = enemyPositions[i][1];
                  }

                  // Only index 0 uses enemyTypeIndex. The rest come from enemyIds, either fixed by
                  // position or drawn at random.
                  // The lead encounter enemy is built with level 0, which setupFighter turns into
                  // -1. Each growth step is therefore subtracted once from the base. Its displayed
                  // level is -1, so the target header takes the non-positive branch.
                  this.enemies[i].level = -1;
                  this.setupFighter(0, monsterId, this.enemies[i]);
                  // Skill chance and skill id come straight from the monster table; enemyTurn
                  // rolls against skillChance each turn.
                  this.enemies[i].skillChance = Game.monsters[monsterId].skillChance;
                  this.enemies[i].skillId = Game.monsters[monsterId].skillId;
                  this.sprites.addElement(this.enemies[i]);
               } else {
                  int monsterId;
                  // Enemy i uses enemyIds[i] when fixedEnemies is set, so that table must then
                  // hold at least enemyCount entries.
                  if (fixedEnemies) {
                     monsterId = enemyIds[i];
                  } else {
                     monsterId = enemyIds[Util.random(0, enemyIds.length)];
                  }

                  this.enemies[i] = new Fighter();
                  this.enemies[i].kind = 1;
                  this.enemies[i].load(Game.monsters[monsterId].imageName, Game.monsters[monsterId].dataName, Game.monsters[monsterId].resourcePack);
                  if (Game.monsters[monsterId].effectName != null) {
                     this.enemyEffects[i] = new Sprite();
                     this.enemyEffects[i].load(Game.monsters[monsterId].effectName, Game.monsters[monsterId].effectName, null);
                     this.enemies[i].effect = this.enemyEffects[i];
                  }

                  this.enemies[i].flipped = false;
                  if (this.enemies.length == 2) {
                     if (i == 0) {
                        this.enemies[i].drawX = this.enemies[i].x = enemyPositions[1][0];
                        this.enemies[i].drawY = this.enemies[i].y = enemyPositions[1][1];
                     } else {
                        this.enemies[i].drawX = this.enemies[i].x = enemyPositions[2][0];
                        this.enemies[i].drawY = this.enemies[i].y = enemyPositions[2][1];
                     }
                  } else {
                     this.enemies[i].drawX = this.enemies[i].x = enemyPositions[i][0];
                     this.enemies[i].drawY = this.enemies[i].y = enemyPositions[i][1];
                  }

                  // Each non-lead enemy gets its own level from levelRange, and setupFighter
                  // scales its stats from that level.
                  int level = Util.random(levelRange[0], levelRange[1]);
                  this.enemies[i].level = level;
                  this.setupFighter(level, monsterId, this.enemies[i]);
                  this.enemies[i].skillChance = Game.monsters[monsterId].skillChance;
                  this.enemies[i].skillId = Game.monsters[monsterId].skillId;
                  this.sprites.addElement(this.enemies[i]);
               }
            }
         } else {
            // Random battles allow fleeing and build 1 + Util.random(1, 3) enemies, each a random
            // enemyIds entry at a random level.
            this.canFlee = true;
            this.enemyCount = 1 + Util.random(1, 3);
            this.enemies = new Fighter[this.enemyCount];
            this.enemyEffects = new Sprite[this.enemyCount];

            for(int i = 0; i < this.enemies.length; ++i) {
               int monsterId = enemyIds[Util.random(0, enemyIds.length)];
               this.enemies[i] = new Fighter();
               this.enemies[i].kind = 1;
               this.enemies[i].load(Game.monsters[monsterId].imageName, Game.monsters[monsterId].dataName, Game.monsters[monsterId].resourcePack);
               if (Game.monsters[monsterId].effectName != null) {
                  this.enemyEffects[i] = new Sprite();
                  this.enemyEffects[i].load(Game.monsters[monsterId].effectName, Game.monsters[monsterId].effectName, null);
                  this.enemies[i].effect = this.enemyEffects[i];
               }

               this.enemies[i].flipped = false;
               if (this.enemies.length == 2) {
                  if (i == 0) {
                     this.enemies[i].drawX = this.enemies[i].x = enemyPositions[1][0];
                     this.enemies[i].drawY = this.enemies[i].y = enemyPositions[1][1];
                  } else {
                     this.enemies[i].drawX = this.enemies[i].x = enemyPositions[2][0];
                     this.enemies[i].drawY = this.enemies[i].y = enemyPositions[2][1];
                  }
               } else {
                  this.enemies[i].drawX = this.enemies[i].x = enemyPositions[i][0];
                  this.enemies[i].drawY = this.enemies[i].y = enemyPositions[i][1];
               }

               int level = Util.random(levelRange[0], levelRange[1]);
               this.enemies[i].level = level;
               this.setupFighter(level, monsterId, this.enemies[i]);
               this.enemies[i].skillChance = Game.monsters[monsterId].skillChance;
               this.enemies[i].skillId = Game.monsters[monsterId].skillId;
               this.sprites.addElement(this.enemies[i]);
            }
         }
      } else if (this.stage == 6) {
         // The last stage hands over to the gauge. stage is still incremented afterwards, but
         // update no longer calls loadPhase.
         this.setState((byte)1);
      }

      ++this.stage;
   }

   /**
    * Tears the battle down one stage per call while in state 18. Stage 1 drops UI images and
    * menus. Stage 2 drops the number images, damage numbers and effect sprites. Stage 3 releases
    * every fighter and its effect. Stage 5 restores the game mode, clears the image cache and
    * returns to a script.
    */
   void unloadPhase() {
      if (this.stage == 1) {
         this.startMessageShown = false;
         this.endMessageShown = false;
         this.backgroundImage = null;
         this.menuTopImage = null;
         this.menuBottomImage = null;
         this.numberImage = null;
         this.headsImage = null;
         this.nameImage = null;
         this.skillMenu = null;
         this.skillPanel = null;
         this.itemMenu = null;
         this.itemPanel = null;
      } else if (this.stage == 2) {
         this.chooseImage = null;
         this.numberImages = null;
         this.damageNumbers.removeAllElements();
         this.effectSprites = null;
      } else if (this.stage == 3) {
         this.sprites.removeAllElements();

         for(int i = 0; i < this.allies.length; ++i) {
            this.allies[i].release();
            // Effect sprites are released only where the fighter has one attached, matching the
            // null entries in the effect arrays.
            if (this.allies[i].effect != null) {
               this.allyEffects[i].release();
            }
         }

         this.allies = null;
         this.allyEffects = null;

         for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].release();
            if (this.enemies[i].effect != null) {
               this.enemyEffects[i].release();
            }
         }

         this.enemies = null;
         this.enemyEffects = null;
      } else if (this.stage == 5) {
         this.game.setMode(1);
         Util.imageCache.clear();
         // A win or an escape resumes the saved script at the saved position; a loss that was not
         // an escape runs /end.s instead.
         if (this.won) {
            this.game.setState(5);
            this.game.runScript(this.nextScene);
            this.game.scriptPosition = this.nextSceneParam;
            this.game.resumeScript(0);
         } else {
            this.game.setState(5);
            if (!this.escaped) {
               this.game.runScript("/end.s");
            } else {
               this.game.runScript(this.nextScene);
               this.game.scriptPosition = this.nextSceneParam;
               this.game.resumeScript(0);
            }

            this.escaped = false;
         }
      }

      ++this.stage;
   }

   /**
    * Computes a monster's stats for a level from its base values plus growth for each level above
    * 1, then fills hp and mp to max. Hp, attack and magic attack growth is scaled by 125 / 100,
    * the rest by one step per level. At level 5 with base hp 100 and growth 20: 100 + 20 * 4 * 125
    * / 100 = 200. expValue is (level - 1) * 15 + 10, so 70.
    */
   public void setupFighter(int level, int id, Fighter f) {
      --level;
      short growthId = Game.monsters[id].growthId;
      // A growth id of -1 falls back to growth table entry 0.
      if (growthId == -1) {
         growthId = 0;
      }

      f.name = Game.monsters[id].name;
      f.id = id;
      f.growthId = growthId;
      f.maxHp = Game.monsters[id].hp + Game.growth[growthId].hp * level * 125 / 100;
      f.hp = f.maxHp;
      f.maxMp = Game.monsters[id].mp + Game.growth[growthId].mp * level;
      f.mp = f.maxMp;
      f.attack = Game.monsters[id].attack + Game.growth[growthId].attack * level * 125 / 100;
      f.defense = Game.monsters[id].defense + Game.growth[growthId].defense * level;
      f.magicAttack = Game.monsters[id].magicAttack + Game.growth[growthId].magicAttack * level * 125 / 100;
      f.magicDefense = Game.monsters[id].magicDefense + Game.growth[growthId].magicDefense * level;
      f.speed = Game.monsters[id].speed + Game.growth[growthId].speed * level;
      f.critRate = Game.monsters[id].critRate + Game.growth[growthId].critRate * level;
      f.expValue = level * 15 + 10;
   }

   /**
    * Base damage is power minus defense, or a flat 10 when defense is greater, scaled by
    * Util.random(80, 120) percent. Power 50 against defense 30 with a roll of 90 gives 20 * 90 /
    * 100 = 18. Equal values give 0, which the damage methods later raise to a small random number.
    */
   public int calcDamage(int power, int defense) {
      int damage = 0;
      if (power - defense < 0) {
         damage = 10;
      } else {
         damage = power - defense;
      }

      damage = damage * Util.random(80, 120) / 100;
      return damage;
   }

   /**
    * Applies one hit to an enemy. It spawns a hit sprite on the target, divides the damage by the
    * hit count, doubles it on a critical roll and raises results below 1 to Util.random(1, 10). An
    * 18-point strike over 3 hits does 6 per hit, or 12 on a critical.
    */
   public void applyDamageToEnemy(int enemyIndex, int damage, int hitCount, int critRate) {
      Sprite s = new Sprite();
      s.load("dart", "dart", null);
      s.drawX = this.enemies[enemyIndex].drawX;
      s.drawY = this.enemies[enemyIndex].drawY - this.enemies[enemyIndex].getFrameRect().height / 2;
      this.projectiles.addElement(s);
      damage /= hitCount;
      int crit = Util.random(0, 100);
      int type = 0;
      if (crit < critRate) {
         damage *= 2;
         type = 3;
      }

      if (damage < 1) {
         damage = Util.random(1, 10);
      }

      this.enemies[enemyIndex].hp -= damage;
      // HP at or below 0 is clamped to 0 and the enemy switches to action 6; otherwise it plays
      // the hurt action 5.
      if (this.enemies[enemyIndex].hp < 1) {
         this.enemies[enemyIndex].hp = 0;
         this.enemies[enemyIndex].setAction(6);
      } else {
         this.enemies[enemyIndex].setAction(5);
      }

      // The floating number shows the damage dealt this hit, starting 20 pixels above the enemy's
      // middle; a critical uses image kind 3.
      int[] entry = new int[]{type, damage, this.enemies[enemyIndex].drawX, this.enemies[enemyIndex].drawY - this.enemies[enemyIndex].getFrameRect().height / 2 - 20, 0};
      this.damageNumbers.addElement(entry);
   }

   /**
    * Same rules as applyDamageToEnemy against an ally; the number starts 25 pixels left of the
    * ally.
    */
   public void applyDamageToAlly(int allyIndex, int damage, int hitCount, int critRate) {
      Sprite s = new Sprite();
      s.load("dart", "dart", null);
      s.drawX = this.allies[allyIndex].drawX;
      s.drawY = this.allies[allyIndex].drawY - this.allies[allyIndex].getFrameRect().height / 2;
      this.projectiles.addElement(s);
      damage /= hitCount;
      int crit = Util.random(0, 100);
      int type = 0;
      if (crit < critRate) {
         damage *= 2;
         type = 3;
      }

      if (damage < 1) {
         damage = Util.random(1, 10);
      }

      this.allies[allyIndex].hp -= damage;
      if (this.allies[allyIndex].hp < 1) {
         this.allies[allyIndex].hp = 0;
         this.allies[allyIndex].setAction(6);
      } else {
         this.allies[allyIndex].setAction(5);
      }

      int[] entry = new int[]{type, damage, this.allies[allyIndex].drawX - 25, this.allies[allyIndex].drawY - this.allies[allyIndex].getFrameRect().height / 2 - 20, 0};
      this.damageNumbers.addElement(entry);
   }

   /**
    * Divides a heal by the hit count, doubles it on a critical roll, raises it to at least 1 and
    * caps HP at maxHp. It never clears dead, and the number shows the amount rolled, not the HP
    * actually gained after the cap.
    */
   public void applyHealToAlly(int allyIndex, int healAmount, int hitCount, int critRate) {
      healAmount /= hitCount;
      if (Util.random(0, 100) < critRate) {
         healAmount *= 2;
      }

      if (healAmount < 1) {
         healAmount = 1;
      }

      this.allies[allyIndex].hp += healAmount;
      if (this.allies[allyIndex].hp > this.allies[allyIndex].maxHp) {
         this.allies[allyIndex].hp = this.allies[allyIndex].maxHp;
      }

      int[] entry = new int[]{1, healAmount, this.allies[allyIndex].drawX - 25, this.allies[allyIndex].drawY - this.allies[allyIndex].getFrameRect().height / 2 - 20, 0};
      this.damageNumbers.addElement(entry);
   }

   /**
    * Applies an item to targetIndex or, for area items, to every living ally, then removes one
    * from the inventory. Type 0 adds a flat plus percent amount to HP and MP and clamps both;
    * single-target type 1 revives. Other combinations only consume the item.
    */
   public void applyItem(int itemId) {
      if (Game.items[itemId].targetAll == 0) {
         int hpAdd;
         int mpAdd;
         int[] entry;
         if (Game.items[itemId].type == 0) {
            // HP example: hpBase 50 and hpPercent 10 on maxHp 300 adds 50 + 30 = 80; negative
            // table values subtract instead.
            hpAdd = Game.items[itemId].hpBase;
            int perHP = Game.items[itemId].hpPercent;
            hpAdd += this.allies[this.targetIndex].maxHp * perHP / 100;
            mpAdd = Game.items[itemId].mpBase;
            int perMP = Game.items[itemId].mpPercent;
            mpAdd += this.allies[this.targetIndex].maxMp * perMP / 100;
            this.allies[this.targetIndex].hp += hpAdd;
            this.allies[this.targetIndex].mp += mpAdd;
            if (this.allies[this.targetIndex].hp > this.allies[this.targetIndex].maxHp) {
               this.allies[this.targetIndex].hp = this.allies[this.targetIndex].maxHp;
            }

            // A negative amount can drop HP below 1, and the ally is marked dead here directly,
            // since the damage methods are not involved.
            if (this.allies[this.targetIndex].hp < 1) {
               this.allies[this.targetIndex].dead = true;
               this.allies[this.targetIndex].setAction(6);
            }

            if (this.allies[this.targetIndex].mp > this.allies[this.targetIndex].maxMp) {
               this.allies[this.targetIndex].mp = this.allies[this.targetIndex].maxMp;
            }

            if (this.allies[this.targetIndex].mp < 0) {
               this.allies[this.targetIndex].mp = 0;
            }

            // Gains and losses get separate numbers, HP 30 and MP 15 pixels above the middle;
            // losses use kind 0 with the sign removed.
            if (hpAdd > 0) {
               entry = new int[]{1, hpAdd, this.allies[this.targetIndex].drawX - 25, this.allies[this.targetIndex].drawY - this.allies[this.targetIndex].getFrameRect().height / 2 - 30, 0};
               this.damageNumbers.addElement(entry);
            }

            if (hpAdd < 0) {
               entry = new int[]{0, -hpAdd, this.allies[this.targetIndex].drawX, this.allies[this.targetIndex].drawY - this.allies[this.targetIndex].getFrameRect().height / 2 - 30, 0};
               this.damageNumbers.addElement(entry);
            }

            if (mpAdd > 0) {
               entry = new int[]{2, mpAdd, this.allies[this.targetIndex].drawX, this.allies[this.targetIndex].drawY - this.allies[this.targetIndex].getFrameRect().height / 2 - 15, 0};
               this.damageNumbers.addElement(entry);
            }

            if (mpAdd < 0) {
               entry = new int[]{0, -mpAdd, this.allies[this.targetIndex].drawX, this.allies[this.targetIndex].drawY - this.allies[this.targetIndex].getFrameRect().height / 2 - 15, 0};
               this.damageNumbers.addElement(entry);
            }
         } else if (Game.items[itemId].type == 1) {
            this.allies[this.targetIndex].dead = false;
            // Revival sets HP and MP to 10 percent: maxHp 250 gives 25.
            this.allies[this.targetIndex].hp = this.allies[this.targetIndex].maxHp * 10 / 100;
            this.allies[this.targetIndex].mp = this.allies[this.targetIndex].maxMp * 10 / 100;
            this.allies[this.targetIndex].setAction(0);
         }
      } else if (Game.items[itemId].type == 0) {
         for(int i = 0; i < this.allies.length; ++i) {
            if (!this.allies[i].dead) {
               int hpAdd = Game.items[itemId].hpBase;
               int perHP = Game.items[itemId].hpPercent;
               hpAdd += this.allies[i].maxHp * perHP / 100;
               int mpAdd = Game.items[itemId].mpBase;
               int perMP = Game.items[itemId].mpPercent;
               mpAdd += this.allies[i].maxMp * perMP / 100;
               this.allies[i].hp += hpAdd;
               this.allies[i].mp += mpAdd;
               if (this.allies[i].hp > this.allies[i].maxHp) {
                  this.allies[i].hp = this.allies[i].maxHp;
               }

               if (this.allies[i].hp < 1) {
                  this.allies[i].dead = true;
                  this.allies[i].setAction(6);
               }

               if (this.allies[i].mp > this.allies[i].maxMp) {
                  this.allies[i].mp = this.allies[i].maxMp;
               }

               if (this.allies[i].mp < 0) {
                  this.allies[i].mp = 0;
               }

               if (hpAdd > 0) {
                  // Area numbers stack HP 20 and MP 40 pixels above the middle, so the two do not
                  // overlap.
                  int[] entry = new int[]{1, hpAdd, this.allies[i].drawX, this.allies[i].drawY - this.allies[i].getFrameRect().height / 2 - 20, 0};
                  this.damageNumbers.addElement(entry);
               }

               if (hpAdd < 0) {
                  int[] entry = new int[]{0, -hpAdd, this.allies[i].drawX, this.allies[i].drawY - this.allies[i].getFrameRect().height / 2 - 20, 0};
                  this.damageNumbers.addElement(entry);
               }

               if (mpAdd > 0) {
                  int[] entry = new int[]{2, mpAdd, this.allies[i].drawX, this.allies[i].drawY - this.allies[i].getFrameRect().height / 2 - 40, 0};
                  this.damageNumbers.addElement(entry);
               }

               if (mpAdd < 0) {
                  int[] entry = new int[]{0, -mpAdd, this.allies[i].drawX, this.allies[i].drawY - this.allies[i].getFrameRect().height / 2 - 40, 0};
                  this.damageNumbers.addElement(entry);
               }
            }
         }
      }

      Game.inventory.removeItem(itemId, 1);
   }

   /**
    * Enemy-side heal with the same rules as applyHealToAlly, number placed directly over the
    * enemy.
    */
   public void applyHealToEnemy(int enemyIndex, int healAmount, int hitCount, int critRate) {
      healAmount /= hitCount;
      if (Util.random(0, 100) < critRate) {
         healAmount *= 2;
      }

      if (healAmount < 1) {
         healAmount = 1;
      }

      this.enemies[enemyIndex].hp += healAmount;
      if (this.enemies[enemyIndex].hp > this.enemies[enemyIndex].maxHp) {
         this.enemies[enemyIndex].hp = this.enemies[enemyIndex].maxHp;
      }

      int[] entry = new int[]{1, healAmount, this.enemies[enemyIndex].drawX, this.enemies[enemyIndex].drawY - this.enemies[enemyIndex].getFrameRect().height / 2 - 20, 0};
      this.damageNumbers.addElement(entry);
   }

   /**
    * Loads the animation for skillId and precomputes when it hits and when it ends. The skills
    * fall into three groups: a single sprite on the target, one sprite per fighter on a side, and
    * a single sprite for support skills. Times are turned from animation frames into update counts
    * by multiplying by Sprite.frameDelay + 1, since updateEffect counts updates.
    */
   void prepareEffect() {
      this.effectFrame = 0;
      if (this.effectSprites != null) {
         for(int i = 0; i < this.effectSprites.length; ++i) {
            this.effectSprites[i].release();
         }

         this.effectSprites = null;
      }

      int[] hitFrames;
      switch (this.skillId) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 14:
         case 15:
         case 16:
         case 23:
         case 24:
         case 25:
         case 26:
         case 39:
         case 41:
         case 47:
            this.effectSprites = new Sprite[1];
            this.effectSprites[0] = new Sprite();
            this.effectSprites[0].load(Game.skills[this.skillId].imageName, Game.skills[this.skillId].dataName, Game.skills[this.skillId].resourcePack);
            // In state 7 an ally casts on an enemy; otherwise an enemy casts on an ally and the
            // sprite is flipped to face the party.
            if (state == 7) {
               this.effectSprites[0].drawX = this.enemies[this.targetIndex].x;
               this.effectSprites[0].drawY = this.enemies[this.targetIndex].y;
            } else {
               this.effectSprites[0].flipped = true;
               this.effectSprites[0].drawX = this.allies[this.targetIndex].x;
               this.effectSprites[0].drawY = this.allies[this.targetIndex].y;
            }

            // Hit timing is taken from the first sprite and shared by all of them.
            this.effectHitCount = this.effectSprites[0].getHitCount();
            this.effectFrameTimes = new int[this.effectHitCount];
            hitFrames = this.effectSprites[0].getHitFrames();

            for(int i = 0; i < this.effectFrameTimes.length; ++i) {
               // With frameDelay 2, hit frame 3 becomes 3 * 3 - 1 = 8, so the hit lands on the
               // ninth update of the effect.
               this.effectFrameTimes[i] = hitFrames[i] * (Sprite.frameDelay + 1) - 1;
            }

            // The end is the last frame index of action 0; the scaling is applied once after the
            // switch.
            this.effectEndFrame = this.effectSprites[0].animation.actions[0].frameCount - 1;
            break;
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 27:
         case 28:
         case 38:
         case 40:
         case 44:
         case 45:
            // Area effects cover every slot on the targeted side, living or dead; renderEffects
            // decides which are visible.
            if (state == 7) {
               this.effectSprites = new Sprite[this.enemies.length];
            } else {
               this.effectSprites = new Sprite[this.allies.length];
            }

            for(int i = 0; i < this.effectSprites.length; ++i) {
               this.effectSprites[i] = new Sprite();
               // Skill 45 is the only area skill whose sprites are flipped.
               if (this.skillId == 45) {
                  this.effectSprites[i].flipped = true;
               }

               this.effectSprites[i].load(Game.skills[this.skillId].imageName, Game.skills[this.skillId].dataName, Game.skills[this.skillId].resourcePack);
               if (state == 7) {
                  this.effectSprites[i].drawX = this.enemies[i].x;
                  this.effectSprites[i].drawY = this.enemies[i].y;
               } else {
                  this.effectSprites[i].drawX = this.allies[i].x;
                  this.effectSprites[i].drawY = this.allies[i].y;
               }
            }

            this.effectHitCount = this.effectSprites[0].getHitCount();
            this.effectFrameTimes = new int[this.effectHitCount];
            hitFrames = this.effectSprites[0].getHitFrames();

            for(int i = 0; i < this.effectFrameTimes.length; ++i) {
               this.effectFrameTimes[i] = hitFrames[i] * (Sprite.frameDelay + 1) - 1;
            }

            this.effectEndFrame = this.effectSprites[0].animation.actions[0].frameCount - 1;
            break;
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 42:
         case 43:
         case 46:
            this.effectSprites = new Sprite[1];
            this.effectSprites[0] = new Sprite();
            this.effectSprites[0].load(Game.skills[this.skillId].imageName, Game.skills[this.skillId].dataName, Game.skills[this.skillId].resourcePack);
            // Support skills play on the caster's side: over an enemy when an enemy casts (state
            // 16), over an ally otherwise.
            if (state == 16) {
               this.effectSprites[0].drawX = this.enemies[this.targetIndex].x;
               this.effectSprites[0].drawY = this.enemies[this.targetIndex].y;
            } else {
               this.effectSprites[0].drawX = this.allies[this.targetIndex].x;
               this.effectSprites[0].drawY = this.allies[this.targetIndex].y;
            }

            this.effectHitCount = this.effectSprites[0].getHitCount();
            this.effectFrameTimes = new int[this.effectHitCount];
            hitFrames = this.effectSprites[0].getHitFrames();

            for(int i = 0; i < this.effectFrameTimes.length; ++i) {
               this.effectFrameTimes[i] = hitFrames[i] * (Sprite.frameDelay + 1) - 1;
            }

            this.effectEndFrame = this.effectSprites[0].animation.actions[0].frameCount - 1;
      }

      // A 10-frame animation with frameDelay 2 ends after 9 * 3 = 27 updates.
      this.effectEndFrame *= Sprite.frameDelay + 1;
   }

   /**
    * Runs one update of a skill effect. It advances every effect sprite and applies the skill at
    * each precomputed hit time. When effectFrame reaches effectEndFrame it returns the caster to
    * idle and the battle to the gauge. Ally casts are also reported through game.onSkillUsed.
    */
   void updateEffect() {
      int i;
      int damage;
      for(i = 0; i < this.effectSprites.length; ++i) {
         this.effectSprites[i].nextFrame();
      }

      for(i = 0; i < this.effectFrameTimes.length; ++i) {
         if (this.effectFrame == this.effectFrameTimes[i]) {
            int j;
            // Enemy casts: types 0 and 1 damage allies, type 2 heals enemies, and type 3 applies
            // only skills 43 and 46, as buffs on enemies[targetIndex].
            if (state == 16) {
               if (Game.skills[this.skillId].type < 2) {
                  if (Game.skills[this.skillId].targetAll == 0) {
                     damage = this.calcSkillValue(this.targetIndex);
                     this.applyDamageToAlly(this.targetIndex, damage, this.effectHitCount, this.enemies[this.activeIndex].critRate);
                  } else {
                     for(j = 0; j < this.allies.length; ++j) {
                        if (!this.allies[j].dead) {
                           damage = this.calcSkillValue(j);
                           this.applyDamageToAlly(j, damage, this.effectHitCount, this.enemies[this.activeIndex].critRate);
                        }
                     }
                  }
               } else if (Game.skills[this.skillId].type == 2) {
                  if (Game.skills[this.skillId].targetAll == 0) {
                     damage = this.calcSkillValue(this.targetIndex);
                     this.applyHealToEnemy(this.targetIndex, damage, this.effectHitCount, this.enemies[this.activeIndex].critRate);
                  } else {
                     for(j = 0; j < this.enemies.length; ++j) {
                        if (!this.enemies[j].dead) {
                           damage = this.calcSkillValue(j);
                           this.applyHealToEnemy(j, damage, this.effectHitCount, this.enemies[this.activeIndex].critRate);
                        }
                     }
                  }
               } else if (Game.skills[this.skillId].type == 3) {
                  if (this.skillId == 43) {
                     // A re-buff first removes the old amount, so buffs refresh rather than stack.
                     // Magic attack 80 with percent 25 stores 20 and becomes 100; recasting
                     // subtracts 20, then adds a fresh 20.
                     if (this.enemies[this.targetIndex].magicAttackBuffTurns > 0) {
                        this.enemies[this.targetIndex].magicAttack -= this.enemies[this.targetIndex].magicAttackBuffAmount;
                     }

                     this.enemies[this.targetIndex].magicAttackBuffTurns = 3;
                     this.enemies[this.targetIndex].magicAttackBuffAmount = this.enemies[this.targetIndex].magicAttack * Game.skills[this.skillId].percent / 100;
                     this.enemies[this.targetIndex].magicAttack += this.enemies[this.targetIndex].magicAttackBuffAmount;
                  } else if (this.skillId == 46) {
                     if (this.enemies[this.targetIndex].critBuffTurns > 0) {
                        this.enemies[this.targetIndex].critRate -= this.enemies[this.targetIndex].critBuffAmount;
                     }

                     this.enemies[this.targetIndex].critBuffTurns = 3;
                     // The critical buff adds the skill's percent as flat points to critRate
                     // rather than a share of it.
                     this.enemies[this.targetIndex].critBuffAmount = Game.skills[this.skillId].percent;
                     this.enemies[this.targetIndex].critRate += this.enemies[this.targetIndex].critBuffAmount;
                  }
               }
            } else if (Game.skills[this.skillId].type < 2) {
               if (Game.skills[this.skillId].targetAll == 0) {
                  damage = this.calcSkillValue(this.targetIndex);
                  this.applyDamageToEnemy(this.targetIndex, damage, this.effectHitCount, this.allies[this.activeIndex].critRate);
               } else {
                  for(j = 0; j < this.enemies.length; ++j) {
                     if (!this.enemies[j].dead) {
                        damage = this.calcSkillValue(j);
                        this.applyDamageToEnemy(j, damage, this.effectHitCount, this.allies[this.activeIndex].critRate);
                     }
                  }
               }
            } else if (Game.skills[this.skillId].type == 2) {
               if (Game.skills[this.skillId].targetAll == 0) {
                  damage = this.calcSkillValue(this.targetIndex);
                  this.applyHealToAlly(this.targetIndex, damage, this.effectHitCount, this.allies[this.activeIndex].critRate);
               } else {
                  for(j = 0; j < this.allies.length; ++j) {
                     if (!this.allies[j].dead) {
                        damage = this.calcSkillValue(j);
                        this.applyHealToAlly(j, damage, this.effectHitCount, this.allies[this.activeIndex].critRate);
                     }
                  }
               }
            } else if (Game.skills[this.skillId].type == 3) {
               if (this.skillId != 29 && this.skillId != 30) {
                  if (this.skillId == 31 || this.skillId == 32 || this.skillId == 33) {
                     if (this.allies[this.targetIndex].critBuffTurns > 0) {
                        this.allies[this.targetIndex].critRate -= this.allies[this.targetIndex].critBuffAmount;
                     }

                     this.allies[this.targetIndex].critBuffTurns = 3;
                     this.allies[this.targetIndex].critBuffAmount = Game.skills[this.skillId].percent;
                     this.allies[this.targetIndex].critRate += this.allies[this.targetIndex].critBuffAmount;
                  }
               } else {
                  if (this.allies[this.targetIndex].defenseBuffTurns > 0) {
                     this.allies[this.targetIndex].defense -= this.allies[this.targetIndex].defenseBuffAmount;
                  }

                  this.allies[this.targetIndex].defenseBuffTurns = 3;
                  // Defense 40 with percent 25 stores 10 and becomes 50; tickStatusEffects later
                  // subtracts the stored 10.
                  this.allies[this.targetIndex].defenseBuffAmount = this.allies[this.targetIndex].defense * Game.skills[this.skillId].percent / 100;
                  this.allies[this.targetIndex].defense += this.allies[this.targetIndex].defenseBuffAmount;
               }
            } else if (Game.skills[this.skillId].type == 4) {
               // Revival sets HP and MP to 10 percent of max and returns the ally to action 0 so
               // it can act again.
               this.allies[this.targetIndex].dead = false;
               this.allies[this.targetIndex].hp = this.allies[this.targetIndex].maxHp * 10 / 100;
               this.allies[this.targetIndex].mp = this.allies[this.targetIndex].maxMp * 10 / 100;
               this.allies[this.targetIndex].setAction(0);
            }
         }
      }

      ++this.effectFrame;
      // When the effect ends, an enemy caster only returns to idle; an ally caster also reports
      // the skill use before idling.
      if (this.effectFrame == this.effectEndFrame) {
         if (state == 16) {
            this.enemies[this.activeIndex].setAction(0);
         } else {
            this.game.onSkillUsed(this.allies[this.activeIndex].id, this.skillId);
            this.allies[this.activeIndex].setAction(0);
         }

         this.setState((byte)1);
      }

   }

   /**
    * Draws the current effect sprites. Single-target skills and skill 10 always show every sprite.
    * Area skills show a sprite only if the fighter under it is alive, with the side chosen by who
    * cast (state 16 for enemies) and whether the skill damages (type below 2).
    */
   void renderEffects(Graphics g) {
      int[] spriteSortOrder = new int[this.effectSprites.length];

      int i;
      for(i = 0; i < spriteSortOrder.length; ++i) {
         spriteSortOrder[i] = i;
      }

      for(i = 0; i < spriteSortOrder.length - 1; ++i) {
         for(int j = i + 1; j < spriteSortOrder.length; ++j) {
            if (this.effectSprites[i].drawY > this.effectSprites[j].drawY) {
               int tempIndex = spriteSortOrder[i];
               spriteSortOrder[i] = spriteSortOrder[j];
               spriteSortOrder[j] = tempIndex;
            }
         }
      }

      for(i = 0; i < spriteSortOrder.length; ++i) {
         if (Game.skills[this.skillId].targetAll == 0 || this.skillId == 10 || (state == 16 ? (Game.skills[this.skillId].type < 2 ? !this.allies[spriteSortOrder[i]].dead : !this.enemies[spriteSortOrder[i]].dead) : (Game.skills[this.skillId].type < 2 ? !this.enemies[spriteSortOrder[i]].dead : !this.allies[spriteSortOrder[i]].dead))) {
            this.effectSprites[spriteSortOrder[i]].draw(g);
         }
      }

   }

   /**
    * Gives the raw value for one target before hits are split. Types 0 and 1 take the caster's
    * attack or magic attack times percent / 100 plus basePower, minus the target's defense or
    * magic defense. Type 2 heals skip the defense term; other types give 0. Magic attack 80,
    * percent 150, basePower 20 against magic defense 40 gives 120 + 20 - 40 = 100.
    */
   int calcSkillValue(int targetIndex) {
      int damage = 0;
      if (state == 16) {
         if (Game.skills[this.skillId].type == 0) {
            damage = this.enemies[this.activeIndex].attack * Game.skills[this.skillId].percent / 100 + Game.skills[this.skillId].basePower - this.allies[targetIndex].defense;
         } else if (Game.skills[this.skillId].type == 1) {
            damage = this.enemies[this.activeIndex].magicAttack * Game.skills[this.skillId].percent / 100 + Game.skills[this.skillId].basePower - this.allies[targetIndex].magicDefense;
         } else if (Game.skills[this.skillId].type == 2) {
            damage = this.enemies[this.activeIndex].magicAttack * Game.skills[this.skillId].percent / 100 + Game.skills[this.skillId].basePower;
         }
      } else if (Game.skills[this.skillId].type == 0) {
         damage = this.allies[this.activeIndex].attack * Game.skills[this.skillId].percent / 100 + Game.skills[this.skillId].basePower - this.enemies[targetIndex].defense;
      } else if (Game.skills[this.skillId].type == 1) {
         damage = this.allies[this.activeIndex].magicAttack * Game.skills[this.skillId].percent / 100 + Game.skills[this.skillId].basePower - this.enemies[targetIndex].magicDefense;
      } else if (Game.skills[this.skillId].type == 2) {
         damage = this.allies[this.activeIndex].magicAttack * Game.skills[this.skillId].percent / 100 + Game.skills[this.skillId].basePower;
      }

      return damage;
   }

   /**
    * Chooses the acting enemy's move and starts it by a state change: 13 walks up for a melee hit,
    * 14 attacks in place when the enemy has an effect sprite, and 16 casts a skill. Enemy 0 of an
    * encounter battle follows the table picked by aiPattern; every other enemy uses its own
    * skillChance and skill.
    */
   public void enemyTurn() {
      if (this.encounter && this.activeIndex == 0) {
         ++this.turnCounter;
         int roll;
         switch (this.aiPattern) {
            case 0:
               roll = Util.random(0, 100);
               // A roll below skillChance picks the monster's skill; with skillChance 30, rolls 0
               // to 29 cast.
               if (roll < this.enemies[this.activeIndex].skillChance) {
                  this.skillId = this.enemies[this.activeIndex].skillId;
                  this.targetAll = Game.skills[this.enemies[this.activeIndex].skillId].targetAll;
                  // Without enough MP the enemy makes a normal attack instead.
                  if (this.enemies[this.activeIndex].mp < Game.calcMpCost(this.enemies[this.activeIndex].level, Game.skills[this.enemies[this.activeIndex].skillId].mpCost)) {
                     do {
                        // Targets are redrawn until a living ally comes up. At least one ally is
                        // alive here, because update's defeat check moves to state 18 before this
                        // runs.
                        this.targetIndex = Util.random(0, this.allies.length);
                     } while(this.allies[this.targetIndex].dead);

                     if (this.enemyEffects[this.activeIndex] != null) {
                        this.setState((byte)14);
                     } else {
                        this.setState((byte)13);
                     }
                  } else {
                     do {
                        this.targetIndex = Util.random(0, this.allies.length);
                     } while(this.allies[this.targetIndex].dead);

                     // Heal and buff skills (types 2 and 3) aim at the caster itself, an index
                     // into enemies.
                     if (Game.skills[this.enemies[this.activeIndex].skillId].type == 2 || Game.skills[this.enemies[this.activeIndex].skillId].type == 3) {
                        this.targetIndex = this.activeIndex;
                     }

                     this.enemies[this.activeIndex].mp -= Game.calcMpCost(this.enemies[this.activeIndex].level, Game.skills[this.enemies[this.activeIndex].skillId].mpCost);
                     this.setState((byte)16);
                  }
               } else {
                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  if (this.enemyEffects[this.activeIndex] != null) {
                     this.setState((byte)14);
                  } else {
                     this.setState((byte)13);
                  }
               }
               break;
            case 1:
               // Pattern 1 cycles on turnCounter % 3. It casts skill 35 aimed at index 0, then has
               // a 30 percent chance of skill 29 on a random ally. Then it casts skill 32 on index
               // 0 only below 30 percent HP (under 150 of 500); any unmet branch attacks. Table
               // skills spend no MP.
               if (this.turnCounter % 3 == 0) {
                  this.skillId = 35;
                  this.targetAll = Game.skills[35].targetAll;
                  this.targetIndex = 0;
                  this.setState((byte)16);
               } else if (this.turnCounter % 3 == 1) {
                  roll = Util.random(0, 100);
                  if (roll < 30) {
                     this.skillId = 29;
                     this.targetAll = Game.skills[29].targetAll;

                     do {
                        this.targetIndex = Util.random(0, this.allies.length);
                     } while(this.allies[this.targetIndex].dead);

                     this.setState((byte)16);
                  } else {
                     do {
                        this.targetIndex = Util.random(0, this.allies.length);
                     } while(this.allies[this.targetIndex].dead);

                     if (this.enemyEffects[this.activeIndex] != null) {
                        this.setState((byte)14);
                     } else {
                        this.setState((byte)13);
                     }
                  }
               } else if (this.turnCounter % 3 == 2 && this.enemies[this.activeIndex].hp < this.enemies[this.activeIndex].maxHp * 30 / 100) {
                  this.skillId = 32;
                  this.targetAll = Game.skills[32].targetAll;
                  this.targetIndex = 0;
                  this.setState((byte)16);
               } else {
                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  if (this.enemyEffects[this.activeIndex] != null) {
                     this.setState((byte)14);
                  } else {
                     this.setState((byte)13);
                  }
               }
               break;
            case 2:
               // Pattern 2: rolls below 25 cast skill 15 on a random living ally; the rest attack.
               roll = Util.random(0, 100);
               if (roll < 25) {
                  this.skillId = 15;
                  this.targetAll = Game.skills[15].targetAll;

                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  this.setState((byte)16);
               } else {
                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  if (this.enemyEffects[this.activeIndex] != null) {
                     this.setState((byte)14);
                  } else {
                     this.setState((byte)13);
                  }
               }
               break;
            case 3:
               // Pattern 3: the first turn of each cycle attacks. The second rolls below 30 for
               // skill 41 on a random ally or 30 to 39 for skill 46 on index 0. The third casts
               // skill 43 on index 0 below 30 percent HP.
               if (this.turnCounter % 3 != 0) {
                  if (this.turnCounter % 3 == 1) {
                     roll = Util.random(0, 100);
                     if (roll < 30) {
                        this.skillId = 41;
                        this.targetAll = Game.skills[41].targetAll;

                        do {
                           this.targetIndex = Util.random(0, this.allies.length);
                        } while(this.allies[this.targetIndex].dead);

                        this.setState((byte)16);
                     } else if (roll < 40) {
                        this.skillId = 46;
                        this.targetAll = Game.skills[46].targetAll;
                        this.targetIndex = 0;
                        this.setState((byte)16);
                     } else {
                        do {
                           this.targetIndex = Util.random(0, this.allies.length);
                        } while(this.allies[this.targetIndex].dead);

                        if (this.enemyEffects[this.activeIndex] != null) {
                           this.setState((byte)14);
                        } else {
                           this.setState((byte)13);
                        }
                     }
                  } else if (this.turnCounter % 3 == 2 && this.enemies[this.activeIndex].hp < this.enemies[this.activeIndex].maxHp * 30 / 100) {
                     this.skillId = 43;
                     this.targetAll = Game.skills[43].targetAll;
                     this.targetIndex = 0;
                     this.setState((byte)16);
                  } else {
                     do {
                        this.targetIndex = Util.random(0, this.allies.length);
                     } while(this.allies[this.targetIndex].dead);

                     if (this.enemyEffects[this.activeIndex] != null) {
                        this.setState((byte)14);
                     } else {
                        this.setState((byte)13);
                     }
                  }
               } else {
                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  if (this.enemyEffects[this.activeIndex] != null) {
                     this.setState((byte)14);
                  } else {
                     this.setState((byte)13);
                  }
               }
               break;
            case 4:
               // Pattern 4: rolls below 25 cast skill 41 and rolls 25 to 34 cast skill 44, each on
               // a random living ally; the rest attack.
               roll = Util.random(0, 100);
               if (roll < 25) {
                  this.skillId = 41;
                  this.targetAll = Game.skills[41].targetAll;

                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  this.setState((byte)16);
               } else if (roll < 35) {
                  this.skillId = 44;
                  this.targetAll = Game.skills[44].targetAll;

                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  this.setState((byte)16);
               } else {
                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  if (this.enemyEffects[this.activeIndex] != null) {
                     this.setState((byte)14);
                  } else {
                     this.setState((byte)13);
                  }
               }
               break;
            case 5:
               // Pattern 5: rolls below 25 cast skill 42 aimed at index 0; the rest attack.
               roll = Util.random(0, 100);
               if (roll < 25) {
                  this.skillId = 42;
                  this.targetAll = Game.skills[42].targetAll;
                  this.targetIndex = 0;
                  this.setState((byte)16);
               } else {
                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  if (this.enemyEffects[this.activeIndex] != null) {
                     this.setState((byte)14);
                  } else {
                     this.setState((byte)13);
                  }
               }
               break;
            case 6:
               // Pattern 6: rolls below 25 cast skill 42 at index 0, rolls 25 to 39 cast skill 47
               // on a random living ally, and the rest attack.
               roll = Util.random(0, 100);
               if (roll < 25) {
                  this.skillId = 42;
                  this.targetAll = Game.skills[42].targetAll;
                  this.targetIndex = 0;
                  this.setState((byte)16);
               } else if (roll < 40) {
                  this.skillId = 47;
                  this.targetAll = Game.skills[47].targetAll;

                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  this.setState((byte)16);
               } else {
                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  if (this.enemyEffects[this.activeIndex] != null) {
                     this.setState((byte)14);
                  } else {
                     this.setState((byte)13);
                  }
               }
               break;
            case 7:
               // Pattern 7: rolls below 20 cast skill 41 on a random ally, rolls 20 to 29 cast
               // skill 46 at index 0, and the rest attack.
               roll = Util.random(0, 100);
               if (roll < 20) {
                  this.skillId = 41;
                  this.targetAll = Game.skills[41].targetAll;

                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  this.setState((byte)16);
               } else if (roll < 30) {
                  this.skillId = 46;
                  this.targetAll = Game.skills[46].targetAll;
                  this.targetIndex = 0;
                  this.setState((byte)16);
               } else {
                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  if (this.enemyEffects[this.activeIndex] != null) {
                     this.setState((byte)14);
                  } else {
                     this.setState((byte)13);
                  }
               }
               break;
            case 8:
               // Pattern 8: rolls below 20 cast skill 42 at index 0, rolls 20 to 29 cast skill 45
               // on a random ally, and the rest attack.
               roll = Util.random(0, 100);
               if (roll < 20) {
                  this.skillId = 42;
                  this.targetAll = Game.skills[42].targetAll;
                  this.targetIndex = 0;
                  this.setState((byte)16);
               } else if (roll < 30) {
                  this.skillId = 45;
                  this.targetAll = Game.skills[45].targetAll;

                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  this.setState((byte)16);
               } else {
                  do {
                     this.targetIndex = Util.random(0, this.allies.length);
                  } while(this.allies[this.targetIndex].dead);

                  if (this.enemyEffects[this.activeIndex] != null) {
                     this.setState((byte)14);
                  } else {
                     this.setState((byte)13);
                  }
               }
               break;
            default:
               // Any other pattern value only attacks a random living ally.
               do {
                  this.targetIndex = Util.random(0, this.allies.length);
               } while(this.allies[this.targetIndex].dead);

               if (this.enemyEffects[this.activeIndex] != null) {
                  this.setState((byte)14);
               } else {
                  this.setState((byte)13);
               }
         }
      } else {
         // Generic enemies: the same skill roll, MP check and self-targeting rule as pattern 0,
         // applied to every enemy not driven by a table.
         int roll = Util.random(0, 100);
         if (roll < this.enemies[this.activeIndex].skillChance) {
            this.skillId = this.enemies[this.activeIndex].skillId;
            this.targetAll = Game.skills[this.enemies[this.activeIndex].skillId].targetAll;
            if (this.enemies[this.activeIndex].mp < Game.calcMpCost(this.enemies[this.activeIndex].level, Game.skills[this.enemies[this.activeIndex].skillId].mpCost)) {
               do {
                  this.targetIndex = Util.random(0, this.allies.length);
               } while(this.allies[this.targetIndex].dead);

               if (this.enemyEffects[this.activeIndex] != null) {
                  this.setState((byte)14);
               } else {
                  this.setState((byte)13);
               }
            } else {
               do {
                  this.targetIndex = Util.random(0, this.allies.length);
               } while(this.allies[this.targetIndex].dead);

               if (Game.skills[this.enemies[this.activeIndex].skillId].type == 2 || Game.skills[this.enemies[this.activeIndex].skillId].type == 3) {
                  this.targetIndex = this.activeIndex;
               }

               this.enemies[this.activeIndex].mp -= Game.calcMpCost(this.enemies[this.activeIndex].level, Game.skills[this.enemies[this.activeIndex].skillId].mpCost);
               this.setState((byte)16);
            }
         } else {
            do {
               this.targetIndex = Util.random(0, this.allies.length);
            } while(this.allies[this.targetIndex].dead);

            if (this.enemyEffects[this.activeIndex] != null) {
               this.setState((byte)14);
            } else {
               this.setState((byte)13);
            }
         }
      }

   }

   /**
    * Finishes the battle by copying each ally's HP and MP back to its party member. On a win it
    * plays action 4 for living allies, grants experience to every ally, adds drops and money, and
    * waits in state 17 for the messages. A loss or escape goes straight to state 18.
    */
   public void endBattle(boolean won) {
      fixedEnemies = false;
      this.won = won;

      for(int i = 0; i < this.allies.length; ++i) {
         int memberIndex = this.game.findMemberIndex(this.allies[i].id);
         this.game.members[memberIndex].hp = this.allies[i].hp;
         this.game.members[memberIndex].mp = this.allies[i].mp;
         // A member ending at 0 HP leaves the battle with 10 percent of max: maxHp 180 gives 18.
         if (this.game.members[memberIndex].hp < 1) {
            this.game.members[memberIndex].hp = this.game.members[memberIndex].maxHp * 10 / 100;
         }
      }

      if (won) {
         for(int i = 0; i < this.allies.length; ++i) {
            if (!this.allies[i].dead) {
               this.allies[i].setAction(4);
            }
         }

         // Encounter battles grant the preset expGained. Random battles grant the sum of expValue,
         // e.g. two level 5 enemies give 70 + 70 = 140. The full amount goes to every ally, fallen
         // ones included, rather than being split.
         if (this.encounter) {
            this.game.showMessage("得到经验:" + this.expGained, 0, true);

            for(int i = 0; i < this.allies.length; ++i) {
               this.game.addExp(this.allies[i].id, this.expGained);
            }
         } else {
            int totalExp = 0;

            for(int i = 0; i < this.enemies.length; ++i) {
               totalExp += this.enemies[i].expValue;
            }

            this.game.showMessage("得到经验:" + totalExp, 0, true);

            for(int i = 0; i < this.allies.length; ++i) {
               this.game.addExp(this.allies[i].id, totalExp);
            }
         }

         // moneyGained is reset, then dropLoot adds to it for every enemy before the total is
         // banked and announced.
         this.moneyGained = 0;

         for(int i = 0; i < this.enemies.length; ++i) {
            this.dropLoot(this.enemies[i].id, this.enemies[i].level);
         }

         Game.inventory.money += this.moneyGained;
         this.game.showMessage("得到金钱:" + this.moneyGained, 0, true);
         this.setState((byte)17);
      } else {
         this.setState((byte)18);
      }

   }

   /**
    * Counts the kill for quests, then finds the first drop entry matching the monster id and level
    * tier, adds its money and rolls each item. In encounter battles, an enemy whose id equals
    * enemyTypeIndex gets one weighted equipment pick; others roll each piece on its own. Without a
    * matching entry only a console line is printed.
    */
   public void dropLoot(int enemyId, int enemyLevel) {
      int i;
      int i2;
      // count the kill towards every active quest that targets this enemy
      for(i = 0; i < Game.activeQuests.size(); ++i) {
         for(i2 = 0; i2 < ((ItemEntry)Game.activeQuests.elementAt(i)).progress.length; ++i2) {
            // Quest targets are stored in pairs, so target i's enemy id sits at targets[i * 2] and
            // progress[i] counts its kills.
            if (Game.quests[((ItemEntry)Game.activeQuests.elementAt(i)).id].targets[i2 * 2] == enemyId) {
               ((ItemEntry)Game.activeQuests.elementAt(i)).progress[i2]++;
            }
         }
      }

      // Tier groups levels in fives: levels 1 to 5 give 0 and 6 to 10 give 1. Level -1 gives -2 /
      // 5, which truncates to 0.
      int tier = (enemyLevel - 1) / 5;
      if (tier < 0) {
         tier = 0;
      }

      boolean droppedFixed = false;

      for(i2 = 0; i2 < Game.drops.length; ++i2) {
         if (Game.drops[i2].monsterId == enemyId && Game.drops[i2].tier == tier) {
            droppedFixed = true;
            this.moneyGained += Game.drops[i2].money;

            int dropIndex;
            // itemDrops holds pairs of item id and percent chance; each pair is rolled on its own,
            // and a chance of 35 succeeds when the roll is below 35.
            for(dropIndex = 0; dropIndex < Game.drops[i2].itemDrops.length / 2; ++dropIndex) {
               if (Util.random(0, 100) < Game.drops[i2].itemDrops[dropIndex * 2 + 1]) {
                  this.game.addItem(Game.drops[i2].itemDrops[dropIndex * 2], 1);
               }
            }

            if (this.encounter && enemyId == this.enemyTypeIndex) {
               // the boss always drops exactly one piece, picked by weight
               int totalWeight = 0;

               for(int j = 0; j < Game.drops[i2].equipmentDrops.length / 2; ++j) {
                  totalWeight += Game.drops[i2].equipmentDrops[j * 2 + 1];
               }

               // With weights 60, 30 and 10 the total is 100. A roll of 75 is not below 60, so it
               // drops to 15, which is below 30, and the second piece is given.
               int roll = Util.random(0, totalWeight);

               for(dropIndex = 0; dropIndex < Game.drops[i2].equipmentDrops.length / 2; ++dropIndex) {
                  if (roll < Game.drops[i2].equipmentDrops[dropIndex * 2 + 1]) {
                     this.game.addEquipment(Game.drops[i2].equipmentDrops[dropIndex * 2], 1);
                     break;
                  }

                  roll -= Game.drops[i2].equipmentDrops[dropIndex * 2 + 1];
               }

               return;
            }

            // Other enemies roll each equipment pair like the item pairs, so they may get several
            // pieces or none.
            for(dropIndex = 0; dropIndex < Game.drops[i2].equipmentDrops.length / 2; ++dropIndex) {
               if (Util.random(0, 100) < Game.drops[i2].equipmentDrops[dropIndex * 2 + 1]) {
                  this.game.addEquipment(Game.drops[i2].equipmentDrops[dropIndex * 2], 1);
               }
            }

            return;
         }
      }

      // Reached only when no entry matched; the printed line carries the monster id and tier.
      if (!droppedFixed) {
         System.out.println("没有掉落" + enemyId + "   " + tier);
      }

   }

   /**
    * Counts down each of the four buffs at the start of the fighter's turn and removes the stored
    * amount when the last turn ends. A buff set to 3 goes from 3 to 2 to 1 over two turns and is
    * removed on the third, so it covers two full actions after the cast.
    */
   public void tickStatusEffects(Fighter f) {
      if (f.defenseBuffTurns > 1) {
         --f.defenseBuffTurns;
      } else if (f.defenseBuffTurns == 1) {
         f.defenseBuffTurns = 0;
         f.defense -= f.defenseBuffAmount;
         f.defenseBuffAmount = 0;
      }

      if (f.magicDefenseBuffTurns > 1) {
         --f.magicDefenseBuffTurns;
      } else if (f.magicDefenseBuffTurns == 1) {
         f.magicDefenseBuffTurns = 0;
         f.magicDefense -= f.magicDefenseBuffAmount;
         f.magicDefenseBuffAmount = 0;
      }

      if (f.critBuffTurns > 1) {
         --f.critBuffTurns;
      } else if (f.critBuffTurns == 1) {
         f.critBuffTurns = 0;
         f.critRate -= f.critBuffAmount;
         f.critBuffAmount = 0;
      }

      if (f.magicAttackBuffTurns > 1) {
         --f.magicAttackBuffTurns;
      } else if (f.magicAttackBuffTurns == 1) {
         f.magicAttackBuffTurns = 0;
         f.magicAttack -= f.magicAttackBuffAmount;
         f.magicAttackBuffAmount = 0;
      }

   }
}
