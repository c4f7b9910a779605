/**
 * Plain holder of item display fields.
 */
public class ItemInfo {

    int value;
    String text;

    int name;

    int tier;

    int stat;

    int level;

    int unlocked;

    int special;

}
