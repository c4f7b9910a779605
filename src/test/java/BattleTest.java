/*
 * Plays whole battles through Play's ticks and key presses, against a new game from each @Before
 * with GameScreen.random swapped for ZeroRandom so that rolls come out the same on every run.
 * fight and untilCommand bring a battle to the party's command phase (gameState 16, battlePhase
 * 1); command, attack and escape walk the command menu; untilMap waits for the enemies vector to
 * empty. GameScreen.random, money and gameState are static, so they outlive a test: @Before resets
 * the random source, and tests that set money or install another Random rely on that reset.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Battles: meeting monsters, the commands, enemy turns, and the ways a battle ends. */
public class BattleTest {

    GameScreen game;
    Fighter hero;

    /** Every roll comes out 0: escapes and lures succeed, statuses land, levels give no stats. */
    static class ZeroRandom extends Random {
        /**
         * Only nextInt() is overridden, so only calls to nextInt() return 0; java.util.Random's
         * nextInt(int) and the other methods go through next(bits) and stay random.
         */
        public int nextInt() {
            return 0;
        }
    }

    @Before
    public void newGame() {
        game = Play.newGame();
        // Set after Play.newGame() so the new game's own setup does not replace it; a test that
        // installs another Random keeps it only until the next @Before.
        GameScreen.random = new ZeroRandom();
        hero = (Fighter) game.party.elementAt(0);
    }

    /** A fixed battle against ids at level 1, up to the party's command phase. */
    Fighter fight(int[] ids, boolean fixed) {
        game.startEncounter(ids, 1, fixed);
        return untilCommand();
    }

    Fighter untilCommand() {
        // Capped at 600 ticks so a stuck battle fails on the assert below rather than hanging.
        // State 7 shows a queued message; 5 ticks then -5 close it, the same steps
        // ForgeTest.closeMessage uses. If the command phase is already showing, the loop does
        // nothing, which is why tests can call this twice in a row.
        for (int i = 0; i < 600 && !(GameScreen.gameState == 16 && game.battlePhase == 1); i++) {
            Play.tick(1);
            if (GameScreen.gameState == 7) {
                Play.tick(5);
                Play.press(-5);
            }
        }
        assertEquals(1, game.battlePhase);
        return game.enemyFormation[0];
    }

    /** Opens the command menu and turns it to command c (labelTexts order), starting at 1. */
    void command(int c) {
        Play.press(-5);
        // Each -1 steps one command back on a ring of 8 positions. The menu opens on 1, so c=0
        // takes one press, c=7 two (1,0,7), c=6 three and c=5 four (1,0,7,6,5).
        for (int i = 1; i != c; i = (i + 7) % 8) {
            Play.press(-1);
        }
        Play.press(-5);
    }

    void attack() {
        command(1);
        // Choosing attack must lead to state 88; the following -5 confirms it on the enemy under
        // the cursor.
        assertEquals(88, GameScreen.gameState);
        Play.press(-5);
    }

    /** Escape and its yes. */
    void escape() {
        // In a fixed battle escape is refused and the battle stays in state 16 (see
        // escapeSucceedsFromARandomBattleAndIsRefusedInAFixedOne), so several tests call this only
        // to spend the party's turn and let a round pass.
        command(5);
        Play.tick(5);
        Play.press(-5);
    }

    void untilMap() {
        // An empty enemies vector is the sign that the battle has ended and play is back on the
        // map.
        for (int i = 0; i < 600 && game.enemies.size() > 0; i++) {
            Play.tick(1);
        }
        assertEquals(0, game.enemies.size());
    }

    int held(int id) {
        int n = 0;
        // Items live in buckets numbered id / 100, so id 400 is looked up in getInventory(4);
        // counts of every stack with that id are added up.
        for (int i = 0; i < GameScreen.getInventory(id / 100).size(); i++) {
            Action a = (Action) GameScreen.getInventory(id / 100).elementAt(i);
            n += a.id == id ? a.count : 0;
        }
        return n;
    }

    static void toughen(Fighter f) {
        // Sets hp, maxHp and maxHpCap all to 999 so that a fighter survives several rounds and its
        // hp changes can be read as exact numbers.
        f.hp = f.maxHp = f.maxHpCap = 999;
    }

