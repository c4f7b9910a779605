/**
 * One tile descriptor of a map file: its id (hp), the kind of its tile set (speed), the source
 * rectangle in the set's image (attack, defense, magic, luck) and the two transform bits (critRate,
 * evade) that Gfx.packBits joins.
 */
public class PackedStats {
    short hp;
    byte speed;
    short attack;
    short defense;
    short magic;
    short luck;
    byte critRate;
    byte evade;
}
