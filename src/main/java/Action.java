/*
 * Holds one owned item plus the static item table that loadActions parses from /option/item.txt
 * into groups of LevelEntry definitions. Parsing walks the text with the shared cursor at, which
 * next advances key by key, so every key must be read in the order the file lists it. loadActions
 * must run before any method that indexes groups. Most other lookups build a fresh SkillCatalog
 * per call and forward to it, while listIds, getIdsFor, getCategoryName, isWeapon and refresh read
 * groups directly.
 */
import java.util.Vector;

/**
 * One owned item: id, count (durability of equipment, size of a stack) and children (the gems
 * fused into it). The static part is the item table from /option/item.txt: groups[id /
 * ACTION_ITEM] is the item's category, a Section whose items are its LevelEntry definitions.
 * A usable group stacks, inShop is sold in shops, slot is 1 for an equipment slot kind (0 for
 * weapons, which go to Fighter.equipped). defaultIconPath is the default item icon path (none),
 * priceScale SkillCatalog's price multiplier. The lookups are SkillCatalog's.
 */
public class Action {

    /**
     * An item id divided by this gives its group index, so id 102 is in group 1 and id 5 is in
     * group 0; groups and the bag lists are indexed that way.
     */
    static final int ACTION_ITEM = 100;
    static Section[] groups;
    static String defaultIconPath = "";
    static int priceScale = 10;
    /**
     * Read position in the text being parsed, and next moves it past each value it returns.
     * GameScreen's level loader resets and reuses it, so two parses must not interleave.
     */
    static int at;

    int id;
    int count;
    int endFrame;
    Vector children = new Vector();

    public Action(GameScreen game, int id, int count) {
        this.id = id;
        this.count = count;
    }

