/*
 * Runs the game's single loop thread on a full-screen canvas: the system event thread only queues
 * key codes, and each pass of step, about every 60 ms, drains them, ticks the current screen,
 * performs any pending screen switch and paints. Presses and releases share one FIFO buffer, with
 * a release stored as its code plus 0x20000. step is synchronized and waits on serviceRepaints, so
 * a tick and its paint never overlap. Screens change only through nextScreen and nextGameState,
 * which switchScreen reads after the tick.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas. Its thread runs the game loop: the queued key, a tick of the
 * current screen, a screen switch when nextScreen differs from screen, then a paint. Screen ids:
 * 1 = MainMenuScreen, 0 = GameScreen for a new game, 10 = GameScreen before resumeGame. The
 * splash has no id.
 */
public class GameCanvas extends Canvas implements Runnable {

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Prefix of the "<saveSlot>Game" record store and of the profile stores. */
    static String saveSlot = "xianling";
    /**
     * Set in the constructor from the More-Games-Url application property, and enabled only for a
     * non-empty value.
     */
    static boolean moreGamesEnabled = false;
    static String moreGamesUrl = null;

    GameMidlet midlet;
    Object host;
    String[] imagePaths = { "logo1.png", "logo2.png" };
    /**
     * Both start at -1, so the splash runs with no switch until something sets nextScreen to
     * another id.
     */
    int screen = -1;
    int nextScreen = -1;
    /**
     * The gameState handed to the menu on the next switch. switchScreen resets it to 0 after
     * reading it, and a value of 21 opens the main menu.
     */
    int nextGameState = 0;
    Screen currentScreen;
    /**
     * The last pressed key, cleared on any release; GameScreen reads it to keep a held direction
     * moving.
     */
    int lastKey = 0;
    int scoreA, scoreB, scoreC, scoreD;

