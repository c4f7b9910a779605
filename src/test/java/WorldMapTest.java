/*
 * Before each test, a new game starts on the town map. The tests open the world map in view mode
 * from the field menu, or in travel mode by walking out of the forest's exit. They steer the
 * cursor by keys onto map points, and check locked and open points, a held key, the cave opening
 * its point and a travel encounter. Both modes share state 72, with WorldMap.current and
 * WorldMap.mode telling them apart.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The world map: viewed from the field menu, travelled on from a level's exit. */
public class WorldMapTest {

    GameScreen game;

    @Before
    public void newGame() {
        game = Play.newGame();
    }

    /** Moves the world map's cursor (1 or 6 px a key) onto map point i. */
    void moveTo(int i) {
        ItemInfo p = WorldMap.points[i];
        for (int n = 0; n < 400 && WorldMap.selected != i; n++) {
            WorldMap map = WorldMap.current;
            // The key is chosen from the cursor's position. Key -4 is used while targetX is left
            // of the point and -3 while it is more than 4 px right of it. Inside that band, -2 or
            // -1 moves targetY toward the point. The loop is capped at 400 presses.
            Play.press(map.targetX < p.x ? -4 : map.targetX > p.x + 4 ? -3 : map.targetY < p.y ? -2 : -1);
        }
        assertEquals(i, WorldMap.selected);
    }

    /** Through the town's trigger cell to the forest, then its exit opens the world map to travel. */
    void toWorldMapFromTheForest() {
        assertFalse(GameScreen.openedPoints[1]);
        Play.toForest(game);
        assertTrue("reaching the forest opens its point", GameScreen.openedPoints[1]);
        // Six -2 presses and four -3 presses take the player from the forest entry to its exit,
        // which opens the world map for travel.
        Play.press(-2);
        Play.press(-2);
        Play.press(-2);
        Play.press(-2);
        Play.press(-2);
        Play.press(-2);
        Play.press(-3);
        Play.press(-3);
        Play.press(-3);
        Play.press(-3);
        assertEquals(72, GameScreen.gameState);
        assertEquals(WorldMap.MODE_TRAVEL, WorldMap.mode);
    }

    @Test
    public void viewOpensFromTheFieldMenuAndClosesToIt() {
        // A facing of -1 shows whether viewing the map changes the player's facing.
        game.playerWalker.facing = -1;
        Play.press(-6);
        // Three -2 presses reach the field menu entry for the map view.
        Play.press(-2);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        assertEquals(72, GameScreen.gameState);
        assertEquals(WorldMap.MODE_VIEW, WorldMap.mode);
        int x = WorldMap.current.targetX;
        Play.press(-4);
        assertEquals(x + 6, WorldMap.current.targetX);
        // Fire closes the view, clearing WorldMap.current and returning to the field menu in state
        // 12.
        Play.press(-5);
        assertNull(WorldMap.current);
        assertEquals(12, GameScreen.gameState);
        assertEquals(-1, game.playerWalker.facing);
    }

    @Test
    public void travelRefusesALockedPointAndTakesThePartyToAnOpenOne() {
        toWorldMapFromTheForest();
        // nextEncounter is pushed past any step count this test can reach, so moving the cursor
        // starts no battle.
        game.nextEncounter = Integer.MAX_VALUE;

        moveTo(2);
        // Point 2 is still locked, so fire shows a refusal in state 7, and closing it returns to
        // state 72.
        Play.press(-5);
        assertEquals(7, GameScreen.gameState);
        assertEquals("Hang\u00a0ĐộngKhông\u00a0thể\u00a0vào\uff01", GameScreen.dialogQueue.elementAt(0));
        Play.tick(5);
        Play.press(-5);
        assertEquals(72, GameScreen.gameState);

        int steps = game.stepCount;
        moveTo(0);
        assertTrue(game.stepCount > steps);
        // Point 0, the town, is open, so fire asks in state 8. Confirming lands the party at 32,32
        // in the town with only its caption pending.
        Play.press(-5);
        assertEquals(8, GameScreen.gameState);
        Play.tick(5);
        Play.press(-5);
        assertEquals(2, GameScreen.gameState);
        assertEquals("Làng Thanh Vân", game.levelName);
        assertEquals("the new level's caption alone", "[Làng Thanh Vân]", game.pendingLines.toString());
        assertEquals(32, game.playerWalker.x);
        assertEquals(32, game.playerWalker.y);
        assertEquals(0, game.currentPoint);
    }

    @Test
    public void aHeldKeyKeepsTheTravellerMoving() {
        toWorldMapFromTheForest();
        game.nextEncounter = Integer.MAX_VALUE;
        // The key stays down across ten passes, and targetX rises by 10, 1 px a pass.
        Play.canvas.keyPressed(-4);
        Play.tick(1);
        int x = WorldMap.current.targetX;
        Play.tick(10);
        Play.canvas.keyReleased(-4);
        Play.tick(1);
        assertEquals(x + 10, WorldMap.current.targetX);
    }

    @Test
    public void theForestLeadsIntoTheCaveWhosePointIsThenOpen() {
        Play.toForest(game);
        assertFalse(GameScreen.openedPoints[2]);
        // The forest's trigger cell at 224,224 leads into the cave and sets openedPoints[2].
        Play.stepOnto(game, 224, 224);
        assertEquals("Hang Động", game.levelName);
        assertTrue(GameScreen.openedPoints[2]);
    }

    @Test
    public void travellingMeetsTheAreasMonstersAndComesBackToTheWorldMap() {
        toWorldMapFromTheForest();
        GameScreen.random = new BattleTest.ZeroRandom();
        // The encounter is one step ahead, so the first -4 press starts a battle in state 16.
        game.nextEncounter = game.stepCount + 1;
        Play.press(-4);
        assertEquals(16, GameScreen.gameState);
        for (int i = 0; i < 600 && !(GameScreen.gameState == 16 && game.battlePhase == 1); i++) {
            Play.tick(1);
        }
        Play.press(-5);
        // Four -1 presses pick a command, and fire confirms it. The final asserts show that this
        // command leaves the battle back onto the world map.
        for (int i = 0; i < 4; i++) {
            Play.press(-1);
        }
        Play.press(-5);
        Play.tick(5);
        Play.press(-5);
        for (int i = 0; i < 600 && game.enemies.size() > 0; i++) {
            Play.tick(1);
        }
        assertEquals("fled back to the world map", 72, GameScreen.gameState);
        assertNotNull(WorldMap.current);
    }
}