    @Test
    public void anEncounterStartsABattle() {
        game.loadLevel(1, -1, -1, 0);
        game.playerWalker.x = game.spawnX;
        game.playerWalker.y = game.spawnY;
        GameScreen.enterStartState();
        assertEquals(2, game.areaMonsters.length);
        for (int i = 0; i < 200 && GameScreen.gameState == 2; i++) {
            // i / 6 % 2 sends -2 for presses 0..5 and -1 for 6..11, walking the player back and
            // forth until an encounter moves the state away from 2.
            Play.press(i / 6 % 2 == 0 ? -2 : -1);
        }
        assertEquals(16, GameScreen.gameState);
        assertEquals(3, game.enemyFormation[0].charType);
        assertEquals(hero, game.playerFormation[0]);
        assertFalse(game.cannotEscape);
    }

    @Test
    public void anAttackLowersHpAndAKilledEnemyIsReplaced() {
        // Four enemies; the one at index 3 is the one expected to step into formation slot 0 once
        // the first is killed.
        Fighter first = fight(new int[] { 3, 6, 6, 6 }, true);
        Fighter reserve = (Fighter) game.enemies.elementAt(3);
        attack();
        untilCommand();
        assertTrue(first.hp < first.maxHpCap);
        // With hp 1 the next attack is sure to kill; untilCommand returns at once because the
        // command phase is already showing.
        first.hp = 1;
        untilCommand();
        attack();
        untilCommand();
        assertFalse(first.alive);
        assertEquals(reserve, game.enemyFormation[0]);
    }

    @Test
    public void aSkillCostsMpAndItsStatusTicksAndWearsOff() {
        Fighter enemy = fight(new int[] { 3 }, true);
        toughen(enemy);
        int mp = hero.mp;
        // Command 0 opens the skill list (state 19); -2 moves to the second skill, and the two -5
        // presses pick it and its target.
        command(0);
        assertEquals(19, GameScreen.gameState);
        Play.press(-2);
        Play.press(-5);
        Play.press(-5);
        untilCommand();
        assertEquals(mp - 12, hero.mp);
        assertEquals(3, enemy.condition.effectType);
        // The status (effectType 3) takes 99 hp each round: 999 becomes 900, then 801, then 702,
        // and after that third round the condition is gone.
        assertEquals(900, enemy.hp);
        escape();
        untilCommand();
        assertEquals(801, enemy.hp);
        escape();
        untilCommand();
        assertEquals(702, enemy.hp);
        assertNull(enemy.condition);
    }

    /** The first skill on the list (Hỏa Cầu Thuật) on the first enemy. */
    void castFirstSkill() {
        command(0);
        Play.press(-5);
        Play.press(-5);
    }

    @Test
    public void aDamageSkillLowersHpByItsPopupAndAKillWins() {
        Fighter enemy = fight(new int[] { 3 }, true);
        toughen(enemy);
        castFirstSkill();
        // Waits until a hit popup appears; popupValue holds the signed change, negative for
        // damage, so 999 + shown gives the hp the enemy must be left with.
        for (int i = 0; i < 300 && enemy.popupTimer <= 0; i++) {
            Play.tick(1);
        }
        int shown = enemy.popupValue;
        assertTrue(shown < 0);
        untilCommand();
        assertEquals(999 + shown, enemy.hp);
        enemy.hp = 1;
        int exp = hero.expPoints;
        long money = GameScreen.money;
        castFirstSkill();
        untilMap();
        // A win over charType 3 pays 160 money, the same sum that aWinPaysExperienceAndLevelsUp
        // checks.
        assertEquals(money + 160, GameScreen.money);
        assertTrue(hero.expPoints > exp);
    }

    @Test
    public void aPartyBuffRaisesTheOtherMembersStats() {
        // A second member of charType 2 with mp 99 so it can afford its skill; the hero attacks
        // first, then the menu opens on this member, whose second skill must raise the hero's
        // attack.
        Fighter healer = new Fighter(game, 2);
        toughen(healer);
        healer.mp = 99;
        game.party.addElement(healer);
        toughen(fight(new int[] { 3 }, true));
        int attack = hero.attack;
        attack();
        untilCommand();
        command(0);
        Play.press(-2);
        Play.press(-5);
        Play.press(-5);
        untilCommand();
        assertTrue(hero.attack > attack);
    }

