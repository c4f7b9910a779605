/**
 * One battle command BattleMenu queues: the acting unit, its slot, the target slot, the kind (0
 * attack, 1 one-target skill), the skill row, whether it is a group skill and its side.
 */
public class ItemSlot {

    /**
     * -1 means no slot; the same holds for targetIndex.
     */
    public int actorIndex = -1;

    public int skillIndex;

    public boolean isGroupSkill;

    public boolean targetsEnemy;

    public Fighter actor;

    public int kind;

    public Fighter secondaryItem;

    /**
     * -1 marks no target slot.
     */
    public int targetIndex = -1;
}
