/**
 * Plain holder of item display fields.
 */
public class ItemInfo {

    int id;
    String name;

    int x;

    int y;

    int levelId;

    int facing;

    int dx;

    int dy;

}
