/**
 * One item definition, an entry of a Section in Action.groups. stats are the 7 bonuses (hp, mp,
 * attack, technique, defence, agility, crit); gem marks a gem, upgradeCap the number of gems the
 * item takes, price 0 is computed by SkillCatalog, baseCount is the durability or stack size of a
 * new item, colorR/colorG/colorB the name colour, effect the item's status effect or null.
 */
public class LevelEntry {

    int id;
    String name;
    String description;
    /**
     * Indexed 0..6 in the bonus order given above.
     */
    int[] stats;
    boolean gem;
    int upgradeCap;
    /**
     * Zero is not a free item: it makes SkillCatalog compute the price.
     */
    int price;
    int baseCount;
    int tier;
    int colorR;
    int colorG;
    int colorB;
    StatusEffect effect;
}
