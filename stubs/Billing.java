/*
 * Stand-in for the operator's SMS billing service, which is not here (the game sells its gifts by
 * premium SMS). It answers every purchase "not paid"; only a test's own call to setPaidForTest
 * makes it answer "paid".
 */
public class Billing {

    private static boolean paid = false;

    /** Asks for the purchase of an offer; true once the operator has charged it. */
    static boolean pay(int offer) {
        return paid;
    }

    static void setPaidForTest(boolean answer) {
        paid = answer;
    }
}
