package unnamed;

/**
 * A growth row of /data.txt, what a monster gains per level above 1:
 * growth id hp mp attack defense magicAttack magicDefense speed critRate
 */
public class Growth {
   int hp;
   int mp;
   int attack;
   int defense;
   int magicAttack;
   int magicDefense;
   int speed;
   int critRate;

   /**
    * f[1] is the index read by Game.loadData. Speed comes before critRate here, as in monster
    * rows.
    */
   Growth(String[] f) {
      this.hp = Integer.parseInt(f[2]);
      this.mp = Integer.parseInt(f[3]);
      this.attack = Integer.parseInt(f[4]);
      this.defense = Integer.parseInt(f[5]);
      this.magicAttack = Integer.parseInt(f[6]);
      this.magicDefense = Integer.parseInt(f[7]);
      this.speed = Integer.parseInt(f[8]);
      this.critRate = Integer.parseInt(f[9]);
   }
}
