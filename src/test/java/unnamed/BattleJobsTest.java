/*
 * Plays each part of a battle through the real Game, using the Play driver. Each test builds a
 * fresh game and reaches a battle in one of three ways: through /start.s, through a one-line
 * script, or by jumping the script position. Most tests fix the random roll so that choices and
 * damage come out the same every run. Turns are forced by setting gauges to 300, and keys are sent
 * through press, which also steps one frame. The checks read BattleScene.state and the fighters'
 * numbers, and also read the game's message queue, dialog text and inventory.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test for each job of a battle, played through the game as GameMIDlet starts it. */
public class BattleJobsTest {
   /**
    * Key codes taken from Play, so that the key presses read short.
    */
   static final int FIRE = Play.FIRE, UP = Play.UP, DOWN = Play.DOWN, BACK = Play.BACK;

   @Test
   public void theStartShowsTheFirstDialogAndFireLeadsIntoTheFirstBattle() {
      Play p = new Play();
      // The first frame starts /start.s and stops on its first dialog line.
      p.step();
      assertEquals(1, Game.dialogState);
      assertEquals("放学路上，树林里传来了狼嚎。", p.game.dialogText);
      // FIRE closes the dialog, and the next frame runs the battle command, which also takes one
      // quest on.
      p.press(FIRE);
      p.step();
      assertEquals(Game.BATTLE_STATE, p.game.state);
      assertEquals(1, Game.activeQuests.size());
      // one loading stage per frame, then the gauge phase
      for(int i = 0; i < 5; ++i) {
         assertEquals(0, BattleScene.state);
         p.step();
      }
      // The gauge phase follows within two frames of the loading stages.
      p.until(() -> BattleScene.state == 1, 2);
      assertEquals(2, Game.screenMode);
      // The battle keeps where the story goes on afterwards: /start.s at parameter 3.
      assertEquals("/start.s", p.battle.nextScene);
      assertEquals(3, p.battle.nextSceneParam);
      assertEquals(3, p.battle.allies.length);
      // The roll is not fixed here, so the wolf count may be either two or three.
      assertTrue(p.battle.enemies.length == 2 || p.battle.enemies.length == 3);
      // the first member's placeholder stands in its slot
      p.step();
      Fighter hero = p.battle.allies[0];
      int[] pixel = new int[1];
      // Reads back one painted pixel, 10 above the leader's draw point, from the picture the frame
      // just painted.
      p.screen.getRGB(pixel, 0, 1, hero.drawX, hero.drawY - 10, 1, 1);
      assertEquals(0x3060FF, pixel[0] & 0xFFFFFF);
   }

   @Test
   public void theFastestFighterActsFirstAndAlliesBeforeEnemiesOnATie() {
      // Per Play, WOLVES with the roll 20 gives three wolves.
      Play p = Play.battle(Play.WOLVES, 20);
      p.clearGauges();
      // The second ally ties the wolves at speed 30 and outpaces the other two allies.
      int[] speeds = {10, 30, 20};
      for(int i = 0; i < 3; ++i) {
         p.battle.allies[i].speed = speeds[i];
         p.battle.enemies[i].speed = 30;
      }
      // Leaves the gauge phase on the first update in which some gauge passes 300.
      p.until(() -> BattleScene.state != 1, 20);
      assertEquals(2, BattleScene.state);
      assertEquals(1, p.battle.activeIndex);
      // The acting ally's gauge is reset to 0 as its turn starts.
      assertEquals(0, p.battle.allies[1].gauge);
      // the enemies would have passed 300 on the same update, but allies are checked first
      assertEquals(300, p.battle.enemies[0].gauge);
   }

   @Test
   public void anAttackSkipsTheFallenWalksInHitsOnItsFramesAndWalksBack() {
      // three wolves at level 1: 70 HP, defence 5
      Play p = Play.battle(Play.WOLVES, 20);
      // Fells the first wolf and waits until its dead flag is set.
      p.battle.applyDamageToEnemy(0, 1000, 1, 0);
      p.until(() -> p.battle.enemies[0].dead, 10);
      p.turnOf(0);
      p.press(FIRE);
      assertEquals(10, BattleScene.state);
      // The target pick opens on the first living wolf, index 1, and skips the fallen index 0.
      assertEquals(1, p.battle.targetIndex);
      p.press(UP);
      assertEquals(2, p.battle.targetIndex);
      p.press(DOWN);
      assertEquals(1, p.battle.targetIndex);
      p.press(FIRE);
      assertEquals(3, BattleScene.state);
      Fighter hero = p.battle.allies[0];
      int home = hero.x;
      p.until(() -> BattleScene.state == 4, 10);
      // While walking in, the hero is drawn to the left of its home x.
      assertTrue(hero.drawX < home);
      p.until(() -> BattleScene.state == 5, 20);
      // attack 42 - defence 5 = 37 at 100%, in two hits of 18
      assertEquals(70 - 36, p.battle.enemies[1].hp);
      p.until(() -> BattleScene.state == 1, 10);
      // Once back in the gauge phase, the hero stands at home again in action 0.
      assertEquals(home, hero.drawX);
      assertEquals(0, hero.action);
   }

