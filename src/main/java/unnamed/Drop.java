package unnamed;

/**
 * A drop row of /data.txt, what a monster of one level tier leaves:
 * drop id monsterId tier money itemId,chance,... equipmentId,chance,...
 * Chances are percents; for the boss of an encounter the equipment chances are weights.
 */
public class Drop {
   int monsterId;
   int tier;
   int money;
   int[] itemDrops;
   int[] equipmentDrops;

   /**
    * f[1] is the row's index, which Game.loadData reads. Both lists are id,chance pairs, and -
    * stands for none.
    */
   Drop(String[] f) {
      this.monsterId = Integer.parseInt(f[2]);
      this.tier = Integer.parseInt(f[3]);
      this.money = Integer.parseInt(f[4]);
      this.itemDrops = Game.numbers(f[5]);
      this.equipmentDrops = Game.numbers(f[6]);
   }
}