    boolean running = true;
    boolean paused = false;
    boolean splashLoaded = false;
    Thread thread;
    /**
     * Holds up to 16 pending codes; queueKey drops any code that arrives while it is full.
     */
    private final int[] keyQueue = new int[16];
    private int keyCount = 0;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        this.host = midlet;
        setFullScreenMode(true);
        moreGamesUrl = midlet.getAppProperty("More-Games-Url");
        moreGamesEnabled = moreGamesUrl != null && moreGamesUrl.length() > 0;
        GameScreen.canvas = this;
        GameScreen.gameState = 15;
        currentScreen = SplashScreen.getInstance(this);
    }

    /** The whole resource as UTF-8 text, line ends kept; a name without "/" is taken from the root. */
    String loadText(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        try {
            InputStream in = host.getClass().getResourceAsStream(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // A missing resource gives a null stream, whose read throws; the catch then returns an
            // empty string.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                step();
            }
            // Pads each pass to 60 ms but always sleeps at least 5, so a 20 ms pass sleeps 40 and
            // a 58 ms pass sleeps 5.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One pass of the game loop: queued keys, a tick, a pending screen switch, a paint. */
    synchronized void step() {
        // Every queued key is handled before the tick, so all keys pressed during the last pass
        // act in this one.
        for (int key = nextKey(); key != 0; key = nextKey()) {
            // Releases were stored with 0x20000 added. Soft keys are negative, so releasing -7 is
            // stored as 131065, still above 0x10000, and subtracting restores -7.
            if (key > 0x10000) {
                dispatchRelease(key - 0x20000);
            } else {
                dispatchKey(key);
            }
        }
        if (currentScreen instanceof SplashScreen) {
            SplashScreen splash = (SplashScreen) currentScreen;
            // The splash loads its images on the loop thread during its first pass, not in the
            // constructor.
            if (!splashLoaded) {
                splashLoaded = true;
                splash.loadImages();
            }
            splash.update();
        } else if (currentScreen instanceof MainMenuScreen) {
            ((MainMenuScreen) currentScreen).tick();
        } else if (currentScreen instanceof GameScreen) {
            ((GameScreen) currentScreen).tick();
        }
        // A switch requested by this tick happens before the paint, so the new screen is the one
        // drawn.
        if (nextScreen != screen) {
            switchScreen();
        }
        // running may have been cleared during the tick, for example by exit, and then no paint
        // follows.
        if (running) {
            repaint();
            serviceRepaints();
        }
    }

    void dispatchKey(int key) {
        lastKey = key;
        // Message and yes/no boxes, states 7 and 8, take keys before whichever screen is current.
        if (GameScreen.gameState == 7 || GameScreen.gameState == 8) {
            GameScreen.handleDialogKey(key);
        } else if (currentScreen instanceof SplashScreen) {
            ((SplashScreen) currentScreen).onKeyEvent(key);
        } else if (currentScreen instanceof MainMenuScreen) {
            ((MainMenuScreen) currentScreen).keyPressed(key);
        } else if (currentScreen instanceof GameScreen) {
            ((GameScreen) currentScreen).keyPressed(key);
        }
    }

    void dispatchRelease(int key) {
        // Any release clears lastKey, which stops held-key repeat even if another key is still
        // down.
        lastKey = 0;
        if (currentScreen instanceof SplashScreen) {
            ((SplashScreen) currentScreen).handleKey(key);
        } else if (currentScreen instanceof MainMenuScreen) {
            ((MainMenuScreen) currentScreen).keyReleased(key);
        } else if (currentScreen instanceof GameScreen) {
            ((GameScreen) currentScreen).keyReleased(key);
        }
    }

    /** Leaves and releases the current screen and enters the one nextScreen names. */
    void switchScreen() {
        if (currentScreen instanceof SplashScreen) {
            ((SplashScreen) currentScreen).onHide();
        } else if (currentScreen instanceof MainMenuScreen) {
            ((MainMenuScreen) currentScreen).onLeave();
        } else if (currentScreen instanceof GameScreen) {
            ((GameScreen) currentScreen).onLeave();
        }
        if (currentScreen != null) {
            currentScreen.release();
        }
        int state = nextGameState;
        nextGameState = 0;
        screen = nextScreen;
        // Id 1 gets the menu, with gameState set before onEnter. Every other id gets GameScreen,
        // and only id 0 starts a new game there.
        if (screen == 1) {
            MainMenuScreen menu = MainMenuScreen.getInstance(this);
            currentScreen = menu;
            GameScreen.gameState = state;
            menu.onEnter();
            if (state == 21) {
                menu.enterMainMenu();
            }
        } else {
            GameScreen game = GameScreen.getInstance();
            currentScreen = game;
            game.onEnter();
            if (screen == 0) {
                game.startNewGame();
            }
        }
    }

    protected void keyPressed(int key) {
        queueKey(key);
    }

    protected void keyReleased(int key) {
        queueKey(key + 0x20000);
    }

    /** The queue has its own lock, so the event thread never waits for a pass that is repainting. */
    private void queueKey(int code) {
        synchronized (keyQueue) {
            if (keyCount < keyQueue.length) {
                keyQueue[keyCount++] = code;
            }
        }
    }

    /** The oldest queued key, or 0 when none is queued. */
    private int nextKey() {
        synchronized (keyQueue) {
            if (keyCount == 0) {
                return 0;
            }
            int key = keyQueue[0];
            keyCount--;
            System.arraycopy(keyQueue, 1, keyQueue, 0, keyCount);
            return key;
        }
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        // && binds first, so a screen paints only when no switch is pending; the splash is the
        // exception and paints even then.
        if (currentScreen != null && nextScreen == screen || currentScreen instanceof SplashScreen) {
            currentScreen.paint(g);
        }
    }

    void exit() {
        shutdown();
        midlet.notifyDestroyed();
    }

    void pause() {
        paused = true;
        if (GameScreen.sound != null) {
            GameScreen.sound.stopPlayer();
        }
        if (currentScreen instanceof MainMenuScreen) {
            ((MainMenuScreen) currentScreen).onPause();
        } else if (currentScreen instanceof GameScreen) {
            ((GameScreen) currentScreen).onPause();
        }
    }

    /** The loop starts once the canvas is shown, inside the running MIDlet. */
    protected void showNotify() {
        // The first show starts the loop thread; later shows only unpause and restart music if
        // pause had been called.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        } else if (paused) {
            paused = false;
            if (GameScreen.sound != null) {
                GameScreen.sound.playTrack(-1);
            }
        }
    }

    void shutdown() {
        running = false;
        if (GameScreen.sound != null) {
            GameScreen.sound.stopPlayer();
        }
    }
}
