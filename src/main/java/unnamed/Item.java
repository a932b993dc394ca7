package unnamed;

/**
 * An item row of /data.txt:
 * item id name type targetAll hpBase hpPercent mpBase mpPercent description
 * type: 0 restores HP and MP, 1 revives a fallen ally.
 */
public class Item {
   String name;
   int type;
   int targetAll;
   int hpBase;
   int hpPercent;
   int mpBase;
   int mpPercent;
   String description;

   /**
    * The name and the description are single space-split fields, so neither can hold a space.
    */
   Item(String[] f) {
      this.name = f[2];
      this.type = Integer.parseInt(f[3]);
      this.targetAll = Integer.parseInt(f[4]);
      this.hpBase = Integer.parseInt(f[5]);
      this.hpPercent = Integer.parseInt(f[6]);
      this.mpBase = Integer.parseInt(f[7]);
      this.mpPercent = Integer.parseInt(f[8]);
      this.description = f[9];
   }
}
