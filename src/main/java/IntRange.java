/**
 * Holds a size and a min/max pair.
 */
public class IntRange {

    int width;
    int height;
    int min;
    int max;

    /**
     * Returns a new two-element array, min first.
     */
    public int[] getRange() {
        int[] r = new int[2];
        r[0] = min;
        r[1] = max;
        return r;
    }

    public IntRange() {}

    public IntRange(int width, int height, int min, int max) {
        this.width = width;
        this.height = height;
        this.min = min;
        this.max = max;
    }

}
