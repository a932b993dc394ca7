/*
 * Checks the battle's arithmetic and sprite timing on their own, outside a full played turn. Each
 * test loads a wolf battle through Play with a fixed roll, then calls BattleScene's damage, heal,
 * item, buff, setup and loot methods directly. The expected numbers follow from that roll. The
 * tests also step sprites and fighters frame by frame to check when hit frames report and when
 * actions end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules the battle jobs rest on, in a battle against three level 1 wolves (70 HP). */
public class BattleRulesTest {
   @Test
   public void damageHasAFloorOfTenAndRollsFrom80To120Percent() {
      Play p = Play.battle(Play.WOLVES, 0);
      // Attack below defence takes the floor of 10, and the roll 0 takes 80% of it, giving 8.
      assertEquals(8, p.battle.calcDamage(5, 20));
      // 60 - 10 = 50, and 80% of 50 is 40.
      assertEquals(40, p.battle.calcDamage(60, 10));
      p.fixRandom(99);
      // With every roll at its top, the same hit comes to 59.
      assertEquals(59, p.battle.calcDamage(60, 10));
   }

   @Test
   public void aHitTakesItsShareDoublesOnACriticalAndNeverFallsBelowOne() {
      Play p = Play.battle(Play.WOLVES, 50);
      BattleScene b = p.battle;
      // 90 split over three hits is 30 a hit, which takes 70 to 40 and shows the hurt action 5.
      b.applyDamageToEnemy(0, 90, 3, 0);
      assertEquals(40, b.enemies[0].hp);
      assertEquals(5, b.enemies[0].action);
      // A critical rate of 100 doubles the share to 60, and the HP stops at 0 in the falling
      // action 6.
      b.applyDamageToEnemy(0, 90, 3, 100);
      int[] number = (int[])b.damageNumbers.lastElement();
      assertEquals(3, number[0]);
      assertEquals(60, number[1]);
      assertEquals(0, b.enemies[0].hp);
      assertEquals(6, b.enemies[0].action);
      // 2 over three hits rounds to 0: a random 1..10 instead
      b.applyDamageToEnemy(1, 2, 3, 0);
      assertEquals(70 - 9, b.enemies[1].hp);
   }

   @Test
   public void healingIsSplitCanDoubleAndStopsAtMaxHp() {
      Play p = Play.battle(Play.WOLVES, 50);
      BattleScene b = p.battle;
      b.allies[0].hp = 100;
      b.applyHealToAlly(0, 60, 2, 100);
      assertEquals(160, b.allies[0].hp);
      // 300 more HP is cut to the maximum of 260.
      b.applyHealToAlly(0, 300, 1, 0);
      assertEquals(260, b.allies[0].hp);
      b.enemies[0].hp = 10;
      // 1 split three ways rounds to 0 yet still heals 1.
      b.applyHealToEnemy(0, 1, 3, 0);
      assertEquals(11, b.enemies[0].hp);
   }

   @Test
   public void itemsRestoreABaseAndAPercentUpToTheMaxAndReviveAtTenPercent() {
      Play p = Play.battle(Play.WOLVES, 0);
      BattleScene b = p.battle;
      // herb: 50 + 10% of 260
      b.targetIndex = 0;
      b.allies[0].hp = 100;
      b.applyItem(0);
      // 50 + 26 = 76, so 100 becomes 176.
      assertEquals(176, b.allies[0].hp);
      b.allies[0].hp = 250;
      b.applyItem(0);
      // The herb stops at 260, and two uses bring its count from 3 to 1.
      assertEquals(260, b.allies[0].hp);
      assertEquals(1, ((ItemEntry)Game.inventory.entries.elementAt(0)).count);
      b.applyDamageToAlly(1, 1000, 1, 0);
      p.until(() -> b.allies[1].dead, 10);
      b.targetIndex = 1;
      // The revive item, whose count is 1, raises the fallen member at a tenth of its HP and MP.
      b.applyItem(2);
      assertFalse(b.allies[1].dead);
      assertEquals(20, b.allies[1].hp);
      assertEquals(10, b.allies[1].mp);
      assertEquals(0, b.allies[1].action);
      // The used-up entry leaves the inventory.
      assertEquals(3, Game.inventory.entries.size());
   }

