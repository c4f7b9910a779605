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

    static void loadMonsterImages(GameCanvas canvas) {
        String text = canvas.loadText("/option/monsterimg.txt");
        // end starts at the line break after the count, so the first @img| search begins past the
        // header.
        int end = text.indexOf("\r\n", text.indexOf("@count="));
        // The first '=' in the whole file is taken, so @count= must come before any other
        // assignment.
        monsterImages = new ResourceEntry[Integer.parseInt(text.substring(text.indexOf("=") + 1, end))];
        for (int i = 0; i < monsterImages.length; i++) {
            ResourceEntry e = new ResourceEntry();
            // Each search starts from the previous field's end, so entries and their @id, @ani
            // fields must appear in this order.
            int p = text.indexOf("=", text.indexOf("@id=", text.indexOf("@img|", end))) + 1;
            e.id = Integer.parseInt(text.substring(p, text.indexOf("|", p)));
            p = text.indexOf("=", text.indexOf("@ani=", p)) + 1;
            end = text.indexOf("|", p);
            e.name = text.substring(p, end);
            monsterImages[i] = e;
        }
    }

    static ResourceEntry findImageEntry(int imageId) {
        int i = monsterImages.length - 1;
        // Index 0 is returned without being compared, so an unknown imageId yields the first
        // entry.
        while (i > 0 && monsterImages[i].id != imageId) {
            i--;
        }
        return monsterImages[i];
    }

    Animation getMonsterImage(int charType) {
        ResourceEntry e = findImageEntry(Fighter.monsterTable[charType].imageId);
        // Cached on the shared entry, so monsters with the same imageId share one Animation.
        if (e.animation == null) {
            e.animation = new Animation(e.name);
        }
        return e.animation;
    }

    int[] copyStats(int charType) {
        // A copy, so the caller can change it without altering the monster table.
        int[] stats = new int[7];
        System.arraycopy(Fighter.monsterTable[charType].stats, 0, stats, 0, 7);
        return stats;
    }

    int[][] computeStatRanges(int charType) {
        int[] stats = Fighter.monsterTable[charType].stats;
        int[][] ranges = new int[7][];
        for (int i = 0; i < 7; i++) {
            // Integer division: a base stat of 35 gives {5, 80}.
            ranges[i] = new int[] { stats[i] / 10 + 2, 80 };
        }
        return ranges;
    }

    int getDifficultyLevel(int charType) {
        return Fighter.monsterTable[charType].type - 1;
    }
}
