/*
 * Opens the forge in @Before by field-menu keys (-6, two downs, -5 into state 40) after
 * UpgradeScreen.clearTables(), because the forge's tables and its state are static and would
 * otherwise carry over from the previous test. Each test then drives UpgradeScreen.state through
 * its pages (category, entry, target, confirm, animate, recipe, description) and checks the bag
 * with count. forge.startTime is moved 6000 ms back so the animation is done without waiting in
 * real time, and closeMessage reads and closes each resulting message in state 7.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The forge from the field menu: a new game's bag holds weapon 0 and the ores of its upgrade to 1. */
public class ForgeTest {

    GameScreen game;
    UpgradeScreen forge;

    @Before
    public void openForge() {
        game = Play.newGame();
        // Must run before the forge opens, so that getInstance and the pages start from empty
        // tables.
        UpgradeScreen.clearTables();
        Play.press(-6);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        assertEquals(40, GameScreen.gameState);
        forge = UpgradeScreen.getInstance(game);
    }

    int count(int id) {
        // Looks only in bucket id / 100 and returns the first stack with that id, unlike
        // BattleTest.held, which adds up all stacks.
        Vector bag = GameScreen.getInventory(id / 100);
        for (int i = 0; i < bag.size(); i++) {
            if (((Action) bag.elementAt(i)).id == id) {
                return ((Action) bag.elementAt(i)).count;
            }
        }
        return 0;
    }

    String closeMessage() {
        // Waits up to 400 ticks for the message state 7 and takes the text from dialogQueue before
        // the 5 ticks and -5 close it.
        Play.until(7, 400);
        String text = (String) GameScreen.dialogQueue.elementAt(0);
        Play.tick(5);
        Play.press(-5);
        return text;
    }

    @Test
    public void forgeWithTheMaterialsTurnsTheWeaponIntoTheTarget() {
        Play.press(-5);
        Play.press(-5);
        assertEquals(UpgradeScreen.STATE_TARGET, UpgradeScreen.state);
        Play.press(-5);
        // Each ore shows the amount held over the amount needed; a new game holds 5 of ores 100
        // and 102, exactly what the upgrade of weapon 0 asks.
        assertEquals("Thiết\u00a0Khoáng(5/5)、Ngân\u00a0Khoáng(5/5)", forge.materialText);
        Play.press(-5);
        assertEquals(UpgradeScreen.STATE_ANIMATE, UpgradeScreen.state);
        // Weapon and ores are already taken when the animation starts, before any message appears.
        assertEquals(0, count(0));
        assertEquals(0, count(100));
        assertEquals(0, count(102));
        // Shifting startTime 6000 ms into the past makes the animation read as elapsed on the next
        // tick.
        forge.startTime -= 6000;
        assertEquals("Thăng\u00a0cấp\u00a0thành\u00a0công\uff01", closeMessage());
        assertEquals("Nhận\u00a0được\u00a0Đồng\u00a0Trọng\u00a0Kiếm", closeMessage());
        // Weapon 1 replaces weapon 0 in bucket 0 with a count of 90, the count weapon 0 held (see
        // forgeWithoutTheMaterialsUsesNothing).
        assertEquals(90, count(1));
        assertEquals(1, GameScreen.getInventory(0).size());
        assertEquals(UpgradeScreen.STATE_ENTRY, UpgradeScreen.state);
    }

    @Test
    public void forgingTheSecondCopyKeepsTheFirst() {
        // A second copy of weapon 0; the -2 below picks that copy, so the first Action object must
        // stay at index 0 untouched and the result be added at index 1.
        game.addItem(game.createItem(0));
        Action first = (Action) GameScreen.getInventory(0).elementAt(0);
        Play.press(-5);
        Play.press(-2);
        Play.press(-5);
        Play.press(-5);
        Play.press(-5);
        assertEquals(UpgradeScreen.STATE_ANIMATE, UpgradeScreen.state);
        forge.startTime -= 6000;
        closeMessage();
        closeMessage();
        assertEquals(2, GameScreen.getInventory(0).size());
        assertSame(first, GameScreen.getInventory(0).elementAt(0));
        assertEquals(1, ((Action) GameScreen.getInventory(0).elementAt(1)).id);
    }

