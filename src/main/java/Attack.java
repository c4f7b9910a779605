/*
 * Carries the parameters of one script action in shared fields whose meaning depends on which
 * constructor built the instance. Each constructor passes actionId to ScriptAction, starts level
 * at 2 and then stores its own arguments. locked is false in every form except the last. Fields a
 * form does not set keep their defaults: zero, null, enabled true and info empty. To read amount,
 * extra or value correctly, a reader must know which form built the object.
 */
import java.util.Vector;

public class Attack extends ScriptAction {
    /**
     * These ints change meaning from form to form. amount may hold a quantity, enemy level, start
     * amount, move type, config or level id. extra may hold a max HP, action type, start extra,
     * skill level, permissions or target x.
     */
    int value, amount, extra, level;
    ScriptRecord item;
    Vector list = null;
    int[] ids = null;
    int[] attributes = null;
    String name;
    int count;
    boolean locked;
    int cost, reward;
    ItemInfo2[] stats;
    Fighter dialog = null;
    /**
     * enabled starts true, and only the Vector form sets it, taking the value of isSelectable.
     */
    boolean flag, enabled = true;
    ScriptRecord[] items;
    String info = "", message;

    Attack(int actionId, Fighter f) {
        super(actionId);

        level = 2;
        locked = false;
        dialog = f;
    }

    Attack(int actionId, boolean isEquipped) {
        super(actionId);

        level = 2;
        locked = false;
        flag = isEquipped;
    }

    /**
     * enemyLevel is stored in amount and maxHp in extra, the same fields other forms use for other
     * values.
     */
    Attack(int actionId, int[] ids, int[] attributes, int enemyLevel, int maxHp) {
        super(actionId);

        level = 2;
        locked = false;
        this.ids = ids;
        this.attributes = attributes;
        amount = enemyLevel;
        extra = maxHp;
    }

    /**
     * The price is stored in count, not cost; cost and reward are set only by the level-id form.
     */
    Attack(int actionId, String textData, int itemType, int quantity, int actionType, int price, int rarity) {
        super(actionId);

        level = 2;
        locked = false;
        name = textData;
        value = itemType;
        amount = quantity;
        extra = actionType;
        count = price;
    }

    Attack(int actionId, ItemInfo2[] defensiveStats) {
        super(actionId);
        level = 2;
        locked = false;
        stats = defensiveStats;
    }

    Attack(int actionId, Vector entries, int startAmount, int startExtra, boolean isSelectable) {
        super(actionId);
        level = 2;
        locked = false;
        list = entries;
        amount = startAmount;
        extra = startExtra;
        enabled = isSelectable;
    }

    Attack(int actionId, int duration) {
        super(actionId);
        level = 2;
        locked = false;
        value = duration;
    }

    Attack(int actionId, ScriptRecord[] actors) {
        super(actionId);
        level = 2;
        locked = false;
        items = actors;
    }

    Attack(int actionId, String label) {
        super(actionId);
        level = 2;
        locked = false;
        message = label;
    }

    Attack(int actionId, int mode, ScriptRecord record) {
        super(actionId);
        level = 2;
        locked = false;
        value = mode;
        item = record;
    }

    Attack(int actionId, int moveType, int skillLevel) {
        super(actionId);
        level = 2;
        locked = false;
        amount = moveType;
        extra = skillLevel;
    }

    /**
     * level is set to 2 and then replaced by progress, so this is the only form whose level is not
     * 2.
     */
    Attack(int actionId, int mode, int config, int permissions, int progress, String text) {
        super(actionId);
        level = 2;
        locked = false;
        value = mode;
        amount = config;
        extra = permissions;
        level = progress;
        info = text;
    }

    Attack(int actionId, int mode, int config, int permissions) {
        super(actionId);
        level = 2;
        locked = false;
        value = mode;
        amount = config;
        extra = permissions;
    }

    Attack(int actionId, int levelId, int targetX, int targetY, int facing) {
        super(actionId);
        level = 2;
        locked = false;
        amount = levelId;
        extra = targetX;
        cost = targetY;
        reward = facing;
    }

    /**
     * This is the only form that does not start locked at false; it takes isAvailable instead.
     */
    Attack(int actionId, int mode, int config, int permissions, ScriptRecord progress, boolean isAvailable) {
        super(actionId);
        level = 2;
        locked = isAvailable;
        value = mode;
        amount = config;
        extra = permissions;
        item = progress;
    }
}
