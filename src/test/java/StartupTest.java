/*
 * Starts the MIDlet and waits for the splash screen in state 92, skips one logo with fire, then
 * waits for the music question in state 0 and checks the static tables are loaded. It then answers
 * with -6 and checks that music is on at volume level 2 and that a key skips the menu animation.
 * Play.start launches the MIDlet only once per JVM, so state 92 appears only when this test starts
 * it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up: logos, data tables, music question, animated main menu. */
public class StartupTest {

    @Test
    public void startupReachesMainMenuWithEveryTableLoaded() {
        GameCanvas canvas = Play.start();
        Play.until(92, 50);
        SplashScreen splash = (SplashScreen) canvas.currentScreen;
        Play.press(-5);
        Play.tick(1);
        assertEquals("a key skips a logo", 1, splash.imageIndex);
        Play.until(0, 200);
        assertTrue(canvas.currentScreen instanceof MainMenuScreen);
        assertNotNull(Fighter.monsterTable);
        assertNotNull(WorldMap.points);
        assertNotNull(TileMap.mapNames);
        assertNotNull(MainMenuScreen.urls);
        assertTrue(GameScreen.hints.length > 0);
        assertTrue(Action.groups.length > 0);
        assertTrue(MonsterImageLoader.monsterImages.length > 0);
        assertTrue(TaskManager.names.length > 0);
        assertTrue(WaveController.getSkillName(0, null).length() > 0);

        Play.press(-6);
        assertEquals(21, GameScreen.gameState);
        assertTrue("left soft key turns the music on", GameScreen.musicEnabled);
        assertEquals(2, MusicPlayer.volumeLevel);
        MainMenuScreen menu = (MainMenuScreen) canvas.currentScreen;
        assertFalse(menu.flowersVisible);
        Play.press(-2);
        assertTrue("a key skips the animation", menu.flowersVisible);
        assertEquals(0, menu.selectedIndex);
        // Forty passes after the skip are enough for the title to show.
        Play.tick(40);
        assertTrue(menu.titleVisible);
    }
}
