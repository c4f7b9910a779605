/*
 * Tests the merchant's shop and the bag by keys, after emptying every inventory tab of a new game
 * and giving items directly with createItem and addItem. Money starts at 2000, so each price shows
 * as a difference: buying costs 300, healing 500 and repairing 100, while selling earns 150. State
 * 44 is the shop or bag menu and 45 an item menu. States 7 and 8 are message boxes that answer()
 * closes, and 83 is the offer screen.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The merchant's shop, the bag and gear at work, driven by keys from a new game. */
public class ShopTest {

    GameScreen game;
    Fighter hero;

    @Before
    public void newGame() {
        GameScreen.initDialogs();
        game = Play.newGame();
        hero = (Fighter) game.party.elementAt(0);
        // With every tab empty, index 0 of a tab is always the item the test gave.
        for (int i = 0; i < game.inventories.length; i++) {
            game.inventories[i].removeAllElements();
        }
    }

    void keys(int key, int times) {
        for (int i = 0; i < times; i++) {
            Play.press(key);
        }
    }

    /** Answers an open message box (yes for a question). */
    void answer(int box) {
        // Waits up to 20 passes for the box, gives it five passes, then answers it with fire.
        Play.until(box, 20);
        Play.tick(5);
        Play.press(-5);
    }

    /** The shop's main menu, as the merchant's script opens it. */
    void openShop() {
        game.openShop(0);
    }

    /** The bag from the field menu, on tab tab, item row row, its item menu on entry entry. */
    void itemMenu(int tab, int row, int entry) {
        // Key -6 opens the field menu, and -2 with fire takes its second entry, the bag. After
        // that, -4 presses pick the tab, -2 presses the row and the entry, each confirmed with
        // fire.
        Play.press(-6);
        Play.press(-2);
        Play.press(-5);
        assertEquals(44, GameScreen.gameState);
        keys(-4, tab);
        Play.press(-5);
        keys(-2, row);
        Play.press(-5);
        keys(-2, entry);
        Play.press(-5);
    }

    Action give(int id) {
        Action a = game.createItem(id);
        game.addItem(a);
        return a;
    }

    @Test
    public void buyingFromTheMerchantLowersTheMoneyAndAddsTheItem() {
        // These moves bring the player to the merchant, whose script shows a message and then
        // opens the shop.
        keys(-2, 40);
        keys(-4, 4);
        Play.press(-2);
        Play.press(-5);
        answer(7);
        Play.until(44, 20);
        // Three fires go through the shop menus onto the first item, and the box in state 8
        // confirms the purchase: 2000 minus 300 leaves 1700.
        Play.press(-5);
        Play.press(-5);
        Play.press(-5);
        answer(8);
        assertEquals(1700, GameScreen.money);
        assertEquals(0, ((Action) GameScreen.getInventory(0).elementAt(0)).id);
        answer(7);
        // Three -7 presses back out through the menus to the map.
        keys(-7, 3);
        assertEquals(2, GameScreen.gameState);
    }

    @Test
    public void thePriceBandsOfAGroupHoldEachItemOnce() {
        // For each group, the ids found across bands 0 to 4 must add up to that group's id count.
        // A group with 12 ids needs band lengths that sum to 12.
        SkillCatalog catalog = new SkillCatalog(game);
        for (int g = 0; g < Action.groups.length; g++) {
            int n = 0;
            for (int band = 0; band < 5; band++) {
                n += catalog.getIdsInPriceBand(g, band).length;
            }
            assertEquals("group " + g, Action.getIdsFor(g).length, n);
        }
    }

    @Test
    public void sellingRaisesTheMoneyAndRemovesTheItem() {
        give(0);
        openShop();
        // Two -2 presses reach the sell entry. Selling item 0 brings in 150 (2000 to 2150) and
        // empties tab 0.
        keys(-2, 2);
        Play.press(-5);
        Play.press(-5);
        Play.press(-5);
        answer(8);
        assertEquals(2150, GameScreen.money);
        assertEquals(0, GameScreen.getInventory(0).size());
    }

    @Test
    public void healFillsThePartyOrRefusesWithoutMoney() {
        hero.hp = 1;
        hero.mp = 1;
        openShop();
        // Key -1 reaches the heal entry. For 500 it fills hp to maxHpCap and mp to maxMp.
        Play.press(-1);
        Play.press(-5);
        answer(8);
        assertEquals(1500, GameScreen.money);
        assertEquals(hero.maxHpCap, hero.hp);
        assertEquals(hero.maxMp, hero.mp);
        answer(7);
        hero.hp = 1;
        // With only 100, the heal is refused and the money offer opens. Key -7 declines it, back
        // to state 44, and leaves money and hp as they were.
        GameScreen.money = 100;
        Play.press(-5);
        answer(8);
        Play.until(83, 5);
        assertEquals("the money offer", Events.MONEY, Events.offer);
        Play.press(-7);
        assertEquals(44, GameScreen.gameState);
        assertEquals(100, GameScreen.money);
        assertEquals(1, hero.hp);
    }

