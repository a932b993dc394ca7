package unnamed;

import java.util.Vector;

/**
 * Stacks of items (or of equipment) by id, and the money.
 */
public class Inventory {
   Vector entries = new Vector();
   int money;

   // Adds n to the stack with this id, or starts a new stack at the end.
   void addItem(int id, int n) {
      for(int i = 0; i < this.entries.size(); ++i) {
         ItemEntry entry = (ItemEntry)this.entries.elementAt(i);
         if (entry.id == id) {
            // n is added as given. A negative n can take a stack to 0 or below without removing
            // it.
            entry.count += n;
            return;
         }
      }

      this.entries.addElement(new ItemEntry(id, n));
   }

   // Takes n from the stack with this id. A stack that reaches 0 is dropped.
   void removeItem(int id, int n) {
      for(int i = 0; i < this.entries.size(); ++i) {
         ItemEntry entry = (ItemEntry)this.entries.elementAt(i);
         if (entry.id == id) {
            entry.count -= n;
            // Taking more than the stack holds removes it. An id that is not held changes nothing.
            if (entry.count <= 0) {
               this.entries.removeElementAt(i);
            }
            return;
         }
      }
   }
}
