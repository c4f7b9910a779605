/**
 * A cell entry of a map (TileMap.tileInfo); the map files carry none.
 */
public class TileCell {
}
