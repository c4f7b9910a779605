/**
 * An entry of the Attack command form that takes an array (Attack.stats).
 */
public class ItemInfo2 {
}