    @Test
    public void usingAPotionRaisesHpAndUsesItUp() {
        give(400);
        hero.hp = 1;
        itemMenu(4, 0, 0);
        assertEquals(45, GameScreen.gameState);
        Play.press(-5);
        // Potion 400 restores maxHp / 10 * 2 with integer division. A maxHp of 55 gives 10, so hp
        // goes from 1 to 11. The only potion is then used up.
        assertEquals(1 + hero.maxHp / 10 * 2, hero.hp);
        assertEquals(0, GameScreen.getInventory(4).size());
    }

    @Test
    public void aPotionAtFullHpKeepsTheMaximumWithArmour() {
        game.moveItemToSlot(hero, give(500));
        hero.hp = hero.maxHpCap;
        give(400);
        itemMenu(4, 0, 0);
        Play.press(-5);
        // Armour 500 adds 30 to maxHpCap. A potion at full hp keeps hp at maxHp + 30 instead of
        // dropping it to the unarmoured maximum.
        assertEquals(hero.maxHp + 30, hero.hp);
    }

    @Test
    public void handingAWeaponToAMemberEquipsItAndReturnsTheOldOne() {
        Action old = give(0);
        game.moveItemToSlot(hero, old);
        int attack = hero.attack;
        Action sword = give(1);
        // Item menu entry 2 hands the weapon to a member, and fire picks the hero. The old weapon
        // returns to tab 0 at index 0, and attack rises by 10.
        itemMenu(0, 0, 2);
        Play.press(-5);
        assertSame(sword, hero.equipped);
        assertSame(old, GameScreen.getInventory(0).elementAt(0));
        assertEquals(attack + 10, hero.attack);
        Play.press(-7);
        Play.press(-7);
        assertEquals(12, GameScreen.gameState);
    }

    @Test
    public void repairRestoresDurability() {
        // Repairing a durability of 10 gives 90, the normal maximum, for 100 money.
        give(0).count = 10;
        itemMenu(0, 0, 1);
        answer(8);
        assertEquals(90, ((Action) GameScreen.getInventory(0).elementAt(0)).count);
        assertEquals(1900, GameScreen.money);
    }

    @Test
    public void repairGoesByTheItemsOwnMaximum() {
        // The shared catalog entry is changed for this test. The finally block puts 90 back so
        // other tests see the normal maximum.
        LevelEntry sword = Action.groups[0].findItem(0);
        sword.baseCount = 120;
        try {
            Action item = give(0);
            item.count = 100;
            itemMenu(0, 0, 1);
            answer(8);
            assertEquals(120, item.count);
            assertEquals(1900, GameScreen.money);
            answer(7);
            // Once count equals the lowered base of 60, repair reports that it is not needed and
            // charges nothing.
            sword.baseCount = 60;
            item.count = 60;
            Play.press(-5);
            Play.press(-2);
            Play.press(-5);
            Play.until(7, 20);
            assertEquals("Thiết\u00a0Trọng\u00a0Kiếm Không\u00a0cần\u00a0sửa\uff01", GameScreen.dialogQueue.elementAt(0));
            assertEquals(1900, GameScreen.money);
        } finally {
            sword.baseCount = 90;
        }
    }

    @Test
    public void aGemUpgradeAddsPlusOneAndTheStatBonus() {
        Action sword = give(0);
        give(602);
        // Gem 602 on tab 6 upgrades the sword. It becomes +1, with a stat bonus of 15 at index 2,
        // and the gem is used up.
        itemMenu(6, 0, 0);
        answer(7);
        Play.press(-5);
        Play.press(-5);
        Play.press(-5);
        answer(8);
        assertEquals("Thiết\u00a0Trọng\u00a0Kiếm+1", Action.getDisplayName(sword, 0, game));
        assertEquals(15, Action.getStatBonus(sword, 0, game)[2]);
        assertEquals(0, GameScreen.getInventory(6).size());
    }

    @Test
    public void discardRemovesTheItem() {
        give(400);
        itemMenu(4, 0, 1);
        answer(8);
        assertEquals(0, GameScreen.getInventory(4).size());
    }

    @Test
    public void equipmentRaisesAFightersStats() {
        int hp = hero.maxHpCap;
        int defence = hero.defense;
        game.moveItemToSlot(hero, give(500));
        assertEquals(hp + 30, hero.maxHpCap);
        assertEquals(defence + 5, hero.defense);
        assertEquals(500, hero.equipmentSlots[0].id);
    }

    @Test
    public void wornOutGearIsSwappedForASoundOneFromTheBag() {
        Action sword = give(0);
        game.moveItemToSlot(hero, sword);
        sword.count = 1;
        // checkExpired is false for the worn sword alone and true once a spare of the same id is
        // in the bag. Equipping an Action of id 0 then puts the spare on the hero and moves the
        // worn sword back to the bag.
        assertFalse(game.checkExpired(sword));
        Action spare = give(0);
        assertTrue(game.checkExpired(sword));
        game.moveItemToSlot(hero, Action.create(0, game));
        assertSame(spare, hero.equipped);
        assertSame(sword, GameScreen.getInventory(0).elementAt(0));
    }
}
