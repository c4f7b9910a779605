/*
 * Checks the party status view (gameState 20): @Before gives the hero weapon 0 and item 500 in
 * slot 0, recomputes the stats, and opens the view from the field menu with -6 then -5. Before a
 * -5 selection, -4 switches party members; after it, -4 turns pages (0 first, 1 skills, 2
 * equipment, 8 a skill's text, 9 an item's menu). itemMenu answers an equipment row's menu, clears
 * the confirm step and the state 7 message, and checks that the view is back on page 2.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The party status view (state 20), opened from the field menu (opening from battle is the battle's). */
public class HeroDetailTest {

    GameScreen game;
    Fighter hero;

    @Before
    public void newGameWithGear() {
        game = Play.newGame();
        hero = (Fighter) game.party.elementAt(0);
        hero.equipped = game.createItem(0);
        hero.equipmentSlots[0] = game.createItem(500);
        // Needed so attack and maxHpCap already count the gear; the tests below expect them to
        // drop by 10 and 30 when it is removed.
        Fighter.refreshStats(hero);
        Play.press(-6);
        Play.press(-5);
    }

    /** Select, then right until the page is shown. */
    void toPage(int page) {
        Play.press(-5);
        while (game.heroDetail.page != page) {
            Play.press(-4);
        }
    }

    /** Opens the menu of equipment row n and answers yes to its entry e. */
    void itemMenu(int row, int entry) {
        toPage(2);
        for (int i = 0; i < row; i++) {
            Play.press(-2);
        }
        Play.press(-5);
        assertEquals(9, game.heroDetail.page);
        for (int i = 0; i < entry; i++) {
            Play.press(-2);
        }
        Play.press(-5);
        // Waits one tick for state 8, the confirm step, then 5 ticks and -5 answer yes.
        Play.until(8, 1);
        Play.tick(5);
        Play.press(-5);
        assertEquals(7, GameScreen.gameState);
        Play.tick(5);
        Play.press(-5);
        assertEquals(20, GameScreen.gameState);
        assertEquals(2, game.heroDetail.page);
    }

    @Test
    public void opensFromTheFieldMenuOnTheChosenMember() {
        assertEquals(20, GameScreen.gameState);
        assertSame(hero, game.heroDetail.curchar);
        assertEquals(0, game.heroDetail.memberIndex);
        assertEquals(0, game.heroDetail.page);
    }

    @Test
    public void pagesAndMembersSwitch() {
        Fighter other = new Fighter(game, 1);
        game.party.addElement(other);
        // Nothing is selected yet, so -4 changes member and wraps from the second member back to
        // the hero.
        Play.press(-4);
        assertSame(other, game.heroDetail.curchar);
        Play.press(-4);
        assertSame(hero, game.heroDetail.curchar);
        Fighter.addSkill(hero, 2, 1);
        toPage(1);
        // On the skills page -5 opens page 8 with the first skill's description in textLines; a
        // second -5 closes it and -4 moves on to page 2.
        Play.press(-5);
        assertEquals(8, game.heroDetail.page);
        assertEquals(WaveController.getSkillDescription(hero.skillTable[0][0], game), HeroDetailView.textLines[0]);
        Play.press(-5);
        Play.press(-4);
        assertEquals(2, game.heroDetail.page);
    }

    @Test
    public void takingOffAnItemEmptiesTheSlotLowersTheStatsAndBagsIt() {
        Action sword = hero.equipped;
        int attack = hero.attack;
        itemMenu(0, 0);
        assertNull(hero.equipped);
        // Weapon 0 adds 10 attack; once taken off it goes back into bucket 0.
        assertEquals(attack - 10, hero.attack);
        assertTrue(GameScreen.getInventory(0).contains(sword));
    }

    @Test
    public void throwingAwayRemovesIt() {
        int hp = hero.maxHpCap;
        itemMenu(1, 1);
        assertNull(hero.equipmentSlots[0]);
        // Item 500 adds 30 to maxHpCap; thrown away, it never reaches bucket 5.
        assertEquals(hp - 30, hero.maxHpCap);
        assertEquals(0, GameScreen.getInventory(5).size());
    }

    @Test
    public void closeReturnsToTheOpenersState() {
        toPage(2);
        // -7 closes to the state the view was opened from, 12 for the field menu, and clears
        // curchar.
        Play.press(-7);
        assertEquals(12, GameScreen.gameState);
        assertNull(game.heroDetail.curchar);
    }
}
