import javax.microedition.lcdui.Graphics;

/**
 * The gifts and help sold by SMS. An offer opens the purchase screen, state 83; accepting asks the
 * billing service and, once paid, sets the offer's gift flag (presentA-D) and gives its effect;
 * declining, or a purchase that did not go through, goes on as the player was. SaveManager keeps
 * the flags and the SMS counters (totalSms paid, nowSend asked).
 */
public class Events {

    static final int REVIVE = 0, MATERIALS = 1, MONEY = 2, SWEEP = 3;
    static final String[] OFFERS = {
        "Nhân\u00a0vật\u00a0đã\u00a0ngã\u00a0xuống.&Hồi\u00a0sinh\u00a0với\u00a0đầy\u00a0đủ\u00a0sinh\u00a0mệnh?",
        "Không\u00a0đủ\u00a0nguyên\u00a0liệu.&Mua\u00a0một\u00a0gói\u00a0nguyên\u00a0liệu\u00a0rèn?",
        "Không\u00a0đủ\u00a0tiền.&Mua\u00a05000\u00a0tiền?",
        "Diệt:\u00a0tiêu\u00a0diệt\u00a0mọi\u00a0quái\u00a0vật\u00a0trong\u00a0trận\u00a0này?"
    };

    static boolean presentA, presentB, presentC, presentD;
    static int totalSms, nowSend;
    static int offer;
    static Fighter fallen;

    static void open(int kind) {
        offer = kind;
        // Pushed as "state@0" so returnToPrevious comes back to it. While 83 shows, paint draws
        // this stacked state underneath.
        GameScreen.stateStack.addElement(GameScreen.gameState + "@0");
        GameScreen.gameState = 83;
    }

    static void paint(Graphics g) {
        int w = GameScreen.canvas.getWidth() - 20;
        String[] lines = Gfx.wrapText(OFFERS[offer], w - 20, GameScreen.canvas);
        int h = lines.length * GameCanvas.font.getHeight() + 20;
        // The box is centred: the shift binds after the minus, so a 320-high screen and a 60-high
        // box give y 130.
        int y = GameScreen.canvas.getHeight() - h >> 1;
        GameScreen.drawDialog(g, 10, y, w, h, true, true);
        for (int i = 0; i < lines.length; i++) {
            Gfx.drawColoredText(GameScreen.canvas, g, lines[i], 20, y + 10 + i * GameCanvas.font.getHeight(), 0);
        }
        GameScreen.drawButtons(g, true, true);
    }

    /** State 83: confirm buys the offer, the right soft key declines it. */
    static void handleKey(int key) {
        // These are the confirm keys of the message boxes. -7 declines.
        if (key == -6 || key == -5 || key == 53) {
            // The offer state is left before paying, so a failure message, or what give starts,
            // stacks on the state the player was in.
            GameScreen.returnToPrevious();
            // nowSend counts every request, totalSms only the paid ones. nowSend is saved either
            // way.
            nowSend++;
            SaveManager profile = new SaveManager(GameScreen.canvas);
            if (Billing.pay(offer)) {
                totalSms++;
                give();
                // The gift flags and the paid count are saved at once after the gift is given.
                profile.savePresentFlags();
                profile.saveTotalSms();
            } else {
                decline();
                GameScreen.queueDialog("Mua\u00a0không\u00a0thành\u00a0công.", null);
            }
            profile.saveNowSend();
        } else if (key == -7) {
            GameScreen.returnToPrevious();
            decline();
        }
    }

    static void decline() {
        // Only a refused revive has a consequence. The other offers leave things as they were.
        if (offer == REVIVE) {
            Fighter.endBattle(fallen);
        }
    }

    static void give() {
        switch (offer) {
            case REVIVE:
                presentA = true;
                fallen.hp = fallen.maxHpCap;
                fallen.alive = true;
                // The queued withdrawal skips a revived member, and the loss marked for it is taken back.
                fallen.revived = true;
                if (GameScreen.instance.exitDirection == -1) {
                    GameScreen.instance.exitDirection = 0;
                }
                break;
            case MATERIALS:
                presentB = true;
                // Gives five of every item in group 1.
                LevelEntry[] materials = Action.groups[1].items;
                for (int i = 0; i < materials.length; i++) {
                    for (int n = 0; n < 5; n++) {
                        GameScreen.instance.addItem(GameScreen.instance.createItem(materials[i].id));
                    }
                }
                break;
            case MONEY:
                presentC = true;
                GameScreen.money += 5000;
                break;
            case SWEEP:
                presentD = true;
                GameScreen.instance.battleMenu.startSweepAnimation();
                break;
        }
    }

    /** A party member has fallen in battle: offer to revive it. */
    static void handleFighterAction(GameScreen game, Fighter fighter) {
        fallen = fighter;
        open(REVIVE);
    }

    static void notifyNotEnough() {
        open(MATERIALS);
    }

    static void showNoMoney() {
        open(MONEY);
    }
}
