/**
 * Byte codes for tile kinds, covering 0 through 14 with no constant for 8; ROCK, TREE, HOUSE and
 * CAVE are declared after the rest although their values fall between them.
 */
public interface TileTypes
{
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_SOLID = 1;
    public static final byte TYPE_WATER = 2;
    public static final byte TYPE_GRASS = 3;
    public static final byte TYPE_SAND = 5;
    public static final byte TYPE_ROAD = 6;
    public static final byte TYPE_BRIDGE = 11;
    public static final byte TYPE_WALL = 12;
    public static final byte TYPE_DOOR = 13;
    public static final byte TYPE_STAIRS = 14;
    public static final byte TYPE_ROCK = 4;
    public static final byte TYPE_TREE = 7;
    public static final byte TYPE_HOUSE = 9;
    public static final byte TYPE_CAVE = 10;
}