   @Test
   public void aBuffRefreshesRatherThanStacksAndWearsOffOnItsOwnersThirdTurn() {
      Play p = Play.battle(Play.WOLVES, 50);
      Fighter hero = p.battle.allies[0];
      // iron wall, skill 29 of the first member: 25% of defence 14
      for(int cast = 0; cast < 2; ++cast) {
         p.skill(0, 2);
         p.press(Play.FIRE);
         p.until(() -> BattleScene.state == 1, 30);
         // 25% of 14 is 3, so the defence is 17; a second cast keeps 17 and resets the turns to 3.
         assertEquals(17, hero.defense);
         assertEquals(3, hero.defenseBuffTurns);
      }
      p.battle.tickStatusEffects(hero);
      p.battle.tickStatusEffects(hero);
      assertEquals(17, hero.defense);
      // The third tick ends the buff and gives back the base defence.
      p.battle.tickStatusEffects(hero);
      assertEquals(14, hero.defense);
      assertEquals(0, hero.defenseBuffTurns);
   }

   @Test
   public void aMonsterGrowsOneStepPerLevelAboveOne() {
      Play p = Play.battle(Play.WOLVES, 0);
      Fighter f = new Fighter();
      p.battle.setupFighter(5, 3, f);
      // Level 5 is four steps above level 1; growth steps are scaled by 125 / 100.
      assertEquals(70 + 16 * 4 * 125 / 100, f.maxHp);
      assertEquals(28 + 4 * 4 * 125 / 100, f.attack);
      assertEquals(5 + 2 * 4, f.defense);
      assertEquals(12 + 4, f.speed);
      assertEquals(4 * 15 + 10, f.expValue);
      // an encounter's lead is built at level 0, one step below its base
      p.battle.setupFighter(0, 0, f);
      assertEquals(320 - 20 * 125 / 100, f.hp);
      // growth row -1 falls back to row 0
      p.battle.setupFighter(2, 4, f);
      // Asking for growth row -1 gives growthId 0.
      assertEquals(0, f.growthId);
      assertEquals(60 + 16 * 125 / 100, f.maxHp);
   }

   @Test
   public void dropsFollowTheLevelTierAndTheBossLeavesOnePieceByWeight() {
      Play p = Play.battle(Play.WOLVES, 0);
      BattleScene b = p.battle;
      b.moneyGained = 0;
      // tier 1 (levels 6 to 10): 45 money, a herb and a pill, a piece 2; the roll 0 wins every chance
      b.dropLoot(3, 7);
      assertEquals(45, b.moneyGained);
      assertEquals(4, ((ItemEntry)Game.inventory.entries.elementAt(0)).count);
      assertEquals(2, ((ItemEntry)Game.inventory.entries.elementAt(3)).count);
      assertEquals(2, ((ItemEntry)Game.equipment.entries.elementAt(0)).id);
      // Level 5 adds 20 money.
      b.dropLoot(3, 5);
      assertEquals(65, b.moneyGained);
      // Level 11 adds no money.
      b.dropLoot(3, 11);
      assertEquals(65, b.moneyGained);
      // weights 30 and 70: the roll 45 passes the first and picks the second
      Play boss = Play.battle(Play.BOSS, 45);
      // The boss leaves exactly one equipment piece.
      boss.battle.dropLoot(0, -1);
      assertEquals(1, Game.equipment.entries.size());
      assertEquals(1, ((ItemEntry)Game.equipment.entries.elementAt(0)).id);
   }

   @Test
   public void aHitFrameReportsOnceOnTheTickTheEffectArithmeticExpects() {
      Play p = Play.battle(Play.WOLVES, 0);
      Sprite blast = new Sprite();
      blast.load("blast", "blast", null);
      Vector ticks = new Vector();
      // as updateEffect counts: nextFrame, then the check on that tick
      for(int tick = 0; tick < 12; ++tick) {
         blast.nextFrame();
         if (blast.isHitFrame()) {
            ticks.addElement(Integer.valueOf(tick));
         }
      }
      // Each of the hit frames 1, 2 and 3 reports only on its first tick, at ticks 1, 3 and 5.
      assertEquals("[1, 3, 5]", ticks.toString());
      int[] hits = blast.getHitFrames();
      assertArrayEquals(new int[]{1, 2, 3}, hits);
      // the other actions hold their last frame, the idle one starts over, and the fallen are dead
      Fighter hero = p.battle.allies[0];
      hero.setAction(3);
      for(int i = 0; i < 20; ++i) {
         hero.nextFrame();
      }
      // Action 3 holds its last frame and reports that it is finished.
      assertTrue(hero.isFinished());
      hero.setAction(0);
      for(int i = 0; i < 4; ++i) {
         hero.nextFrame();
      }
      // The idle action wraps around to frame 0 after four frames.
      assertEquals(0, hero.frameIndex());
      hero.setAction(6);
      hero.nextFrame();
      assertFalse(hero.dead);
      hero.nextFrame();
      // The falling action sets dead on its second frame, not its first.
      assertTrue(hero.dead);
   }
}
