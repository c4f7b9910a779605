/*
 * Covers the save slot's record store, named GameCanvas.saveSlot plus "Game". Before each test, a
 * new game starts, the store is deleted and records() recreates it empty. The tests save through
 * the field menu and continue from the main menu, comparing each restored field with its value
 * before the save. They also check saving with no store, after a failed load and during a battle,
 * and the profile counters read at start-up.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The field menu's save entry, the main menu's continue, and the stores read at start-up. */
public class SaveTest {

    GameScreen game;

    /** A new game has created the store (MainMenuScreen.hasSaveRecord); it is emptied here. */
    @Before
    public void newGameWithNoSave() throws Exception {
        game = Play.newGame();
        // The delete throws when the store is absent, and that exception is ignored. records()
        // then creates the store again.
        try {
            RecordStore.deleteRecordStore(GameCanvas.saveSlot + "Game");
        } catch (Exception e) {
        }
        records();
    }

    static int records() throws Exception {
        // Opening with create set to true makes an absent store, so the count is 0 instead of an
        // exception.
        RecordStore rs = RecordStore.openRecordStore(GameCanvas.saveSlot + "Game", true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    /** Field menu entry 4 (Lưu), then its message box closed. */
    void saveFromFieldMenu() {
        Play.press(-6);
        // Four -2 presses reach field menu entry 4. Fire saves and shows a box in state 7, which
        // is closed after five passes. Back in state 12, -7 leaves the menu.
        for (int i = 0; i < 4; i++) {
            Play.press(-2);
        }
        Play.press(-5);
        Play.until(7, 5);
        Play.tick(5);
        Play.press(-5);
        assertEquals(12, GameScreen.gameState);
        Play.press(-7);
    }

    /** From the map to the main menu, then its item 1. */
    void continueFromMainMenu() {
        // Setting nextScreen 1 and nextGameState 21, then one pass, switches to the main menu, as
        // Play.newGame does. Key -2 and fire then take item 1.
        Play.canvas.nextScreen = 1;
        Play.canvas.nextGameState = 21;
        Play.tick(1);
        Play.skipMenuAnimation();
        Play.press(-2);
        Play.press(-5);
        Play.tick(1);
    }

    @Test
    public void saveThenContinueRestoresTheGame() throws Exception {
        Play.toForest(game);
        // These moves change the position and facing, so their restoration is tested too.
        Play.press(-4);
        Play.press(-2);
        Fighter hero = (Fighter) game.party.elementAt(0);
        Fighter.levelUp(hero, true);
        hero.hp = 7;
        hero.equipped = game.createItem(3);
        hero.equipped.count = 57;
        hero.equipped.children.addElement(game.createItem(600));
        hero.equipmentSlots[0] = game.createItem(500);
        Fighter.refreshStats(hero);
        game.addItem(game.createItem(400));
        GameScreen.money = 1234;
        game.addFollower(2, game.playerWalker.x, game.playerWalker.y, 2, 0);
        game.mainQuests.addElement(new TaskManager(game, 1));
        game.wallItems.addElement("5*ghi*chú");
        game.doorItems.addElement("cửa");
        int x = game.playerWalker.x, y = game.playerWalker.y, facing = game.playerWalker.facing;
        // The stats are taken after refreshStats, so the loaded hero must match them exactly.
        int[] stats = { hero.level, hero.expPoints, hero.expToNext, hero.hp, hero.maxHp, hero.maxHpCap, hero.attack, hero.atkBase, hero.mp, hero.maxMp, hero.speed, hero.luck };

        saveFromFieldMenu();
        assertEquals(1, records());
        // Money is zeroed so that a value of 1234 after continue can only come from the record.
        GameScreen.money = 0;
        continueFromMainMenu();

        game = GameScreen.instance;
        assertTrue(Play.canvas.currentScreen instanceof GameScreen);
        assertEquals(2, GameScreen.gameState);
        assertEquals(1, game.currentPoint);
        assertEquals("Rừng Trúc", game.levelName);
        // Position returns rounded down to whole tiles. If tileWidth were 16, an x of 150 would
        // load as 144.
        assertEquals(x / TileMap.tileWidth * TileMap.tileWidth, game.playerWalker.x);
        assertEquals(y / TileMap.tileHeight * TileMap.tileHeight, game.playerWalker.y);
        assertEquals(facing, game.playerWalker.facing);
        assertEquals(1, game.party.size());
        hero = (Fighter) game.party.elementAt(0);
        int[] loaded = { hero.level, hero.expPoints, hero.expToNext, hero.hp, hero.maxHp, hero.maxHpCap, hero.attack, hero.atkBase, hero.mp, hero.maxMp, hero.speed, hero.luck };
        assertArrayEquals(stats, loaded);
        assertEquals(3, hero.equipped.id);
        assertEquals(57, hero.equipped.count);
        assertEquals(600, ((Action) hero.equipped.children.elementAt(0)).id);
        assertEquals(500, hero.equipmentSlots[0].id);
        assertEquals(400, ((Action) GameScreen.getInventory(4).elementAt(0)).id);
        assertEquals(1234, GameScreen.money);
        assertEquals(2, ((Walker) game.followerWalkers.elementAt(0)).id);
        assertEquals(1, ((TaskManager) game.mainQuests.elementAt(0)).taskId);
        // The saved entry "5*ghi*chú" is split at its first asterisk: the key 5 goes into
        // wallNotes with "ghi*chú" as its value.
        assertEquals("the wall items after the one count", "ghi*chú", game.wallNotes.get(new Integer(5)));
        assertEquals(1, game.wallItems.size());
        assertEquals("cửa", game.doorItems.elementAt(0));

        // A new game afterwards must reset money to 2000, the followers and currentPoint, while
        // the stored record remains.
        game = Play.newGame();
        assertEquals("a new game starts fresh", 2000, GameScreen.money);
        assertEquals(0, game.followerWalkers.size());
        assertEquals(0, game.currentPoint);
        assertEquals("the save stays", 1, records());
    }

    @Test
    public void continueIsInertWithNoSave() {
        // With the store empty, choosing continue keeps the main menu up in state 21.
        continueFromMainMenu();
        assertTrue(Play.canvas.currentScreen instanceof MainMenuScreen);
        assertEquals(21, GameScreen.gameState);
    }

    /** A slot whose store is gone, or that a load of the empty slot has opened, still saves. */
    @Test
    public void saveWritesASlotWithNoStoreAndAfterAFailedLoad() throws Exception {
        // No catch is needed here because the @Before's records() call left the store in place.
        RecordStore.deleteRecordStore(GameCanvas.saveSlot + "Game");
        saveFromFieldMenu();
        assertEquals(1, records());
        RecordStore.deleteRecordStore(GameCanvas.saveSlot + "Game");
        // This is a load of the now missing slot. The state is set back to 2 by hand so the next
        // save opens the field menu from the map.
        new SaveManager(game, Play.canvas).load();
        GameScreen.gameState = 2;
        saveFromFieldMenu();
        assertEquals(1, records());
    }

    /** Attackers are set directly here, as a battle fills them. */
    @Test
    public void saveDuringBattleIsRefused() throws Exception {
        // A single Fighter in enemies counts as a battle. The list is emptied before the count is
        // checked, so later field code sees no battle.
        game.enemies.addElement(new Fighter(game, 3));
        saveFromFieldMenu();
        game.enemies.removeAllElements();
        assertEquals(0, records());
    }

    /** The start-up read created the profile stores, so their saves (delete, then write) keep a value. */
    @Test
    public void startupReadsTheCountersAndPurchaseFlags() {
        // Each value is saved, cleared, then loaded back. Only the store can bring back 3 and
        // true.
        Events.totalSms = 3;
        Events.presentB = true;
        new SaveManager(Play.canvas).saveTotalSms();
        new SaveManager(Play.canvas).savePresentFlags();
        Events.totalSms = 0;
        Events.presentB = false;
        new SaveManager(Play.canvas).loadTotalSms();
        new SaveManager(Play.canvas).loadPresentFlags();
        assertEquals(3, Events.totalSms);
        assertTrue(Events.presentB);
    }
}
