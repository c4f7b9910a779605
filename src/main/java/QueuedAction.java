/**
 * One queued battle action, played 15 ticks apart: type 1 attack, 6 skill, 7 withdraw (and the
 * replacement in target); side -1 for the party, +1 for the enemies; value the signed hp change;
 * amounts and effects per target of a skill, in the order of GameScreen.skillTargets.
 */
public class QueuedAction {

    int type;
    int side;
    Fighter actor;
    Fighter target;
    int value;
    boolean critical;
    /**
     * -1 marks an action without a skill.
     */
    int skillId = -1;
    int skillLevel = -1;
    /**
     * When set, same order as GameScreen.skillTargets.
     */
    int[] amounts;
    StatusEffect[] effects;
}
