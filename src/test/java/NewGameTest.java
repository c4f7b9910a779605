/*
 * Fire on main menu item 0 resets difficulty to 0, even after it was set to 3. It then shows the
 * intro in state 77, whose text moves up within three passes; a second fire leads to screen 0, a
 * GameScreen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Item 0: difficulty 0, the intro scrolls, fire skips it, then screen 0. */
public class NewGameTest {

    @Test
    public void newGameShowsTheIntroAndSwitchesToScreenZero() {
        MainMenuScreen menu = Play.toMainMenu(-7);
        GameScreen.difficulty = 3;
        Play.press(-5);
        assertEquals(77, GameScreen.gameState);
        assertEquals(0, GameScreen.difficulty);
        Play.tick(3);
        // A textY below the canvas height shows that the text has come up from below.
        assertTrue(menu.textY < Play.canvas.getHeight());
        Play.press(-5);
        Play.tick(2);
        assertEquals(0, Play.canvas.screen);
        assertTrue(Play.canvas.currentScreen instanceof GameScreen);
    }
}