    @Test
    public void aWinPaysExperienceAndLevelsUp() {
        Fighter enemy = fight(new int[] { 3 }, true);
        enemy.hp = 1;
        // One point short of expToNext, so any experience from the win takes the hero to level 2.
        hero.expPoints = hero.expToNext - 1;
        long money = GameScreen.money;
        int drop = held(400);
        attack();
        untilMap();
        assertEquals(2, hero.level);
        assertEquals(money + 160, GameScreen.money);
        assertEquals(drop + 1, held(400));
        assertEquals(0, game.enemies.size());
    }

    @Test
    public void aMonsterEvolvesAtLevelTenAfterAWin() {
        // At level 10 the charType 3 member must become charType 4 at level 1 after a win; the two
        // attack() calls give the hero's and this member's commands, and the loop closes messages
        // until the change shows.
        Fighter fox = new Fighter(game, 3);
        Fighter.growToLevel(fox, 10);
        game.party.addElement(fox);
        fight(new int[] { 3 }, true).hp = 1;
        attack();
        attack();
        untilMap();
        for (int i = 0; i < 300 && fox.charType == 3; i++) {
            Play.tick(1);
            if (GameScreen.gameState == 7) {
                Play.tick(5);
                Play.press(-5);
            }
        }
        assertEquals(4, fox.charType);
        assertEquals(1, fox.level);
    }

    @Test
    public void aLossReturnsToTheMap() {
        Fighter enemy = fight(new int[] { 3 }, true);
        toughen(enemy);
        // With skillCount 0 the enemy only attacks; hero hp 1 and luck 0 make the loss certain,
        // and money 100 is expected to fall to 90.
        enemy.skillCount = 0;
        hero.hp = 1;
        hero.luck = hero.luckBase = 0;
        GameScreen.money = 100;
        escape();
        // State 83 is the offer screen; Events.offer tells which offer it is, here the revive of
        // the fallen member.
        Play.until(83, 600);
        assertEquals("the fallen member's revive offer", Events.REVIVE, Events.offer);
        Play.press(-7);
        untilMap();
        assertEquals(90, GameScreen.money);
        assertTrue(hero.alive);
        assertEquals(hero.maxHpCap, hero.hp);
    }

    @Test
    public void skill50TurnsAnEnemyAttackTo1OnlyOnItsRoll() {
        Fighter enemy = fight(new int[] { 3 }, true);
        toughen(enemy);
        toughen(hero);
        enemy.skillCount = 0;
        Fighter.addSkill(hero, 50, 1);
        // Every nextInt() returns 98. The hero is at 999, so an enemy attack turned to 1 would
        // leave 998; hp below 998 shows the roll missed skill 50's 70 percent and the full attack
        // landed.
        GameScreen.random = new Random() {
            public int nextInt() {
                return 98;
            }
        };
        escape();
        untilCommand();
        assertTrue("a roll of 98 misses the 70 percent", hero.hp < 998);
    }

    @Test
    public void theSweepDrawsOnlyItsOwnFrames() {
        fight(new int[] { 3 }, true);
        game.battleMenu.startSweepAnimation();
        // While state 103 lasts, animIndex must stay inside the first frame row of the battle
        // menu's animation; the sweep ends with the enemies cleared.
        for (int i = 0; i < 600 && GameScreen.gameState == 103; i++) {
            assertTrue(game.battleMenu.animIndex < game.battleMenu.animation.frames[0].length);
            Play.tick(1);
        }
        assertEquals(0, game.enemies.size());
    }

    @Test
    public void escapeSucceedsFromARandomBattleAndIsRefusedInAFixedOne() {
        game.loadLevel(2, -1, -1, 0);
        game.playerWalker.x = game.spawnX;
        game.playerWalker.y = game.spawnY;
        GameScreen.enterStartState();
        // Up to 8 downward presses on level 2 reach the cave's script, which starts a battle that
        // cannot be escaped.
        for (int i = 0; i < 8 && GameScreen.gameState == 2; i++) {
            Play.press(-2);
        }
        untilCommand();
        assertTrue("the cave's script starts a fixed battle", game.cannotEscape);
        assertEquals(5, game.enemyFormation[0].charType);
        escape();
        assertEquals(16, GameScreen.gameState);
        untilCommand();
        // Ends the fixed battle before a random one (fixed false) is started, where escape returns
        // straight to state 2 and queues its message on pendingLines.
        game.leaveBattle();
        fight(new int[] { 3 }, false);
        escape();
        assertEquals(2, GameScreen.gameState);
        assertEquals("Tẩu\u00a0thoát\u00a0thành\u00a0công", game.pendingLines.lastElement());
    }

