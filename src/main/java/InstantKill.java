/**
 * The paid battle command "Diệt" (the purchase issue fills it in).
 */
public class InstantKill {

    static void apply(GameScreen game) {
    }
}
