package unnamed;

/**
 * A party member or an enemy in a battle: its sprite, its stats and its buffs. x, y is its home
 * slot.
 */
public class Fighter extends Sprite {
   int id;
   String name;
   int level;
   int hp;
   int maxHp;
   int mp;
   int maxMp;
   int attack;
   int defense;
   int magicAttack;
   int magicDefense;
   int critRate;
   int speed;
   int x;
   int y;
   int gauge;
   boolean dead;
   int skillChance;
   int skillId;
   int growthId;
   int expValue;
   int critBuffTurns;
   int critBuffAmount;
   int defenseBuffTurns;
   int defenseBuffAmount;
   int magicDefenseBuffTurns;
   int magicDefenseBuffAmount;
   int magicAttackBuffTurns;
   int magicAttackBuffAmount;
   // the effect sprite of its plain attack, if it has one
   Sprite effect;

   // A fighter whose hurt action (5) has played out is idle again; one whose down action (6) has
   // played out is dead.
   void nextFrame() {
      // The tick moves first, so the checks below see the frame just reached.
      super.nextFrame();
      // isFinished keeps holding on the last frame of these actions, so each switch happens on the
      // first tick it is reached.
      if (this.action == 5 && this.isFinished()) {
         this.setAction(0);
      } else if (this.action == 6 && this.isFinished()) {
         this.dead = true;
      }
   }
}