   @Test
   public void skillsCostMpAndAttackHealBuffAndReviveOnlyTheFallen() {
      Play p = Play.battle(Play.WOLVES, 20);
      BattleScene b = p.battle;
      p.turnOf(1);
      p.command(1);
      assertEquals(6, BattleScene.state);
      assertArrayEquals(new String[]{"火球术", "回春", "鹰眼", "复苏", "暴风雪"}, b.skillMenu.items);
      int mp = b.allies[1].mp;
      // With MP at 0, choosing the fire ball only queues the refusal message.
      b.allies[1].mp = 0;
      p.press(FIRE);
      assertEquals("法力值不够", p.game.messageQueue.elementAt(0));
      // FIRE clears the message and returns to the skill menu, not to the commands.
      p.press(FIRE);
      assertEquals(6, BattleScene.state);
      b.allies[1].mp = mp;
      // fire ball: magic attack 44 * 120% + 20 - 5 = 67, in three hits of 22
      p.press(FIRE);
      p.press(FIRE);
      assertEquals(7, BattleScene.state);
      // The MP paid is Game.calcMpCost(3, 8).
      assertEquals(mp - Game.calcMpCost(3, 8), b.allies[1].mp);
      p.until(() -> BattleScene.state == 1, 30);
      // 67 / 3 = 22 per hit, so the wolf keeps 70 - 66 = 4.
      assertEquals(70 - 66, b.enemies[0].hp);
      // heal on the first member: 44 * 60% + 40
      b.allies[0].hp = 100;
      p.skill(1, 1);
      // UP moves the pick onto the first member.
      p.press(UP);
      p.press(FIRE);
      p.until(() -> BattleScene.state == 1, 30);
      // 44 * 60 / 100 = 26, plus 40 gives 66, so 100 becomes 166.
      assertEquals(166, b.allies[0].hp);
      // a critical buff on itself, for three turns
      p.skill(1, 2);
      p.press(FIRE);
      p.until(() -> BattleScene.state == 1, 30);
      assertEquals(5 + 20, b.allies[1].critRate);
      assertEquals(3, b.allies[1].critBuffTurns);
      // revive: refused on the living, then brings back the fallen third member at 10%
      b.applyDamageToAlly(2, 1000, 1, 0);
      p.until(() -> b.allies[2].dead, 10);
      p.skill(1, 3);
      p.press(FIRE);
      // The first pick lands on a living member, so the revive is refused.
      assertEquals("这个同学还活着", p.game.messageQueue.elementAt(0));
      p.press(FIRE);
      // After the message, the game stays in the revive target pick, state 11.
      assertEquals(11, BattleScene.state);
      p.press(DOWN);
      p.press(FIRE);
      p.until(() -> BattleScene.state == 1, 30);
      assertFalse(b.allies[2].dead);
      // A tenth of the third member's 230 HP is 23.
      assertEquals(23, b.allies[2].hp);
   }

   @Test
   public void anItemIsListedWithItsCountRestoresAndIsUsedUp() {
      Play p = Play.battle(Play.WOLVES, 20);
      BattleScene b = p.battle;
      b.allies[0].hp = 50;
      b.allies[0].mp = 10;
      p.turnOf(0);
      // Opens the item list and its selection starts on the first entry.
      p.command(2);
      assertEquals(8, BattleScene.state);
      assertArrayEquals(new String[]{"草药", "灵泉水", "回魂香", "大还丹"}, b.itemMenu.items);
      // itemNames holds each item's count as text, in the same order as the menu entries.
      assertArrayEquals(new String[]{"3", "2", "1", "1"}, b.itemNames);
      // the last one heals everybody: 40 + 20% HP, 10 + 10% MP
      for(int i = 0; i < 3; ++i) {
         // Three presses of DOWN reach the fourth entry.
         p.press(DOWN);
      }
      p.press(FIRE);
      p.press(FIRE);
      assertEquals(9, BattleScene.state);
      p.until(() -> BattleScene.state == 1, 20);
      // 20% of 260 is 52, and 10% of the MP is 6.
      assertEquals(50 + 40 + 52, b.allies[0].hp);
      assertEquals(10 + 10 + 6, b.allies[0].mp);
      // The last one is used up, so its entry leaves the inventory.
      assertEquals(3, Game.inventory.entries.size());
      // the menu opens again on its first entry, and back returns to the commands
      p.turnOf(0);
      p.command(2);
      assertEquals(0, b.itemMenu.selectedIndex);
      assertEquals(3, b.itemMenu.items.length);
      p.press(BACK);
      // BACK returns to the command menu, which keeps the item command selected.
      assertEquals(2, BattleScene.state);
      assertEquals(2, b.commandIndex);
      // With an empty inventory, choosing items only shows a message, and the turn stays on the
      // command menu.
      Game.inventory.entries.removeAllElements();
      p.press(FIRE);
      assertEquals("没有道具", p.game.messageQueue.elementAt(0));
      assertEquals(2, BattleScene.state);
   }

