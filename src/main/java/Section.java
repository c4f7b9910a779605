import javax.microedition.lcdui.Image;

public class Section {
   int id;
   String name;
   boolean equipment;
   boolean usable;
   boolean inShop;
   int slot;
   LevelEntry[] items;
   boolean goods;
   boolean discardable;
   String iconPath = null;
   Image icon = null;

   /**
    * Returns the first item whose id matches, or null if none does.
    */
   LevelEntry findItem(int id) {
      for (int i = 0; i < this.items.length; ++i) {
         if (this.items[i].id == id) {
            return this.items[i];
         }
      }

      return null;
   }
}
