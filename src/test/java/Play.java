import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host inside the test JVM and drives it as a
 * player does: keys through the canvas, passes of the game loop, and a paint after each pass.
 */
public class Play {

    static GameCanvas canvas;
    static Image screen;

    /** Starts GameMidlet once per JVM and holds its loop so the test steps it. */
    static GameCanvas start(String[] extra) {
        // Only the first call starts the MIDlet; later calls ignore extra.
        if (canvas == null) {
            // Four fixed arguments, then extra, then the MIDlet class last: with no extra the
            // array holds 5 and "GameMidlet" is at index 4.
            String[] args = new String[extra.length + 5];
            args[0] = "--usesystemclassloader";
            args[1] = "--resizableDevice";
            args[2] = "240";
            args[3] = "320";
            System.arraycopy(extra, 0, args, 4, extra.length);
            args[args.length - 1] = "GameMidlet";
            Headless.main(args);
            canvas = GameMidlet.gameCanvas;
            // From here only step() advances the game, one pass per tick.
            canvas.paused = true;
            synchronized (canvas) {
                // waits for a pass of the loop that was under way
            }
            // An off-screen image the size of the 240 by 320 device takes each paint.
            screen = Image.createImage(240, 320);
        }
        return canvas;
    }

    static GameCanvas start() {
        return start(new String[0]);
    }

    /** n passes of the game loop, each followed by a paint. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            canvas.step();
            canvas.paint(screen.getGraphics());
        }
    }

    static void press(int key) {
        // Released before the pass runs; holding a key means keyPressed alone, as WorldMapTest
        // does.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        tick(1);
    }

    /** Steps until gameState is the given one; fails after max passes. */
    static void until(int state, int max) {
        // Returns at once if the state is already reached, without a pass.
        for (int i = 0; i < max && GameScreen.gameState != state; i++) {
            tick(1);
        }
        if (GameScreen.gameState != state) {
            throw new AssertionError("state " + GameScreen.gameState + ", wanted " + state);
        }
    }

    /** From a new start: skips the logos, answers the music question and skips the menu animation. */
    static MainMenuScreen toMainMenu(int musicKey) {
        start();
        // Up to 400 passes through the logos to the music question, state 0.
        until(0, 400);
        press(musicKey);
        return skipMenuAnimation();
    }

    static MainMenuScreen skipMenuAnimation() {
        until(21, 20);
        MainMenuScreen menu = (MainMenuScreen) canvas.currentScreen;
        // A key skips the menu animation; the loop then waits (at most 100 passes) until the title
        // is fully revealed.
        press(-7);
        for (int i = 0; i < 100 && menu.titleReveal < menu.titleImage.getHeight(); i++) {
            tick(1);
        }
        return menu;
    }

    /** A new game through the main menu (item 0, the intro skipped), on the first level's map state. */
    static GameScreen newGame() {
        if (canvas == null) {
            toMainMenu(-7);
        } else {
            // A later game goes back to the main menu (screen 1, state 21) before choosing item 0
            // again.
            if (canvas.currentScreen instanceof GameScreen) {
                canvas.nextScreen = 1;
                canvas.nextGameState = 21;
                tick(1);
            }
            skipMenuAnimation();
        }
        // Fire chooses item 0, fire again skips the intro; the map state 2 follows within 20
        // passes.
        press(-5);
        press(-5);
        until(2, 20);
        return GameScreen.instance;
    }

    /** From the town, two steps down onto the trigger cell before the forest, its message closed. */
    static void toForest(GameScreen game) {
        stepOnto(game, 144, 272);
    }

    /** From the cell above the trigger cell at x, y, two steps down onto it, its message closed. */
    static void stepOnto(GameScreen game, int x, int y) {
        game.playerWalker.x = x;
        // One tile above the trigger cell, so two presses down land on it.
        game.playerWalker.y = y - 16;
        press(-2);
        press(-2);
        // Fails if the trigger's message does not open within 10 passes.
        until(7, 10);
        tick(5);
        press(-5);
        tick(2);
    }
}
