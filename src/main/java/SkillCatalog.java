/*
 * Answers questions about item ids whose definitions live in Action.groups. Every lookup first
 * maps an id to its group by integer division by Action.ACTION_ITEM, then reads either the group
 * or the entry that findItem returns. Bonuses, effects, names and descriptions take an optional
 * Action whose children are upgrades stacked on the item, and recurse into those children. Prices
 * build on the bonuses, and the price bands for shops build on the prices. applyItem changes a
 * Fighter's hp and mp and queues a message on the GameScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class SkillCatalog {

    GameScreen screen;

    public SkillCatalog(GameScreen screen) { this.screen = screen; }

    // ==================== Queries ====================

    boolean isGem(int id) {
        // The gem flag is stored on each entry, unlike the equipment and usable flags, which are
        // stored on the group.
        int gi = groupOf(id);
        return Action.groups[gi].findItem(id).gem;
    }

    boolean isEquipment(int id) {
        int gi = groupOf(id);
        // Reads the group's equipment flag, not anything stored on the entry, so every id in one
        // group answers the same.
        return Action.groups[gi].equipment;
    }

    /**
     * Like isEquipment, this gives the same answer for every id in the group.
     */
    boolean isUsable(int id) {
        int gi = groupOf(id);
        return Action.groups[gi].usable;
    }

    /**
     * Ids are laid out in blocks of Action.ACTION_ITEM per group, so truncating division gives the
     * group index. The remainder is the position within the group, which getLocalizedName uses.
     */
    int groupOf(int id) {
        return id / Action.ACTION_ITEM;
    }

    // ==================== Compute ====================

    int[] getBonuses(Action a, int id) {
        // The array length follows the entry's stats array. A child's result is added index by
        // index, so a child's stats array must not be longer than its parent's.
        int gi = groupOf(id);
        int[] base = null;
        base = new int[Action.groups[gi].findItem(id).stats.length];
        for (int i = 0; i < base.length; i++) {
            base[i] += Action.groups[gi].findItem(id).stats[i];
        }
        if (a != null) {
            // Each child contributes getBonuses of its own id, so stacked
            // upgrades add up linearly, e.g. base 10 with two children of 5 gives 20.
            int n = a.children.size();
            for (int i = 0; i < n; i++) {
                Action c = (Action) a.children.elementAt(i);
                int[] childBonuses = getBonuses(c, c.id);
                for (int j = 0; j < childBonuses.length; j++) {
                    base[j] += childBonuses[j];
                }
            }
        }
        return base;
    }

    /**
     * The tier is read straight from the entry; upgrades stored as children do not change it.
     */
    int getTier(int id) {
        int gi = groupOf(id);
        return Action.groups[gi].findItem(id).tier;
    }

    /**
     * Maps stat indices 0 to 6 to the labels that getDescription prints. Any other index yields an
     * empty string.
     */
    String getStatName(int s) {
        switch (s) {
            case 0: return "Th\u1ec3\u00a0l\u1ef1c";
            case 1: return "Ph\u00e1p\u00a0l\u1ef1c";
            case 2: return "V\u00f5\u00a0l\u1ef1c";
            case 3: return "Tr\u00ed\u00a0l\u1ef1c";
            case 4: return "Ph\u00f2ng\u00a0ng\u1ef1";
            case 5: return "M\u1eabn\u00a0ti\u1ec7p";
            case 6: return "B\u1ea1o\u00a0k\u00edch";
            default: return "";
        }
    }

    /**
     * A cap of 0 makes getDescription print its cannot-upgrade line, and the cap adds 2 per slot
     * to computePrice.
     */
    int getUpgradeCap(int id) {
        int gi = groupOf(id);
        return Action.groups[gi].findItem(id).upgradeCap;
    }

    // ==================== Pure Info ====================

    String getDescription(Action a, int id) {
        StringBuffer sb = new StringBuffer();
        int gi = groupOf(id);
        LevelEntry itemDef = Action.groups[gi].findItem(id);

        // The effect is resolved before the branch because both branches print it ahead of the
        // other text.
        StatusEffect eff = getEffect(a, id);
        // Entries that are not gems, in a group that is not equipment, show only the effect and
        // detail text, with no bonus lines.
        if (!Action.groups[gi].equipment && !itemDef.gem) {
            if (eff != null) {
                sb.append(StatusEffect.getStatusDetail(eff) + "&");
            }
            sb.append(getDetail(id));
        } else {
            // Bonuses include the children, so the listed stats show the upgraded totals.
            int[] bonuses = getBonuses(a, id);
            int i = 0;

            // Entries that are not gems report how many upgrades were used and remain: with cap 5 and 2
            // children the text carries 2 and 3.
            if (itemDef.gem == false) {
                int cap = getUpgradeCap(id);
                if (cap == 0) {
                    sb.append("Kh\u00f4ng\u00a0th\u1ec3\u00a0d\u00f9ng\u00a0b\u1ea3o\u00a0th\u1ea1ch\u00a0c\u01b0\u1eddng\u00a0h\u00f3a&");
                } else if (a != null) {
                    int n = a.children.size();
                    sb.append("\u0110\u00e3\u00a0d\u00f9ng\u00a0b\u1ea3o\u00a0th\u1ea1ch\u00a0c\u01b0\u1eddng\u00a0h\u00f3a\u00a0#" + n
                            + "/l\u1ea7n\uff0cc\u00f2n\u00a0c\u00f3\u00a0th\u1ec3\u00a0c\u01b0\u1eddng\u00a0h\u00f3a\u00a0#" + (cap - n) + "/l\u1ea7n&");
                } else {
                    sb.append("Trang\u00a0b\u1ecb\u00a0n\u00e0y\u00a0c\u00f3\u00a0th\u1ec3\u00a0d\u00f9ng\u00a0b\u1ea3o\u00a0th\u1ea1ch\u00a0c\u01b0\u1eddng\u00a0h\u00f3a\u00a0#" + cap + "/l\u1ea7n&");
                }
            } else {
                sb.append("Sau\u00a0khi\u00a0c\u01b0\u1eddng\u00a0h\u00f3a\u00a0c\u00f3\u00a0th\u1ec3\u00a0t\u0103ng\u00a0c\u00e1c\u00a0thu\u1ed9c\u00a0t\u00ednh\u00a0trang\u00a0b\u1ecb\u00a0nh\u01b0\u00a0sau\uff1a&");
            }
            if (eff != null) {
                sb.append(StatusEffect.getStatusDetail(eff) + "&");
            }
            // Each nonzero stat is written as "#label/$+value/". The sign comes from sv > 0, and
            // only nonzero values reach this point, so negatives show "-" followed by their
            // absolute value. The counter i ends every second entry with "&" and the others with a
            // space. For example, bonuses[0]=12 and bonuses[2]=-3 give "#label0/$+12/
            // #label2/$-3/&". Stats are printed in the order 0, 1, 2, 4, 5, 3, 6.
            if (bonuses[0] != 0) {
                i++;
                int sv = bonuses[0];
                sb.append("#" + getStatName(0) + "/$" + (sv > 0 ? "+" : "-") + Math.abs(sv) + "/");
                if (i % 2 == 0) {
                    sb.append("&");
                } else {
                    sb.append(" ");
                }
            }
            if (bonuses[1] != 0) {
                i++;
                int sv = bonuses[1];
                sb.append("#" + getStatName(1) + "/$" + (sv > 0 ? "+" : "-") + Math.abs(sv) + "/");
                if (i % 2 == 0) {
                    sb.append("&");
                } else {
                    sb.append(" ");
                }
            }
            if (bonuses[2] != 0) {
                i++;
                int sv = bonuses[2];
                sb.append("#" + getStatName(2) + "/$" + (sv > 0 ? "+" : "-") + Math.abs(sv) + "/");
                if (i % 2 == 0) {
                    sb.append("&");
                } else {
                    sb.append(" ");
                }
            }
            if (bonuses[4] != 0) {
                i++;
                int sv = bonuses[4];
                sb.append("#" + getStatName(4) + "/$" + (sv > 0 ? "+" : "-") + Math.abs(sv) + "/");
                if (i % 2 == 0) {
                    sb.append("&");
                } else {
                    sb.append(" ");
                }
            }
            if (bonuses[5] != 0) {
                i++;
                int sv = bonuses[5];
                sb.append("#" + getStatName(5) + "/$" + (sv > 0 ? "+" : "-") + Math.abs(sv) + "/");
                if (i % 2 == 0) {
                    sb.append("&");
                } else {
                    sb.append(" ");
                }
            }
            if (bonuses[3] != 0) {
                i++;
                int sv = bonuses[3];
                sb.append("#" + getStatName(3) + "/$" + (sv > 0 ? "+" : "-") + Math.abs(sv) + "/");
                if (i % 2 == 0) {
                    sb.append("&");
                } else {
                    sb.append(" ");
                }
            }
            if (bonuses[6] != 0) {
                i++;
                int sv = bonuses[6];
                sb.append("#" + getStatName(6) + "/$" + (sv > 0 ? "+" : "-") + Math.abs(sv) + "/");
                if (i % 2 == 0) {
                    sb.append("&");
                } else {
                    sb.append(" ");
                }
            }
            if (i % 2 == 0) {
                sb.append("&" + getDetail(id));
            } else {
                sb.append("&" + getDetail(id));
            }
        }
        // The text is produced by one of the two branches above, so it is empty only when the
        // chosen branch appended nothing.
        String descriptionText = sb.toString();
        sb = null;
        // Falls back to getFullName only when nothing was appended.
        if (descriptionText == null || descriptionText.equals("")) {
            descriptionText = getFullName(a, id);
        }
        return descriptionText;
    }

    // Ids of the group whose effective value lies in the index-th of five equal bands.
    int[] getIdsInPriceBand(int gi, int index) {
        // getItemPrice is called twice per id, once to find the range and once to filter. Either
        // call may run computePrice.
        int[] groupIds = null;
        groupIds = Action.getIdsFor(gi);
        // Bounds start at 9999 and 0 and are then narrowed to the group's lowest and highest
        // price.
        int lo = 9999;
        int hi = 0;
        for (int i = 0; i < groupIds.length; i++) {
            int v = getItemPrice(groupIds[i]);
            if (v < lo) {
                lo = v;
            }
            if (v >= hi) {
                hi = v;
            }
        }
        // The +1 keeps the width positive and lets the top price fall inside band 4. For prices
        // 100 to 600 the width is 101. Band 0 is [100,201), and band 4 is [504,605), which
        // includes 600.
        int bandWidth = (hi - lo) / 5 + 1;
        int min = lo + index * bandWidth;
        int max = lo + (index + 1) * bandWidth;
        Vector bandIds = new Vector();
        for (int i = 0; i < groupIds.length; i++) {
            int v = getItemPrice(groupIds[i]);
            if (v >= min && v < max) {
                // Matching ids are kept in group order. They are stored as strings and parsed back
                // into the int array below.
                bandIds.addElement("".concat(String.valueOf(groupIds[i])));
            }
        }
        groupIds = new int[bandIds.size()];
        for (int i = 0; i < groupIds.length; i++) {
            groupIds[i] = Integer.parseInt((String) bandIds.elementAt(i));
        }
        bandIds.removeAllElements();
        bandIds = null;
        return groupIds;
    }

    /**
     * Group 1 always lists all of its ids and ignores index. Every other group is filtered to one
     * price band.
     */
    int[] getShopIds(int gi, int index) {
        int[] result = null;
        switch (gi) {
            case 1:
                result = Action.getIdsFor(1);
                break;
            default:
                result = getIdsInPriceBand(gi, index);
        }
        return result;
    }

    /**
     * A fixed table for ids 0 to 22. Any other id costs 0.
     */
    int getCost(int id) {
        int _result = 0;
        switch (id) {
            case 0:
                _result = 200;
                break;
            case 1:
                _result = 400;
                break;
            case 2:
                _result = 700;
                break;
            case 3:
                _result = 1000;
                break;
            case 4:
                _result = 200;
                break;
            case 5:
                _result = 400;
                break;
            case 6:
                _result = 700;
                break;
            case 7:
                _result = 1000;
                break;
            case 8:
                _result = 1000;
                break;
            case 9:
                _result = 1000;
                break;
            case 10:
                _result = 1000;
                break;
            case 11:
                _result = 1300;
                break;
            case 12:
                _result = 1200;
                break;
            case 13:
                _result = 1500;
                break;
            case 14:
                _result = 1500;
                break;
            case 15:
                _result = 1500;
                break;
            case 16:
                _result = 1000;
                break;
            case 17:
                _result = 1000;
                break;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                _result = 800;
                break;
        }
        return _result;
    }

    /**
     * The entry's own description text, which getDescription appends after the effect and bonus
     * lines.
     */
    String getDetail(int id) {
        int gi = groupOf(id);
        return Action.groups[gi].findItem(id).description;
    }

    /**
     * Returns the entry's baseCount as stored, with no adjustment for children.
     */
    int getBaseValue(int id) {
        int gi = groupOf(id);
        return Action.groups[gi].findItem(id).baseCount;
    }

    /**
     * Caches the loaded image on the group after the first load; groups with no path share
     * screen.defaultImage, loaded from Action.defaultIconPath.
     */
    Image getIcon(int id) {
        // The group's icon field is checked first, then its path, then the shared default. An
        // empty path counts the same as null.
        int gi = groupOf(id);
        Image img = Action.groups[gi].icon;
        String path = Action.groups[gi].iconPath;
        if (img != null) {
            return img;
        }
        if (path != null && !path.equals("")) {
            Action.groups[gi].icon = Gfx.loadImageIfMissing(Action.groups[gi].icon, path);
            return Action.groups[gi].icon;
        }
        screen.defaultImage = Gfx.loadImageIfMissing(screen.defaultImage, Action.defaultIconPath);
        return screen.defaultImage;
    }

    void init(Action a, GameScreen sc) {
    }

    // ==================== Gameplay Actions ====================

    void applyItem(Action a, GameScreen sc, Fighter f) {
        // The switch is on the Action's id, not on the fighter. An id with no case leaves the
        // label empty, so nothing is queued.
        String label = "";
        switch (a.id) {
            case 7:
                // Id 7 restores mp to the maximum in full.
                f.mp = f.maxMp;
                label = sc.getFighterName(f, true) + "N\u1ed9i\u00a0l\u1ef1c\u00a0h\u1ed3i\u00a0ph\u1ee5c\u00a0to\u00e0n\u00a0b\u1ed9";
                break;
            case 400:
                // Dividing by 10 first truncates, so maxHpCap 95 restores 18, not 19; the result is
                // then clamped to the maximum.
                f.hp += f.maxHpCap / 10 * 2;
                if (f.hp > f.maxHpCap) {
                    f.hp = f.maxHpCap;
                }
                label = sc.getFighterName(f, true) + "Th\u1ec3\u00a0l\u1ef1c\u00a0h\u1ed3i\u00a0ph\u1ee5c\u00a020%";
                break;
            case 401:
                f.hp += f.maxHpCap / 10 * 5;
                if (f.hp > f.maxHpCap) {
                    f.hp = f.maxHpCap;
                }
                label = sc.getFighterName(f, true) + "Th\u1ec3\u00a0l\u1ef1c\u00a0h\u1ed3i\u00a0ph\u1ee5c\u00a050%";
                break;
            case 402:
                f.hp += f.maxHpCap / 10 * 7;
                if (f.hp > f.maxHpCap) {
                    f.hp = f.maxHpCap;
                }
                label = sc.getFighterName(f, true) + "Th\u1ec3\u00a0l\u1ef1c\u00a0h\u1ed3i\u00a0ph\u1ee5c\u00a070%";
                break;
            case 403:
                // As with hp, truncation comes before the multiplication. maxMp 95 restores 45 at
                // 50% and 63 at 70%.
                f.mp += f.maxMp / 10 * 2;
                if (f.mp > f.maxMp) {
                    f.mp = f.maxMp;
                }
                label = sc.getFighterName(f, true) + "N\u1ed9i\u00a0l\u1ef1c\u00a0h\u1ed3i\u00a0ph\u1ee5c\u00a020%";
                break;
            case 404:
                f.mp += f.maxMp / 10 * 5;
                if (f.mp > f.maxMp) {
                    f.mp = f.maxMp;
                }
                label = sc.getFighterName(f, true) + "N\u1ed9i\u00a0l\u1ef1c\u00a0h\u1ed3i\u00a0ph\u1ee5c\u00a050%";
                break;
            case 405:
                f.mp += f.maxMp / 10 * 7;
                if (f.mp > f.maxMp) {
                    f.mp = f.maxMp;
                }
                label = sc.getFighterName(f, true) + "N\u1ed9i\u00a0l\u1ef1c\u00a0h\u1ed3i\u00a0ph\u1ee5c\u00a070%";
                break;
            case 406:
                // Revival also clears condition and statModifier, so any status and stat changes
                // on the fighter are dropped.
                f.revived = true;
                f.hp = f.maxHpCap;
                f.mp = f.maxMp;
                f.condition = null;
                f.statModifier = null;
                label = sc.getFighterName(f, true) + "\u0110\u00e3\u00a0h\u1ed3i\u00a0sinh";
                break;
            case 407:
                // Id 407 changes no fighter state and only queues its message.
                label = "Ch\u00eca\u00a0kh\u00f3a\u00a0kh\u00f4ng\u00a0th\u1ec3\u00a0tr\u1ef1c\u00a0ti\u1ebfp\u00a0s\u1eed\u00a0d\u1ee5ng";
                break;
            default:
                break;
        }
        // Queuing happens after the switch, so each case only has to set the label.
        if (!label.equals("")) {
            sc.addPendingLine(label);
        }
    }

    // ==================== Display/Helpers ====================

    String getLocalizedName(int id) {
        // The second argument is the id's position within its group, which for non-negative ids
        // equals id modulo Action.ACTION_ITEM.
        return WaveController.getSkillName(id - groupOf(id) * Action.ACTION_ITEM, screen);
    }

    /**
     * Returns a new three-element array of red, green and blue, read from the entry.
     */
    int[] getNameColor(int id) {
        int gi = groupOf(id);
        return new int[] { Action.groups[gi].findItem(id).colorR,
                Action.groups[gi].findItem(id).colorG,
                Action.groups[gi].findItem(id).colorB };
    }

    /**
     * Children are checked first, each by recursion. The variable is overwritten on every pass, so
     * only the last child's result decides. If that result is null, the item's own effect is used.
     */
    StatusEffect getEffect(Action item, int id) {
        if (item != null) {
            int n = item.children.size();
            StatusEffect childEffect = null;
            for (int j = 0; j < n; j++) {
                Action c = (Action) item.children.elementAt(j);
                childEffect = getEffect(c, c.id);
            }
            if (childEffect != null) {
                return childEffect;
            }
        }
        int gi = groupOf(id);
        StatusEffect base = Action.groups[gi].findItem(id).effect;
        if (base == null) {
            return null;
        }
        // The caller gets a new StatusEffect with four fields copied from the definition, so
        // changes to it leave the definition alone.
        StatusEffect copy = new StatusEffect();
        copy.effectType = base.effectType;
        copy.rounds = base.rounds;
        copy.percent = base.percent;
        copy.successRate = base.successRate;
        return copy;
    }

    String getFullName(Action item, int id) {
        int gi = groupOf(id);
        String name = Action.groups[gi].findItem(id).name;
        // The child count is appended, so an entry with 3 upgrades shows as its name followed by
        // "+3".
        if (item != null && item.children.size() > 0) {
            name = name + "+" + item.children.size();
        }
        return name;
    }

    /**
     * Reads the same field as getDisplayName.
     */
    String getName(int id) {
        int gi = groupOf(id);
        return Action.groups[gi].findItem(id).name;
    }

    public String getDisplayName(int id) {
        int gi = groupOf(id);
        return Action.groups[gi].findItem(id).name;
    }

    /**
     * The argument is a group index, not an item id, so it is not passed through groupOf.
     */
    int getSlotCount(int index) { return Action.groups[index].slot; }

    /**
     * Stat 0 counts at a tenth of its value and every other stat in full before scaling by
     * Action.priceScale.
     */
    int getTotalBonus(Action item, int itemId) {
        // Stat 0 is divided before the sum and before scaling, so 59 counts as 5. With bonuses 59,
        // 3 and 2, the total is 10 times Action.priceScale.
        int[] bonuses = getBonuses(item, itemId);
        int total = bonuses[0] / 10;
        for (int i = 0; i < bonuses.length; i++) {
            if (i != 0) {
                total += bonuses[i];
            }
        }
        return total * Action.priceScale;
    }

    /**
     * Stats 0 and 1 weigh a fifth, each upgrade slot counts as 2 and an effect adds 40, all scaled
     * by Action.priceScale.
     */
    int computePrice(int id) {
        // Passing null means only base stats count, with no upgrades. The indices read below
        // require at least seven stats.
        int[] bonuses = getBonuses(null, id);
        int total = 0;
        // Multiplying before dividing keeps precision: a stat of 7 with a scale of 3 gives 21/5 =
        // 4.
        total += bonuses[0] * Action.priceScale / 5;
        total += bonuses[1] * Action.priceScale / 5;
        total += bonuses[2] * Action.priceScale;
        total += bonuses[4] * Action.priceScale;
        total += bonuses[5] * Action.priceScale;
        total += bonuses[3] * Action.priceScale;
        total += bonuses[6] * Action.priceScale;
        // Each allowed upgrade slot adds 2, scaled.
        total += getUpgradeCap(id) * 2 * Action.priceScale;
        if (getEffect(null, id) != null) {
            total += 40 * Action.priceScale;
        }
        return total;
    }

    /**
     * A stored nonzero price wins; only when it is 0 is the computed price used, and for
     * non-equipment groups only when the entry is a gem. The threshold comparison changes nothing.
     */
    int getItemPrice(int id) {
        // For a non-equipment entry that is not a gem and has a stored price of 0, the
        // short-circuit skips computePrice and 0 is returned.
        int gi = groupOf(id);
        int threshold = 100;
        if (Action.groups[gi].equipment) {
            int v = Action.groups[gi].findItem(id).price;
            if (v == 0 && (v = computePrice(id)) >= threshold) {
            }
            return v;
        }
        int v = Action.groups[gi].findItem(id).price;
        if (v == 0 && Action.groups[gi].findItem(id).gem && (v = computePrice(id)) >= threshold) {
        }
        return v;
    }

}
