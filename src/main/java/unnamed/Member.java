package unnamed;

/**
 * A party member row of /data.txt; HP and MP start full:
 * member id name level maxHp maxMp attack defense magicAttack magicDefense critRate speed
 * skillId,... imageName dataName pack effectName
 */
public class Member {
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
   int[] skills;
   int skillCount;
   String imageName;
   String dataName;
   String resourcePack;
   String effectName;
   int exp;
   int skillUses;

   /**
    * f[1] is both the id and the table index. skillCount is always the length of skills, and a
    * pack or effect of - becomes null.
    */
   Member(String[] f) {
      this.id = Integer.parseInt(f[1]);
      this.name = f[2];
      this.level = Integer.parseInt(f[3]);
      // HP and MP start equal to their maxima.
      this.hp = this.maxHp = Integer.parseInt(f[4]);
      this.mp = this.maxMp = Integer.parseInt(f[5]);
      this.attack = Integer.parseInt(f[6]);
      this.defense = Integer.parseInt(f[7]);
      this.magicAttack = Integer.parseInt(f[8]);
      this.magicDefense = Integer.parseInt(f[9]);
      this.critRate = Integer.parseInt(f[10]);
      this.speed = Integer.parseInt(f[11]);
      this.skills = Game.numbers(f[12]);
      this.skillCount = this.skills.length;
      this.imageName = f[13];
      this.dataName = f[14];
      this.resourcePack = Game.text(f[15]);
      this.effectName = Game.text(f[16]);
   }
}
