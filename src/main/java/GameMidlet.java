/*
 * MIDlet entry point that builds one shared GameCanvas in its constructor. startApp makes that
 * canvas the current display, pauseApp forwards to its pause, and destroyApp calls its shutdown
 * and discards any exception it throws.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
    static GameCanvas gameCanvas;
    public Display display;
    public boolean running = true;

    public GameMidlet() {
        this.display = Display.getDisplay(this);
        GameMidlet.gameCanvas = new GameCanvas(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        this.display.setCurrent(GameMidlet.gameCanvas);
    }

    protected void pauseApp() {
        GameMidlet.gameCanvas.pause();
    }

    protected void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        try {
            GameMidlet.gameCanvas.shutdown();
        }
        catch (Exception ex) {}
    }
}
