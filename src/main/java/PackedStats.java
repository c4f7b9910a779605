/**
 * One tile descriptor of a map file: its id, the kind of its tile set, the source rectangle in
 * the set's image and the two transform bits that Gfx.packBits joins.
 */
public class PackedStats {
    short id;
    byte setKind;
    /**
     * The rectangle fields are shorts, so each is limited to 32767.
     */
    short srcX;
    short srcY;
    short srcWidth;
    short srcHeight;
    /**
     * One bit each; Gfx.packBits combines them.
     */
    byte mirrorBit;
    byte flipBit;
}
