/**
 * One item definition, an entry of a Section in Action.groups. stats are the 7 bonuses (hp, mp,
 * attack, technique, defence, agility, crit); unlocked marks a gem, rank the number of gems the
 * item takes, height the price (0: computed by SkillCatalog), width the durability or stack size
 * of a new item, kills/stars/bestScore the name colour (red, green, blue), sprite the item's
 * status effect or null.
 */
public class LevelEntry {

    int id;
    String name;
    String description;
    int[] stats;
    boolean unlocked;
    int rank;
    int height;
    int width;
    int monsterId;
    int kills;
    int stars;
    int bestScore;
    StatusEffect sprite;
}