    @Test
    public void aSwapChangesTheUnitOnTheField() {
        for (int i = 1; i <= 3; i++) {
            // i % 3 gives charTypes 1, 2 and 0, so the party grows to four and index 3 is the
            // reserve; in the swap list (command 6, state 17) three -2 presses reach it.
            Fighter f = new Fighter(game, i % 3);
            Fighter.growToLevel(f, 1);
            game.party.addElement(f);
        }
        Fighter reserve = (Fighter) game.party.elementAt(3);
        fight(new int[] { 3 }, true);
        command(6);
        assertEquals(17, GameScreen.gameState);
        Play.press(-2);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        Play.press(-5);
        untilCommand();
        assertEquals(reserve, game.playerFormation[0]);
    }

    @Test
    public void aSwapAfterAnotherCommandLetsTheRoundGoOn() {
        for (int i = 1; i <= 3; i++) {
            Fighter f = new Fighter(game, i % 3);
            Fighter.growToLevel(f, 1);
            game.party.addElement(f);
        }
        Fighter enemy = fight(new int[] { 3 }, true);
        toughen(enemy);
        attack();
        untilCommand();
        command(6);
        Play.press(-2);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        Play.press(-5);
        int hp = enemy.hp;
        // Answers every new command phase with an attack until the enemy's hp changes, proving
        // that the attack queued before the swap still lands.
        for (int i = 0; i < 300 && enemy.hp == hp; i++) {
            Play.tick(1);
            if (GameScreen.gameState == 16 && game.battlePhase == 1) {
                attack();
            }
        }
        assertTrue("the queued attack lands", enemy.hp < hp);
    }

    /** In the open bag, the item menu of the list's first item, on "Trao sử dụng". */
    void useFirstItem() {
        assertEquals(44, GameScreen.gameState);
        Play.press(-5);
        while (!game.shopScreen.menuLabels[game.shopScreen.selectedIndex].equals("Trao\u00a0sử\u00a0dụng")) {
            Play.press(-2);
        }
        Play.press(-5);
    }

    @Test
    public void usingAPotionInBattleHealsAndSpendsTheMembersTurn() {
        game.addItem(game.createItem(400));
        fight(new int[] { 3 }, true);
        hero.hp = 1;
        command(2);
        Play.press(-5);
        useFirstItem();
        Play.press(-5);
        // Item 400 heals maxHp / 10 * 2 with integer division first: a maxHp of 55 gives 5 * 2 =
        // 10, so hp goes from 1 to 11.
        assertEquals(1 + hero.maxHp / 10 * 2, hero.hp);
        assertEquals(0, GameScreen.getInventory(4).size());
        assertEquals(16, GameScreen.gameState);
        assertTrue(hero.finished);
        // Using the item spends the member's turn (finished), and the round moves to battlePhase
        // 9.
        assertEquals("on to the enemy's half", 9, game.battlePhase);
    }

    @Test
    public void aCaptureAddsTheMonsterToTheParty() {
        // Item 310 falls in bucket 3, the lures; command 7 opens the bag on that bucket with the
        // enemy to catch held in enemyActor.
        game.addItem(game.createItem(310));
        Fighter enemy = fight(new int[] { 3 }, true);
        enemy.hp = 1;
        command(7);
        Play.press(-5);
        assertEquals(enemy, game.enemyActor);
        assertEquals("the bag opens on the lures", 3, game.shopScreen.cursor);
        useFirstItem();
        assertEquals(0, GameScreen.getInventory(3).size());
        Play.tick(5);
        Play.press(-5);
        Play.until(7, 100);
        assertEquals(2, game.party.size());
        assertEquals(enemy, game.party.elementAt(1));
    }

    @Test
    public void theHeroViewOpensFromBattleOnTheActingMemberAndClosesBack() {
        Fighter second = new Fighter(game, 1);
        Fighter.growToLevel(second, 1);
        game.party.addElement(second);
        fight(new int[] { 3 }, true);
        // With the hero marked finished, the reopened menu acts for the second member, so command
        // 3 opens the hero view on that member at memberIndex 1.
        hero.finished = true;
        game.battleMenu.enterBattleMenu();
        command(3);
        assertEquals(20, GameScreen.gameState);
        assertSame(second, game.heroDetail.curchar);
        assertEquals(1, game.heroDetail.memberIndex);
        Play.tick(1);
        Play.press(-7);
        assertEquals(16, GameScreen.gameState);
        assertSame(second, game.playerActor);
    }
}
