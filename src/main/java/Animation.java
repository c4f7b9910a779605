import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * A sheet of uniform cells and its actions, read from a .ani text resource (UTF-8, CRLF):
 *     @img=/state/sleep.png|@cell=24,24|@origin=12,24|@box=-8,-6,16,6|
 *     @count=2
 *     @act=0,1,2,3|
 *     @act=4,5|
 * img is the PNG sheet, its cells numbered row-major; cell is the cell width,height (every frame's size);
 * origin is the anchor inside a cell (the feet), drawn at the x,y given; box (optional, default the whole cell)
 * is the collision box x,y,w,h from the anchor; then count actions, one act line each listing its cells.
 * Flip mirrors about x. The methods take null (one empty frame); act and frame are clamped; a missing or
 * bad file gives a 1x1 animation that draws nothing.
 */
public class Animation {

    int[][] frames = { { 0 } };
    Image image;
    int w = 1;
    int h = 1;
    int ox;
    int oy;
    int[] box = { 0, 0, 1, 1 };

    public Animation(String path) {
        try {
            String d = GameScreen.canvas.loadText(path);
            int[] v = ints(field(d, "cell"));
            w = v[0];
            h = v[1];
            v = ints(field(d, "origin"));
            ox = v[0];
            oy = v[1];
            String b = field(d, "box");
            // Without a box, the whole cell is the box, its corner at minus the origin: a 24x24
            // cell with origin 12,24 gives -12,-24,24,24.
            box = b == null ? new int[] { -ox, -oy, w, h } : ints(b);
            int p = d.indexOf("@count=") + 7;
            // The count line ends with CRLF, and trim drops stray spaces. One act line follows for
            // each action, in order.
            int[][] f = new int[Integer.parseInt(d.substring(p, d.indexOf("\r\n", p)).trim())][];
            for (int i = 0; i < f.length; i++) {
                p = d.indexOf("@act=", p) + 5;
                f[i] = ints(d.substring(p, d.indexOf("|", p)));
            }
            // frames is replaced only once every act has parsed.
            frames = f;
            image = Gfx.loadImageIfMissing(null, field(d, "img"));
        } catch (Exception e) {
        }
    }

    static String field(String d, String key) {
        int p = d.indexOf("@" + key + "=");
        if (p < 0) {
            return null;
        }
        // Skips "@", the key and "=": for key cell that is 6 characters.
        p += key.length() + 2;
        return d.substring(p, d.indexOf("|", p));
    }

    static int[] ints(String s) {
        int n = 1;
        // Sizes the array by counting commas. A string with no comma is one value.
        for (int i = s.indexOf(','); i >= 0; i = s.indexOf(',', i + 1)) {
            n++;
        }
        int[] r = new int[n];
        int p = 0;
        for (int i = 0; i < n; i++) {
            int q = s.indexOf(',', p);
            if (q < 0) {
                q = s.length();
            }
            r[i] = Integer.parseInt(s.substring(p, q).trim());
            p = q + 1;
        }
        return r;
    }

    static int clamp(int i, int n) {
        // n must be at least 1. A negative i gives 0, and an i past the end gives n - 1.
        return i < 0 ? 0 : (i >= n ? n - 1 : i);
    }

    public static void drawFrame(Animation a, Graphics g, int x, int y, int act, int frm, boolean flip) {
        if (a == null || a.image == null) {
            return;
        }
        int[] f = a.frames[clamp(act, a.frames.length)];
        int c = f[clamp(frm, f.length)];
        // Cells run row-major: with 24-wide cells on a 96-wide sheet (4 columns), cell 6 is column
        // 2, row 1. A negative cell, a sheet narrower than one cell, or a cell below the sheet's
        // last row draws nothing.
        int cols = a.image.getWidth() / a.w;
        if (c < 0 || cols == 0 || (c / cols + 1) * a.h > a.image.getHeight()) {
            return;
        }
        // Mirrored, the anchor column ox lands w - ox from the left: w 24 and ox 10 put the cell's
        // left edge at x - 14 instead of x - 10.
        g.drawRegion(a.image, c % cols * a.w, c / cols * a.h, a.w, a.h, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                flip ? x - a.w + a.ox : x - a.ox, y - a.oy, Graphics.TOP | Graphics.LEFT);
    }

    public static int frameCount(Animation a, int act) {
        return a == null ? 1 : a.frames[clamp(act, a.frames.length)].length;
    }

    /** {width, height} of a frame. */
    public static int[] frameSize(Animation a, int act, int frm) {
        return a == null ? new int[] { 1, 1 } : new int[] { a.w, a.h };
    }

    public static int getActionCount(Animation a) {
        return a == null ? 1 : a.frames.length;
    }

    /** Ticks that action act lasts: one per frame. */
    public static int getDuration(Animation a, int act) {
        return frameCount(a, act);
    }

    /** The collision box: offsetX,offsetY from the anchor, boxWidth,boxHeight its size. */
    public static IntRange getCollisionBox(Animation a, int x, int y) {
        return a == null ? new IntRange(0, 0, 1, 1) : new IntRange(a.box[0], a.box[1], a.box[2], a.box[3]);
    }

    public static void release(Animation a) {
        if (a != null) {
            a.image = null;
        }
    }
}
