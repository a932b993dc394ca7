package unnamed;

/**
 * A quest row of /data.txt: quest id monsterId,count,...
 */
public class Quest {
   int[] targets;

   Quest(String[] f) {
      // The numbers are monsterId,count pairs; targets.length / 2 sizes the progress counters.
      this.targets = Game.numbers(f[2]);
   }
}
