/*
 * Exercises the purchase offer screen, state 83. The offer is opened either directly through
 * Events.showNoMoney or from a battle command, and accepting it with fire shows its effect on
 * money, flags, the saved gift flag and the battle. Before each test, the dialogs are reset, a new
 * game is started and GameScreen.random is replaced. After each test,
 * Billing.setPaidForTest(false) is called so paid state never carries over.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The purchase offers against the billing stand-in: unpaid changes nothing; paid takes effect. */
public class PurchaseTest {

    GameScreen game;
    Fighter hero;

    @Before
    public void newGame() {
        GameScreen.initDialogs();
        game = Play.newGame();
        GameScreen.random = new BattleTest.ZeroRandom();
        hero = (Fighter) game.party.elementAt(0);
    }

    @After
    public void unpaid() {
        Billing.setPaidForTest(false);
    }

    /** A battle against a tough monster, at the party's command phase. */
    Fighter fight() {
        // The encounter holds monster 3. Its hp is raised to 9999 so that ordinary turns cannot
        // end the battle on their own.
        game.startEncounter(new int[] { 3 }, 1, true);
        untilCommand();
        Fighter enemy = game.enemyFormation[0];
        enemy.hp = enemy.maxHpCap = 9999;
        return enemy;
    }

    void untilCommand() {
        // State 16 with battlePhase 1 is the party's command phase. The wait is capped at 600
        // passes.
        for (int i = 0; i < 600 && !(GameScreen.gameState == 16 && game.battlePhase == 1); i++) {
            Play.tick(1);
        }
    }

    @Test
    public void acceptingWhileUnpaidChangesNothing() {
        // An accept while unpaid raises Events.nowSend by one. It leaves money at 10 and presentC
        // false, and queues a failure message in state 7.
        int asked = Events.nowSend;
        GameScreen.money = 10;
        Events.showNoMoney();
        assertEquals(83, GameScreen.gameState);
        Play.press(-5);
        assertEquals(7, GameScreen.gameState);
        assertEquals("Mua\u00a0không\u00a0thành\u00a0công.", GameScreen.dialogQueue.elementAt(0));
        assertEquals(10, GameScreen.money);
        assertFalse(Events.presentC);
        assertEquals(asked + 1, Events.nowSend);
    }

    @Test
    public void paidSweepWinsTheBattle() {
        Billing.setPaidForTest(true);
        Events.presentD = false;
        fight();
        Play.press(-5);
        // The variable i tracks a cursor that moves up one entry per press on an eight-entry ring,
        // from 1 to 4. That takes five presses, through 1, 0, 7, 6 and 5.
        for (int i = 1; i != 4; i = (i + 7) % 8) {
            Play.press(-1);
        }
        Play.press(-5);
        assertEquals(83, GameScreen.gameState);
        assertEquals(Events.SWEEP, Events.offer);
        Play.press(-5);
        // Accepting the sweep enters state 103. The loop then runs up to 600 passes until the
        // enemy list is empty.
        assertEquals(103, GameScreen.gameState);
        for (int i = 0; i < 600 && game.enemies.size() > 0; i++) {
            Play.tick(1);
        }
        assertEquals("the battle is won", 0, game.enemies.size());
        assertTrue(Events.presentD);
        Events.presentD = false;
        // presentD is cleared and the present flags are reloaded from the store, which shows the
        // paid sweep wrote the flag there.
        new SaveManager(Play.canvas).loadPresentFlags();
        assertTrue("the gift flag is saved", Events.presentD);
    }

    @Test
    public void paidReviveRaisesTheFallenMember() {
        Billing.setPaidForTest(true);
        fight();
        // With hp 1 and luck 0, the enemy's turn fells the hero, and Play.until waits for the
        // revive offer.
        hero.hp = 1;
        hero.luck = hero.luckBase = 0;
        Play.press(-5);
        // Four presses (1, 0, 7, 6) leave the cursor on entry 5.
        for (int i = 1; i != 5; i = (i + 7) % 8) {
            Play.press(-1);
        }
        Play.press(-5);
        Play.tick(5);
        Play.press(-5);
        Play.until(83, 600);
        assertSame(hero, Events.fallen);
        Play.press(-5);
        assertTrue(hero.alive);
        assertEquals(hero.maxHpCap, hero.hp);
        untilCommand();
        assertEquals("the next command phase", 1, game.battlePhase);
        assertSame("on the field", hero, game.playerFormation[0]);
        assertTrue(hero.alive);
        assertEquals("the battle goes on", 1, game.enemies.size());
    }
}