    /**
     * Two passes over groups, first counting and then filling, so the array has exactly the right
     * size; it holds each slot kind's Section.id in table order, not its index.
     */
    static int[] listIds() {
        int n = 0;
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].slot > 0) {
                n++;
            }
        }
        int[] ids = new int[n];
        n = 0;
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].slot > 0) {
                ids[n++] = groups[i].id;
            }
        }
        return ids;
    }

    /**
     * Takes a group index and returns its items' ids in file order.
     */
    static int[] getIdsFor(int group) {
        int[] ids = new int[groups[group].items.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = groups[group].items[i].id;
        }
        return ids;
    }

    static Action create(int id, GameScreen game) {
        // The new item's count starts at SkillCatalog's base value for the id.
        return new Action(game, id, new SkillCatalog(game).getBaseValue(id));
    }

    static StatusEffect findStatus(Action item, int id, GameScreen game) {
        return new SkillCatalog(game).getEffect(item, id);
    }

    static int[] getStatBonus(Action item, int id, GameScreen game) {
        return new SkillCatalog(game).getBonuses(item, id);
    }

    static int getCategory(int id, GameScreen game) {
        return new SkillCatalog(game).groupOf(id);
    }

    static String getCategoryName(int group) {
        return groups[group].name;
    }

    /** The tab icon of a group in GameScreen.iconSheet: frame n is group n. */
    static int getCategoryIcon(int group, GameScreen game) {
        return group;
    }

    /** The goods a shop sells: SkillCatalog's cheapest value band of the group. */
    static int[] getShopItems(int group) {
        return new SkillCatalog(GameScreen.instance).getShopIds(group, 0);
    }

    static String getName(int id, GameScreen game) {
        return new SkillCatalog(game).getName(id);
    }

    static String getDisplayName(Action item, int id, GameScreen game) {
        return new SkillCatalog(game).getFullName(item, id);
    }

    static String getDescription(Action item, int id, GameScreen game) {
        return new SkillCatalog(game).getDescription(item, id);
    }

    /** Equipment of a group that is no slot kind goes to Fighter.equipped. */
    static boolean isWeapon(int id, GameScreen game) {
        Section s = groups[new SkillCatalog(game).groupOf(id)];
        return s.equipment && s.slot == 0;
    }


    static int[] getNameColor(int id, GameScreen game) {
        return new SkillCatalog(game).getNameColor(id);
    }

    static int getPrice(int id, GameScreen game) {
        return new SkillCatalog(game).getItemPrice(id);
    }

    static int getBaseValue(int id, GameScreen game) {
        return new SkillCatalog(game).getBaseValue(id);
    }

    static int getMaxUpgrades(int id, GameScreen game) {
        return new SkillCatalog(game).getUpgradeCap(id);
    }

    static boolean isEquipment(int id, GameScreen game) {
        return new SkillCatalog(game).isEquipment(id);
    }

    static boolean isUpgradable(int id, GameScreen game) {
        return new SkillCatalog(game).isGem(id);
    }

    static boolean isUsable(int id, GameScreen game) {
        return new SkillCatalog(game).isUsable(id);
    }

    /** Drops the cached group icons. */
    static void refresh() {
        for (int i = 0; i < groups.length; i++) {
            groups[i].icon = null;
        }
    }

    static void loadActions(GameCanvas canvas) {
        String data = canvas.loadText("/option/item.txt");
        // The table size is read between "@count=" and the file's first CRLF, so the count must
        // sit on the first line: "@count=4" followed by CRLF gives four groups.
        groups = new Section[Integer.parseInt(data.substring(data.indexOf("@count=") + 7, data.indexOf("\r\n")))];
        at = 0;
        for (int i = 0; i < groups.length; i++) {
            Section s = new Section();
            // Jumps to the next group marker, so the next calls below find this group's keys after
            // it, in this fixed order.
            at = data.indexOf("@group|", at);
            s.id = Integer.parseInt(next(data, "id"));
            s.name = next(data, "name");
            s.equipment = next(data, "equip").equals("1");
            s.usable = next(data, "use").equals("1");
            s.inShop = next(data, "shop").equals("1");
            s.goods = next(data, "goods").equals("1");
            s.discardable = next(data, "discard").equals("1");
            s.slot = Integer.parseInt(next(data, "slot"));
            s.items = new LevelEntry[Integer.parseInt(next(data, "items"))];
            for (int j = 0; j < s.items.length; j++) {
                LevelEntry e = new LevelEntry();
                // Each item's keys are searched from its own marker, so items must follow their
                // group's header in the file.
                at = data.indexOf("@item|", at);
                e.id = Integer.parseInt(next(data, "id"));
                e.name = next(data, "name");
                e.description = next(data, "desc");
                e.stats = ints(next(data, "stats"));
                e.gem = next(data, "gem").equals("1");
                e.upgradeCap = Integer.parseInt(next(data, "cap"));
                e.price = Integer.parseInt(next(data, "price"));
                e.baseCount = Integer.parseInt(next(data, "base"));
                // color is three comma-separated ints, taken as red, green and blue.
                int[] v = ints(next(data, "color"));
                e.colorR = v[0];
                e.colorG = v[1];
                e.colorB = v[2];
                String effect = next(data, "effect");
                // An empty effect leaves e.effect null; otherwise its four values are type,
                // rounds, percent and success rate, in that order.
                if (effect.length() > 0) {
                    v = ints(effect);
                    e.effect = new StatusEffect();
                    e.effect.effectType = v[0];
                    e.effect.rounds = v[1];
                    e.effect.percent = v[2];
                    e.effect.successRate = v[3];
                }
                s.items[j] = e;
            }
            groups[i] = s;
        }
    }

    static String next(String data, String key) {
        // Searches "@key=" from the cursor, sets the cursor just past its '=' and returns up to
        // the next '|'. With "@name=abc|" ahead it returns "abc", and the next search starts
        // inside that value.
        at = data.indexOf("=", data.indexOf("@" + key + "=", at)) + 1;
        return data.substring(at, data.indexOf("|", at));
    }

    static int[] ints(String s) {
        Vector v = new Vector();
        // p may equal the length, so the piece after the last comma is still taken: "1,2,3" splits
        // at 0-1, 2-3 and 4-5, and the loop ends at p = 6.
        for (int p = 0; p <= s.length(); ) {
            int q = s.indexOf(",", p);
            if (q < 0) {
                q = s.length();
            }
            v.addElement(s.substring(p, q));
            p = q + 1;
        }
        int[] r = new int[v.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = Integer.parseInt((String) v.elementAt(i));
        }
        return r;
    }
}
