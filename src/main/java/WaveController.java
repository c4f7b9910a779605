/**
 * The skill table from /option/skill.txt, looked up by skill id: "@count=N", then one
 * "@skill|@id=|@name=|@mp=|@power=|@target=|@type=|@range=|@rounds=|@chance=|@desc=|" line per
 * skill. target is the target mode (0 one enemy, 1 all enemies, 2 one ally, 3 all allies), type
 * the StatusEffect type (0 damage, 1 heal, 2..25 statuses), range the status percent, chance the
 * percent chance that the status takes. Ids 49..58 are passive.
 */
public class WaveController {

    /**
     * Parallel arrays, all sized to the file's count and indexed by row position; ids maps each
     * position to its skill id, which find searches.
     */
    static int[] ids;
    static String[] names;
    static String[] descriptions;
    static int[] mps;
    static int[] powers;
    static int[] targets;
    static int[] types;
    static int[] ranges;
    static int[] rounds;
    static int[] chances;

    static void loadSkills(GameCanvas canvas) {
        String data = canvas.loadText("/option/skill.txt");
        int n = Integer.parseInt(data.substring(data.indexOf("@count=") + 7, data.indexOf("\r\n")));
        ids = new int[n];
        names = new String[n];
        descriptions = new String[n];
        mps = new int[n];
        powers = new int[n];
        targets = new int[n];
        types = new int[n];
        ranges = new int[n];
        rounds = new int[n];
        chances = new int[n];
        // Action.at is a static position shared with Action.next; it is reset here so the first
        // "@skill|" search starts at the beginning of this file rather than where an earlier load
        // left it.
        Action.at = 0;
        for (int i = 0; i < n; i++) {
            Action.at = data.indexOf("@skill|", Action.at);
            ids[i] = Integer.parseInt(Action.next(data, "id"));
            names[i] = Action.next(data, "name");
            mps[i] = Integer.parseInt(Action.next(data, "mp"));
            powers[i] = Integer.parseInt(Action.next(data, "power"));
            targets[i] = Integer.parseInt(Action.next(data, "target"));
            types[i] = Integer.parseInt(Action.next(data, "type"));
            ranges[i] = Integer.parseInt(Action.next(data, "range"));
            rounds[i] = Integer.parseInt(Action.next(data, "rounds"));
            chances[i] = Integer.parseInt(Action.next(data, "chance"));
            descriptions[i] = Action.next(data, "desc");
        }
    }


    /**
     * Searches from the last row down and never tests row 0, so an id that is not in the table
     * returns 0: with ids {0, 1, 5}, find(5) is 2 and find(9) is 0.
     */
    static int find(int id) {
        int i = ids.length - 1;
        while (i > 0 && ids[i] != id) {
            i--;
        }
        return i;
    }

    /**
     * Every getter maps the skill id through find, so an unknown id reads the first row's value.
     */
    static String getSkillName(int id, GameScreen game) {
        return names[find(id)];
    }

    static String getSkillDescription(int id, GameScreen game) {
        return descriptions[find(id)];
    }

    static int getSkillMp(int id, GameScreen game) {
        return mps[find(id)];
    }

    static int getSkillPower(int id, GameScreen game) {
        return powers[find(id)];
    }

    static int getSkillTargetMode(int id, GameScreen game) {
        return targets[find(id)];
    }

    static int getSkillType(int id, GameScreen game) {
        return types[find(id)];
    }

    static int getSkillRange(int id, GameScreen game) {
        return ranges[find(id)];
    }

    static int getSkillRounds(int id, GameScreen game) {
        return rounds[find(id)];
    }

    static int getSkillChance(int id, GameScreen game) {
        return chances[find(id)];
    }
}
