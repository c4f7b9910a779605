import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Item 5 shows the exit promo; its right soft key destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitShowsThePromoThenDestroysTheMidlet() throws Exception {
        MainMenuScreen menu = Play.toMainMenu(-7);
        // Index 5 is the exit item.
        while (menu.selectedIndex != 5) {
            Play.press(-2);
        }
        Play.press(-5);
        assertEquals(93, GameScreen.gameState);
        assertEquals("http://localhost/games", menu.promoUrl);
        int y = menu.promoScrollY;
        // The promo text moves up by one each tick.
        Play.tick(1);
        assertEquals(y - 1, menu.promoScrollY);
        // The host would end the JVM on destroy; the test keeps it.
        Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.setBoolean(MIDletBridge.getMicroEmulator(), false);
        Play.press(-7);
        // -7 is the right soft key; destroying stops the canvas loop and replaces the current
        // MIDlet.
        assertFalse(Play.canvas.running);
        assertNotSame(Play.canvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
