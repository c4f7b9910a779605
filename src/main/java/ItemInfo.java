/**
 * One world map point: id and name, its x,y on the map, and the level, facing and entry
 * position dx,dy used when travelling there.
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
