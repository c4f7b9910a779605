import javax.microedition.lcdui.Image;

public class Section {
   int number;
   String name;
   boolean visited;
   boolean locked;
   boolean cleared;
   int stars;
   LevelEntry[] zones;
   boolean hasBoss;
   boolean hasShop;
   String backgroundName = null;
   Image background = null;

   /**
    * Returns the first zone whose id matches, or null if none does.
    */
   LevelEntry findZone(int id) {
      for (int i = 0; i < this.zones.length; ++i) {
         if (this.zones[i].id == id) {
            return this.zones[i];
         }
      }

      return null;
   }
}
