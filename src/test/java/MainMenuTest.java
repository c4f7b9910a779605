/*
 * Tests the main menu's items on one running MIDlet: the first @Before reaches the menu, and every
 * later test reuses Play.canvas. For that reason each test has to end back in state 21 on the same
 * menu, which @Before asserts. Items 0..5 wrap both ways; key 56 steps the selection forward.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The main menu's jobs, from the running MIDlet. */
public class MainMenuTest {

    MainMenuScreen menu;

    @Before
    public void toMenu() {
        // Only the first test builds the canvas; the others start from wherever the previous test
        // left it.
        if (Play.canvas == null) {
            Play.toMainMenu(-7);
        }
        menu = (MainMenuScreen) Play.canvas.currentScreen;
        assertEquals(21, GameScreen.gameState);
    }

    void select(int item) {
        moveTo(item);
        Play.press(-5);
    }

    void moveTo(int item) {
        while (menu.selectedIndex != item) {
            Play.press(56);
        }
    }

    @Test
    public void selectionWraps() {
        moveTo(0);
        // -1 from item 0 wraps to 5 and 54 from 5 wraps back to 0; 52 followed by -4 must also end
        // on 0.
        Play.press(-1);
        assertEquals(5, menu.selectedIndex);
        Play.press(54);
        assertEquals(0, menu.selectedIndex);
        Play.press(52);
        Play.press(-4);
        assertEquals(0, menu.selectedIndex);
    }

    @Test
    public void musicVolumeWrapsAndZeroStopsTheMusic() {
        select(2);
        assertEquals(80, GameScreen.gameState);
        // Volume runs 0..4: -4 from 3 gives 4, a second -4 wraps to 0, which turns music off and
        // drops the player; -3 from 0 wraps back to 4.
        MusicPlayer.volumeLevel = 3;
        Play.press(-4);
        assertEquals(4, MusicPlayer.volumeLevel);
        assertTrue(GameScreen.musicEnabled);
        Play.press(-4);
        assertEquals(0, MusicPlayer.volumeLevel);
        assertFalse(GameScreen.musicEnabled);
        assertNull(GameScreen.sound.player);
        Play.press(-3);
        assertEquals(4, MusicPlayer.volumeLevel);
        assertTrue(GameScreen.musicEnabled);
        Play.press(-7);
        assertEquals(21, GameScreen.gameState);
    }

    @Test
    public void helpAndAboutOpenScrollAndReturn() {
        select(3);
        assertEquals(78, GameScreen.gameState);
        Play.tick(6);
        Play.press(-1);
        assertEquals(MainMenuScreen.wrappedLines.length - 1, MainMenuScreen.linesScroll);
        Play.press(-2);
        assertEquals(0, MainMenuScreen.linesScroll);
        Play.press(-5);
        assertEquals(21, GameScreen.gameState);

        select(4);
        assertEquals(79, GameScreen.gameState);
        assertTrue(GameScreen.currentText.indexOf("Giới thiệu") >= 0);
        Play.press(-7);
        assertEquals(21, GameScreen.gameState);
    }

    @Test
    public void splashScrollsItsTextAndReturnsToTheMenu() {
        // The '&' splits the text into the two lines that the splash (state 82) wraps.
        GameScreen.currentText = "Hết.&Cảm ơn bạn đã chơi.";
        menu.enterSplash();
        Play.tick(20);
        assertEquals(82, GameScreen.gameState);
        assertEquals(2, MainMenuScreen.wrappedLines.length);
        Play.press(-5);
        Play.skipMenuAnimation();
    }

    @Test(timeout = 5000)
    public void replaceSkipsTheTextItInserts() {
        // Each "a" must become "aa" without the inserted text being scanned again, giving "aa" +
        // "b" + "aa"; the 5000 ms timeout turns an endless loop into a failed test.
        assertEquals("aabaa", Gfx.replaceAll("aba", "a", "aa"));
    }

    @Test
    public void continueIsInertWithoutSave() {
        // Without a save, choosing item 1 leaves the state on 21 and the same screen showing.
        select(1);
        assertEquals(21, GameScreen.gameState);
        assertSame(menu, Play.canvas.currentScreen);
    }
}
