import javax.microedition.lcdui.Graphics;

/**
 * The purchase offers and their screen, state 83 (the purchase issue fills it in).
 */
public class Events {

    static void paint(Graphics g) {
    }

    static void handleFighterAction(GameScreen game, Fighter fighter) {
        Fighter.endBattle(fighter);
    }
}
