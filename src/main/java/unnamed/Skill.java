package unnamed;

/**
 * A skill row of /data.txt:
 * skill id name type targetAll mpCost percent basePower imageName dataName pack description
 * type: 0 attack, 1 magic attack, 2 heal, 3 buff, 4 revive. percent is the share of attack or
 * magicAttack for types 0 to 2, and the buff amount for type 3.
 */
public class Skill {
   String name;
   int type;
   int targetAll;
   int mpCost;
   int percent;
   int basePower;
   String imageName;
   String dataName;
   String resourcePack;
   String description;

   /**
    * mpCost is the level-0 cost, which Game.calcMpCost scales. The description is one field, so it
    * has no spaces, and a pack of - becomes null.
    */
   Skill(String[] f) {
      this.name = f[2];
      this.type = Integer.parseInt(f[3]);
      this.targetAll = Integer.parseInt(f[4]);
      this.mpCost = Integer.parseInt(f[5]);
      this.percent = Integer.parseInt(f[6]);
      this.basePower = Integer.parseInt(f[7]);
      this.imageName = f[8];
      this.dataName = f[9];
      this.resourcePack = Game.text(f[10]);
      this.description = f[11];
   }
}
