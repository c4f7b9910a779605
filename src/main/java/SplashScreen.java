/*
 * Runs the startup splash and the bulk data load through one shared instance. loadImages reads
 * every path in game.imagePaths, reports progress and sets gameState to 92. update then shows each
 * image in turn and, after the last one, calls finish; if there are no images it calls finish at
 * once. finish loads the game tables and save data before control passes on through
 * game.nextScreen and game.screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements Screen {

    GameCanvas game;
    static SplashScreen instance = null;
    int frameCounter = 0;
    Image[] images;
    int imageIndex = 0;

    /**
     * Lazily creates the shared instance; once release has cleared it, the next call builds a new
     * one.
     */
    public static SplashScreen getInstance(GameCanvas game) {
        if (instance == null) {
            instance = new SplashScreen(game);
        }
        return instance;
    }

    public SplashScreen(GameCanvas game) {
        this.game = game;
    }

    /**
     * Clears game.imagePaths, which loadImages reads, so loadImages must run before release.
     */
    public void release() {
        images = null;
        instance = null;
        game.imagePaths = null;
        System.gc();
    }

    /**
     * Reports one step before the loop, one per image and three after it, so n images give n + 4
     * steps.
     */
    public void loadImages() {
        images = new Image[game.imagePaths.length];
        GameScreen.addProgress(1, false);
        for (int i = 0; i < game.imagePaths.length; i++) {
            images[i] = Gfx.loadImageIfMissing(images[i], "/" + game.imagePaths[i]);
            GameScreen.addProgress(1, false);
        }

        GameScreen.initAssets();
        GameScreen.addProgress(1, false);

        GameScreen.loadImages();
        GameScreen.addProgress(1, false);
        GameScreen.addProgress(1, false);
        // State 92 enables paintSplash and the key skip.
        GameScreen.gameState = 92;
    }

    void finish() {
        GameScreen.initState();
        GameScreen.addProgress(1, false);
        GameScreen.initDialogs();
        GameScreen.addProgress(1, false);
        TaskManager.loadTasks(game);
        GameScreen.addProgress(1, false);
        Action.loadActions(game);
        GameScreen.addProgress(1, false);
        Fighter.loadMonsters(game);
        GameScreen.addProgress(1, false);
        WorldMap.loadPoints(game);
        GameScreen.addProgress(1, false);
        SaveManager saveManager = new SaveManager(game);
        saveManager.loadScore();
        saveManager.loadPresentFlags();
        saveManager.loadTotalSms();
        saveManager.loadNowSend();
        GameScreen.addProgress(1, false);
        GameScreen.addProgress(1, false);
        MonsterImageLoader.loadMonsterImages(game);
        GameScreen.addProgress(1, false);
        TileMap.loadMapValues(game);
        GameScreen.addProgress(1, false);
        MainMenuScreen.loadExitUrls(game);
        GameScreen.addProgress(1, false);
        GameScreen.loadHints(game);
        GameScreen.addProgress(1, false);
        WaveController.loadSkills(game);
        GameScreen.addProgress(1, true);
    }

    public void update() {
        // images is set only by loadImages, so update needs that call first; an empty array skips
        // the splash and loads at once.
        if (images.length <= 0) {
            finish();

            game.nextScreen = 1;
            game.screen = 0;
            return;
        }
        frameCounter++;

        // Each image stays for 65 updates; with three images, finish runs on update 195, when
        // imageIndex reaches 3.
        if (frameCounter >= 65) {
            imageIndex++;
            frameCounter = 0;
            if (imageIndex >= images.length) {
                finish();
                game.nextScreen = 1;
                game.screen = 0;
                return;
            }
        }
    }

    void paintSplash(Graphics g) {
        if (GameScreen.gameState == 92) {
            if (images.length <= 0) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, game.getWidth(), game.getHeight());
                return;
            }

            g.setColor(255, 255, 255);
            g.fillRect(0, 0, game.getWidth(), game.getHeight());
            // Subtraction binds before the shift, so this centres the image: a 200-pixel image on
            // a 240-pixel canvas is drawn at x 20.
            g.drawImage(images[imageIndex], game.getWidth() - images[imageIndex].getWidth() >> 1, game.getHeight() - images[imageIndex].getHeight() >> 1, 0);
        }
    }

    public void paint(Graphics g) {
        switch (GameScreen.gameState) {
            case 15:
                GameScreen.drawLoading(g);
                break;
            case 92:
                paintSplash(g);
                break;
            default:
                break;
        }

    }

    /**
     * Draws the w by h region of img that starts at (ix, iy) at screen position (x, y). Afterwards
     * the clip is reset to the full canvas, not to any earlier clip.
     */
    public void drawImageClipped(Graphics g, Image img, int x, int y, int ix, int iy, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - ix, y - iy, 0);
        g.setClip(0, 0, game.getWidth(), game.getHeight());
    }

    public void handleKey(int key) {
    }

    /**
     * 999 is past the 65-frame limit, so the next update moves to the next image or, on the last
     * one, finishes loading.
     */
    public void onKeyEvent(int key) {
        if (GameScreen.gameState == 92) {
            frameCounter = 999;
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