    @Test
    public void forgeWithoutTheMaterialsUsesNothing() {
        Play.press(-5);
        Play.press(-5);
        // -2 moves to a target whose materials the bag lacks; confirming opens the MATERIALS offer
        // (state 83), and -7 declines it back to the confirm page with nothing spent.
        Play.press(-2);
        Play.press(-5);
        Play.press(-5);
        assertEquals("the materials offer", 83, GameScreen.gameState);
        assertEquals(Events.MATERIALS, Events.offer);
        Play.press(-7);
        assertEquals(40, GameScreen.gameState);
        assertEquals(UpgradeScreen.STATE_CONFIRM, UpgradeScreen.state);
        assertEquals(90, count(0));
        assertEquals(5, count(100));
        assertEquals(5, count(102));
    }

    @Test
    public void anEmptyLineShowsItsMessage() {
        // The second category holds no weapon, so choosing it gives only a message and leaves the
        // state on the category page.
        Play.press(-2);
        Play.press(-5);
        assertEquals("Không\u00a0cóTrường\u00a0ĐaoCó\u00a0thể\u00a0thăng\u00a0cấp!", closeMessage());
        assertEquals(UpgradeScreen.STATE_CATEGORY, UpgradeScreen.state);
    }

    @Test
    public void aWeaponWithOneTargetAfterTheSecondTargetOfAnother() {
        // With weapon 3 in the bag, the keys first visit the second target of weapon 0, back out
        // with -7, and then choose weapon 3, whose single target is id 11.
        game.addItem(game.createItem(3));
        Play.press(-5);
        Play.press(-5);
        Play.press(-2);
        Play.press(-7);
        Play.press(-2);
        Play.press(-5);
        Play.press(-5);
        assertEquals(UpgradeScreen.STATE_CONFIRM, UpgradeScreen.state);
        assertEquals(11, forge.selectedId);
    }

    @Test
    public void recipeBookListsTheThreeLines() {
        Play.press(-1);
        Play.press(-5);
        assertEquals(UpgradeScreen.STATE_RECIPE, UpgradeScreen.state);
        // 3 + 19 + 21 + 17 = 60 names; -1 from the first entry wraps to index 59, the last.
        assertEquals(3 + 19 + 21 + 17, forge.recipeNames.length);
        assertEquals("Trường\u00a0Đao", forge.recipeNames[20]);
        assertEquals("Linh\u00a0Kiếm", forge.recipeNames[42]);
        Play.press(-1);
        assertEquals("the header is skipped", 59, forge.recipeIndex);
        Play.press(-2);
        Play.press(-5);
        assertEquals(UpgradeScreen.STATE_DESCRIPTION, UpgradeScreen.state);
        assertTrue(forge.descLines.length > 1);
        Play.press(-2);
        // In a text longer than one line, each -2 scrolls it down one line.
        assertEquals(1, forge.scrollOffset);
        Play.press(-7);
        assertEquals(UpgradeScreen.STATE_RECIPE, UpgradeScreen.state);
    }

    @Test
    public void backFromTheFirstPageReturnsToTheFieldMenu() {
        Play.press(-5);
        Play.press(-5);
        Play.press(-7);
        assertEquals(UpgradeScreen.STATE_ENTRY, UpgradeScreen.state);
        Play.press(-7);
        assertEquals(UpgradeScreen.STATE_CATEGORY, UpgradeScreen.state);
        Play.press(-7);
        assertEquals(12, GameScreen.gameState);
        // Leaving to the field menu (state 12) empties nextLevels and drops the tab image.
        assertTrue(UpgradeScreen.nextLevels.isEmpty());
        assertNull(game.tabImage);
    }
}