   @Test
   public void fleeingEndsTheBattleOnAGoodRollCostsTheTurnOnABadOneAndABossRefuses() {
      // With the roll 20, the flee from the first battle succeeds.
      Play p = Play.firstBattle(20);
      p.turnOf(0);
      p.command(3);
      p.until(() -> p.game.state == 5, 20);
      p.step();
      assertEquals("赶跑了野兽，前面就是古墓了。", p.game.dialogText);
      // Fleeing earns no money: the sum stays at 100.
      assertEquals(100, Game.inventory.money);

      // The roll 90 fails the flee and spends the turn, so the game goes back to the gauge phase.
      Play unlucky = Play.battle(Play.WOLVES, 90);
      unlucky.turnOf(0);
      unlucky.command(3);
      assertEquals("逃跑失败", unlucky.game.messageQueue.elementAt(0));
      assertEquals(1, BattleScene.state);

      // Against a boss the flee is refused, and the command menu stays.
      Play boss = Play.battle(Play.BOSS, 20);
      boss.turnOf(0);
      boss.command(3);
      assertEquals("头目战无法逃跑", boss.game.messageQueue.elementAt(0));
      assertEquals(2, BattleScene.state);
   }

   @Test
   public void enemiesCastOrAttackByChanceWithAnMpFallbackOrByTheirPattern() {
      // two wolves: skill 41 at a 20% chance, the roll 0 takes it
      Play p = Play.battle(Play.WOLVES, 0);
      p.enemyTurnOf(0);
      assertEquals(16, BattleScene.state);
      assertEquals(41, p.battle.skillId);
      // The caster pays Game.calcMpCost(1, 6) out of its 20 MP.
      assertEquals(20 - Game.calcMpCost(1, 6), p.battle.enemies[0].mp);
      p.until(() -> BattleScene.state == 1, 30);
      assertTrue(p.battle.allies[0].hp < 260);
      // With no MP the second wolf attacks instead, going to state 13 rather than 16.
      p.battle.enemies[1].mp = 0;
      p.enemyTurnOf(1);
      assertEquals(13, BattleScene.state);
      // pattern 6 casts skill 47 on rolls 25 to 39, on one ally
      Play boss = Play.battle(Play.BOSS, 30);
      boss.enemyTurnOf(0);
      assertEquals(16, BattleScene.state);
      assertEquals(47, boss.battle.skillId);
      // The effect is drawn at the x of the third ally, the one the skill hits.
      assertEquals(boss.battle.allies[2].x, boss.battle.effectSprites[0].drawX);
      boss.until(() -> BattleScene.state == 1, 30);
      assertTrue(boss.battle.allies[2].hp < 230);
      // on rolls below 25 it heals itself, whichever ally the roll would aim at
      Play healer = Play.battle(Play.BOSS, 20);
      healer.battle.enemies[0].hp = 100;
      healer.enemyTurnOf(0);
      assertEquals(42, healer.battle.skillId);
      // The heal effect is drawn on the boss's own x, not on any ally.
      assertEquals(healer.battle.enemies[0].x, healer.battle.effectSprites[0].drawX);
      healer.until(() -> BattleScene.state == 1, 30);
      assertTrue(healer.battle.enemies[0].hp > 100);
   }

