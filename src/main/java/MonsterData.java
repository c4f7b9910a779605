/**
 * One row of /option/monster.txt, filled by Fighter.loadMonsters; the row index is the charType.
 * type is the race 1..4 (Fighter.getRaceName), hp the @useWID value, stats the 7 base stats
 * (hp, mp, attack, technique, defence, agility, crit), skills the skill ids (@skill, comma-separated,
 * learnt at level 1 by each new Fighter), items the {itemId, count} drops or null.
 */
public class MonsterData {

    String name;
    int type;
    /**
     * The row index, not this id, is what charType refers to.
     */
    int id;
    int imageId;
    int hp;
    int[] stats;
    int[] skills;
    /**
     * Each pair is {itemId, count}; null means no drops.
     */
    int[][] items;
}
