/**
 * The monster animation table from /option/monsterimg.txt ("@count=N", then one
 * "@img|@id=|@ani=|" line per image id); each Animation is loaded on first use and kept on its
 * entry. The instance methods read Fighter.monsterTable by charType: the growth per stat is
 * {a tenth of the base stat + 2, 80% chance}, the difficulty 0..3 is the race 1..4 less one.
 */
public class MonsterImageLoader {

    static ResourceEntry[] monsterImages;

    public MonsterImageLoader(GameScreen game) {
    }

    static void loadMonsters(GameCanvas canvas) {
        String d = canvas.loadText("/option/monsterimg.txt");
        int end = d.indexOf("\r\n", d.indexOf("@count="));
        monsterImages = new ResourceEntry[Integer.parseInt(d.substring(d.indexOf("=") + 1, end))];
        for (int i = 0; i < monsterImages.length; i++) {
            ResourceEntry e = new ResourceEntry();
            int p = d.indexOf("=", d.indexOf("@id=", d.indexOf("@img|", end))) + 1;
            e.id = Integer.parseInt(d.substring(p, d.indexOf("|", p)));
            p = d.indexOf("=", d.indexOf("@ani=", p)) + 1;
            end = d.indexOf("|", p);
            e.name = d.substring(p, end);
            monsterImages[i] = e;
        }
    }

    static ResourceEntry findMonster(int imageId) {
        int i = monsterImages.length - 1;
        while (i > 0 && monsterImages[i].id != imageId) {
            i--;
        }
        return monsterImages[i];
    }

    Animation getMonsterImage(int charType) {
        ResourceEntry e = findMonster(Fighter.monsterTable[charType].imageId);
        if (e.animation == null) {
            e.animation = new Animation(e.name);
        }
        return e.animation;
    }

    int[] copyStats(int charType) {
        int[] stats = new int[7];
        System.arraycopy(Fighter.monsterTable[charType].stats, 0, stats, 0, 7);
        return stats;
    }

    int[][] computeStatRanges(int charType) {
        int[] stats = Fighter.monsterTable[charType].stats;
        int[][] ranges = new int[7][];
        for (int i = 0; i < 7; i++) {
            ranges[i] = new int[] { stats[i] / 10 + 2, 80 };
        }
        return ranges;
    }

    int getDifficultyLevel(int charType) {
        return Fighter.monsterTable[charType].type - 1;
    }
}