   @Test
   public void aWinPaysExperienceMoneyDropsAndQuestProgressThenTheStoryGoesOn() {
      // the first battle of /start.s: two wolves at level 1
      Play p = Play.firstBattle(0);
      assertEquals(2, p.battle.enemies.length);
      // Keeps the slash effect so that its image can be checked after the battle.
      Sprite slash = p.battle.allyEffects[2];
      // the earthquake fells both
      p.skill(0, 4);
      p.press(FIRE);
      p.until(() -> BattleScene.state == 17, 60);
      // level 1 is worth 10 each
      assertEquals("得到经验:20", p.game.messageQueue.elementAt(0));
      assertEquals("得到金钱:40", p.game.messageQueue.elementAt(1));
      assertEquals(20, p.game.members[2].exp);
      // The 100 money from before plus the 40 won.
      assertEquals(140, Game.inventory.money);
      assertEquals(5, ((ItemEntry)Game.inventory.entries.elementAt(0)).count);
      assertEquals(2, ((ItemEntry)Game.equipment.entries.elementAt(0)).count);
      // The quest counts both wolves.
      assertEquals(2, ((ItemEntry)Game.activeQuests.elementAt(0)).progress[0]);
      // Each FIRE dismisses one of the two messages.
      p.press(FIRE);
      p.press(FIRE);
      p.until(() -> p.game.state == 5, 10);
      // Leaving the battle empties the image cache and drops the effect image.
      assertEquals(1, Game.screenMode);
      assertEquals(0, Util.imageCache.size());
      assertNull(slash.image);
      p.step();
      assertEquals("赶跑了野兽，前面就是古墓了。", p.game.dialogText);
   }

   @Test
   public void aBattleWonWhileAnAllyIsHurtEndsWithoutThatAllyActingAgain() {
      // three wolves; the roll 20 makes the first one attack the third member
      Play p = Play.battle(Play.WOLVES, 20);
      p.enemyTurnOf(0);
      p.until(() -> BattleScene.state == 1, 30);
      assertTrue(p.battle.allies[2].hp < 230);
      // nobody's turn comes in the frames below
      p.clearGauges();
      for(int i = 0; i < 3; ++i) {
         p.battle.applyDamageToEnemy(i, 1000, 1, 0);
      }
      p.until(() -> BattleScene.state == 17, 10);
      // All three wolves are counted, 30 experience in all, and the hurt member takes no further
      // turn.
      assertEquals("得到经验:30", p.game.messageQueue.elementAt(0));
   }

   @Test
   public void aLossWritesBackHpAndMpAndRunsTheGameOverScript() {
      Play p = Play.battle(Play.WOLVES, 0);
      BattleScene b = p.battle;
      b.applyDamageToAlly(1, 1000, 1, 0);
      b.applyDamageToAlly(2, 1000, 1, 0);
      // The leader is left with 1 HP, and MP 7 is checked after the loss.
      b.allies[0].hp = 1;
      b.allies[0].mp = 7;
      p.until(() -> b.allies[2].dead, 10);
      // The wolf's attack fells the last member standing.
      p.enemyTurnOf(0);
      p.until(() -> p.game.state == 5, 60);
      // HP and MP are written back to the game's party members once the battle is lost.
      assertEquals(26, p.game.members[0].hp);
      assertEquals(7, p.game.members[0].mp);
      assertEquals(20, p.game.members[1].hp);
      p.step();
      // The loss switches the script to /end.s, and after its dialog the story restarts at
      // /start.s.
      assertEquals("/end.s", Game.currentScript);
      assertEquals("大家都倒下了……再来一次吧。", p.game.dialogText);
      p.press(FIRE);
      p.step();
      assertEquals("/start.s", Game.currentScript);
      assertEquals("放学路上，树林里传来了狼嚎。", p.game.dialogText);
   }

   @Test
   public void aBossBattleRunsItsStartAndEndScriptsAroundTheFight() {
      Play p = new Play();
      p.fixRandom(20);
      // Jumps to the boss step of the script.
      p.game.scriptPosition = 4;
      p.step();
      // /boss_start.s plays its dialog before the fight starts.
      p.until(() -> Game.dialogState == 1, 20);
      assertEquals("/boss_start.s", Game.currentScript);
      assertEquals("骷髅王：擅闯古墓者，死！", p.game.dialogText);
      p.press(FIRE);
      for(int i = 0; i < 3; ++i) {
         p.battle.applyDamageToEnemy(i, 1000, 1, 0);
      }
      // The end script's dialog comes before any reward message.
      p.until(() -> Game.dialogState == 1, 20);
      assertEquals("骷髅王：我……还会回来的……", p.game.dialogText);
      assertEquals(0, p.game.messageQueue.size());
      p.press(FIRE);
      p.step();
      // The 150 experience is the reward given in the boss command.
      assertEquals("得到经验:150", p.game.messageQueue.elementAt(0));
      assertEquals(150, p.game.members[0].exp);
      p.press(FIRE);
      p.press(FIRE);
      // After the two reward messages, the story carries on with the next dialog.
      p.until(() -> Game.dialogState == 1, 20);
      assertEquals("骷髅王倒下了，大家平安回到了学校。", p.game.dialogText);
   }
}
