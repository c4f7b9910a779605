import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: its static state (gameState and the rest), the shared drawing helpers, the
 * message boxes, and the one instance that is the Screen for ids 0 and 10. Its tick, paint and
 * keys dispatch on gameState.
 */
public class GameScreen implements Screen {

    static GameScreen instance = null;
    static GameCanvas canvas;
    static Random random;
    static MusicPlayer sound;
    static int gameState = 15;
    static int previousState;
    static int animTick;
    static boolean isReady;
    static int difficulty;
    static String currentText;
    static int initialSceneId;
    static boolean confirmPending;
    static Vector logEntries = new Vector();
    static Image cursorImage3, arrowImage2, iconsImage;
    static int progress;
    static String[] hints;
    static String hint = "";
    static Vector dialogQueue = new Vector();
    static int dialogGrow;
    static int confirmKey;
    static int screenMode;
    static boolean[] loadedFlags;
    static Image daImage;

    // Map side (the new-game issue).
    TileMap map;
    Walker cursor;
    Object currentItem;
    Animation pendingAnim, currentSprite;
    String currentPath = "";
    int currentIndex, cursorX, cameraY, stepCount;
    boolean animating;

    // Battle side (the battle issue).
    boolean lowDetail, canInput, highlighted;
    Fighter activeDialog, dialog;
    Fighter[] actorCache, playerFormation, enemyFormation;
    int[] enemyRow1X, hitCounter2;
    int[][] dialogRects;
    int playerX, playerY, enemyX, enemyY;
    Image bigImage, backImage2, buttonImage, defaultImage;
    Animation hitAnimation, slashAnimation, trailAnimation, blinkAnimation;
    Vector monsterIds = new Vector();
    Vector tagNames = new Vector();

    static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /** Sets gameState 15 and paints the loading bar at once; the last call resets the bar. */
    static void addProgress(int n, boolean last) {
        if (progress == 0 && hints != null && hints.length > 0) {
            hint = hints[Gfx.randomInt(random, hints.length)];
        }
        gameState = 15;
        progress += n;
        canvas.repaint();
        canvas.serviceRepaints();
        if (last) {
            progress = 0;
        }
    }

    static void drawLoading(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int barW = w - 40;
        g.setColor(0x806020);
        g.drawRect(20, h - 40, barW, 8);
        g.setColor(0xffd040);
        g.fillRect(22, h - 38, Math.min(progress, 30) * (barW - 3) / 30, 5);
        if (hint.length() > 0) {
            String[] lines = Gfx.wrapText(hint, w - 20, canvas);
            for (int i = 0; i < lines.length; i++) {
                Gfx.drawColoredText(canvas, g, lines[i], 10, h / 2 + i * GameCanvas.font.getHeight(), 0xffffff);
            }
        }
    }

    static void initAssets() {
        random = new Random();
        sound = MusicPlayer.getInstance(canvas);
        logEntries = new Vector();
    }

    /** The UI images every screen shares. */
    static void loadImages() {
        cursorImage3 = Gfx.loadImageIfMissing(cursorImage3, "/ui/cursor.png");
        arrowImage2 = Gfx.loadImageIfMissing(arrowImage2, "/ui/arrow.png");
        iconsImage = Gfx.loadImageIfMissing(iconsImage, "/ui/icons.png");
    }

    /** New-game defaults. */
    static void initState() {
        difficulty = 0;
        animTick = 0;
        screenMode = 0;
        confirmPending = false;
        logEntries.removeAllElements();
    }

    static void initDialogs() {
        dialogQueue = new Vector();
        dialogGrow = 0;
    }

    /** The tips shown under the loading bar, from /option/hint.txt. */
    static void loadHints(GameCanvas c) {
        String text = c.loadText("/option/hint.txt");
        int end = text.indexOf("\r\n", text.indexOf("@count="));
        hints = new String[Integer.parseInt(text.substring(text.indexOf("=") + 1, end))];
        for (int i = 0; i < hints.length; i++) {
            int start = text.indexOf("=", text.indexOf("@hint=", end)) + 1;
            end = text.indexOf("|", start);
            hints[i] = text.substring(start, end);
        }
    }

    /** A plain message box; several queue up and show one after another. */
    static void queueDialog(String text, Object unused) {
        dialogQueue.addElement(text);
        if (gameState != 7 && gameState != 8) {
            logEntries.addElement(gameState + "@0");
            gameState = 7;
            dialogGrow = 1;
        }
    }

    /** The yes/no box: yes sets confirmPending and sends the asking key again to its screen. */
    static void showMessage(String text) {
        confirmKey = canvas.lastKey;
        dialogQueue.removeAllElements();
        dialogQueue.addElement(text);
        logEntries.addElement(gameState + "@0");
        gameState = 8;
        dialogGrow = 1;
    }

    static void returnToPrevious() {
        if (logEntries.size() > 0) {
            String entry = (String) logEntries.lastElement();
            logEntries.removeElementAt(logEntries.size() - 1);
            gameState = Integer.parseInt(entry.substring(0, entry.indexOf("@")));
        }
    }

    /** State 7: the box grows open in five ticks. */
    static void updateDialog() {
        if (dialogGrow < 5) {
            dialogGrow++;
        }
    }

    /** State 8: as updateDialog; a confirm already pending is dropped while the question shows. */
    static void checkReady() {
        confirmPending = false;
        updateDialog();
    }

