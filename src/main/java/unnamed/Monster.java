package unnamed;

/**
 * A monster row of /data.txt, its stats at level 1:
 * monster id name hp mp attack defense magicAttack magicDefense speed critRate growthId skillChance
 * skillId imageName dataName pack effectName
 */
public class Monster {
   String name;
   int hp;
   int mp;
   int attack;
   int defense;
   int magicAttack;
   int magicDefense;
   int speed;
   int critRate;
   short growthId;
   int skillChance;
   int skillId;
   String imageName;
   String dataName;
   String resourcePack;
   String effectName;

   /**
    * Speed comes before critRate here, unlike member rows. A pack or effect of - becomes null.
    */
   Monster(String[] f) {
      this.name = f[2];
      this.hp = Integer.parseInt(f[3]);
      this.mp = Integer.parseInt(f[4]);
      this.attack = Integer.parseInt(f[5]);
      this.defense = Integer.parseInt(f[6]);
      this.magicAttack = Integer.parseInt(f[7]);
      this.magicDefense = Integer.parseInt(f[8]);
      this.speed = Integer.parseInt(f[9]);
      this.critRate = Integer.parseInt(f[10]);
      // Parsed as a short, so a value past 32767 throws NumberFormatException.
      this.growthId = Short.parseShort(f[11]);
      this.skillChance = Integer.parseInt(f[12]);
      this.skillId = Integer.parseInt(f[13]);
      this.imageName = f[14];
      this.dataName = f[15];
      this.resourcePack = Game.text(f[16]);
      this.effectName = Game.text(f[17]);
   }
}
