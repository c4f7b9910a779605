/**
 * A collision box: its offset from the anchor and its size.
 */
public class IntRange {

    int offsetX;
    int offsetY;
    int boxWidth;
    int boxHeight;

    /**
     * Returns a new two-element array, the box width first.
     */
    public int[] getRange() {
        int[] r = new int[2];
        r[0] = boxWidth;
        r[1] = boxHeight;
        return r;
    }

    public IntRange() {}

    public IntRange(int offsetX, int offsetY, int boxWidth, int boxHeight) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
    }

}
