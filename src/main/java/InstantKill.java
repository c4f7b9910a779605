/**
 * The battle command "Diệt": it is sold, so it first offers the purchase; once paid, the sweep wins
 * the battle (Events).
 */
public class InstantKill {

    static void apply(GameScreen game) {
        // Nothing here ends the battle; the SWEEP event decides the outcome.
        Events.open(Events.SWEEP);
    }
}
