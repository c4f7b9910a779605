/*
 * Drives a fresh first-level game through the Play harness by pressing keys and stepping the loop,
 * then checks positions, script progress, a level change and the field menu. Before each test,
 * Play.newGame is called. It goes back through the main menu when a game is already running, and
 * it waits for map state 2, so every test starts on the map.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A new game on the first level: walking, people, talking, trigger cells, the field menu. */
public class MapTest {

    GameScreen game;

    @Before
    public void newGame() {
        game = Play.newGame();
    }

    /**
     * Each press is followed by one pass of the loop and a paint, so a key repeated `times` times
     * also advances the game that many passes.
     */
    void walk(int key, int times) {
        for (int i = 0; i < times; i++) {
            Play.press(key);
        }
    }

    /** Ticks until the message box is open, then closes it. */
    void closeMessage() {
        // State 7 is the open message box. The box gets five more passes before fire closes it,
        // the same sequence Play.stepOnto uses.
        Play.until(7, 200);
        Play.tick(5);
        Play.press(-5);
    }

    @Test
    public void newGameStartsOnTheFirstLevel() {
        assertEquals(2, GameScreen.gameState);
        assertEquals("Làng Thanh Vân", game.levelName);
        assertEquals("Làng Thanh Vân", game.pendingLines.elementAt(0));
        assertEquals(32, game.playerWalker.x);
        assertEquals(48, game.playerWalker.y);
        assertEquals(1, game.party.size());
        assertEquals(0, ((Fighter) game.party.elementAt(0)).charType);
    }

    @Test
    public void walkMovesThePlayerAndABlockingTileStopsIt() {
        // Key -1 moves up: four presses take y from 48 to 32, one 16 px tile, and set facing 0.
        walk(-1, 4);
        assertEquals(32, game.playerWalker.y);
        assertEquals(0, game.playerWalker.facing);
        // Key 54 moves right. Ten presses would pass x 48, but the wall holds the player there,
        // facing 1.
        walk(54, 10);
        assertEquals("the wall at column 4 stops the player", 48, game.playerWalker.x);
        assertEquals(1, game.playerWalker.facing);
        walk(-1, 10);
        assertEquals("the border stops the player", 16, game.playerWalker.y);
        assertTrue(game.stepCount > 0);
    }

    @Test
    public void peopleWanderAndFreezeWhileAMenuIsOpen() {
        Walker wanderer = game.findNpc(2);
        int x = wanderer.x;
        Play.tick(40);
        assertTrue(wanderer.x != x);
        // Key -6 opens the field menu in state 12, where wanderers must stand still for 40 passes.
        // Key -7 closes it back to state 2.
        Play.press(-6);
        assertEquals(12, GameScreen.gameState);
        x = wanderer.x;
        Play.tick(40);
        assertEquals(x, wanderer.x);
        Play.press(-7);
        assertEquals(2, GameScreen.gameState);
    }

    @Test
    public void talkingRunsTheScriptToItsEnd() {
        Walker elder = game.findNpc(1);
        // Twelve -4 presses and four -2 presses bring the player from 32,48 to 80,64, beside the
        // elder, so fire starts his script.
        walk(-4, 12);
        walk(-2, 4);
        assertEquals(80, game.playerWalker.x);
        assertEquals(64, game.playerWalker.y);
        Play.press(-5);
        closeMessage();
        // After the first message, the script waits on a choice in state 3, and fire takes the
        // first answer.
        assertEquals("the choice", 3, GameScreen.gameState);
        Play.press(-5);
        closeMessage();
        // Both waits are capped at 60 passes, so a stuck script fails an assert instead of
        // hanging. One wait is for elder.state 4, the other for 10.
        for (int i = 0; i < 60 && elder.state != 4; i++) {
            Play.tick(1);
        }
        assertEquals("the elder walked to his cell, then pauses", 128, elder.x);
        assertEquals(80, elder.y);
        for (int i = 0; i < 60 && elder.state != 10; i++) {
            Play.tick(1);
        }
        assertNotNull("his animation plays", game.pendingAnim);
        closeMessage();
        Play.tick(30);
        // An x of -1 means the elder is off the map. A null scriptOwner and state 2 show the
        // script has finished.
        assertEquals("he has left", -1, elder.x);
        assertNull(game.scriptOwner);
        assertEquals(2, GameScreen.gameState);
    }

    @Test
    public void theOtherAnswerRunsTheOtherBranch() {
        Walker elder = game.findNpc(1);
        walk(-4, 12);
        walk(-2, 4);
        Play.press(-5);
        closeMessage();
        // Key -2 moves the choice to the other answer. That branch ends the script within five
        // passes and leaves the elder at x 80.
        Play.press(-2);
        Play.press(-5);
        closeMessage();
        Play.tick(5);
        assertEquals(80, elder.x);
        assertNull(game.scriptOwner);
    }

    @Test
    public void aTriggerCellChangesTheLevelAndItsWeather() {
        Play.toForest(game);
        assertEquals("Rừng Trúc", game.levelName);
        assertEquals(32, game.playerWalker.x);
        assertEquals(2, GameScreen.gameState);
        // The forest fills the weather list, and a drop's y changes after a single pass.
        assertTrue(game.weather.size() > 0);
        Effect drop = (Effect) game.weather.elementAt(0);
        int y = drop.y;
        Play.tick(1);
        assertTrue(drop.y != y);
    }

    @Test
    public void fieldMenuOpensMusicAndReturnsToTheMainMenu() {
        Play.press(-6);
        assertEquals(12, GameScreen.gameState);
        // Two -1 presses reach the entry that opens state 80, and -7 returns from it to the menu.
        Play.press(-1);
        Play.press(-1);
        Play.press(-5);
        assertEquals(80, GameScreen.gameState);
        Play.press(-7);
        assertEquals(12, GameScreen.gameState);
        // Key -2 and fire pick the entry that leaves for the main menu. One more pass carries out
        // the screen switch, after which the state is 21.
        Play.press(-2);
        Play.press(-5);
        Play.tick(1);
        assertTrue(Play.canvas.currentScreen instanceof MainMenuScreen);
        assertEquals(21, GameScreen.gameState);
    }

    @Test
    public void routesAreTheShortestOnes() {
        // Results are arrays with one row per step. Going from 1,1 to 1,10 takes nine rows, and
        // from 1,2 to 1,5 takes three.
        PathFinder finder = new PathFinder(game, game.playerWalker);
        int[][] path = finder.findPath(1, 1, 1, 10);
        assertEquals("nine steps down column 1", 9, path.length);
        assertEquals(2, path[8][1]);
        path = finder.findDirections(1, 2, 1, 5);
        assertEquals(3, path.length);
        assertEquals(4, path[2][1]);
        // Going from 1,16 to 2,16 must come back as one step, although the search meets a longer
        // route first.
        path = finder.findDirections(1, 16, 2, 16);
        assertEquals("one step right, after a longer route was found first", 1, path.length);
        assertEquals(1, path[0][0]);
    }
}
