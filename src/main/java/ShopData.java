/**
 * Script action that carries a title, its item lines, a callback record and an int array of accent
 * colors.
 */
public class ShopData extends ScriptAction {

    String label = "";
    String[] lines = null;
    int[] colors;
    ScriptRecord listener;

    ShopData(int actionId, String title, String[] items, ScriptRecord callback, int[] accents) {
        super(actionId);
        label = title;
        lines = items;
        listener = callback;
        colors = accents;

    }
}
