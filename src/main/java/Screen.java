import javax.microedition.lcdui.Graphics;

/**
 * What GameCanvas paints and releases on every screen; it drives the rest of each screen by its type.
 */
public interface Screen {
    void paint(Graphics g);

    /**
     * Called on every screen, so a screen with nothing to free still needs an empty body.
     */
    void release();
}
