package unnamed;

/**
 * One stack the game counts: an item or a piece of equipment in an Inventory, a party member, or
 * an active quest with its kill counts.
 */
public class ItemEntry {
   int id;
   int count;
   // kills so far, one slot per target pair of the quest
   int[] progress;

   /**
    * progress stays null until a quest line sets it.
    */
   ItemEntry(int id, int count) {
      this.id = id;
      this.count = count;
   }
}
