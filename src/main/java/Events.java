import javax.microedition.lcdui.Graphics;

/**
 * The purchase offers and their screen, state 83 (the purchase issue fills it in).
 */
public class Events {

    static boolean presentA, presentB, presentC, presentD;
    static int totalSms, nowSend;

    static void paint(Graphics g) {
    }

    /** The forge's "not enough" notice. */
    static void notifyNotEnough() {
        GameScreen.queueDialog("Không\u00a0đủ\u00a0nguyên\u00a0liệu!", null);
    }

    /** Not money enough for a purchase in the shop; for now a plain notice. */
    static void showNoMoney() {
        GameScreen.queueDialog("Không\u00a0đủ\u00a0kim\u00a0tệ\uff01", null);
    }

    static void handleFighterAction(GameScreen game, Fighter fighter) {
        Fighter.endBattle(fighter);
    }
}