    /** Keys of states 7 and 8, whatever screen is current. */
    static void handleDialogKey(int key) {
        boolean yes = key == -6 || key == -5 || key == 53;
        if (!yes && key != -7 || dialogGrow < 5) {
            return;
        }
        if (gameState == 8) {
            dialogQueue.removeAllElements();
            returnToPrevious();
            if (yes) {
                confirmPending = true;
                canvas.dispatchKey(confirmKey);
            }
            return;
        }
        dialogQueue.removeElementAt(0);
        dialogGrow = 1;
        if (dialogQueue.size() == 0) {
            returnToPrevious();
        }
    }

    static void paintMessageBox(Graphics g) {
        if (dialogQueue.size() == 0) {
            return;
        }
        int w = canvas.getWidth() - 20;
        String[] lines = Gfx.wrapText((String) dialogQueue.elementAt(0), w - 20, canvas);
        int h = lines.length * GameCanvas.font.getHeight() + 20;
        int y = canvas.getHeight() - h - 30;
        drawDialog(g, canvas.getWidth() - w * dialogGrow / 5 >> 1, y + (h - h * dialogGrow / 5 >> 1), w * dialogGrow / 5, h * dialogGrow / 5, true, false);
        if (dialogGrow >= 5) {
            for (int i = 0; i < lines.length; i++) {
                Gfx.drawColoredText(canvas, g, lines[i], 20, y + 10 + i * GameCanvas.font.getHeight(), 0xffffff);
            }
            drawButtons(g, true, gameState == 8);
        }
    }

    /** Soft-key labels: confirm bottom left, back bottom right. */
    static void drawButtons(Graphics g, boolean left, boolean right) {
        int y = canvas.getHeight() - GameCanvas.font.getHeight() - 2;
        if (left) {
            drawOutlinedString(g, "Xác\u00a0nhận", 2, y, 0xffffff, 0);
        }
        if (right) {
            drawOutlinedString(g, "Quay\u00a0lại", canvas.getWidth() - GameCanvas.font.stringWidth("Quay\u00a0lại") - 2, y, 0xffffff, 0);
        }
    }

    /** A flat panel; highlighted panels get a bright edge. */
    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean highlighted) {
        g.setColor(0x283048);
        g.fillRect(x, y, w, h);
        g.setColor(highlighted ? 0xffe080 : 0x8890a8);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A framed dialog box: filled when opaque, with a double edge when selected. */
    static void drawDialog(Graphics g, int x, int y, int w, int h, boolean opaque, boolean selected) {
        if (opaque) {
            g.setColor(0x1a2a4a);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0xd0c090);
        g.drawRect(x, y, w - 1, h - 1);
        if (selected) {
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }

    static void drawOutlinedString(Graphics g, String s, int x, int y, int fg, int outline) {
        Gfx.drawOutlined(g, s, x, y, fg, outline, 0);
    }

    static void drawSmallNumber(Graphics g, long value, int x, int y) {
        drawOutlinedString(g, String.valueOf(value), x, y, 0xffffff, 0);
    }

    static void drawLargeNumber(Graphics g, int value, int x, int y) {
        drawOutlinedString(g, String.valueOf(value), x, y, value < 0 ? 0xff4040 : 0x40ff40, 0);
    }

    /** The w by h part of img at (sx, sy), drawn at (x, y). */
    static void drawClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        if (img != null) {
            Gfx.drawRegion(g, img, sx, sy, w, h, 0, x, y, 0);
        }
    }

    public void tick() {
        animTick++;
        if (animTick > 1000) {
            animTick = 0;
        }
        switch (gameState) {
            case 7: updateDialog(); break;
            case 8: checkReady(); break;
        }
    }

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public void paint(Graphics g) {
        switch (gameState) {
            case 15: drawLoading(g); break;
            case 7:
            case 8: paintMessageBox(g); break;
        }
    }

    public void onEnter() {
    }

    public void onLeave() {
    }

    public void onPause() {
    }

    public void release() {
    }

    void startNewGame() {
    }

    void resumeGame() {
    }

    // Members the map, battle and item issues fill in.
    static void enterStartState() {
    }

    static void loadAnimation(int i) {
    }

    static int roundToGridX(int x) {
        return x;
    }

    static int roundToGridY(int y) {
        return y;
    }

    Animation getSprite(ScriptRecord r) {
        return null;
    }

    Animation getAnimation() {
        return pendingAnim;
    }

    void releaseScreen(Action2 a) {
    }

    void advanceQueue() {
    }

    int isWalkable(int dir, int step, int x, int y, Walker w) {
        return 1;
    }

    boolean isWalkable(int col, int row, Walker w) {
        return false;
    }

    int getCollision(int x, int y, int w, int h, Walker walker) {
        return 0;
    }

    boolean isInsideMap2(int x, int y) {
        return false;
    }

    void moveLeft(int n) {
    }

    void moveUp(int n) {
    }

    void moveRight(int n) {
    }

    void moveDown(int n) {
    }

    boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return false;
    }

    void drawBox(Graphics g, int x, int y, int w, int h) {
    }

    void loadLevel(int level, int col, int row, int facing) {
    }

    void consumeKey(int key) {
    }

    void handleZeroKey() {
    }

    void processDialogQueue() {
    }

    void renderMap(boolean flag) {
    }

    void releaseOverlay(boolean all) {
    }

    void freeCachedImages() {
    }

    void addPendingLine(String s) {
    }

    String getItemLabel(Fighter f, boolean colored) {
        return "";
    }

    int indexOfActor(Fighter f, boolean player) {
        return 0;
    }

    int computeBarX(Fighter f, int level) {
        return 0;
    }

    boolean checkExpired(Action a) {
        return false;
    }

    void moveItemToSlot(Fighter f, Action a) {
    }
}
